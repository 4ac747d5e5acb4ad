/*
 * Holds the app theme as shared static state: a 13-entry color palette, the resource ids of the
 * activity themes, and the accent style. loadTheme reads the theme mode and the accent index from
 * the "PP" preferences. It then fills the palette through applyLightTheme or applyDarkTheme.
 * applyTheme later uses that state to set an activity's theme, accent overlay, window background
 * and system bar colors. loadTheme must therefore run before applyTheme and before views read
 * colors.
 */
package in.jalnerex.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.norsanor.player.free.download.R;

public class ThemeColors {
	public static int actionBarThemeRes;
	public static int noActionBarThemeRes;
	public static int backgroundDrawableRes;
	// Shown in the widget preview when loading the wallpaper runs out of memory: a neutral grey on
	// which both widget themes stay readable.
	public static int wallpaperPlaceholder = android.R.color.darker_gray;

	/**
	 * themeMode holds one of the three MODE values, and those values are plain mutable ints.
	 */
	public static int themeMode=0, MODE_LIGHT=0, MODE_DARK=1, MODE_AMOLED=2;
	// Index 2: window background, 3: accent, 4: accent dark, 9: status bar, 10: navigation bar
	public static int colors[] = new int[13];
	public static boolean lightStatusBar = false;

	/**
	 * Stays -1 until loadTheme sets it.
	 */
	private static int accentStyleRes = -1;
	public static int[] accentIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	/**
	 * Maps an accent index to its style resource. An index outside 0 to 9 gives -1.
	 */
	private static int accentStyleForIndex(int index) {
		switch (index) {
			case 0: return R.style.themer_style_accent_default;
			case 1: return R.style.themer_style_accent_red1;
			case 2: return R.style.themer_style_accent_pink1;
			case 3: return R.style.themer_style_accent_purple1;
			case 4: return R.style.themer_style_accent_blue1;
			case 5: return R.style.themer_style_accent_cyan1;
			case 6: return R.style.themer_style_accent_teal1;
			case 7: return R.style.themer_style_accent_amber1;
			case 8: return R.style.themer_style_accent_orange1;
			case 9: return R.style.themer_style_accent_deep_orange;
		}
		return -1;
	}
	/**
	 * Returns null when the theme does not define the attribute.
	 */
	public static Drawable getThemeDrawable(Context c, int attr) {
		TypedArray a = c.obtainStyledAttributes(new int[]{attr});
		Drawable d = a.getDrawable(0);
		a.recycle();
		return d;
	}
	private static void applyThemeStyle(Activity aInstance, int themeRes) {
		applyStyle(aInstance.getTheme(), themeRes);
	}
	public static void applyTheme(Activity aInstance, boolean isActionBar) {
		if (isActionBar) aInstance.setTheme(actionBarThemeRes);
		else aInstance.setTheme(noActionBarThemeRes);
		// The accent style is applied after setTheme with force set to true, so its accent
		// attributes override those of the base theme.
		applyThemeStyle(aInstance, accentStyleRes);
		aInstance.getWindow().setBackgroundDrawable(new ColorDrawable(colors[2]));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			aInstance.getWindow().setStatusBarColor(colors[9]);
			aInstance.getWindow().setNavigationBarColor(colors[10]);
		}

