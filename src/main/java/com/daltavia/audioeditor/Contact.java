/*
 * Reads all contacts once into two parallel lists, one of ids and one of names, and shows the
 * names. A tap writes the passed sound URI into that contact's CUSTOM_RINGTONE, shows a toast and
 * finishes.
 */
package com.daltavia.audioeditor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ringtone.ui.data.RingtoneConstants;

import java.util.ArrayList;

/**
 * Lists the contacts by name; picking one sets its ringtone to the EXTRA_URI sound and closes.
 */
public class Contact extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and captured by the click handler below.
        String uri = getIntent().getStringExtra(RingtoneConstants.EXTRA_URI);
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<String> names = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, ContactsContract.Contacts.DISPLAY_NAME);
        // A null cursor simply leaves both lists empty, so an empty list is shown.
        while (cursor != null && cursor.moveToNext()) {
            // ids and names grow together, so one index, the adapter position, addresses both.
            ids.add(cursor.getLong(0));
            names.add(cursor.getString(1));
        }
        if (cursor != null) {
            cursor.close();
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri);
            // Updates only the contact whose id sits at the tapped position.
            getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    ids.get(position)), values, null, null);
            Toast.makeText(this, "Ringtone assigned to " + names.get(position), Toast.LENGTH_SHORT).show();
            finish();
        });
        setContentView(list);
    }
}
