// Stand-in for a sound card: one mixer whose playback lines take bytes at real-time pace and whose
// capture line delivers the PCM of the WAV file named by -Dstubs.sound.input (silence without it).
package stubs.sound;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers one mixer whose getLine builds a new line on each call, paced by System.nanoTime and the
 * format's frame rate rather than by any device.
 */
public class StubMixerProvider extends MixerProvider {
    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    private static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false)};
    private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY);
    private static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, FORMATS, ANY, ANY);
    private static final StubMixer MIXER = new StubMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo()))
            return MIXER;
        throw new IllegalArgumentException("Unknown mixer " + info);
    }

    /** What every line here shares: no controls, no events. */
    private static class StubLine implements Line {
        private final Line.Info info;
        protected boolean open;

        StubLine(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() throws LineUnavailableException {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    private static class StubMixer extends StubLine implements Mixer {
        private final Mixer.Info mixerInfo = new Mixer.Info("Stub sound", "stubs", "Sound card stand-in", "1") {};

        StubMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return mixerInfo;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {SOURCE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {TARGET};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.matches(TARGET) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(SOURCE) || info.matches(TARGET);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("Unsupported line " + info);
            return new StubDataLine(info.getLineClass() == TargetDataLine.class);
        }

        public int getMaxLines(Line.Info info) {
            return ANY;
        }

        public Line[] getSourceLines() {
            // This stub always returns an empty array, even while lines are open, whereas a real
            // mixer lists its currently open source lines.
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("No synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /**
     * A line whose clock runs from its opening: playback blocks while more than a buffer is ahead
     * of it, capture blocks until the clock has reached the bytes asked for.
     */
    private static class StubDataLine extends StubLine implements SourceDataLine, TargetDataLine {
        private final boolean capture;
        private AudioFormat format;
        private int bufferSize;
        private AudioInputStream input;
        private boolean running;
        private long frames;
        private long startNanos;

        StubDataLine(boolean capture) {
            super(capture ? TARGET : SOURCE);
            this.capture = capture;
        }

        /**
         * This stub ignores the requested buffer size, whereas a real line takes it as the buffer
         * size to aim for.
         */
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            open(format);
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            this.format = format;
            // Half a second, as a sound card's line has by default.
            this.bufferSize = (int) format.getFrameRate() / 2 * format.getFrameSize();
            frames = 0;
            startNanos = System.nanoTime();
            String path = System.getProperty("stubs.sound.input");
            if (capture && path != null) {
                try {
                    input = AudioSystem.getAudioInputStream(new File(path));
                    if (!input.getFormat().matches(format))
                        input = AudioSystem.getAudioInputStream(format, input);
                } catch (UnsupportedAudioFileException | IOException | IllegalArgumentException e) {
                    throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
                }
            }
            open = true;
        }

        @Override
        public void close() {
            super.close();
            running = false;
            try {
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            input = null;
        }

        public int write(byte[] b, int off, int len) {
            // This stub cuts a length that is not a whole number of frames down to whole frames,
            // as read also does, whereas a real data line throws IllegalArgumentException.
            int length = len - len % format.getFrameSize();
            // A starved line waits for new bytes: its clock restarts at what was written.
            if (clock() > frames)
                startNanos = System.nanoTime() - frames * 1000000000L / (long) format.getFrameRate();
            frames += length / format.getFrameSize();
            sleepUntil(frames - bufferSize / format.getFrameSize());
            return length;
        }

        public int read(byte[] b, int off, int len) {
            int length = len - len % format.getFrameSize();
            sleepUntil(frames + length / format.getFrameSize());
            int read = 0;
            try {
                if (input != null)
                    read = input.readNBytes(b, off, length);
            } catch (IOException ignored) {
            }
            Arrays.fill(b, off + read, off + length, (byte) 0);
            frames += length / format.getFrameSize();
            return length;
        }

        public void drain() {
            if (!capture)
                sleepUntil(frames);
        }

        /**
         * This stub discards nothing, unlike a real line, which drops its queued data.
         */
        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * This stub always returns 0, whereas a real line reports how many bytes can be written or
         * read without blocking.
         */
        public int available() {
            return 0;
        }

        /**
         * Positions always stay 0 in this stub, whereas a real line counts the frames it has
         * handled since it was opened.
         */
        public int getFramePosition() {
            return 0;
        }

        public long getLongFramePosition() {
            return 0;
        }

        public long getMicrosecondPosition() {
            return 0;
        }

        public float getLevel() {
            return ANY;
        }

        private long clock() {
            return (long) ((System.nanoTime() - startNanos) * (double) format.getFrameRate() / 1000000000L);
        }

        private void sleepUntil(long frame) {
            long millis = (long) ((frame - clock()) * 1000L / format.getFrameRate());
            if (millis > 0) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
