/*
 * Shows a list of supported locales, each named in its own language, and stores the chosen one as
 * JSON under "k_s_lng" in the "PP" preferences. After storing it, the dialog restarts the music
 * activity so the change takes effect. Picking the locale that is already stored does nothing. A
 * locale that is not marked preferred first opens a second dialog, where the user can keep it,
 * fall back to the current locale, or cancel. The positive button only shows a toast naming the
 * menu path for translation help.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import in.jalnerex.utils.LocaleUtils;

public class LanguageDialog extends MaterialDialog.Builder implements MaterialDialog.ListCallback
{
	/**
	 * The index of each locale here matches the item position passed to onSelection, because
	 * getLanguageNames builds the items in this same order.
	 */
	List<Locale> locales=LocaleUtils.getSupportedLocales();
	
	public LanguageDialog(Context ctx)
	{
		super(ctx);
	
		title(R.string.choose_lang);
		items(getLanguageNames());
		itemsCallback(this);
		
		positiveText("Help us in translation");
		onPositive(new MaterialDialog.SingleButtonCallback()
		{
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which)
			{
				Toaster.showToast("Visit 'Main menu' > 'Help and info' > 'Help us in translation'",Toast.LENGTH_SHORT);
			}
		});
	}
	
	private void setLanguage(Locale loc)
	{
		SharedPreferences prefs = getContext().getSharedPreferences("PP", Context.MODE_PRIVATE);
		String selLang=prefs.getString("k_s_lng", null);
		// Compared as JSON strings, so the value is rewritten and the activity restarted only when
		// it differs from the stored one or nothing was stored.
		String lang = LocaleUtils.localeToJson(loc);
		if(TextUtils.isEmpty(selLang) || !selLang.equals(lang))
		{
			// change language and restart our activity
    		prefs.edit().putString("k_s_lng", lang).apply();
    		LocaleUtils.wrapContext(MyApplication.getAppContext());
 			SettingsFragment.restartMusicActivity(getContext());
		}
	}
	
	private ArrayList<String> getLanguageNames()
	{
		ArrayList<String> languages=new ArrayList<String>(locales.size());
		for(Locale loc:locales)
		{
			// getDisplayName(loc) names each locale in its own language, so German is listed as
			// "Deutsch".
			languages.add(loc.getDisplayName(loc));
		}
		
		return languages;
	}

	@Override
	public void onSelection(MaterialDialog dialog, View view, final int pos, CharSequence text)
	{
		final Locale selLoc = locales.get(pos);
		// Read before any change, so the negative choice below can restore the locale in effect
		// when the dialog opened.
		final Locale currLoc=LocaleUtils.resolveLocale(getContext());
		
		SharedPreferences prefs = getContext().getSharedPreferences("PP", Context.MODE_PRIVATE);
		String selLang=prefs.getString("k_s_lng", null);
		// Selecting the locale that is already stored is a no-op; having no stored value counts as
		// a change.
		if(TextUtils.isEmpty(selLang) || !LocaleUtils.localeFromJson(selLang).equals(selLoc))
		{
			if(LocaleUtils.isPreferredLanguage(selLoc)) // locale already supported
			{
				setLanguage(selLoc);
			}
			else
			{
				// The content and the positive label are localized in the selected locale so a
				// reader of that language can confirm; the negative label uses the current locale.
				new MaterialDialog.Builder(getContext())
					.content(Html.fromHtml(LocaleUtils.getLocalizedString(getContext(), selLoc, R.string.language_not_supported_by_dev, selLoc.getDisplayLanguage())))
					.positiveText(LocaleUtils.getLocalizedString(getContext(), selLoc, R.string.i_understand_this_use_x, selLoc.getDisplayLanguage(selLoc)))
					.negativeText(LocaleUtils.getLocalizedString(getContext(), currLoc, R.string.use_x,currLoc.getDisplayLanguage(currLoc)))
					.neutralText(R.string.cancel)
					.onAny(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						if(which==DialogAction.POSITIVE) // Set language even though it is not supported
						{
							setLanguage(selLoc);
						}
						else if(which==DialogAction.NEGATIVE)
						{
							// Stores the current locale again; setLanguage skips the restart when
							// that is already the stored value, and the neutral button falls
							// through and changes nothing.
							setLanguage(currLoc);
						}
					}
				}).show();
			}
		}
	}
}
