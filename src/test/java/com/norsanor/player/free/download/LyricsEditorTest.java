/*
 * Opens LyricsEditorDialog over a started BaseActivity and clicks its controls in order.
 * Select-all then paste replaces the old lyrics with the clipboard text, the search link starts
 * GhostSearchActivity, and Done hands the edited text to the save listener. Everything is read
 * back at the end, from the saved[] holder and from the started intent.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LyricsEditorTest {

    @Test
    public void pasteReplacesTheSelectionDoneSavesTrimmedAndSearchLooksUpTitleAndArtist() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        Activity activity = controller.get();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "  new words \n"));
        // A one-element array lets the anonymous listener hand back the saved text.
        final String[] saved = new String[1];
        // The title has surrounding spaces and a "(Live)" part, and the query checked below
        // contains neither.
        MaterialDialog editor = new LyricsEditorDialog(activity, "old words", " Song (Live) ", "The Band", "Album",
                new LyricsEditorDialog.LyricsSaveListener() {
                    @Override
                    public void onSave(String newLyrics) {
                        saved[0] = newLyrics;
                    }
                }).show();

        // Select-all comes first so the paste replaces "old words" rather than being inserted into
        // them.
        editor.findViewById(R.id.iv_selectAll).performClick();
        editor.findViewById(R.id.iv_paste).performClick();
        editor.findViewById(R.id.tv_searchLyricsOnline).performClick();
        editor.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("new words", saved[0]);

        // The search click started an activity, and Robolectric records its intent for this check.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(GhostSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("A_OSRCHRES", search.getAction());
        // The query is "lyrics", then the title without its spaces and parenthetical, then the
        // artist. The album is left out.
        assertEquals("lyrics Song The Band", search.getStringExtra("E_SRCHQ"));
        controller.pause().stop().destroy();
    }
}
