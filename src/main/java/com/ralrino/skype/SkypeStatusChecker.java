/*
 * Asks Skype whether it runs on a background thread, so a caller can poll the result and stop
 * waiting once it turns true.
 */
package com.ralrino.skype;

import com.skype.Skype;
import com.skype.SkypeException;

public class SkypeStatusChecker extends Thread {
	private volatile boolean running = false;

	public SkypeStatusChecker() {
		start();
	}

	public static boolean isSkypeRunning() {
		boolean running = false;
		SkypeStatusChecker sc = new SkypeStatusChecker();
		// Checks the volatile flag every 500 ms up to 20 times, about 10 s, then close()
		// interrupts and joins the thread.
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
			}
			if (running = sc.isRunning())
				break;
		}
		sc.close();
		return running;
	}

	public void run() {
		try {
			running = Skype.isRunning();
		} catch (SkypeException se) {
		}
	}

	public void close() {
		if (this.isAlive()) {
			interrupt();
			try {
				join();
			} catch (InterruptedException ie) {
			}
		}
	}

	public boolean isRunning() {
		return running;
	}
}
