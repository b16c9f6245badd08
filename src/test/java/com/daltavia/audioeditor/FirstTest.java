/*
 * Checks the launcher. Each button starts the expected intent, read in order from the
 * started-activity queue. Back shows a dialog: No dismisses it and keeps the activity, and Yes
 * finishes it.
 */
package com.daltavia.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstTest {

    @Test
    public void buttonsOpenTheListsAndShareTheApp() {
        First first = Robolectric.setupActivity(First.class);
        first.findViewById(R.id.songs_button).performClick();
        // getNextStartedActivity removes the intent from the queue, so each check sees only the
        // intent from its own click.
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        first.findViewById(R.id.saved_button).performClick();
        assertEquals(Saved.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        first.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with this app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.daltavia.audioeditor"));
    }

    @Test
    public void backAsksBeforeLeaving() {
        First first = Robolectric.setupActivity(First.class);
        first.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // No closes the dialog but leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(first.isFinishing());

        // A second Back builds a new dialog; this time Yes finishes the activity.
        first.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
    }
}
