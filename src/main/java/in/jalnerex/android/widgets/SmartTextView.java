/*
 * A TextView that takes its text color from the shared ThemeColors palette and can resize and tint
 * its compound drawables. Constructors given XML attributes call readAttributes, except in the
 * layout editor. readAttributes stores the box size and tint in fields, then passes the current
 * drawables back through the overridden setters so those settings reach them. Later calls to
 * either drawable setter reuse the same fields, so drawables set in code are sized and tinted the
 * same way.
 */
package in.jalnerex.android.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norsanor.player.free.download.R;
import com.norsanor.player.free.download.Toaster;

import in.jalnerex.theme.ThemeColors;

public class SmartTextView extends TextView {
	
	/**
	 * When true, every drawable given to the setters is forced to the square in bounds instead of
	 * its own size.
	 */
	private boolean boundsEnabled;
	Rect bounds;
	boolean tinted=false;int tintColor;
	int textColor;
	/**
	 * A negative index leaves the text color unchanged. Otherwise the index must fall within the
	 * palette, 0 to 12, and the chosen color is also kept in textColor.
	 */
	public void setTextTintIndex(int idx) {
		if(idx>=0)
			setTextColor(textColor=ThemeColors.colors[idx]);
	}

	public SmartTextView(Context context) {
		super(context);		
		// Without attributes, the text uses palette entry 3, so ThemeColors must already be loaded
		// when this view is built.
		textColor=ThemeColors.colors[3];
		setTextColor(textColor);
	}
	
	public SmartTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			readAttributes(context, attrs);
		}
	}

	public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode()){
			readAttributes(context, attrs);
		}
	}
	
	/**
	 * This constructor requires API 21, which the four-argument TextView constructor needs.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SmartTextView(Context context, AttributeSet attrs,int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		if(!isInEditMode()){
			readAttributes(context, attrs);
		}
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		// The attributes are read in a fixed order, and the TypedArray is recycled before any
		// drawable is touched.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmartTextView);
		
		int defTextTintIdx = -1;
		defTextTintIdx = a.getInt(R.styleable.SmartTextView_stvTextTintIndex, defTextTintIdx);
		setTextTintIndex(defTextTintIdx);
		
		// By default the box is a square the size of the text, in pixels. For example, a text size
		// of 42.0 px gives a 42 by 42 rect.
		int w_h = (int) getTextSize();
		bounds = new Rect(0,0, w_h, w_h);		
		
		tinted =		a.getBoolean(R.styleable.SmartTextView_stvIconTint, false);
		boundsEnabled = a.getBoolean(R.styleable.SmartTextView_stvBoxed,false);
		// stvBoxSize is given in dp and converted with the dp1 dimension. For example, 24 with dp1
		// at 3.0 px gives a 72 by 72 box, and this size also turns boxing on.
		int width = 	a.getInt(R.styleable.SmartTextView_stvBoxSize, -1);
		if(width>0){
			int w = (int) (width * getResources().getDimension(R.dimen.dp1));
			bounds = new Rect(0,0, w, w);
			boundsEnabled =true;
		}
		if(tinted){
			// When no icon tint index is set, the icon tint falls back to the text tint index.
			int idx = a.getInt(R.styleable.SmartTextView_stvIconTintIndex, defTextTintIdx);
			tintColor = ThemeColors.colors[idx];
		}
		a.recycle();
		
		if (tinted || bounds!=null) {
			Drawable left=null, right=null,top=null,bottom=null;
			// The array comes back in the order left, top, right, bottom, the same order the
			// setter takes.
			Drawable[] drawables = getCompoundDrawables();
			if (drawables != null) {
			    left = drawables[0];
			    top = drawables[1];
			    right = drawables[2];
			    bottom = drawables[3];
			}
			// Re-apply so the bounds and tint are set on the existing drawables
			setCompoundDrawables(left, top, right, bottom);
		}
	}
	
	/**
	 * mutate() gives each drawable its own state, so setting bounds or tint here does not change
	 * other users of the same drawable resource.
	 */
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,Drawable bottom) {
		if(left!=null){
			left = left.mutate();
			if(boundsEnabled) left.setBounds(bounds);
			if (tinted) Toaster.tintDrawable(tintColor, left);
		}
		if(top!=null){
			top = top.mutate();
			if(boundsEnabled) top.setBounds(bounds);
			if (tinted) Toaster.tintDrawable(tintColor, top);
		}
		if(right!=null){
			right = right.mutate();
			if(boundsEnabled) right.setBounds(bounds);
			if (tinted) Toaster.tintDrawable(tintColor, right);
		}			
		if(bottom!=null){
			bottom = bottom.mutate();
			if(boundsEnabled) bottom.setBounds(bounds);
			if (tinted) Toaster.tintDrawable(tintColor, bottom);
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}
	
	/**
	 * Drawables are changed here only when tinting is on. With boxing alone, relative drawables
	 * keep their own bounds.
	 */
	@Override
	public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
		if(tinted){
			if(start!=null){
				start = start.mutate();
				if(boundsEnabled) start.setBounds(bounds);
				if (tinted) Toaster.tintDrawable(tintColor, start);
			}
			if(top!=null){
				top = top.mutate();
				if(boundsEnabled) top.setBounds(bounds);
				if (tinted) Toaster.tintDrawable(tintColor, top);
			}
			if(end!=null){
				end = end.mutate();
				if(boundsEnabled) end.setBounds(bounds);
				if (tinted) Toaster.tintDrawable(tintColor, end);
			}			
			if(bottom!=null){
				bottom = bottom.mutate();
				if(boundsEnabled) bottom.setBounds(bounds);
				if (tinted) Toaster.tintDrawable(tintColor, bottom);
			}
		}
		super.setCompoundDrawablesRelative(start, top, end, bottom);
	}	
}
