/*
 * Builds a dialog with a seek bar for playback speed, stored as a whole percentage under
 * "k_f_plyspd" in the "PP" preferences and previewed as a multiplier while dragging.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class PlaySpeedDialog extends MaterialDialog.Builder
{
	SharedPreferences prefs;
	SeekBar speedSeekBar;
	TextView speedText;
	
	public PlaySpeedDialog(Context c)
	{
		super(c);
		title(R.string.play_speed);
		prefs = c.getSharedPreferences("PP", Context.MODE_PRIVATE);
		// customView must be set before the lookups below, since they search its inflated layout.
		customView(R.layout.pref_play_speed, false);
		
		speedText = customView.findViewById(R.id.tv_playSpeed);
		speedSeekBar = customView.findViewById(R.id.sb_playSpeed);
		
		loadSpeedFromPrefs();
		
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					updatePreviewText();
				}
			});
		
		positiveText(R.string.save);
		negativeText(R.string.cancel);
		neutralText(R.string.reset);
		
		onAny(new MaterialDialog.SingleButtonCallback()
			{
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which)
				{
					if(which != DialogAction.NEGATIVE)
					{
						// Save stores (progress + 3) * 5, so progress 0 gives 15 and progress 17
						// gives 100; Reset stores 100 whatever the bar shows, and Cancel writes
						// nothing.
						int speedInt = which == DialogAction.POSITIVE ? (speedSeekBar.getProgress()+3) * 5 : 100;
						prefs.edit().putInt("k_f_plyspd", speedInt).apply();
					}
				}
			});
	}
	
	private void updatePreviewText()
	{
		int speedInt = (speedSeekBar.getProgress()+3) * 5;
		String val = String.format("x%.2f", speedInt / 100d);
		speedText.setText(val);
	}
	
	private void loadSpeedFromPrefs()
	{
		int speed = prefs.getInt("k_f_plyspd", 100);
		// Inverse of the save formula: the default 100 gives 100 / 5 - 3 = 17; integer division
		// drops any remainder from a value that is not a multiple of 5.
		speedSeekBar.setProgress(speed /5 - 3);
		updatePreviewText();
	}
}
