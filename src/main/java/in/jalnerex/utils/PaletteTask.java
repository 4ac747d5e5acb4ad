/*
 * Runs on AsyncTask: doInBackground takes the first bitmap passed to execute and builds both
 * palettes, and onPostExecute hands them over on the UI thread. The cancelledFlag array is shared
 * with the caller, who sets its first element to stop the task. The flag is checked before
 * building and again before delivery, because the caller may cancel while the palettes are being
 * built.
 */
package in.jalnerex.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;

import com.norsanor.player.free.download.Song;

/**
 * Builds two palettes of a song's art off the UI thread and hands them to the callback on the UI
 * thread. The primary palette keeps every colour, so its dominant swatch may be near black or
 * white, as a background taken from the art should; the secondary one uses Palette's default
 * filter and supplies the text colours. Nothing is built or delivered once cancelledFlag[0] is
 * set.
 */
public class PaletteTask extends AsyncTask<Bitmap, Void, Palette[]> {

	public interface PaletteCallback {
		void onPalettesReady(Palette primary, Palette secondary);
	}

	private final boolean[] cancelledFlag;
	private final PaletteCallback callback;

	/** song is the one the art belongs to; the callback checks that it is still playing. */
	public PaletteTask(Song song, boolean[] cancelledFlag, PaletteCallback callback) {
		this.cancelledFlag = cancelledFlag;
		this.callback = callback;
	}

	@Override
	protected Palette[] doInBackground(Bitmap... bitmaps) {
		// A null bitmap gives a null result, and then the callback is not called.
		if (cancelledFlag[0] || bitmaps[0] == null) return null;
		Palette primary = Palette.from(bitmaps[0]).clearFilters().generate();
		Palette secondary = Palette.from(bitmaps[0]).generate();
		return new Palette[]{primary, secondary};
	}

	@Override
	protected void onPostExecute(Palette[] palettes) {
		if (palettes != null && !cancelledFlag[0]) callback.onPalettesReady(palettes[0], palettes[1]);
	}
}
