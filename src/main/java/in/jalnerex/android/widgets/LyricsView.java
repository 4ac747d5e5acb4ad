/*
 * Shows lyrics from an LrcParser as a list of text rows and keeps the line at the playback
 * position highlighted. bind supplies the parser and a PlaybackCallback. With timed lyrics,
 * updateHighlight rebinds the old and new current rows, scrolls when canAutoScroll allows, and
 * posts itself through highlightRunnable to run again when the next line starts, scaled by
 * playback speed. The adapter picks a row type per line, and each holder styles its TextView from
 * shared preferences and theme colors. seekableMode decides whether a tap or a long press seeks to
 * a line.
 */
package in.jalnerex.android.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsanor.player.free.download.LrcParser;
import com.norsanor.player.free.download.R;
import com.norsanor.player.free.download.Toaster;

import in.jalnerex.theme.ThemeColors;
import in.jalnerex.utils.CenterLayoutManager;

public  class LyricsView extends RecyclerView
{
	/**
	 * Once the callback reports inactive, no update runs and nothing is reposted, which ends the
	 * chain. Any throwable also drops pending posts.
	 */
	final Runnable highlightRunnable = new Runnable()
	{
		@Override
		public void run() {
			try {
				if (callback.isActive()) {
					updateHighlight();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				if (handler != null && highlightRunnable != null) {
					handler.removeCallbacks(highlightRunnable);
				}
			}
		}
	};
	Handler handler = new Handler();
	public  interface PlaybackCallback
	{
		boolean isPlaying();
		int getCurrentPosition();

		void seekTo(int position);

		/**
		 * should returns true till the activity is not pauused or playback is
		 * not released, so, player<br>
		 * can unregister its self from further updates in highlight
		 */
		boolean isActive();

		/**
		 * Called when show is tapped on background
		 */
		void onBackgroundTap();

		float getPlaybackSpeed();
	}
	private LrcParser model;
	private PlaybackCallback callback;
	private RecyclerView.Adapter adapter;

	public LyricsView(Context context) {
		super(context);
		init();
	}

	public LyricsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LyricsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * -1 means no row has been highlighted yet. Otherwise this row is rebound on the next update
	 * so it loses the current-line styling.
	 */
	private int highlightedIndex = -1;
	private void updateHighlight() {
		if (handler != null) {
			// Removes any queued run so at most one highlight update is pending.
			handler.removeCallbacks(highlightRunnable);
		}
		boolean playing = callback.isPlaying();
		boolean scroll = canAutoScroll();

		int position = callback.getCurrentPosition();
		int index = model.getLineIndex(position);
		// Rebinding both rows makes getItemViewType choose again, so the old row becomes a timed
		// row (type 2) and the new one a current-line row (type 1).
		if (highlightedIndex >= 0) {
			adapter.notifyItemChanged(highlightedIndex);
		}
		adapter.notifyItemChanged(index);
		highlightedIndex = index;
		if (playing && scroll) {
			Toaster.scrollToPosition(LyricsView.this, index);
		}

		if (handler != null && playing && model.hasTimestamps()
			&& callback.isActive() && getVisibility() == View.VISIBLE) {
			// The code treats this index as the line whose start ends the wait. An index at or
			// past getLineCount schedules nothing, so updates stop until the next bind.
			int nextIndex = model.getLineAtTime(model.getOffset() + position);
			if (nextIndex < model.getLineCount()) {
				int nextTiming = model.getTimeForLine(nextIndex);
				int current = model.getOffset() + position;
				// schedule the next update for when the next line starts
				if (nextTiming > current) {
					// The delay is divided by the playback speed. For example, nextTiming 15000,
					// current 12000 and speed 1.5 give 3000/1.5 = 2000 ms.
					handler.postDelayed(highlightRunnable, (long) ((nextTiming - current) / callback
						.getPlaybackSpeed()));
				}
			}
		}
	}

	private boolean scrollLocked;

	/**
	 * True only for timed lyrics, while the user is not dragging, and when findViewHolderForAdapterPosition returns a holder for
	 * the current line or for the nearest earlier non-empty line. Any throwable gives false.
	 */
	private boolean canAutoScroll() {
		boolean scroll = false;
		if (model.hasTimestamps()) {
			try {
				int position = callback.getCurrentPosition();
				int index = model.getLineIndex(position);
				ViewHolder holder = findViewHolderForAdapterPosition(index);
				if (holder == null) {
					// new view may be out of screen so recycler will not return
					// it
					// by finding previous lines
					ViewHolder prevHolder = null;
					// Stops at the first non-empty earlier line even if findViewHolderForAdapterPosition returns null for it.
					for (int i = index - 1; i >= 0; i--) {
						if (!TextUtils.isEmpty(model.getLine(i))) {
							prevHolder = findViewHolderForAdapterPosition(i);
							break;
						}
					}
					holder = prevHolder;
				}
				scroll = holder != null && getScrollState() != SCROLL_STATE_DRAGGING;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return scroll;
	}

	/**
	 * Seeks to the start of a non-empty line after subtracting the parser offset, clamped at zero.
	 * For example, a line time of 500 with offset 800 gives -300, which becomes 0. Returns true
	 * only when a seek was issued. An empty line, a negative line time, a null callback or any
	 * throwable gives false.
	 */
	private boolean seekToLine(int index) {

		try {
			String line = model.getLine(index);
			int position;
			if (!TextUtils.isEmpty(line)
				&& (position = model.getTimeForLine(index)) >= 0) {
				position -= model.getOffset();
				if (position < 0) position = 0;
				if (callback != null) {
					callback.seekTo(position);
					return true;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return false;
	}
	/**
	 * Every constructor runs this, and the adapter reports zero rows until bind supplies a model.
	 * With item animations off, notifyItemChanged swaps row styles without animating.
	 */
	public void init() {
		adapter = new LyricsAdapter();
		setAdapter(adapter);
		setLayoutManager(new CenterLayoutManager(getContext()));
		setItemAnimator(null);
	}
	/**
	 * Both fields are stored before the null check, and nothing is refreshed when either is null.
	 * For timed lyrics it scrolls to the line at the current position, then starts the highlight
	 * chain.
	 */
	public void bind(LrcParser model, PlaybackCallback callback) {
		this.model = model;
		this.callback = callback;
		if(this.model == null || this.callback == null) return ;
		try {
			adapter.notifyDataSetChanged();
			if (model.hasTimestamps()) {
				int position = callback.getCurrentPosition();
				int index = model.getLineIndex(position);
				Toaster.scrollToPosition(LyricsView.this, index);
				updateHighlight();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A press on no row, such as blank space below the last line, counts as a background tap.
		// The event still reaches the list so scrolling keeps working.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			if(findChildViewUnder(ev.getX(),ev.getY())==null){
				if(callback!=null) callback.onBackgroundTap();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private class LyricsAdapter
		extends RecyclerView.Adapter
	{

		@Override
		public int getItemCount() {
			return model != null ? model.getLineCount() : 0;
		}
		public LineHolder createLineHolder(ViewGroup viewGroup, int viewType) {
			LineHolder holder;
			TextView view = new TextView(viewGroup.getContext());
			// These codes match getItemViewType: 3 is an empty line, 1 the current line, 2 another
			// timed line, and anything else an untimed line.
			if (viewType == 3) {
				holder = new PlaceholderHolder(view);
			} else if (viewType == 1) {
				holder = new CurrentLineHolder(view);
			} else if (viewType == 2) {
				holder = new TimedLineHolder(view);
			} else {
				holder = new LineHolder(view);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int i) {
			LineHolder holder = (LineHolder) viewHolder;
			bindLine(holder, i);
		}

		public void bindLine(LineHolder holder, int i) {
			holder.textView.setText(model.getLine(i));

		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createLineHolder(viewGroup, viewType);
		}
		/**
		 * The result depends on the live playback position, so a changed row can move between
		 * holder classes; this is how the highlight is drawn.
		 */
		@Override
		public int getItemViewType(int position) {
			int type;
			String line = model.getLine(position);
			if (TextUtils.isEmpty(line)) {
				type = 3;
			} else if (model.hasTimestamps()&&!scrollLocked) {
				int pos = callback.getCurrentPosition();
				type=position == model.getLineIndex(pos) ? 1 : 2;
			}else{
				type=0;
			}
			return type;
		}

	}
	private class PlaceholderHolder
	extends LineHolder{
		public PlaceholderHolder(TextView view) {
			super(view);
		}
	}
	private class CurrentLineHolder
		extends LineHolder
	{
		public CurrentLineHolder(TextView view) {
			super(view);
			applyStyle();
		}
		@Override
		protected void applyStyle() {
			textView.setTypeface(textView.getTypeface(),
								  Typeface.BOLD);
			textView.setBackgroundColor(ThemeColors.colors[12]);
			textView.setTextColor(ThemeColors.colors[5]);
			
			int padding = (int) getResources().getDimension(R.dimen.dp10);
			textView.setPadding(padding, padding / 2,
								   padding, padding / 2);
		}
	}

	private class TimedLineHolder
		extends LineHolder
	{
		public TimedLineHolder(TextView view) {
			super(view);
			applyStyle();
		}
		@Override
		protected void applyStyle() {
			textView.setTextColor(ThemeColors.colors[6]);
			
			// seekableMode is read when the holder is created, so a later change affects only rows
			// created afterwards.
			if (seekableMode!=0) {
				textView.setClickable(true);
				textView.setBackgroundDrawable(ThemeColors.getThemeDrawable(textView.getContext(), R.attr.select_rectangle_background));
			}
		}
	}
	/**
	 * Base row holder: configure sets size, font, padding and alignment, then applyStyle runs,
	 * which subclasses override. The subclass constructors call applyStyle a second time.
	 */
	private class LineHolder
		extends ViewHolder
		implements OnClickListener,
		OnLongClickListener
	{
		TextView textView;

		public LineHolder(TextView textView) {
			super(textView);
			this.textView = textView;
			configure();
			applyStyle();
			textView.setOnClickListener(this);
			// The long-press listener is attached only for timed lyrics in mode 1, decided once
			// per holder.
			if(model.hasTimestamps()&& seekableMode ==1 ){
				textView.setOnLongClickListener(this);
			}
		}
		protected void applyStyle() {
			textView.setTextColor(ThemeColors.colors[5]);
		}
		public void configure() {
			// Reads the "PP" preferences: the lyric text size in dp (16 when absent) and whether
			// to centre lines (true when absent).
			SharedPreferences sp=getContext().getSharedPreferences("PP",Context.MODE_PRIVATE);
			int textSize=sp.getInt("I_FS_LYCS_DP",16);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
			RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
				RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams);
			int padding = (int) getResources().getDimension(R.dimen.dp10);
			textView.setTypeface(Typeface.SERIF);
			textView.setPadding(padding, padding / 2,
								   padding, padding / 2);
			if(sp.getBoolean("B_CA_LYCS_DP",true)){
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
			}else{textView.setGravity(Gravity.NO_GRAVITY);}
		}
		@Override
		public void onClick(View p1) {
			// In mode 2 with timed lyrics, a tap seeks to this row's line. In every other case it
			// is passed on as a background tap.
			if (model.hasTimestamps()&& seekableMode ==2) {
				int index = getAdapterPosition();
				seekToLine(index);
				return ;
			}else{
				callback.onBackgroundTap();
			}
		}
		@Override
		public boolean onLongClick(View p1) {
			if (seekableMode ==1) {
				int index = getAdapterPosition();
				// Returns the seek result, so the long press is consumed only when a seek was
				// issued.
				return seekToLine(index);
			}
			return false;
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops any queued highlight update so none runs after the view leaves the window.
		handler.removeCallbacks(highlightRunnable);
	}
	private int seekableMode;
	/**
	 * 1 seeks on a long press and 2 on a tap, while 0 turns seeking off. Holders read it when they
	 * are created, so set it before bind fills the list.
	 */
	public void setSeekableOn(int seekable) {
		this.seekableMode = seekable;
		
	}
}
