// Stand-in for Xuggler on FFmpeg through JavaCV: carries a picture from a reader or adapter to its listeners.
package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IVideoPicture;

public class VideoPictureEvent implements IVideoPictureEvent {
    private final IVideoPicture picture;

    public VideoPictureEvent(Object source, IVideoPicture picture, int streamIndex) {
        this.picture = picture;
    }

    public IVideoPicture getMediaData() {
        return picture;
    }

    public IVideoPicture getPicture() {
        return picture;
    }

    public long getTimeStamp() {
        return picture.getTimeStamp();
    }
}
