package com.dorredor.lapptech.player;

/**
 * Callback that receives a volume level each time a step is applied.
 */
public interface VolumeStepListener {
    public void adjustVolume(int volumeLevel);
}
