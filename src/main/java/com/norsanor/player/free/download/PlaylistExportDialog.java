/*
 * Builds a list dialog whose first entry is the favorites playlist and whose other entries are the
 * saved playlist names in FavoritesManager order. Picking an entry loads that playlist and passes
 * it to PlaylistUtils.exportPlaylist.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.text.Html;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class PlaylistExportDialog extends MaterialDialog.Builder {

    public PlaylistExportDialog(final Context context) {
        super( context );
        title( Html.fromHtml( context.getString( R.string.export_playlist_for_backup ) ) );
        content( Html.fromHtml( context.getString( R.string.export_playlist_backup_explain ) ) );
        // Index 0 is always favorites, so list position p > 0 maps to playlist name p - 1.
        List<String> plNames = new ArrayList<>();
        plNames.add( FavoritesManager.getFavorites( context ).name );
        for ( String s : FavoritesManager.getPlaylistNames( context ) ) {
            plNames.add( s );
        }
        items( plNames );

        itemsCallback( new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                Playlist playlistToExport;
                if ( position == 0 ) {
                    // The playlist is looked up again when an item is selected, using
                    // MusicActivity.instance rather than the dialog's context.
                    playlistToExport = FavoritesManager.getFavorites( MusicActivity.instance );
                } else {
                    playlistToExport = FavoritesManager.getPlaylist( MusicActivity.instance, FavoritesManager.getPlaylistNames( MusicActivity.instance ).get( position - 1 ) );
                }
                // Exports with the application context, not the dialog's own context.
                PlaylistUtils.exportPlaylist( PlaylistExportDialog.this.getContext().getApplicationContext(), playlistToExport );
            }
        } );
    }
}
