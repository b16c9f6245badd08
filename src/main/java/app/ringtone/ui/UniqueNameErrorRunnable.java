/*
 * Posted when no unique .m4a filename is found; shows the alert with a new, message-less Exception
 * and a fixed text.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class UniqueNameErrorRunnable implements Runnable {
    public final SaveAudioThread task;

    public UniqueNameErrorRunnable(SaveAudioThread thread) {
        task = thread;
    }

    @Override
    public void run() {
        Edit.showFinalAlert(task.editor, new Exception(), "Unable to find unique filename");
    }
}
