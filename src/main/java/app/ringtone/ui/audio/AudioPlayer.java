/*
 * Streams a SoundFile's decoded samples into a streaming AudioTrack from a worker thread, starting
 * at a chosen millisecond. start remembers the track's head position and spawns the writer thread.
 * getCurrentPosition adds the frames played since then to the starting frame. pause clears
 * playThread, which ends the running loop and also suppresses the completion callback. release
 * pauses first and then frees the track.
 */
package app.ringtone.ui.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.ringtone.ui.audio.soundfile.SoundFile;

import java.nio.ShortBuffer;

/**
 * Plays a SoundFile's PCM through an AudioTrack, from a given time, on a thread of its own.
 */
public class AudioPlayer {

    public interface PlaybackListener {
        /**
         * Called on the playing thread when the samples run out.
         */
        void onCompletion();
    }

    private final SoundFile soundFile;
    private final AudioTrack track;
    private final int bufferSize;
    /**
     * Written on the calling thread and read by the writer thread on every pass; the thread keeps
     * writing only while this still names it.
     */
    private volatile Thread playThread;
    private int startFrame;
    private int headAtStart;
    private PlaybackListener listener;

    public AudioPlayer(SoundFile soundFile) {
        this.soundFile = soundFile;
        int channelConfig = soundFile.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Bytes: the larger of the platform minimum and sampleRate * channels / 5. For example,
        // 44100 Hz stereo gives 17640 unless the minimum is larger.
        bufferSize = Math.max(AudioTrack.getMinBufferSize(soundFile.sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT), soundFile.sampleRate * soundFile.channels / 5);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, soundFile.sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    public void setOnCompletionListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Plays from fromMs to the end of the file.
     */
    public void start(int fromMs) {
        // Widened to long because, for example, 60000 ms * 48000 Hz already exceeds the int range.
        startFrame = (int) ((long) fromMs * soundFile.sampleRate / 1000);
        headAtStart = track.getPlaybackHeadPosition();
        track.play();
        playThread = new Thread(() -> {
            // bufferSize counts bytes, so half of it in 16-bit shorts fills the track buffer once.
            short[] buffer = new short[bufferSize / 2];
            ShortBuffer samples = soundFile.samples.duplicate();
            // A duplicate gives each play its own position over the shared samples. A start past
            // the end is clamped, so the loop ends at once and the completion callback fires.
            samples.position(Math.min(samples.limit(), startFrame * soundFile.channels));
            while (playThread == Thread.currentThread() && samples.hasRemaining()) {
                int count = Math.min(buffer.length, samples.remaining());
                samples.get(buffer, 0, count);
                track.write(buffer, 0, count);
            }
            if (playThread == Thread.currentThread() && listener != null) {
                listener.onCompletion();
            }
        });
        playThread.start();
    }

    public void pause() {
        playThread = null;
        track.pause();
        track.flush();
    }

    /**
     * The time played to, in milliseconds.
     */
    public int getCurrentPosition() {
        // The head counts frames played on the track, so the count at start is subtracted.
        // Starting at 2000 ms at 44100 Hz gives startFrame 88200; after 22050 more frames the
        // result is (88200 + 22050) * 1000 / 44100 = 2500 ms.
        return (int) ((startFrame + track.getPlaybackHeadPosition() - headAtStart) * 1000L / soundFile.sampleRate);
    }

    public void release() {
        pause();
        track.release();
    }
}
