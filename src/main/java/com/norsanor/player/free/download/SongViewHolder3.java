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
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        albumView = (TextView) itemView.findViewById(R.id.tv_album);
        artistView = (TextView) itemView.findViewById(R.id.tv_artist);
        durationView = (TextView) itemView.findViewById(R.id.tv_duration);
        badgeView = (TextView) itemView.findViewById(R.id.tv_badge);
        thumbnailView = (ImageView) itemView.findViewById(R.id.iv_thumbnail);
        checkboxView = (ImageView) itemView.findViewById(R.id.iv_checkbox);
        // The layout must contain iv_options, or setting its listener fails.
        ImageView optionsButton = (ImageView) itemView.findViewById(R.id.iv_options);

        this.listener = listener;
        itemView.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        // Applied once at creation, so the holder keeps this background for every row it later
        // shows.
        if (setHighlightedBackground)
            itemView.setBackgroundDrawable(ThemeColors.getThemeDrawable(itemView.getContext(), R.attr.selected_background));
    }

    @Override
    public void onClick(View v) {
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
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
