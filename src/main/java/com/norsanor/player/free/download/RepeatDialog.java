/*
 * Shows the repeat settings in a dialog and saves each change at once. Two radio groups and a
 * checkbox are bound to SharedPreferences keys. For the radio groups, the index of the checked
 * button in SONG_MODES or QUEUE_MODES, plus one, is the stored mode. Each change also calls the
 * listener's updateRepeatIcons, so the player's icons match while the dialog is still open.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Edits the repeat settings in "RPN": what follows a song (RSM) and the end of a queue (RQM), each
 * 1 stop, 2 go on, 3 repeat, and whether the last queue goes on to the first (R_SFFQ). Each change
 * is written at once, then the listener's icons are updated.
 */
public class RepeatDialog {
    /**
     * Built in the constructor; callers show it.
     */
    MaterialDialog dialog;
    /**
     * The order matters: index 0, 1, 2 stores mode 1, 2, 3.
     */
    private static final int[] SONG_MODES = {R.id.rb_songStop, R.id.rb_songNext, R.id.rb_songRepeat};
    private static final int[] QUEUE_MODES = {R.id.rb_queueStop, R.id.rb_queueNext, R.id.rb_queueRepeat};

    public RepeatDialog(Context context, final SharedPreferences prefs, final PlaybackControl listener) {
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_repeat, null);
        bind(content.findViewById(R.id.rg_songRepeat), SONG_MODES, "RSM", prefs, listener);
        bind(content.findViewById(R.id.rg_queueRepeat), QUEUE_MODES, "RQM", prefs, listener);
        CheckBox firstAfterLast = content.findViewById(R.id.cb_firstAfterLast);
        firstAfterLast.setChecked(prefs.getBoolean("R_SFFQ", false));
        firstAfterLast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Each toggle is stored at once, so Done only closes the dialog.
                prefs.edit().putBoolean("R_SFFQ", checked).apply();
                listener.updateRepeatIcons();
            }
        });
        dialog = new MaterialDialog.Builder(context)
                .title(R.string.repeat_title)
                .customView(content, true)
                .positiveText(R.string.done)
                .build();
    }

    /** Checks the stored mode (default 2) and stores the checked one, the mode being its index + 1. */
    private static void bind(RadioGroup group, final int[] modes, final String key, final SharedPreferences prefs, final PlaybackControl listener) {
        // A missing key reads as mode 2, which checks the middle button.
        int mode = prefs.getInt(key, 2);
        // A stored value outside 1..3 leaves no button checked instead of indexing out of range.
        if (mode >= 1 && mode <= 3) group.check(modes[mode - 1]);
        // The listener is attached after the initial check, so showing the stored mode writes
        // nothing back.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                // For example, checking rb_queueRepeat (index 2) stores RQM = 3. An id not in
                // modes, such as -1 after a cleared check, stores nothing, but the icons are still
                // refreshed.
                for (int i = 0; i < modes.length; i++)
                    if (modes[i] == checkedId) prefs.edit().putInt(key, i + 1).apply();
                listener.updateRepeatIcons();
            }
        });
    }
}
