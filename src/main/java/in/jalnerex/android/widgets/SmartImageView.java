/*
 * Tints an ImageView with an entry from the ThemeColors palette, chosen by the sivTintIndex layout
 * attribute or later through setColorTintIndex. The entry's alpha channel becomes the view alpha,
 * and the color made opaque becomes the color filter. A translucent palette entry therefore fades
 * the whole image instead of the filter alone.
 */
package in.jalnerex.android.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norsanor.player.free.download.R;

import in.jalnerex.theme.ThemeColors;

public class SmartImageView extends ImageView 
{
	int colorTintIndex;

	public SmartImageView(Context context) {
		super(context);
	}
	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are not read in the layout editor preview.
		if (!isInEditMode()) {
			applyAttributes(context, attrs);
		}
	}
	public SmartImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (!isInEditMode()) {
			applyAttributes(context, attrs);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SmartImageView(Context context, AttributeSet attrs, int defStyleAttr,
						  int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		if (!isInEditMode()) {
			applyAttributes(context, attrs);
		}
	}

	private void applyAttributes(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs,
														  R.styleable.SmartImageView);
		// The -1 default means that without the attribute the image stays untinted.
		colorTintIndex = array.getInt(R.styleable.SmartImageView_sivTintIndex, -1);
		if (colorTintIndex >= 0) {
			int color = ThemeColors.colors[colorTintIndex];
			setAlpha(Color.alpha(color));
			// Forcing the alpha byte to FF keeps transparency in the view alpha only. For example,
			// 0x80FF0000 gives alpha 128 and filter 0xFFFF0000.
			setColorFilter(color|0xFF000000);
		}
		// Recycled only after the last read from the array.
		array.recycle();
	}

	/**
	 * Tints the image with the theme color at the given index, using the
	 * color's alpha as the view alpha; a negative index clears the tint.
	 */
	public void setColorTintIndex(int i) {
		colorTintIndex = i;
		if (colorTintIndex >= 0) {
			int color = ThemeColors.colors[colorTintIndex];
			setAlpha(Color.alpha(color));
			setColorFilter(color|0xFF000000);
		}else{
			setColorFilter(null);
			setAlpha(255);
		}
	}
}
