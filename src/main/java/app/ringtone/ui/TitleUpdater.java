package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

// Runs on the UI thread
public class TitleUpdater implements Runnable {
    public final LoadAudioThread _this;

    public TitleUpdater(LoadAudioThread thread) {
        _this = thread;
    }

    @Override
    public void run() {
        // Posted by LoadAudioThread after a load exception to redisplay the editor caption.
        Edit.getInfoView(_this.editor).setText(Edit.getCaption(_this.editor));
    }
}
