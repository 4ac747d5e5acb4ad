/*
 * Builds a custom-view dialog that edits two lock-screen preferences in the "PP" store: whether
 * the lock screen is on ("B_MLCKSN"), and its background ("I_LSNBG", where 0 is album art and 1 is
 * deep black). Each change is written at once with apply. updateViews then re-reads the
 * preferences, so the switch, the radio group and the visibility of the background options mirror
 * the stored state.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

public class LockScreenDialog extends MaterialDialog.Builder 
{
	SharedPreferences prefs;
	LayoutInflater inflater;
	
	SwitchCompat lockSwitch;
	LinearLayout bgOptionLayout;
	TextView descView;
	RadioGroup bgGroup;
	RadioButton albumArtRadio,deepBlackRadio;
		
	public LockScreenDialog(Context ctx)
	{
		super(ctx);
		
		prefs=ctx.getSharedPreferences("PP", Context.MODE_PRIVATE);
		inflater=LayoutInflater.from(ctx);
		
		View dialogView=inflater.inflate(R.layout.dialog_lockscreen_pref, null);
		
		descView=dialogView.findViewById(R.id.tv_lockScreenDesc);
		lockSwitch=dialogView.findViewById(R.id.sw_lockScreen);
		bgOptionLayout=dialogView.findViewById(R.id.ll_bgOption);
		bgGroup=bgOptionLayout.findViewById(R.id.rg_lockScreenBg);
		albumArtRadio=bgGroup.findViewById(R.id.rb_bgAlbumArt);
		deepBlackRadio=bgGroup.findViewById(R.id.rb_bgDeepBlack);

		customView(dialogView, true);
		// Views are filled before listeners are attached, so loading the initial state does not
		// write it back to preferences.
		updateViews();
		setListeners();
	}
	
	private void updateViews()
	{
		boolean isLockScreenOn=prefs.getBoolean("B_MLCKSN", false);
		
		lockSwitch.setChecked(isLockScreenOn);
		
		// A stored value other than 0 or 1 leaves neither radio button checked.
		switch(prefs.getInt("I_LSNBG",0))
		{
			case 0:
				bgGroup.check(R.id.rb_bgAlbumArt);
				break;
			case 1:
				bgGroup.check(R.id.rb_bgDeepBlack);
				break;
		}
		
		// The background choice is offered only while the lock screen is on; GONE also removes its
		// space from the layout.
		if(isLockScreenOn)
			bgOptionLayout.setVisibility(View.VISIBLE);
		else
			bgOptionLayout.setVisibility(View.GONE);
	}
	
	private void setListeners()
	{
		lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				prefs.edit().putBoolean("B_MLCKSN", isChecked).apply();
				// Refreshes to show or hide the background options; the switch already holds the
				// saved value, so setting it again changes nothing.
				updateViews();
			}
		});
		
		bgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{	
			@Override
			public void onCheckedChanged(RadioGroup group, int bgId)
			{
				switch(bgId)
				{
					case R.id.rb_bgAlbumArt:
						prefs.edit().putInt("I_LSNBG", 0).apply();
						break;
					case R.id.rb_bgDeepBlack:
						prefs.edit().putInt("I_LSNBG", 1).apply();
						break;
				}
				updateViews();
			}
		});
	}
}
