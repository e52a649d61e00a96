// Stand-in for Xuggler on FFmpeg through JavaCV: carries audio samples from a reader or adapter to its listeners.
package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IAudioSamples;

public class AudioSamplesEvent implements IAudioSamplesEvent {
    private final IAudioSamples samples;

    public AudioSamplesEvent(Object source, IAudioSamples samples, int streamIndex) {
        this.samples = samples;
    }

    public IAudioSamples getAudioSamples() {
        return samples;
    }
}
