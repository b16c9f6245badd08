/*
 * Static helpers for the lists: a one-time image loader setup, permission checks that may also
 * trigger a request, a write-settings check, media-store audio queries that become Song objects,
 * and duration and album-art formatting. Each method stands alone; init must run before any image
 * is displayed, and the permission helpers return at once, before any reply to their request
 * arrives.
 */
package app.ringtone.ui.data;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Permissions, media-store queries and formatting shared by the lists and their popups.
 */
public class MediaUtils {

    /**
     * Sets up Universal Image Loader once; the adapters' displayImage needs it.
     */
    public static void init(Context context) {
        // The isInited guard makes repeated calls harmless, since the loader is set up only once.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    /**
     * Whether READ_EXTERNAL_STORAGE is held; when it is not and ask is true, requests it with
     * code 45.
     */
    public static boolean checkStoragePermission(Activity activity, boolean ask) {
        return checkPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ask, 45);
    }

    /**
     * Whether the contacts permissions are held; when they are not, requests them with code 47.
     */
    public static boolean checkPermissions(Activity activity) {
        return checkPermission(activity, new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS}, true, 47);
    }

    /**
     * Stops at the first permission not granted and requests the whole array at once. The call
     * still returns false, because the outcome arrives later through the activity's
     * request-permissions callback.
     */
    private static boolean checkPermission(Activity activity, String[] permissions, boolean ask, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ask) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the app may write system settings; when it may not, opens the system's screen for
     * granting it.
     */
    public static boolean canWriteSettings(Context context) {
        // When the permission is missing, the caller gets false now and must check again after the
        // user returns from the settings screen.
        if (Settings.System.canWrite(context)) {
            return true;
        }
        context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + context.getPackageName())));
        return false;
    }

    /**
     * The rows of the internal or external audio table whose title holds query (all rows when it
     * is null). External rows are music; an internal row takes its type from its flags in
     * Saved.scanFolder's order, and one with none is a ringtone.
     */
    public static ArrayList<Song> getSongs(Context context, boolean internal, String query) {
        ArrayList<Song> songs = new ArrayList<Song>();
        String[] proj = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.ALBUM_ID
        };
        String selection = null;
        String[] selectionArgs = null;
        if (query != null) {
            // The argument is bound rather than spliced in, and the surrounding % signs turn it
            // into a substring match; % or _ inside query still act as wildcards.
            selection = MediaStore.Audio.Media.TITLE + " LIKE ?";
            selectionArgs = new String[]{"%" + query + "%"};
        }
        Cursor cursor = context.getContentResolver().query(internal
                        ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                proj, selection, selectionArgs, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            String type = RingtoneConstants.TYPE_MUSIC;
            if (internal) {
                // Column indexes follow proj: 6 is IS_RINGTONE, 7 is IS_ALARM, 8 is
                // IS_NOTIFICATION; the first one equal to "1" wins.
                if ("1".equals(cursor.getString(6)))
                    type = RingtoneConstants.TYPE_RINGTONE;
                else if ("1".equals(cursor.getString(7)))
                    type = RingtoneConstants.TYPE_ALARM;
                else if ("1".equals(cursor.getString(8)))
                    type = RingtoneConstants.TYPE_NOTIFICATION;
                else
                    type = RingtoneConstants.TYPE_RINGTONE;
            }
            // ALBUM_ID (index 9) comes before type, matching the Song constructor's order, not the
            // projection's.
            songs.add(new Song(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(9), type));
        }
        cursor.close();
        return songs;
    }

    /**
     * Seconds as m:ss.
     */
    public static String formatDuration(Context context, long seconds) {
        // For example, 125 becomes "2:05"; minutes are not capped, so 3700 becomes "61:40".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static Uri getAlbumArtUri(long albumId) {
        // Appends the album id as the last path segment of the album-art content URI.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }
}
