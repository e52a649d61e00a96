package com.ralrino.media;

import com.ralrino.SystemOS;
import com.ralrino.conversation.ConversationType;
import com.ralrino.mp3.Mp3TagWriter;
import com.ralrino.skype.CallTracker;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.StreamProcessor;
import com.sun.jna.Pointer;
import com.sun.jna.platform.DesktopWindow;
import com.sun.jna.platform.WindowUtils;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Turns the PCM that the stream processor keeps into the record's media files.
 */
public class MediaProcessor {
    private static final Logger LOGGER = Logger.getLogger(MediaProcessor.class);

    static final int SAMPLE_RATE = 16000;

    private static MediaProcessor instance;

    private StreamProcessor streamProcessor;
    private Recorder recorder;
    private Rectangle conversationArea = new Rectangle(-1, -1, 0, 0);

    private MediaProcessor(StreamProcessor streamProcessor, Recorder recorder) {
        this.streamProcessor = streamProcessor;
        this.recorder = recorder;
    }

    /**
     * The first call makes the one instance; later calls return it whatever they pass.
     */
    public static synchronized MediaProcessor getInstance(StreamProcessor streamProcessor, Recorder recorder) {
        if (instance == null) {
            instance = new MediaProcessor(streamProcessor, recorder);
        }
        return instance;
    }

    /**
     * Encodes both sides of the call, mixed, into a mono MP3 and tags it with the record's name as
     * title and the participants as comment.
     */
    public void writeAudio(String filePath) {
        short[] samples = mix(streamProcessor.getData());
        LOGGER.info("Encoding " + samples.length + " samples to " + filePath);
        IMediaWriter writer = ToolFactory.makeWriter(filePath);
        writer.addAudioStream(0, 0, ICodec.ID.CODEC_ID_MP3, 1, SAMPLE_RATE);
        writer.encodeAudio(0, samples);
        writer.close();

        CallTracker callTracker = recorder.getCallTracker();
        String title = FilenameUtils.removeExtension(new File(filePath).getName());
        String comment;
        synchronized (callTracker.getParticipants()) {
            comment = StringUtils.join(callTracker.getParticipants(), ", ");
        }
        new Mp3TagWriter().writeTags(filePath, callTracker, title, comment);
    }

    /**
     * Sums the 16-bit little-endian samples of all sides, clipped to the 16-bit range. A shorter
     * side is silent after its end.
     */
    static short[] mix(List<byte[]> sides) {
        int length = 0;
        for (byte[] side : sides) {
            length = Math.max(length, side.length / 2);
        }
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            int sum = 0;
            for (byte[] side : sides) {
                if (2 * i + 1 < side.length) {
                    sum += (side[2 * i] & 0xff) | (side[2 * i + 1] << 8);
                }
            }
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
        }
        return samples;
    }

    /**
     * @return Whether one of the recorder's detectors reports a conversation
     */
    public boolean hasConversation() {
        return recorder.hasConversation();
    }

    /**
     * Looks for the window of the recorder's conversation and keeps its area.
     */
    public void findConversationWindow() {
        Rectangle window = findWindow(recorder.getType());
        conversationArea = window != null ? window : new Rectangle(-1, -1, 0, 0);
    }

    /**
     * @return Area of the conversation window, x and y -1 when there is none
     */
    public Rectangle getConversationArea() {
        findConversationWindow();
        return conversationArea;
    }

    /**
     * @return Bounds of the open window of a conversation of this type, null when there is none
     */
    public static Rectangle findWindow(ConversationType type) {
        DesktopWindow window = findDesktopWindow(type);
        return window != null ? window.getLocAndSize() : null;
    }

    /**
     * Raises the open window of a conversation of this type above the others.
     */
    public static void raiseWindow(ConversationType type) {
        DesktopWindow window = findDesktopWindow(type);
        if (window == null) {
            return;
        }
        if (SystemOS.isWindows()) {
            User32.INSTANCE.SetForegroundWindow(window.getHWND());
        } else {
            X11.Display display = X11.INSTANCE.XOpenDisplay(null);
            X11.INSTANCE.XMapRaised(display, new X11.Window(Pointer.nativeValue(window.getHWND().getPointer())));
            X11.INSTANCE.XCloseDisplay(display);
        }
    }

    /**
     * The first visible top-level window whose title names the type. ALL names no window.
     */
    private static DesktopWindow findDesktopWindow(ConversationType type) {
        if (type == ConversationType.ALL) {
            return null;
        }
        List<DesktopWindow> windows = SystemOS.isWindows() ? WindowUtils.getAllWindows(true) : getX11Windows();
        for (DesktopWindow window : windows) {
            if (StringUtils.containsIgnoreCase(window.getTitle(), type.name())) {
                return window;
            }
        }
        return null;
    }

    /**
     * WindowUtils lists windows on Windows only; on X11 the visible named windows are taken from
     * the window tree: a child of the root, or of the unnamed frame a window manager puts around
     * it. Their handle holds the id of the child of the root, the window to raise.
     */
    private static List<DesktopWindow> getX11Windows() {
        List<DesktopWindow> windows = new ArrayList<DesktopWindow>();
        X11.Display display = X11.INSTANCE.XOpenDisplay(null);
        if (display != null) {
            X11.Window root = X11.INSTANCE.XDefaultRootWindow(display);
            addX11Windows(display, root, root, null, windows);
            X11.INSTANCE.XCloseDisplay(display);
        }
        return windows;
    }

    private static void addX11Windows(X11.Display display, X11.Window root, X11.Window parent, X11.Window top,
            List<DesktopWindow> windows) {
        X11 x11 = X11.INSTANCE;
        PointerByReference children = new PointerByReference();
        IntByReference count = new IntByReference();
        if (x11.XQueryTree(display, parent, new X11.WindowByReference(), new X11.WindowByReference(), children,
                count) == 0 || count.getValue() == 0) {
            return;
        }
        long[] ids = children.getValue().getLongArray(0, count.getValue());
        x11.XFree(children.getValue());
        for (long id : ids) {
            X11.Window window = new X11.Window(id);
            PointerByReference name = new PointerByReference();
            if (x11.XFetchName(display, window, name) != 0 && name.getValue() != null) {
                String title = name.getValue().getString(0);
                x11.XFree(name.getValue());
                X11.XWindowAttributes attributes = new X11.XWindowAttributes();
                x11.XGetWindowAttributes(display, window, attributes);
                if (attributes.map_state == X11.IsViewable) {
                    IntByReference x = new IntByReference();
                    IntByReference y = new IntByReference();
                    x11.XTranslateCoordinates(display, window, root, 0, 0, x, y, new X11.WindowByReference());
                    windows.add(new DesktopWindow(new HWND(new Pointer(top != null ? top.longValue() : id)), title,
                            null, new Rectangle(x.getValue(), y.getValue(), attributes.width, attributes.height)));
                }
            } else {
                addX11Windows(display, root, window, top != null ? top : window, windows);
            }
        }
    }

    public static Rectangle getFullScreen() {
        return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }
}
