/*
 * Checks the activity Saved against a media store that setUp fills: short WAV files under the
 * ringtones, notifications and alarms folders, a longer one under music, all scanned, plus an
 * unscanned ringtone and a scanned file outside media/audio. The first test expects only the four
 * scanned files of those folders, every queried cursor closed, and 1:05 on the third row. The
 * second opens each row's popup and checks that sharing, setting the default ringtone or
 * notification, and assigning to a contact all act on that row's own media URI.
 */
package com.daltavia.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import app.ringtone.ui.data.RingtoneConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.Phone;
import stubs.PhoneProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedTest {
    private Uri ring;
    private Uri note;
    private Uri wake;
    private File ringFile;
    private PhoneProvider phone;

    @Before
    public void setUp() throws Exception {
        // With null nothing is copied, so the store holds only the files made below; the returned
        // provider is what the first test's wrapper forwards to.
        phone = Phone.boot(null);
        File audio = new File(Environment.getExternalStorageDirectory(), "media/audio");
        ringFile = EditTest.wav(new File(audio, "ringtones/Ring.wav"), 2);
        ring = Phone.scan(ringFile);
        note = Phone.scan(EditTest.wav(new File(audio, "notifications/Note.wav"), 2));
        wake = Phone.scan(EditTest.wav(new File(audio, "alarms/Wake.wav"), 2));
        // Song.wav gets 65 where the others get 2, and its row is the one later expected to show
        // 1:05.
        Phone.scan(EditTest.wav(new File(audio, "music/Song.wav"), 65));
        // Written but never scanned, so it must stay out of the list although it sits in
        // ringtones.
        EditTest.wav(new File(audio, "ringtones/Unscanned.wav"), 2);
        // Scanned, but under Music rather than media/audio, and the expected list leaves it out.
        Phone.scan(EditTest.wav(new File(Environment.getExternalStorageDirectory(), "Music/Elsewhere.wav"), 2));
    }

    @Test
    public void listsTheScannedFilesOfItsFoldersInOrder() {
        List<Cursor> cursors = new ArrayList<Cursor>();
        // Replaces the media authority with a provider that forwards each query to the booted one
        // and records the cursor, so the test can check that Saved closes every cursor it opens.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new PhoneProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                Cursor cursor = phone.query(uri, projection, selection, selectionArgs, sortOrder);
                cursors.add(cursor);
                return cursor;
            }
        });
        Saved saved = MainActivityTest.granted(Saved.class);
        // The expected order is notifications, alarms, music, ringtones, not the scan order, in
        // which Ring came first.
        assertEquals(List.of("Note/notification", "Wake/alarm", "Song/music", "Ring/ringtone"),
                MainActivityTest.titles(saved.songs));
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
        // RecyclerView creates no view holders until it is measured and laid out; position 2 is
        // Song.
        saved.recyclerView.measure(0, 0);
        saved.recyclerView.layout(0, 0, 320, 480);
        TextView duration = saved.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.song_duration);
        assertEquals("1:05", duration.getText().toString());
    }

    @Test
    public void popupActsOnTheRowsExternalUri() {
        Saved saved = MainActivityTest.granted(Saved.class);
        // Position 3 is Ring, so the shared stream must be the URI of ringFile.
        saved.showPopupMenu(saved.recyclerView, 3);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_song_share, 0);
        // The share intent arrives wrapped, as Intent.createChooser wraps it, so the stream is
        // read from the inner intent.
        Intent share = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(ringFile), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Allowed only now, so the share above ran without write-settings access.
        MainActivityTest.allowWriteSettings(saved, AppOpsManager.MODE_ALLOWED);
        saved.showPopupMenu(saved.recyclerView, 3);
        ShadowPopupMenu.getLatestPopupMenu().getMenu()
                .performIdentifierAction(R.id.popup_song_set_default_ringtone, 0);
        String ringtone = Settings.System.getString(saved.getContentResolver(), Settings.System.RINGTONE);
        // Only paths are compared, because the stored setting may carry a user id in its authority
        // ("0@media") that the row URI lacks.
        assertEquals(ring.getPath(), Uri.parse(ringtone).getPath());
        saved.showPopupMenu(saved.recyclerView, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu()
                .performIdentifierAction(R.id.popup_song_set_default_notification, 0);
        String notification = Settings.System.getString(saved.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        assertEquals(note.getPath(), Uri.parse(notification).getPath());

        saved.showPopupMenu(saved.recyclerView, 1);
        ShadowPopupMenu.getLatestPopupMenu().getMenu()
                .performIdentifierAction(R.id.popup_song_assign_to_contact, 0);
        MainActivityTest.grant(saved, 47);
        Intent contact = shadowOf(saved).getNextStartedActivity();
        assertEquals(Contact.class.getName(), contact.getComponent().getClassName());
        // Row 1 is Wake, whose content URI must reach Contact as a string.
        assertEquals(wake.toString(), contact.getStringExtra(RingtoneConstants.EXTRA_URI));
    }
}
