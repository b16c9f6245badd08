/*
 * Checks the contact picker end to end. Two contacts are seeded into the contacts provider, and
 * the picker is opened with an audio URI. The test checks that rows are sorted by name, then
 * clicks one row. It then checks that the URI was stored as that contact's custom ringtone, that a
 * toast names the contact, and that the activity finishes.
 */
package com.daltavia.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ListView;

import app.ringtone.ui.data.RingtoneConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void pickingAContactSetsItsRingtoneAndCloses() throws Exception {
        Phone.boot(null);
        // The names are inserted out of alphabetical order, so the row checks below prove the list
        // sorts them.
        for (String name : new String[]{"Bob", "Ann"}) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        }
        String uri = "content://media/external/audio/media/7";
        Contact contact = Robolectric.buildActivity(Contact.class, new Intent().putExtra(RingtoneConstants.EXTRA_URI, uri))
                .setup().get();
        // The picker's list is the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) contact.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Ann", list.getAdapter().getItem(0));
        assertEquals("Bob", list.getAdapter().getItem(1));

        // Row 1 is the second name alphabetically; the query below reads that contact's ringtone
        // column back.
        shadowOf(list).performItemClick(1);
        try (Cursor bob = contact.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, ContactsContract.Contacts.DISPLAY_NAME + " = ?",
                new String[]{"Bob"}, null)) {
            bob.moveToFirst();
            // The stored ringtone must equal the extra's URI string exactly.
            assertEquals(uri, bob.getString(0));
        }
        assertEquals("Ringtone assigned to Bob", ShadowToast.getTextOfLatestToast());
        assertTrue(contact.isFinishing());
    }
}
