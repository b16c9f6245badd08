/*
 * Dialog button handler that cancels its own dialog, whichever button was pressed.
 */
package app.ringtone.ui;

import android.content.DialogInterface;

import com.daltavia.audioeditor.First;

public class CancelDialogListener implements DialogInterface.OnClickListener {
    public CancelDialogListener(First first) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
