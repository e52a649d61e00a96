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

	private String appPath;

	public RegistryUtil(String appExeName) {
		this.appExeName = appExeName;
		init();
	}

	/**
	 * Builds the quoted exe path next to the code source, e.g. a %20 in the location becomes a
	 * space after decoding. The quotes keep a path with spaces as one token in the Run value. On
	 * any failure appPath is null.
	 */
	private void init() {
		try {
			appPath = new File(RegistryUtil.class.getProtectionDomain()
					.getCodeSource().getLocation().getPath()).getParent();
			
			if (appPath.endsWith(Constant.FILE_SEPARATOR)) {
				appPath = appPath.substring(0, appPath.length()
						- Constant.FILE_SEPARATOR.length());
			}
			
			// The exe name is appended only if the path does not already end with it.
			if (!appPath.endsWith(appExeName)) {
				appPath += Constant.FILE_SEPARATOR + appExeName;
			}
			appPath = "\"" + URLDecoder.decode(appPath.replace("+", "%2B"), "Utf-8") + "\"";
		} catch (Exception e) {
			appPath = null;
		}		
	}
	
	public boolean startUp(boolean run, boolean minimize) {
		if (SystemOS.isWindows()) {
			return startUpOnWindows(run, minimize);
		}
		return false;
	}	
	
	/**
	 * The value written is the quoted path, plus " /minimize" when minimize is requested. Returns
	 * true only when the registry call reports 0.
	 */
	private boolean startUpOnWindows(boolean run, boolean minimize) {
		// 0x80000001 = HKEY_CURRENT_USER, 0x20006 = KEY_WRITE
		int handle = RegUtil.RegOpenKey(0x80000001, SUB_KEY, 0x20006)[0];
		if (handle <= 0) {
			return false;
		}
		int result;
		if (run) {
			String value = appPath;
			if (minimize) {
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

		Boolean[] startMinimize = { false, false };

		byte[] regValue = RegUtil.RegQueryValueEx(handle, keyName);
		if (regValue == null) {
			RegUtil.RegCloseKey(handle);
			return startMinimize;
		}

		String value = new String(regValue).replace("\0", ""); // \0 в конце символ конца

		// Needs an exact match or the path followed by a space, so an entry that only shares a
		// prefix with appPath is not counted.
		if ((value.equals(appPath)) || (value.startsWith(appPath + " "))) {
			startMinimize[0] = true;

			value = value.substring(appPath.length()).trim();
			if (!"".equals(value)) {
				String params[] = value.split(" ");
				for (String arg : params) {
					if (arg.equals(MINIMIZE)) {
						startMinimize[1] = true;
					}
				}
			}
		}

		RegUtil.RegCloseKey(handle);
		return startMinimize;
	}	
	
}
