package com.dorredor.lapptech.player;

/**
 * Local broadcast actions of the playback service. Starting and pausing both send the one update
 * action that the library screen listens for.
 */
public class BroadcastActions {
    public static final String ACTION_PLAYBACK_UPDATE = "com.dorredor.lapptech.player.PLAYBACK_UPDATE";
    public static final String PLAYBACK_STARTED = ACTION_PLAYBACK_UPDATE;
    public static final String PLAYBACK_PAUSED = ACTION_PLAYBACK_UPDATE;
}
