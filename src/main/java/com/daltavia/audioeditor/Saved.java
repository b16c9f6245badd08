/*
 * Lists audio files stored in four folders under external storage, matched to their rows in the
 * media store, and offers the same per-row actions as the main list: edit, share, assign to a
 * contact and set as default sound. onCreate checks the storage state, builds the list view around
 * one shared songs list and, once storage permission is held, fills it by scanning each folder.
 * scanFolder turns every matching row into a Song typed from its ringtone, alarm and notification
 * flags. showPopupMenu, SavedMenuItemListener and the position-based actions all index into that
 * list, and every URI built here points at the external audio table.
 */
package com.daltavia.audioeditor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.ringtone.ui.data.MediaUtils;
import app.ringtone.ui.data.RingtoneConstants;
import app.ringtone.ui.data.Song;
import app.ringtone.ui.FinishSavedListener;
import app.ringtone.ui.SavedMenuItemListener;
import app.ringtone.ui.SavedSongAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Saved extends AppCompatActivity {


    /**
     * Row of the last popup shown, read again when request 47 grants READ_CONTACTS.
     */
    public int selectedPosition;
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    public SavedSongAdapter adapter;
    /**
     * Shared with the adapter, filled in folder order by loadSongs and indexed by every action; it
     * stays null when onCreate stopped on a storage error.
     */
    public ArrayList<Song> songs;
    public FastScroller fastScroller;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the same three request codes as the main list: 45 storage, 46 audio recording
        // and 47 contacts; each pairs permission names with results by index before checking its
        // own permission.
        switch (requestCode) {
            // Storage granted: loads the folder scan and shows the scroller and the list.
            case 45: {
                // If request is cancelled, the result arrays are empty.
                final Map<String,Integer> perms = new HashMap<String, Integer>();

                // Initial
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check for READ_EXTERNAL_STORAGE
                    if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        //Get Songs
                        loadSongs();

                        //Visible
                        fastScroller.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        invalidateOptionsMenu();
                    }

                }
                return;
            }
            case 46: {
                // If request is cancelled, the result arrays are empty.
                final Map<String,Integer> perms = new HashMap<String, Integer>();

                // Initial
                perms.put(Manifest.permission.RECORD_AUDIO, 0);
                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check for RECORD_AUDIO
                    if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

                        try {
                            Intent intent = new Intent(this, Edit.class);
                            intent.putExtra("FILE_PATH","record");
                            // The recording editor reports back through onActivityResult under
                            // request code 1.
                            startActivityForResult(intent, 1);
                        }
                        catch (Exception e)
                        {

                            // A failed launch is only logged; the user sees no message.
                            Log.e("Ringdroid", "Couldn't start editor");
                        }
                    }

                }
                return;
            }
            case 47: {
                // If request is cancelled, the result arrays are empty.
                final Map<String,Integer> perms = new HashMap<String, Integer>();

                // Initial
                perms.put(Manifest.permission.READ_CONTACTS, 0);
                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check for READ_CONTACTS
                    if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                        // selectedPosition is the row whose popup led to the contacts request.
                        openContact(selectedPosition);
                    }

                }
                return;
            }
        }
    }


    /**
     * Scans the folders in a fixed order, so notification files come first, then alarms, music and
     * ringtones, and row positions follow that order. It appends to songs without clearing it
     * first.
     */
    public final void loadSongs() {

        scanFolder("notifications");
        scanFolder("alarms");
        scanFolder("music");
        scanFolder("ringtones");
        // Points the adapter at the same list before notifying it.
        adapter.songs = songs;
        adapter.notifyDataSetChanged();
    }

    /**
     * Static entry points that forward a row position to the given activity's instance methods;
     * openContactAt always reports true.
     */
    public static void editSongAt(Saved saved, int position) {
        saved.openEditor(position);
    }

    public static boolean openContactAt(Saved saved, int position) {
        saved.openContact(position);
        return true;
    }

    public static void setDefaultAt(Saved saved, int position) {
        saved.setAsDefault(position);
    }

    /**
     * Same visibility rules as the main list: a notification row hides set-default-ringtone and
     * assign-to-contact, a ringtone or music row hides set-default-notification, and a row typed
     * alarm keeps every item.
     */
    public void showPopupMenu(View view, int position) {
        selectedPosition = position;

        PopupMenu popup = new PopupMenu(this, view);

        // Add menu items here
        popup.setOnMenuItemClickListener(new SavedMenuItemListener(this, position));

        // Items are hidden by id after inflation, comparing the type string without regard to
        // case.
        popup.inflate(R.menu.popup_song);
        if(!songs.get(position).type.equalsIgnoreCase(RingtoneConstants.TYPE_RINGTONE))
        {
            if(songs.get(position).type.equalsIgnoreCase(RingtoneConstants.TYPE_NOTIFICATION))
            {
                MenuItem ringTone = popup.getMenu().findItem((R.id.popup_song_set_default_ringtone));
                ringTone.setVisible(false);
                MenuItem mContact = popup.getMenu().findItem((R.id.popup_song_assign_to_contact));
                mContact.setVisible(false);
            }
            else if(songs.get(position).type.equalsIgnoreCase(RingtoneConstants.TYPE_MUSIC))
            {
                MenuItem notification = popup.getMenu().findItem((R.id.popup_song_set_default_notification));
                notification.setVisible(false);
            }
        }
        else
        {
            MenuItem notification = popup.getMenu().findItem((R.id.popup_song_set_default_notification));
            notification.setVisible(false);
        }
        popup.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String state = Environment.getExternalStorageState();
        // Only a writable, mounted state reaches setup; read-only, shared and any other state show
        // an error dialog and leave every field null.
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showError("Sorry, the SD Card is mounted as read-only and Ringdroid requires it to be writable.");
        } else if (state.equals(Environment.MEDIA_SHARED)) {
            showError("Sorry, Ringdroid can't run while your handset is mounted as a USB device.");
        } else {
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                showError("Sorry, Ringdroid can't run unless you have an SD Card inserted.");
            } else {
                // Views, list and adapter are created only in this branch, and every later method
                // assumes it ran.
                setContentView(R.layout.activity_saved);
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                songs = new ArrayList<Song>();

                recyclerView = findViewById(R.id.recycler_view);
                fastScroller = findViewById(R.id.fast_scroller);
                fastScroller.setRecyclerView(recyclerView);

                // The adapter receives the same songs list that loadSongs fills.
                adapter = new SavedSongAdapter(this, songs);

                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                recyclerView.setAdapter(adapter);

                // Initialised before the permission check and loadSongs, which both call into
                // MediaUtils.
                MediaUtils.init(getApplicationContext());

                // A false result leads to a second call with true; the folders are scanned here
                // only if the first call succeeds, otherwise the list stays empty until request 45
                // reports a grant.
                if (MediaUtils.checkStoragePermission(this,false)==false){
                    MediaUtils.checkStoragePermission(this,true);
                }
                else
                {
                    loadSongs();
                }

            }
        }
    }

    /**
     * The dialog can't be dismissed by back or an outside touch, so its OK button, handled by
     * FinishSavedListener, is the only way out.
     */
    public final void showError(CharSequence message) {
        new AlertDialog.Builder(this).setTitle("Error").setMessage(message).setPositiveButton("OK", new FinishSavedListener
                (this)).setCancelable(false).show();
    }

    /**
     * Adds one Song per media-store row whose DATA column equals a file's path in the folder; a
     * folder that doesn't exist adds nothing.
     */
    public void scanFolder(String folder) {


        // The path is the external storage root plus /media/audio/ and the folder name, so
        // "alarms" gives <root>/media/audio/alarms.
        File sdCardRoot = new File(Environment.getExternalStorageDirectory().toString() + "/media/audio/"+ folder);
        try {
            if (sdCardRoot.exists()) {
                for (File f : sdCardRoot.listFiles()) {
                    try {
                        // The canonical path must match the DATA column exactly under the equality
                        // selection; a file with no matching row adds nothing, and several
                        // matching rows each add a Song.
                        String filePath = f.getCanonicalPath();
                        String selection = MediaStore.Audio.Media.DATA + " = ?";
                        String[] selectionArgs = {filePath};

                        // Projection order fixes the indexes read below: 0 id, 1 title, 2 artist,
                        // 3 duration, 4 album, 5 path, 6 to 8 the ringtone, alarm and notification
                        // flags, and 10 album id.
                        String[] proj = {MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.IS_RINGTONE,
                                MediaStore.Audio.Media.IS_ALARM,
                                MediaStore.Audio.Media.IS_NOTIFICATION,
                                MediaStore.Audio.Media.IS_MUSIC,
                                MediaStore.Audio.Media.ALBUM_ID
                        };

                        // Only the external audio table is queried, so every id stored in songs
                        // belongs to it.
                        Cursor query = getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, "");

                        while (query.moveToNext()) {

                            String type;
                            try
                            {
                                // Flags are tested in order, so a row flagged both ringtone and
                                // alarm becomes a ringtone and a row with none of the three is
                                // music; a null flag column throws into the catch, which also
                                // types the row as a ringtone.
                                if (query.getString(6).equalsIgnoreCase("1"))
                                    type = RingtoneConstants.TYPE_RINGTONE;
                                else if (query.getString(7).equalsIgnoreCase("1"))
                                    type = RingtoneConstants.TYPE_ALARM;
                                else if (query.getString(8).equalsIgnoreCase("1"))
                                    type = RingtoneConstants.TYPE_NOTIFICATION;
                                else
                                    type = RingtoneConstants.TYPE_MUSIC;
                            }
                            catch (Exception e)
                            {
                                type = RingtoneConstants.TYPE_RINGTONE;
                            }
                            // Song takes id, title, artist, duration, album, path and album id in
                            // that order, then the derived type.
                            Song song = new Song(query.getString(0), query.getString(1),query.getString(2) , query.getString(3), query.getString(4) , query.getString(5), query.getString(10), type);
                            songs.add(song);
                        }
                        query.close();
                    } catch (IOException e) {
                        // A path that can't be made canonical is logged, and the loop goes on with
                        // the next file.
                        e.printStackTrace();
                    }

                }
            }
        }
        catch(Exception e)
        {
            // Any other failure ends the scan of this folder.
        }
    }

    /**
     * Starts Contact with the row's URI string and always returns true.
     */
    public final boolean openContact(int position) {
        Intent intent = new Intent(this, Contact.class);

        // Every row comes from the external table, so every type uses the external URI.
        intent.putExtra(RingtoneConstants.EXTRA_URI, externalUri(position).toString());
        startActivity(intent);
        return true;
    }

    /**
     * Appends the row's id, parsed as a long, to the external audio table URI; a non-numeric id
     * throws NumberFormatException.
     */
    public final Uri externalUri(int position) {
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(songs.get(position).id));
        return uri;
    }

    /**
     * Same as openEditor.
     */
    public void editSong(int position) {
        openEditor(position);
    }

    /**
     * Without permission to write system settings it returns at once, showing nothing.
     */
    public final void setAsDefault(int position) {
        if (!MediaUtils.canWriteSettings(this)) {

            return;
        }
        /**
         * TYPE_RINGTONE = 1;
         * TYPE_NOTIFICATION = 2;
         * TYPE_ALARM = 4;
         * */
        Uri uri;
        Toast toast;
        // Ringtone and music set the default ringtone, alarm and notification the default
        // notification, each from the row's external URI (Saved lists only the external table).
        if (songs.get(position).type.equalsIgnoreCase(RingtoneConstants.TYPE_RINGTONE)) {
            //ringtone
            uri = externalUri(position);
            RingtoneManager.setActualDefaultRingtoneUri(
                    this, RingtoneManager.TYPE_RINGTONE,
                    uri);
            toast = Toast.makeText(this, "Changed default ringtone",
                    Toast.LENGTH_SHORT);

        } else if (!songs.get(position).type.equalsIgnoreCase(RingtoneConstants.TYPE_MUSIC)) {
            RingtoneManager.setActualDefaultRingtoneUri(
                    this, RingtoneManager.TYPE_NOTIFICATION,
                    externalUri(position));
            toast = Toast.makeText(this, "Changed default notification sound",
                    Toast.LENGTH_SHORT);

        } else {
            //ringtone
            uri = externalUri(position);
            RingtoneManager.setActualDefaultRingtoneUri(
                    this, RingtoneManager.TYPE_RINGTONE,
                    uri);
            toast = Toast.makeText(this, "Changed default ringtone",
                    Toast.LENGTH_SHORT);

        }
        // Every branch assigns toast, so one show covers all three cases.
        toast.show();
    }

    public void shareSong(int position) {
        android.os.StrictMode.VmPolicy.Builder builder = new
                android.os.StrictMode.VmPolicy.Builder();
        android.os.StrictMode.setVmPolicy(builder.build());


        Uri uri = Uri.fromFile(new File(songs.get(position).path));
        Intent share = new Intent(Intent.ACTION_SEND);
        // The chooser offers the file to any app that accepts audio of any subtype.
        share.setType("audio/*");
        share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share Sound File"));
    }


    /**
     * Started without a request code, so the editor's result never reaches onActivityResult; only
     * the recording launch uses code 1.
     */
    public final void openEditor(int position) {
        Intent intent = new Intent(getApplicationContext(), Edit.class);
        intent.putExtra("FILE_PATH", songs.get(position).path);
        startActivity(intent);
    }


    @Override
    public void onActivityResult(int request_code, int result_code, Intent intent) {
        super.onActivityResult(request_code, result_code, intent);
        // Only request 1, the recording editor, is handled; other codes do nothing, and a result
        // other than RESULT_OK returns early.
        switch (request_code) {
            case 1:
                if (result_code != Activity.RESULT_OK) {
                    return;
                }
                // Passes the editor's intent on unchanged as this activity's own result.
                setResult(Activity.RESULT_OK, intent);
        }
    }
}
