/*
 * Posted when a save succeeds; passes the saving thread's editor, title and mode, with the path
 * actually written, to Edit.afterSaving.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class ReportSavedRunnable implements Runnable {
    public final SaveAudioThread task;
    public final String path;

    public ReportSavedRunnable(SaveAudioThread thread, String outPath) {
        task = thread;
        path  = outPath;
    }

    @Override
    public void run() {
        Edit.afterSaving(task.editor, task.title, path, task.mode);
    }
}
