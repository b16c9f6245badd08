/*
 * Editor activity state machine: onCreate shows a cancellable loading dialog and starts
 * LoadAudioThread. onSoundFileLoaded, which needs soundFile and player already set through
 * setSoundFile and setPlayer, fixes the frame range, hooks up the text fields and starts the 100
 * ms timer runnable. Touches and typed seconds move startPos and endPos. Every change goes through
 * updateDisplay. Play streams from startPos and is stopped by polling at endPos. Save starts
 * SaveAudioThread, which relies on makeFilename and afterSaving. The ui classes drive all of this
 * through the static accessors on the main handler.
 */
package com.daltavia.audioeditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ringtone.ui.EditCallback;
import app.ringtone.ui.FinishEditListener;
import app.ringtone.ui.LoadAudioThread;
import app.ringtone.ui.PeriodicUpdateRunnable;
import app.ringtone.ui.SaveAudioThread;
import app.ringtone.ui.ShowControlsRunnable;
import app.ringtone.ui.ShowToolbarRunnable;
import app.ringtone.ui.audio.AudioPlayer;
import app.ringtone.ui.audio.soundfile.SoundFile;
import app.ringtone.ui.data.RingtoneConstants;

import java.io.File;
import java.util.Locale;

/**
 * The editor: loads FILE_PATH, shows its waveform (one column a frame) with a start and an end
 * marker, plays the selection and saves it as a ringtone, notification, alarm or music. Positions
 * are frames. The ui classes reach its state through the static members.
 */
public class Edit extends AppCompatActivity {
    /**
     * By save mode: the type names and the folders under <external storage>/media/audio.
     */
    private static final String[] TYPES = {RingtoneConstants.TYPE_RINGTONE, RingtoneConstants.TYPE_NOTIFICATION,
            RingtoneConstants.TYPE_ALARM, RingtoneConstants.TYPE_MUSIC};
    /**
     * Indexed by saveMode, the spinner position, in the same order as TYPES and as the IS_* flags
     * in afterSaving.
     */
    private static final String[] FOLDERS = {"ringtones", "notifications", "alarms", "music"};

