package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.b_2;

public class PlaySpeedDialog extends com.afollestad.materialdialogs.f.a
{
	SharedPreferences prefs;
	SeekBar speedSeekBar;
	TextView speedText;
	
	public PlaySpeedDialog(Context c)
	{
		super(c);
		a(R.string.play_speed);
		prefs = c.getSharedPreferences("PP", Context.MODE_PRIVATE);
		a(R.layout.pref_play_speed, false);
		
		speedText = (TextView) p.findViewById(R.id.tv_playSpeed);
		speedSeekBar = (SeekBar)  p.findViewById(R.id.sb_playSpeed);
		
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
		
		c(R.string.save);
		e(R.string.cancel);
		d(R.string.reset);
		
		d(new com.afollestad.materialdialogs.f.j()
			{
				@Override
				public void a(com.afollestad.materialdialogs.f dialog, b_2 which)
				{
					if(which != b_2.NEGATIVE)
					{
						// Progress p maps to (p+3)*5 percent: 0 gives 15, 17 gives 100. Reset
						// stores 100, and cancel stores nothing.
						int speedInt = which == b_2.POSITIVE ? (speedSeekBar.getProgress()+3) * 5 : 100;
						prefs.edit().putInt("k_f_plyspd", speedInt).apply();
					}
				}
			});
	}
	
	private void updatePreviewText()
	{
		int speedInt = (speedSeekBar.getProgress()+3) * 5;
		// Shown as a multiplier, e.g. 125 becomes x1.25.
		String val = String.format("x%.2f", speedInt / 100d);
		speedText.setText(val);
	}
	
	private void loadSpeedFromPrefs()
	{
		int speed = prefs.getInt("k_f_plyspd", 100);
		// Inverse mapping with integer division: 100 gives 17, and 102 also lands on 17.
		speedSeekBar.setProgress(speed /5 - 3);
		updatePreviewText();
	}
}
