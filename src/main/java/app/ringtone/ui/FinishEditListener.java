/*
 * Dialog button handler that finishes the Edit activity given at construction, whichever button
 * was clicked.
 */
package app.ringtone.ui;

import android.content.DialogInterface;

import com.daltavia.audioeditor.Edit;

public class FinishEditListener implements DialogInterface.OnClickListener {
    public final Edit editor;

    public FinishEditListener(Edit edit) {
        editor = edit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        editor.finish();
    }
}
