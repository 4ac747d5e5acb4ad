/*
 * Builds a dialog with one radio row per queue, labelled with its 1-based position and queue name,
 * and pre-checks the row at currentQueueIndex. A row tap reports the 0-based index to the callback
 * and then dismisses the dialog. With an index outside the stack's range, no row starts checked.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Stack;

/**
 * Lets the user pick one of the queues, "n. name" in stack order, the given queue checked. Picking
 * one reports its index and closes the dialog.
 */
public class AddToQueueDialog {
    MaterialDialog dialog;

    public AddToQueueDialog(Context context, Stack<SongQueue> queues, int currentQueueIndex, final Callback callback) {
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_add_to_queue, null);
        RadioGroup group = content.findViewById(R.id.rg_queues);
        for (int i = 0; i < queues.size(); i++) {
            // A final copy per row, because the anonymous listener cannot capture the changing
            // loop variable i.
            final int index = i;
            RadioButton row = (RadioButton) LayoutInflater.from(context).inflate(R.layout.layout_item_dialog_choice, group, false);
            // The label is 1-based while the reported index is 0-based; the second queue shows "2.
            // name" and reports 1.
            row.setText((i + 1) + ". " + queues.get(i).queueName);
            group.addView(row);
            row.setChecked(i == currentQueueIndex);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onQueueSelected(index);
                    // Dismissal comes after the callback. The dialog field is always assigned by
                    // click time, since the builder runs before any row can be tapped.
                    dialog.dismiss();
                }
            });
        }
        dialog = new MaterialDialog.Builder(context)
                .title(R.string.add_to_queue_title)
                .customView(content, false)
                .negativeText(R.string.cancel)
                .build();
    }

    public interface Callback {
        void onQueueSelected(int queueIndex);
    }
}
