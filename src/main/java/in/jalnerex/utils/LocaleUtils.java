/*
 * Picks the app's locale and applies it to Contexts. Locales are stored as JSON arrays of
 * language, country and variant. resolveLocale prefers a saved choice and otherwise falls back to
 * the system locale or English. wrapContext applies the result to a Context. getSupportedLocales
 * builds the language list with English first and the others ordered by how close they are to the
 * system locale.
 */
package in.jalnerex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.norsanor.player.free.download.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class LocaleUtils {

	/**
	 * Set by resolveLocale when the system language is supported but not preferred and the "USP"
	 * flag ofrdLng is false.
	 */
	public static boolean localeChanged = false;

	public static Context wrapContext(Context context) {
		final Locale locale = resolveLocale(context);
		return applyLocale(context, locale);
	}

	private static Context applyLocale(Context _context, Locale _locale) {
		// Nothing changes when the locale already matches. Otherwise Locale.setDefault also
		// changes the default for the whole process.
		if (!_context.getResources().getConfiguration().locale.equals(_locale)) {
			Locale.setDefault(_locale);

			Resources resources_ = _context.getResources();
			Configuration configuration_ = resources_.getConfiguration();
			// On API 17 and later a new configuration Context is returned. On older versions the
			// shared configuration is edited in place. Both paths update the original Resources.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				configuration_.setLocale(_locale);
				_context = _context.createConfigurationContext(configuration_);
			} else {
				configuration_.locale = _locale;
			}
			DisplayMetrics metrics_ = resources_.getDisplayMetrics();
			resources_.updateConfiguration(configuration_, metrics_);
		}

		return _context;
	}

	public static String getLocalizedString(Context _context, Locale _locale, int _stringId, Object... _formatValues) {
		String string_ = "";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The configuration is copied so the app's own Resources keep their locale.
			Configuration configuration_ = new Configuration(_context.getResources().getConfiguration());
			configuration_.setLocale(_locale);
			Context localeContext_ = _context.createConfigurationContext(configuration_);
			string_ = localeContext_.getString(_stringId, _formatValues);
		} else {
			Resources resources_ = _context.getResources();
			Configuration configuration_ = resources_.getConfiguration();
			// Before API 17 the locale is swapped on the shared Resources and restored after the
			// lookup.
			Locale storeLocale_ = configuration_.locale;
			configuration_.locale = _locale;
			resources_.updateConfiguration(configuration_, null);
			string_ = resources_.getString(_stringId, _formatValues);
			configuration_.locale = storeLocale_;
			resources_.updateConfiguration(configuration_, null);
		}

		return string_;
	}

	/**
	 * For example, pt_BR becomes ["pt","BR",""].
	 */
	public static String localeToJson(Locale locale) {
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		return new JSONArray().put(lang).put(country).put(variant).toString();
	}

	/* SUPPORTED LOCALES */

	public static List<Locale> getSupportedLocales() {
		// English always comes first. The other fifteen locales go through three sorts, and
		// because Collections.sort is stable each later sort keeps the order of the one before.
		// The final order is language matches first, then country matches, then alphabetical by
		// English display name.
		final List<Locale> locales_ = new ArrayList<Locale>();

		final Locale fallbackLocale = defaultLocale();
		final Locale appLocale = localeFromJson(MyApplication.systemLocaleJson);

		locales_.add(fallbackLocale);

		final List<Locale> sortedLocalesList_ = Arrays.asList(new Locale("hi", ""), new Locale("cs", ""),new Locale("de", ""),new Locale("el", ""),new Locale("sr", ""),new Locale("tr", ""),new Locale("pl", ""),new Locale("in", ""),new Locale("pt", "BR"),new Locale("zh", "TW"),new Locale("es", ""),new Locale("it", ""),new Locale("ru", ""),new Locale("mr", ""),new Locale("gu", ""));
		Collections.sort(sortedLocalesList_, new Comparator<Locale>() {
			public int compare(Locale localeA_, Locale localeB_) {
				int comparison_ = localeA_.getDisplayLanguage(fallbackLocale).compareTo(localeB_.getDisplayLanguage(fallbackLocale));
				if (comparison_ == 0) {
					comparison_ = localeA_.getDisplayCountry(fallbackLocale).compareTo(localeB_.getDisplayCountry(fallbackLocale));
				}
				return comparison_;
			}
		});
		Collections.sort(sortedLocalesList_, new Comparator<Locale>() {
			public int compare(Locale localeA_, Locale localeB_) {
				int comparison_ = 0;
				// With a system locale such as en_BR, pt_BR moves to the front. If the system
				// country is empty, every locale with an empty country counts as a match, which
				// pushes pt_BR and zh_TW to the end.
				if (localeA_.getCountry().equals(appLocale.getCountry()) && !localeB_.getCountry().equals(appLocale.getCountry())) {
					comparison_ = -1;
				} else if (localeB_.getCountry().equals(appLocale.getCountry()) && !localeA_.getCountry().equals(appLocale.getCountry())) {
					comparison_ = 1;
				}
				return comparison_;
			}
		});
		Collections.sort(sortedLocalesList_, new Comparator<Locale>() {
			public int compare(Locale localeA_, Locale localeB_) {
				int comparison_ = 0;
				if (localeA_.getLanguage().equals(appLocale.getLanguage()) && !localeB_.getLanguage().equals(appLocale.getLanguage())) {
					comparison_ = -1;
				} else if (localeB_.getLanguage().equals(appLocale.getLanguage()) && !localeA_.getLanguage().equals(appLocale.getLanguage())) {
					comparison_ = 1;
				}
				return comparison_;
			}
		});
		locales_.addAll(sortedLocalesList_);

		return locales_;
	}

	/* RESOLVE LOCALE */

	public static Locale localeFromJson(String locale) {
		// Malformed JSON or fewer than three entries falls back to English.
		Locale ret;
		try {
			final JSONArray array = new JSONArray(locale);
			ret = new Locale(array.getString(0), array.getString(1), array.getString(2));
		} catch (Throwable t) {
			t.printStackTrace();
			ret = LocaleUtils.defaultLocale();
		}
		return ret;
	}
	public static Locale defaultLocale() {
		return new Locale("en");
	}
	/**
	 * A saved choice is used if its language is supported. Otherwise the system locale is used
	 * only for en, hi or gu, and any other case returns English.
	 */
	public static Locale resolveLocale(Context context) {
		Locale locale_;

		final String localeJson_ = context.getSharedPreferences("PP", Context.MODE_PRIVATE).getString("k_s_lng", null);

		if (localeJson_ != null) {
			locale_ = localeFromJson(localeJson_);
			if (hasSupportedLanguage(locale_)) {
				return locale_;
			}
		} else {
			locale_ = localeFromJson(MyApplication.systemLocaleJson);
			if (isPreferredLanguage(locale_)) {
				return locale_;
			} else if (hasSupportedLanguage(locale_)) {
				localeChanged = !context.getSharedPreferences("USP", Context.MODE_PRIVATE).getBoolean("ofrdLng", false);
			}
		}
		return defaultLocale();
	}

	public static boolean isPreferredLanguage(Locale locale) {
		String lang = locale.getLanguage();
		return "en".equals(lang) || "hi".equals(lang) || "gu".equals(lang);
	}

	/* UTILITY METHODS */

	private static boolean hasSupportedLanguage(Locale locale_) {
		// Matches on language only, so pt_PT counts as supported through pt_BR, and English counts
		// through the fallback entry. The list is rebuilt and sorted on every call.
		for (final Locale supportedLocale_ : getSupportedLocales()) {
			if (supportedLocale_.getLanguage().equals(locale_.getLanguage())) {
				return true;
			}
		}
		return false;
	}
}
