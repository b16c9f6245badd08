/*
 * Dialog button handler that finishes the Saved activity given at construction, whichever button
 * was clicked.
 */
package app.ringtone.ui;

import android.content.DialogInterface;

import com.daltavia.audioeditor.Saved;

public class FinishSavedListener implements DialogInterface.OnClickListener {
    public final Saved activity;

    public FinishSavedListener(Saved saved) {
        activity = saved;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
