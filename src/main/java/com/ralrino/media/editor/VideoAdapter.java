/*
 * Sits between the video reader and the writer, dropping audio and video that fall in deleted
 * parts and retiming the rest by the editor's shared offset. Each kept frame sets the editor's
 * length, collects messages from the last 3 s as subtitles when embedding, gets a title overlay
 * early on, and goes to the writer. When the editor is a VideoPlayer, samples and frames are also
 * played and the last played frame time is kept. Non-media events are swallowed so the writer's
 * lifecycle stays with MediaEditor.
 */
package com.ralrino.media.editor;

import com.ralrino.entities.Message;
import com.ralrino.media.player.VideoPlayer;
import com.ralrino.tools.ImageUtils;
import com.xuggle.mediatool.MediaToolAdapter;
import com.xuggle.mediatool.event.AudioSamplesEvent;
import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.mediatool.event.VideoPictureEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

public class VideoAdapter extends MediaToolAdapter {
    private Part currentPart = null;
    private MediaEditor editor;
    private VideoPlayer player;
    private long timestamp;

    public MediaEditor getEditor() {
        return editor;
    }

    public void setEditor(MediaEditor editor) {
        this.editor = editor;
    }

    public Part getCurrentPart() {
        return currentPart;
    }

    public void setCurrentPart(Part currentPart) {
        this.currentPart = currentPart;
    }

    public VideoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public VideoAdapter(MediaEditor editor){
        setEditor(editor);
        if(editor instanceof VideoPlayer)
            setPlayer((VideoPlayer)editor);
    }

    // Entering a deleted part shifts the editor offset back by that part's length, once per part
    public boolean isValid(long time){
        boolean isValid = true;

        // Audio and video both call this; currentPart is compared by identity, so whichever stream
        // enters a part first shifts the offset and the other does not. Example with a part 2–4 s
        // and offset 3 s: a frame at 1.96 s goes out at 4.96 s, frames 2–4 s are dropped, the
        // offset becomes 1 s, and a frame at 4.04 s goes out at 5.04 s. currentPart stays set
        // after leaving, so re-entering the same part does not shift again.
        for(Part part : getEditor().getDeletedParts()){
            if(part.contains(time)){
                isValid = false;
                if(getCurrentPart() != part) {
                    getEditor().setOffset(getEditor().getOffset() - part.getLength());
                    setCurrentPart(part);
                }
            }
        }

        return isValid;
    }

    @Override
    public void onAudioSamples(IAudioSamplesEvent event){
        IAudioSamples samples = event.getAudioSamples();

        // isValid runs first, so the offset still shifts even when a replacement audio file causes
        // all source audio to be dropped.
        if(!isValid(samples.getTimeStamp()) || getEditor().hasNewAudioStream())
            return;

        samples.setTimeStamp(samples.getTimeStamp() + getEditor().getOffset());

        if(getPlayer() != null && !getPlayer().hasNewAudioStream())
            getPlayer().play(samples);

        super.onAudioSamples(new AudioSamplesEvent(this, samples, MediaEditor.AUDIO_INDEX));
    }

    @Override
    public void onVideoPicture(IVideoPictureEvent event){
        IVideoPicture picture = event.getMediaData();

        if(!isValid(picture.getTimeStamp()))
            return;

        picture.setTimeStamp(picture.getTimeStamp() + getEditor().getOffset());
        // The last kept frame's output time is the cap AudioAdapter uses for the replacement
        // audio.
        getEditor().setLength(picture.getTimeStamp());
        getEditor().getCurrentMessages().clear();

        for(Message message : getEditor().getMessages()){
            long messageTime = message.getTime().getTime() - getEditor().getStartDate().getTime();
            // Uses the current offset, so only titles and parts already entered count, unlike
            // editMessages, which applies every earlier part.
            long time = TimeUnit.MILLISECONDS.toMicros(messageTime) + getEditor().getOffset();

            if(time <= picture.getTimeStamp() && time >= picture.getTimeStamp() - MediaEditor.SUBTITLES_TIMEOUT)
                getEditor().getCurrentMessages().add(message);
        }

        // Subtitles first, then titles, so titles are drawn over the subtitles.
        picture = addSubtitles(picture);
        picture = addTitles(picture);

        if(getPlayer() != null){
            getPlayer().play(picture);
            setTimestamp(picture.getTimeStamp());
        }

        super.onVideoPicture(new VideoPictureEvent(this, picture, MediaEditor.VIDEO_INDEX));
    }

    private IVideoPicture addSubtitles(IVideoPicture picture) {
        if(getEditor().getCurrentMessages().size() <= 0 || !getEditor().isEmbed())
            return picture;

        BufferedImage image = ImageUtils.convert(picture);
        image = ImageUtils.addSubs(image, getEditor().getCurrentMessages());

        return ImageUtils.convert(picture.getPixelType(), image, picture.getTimeStamp());
    }

    private IVideoPicture addTitles(IVideoPicture picture) {
        // The output-time cutoff is twice the title time: with the 3 s offset, source frames from
        // 0 to 3 s get the overlay after the 3 s of title frames.
        if(picture.getTimeStamp() >= MediaEditor.TITLES_TIMEOUT * 2|| !getEditor().hasTitles())
            return picture;

        BufferedImage image = ImageUtils.convert(picture);
        image = getEditor().getTitlesImage(image);

        return ImageUtils.convert(picture.getPixelType(), image, picture.getTimeStamp());
    }

    /**
     * Empty overrides keep open and close events from being forwarded to the writer, which start()
     * closes itself.
     */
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
