package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;

/**
 * Stand-in for the phone's media store (authority "media": the internal and external audio
 * tables) and contacts provider (authority "com.android.contacts": the contacts table), which
 * Robolectric lacks. One in-memory SQLite database: a URI's first path segment names the table,
 * and a numeric last segment picks one row.
 */
public class PhoneProvider extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Registers a new provider for both authorities. The phone's resolver drops the user id that
     * RingtoneManager adds to an external URI ("0@media"); Robolectric's does not, so that name
     * is registered too.
     */
    public static PhoneProvider register() {
        PhoneProvider provider = Robolectric.setupContentProvider(PhoneProvider.class, MediaStore.AUTHORITY);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, provider);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
        return provider;
    }

    @Override
    public boolean onCreate() {
        // Only the audio columns below and a contact's name and custom ringtone exist; the real
        // providers have many more.
        db = SQLiteDatabase.create(null);
        String audio = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT,"
                + " album TEXT, album_id INTEGER DEFAULT 0, duration INTEGER, mime_type TEXT, _size INTEGER,"
                + " is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER, is_music INTEGER)";
        db.execSQL("CREATE TABLE internal" + audio);
        db.execSQL("CREATE TABLE external" + audio);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " custom_ringtone TEXT)");
        return true;
    }

    private static boolean isRow(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the first path segment picks the table, so every path under external reaches one
        // table, unlike the media store.
        return db.query(uri.getPathSegments().get(0), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    /**
     * An audio row's MIME type, as the media store gives it.
     */
    @Override
    public String getType(Uri uri) {
        // Gives null for a whole table and for contacts, where the real providers give a
        // vnd.android.cursor type.
        if (!isRow(uri) || ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{MediaStore.Audio.Media.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), where(uri, selection), whereArgs(uri, selectionArgs));
    }
}
