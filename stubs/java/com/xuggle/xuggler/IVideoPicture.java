// Stand-in for Xuggler on FFmpeg through JavaCV: a decoded picture (held as an image) with a time stamp in microseconds.
package com.xuggle.xuggler;

import java.awt.image.BufferedImage;

public class IVideoPicture {
    private final IPixelFormat.Type pixelType;
    private final BufferedImage image;
    private long timeStamp;

    public IVideoPicture(IPixelFormat.Type pixelType, BufferedImage image, long timeStamp) {
        this.pixelType = pixelType;
        this.image = image;
        this.timeStamp = timeStamp;
    }

    public IPixelFormat.Type getPixelType() {
        return pixelType;
    }

    public BufferedImage getImage() {
        return image;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
