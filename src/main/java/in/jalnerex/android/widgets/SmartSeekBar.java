/*
 * Colors a DiscreteSeekBar from the ThemeColors palette. The ssbTintIndex layout attribute picks
 * an entry that, made opaque, colors the scrubber and thumb over a fixed translucent grey track.
 * The value popup is turned off only in constructors that take an AttributeSet, since only they
 * run applyAttributes.
 */
package in.jalnerex.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.norsanor.player.free.download.R;

import in.jalnerex.theme.ThemeColors;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public  class SmartSeekBar extends DiscreteSeekBar{
	int colorTintIndex;
	public SmartSeekBar(Context context) {
		super(context);
	}

	public SmartSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public SmartSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyAttributes(attrs);
	}
	private void applyAttributes(AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs,
														  R.styleable.SmartSeekBar);
		// The -1 default leaves the library's own colors when the attribute is absent.
		colorTintIndex = array.getInt(R.styleable.SmartSeekBar_ssbTintIndex, -1);
		array.recycle();
		applyColorTint();
		setIndicatorPopupEnabled(false);
	}

	private void applyColorTint() {
		if (colorTintIndex >= 0) {
			setTrackColor(0x77777777);
			setScrubberColor(ThemeColors.colors[colorTintIndex]);
			// The same opaque color is passed for both thumb colors. For example, 0x80336699
			// becomes 0xFF336699.
			setThumbColor(ThemeColors.colors[colorTintIndex]|0xFF000000,ThemeColors.colors[colorTintIndex]|0xFF000000);
		}
	}
}
