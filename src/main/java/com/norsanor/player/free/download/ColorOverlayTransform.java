/*
 * Picasso transformation that redraws a bitmap into a new ARGB_8888 bitmap of the same size, with
 * a fixed color composited over every pixel, then recycles the source.
 */
package com.norsanor.player.free.download;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.squareup.picasso.Transformation;

public class ColorOverlayTransform implements Transformation
{
	int color;
	Paint tintPaint;
	public ColorOverlayTransform(int colorWithAlpha)
	{
		color = colorWithAlpha;
		// The filter color is drawn SRC_OVER each pixel, so the alpha inside colorWithAlpha sets
		// how strongly the image is tinted.
		PorterDuffColorFilter filter = new PorterDuffColorFilter(colorWithAlpha, PorterDuff.Mode.SRC_OVER);
		tintPaint = new Paint();
		tintPaint.setColorFilter(filter);
	}
	
	@Override
	public Bitmap transform(Bitmap source)
	{
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, new Matrix(), tintPaint);
        source.recycle();
        return result;
	}

	@Override
	public String key()
	{
		return ColorOverlayTransform.class.getName() + ":" + color;
	}

}
