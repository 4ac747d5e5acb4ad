/*
 * Edits the resume-position settings in a dialog built on MaterialDialog.Builder. The constructor
 * first shows the stored values in the custom view. Only then does it attach listeners that write
 * each change to "PP". updateViews shows the resume choice only while the checkbox is on.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Edits the remembered-position settings, each change written to "PP" at once: k_b_rlpis (remember
 * where each song was left, default on; read by Toaster.canRememberPosition) and k_i_rsb (1 ask
 * before resuming there, 2 resume there silently; read by MusicService.onPrepared).
 */
public class ResumePlaybackDialog extends MaterialDialog.Builder {
	final SharedPreferences prefs;
	CheckBox rememberCheck;
	RadioGroup resumeGroup;

	public ResumePlaybackDialog(Context c) {
		super(c);
		// Changes are applied as they happen, so OK does no saving of its own.
		prefs = c.getSharedPreferences("PP", Context.MODE_PRIVATE);
		title(R.string.pref_title_resume_position);
		customView(R.layout.dialog_resume_playback, true);
		positiveText(R.string.ok);

		// customView is the builder's field, set by the customView call above, so the views can be
		// found before the dialog is built.
		rememberCheck = customView.findViewById(R.id.cb_rememberPosition);
		resumeGroup = customView.findViewById(R.id.rg_resumeBehaviour);
		rememberCheck.setChecked(prefs.getBoolean("k_b_rlpis", true));
		// Any stored value other than 2, including a missing one, shows "ask to resume".
		resumeGroup.check(prefs.getInt("k_i_rsb", 1) == 2 ? R.id.rb_resumeAutomatically : R.id.rb_askToResume);
		// Hides the resume choice at once if remembering is off.
		updateViews();

		// Attached after the stored values are shown, so showing them writes nothing.
		rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("k_b_rlpis", isChecked).apply();
				updateViews();
			}
		});
		resumeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any button other than rb_resumeAutomatically stores 1.
				prefs.edit().putInt("k_i_rsb", checkedId == R.id.rb_resumeAutomatically ? 2 : 1).apply();
			}
		});
	}

	// How to resume is offered only while positions are remembered.
	private void updateViews() {
		resumeGroup.setVisibility(rememberCheck.isChecked() ? View.VISIBLE : View.GONE);
	}
}
