/*
 * Builds the settings dialog for the home-screen widget: a preview of the light or dark widget
 * layout over the current wallpaper, a theme choice and a background transparency bar. Each change
 * is written straight to the "PP" preferences, and the preview is rebuilt from those preferences.
 * MusicService is asked to refresh the real widgets after a radio click, at the end of a drag and
 * on dismiss.
 */
package com.norsanor.player.free.download;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import in.jalnerex.theme.ThemeColors;

import com.afollestad.materialdialogs.MaterialDialog;

public class WidgetSettingsDialog extends MaterialDialog.Builder implements View.OnClickListener {
	SharedPreferences prefs;
	LayoutInflater inflater;
	FrameLayout widgetContainer;
	ImageView wallpaperView;
	RadioButton lightRadio, darkRadio;
	TextView transparencyText;
	SeekBar transparencySeekBar;

	public WidgetSettingsDialog(Context p) {
		super(p);
		prefs=p.getSharedPreferences("PP",Context.MODE_PRIVATE);
		title(R.string.homescrenn_widget_settings);
		inflater= LayoutInflater.from(p);
		View v=inflater.inflate(R.layout.dialog_widget_pref,null);
		customView(v,true);

		widgetContainer=v.findViewById(R.id.fl_widgetContainer);
		wallpaperView=v.findViewById(R.id.iv_wallpaper);
		lightRadio= v.findViewById(R.id.rb_widgetLight);
		darkRadio= v.findViewById(R.id.rb_widgetDark);
		transparencyText=v.findViewById(R.id.tv_widgetTransparencyPercentage);
		transparencySeekBar=v.findViewById(R.id.sb_widgetTransparency);
		
		setupListeners();

		WallpaperManager wm= WallpaperManager.getInstance(p);
		try {
			// Loading the wallpaper can run out of memory, and then a placeholder image is shown
			// instead.
			final Drawable d=wm.getDrawable();
			wallpaperView.setImageDrawable(d);
		} catch (OutOfMemoryError e) {
			System.gc();
			wallpaperView.setImageResource(ThemeColors.wallpaperPlaceholder);
		}

		// The stored value counts down from 100 in steps of 5 per bar position, so a stored 60
		// gives progress (100-60)/5 = 8.
		transparencySeekBar.setProgress((100 - prefs.getInt("I_WIDTRS",100)) / 5);
		lightRadio.setChecked(prefs.getBoolean("THMR_WT",true));
		darkRadio.setChecked(!lightRadio.isChecked());
		refreshWidgetPreview();

		dismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					try {MusicService.instance.updateWidgets();}catch(Exception e){e.printStackTrace();}
					System.gc();
				}
			});
	}

	private void refreshWidgetPreview() {
		boolean themeSelectionMode=prefs.getBoolean("THMR_WT",true);
		widgetContainer.removeAllViews();
		// Old views are removed first so the container holds one preview; the layout follows the
		// stored theme flag, so preferences must be written before this runs.
		widgetContainer.addView(inflater.inflate((themeSelectionMode) ? R.layout.widget_4x1: R.layout.widget_4x1_dark, widgetContainer, false));
		ImageView iv=widgetContainer.findViewById(R.id.v_backgroundHack);
		int transparency=prefs.getInt("I_WIDTRS",100);
		transparencyText.setText((100 - transparency) + "%");

		// The stored value acts as opacity for the background view: 60 gives alpha 0.6*255 = 153,
		// while the label reads 40%.
		iv.setAlpha((int) ((transparency / 100d) * 255));
	}

	private void setupListeners() {
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					// Inverse of the constructor's mapping: with a max of 20, progress 8 gives
					// (20-8)*(100/20) = 60.
					int trPcent = (seekBar.getMax() - progress) * (100 / seekBar.getMax());
					prefs.edit().putInt("I_WIDTRS", trPcent).apply();
					refreshWidgetPreview();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The widgets are refreshed once, when the drag ends, not on every step.
					try {MusicService.instance.updateWidgets();}catch(Exception e){e.printStackTrace();}
				}
			});

		darkRadio.setOnClickListener(this);
		lightRadio.setOnClickListener(this);
	}

	@Override
	public void onClick(View p1) {
		// The light radio's state sets the theme flag, whichever radio was clicked.
		prefs.edit().putBoolean("THMR_WT",lightRadio.isChecked()).apply();
		refreshWidgetPreview();
		try {MusicService.instance.updateWidgets();}catch(Exception e){e.printStackTrace();}
	}
}
