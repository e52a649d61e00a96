// Stand-in for Xuggler on FFmpeg through JavaCV: the pixel layout of decoded pictures.
package com.xuggle.xuggler;

public class IPixelFormat {
    public enum Type {
        BGR24
    }
}
