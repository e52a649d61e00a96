/*
 * Keeps four static queues of timing samples, which callers add to through the getters, and
 * averages them. Each getter first drops the oldest entries until at most MAX_SIZE remain, so
 * trimming happens on read rather than on add. Concurrent queues let producers and readers share
 * them without locking.
 */
package com.ralrino.tools;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Statistics {
	
	public static final int MAX_SIZE = 10000;
	
	private static Queue<Long> make = new ConcurrentLinkedQueue<Long>();
	private static Queue<Long> fps = new ConcurrentLinkedQueue<Long>();
	private static Queue<Long> convert = new ConcurrentLinkedQueue<Long>();
	private static Queue<Long> save = new ConcurrentLinkedQueue<Long>();

	public static Queue<Long> getMake() {
		while (make.size() > MAX_SIZE) {
			make.poll();
		}
		return make;
	}

	public static Queue<Long> getFps() {
		while (fps.size() > MAX_SIZE) {
			fps.poll();
		}
		return fps;
	}

	public static Queue<Long> getConvert() {
		while (convert.size() > MAX_SIZE) {
			convert.poll();
		}
		return convert;
	}

	public static Queue<Long> getSave() {
		while (save.size() > MAX_SIZE) {
			save.poll();
		}
		return save;
	}

	public static double getAverageMake() {
		return average(getMake());
	}

	public static double getAverageFps() {
		return average(getFps());
	}

	public static double getAverageConvert() {
		return average(getConvert());
	}

	public static double getAverageSave() {
		return average(getSave());
	}
	
	private static double average(Queue<Long> queue) {
		long sum = 0;
		for (long number : queue) {
			sum += number;
		}
		// An empty queue yields 0 instead of NaN. For example, samples 10, 20 and 40 give 70/3,
		// about 23.33.
		return queue.isEmpty() ? 0 : (double) sum / queue.size();
	}	

}
