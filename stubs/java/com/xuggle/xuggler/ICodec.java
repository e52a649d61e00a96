// Stand-in for Xuggler on FFmpeg through JavaCV: the codecs this program names, each with its FFmpeg codec id.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MP3;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_NONE;

public class ICodec {
    public enum ID {
        /** Any other codec: a writer given it uses its container's default. */
        CODEC_ID_NONE(AV_CODEC_ID_NONE),
        CODEC_ID_H264(AV_CODEC_ID_H264),
        CODEC_ID_AAC(AV_CODEC_ID_AAC),
        CODEC_ID_MP3(AV_CODEC_ID_MP3);

        public final int ffmpegId;

        ID(int ffmpegId) {
            this.ffmpegId = ffmpegId;
        }
    }
}
