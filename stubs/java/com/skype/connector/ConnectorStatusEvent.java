// Stand-in for the Skype client's Java API: the connector's status changed.
package com.skype.connector;

public class ConnectorStatusEvent {

    private final Connector.Status status;

    public ConnectorStatusEvent(Connector.Status status) {
        this.status = status;
    }

    public Connector.Status getStatus() {
        return status;
    }
}
