/*
 * Drives EmailCommand with a record placed under a temporary store root, then reads the .eml file
 * it writes back with JavaMail to see which parts were attached. send builds a request with a
 * fixed title and an HTML comment, and returns the last email answer frame from the writer
 * installed in setUp. The tests cover an audio record with all parts and then with audio only, a
 * snapshot record whose mail lands in the records folder, and a missing file.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.Settings;
import com.ralrino.terminal.Frames;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs with the mail client stand-in (stubs/env.sh), which logs the files it opens.
 */
public class EmailCommandTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final EmailCommand command = new EmailCommand(null);
    private StringWriter answers;
    private File record;

    @Before
    public void setUp() throws Exception {
        Settings.setStoreRoot(home.getRoot().getPath() + File.separator);
        // One writer serves the whole test, so Frames.last is needed when a test sends twice.
        answers = Frames.install();
        record = new File(Settings.getStoreFolder(), "Call 1.mp3");
        // The record Call 1.mp3 gets two snapshots, 1.jpg and 2.jpg, in the Call 1 folder under
        // the snapshot folder.
        FileUtils.writeByteArrayToFile(record, new byte[] {1, 2, 3});
        FileUtils.writeByteArrayToFile(new File(Settings.getSnapFolder(), "Call 1/1.jpg"), new byte[] {4});
        FileUtils.writeByteArrayToFile(new File(Settings.getSnapFolder(), "Call 1/2.jpg"), new byte[] {5});
    }

    private JSONObject send(String type, String filePath, String upload) {
        command.process(new Request(new JSONObject().put("type", type).put("filePath", filePath)
                .put("upload", new org.json.JSONArray(upload)).put("title", "A call").put("comment", "Hi<br/>Ann")));
        return Frames.last(answers, Command.EMAIL_ANSWER);
    }

    private List<String> parts(File email) throws Exception {
        // Parses the .eml with a session built from the system properties; the content is cast to
        // MimeMultipart, so a single-part mail would fail here with a ClassCastException.
        MimeMultipart multipart = (MimeMultipart) new MimeMessage(Session.getInstance(System.getProperties()),
                new FileInputStream(email)).getContent();
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < multipart.getCount(); i++) {
            String name = multipart.getBodyPart(i).getFileName();
            // Attachments are recorded by file name and the body by its text, e.g. "Hi<br/>Ann".
            parts.add(name != null ? name : multipart.getBodyPart(i).getContent().toString());
        }
        return parts;
    }

    @Test
    public void attachesTheChosenPartsAndOpensTheEmail() throws Exception {
        JSONObject answer = send("Audio", record.getPath(), "['audio','chat','snapshots']");

        assertFalse(answer.toString(), answer.has("error"));
        File email = new File(answer.getString("filePath"));
        assertEquals("Call 1.eml", email.getName());
        List<String> parts = parts(email);
        // The body comes first, then the audio, then the snapshots.
        assertEquals("Hi<br/>Ann", parts.get(0));
        assertEquals("Call 1.mp3", parts.get(1));
        // Two parts, the snapshots, remain after the body and the audio.
        assertEquals(2, parts.size() - 2);
        // Gives the external mail client a second to log the file it opened, then looks for the
        // .eml name in the log named by STUBS_BROWSER_LOG.
        Thread.sleep(1000);
        assertTrue(FileUtils.readFileToString(new File(System.getenv("STUBS_BROWSER_LOG")), "UTF-8")
                .contains(email.getName()));

        // With audio alone, the mail holds the body and one attachment.
        assertEquals(1, parts(new File(send("Audio", record.getPath(), "['audio']").getString("filePath"))).size() - 1);
    }

    @Test
    public void snapshotRecordMailLiesInTheRecordsFolder() throws Exception {
        File snapFolder = new File(Settings.getSnapFolder(), "Call 1");

        JSONObject answer = send("Snapshot", snapFolder.getPath(), "['snapshots']");

        // For a Snapshot record, filePath is the Call 1 snapshot folder, yet the mail is written
        // as Call 1.eml in the store folder.
        assertEquals(new File(Settings.getStoreFolder(), "Call 1.eml").getCanonicalPath(), answer.getString("filePath"));
        // The body plus the two snapshots.
        assertEquals(3, parts(new File(answer.getString("filePath"))).size());
    }

    @Test
    public void missingFileAnswersAnError() {
        JSONObject answer = send("Audio", new File(home.getRoot(), "none.mp3").getPath(), "['audio']");

        // The error code is a prefix followed by a detail message.
        assertTrue(answer.getString("error").startsWith("#error.email.create:"));
    }
}
