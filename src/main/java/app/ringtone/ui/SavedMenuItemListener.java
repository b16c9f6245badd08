/*
 * Routes clicks in a song's popup menu on the Saved activity to actions on the song at the
 * position fixed when this listener was built.
 */
package app.ringtone.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.ringtone.ui.data.MediaUtils;

import com.daltavia.audioeditor.R;
import com.daltavia.audioeditor.Saved;

public class SavedMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final Saved activity;
    public final int position;

    public SavedMenuItemListener(Saved saved, int i) {
        activity = saved;
        position = i;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.popup_song_share:
                activity.shareSong(position);
                break;
            case R.id.popup_song_set_default_notification:
            // Notification and ringtone items share one call, so setDefaultAt gets only the
            // position, not which of the two was picked.
            case R.id.popup_song_set_default_ringtone:
                Saved.setDefaultAt(activity, position);
                break;
            case R.id.popup_song_assign_to_contact:
                // If the permission check fails, the contact item does nothing here.
                if (MediaUtils.checkPermissions(activity)) {
                    Saved.openContactAt(activity, position);
                }
                break;
            case R.id.popup_song_edit:
                Saved.editSongAt(activity, position);
                break;
        }

        // False is returned for every item, including ids that match no case and fall through the
        // switch untouched.
        return false;
    }
}
