/*
 * Serves a media editor on request threads. Show renders one frame of a recording at a given time.
 * Metadata reports a video's size and duration along with a blank image of that size. Edit builds
 * a new editor and renders the edited file, play starts a player over the same inputs, and stop
 * halts the current editor. The current editor is kept between requests, so show reuses it and
 * stop reaches the one a play or edit started. Images are written as PNG temp files. Each reply is
 * sent once, with any throwable added as an error.
 */
package com.ralrino.terminal.commands;

import com.ralrino.entities.Message;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.MediaEditor;
import com.ralrino.media.editor.Part;
import com.ralrino.media.player.VideoPlayer;
import com.ralrino.terminal.Context;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class EditorCommand extends Command {

    /**
     * The latest image file and the one before it; each save deletes the file from two saves back.
     */
    private File tempFile;
    private File prevTempFile;
    private MediaEditor editor;

    public static final String SHOW_ACTION = "show";
    public static final String EDIT_ACTION = "edit";
    public static final String STOP_ACTION = "stop";
    public static final String METADATA_ACTION = "metadata";
    public static final String PLAY_ACTION = "play";

    public EditorCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {
    }

    @Override
    protected void process(Request request) {
        Response response = say(EDITOR_ANSWER);

        String action = request.getAction();

        response.addFrom(request, Context.ACTION, Context.DURATION, Context.PROCESS_ID, Context.CALL_IDS);

        try {
            if (EDIT_ACTION.equals(action)) {
                edit(request, response);

            } else if (SHOW_ACTION.equals(action)) {
                show(request, response);

            } else if (METADATA_ACTION.equals(action)) {
                Metadata metadata = new Metadata(request.getVideo(), null);
                // Metadata gives the duration in microseconds, and it is sent in milliseconds; for
                // example, 90,000,000 becomes 90,000.
                long duration = TimeUnit.MICROSECONDS.toMillis(metadata.getDuration());
                // A blank image of the video's size is saved, and its path is returned together
                // with the size.
                BufferedImage image = new BufferedImage(metadata.getWidth(), metadata.getHeight(),
                        BufferedImage.TYPE_3BYTE_BGR);
                // The temp name is the action followed by the duration, for example metadata90000.
                String path = saveToTemp(image, action + duration);

                response.add(Context.DURATION, duration)
                        .add(Context.URL, path)
                        .add(Context.WIDTH, metadata.getWidth())
                        .add(Context.HEIGHT, metadata.getHeight());

            } else if (STOP_ACTION.equals(action)) {
                // A stop before any show, edit or play finds no editor and only replies.
                if (getEditor() != null) {
                    getEditor().stop();
                }
            } else if (PLAY_ACTION.equals(action)) {
                play(request);
            }
        } catch (Throwable e) {
            response.addError(e);
        }

        response.send();
    }

    private void show(Request request, Response response) throws IOException {
        // The editor is made once, then given the request's inputs again on each call, so a show
        // after a play or edit reuses that editor.
        if (getEditor() == null) {
            setEditor(new MediaEditor());
        }
        getEditor().setVideo(request.getVideo());
        getEditor().setMessages(request.getMessages());
        getEditor().setEmbed(request.isEmbed());
        getEditor().setStartDate(request.getRecordedDate());
        getEditor().setTitles(request.getTitles());

        // The request duration is the frame time in milliseconds, passed to the editor in
        // microseconds. A null image ends the call, and the reply carries no URL.
        BufferedImage image = getEditor().getImage(TimeUnit.MILLISECONDS.toMicros(request.getDuration()));

        if (image == null) {
            return;
        }
        String path = saveToTemp(image, request.getAction() + request.getDuration());

        response.add(Context.URL, path)
                .add(Context.WIDTH, image.getWidth())
                .add(Context.HEIGHT, image.getHeight());
    }

    private String saveToTemp(BufferedImage image, String name) throws IOException {
        // Deletes the file from two saves back, then moves the current file into its place. For
        // example, after saves A, B and C, only B and C remain on disk.
        if (prevTempFile != null && prevTempFile.exists()) {
            FileUtils.deleteQuietly(prevTempFile);
        }
        prevTempFile = tempFile;
        // The name is used as both prefix and suffix; File.createTempFile rejects a prefix shorter
        // than three characters.
        tempFile = File.createTempFile(name, name);
        FileOutputStream out = new FileOutputStream(tempFile);
        try {
            ImageIO.write(image, "PNG", out);
        } finally {
            out.close();
        }
        return tempFile.getCanonicalPath();
    }

    private void edit(Request request, Response response) throws Exception {
        String titles = request.getTitles();
        List<Part> deletedParts = request.getParts();

        // Each edit replaces the current editor with a fresh one, built from the deleted parts
        // after adjust has shifted them.
        setEditor(new MediaEditor(request.getVideo(), request.getAudio(), titles,
                adjust(deletedParts), request.getMessages(), request.getRecordedDate(), request.isEmbed()));

        File edited = getEditor().start();
        // The messages are read from the editor after start, so the reply carries them as the
        // editor left them.
        response.add(Context.MESSAGES, getArray(getEditor().getMessages()));

        // A null result from start sends the reply without a file path.
        if (edited != null) {
            response.add(Context.FILE_PATH, edited.getCanonicalPath());
        }
    }

    private void play(Request request) throws Exception {
        String titles = request.getTitles();
        List<Part> deletedParts = request.getParts();

        VideoPlayer player = new VideoPlayer(request.getVideo(), request.getAudio(), titles,
                adjust(deletedParts), request.getMessages(), request.getRecordedDate(), request.isEmbed());
        player.setBounds(request.getBounds());
        setEditor(player);
        player.start();
    }

    /**
     * Changes the list in place and returns it: the length of each part is passed to add on every
     * later part in the list whose begin is at or after its own. The outer walk runs from the last
     * part back, so a later part's begin has already been changed by the parts between the two
     * before it is compared with an earlier one.
     */
    public static List<Part> adjust(List<Part> parts) {
        for (int i = parts.size() - 1; i >= 0; i--) {
            for (int j = i + 1; j < parts.size(); j++) {
                if (parts.get(i).getBegin() <= parts.get(j).getBegin()) {
                    parts.get(j).add(parts.get(i).getLength());
                }
            }
        }
        return parts;
    }

    /**
     * A message whose JSON conversion fails is skipped, so the array can hold fewer entries than
     * the list.
     */
    public JSONArray getArray(List<Message> messages) {
        JSONArray array = new JSONArray();
        for (Message message : messages) {
            try {
                array.put(message.toJSON());
            } catch (JSONException e) {
                // do nothing
            }
        }
        return array;
    }

    public MediaEditor getEditor() {
        return editor;
    }

    public void setEditor(MediaEditor editor) {
        this.editor = editor;
    }
}
