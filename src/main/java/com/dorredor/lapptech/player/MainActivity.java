package com.dorredor.lapptech.player;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorredor.lapptech.player.dialog.SleepTimerActivity;

import java.util.ArrayList;

import ads.Interstitial;

/**
 * Launcher screen: the bass knob above, the manual, equalizer and extras pages below. Declared
 * singleTask, so opening it again brings this instance back through onNewIntent.
 */
public class MainActivity extends AppCompatActivity implements ExtrasFragment.IconListener, ExtrasFragment.ThemeChangeListener,
        BassBoostFragment.IconResourceListener, EqualizerControlsFragment.TabIconListener, EqualizerFragment.ButtonIconListener {

    /**
     * Built in onCreate, so it is non-null whenever the knob page exists.
     */
    public static Dialog sideMenu;
    public static Interstitial prompt = new Interstitial();
    public VolumeStepListener volumeListener;
    private ViewPager viewPager;
    private ImageView manualTab, equalizerTab, extrasTab, playIcon;

    /**
     * The notification's close button sets closeRequested before opening this screen. The service's
     * onDestroy saves the current song and removes the notification.
     */
    private boolean closeIfRequested() {

        if (PlayerState.closeRequested) {
            PlayerState.closeRequested = false;
            stopService(new Intent(this, MusicService.class));
            finish();
            return true;
        }
        return false;
    }

    /**
     * The queue starts as the whole library, and the song, shuffle, repeat and pause position
     * saved by the service are restored.
     */
    private void loadQueue() {

        // An empty queue is the one left behind by a stopped service.
        if (PlayerState.songQueue == null) {
            PlayerState.songQueue = new ArrayList<>();
        }
        if (PlayerState.songQueue.isEmpty()) {
            SongAndCats.loadSongs(this, PlayerState.songQueue);
            PlayerState.playingFrom = 0;

            long audioId = getSharedPreferences(getString(R.string.shared_pref), MODE_PRIVATE).getLong("audio_id", -1);
            for (int i = 0; i < PlayerState.songQueue.size(); i++) {
                if (PlayerState.songQueue.get(i).getId() == audioId) {
                    MusicService.currentIndex = i;
                    break;
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            MusicService.shuffle = prefs.getBoolean("shuffle", MusicService.shuffle);
            MusicService.repeat = prefs.getBoolean("repeat", MusicService.repeat);
            MusicService.pausePosition = prefs.getInt("pos_during_pause", MusicService.pausePosition);
        }
    }

    /**
     * SongList styles row i from entry i, so there is one entry per queued song. Refilled on every
     * resume, since the queue can change on other screens.
     */
    private void updateRowStyles() {

        int size = PlayerState.songQueue.size();
        PlayerState.rowBackgrounds = new int[size];
        PlayerState.rowTextColors = new String[size];
        for (int i = 0; i < size; i++) {
            PlayerState.rowBackgrounds[i] = i % 2 == 0 ? R.drawable.finallight2 : R.drawable.finallight12;
            PlayerState.rowTextColors[i] = "#FFFFFF";
        }
    }

    private void addMenuEntry(LinearLayout menu, String text, final Class<?> screen) {

        TextView entry = new TextView(this);
        entry.setText(text);
        entry.setPadding(40, 30, 40, 30);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sideMenu.hide();
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
        menu.addView(entry);
    }

    private void selectPageOnTap(ImageView tab, final int page) {

        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(page);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PlayerState.appContext = getApplicationContext();
        if (closeIfRequested()) {
            return;
        }

        loadQueue();
        if (PlayerState.musicService == null) {
            startService(new Intent(this, MusicService.class));
        }

        setContentView(R.layout.activity_main);
        manualTab = (ImageView) findViewById(R.id.tab_manual);
        equalizerTab = (ImageView) findViewById(R.id.tab_equalizer);
        extrasTab = (ImageView) findViewById(R.id.tab_extras);
        playIcon = (ImageView) findViewById(R.id.play_icon);

        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        addMenuEntry(menu, "Library", SongAndCats.class);
        addMenuEntry(menu, "Now playing", SongList.class);
        addMenuEntry(menu, "Sleep timer", SleepTimerActivity.class);
        sideMenu = new Dialog(this);
        sideMenu.setContentView(menu);
        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sideMenu.show();
            }
        });

        // A recreated screen gets its knob page back from the fragment manager. commitNow attaches
        // it at once, because setUserVisibleHint calls setIcon through the listener set in onAttach.
        BassBoostFragment bassBoostFragment = (BassBoostFragment) getSupportFragmentManager().findFragmentById(R.id.upper_container);
        if (bassBoostFragment == null) {
            bassBoostFragment = new BassBoostFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.upper_container, bassBoostFragment).commitNow();
        }
        bassBoostFragment.setUserVisibleHint(true);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new ControlsPagerAdapter(getSupportFragmentManager()));
        // All three pages stay attached, so each one's visible hint reaches its icon listener.
        viewPager.setOffscreenPageLimit(2);
        selectPageOnTap(manualTab, 0);
        selectPageOnTap(equalizerTab, 1);
        selectPageOnTap(extrasTab, 2);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        closeIfRequested();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateRowStyles();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Step 1 raises the volume by one, step 2 lowers it. Both keys are consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (volumeListener != null) {
                volumeListener.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : 2);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every page inflates the layouts of the chosen theme when the screen is made again.
     */
    @Override
    public void onThemeChanged() {

        PlayerState.musicService.updateNotification();
        recreate();
    }

    /**
     * The four ids are manual, equalizer, presets and favorites. Presets has no page here.
     */
    @Override
    public void setButtonIcons(int manualIcon, int equalizerIcon, int presetsIcon, int favoritesIcon) {

        manualTab.setImageResource(manualIcon);
        equalizerTab.setImageResource(equalizerIcon);
        extrasTab.setImageResource(favoritesIcon);
    }

    @Override
    public void setTabIcons(int manualIcon, int equalizerIcon, int presetsIcon, int favoritesIcon) {

        setButtonIcons(manualIcon, equalizerIcon, presetsIcon, favoritesIcon);
    }

    @Override
    public void setIcon(int iconRes) {

        playIcon.setImageResource(iconRes);
    }

    public class ControlsPagerAdapter extends FragmentCachePagerAdapter {

        public ControlsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position) {
                case 0:

                    fragment = new EqualizerControlsFragment();
                    break;

                case 1:

                    fragment = new EqualizerFragment();
                    break;

                case 2:

                    fragment = new ExtrasFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {

            return 3;
        }
    }
}
