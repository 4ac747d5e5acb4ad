/*
 * Sends error and info messages to the Android log under one shared tag.
 */
package com.norsanor.player.free.download;

import android.util.Log;

public class Logger
{
	public static void error(String text)
	{
		Log.e("JSTMUSIC2", text);
	}
	public static void info(String text)
	{
		Log.i("JSTMUSIC2", text);
	}
}
