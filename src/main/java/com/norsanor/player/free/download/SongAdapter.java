/*
 * Shows IdNamePair names with one of three row layouts chosen by layoutType and creates
 * AlbumArtistViewHolder rows, which call onItemSelected and onItemLongClicked; those forward to
 * the SongActionListener if one is set. Binding sets the title and, when the layout has a
 * thumbnail view, loads its image through MyApplication.imageLoader. setItems swaps the list and
 * redraws every row.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

import com.squareup.picasso.MemoryPolicy;

/**
 * Binds a list of {@link IdNamePair} items to {@link AlbumArtistViewHolder} views
 */
public class SongAdapter extends RecyclerView.Adapter<AlbumArtistViewHolder> {
    ArrayList<IdNamePair> items;
    /**
     * 1 selects the list row with a thumbnail, 2 the grid row, and any other value the plain text
     * row. It is also the view type of every position, so all rows share one type.
     */
    int layoutType;
    Context context;
    SongActionListener itemListener;
    LayoutInflater inflater;
    /**
     * The grid thumbnail height, which AlbumArtistViewHolder reads when it is above 0.
     */
    int thumbnailHeight;

    public SongAdapter(Context context, ArrayList<IdNamePair> artists, int layoutType) {
        this.context = context;
        items = artists;
        this.layoutType = layoutType;
        inflater = LayoutInflater.from(context);
    }

    public void setThumbnailHeight(int thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AlbumArtistViewHolder createItemHolder(ViewGroup parent, int viewType) {
        int layoutId = R.layout.layout_item_simple_textview;
        if (layoutType == 1) layoutId = R.layout.layout_item_list_with_thumbnail;
        else if (layoutType == 2)
            layoutId = R.layout.layout_item_grid_with_thumbnail;
        return new AlbumArtistViewHolder(inflater.inflate(layoutId, parent, false), this);
    }

    public void onItemSelected(int position) {
        // A click is reported as onItemClicked; a long click as onItemLongClicked with a null
        // entry.
        if (itemListener != null) itemListener.onItemClicked(position);
    }

    public boolean onItemLongClicked(int position) {
        if (itemListener != null) itemListener.onItemLongClicked(null, position);
        // Returns true even with no listener, so the long press always counts as handled.
        return true;
    }

    public void setItemListener(SongActionListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onBindViewHolder(AlbumArtistViewHolder holder, int position) {
        bindItemHolder(holder, position);
    }

    public void bindItemHolder(AlbumArtistViewHolder holder, int position) {
        IdNamePair item = items.get(position);
        holder.titleView.setText(item.name);
        if (holder.thumbnailView != null) {
            // The image is reloaded only when the name differs from the one last bound to this
            // holder, so rebinding the same name keeps the current image. The memory policies make
            // each load skip the memory cache and not store its result there.
            if (!item.name.equals(holder.lastBoundText))
                MyApplication.imageLoader.load(Toaster.getThumbnailUri(item))
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .fit().centerCrop().tag("s").noFade()
                        .into(holder.thumbnailView);
            holder.lastBoundText = item.name;
        }
    }

    public void setItems(ArrayList<IdNamePair> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public AlbumArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return layoutType;
    }
}
