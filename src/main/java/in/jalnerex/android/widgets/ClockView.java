/*
 * Shows the current time as text in the system time format, refreshed on each whole second while
 * the view is attached. Attaching registers a settings observer that rebuilds the format on any
 * system setting change, builds the format, and starts a tick that reposts itself on a Handler.
 * Detaching sets the stop flag and unregisters the observer, so a pending tick finds the flag set
 * and posts nothing more.
 */
package in.jalnerex.android.widgets;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public class ClockView extends TextView
{
	private SettingsObserver settingsObserver;
	Calendar calendar;
	DateFormat timeFormat;
	/**
	 * Read by each tick. Once true, the tick stops rescheduling itself.
	 */
	private boolean stopped=false;
	
	public ClockView(Context context) {
		super(context);
		initCalendar();
	}

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCalendar();
	}

	private void initCalendar() {

		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
	}

	// Updates the time format that the view uses.
	private void updateTimeFormat() {
		timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		return ClockView.class.getName();
	}

	private Handler handler;
	private Runnable tickRunnable;
	@Override
	protected void onAttachedToWindow() {
		// Reset first so a view that is attached again resumes ticking.
		stopped=false;
		super.onAttachedToWindow();
		settingsObserver = new SettingsObserver();
		getContext().getContentResolver().registerContentObserver(
			Settings.System.CONTENT_URI, true, settingsObserver);
		updateTimeFormat();
		handler=new Handler();
		tickRunnable=new Runnable() 
		{
			@Override
			public void run() {
				if(!stopped){
					calendar.setTimeInMillis(System.currentTimeMillis());
					setText(timeFormat.format(calendar.getTime()));
					invalidate();
					long now = SystemClock.uptimeMillis();
					// Aligns the next tick to the next whole second of uptime. At now=12345 this
					// gives 12345+655=13000, and at exactly 13000 it gives 14000, so the next tick
					// never lands on the same instant.
					long next = now + (1000L - now % 1000L);
					handler.postAtTime(tickRunnable, next);
				}
			}
		};
		tickRunnable.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopped=true;
		getContext().getContentResolver().unregisterContentObserver(
			settingsObserver);
	}

	private class SettingsObserver extends ContentObserver {
		public SettingsObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			updateTimeFormat();
		}
	}
}
