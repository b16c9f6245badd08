/*
 * Lists audio tracks from the media store and lets the user edit, share, assign to a contact or
 * set each one as the default ringtone or notification sound. onCreate checks the external storage
 * state, builds the list view and adapter around one shared songs list, and fills it once storage
 * permission is held, either at once or later when request 45 reports a grant. Typing in the
 * search view rebuilds that same list in place. A row's popup menu, trimmed by the song's type,
 * hands clicks and the row position to MainMenuItemListener. Every action reads songs by adapter
 * position, so the list and the adapter must stay in step.
 */
package com.daltavia.audioeditor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import app.ringtone.ui.data.MediaUtils;
import app.ringtone.ui.data.RingtoneConstants;
import app.ringtone.ui.data.Song;
import app.ringtone.ui.FinishActivityListener;
import app.ringtone.ui.MainMenuItemListener;
import app.ringtone.ui.MainSongAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the search view's text listener in onCreateOptionsMenu.
 */
public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {


    public Toolbar toolbar;
    public RecyclerView recyclerView;
    /**
     * Holds the same list object as songs; loadSongs and onQueryTextChange point adapter.songs at
     * it again before notifying.
     */
    public MainSongAdapter adapter;
    /**
     * The one list behind the adapter and every position-based action; it stays null when onCreate
     * stopped on a storage error.
     */
    public ArrayList<Song> songs;
    public FastScroller fastScroller;
    /**
     * Row of the last popup shown, kept so that a READ_CONTACTS grant under request 47 can still
     * open the contact screen for that row.
     */
    public int selectedPosition;
    public SearchView searchView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.select_options, menu);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // The search item appears only when storage permission is already held; the grant under
        // request 45 calls invalidateOptionsMenu, so this runs again and can reveal it.
        if (MediaUtils.checkStoragePermission(this,false)) {
            menu.findItem(R.id.menu_search).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.menu_search).setVisible(false);
        }
        // Keeps the search field expanded in the toolbar rather than as an icon, then takes focus
        // away from it.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query)
    {
        // Returning false leaves submit to the view's default handling, since filtering already
        // happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String query)
    {
        // Refills the existing list instead of replacing it, so the adapter's reference stays
        // valid; results are the true-flag getSongs list followed by the false-flag one, and row
        // positions index into that concatenation.
        songs.clear();
        songs.addAll( MediaUtils.getSongs(getApplicationContext(),true,query));
        songs.addAll( MediaUtils.getSongs(getApplicationContext(),false,query));
        adapter.songs = songs;
        adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case pairs permission names with results by index, then checks the one permission
        // it asked for.
        switch (requestCode) {
            // Storage granted: loads the list, shows the scroller and the list, and rebuilds the
            // options menu so the search item is shown.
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
            // Recording granted: opens the editor with the FILE_PATH value "record" instead of a
            // file path, for a result under request code 1, which onActivityResult handles.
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

                        try
                        {
                            Intent intent = new Intent(this, Edit.class);
                            intent.putExtra("FILE_PATH","record");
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
            // Contacts granted: resumes the assign-to-contact action for selectedPosition, the row
            // whose popup led to this request.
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

                        openContact(selectedPosition);
                    }

                }
                return;
            }
        }
    }

    /**
     * Appends both getSongs lists, true flag first, with a null query in place of search text; it
     * does not clear songs first and needs songs and adapter from onCreate.
     */
    public final void loadSongs()
    {

        songs.addAll(MediaUtils.getSongs(getApplicationContext(),true,null));
        songs.addAll(MediaUtils.getSongs(getApplicationContext(),false,null));
        adapter.songs = songs;
        adapter.notifyDataSetChanged();
    }

    /**
     * Static entry points that forward a row position to the given activity's instance methods.
     */
    public static void editSongAt(MainActivity activity, int position) {
        activity.openEditor(position);
    }

    /**
     * Always reports true, whatever openContact does.
     */
    public static boolean openContactAt(MainActivity activity, int position) {
        activity.openContact(position);
        return  true;
    }

    public static void setDefaultAt(MainActivity activity, int position) {
        activity.setAsDefault(position);
    }
    /**
     * Worked case: a notification row hides set-default-ringtone and assign-to-contact, a ringtone
     * or music row hides set-default-notification, and any other type, an alarm for instance,
     * keeps every item.
     */
    public void showPopupMenu(View view, int position) {
        selectedPosition = position;

        PopupMenu popup = new PopupMenu(this, view);

        // Add menu items here
        popup.setOnMenuItemClickListener(new MainMenuItemListener(this, position));

        // Items are hidden by id after inflation, using the row's type string compared without
        // regard to case.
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String state = Environment.getExternalStorageState();
        // Any state but MEDIA_MOUNTED shows the error and skips all setup, leaving every field
        // null.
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
                setContentView(R.layout.activity_main);
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                toolbar  = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                songs = new ArrayList<Song>();

                recyclerView = findViewById(R.id.recycler_view);
                fastScroller = findViewById(R.id.fast_scroller);
                fastScroller.setRecyclerView(recyclerView);

                // The adapter receives the same songs list that loadSongs and the search fill.
                adapter = new MainSongAdapter(this, songs);

                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                recyclerView.setAdapter(adapter);

                // Initialised before the permission check and loadSongs, which both call into
                // MediaUtils.
                MediaUtils.init(getApplicationContext());


                // A false result leads to a second call with true; songs load here only if the
                // first call succeeds, otherwise the list stays empty until request 45 reports a
                // grant.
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
     * FinishActivityListener, is the only way out.
     */
    public final void showError(CharSequence message)
    {
        new AlertDialog.Builder(this).setTitle("Error").setMessage(message).setPositiveButton("OK", new FinishActivityListener
                (this)).setCancelable(false).show();
    }

    /**
     * Ringtone rows use the internal table URI, music rows the external one, and every other type
     * falls to internal; the URI reaches Contact as a string extra and the method always returns
     * true.
     */
    public final boolean openContact(int position)
    {

        Intent intent = new Intent(this,Contact.class);

        String uri = null;
        if(songs.get(position).type.equalsIgnoreCase(RingtoneConstants.TYPE_RINGTONE))
        {
            uri = internalUri(position).toString();
        }
        else {
            if(songs.get(position).type.equalsIgnoreCase(RingtoneConstants.TYPE_MUSIC))
            {
                uri = externalUri(position).toString();
            }
            else
            {
                uri = internalUri(position).toString();

            }
        }
        intent.putExtra(RingtoneConstants.EXTRA_URI, uri);
        startActivity(intent);
        return true;
    }

    /**
     * Appends the row's id, parsed as a long, to the external audio table URI; an id of "42" gives
     * .../external/audio/media/42, and a non-numeric id throws NumberFormatException.
     */
    public final Uri externalUri(int position)
    {
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(songs.get(position).id));
        return uri;
    }

    /**
     * Same as externalUri but against the internal audio table.
     */
    public final Uri internalUri(int position)
    {
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI, Long
                        .parseLong(songs.get(position).id));
        return uri;
    }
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
        // Ringtone rows become the default ringtone from the internal URI; any other non-music
        // type, notification or alarm, becomes the default notification from the internal URI;
        // music becomes the default ringtone from the external URI.
        if(songs.get(position).type.equalsIgnoreCase(RingtoneConstants.TYPE_RINGTONE))
        {
            //ringtone
            uri = internalUri(position);
            RingtoneManager.setActualDefaultRingtoneUri(
                    this, RingtoneManager.TYPE_RINGTONE,
                    uri);
             toast = Toast.makeText(this, "Changed default ringtone",
                    Toast.LENGTH_SHORT);

        }
        else
            if(!songs.get(position).type.equalsIgnoreCase(RingtoneConstants.TYPE_MUSIC))
            {
                RingtoneManager.setActualDefaultRingtoneUri(
                        this, RingtoneManager.TYPE_NOTIFICATION,
                        internalUri(position));
                toast = Toast.makeText(this, "Changed default notification sound",
                        Toast.LENGTH_SHORT);

            }
            else
        {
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

    public void shareSong(int position)
    {
        android.os.StrictMode.VmPolicy.Builder builder = new
                android.os.StrictMode.VmPolicy.Builder();
        android.os.StrictMode.setVmPolicy(builder.build());




        Uri uri = Uri.fromFile(new java.io.File(songs.get(position).path));
        Intent share = new Intent(Intent.ACTION_SEND);
        // The chooser offers the file to any app that accepts audio of any subtype.
        share.setType("audio/*");
        share.putExtra(android.content.Intent.EXTRA_STREAM,uri);
        startActivity(Intent.createChooser(share, "Share Sound File"));
    }


    /**
     * Started without a request code, so the editor's result never reaches onActivityResult; only
     * the recording launch uses code 1.
     */
    public final void openEditor(int position) {
        Intent intent = new Intent(getApplicationContext(),Edit.class);
        intent.putExtra("FILE_PATH",songs.get(position).path);
        startActivity(intent);
    }


    @Override
    public void onActivityResult(int request_code, int result_code, Intent intent)
    {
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
