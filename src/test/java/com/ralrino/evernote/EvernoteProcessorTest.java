/*
 * Tests EvernoteProcessor.upload with a NoteStore client whose createNote only keeps the note it
 * receives in posted, so the assertions see the note exactly as it would be sent. One test checks
 * how the title is cut and the tags are filtered. The other checks that an oversized attachment
 * fails before any note is created.
 */
package com.ralrino.evernote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the services stand-in (stubs/env.sh) for the user store; the notes are kept here.
 */
public class EvernoteProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Note posted;

    private EvernoteProcessor processor() {
        EvernoteProcessor processor = EvernoteProcessor.getInstance("S=test", "https://www.evernote.com/edam/note/s1");
        processor.setNoteStore(new NoteStore.Client(null) {
            @Override
            public Note createNote(String token, Note note) {
                posted = note;
                return note;
            }
        });
        return processor;
    }

    @Test
    public void cutsTheTitleAndKeepsOnlyValidTags() throws Exception {
        List<String> tags = new ArrayList<String>(Arrays.asList("skype", " call", "a,b", "two words"));
        for (int i = 0; i < 120; i++) {
            tags.add("tag" + i);
        }
        processor().upload(" " + StringUtils.repeat("t", 300) + " ", "", tags, Collections.<File>emptyList(), null,
                null, "Audio");

        // The space-padded 300-character title is trimmed, then cut to 252 characters plus ...,
        // 255 characters in all.
        assertEquals(StringUtils.repeat("t", 252) + "...", posted.getTitle());
        assertEquals(100, posted.getTagNames().size());
        // The tag with a leading space and the tag with a comma are dropped. skype, two words and
        // the first 98 generated tags make up the 100 kept, in their original order.
        assertEquals(Arrays.asList("skype", "two words", "tag0"), posted.getTagNames().subList(0, 3));
    }

    @Test
    public void refusesANoteOverTheLimit() throws Exception {
        File video = folder.newFile("Call.mp4");
        RandomAccessFile file = new RandomAccessFile(video, "rw");
        // 26214400 bytes is 25 × 1024 × 1024, the 25 MB named in the expected error, so a file of
        // exactly that size is already refused.
        file.setLength(26214400);
        file.close();
        try {
            processor().upload("Call", "", null, Collections.<File>emptyList(), video, null, "Video");
            assertTrue("no error", false);
        } catch (Exception e) {
            assertEquals("#error.too.big 25 #mb", e.getMessage());
        }
        assertEquals(null, posted);
    }
}
