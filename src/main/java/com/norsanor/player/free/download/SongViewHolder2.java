/*
 * Holds the views of one song row in a RecyclerView list. It passes row taps, long presses and
 * taps on the options icon to a PositionListener by adapter position, and can give the row the
 * theme's selected background.
 */
package com.norsanor.player.free.download;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.jalnerex.theme.ThemeColors;

public class SongViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    TextView titleView, albumView, artistView, durationView;
    ImageView thumbnailView,checkBoxView;
    PositionListener listener;

    public SongViewHolder2(View v, PositionListener list, boolean selectedBg) {
        super(v);
        titleView = v.findViewById(R.id.tv_title);
        albumView = v.findViewById(R.id.tv_album);
        artistView = v.findViewById(R.id.tv_artist);
        durationView = v.findViewById(R.id.tv_duration);
        thumbnailView = v.findViewById(R.id.iv_thumbnail);
        checkBoxView = v.findViewById(R.id.iv_checkbox);
        // The options icon is not kept in a field, because it needs only its click listener.
        ImageView optionsView = v.findViewById(R.id.iv_options);

        listener = list;

        v.setOnClickListener(this);
        optionsView.setOnClickListener(this);
        v.setOnLongClickListener(this);

        if (selectedBg)
            v.setBackgroundDrawable(ThemeColors.getThemeDrawable(v.getContext(), R.attr.selected_background));
    }

    @Override
    public void onClick(View v) {
        // The options icon goes to onOptionsClicked; a tap anywhere else on the row goes to
        // onPositionSelected.
        switch (v.getId()) {
            case R.id.iv_options:
                // getAdapterPosition may return RecyclerView.NO_POSITION while the adapter is
                // updating; the listener receives that value unchanged.
                listener.onOptionsClicked(getAdapterPosition());
                break;
            default:
                listener.onPositionSelected(getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        listener.onPositionLongClicked(getAdapterPosition());
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
