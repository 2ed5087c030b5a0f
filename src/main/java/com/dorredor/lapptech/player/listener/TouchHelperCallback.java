/*
 * Configures ItemTouchHelper for a list. Long-press drag is always on, and swipe works only when
 * the constructor flag allows it. Grid layouts drag in four directions and never swipe. Moves and
 * swipes are passed by adapter position to the ItemTouchListener. View holders that implement
 * ItemStateListener are told when a drag or swipe selects them and when it ends.
 */
package com.dorredor.lapptech.player.listener;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class TouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;
    private boolean swipeEnabled;

    public TouchHelperCallback(ItemTouchListener listener, boolean swipeEnabled) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Alpha is reset because swiping fades the view, and the holder may be reused for another
        // row.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof ItemStateListener) {
            ItemStateListener itemStateListener = (ItemStateListener) viewHolder;
            itemStateListener.onItemCleared();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // fade the item out as it is swiped away
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // The translation is set here by hand, because the default drawing is skipped for
            // swipes.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // Items of different view types cannot swap; returning false leaves both in place.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The listener's result is ignored, and the move is always reported as done.
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Only the start of a drag or swipe selects a row; the change back to idle on release is
        // handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemStateListener) {
                ItemStateListener itemStateListener = (ItemStateListener) viewHolder;
                itemStateListener.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        // The direction is not passed on, so both swipe directions are treated the same way.
        listener.onItemSwiped(viewHolder.getAdapterPosition(), viewHolder);
    }
}
