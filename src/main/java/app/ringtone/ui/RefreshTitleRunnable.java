/*
 * Sets the editor's info view to the editor's caption; SaveAudioThread runs it on the UI thread
 * after the WAV write fails.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class RefreshTitleRunnable implements Runnable {
    public final SaveAudioThread task;

    public RefreshTitleRunnable(SaveAudioThread thread) {
        task = thread;
    }

    @Override
    public void run() {
        Edit.getInfoView(task.editor).setText(Edit.getCaption(task.editor));
    }
}
