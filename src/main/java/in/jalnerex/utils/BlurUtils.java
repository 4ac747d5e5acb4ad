/*
 * Blurs a bitmap with a box filter. blur runs two passes, and each pass averages down the columns
 * and then across the rows over a window of 2r+1 pixels. Each direction keeps a running sum for
 * each channel: it sums the full window at the first pixel, then adds the pixel entering and
 * subtracts the pixel leaving. Indices past an edge are clamped, so edge pixels repeat. Every step
 * returns a new bitmap with alpha forced to 255.
 */
package in.jalnerex.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BlurUtils {

	/**
	 * An average of 0 to 255 values stays in range, so this clamp only guards the stored channel.
	 */
	private static int clampColor(int value)
	{
	    if (value > 255) { value = 255; }
	    else if (value < 0) { value = 0; }
	    return value;
	}
	
	/**
	 * Repeats the edge pixel. For example, with max 5, -2 becomes 0 and 6 becomes 4.
	 */
	private static int clampIndex(int value, int max)
	{
	    if (value < 0) { value = 0; }
	    else if (value >= max) { value = max - 1; }
	    return value;
	}
	
	public static Bitmap blur(Bitmap img, int blurRadius)
    {
		Bitmap b = null;
		// The first pass reads the input and the second pass blurs the first result. Two box
		// passes give a tent-shaped weighting.
		for(int i=0;i<2;i++){
	        if (b==null)
	            b = blurPass(img, blurRadius);
	        else
	        	b = blurPass(b, blurRadius);
		}
        return b;
    }
    
    public static Bitmap blurPass(Bitmap img, int blurRadius)
    {
        Bitmap temp = blurColumns(img, blurRadius);
        Bitmap dest = blurRows(temp, blurRadius);
        return dest;
    }
	
	private static Bitmap blurRows(Bitmap img, int blurRadius)
	{
	    int width = img.getWidth();
	    int height = img.getHeight();
	
	    // initialize pixel arrays
	    int[] src = new int[width * height];
	    img.getPixels(src, 0, width, 0, 0, width, height);
	
	    int[] dst = new int[width * height];
	    // dst starts as a copy, but the loop writes every one of its entries.
	    img.getPixels(dst, 0, width, 0, 0, width, height);
	
	    for (int y = 0; y < height; y++)
	    {
	        int redSum = 0;
	        int blueSum = 0;
	        int greenSum = 0;
	        for (int x = 0; x < width; x++)
	        {
	            // Sum of the whole window around the first pixel
	            if (x == 0)
	            {
	                // With radius 2 at x 0, the samples are indices -2 to 2, clamped to 0, 0, 0, 1
	                // and 2. The first pixel is therefore counted three times.
	                for (int blurRow = -blurRadius; blurRow <= blurRadius; blurRow++)
	                {
	                    int index = y * width + clampIndex(x + blurRow, width);
	                    int pixel = src[index];
	
	                    int r = Color.red(pixel);
	                    int g = Color.green(pixel);
	                    int b = Color.blue(pixel);
	
	                    redSum += r;
	                    blueSum += b;
	                    greenSum += g;
	                }
	            }
	            else
	            {
	                // Add the value on the right
	                int indexToAdd = (y * width) + clampIndex(x + blurRadius, width);
	                // At x 1 with radius 2, this adds index 3 and removes clamp(-2), which is 0.
	                // That removes one of the three copies of pixel 0, so the window stays exactly
	                // 2r+1 samples.
	                int pixelToAdd = src[indexToAdd];
	                int rToAdd = Color.red(pixelToAdd);
	                int bToAdd = Color.blue(pixelToAdd);
	                int gToAdd = Color.green(pixelToAdd);
	
	                redSum += rToAdd;
	                blueSum += bToAdd;
	                greenSum += gToAdd;
	
	                // Subtract the value on the left
	                int indexToSubtract = (y * width) + clampIndex(x - 1 - blurRadius, width);
	                int pixelToSubtract = src[indexToSubtract];
	                int rToSubtract = Color.red(pixelToSubtract);
	                int bToSubtract = Color.blue(pixelToSubtract);
	                int gToSubtract = Color.green(pixelToSubtract);
	
	                redSum -= rToSubtract;
	                blueSum -= bToSubtract;
	                greenSum -= gToSubtract;
	
	            }
	            
	            // Integer division truncates. For example, a red sum of 1022 with radius 2 gives
	            // 1022 / 5 = 204. A radius of 0 copies the pixels unchanged except for alpha.
	            int divisor = (blurRadius * 2) + 1;
	            int r2 = redSum / divisor;
	            int b2 = blueSum / divisor;
	            int g2 = greenSum / divisor;

	            r2 = clampColor(r2);
	            g2 = clampColor(g2);
	            b2 = clampColor(b2);
	            // Source alpha is dropped, so transparent areas come out opaque.
	            dst[y * width + x] = Color.argb(255, r2, g2, b2);
	        }
	    }
	
	    // return result
	    Bitmap result = Bitmap.createBitmap(dst, width, height, img.getConfig());
	    return result;
	}
	
	private static Bitmap blurColumns(Bitmap img, int blurRadius)
	{
	    int width = img.getWidth();
	    int height = img.getHeight();
	
	    // initialize pixel arrays
	    int[] src = new int[width * height];
	    img.getPixels(src, 0, width, 0, 0, width, height);
	
	    int[] dst = new int[width * height];
	    img.getPixels(dst, 0, width, 0, 0, width, height);
	    for (int x = 0; x < width; x++)
	    {
	        int redSum = 0;
	        int blueSum = 0;
	        int greenSum = 0;
	        for (int y = 0; y < height; y++)
	        {
	            // Sum of the whole window around the first pixel
	            if (y == 0)
	            {
	                for (int blurRow = -blurRadius; blurRow <= blurRadius; blurRow++)
	                {
	                    int index = clampIndex(y + blurRow, height) * width + x;
	                    int pixel = src[index];
	
	                    // The float channels are added to int sums through compound assignment,
	                    // which casts back to int. The channel values are whole numbers, so no
	                    // rounding occurs.
	                    float r = Color.red(pixel);
	                    float g = Color.green(pixel);
	                    float b = Color.blue(pixel);
	
	                    redSum += r;
	                    blueSum += b;
	                    greenSum += g;
	                }
	            }
	            else
	            {
	                // add the value below
	                int indexToAdd = clampIndex(y + blurRadius, height) * width + x;
	                int pixelToAdd = src[indexToAdd];
	                int rToAdd = Color.red(pixelToAdd);
	                int bToAdd = Color.blue(pixelToAdd);
	                int gToAdd = Color.green(pixelToAdd);
	
	                redSum += rToAdd;
	                blueSum += bToAdd;
	                greenSum += gToAdd;
	
	                // Subtract the value above
	                int indexToSubtract = clampIndex(y - 1 - blurRadius, height) * width + x;
	                int pixelToSubtract = src[indexToSubtract];
	                int rToSubtract = Color.red(pixelToSubtract);
	                int bToSubtract = Color.blue(pixelToSubtract);
	                int gToSubtract = Color.green(pixelToSubtract);
	
	                redSum -= rToSubtract;
	                blueSum -= bToSubtract;
	                greenSum -= gToSubtract;
	            }
	            
	            int divisor = (blurRadius * 2) + 1;
	            
	            int r2 = redSum / divisor;
	            int b2 = blueSum / divisor;
	            int g2 = greenSum / divisor;
	            
	            r2 = clampColor(r2);
	            g2 = clampColor(g2);
	            b2 = clampColor(b2);
	            dst[y * width + x] = Color.argb(255, r2, g2, b2);
	        }
	    }
	
	    // return result
	    Bitmap result = Bitmap.createBitmap(dst, width, height, img.getConfig());
	    return result;
	}

}
