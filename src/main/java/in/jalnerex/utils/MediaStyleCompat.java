package in.jalnerex.utils;

/**
 * The media-compat MediaStyle (session token, compact-view actions) that NotificationBuilder
 * takes as its style.
 */
public class MediaStyleCompat extends android.support.v4.media.app.NotificationCompat.MediaStyle {
}
