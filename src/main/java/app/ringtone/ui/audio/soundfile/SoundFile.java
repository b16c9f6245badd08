/*
 * Decodes an audio file into one in-memory 16-bit PCM buffer, then derives one RMS level per
 * 1024-sample-per-channel frame. create filters by extension and then runs read, which pumps the
 * extractor into a decoder and gathers the output bytes. selection cuts a frame range out of those
 * samples. The AAC and WAV writers both consume that cut. The public fields are filled only by
 * read and are then used as they are.
 */
package app.ringtone.ui.audio.soundfile;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * An audio file decoded to 16-bit PCM (interleaved samples), with one gain per frame of
 * SAMPLES_PER_FRAME samples for the waveform. Reads through MediaExtractor and MediaCodec; writes
 * AAC in MPEG-4 through MediaCodec and MediaMuxer, or PCM WAV.
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * Returns false to stop the work.
         */
        boolean reportProgress(double fractionComplete);
    }

    public static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Only these lower-case extensions reach decoding; any other makes create return null.
     */
    private static final String[] EXTENSIONS = {"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
    /**
     * Ten milliseconds of waiting per dequeue, so each pass of the pump loops yields regularly.
     */
    private static final long TIMEOUT_US = 10000;

    public int sampleRate;
    public int channels;
    public ShortBuffer samples;
    public int[] frameGains;

    /**
     * Decodes the file at path, or returns null for a file type it does not read. A listener that
     * answers false stops the decoding; what was read so far stays.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        // Takes the text after the last dot; a path with no dot is compared whole and so is
        // rejected.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (!Arrays.asList(EXTENSIONS).contains(extension)) {
            return null;
        }
        SoundFile soundFile = new SoundFile();
        soundFile.read(file, listener);
        return soundFile;
    }

    private void read(File file, ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getPath());
        MediaFormat format = null;
        // Selects the first track whose MIME type starts with "audio/"; later tracks are never
        // read.
        for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
            }
        }
        if (format == null) {
            throw new IOException("No audio track in " + file);
        }
        // Container values; the decoder's output format replaces them when it reports
        // INFO_OUTPUT_FORMAT_CHANGED.
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long bytesRead = 0;
        boolean inputDone = false;
        boolean keepGoing = true;
        // Each pass feeds at most one input buffer and drains at most one output buffer, so
        // decoding keeps moving while input is still queued.
        while (keepGoing) {
            if (!inputDone) {
                int in = codec.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                    // When the extractor runs dry, an empty end-of-stream buffer is queued so the
                    // decoder flushes its last output.
                    if (size < 0) {
                        codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                        bytesRead += size;
                        // Progress is compressed bytes read over file size. The listener is called
                        // here without a null check, so it must be non-null. A false answer leaves
                        // the loop after this pass, keeping the PCM gathered so far.
                        keepGoing = listener.reportProgress(bytesRead / (double) file.length());
                    }
                }
            }
            int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                sampleRate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else if (out >= 0) {
                // Copies exactly info.size bytes from info.offset before the buffer goes back to
                // the codec.
                byte[] bytes = new byte[info.size];
                ByteBuffer buffer = codec.getOutputBuffer(out);
                buffer.position(info.offset);
                buffer.get(bytes);
                pcm.write(bytes, 0, bytes.length);
                codec.releaseOutputBuffer(out, false);
                // Uses &= so that a stop asked for by the listener is never undone; the decoder's
                // end-of-stream flag also ends the loop.
                keepGoing &= (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
            }
        }
        codec.stop();
        codec.release();
        extractor.release();
        // The decoder writes little-endian 16-bit samples, read here as interleaved shorts.
        samples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int frameSamples = SAMPLES_PER_FRAME * channels;
        // Ceiling division, so a partial last frame still gets a gain. For example, 2,500,000
        // stereo samples with 2048 per frame give 1221 frames. Empty PCM gives no frames.
        frameGains = new int[(samples.limit() + frameSamples - 1) / frameSamples];
        for (int frame = 0; frame < frameGains.length; frame++) {
            int from = frame * frameSamples;
            int to = Math.min(samples.limit(), from + frameSamples);
            double sum = 0;
            for (int i = from; i < to; i++) {
                // The product of two shorts is at most 32768 squared, which still fits in an int
                // before it is added to the double.
                sum += samples.get(i) * samples.get(i);
            }
            // RMS level of the frame, divided by its own sample count, so the short last frame is
            // not diluted.
            frameGains[frame] = (int) Math.sqrt(sum / (to - from));
        }
    }

    /**
     * The interleaved samples of numFrames frames from startFrame, cut at the end of the file.
     */
    private ShortBuffer selection(int startFrame, int numFrames) {
        ShortBuffer selection = samples.duplicate();
        // Both bounds are clamped to the data, so a range past the end yields an empty buffer
        // rather than an exception.
        int start = Math.min(samples.limit(), startFrame * SAMPLES_PER_FRAME * channels);
        selection.position(start);
        selection.limit(Math.min(samples.limit(), start + numFrames * SAMPLES_PER_FRAME * channels));
        // The slice starts at index 0, which lets writers compute timestamps from its position.
        return selection.slice();
    }

    /**
     * Encodes the frames to AAC in an MPEG-4 file.
     */
    public void writeFile(File outFile, int startFrame, int numFrames) throws IOException {
        ShortBuffer pcm = selection(startFrame, numFrames);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 64 kbps per channel, so 128 kbps for stereo.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaMuxer muxer = new MediaMuxer(outFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        boolean inputDone = false;
        while (true) {
            if (!inputDone) {
                int in = codec.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    // Views the codec's byte buffer as little-endian shorts so the PCM can be
                    // copied in directly.
                    ShortBuffer input = codec.getInputBuffer(in).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    int count = Math.min(input.remaining(), pcm.remaining());
                    // Presentation time comes from frames consumed so far. For example, position
                    // 88200 in stereo at 44100 Hz is 44100 frames, which is 1,000,000 µs.
                    long timeUs = pcm.position() / channels * 1000000L / sampleRate;
                    ShortBuffer chunk = pcm.slice();
                    chunk.limit(count);
                    input.put(chunk);
                    pcm.position(pcm.position() + count);
                    // Once the samples are used up, count is 0, and an empty buffer carrying
                    // END_OF_STREAM is queued.
                    inputDone = count == 0;
                    codec.queueInputBuffer(in, 0, count * 2, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
            }
            int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can take a track only once the encoder's real output format is known,
                // and it must start before any writeSampleData.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (out >= 0) {
                // Codec-config buffers are skipped because their data already travels in the
                // format given to addTrack.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                }
                codec.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        codec.stop();
        codec.release();
        muxer.stop();
        muxer.release();
    }

    /**
     * Writes the frames as a 16-bit PCM WAV file.
     */
    public void writeWavFile(File outFile, int startFrame, int numFrames) throws IOException {
        ShortBuffer pcm = selection(startFrame, numFrames);
        // Two bytes for each 16-bit sample.
        int dataSize = pcm.remaining() * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte PCM header: a RIFF size of 36 plus the data, a 16-byte fmt chunk, and
        // format 1. For 44100 Hz stereo the byte rate is 176400 and the block align is 4.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        // The short view starts at byte 44, just after the header, and keeps the buffer's
        // little-endian order.
        wav.asShortBuffer().put(pcm);
        FileOutputStream out = new FileOutputStream(outFile);
        try {
            out.write(wav.array());
        } finally {
            out.close();
        }
    }
}
