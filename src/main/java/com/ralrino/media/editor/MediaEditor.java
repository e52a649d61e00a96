/*
 * Edits one video into a "-temp" sibling file: optional title frames, removal of deleted time
 * ranges, subtitles built from messages, and an optional replacement audio track. start() opens a
 * writer with streams sized from Metadata, then writes title frames, runs the video through
 * VideoAdapter, retimes the messages and loops the audio file through AudioAdapter, in that order.
 * The adapters share this object's offset and length: resetOffset starts the offset after the
 * titles, VideoAdapter lowers it for each deleted part, AudioAdapter's loop raises it per pass,
 * and length caps the audio. getImage separately renders one preview frame.
 */
package com.ralrino.media.editor;

import com.ralrino.FileHelper;
import com.ralrino.entities.Message;
import com.ralrino.media.Metadata;
import com.ralrino.tools.ImageUtils;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaToolAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MediaEditor {
    /**
     * Timestamps and timeouts in this class are in microseconds; TITLES_TIMEOUT is 3,000,000 µs.
     */
    public static final int VIDEO_FPS = 25;
    public static final int VIDEO_INDEX = 0;
    public static final int AUDIO_INDEX = 1;
    public static final long TITLES_TIMEOUT = TimeUnit.SECONDS.toMicros(3);
    public static final long SUBTITLES_TIMEOUT = TimeUnit.SECONDS.toMicros(3);
    public static final int TITLES_FRAME_COUNT = 20;
    public static final ICodec.ID AUDIO_VIDEO_CODEC = ICodec.ID.CODEC_ID_AAC;

    private File video;
    private File audio;
    private String titles;
    private List<Part> deletedParts;
    private List<Message> messages;
    private List<Message> currentMessages;
    private Date startDate;
    private long offset = 0;
    private long length = 0;
    private boolean embed;
    /**
     * Volatile so a stop() from another thread is seen by the read loops that poll it.
     */
    private volatile boolean isStopped = false;
    private boolean isFailed = false;
    private IMediaReader reader;
    private Metadata metadata;

    private static final Logger LOGGER = Logger.getLogger(MediaEditor.class);
    private boolean isReading;
    private BufferedImage image;

    public File getVideo() {
        return video;
    }

    public void setVideo(File video) {
        this.video = video;
        // Metadata is rebuilt from both files on each setter; in the constructor it is built once
        // with audio still unset, then again once audio is set. On IOException the previous
        // metadata stays.
        try {
            setMetadata(new Metadata(this.video, getAudio()));
        } catch (IOException e) {
            LOGGER.error("Can't read metadata", e);
        }
    }

    public File getAudio() {
        return audio;
    }

    public void setAudio(File audio) {
        this.audio = audio;
        try {
            setMetadata(new Metadata(getVideo(), this.audio));
        } catch (IOException e) {
            LOGGER.error("Can't read metadata", e);
        }
    }

    public String getTitles() {
        return titles;
    }

    public void setTitles(String titles) {
        this.titles = titles;
    }

    public List<Part> getDeletedParts() {
        return deletedParts;
    }

    public void setDeletedParts(List<Part> deletedParts) {
        this.deletedParts = deletedParts;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public List<Message> getCurrentMessages() {
        // Created on first use; VideoAdapter and getImage clear and refill it per frame.
        if(currentMessages == null)
            currentMessages = new ArrayList<>();
        return currentMessages;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void resetOffset() {
        // Each pass calls this first because the adapters change the offset while they run; with
        // titles, source time 0 lands at 3 s, after the title frames.
        setOffset(hasTitles() ? TITLES_TIMEOUT : 0);
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    public boolean isEmbed() {
        return embed;
    }

    public void setEmbed(boolean embed) {
        this.embed = embed;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void setStopped(boolean isStopped) {
        this.isStopped = isStopped;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public void setFailed(boolean isFailed) {
        this.isFailed = isFailed;
    }

    public void setMetadata(Metadata metadata) {
    	this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public IMediaReader getReader() {
        return reader;
    }

    public void setReader(IMediaReader reader) {
        this.reader = reader;
    }

    public boolean hasNewAudioStream() {
        return getAudio() != null && getAudio().exists();
    }

    public boolean hasTitles() {
        return StringUtils.isNotBlank(getTitles());
    }

    public boolean hasEditTasks() {
        // Any of these makes start() re-encode; otherwise it returns the original file.
        return hasTitles() || isEmbed() || !getDeletedParts().isEmpty() || hasNewAudioStream();
    }

    public File getTempVideo() throws IOException {
        if(getVideo() != null) {
            String path = getVideo().getCanonicalPath();
            // For "/v/clip.mp4" this gives "/v/clip-temp.mp4", beside the source.
            return new File(FilenameUtils.removeExtension(path) + "-temp." + FilenameUtils.getExtension(path));
        }
        return null;
    }

    public MediaEditor(){}

    public MediaEditor(File video, File audio, String title, List<Part> deletedParts, List<Message> messageList, Date startDate, boolean embed) throws IOException {
        setVideo(video);
        setAudio(audio);
        setTitles(title);
        setDeletedParts(deletedParts);
        setMessages(messageList);
        setStartDate(startDate);
        setEmbed(embed);
        setFailed(false);
    }

    /**
     * Needs video and metadata set; failures are thrown as message keys rather than text.
     */
    public File start() throws Exception {
        LOGGER.info("Started video editing");

        if(!getVideo().exists())
            throw new Exception("#editor.error.exist");

        if(!hasEditTasks())
            return getVideo();

        IMediaWriter writer = ToolFactory.makeWriter(getTempVideo().getCanonicalPath());
        LOGGER.info(MessageFormat.format("Created video writer for file: {0}", getTempVideo().getCanonicalPath()));

        try {
            writer.addVideoStream(VIDEO_INDEX, 0, getMetadata().getCodec(), IRational.make(VIDEO_FPS, 1), getMetadata().getWidth(), getMetadata().getHeight());
            LOGGER.info(MessageFormat.format("Added video stream: {0} {1}x{2}", getMetadata().getCodec(), getMetadata().getWidth(), getMetadata().getHeight()));
            // The audio stream is always AAC, even when the source audio is dropped, with channels
            // and sample rate taken from metadata.
            writer.addAudioStream(AUDIO_INDEX, 0, AUDIO_VIDEO_CODEC, getMetadata().getChannels(), getMetadata().getSampleRate());
            LOGGER.info(MessageFormat.format("Added audio stream: {0} {1}x{2}", AUDIO_VIDEO_CODEC, getMetadata().getChannels(), getMetadata().getSampleRate()));

            // Titles go first so they occupy 0–3 s; audio goes last because AudioAdapter stops at
            // the length VideoAdapter recorded.
            addTitles(writer);
            editVideo(writer);
            editMessages();

            if(hasNewAudioStream()){
                try {
                    addAudioStream(writer);
                } catch (Exception e){
                    LOGGER.error("Can't add audio stream", e);
                }
            }
        } finally {
            writer.close();
        }

        if(isFailed()) throw new Exception("#editor.error.replace");

        // The stopped output is deleted and the flag cleared so a later start() is not stopped at
        // once.
        if(isStopped()) {
            FileHelper.tryDelete(getTempVideo());
            setStopped(false);
        }

        return getTempVideo();
    }

    public void editMessages(){
        // Works on a copy of the list, but the Message objects are shared, so their new times are
        // visible to any other holder.
        List<Message> messages = new ArrayList<>(getMessages());
        List<Message> deleteMessages = new ArrayList<>();

        resetOffset();
        for(Message message : messages){
            // Time relative to startDate in ms, converted to µs to match Part bounds and the
            // offset.
            long messageTime = message.getTime().getTime() - getStartDate().getTime();
            long time = TimeUnit.MILLISECONDS.toMicros(messageTime);

            // Messages inside any deleted part are dropped; their time is still computed but
            // discarded.
            for(Part part : getDeletedParts()) {
                if (part.contains(time)) {
                    deleteMessages.add(message);
                }
            }

            for(Part part : getDeletedParts()) {
                // Parts are measured on the original timeline, so every part ending before the
                // message's original time pulls it earlier by its length.
                if(TimeUnit.MILLISECONDS.toMicros(messageTime) > part.getEnd())
                    time -= part.getLength();
            }

            // Example: a message 10 s after startDate, one deleted part 2–4 s, titles present
            // gives 10,000,000 − 2,000,000 + 3,000,000 = 11,000,000 µs, stored as startDate plus
            // 11 s.
            time += getOffset();
            message.setTime(new Date(TimeUnit.MICROSECONDS.toMillis(time) + getStartDate().getTime()));
        }

        for(Message message : deleteMessages){
            messages.remove(message);
        }

        setMessages(messages);

        LOGGER.info("Edited messages");
    }

    public void editVideo(IMediaWriter writer) throws IOException {
    	// Chain is reader → VideoAdapter → writer; the adapter retimes and filters before the
    	// writer encodes.
    	MediaToolAdapter videoAdapter = new VideoAdapter(this);

        setReader(ToolFactory.makeReader(getVideo().getCanonicalPath()));
        getReader().addListener(videoAdapter);
        videoAdapter.addListener(writer);

        resetOffset();
        try {
            while(getReader().readPacket() == null && !isStopped());

            LOGGER.info("Edited video");
        } finally {
            reader.close();
        }
    }

    public void stop(){
        setStopped(true);
    }

    public void seek(long seek){
        if(getReader() != null) {
            // Stream index -1 seeks on the container's default timeline, with seek as both target
            // and upper bound; only works while editVideo holds a reader, and the result is only
            // logged.
            int seekResult = getReader().getContainer().seekKeyFrame(-1, 0, seek, seek, 0);
            LOGGER.info(MessageFormat.format("Seek: {0}; result: {1}", seek, seekResult));
        }
    }

    private void addTitles(IMediaWriter writer){
        if(!hasTitles()) return;
        LOGGER.info(MessageFormat.format("Adding titles: {0}", getTitles()));
        long timestamp;

        // Timestamps are TITLES_TIMEOUT / i for i from 20 down to 1: 150,000, about 157,895, up to
        // 1,500,000 then 3,000,000 µs, so frames bunch near the start and the last lands at 3 s.
        for(int i = TITLES_FRAME_COUNT; i > 0; i--) {
            timestamp = TITLES_TIMEOUT / i;
            // A null background gives a title image with no video frame behind it.
            writer.encodeVideo(VIDEO_INDEX, getTitlesImage(null), timestamp, TimeUnit.MICROSECONDS);
        }
    }

    private void addAudioStream(IMediaWriter writer) throws IOException {
        AudioAdapter audioAdapter = new AudioAdapter(this);
        resetOffset();
        audioAdapter.addListener(writer);

        // Replays the audio file until it reaches the length of the edited video. A read that
        // throws fails the edit.
        while(!audioAdapter.isFinished() && !isStopped() && !isFailed()) {
            IMediaReader audioReader = ToolFactory.makeReader(getAudio().getCanonicalPath());
            IError error = null;
            audioReader.addListener(audioAdapter);

            // Ends at the first IError, normally end of file; a thrown read marks the edit failed
            // and leaves this pass.
            while(error == null && !isStopped()){
                try {
                    error = audioReader.readPacket();
                }catch (Throwable throwable){LOGGER.error(throwable); setFailed(true); break;}
            }

            // Advances the offset by the last raw sample time so the next pass continues the
            // timeline instead of restarting at the title offset.
            setOffset(getOffset() + audioAdapter.getLastAudioLength());
            audioReader.close();
        }
    }

    public BufferedImage getTitlesImage(BufferedImage background){
        return ImageUtils.attachTitles(background, this.getTitles(), getMetadata().getWidth(), getMetadata().getHeight());
    }

    /**
     * Synchronized because the listener writes the shared isReading and image fields that this
     * call reads.
     */
    public synchronized BufferedImage getImage(long duration) throws IOException {
        IMediaReader reader = ToolFactory.makeReader(getVideo().getCanonicalPath());
        isReading = true;
        image = null;
        reader.addListener(new MediaToolAdapter() {
            @Override
            public void onVideoPicture(IVideoPictureEvent event) {
                LOGGER.debug(MessageFormat.format("Timestamp: {0}", event.getTimeStamp()));
                // Frames decoded from the keyframe up to the requested time are skipped; the first
                // frame at or after it is rendered.
                if(event.getTimeStamp() >= duration){
                    IVideoPicture picture = event.getPicture();

                    isReading = false;
                    image = addTitles(picture);
                    getCurrentMessages().clear();

                    for(Message message : getMessages()){
                        long messageTime = message.getTime().getTime() - getStartDate().getTime();
                        long time = TimeUnit.MILLISECONDS.toMicros(messageTime);

                        // Messages from the 3 s before the frame are shown, on the unedited
                        // timeline, so no offset is added here.
                        if(time <= picture.getTimeStamp() && time >= picture.getTimeStamp() - SUBTITLES_TIMEOUT)
                            getCurrentMessages().add(message);
                    }

                    image = ImageUtils.addSubs(image, getCurrentMessages());
                }
            }

            public BufferedImage addTitles(IVideoPicture picture){
                BufferedImage converted = ImageUtils.convert(picture);
                // Titles are drawn only over source frames earlier than 3 s.
                if(picture.getTimeStamp() < MediaEditor.TITLES_TIMEOUT && hasTitles())
                    return getTitlesImage(converted);
                return converted;
            }
        });

        try {
            // One packet is read first so the container is open before seeking; the seek then
            // lands on a keyframe at or before duration.
            reader.readPacket();
            reader.getContainer().seekKeyFrame(-1, 0, duration, duration, 0);
            while(reader.readPacket() == null && (isReading || image == null));
        } finally {
            reader.close();
        }
        return image;
    }
}
