/*
 * Stand-in for DiscreteSeekBar of AnderWeb's discrete-seekbar library (org.adw.library:discrete-seekbar),
 * which no registry here serves. A plain SeekBar with only the members this project calls, under the
 * library's public names. It draws no value indicator popup.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The library's DiscreteSeekBar is a View that draws its own track and thumb; this one is a
 * SeekBar, so the colour setters only tint SeekBar's drawables.
 */
public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    public DiscreteSeekBar(Context context) {
        super(context);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Drags and setProgress changes reach the listener through SeekBar's own change listener. */
    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }

    /** This stand-in has no indicator popup, so there is nothing to switch. */
    public void setIndicatorPopupEnabled(boolean enabled) {
    }

    public void setTrackColor(int color) {
        setLayerColor(android.R.id.background, color);
    }

    public void setScrubberColor(int color) {
        setLayerColor(android.R.id.progress, color);
    }

    /** indicatorColor would colour the indicator popup, which this stand-in does not have. */
    public void setThumbColor(int thumbColor, int indicatorColor) {
        if (Build.VERSION.SDK_INT >= 16 && getThumb() != null)
            getThumb().mutate().setColorFilter(thumbColor, PorterDuff.Mode.SRC_IN);
    }

    private void setLayerColor(int layerId, int color) {
        Drawable d = getProgressDrawable();
        // When the progress drawable is not a LayerDrawable, track and scrubber colours are
        // silently dropped.
        if (!(d instanceof LayerDrawable)) return;
        Drawable layer = ((LayerDrawable) d.mutate()).findDrawableByLayerId(layerId);
        if (layer != null) layer.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
