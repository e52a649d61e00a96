// Stand-in for Xuggler on FFmpeg through JavaCV: makes readers and writers of media files.
package com.xuggle.mediatool;

import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;

public class ToolFactory {
    static {
        // FFmpeg writes its notes to stderr; only errors are kept.
        av_log_set_level(AV_LOG_ERROR);
    }

    public static IMediaReader makeReader(String url) {
        return new IMediaReader(url);
    }

    public static IMediaWriter makeWriter(String url) {
        return new IMediaWriter(url);
    }
}
