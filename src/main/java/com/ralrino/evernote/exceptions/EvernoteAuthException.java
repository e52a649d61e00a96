/*
 * Checked exception pairing an Evernote error code with a parameter string, both stored in private
 * fields with no getters shown.
 */
package com.ralrino.evernote.exceptions;

import com.evernote.edam.error.EDAMErrorCode;

public class EvernoteAuthException extends Exception{
    private EDAMErrorCode errorCode;
    private String parameter;

    public EvernoteAuthException(EDAMErrorCode errorCode, String parameter) {
        this.errorCode = errorCode;
        this.parameter = parameter;
    }
}
