/*
 * Checks how deleted parts, given in microseconds, act on time. MediaEditor uses them to drop and
 * shift chat message times. VideoAdapter uses them to filter video timestamps and track an offset.
 * VideoPlayer uses them to pick where playback starts. Only the time arithmetic of these classes
 * is exercised, not the media file.
 */
package com.ralrino.media.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.entities.Message;
import com.ralrino.media.player.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class EditRulesTest {
    private static final Date START = new Date(1000000000L);

    private static MediaEditor editor(String titles, Part... parts) throws Exception {
        return new MediaEditor(new File("missing.mp4"), null, titles, new ArrayList<Part>(Arrays.asList(parts)),
                new ArrayList<Message>(), START, false);
    }

    @Test
    public void editMessagesDropsCutMessagesAndShiftsTheRest() throws Exception {
        // Parts run from 2 to 4 s and from 11 to 12.5 s. The message at 3 s falls inside the first
        // part and is the one dropped.
        MediaEditor editor = editor("Titles", new Part(2000000, 4000000), new Part(11000000, 12500000));
        editor.setMessages(Arrays.asList(new Message("a", "cut", new Date(START.getTime() + 3000)),
                new Message("b", "kept", new Date(START.getTime() + 10000)),
                new Message("c", "after both", new Date(START.getTime() + 13000))));
        editor.editMessages();
        assertEquals(2, editor.getMessages().size());
        // The message at 10 s loses the first part's 2 s. The expected value also carries a
        // further 3000 ms, as the expected time of every kept message here does.
        assertEquals(START.getTime() + 10000 - 2000 + 3000, editor.getMessages().get(0).getTime().getTime());
        // 13 s less the first part is 11 s, before the second part's end: both parts still count.
        assertEquals(START.getTime() + 13000 - 2000 - 1500 + 3000, editor.getMessages().get(1).getTime().getTime());
    }

    @Test
    public void isValidDropsDeletedTimesAndShiftsOncePerPart() throws Exception {
        VideoAdapter adapter = new VideoAdapter(editor(null, new Part(1000000, 2000000)));
        // With the part from 1 to 2 s, 0.5 s passes, 1 s (the start itself) and 1.5 s are dropped,
        // and 2.5 s passes. Afterwards the offset is -1 s: the part's length counted once.
        assertTrue(adapter.isValid(500000));
        assertFalse(adapter.isValid(1000000));
        assertFalse(adapter.isValid(1500000));
        assertTrue(adapter.isValid(2500000));
        assertEquals(-1000000, adapter.getEditor().getOffset());
    }

    @Test
    public void playerStartsAfterACutAtTheBeginning() throws Exception {
        VideoPlayer player = new VideoPlayer(new File("missing.mp4"), null, null,
                Arrays.asList(new Part(3000000, 4000000), new Part(0, 2000000)), null, START, false);
        // Of the parts 3–4 s and 0–2 s, the one starting at 0 moves the start to its end, 2 s,
        // though it comes second in the list. Once only the later part remains, playback starts at
        // 0.
        assertEquals(2000000, player.getStart());
        player.setDeletedParts(Arrays.asList(new Part(3000000, 4000000)));
        assertEquals(0, player.getStart());
    }
}
