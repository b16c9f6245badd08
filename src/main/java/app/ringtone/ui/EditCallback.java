package app.ringtone.ui;

import app.ringtone.ui.audio.AudioPlayer;

import com.daltavia.audioeditor.Edit;

/**
 * Keeps a reference to the editor for playback callbacks.
 */
public class EditCallback implements AudioPlayer.PlaybackListener {
    public final Edit editor;

    public EditCallback(Edit edit) {
        editor = edit;
    }

    @Override
    public void onCompletion() {
        // The player calls this on its own thread; the editor goes back to paused on the UI thread.
        editor.runOnUiThread(() -> Edit.handlePause(editor));
    }
}
