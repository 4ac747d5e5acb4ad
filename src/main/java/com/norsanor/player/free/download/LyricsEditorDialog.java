/*
 * Builds a dialog for editing a song's lyrics in a text field, with actions to select all, paste
 * from the clipboard and open an online lyrics search. The constructor inflates the layout, fills
 * the field with the initial lyrics and routes the three action views to onClick. Pressing Done
 * hands the trimmed text to the LyricsSaveListener, while Cancel saves nothing.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class LyricsEditorDialog extends MaterialDialog.Builder implements View.OnClickListener {
    EditText mEtLyricsEditor;
    String mTitle, mArtist, mAlbum;
    LyricsSaveListener mSaveListener;

    /**
     * Title, artist and album must be non-null because each is trimmed here; the trimmed title and
     * artist later form the search query.
     */
    public LyricsEditorDialog(final Context context, String initLyrics, String title, String artist, String album, final LyricsSaveListener saver) {
        super(context);
        this.mTitle = title.trim();
        this.mArtist = artist.trim();
        this.mAlbum = album.trim();
        this.mSaveListener = saver;
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_lyrics_editor, null);

        mEtLyricsEditor = layout.findViewById(R.id.et_lyrics);
        mEtLyricsEditor.setText(initLyrics);

        layout.findViewById(R.id.tv_searchLyricsOnline).setOnClickListener(this);
        layout.findViewById(R.id.iv_selectAll).setOnClickListener(this);
        layout.findViewById(R.id.iv_paste).setOnClickListener(this);

        customView(layout, false);
        negativeText(R.string.cancel);
        positiveText(R.string.done);

        // Only the positive button reports back, so the listener never hears of a cancel, and
        // leading and trailing whitespace is dropped before saving.
        onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                mSaveListener.onSave(mEtLyricsEditor.getText().toString().trim());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_searchLyricsOnline: {
                // The query is the word lyrics followed by the normalized title and artist, space
                // separated; for example, title Rain and artist Nova give roughly "lyrics Rain
                // Nova", depending on what normalizeTag returns.
                getContext().startActivity(new Intent(getContext(), GhostSearchActivity.class).setAction("A_OSRCHRES")
                        .putExtra("E_SRCHTY", 0)
                        .putExtra("E_SRCHTI", context.getString(R.string.search_lyrics_with))
                        .putExtra("E_SRCHQ", "lyrics " + AppUtils.normalizeTag(mTitle) + " " + AppUtils.normalizeTag(mArtist)));
                break;
            }
            case R.id.iv_selectAll:
                mEtLyricsEditor.setSelection(0, mEtLyricsEditor.getText().length());
                break;
            // Pasted text replaces the current selection, or is inserted at the cursor when start
            // and end coincide; an empty clipboard gives empty text, which just deletes any
            // selection.
            case R.id.iv_paste:
                ClipboardManager cManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence paste = cManager.getText();
                String pasteText = paste == null ? "" : paste.toString().trim();
                Editable text = mEtLyricsEditor.getText();
                text.replace(mEtLyricsEditor.getSelectionStart(), mEtLyricsEditor.getSelectionEnd(), pasteText);
                break;
        }
    }

    public interface LyricsSaveListener {
        public void onSave(String newLyrics);
    }
}
