/*
 * Posted by LoadAudioThread after a successful load; it hands that thread's editor to
 * Edit.onSoundFileLoaded.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class FinishSaveRunnable implements Runnable {
    public final LoadAudioThread task;

    public FinishSaveRunnable(LoadAudioThread thread) {
        task = thread;
    }

    @Override
    public void run() {
        Edit.onSoundFileLoaded(task.editor);
    }
}
