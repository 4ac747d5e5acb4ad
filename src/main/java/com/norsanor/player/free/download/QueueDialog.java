/*
 * Shows the music service's queues in a RecyclerView inside a MaterialDialog and edits that list
 * in place. Tapping a row reports its index through QueueCallback and closes the dialog. The trash
 * icon removes a queue, the pencil icon opens a rename dialog, and the drag handle reorders queues
 * one step at a time. While it does this, the service's playing index (queueIndex) and the queue
 * the caller is showing (currentQueue, held as an object so it survives reordering) are kept in
 * step. Cancelling or dismissing calls onDismissed once and then drops every reference.
 */
package com.norsanor.player.free.download;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import in.jalnerex.theme.ThemeColors;

public class QueueDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    QueueCallback callback;
    MaterialDialog dialog;
    QueueAdapter adapter;
    RecyclerView recyclerView;
    MusicService musicService;
    LayoutInflater inflater;
    SongQueue renamingQueue;
    ItemTouchHelper touchHelper;
    Context context;
    /**
     * View type for a row that is both the playing queue and the caller's queue; it has to be a
     * compile-time constant because it is used as a switch case label.
     */
    private final int currentViewType = 4;
    private SongQueue currentQueue;

    /**
     * When musicService is null the constructor returns before building anything, so dialog and
     * every other field stay null.
     */
    public QueueDialog(Context context, final MusicService musicService, int currentQueueIndex, QueueCallback callback) {
        if ( musicService == null ) {
            return;
        }
        this.context = context;
        MaterialDialog.Builder md = new MaterialDialog.Builder( context );
        this.callback = callback;
        this.musicService = musicService;
        // currentQueueIndex must be a valid index into musicService.queues, because only the
        // object found there is kept.
        this.currentQueue = musicService.queues.get( currentQueueIndex );
        inflater = LayoutInflater.from( context );
        recyclerView = new RecyclerView( context );

        {//--------------------- PADDING ---------------------
            int padding = ( int ) context.getResources().getDimension( R.dimen.dp5 );
            // Top padding is twice the side and bottom padding.
            recyclerView.setPadding( padding, 2 * padding, padding, padding );
        }
        adapter = new QueueAdapter();

        recyclerView.setAdapter( adapter );
        recyclerView.setLayoutManager( new LinearLayoutManager( context ) );

        md.customView( recyclerView, false );
        md.title( R.string.queues );    // label

        {//--------------------- ICON ---------------------
            // mutate() gives this drawable its own state, so tinting it does not change other
            // users of the same resource.
            Drawable d = context.getResources().getDrawable( R.drawable.ic_queue ).mutate();
            Toaster.tintDrawable( ThemeColors.colors[ 5 ], d );
            md.icon( d );
        }

        md.dismissListener(this);
        md.cancelListener(this);

        touchHelper = new ItemTouchHelper( new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                // Only vertical moves are allowed and no swipe flags are set, so onSwiped is never
                // called.
                return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.UP | ItemTouchHelper.DOWN) | makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder dragThese, final RecyclerView.ViewHolder onTopOfThis) {

                // A drag over a far row is narrowed to the adjacent row, so each call swaps
                // exactly two neighbours; for example, src 2 and dst 5 becomes dst 3.
                int src = dragThese.getAdapterPosition();
                int dst = onTopOfThis.getAdapterPosition();

                // only swap with the adjacent item
                if ( src < dst ) {

                    if ( dst - src > 1 ) {
                        dst = src + 1;
                    }
                } else if ( src > dst ) {

                    if ( src - dst > 1 ) {
                        dst = src - 1;
                    }
                } else {
                    return false;
                }
                ( ( QueueViewHolder ) dragThese ).queueNumText.setText( String.valueOf( dst + 1 ) );
                ( ( QueueViewHolder ) onTopOfThis ).queueNumText.setText( String.valueOf( src + 1 ) );

                // The two moving rows get swapped numbers directly, because their adapter
                // positions do not change until notifyItemMoved runs; the other visible rows are
                // renumbered from their current positions.
                int childCount = recyclerView.getChildCount();

                for ( int i = 0; i < childCount; i++ ) {
                    RecyclerView.ViewHolder w = recyclerView.getChildViewHolder( recyclerView.getChildAt( i ) );
                    if ( w != dragThese && w != onTopOfThis ) {
                        ( ( QueueViewHolder ) w ).queueNumText.setText( String.valueOf( w.getAdapterPosition() + 1 ) );
                    }
                }
                // Because dst and src are now neighbours, both branches swap them; for example,
                // with [A,B,C], src 0 and dst 1, remove(1) returns B and add(0, B) gives [B,A,C].
                if ( src < dst ) {  // move down
                    QueueDialog.this.musicService.queues.add( src, QueueDialog.this.musicService.queues.remove( dst ) );
                } else { // move up
                    QueueDialog.this.musicService.queues.add( dst, QueueDialog.this.musicService.queues.remove( src ) );
                }

                // The playing index follows its queue through the swap: if it sat at src it is now
                // at dst, and the reverse.
                if ( src == QueueDialog.this.musicService.queueIndex ) {
                    QueueDialog.this.musicService.queueIndex = dst;

                } else if ( dst == QueueDialog.this.musicService.queueIndex ) {
                    QueueDialog.this.musicService.queueIndex = src;
                }

                // If the caller's queue was one of the two swapped, its new index is reported
                // right away.
                if ( QueueDialog.this.musicService.queues.get( src ) == currentQueue ) {
                    QueueDialog.this.callback.onQueueSelected( src );
                } else if ( QueueDialog.this.musicService.queues.get( dst ) == currentQueue ) {
                    QueueDialog.this.callback.onQueueSelected( dst );
                }
                // The adapter is told only after the list has changed, so it sees the new order.
                adapter.notifyItemMoved( src, dst );
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

            }
        } );
        touchHelper.attachToRecyclerView( recyclerView );
        dialog = md.build();
    }

    /**
     * Relies on renamingQueue having been set by the row's click handler, which also provides the
     * prefilled current name.
     */
    public void renameQueue() {
        final MaterialDialog.Builder md = new MaterialDialog.Builder( context )
                .title( R.string.rename_queue )
                .input( context.getString( R.string.new_name_here ),
                        renamingQueue.queueName,
                        false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                dialog.dismiss();
                                // The library already refuses empty input (the false argument);
                                // trimming here also catches a name that is only spaces.
                                CharSequence newName = input.toString().trim();

                                if ( newName.length() == 0 ) {
                                    Toaster.showToast( R.string.cant_be_empty, Toast.LENGTH_SHORT );
                                    return;
                                }

                                if ( renamingQueue != null ) {

                                    // Duplicate names are refused with a toast, and the queue
                                    // keeps its old name.
                                    if ( !Utils.hasQueueNamed( newName.toString(), musicService.queues ) ) {

                                        renamingQueue.queueName = newName.toString();
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText( QueueDialog.this.dialog.getContext(),
                                                context.getString( R.string.already_a_queue_with_name_x, newName ),
                                                Toast.LENGTH_LONG ).show();
                                    }
                                }
                                // Cleared after any non-empty input, whether or not the rename
                                // succeeded.
                                renamingQueue = null;
                            }
                        } ).positiveText( R.string.rename ).negativeText( R.string.cancel );

        md.show();
    }

    /**
     * A cancelled dialog is also dismissed, so both handlers can run; nulling callback here makes
     * onDismissed fire only once.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {

        if ( callback != null ) {
            callback.onDismissed();
        }

        if ( touchHelper != null ) {
            touchHelper.attachToRecyclerView( null );
        }
        if ( recyclerView != null ) {
            recyclerView.setLayoutManager( null );
            recyclerView.setAdapter( null );
        }
        touchHelper = null;
        callback = null;
        adapter = null;
        recyclerView = null;
        musicService = null;
        dialog = null;
        currentQueue = null;
        context = null;
    }

    /**
     * Detaches the touch helper and adapter from the view and clears every field, so nothing in
     * the dialog keeps the service or context alive.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {

        if ( callback != null ) {
            callback.onDismissed();
        }

        if ( touchHelper != null ) {
            touchHelper.attachToRecyclerView( null );
        }

        if ( recyclerView != null ) {
            recyclerView.setLayoutManager( null );
            recyclerView.setAdapter( null );
        }
        touchHelper = null;
        callback = null;
        recyclerView = null;
        adapter = null;
        musicService = null;
        inflater = null;
        renamingQueue = null;
        dialog = null;
        currentQueue = null;
        context = null;
    }

    /**
     * Positions passed to onQueueSelected are indexes into musicService.queues at the time of the
     * call.
     */
    interface QueueCallback {

        void onQueueSelected(int queueIndex);

        void onDismissed();
    }

    /**
     * Reads musicService.queues directly with no copy of its own, so every change to that list
     * must be followed by a notify call.
     */
    class QueueAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return musicService.queues.size();
        }

        public QueueViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate( R.layout.layout_item_queue_dialog_spinner, parent, false );
            return new QueueViewHolder( v, viewType );
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindQueueItem( ( QueueViewHolder ) holder, position );
        }

        /**
         * Only the text is bound here; the play icon and radio state come from the view type,
         * which RecyclerView matches when it reuses holders.
         */
        public void bindQueueItem(QueueViewHolder holder, int position) {
            holder.queueNameText.setText( musicService.queues.get( position ).queueName );
            holder.queueNumText.setText( position + 1 + "" );
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder( parent, viewType );
        }

        @Override
        public int getItemViewType(int position) {
            // 4 means the row is both playing and the caller's queue, 1 playing only, 2 the
            // caller's queue only, 3 neither.
            if ( ( position == musicService.queueIndex && musicService.queues.get( position ) == currentQueue ) ) {
                return currentViewType;
            } else if ( position == musicService.queueIndex ) {
                return 1;
            } else if ( musicService.queues.get( position ) == currentQueue ) {
                return 2;
            } else {
                return 3;
            }
        }

    }

    class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView draggerIcon, renameIcon, deleteIcon, playIcon;
        TextView queueNumText, queueNameText;
        AppCompatRadioButton radioButton;

        /**
         * The per-type setup runs once, in the constructor: type 1 keeps the layout's own state, 2
         * hides the play icon and checks the radio, 3 hides the play icon, and 4 only checks the
         * radio.
         */
        public QueueViewHolder(View view, int viewType) {
            super( view );
            draggerIcon = view.findViewById( R.id.iv_dragger );
            renameIcon = view.findViewById( R.id.iv_rename );
            deleteIcon = view.findViewById( R.id.iv_queue_delete );
            playIcon = view.findViewById( R.id.iv_playOrNot );
            radioButton = view.findViewById( R.id.rb_radioButton );
            queueNumText = view.findViewById( R.id.tv_queueNum );
            queueNameText = view.findViewById( R.id.tv_queueName );
            int color = ThemeColors.colors[ 5 ];
            radioButton.setSupportButtonTintList( ColorStateList.valueOf( color ) );
            switch ( viewType ) {

                case 2:
                    playIcon.setVisibility( View.INVISIBLE );
                    radioButton.setChecked( true );
                    break;

                case 3:
                    playIcon.setVisibility( View.INVISIBLE );
                    break;

                case currentViewType:
                    radioButton.setChecked( true );
                    break;
            }
            view.setOnClickListener( this );
            deleteIcon.setOnClickListener( this );
            renameIcon.setOnClickListener( this );
            radioButton.setOnClickListener( this );
            // Pressing the handle starts a drag; lifting it rebinds every row so view types and
            // numbers match the new order. Returning true consumes the touch.
            draggerIcon.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                        touchHelper.startDrag( QueueViewHolder.this );

                    } else if ( event.getAction() == MotionEvent.ACTION_UP ) {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            } );
        }

        @Override
        public void onClick(View view) {
            // The row itself and the radio button both fall through to the default branch.
            switch ( view.getId() ) {

                case R.id.iv_queue_delete:

                    // getAdapterPosition can be -1 while a layout update is pending, so
                    // out-of-range positions are ignored.
                    if ( getAdapterPosition() >= 0 && getAdapterPosition() < musicService.queues.size() ) {
                        SongQueue deleting = musicService.queues.get( getAdapterPosition() );
                        // The caller's queue moves if it is the one deleted or if it sits after
                        // it; for example, with current at 3, deleting 1 moves it to 2.
                        boolean currentMoves = currentQueue == deleting || musicService.queues.indexOf( currentQueue ) > getAdapterPosition();
                        musicService.removeQueue( getAdapterPosition() );

                        // If the current queue was deleted, the queue now at its place, or the
                        // last one when it was last, becomes current. The current queue's index is
                        // reported whenever the deletion moved it.
                        if ( currentQueue == deleting ) {
                            // getAdapterPosition still returns the old position because nothing
                            // has been notified yet; for example, deleting the last of 4 gives
                            // min(3, 2) = 2.
                            currentQueue = musicService.queues.get( Math.min( getAdapterPosition(), musicService.queues.size() - 1 ) );
                        }
                        if ( currentMoves ) {
                            callback.onQueueSelected( musicService.queues.indexOf( currentQueue ) );
                        }
                        // Rebinds everything because view types and numbers can change for any
                        // row.
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case R.id.iv_rename:
                    // Must be set before renameQueue runs, because that method reads it for the
                    // prefill and for the target.
                    renamingQueue = musicService.queues.get( getAdapterPosition() );
                    renameQueue();
                    break;

                default:

                    // Dismissing triggers onDismiss, which nulls the fields, so this branch uses
                    // nothing afterwards.
                    callback.onQueueSelected( getAdapterPosition() );
                    dialog.dismiss();
                    break;
            }
        }
    }
}
