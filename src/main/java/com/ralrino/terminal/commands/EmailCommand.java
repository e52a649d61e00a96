/*
 * Builds an email from a recording and opens it with the desktop's associated program. The
 * comment, the media file and, when chosen, the snapshots become parts of a MIME message written
 * to a file next to the recording, or into the store folder for snapshots. The file's path is
 * always returned once it is written, even if opening it fails. One reply is sent, from finally.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.terminal.Context;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class EmailCommand extends Command {

    public static final String CONTENT_TYPE = "text/html; charset=utf-8";
    private static final Logger LOGGER = Logger.getLogger(EmailCommand.class);

    public EmailCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        Response response = say(EMAIL_ANSWER);
        response.addFrom(request, Context.PROCESS_ID);

        try {
            // The session only serves to build the message; nothing is sent over the network, and
            // the message is written to disk instead.
            Session session = Session.getInstance(System.getProperties());
            MimeMessage message = new MimeMessage(session);
            MimeBodyPart textPart = new MimeBodyPart();
            List<String> upload = request.getUploads();

            File email = getEmailFile(request);
            MimeMultipart multipart = new MimeMultipart();
            File media = request.getUploadMedia();

            // The text part is always added. It holds the comment only when the chat upload was
            // chosen, and is empty otherwise.
            textPart.setContent(upload.contains(Context.CHAT_UPLOAD) ? request.getComment() : "", CONTENT_TYPE);
            multipart.addBodyPart(textPart);

            // Media is attached whenever the request gives a file; snapshots are attached only
            // when their upload was chosen.
            if (media != null) {
                MimeBodyPart mediaPart = new MimeBodyPart();
                mediaPart.attachFile(media);
                multipart.addBodyPart(mediaPart);
            }

            if (upload.contains(Context.SNAPSHOTS_UPLOAD)) {
                for (File snapshot : request.getSnapshots()) {
                    MimeBodyPart snapPart = new MimeBodyPart();
                    snapPart.attachFile(snapshot);
                    multipart.addBodyPart(snapPart);
                }
            }
            message.setContent(multipart);
            message.setSubject(request.getTitle());

            // The parent folder is created first, since opening the output stream fails when it is
            // missing.
            if (!email.getParentFile().exists()) {
                email.getParentFile().mkdirs();
            }

            FileOutputStream out = new FileOutputStream(email);
            try {
                message.writeTo(out);
            } finally {
                out.close();
            }

            response.add(Context.FILE_PATH, email.getCanonicalPath());

            try {
                // A failure here adds only an error; the file path is already in the reply.
                Desktop.getDesktop().open(email);
            } catch (IOException e) {
                response.addError("#error.file-association");
                LOGGER.error("Can't find associated email client", e);
            }

        } catch (Exception e) {
            // The exception's text follows the error key after a colon.
            response.addError("#error.email.create:" + e);
            LOGGER.error("Can't create email message", e);

        } finally {
            response.send();
        }
    }

    /**
     * For a request that is not a snapshot, the file sits next to the recording with the email
     * extension. For a snapshot, it is named after the snapshot folder and placed in the store
     * folder. That path is joined with no separator added, so it relies on the store folder path
     * ending in one.
     */
    private File getEmailFile(Request request) {
        File emailFile;

        // equals is called on the type, so the type must not be null.
        if (!request.getType().equals(Context.SNAPSHOT_TYPE)) {
            emailFile = new File(FileHelper.changeExtension(request.getFilePath(), Constant.EMAIL_FILE_EXTENSION));

        } else {
            File snapFolder = FileHelper.getSnapFolder(request.getFilePath());
            String filePath = Settings.getStoreFolder() + snapFolder.getName() + Constant.EMAIL_FILE_EXTENSION;
            emailFile = new File(filePath);
        }
        return emailFile;
    }
}
