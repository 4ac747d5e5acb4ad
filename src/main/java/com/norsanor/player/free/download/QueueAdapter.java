/*
 * Binds a SongQueue's songs to rows and turns row gestures into calls on the owning QueueFragment,
 * which starts drags and swipes, plays songs and shows options. Moves are applied to queue.songs
 * here directly, with queue.position adjusted so it keeps pointing at the same song. Removals go
 * through MusicService instead. setQueue swaps in another queue, and the caller then notifies the
 * change.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import in.jalnerex.theme.ThemeColors;

import java.util.ArrayList;

/**
 * The songs of the queue the queue page shows. A tap plays the song, the options icon opens the
 * song's options, the handle drags the row, a swipe to the right removes it and a long press selects
 * the song. On the playing queue the current song is marked, and selected songs are marked on any.
 */
public class QueueAdapter extends RecyclerView.Adapter<QueueAdapter.SongHolder> {
    SongQueue queue;
    /**
     * True when queue is the playing one; only then is a row marked as current.
     */
    boolean isActive;
    QueueFragment fragment;
    private LayoutInflater inflater;

    public QueueAdapter(Context context, SongQueue queue, boolean isActive, QueueFragment fragment) {
        inflater = LayoutInflater.from(context);
        this.queue = queue;
        this.isActive = isActive;
        this.fragment = fragment;
    }

    /** The caller notifies the change. */
    public void setQueue(SongQueue queue, boolean isActive) {
        this.queue = queue;
        this.isActive = isActive;
    }

    @Override
    public int getItemCount() {
        return queue.songs.size();
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(inflater.inflate(R.layout.layout_item_queue_song, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        Song song = queue.songs.get(position);
        boolean playing = isActive && position == queue.position;
        holder.titleView.setText(Toaster.getDisplayTitle(song));
        holder.titleView.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.titleView.setTextColor(playing ? ThemeColors.colors[3] : ThemeColors.colors[5]);
        holder.artistView.setText(song.artist);
        holder.durationView.setText(Toaster.formatDuration(song.durationMils, false, 0));
        // The saved background is set back on every bind, so a recycled row that showed the
        // selected drawable for another song looks normal again.
        holder.itemView.setBackgroundDrawable(SongSelection.containsPath(song.path)
                ? ThemeColors.getThemeDrawable(holder.itemView.getContext(), R.attr.selected_background) : holder.background);
    }

    /** Takes the song out of the shown queue through the service. */
    public void removeItem(int position) {
        ArrayList<Integer> positions = new ArrayList<>(1);
        positions.add(position);
        // The service does the removal by position in queue fragment.queueIndex; notifyItemRemoved
        // then announces one row fewer at that position.
        fragment.activity.musicService.removeSongsAt(positions, fragment.queueIndex);
        notifyItemRemoved(position);
        fragment.updateCounter();
    }

    /** Moves the dragged song to the target's place; the queue's position stays on the playing song. */
    public void onItemMoved(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        int f = from.getAdapterPosition(), t = to.getAdapterPosition();
        // A holder without a position gives -1, and the move is dropped.
        if (f < 0 || t < 0) return;
        queue.songs.add(t, queue.songs.remove(f));
        // Position 3, moved from 1 to 4: removing index 1 shifts the playing song to 2, and
        // inserting after it leaves it there, so position becomes 2. Moving from 5 to 2 instead
        // pushes it to 4.
        if (queue.position == f) queue.position = t;
        else if (f < queue.position && t >= queue.position) queue.position--;
        else if (f > queue.position && t <= queue.position) queue.position++;
        notifyItemMoved(f, t);
        fragment.updateCounter();
    }

    public void onItemSwiped(int position) {
        removeItem(position);
    }

    class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        TextView titleView, artistView, durationView;
        View dragger, optionsView;
        /** The row's own background, shown while the song is not selected. */
        Drawable background;
        private float downX, downY;
        private final int touchSlop;

        SongHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.tv_title);
            artistView = v.findViewById(R.id.tv_artist);
            durationView = v.findViewById(R.id.tv_duration);
            dragger = v.findViewById(R.id.iv_dragger);
            optionsView = v.findViewById(R.id.iv_options);
            // The background is captured before any bind can replace it.
            background = v.getBackground();
            touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            v.setOnTouchListener(this);
            optionsView.setOnClickListener(this);
            dragger.setOnTouchListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // The position is -1 while the row has none, for example during a removal animation,
            // and the tap is ignored.
            if (pos < 0) return;
            if (v == optionsView) fragment.showSongOptions(pos);
            else fragment.playQueueItem(pos);
        }

        @Override
        public boolean onLongClick(View v) {
            int pos = getAdapterPosition();
            if (pos >= 0) SongSelection.toggleSong(queue.songs.get(pos));
            // Returning true consumes the long press, so no tap follows it.
            return true;
        }

        /**
         * The handle starts a drag at once. On the row a move to the right past the touch slop starts
         * a swipe; shorter touches stay taps.
         */
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (v == dragger) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) fragment.startDrag(this);
                // Returning true consumes every touch on the handle, so it never becomes a tap or
                // long press on the row.
                return true;
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getRawX();
                downY = ev.getRawY();
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = ev.getRawX() - downX;
                // The move must go right past the slop and be more horizontal than vertical: with
                // slop 16, dx 20 and dy 5 swipes, while dx 20 and dy 25 does not. Each later move
                // that still passes calls startSwipe again.
                if (dx > touchSlop && dx > Math.abs(ev.getRawY() - downY)) fragment.startSwipe(this);
            }
            // Returning false leaves the event to the row's click and long-click handling.
            return false;
        }
    }
}
