package stubs;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.ringtone.ui.audio.soundfile.SoundFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the phone's media formats, which Robolectric lacks: its MediaCodec passes bytes
 * through, its MediaExtractor serves only tracks registered beforehand and its MediaMuxer writes
 * raw samples. Extractor reads a 16-bit PCM WAV file as one "audio/raw" track; Muxer keeps the
 * samples that it is given in a WAV file, so that Extractor reads them back. Both are named in
 * robolectric.properties.
 */
public class MediaFormats {

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private static final int SAMPLE_BYTES = 4096;
        private MediaFormat format;
        private ByteBuffer data;
        private int lastRead;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            ByteBuffer file = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length < 12 || !"RIFF".equals(chunkId(bytes, 0)) || !"WAVE".equals(chunkId(bytes, 8))) {
                throw new IOException("Failed to instantiate extractor.");
            }
            int channels = 0;
            int sampleRate = 0;
            for (int at = 12; at + 8 <= bytes.length && data == null; at += 8 + Math.max(0, file.getInt(at + 4))) {
                if ("fmt ".equals(chunkId(bytes, at)) && file.getShort(at + 8) == 1 && file.getShort(at + 22) == 16) {
                    channels = file.getShort(at + 10);
                    sampleRate = file.getInt(at + 12);
                } else if ("data".equals(chunkId(bytes, at)) && sampleRate > 0) {
                    data = ByteBuffer.wrap(bytes, at + 8, Math.min(file.getInt(at + 4), bytes.length - at - 8)).slice();
                }
            }
            if (data == null) {
                throw new IOException("Failed to instantiate extractor.");
            }
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
            format.setLong(MediaFormat.KEY_DURATION, data.limit() / (2L * channels) * 1000000 / sampleRate);
        }

        private static String chunkId(byte[] bytes, int at) {
            return new String(bytes, at, 4, StandardCharsets.US_ASCII);
        }

        @Implementation
        protected int getTrackCount() {
            // Always one track, where MediaExtractor counts the tracks in the file.
            return 1;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return format;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (!data.hasRemaining()) {
                return -1;
            }
            ByteBuffer sample = data.duplicate();
            lastRead = Math.min(Math.min(SAMPLE_BYTES, buffer.capacity() - offset), sample.remaining());
            sample.limit(sample.position() + lastRead);
            buffer.clear();
            buffer.position(offset);
            buffer.put(sample);
            buffer.position(offset);
            return lastRead;
        }

        @Implementation
        protected boolean advance() {
            data.position(data.position() + lastRead);
            lastRead = 0;
            return data.hasRemaining();
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private String path;
        private MediaFormat format;
        private final ByteArrayOutputStream samples = new ByteArrayOutputStream();

        @Implementation
        protected void __constructor__(String path, int outputFormat) {
            this.path = path;
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            this.format = format;
            return 0;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            byte[] bytes = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(bytes);
            samples.write(bytes, 0, bytes.length);
        }

        /**
         * Writes what it was given through the app's own WAV writer.
         */
        @Implementation
        protected void stop() throws IOException {
            SoundFile pcm = new SoundFile();
            pcm.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            pcm.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            pcm.samples = ByteBuffer.wrap(samples.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            pcm.writeWavFile(new File(path), 0, pcm.samples.limit() / SoundFile.SAMPLES_PER_FRAME + 1);
        }

        @Implementation
        protected void release() {
        }
    }
}
