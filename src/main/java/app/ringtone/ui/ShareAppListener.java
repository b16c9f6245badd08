/*
 * On click, starts a plain-text ACTION_SEND intent whose text carries a Play Store link built from
 * the activity's own package name, and lets the user pick which app sends it.
 */
package app.ringtone.ui;

import android.content.Intent;
import android.view.View;

import com.daltavia.audioeditor.First;

public class ShareAppListener implements View.OnClickListener {
    public final First activity;

    public ShareAppListener(First first) {
        activity = first;
    }

    @Override
    public void onClick(View v) {
        Intent send = new Intent();
		send.setAction(Intent.ACTION_SEND);
		String shareBody = "Hi friends I'm using this app : https://play.google.com/store/apps/details?id="+activity.getPackageName();
		send.putExtra(Intent.EXTRA_TEXT, shareBody);
		send.setType("text/plain");
		
		activity.startActivity(send);
	}
}
