package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.terminal.Context;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HangoutsCommand extends Command {

    public static final String CONNECT_ACTION = "connect";
    public static final String DISCONNECT_ACTION = "disconnect";

    /**
     * How long connect waits for the app's server to get the Google token after its connect page
     * was opened, and how often it asks.
     */
    public static final long TOKEN_WAIT_TIME = 60 * 1000;
    public static final long TOKEN_CHECK_INTERVAL = 1000;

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
            response.addFrom(request, "processId", "action");

            if (CONNECT_ACTION.equals(action)) {
                connect(request, response);

            } else if (DISCONNECT_ACTION.equals(action)) {
                String answer = get(MessageFormat.format(Constant.HANGOUTS_DISCONNECT_URL,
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
        String skypeId = URLEncoder.encode(request.getSkypeId(), "utf-8");
        Desktop.getDesktop().browse(new URI(MessageFormat.format(Constant.HANGOUTS_CONNECT_URL, skypeId)));

        long end = System.currentTimeMillis() + TOKEN_WAIT_TIME;
        String token = null;

        while (token == null && System.currentTimeMillis() < end) {
            Thread.sleep(TOKEN_CHECK_INTERVAL);
            token = get(MessageFormat.format(Constant.HANGOUTS_GET_TOKEN_URL, skypeId));
        }

        if (token == null) {
            response.addError("#error.hangouts.connect");
        } else {
            response.add(Context.TOKEN, token);
        }
    }

    /**
     * @return the answer's text, or null when the address doesn't answer OK
     */
    private String get(String url) throws Exception {
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            HttpResponse answer = client.execute(new HttpGet(url));
            String text = EntityUtils.toString(answer.getEntity(), "utf-8");
            return answer.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? text.trim() : null;
        } finally {
            client.close();
        }
    }
}
