/*
 * Stateless checked exception thrown when the Evernote protocol version check fails.
 */
package com.ralrino.evernote.exceptions;

public class EvernoteIncompatibleProtocolException extends Exception {
}
