package com.dorredor.lapptech.player;

/**
 * Callback that receives a volume step: 1 raises the volume by one, 2 lowers it.
 */
public interface VolumeStepListener {
    public void adjustVolume(int step);
}
