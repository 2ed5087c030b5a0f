/*
 * Drives a ten-bar equalizer screen: each base bar the user drags writes its level into
 * PlayerState, pushes it to MusicService.equalizer, and mirrors the value onto a matching eq bar
 * and percent label. Bar progress is always a band level minus bandMinLevel, so refreshBandRange
 * must fill the range fields before setSeekBarMax and syncSeekBarProgress use them. onCreateView
 * finds the views and sets ranges and positions, onResume attaches the change and touch listeners,
 * and setUserVisibleHint re-syncs the bars from PlayerState whenever the page is shown. The save
 * button opens a dialog that stores PlayerState.bandLevelTexts in PresetStore under a name not
 * already taken.
 */
package com.dorredor.lapptech.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Equalizer page with ten base bars and ten eq bars that mirror each other and share PlayerState
 * band state. The hosting activity must implement ButtonIconListener.
 */
public class EqualizerFragment extends Fragment {
    /**
     * Top-row percent labels; each gets the value from toPercentText of its band's progress, both
     * on creation and on every change of its base bar.
     */
    private TextView bandLabel1;
    private TextView bandLabel10;
    private TextView bandLabel2;
    private TextView bandLabel3;
    private TextView bandLabel4;
    private TextView bandLabel5;
    private TextView bandLabel6;
    private TextView bandLabel7;
    private TextView bandLabel8;
    private TextView bandLabel9;
    /**
     * Second-row labels; in this class they only get the digital font and never any text.
     */
    private TextView baseBandLabel1;
    private TextView baseBandLabel10;
    private TextView baseBandLabel2;
    private TextView baseBandLabel3;
    private TextView baseBandLabel4;
    private TextView baseBandLabel5;
    private TextView baseBandLabel6;
    private TextView baseBandLabel7;
    private TextView baseBandLabel8;
    private TextView baseBandLabel9;
    /**
     * Kept in fields so setUserVisibleHint can detach these same instances, re-sync the bars, and
     * attach them again.
     */
    private SeekBar.OnSeekBarChangeListener bandListener1;
    private SeekBar.OnSeekBarChangeListener bandListener10;
    private SeekBar.OnSeekBarChangeListener bandListener2;
    private SeekBar.OnSeekBarChangeListener bandListener3;
    private SeekBar.OnSeekBarChangeListener bandListener4;
    private SeekBar.OnSeekBarChangeListener bandListener5;
    private SeekBar.OnSeekBarChangeListener bandListener6;
    private SeekBar.OnSeekBarChangeListener bandListener7;
    private SeekBar.OnSeekBarChangeListener bandListener8;
    private SeekBar.OnSeekBarChangeListener bandListener9;
    /**
     * Filled from Equalizer.getBandLevelRange; both stay 0 until refreshBandRange runs with an
     * equalizer present, which leaves every bar with max 0.
     */
    int bandMaxLevel;
    int bandMinLevel;
    /**
     * Replaced with the full stored list on each save that finds a non-empty store, and scanned
     * for a name clash.
     */
    ArrayList<Preset> presets;
    PresetStore presetStore;
    Typeface digitalFont;
    ButtonIconListener buttonIconListener;
    /**
     * Input bars: only these get change and touch listeners here, and their changes are copied to
     * the eq bars.
     */
    VerticalSeekBar baseBar1;
    VerticalSeekBar baseBar2;
    VerticalSeekBar baseBar3;
    VerticalSeekBar baseBar4;
    VerticalSeekBar baseBar5;
    VerticalSeekBar baseBar6;
    VerticalSeekBar baseBar7;
    VerticalSeekBar baseBar8;
    VerticalSeekBar baseBar9;
    VerticalSeekBar baseBar10;
    ImageView leftButton;
    ImageView rightButton;
    ImageView saveButton;
    /**
     * Mirror bars: set by the base bar listeners and by syncSeekBarProgress, with no listener of
     * their own in this class.
     */
    VerticalSeekBar eqBar1;
    VerticalSeekBar eqBar2;
    VerticalSeekBar eqBar3;
    VerticalSeekBar eqBar4;
    VerticalSeekBar eqBar5;
    VerticalSeekBar eqBar6;
    VerticalSeekBar eqBar7;
    VerticalSeekBar eqBar8;
    VerticalSeekBar eqBar9;
    VerticalSeekBar eqBar10;
    HorizontalScrollView scrollView;
    /**
     * Holds the last name typed in the save dialog; it is overwritten on each YES click.
     */
    String presetName = "";