    private SoundFile soundFile;
    private AudioPlayer player;
    private ProgressDialog loadingDialog;
    private ProgressDialog saveDialog;
    /**
     * Bound to the main looper, so every posted runnable touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timerRunnable = new PeriodicUpdateRunnable(this);
    private String caption = "";
    private TextView infoView;
    private WaveformView waveformView;
    private View startMarker;
    private View endMarker;
    private EditText startText;
    private EditText endText;
    private Button playButton;
    private boolean startVisible = true;
    private boolean endVisible = true;
    /**
     * Volatile because the loading progress callback reads it; a dialog cancel or onDestroy sets
     * it to false.
     */
    private volatile boolean loadingKeepGoing = true;
    private volatile boolean finishActivity;
    /**
     * Start at -1, which no position takes, so they differ from the first real positions.
     */
    private int lastDisplayedStartPos = -1;
    private int lastDisplayedEndPos = -1;
    /**
     * Frame indexes, with one waveform column per frame; the clamps keep 0 <= startPos <= endPos
     * <= maxPos.
     */
    private int startPos;
    private int endPos;
    private int maxPos;
    /**
     * The frame drawn at the left edge of the waveform; updateDisplay keeps it in range.
     */
    private int offset;
    private float touchStartX;
    private int touchStartOffset;
    private boolean isPlaying;
    private int playEndMs;
    private int saveMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        infoView = findViewById(R.id.info);
        waveformView = findViewById(R.id.waveform);
        startMarker = findViewById(R.id.startmarker);
        endMarker = findViewById(R.id.endmarker);
        startText = findViewById(R.id.starttext);
        endText = findViewById(R.id.endtext);
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(v -> onPlay());
        findViewById(R.id.save).setOnClickListener(v -> onSave());
        waveformView.setOnTouchListener(this::onWaveformTouch);
        startMarker.setOnTouchListener(this::onMarkerTouch);
        endMarker.setOnTouchListener(this::onMarkerTouch);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loadingDialog.setTitle("Loading...");
        // Cancelling makes the next progress report answer false and flags the activity to finish.
        loadingDialog.setOnCancelListener(dialog -> {
            loadingKeepGoing = false;
            finishActivity = true;
        });
        loadingDialog.show();
        // The callback scales the fraction to the dialog's maximum and answers loadingKeepGoing,
        // which decides whether loading continues.
        new LoadAudioThread(this, fraction -> {
            loadingDialog.setProgress((int) (loadingDialog.getMax() * fraction));
            return loadingKeepGoing;
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Clears the flag first so a load still running is told to stop at its next report; then
        // the pending posts and the player are dropped.
        loadingKeepGoing = false;
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    public static void onSoundFileLoaded(Edit e) {
        e.maxPos = e.soundFile.frameGains.length;
        // The selection starts out as the whole file: frames 0 through frameGains.length.
        e.endPos = e.maxPos;
        e.waveformView.gains = e.soundFile.frameGains;
        // For example, 44100 Hz stereo with 1221 frames reads "44100 Hz, 2 channels, 28.35
        // seconds", since 1221 * 1024 * 1000 / 44100 is 28351 ms.
        e.caption = e.soundFile.sampleRate + " Hz, " + e.soundFile.channels
                + (e.soundFile.channels == 1 ? " channel, " : " channels, ") + formatTime(e, e.maxPos) + " seconds";
        e.infoView.setText(e.caption);
        e.player.setOnCompletionListener(new EditCallback(e));
        TextWatcher timeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Seconds typed in a field move its marker; the timer's updates come while the
                // field has no focus.
                try {
                    // Seconds to frames: 2.5 s at 44100 Hz is 2.5 * 44100 / 1024 = 107.67, which
                    // rounds to 108.
                    int pos = (int) Math.round(Double.parseDouble(s.toString()) * e.soundFile.sampleRate
                            / SoundFile.SAMPLES_PER_FRAME);
                    // Compares the Editable itself to tell which field changed. Without focus the
                    // position is left alone, but the display is still refreshed.
                    if (s == e.startText.getText() && e.startText.hasFocus()) {
                        e.startPos = Math.max(0, Math.min(pos, e.endPos));
                    } else if (s == e.endText.getText() && e.endText.hasFocus()) {
                        e.endPos = Math.max(e.startPos, Math.min(pos, e.maxPos));
                    }
                    e.updateDisplay();
                } catch (NumberFormatException ignored) {
                }
            }
        };
        e.startText.addTextChangedListener(timeWatcher);
        e.endText.addTextChangedListener(timeWatcher);
        e.updateDisplay();
        e.handler.postDelayed(e.timerRunnable, 100);
    }

    /**
     * Scrolls the waveform within its frames and places the markers over it; a marker out of view
     * is hidden, and shown again once it is back.
     */
    private void updateDisplay() {
        int width = waveformView.getWidth();
        // Keeps offset within 0..maxPos - width, and 0 when the file is narrower than the view.
        // For example, maxPos 1221 and width 1080 allow 0..141.
        offset = Math.max(0, Math.min(offset, maxPos - width));
        waveformView.offset = offset;
        waveformView.start = startPos;
        waveformView.end = endPos;
        waveformView.invalidate();
        int startX = startPos - offset;
        int endX = endPos - offset;
        // A marker outside 0..width is hidden by alpha. While its visible flag stays false, every
        // update that finds it back in range posts another show runnable.
        if (startX < 0 || startX > width) {
            startVisible = false;
            startMarker.setAlpha(0f);
        } else if (!startVisible) {
            handler.post(new ShowControlsRunnable(this));
        }
        if (endX < 0 || endX > width) {
            endVisible = false;
            endMarker.setAlpha(0f);
        } else if (!endVisible) {
            handler.post(new ShowToolbarRunnable(this));
        }
        // Centres each marker on its frame column.
        startMarker.setTranslationX(startX - startMarker.getWidth() / 2f);
        endMarker.setTranslationX(endX - endMarker.getWidth() / 2f);
    }

