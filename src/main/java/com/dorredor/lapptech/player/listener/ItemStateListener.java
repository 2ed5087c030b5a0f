/*
 * Lets a row react when a touch helper selects or releases it.
 */
package com.dorredor.lapptech.player.listener;

public interface ItemStateListener {
    void onItemSelected();

    void onItemCleared();
}
