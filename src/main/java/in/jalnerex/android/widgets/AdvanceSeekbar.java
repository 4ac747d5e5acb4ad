/*
 * Keeps its own reference to the last drawable passed to setThumb, so callers can read the thumb
 * back through getSeekBarThumb.
 */
package in.jalnerex.android.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

public  class AdvanceSeekbar extends AppCompatSeekBar
{
	Drawable thumb;

	public AdvanceSeekbar(Context context) {
		super(context);
	}
	
	public AdvanceSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AdvanceSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Returns null until setThumb has run on this instance.
	 */
	public Drawable getSeekBarThumb() {
		return thumb;
	}
	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		this.thumb = thumb;
	}
	
}
