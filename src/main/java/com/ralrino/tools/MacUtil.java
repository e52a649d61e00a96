/*
 * Reads and changes whether the app is a macOS login item, and whether it starts hidden, by
 * running AppleScript against System Events through osascript. The setters delete and then
 * recreate the login item, and startUp checks its work by rereading both settings. Every script
 * goes through the synchronized execute, so they run one at a time.
 */
package com.ralrino.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class MacUtil {

	public static final String APP_NAME = "Callnote";
	private static final Logger LOGGER = Logger.getLogger(MacUtil.class);
	
	/**
	 * With the working directory at /Applications/Callnote.app/Contents, the canonical path
	 * /Applications/Callnote.app/Contents/Callnote.app loses its inner part and becomes
	 * /Applications/Callnote.app.
	 */
	private static String getPath() {
		try {
			return new File("./" + APP_NAME + ".app").getCanonicalPath().replace("/Contents/" + APP_NAME + ".app", "");
		} catch (IOException e) {
			return "/Applications/" + APP_NAME + ".app";
		}
	}

	public static Boolean[] checkStartUp() {
		try {
			return new Boolean[] {isStartUp(), isMinimizeOnStartUp()};
		} catch (Exception e) {
			LOGGER.error("Can't check startup", e);
			return new Boolean[] {false, false};
		}
	}
	
	public static boolean startUp(boolean startUp, boolean minimize) {
		try {
			setStartUp(startUp);
			// With startup off there is no login item to mark hidden, so minimize is not applied.
			if (startUp) {
				setMinimizeOnStartUp(minimize);
			}
			// Both values are reread from System Events, so true means the login items now match
			// the request.
			if (startUp == isStartUp() && minimize == isMinimizeOnStartUp()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LOGGER.error("Can't set startup", e);
			return false;
		}
	}

	public static void minimize() {
		String script = "tell application \"System Events\"\n" +
			"\tset the visible of first process whose bundle identifier contains \"" +
			APP_NAME + "\" to false\n" + "end tell";
		execute(script);		
	}
	
	public static boolean isMinimized() {
		String script = "tell application \"System Events\"\n" +
			"\tget the visible of first process whose bundle identifier contains \"" +
			APP_NAME + "\"\nend tell";
		return !Boolean.parseBoolean(execute(script));
	}		
	
	public static boolean isStartUp() throws IOException {
		return loginItemExists(getPath());
	}
	
	public static void setStartUp(boolean startUp) throws IOException {
		// Deleting first keeps repeated calls from stacking duplicate items.
		deleteLoginItem(APP_NAME);
		if (startUp) {
			addLoginItem(APP_NAME, getPath(), false);
		}
	}
	
	public static boolean isMinimizeOnStartUp() throws IOException {
		if (loginItemExists(getPath())) {
			String script = "tell application \"System Events\"\n" +
				"\tget the name of every login item\n" +
				"\tget the hidden of login item \"" + APP_NAME + "\"\nend tell";
			// osascript prints only the last statement's result, which is the hidden flag as true
			// or false.
			return Boolean.parseBoolean(execute(script));
		} else {
			return false;
		}
	}
	
	public static void setMinimizeOnStartUp(boolean minimize) throws IOException {
		// The item that setStartUp made is replaced, so the login items hold it once.
		deleteLoginItem(APP_NAME);
		addLoginItem(APP_NAME, getPath(), minimize);
	}
	
	private static void addLoginItem(String name, String path, boolean minimize) {
		String script = "tell application \"System Events\"\n" +
			"\tmake login item at end with properties {name:\"" + name + 
			"\", path:\"" + path + "\", hidden:" + minimize + "}\nend tell";
		execute(script);
	}
	
	private static void deleteLoginItem(String name) {
		// The repeat loop removes every item with that name, not only the first.
		String script = "tell application \"System Events\"\n" +
			"\trepeat while login item \"" + name + "\" exists\n" +
			"\tdelete login item \"" + name + "\"\n" + "\tend repeat\nend tell";
		execute(script);
	}
	
	private static boolean loginItemExists(String pathToCheck) {
		String script = 
			"tell application \"System Events\"\n" +
			"\tget the path of every login item\nend tell";
		// execute joins output lines with no separator, so this is a substring test over all
		// paths.
		return execute(script).contains(pathToCheck);
	}

	/**
	 * Returns null only when osascript cannot start. A read error keeps the output gathered so
	 * far.
	 */
	private synchronized static String execute(String script) {
		String output = "";
		String[] command = {"osascript", "-e", script};
		Process process;
		try {
			process = Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			LOGGER.error("Can't execute script", e);
			return null;
		}
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		try {
			while ((line = stdInput.readLine()) != null) {
				output += line;
			}
		} catch (IOException e) {}
		process.destroy();
		return output;
	}	
	
}
