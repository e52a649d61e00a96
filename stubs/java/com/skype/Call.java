// Stand-in for the Skype client's Java API: the one call that the stand-in folder's "call" file describes.
package com.skype;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;

import org.apache.log4j.Logger;

public class Call {

    public enum Status {
        ROUTING, INPROGRESS, FINISHED
    }

    private static final Logger LOGGER = Logger.getLogger(Call.class);

    /**
     * 100 ms of 16 kHz 16-bit mono PCM
     */
    private static final int CHUNK = 3200;

    private final String id;
    private final Chat chat;
    private final List<CallStatusChangedListener> listeners = new CopyOnWriteArrayList<CallStatusChangedListener>();
    private volatile List<User> participants;
    private volatile Status status = Status.ROUTING;

    Call(String id, List<User> participants) {
        this.id = id;
        this.participants = participants;
        this.chat = new Chat("call-" + id, this, null);
    }

    public String getId() {
        return id;
    }

    public Status getStatus() throws SkypeException {
        return status;
    }

    public Collection<User> getParticipants() throws SkypeException {
        return new ArrayList<User>(participants);
    }

    public int getParticipantsCount() throws SkypeException {
        return participants.size();
    }

    public void addCallStatusChangedListener(CallStatusChangedListener listener) throws SkypeException {
        listeners.add(listener);
    }

    /**
     * The other side's voice (output.wav) goes to this loopback port.
     */
    public void setPortOutput(int port) throws SkypeException {
        send("output.wav", port);
    }

    /**
     * The microphone (mic.wav) goes to this loopback port.
     */
    public void setPortCaptureMic(int port) throws SkypeException {
        send("mic.wav", port);
    }

    /**
     * Sends the file's PCM at real-time pace, then silence, until the call ends or the port closes.
     */
    private void send(final String name, final int port) {
        // Unlike the Skype client, which relays the call's own audio to the port, this thread
        // streams the folder's WAV file, paced one 100 ms chunk per 100 ms and zero-filled once
        // the file ends or is missing, for as long as the status stays INPROGRESS.
        Thread sender = new Thread("skype-stand-in-" + name + "-" + port) {
            @Override
            public void run() {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                     AudioInputStream pcm = Skype.openPcm(name)) {
                    OutputStream out = socket.getOutputStream();
                    byte[] chunk = new byte[CHUNK];
                    long begin = System.currentTimeMillis();
                    for (long n = 1; status == Status.INPROGRESS; n++) {
                        int read = pcm == null ? 0 : pcm.readNBytes(chunk, 0, CHUNK);
                        Arrays.fill(chunk, read, CHUNK, (byte) 0);
                        out.write(chunk);
                        Thread.sleep(Math.max(0, begin + n * 100 - System.currentTimeMillis()));
                    }
                } catch (Exception e) {
                    LOGGER.info("Stopped sending " + name + " to port " + port + ": " + e);
                }
            }
        };
        sender.setDaemon(true);
        sender.start();
    }

    Chat getChat() {
        return chat;
    }

    void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    void setStatus(Status status) {
        this.status = status;
        for (CallStatusChangedListener listener : listeners) {
            try {
                listener.statusChanged(status);
            } catch (Exception e) {
                LOGGER.error("Call status listener failed", e);
            }
        }
    }
}
