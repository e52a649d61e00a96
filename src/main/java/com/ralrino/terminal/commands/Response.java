/*
 * Collects reply fields in a JSON object, or holds a preformatted raw string, and writes the
 * result when send is called. The add methods store values and return this so calls can be
 * chained; they log JSON errors instead of throwing them. send encodes the text with
 * Command.encode. It then either prints it to standard output or writes it to the terminal's
 * response writer, framed between begin and end tokens, and flushes.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Terminal;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	public static final String ERROR = "error";

	private JSONObject object = new JSONObject();
	private String raw;
	private boolean usesStdout = false;
	private static final String BEGIN_TOKEN = "BEGIN>>";
	private static final String END_TOKEN = "<<END";

	private static final Logger LOGGER = Logger.getLogger(Response.class);

	/**
	 * A raw message bypasses the JSON object entirely; otherwise the message becomes the message
	 * field.
	 */
	public Response(String message, boolean isRaw, boolean usesStdout) {
		if (isRaw) {
			this.raw = message;
		} else {
			try {
				setMessage(message);
			} catch (JSONException e) {
				LOGGER.error("JSON response error", e);
			}
		}
		this.usesStdout = usesStdout;
	}

	public Response(String message) {
		try {
			setMessage(message);
			// Only the READY_ACCEPT message goes to standard output; all others use the response
			// writer. If setMessage throws, usesStdout stays false.
			usesStdout = message.equals(Command.READY_ACCEPT);
		} catch (JSONException e) {
			LOGGER.error("JSON response error", e);
		}
	}

	private void setMessage(String message) throws JSONException {
		this.object.put("message", message);
	}

	public void send() {
		// A non-blank raw string wins over the JSON fields, so fields added to a raw response are
		// not sent.
		String result = StringUtils.isNotBlank(raw) ? raw : object.toString();
		String response = Command.encode(result);
		if (StringUtils.isBlank(raw)) {
			LOGGER.debug(MessageFormat.format("Send response: {0}", result));
		}
		if (usesStdout) {
			System.out.println(response);
		} else {
			try {
				// The tokens mark where this response starts and ends in the writer's stream. A
				// write failure is logged and the response is dropped.
				Terminal.getResponseWriter().write(BEGIN_TOKEN + response + END_TOKEN);
				Terminal.getResponseWriter().flush();
			} catch (Exception e) {
				LOGGER.error("Can't send response", e);
			}
		}
	}

	public Response add(String property, Object value) {
		try {
			object.put(property, value);
		} catch (JSONException e) {
			LOGGER.error("JSON response error!", e);
		}

		return this;
	}

	public Response addFrom(JSONObject source, String... properties) {
		for (String property : properties) {
			if (source.has(property)) {
				try {
					// Properties missing from the source are skipped, so the reply carries only
					// those the request actually had.
					object.put(property, source.get(property));
				} catch (JSONException e) {
					LOGGER.error("JSON response error!", e);
				}
			}
		}

		return this;
	}

	public Response addFrom(Request source, String... properties) {
		return addFrom(source.getObject(), properties);
	}

	public Response addMap(String property, Map map) {
		try {
			object.put(property, map);
		} catch (JSONException e) {
			LOGGER.error("JSON response error!", e);
		}

		return this;
	}

	public Response addError(Throwable e) {
		// Falls back to toString when the exception has no message, so a message-less exception
		// still yields its class name.
		return addError(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public Response addError(String error) {
		// Each call replaces the previous error, since all errors share one field.
		return add(ERROR, error);
	}
}
