package com.ralrino.tools;

import com.ralrino.Constant;
import com.ralrino.SystemOS;

import java.io.File;
import java.net.URLDecoder;

import org.snipecode.reg.RegUtil;

public class RegistryUtil {

	private String keyName = Constant.APP_NAME;
	private String appExeName;

	private static final String SUB_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	public static final String MINIMIZE = "/minimize";

	private String APP_PATH;

	public RegistryUtil(String appExeName) {
		this.appExeName = appExeName;
		init();
	}

	/**
	 * Builds the quoted exe path next to the code source, e.g. a %20 in the location becomes a
	 * space after decoding. The quotes keep a path with spaces as one token in the Run value. On
	 * any failure APP_PATH is null.
	 */
	private void init() {
		try {
			APP_PATH = new File(RegistryUtil.class.getProtectionDomain()
					.getCodeSource().getLocation().getPath()).getParent();
			
			if (APP_PATH.endsWith(Constant.FILE_SEPARATOR)) {
				APP_PATH = APP_PATH.substring(0, APP_PATH.length()
						- Constant.FILE_SEPARATOR.length());
			}
			
			// The exe name is appended only if the path does not already end with it.
			if (!APP_PATH.endsWith(appExeName)) {
				APP_PATH += Constant.FILE_SEPARATOR + appExeName;
			}
			APP_PATH = "\"" + URLDecoder.decode(APP_PATH.replace("+", "%2B"), "Utf-8") + "\"";
		} catch (Exception e) {
			APP_PATH = null;
		}		
	}
	
	public boolean startUp(boolean run, boolean minimuze) {
		if (SystemOS.isWindows()) {
			return startUpOnWindows(run, minimuze);
		}
		return false;
	}	
	
	/**
	 * The value written is the quoted path, plus " /minimize" when minimize is requested. Returns
	 * true only when the registry call reports 0.
	 */
	private boolean startUpOnWindows(boolean run, boolean minimuze) {
		// 0x80000001 = HKEY_CURRENT_USER, 0x20006 = KEY_WRITE
		int handle = RegUtil.RegOpenKey(0x80000001, SUB_KEY, 0x20006)[0];
		if (handle <= 0) {
			return false;
		}
		int result;
		if (run) {
			String value = APP_PATH;
			if (minimuze) {
				value += " " + MINIMIZE;
			}
			result = RegUtil.RegSetValueEx(handle, keyName, value);
		} else {
			result = RegUtil.RegDeleteValue(handle, keyName);
			// 2 = ERROR_FILE_NOT_FOUND: значения и так нет
			if (result == 2) {
				result = 0;
			}
		}
		RegUtil.RegCloseKey(handle);
		return result == 0;
	}	
	
	/**
	 * Returns null if the key cannot be opened, {false, false} if the value is absent, otherwise
	 * {startup, minimize}.
	 */
	public Boolean[] checkStartUp() {
		// 0x80000001 = HKEY_CURRENT_USER, 1 = KEY_QUERY_VALUE
		int handle = RegUtil.RegOpenKey(0x80000001, SUB_KEY, 1)[0];
		if (handle <= 0) {
			return null;
		}

		Boolean[] start_minimize = { false, false };

		byte[] regValue = RegUtil.RegQueryValueEx(handle, keyName);
		if (regValue == null) {
			RegUtil.RegCloseKey(handle);
			return start_minimize;
		}

		String value = new String(regValue).replace("\0", ""); // \0 в конце символ конца

		// Needs an exact match or the path followed by a space, so an entry that only shares a
		// prefix with APP_PATH is not counted.
		if ((value.equals(APP_PATH)) || (value.startsWith(APP_PATH + " "))) {
			start_minimize[0] = true;

			value = value.substring(APP_PATH.length()).trim();
			if (!"".equals(value)) {
				String params[] = value.split(" ");
				for (String arg : params) {
					if (arg.equals(MINIMIZE)) {
						start_minimize[1] = true;
					}
				}
			}
		}

		RegUtil.RegCloseKey(handle);
		return start_minimize;
	}	
	
}
