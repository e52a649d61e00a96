/*
 * Tells whether a named process has a UDP socket by scanning command output, and caches each
 * answer per process name for TIMEOUT milliseconds. On Windows it finds the PID with tasklist and
 * looks for it in netstat's UDP listing. Elsewhere it scans the lines of lsof -i. Both maps are
 * touched only inside the synchronized hasUDPConnection.
 */
package com.ralrino.tools;

import com.ralrino.SystemOS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NetUtil {

	public static final int TIMEOUT = 1000;

	private static final Map<String, Boolean> results = new HashMap<String, Boolean>();
	private static final Map<String, Long> dates = new HashMap<String, Long>();

	/**
	 * 
	 * @param processName
	 *            Пример "callnote", "chrome"
	 */
	public synchronized static boolean hasUDPConnection(String processName) throws IOException {
		// A cached answer is reused while it is under 1000 ms old. For example, an answer stored
		// at t=5000 is reused by a call at 5999, and a call at 6000 reruns the command.
		if (results.containsKey(processName) && dates.containsKey(processName)
				&& System.currentTimeMillis() - dates.get(processName) < TIMEOUT) {
			return results.get(processName);
		}
		boolean result = SystemOS.isWindows() ? hasUDPConnectionWin(processName) : hasUDPConnectionMac(processName);
		results.put(processName, result);
		dates.put(processName, System.currentTimeMillis());
		return result;
	}

	private static boolean hasUDPConnectionWin(String processName) throws IOException {
		String pid = getPID(processName);
		if (pid == null) return false;
		String line;
		Process pr = Runtime.getRuntime().exec("netstat -ao -p UDP");
		BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
		try {
			while ((line = reader.readLine()) != null) {
				if (line.contains(pid)) return true;
			}
		} finally {
			pr.destroy();
		}
		return false;
	}

	private static boolean hasUDPConnectionMac(String processName) throws IOException {
		String line;
		Process pr = Runtime.getRuntime().exec("lsof -i");
		BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
		try {
			while ((line = reader.readLine()) != null) {
				// Lines showing *:* are skipped, so only lines with a concrete address count.
				if (line.contains(processName) && line.contains("UDP") && !line.contains("*:*")) {
					return true;
				}
			}
		} finally {
			pr.destroy();
		}
		return false;
	}

	private static String getPID(String processName) throws IOException {
		String line;
		Process pr = Runtime.getRuntime().exec("tasklist");
		BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
		try {
			while ((line = reader.readLine()) != null) {
				if (line.contains(processName)) {
					// The second whitespace-separated column of tasklist is the PID, and only the
					// first matching line is used.
					String[] fields = StringUtils.split(line);
					return fields[1];
				}
			}
		} finally {
			pr.destroy();
		}
		return null;
	}

}
