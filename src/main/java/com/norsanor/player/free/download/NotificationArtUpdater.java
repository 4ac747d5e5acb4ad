/*
 * Receives a loaded cover bitmap as a Picasso target and restyles the playback notification with
 * it, but only while the song is still the one at MusicService.currentPath and cancelledFlag is
 * unset; both checks run again inside each asynchronous palette callback. Style two hands the art
 * and an accent color to the NotificationBuilder and reposts its build; the other styles recolor
 * the notification's RemoteViews through updateNotificationViews, with palettes from PaletteTask
 * when a background is used. Every path that gets past those checks first stores a copy of the art
 * and its palettes in the static ArtCache, which holds one song at a time.
 */
package com.norsanor.player.free.download;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.RemoteViews;

import in.jalnerex.utils.NotificationBuilder;
import in.jalnerex.utils.PaletteTask;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class NotificationArtUpdater implements Target
{
	final Song song;
	/**
	 * A one-element array, so the same mutable flag is shared by reference with PaletteTask and
	 * the anonymous callbacks while the field itself stays final.
	 */
	final boolean[] cancelledFlag = new boolean[1];
	final boolean isStyleTwo, useBackground, showAdvanced, isStyleOne, showFavorite;
	final NotificationBuilder builder;
	final Context context;
	final Notification notification;
	final int notificationId;
	
	public NotificationArtUpdater(Context c, Notification n, NotificationBuilder builder, int notificationId, Song song)
	{
		this.notification = n;
		this.context = c;
		this.notificationId = notificationId;
		this.builder = builder;
		this.song = song;
		// Preferences are read once here, so a later style change only affects updaters created
		// afterwards. showAdvanced is forced off for style one, showFavorite is on whenever
		// showAdvanced is, and useBackground is forced on for style one.
		SharedPreferences prefs = c.getSharedPreferences("PP", Context.MODE_PRIVATE);
		int style = prefs.getInt("k_i_nstl", 1);
		isStyleTwo = style == 2;
		isStyleOne = style == 1;
		showAdvanced = !isStyleOne && prefs.getBoolean("k_b_mn_adv", true);
		showFavorite = showAdvanced || prefs.getBoolean("k_b_mn_sfav", false);
		useBackground = isStyleOne || prefs.getInt("k_i_mn_bg", 1) == 4;
	}
	
	@Override
	public void onPrepareLoad(Drawable d)
	{
	}
	
	@Override
	public void onBitmapFailed(Drawable d)
	{
	}
	
	@Override
	public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
	{
		try
		{
			// A null song or path, a song change while loading, or cancellation all drop the
			// bitmap without touching the notification.
			if(song != null && song.path != null && song.path.equals(MusicService.currentPath) && ! cancelledFlag[0])
			{
				if(isStyleTwo)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						// Palette generation finishes asynchronously, so the current-path and
						// cancel checks are repeated when it does.
						Palette.from(bitmap).generate(new Palette.PaletteAsyncListener()
							{
								@Override
								public void onGenerated(Palette primaryPalette)
								{
									if(song.path.equals(MusicService.currentPath) && ! cancelledFlag[0])
									{
										ArtCache.store(song, bitmap, primaryPalette, null);
										updateSongArt(primaryPalette, bitmap, builder);
										NotificationManagerCompat.from(context).notify(notificationId, builder.build());
									}
								}
							});
					}
					else
					{
						// Before Android N no palette is made, so updateSongArt sets only the
						// large icon and leaves the accent color alone.
						ArtCache.store(song, bitmap, null, null);
						updateSongArt(null, bitmap, builder);
						NotificationManagerCompat.from(context).notify(notificationId, builder.build());
					}
				}
				else
				{
					if(useBackground)
					{
						// PaletteTask receives the same cancelledFlag array and the bitmap; the
						// two palettes it returns go to the cache and decide the view colors.
						new PaletteTask(song, cancelledFlag, new PaletteTask.PaletteCallback()
							{
								@Override
								public void onPalettesReady(Palette primaryPalette, Palette secondaryPalette)
								{
									if(song.path.equals(MusicService.currentPath) && ! cancelledFlag[0])
									{
										ArtCache.store(song, bitmap, primaryPalette, secondaryPalette);
										try
										{
											updateNotificationViews(context, notification.contentView, 
													Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? notification.bigContentView : null, 
													notification, notificationId, bitmap, primaryPalette, secondaryPalette, showAdvanced, isStyleOne, showFavorite);
										}
										catch (Throwable e)
										{
											e.printStackTrace();
										}
									}
								}
							}).execute(bitmap);
					}
					else
					{
						// Without a background no palettes are computed, so
						// updateNotificationViews only replaces the thumbnails and reposts the
						// notification.
						ArtCache.store(song, bitmap, null, null);
						updateNotificationViews(context, notification.contentView, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? notification.bigContentView : null, 
								notification, notificationId, bitmap, null, null, showAdvanced, isStyleOne, showFavorite);
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Process-wide single-entry cache keyed by Song.equals; store replaces whatever was held
	 * before, and the getters return null for any other song or for null.
	 */
	static class ArtCache
	{
		private static Song currentSong;
		private static Bitmap cachedArt;
		private static Palette cachedPrimaryPalette;
		private static Palette cachedSecondaryPalette;
		public static Bitmap getCachedArt(Song song)
		{
			// Hands out a fresh copy so callers may recycle or modify it without affecting the
			// cached bitmap.
			return isCachedFor(song) && cachedArt != null ? cachedArt.copy(cachedArt.getConfig(), cachedArt.isMutable()) : null;
		}
		
		public static void clear()
		{
			if(cachedArt != null)
			{
				// Recycles only the cache's own copy; bitmaps earlier returned by getCachedArt are
				// separate copies.
				cachedArt.recycle();
			}
			currentSong = null;
			cachedArt = null;
			cachedPrimaryPalette = null;
			cachedSecondaryPalette = null;
		}
		
		public static void store(Song song, Bitmap art, Palette primaryPalette, Palette secondaryPalette)
		{
			currentSong = song;
			// Keeps its own copy, so the cached bitmap is independent of the one passed in and of
			// what the caller later does with it.
			cachedArt = art != null ? art.copy(art.getConfig(), art.isMutable()) : null;
			cachedPrimaryPalette = primaryPalette;
			cachedSecondaryPalette = secondaryPalette;
		}

		public static Palette getPrimaryPalette(Song song)
		{
			return isCachedFor(song) ? cachedPrimaryPalette : null;
		}

		public static Palette getSecondaryPalette(Song song)
		{
			return isCachedFor(song) ? cachedSecondaryPalette : null;
		}
		
		public static boolean isCachedFor(Song song)
		{
			return song != null && song.equals(currentSong);
		}
	}
	
	/**
	 * Applies cover art and palette-derived colors to the small view and, from Jelly Bean on, the
	 * big view, then reposts the notification. A small view with any other layout, or none, stops
	 * the method before anything is changed.
	 */
	public static void updateNotificationViews(Context context,
			RemoteViews smallView, RemoteViews bigView, Notification notification, int notificationId,
			Bitmap art, Palette primaryPalette, Palette secondaryPalette,
			boolean enableAdvanced, boolean isMonotheme, boolean showFavorite)
	{
		int color1, color2, color3, color4;
		if(smallView == null || smallView.getLayoutId() != R.layout.layout_notification_small && smallView.getLayoutId() != R.layout.layout_mo_notification_small)
		{
			return;
		}
		Palette.Swatch mainSwatch = primaryPalette == null ? null : primaryPalette.getDominantSwatch();
		
		Palette.Swatch swatch1=null,swatch2=null;
		
		// The dominant swatch is made fully opaque by OR-ing in 0xFF000000; without one, the fixed
		// opaque 0xFF212121 is used.
		int bgColor = mainSwatch != null ? primaryPalette.getDominantSwatch().getRgb() | 0xFF000000 : 0xFF212121;
		
		if(primaryPalette != null && secondaryPalette != null && mainSwatch != null)
		{
			swatch1 = secondaryPalette.getVibrantSwatch();
			swatch2 = secondaryPalette.getMutedSwatch();
			
			// swatch1 needs ColorUtils.calculateContrast against the background of at least 3.5 and swatch2 at least 3.
			// Otherwise an alternative is picked by whether the background is light.
			if((swatch1 == null || ColorUtils.calculateContrast(swatch1.getRgb(), bgColor) < 3.5))
			{
				swatch1 = Toaster.isLightColor(bgColor) ? secondaryPalette.getLightVibrantSwatch() : secondaryPalette.getDarkVibrantSwatch();
			}
			if((swatch2 == null || ColorUtils.calculateContrast(swatch2.getRgb(), bgColor) < 3))
			{
				swatch2 = Toaster.isLightColor(bgColor) ? secondaryPalette.getLightMutedSwatch() : secondaryPalette.getDarkMutedSwatch();
			}
		}
		
		smallView.setImageViewBitmap(R.id.iv_thumbnail, art);

		if(mainSwatch != null)
		{
			// Unless a contrast-checked secondary swatch exists, the dominant swatch's own body
			// and title text colors are used; only firstColor is made opaque here.
			int firstColor = (swatch1 != null ? swatch1.getRgb() : mainSwatch.getBodyTextColor()) | 0xFF000000;
			int secondColor = (swatch2 != null ? swatch2.getRgb() : mainSwatch.getTitleTextColor());
			
			double contr1 = ColorUtils.calculateContrast(firstColor, bgColor);
			double contr2 = ColorUtils.calculateContrast(secondColor, bgColor);
			
			// contrasts are okay and their diff is good
			if(contr1 >= 3.5 && contr2 >= 3 && (contr2 - contr1) >= 2)
			{
				// Example: contr1 = 4 and contr2 = 7 pass both minimums and differ by 3, so the
				// pair is swapped, giving color1 = secondColor made opaque with contrast 7 and
				// color2 = firstColor with contrast 4.
				double v = contr1;
				contr1 = contr2;
				contr2 = v;
				color1 = secondColor | 0xFF000000;
				color2 = firstColor;
			}
			else
			{
				color1 = firstColor;
				color2 = secondColor;
			}
			// A contrast that meets its minimum becomes Integer.MAX_VALUE; one that misses it is
			// replaced below by the dominant swatch's text color and also set to
			// Integer.MAX_VALUE. In the example both become Integer.MAX_VALUE, the comparison
			// finds them equal, and color3 = secondColor for the title while color4 = firstColor
			// for the secondary texts.
			if(contr1 >= 3.5) contr1 = Integer.MAX_VALUE;
			if(contr2 >= 3) contr2 = Integer.MAX_VALUE;
			
			if(contr1 < 3.5)
			{
				color1 = mainSwatch.getBodyTextColor() | 0xFF000000;
				contr1 = Integer.MAX_VALUE;
			}
			if(contr2 < 3)
			{
				color2 = mainSwatch.getTitleTextColor();
				contr2 = Integer.MAX_VALUE;
			}
			// color3 is used for the title and buttons, color4 for the secondary texts
			if(contr1 < contr2)
			{
				// color3 always ends up opaque. color4 keeps whatever alpha secondColor or
				// mainSwatch.getTitleTextColor() carried.
				color3 = color2 | 0xFF000000;
				color4 = color1;
			}
			else
			{
				color3 = color1;
				color4 = color2;
			}
		}
		else
		{
			color3 = 0xFFFFFFFF;
			color4 = 0xB2FFFFFF;
		}
		
		// The big view is used only from Jelly Bean on; its thumbnail is set even without a
		// palette, while colors are applied only with a dominant swatch.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigView != null)
		{
			bigView.setImageViewBitmap(R.id.iv_thumbnail, art);
			if(mainSwatch != null)
			{
				bigView.setInt(R.id.vg_notification, "setBackgroundColor", bgColor);
				bigView.setInt(R.id.tv_title, "setTextColor", color3);
				bigView.setInt(R.id.tv_artist, "setTextColor", color4);
				bigView.setInt(R.id.tv_album, "setTextColor", color4);
				bigView.setInt(R.id.ib_prev, "setColorFilter", color3);
				bigView.setInt(R.id.ib_pause, "setColorFilter", color3);
				bigView.setInt(R.id.ib_next, "setColorFilter", color3);
				bigView.setInt(R.id.ib_close, "setColorFilter", color3);
				// Rewind, forward and favorite buttons are tinted only when the matching flags are
				// set.
				if(enableAdvanced)
				{
					bigView.setInt(R.id.ib_rewind, "setColorFilter", color3);
					bigView.setInt(R.id.ib_forward, "setColorFilter", color3);
				}
				if(showFavorite)
				{
					bigView.setInt(R.id.ib_fav, "setColorFilter", color3);
				}
				if(isMonotheme)
				{
					// In monotheme mode mo_tint_hack is made visible and tinted with the raw
					// dominant color, not the opaque bgColor.
					bigView.setViewVisibility(R.id.mo_tint_hack, View.VISIBLE);
					bigView.setInt(R.id.mo_tint_hack, "setColorFilter", mainSwatch.getRgb());
				}
			}
		}
		
		if(mainSwatch != null)
		{
			// The small view has only a ticker title, so color4 is not applied here.
			smallView.setInt(R.id.vg_notification, "setBackgroundColor", bgColor);
			smallView.setInt(R.id.tv_titleTicker, "setTextColor", color3);
			smallView.setInt(R.id.ib_prev, "setColorFilter", color3);
			smallView.setInt(R.id.ib_pause, "setColorFilter", color3);
			smallView.setInt(R.id.ib_next, "setColorFilter", color3);
			smallView.setInt(R.id.ib_close, "setColorFilter", color3);
			
			if(isMonotheme)
			{
				smallView.setViewVisibility(R.id.mo_tint_hack, View.VISIBLE);
				smallView.setInt(R.id.mo_tint_hack, "setColorFilter", mainSwatch.getRgb());
			}
		}
		
		// RemoteViews edits reach the shown notification only when it is posted again under the
		// same id.
		if(notification != null)
			NotificationManagerCompat.from(context).notify(notificationId, notification);
	}
	
	/**
	 * Only changes the builder; the callers in onBitmapLoaded then build and post the
	 * notification.
	 */
	public static void updateSongArt(Palette palette, Bitmap art, NotificationBuilder n)
	{
		// The large icon is always set. The accent color is set only when palette.getVibrantSwatch(), or failing
		// that palette.getDarkMutedSwatch(), yields a swatch.
		n.setLargeIcon(art);
		if(palette != null)
		{
			Palette.Swatch swatch = palette.getVibrantSwatch();
			if(swatch == null)
				swatch = palette.getDarkMutedSwatch();
			if(swatch != null)
				n.setColor(swatch.getRgb());
		}
	}
}
