// Stand-in for the Skype client's Java API: hears the connector's messages and status.
package com.skype.connector;

public interface ConnectorListener {

    void messageReceived(ConnectorMessageEvent event);

    void messageSent(ConnectorMessageEvent event);

    void statusChanged(ConnectorStatusEvent event);
}