    /**
     * Asks for a name and saves the current band levels as a preset; an empty name or one that
     * matches a stored preset name exactly (case-sensitive equals) saves nothing and shows a toast
     * instead.
     */
    public void showSavePresetDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Save Presets");
        alertDialogBuilder.setMessage("Enter the preset name:");
        final EditText input = new EditText(getActivity());
        // Matches the dialog's width and height so the text field fills the space under the
        // message.
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alertDialogBuilder.setView(input);
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                presetName = input.getText().toString();
                // Resets the shared flag on every click, so a clash found on an earlier attempt
                // does not block this one.
                PlayerState.saveAllowed = 1;
                if (presetName.isEmpty()) {
                    Toast.makeText(getActivity(), "You have not enter name.", Toast.LENGTH_SHORT).show();
                    // An empty name dismisses the dialog without touching the store.
                    dialog.cancel();
                } else if (presetStore.count() != 0) {
                    // The store already has presets, so every stored name is compared before
                    // saving; the first match clears the flag and ends the scan.
                    presets = presetStore.loadAll();
                    for (int i = 0; i < presets.size(); i++) {
                        if (presets.get(i).getName().equals(presetName)) {
                            PlayerState.saveAllowed = 0;
                            Toast.makeText(getActivity(), "This name is already exists.", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    // Still 1 only if no stored name equalled the typed one, for example typing
                    // "Rock" when "rock" is stored still saves.
                    if (PlayerState.saveAllowed == 1) {
                        // bandLevelTexts must hold the current levels before the store writes them.
                        saveCurrentBands();
                        presetStore.save(presetName, PlayerState.bandLevelTexts);
                        Toast.makeText(getActivity(), "Custom Preset Saved Successfully", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An empty store cannot hold a clashing name, so the levels are copied to
                    // bandLevelTexts and saved with no check.
                    saveCurrentBands();
                    Toast.makeText(getActivity(), "Custom Preset Saved Successfully", Toast.LENGTH_SHORT).show();
                    presetStore.save(presetName, PlayerState.bandLevelTexts);
                }
            }
        });
        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Builds and shows the dialog at once; the click listeners above run later, on the UI
        // thread.
        alertDialogBuilder.show();
    }

    /**
     * Actions other than ACTION_DOWN and ACTION_UP keep the current thumb. Theme 0 uses the plain knobs and any other theme the white ones.
     */
    public void updateThumb(SeekBar seekBar, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                seekBar.setThumb(PlayerState.theme == 0 ? getResources().getDrawable(R.drawable.touch_seekknob1) : getResources().getDrawable(R.drawable.white_touch_seekknob1on));
                break;
            case MotionEvent.ACTION_UP:
                seekBar.setThumb(PlayerState.theme == 0 ? getResources().getDrawable(R.drawable.seekknob1) : getResources().getDrawable(R.drawable.white_seekknob1));
                break;
        }
        // Runs for every action, including the ones that keep the current thumb, so the offset is
        // set again after each event.
        seekBar.setThumbOffset(22);
    }

    /**
     * Copies the first ten band levels into bandLevelTexts as decimal strings; for example, -300
     * becomes "-300". Both arrays must hold at least ten entries.
     */
    public void saveCurrentBands() {
        for (int index = 0; index < 10; index++) {
            PlayerState.bandLevelTexts[index] = PlayerState.bandLevels[index] + "";
        }
    }

    /**
     * Integer division truncates: progress 1500 gives 150000 / 3000 = 50, and progress 29 gives
     * 2900 / 3000 = 0.
     */
    private String toPercentText(int progress) {
        return Integer.toString((progress * 100) / 3000);
    }

