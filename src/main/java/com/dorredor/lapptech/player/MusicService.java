/*
 * Runs music playback as a foreground service that keeps its MediaPlayer, Equalizer, play state
 * and queue index in static fields, so screens and the notification receiver read and drive them
 * directly, while the songs come from PlayerState.songQueue at currentIndex. To play a song it
 * sets the data source and prepares synchronously; to pause it saves the position and resets the
 * player, and to resume it prepares the same song again and seeks back. Next and previous move the
 * index at once but start playback only after a one-second timer. Incoming and answered calls
 * pause playback and the end of a call resumes it, while updateNotification rebuilds the ongoing
 * notification with id 1, whose buttons send the broadcasts MyBroadCastReceiver handles.
 * PlayerState.appContext must be set before the service is created, because initPlayer and
 * updateNotification read it.
 */
package com.dorredor.lapptech.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Seconds left on a countdown, taken from the "progress" extra of the ACTION_TIMER broadcast;
     * when above 0 it is shown in the big notification as mm:ss.
     */
    private int countDownSeconds=0;
    /**
     * The pending one-second delay before a skipped-to song starts; each new skip cancels the
     * previous one.
     */
    CountDownTimer skipTimer;

    public static boolean isRunning=false;

    /**
     * Millisecond position saved at the last pause; resuming seeks to one less than it, and
     * onTaskRemoved stores it as "pos_during_pause".
     */
    public static int pausePosition;

    private ProgressReceiver progressReceiver;

    public final IBinder binder=new LocalBinder(); //for local music service
    public static Context appContext;

    public static SharedPreferences sharedPrefs;

    //use the given uri in player service
    public static Uri currentTrackUri;

    public static NotificationManager notificationManager;
    public static RemoteViews smallNotificationView;
    public static RemoteViews bigNotificationView;
    public static MediaPlayer mediaPlayer=null; //for audio playback
    public static int currentIndex=0; //the position of the song in currently played playlist
    public static boolean shuffle=false; //for shuffle functionality
    public static boolean repeat=true; //for repeat functionality
    public static Notification notification=null;
    public static PendingIntent pendingIntent=null;
    public static Intent actionIntent=null;

    public static int currentVolume;
    public static int bassLevel;
    public static Equalizer equalizer;
    public static AudioManager audioManager;

    public static boolean stopRequested;
    public static boolean notificationShown;
    public static int lastVolume;
    public static int virtualizerProgress;
    public static int balancePosition=250;

    public ArrayList<Song> playlist;

    public static int initialBand = 1;
    public static int initialStep = 1;

    public static enum AdvanceMode{userChoice, automatic}
    /**
     * automatic marks a pause the call listener may undo when a call ends; userChoice, set when
     * the user pauses or closes from the notification or when the task is removed, keeps playback
     * paused. Every play path sets it back to automatic.
     */
    public static AdvanceMode advanceMode = AdvanceMode.automatic;

    public static enum PlayState{idle, pause, play}
    /**
     * Starts as idle, so the first playCurrentSong uses the player from onCreate without resetting
     * it; the play paths and pauses then switch it between play and pause.
     */
    public static PlayState playState=PlayState.idle;

    enum Step{first, second, third, fourth}

    enum Phase{first, second}

    public static Phase startPhase= Phase.first;
    public static Step startStep= Step.first;
    public static boolean isPreparing;

    PhoneStateListener phoneListener;
    TelephonyManager telephonyManager;

    @SuppressLint("DefaultLocale")
    public static String currentPositionText(){
        long currentPositionMillis=mediaPlayer.getCurrentPosition();
        // The + 1 moves each value up one second, e.g. 59 999 ms gives 59 + 1 = 60 s, shown as
        // "1:00", and position 0 shows "0:01".
        long seconds = currentPositionMillis/ 1000 + 1;
        return String.format("%d:%02d",seconds / 60, seconds % 60);
    }

    @SuppressLint("DefaultLocale")
    public static String formatMillis(String ms){
        long seconds=0;
        try {
            // e.g. "125000" gives 125 + 1 = 126 s, shown as "2:06"; a null string also throws here
            // and gives 0:00.
            seconds=Long.parseLong(ms) / 1000 + 1;
        } catch (Exception e){
            // an unparsable value is shown as 0:00
        }
        return String.format("%d:%02d",seconds / 60, seconds % 60);
    }

    /**
     * Sends the system-wide metachanged broadcast with the song's tags, its duration and the
     * player's current position, always flagged as playing; mediaPlayer and PlayerState.appContext
     * must be non-null.
     */
    public static void broadcastMetaChanged(Song song){
        Intent intent = new Intent();
        intent.setAction("com.android.music.metachanged");
        Bundle bundle = new Bundle();
        bundle.putString("track", song.getTitle());
        bundle.putString("artist", song.getArtist());
        bundle.putString("album", song.getAlbum());

        // A duration that is not a number string is logged and sent as 0.
        long duration=0;
        try {
            duration = Long.parseLong(song.getDuration());
        } catch (Exception e){
            e.printStackTrace();
        }
        bundle.putLong("duration", duration);
        bundle.putLong("position", mediaPlayer.getCurrentPosition());

        bundle.putBoolean("playing", true);
        bundle.putString("scrobbling_source", "com.dorredor.lapptech.player");
        intent.putExtras(bundle);
        PlayerState.appContext.sendBroadcast(intent);
    }

    /**
     * Carries the same extras as broadcastMetaChanged on the playstatechanged action, but the
     * playing flag comes from the caller.
     */
    public static void broadcastPlayStateChanged(Song song, boolean isPlaying){
        Intent intent = new Intent();
        intent.setAction("com.android.music.playstatechanged");
        Bundle bundle = new Bundle();
        bundle.putString("track", song.getTitle());
        bundle.putString("artist", song.getArtist());
        bundle.putString("album", song.getAlbum());

        long duration=0;
        try {
            duration = Long.parseLong(song.getDuration());
        } catch (Exception e){
            e.printStackTrace();
        }
        bundle.putLong("duration", duration);
        bundle.putLong("position", mediaPlayer.getCurrentPosition());

        bundle.putBoolean("playing", isPlaying);
        bundle.putString("scrobbling_source", "com.dorredor.lapptech.player");
        intent.putExtras(bundle);
        PlayerState.appContext.sendBroadcast(intent);
    }

    @SuppressLint("DefaultLocale")
    public static String durationText(){
        long durationTimeMS=0;
        // The duration is read only while playing; otherwise it counts as 0 and the text is
        // "0:01". While playing, 200 000 ms gives 201 s, shown as "3:21".
        if (mediaPlayer.isPlaying()) {
            durationTimeMS=mediaPlayer.getDuration();
        }
        long seconds = durationTimeMS / 1000 + 1;
        return String.format("%d:%02d",seconds / 60, seconds % 60);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(progressReceiver==null){
            progressReceiver=new ProgressReceiver();
        }

        // Each ACTION_TIMER broadcast carrying a new countdown refreshes the notification;
        // onDestroy unregisters this receiver.
        registerReceiver(progressReceiver,new IntentFilter("ACTION_TIMER"));

        playlist=new ArrayList<>();

        // The service hands itself on and creates the player, equalizer and audioManager that
        // every screen uses before audioManager is read.
        PlayerState.musicService=this;
        initPlayer();
        // The music stream volume at creation becomes the starting currentVolume.
        currentVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Pauses on a ringing or answered call and marks the pause automatic, and when the line
        // goes idle it resumes only if the pause is still marked automatic, so a pause the user
        // chose during the call stays.
        phoneListener=new PhoneStateListener(){
            public void onCallStateChanged(int state, String incomingNumber){
                if(state==TelephonyManager.CALL_STATE_RINGING)
                {
                    if(!playState.equals(PlayState.idle) && playState.equals(PlayState.play))
                    {
                        advanceMode=AdvanceMode.automatic;
                        togglePlayPause();
                    }
                }
                else if(state==TelephonyManager.CALL_STATE_IDLE)
                {
                    if(!playState.equals(PlayState.idle) && mediaPlayer!=null && !mediaPlayer.isPlaying()
                            && advanceMode.equals(AdvanceMode.automatic))
                    {
                        // Forcing pause makes togglePlayPause take its resume branch, which
                        // prepares the song again at pausePosition.
                        playState=PlayState.pause;
                        togglePlayPause();
                    }
                }
                else if(state==TelephonyManager.CALL_STATE_OFFHOOK)
                {
                    if(!playState.equals(PlayState.idle) && playState.equals(PlayState.play))
                    {
                        advanceMode=AdvanceMode.automatic;
                        togglePlayPause();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Without a telephony service no call handling is registered, and playback works without
        // it.
        if (telephonyManager != null){
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // The notification must exist before startForeground, which shows it under id 1, the same
        // id updateNotification and onTaskRemoved use.
        updateNotification();

        startForeground(1, notification);
    }

    /**
     * Writes the countdown into this service instance's countDownSeconds and redraws the
     * notification.
     */
    private class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            Log.d("MusicService","BroadCast Received");
            // A missing extra gives 0, which hides the countdown.
            countDownSeconds = intent.getIntExtra("progress",0);
            updateNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        PlayerState.lastRepeatMode = 1;
        // With repeat false the same index plays again; with repeat true playNext advances and
        // wraps at the end of the queue.
        if (!repeat) {
            playCurrentSong();
        } else {
            playNext();
        }
        PlayerState.isEqualizerOn=true;
        updateCurrentUri();
        updateNotification();
    }

    @Override
    public void onDestroy() {
        Log.d("MyService", "onDestroy");
        // remember the current song for the next start
        if (currentIndex < PlayerState.songQueue.size()) {
            getSharedPreferences(getString(R.string.shared_pref), MODE_PRIVATE).edit()
                    .putLong("audio_id", PlayerState.songQueue.get(currentIndex).getId())
                    .apply();
        }
        unregisterReceiver(progressReceiver);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // The player and equalizer are released together, both statics become null and the queue
        // is cleared, so later code must check mediaPlayer for null.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            equalizer.release();
            equalizer = null;
            PlayerState.songQueue.clear();
        }
        stopForeground(true);
        // The next start of MainActivity starts a new service.
        PlayerState.musicService = null;
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after an error, so a failing track
        // is treated like a finished one.
        return false;
    }

    /**
     * Each player gets its own Equalizer tied to its audio session at priority 0, so a new player
     * needs a new equalizer. The ones it replaces are released.
     */
    void initPlayer(){ // just initializing the player, no playback
        if(mediaPlayer!=null){
            mediaPlayer.release();
            equalizer.release();
        }
        mediaPlayer=new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        audioManager=(AudioManager)(PlayerState.appContext.getSystemService(Context.AUDIO_SERVICE));
        equalizer=new Equalizer(0, mediaPlayer.getAudioSessionId());
        equalizer.setEnabled(true);
    }

    /**
     * Applies the stored band levels to a freshly created player and prepares synchronously;
     * playState is set to play afterwards, or to pause when the song cannot be prepared.
     */
    public void applyEqualizerAndPlay(){ // init the player and start playback
        if(!playState.equals(PlayState.idle)){
            if(mediaPlayer!=null){
                mediaPlayer.reset();
            } else {
                initPlayer();
            }
        }

        PlayerState.lastRepeatMode=1;
        stopRequested=false;

        initPlayer();
        try {
            isPreparing=true;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // An index outside the queue or an unreadable path jumps to the catch below.
            mediaPlayer.setDataSource(PlayerState.songQueue.get(currentIndex).getPath());

            // set the equalizer parameters
            equalizer.setBandLevel((short)0,(short)PlayerState.bandLevels[0]);
            equalizer.setBandLevel((short)0,(short)PlayerState.bandLevels[1]);
            equalizer.setBandLevel((short)1,(short)PlayerState.bandLevels[2]);
            equalizer.setBandLevel((short)1,(short)PlayerState.bandLevels[3]);
            equalizer.setBandLevel((short)2,(short)PlayerState.bandLevels[4]);
            equalizer.setBandLevel((short)2,(short)PlayerState.bandLevels[5]);
            equalizer.setBandLevel((short)3,(short)PlayerState.bandLevels[6]);
            equalizer.setBandLevel((short)3,(short)PlayerState.bandLevels[7]);
            equalizer.setBandLevel((short)4,(short)PlayerState.bandLevels[8]);
            equalizer.setBandLevel((short)4,(short)PlayerState.bandLevels[9]);

            // prepare blocks until the file is ready; on failure neither the state change nor the
            // "change" broadcast happens.
            mediaPlayer.prepare();


        } catch (Exception e) {
            e.printStackTrace();
            // Nothing plays, so the state is not marked playing.
            playState=PlayState.pause;
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                PlayerState.isPrepared=true;
            }
        });

        // Marking playback automatic lets a later call pause it and resume it afterwards.
        advanceMode=AdvanceMode.automatic;
        playState=PlayState.play;

        PlayerState.appContext.sendBroadcast(new Intent("change"));
    }

    public void playCurrentSong(){
        // Resetting returns the player to its idle state so a new data source can be set.
        if(!playState.equals(PlayState.idle)){
            if(mediaPlayer!=null){
                mediaPlayer.reset();
            } else {
                initPlayer();
            }
        }

        PlayerState.lastRepeatMode=1;
        // A new play clears any stop request set by the notification's close action.
        stopRequested=false;

        try {
            isPreparing=true;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // An index outside songQueue or an unreadable path is logged, not rethrown, and leaves
            // the song paused.
            mediaPlayer.setDataSource(PlayerState.songQueue.get(currentIndex).getPath());
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.e("MusicService", String.valueOf(e));
            playState=PlayState.pause;
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // On prepare the song's tags are broadcast before playback starts, and
                // PLAYBACK_STARTED is then sent to local listeners.
                broadcastMetaChanged(PlayerState.songQueue.get(currentIndex));
                mediaPlayer.start(); //start playback
                PlayerState.isPrepared=true;
                PlayerState.lastRepeatMode=1;
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(BroadcastActions.PLAYBACK_STARTED));
                Log.e("MusicService", "MediaPlayer prepared");

                // onTaskRemoved saves songPosition as "songPos".
                if(PlayerState.songQueue.size()>currentIndex){
                    PlayerState.songPosition=PlayerState.songQueue.get(currentIndex).getPosition();
                }
            }
        });
        // The state becomes play once prepare returns without error.
        advanceMode=AdvanceMode.automatic;
        playState=PlayState.play;
        PlayerState.appContext.sendBroadcast(new Intent("change"));
    }

    public void togglePlayPause(){
        // With a null player nothing changes.
        if(mediaPlayer!=null) {
            // Pausing stores the position and then resets the player, which drops its source; so
            // resuming goes through playCurrentSong and seeks back, e.g. a pause at 30 000 ms
            // resumes at 29 999 ms.
            if (playState.equals(PlayState.play)) {
                if(PlayerState.songQueue.size()>currentIndex){
                    // The stopped-playing broadcast is sent only when currentIndex points into the
                    // queue.
                    broadcastPlayStateChanged(PlayerState.songQueue.get(currentIndex), false);
                }
                pausePosition=mediaPlayer.getCurrentPosition();
                mediaPlayer.reset();
                playState=PlayState.pause;
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(BroadcastActions.PLAYBACK_PAUSED));
            } else {
                playState=PlayState.play;
                playCurrentSong();
                mediaPlayer.seekTo(pausePosition - 1);
            }
        }
    }

    public void playNext(){
        // With 3 songs, index 2 becomes 3, which equals the size and wraps to 0. With an empty
        // queue the index becomes 1, and the get then fails inside playCurrentSong's try, leaving
        // the state paused.
        currentIndex+=1;

        if(currentIndex==PlayerState.songQueue.size()){ //wrap around to the first song
            currentIndex=0;
        }
        playState=PlayState.play;

        // The URI changes at once so the notification and receiver show the new song while
        // playback waits for the timer.
        updateCurrentUri();

        if(skipTimer!=null){
            skipTimer.cancel();
        }
        // After one second with no further skip the song starts; a skip within that second cancels
        // this timer, so rapid presses prepare only the last index.
        skipTimer=new CountDownTimer(1000,500) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                playCurrentSong();
                updateNotification();
            }
        };
        skipTimer.start();
    }

    public void playPrevious(){
        // With 3 songs, index 0 becomes -1 and wraps to 2.
        currentIndex-=1;
        if(currentIndex==-1){
            currentIndex=PlayerState.songQueue.size()-1;
        }
        playState=PlayState.play;

        updateCurrentUri();

        if(skipTimer!=null){
            skipTimer.cancel();
        }
        skipTimer=new CountDownTimer(1000,500) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                playCurrentSong();
                updateNotification();
            }
        };
        skipTimer.start();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // update preference data before exiting the application
        sharedPrefs= PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the values are stored before stopSelf shuts the service
        // down.
        SharedPreferences.Editor editor=sharedPrefs.edit();
        editor.putInt("songPos", PlayerState.songPosition);
        editor.putBoolean("shuffle", shuffle);
        editor.putBoolean("repeat", repeat);
        editor.putInt("pos_during_pause", pausePosition);
        editor.commit();
        // userChoice keeps the call listener from resuming playback while the service shuts down.
        advanceMode=AdvanceMode.userChoice;
        // The notification is cancelled only if updateNotification has posted it.
        if(notificationShown) {
            notificationManager.cancel(1);
            notificationShown=false;
        }
        // stopSelf leads to onDestroy, which stores the current song id and releases the player.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    public class LocalBinder extends Binder {
        /**
         * Hands callers the running service instance itself.
         */
        MusicService getService() {
            return MusicService.this;
        }
    }

    public void updateCurrentUri(){
        // On any failure, such as an index outside the queue, currentTrackUri keeps its previous
        // value.
        try {
            currentTrackUri=Uri.parse(PlayerState.songQueue.get(currentIndex).getUri());
        } catch (Exception e){
        }
    }

    public void updateNotification(){
        notificationShown=true;
        // theme 0 selects the default layouts, and any value other than 0 or 1 selects the
        // white ones. With 1 the views from an earlier call are reused, so an earlier call must
        // have run with another index.
        if(PlayerState.theme==0) {
            smallNotificationView=new RemoteViews(PlayerState.appContext.getPackageName(),
                    R.layout.notification);
            bigNotificationView=new RemoteViews(PlayerState.appContext.getPackageName(),
                    R.layout.notification_big);
        } else if(PlayerState.theme!=1){
            smallNotificationView=new RemoteViews(PlayerState.appContext.getPackageName(),
                    R.layout.white_notification);
            bigNotificationView=new RemoteViews(PlayerState.appContext.getPackageName(),
                    R.layout.white_notification_big);
        }
        // The play button shows a play icon while paused and a pause icon while playing; when idle
        // or with theme 1 the icon stays as the layout or the earlier call left it.
        if(!playState.equals(PlayState.idle)) {
            if (playState.equals(PlayState.pause)) {
                if(PlayerState.theme==0) {
                    smallNotificationView.setImageViewResource(R.id.playButton, R.drawable.not_play_sel);
                    bigNotificationView.setImageViewResource(R.id.playButton, R.drawable.not_play_sel);
                } else if(PlayerState.theme!=1){
                    smallNotificationView.setImageViewResource(R.id.playButton, R.drawable.white_not_play_sel);
                    bigNotificationView.setImageViewResource(R.id.playButton, R.drawable.white_not_play_sel);
                }
            } else {
                if(PlayerState.theme==0) {
                    smallNotificationView.setImageViewResource(R.id.playButton, R.drawable.not_pause_sel);
                    bigNotificationView.setImageViewResource(R.id.playButton, R.drawable.not_pause_sel);
                } else if(PlayerState.theme!=1){
                    smallNotificationView.setImageViewResource(R.id.playButton, R.drawable.white_not_pause_sel);
                    bigNotificationView.setImageViewResource(R.id.playButton, R.drawable.white_not_pause_sel);
                }
            }
        }
        if(countDownSeconds>0){
            // For example, 125 seconds gives 2 and 5, shown as "02:05", and 725 seconds gives 12
            // and 5, shown as "12:05".
            int min = countDownSeconds/60;
            int sec = countDownSeconds%60;
            bigNotificationView.setViewVisibility(R.id.count_down, View.VISIBLE);
            if(min<10 && sec<10){
                bigNotificationView.setTextViewText(R.id.count_down, "0" + min + ":" + "0" + sec);
            } else if(min<10){
                bigNotificationView.setTextViewText(R.id.count_down, "0" + min + ":" + sec);
            } else if(sec<10){
                bigNotificationView.setTextViewText(R.id.count_down, min + ":" + "0" + sec);
            } else {
                bigNotificationView.setTextViewText(R.id.count_down, min + ":" + sec);
            }
        } else {
            bigNotificationView.setViewVisibility(R.id.count_down, View.GONE);
        }
        // With an index outside the queue, title and artist keep the layout's text; a null title
        // or artist shows a placeholder.
        if(PlayerState.songQueue!=null && PlayerState.songQueue.size()>currentIndex){
            Song song=PlayerState.songQueue.get(currentIndex);
            smallNotificationView.setTextViewText(R.id.songTitle,(song.getTitle()==null)?"No title":song.getTitle());
            bigNotificationView.setTextViewText(R.id.songTitle,(song.getTitle()==null)?"No title":song.getTitle());

            smallNotificationView.setTextViewText(R.id.songArtist,(song.getArtist()==null)?"No artist":song.getArtist());
            bigNotificationView.setTextViewText(R.id.songArtist,(song.getArtist()==null)?"No artist":song.getArtist());
        }
        // All button intents use request code 0, and their different actions keep the
        // PendingIntents apart; the two ACTION_OPEN intents match each other and share one.
        actionIntent=new Intent();
        actionIntent.setAction("com.dorredor.lapptech.player.ACTION_PREV");
        pendingIntent=PendingIntent.getBroadcast(PlayerState.appContext, 0, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotificationView.setOnClickPendingIntent(R.id.backButton, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.backButton, pendingIntent);

        actionIntent=new Intent();
        actionIntent.setAction("com.dorredor.lapptech.player.ACTION_PAUSE");
        pendingIntent=PendingIntent.getBroadcast(PlayerState.appContext, 0, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotificationView.setOnClickPendingIntent(R.id.playButton, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.playButton, pendingIntent);

        actionIntent=new Intent();
        actionIntent.setAction("com.dorredor.lapptech.player.ACTION_NEXT");
        pendingIntent=PendingIntent.getBroadcast(PlayerState.appContext, 0, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotificationView.setOnClickPendingIntent(R.id.nextButton, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.nextButton, pendingIntent);

        actionIntent=new Intent();
        actionIntent.setAction("com.dorredor.lapptech.player.ACTION_OPEN");
        pendingIntent=PendingIntent.getBroadcast(PlayerState.appContext, 0, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotificationView.setOnClickPendingIntent(R.id.albumArt, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.albumArt, pendingIntent);

        actionIntent=new Intent();
        actionIntent.setAction("com.dorredor.lapptech.player.ACTION_OPEN");
        pendingIntent=PendingIntent.getBroadcast(PlayerState.appContext, 0, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotificationView.setOnClickPendingIntent(R.id.textClick, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.textClick, pendingIntent);

        actionIntent=new Intent();
        actionIntent.setAction("com.dorredor.lapptech.player.ACTION_CLOSE");
        pendingIntent=PendingIntent.getBroadcast(PlayerState.appContext, 0, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotificationView.setOnClickPendingIntent(R.id.exitButton, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.exitButton, pendingIntent);

        // Tapping the body of the notification opens MainActivity in a new task.
        Intent showPlayerIntent = new Intent(PlayerState.appContext, MainActivity.class);
        showPlayerIntent.setAction(Intent.ACTION_GET_CONTENT);
        showPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(PlayerState.appContext, 0, showPlayerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // setOngoing keeps the user from swiping the notification away.
        notification=new NotificationCompat.Builder(PlayerState.appContext)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.albumart)
                .setWhen(System.currentTimeMillis())
                .setContent(smallNotificationView)
                .setCustomBigContentView(bigNotificationView)
                .setOngoing(true)
                .build();

        Bitmap albumArt;
        try {
            // The song's own URI is read as an image; if that fails for any reason the bundled
            // albumart drawable is used instead.
            albumArt = MediaStore.Images.Media.getBitmap(PlayerState.appContext.getContentResolver(),
                    Uri.parse(PlayerState.songQueue.get(currentIndex).getUri()));
        } catch (Exception e) {
            albumArt = BitmapFactory.decodeResource(PlayerState.appContext.getResources(), R.drawable.albumart);
        }

        smallNotificationView.setImageViewBitmap(R.id.albumArt, albumArt);
        bigNotificationView.setImageViewBitmap(R.id.albumArt, albumArt);

        notificationManager=(NotificationManager)
               PlayerState.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under id 1 replaces the notification shown by startForeground rather than adding
        // a second one.
        notificationManager.notify(1, notification);
    }
}
