/*
 * Handles Hangouts connect and disconnect requests, each answered by one HANGOUTS_ANSWER response
 * that echoes the process id and action. Connect opens the browser for the request's Skype id and
 * waits for a token keyed by that id. Disconnect fetches a URL built from the token. Every
 * exception becomes an error on the response, which is always sent.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.terminal.Context;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class HangoutsCommand extends Command {

    public static final String CONNECT_ACTION = "connect";
    public static final String DISCONNECT_ACTION = "disconnect";

    private static final Logger LOGGER = Logger.getLogger(HangoutsCommand.class);

    public HangoutsCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        Response response = say(HANGOUTS_ANSWER);

        try {
            String action = request.getAction();
            // Unlike the other service commands, no call ids are echoed.
            response.addFrom(request, Context.PROCESS_ID, Context.ACTION);

            if (CONNECT_ACTION.equals(action)) {
                connect(request, response);

            } else if (DISCONNECT_ACTION.equals(action)) {
                // The token is URL-encoded before it goes into the URL; a null answer is reported
                // as a disconnect failure.
                String answer = getText(MessageFormat.format(Constant.HANGOUTS_DISCONNECT_URL,
                        URLEncoder.encode(request.getToken(), "utf-8")));
                if (answer == null) {
                    response.addError("#error.hangouts.disconnect");
                }
            }

        } catch (Throwable e) {
            LOGGER.error("Hangouts error", e);
            response.addError(e);

        } finally {
            response.send();
        }
    }

    /**
     * Opens the app's connect page for the Skype id and waits until the app's server hands the
     * Google token linked to it.
     */
    private void connect(Request request, Response response) throws Exception {
        // Encoded once and used in both URLs, so the page and the token lookup refer to the same
        // id.
        String skypeId = URLEncoder.encode(request.getSkypeId(), "utf-8");
        Desktop.getDesktop().browse(new URI(MessageFormat.format(Constant.HANGOUTS_CONNECT_URL, skypeId)));

        // A null result becomes the connect error key; otherwise only the token is added.
        String token = waitToken(MessageFormat.format(Constant.HANGOUTS_GET_TOKEN_URL, skypeId));

        if (token == null) {
            response.addError("#error.hangouts.connect");
        } else {
            response.add(Context.TOKEN, token);
        }
    }
}
