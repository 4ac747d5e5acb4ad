/*
 * Runs a sleep-timer dialog that has two modes, chosen by refreshState from endTime, an absolute
 * time in milliseconds. When endTime is greater than 0, it shows a countdown that a Handler ticks
 * once a second, and the button resets the timer. Otherwise it shows hour and minute fields, and
 * the button schedules a timer. Both buttons go through TimerCallback.schedule and store its
 * result as the new endTime before refreshing the mode.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import in.jalnerex.theme.ThemeColors;

public class SleepTimerDialog {

    final Handler handler = new Handler();
    /**
     * Each tick shows the time left and posts itself again a second later; once endTime has passed
     * it stops posting, and the last text stays on screen.
     */
    final Runnable tickRunnable =   new Runnable() {
        @Override
        public void run() {
            // For example, an endTime 90 seconds away gives 90000 ms, which is formatted for
            // display.
            int remainingMs = (int) ( endTime - System.currentTimeMillis() );

            if ( remainingMs >= 0 ) {
                timerText.setText( Toaster.formatDuration( remainingMs, false, 0 ) );
                handler.postDelayed( tickRunnable, 1000 );
            }
        }
    };
    TimerCallback listener;
    MaterialDialog dialog;
    EditText hoursEdit, minutesEdit;
    TextView timerText, minutesText, secondMinutesText, contentText;
    Button doneButton, setTimerButton;
    long endTime;

    public SleepTimerDialog(Context context, long scheduledFor, TimerCallback listener) {
        MaterialDialog.Builder md = new MaterialDialog.Builder( context );
        this.listener = listener;
        LayoutInflater inflater = LayoutInflater.from( context );

        md.title( R.string.sleep_timer );

        {//--------------------- ICON ---------------------
            Drawable d = context.getResources().getDrawable( R.drawable.ic_sleep_timer_dark ).mutate();
            Toaster.tintDrawable( ThemeColors.colors[ 5 ], d );
            md.icon( d );
        }
        View contentView = inflater.inflate( R.layout.layout_dialog_sleep_timer, null );

        timerText = contentView.findViewById( R.id.tv_timer );      // time label
        minutesText = contentView.findViewById( R.id.tv_minutes );  // min. label
        contentText = contentView.findViewById( R.id.md_content );
        secondMinutesText = contentView.findViewById( R.id.tv_minutes2 );
        hoursEdit = contentView.findViewById( R.id.et_timer_hh );  // timer
        minutesEdit = contentView.findViewById( R.id.et_timer_mm );// timer

        // Rewriting a value over 59 to "59" fires this watcher again, but 59 passes the check, so
        // there is no loop; text that does not parse is ignored.
        minutesEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int mm = Integer.parseInt( s.toString() );
                    if ( mm > 59 ) {
                        minutesEdit.setText( "59" );
                    }
                } catch ( NumberFormatException e ) {
                }
            }
        } );
        doneButton = contentView.findViewById( R.id.b_done );
        setTimerButton = contentView.findViewById( R.id.b_setTimer );

        // Stops the tick before closing, so the Handler does not keep posting.
        doneButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks( tickRunnable );
                dialog.dismiss();
            }
        } );

        // A scheduledFor of 0 or less means no timer is running and starts the dialog in entry
        // mode.
        endTime = scheduledFor;
        md.customView( contentView, false );

        // Sets the text right away because the first tick comes only after a one-second delay.
        if ( scheduledFor > 0 ) {
            int remainingMs = ( int ) ( scheduledFor - System.currentTimeMillis() );
            if ( remainingMs >= 0 ) {
                timerText.setText( Toaster.formatDuration( remainingMs, false, 0 ) );
            }
        }
        dialog = md.build();

        refreshState();
    }

    /**
     * Switches the views between countdown and entry mode and sets the button's listener for that
     * mode, so the button always acts on the current state.
     */
    private void refreshState() {

        if ( endTime > 0 ) {
            contentText.setText( R.string.sleep_timer_explain_when_on );

            minutesText.setVisibility( View.GONE );
            secondMinutesText.setVisibility( View.GONE );
            hoursEdit.setVisibility( View.GONE );
            minutesEdit.setVisibility( View.GONE );

            timerText.setVisibility( View.VISIBLE );
            // Starts the once-a-second countdown in countdown mode.
            handler.postDelayed( tickRunnable, 1000 );

            setTimerButton.setText( R.string.reset_timer );

            setTimerButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reset button passes -1 to schedule, and whatever it returns decides the
                    // next mode; a value of 0 or less returns to entry mode.
                    endTime = listener.schedule( -1 );
                    refreshState();
                }
            } );
        } else {
            contentText.setText( R.string.sleep_timer_explain_when_off );
            handler.removeCallbacks( tickRunnable );
            timerText.setVisibility( View.GONE );
            // Clears any earlier input each time entry mode is shown.
            hoursEdit.setText( "" );
            minutesEdit.setText( "" );

            hoursEdit.setVisibility( View.VISIBLE );    // enable again
            minutesEdit.setVisibility( View.VISIBLE );

            minutesText.setVisibility( View.VISIBLE );
            secondMinutesText.setVisibility( View.VISIBLE );

            hoursEdit.requestFocus();
            setTimerButton.setText( R.string.set_timer );
            setTimerButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty or unparsable fields count as 0; minutes are capped at 59 and hours
                    // are not capped.
                    int mm = 0, hh = 0;
                    try {
                        mm = Integer.parseInt( minutesEdit.getText().toString() );
                        if ( mm > 59 ) {
                            mm = 59;
                        }
                    } catch ( NumberFormatException e ) {
                    }
                    try {
                        hh = Integer.parseInt( hoursEdit.getText().toString() );
                    } catch ( NumberFormatException e ) {
                    }

                    // When both values are 0, nothing is scheduled and the dialog stays in entry
                    // mode.
                    if ( hh != 0 || mm != 0 ) {

                        // The delay includes an extra 1000 ms; for example, 1 h 30 min gives 1000
                        // + 1,800,000 + 3,600,000 = 5,401,000 ms.
                        endTime = listener.schedule( 1000L + 60000L * mm + 3600000L * hh );
                        refreshState();

                        // Shows the remaining time at once instead of waiting for the first tick.
                        if ( endTime > 0 ) {
                            int remainingMs = ( int ) ( endTime - System.currentTimeMillis() );
                            if ( remainingMs >= 0 ) {
                                timerText.setText( Toaster.formatDuration( remainingMs, false, 0 ) );
                            }
                        }
                    }
                }
            } );
        }
    }

    /**
     * The return value of schedule becomes endTime and is compared with
     * System.currentTimeMillis(), so it is an absolute time, and a value of 0 or less means no
     * timer.
     */
    interface TimerCallback {

        long schedule(long millisToScheduleFor);
    }
}
