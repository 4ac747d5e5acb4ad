/*
 * Looks up the views of one song row once, so a binder can fill in title, album, artist, duration,
 * badge, thumbnail and checkbox without searching the layout again. When asked at construction,
 * the row gets the theme's selected background.
 */
package com.norsanor.player.free.download;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.jalnerex.theme.ThemeColors;

/**
 * The options button calls onOptionsClicked, any other click calls onPositionSelected, and a long
 * press calls onPositionLongClicked, each with getAdapterPosition().
 */
public class SongViewHolder3 extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    TextView titleView, albumView, artistView, durationView, badgeView;
    ImageView thumbnailView, checkboxView;
    PositionListener listener;

    public SongViewHolder3(View itemView, PositionListener listener, boolean setHighlightedBackground) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_title);
        albumView = itemView.findViewById(R.id.tv_album);
        artistView = itemView.findViewById(R.id.tv_artist);
        durationView = itemView.findViewById(R.id.tv_duration);
        badgeView = itemView.findViewById(R.id.tv_badge);
        thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
        checkboxView = itemView.findViewById(R.id.iv_checkbox);
        // The options button is not kept as a field because only its click listener is needed; the
        // layout must contain iv_options.
        ImageView optionsButton = itemView.findViewById(R.id.iv_options);

        this.listener = listener;
        itemView.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        if (setHighlightedBackground)
            itemView.setBackgroundDrawable(ThemeColors.getThemeDrawable(itemView.getContext(), R.attr.selected_background));
    }

    @Override
    public void onClick(View v) {
        // The row and the options button share this listener, so the view id tells them apart.
        switch (v.getId()) {
            case R.id.iv_options:
                listener.onOptionsClicked(getAdapterPosition());
                break;
            default:
                listener.onPositionSelected(getAdapterPosition());
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        listener.onPositionLongClicked(getAdapterPosition());
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }
}
