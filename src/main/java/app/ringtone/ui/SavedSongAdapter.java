/*
 * Feeds the Saved activity's RecyclerView from a list of Song records, binding title, artist, a
 * duration converted from milliseconds and asynchronously loaded album art into each row. A tap on
 * a row opens the song for editing and a tap on the overflow icon opens its popup menu, both
 * through the activity with the row's current position. getSectionTitle labels a row by the first
 * character of its title, with "-" as the fallback.
 */
package app.ringtone.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ringtone.ui.data.MediaUtils;
import app.ringtone.ui.data.Song;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.daltavia.audioeditor.R;
import com.daltavia.audioeditor.Saved;

import java.util.ArrayList;

public class SavedSongAdapter extends RecyclerView.Adapter implements SectionIndexer {


    public ArrayList<Song> songs;
    public Saved activity;


    public SavedSongAdapter(Saved activity, ArrayList<Song> songs) {
        this.activity = activity;
        this.songs = songs;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same item_songs layout into this one holder type.
        return new SavedSongViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_songs, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder creates only SavedSongViewHolder. Duration
        // text is in milliseconds and formatDuration takes seconds; non-numeric text throws.
        SavedSongViewHolder holder = (SavedSongViewHolder) viewHolder;

        // Integer division truncates: a duration of "185999" gives 185 seconds, and "999" gives 0.
        holder.songDuration.setText(MediaUtils.formatDuration(activity.getApplicationContext(),
                Integer.parseInt(songs.get(position).duration) / 1000));
        holder.songName.setText(songs.get(position).title);
        holder.artistName.setText(songs.get(position).artist);

        // Art is cached in memory and on disk, and default_art shows while loading and on failure;
        // albumId must parse as a long or binding throws NumberFormatException.
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.cacheInMemory(true);
        options.showImageOnFail(R.drawable.default_art);
        options.showImageOnLoading(R.drawable.default_art);
        options.cacheOnDisk(true);
        ImageLoader.getInstance()
                .displayImage(MediaUtils.getAlbumArtUri(Long.parseLong(songs.get(position).albumId)).toString(), holder.albumArt, options.build());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return (songs == null) ? 0 : songs.size();
    }




    /**
     * Inner rather than static, so click handling can reach the adapter's activity field.
     */
    public class SavedSongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView songName;
        public TextView artistName;
        public ImageView albumArt;
        public TextView songDuration;
        public ImageView overflow;


        public SavedSongViewHolder(View itemView) {
            super(itemView);
            this.albumArt = itemView.findViewById(R.id.album_art_image_view);
            this.songName = itemView.findViewById(R.id.song_name);
            this.artistName = itemView.findViewById(R.id.artist_name);
            this.songDuration = itemView.findViewById(R.id.song_duration);
            this.overflow = itemView.findViewById(R.id.overflow);


            overflow.setOnClickListener(this);
            // The holder handles both the overflow icon and the whole row, and onClick tells them
            // apart by view id.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.overflow) {
                // The position is read at click time, so it follows the item after list changes;
                // RecyclerView returns NO_POSITION (-1) while the item is removed or an update is
                // pending.
                activity.showPopupMenu(v, getAdapterPosition());
            } else {
                activity.editSong(getAdapterPosition());
            }


        }

    }

    @Override
    public String getSectionTitle(int position) {
        try{
            // A null or empty title, or a position outside the list, throws and is caught, so the
            // label falls back to "-"; "Ringtone" gives "R", "" gives "-".
            return String.valueOf(songs.get(position).title.charAt(0));
        }catch(Exception e){
            e.printStackTrace();
        }
        return "-";

    }

}
