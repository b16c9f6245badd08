/*
 * Dialog button handler that finishes the MainActivity given at construction, whichever button it
 * is attached to.
 */
package app.ringtone.ui;

import android.content.DialogInterface;

import com.daltavia.audioeditor.MainActivity;

public class FinishActivityListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public FinishActivityListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
