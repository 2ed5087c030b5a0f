/*
 * Bass-boost screen of the player: two linked circular knobs drive band 4 of the shared
 * MusicService equalizer, and a power button switches a boost mode that maxes the music stream
 * volume. Knob moves write MusicService.bassLevel, rotate the knob image and set band 4 to
 * bassLevel plus the band's lower bound. enableBassBoost and disableBassBoost save and restore the
 * volume and bass level through PlayerState. All of this state lives in static fields of
 * MusicService and PlayerState, and PlayerState.theme picks the layouts and drawables.
 * setUserVisibleHint(true) uses the listener that onAttach sets, and the boost methods use the
 * views that onCreateView finds.
 */
package com.dorredor.lapptech.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;

public class BassBoostFragment extends Fragment {
	CircularSeekBar bassSeekBar, bassSeekBar2;
	ImageView bassImage, boosterButton, visualImage;
	/**
	 * Set by checkOutputDevice when a wired headset, Bluetooth A2DP or the speakerphone is on;
	 * each knob release recomputes it.
	 */
	boolean hasOutput = false;
	/**
	 * Tracks the lifecycle: 1 after onPause, 2 after onResume, 0 before either has run.
	 */
	int viewState = 0;
	private Typeface digitalFont;
	private RelativeLayout bassLayout;
	private TextView bassText, bassText2;
	/**
	 * Host activity cast in onAttach; setUserVisibleHint uses it to set the tab icon.
	 */
	IconResourceListener listener;

	interface IconResourceListener {
		public void setIcon(int iconRes);
	}

	/**
	 * Registered on the application context for the "change" action in onCreateView and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals("change")) {
	        }
	    }
	};

	/**
	 * keepVolume true (a knob drag) leaves the stream volume as it is and sends no broadcast; false
	 * restores the volume saved by enableBassBoost.
	 */
	public void disableBassBoost(boolean keepVolume) {

		// The broadcast goes out only when the volume is also restored, which is the button-press
		// path rather than a knob drag.
		if (!keepVolume) {
			getActivity().getApplicationContext().sendBroadcast(new Intent("Hello1"));
		}
		
		PlayerState.bassBoostState = 0;

		PlayerState.selectedPreset = 5;

		if (!keepVolume) {
			MusicService.currentVolume = PlayerState.savedVolume;
			MusicService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					MusicService.currentVolume, 0);
		}

		// Reuses the service equalizer if present, otherwise creates one on the player's audio
		// session at priority 0; usePreset resets every band, so band 4 is set again later by
		// applyBandLevel.
		if (MusicService.equalizer!=null) {
			MusicService.equalizer.usePreset((short) 3);
		}else if (MusicService.mediaPlayer!=null) {
			MusicService.equalizer = new Equalizer(0, MusicService.mediaPlayer.getAudioSessionId());
			MusicService.equalizer.setEnabled(true);
			MusicService.equalizer.usePreset((short) 3);
		}
		
		if (PlayerState.theme == 0) {
			boosterButton.setBackgroundResource(R.drawable.powerbassoff);
		} else if (PlayerState.theme == 1) {
		} else {
			boosterButton.setBackgroundResource(R.drawable.white_powerbassoff);
		}
		// Puts back the bass level saved when boost was enabled, then syncs both knobs, the
		// percent label and the knob angle to it.
		MusicService.bassLevel = PlayerState.savedBassLevel;

		

		bassSeekBar.setProgress(MusicService.bassLevel);
		bassSeekBar2.setProgress(MusicService.bassLevel);
		bassText.setText(toPercentText(MusicService.bassLevel));

		updateKnobRotation();

		applyBandLevel();
		
