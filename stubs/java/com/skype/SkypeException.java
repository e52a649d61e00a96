// Stand-in for the Skype client's Java API: the error its calls throw.
package com.skype;

public class SkypeException extends Exception {

    public SkypeException(String message) {
        super(message);
    }
}
