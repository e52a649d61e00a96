/*
 * Single-method callback; SkypeConnectionListener runs it when the Skype connection is lost.
 */
package com.ralrino.skype;

public interface RecorderActionHandler {
	
	public void handle();

}
