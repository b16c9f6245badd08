/*
 * Posted when the WAV fallback finds no unique .wav filename; shows the alert with a new,
 * message-less Exception and a fixed text.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class UniqueNameRetryRunnable implements Runnable {
    public final SaveAudioThread task;

    public UniqueNameRetryRunnable(SaveAudioThread thread) {
        task = thread;
    }

    @Override
    public void run() {
        Edit.showFinalAlert(task.editor, new Exception(), "Unable to find unique filename");
    }
}
