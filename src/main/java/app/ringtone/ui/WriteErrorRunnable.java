/*
 * Posted when the saved file can't be read back; passes that exception and "Error writing file" to
 * Edit.showFinalAlert.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class WriteErrorRunnable implements Runnable {
    public final SaveAudioThread task;
    public final Exception e;

    public WriteErrorRunnable(SaveAudioThread thread, Exception e) {
        task = thread;
        this.e = e;
    }

    @Override
    public void run() {
        Edit.showFinalAlert(task.editor, e, "Error writing file");
    }
}
