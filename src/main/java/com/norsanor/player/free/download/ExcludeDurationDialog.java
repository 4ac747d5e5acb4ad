/*
 * Builds a dialog that edits one duration, kept in the "PP" preferences as a total number of
 * seconds under "I_E_D_SEC_SCN". The constructor loads the saved total and splits it into a
 * minutes field and a seconds field. Text watchers clamp minutes to 0–9 and seconds to 0–59 as the
 * user types. The positive button adds the two fields back into seconds and writes the total only
 * when it differs from the loaded value.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ExcludeDurationDialog extends MaterialDialog.Builder {

    final SharedPreferences prefs;
    private final int savedDurationSeconds;
    EditText secondsEdit, minutesEdit;

    public ExcludeDurationDialog(Context context) {
        super( context );
        prefs = context.getSharedPreferences( "PP", 0 );

        customView( R.layout.dialog_exclude_duration, true );

        secondsEdit = customView.findViewById( R.id.et_durationSS );
        minutesEdit = customView.findViewById( R.id.et_durationMM );

        // A stored 0 (also the default when nothing is saved) leaves both fields empty instead of
        // showing 0:0.
        savedDurationSeconds = prefs.getInt( "I_E_D_SEC_SCN", 0 );

        if ( savedDurationSeconds > 0 ) {
            // For example, 125 seconds gives 2 in the minutes field and 5 in the seconds field.
            int mins = ( savedDurationSeconds / 60 );
            int secs = ( savedDurationSeconds % 60 );

            minutesEdit.setText( String.valueOf( mins ) );
            secondsEdit.setText( String.valueOf( secs ) );
        }
        positiveText( R.string.save );

        negativeText( R.string.cancel );

        minutesEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text that does not parse, such as an empty field, leaves mins at 0.
                int mins = 0, maxMins = 9;
                try {
                    mins = Integer.parseInt( minutesEdit.getText().toString().trim() );
                } catch ( NumberFormatException e ) {
                    e.printStackTrace();
                }
                if ( mins < 0 ) {
                    mins = 0;
                }
                if ( mins > maxMins ) {
                    mins = maxMins;
                }
                minutesEdit.removeTextChangedListener( this );  //or it will call infinite
                // A value clamped to 0 is not written back, so clearing the field leaves it empty;
                // otherwise "15" becomes "9" and "07" becomes "7", with the cursor moved to the
                // end.
                if ( mins > 0 ) {
                    String m2Str = String.valueOf( mins );
                    minutesEdit.setText( m2Str );
                    if ( m2Str.length() > 0 ) {
                        minutesEdit.setSelection( m2Str.length() );
                    }
                }
                minutesEdit.addTextChangedListener( this );
            }
        } );

        secondsEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clamps to 0–59 in the same way as the minutes watcher, so "75" is rewritten as
                // "59".
                int seconds = 0, maxSec = 59;

                try {
                    seconds = Integer.parseInt( secondsEdit.getText().toString().trim() );
                } catch ( NumberFormatException e ) {
                    e.printStackTrace();
                }
                if ( seconds < 0 ) {
                    seconds = 0;
                }
                if ( seconds > maxSec ) {
                    seconds = maxSec;
                }
                secondsEdit.removeTextChangedListener( this );  //or it will call infinite
                if ( seconds > 0 ) {
                    String s2Str = String.valueOf( seconds );
                    secondsEdit.setText( s2Str );
                    if ( s2Str.length() > 0 ) {
                        secondsEdit.setSelection( s2Str.length() );
                    }
                }
                secondsEdit.addTextChangedListener( this );
            }
        } );

        onPositive( new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Each field is parsed on its own and an empty or unparsable one counts as 0; for
                // example, "2" and "5" give 60 * 2 + 5 = 125.
                int duration = 0;
                try {
                    duration = 60 * Integer.parseInt( minutesEdit.getText().toString().trim() );
                } catch ( NumberFormatException e ) {
                    e.printStackTrace();
                }

                try {
                    duration += Integer.parseInt( secondsEdit.getText().toString().trim() );
                } catch ( NumberFormatException e ) {
                    e.printStackTrace();
                }

                // A total of 0 is written as well when it differs from the saved value, which
                // makes the fields load empty the next time.
                if ( duration != savedDurationSeconds ) {
                    prefs.edit().putInt( "I_E_D_SEC_SCN", duration ).apply();
                }
            }
        } );
    }
}
