// Stand-in for the Skype client's Java API: the connection to the client, attached while the stand-in folder exists.
package com.skype.connector;

import com.skype.Skype;
import com.skype.SkypeException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Connector {

    public enum Status {
        ATTACHED, NOT_AVAILABLE, NOT_RUNNING
    }

    private static final Connector INSTANCE = new Connector();

    private final List<ConnectorListener> listeners = new CopyOnWriteArrayList<ConnectorListener>();

    private Status status;

    private Connector() {
    }

    public static Connector getInstance() {
        return INSTANCE;
    }

    public void sendProtocol() throws ConnectorException {
        try {
            if (!Skype.isRunning()) {
                throw new NotAttachedException("Skype is not running");
            }
        } catch (SkypeException e) {
            throw new ConnectorException(e.getMessage());
        }
    }

    /**
     * Empty here: the application name and both timeouts below are ignored, where the real
     * Connector keeps them for attaching to and commanding the client.
     */
    public void setApplicationName(String applicationName) throws ConnectorException {
    }

    public void setConnectTimeout(int connectTimeout) {
    }

    public void setCommandTimeout(int commandTimeout) {
    }

    public void addConnectorListener(ConnectorListener listener) throws ConnectorException {
        listeners.add(listener);
    }

    /**
     * Called by the stand-in's poller; the listeners hear each change.
     */
    public void setStatus(Status status) {
        if (this.status == status) {
            return;
        }
        this.status = status;
        ConnectorStatusEvent event = new ConnectorStatusEvent(status);
        for (ConnectorListener listener : listeners) {
            listener.statusChanged(event);
        }
    }
}
