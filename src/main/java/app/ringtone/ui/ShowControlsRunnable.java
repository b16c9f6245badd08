/*
 * Marks the editor's start marker visible and sets its alpha to fully opaque.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class ShowControlsRunnable implements Runnable {
    public final Edit editor;

	public ShowControlsRunnable(Edit edit) {
        editor = edit;
    }

	@Override
	public void run() {
		Edit.setStartVisible(editor, true);
        Edit.getStartMarker(editor).setAlpha(1f);
	}
}
