// Stand-in for Xuggler on FFmpeg through JavaCV: the opened file behind a reader.
package com.xuggle.xuggler;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

public class IContainer {
    private final FFmpegFrameGrabber grabber;

    public IContainer(FFmpegFrameGrabber grabber) {
        this.grabber = grabber;
    }

    /**
     * Only stream index -1 (time stamps in microseconds) is used here: the next packets read are
     * those at time stamp ts, or from the first frame when ts is at or before it. Returns 0, or -1
     * when the seek fails.
     */
    public int seekKeyFrame(int streamIndex, long minTimeStamp, long timeStamp, long maxTimeStamp, int flags) {
        try {
            grabber.setTimestamp(timeStamp, true);
            return 0;
        } catch (FrameGrabber.Exception e) {
            return -1;
        }
    }

    /** Microseconds. */
    public long getDuration() {
        return grabber.getLengthInTime();
    }
}
