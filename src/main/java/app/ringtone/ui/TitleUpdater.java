/*
 * Sets the editor's info view to the editor's caption; LoadAudioThread queues it after storing the
 * exception text as info content.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

// Runs on the UI thread
public class TitleUpdater implements Runnable {
    public final LoadAudioThread task;

    public TitleUpdater(LoadAudioThread thread) {
        task = thread;
    }

    @Override
    public void run() {
        Edit.getInfoView(task.editor).setText(Edit.getCaption(task.editor));
    }
}
