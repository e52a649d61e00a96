// Stand-in for Xuggler on FFmpeg through JavaCV: a listener that forwards pictures and samples to its
// own listeners; the reader raises no other event.
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaToolAdapter {
    private final List<MediaToolAdapter> listeners = new CopyOnWriteArrayList<>();

    public boolean addListener(MediaToolAdapter listener) {
        return listeners.add(listener);
    }

    public void onVideoPicture(IVideoPictureEvent event) {
        for (MediaToolAdapter listener : listeners) listener.onVideoPicture(event);
    }

    public void onAudioSamples(IAudioSamplesEvent event) {
        for (MediaToolAdapter listener : listeners) listener.onAudioSamples(event);
    }

    /**
     * These five handlers forward nothing in this stub, unlike Xuggler's adapter, which passes
     * every event on to its listeners.
     */
    public void onClose(ICloseEvent event) {
    }

    public void onAddStream(IAddStreamEvent event) {
    }

    public void onOpen(IOpenEvent event) {
    }

    public void onOpenCoder(IOpenCoderEvent event) {
    }

    public void onCloseCoder(ICloseCoderEvent event) {
    }
}