		// The light status bar flag is ORed into the existing flags so other system UI flags are
		// kept.
		if (useLightStatusBar(aInstance))
			aInstance.getWindow().getDecorView().setSystemUiVisibility(aInstance.getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
	private static void applyStyle(Resources.Theme theme, int themeRes) {
		theme.applyStyle(themeRes, true);
	}
	/**
	 * True only on API 23 or later, in light mode, and when the kb_lstusbr preference is set. That
	 * preference defaults to true.
	 */
	public static boolean useLightStatusBar(Context cntxt) {
		return (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && themeMode == MODE_LIGHT && cntxt.getSharedPreferences("PP", Context.MODE_PRIVATE).getBoolean("kb_lstusbr", true));
	}

	public static void loadTheme(Context context) {
		// The mode is stored as a string, so a non-numeric value throws NumberFormatException
		// here.
		themeMode = Integer.parseInt(context.getSharedPreferences("PP", Context.MODE_PRIVATE).getString("THMR_BT", "0"));
		accentStyleRes = loadAccentStyle(context);
		// This green is the fallback accent when the accent style does not define colorAccent.
		colors[3]=0xFF00C853;
		applyStyle(context.getTheme(), accentStyleRes);
		if (themeMode == MODE_LIGHT) applyLightTheme(context);
		else if (themeMode == MODE_DARK) applyDarkTheme(context);
		else if (themeMode == MODE_AMOLED) {
			applyDarkTheme(context);
			// AMOLED uses the dark palette and then replaces the window background with pure
			// black.
			colors[2] = 0xFF000000;
		}
	}
	public static void applyDarkTheme(Context context) {
		actionBarThemeRes = R.style.AppTheme_ActionBar_Dark;
		noActionBarThemeRes = R.style.AppTheme_NoActionBar_Dark;
		colors[0] = 0xFF212121;
		colors[1] = 0xFF000000;
		colors[5] = 0xFFFFFFFF;
		colors[6] =  0xB2FFFFFF;
		colors[12] = 0x60000000;
		colors[7] =  0x64FFFFFF;
		colors[8] =  0x1EFFFFFF;
		colors[2] =  0xFF303030;
		colors[9] = colors[1];
		colors[10] = 0xFF000000;
		colors[11] = 0xFF919191;
		TypedArray array = context.obtainStyledAttributes(accentStyleRes, new int[]{R.attr.colorAccent, R.attr.colorAccentDark}); {
			colors[3] = array.getColor(0, colors[3]);
			// In dark mode the dark accent equals the accent, and colorAccentDark is not read.
			colors[4] = colors[3];
		}
		array.recycle();
		backgroundDrawableRes = R.drawable.album_art_default_2_dark;
	}
	public static void applyLightTheme(Context context) {
		actionBarThemeRes = R.style.AppTheme_ActionBar_Light;
		noActionBarThemeRes = R.style.AppTheme_NoActionBar_Light;
		colors[0] = 0xFFF0F0F0;
		colors[1] = 0xFFE0E0E0;
		colors[5] = 0xDE000000;
		colors[6] = 0x89000000;
		colors[12] = 0x60FFFFFF;
		colors[7] = 0x60000000;
		colors[8] = 0x1E000000;
		colors[2] = 0xFFFAFAFA;
		// In light mode the status bar is light grey when the light status bar applies, and dark
		// grey otherwise.
		if (useLightStatusBar(context)) {
			colors[9] = 0xFFE0E0E0;
			lightStatusBar = true;
		} else colors[9] = 0xFF757575;
		colors[10] = 0xFF000000;
		colors[11] = 0xFF8E8E8E;
		TypedArray a = context.obtainStyledAttributes(accentStyleRes, new int[]{R.attr.colorAccent, R.attr.colorAccentDark}); {
			colors[3] = a.getColor(0, colors[3]);
			colors[4] = a.getColor(1, colors[3]);
		}
		a.recycle();
		backgroundDrawableRes = R.drawable.album_art_default_2_light;
	}
	/**
	 * Returns one accent color per entry of accentIndices, in the same order, falling back to
	 * R.color.accent. The local array shadows the static palette.
	 */
	public static int[] getAccentColors(Context context) {
		int[] colors = new int[accentIndices.length];
		int[] attrs = new int[] {R.attr.colorAccent};
		for (int i = 0; i < accentIndices.length; i++) {
			TypedArray array = context.obtainStyledAttributes(accentStyleForIndex(accentIndices[i]), attrs);
			colors[i] = array.getColor(0, context.getResources().getColor(R.color.accent));
			array.recycle();
		}
		return colors;
	}

	private static int loadAccentStyle(Context context) {
		// A missing preference gives index 0, the default accent style.
		int accentIndex = context.getSharedPreferences("PP", Context.MODE_PRIVATE).getInt("k_si_acc", 0);
		return accentStyleForIndex(accentIndex);
	}
}
