/*
 * Loads the audio file named by the editor's FILE_PATH intent extra on a worker thread, reports
 * progress to the given listener, and builds an AudioPlayer for the result. Each of the three
 * outcomes dismisses the loading dialog and then hands off to the editor. A null sound file posts
 * LoadFailureRunnable. An exception stores its text as info content, refreshes the caption on the
 * UI thread and posts an alert. Success either finishes the editor or posts FinishSaveRunnable.
 */
package app.ringtone.ui;

import app.ringtone.ui.audio.AudioPlayer;
import app.ringtone.ui.audio.soundfile.SoundFile;

import com.daltavia.audioeditor.Edit;

public class LoadAudioThread extends Thread {
    public final Edit editor;
    public final SoundFile.ProgressListener listener;
    
	public LoadAudioThread(Edit edit, SoundFile.ProgressListener listener) {
	    this.editor = edit;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
		    Edit.setSoundFile(editor, SoundFile.create(editor.getIntent().getStringExtra("FILE_PATH"), listener));
		    if (Edit.getSoundFile(editor) == null) {
                Edit.getLoadingDialog(editor).dismiss();
                Edit.getHandler(editor).post(new LoadFailureRunnable(this));
                return;
            }
		    // Reached only with a non-null sound file, so the player always wraps a loaded file.
		    Edit.setPlayer(editor, new AudioPlayer(Edit.getSoundFile(editor)));
        } catch (final Exception e) {
            Edit.getLoadingDialog(editor).dismiss();
            e.printStackTrace();
            // The text is stored before the caption refresh is queued, so the refresh runs after
            // it is set.
            Edit.setInfoContent(editor, e.toString());
            editor.runOnUiThread(new TitleUpdater(this));
            Edit.getHandler(editor).post(new ShowErrorRunnable(this, e));
            return;
        }
		Edit.getLoadingDialog(editor).dismiss();
		if (Edit.shouldFinishActivity(editor)) {
		    editor.finish();
        } else {
		    Edit.getHandler(editor).post(new FinishSaveRunnable(this));
        }
    }
}
