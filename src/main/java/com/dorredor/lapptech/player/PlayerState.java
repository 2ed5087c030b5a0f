/*
 * Shared playback, effect, theme and screen state for the player, kept in public static fields of
 * a class with no methods, so any class in the process reads and writes the same values directly.
 * Nothing here guards access, so each field holds whatever its last writer set, and reference
 * fields without an initializer start as null. Several index fields start at -1 to mean that
 * nothing has been chosen yet, while counters and modes start at 0 or 1 as written below.
 */
package com.dorredor.lapptech.player;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class PlayerState {

    public static int playIndex;
    public static MusicService musicService;
    public static boolean isPlaying;
    public static int outputIndex;
    public static int theme=0;
    public static boolean isEqualizerOn;
    public static float bassLevel=0f;
    public static int repeatMode;
    public static boolean isBassBoostOn;
    public static float virtualizerLevel=0f;
    public static float gainLeft=1,gainRight=1;
    public static float lastVolumeRotation=1,lastBalanceRotation=1;
    public static String[] rowTextColors;
    /**
     * Ten slots per band array here and in bandLevels and bandLevelTexts, all zero or empty at
     * start, so band indexes run 0 to 9.
     */
    public static int[] bandProgress={0,0,0,0,0,0,0,0,0,0};
    public static boolean closeRequested=false;
    public static float lastVirtualizerRotation=1;
    public static int[] bandLevels={0,0,0,0,0,0,0,0,0,0};
    public static String[] bandLevelTexts={"","","","","","","","","",""};
    /**
     * Nine slots, unlike the ten-slot band arrays above.
     */
    public static int[] reverbPresetValues={0,0,0,0,0,0,0,0,0};
    public static int eqMode=1,savedVolume;
    public static boolean isShuffling=false;
    public static int shuffleMode=1;
    public static int lastSongIndex=-1;
    public static int rateIndex=1;
    public static int balanceMode=1;
    public static int lastRepeatMode=1;
    public static int pendingIndex=-1;
    /**
     * bandSteps, rowBackgrounds and bandGains have no initializer and stay null until something
     * assigns them.
     */
    public static int channelCount=1,bandSteps[],rowBackgrounds[],bandGains[][];
    public static ArrayList<Song> songQueue,originalQueue;
    public static boolean themeChanged=false,isPrepared=false,isReady=false,playlistsChanged=false;
    public static ArrayList<Preset> presets;
    public static int playingFrom=0;
    public static int selectedPresetIndex=-1;
    public static Context appContext,serviceContext,mainContext;
    public static int scrollPosition=0,songPosition=0;
    public static String currentDurationText,currentTitle;
    public static Activity activity;
    public static Boolean isFavorite=false;
    public static boolean isRepeat;
    public static int bassBoostState,selectedPreset,savedBassLevel,presetPosition;
    public static float bassRotation,lastBassRotation;
    public static int saveAllowed,bandRange,tenthBandProgress,selectedIndex,currentTab,editMode,touchState;
    public static boolean pendingVisible,isResumed;
}
