// Stand-in for Xuggler on FFmpeg through JavaCV: why a read stopped (the end of the file or a failure).
package com.xuggle.xuggler;

public class IError {
    private final String description;

    public IError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