    private boolean onWaveformTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
            touchStartOffset = offset;
        } else {
            // Dragging left raises the offset. For example, a down at x=500 with offset 100, then
            // a move to x=400, gives 200 before updateDisplay clamps it.
            offset = touchStartOffset + (int) (touchStartX - event.getX());
            updateDisplay();
        }
        return true;
    }

    private boolean onMarkerTouch(View marker, MotionEvent event) {
        // The marker's own x plus the touch within it is the frame under the finger.
        int pos = offset + (int) (marker.getX() + event.getX());
        if (marker == startMarker) {
            // The start cannot pass the end, and the end cannot pass the start or maxPos.
            startPos = Math.max(0, Math.min(pos, endPos));
        } else {
            endPos = Math.max(startPos, Math.min(pos, maxPos));
        }
        updateDisplay();
        return true;
    }

    private int frameToMs(int frame) {
        // Widened to long because, for example, frame 3000 * 1024 * 1000 already overflows an int.
        // Frame 43 at 44100 Hz gives 998 ms.
        return (int) ((long) frame * SoundFile.SAMPLES_PER_FRAME * 1000 / soundFile.sampleRate);
    }

    private void onPlay() {
        if (isPlaying) {
            handlePause(this);
            return;
        }
        // The player runs to the end of the file, so the stop time is held here for checkPlayEnd.
        playEndMs = frameToMs(endPos);
        player.start(frameToMs(startPos));
        isPlaying = true;
        playButton.setText("Pause");
        handler.post(this::checkPlayEnd);
    }

    private void checkPlayEnd() {
        if (isPlaying) {
            // Polled every 50 ms, so playback can overrun playEndMs by up to about that much. The
            // chain ends once isPlaying is false.
            if (player.getCurrentPosition() >= playEndMs) {
                handlePause(this);
            } else {
                handler.postDelayed(this::checkPlayEnd, 50);
            }
        }
    }

    public static void handlePause(Edit e) {
        e.player.pause();
        e.isPlaying = false;
        e.playButton.setText("Play");
    }

    private void onSave() {
        if (isPlaying) {
            handlePause(this);
        }
        View form = getLayoutInflater().inflate(R.layout.save_dialog, null);
        EditText name = form.findViewById(R.id.save_name);
        Spinner type = form.findViewById(R.id.save_type);
        type.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, TYPES));
        new AlertDialog.Builder(this).setTitle("Save as").setView(form)
                .setPositiveButton("Save", (dialog, which) -> {
                    // An empty name only shows a toast; the dialog has already closed, so the user
                    // must press Save again.
                    if (name.getText().toString().trim().isEmpty()) {
                        Toast.makeText(this, "Enter a name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Stored on the activity because makeFilename reads the folder from it.
                    saveMode = type.getSelectedItemPosition();
                    saveDialog = new ProgressDialog(this);
                    saveDialog.setTitle("Saving...");
                    saveDialog.setIndeterminate(true);
                    saveDialog.setCancelable(false);
                    saveDialog.show();
                    // Positions are passed by value, so later marker moves do not change this
                    // save.
                    new SaveAudioThread(this, name.getText().toString(), startPos, endPos, saveMode).start();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * A free path for title in the folder of the save mode, made when missing: the title's letters
     * and digits, with a number added when taken; null when none of 100 is free.
     */
    public static String makeFilename(Edit e, CharSequence title, String extension) {
        // The folder follows e.saveMode, so it is only right after onSave has set it.
        File folder = new File(Environment.getExternalStorageDirectory(), "media/audio/" + FOLDERS[e.saveMode]);
        folder.mkdirs();
        // Keeps only ASCII letters and digits; for example, "My Tone!" becomes "MyTone".
        String name = title.toString().replaceAll("[^A-Za-z0-9]", "");
        for (int i = 0; i < 100; i++) {
            // Tries the bare name first, then name1 through name99.
            File file = new File(folder, name + (i == 0 ? "" : String.valueOf(i)) + extension);
            if (!file.exists()) {
                return file.getPath();
            }
        }
        return null;
    }

    /**
     * Enters the saved file in the media store's external audio table with the flag of its type,
     * and closes the editor with the new row as result.
     */
    public static void afterSaving(Edit e, CharSequence title, String path, int mode) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title.toString());
        // Only the .m4a ending counts as AAC; any other path is entered as WAV.
        values.put(MediaStore.Audio.Media.MIME_TYPE, path.endsWith(".m4a") ? "audio/mp4a-latm" : "audio/wav");
        values.put(MediaStore.Audio.Media.SIZE, new File(path).length());
        // The length of the selection in milliseconds, rounded per frame the same way as playback.
        values.put(MediaStore.Audio.Media.DURATION, e.frameToMs(e.endPos) - e.frameToMs(e.startPos));
        // Exactly one flag is true, following the TYPES and FOLDERS order.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, mode == 0);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, mode == 1);
        values.put(MediaStore.Audio.Media.IS_ALARM, mode == 2);
        values.put(MediaStore.Audio.Media.IS_MUSIC, mode == 3);
        Uri uri = e.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        Toast.makeText(e, "Saved as " + TYPES[mode], Toast.LENGTH_SHORT).show();
        e.setResult(RESULT_OK, new Intent().setData(uri));
        e.finish();
    }

    /**
     * Shows message, and the exception when there is one; OK closes the editor.
     */
    public static void showFinalAlert(Edit e, Exception ex, CharSequence message) {
        // The exception is appended by its string form; the dialog cannot be dismissed except by
        // OK.
        new AlertDialog.Builder(e).setTitle("Error").setMessage(ex == null ? message : message + "\n\n" + ex)
                .setPositiveButton("OK", new FinishEditListener(e)).setCancelable(false).show();
    }

    public static String formatTime(Edit e, int pos) {
        // Locale.US fixes '.' as the decimal point, so the text stays readable by the watcher's
        // Double.parseDouble.
        return String.format(Locale.US, "%.2f", e.frameToMs(pos) / 1000.0);
    }

    public static void setSoundFile(Edit e, SoundFile soundFile) {
        e.soundFile = soundFile;
    }

    public static SoundFile getSoundFile(Edit e) {
        return e.soundFile;
    }

    public static void setPlayer(Edit e, AudioPlayer player) {
        e.player = player;
    }

    public static ProgressDialog getLoadingDialog(Edit e) {
        return e.loadingDialog;
    }

    public static ProgressDialog getSaveDialog(Edit e) {
        return e.saveDialog;
    }

    public static Handler getHandler(Edit e) {
        return e.handler;
    }

    public static void setInfoContent(Edit e, String content) {
        e.caption = content;
    }

    public static String getCaption(Edit e) {
        return e.caption;
    }

    public static TextView getInfoView(Edit e) {
        return e.infoView;
    }

    /**
     * True only after the loading dialog was cancelled.
     */
    public static boolean shouldFinishActivity(Edit e) {
        return e.finishActivity;
    }

    public static int getLastDisplayedStartPos(Edit e) {
        return e.lastDisplayedStartPos;
    }

    public static void setLastDisplayedStartPos(Edit e, int pos) {
        e.lastDisplayedStartPos = pos;
    }

    public static int getLastDisplayedEndPos(Edit e) {
        return e.lastDisplayedEndPos;
    }

    public static void setLastDisplayedEndPos(Edit e, int pos) {
        e.lastDisplayedEndPos = pos;
    }

    public static int getStartPos(Edit e) {
        return e.startPos;
    }

    public static int getEndPos(Edit e) {
        return e.endPos;
    }

    public static EditText getStartText(Edit e) {
        return e.startText;
    }

    public static EditText getEndText(Edit e) {
        return e.endText;
    }

    public static Runnable getTimerRunnable(Edit e) {
        return e.timerRunnable;
    }

    /**
     * Holds whether the start marker counts as shown; updateDisplay clears it and posts a show
     * runnable when the marker comes back into range.
     */
    public static void setStartVisible(Edit e, boolean visible) {
        e.startVisible = visible;
    }

    public static void setEndVisible(Edit e, boolean visible) {
        e.endVisible = visible;
    }

    public static View getStartMarker(Edit e) {
        return e.startMarker;
    }

    public static View getEndMarker(Edit e) {
        return e.endMarker;
    }
}
