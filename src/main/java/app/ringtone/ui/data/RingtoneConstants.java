/*
 * Shared strings: the type labels that getSongs assigns and Edit saves under, plus the intent
 * extra name that carries a sound URI.
 */
package app.ringtone.ui.data;

/**
 * The song types that the lists and popups compare with equalsIgnoreCase, and the extra that
 * hands a sound's URI to Contact.
 */
public class RingtoneConstants {
    public static final String TYPE_RINGTONE = "ringtone";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_ALARM = "alarm";
    public static final String TYPE_MUSIC = "music";
    public static final String EXTRA_URI = "EXTRA_URI";
}
