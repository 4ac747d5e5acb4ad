package com.norsanor.player.free.download;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import in.jalnerex.utils.BlurUtils;

public class BitmapFilterTransform implements Transformation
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
			Bitmap result =  BlurUtils.blur(source, radius);
			// Recycled only after blur returns; on any exception the untouched, unrecycled source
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
