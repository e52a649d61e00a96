/*
 * Drives a CallDetector through sequences of polls and checks the order in which its four handlers
 * fire. The detector's hasConversation answers the conversation field, and the recorder's
 * isStarted answers the static recording flag. A test acts out a call by setting both flags
 * between calls to check(). Each handler appends its name to events, which the assertions compare
 * as one list. The last test runs NetUtil's UDP check against many open sockets and then watches
 * for lsof child processes.
 */
package com.ralrino.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.Settings;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.RecorderActionHandler;
import com.ralrino.tools.NetUtil;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CallDetectorTest {

    /**
     * Static and set in createRecorder, which JUnit runs before any test instance exists, so the
     * detector field below is built with a non-null recorder.
     */
    private static Recorder recorder;
    private static boolean recording;
    private final List<String> events = new ArrayList<String>();
    private boolean conversation;

    private final CallDetector detector = new CallDetector(recorder, ConversationType.SKYPE) {
        @Override
        public boolean hasConversation() {
            return conversation;
        }
    };

    @BeforeClass
    public static void createRecorder() {
        recorder = new Recorder() {
            @Override
            public boolean isStarted(ConversationType type) {
                return recording;
            }
        };
    }

    private RecorderActionHandler log(final String name) {
        return new RecorderActionHandler() {
            public void handle() {
                events.add(name);
            }
        };
    }

    /**
     * One poll: fix what hasConversation will answer, then let the detector evaluate it once.
     */
    private void poll(boolean hasConversation) {
        conversation = hasConversation;
        detector.check();
    }

    {
        // Runs after the detector field is built, because it comes later in the class. With the
        // start-recording option on, a new call also fires start unless a test turns that off.
        detector.setStartHandler(log("start"));
        detector.setStartCallHandler(log("startCall"));
        detector.setStopHandler(log("stop"));
        detector.setStopCallHandler(log("stopCall"));
        Settings.setOptStartRecording(true);
    }

    @After
    public void reset() {
        // Static and settings state outlive the test instance, so each is put back here for the
        // next test.
        Settings.setOptStartRecording(false);
        Settings.setRecordsNumberThisMonth(0L);
        recording = false;
    }

    @Test
    public void callStartsAndStopsItsRecordingOnce() {
        poll(true);
        recording = true;
        poll(true);
        poll(true);
        poll(false);
        recording = false;
        poll(false);

        assertEquals(Arrays.asList("startCall", "start", "stopCall", "stop"), events);
    }

    @Test
    public void recordingStoppedByHandIsNotStartedAgainDuringTheCall() {
        poll(true);
        detector.setAutoStart(false);
        poll(true);
        poll(false);
        poll(true);

        // Once auto-start is off, the second poll fires nothing and the end of the call fires no
        // stop, since recording never became true. The next call fires startCall and start again.
        assertEquals(Arrays.asList("startCall", "start", "stopCall", "startCall", "start"), events);
    }

    @Test
    public void recordingStartedByHandIsStoppedByTheCallEvenWhenStartedDuringIt() {
        Settings.setOptStartRecording(false);
        poll(true);
        recording = true;
        detector.setAutoStop(false);
        poll(true);
        poll(false);

        assertEquals(Arrays.asList("startCall", "stopCall", "stop"), events);
    }

    @Test
    public void detectorsReportNothingTheLicenceDoesNotAllow() {
        Settings.setOptRecordFacebook(true);
        Settings.setOptRecordHangouts(true);
        Settings.setOptRecordViber(true);
        assertFalse(new ExternalCallDetector(recorder, ConversationType.FACEBOOK).hasConversation());
        assertFalse(new ExternalCallDetector(recorder, ConversationType.HANGOUTS).hasConversation());
        assertFalse(new ViberCallDetector(recorder).hasConversation());

        SkypeCallDetector skype = new SkypeCallDetector(recorder);
        skype.setConnected(true);
        // Even a connected detector is expected to report no conversation once 30 records are
        // counted this month.
        Settings.setRecordsNumberThisMonth(30L);
        assertFalse(skype.hasConversation());
    }

    @Test
    public void theUdpCheckLeavesNoLsofRunning() throws Exception {
        // enough sockets that lsof has much more to write after the first line that answers
        List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
        for (int i = 0; i < 2000; i++) {
            sockets.add(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
        }
        assertTrue(NetUtil.hasUDPConnection("java"));
        boolean running = true;
        // Waits at most 30 × 100 ms, 3 s, and leaves at the first poll that finds no lsof child of
        // this JVM.
        for (int i = 0; i < 30 && running; i++) {
            Thread.sleep(100);
            running = ProcessHandle.current().children().anyMatch(p -> p.info().command().orElse("").endsWith("lsof"));
        }
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
        assertFalse(running);
    }
}
