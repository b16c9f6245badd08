/*
 * Carries a save failure to Edit.showFinalAlert with its message; the exception is null when
 * SaveAudioThread chose the out-of-space text.
 */
package app.ringtone.ui;

import com.daltavia.audioeditor.Edit;

public class ShowErrorMessageRunnable implements Runnable {
    public final SaveAudioThread task;
    public final Exception e;
    public final CharSequence errorMessage;

	public ShowErrorMessageRunnable(SaveAudioThread thread, Exception e, CharSequence finalMessage) {
		this.task = thread;
		this.e = e;
		this.errorMessage = finalMessage;
	}

	@Override
	public void run() {
		Edit.showFinalAlert(task.editor, e, errorMessage);
	}
}
