/*
 * Builds a dialog that lists the stored playlist names as radio rows, above a name field. A row
 * tap and the create button both go through choose, which loads the playlist or makes a new one,
 * closes the dialog, hands the playlist to the callback and then refreshes the host. The
 * constructor only builds the dialog; the caller shows it through the dialog field. autoDismiss is
 * off, so the dialog closes only through choose or Cancel.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

/**
 * Lets the user pick one of the playlists or name a new one (pre-filled with the suggested name).
 * The callback gets the playlist (a new one empty, the caller adds the songs and saves it), then the
 * host's playlists page is refreshed.
 */
public class AddToPlaylistDialog {
    /**
     * Assigned at the end of the constructor. The row and button listeners read it only when
     * clicked, so it is set by then.
     */
    MaterialDialog dialog;
    private final Context context;
    private final MusicActivity host;
    private final Callback callback;

    public AddToPlaylistDialog(Context context, MusicActivity host, String suggestedNewName, Callback callback) {
        this.context = context;
        this.host = host;
        this.callback = callback;
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_add_to_playlist, null);
        final EditText nameEdit = content.findViewById(R.id.et_playlistName);
        // With a null suggestion the field starts empty and the user must type a name before
        // creating.
        if (suggestedNewName != null) nameEdit.setText(suggestedNewName);
        RadioGroup group = content.findViewById(R.id.rg_playlists);
        for (final String name : FavoritesManager.getPlaylistNames(context)) {
            RadioButton row = (RadioButton) LayoutInflater.from(context).inflate(R.layout.layout_item_dialog_choice, group, false);
            row.setText(name);
            group.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(name);
                }
            });
        }
        dialog = new MaterialDialog.Builder(context)
                .title(R.string.add_to_playlist_title)
                .customView(content, false)
                .positiveText(R.string.add_to_playlist_create)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog d, @NonNull DialogAction which) {
                        String name = nameEdit.getText().toString().trim();
                        // A blank name, spaces included since it is trimmed, only shows a toast.
                        // Because autoDismiss is off, the dialog stays open for another try.
                        if (name.isEmpty()) Toaster.showToast(R.string.cant_be_empty, Toast.LENGTH_SHORT);
                        else choose(name);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog d, @NonNull DialogAction which) {
                        d.dismiss();
                    }
                })
                .build();
    }

    /** The playlist of that name, a new one when there is none. */
    private void choose(String name) {
        // A typed name that matches an existing playlist reuses that playlist, so Create never
        // makes a second playlist with the same name.
        Playlist playlist = FavoritesManager.getPlaylist(context, name);
        if (playlist == null) playlist = new Playlist(name, new ArrayList<Song>());
        dialog.dismiss();
        // Nothing is saved here: the callback gets an empty playlist for a new name, or the stored
        // one, and must add songs and save it itself.
        callback.onPlaylistSelected(playlist);
        // Host may be null, for example when the dialog is opened outside MusicActivity; then no
        // page refresh is done.
        if (host != null) host.refreshPlaylists();
    }

    public interface Callback {
        void onPlaylistSelected(Playlist p);
    }
}
