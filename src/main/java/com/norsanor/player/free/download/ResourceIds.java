package com.norsanor.player.free.download;

/**
 * Attribute arrays of the custom views in in.jalnerex.android.widgets, taken from the generated R
 * so they stay sorted by attribute id; each widget reads them by index.
 */
public class ResourceIds {
	public static class Styleable {
		public static final int[] SmartSeekBar = R.styleable.SmartSeekBar;
		public static final int[] SmartImageView = R.styleable.SmartImageView;
		public static final int[] SmartTextView = R.styleable.SmartTextView;
	}
}
