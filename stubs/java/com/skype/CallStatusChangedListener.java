// Stand-in for the Skype client's Java API: hears a call's status changes.
package com.skype;

public interface CallStatusChangedListener {

    void statusChanged(Call.Status status) throws SkypeException;
}
