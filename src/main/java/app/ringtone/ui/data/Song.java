/*
 * Plain holder that MediaUtils.getSongs fills from one cursor row. Its fields are public, mutable
 * and unchecked, so a null column stays null here.
 */
package app.ringtone.ui.data;

/**
 * One media-store audio row as the lists show it. Every value is the column's text; duration is
 * in milliseconds.
 */
public class Song {
    public String id;
    public String title;
    public String artist;
    public String duration;
    public String album;
    public String path;
    public String albumId;
    /**
     * One of the RingtoneConstants TYPE values, chosen by getSongs from the row's flags.
     */
    public String type;

    public Song(String id, String title, String artist, String duration, String album, String path,
                String albumId, String type) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.album = album;
        this.path = path;
        this.albumId = albumId;
        this.type = type;
    }
}
