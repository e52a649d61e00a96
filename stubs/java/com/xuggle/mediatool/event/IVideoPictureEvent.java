// Stand-in for Xuggler on FFmpeg through JavaCV: a decoded or re-stamped picture handed to a listener.
package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IVideoPicture;

public interface IVideoPictureEvent {
    IVideoPicture getMediaData();

    IVideoPicture getPicture();

    /** The picture's time stamp in microseconds. */
    long getTimeStamp();
}
