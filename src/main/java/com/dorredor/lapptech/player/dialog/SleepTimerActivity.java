/*
 * Lets the user set a countdown in minutes on an arc and pauses playback when it ends. The
 * CountDownTimer is held in a static field, so it keeps running if this screen is closed or
 * rebuilt, and each tick is broadcast as ACTION_TIMER with the seconds left. The screen learns the
 * remaining time only from those broadcasts, received while it is started; they update secondsLeft
 * and the display. Turning the switch off cancels the timer and saves secondsLeft in preferences.
 * Turning it on again resumes from that value, and a finished timer stores zero.
 */
package com.dorredor.lapptech.player.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dorredor.lapptech.player.MusicService;
import com.dorredor.lapptech.player.PlayerState;
import com.dorredor.lapptech.player.R;
import com.triggertrap.seekarc.SeekArc;

/**
 * Contains the seekArc to set playback pause time
 */
public class SleepTimerActivity extends AppCompatActivity {
    static CountDownTimer countDownTimer;
    SeekArc seekArc;
    CompoundButton.OnCheckedChangeListener switchListener;
    TimerReceiver timerReceiver;
    Switch timerSwitch;
    private TextView timeText;
    private SharedPreferences prefs;
    private final int defaultMinutes = 120;
    private final String logTag = "SleepTimerActivity";
    private final String prefsName = "@@SHARED%%";
    private boolean timerActive = false;
    private int secondsLeft = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer);
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        // The last saved count of remaining seconds is shown at start, or 0 when nothing was
        // saved.
        secondsLeft = prefs.getInt("last_count", 0);
        seekArc = (SeekArc) findViewById(R.id.seekArc);
        timeText = (TextView) findViewById(R.id.progress);
        timerSwitch = (Switch) findViewById(R.id.cd_switch);
        // The arc stays disabled and grey until the switch is turned on or a timer broadcast
        // arrives.
        seekArc.setEnabled(false);
        seekArc.setProgressColor(getResources().getColor(R.color.colorDeactivated));
        setTimerDisplay(secondsLeft);
        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    timeText.setEnabled(true);
                    seekArc.setProgressColor(Color.parseColor("#89ff00"));
                    seekArc.setEnabled(true);
                    // A running timer is left alone, so switching on during a countdown only
                    // re-enables the views. With nothing saved (secondsLeft 0), no timer starts
                    // until the arc is moved.
                    if (countDownTimer == null) {
                        if (secondsLeft > 0) {
                            // secondsLeft holds seconds, so multiplying by 1000
                            // gives the remaining milliseconds. A stored 5400 resumes a 90-minute
                            // countdown.
                            SleepTimerActivity.countDownTimer = new CountDownTimer((secondsLeft * 1000), 1000) {
                                @Override
                                public void onFinish() {
                                    // A final broadcast with 0 updates the display, and zero is
                                    // saved so the next opening does not resume a finished timer.
                                    sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", 0));
                                    prefs.edit().putInt("last_count", 0).apply();
                                    pausePlayback();
                                }

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Seconds are truncated: 89,999 ms left is sent as 89.
                                    sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", (int) (millisUntilFinished / 1000)));
                                    Log.d("progress", " progress : " + (int) (millisUntilFinished / 1000));
                                }
                            }.start();
                        }
                    }
                } else {
                    timeText.setEnabled(false);
                    seekArc.setProgressColor(getResources().getColor(R.color.colorDeactivated));
                    seekArc.setEnabled(false);
                    // secondsLeft is the last value received by broadcast, so the saved count is
                    // that tick's value.
                    prefs.edit().putInt("last_count", secondsLeft).apply();
                    if (countDownTimer != null) {
                        // Cancelling the timer and clearing the static field lets the next
                        // switch-on start a fresh timer.
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                }
            }
        };
        timerSwitch.setOnCheckedChangeListener(switchListener);
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                // Any running countdown is cancelled here; onStopTrackingTouch starts a new one from the arc value.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                // While dragging, the label shows whole minutes only, zero-padded: 7 shows as
                // 07:00 and 45 as 45:00.
                if (seekArc.getProgress() < 10) {
                    timeText.setText("0" + seekArc.getProgress() + ":" + "00");
                } else {
                    timeText.setText(seekArc.getProgress() + ":" + "00");
                }
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                // Arc progress is read as minutes, so 45 becomes 45 * 60 * 1000 = 2,700,000 ms.
                final int selectedMinutes = seekArc.getProgress();
                Log.d(logTag, "onStopTrackingTouch " + selectedMinutes);
                // Any timer still running is cancelled, so the static field holds the only running
                // countdown.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                countDownTimer = new CountDownTimer((selectedMinutes * 60) * 1000, 1000) {
                    @Override
                    public void onFinish() {
                        sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", 0));
                        prefs.edit().putInt("last_count", 0).apply();
                        pausePlayback();
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", (int) (millisUntilFinished / 1000)));
                        Log.d("progress", " progress : " + (int) (millisUntilFinished / 1000));
                    }
                }.start();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is created once and reused across start and stop cycles.
        if (timerReceiver == null) {
            timerReceiver = new TimerReceiver();
        }
        // The receiver is registered only between onStart and onStop, so ticks sent while the
        // screen is hidden are missed and secondsLeft refreshes on the first tick after the screen
        // returns.
        registerReceiver(timerReceiver, new IntentFilter("ACTION_TIMER"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(timerReceiver);
    }

    /**
     * Splits the seconds into minutes and seconds, moves the arc to the minutes, and pads each
     * part to two digits: 5400 gives 90:00 and 125 gives 02:05.
     */
    private void setTimerDisplay(int seconds) {
        int minutes = seconds / 60;
        int secs = seconds % 60;
        seekArc.setProgress(minutes);
        if (minutes < 10 && secs < 10) {
            timeText.setText("0" + minutes + ":0" + secs);
        } else if (minutes < 10) {
            timeText.setText("0" + minutes + ":" + secs);
        } else if (secs < 10) {
            timeText.setText(minutes + ":0" + secs);
        } else {
            timeText.setText(minutes + ":" + secs);
        }
    }

    private void pausePlayback() {
        // This acts only while playing, so a timer that ends during a pause changes nothing.
        if (MusicService.playState.equals(MusicService.PlayState.play)) {
            MusicService.pausePosition = MusicService.mediaPlayer.getCurrentPosition();
            if (MusicService.mediaPlayer != null) {
                MusicService.mediaPlayer.reset();
            }
            MusicService.playState = MusicService.PlayState.pause;
            // The duration text is refreshed only when the current index lies inside the queue.
            if (PlayerState.songQueue.size() > MusicService.currentIndex) {
                PlayerState.currentDurationText = MusicService.formatMillis(PlayerState.songQueue.get(MusicService.currentIndex).getDuration());
            }
            // The service's shared fields are set before updateNotification is called, so the
            // notification is rebuilt after the state change.
            MusicService.advanceMode = MusicService.AdvanceMode.userChoice;
            PlayerState.isPrepared = false;
            MusicService.stopRequested = true;
            PlayerState.musicService.updateNotification();
        }
    }

    /**
     * Copies each tick's seconds into secondsLeft and redraws the label and the arc.
     */
    private class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "BroadCast Received");
            secondsLeft = intent.getIntExtra("progress", 0);
            // A tick can arrive while the switch is off, for example when the static timer has
            // outlived an earlier instance of this screen. The switch is then turned on with its
            // listener detached, so onCheckedChanged does not run for this change made in code.
            if (!timerSwitch.isChecked()) {
                timerSwitch.setOnCheckedChangeListener(null);
                timerSwitch.setChecked(true);
                seekArc.setEnabled(true);
                seekArc.setProgressColor(Color.parseColor("#89ff00"));
                timeText.setEnabled(true);
                timerSwitch.setOnCheckedChangeListener(switchListener);
            }
            setTimerDisplay(secondsLeft);

        }
    }
}
