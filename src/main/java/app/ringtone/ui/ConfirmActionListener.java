package app.ringtone.ui;

import android.content.DialogInterface;

import com.daltavia.audioeditor.First;

/**
 * Passes the activity to b_2.a when the dialog button is clicked.
 */
public class ConfirmActionListener implements DialogInterface.OnClickListener {
    public final First activity;
    public ConfirmActionListener(First f) {
        activity = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        b.h.a.b_2.a(activity);
    }
}
