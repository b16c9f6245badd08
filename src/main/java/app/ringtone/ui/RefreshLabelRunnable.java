/*
 * Sets the editor's info view to the editor's caption; SaveAudioThread runs it on the UI thread
 * after reading back the saved file fails.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class RefreshLabelRunnable implements Runnable {
    public final SaveAudioThread task;

    public RefreshLabelRunnable(SaveAudioThread thread) {
        task = thread;
    }

    @Override
    public void run() {
        Edit.getInfoView(task.editor).setText(Edit.getCaption(task.editor));
    }
}
