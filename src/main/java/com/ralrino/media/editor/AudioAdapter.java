/*
 * Relays samples from a separate audio file into the editor's writer, shifting each sample's
 * timestamp by the editor's current offset and stopping once the shifted time reaches the edited
 * video's length. MediaEditor.addAudioStream reads the file repeatedly through one instance,
 * adding getLastAudioLength to the offset after each pass so every pass continues where the last
 * ended. When the editor is a VideoPlayer, samples are also played while a new audio stream
 * exists. The other events are overridden as empty so only audio samples reach the writer.
 */
package com.ralrino.media.editor;

import com.ralrino.media.player.VideoPlayer;
import com.xuggle.mediatool.MediaToolAdapter;
import com.xuggle.mediatool.event.AudioSamplesEvent;
import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.IAudioSamples;

public class AudioAdapter extends MediaToolAdapter {
    private long lastAudioLength = 0;
    private MediaEditor editor;
    private boolean isFinished = false;
    private VideoPlayer player;

    public long getLastAudioLength() {
        return lastAudioLength;
    }

    public void setLastAudioLength(long lastAudioLength) {
        this.lastAudioLength = lastAudioLength;
    }


    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public MediaEditor getEditor() {
        return editor;
    }

    public void setEditor(MediaEditor editor) {
        this.editor = editor;
    }


    public VideoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
    }

    public AudioAdapter(MediaEditor editor){
        setEditor(editor);
        if(editor instanceof VideoPlayer)
            setPlayer((VideoPlayer)editor);
    }

    @Override
    public void onAudioSamples(IAudioSamplesEvent event){
        IAudioSamples samples = event.getAudioSamples();
        // Stores the raw timestamp before the offset is added; after a full pass it holds the last
        // sample time, which the caller adds to the offset, e.g. a 10 s file with a 3 s title
        // offset starts its second pass near 13 s.
        setLastAudioLength(samples.getTimeStamp());
        samples.setTimeStamp(samples.getTimeStamp() + getEditor().getOffset());
        // Samples at or past the video length are dropped and the flag is set; the current pass
        // still reads on, but the caller's outer loop starts no further pass.
        if(samples.getTimeStamp() < getEditor().getLength())
            super.onAudioSamples(new AudioSamplesEvent(this, samples, MediaEditor.AUDIO_INDEX));
        else
            setFinished(true);
        // Playback does not depend on whether the sample was forwarded to the writer.
        if(getPlayer() != null && getPlayer().hasNewAudioStream())
            getPlayer().play(samples);
    }

    /**
     * MediaToolAdapter forwards events to its listeners by default, so these empty overrides keep
     * video, open and close events from reaching the writer, which start() closes itself.
     */
    @Override
    public void onVideoPicture(IVideoPictureEvent event) {}

    @Override
    public void onClose(ICloseEvent event) {}

    @Override
    public void onAddStream(IAddStreamEvent event) {}

    @Override
    public void onOpen(IOpenEvent event) {}

    @Override
    public void onOpenCoder(IOpenCoderEvent event) {}

    @Override
    public void onCloseCoder(ICloseCoderEvent event) {}
}
