/*
 * Passes a load failure from LoadAudioThread, with its caught exception and the fixed text
 * "Error", to Edit.showFinalAlert.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class ShowErrorRunnable implements Runnable {
    public final LoadAudioThread task;
    public final Exception e;

    public ShowErrorRunnable(LoadAudioThread thread, Exception e) {
        task = thread;
        this.e = e;
    }

    @Override
    public void run() {
        Edit.showFinalAlert(task.editor, e, "Error");
    }
}
