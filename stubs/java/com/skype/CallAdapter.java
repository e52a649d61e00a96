// Stand-in for the Skype client's Java API: a CallListener that does nothing.
package com.skype;

public class CallAdapter implements CallListener {

    public void callReceived(Call receivedCall) throws SkypeException {
    }

    public void callMaked(Call makedCall) throws SkypeException {
    }
}
