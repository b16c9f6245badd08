package stubs;

import android.content.ContentValues;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the phone's own part, which Robolectric lacks: external storage mounted, the
 * media store and contacts stand-in registered, and audio files entered in the media store as the
 * phone's media scanner would.
 */
public class Phone {

    /**
     * Boots the phone and copies each WAV file of wavFolder (when given) to its Music folder.
     */
    public static PhoneProvider boot(File wavFolder) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhoneProvider provider = PhoneProvider.register();
        if (wavFolder != null) {
            File[] wavs = wavFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".wav"));
            Arrays.sort(wavs);
            File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            music.mkdirs();
            for (File wav : wavs) {
                File copy = new File(music, wav.getName());
                Files.copy(wav.toPath(), copy.toPath());
                scan(copy);
            }
        }
        return provider;
    }

    /**
     * Enters a file in the external audio table with its title, duration and MIME type; as on the
     * phone, a file under a ringtones, notifications or alarms folder gets that flag, any other
     * the music flag.
     */
    public static Uri scan(File file) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getPath());
        String name = file.getName();
        String path = file.getPath().toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        // The title is always the file name without its extension, and no artist or album is
        // entered, where the media scanner reads the file's tags.
        values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.Audio.Media.DURATION, extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav");
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, path.contains("/ringtones/"));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, path.contains("/notifications/"));
        values.put(MediaStore.Audio.Media.IS_ALARM, path.contains("/alarms/"));
        values.put(MediaStore.Audio.Media.IS_MUSIC, !path.matches(".*/(ringtones|notifications|alarms)/.*"));
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
