/*
 * Handles the broadcasts sent by the notification's buttons: previous, next and play/pause call
 * into the running MusicService and redraw its notification, close pauses playback and sets stop
 * flags before bringing MainActivity forward, and open collapses the system dialogs and shows
 * MainActivity. Every action but open does nothing when PlayerState.musicService is null. Actions
 * are matched ignoring case, and a null or unknown action matches none.
 */
package com.dorredor.lapptech.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MyBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.dorredor.lapptech.player.ACTION_PREV".equalsIgnoreCase(action)) {
            if (PlayerState.musicService != null) {
                PlayerState.musicService.playPrevious();
                // showNotification runs before the notification is rebuilt, so both use the index
                // playPrevious has just moved.
                showNotification();
                PlayerState.musicService.updateNotification();
                context.sendBroadcast(new Intent("change"));
            }
        } else if ("com.dorredor.lapptech.player.ACTION_PAUSE".equalsIgnoreCase(action)) {
            if (PlayerState.musicService != null) {
                PlayerState.musicService.togglePlayPause();
                // togglePlayPause has just paused, so the pause is marked as the user's choice and
                // the call listener will not resume it.
                if(MusicService.playState.equals(MusicService.PlayState.pause)){
                    MusicService.advanceMode=MusicService.AdvanceMode.userChoice;
                    PlayerState.isPrepared=false;
                }
                PlayerState.lastRepeatMode = 1;
                PlayerState.musicService.updateNotification();
                context.sendBroadcast(new Intent("change"));
            }
        } else if ("com.dorredor.lapptech.player.ACTION_NEXT".equalsIgnoreCase(action)) {
            if (PlayerState.musicService != null) {
                PlayerState.musicService.playNext();
                showNotification();
                PlayerState.musicService.updateNotification();
                context.sendBroadcast(new Intent("change"));
            }
        } else if ("com.dorredor.lapptech.player.ACTION_CLOSE".equalsIgnoreCase(action)) {
            if (PlayerState.musicService != null) {
                MusicService.advanceMode = MusicService.AdvanceMode.userChoice;
                // Toggling only while playing keeps a paused song paused instead of resuming it.
                if(MusicService.playState.equals(MusicService.PlayState.play)) {
                    PlayerState.musicService.togglePlayPause();
                }
                // The flags carry the close request; this receiver does not stop the service
                // itself.
                PlayerState.closeRequested = true;
                MusicService.stopRequested = true;
                Intent close = new Intent(context, MainActivity.class);
                close.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(close);
            }
        } else if ("com.dorredor.lapptech.player.ACTION_OPEN".equalsIgnoreCase(action)) {
            // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade before MainActivity
            // opens.
            PlayerState.appContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            Intent open = new Intent(context, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        }
    }

    public void updateTrackUri(){
        // On any failure currentTrackUri keeps its previous value.
        try{
            MusicService.currentTrackUri=Uri.parse(PlayerState.songQueue.get(MusicService.currentIndex).getUri());
        } catch (Exception e){
        }
    }

    public void showNotification(){
        updateTrackUri();
        // currentIndex must be within songQueue. theme 1 shows nothing here.
        if(PlayerState.theme==0) {
            Ui.Notifier.show(PlayerState.songQueue.get(MusicService.currentIndex)
                            .getTitle(),
                    PlayerState.songQueue.get(MusicService.currentIndex).getArtist(), MusicService.currentTrackUri, R.drawable.fxn);
        } else if(PlayerState.theme!=1){
            Ui.Notifier.show(PlayerState.songQueue.get(MusicService.currentIndex)
                            .getTitle(),
                    PlayerState.songQueue.get(MusicService.currentIndex).getArtist(), MusicService.currentTrackUri, R.drawable.white_fxn);
        }
    }
}
