/*
 * Keeps the editor's start and end time fields in step with the current positions, then reposts
 * the editor's timer runnable 100 ms later so the check repeats.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class PeriodicUpdateRunnable implements Runnable {
    public final Edit editor;

	public PeriodicUpdateRunnable(Edit ed) {
        editor = ed;
    }

	@Override
	public void run() {
		// Refresh the start and end time fields unless the user is editing them
		if (Edit.getStartPos(editor) != Edit.getLastDisplayedStartPos(editor) &&
			!Edit.getStartText(editor).hasFocus()) {
			Edit.getStartText(editor).setText(Edit.formatTime(editor, Edit.getStartPos(editor)));
            // The last shown value advances only when text is written, so a change made while the
            // field has focus is written on the first tick after focus leaves.
            Edit.setLastDisplayedStartPos(editor, Edit.getStartPos(editor));
		}
		if (Edit.getEndPos(editor) != Edit.getLastDisplayedEndPos(editor) &&
			!Edit.getEndText(editor).hasFocus()) {
			Edit.getEndText(editor).setText(Edit.formatTime(editor, Edit.getEndPos(editor)));
            Edit.setLastDisplayedEndPos(editor, Edit.getEndPos(editor));
		}
		Edit.getHandler(editor).postDelayed(Edit.getTimerRunnable(editor), 100);
	}
}
