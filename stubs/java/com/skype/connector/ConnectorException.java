// Stand-in for the Skype client's Java API: the error of the connector to the client.
package com.skype.connector;

public class ConnectorException extends Exception {

    public ConnectorException(String message) {
        super(message);
    }
}
