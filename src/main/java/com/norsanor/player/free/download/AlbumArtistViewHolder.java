/*
 * Holds the title and thumbnail views of one album or artist row and passes clicks and long clicks
 * to the owning SongAdapter, which decides what they mean. The adapter writes lastBoundText when
 * binding, so it can skip reloading a thumbnail for a name this holder already shows.
 */
package com.norsanor.player.free.download;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AlbumArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    TextView titleView;
    ImageView thumbnailView;
    String lastBoundText;
    SongAdapter adapter;

    public AlbumArtistViewHolder(View itemView, SongAdapter adapter) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_albumOrArtist);
        thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
        this.adapter = adapter;
        // Read only when the holder is created, so later setThumbnailHeight calls do not resize
        // existing holders. Layout type 2 must contain iv_thumbnail.
        if (adapter.layoutType == 2 && adapter.thumbnailHeight > 0)
            thumbnailView.getLayoutParams().height = adapter.thumbnailHeight;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The position is read when the tap happens, not stored at bind time, so it follows later
        // moves of the row.
        adapter.onItemSelected(getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View v) {
        return adapter.onItemLongClicked(getAdapterPosition());
    }
}
