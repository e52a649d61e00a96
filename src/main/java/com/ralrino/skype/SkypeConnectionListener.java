/*
 * Watches the Skype connector status and runs the lost-connection handler when the status changes
 * to NOT_RUNNING or NOT_AVAILABLE; message events are ignored.
 */
package com.ralrino.skype;

import com.skype.connector.Connector;
import com.skype.connector.ConnectorListener;
import com.skype.connector.ConnectorMessageEvent;
import com.skype.connector.ConnectorStatusEvent;

import org.apache.log4j.Logger;

public class SkypeConnectionListener implements ConnectorListener {

	private Connector.Status lastStatus;
	private static final Logger LOGGER = Logger.getLogger(SkypeConnectionListener.class);
	private RecorderActionHandler lostConnectionHandler;
	
	
	public SkypeConnectionListener(RecorderActionHandler lostConnectionHandler) {
	   this.lostConnectionHandler = lostConnectionHandler;	
	}


	@Override
	public void messageReceived(ConnectorMessageEvent connectorMessageEvent) {
	}

	@Override
	public void messageSent(ConnectorMessageEvent connectorMessageEvent) {
	}

	@Override
	public void statusChanged(ConnectorStatusEvent connectorStatusEvent) {
		Connector.Status status = connectorStatusEvent.getStatus();
		// Fires only on a change, so repeated NOT_RUNNING events call the handler once,
		// NOT_RUNNING then NOT_AVAILABLE calls it twice, and the first such event fires because
		// lastStatus starts null.
		if ((lastStatus != status) && (status == Connector.Status.NOT_RUNNING || status == Connector.Status.NOT_AVAILABLE) && lostConnectionHandler != null) {
			lostConnectionHandler.handle();
			LOGGER.info("Connection to skype was lost");
		}
		lastStatus = status;
	}

}
