/*
 * Receives moves and swipes from a touch-helper callback, given as adapter positions.
 */
package com.dorredor.lapptech.player.listener;

import android.support.v7.widget.RecyclerView;

public interface ItemTouchListener {
    boolean onItemMoved(int fromPosition, int toPosition);

    void onItemSwiped(int position, RecyclerView.ViewHolder holder);
}
