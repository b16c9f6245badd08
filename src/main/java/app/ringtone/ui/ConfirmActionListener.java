package app.ringtone.ui;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.daltavia.audioeditor.First;

/**
 * Closes the whole app (ActivityCompat.finishAffinity) when the dialog button is clicked.
 */
public class ConfirmActionListener implements DialogInterface.OnClickListener {
    public final First activity;
    public ConfirmActionListener(First first) {
        activity = first;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.finishAffinity(activity);
    }
}
