package com.norsanor.player.free.download;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.jalnerex.theme.ThemeColors;

/**
 * Row holder that forwards clicks to the PositionListener. The options button, the whole row and a
 * long press each map to a different callback.
 */
public class SongViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener{
    TextView title,albumOrArtist,duration;
    ImageView thumbnail;
    ImageView checkbox;

PositionListener l;
    public SongViewHolder(View v,PositionListener pl,boolean isSelected) {
        super(v);
        title=(TextView)v.findViewById(R.id.tv_title);
        albumOrArtist=(TextView)v.findViewById(R.id.tv_albumOrArtist);
        ImageView oBtn=(ImageView)v.findViewById(R.id.iv_options);
        duration=(TextView)v.findViewById(R.id.tv_duration);

        thumbnail=(ImageView)v.findViewById(R.id.iv_thumbnail);

        checkbox=(ImageView)v.findViewById(R.id.iv_checkbox);

        l=pl;
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
        oBtn.setOnClickListener(this);
        // The selected background is set only here, at construction, and nothing in this class
        // clears it.
        if (isSelected){
            v.setBackgroundDrawable(ThemeColors.getThemeDrawable(v.getContext(),R.attr.selected_background));
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.iv_options){
            l.onPositionMoved(getAdapterPosition());
        }else{
            l.onPositionSelected(getAdapterPosition());
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true so the long press is consumed.
        l.onPositionDeleted(getAdapterPosition());
        return true;
    }
}
