/*
 * Launcher screen: two buttons start the song list and the saved sounds, a third shares the app,
 * and Back asks before leaving.
 */
package com.daltavia.audioeditor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ringtone.ui.CancelDialogListener;
import app.ringtone.ui.ConfirmActionListener;
import app.ringtone.ui.ShareAppListener;

/**
 * The launcher: opens the song list or the saved sounds, shares the app, and asks before Back
 * leaves.
 */
public class First extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        findViewById(R.id.songs_button).setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
        findViewById(R.id.saved_button).setOnClickListener(v -> startActivity(new Intent(this, Saved.class)));
        findViewById(R.id.share_button).setOnClickListener(new ShareAppListener(this));
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly; the Yes listener decides that, and FirstTest
        // expects Yes to finish the activity and No to keep it open.
        new AlertDialog.Builder(this).setMessage("Do you want to exit?")
                .setPositiveButton("Yes", new ConfirmActionListener(this))
                .setNegativeButton("No", new CancelDialogListener(this)).show();
    }
}
