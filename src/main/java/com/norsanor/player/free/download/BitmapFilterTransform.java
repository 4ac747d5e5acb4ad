package com.norsanor.player.free.download;

import android.graphics.Bitmap;

public class BitmapFilterTransform implements com.squareup.picasso.Transformation
{
	int radius;
	
	public BitmapFilterTransform(int radius)
	{
		this.radius = radius;
	}
	@Override
	public Bitmap transform(Bitmap source)
	{
		try
		{
			long s = System.currentTimeMillis();
			Bitmap result =  in.jalnerex.utils.BlurUtils.blur(source, radius);
			long x = System.currentTimeMillis() - s;
			// Recycled only after apply returns; on any exception the untouched, unrecycled source
			// is returned instead.
			source.recycle();
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return source;
	}
	@Override
	public String key()
	{
		// Includes radius so transforms with different radii give different strings.
		return BitmapFilterTransform.class.getName() + ":" + radius;
	}

}
