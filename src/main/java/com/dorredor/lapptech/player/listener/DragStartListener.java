/*
 * Callback an adapter uses to ask its host to start dragging a row.
 */
package com.dorredor.lapptech.player.listener;

import android.support.v7.widget.RecyclerView;

public interface DragStartListener {
    void onDragStart(RecyclerView.ViewHolder viewHolder);
}
