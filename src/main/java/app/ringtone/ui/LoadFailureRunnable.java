/*
 * Shows the editor's closing error alert for an unreadable file type, using the Edit that the
 * given LoadAudioThread holds.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class LoadFailureRunnable implements Runnable {
    public final LoadAudioThread task;

    public LoadFailureRunnable(LoadAudioThread thread) {
        task = thread;
    }

    @Override
    public void run() {
        // Posted by LoadAudioThread when SoundFile.create does not read the file type.
        Edit.showFinalAlert(task.editor, null, "Sorry, this file type can't be read");
    }
}
