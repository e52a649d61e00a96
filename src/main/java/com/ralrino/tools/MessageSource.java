/*
 * Holds one shared id-to-pattern map, replaceable through setMessages, and looks up messages by
 * id. value formats the pattern with MessageFormat only when arguments are given, and returns null
 * for an unknown id.
 */
package com.ralrino.tools;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class MessageSource {
	
	private static Map<String, String> messages;
	
	static {
		setMessages(new HashMap<String, String>());
	}

	public static Map<String, String> getMessages() {
		return messages;
	}

	public static void setMessages(Map<String, String> messages) {
		MessageSource.messages = messages;
	}

	private MessageSource() {}
	
	public String value(String id, Object... arguments) {
		String value = getMessages().get(id);
		if (value != null && arguments.length > 0) {
			value = MessageFormat.format(value, arguments);
		}
		return value;
	}
	
}
