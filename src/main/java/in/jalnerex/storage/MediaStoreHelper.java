/*
 * Finds or creates the MediaStore files-table entry for a filesystem path and returns its content
 * URI. On API 19, FileUtils deletes or writes through this URI with the ContentResolver.
 */
package in.jalnerex.storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class MediaStoreHelper {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Uri getMediaUriForPath(String path, Context context) {
        ContentResolver resolver = context.getContentResolver();
        // First see if there's already an entry.
        Cursor c = resolver.query(MediaStore.Files.getContentUri("external"),
                new String[] { MediaStore.Audio.AudioColumns._ID },
                MediaStore.Audio.AudioColumns.DATA + " = ?",
                new String[]{ path },
                MediaStore.Audio.AudioColumns.DATE_ADDED + " desc");
        // On an empty result, moveToFirst leaves the cursor after the last row. That is how a
        // missing entry is detected. Because rows are sorted newest first, a path with several
        // entries resolves to the most recently added one.
        c.moveToFirst();

        if (c.isAfterLast()) {
            c.close();
            // add it to the media store
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.AudioColumns.DATA, path);
            // The new row carries only the path.
            return resolver.insert(MediaStore.Files.getContentUri("external"), values);
        } else {
            int mediaStoreId = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
            Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(Integer.toString(mediaStoreId)).build();
            c.close();
            return uri;
        }
    }
}
