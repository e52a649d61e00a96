// Stand-in for the Skype client's Java API: hears of calls received and made.
package com.skype;

public interface CallListener {

    void callReceived(Call receivedCall) throws SkypeException;

    void callMaked(Call makedCall) throws SkypeException;
}