    /**
     * Reads the level range from the existing equalizer and publishes its width as
     * PlayerState.bandRange.
     */
    public void refreshBandRange() {
        if (MusicService.equalizer != null) {
            // getBandLevelRange returns a two-element array, lowest level first and highest
            // second.
            this.bandMinLevel = MusicService.equalizer.getBandLevelRange()[0];
            this.bandMaxLevel = MusicService.equalizer.getBandLevelRange()[1];
        } else if (MusicService.mediaPlayer != null) {
            // With no equalizer but a player present, one is created on the player's audio
            // session; in this call the range fields keep their earlier values, and they are read
            // from it on the next call.
            MusicService.equalizer = new Equalizer(0, MusicService.mediaPlayer.getAudioSessionId());
        }
        // Computed on every path, so with no equalizer this republishes the difference of whatever
        // the fields already hold.
        PlayerState.bandRange = this.bandMaxLevel - this.bandMinLevel;
    }

    /**
     * Gives all twenty bars one span equal to the level range; for a range of -1200 to 1200 each
     * bar's max is 2400, and progress 0 stands for the lowest level.
     */
    public void setSeekBarMax() {
        baseBar1.setMax(this.bandMaxLevel - this.bandMinLevel);
        baseBar2.setMax(this.bandMaxLevel - this.bandMinLevel);
        baseBar3.setMax(this.bandMaxLevel - this.bandMinLevel);
        baseBar4.setMax(this.bandMaxLevel - this.bandMinLevel);
        baseBar5.setMax(this.bandMaxLevel - this.bandMinLevel);
        baseBar6.setMax(this.bandMaxLevel - this.bandMinLevel);
        baseBar7.setMax(this.bandMaxLevel - this.bandMinLevel);
        baseBar8.setMax(this.bandMaxLevel - this.bandMinLevel);
        baseBar9.setMax(this.bandMaxLevel - this.bandMinLevel);
        baseBar10.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar1.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar2.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar3.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar4.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar5.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar6.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar7.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar8.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar9.setMax(this.bandMaxLevel - this.bandMinLevel);
        eqBar10.setMax(this.bandMaxLevel - this.bandMinLevel);
    }

    /**
     * Moves both rows to the stored levels, shifted so the lowest level sits at progress 0.
     */
    public void syncSeekBarProgress() {
        // For example, a stored level of -300 with bandMinLevel -1200 puts the bar at 900; if the
        // base bar listeners are attached, a changed position also fires them and writes the same
        // level back to the equalizer.
        baseBar1.setProgress(PlayerState.bandLevels[0] - this.bandMinLevel);
        baseBar2.setProgress(PlayerState.bandLevels[1] - this.bandMinLevel);
        baseBar3.setProgress(PlayerState.bandLevels[2] - this.bandMinLevel);
        baseBar4.setProgress(PlayerState.bandLevels[3] - this.bandMinLevel);
        baseBar5.setProgress(PlayerState.bandLevels[4] - this.bandMinLevel);
        baseBar6.setProgress(PlayerState.bandLevels[5] - this.bandMinLevel);
        baseBar7.setProgress(PlayerState.bandLevels[6] - this.bandMinLevel);
        baseBar8.setProgress(PlayerState.bandLevels[7] - this.bandMinLevel);
        baseBar9.setProgress(PlayerState.bandLevels[8] - this.bandMinLevel);
        baseBar10.setProgress(PlayerState.bandLevels[9] - this.bandMinLevel);
        eqBar1.setProgress(PlayerState.bandLevels[0] - this.bandMinLevel);
        eqBar2.setProgress(PlayerState.bandLevels[1] - this.bandMinLevel);
        eqBar3.setProgress(PlayerState.bandLevels[2] - this.bandMinLevel);
        eqBar4.setProgress(PlayerState.bandLevels[3] - this.bandMinLevel);
        eqBar5.setProgress(PlayerState.bandLevels[4] - this.bandMinLevel);
        eqBar6.setProgress(PlayerState.bandLevels[5] - this.bandMinLevel);
        eqBar7.setProgress(PlayerState.bandLevels[6] - this.bandMinLevel);
        eqBar8.setProgress(PlayerState.bandLevels[7] - this.bandMinLevel);
        eqBar9.setProgress(PlayerState.bandLevels[8] - this.bandMinLevel);
        eqBar10.setProgress(PlayerState.bandLevels[9] - this.bandMinLevel);
        // Called on each bar only after all twenty progress values have been set.
        this.baseBar1.refreshLayout();
        this.baseBar2.refreshLayout();
        this.baseBar3.refreshLayout();
        this.baseBar4.refreshLayout();
        this.baseBar5.refreshLayout();
        this.baseBar6.refreshLayout();
        this.baseBar7.refreshLayout();
        this.baseBar8.refreshLayout();
        this.baseBar9.refreshLayout();
        this.baseBar10.refreshLayout();
        this.eqBar1.refreshLayout();
        this.eqBar2.refreshLayout();
        this.eqBar3.refreshLayout();
        this.eqBar4.refreshLayout();
        this.eqBar5.refreshLayout();
        this.eqBar6.refreshLayout();
        this.eqBar7.refreshLayout();
        this.eqBar8.refreshLayout();
        this.eqBar9.refreshLayout();
        this.eqBar10.refreshLayout();
    }

