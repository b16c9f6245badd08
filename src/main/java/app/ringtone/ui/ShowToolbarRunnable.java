/*
 * Marks the editor's end marker visible and sets its alpha to fully opaque.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class ShowToolbarRunnable implements Runnable {
    public final Edit editor;

	public ShowToolbarRunnable(Edit activity) {
        editor = activity;
    }

	@Override
	public void run() {
		Edit.setEndVisible(editor, true);
        Edit.getEndMarker(editor).setAlpha(1f);
	}
}
