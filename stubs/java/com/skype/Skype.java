// Stand-in for the Skype client and its Java API: a folder (system property skype.stub.dir) that a person fills plays Skype.
package com.skype;

import com.skype.connector.Connector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.log4j.Logger;

/**
 * The folder holds: "profile" (one line "id Full Name", else me/Me); "call", whose presence is one
 * call in progress with the participants it lists, one a line ("id" or "id Full Name"); "output.wav"
 * and "mic.wav", sent as 16 kHz 16-bit mono PCM to the ports the code gives, then silence; "chat",
 * whose lines "senderId: text" are said once each, in the call's chat, while a call is in progress
 * (a missing or shorter file starts over). Skype runs while the folder exists. A daemon thread reads
 * the folder every 200 ms.
 */
public final class Skype {

    private static final Logger LOGGER = Logger.getLogger(Skype.class);

    private static final AtomicInteger IDS = new AtomicInteger();

    private static final List<CallListener> CALL_LISTENERS = new CopyOnWriteArrayList<CallListener>();

    private static final List<ChatMessageListener> CHAT_LISTENERS = new CopyOnWriteArrayList<ChatMessageListener>();

    private static final List<Chat> CHATS = new CopyOnWriteArrayList<Chat>();

    private static volatile Call call;

    /**
     * Lines of "chat" already said
     */
    private static int chatLines;

    static {
        Thread poller = new Thread("skype-stand-in-poller") {
            @Override
            public void run() {
                while (true) {
                    try {
                        poll();
                        Thread.sleep(200);
                    } catch (Exception e) {
                        LOGGER.error("Skype stand-in poll failed", e);
                    }
                }
            }
        };
        poller.setDaemon(true);
        poller.start();
    }

    private Skype() {
    }

    public static boolean isRunning() throws SkypeException {
        return dir() != null && dir().isDirectory();
    }

    public static String getVersion() throws SkypeException {
        return "stand-in";
    }

    public static Profile getProfile() throws SkypeException {
        List<String> lines = readLines("profile");
        return new Profile(lines.isEmpty() ? new User("me", "Me") : parseUser(lines.get(0)));
    }

    public static User getUser(String id) throws SkypeException {
        List<User> known = new ArrayList<User>();
        known.add(getProfile().getUser());
        Call current = call;
        if (current != null) {
            known.addAll(current.getParticipants());
        }
        int index = known.indexOf(new User(id, ""));
        return index < 0 ? new User(id, "") : known.get(index);
    }

    public static Call[] getAllActiveCalls() throws SkypeException {
        Call current = call;
        return current == null ? new Call[0] : new Call[] {current};
    }

    public static Chat[] getAllChats() throws SkypeException {
        return CHATS.toArray(new Chat[0]);
    }

    public static Chat[] getAllActiveChats() throws SkypeException {
        return getAllChats();
    }

    public static void addCallListener(CallListener listener) throws SkypeException {
        CALL_LISTENERS.add(listener);
    }

    public static void addChatMessageListener(ChatMessageListener listener) throws SkypeException {
        CHAT_LISTENERS.add(listener);
    }

    /**
     * The chat of the profile with the user of this id
     */
    public static Chat chat(String id) throws SkypeException {
        for (Chat chat : CHATS) {
            if (chat.getId().equals(id)) {
                return chat;
            }
        }
        Chat chat = new Chat(id, null, getUser(id));
        CHATS.add(chat);
        return chat;
    }

    public static void setDeamon(boolean on) {
    }

    public static void setDebug(boolean on) {
    }

    static String nextId() {
        return String.valueOf(IDS.incrementAndGet());
    }

    static void fireChatMessage(ChatMessage message, boolean received) {
        for (ChatMessageListener listener : CHAT_LISTENERS) {
            try {
                if (received) {
                    listener.chatMessageReceived(message);
                } else {
                    listener.chatMessageSent(message);
                }
            } catch (Exception e) {
                LOGGER.error("Chat message listener failed", e);
            }
        }
    }

    /**
     * The WAV file as 16 kHz 16-bit signed little-endian mono PCM, null when it is missing
     */
    static AudioInputStream openPcm(String name) throws Exception {
        File wav = new File(dir(), name);
        if (!wav.isFile()) {
            return null;
        }
        AudioInputStream in = AudioSystem.getAudioInputStream(wav);
        AudioFormat pcm = new AudioFormat(16000, 16, 1, true, false);
        return in.getFormat().matches(pcm) ? in : AudioSystem.getAudioInputStream(pcm, in);
    }

    /**
     * The folder named by the system property skype.stub.dir, null when it is not set
     */
    private static File dir() {
        String dir = System.getProperty("skype.stub.dir");
        return dir == null ? null : new File(dir);
    }

    private static void poll() throws SkypeException {
        boolean running = isRunning();
        Connector.getInstance().setStatus(running ? Connector.Status.ATTACHED : Connector.Status.NOT_RUNNING);
        List<String> callLines = readLines("call");
        if (running && new File(dir(), "call").isFile()) {
            List<User> participants = new ArrayList<User>();
            for (String line : callLines) {
                participants.add(parseUser(line));
            }
            if (call == null) {
                Call received = new Call(nextId(), participants);
                CHATS.add(received.getChat());
                call = received;
                for (CallListener listener : CALL_LISTENERS) {
                    try {
                        listener.callReceived(received);
                    } catch (Exception e) {
                        LOGGER.error("Call listener failed", e);
                    }
                }
                received.setStatus(Call.Status.INPROGRESS);
            }
            call.setParticipants(participants);
        } else if (call != null) {
            Call finished = call;
            call = null;
            finished.setStatus(Call.Status.FINISHED);
        }
        sayChatLines(call);
    }

    /**
     * Says the new lines of "chat" in the call's chat; a missing or shorter file starts over.
     */
    private static void sayChatLines(Call current) throws SkypeException {
        List<String> lines = readLines("chat");
        if (lines.size() < chatLines) {
            chatLines = 0;
        }
        for (; current != null && chatLines < lines.size(); chatLines++) {
            String[] parts = lines.get(chatLines).split(":", 2);
            if (parts.length == 2) {
                fireChatMessage(current.getChat().add(getUser(parts[0].trim()), parts[1].trim()), true);
            }
        }
    }

    /**
     * "id Full Name" or "id"
     */
    private static User parseUser(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        return new User(parts[0], parts.length > 1 ? parts[1] : "");
    }

    /**
     * The non-blank lines of a file in the folder, none when it is missing
     */
    private static List<String> readLines(String name) {
        List<String> lines = new ArrayList<String>();
        File file = new File(dir(), name);
        try {
            if (dir() != null && file.isFile()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("Can't read " + file, e);
        }
        return lines;
    }
}
