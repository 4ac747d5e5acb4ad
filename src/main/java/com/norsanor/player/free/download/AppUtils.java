/*
 * Shared helpers. loadCoverBitmap tries three art sources in order (the embedded tag art, then a
 * folder image when the option is on, then a drawable) and finally scales the result. normalizeTag
 * cleans tag text for searches. startServiceCompat starts a service with a foreground fallback on
 * newer platforms. The cover URI scheme constants are only declared here.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;

public class AppUtils {
	/** Cover URI schemes read by CoverRequestHandler: by song path (query p) and by album key (query a); query fa is the fallback drawable. */
	public static final String COVER_SCHEME_BY_PATH = "coverbypath", COVER_SCHEME_BY_ID = "coverbyid";
	/** Folder images looked for (in this order, any letter case) when k_b_fldjpg is on. */
	static final String[] FOLDER_IMAGES = {"folder.jpg", "folder.jpeg", "folder.png", "cover.jpg", "cover.jpeg", "cover.png"};

	/**
	 * The art embedded in the audio file at path; else, when Toaster.artSourceOption (k_b_fldjpg)
	 * is on, an image such as folder.jpg beside the file; else the drawable fallbackRes. Scaled to
	 * width x height when both are above 0. Null when there is none of them.
	 */
	public static Bitmap loadCoverBitmap(Context context, String path, int width, int height, int fallbackRes) {
		Bitmap bitmap = null;
		try {
			// Any failure while reading the tag, such as an unsupported format or a missing file,
			// is swallowed, and the code moves on to the folder image.
			Tag tag = AudioFileIO.read(new File(path)).getTag();
			Artwork art = tag == null ? null : tag.getFirstArtwork();
			if (art != null) {
				byte[] data = art.getBinaryData();
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (Throwable e) {
			// not an audio file with a readable tag
		}
		if (bitmap == null && Toaster.artSourceOption) {
			// listFiles returns null for an unreadable folder. The loop condition below checks for
			// that, so no folder image is tried in that case.
			File[] files = new File(path).getAbsoluteFile().getParentFile().listFiles();
			// The outer loop walks the names in priority order, so folder.jpg wins over cover.png
			// whatever order the files are listed in. A file that fails to decode leaves bitmap
			// null, and the next name is tried.
			for (int i = 0; bitmap == null && files != null && i < FOLDER_IMAGES.length; i++) {
				for (File file : files) {
					if (file.getName().equalsIgnoreCase(FOLDER_IMAGES[i])) {
						bitmap = BitmapFactory.decodeFile(file.getPath());
						break;
					}
				}
			}
		}
		if (bitmap == null && fallbackRes != 0)
			bitmap = BitmapFactory.decodeResource(context.getResources(), fallbackRes);
		// Scaled to exactly width by height, without keeping the aspect ratio. Zero for either
		// size, as IVActivity passes, returns the bitmap at its decoded size.
		if (bitmap != null && width > 0 && height > 0)
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		return bitmap;
	}

	/** Tag text for a web search: bracketed parts such as "(feat. X)" or "<unknown>" and punctuation dropped. */
	public static String normalizeTag(String tag) {
		if (tag == null) return "";
		// First every bracketed run is replaced by a space, then runs of anything but letters,
		// digits and apostrophes; for example "Song (feat. X) [Remix]!" becomes "Song". A null tag
		// yields "".
		return tag.replaceAll("[(\\[{<][^)\\]}>]*[)\\]}>]", " ").replaceAll("[^\\p{L}\\p{N}']+", " ").trim();
	}

	/**
	 * Starts the service. From API 26 a background app may not do that, so startForegroundService
	 * is used then.
	 */
	public static void startServiceCompat(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				// The plain start is tried first. On API 26+ a start from the background throws
				// IllegalStateException, and the foreground variant is used; under platform rules
				// the service then has to call startForeground soon.
				context.startService(intent);
			} catch (IllegalStateException e) {
				context.startForegroundService(intent);
			}
		} else context.startService(intent);
	}
}
