/*
 * Shows two checkboxes that toggle the fade-in and fade-out preferences ("k_b_fdi" and "k_b_fdo"
 * in "PP", both true by default). Every toggle writes its preference at once and then calls
 * Utils.notifyPrefsChanged, so no button press is needed to save.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.MaterialDialog;

public class FadeEffectsDialog extends MaterialDialog.Builder implements CheckBox.OnCheckedChangeListener {

    final SharedPreferences prefs;
    CheckBox fadeInCheck, fadeOutCheck;

    public FadeEffectsDialog(Context c) {
        super( c );
        prefs = c.getSharedPreferences( "PP", 0 );
        title( R.string.fade_vol_effects_title );
        customView( R.layout.dialog_fade_effects_pref, false );

        fadeInCheck = customView.findViewById( R.id.cb_fadeIn );
        fadeOutCheck = customView.findViewById( R.id.cb_fadeOut );
        fadeInCheck.setChecked( prefs.getBoolean( "k_b_fdi", true ) );
        fadeOutCheck.setChecked( prefs.getBoolean( "k_b_fdo", true ) );

        // The listeners are attached only after the stored values are loaded, so setting the
        // initial state does not write back or send a notification.
        fadeInCheck.setOnCheckedChangeListener( this );
        fadeOutCheck.setOnCheckedChangeListener( this );
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if ( buttonView == fadeInCheck ) {
            prefs.edit().putBoolean( "k_b_fdi", isChecked ).apply();
        } else if ( buttonView == fadeOutCheck ) {
            prefs.edit().putBoolean( "k_b_fdo", isChecked ).apply();
        }
        // This runs after every checked change, including one from a checkbox that matched neither
        // branch.
        Utils.notifyPrefsChanged( getContext() );
    }
}
