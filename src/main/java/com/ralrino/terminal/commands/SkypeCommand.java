/*
 * Handles Skype connect and disconnect requests against the shared recorder in the context.
 * process copies the process id and action into one reply, routes on the action and always sends
 * the reply. A NotAttachedException becomes a fixed message key; any other exception becomes its
 * message. Connecting reports the account id and full name and turns on automatic call recording,
 * while disconnecting stops any Skype recording first and marks the call detector disconnected.
 */
package com.ralrino.terminal.commands;

import com.ralrino.conversation.ConversationType;
import com.ralrino.terminal.Context;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.connector.ConnectorException;
import com.skype.connector.NotAttachedException;

import org.apache.log4j.Logger;

public class SkypeCommand extends Command {
	public static final String CONNECT_ACTION = "connect";
	public static final String DISCONNECT_ACTION = "disconnect";

	private static final Logger LOGGER = Logger.getLogger(SkypeCommand.class);

	public SkypeCommand(Context context) {
		super(context);
	}

	@Override
	public void execute() {
	}

	@Override
	public void process(Request request) {
		Response response = say(SKYPE_ANSWER);
		try {
			String action = request.getAction();

			response.addFrom(request, Context.PROCESS_ID, Context.ACTION);

			if (CONNECT_ACTION.equals(action)) {
				connect(response);
			} else if (DISCONNECT_ACTION.equals(action)) {
				disconnect();
			}
		} catch (NotAttachedException e) {
			response.addError("#error.skype.disconnected");
			LOGGER.error(e);
		} catch (Exception e) {
			response.addError(e);
			LOGGER.error(e);
		} finally {
			response.send();
		}
	}

	/**
	 * Connect to skype, send skype information and start autostart feature
	 */
	private void connect(Response response) throws ConnectorException, SkypeException {
		LOGGER.info("Init Skype API");
		// When the recorder is not ready, no connection is attempted and the reply carries only
		// the API error key.
		if (context.recorder.isReady()) {
			LOGGER.info("Connecting to Skype API");
			context.recorder.connect();
			response.add(Context.SKYPE_ID, context.recorder.getSkypeId()).add(Context.ACCOUNT_NAME,
					Skype.getProfile().getFullName());
			// start auto start recording 
			context.recorder.getSkypeCallDetector().setAutoStart(true);
		} else {
			LOGGER.info("Recorder is not ready");
			response.addError("#error.skype.api");
		}
	}
	
	private void disconnect(){
		// Only a running Skype recording is stopped. The context flags are reset so a later start
		// is allowed, and the client gets both stop notices and a fresh status.
		if (context.recorder.isStarted(ConversationType.SKYPE)) {
			context.recorder.stop();
			context.started = false;
			context.recording = false;
			context.availableAutostart = true;

			sayOk(STOPPED_RECORDING);
			sayOk(STOPPED_CALL);
			
			context.commandsProcessor.process(STATUS);
		}

		// This runs whether or not a recording was stopped.
		context.recorder.getSkypeCallDetector().setConnected(false);
	}
}
