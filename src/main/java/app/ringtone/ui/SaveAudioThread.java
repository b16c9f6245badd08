/*
 * Writes the frame range from startFrame to endFrame of the editor's sound file to a new file on a
 * worker thread, first as M4A and, if that throws, as WAV. Each failure deletes the partial file
 * when present, and every outcome is reported by posting a runnable through the editor's handler.
 * After writing, the file is read back with SoundFile.create; only if that succeeds does the save
 * dialog close and Edit.afterSaving receive the written path. The M4A failure path leaves the save
 * dialog open for the WAV attempt.
 */
package app.ringtone.ui;

import android.util.Log;

import app.ringtone.ui.audio.soundfile.SoundFile;

import com.daltavia.audioeditor.Edit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SaveAudioThread extends Thread {
    /**
     * First frame to write; the write length is endFrame minus this value.
     */
    public final int startFrame;
    public final int endFrame;
    public final CharSequence title;
    /**
     * Not used while saving; it is passed through unchanged to Edit.afterSaving on success.
     */
    public final int mode;
    public final Edit editor;

    public SaveAudioThread(Edit edit, CharSequence subtitle, int start, int end, int editMode) {
        editor = edit;
        title = subtitle;
        startFrame = start;
        endFrame = end;
        mode = editMode;
    }

    @Override
    public void run() {
        // A null name means no unique filename was found, so the save stops before writing
        // anything.
        String outPath = Edit.makeFilename(editor, title, ".m4a");
        if (outPath == null) {
            Edit.getHandler(editor).post(new UniqueNameErrorRunnable(this));
            return;
        }
        File outFile = new File(outPath);
        Boolean fallbackToWAV = false;
        try {
            // The third argument is a frame count: startFrame 100 and endFrame 350 write 250
            // frames.
            Edit.getSoundFile(editor).writeFile(outFile, startFrame, endFrame - startFrame);
        } catch (final Exception e) {
            if (outFile.exists()) {
                outFile.delete();
            }
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            Log.e("Ringdroid", "Error: Failed to create " + outPath);
            Log.e("Ringdroid", stackTrace.toString());
            // The exception is only logged here; the WAV attempt below decides what the user sees.
            fallbackToWAV = true;
        }

        // M4A encoding failed, try writing a WAV file instead
        if (fallbackToWAV) {
            // The WAV name is derived from the same title, so only the extension differs from the
            // M4A attempt.
            outPath = Edit.makeFilename(editor , title, ".wav");
            if (outPath == null) {
                Edit.getHandler(editor).post(new UniqueNameRetryRunnable(this));
                return;
            }

            outFile = new File(outPath);
            try {
                Edit.getSoundFile(editor).writeWavFile(outFile, startFrame, endFrame - startFrame);
            } catch (final Exception e) {
                Exception ex = e;
                Edit.getSaveDialog(editor).dismiss();
                if (outFile.exists()) {
                    outFile.delete();
                }
                Edit.setInfoContent(editor , ex.toString());
                editor.runOnUiThread(new RefreshTitleRunnable(this));
                CharSequence errorMessage;
                // Only the exact message "No space left on device" gets the shorter text, and the
                // exception is dropped so only that text reaches the alert; any other failure
                // keeps its exception.
                if (ex.getMessage() != null && ex.getMessage().equals("No space left on device")) {
                    ex = null;
                    errorMessage = "Not enough space to save this file";
                } else {
                    errorMessage = "Error writing file";
                }
                Edit.getHandler(editor).post(new ShowErrorMessageRunnable(this, ex, errorMessage));
                return;
            }
        }

        try {
            // Reads the written file back; an exception here is reported as a write error instead
            // of a saved file.
            SoundFile.create(outPath, new AlwaysContinueCallback(this));
        } catch (Exception e) {
            Edit.getSaveDialog(editor).dismiss();
            e.printStackTrace();
            Edit.setInfoContent(editor, e.toString());
            editor.runOnUiThread(new RefreshLabelRunnable(this));
            Edit.getHandler(editor).post(new WriteErrorRunnable(this, e));
            return;
        }

        // On success, afterSaving gets outPath, which ends in .m4a or, after the fallback, .wav.
        Edit.getSaveDialog(editor).dismiss();
        Edit.getHandler(editor).post(new ReportSavedRunnable(this, outPath));
    }
}