    /**
     * Keeps the host activity as the icon listener; if the activity does not implement
     * ButtonIconListener, the cast throws ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.buttonIconListener = (ButtonIconListener) activity;
    }

    /**
     * Inflates the layout for the current theme, binds the twenty bars and twenty labels, wires
     * the scroll and save buttons, and places the bars at the stored levels.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // Theme 0 and any theme other than 0 or 1 each pick a layout here; both layouts must
        // define every id looked up below.
        if (PlayerState.theme == 0) {
            rootView = inflater.inflate(R.layout.bottom_two, container, false);
        } else if (PlayerState.theme != 1) {
            rootView = inflater.inflate(R.layout.white_bottom_two, container, false);
        }
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.hr_scrol);
        // Starts empty; the save dialog fills it from the store before checking names.
        presets = new ArrayList<>();
        // Each new view starts with saving allowed, whatever the last dialog left in the shared
        // flag.
        PlayerState.saveAllowed = 1;
        eqBar1 = (VerticalSeekBar) rootView.findViewById(R.id.bar1);
        eqBar2 = (VerticalSeekBar) rootView.findViewById(R.id.bar2);
        eqBar3 = (VerticalSeekBar) rootView.findViewById(R.id.bar3);
        eqBar4 = (VerticalSeekBar) rootView.findViewById(R.id.bar4);
        eqBar5 = (VerticalSeekBar) rootView.findViewById(R.id.bar5);
        eqBar6 = (VerticalSeekBar) rootView.findViewById(R.id.bar6);
        eqBar7 = (VerticalSeekBar) rootView.findViewById(R.id.bar7);
        eqBar8 = (VerticalSeekBar) rootView.findViewById(R.id.bar8);
        eqBar9 = (VerticalSeekBar) rootView.findViewById(R.id.bar9);
        eqBar10 = (VerticalSeekBar) rootView.findViewById(R.id.bar10);
        baseBar1 = (VerticalSeekBar) rootView.findViewById(R.id.basebar1);
        baseBar2 = (VerticalSeekBar) rootView.findViewById(R.id.basebar2);
        baseBar3 = (VerticalSeekBar) rootView.findViewById(R.id.basebar3);
        baseBar4 = (VerticalSeekBar) rootView.findViewById(R.id.basebar4);
        baseBar5 = (VerticalSeekBar) rootView.findViewById(R.id.basebar5);
        baseBar6 = (VerticalSeekBar) rootView.findViewById(R.id.basebar6);
        baseBar7 = (VerticalSeekBar) rootView.findViewById(R.id.basebar7);
        baseBar8 = (VerticalSeekBar) rootView.findViewById(R.id.basebar8);
        baseBar9 = (VerticalSeekBar) rootView.findViewById(R.id.basebar9);
        baseBar10 = (VerticalSeekBar) rootView.findViewById(R.id.basebar10);
        bandLabel1 = (TextView) rootView.findViewById(R.id.prg1);
        bandLabel2 = (TextView) rootView.findViewById(R.id.prg2);
        bandLabel3 = (TextView) rootView.findViewById(R.id.prg3);
        bandLabel4 = (TextView) rootView.findViewById(R.id.prg4);
        bandLabel5 = (TextView) rootView.findViewById(R.id.prg5);
        bandLabel6 = (TextView) rootView.findViewById(R.id.prg6);
        bandLabel7 = (TextView) rootView.findViewById(R.id.prg7);
        bandLabel8 = (TextView) rootView.findViewById(R.id.prg8);
        bandLabel9 = (TextView) rootView.findViewById(R.id.prg9);
        bandLabel10 = (TextView) rootView.findViewById(R.id.prg10);
        baseBandLabel1 = (TextView) rootView.findViewById(R.id.bprg1);
        baseBandLabel2 = (TextView) rootView.findViewById(R.id.bprg2);
        baseBandLabel3 = (TextView) rootView.findViewById(R.id.bprg3);
        baseBandLabel4 = (TextView) rootView.findViewById(R.id.bprg4);
        baseBandLabel5 = (TextView) rootView.findViewById(R.id.bprg5);
        baseBandLabel6 = (TextView) rootView.findViewById(R.id.bprg6);
        baseBandLabel7 = (TextView) rootView.findViewById(R.id.bprg7);
        baseBandLabel8 = (TextView) rootView.findViewById(R.id.bprg8);
        baseBandLabel9 = (TextView) rootView.findViewById(R.id.bprg9);
        baseBandLabel10 = (TextView) rootView.findViewById(R.id.bprg10);
        // Loaded from the app's assets on each view creation and applied to both label rows.
        digitalFont = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "digital.ttf");
        bandLabel1.setTypeface(digitalFont);
        bandLabel2.setTypeface(digitalFont);
        bandLabel3.setTypeface(digitalFont);
        bandLabel4.setTypeface(digitalFont);
        bandLabel5.setTypeface(digitalFont);
        bandLabel6.setTypeface(digitalFont);
        bandLabel7.setTypeface(digitalFont);
        bandLabel8.setTypeface(digitalFont);
        bandLabel9.setTypeface(digitalFont);
        bandLabel10.setTypeface(digitalFont);
        baseBandLabel1.setTypeface(digitalFont);
        baseBandLabel2.setTypeface(digitalFont);
        baseBandLabel3.setTypeface(digitalFont);
        baseBandLabel4.setTypeface(digitalFont);
        baseBandLabel5.setTypeface(digitalFont);
        baseBandLabel6.setTypeface(digitalFont);
        baseBandLabel9.setTypeface(digitalFont);
        baseBandLabel8.setTypeface(digitalFont);
        baseBandLabel7.setTypeface(digitalFont);
        baseBandLabel10.setTypeface(digitalFont);
        // The top labels show stored progress values, not levels, so PlayerState.bandProgress must
        // already be filled for all ten bands.
        bandLabel1.setText(toPercentText(PlayerState.bandProgress[0]));
        bandLabel2.setText(toPercentText(PlayerState.bandProgress[1]));
        bandLabel3.setText(toPercentText(PlayerState.bandProgress[2]));
        bandLabel4.setText(toPercentText(PlayerState.bandProgress[3]));
        bandLabel5.setText(toPercentText(PlayerState.bandProgress[4]));
        bandLabel6.setText(toPercentText(PlayerState.bandProgress[5]));
        bandLabel7.setText(toPercentText(PlayerState.bandProgress[6]));
        bandLabel8.setText(toPercentText(PlayerState.bandProgress[7]));
        bandLabel9.setText(toPercentText(PlayerState.bandProgress[8]));
        bandLabel10.setText(toPercentText(PlayerState.bandProgress[9]));
        leftButton = (ImageView) rootView.findViewById(R.id.left);
        rightButton = (ImageView) rootView.findViewById(R.id.right);
        saveButton = (ImageView) rootView.findViewById(R.id.save);
        presetStore = new PresetStore(getActivity());
        // Marks this page as current; setUserVisibleHint re-syncs the bars only while this value
        // is 2.
        PlayerState.currentTab = 2;
        // Returning true consumes every touch before the scroll view's own handling, so the row
        // cannot be swiped and moves only through the two arrow buttons.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each arrow tap shifts the row by 80 pixels; smoothScrollTo keeps the position
                // inside the scrollable range.
                scrollView.smoothScrollTo(scrollView.getScrollX() - 80, 0);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scrollView.smoothScrollTo(scrollView.getScrollX() + 80, 0);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EqualizerFragment.this.showSavePresetDialog();
            }
        });
        // Only reads the range when an equalizer exists, so no equalizer is created here; without
        // one the bars get the range already in the fields.
        if (MusicService.equalizer != null) {
            refreshBandRange();
        }
        // Max must be set before progress, or a progress above the old max would be clamped.
        setSeekBarMax();
        syncSeekBarProgress();
        // A page that was marked visible before its views existed runs the visible setup now that
        // the bars can be synced.
        if (PlayerState.pendingVisible) {
            setUserVisibleHint(true);
        }
        return rootView;
    }

    /**
     * After the normal detach, clears the support Fragment's private child fragment manager field
     * through reflection.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Looked up by name on the support Fragment class; if no such field exists, the catch
            // below turns the exception into a RuntimeException and the detach fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this,null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e2) {
            throw new RuntimeException(e2);
        }
    }

    /**
     * Builds the ten change listeners and the ten touch listeners and attaches them to the base
     * bars on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        bandListener1 = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Turns progress into a level, stores both, applies the level to the equalizer and
            // mirrors the eq bar and label; with bandMinLevel -1200 and progress 1500 the level is
            // 300 and the label reads 50.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                baseBar1.setProgress(progress);
                PlayerState.bandLevels[0] = bandMinLevel + progress;
                // Base bars 1 and 2 both drive equalizer band 0; later pairs drive bands 1 to 4,
                // so within a pair the bar moved last sets the band.
                MusicService.equalizer.setBandLevel((short) 0, (short) (bandMinLevel + progress));
                eqBar1.setProgress(progress);
                bandLabel1.setText(toPercentText(progress));
                PlayerState.bandProgress[0] = progress;
            }
        };
        baseBar1.setOnSeekBarChangeListener(bandListener1);
        bandListener2 = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                baseBar2.setProgress(progress);
                PlayerState.bandLevels[1] = bandMinLevel + progress;
                // Same band as bar 1, so moving either bar overwrites the level the other one set
                // on the equalizer.
                MusicService.equalizer.setBandLevel((short) 0, (short) (bandMinLevel + progress));
                eqBar2.setProgress(progress);
                bandLabel2.setText(toPercentText(progress));
                PlayerState.bandProgress[1] = progress;
            }
        };
        baseBar2.setOnSeekBarChangeListener(bandListener2);
        bandListener3 = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                baseBar3.setProgress(progress);
                PlayerState.bandLevels[2] = bandMinLevel + progress;
                MusicService.equalizer.setBandLevel((short) 1, (short) (bandMinLevel + progress));
                eqBar3.setProgress(progress);
                bandLabel3.setText(toPercentText(progress));
                PlayerState.bandProgress[2] = progress;
            }
        };
        baseBar3.setOnSeekBarChangeListener(bandListener3);
        bandListener4 = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                baseBar4.setProgress(progress);
                PlayerState.bandLevels[3] = bandMinLevel + progress;
                MusicService.equalizer.setBandLevel((short) 1, (short) (bandMinLevel + progress));
                eqBar4.setProgress(progress);
                bandLabel4.setText(toPercentText(progress));
                PlayerState.bandProgress[3] = progress;
            }
        };
        baseBar4.setOnSeekBarChangeListener(bandListener4);
        bandListener5 = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                baseBar5.setProgress(progress);
                PlayerState.bandLevels[4] = bandMinLevel + progress;
                MusicService.equalizer.setBandLevel((short) 2, (short) (bandMinLevel + progress));
                eqBar5.setProgress(progress);
                bandLabel5.setText(toPercentText(progress));
                PlayerState.bandProgress[4] = progress;
            }
        };
        baseBar5.setOnSeekBarChangeListener(bandListener5);
        bandListener6 = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                baseBar6.setProgress(progress);
                PlayerState.bandLevels[5] = bandMinLevel + progress;
                MusicService.equalizer.setBandLevel((short) 2, (short) (bandMinLevel + progress));
                eqBar6.setProgress(progress);
                bandLabel6.setText(toPercentText(progress));
                PlayerState.bandProgress[5] = progress;
            }
        };
        baseBar6.setOnSeekBarChangeListener(bandListener6);
        bandListener7 = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                baseBar7.setProgress(progress);
                PlayerState.bandLevels[6] = bandMinLevel + progress;
                MusicService.equalizer.setBandLevel((short) 3, (short) (bandMinLevel + progress));
                eqBar7.setProgress(progress);
                bandLabel7.setText(toPercentText(progress));
                PlayerState.bandProgress[6] = progress;
            }
        };
        baseBar7.setOnSeekBarChangeListener(bandListener7);
        bandListener8 = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                baseBar8.setProgress(progress);
                PlayerState.bandLevels[7] = bandMinLevel + progress;
                MusicService.equalizer.setBandLevel((short) 3, (short) (bandMinLevel + progress));
                eqBar8.setProgress(progress);
                bandLabel8.setText(toPercentText(progress));
                PlayerState.bandProgress[7] = progress;
            }
        };
        baseBar8.setOnSeekBarChangeListener(bandListener8);
        bandListener9 = new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                baseBar9.setProgress(progress);
                PlayerState.bandLevels[8] = bandMinLevel + progress;
                MusicService.equalizer.setBandLevel((short) 4, (short) (bandMinLevel + progress));
                eqBar9.setProgress(progress);
                bandLabel9.setText(toPercentText(progress));
                PlayerState.bandProgress[8] = progress;
            }
        };
        baseBar9.setOnSeekBarChangeListener(bandListener9);
        bandListener10 = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EqualizerFragment.this.baseBar10.setProgress(progress);
                PlayerState.bandLevels[9] = EqualizerFragment.this.bandMinLevel + progress;
                // Only the tenth band also records its progress in PlayerState.tenthBandProgress.
                PlayerState.tenthBandProgress = progress;
                MusicService.equalizer.setBandLevel((short) 4, (short) (EqualizerFragment.this.bandMinLevel + progress));
                EqualizerFragment.this.eqBar10.setProgress(progress);
                bandLabel10.setText(toPercentText(progress));
                PlayerState.bandProgress[9] = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        baseBar10.setOnSeekBarChangeListener(bandListener10);
        // Each base bar gets the same touch handling: the thumb image follows press and release,
        // and the shared touch state is set to 1.
        baseBar1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops the parent from taking the gesture, so a vertical drag on the bar is not
                // stolen mid-move.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar1, motionEvent);
                PlayerState.touchState = 1;
                // Returning false leaves the event to the bar's own touch handling, so dragging
                // still changes its progress and fires the change listener.
                return false;
            }
        });
        baseBar2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar2, motionEvent);
                PlayerState.touchState = 1;
                return false;
            }
        });
        baseBar3.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar3, motionEvent);
                PlayerState.touchState = 1;
                return false;
            }
        });
        baseBar4.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar4, motionEvent);
                PlayerState.touchState = 1;
                return false;
            }
        });
        baseBar5.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar5, motionEvent);
                PlayerState.touchState = 1;
                return false;
            }
        });
        baseBar6.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar6, motionEvent);
                PlayerState.touchState = 1;
                return false;
            }
        });
        baseBar7.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar7, motionEvent);
                PlayerState.touchState = 1;
                return false;
            }
        });
        baseBar8.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar8, motionEvent);
                PlayerState.touchState = 1;
                return false;
            }
        });
        baseBar9.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar9, motionEvent);
                PlayerState.touchState = 1;
                return false;
            }
        });
        baseBar10.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                EqualizerFragment.this.updateThumb(baseBar10, motionEvent);
                PlayerState.touchState = 1;
                return false;
            }
        });
    }

    /**
     * Updates the tab button icons and re-syncs the bars with the stored band levels when this page becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        // The base class records the hint first; the rest runs only when the page becomes visible.
        super.setUserVisibleHint(visible);

        if (visible) {

            // Records in MusicService that this step is active; initialStep is set to 1 only when
            // it holds another value.
            MusicService.startStep = MusicService.Step.second;
            if (MusicService.initialStep != 1) {
                MusicService.initialStep = 1;
            }
            // Null until onAttach has run, so a hint that arrives earlier changes no icons.
            if (this.buttonIconListener != null) {
                if (PlayerState.theme == 0) {
                    this.buttonIconListener.setButtonIcons(R.drawable.manualoff, R.drawable.equaon, R.drawable.presetsoff, R.drawable.favoff);
                } else if (PlayerState.theme != 1) {
                    this.buttonIconListener.setButtonIcons(R.drawable.white_manualoff, R.drawable.white_equaon, R.drawable.white_presetsoff, R.drawable.white_favoff);
                }
            }
            // Re-syncs only when PlayerState.selectedIndex is not -1 and this page is the current
            // tab; refreshBandRange may create the equalizer here.
            if (PlayerState.selectedIndex != -1 && PlayerState.currentTab == 2) {
                refreshBandRange();
                // The bars are null until onCreateView has run, so an early hint skips the sync.
                if (baseBar1 != null && eqBar1 != null) {
                    // In edit mode or with touch state 5, the bars are moved with their listeners
                    // removed, so the sync only redraws them and sends nothing to the equalizer.
                    if (PlayerState.editMode == 1 || PlayerState.touchState == 5) {
                        baseBar1.setOnSeekBarChangeListener(null);
                        baseBar2.setOnSeekBarChangeListener(null);
                        baseBar3.setOnSeekBarChangeListener(null);
                        baseBar4.setOnSeekBarChangeListener(null);
                        baseBar5.setOnSeekBarChangeListener(null);
                        baseBar6.setOnSeekBarChangeListener(null);
                        baseBar7.setOnSeekBarChangeListener(null);
                        baseBar8.setOnSeekBarChangeListener(null);
                        baseBar9.setOnSeekBarChangeListener(null);
                        baseBar10.setOnSeekBarChangeListener(null);
                        // Runs while no base bar has a change listener, so bandLevels,
                        // bandProgress and the labels stay as they are.
                        syncSeekBarProgress();
                        baseBar1.setOnSeekBarChangeListener(bandListener1);
                        baseBar2.setOnSeekBarChangeListener(bandListener2);
                        baseBar3.setOnSeekBarChangeListener(bandListener3);
                        baseBar4.setOnSeekBarChangeListener(bandListener4);
                        baseBar5.setOnSeekBarChangeListener(bandListener5);
                        baseBar6.setOnSeekBarChangeListener(bandListener6);
                        baseBar7.setOnSeekBarChangeListener(bandListener7);
                        baseBar8.setOnSeekBarChangeListener(bandListener8);
                        baseBar9.setOnSeekBarChangeListener(bandListener9);
                        baseBar10.setOnSeekBarChangeListener(bandListener10);
                        // The same listener instances are put back, so user drags work as before
                        // once the sync is done.
                        return;
                    } else if (PlayerState.touchState != 5) {
                        // Listeners stay attached on this path, so each base bar whose position
                        // changes re-applies its stored level to the equalizer through its
                        // listener.
                        syncSeekBarProgress();
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host activity; it receives four drawable ids in the order manual,
     * equalizer, presets and favorites, and this class always passes the equalizer icon in its
     * "on" form.
     */
    interface ButtonIconListener {
        void setButtonIcons(int manualIcon, int equalizerIcon, int presetsIcon, int favoritesIcon);
    }
}
