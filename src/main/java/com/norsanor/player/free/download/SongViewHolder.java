/*
 * Binds one song row and reports taps to a PositionListener by adapter position. A tap on the
 * options icon goes to onOptionsClicked, any other tap on the row goes to onPositionSelected, and
 * a long press goes to onPositionLongClicked.
 */
package com.norsanor.player.free.download;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.jalnerex.theme.ThemeColors;

public class SongViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener{
    TextView title,albumOrArtist,duration;
    ImageView thumbnail;
    ImageView checkbox;

PositionListener listener;
    /**
     * The selected background is set only here, at creation, and only when isSelected is true.
     */
    public SongViewHolder(View v,PositionListener listener,boolean isSelected) {
        super(v);
        title=v.findViewById(R.id.tv_title);
        albumOrArtist=v.findViewById(R.id.tv_albumOrArtist);
        ImageView optionsButton=v.findViewById(R.id.iv_options);
        duration=v.findViewById(R.id.tv_duration);

        thumbnail=v.findViewById(R.id.iv_thumbnail);

        checkbox=v.findViewById(R.id.iv_checkbox);

        this.listener=listener;
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
        optionsButton.setOnClickListener(this);
        if (isSelected){
            v.setBackgroundDrawable(ThemeColors.getThemeDrawable(v.getContext(),R.attr.selected_background));
        }
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition returns -1 while the row has no adapter position, and the listener
        // then receives that value.
        if (v.getId()==R.id.iv_options){
            listener.onOptionsClicked(getAdapterPosition());
        }else{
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
