// Stand-in for Xuggler on FFmpeg through JavaCV: decoded or re-stamped audio samples handed to a listener.
package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IAudioSamples;

public interface IAudioSamplesEvent {
    IAudioSamples getAudioSamples();
}
