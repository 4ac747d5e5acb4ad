/*
 * Drives BaseActivity with a language stored under "k_s_lng" in the "PP" preferences, encoded by
 * LocaleUtils.localeToJson. One test checks that a launched activity's resources use the stored
 * locale. The other picks German in LanguageDialog, which asks for confirmation first, and
 * declines it. Every test assigns controller, and restore() needs it to destroy the activity.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import in.jalnerex.utils.LocaleUtils;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest
{
	private final Application app=RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs=app.getSharedPreferences("PP",0);
	/**
	 * Captured when JUnit builds the test instance, which it does once per test, so restore()
	 * resets the default to what it was before that test.
	 */
	private final Locale startLocale=Locale.getDefault();
	private ActivityController<BaseActivity> controller;

	/** Applying a language sets the process default locale and a started activity counts as visible. */
	@After
	public void restore()
	{
		controller.pause().stop().destroy();
		Locale.setDefault(startLocale);
	}

	@Test
	public void theStoredLanguageIsTheOneActivitiesOpenIn()
	{
		// commit() writes at once, so the language is stored before setup() creates the activity.
		prefs.edit().putString("k_s_lng",LocaleUtils.localeToJson(new Locale("hi"))).commit();
		// setup() runs the activity through create, start and resume, so it is visible when the
		// check runs.
		controller=Robolectric.buildActivity(BaseActivity.class).setup();
		assertEquals("hi",controller.get().getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void aLanguageTheDeveloperDoesNotSupportIsConfirmedFirstAndDecliningKeepsTheStoredOne()
	{
		String hindi=LocaleUtils.localeToJson(new Locale("hi"));
		prefs.edit().putString("k_s_lng",hindi).commit();
		controller=Robolectric.buildActivity(BaseActivity.class).setup();
		LanguageDialog languages=new LanguageDialog(controller.get());
		// The index is looked up in the dialog's own locales list, so the test does not depend on
		// the order of the languages.
		languages.onSelection(null,null,languages.locales.indexOf(new Locale("de")),null);
		// The latest shown dialog is the confirmation that selecting German opened.
		MaterialDialog confirm=(MaterialDialog)ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		// "use Hindi" stores the language that is stored already, so nothing changes or restarts
		confirm.getActionButton(DialogAction.NEGATIVE).performClick();
		// The stored string is exactly the Hindi JSON written above.
		assertEquals(hindi,prefs.getString("k_s_lng",null));
	}
}
