/*
 * Robolectric tests for the song list. setUp seeds the media store with one external music track
 * and three internal sounds: a ringtone, an alarm and a notification. The list loads only after
 * the storage permission request (code 45) is granted. The helpers grant permissions, open row
 * popups and set the write-settings app-op. The tests cover loading and row binding, storage-state
 * errors, search filtering, popup items per type, the popup's actions, and the fast scroller.
 */
package com.daltavia.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ringtone.ui.data.RingtoneConstants;
import app.ringtone.ui.data.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Phone.boot(null);
        // Beat runs 215499 ms, which the list shows as 3:35. Tone is internal with no flag column,
        // and the other two set their type's flag.
        song(false, "Beat", null, 215499);
        song(true, "Tone", null, 3000);
        song(true, "Alarm clock", MediaStore.Audio.Media.IS_ALARM, 3000);
        song(true, "Bell", MediaStore.Audio.Media.IS_NOTIFICATION, 3000);
    }

    /**
     * Inserts a media row into the internal or external audio table. Its data path is
     * /sdcard/<title>.wav, and the optional flag column is set to 1.
     */
    static Uri song(boolean internal, String title, String flag, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Artist of " + title);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.DATA, "/sdcard/" + title + ".wav");
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav");
        if (flag != null) {
            values.put(flag, 1);
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(internal
                ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    static MainActivity grantedList() {
        return granted(MainActivity.class);
    }

    /**
     * Starts the activity and answers its storage permission request (code 45) with a grant.
     */
    static <T extends Activity> T granted(Class<T> type) {
        T activity = Robolectric.setupActivity(type);
        grant(activity, 45);
        return activity;
    }

    static void grant(Activity activity, int requestCode) {
        // Asserts that the last permission request used the expected code, grants those
        // permissions in the application shadow, and reports the result to the activity.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Every entry is 0, which is PackageManager.PERMISSION_GRANTED.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<String>();
        for (Song song : songs) {
            // Each entry is formatted as "title/type", so one list assertion checks both order and
            // type.
            titles.add(song.title + "/" + song.type);
        }
        return titles;
    }

    static void allowWriteSettings(Activity activity, int mode) {
        // MODE_ERRORED makes the write-settings check fail, and MODE_ALLOWED makes it pass.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void songsLoadOnStoragePermissionGrant() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Before the grant, the list is empty and the search item is hidden.
        assertEquals(0, activity.adapter.getItemCount());
        assertFalse(activity.toolbar.getMenu().findItem(R.id.menu_search).isVisible());

        grant(activity, 45);
        // Alarm, notification and ringtone come first, and the external music track comes last.
        assertEquals(List.of("Alarm clock/alarm", "Bell/notification", "Tone/ringtone", "Beat/music"), titles(activity.songs));
        assertTrue(activity.toolbar.getMenu().findItem(R.id.menu_search).isVisible());
        // Measuring and laying out the list creates view holders, so row 3 can be read.
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 320, 480);
        android.view.View row = activity.recyclerView.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Beat", ((TextView) row.findViewById(R.id.song_name)).getText().toString());
        assertEquals("Artist of Beat", ((TextView) row.findViewById(R.id.artist_name)).getText().toString());
        assertEquals("3:35", ((TextView) row.findViewById(R.id.song_duration)).getText().toString());
    }

    @Test
    public void eachStorageStateButMountedShowsAnErrorWhoseOkCloses() {
        // Each non-mounted storage state shows an alert containing its text; OK on that alert
        // finishes the activity.
        String[][] states = {{Environment.MEDIA_MOUNTED_READ_ONLY, "read-only"},
                {Environment.MEDIA_SHARED, "Ringdroid can't run while your handset is mounted as a USB device."},
                {Environment.MEDIA_REMOVED, "Ringdroid can't run unless you have an SD Card inserted."}};
        for (String[] state : states) {
            ShadowEnvironment.setExternalStorageState(state[0]);
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(shadowOf(dialog).getMessage().toString().contains(state[1]));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void searchFiltersOnEachChange() {
        MainActivity activity = grantedList();
        // "be" matches Bell and Beat despite the capital B, so matching ignores case.
        activity.searchView.setQuery("be", false);
        assertEquals(List.of("Bell/notification", "Beat/music"), titles(activity.songs));
        // An empty query restores all four rows.
        activity.searchView.setQuery("", false);
        assertEquals(4, activity.adapter.getItemCount());
    }

    static Menu popup(MainActivity activity, int position) {
        // Shows the popup for a row and returns the menu Robolectric recorded last.
        activity.showPopupMenu(activity.recyclerView, position);
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    @Test
    public void popupHidesItemsByType() {
        MainActivity activity = grantedList();
        // Rows follow the loaded order. The alarm row hides nothing, the notification row hides
        // set-ringtone and assign-to-contact, and the ringtone and music rows hide
        // set-notification.
        int[][] hiddenByRow = {{}, {R.id.popup_song_set_default_ringtone, R.id.popup_song_assign_to_contact},
                {R.id.popup_song_set_default_notification}, {R.id.popup_song_set_default_notification}};
        for (int row = 0; row < 4; row++) {
            Menu menu = popup(activity, row);
            int hidden = 0;
            for (int id : hiddenByRow[row]) {
                assertFalse(menu.findItem(id).isVisible());
                hidden++;
            }
            int visible = 0;
            for (int i = 0; i < menu.size(); i++) {
                visible += menu.getItem(i).isVisible() ? 1 : 0;
            }
            // Each popup has five items, less those hidden for the row's type.
            assertEquals(5 - hidden, visible);
        }
    }

    @Test
    public void popupSharesSetsDefaultAssignsAndEdits() {
        MainActivity activity = grantedList();
        ShadowActivity shadow = shadowOf(activity);
        // Beat was the first external insert, so its id is 1.
        String beat = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1";

        popup(activity, 3).performIdentifierAction(R.id.popup_song_share, 0);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share goes through a chooser, and the stream is a file URI built from the row's data
        // path.
        assertEquals(Uri.parse("file:///sdcard/Beat.wav"), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // With write settings denied, set-ringtone opens the settings screen that grants that
        // access and leaves RINGTONE unset.
        allowWriteSettings(activity, AppOpsManager.MODE_ERRORED);
        popup(activity, 3).performIdentifierAction(R.id.popup_song_set_default_ringtone, 0);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertEquals(null, Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        allowWriteSettings(activity, AppOpsManager.MODE_ALLOWED);
        popup(activity, 1).performIdentifierAction(R.id.popup_song_set_default_notification, 0);
        // Bell was the third internal insert, so its URI ends in 3.
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/3",
                Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        popup(activity, 3).performIdentifierAction(R.id.popup_song_set_default_ringtone, 0);
        assertTrue(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE).endsWith("media/external/audio/media/1"));
        assertEquals("Changed default ringtone", ShadowToast.getTextOfLatestToast());

        popup(activity, 3).performIdentifierAction(R.id.popup_song_assign_to_contact, 0);
        // Assign-to-contact first requests permission code 47; only after the grant does it start
        // Contact with the song's URI.
        grant(activity, 47);
        Intent contact = shadow.getNextStartedActivity();
        assertEquals(Contact.class.getName(), contact.getComponent().getClassName());
        assertEquals(beat, contact.getStringExtra(RingtoneConstants.EXTRA_URI));

        popup(activity, 3).performIdentifierAction(R.id.popup_song_edit, 0);
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(Edit.class.getName(), edit.getComponent().getClassName());
        // Edit receives the row's data path, not its content URI.
        assertEquals("/sdcard/Beat.wav", edit.getStringExtra("FILE_PATH"));
    }

    @Test
    public void fastScrollerDragScrollsAndShowsTheRowsLetter() {
        // Adds 24 more songs, C through Z, so the list is long enough to scroll.
        for (char letter = 'C'; letter <= 'Z'; letter++) {
            song(false, letter + " song", null, 1000);
        }
        MainActivity activity = grantedList();
        FastScroller scroller = activity.fastScroller;
        long now = SystemClock.uptimeMillis();
        // A touch halfway down the scroller picks row 28 / 2 = 14; x 4 lies inside the handle.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, scroller.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        int first = ((LinearLayoutManager) activity.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // A first visible row above 10 allows for layout slack around row 14; the bubble shows
        // that row's first letter.
        assertTrue(first > 10);
        assertEquals(activity.songs.get(first).title.substring(0, 1), scroller.bubble.getText().toString());
    }
}
