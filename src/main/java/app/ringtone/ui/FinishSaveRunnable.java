package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class FinishSaveRunnable implements Runnable {
    public final LoadAudioThread _this;

    public FinishSaveRunnable(LoadAudioThread thread) {
        _this = thread;
    }

    @Override
    public void run() {
        // Posted by LoadAudioThread only after loading succeeded and the activity stays open.
        Edit.onSoundFileLoaded(_this.editor);
    }
}
