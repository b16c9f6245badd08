/*
 * Robolectric tests for the audio editor. Helpers write a synthetic WAV file into the music
 * folder, open the editor on it, and wait with settle until the background load or save thread
 * ends before draining the main looper. The tests cover loading, marker dragging and typed times,
 * scrolling a long waveform, playback, saving under type folders with unique names, and the error
 * alerts. In these files one second is about 43 frames, so 130 frames read as 3.02 s and 87 frames
 * as 2.02 s.
 */
package com.daltavia.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ringtone.ui.SaveAudioThread;
import app.ringtone.ui.LoadAudioThread;
import app.ringtone.ui.audio.soundfile.SoundFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

import java.io.File;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    /**
     * The public music folder, where every test writes its input files.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        Phone.boot(null);
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /**
     * Writes a mono 44.1 kHz WAV file of a tone that swells, seconds long.
     */
    static File wav(File file, int seconds) throws Exception {
        // 44100 samples per second, so 3 seconds is 132300 samples. A sin(i/20) tone is multiplied
        // by a slow sin(i/30000) envelope, which peaks near sample 47000, so the early frames are
        // quiet.
        short[] samples = new short[44100 * seconds];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (10000 * Math.sin(i / 20.0) * Math.sin(i / 30000.0));
        }
        SoundFile pcm = new SoundFile();
        pcm.sampleRate = 44100;
        pcm.channels = 1;
        pcm.samples = ShortBuffer.wrap(samples);
        file.getParentFile().mkdirs();
        // Integer division drops the leftover samples, so one frame is added to cover them.
        pcm.writeWavFile(file, 0, samples.length / SoundFile.SAMPLES_PER_FRAME + 1);
        return file;
    }

    /**
     * Waits for the editor's load and save threads, then runs what they posted.
     */
    static void settle() throws Exception {
        // Finds the editor's worker threads by type and joins each one. Only then does their work
        // finish before the looper runs the messages they posted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof LoadAudioThread || thread instanceof SaveAudioThread) {
                thread.join();
            }
        }
        // Runs posted main-thread messages, including any delayed by up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Edit open(File file) throws Exception {
        Edit edit = Robolectric.buildActivity(Edit.class, new Intent().putExtra("FILE_PATH", file.getPath()))
                .setup().get();
        settle();
        // The phone gives no field focus at the start; Robolectric's window, not in touch mode, does.
        edit.findViewById(R.id.play).requestFocus();
        // Lets the focus-change handlers run before the test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return edit;
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Only x varies; y is fixed at 10 and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    static String text(Edit edit, int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    @Test
    public void loadShowsWaveformMarkersTimesAndCaption() throws Exception {
        Edit edit = open(wav(new File(music, "Short.wav"), 3));
        // A positive progress value shows the loading dialog received updates, and by now it has
        // been dismissed.
        assertTrue(Edit.getLoadingDialog(edit).getProgress() > 0);
        assertFalse(Edit.getLoadingDialog(edit).isShowing());
        WaveformView waveform = edit.findViewById(R.id.waveform);
        assertEquals(130, waveform.gains.length);
        // Frame 60 lies under the envelope's swell, so it is louder than frame 1.
        assertTrue(waveform.gains[60] > waveform.gains[1]);
        assertEquals("44100 Hz, 1 channel, 3.02 seconds", text(edit, R.id.info));
        assertEquals("0.00", text(edit, R.id.starttext));
        assertEquals("3.02", text(edit, R.id.endtext));
        // The whole 3-second waveform fits on screen, so both markers are fully opaque.
        assertEquals(1f, Edit.getStartMarker(edit).getAlpha(), 0);
        assertEquals(1f, Edit.getEndMarker(edit).getAlpha(), 0);
    }

    @Test
    public void draggingAndTypingMoveTheSelection() throws Exception {
        Edit edit = open(wav(new File(music, "Short.wav"), 3));
        View end = Edit.getEndMarker(edit);
        // Moving the end marker 43 px to the left moves the end from frame 130 to frame 87, one
        // frame per pixel column.
        touch(end, MotionEvent.ACTION_DOWN, end.getWidth() / 2f);
        touch(end, MotionEvent.ACTION_MOVE, end.getWidth() / 2f - 43);
        assertEquals(87, Edit.getEndPos(edit));
        View start = Edit.getStartMarker(edit);
        // Dragging the start marker far to the right stops at the end marker, frame 87.
        touch(start, MotionEvent.ACTION_MOVE, 500);
        assertEquals(87, Edit.getStartPos(edit));

        EditText startText = edit.findViewById(R.id.starttext);
        startText.requestFocus();
        // Typing into the focused start field updates the selection at once: 1.00 s is frame 43.
        startText.setText("1.00");
        assertEquals(43, Edit.getStartPos(edit));
        // Moving focus away rewrites the time fields; the end at frame 87 shows as 2.02.
        edit.findViewById(R.id.play).requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1.00", startText.getText().toString());
        assertEquals("2.02", text(edit, R.id.endtext));
    }

    @Test
    public void scrollingTheLongFileHidesAndRestoresTheMarkers() throws Exception {
        // Twenty seconds do not fit on screen, so the end marker starts hidden at alpha 0.
        Edit edit = open(wav(new File(music, "Long.wav"), 20));
        View waveform = edit.findViewById(R.id.waveform);
        assertEquals(0f, Edit.getEndMarker(edit).getAlpha(), 0);
        // Dragging the waveform 600 px left scrolls forward. The start marker scrolls off and
        // becomes transparent, and the end marker comes into view.
        touch(waveform, MotionEvent.ACTION_DOWN, 300);
        touch(waveform, MotionEvent.ACTION_MOVE, 0);
        touch(waveform, MotionEvent.ACTION_MOVE, -300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, Edit.getStartMarker(edit).getAlpha(), 0);
        assertEquals(1f, Edit.getEndMarker(edit).getAlpha(), 0);
        // Dragging back to the right scrolls the start into view again.
        touch(waveform, MotionEvent.ACTION_MOVE, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, Edit.getStartMarker(edit).getAlpha(), 0);
    }

    @Test
    public void playPlaysTheSelectionAndPausesAtItsEnd() throws Exception {
        Edit edit = open(wav(new File(music, "Short.wav"), 3));
        EditText endText = edit.findViewById(R.id.endtext);
        endText.requestFocus();
        // An end of 1.00 s keeps playback short, so it reaches its end within the polling loop
        // below.
        endText.setText("1.00");
        // The first click plays, the second pauses, and the third plays again until the
        // selection's end resets the button.
        edit.findViewById(R.id.play).performClick();
        assertEquals("Pause", text(edit, R.id.play));
        edit.findViewById(R.id.play).performClick();
        assertEquals("Play", text(edit, R.id.play));
        edit.findViewById(R.id.play).performClick();
        // Polls up to 100 times, with a 20 ms real sleep between looper idles, until the label
        // returns to Play.
        for (int i = 0; i < 100 && text(edit, R.id.play).equals("Pause"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("Play", text(edit, R.id.play));
    }

    /**
     * Saves the selection under name as the type at typeIndex, from a new editor on file.
     */
    static Edit save(File file, String name, int typeIndex) throws Exception {
        Edit edit = open(file);
        EditText startText = edit.findViewById(R.id.starttext);
        startText.requestFocus();
        // A start of 1.00 s makes the saved selection frames 43 to 130, which is 87 frames or 2.02
        // s.
        startText.setText("1.00");
        edit.findViewById(R.id.save).performClick();
        // The save dialog holds a name field and a type spinner; the tests use index 0 for
        // ringtone and 1 for notification.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.save_name)).setText(name);
        ((Spinner) dialog.findViewById(R.id.save_type)).setSelection(typeIndex);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click; settle then waits for the save thread and delivers its result.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        return edit;
    }

    static String alertMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void savesTheSelectionUnderItsTypesFolderAndEntersIt() throws Exception {
        File song = wav(new File(music, "Song.wav"), 3);
        File audio = new File(Environment.getExternalStorageDirectory(), "media/audio");
        // Each row gives the typed name, the type index, the expected path under media/audio, and
        // the flag column. Spaces and punctuation are dropped from "My tone!", and a repeated name
        // gets a numeric suffix.
        String[][] saves = {{"My tone!", "0", "ringtones/Mytone.m4a", "is_ringtone"},
                {"My tone!", "0", "ringtones/Mytone1.m4a", "is_ringtone"},
                {"My tone!", "1", "notifications/Mytone.m4a", "is_notification"}};
        for (String[] save : saves) {
            Edit edit = save(song, save[0], Integer.parseInt(save[1]));
            assertTrue(edit.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
            assertEquals("Saved as " + (save[1].equals("0") ? "ringtone" : "notification"), ShadowToast.getTextOfLatestToast());
            try (Cursor row = edit.getContentResolver().query(shadowOf(edit).getResultIntent().getData(),
                    new String[]{MediaStore.Audio.Media.DATA, save[3], MediaStore.Audio.Media.DURATION}, null, null, null)) {
                row.moveToFirst();
                assertEquals(new File(audio, save[2]).getPath(), row.getString(0));
                // The type's flag column is 1, and the duration is 2020 ms for the 2.02 s
                // selection.
                assertEquals(1, row.getInt(1));
                assertEquals(2020, row.getInt(2));
            }
            // Decoding the saved file again yields the 87 selected frames.
            assertEquals(87, SoundFile.create(new File(audio, save[2]).getPath(), fraction -> true).frameGains.length);
        }
        Saved saved = MainActivityTest.granted(Saved.class);
        // The saved list shows all three files, each titled with the typed name and tagged with
        // its type.
        assertEquals(List.of("My tone!/notification", "My tone!/ringtone", "My tone!/ringtone"), MainActivityTest.titles(saved.songs));
    }

    @Test
    public void saveRulesEmptyNameUniqueNamesFallbackAndErrors() throws Exception {
        File song = wav(new File(music, "Song.wav"), 3);
        File ringtones = new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones");

        // A name of only a space counts as empty: a toast appears, the editor stays open, and no
        // folder is created.
        Edit edit = save(song, " ", 0);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertFalse(ringtones.exists());

        // An AAC encoder that always throws makes the save fall back to a WAV file of the same
        // name.
        ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
                    throw new IllegalStateException("no encoder");
                }));
        edit = save(song, "Tone", 0);
        assertTrue(new File(ringtones, "Tone.wav").exists());
        assertFalse(new File(ringtones, "Tone.m4a").exists());
        assertEquals(87, SoundFile.create(new File(ringtones, "Tone.wav").getPath(), fraction -> true).frameGains.length);

        // Creates Full.m4a and Full1.m4a through Full99.m4a, so every candidate name the save
        // tries is already taken.
        for (int i = 0; i < 100; i++) {
            new File(ringtones, "Full" + (i == 0 ? "" : i) + ".m4a").createNewFile();
        }
        edit = save(song, "Full", 0);
        assertEquals("Unable to find unique filename\n\njava.lang.Exception", alertMessage());

        // A plain file where the notifications folder belongs makes the write fail; OK on that
        // alert closes the editor.
        File notifications = new File(ringtones.getParentFile(), "notifications");
        notifications.createNewFile();
        edit = save(song, "Tone", 1);
        assertTrue(alertMessage().startsWith("Error writing file"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void unreadableFilesEndInAlertsWhoseOkCloses() throws Exception {
        File text = new File(music, "notes.txt");
        java.nio.file.Files.write(text.toPath(), "not audio".getBytes());
        File corrupt = new File(music, "corrupt.wav");
        java.nio.file.Files.write(corrupt.toPath(), "RIFF....WAVEjunk".getBytes());
        // One file has no audio extension and is rejected by type. The other has a RIFF/WAVE
        // header followed by junk, so the extractor fails and the alert shows the exception.
        String[][] cases = {{text.getPath(), "Sorry, this file type can't be read"},
                {corrupt.getPath(), "Error\n\njava.io.IOException: Failed to instantiate extractor."}};
        for (String[] each : cases) {
            Edit edit = open(new File(each[0]));
            assertEquals(each[1], alertMessage());
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(edit.isFinishing());
        }
    }

    @Test
    public void cancellingTheLoadClosesTheEditor() throws Exception {
        // A decoder slow enough that the load is still running when the dialog is cancelled.
        ShadowMediaCodec.addDecoder(android.media.MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    // After the delay the decoder copies its input unchanged, so only the slowness
                    // matters.
                    out.put(in);
                }));
        File file = wav(new File(music, "Long.wav"), 20);
        // The editor is built without open(), so the load is still running when the dialog is
        // cancelled.
        Edit edit = Robolectric.buildActivity(Edit.class, new Intent().putExtra("FILE_PATH", file.getPath()))
                .setup().get();
        Edit.getLoadingDialog(edit).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // settle joins the load thread, so any late result it posts has run before the checks.
        settle();
        assertTrue(edit.isFinishing());
        // The latest dialog is still the progress dialog, so cancelling raised no error alert.
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
