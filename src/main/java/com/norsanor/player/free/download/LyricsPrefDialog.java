/*
 * Shows two checkboxes for how embedded lyrics look, reading their state from the PP preferences
 * and writing it back when the dialog is dismissed. After saving, an active player fragment
 * redraws its lyrics.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;

public class LyricsPrefDialog extends MaterialDialog.Builder {

    CheckBox bigFontsBox, centerAlignedBox;
    SharedPreferences prefs;

    public LyricsPrefDialog(Context context) {
        super(context);
        prefs = context.getSharedPreferences("PP", Context.MODE_PRIVATE);

        title(R.string.embedded_lyrics_appearance);
        customView(R.layout.dialog_lyrics_pref, true);

        // These lookups rely on customView(...) above having already inflated the layout into the
        // builder's customView field.
        bigFontsBox = customView.findViewById(R.id.cb_useBigFonts);
        centerAlignedBox = customView.findViewById(R.id.cb_centerAligned);

        // Any stored size above 16 counts as big: a stored 20 checks the box, and dismissing then
        // rewrites it as 24.
        bigFontsBox.setChecked(prefs.getInt("I_FS_LYCS_DP", 16) > 16);
        centerAlignedBox.setChecked(prefs.getBoolean("B_CA_LYCS_DP", true));

        dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int s = bigFontsBox.isChecked() ? 24 : 16;
                prefs.edit().putInt("I_FS_LYCS_DP", s).putBoolean("B_CA_LYCS_DP", centerAlignedBox.isChecked()).apply();

                // A failed refresh is only logged, so it cannot undo or interrupt the preferences
                // already saved above.
                try {
                    if (MusicActivity.instance != null && MusicActivity.instance.playerFragment != null) {
                        if (MusicActivity.instance.playerFragment.isActive())
                            MusicActivity.instance.playerFragment.refreshLyricsView();
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        });
    }

}
