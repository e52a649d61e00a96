// Stand-in for the Skype client's Java API: the connector is not attached to a running client.
package com.skype.connector;

public class NotAttachedException extends ConnectorException {

    public NotAttachedException(String message) {
        super(message);
    }
}
