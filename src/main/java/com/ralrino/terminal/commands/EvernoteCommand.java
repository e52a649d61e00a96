/*
 * Handles Evernote requests: each one gets a single EVERNOTE_ANSWER response that first copies the
 * process, call and action fields from the request. It then either lists notebooks or uploads a
 * record, through an EvernoteProcessor built from the request's token and store URL. The host is
 * checked before either action, and every failure becomes an error on that same response, which
 * the finally block always sends once.
 */
package com.ralrino.terminal.commands;

import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Notebook;
import com.ralrino.Constant;
import com.ralrino.evernote.EvernoteProcessor;
import com.ralrino.terminal.Context;
import com.ralrino.tools.HtmlCleaner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EvernoteCommand extends Command {

    public static final String NOTEBOOKS_ACTION = "notebooks";
    public static final String UPLOAD_ACTION = "post";

    private static final Logger LOGGER = Logger.getLogger(EvernoteCommand.class);

    public EvernoteCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        Response response = say(EVERNOTE_ANSWER);

        try {
            String action = request.getAction();
            response.addFrom(request, Context.PROCESS_ID, Context.CALL_ID, Context.CALL_IDS, Context.ACTION);

            // Checked before dispatch, so with the host down neither action runs and only the
            // connect error key is returned.
            if (!isReachable(Constant.EVERNOTE_HOST)) {
                response.addError("#error.evernote.connect");

            } else if (NOTEBOOKS_ACTION.equals(action)) {
                response.add(Context.NOTEBOOKS, getNotebooks(request));

            } else if (UPLOAD_ACTION.equals(action)) {
                // The chat HTML goes through fixHtml before upload; a successful upload adds
                // nothing beyond the copied request fields.
                EvernoteProcessor.getInstance(request.getToken(), request.getStoreUrl()).upload(
                        request.getTitle(), HtmlCleaner.fixHtml(request.getUploadChat()), request.getTags(),
                        request.getUploadSnapshots(), request.getUploadMedia(), request.getNotebook(),
                        request.getType());
            }

        } catch (EDAMUserException ue) {
            // A user exception from the service gets the same key as an unreachable host, while
            // any other failure is passed on as the exception itself.
            LOGGER.error("Evernote refused the token", ue);
            response.addError("#error.evernote.connect");

        } catch (Throwable e) {
            LOGGER.error("Evernote error", e);
            response.addError(e);

        } finally {
            response.send();
        }
    }

    /**
     * Turns each notebook into a map holding only its guid and name; an account with no notebooks
     * yields an empty list.
     */
    private List<Map<String, String>> getNotebooks(Request request) throws Exception {
        List<Map<String, String>> notebooks = new ArrayList<Map<String, String>>();

        for (Notebook notebook : EvernoteProcessor.getInstance(request.getToken(), request.getStoreUrl()).getNotebooks()) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("guid", notebook.getGuid());
            item.put("name", notebook.getName());
            notebooks.add(item);
        }
        return notebooks;
    }
}