		PlayerState.presetPosition = -1;
	}

	// Clears the support library's child fragment manager through reflection
	@Override
	public void onDetach() {
		// Any failure to find or write the field becomes a RuntimeException, so a support library
		// without mChildFragmentManager makes detach crash.
		super.onDetach();

		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		viewState = 1;
	}

	@Override
	public void onResume() {
		super.onResume();
		viewState = 2;
		loadVisual();
	}

	/**
	 * Scales progress to a percentage of 1500 with integer division: 750 gives 50 and 1499 gives
	 * 99, while a knob max above 1500 gives more than 100.
	 */
	private String toPercentText(Integer progress) {
		return Integer.toString(progress * 100 / 1500);
	}

	/**
	 * Turns bassLevel into an angle of bassLevel × 0.18 + 135 degrees, so 0 gives 135 and 1500
	 * gives 405. View.setRotation is not available before Honeycomb, so on those versions a 100 ms
	 * RotateAnimation runs from the last angle and is kept in place with fillAfter.
	 */
	private void updateKnobRotation() {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
			PlayerState.bassRotation = ((float) (MusicService.bassLevel * 0.18) + 135f);

			RotateAnimation rotate = new RotateAnimation(PlayerState.lastBassRotation, PlayerState.bassRotation,
					bassImage.getLayoutParams().width / 2,
					bassImage.getLayoutParams().height / 2);
			rotate.setDuration(100);
			rotate.setFillAfter(true);
			bassImage.startAnimation(rotate);
			// Remembered as the start angle of the next animation, so consecutive moves don't jump
			// back.
			PlayerState.lastBassRotation = PlayerState.bassRotation;
		} else {
			bassImage.setRotation((float) (MusicService.bassLevel * 0.18) + 135f);
		}

	}
	public void enableBassBoost() {

		getActivity().getApplicationContext().sendBroadcast(new Intent("Hello"));

		PlayerState.bassBoostState = 1;

		// Saved before the volume and bass level are overwritten below, so that
		// disableBassBoost(false) can restore them.
		PlayerState.savedVolume = MusicService.currentVolume;
		PlayerState.savedBassLevel = MusicService.bassLevel;

		PlayerState.selectedPreset = 5;

		// Boost mode drives the music stream to its maximum, with flags 0 so no volume UI is
		// shown.
		MusicService.currentVolume = MusicService.audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		MusicService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				MusicService.currentVolume, 0);

		if (MusicService.equalizer!=null) {
			MusicService.equalizer.usePreset((short) 3);
		}else if (MusicService.mediaPlayer!=null) {
			MusicService.equalizer = new Equalizer(0, MusicService.mediaPlayer.getAudioSessionId());
			MusicService.equalizer.setEnabled(true);
			MusicService.equalizer.usePreset((short) 3);
		}
		
		if (PlayerState.theme == 0) {
			boosterButton.setBackgroundResource(R.drawable.powerbasson);
		} else if (PlayerState.theme == 1) {
		} else {
			boosterButton
					.setBackgroundResource(R.drawable.white_powerbasson);
		}
		// Half the band-level span, the same value onCreateView uses as the knob max. A range of
		// -1500 to 1500 gives 1500, a full knob, and applyBandLevel then sets band 4 to -1500 +
		// 1500 = 0.
		MusicService.bassLevel = (MusicService.equalizer.getBandLevelRange()[1] - MusicService.equalizer
				.getBandLevelRange()[0]) / 2;

		bassSeekBar.setProgress(MusicService.bassLevel);
		bassSeekBar2.setProgress(MusicService.bassLevel);
		
		// The label reads MAX instead of a percentage while boost is on.
		bassText.setText("MAX");

		updateKnobRotation();

		applyBandLevel();
		
		PlayerState.presetPosition = -1;
		
		//This dismiss the sidebar
		if(MainActivity.sideMenu.isShowing()){
			MainActivity.sideMenu.hide();
		}//endif
	}

	
	/**
	 * Maps knob progress to a band level in millibels by adding the band's lower bound; band 4 is
	 * the only band this screen controls. MusicService.equalizer must already be set.
	 */
	public void applyBandLevel(){
		MusicService.equalizer.setBandLevel((short) 4, (short) (MusicService.bassLevel + MusicService.equalizer
				.getBandLevelRange()[0]));
	}
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// The host activity must implement IconResourceListener, or this cast throws
		// ClassCastException.
		listener = (IconResourceListener) activity;
	}

	// Warns when no headset, Bluetooth or speakerphone output is on
	public void checkOutputDevice() {
		// Reset first so a true result from an earlier check can't hide the warning; any one of
		// the three outputs is enough.
		hasOutput = false;
		if (MusicService.audioManager.isWiredHeadsetOn()) {
			hasOutput = true;
		}
		if (MusicService.audioManager.isBluetoothA2dpOn()) {
			hasOutput = true;
		}
		if (MusicService.audioManager.isSpeakerphoneOn()) {
			hasOutput = true;
		}

		if (!hasOutput)
			Toast.makeText(getActivity(),
					"Please plug-in earphone or headset for better performance",
					Toast.LENGTH_LONG).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = null;
		
		
		
		// PlayerState.theme selects the resources: 0 uses the dark layout, and values other than 0
		// and 1 use the white one.
		if (PlayerState.theme == 0) {
			view = inflater
					.inflate(R.layout.upper_two, container, false);
		} else if (PlayerState.theme == 1) {

		} else {
			view = inflater.inflate(
					R.layout.white_upper_two, container, false);
		}

		bassImage = (ImageView) view.findViewById(R.id.image_basson);
		boosterButton = (ImageView) view.findViewById(R.id.booster);
		bassSeekBar = (CircularSeekBar) view.findViewById(R.id.basson);
		bassSeekBar2 = (CircularSeekBar) view.findViewById(R.id.basson1);
		// The knob max is half the equalizer's band-level span; setMax is skipped when the service
		// has no equalizer yet.
		if (MusicService.equalizer != null) {
			bassSeekBar.setMax((MusicService.equalizer.getBandLevelRange()[1] - MusicService.equalizer
					.getBandLevelRange()[0]) / 2);
			bassSeekBar2.setMax((MusicService.equalizer.getBandLevelRange()[1] - MusicService.equalizer
					.getBandLevelRange()[0]) / 2);
		}
		bassSeekBar.setProgress(MusicService.bassLevel);
		bassSeekBar2.setProgress(MusicService.bassLevel);
		bassLayout = (RelativeLayout) view.findViewById(R.id.frameLayout2);

		bassText = (TextView) view.findViewById(R.id.bass_text);
		bassText2 = (TextView) view.findViewById(R.id.bass_text2);

		// Loads the digital font from assets on each view creation and applies it to both labels.
		digitalFont = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "digital.ttf");
		bassText.setTypeface(digitalFont);
		bassText2.setTypeface(digitalFont);

		updateKnobRotation();

		visualImage = (ImageView) view.findViewById(R.id.visual1);

		visualImage.setScaleType(ImageView.ScaleType.FIT_XY);
		loadVisual();

		
		boosterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Turning boost on asks for confirmation first: OK calls enableBassBoost, and
				// Cancel only hides the side menu.
				if (PlayerState.bassBoostState != 1) {

					new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth)
							.setMessage(R.string.message)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											enableBassBoost();

										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											if(MainActivity.sideMenu.isShowing()){
												MainActivity.sideMenu.hide();
											}//endif
										}
									}).show();

				}

				else if (PlayerState.bassBoostState == 1) {

					// Passing false restores the saved volume and sends the off broadcast.
					disableBassBoost(false);
					//This dismiss the sidebar
					if(MainActivity.sideMenu.isShowing()){
						MainActivity.sideMenu.hide();
					}//endif
				}
			}//onClick

		});
		

		
		//seek bar change listener
		bassSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {

				// Releasing the knob switches to the off drawables, warns if no headset-type
				// output is active, and sets touchState.
				if (PlayerState.theme == 0) {
					bassImage.setBackgroundResource(R.drawable.bassoff);
					bassLayout.setBackgroundResource(R.drawable.knobwtshadow);
				} else if (PlayerState.theme == 1) {
					bassImage.setBackgroundResource(R.drawable.bassoff);
				} else {
					bassImage.setBackgroundResource(R.drawable.bassoff);
					bassLayout
							.setBackgroundResource(R.drawable.white_knobwtshadow);
				}

				checkOutputDevice();

				PlayerState.touchState = 5;

				
			}

			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress,
					boolean fromUser) {

				// Only changes reported as fromUser touch the equalizer. The level is progress
				// above the band's lower bound, it is mirrored onto the second knob, and band 4's
				// resulting level is stored in bandLevels[8].
				if(fromUser){
				MusicService.bassLevel = progress;
				updateKnobRotation();
				MusicService.equalizer
						.setBandLevel(
								(short) 4,
								(short) (MusicService.equalizer.getBandLevelRange()[0] + progress));
				bassSeekBar2.setProgress(progress);
				PlayerState.bandLevels[8] = MusicService.equalizer.getBandLevel(((short) 4));
				bassText.setText(toPercentText(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {

				// Grabbing a knob while boost is on leaves boost mode but keeps the maxed volume;
				// the knobs jump to the saved bass level before the drag applies.
				if (PlayerState.bassBoostState == 1)
					disableBassBoost(true);

				if (PlayerState.theme == 0) {
					bassImage.setBackgroundResource(R.drawable.basson);
					bassLayout.setBackgroundResource(R.drawable.knobon);
				} else if (PlayerState.theme == 1) {
					bassImage.setBackgroundResource(R.drawable.basson);
				} else {
					bassImage.setBackgroundResource(R.drawable.basson);
					bassLayout
							.setBackgroundResource(R.drawable.white_knobon);
				}

			}

		});
		// The second knob repeats the first knob's handlers and mirrors its progress back onto
		// bassSeekBar.
		bassSeekBar2.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {

				if (PlayerState.theme == 0) {
					bassImage.setBackgroundResource(R.drawable.bassoff);
					bassLayout.setBackgroundResource(R.drawable.knobwtshadow);
				} else if (PlayerState.theme == 1) {
					bassImage.setBackgroundResource(R.drawable.bassoff);
				} else {
					bassImage.setBackgroundResource(R.drawable.bassoff);
					bassLayout
							.setBackgroundResource(R.drawable.white_knobwtshadow);
				}

				PlayerState.touchState = 5;
				
				checkOutputDevice();
			}

			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress,
					boolean fromUser) {

				if(fromUser){
				MusicService.bassLevel = progress;
				updateKnobRotation();
				MusicService.equalizer
						.setBandLevel(
								(short) 4,
								(short) (MusicService.equalizer.getBandLevelRange()[0] + progress));
				bassSeekBar.setProgress(progress);
				PlayerState.bandLevels[8] = MusicService.equalizer.getBandLevel(((short) 4));
				bassText.setText(toPercentText(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.bassBoostState == 1)
					disableBassBoost(true);

				if (PlayerState.theme == 0) {
					bassImage.setBackgroundResource(R.drawable.basson);
					bassLayout.setBackgroundResource(R.drawable.knobon);
				} else if (PlayerState.theme == 1) {
					bassImage.setBackgroundResource(R.drawable.basson);
				} else {
					bassImage.setBackgroundResource(R.drawable.basson);
					bassLayout
							.setBackgroundResource(R.drawable.white_knobon);
				}

			}

		});


		// Registered on the application context rather than the activity, so it stays registered
		// until onDestroy removes it.
		getActivity().getApplicationContext().registerReceiver(receiver, new IntentFilter("change"));

		return view;
	}

	/**
	 * Shows the animated equalizer GIF while MusicService reports play and a static line
	 * otherwise; before onCreateView, visualImage is null and nothing loads.
	 */
	public void loadVisual() {
		if (visualImage != null) {
			if (MusicService.playState.equals(MusicService.PlayState.play)) {

				Glide.with(this).load(R.raw.equalizer_gif).into(visualImage);
			} else {
				Glide.with(this).load(R.drawable.visual_line).into(visualImage);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);

		// When this page becomes visible, it marks the service phase and initial band, sets the
		// themed tab icon and refreshes the visual.
		if (isVisibleToUser) {
			MusicService.startPhase = MusicService.Phase.second;

			if (MusicService.initialBand != 1) {
				MusicService.initialBand = 1;
			}

			if (PlayerState.theme == 0) {
				listener.setIcon(R.drawable.play2_sel);
			} else if (PlayerState.theme == 1) {
			} else {
				listener.setIcon(R.drawable.white_play2_sel);
			}

			loadVisual();

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreateView; getActivity() must still return the
		// activity at this point.
		getActivity().getApplicationContext().unregisterReceiver(receiver);
		
	}
}
