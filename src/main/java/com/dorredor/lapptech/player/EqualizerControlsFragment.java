/*
 * Shows three rotary controls: volume, left/right balance, and a virtualizer knob that drives
 * equalizer band 2. Each control is a pair of CircularSeekBars that copy each other's progress. A
 * user drag writes to static state shared through MusicService and PlayerState, and to the music
 * stream, media player or equalizer; the knob image is then rotated from that shared state.
 * onAttach registers this fragment as the activity's volume listener so adjustVolume can be driven
 * from outside, and onCreateView restores every bar from the service state and registers a
 * broadcast receiver that onDestroy removes. When the page becomes visible, it resets MusicService
 * step state and asks the host to swap tab icons.
 */
package com.dorredor.lapptech.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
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

import java.lang.reflect.Field;

/**
 * Implementing VolumeStepListener lets the host activity push volume steps into adjustVolume once
 * onAttach has stored this fragment in the activity.
 */
public class EqualizerControlsFragment extends Fragment implements
		VolumeStepListener {

	/**
	 * Set in onAttach by casting the activity, so the hosting activity must implement
	 * TabIconListener or the cast throws ClassCastException.
	 */
	TabIconListener callback;
	RelativeLayout volumeLayout, balanceLayout, reverbLayout;
	/**
	 * Each pair shows the same value; the listeners below echo user progress from one bar of a
	 * pair into the other with setProgress.
	 */
	CircularSeekBar volumeSeekBar, balanceSeekBar, virtuSeekBar,
					volumeSeekBar2, balanceSeekBar2, virtuSeekBar2;
	ImageView volumeImage, balanceImage, virtuImage, monoImage;
	TextView volumeText, balanceText, reverbText;
	TextView volumeText2, balanceText2, reverbText2;
	Context context;

	/**
	 * Registered on the application context once per action in onCreateView, so it keeps receiving
	 * broadcasts independently of this fragment's view until onDestroy unregisters it.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "Hello" forces volume step 15 on both bars. "Hello1" restores the level saved in
			// PlayerState.savedVolume. The knob angle is computed from MusicService.currentVolume,
			// not from the bars' progress.
			if (intent.getAction().equals("Hello")) {
				volumeSeekBar.setProgress(15);
				volumeSeekBar2.setProgress(15);
				volumeText.setText(formatVolumePercent(15));
				rotateVolumeKnob();
			} else if (intent.getAction().equals("Hello1")) {
				volumeSeekBar.setProgress(PlayerState.savedVolume);
				volumeSeekBar2.setProgress(PlayerState.savedVolume);
				volumeText.setText(formatVolumePercent(PlayerState.savedVolume));
				rotateVolumeKnob();
			}
		}
	};

	/**
	 * Loaded from the "digital.ttf" asset in every onCreateView call and applied to all six text
	 * views.
	 */
	Typeface digitalTypeface;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback = (TabIconListener) activity;
		// The same activity is cast to MainActivity, so the host must be that class as well as a
		// TabIconListener.
		context = this.getActivity();
		((MainActivity) context).volumeListener = this;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Resets the support library's private child fragment manager field.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			// Either reflection failure is rethrown unchecked, so detaching crashes instead of
			// silently leaving the field set.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout;
		// theme selects the skin: 0 uses the dark layout, and any value other than 0 and 1
		// uses the white layout. The same three-way check recurs for every background change
		// below.
		if (PlayerState.theme == 0) {
			layout = inflater.inflate(R.layout.bottom_one, container, false);
		} else if (PlayerState.theme == 1) {
			layout = null;
		} else {
			layout = inflater
					.inflate(R.layout.white_bottom_one, container, false);
		}

		digitalTypeface = Typeface.createFromAsset(
				getActivity().getApplicationContext().getAssets(),
				"digital.ttf");

		balanceText = (TextView) layout.findViewById(R.id.balance_text);
		balanceText2 = (TextView) layout.findViewById(R.id.balance_text2);
		volumeText = (TextView) layout.findViewById(R.id.volume_text);
		volumeText2 = (TextView) layout.findViewById(R.id.volume_text2);
		reverbText = (TextView) layout.findViewById(R.id.reverb_text);
		reverbText2 = (TextView) layout.findViewById(R.id.reverb_text2);

		balanceText.setTypeface(digitalTypeface);
		balanceText2.setTypeface(digitalTypeface);
		volumeText.setTypeface(digitalTypeface);
		volumeText2.setTypeface(digitalTypeface);
		reverbText.setTypeface(digitalTypeface);
		reverbText2.setTypeface(digitalTypeface);

		balanceLayout = (RelativeLayout) layout.findViewById(R.id.frameLayout1);
		reverbLayout = (RelativeLayout) layout.findViewById(R.id.rel_reverb);
		volumeLayout = (RelativeLayout) layout.findViewById(R.id.rel_volume);

		volumeImage = (ImageView) layout.findViewById(R.id.image_vol);
		balanceImage = (ImageView) layout.findViewById(R.id.image_bal_virtu);
		virtuImage = (ImageView) layout.findViewById(R.id.image_virtu);
		monoImage = (ImageView) layout.findViewById(R.id.mono);

		volumeSeekBar = (CircularSeekBar) layout.findViewById(R.id.cir_vol1);
		volumeSeekBar2 = (CircularSeekBar) layout.findViewById(R.id.cir_vol2);
		virtuSeekBar = (CircularSeekBar) layout.findViewById(R.id.virtuon);
		virtuSeekBar2 = (CircularSeekBar) layout.findViewById(R.id.virtuon1);
		// Virtualizer bars span 0 to 1500; that range is added to the equalizer's minimum band
		// level below and divided by 1500 for the percentage text.
		virtuSeekBar.setMax(1500);
		virtuSeekBar2.setMax(1500);
		virtuSeekBar.setProgress(MusicService.virtualizerProgress);
		virtuSeekBar2.setProgress(MusicService.virtualizerProgress);
		balanceSeekBar = (CircularSeekBar) layout.findViewById(R.id.bal_virtu);
		balanceSeekBar2 = (CircularSeekBar) layout.findViewById(R.id.bal_virtu1);
		balanceSeekBar.setProgress(MusicService.balancePosition);
		balanceSeekBar2.setProgress(MusicService.balancePosition);

		// Volume bars use the music stream's maximum index as their max, so a bar's progress is
		// directly a stream volume index.
		volumeSeekBar.setMax(MusicService.audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar2.setMax(MusicService.audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setProgress(MusicService.currentVolume);
		volumeSeekBar2.setProgress(MusicService.currentVolume);
		// The three rotate calls read MusicService fields rather than the bars, so those fields
		// must already hold the restored values.
		rotateVolumeKnob();
		rotateBalanceKnob();
		rotateVirtuKnob();
		// Also re-applies the stored balance (or full gain) to the media player each time the view
		// is built.
		updateMonoState();

		virtuSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
				// Releasing the knob restores the idle drawables; theme 1 only swaps the icon and
				// leaves the knob background alone.
				if (PlayerState.theme == 0) {
					virtuImage.setBackgroundResource(R.drawable.virtuoff);
					reverbLayout
							.setBackgroundResource(R.drawable.knobwtshadow);
				} else if (PlayerState.theme == 1) {
					virtuImage.setBackgroundResource(R.drawable.virtuoff);
				} else {
					virtuImage.setBackgroundResource(R.drawable.virtuoff);
					reverbLayout
							.setBackgroundResource(R.drawable.white_knobwtshadow);
				}

				// After the knob is released, the shared prompt is shown only if it reports being
				// ready.
				if (MainActivity.prompt.isReady()) {
					MainActivity.prompt.show();
				}
			}

			@Override
			public void onProgressChanged(CircularSeekBar circularSeekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					MusicService.virtualizerProgress = progress;
					rotateVirtuKnob();
					// Offsetting by the lowest allowed band level maps progress 0 to that minimum;
					// for example, with a minimum of -1500, progress 750 sets -750.
					MusicService.equalizer.setBandLevel((short) 2,
							(short) (progress + (MusicService.equalizer
									.getBandLevelRange()[0])));
					// Stores the level read back from the equalizer rather than the computed
					// value, so bandLevels[4] holds whatever the equalizer actually accepted.
					PlayerState.bandLevels[4] = MusicService.equalizer
							.getBandLevel((short) 2);

					virtuSeekBar2.setProgress(progress);
					// Integer percentage of 1500: progress 750 shows "50", and progress 14
					// truncates to "0".
					reverbText.setText(formatReverbPercent(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
				// Pressing the knob switches the icon, and for themes other than 1 the knob
				// background too, to the highlighted drawables.
				if (PlayerState.theme == 0) {
					virtuImage.setBackgroundResource(R.drawable.virtuon);
					reverbLayout.setBackgroundResource(R.drawable.knobon);
				} else if (PlayerState.theme == 1) {
					virtuImage.setBackgroundResource(R.drawable.virtuon);
				} else {
					virtuImage.setBackgroundResource(R.drawable.virtuon);
					reverbLayout.setBackgroundResource(R.drawable.white_knobon);
				}

			}
		});

		// Same behaviour as the first virtualizer bar, with the roles of the two bars swapped.
		virtuSeekBar2.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.theme == 0) {
					virtuImage.setBackgroundResource(R.drawable.virtuoff);
					reverbLayout.setBackgroundResource(R.drawable.knobwtshadow);
				} else if (PlayerState.theme == 1) {
					virtuImage.setBackgroundResource(R.drawable.virtuoff);
				} else {
					virtuImage.setBackgroundResource(R.drawable.virtuoff);
					reverbLayout
							.setBackgroundResource(R.drawable.white_knobwtshadow);
				}

				if (MainActivity.prompt.isReady()) {
					MainActivity.prompt.show();
				}
			}

			@Override
			public void onProgressChanged(CircularSeekBar circularSeekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					MusicService.virtualizerProgress = progress;
					rotateVirtuKnob();
					MusicService.equalizer.setBandLevel((short) 2,
							(short) (progress + (MusicService.equalizer
									.getBandLevelRange()[0])));
					PlayerState.bandLevels[4] = MusicService.equalizer
							.getBandLevel((short) 2);

					virtuSeekBar.setProgress(progress);
					reverbText.setText(formatReverbPercent(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.theme == 0) {
					virtuImage.setBackgroundResource(R.drawable.virtuon);
					reverbLayout.setBackgroundResource(R.drawable.knobon);
				} else if (PlayerState.theme == 1) {
					virtuImage.setBackgroundResource(R.drawable.virtuon);
				} else {
					virtuImage.setBackgroundResource(R.drawable.virtuon);
					reverbLayout.setBackgroundResource(R.drawable.white_knobon);
				}

			}
		});

		// Volume bar: a drag sets the music stream index directly and mirrors it to the second
		// bar, the text and the knob.
		volumeSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
				// When selectedPresetIndex is 1, the final volume is kept in
				// PlayerState.savedVolume, which the "Hello1" broadcast later restores.
				if (PlayerState.selectedPresetIndex == 1) {
					PlayerState.savedVolume = seekBar.getProgress();
				}

				if (PlayerState.theme == 0) {
					volumeImage.setBackgroundResource(R.drawable.volumeoff);
					volumeLayout
							.setBackgroundResource(R.drawable.knobwtshadow);
				} else if (PlayerState.theme == 1) {
					volumeImage.setBackgroundResource(R.drawable.volumeoff);
				} else {
					volumeImage
							.setBackgroundResource(R.drawable.volumeoff);
					volumeLayout
							.setBackgroundResource(R.drawable.white_knobwtshadow);
				}

				if (MainActivity.prompt.isReady()) {
					MainActivity.prompt.show();
				}
			}

			@Override
			public void onProgressChanged(CircularSeekBar circularSeekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Flags 0 means the system volume UI is not shown and no sound is played for
					// the change.
					MusicService.audioManager.setStreamVolume(
							AudioManager.STREAM_MUSIC, progress, 0);
					volumeSeekBar2.setProgress(progress);
					// currentVolume is the value the knob rotation, onResume and adjustVolume all
					// read, so it must be updated together with the stream.
					MusicService.currentVolume = progress;
					// For example, with a stream maximum of 15, progress 6 shows 600 / 15 = "40".
					volumeText.setText(formatVolumePercent(progress));
					rotateVolumeKnob();
				}
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.theme == 0) {
					volumeImage.setBackgroundResource(R.drawable.volumeon);
					volumeLayout.setBackgroundResource(R.drawable.knobon);
				} else if (PlayerState.theme == 1) {
					volumeImage.setBackgroundResource(R.drawable.volumeon);
				} else {
					volumeImage
							.setBackgroundResource(R.drawable.volumeon);
					volumeLayout.setBackgroundResource(R.drawable.white_knobon);
				}

			}
		});

		// Same behaviour as the first volume bar, with the roles of the two bars swapped; it also
		// writes only the first volume text.
		volumeSeekBar2.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.selectedPresetIndex == 1) {
					PlayerState.savedVolume = seekBar.getProgress();
				}

				if (PlayerState.theme == 0) {
					volumeImage.setBackgroundResource(R.drawable.volumeoff);
					volumeLayout
							.setBackgroundResource(R.drawable.knobwtshadow);
				} else if (PlayerState.theme == 1) {
					volumeImage.setBackgroundResource(R.drawable.volumeoff);
				} else {
					volumeImage
							.setBackgroundResource(R.drawable.volumeoff);
					volumeLayout
							.setBackgroundResource(R.drawable.white_knobwtshadow);
				}

				if (MainActivity.prompt.isReady()) {
					MainActivity.prompt.show();
				}
			}

			@Override
			public void onProgressChanged(CircularSeekBar circularSeekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					MusicService.audioManager.setStreamVolume(
							AudioManager.STREAM_MUSIC, progress, 0);
					volumeSeekBar.setProgress(progress);
					MusicService.currentVolume = progress;
					volumeText.setText(formatVolumePercent(progress));
					rotateVolumeKnob();
				}
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.theme == 0) {
					volumeImage.setBackgroundResource(R.drawable.volumeon);
					volumeLayout.setBackgroundResource(R.drawable.knobon);
				} else if (PlayerState.theme == 1) {
					volumeImage.setBackgroundResource(R.drawable.volumeon);
				} else {
					volumeImage
							.setBackgroundResource(R.drawable.volumeon);
					volumeLayout.setBackgroundResource(R.drawable.white_knobon);
				}

			}
		});

		// The mono image is a toggle; updateMonoState both redraws it and applies the resulting
		// gains to the player.
		monoImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles balanceMode between 1 (balance applied) and 2 (both channels at full).
				// Any other value becomes 1.
				if (PlayerState.balanceMode == 1) {
					PlayerState.balanceMode = 2;
				} else {
					PlayerState.balanceMode = 1;
				}
				updateMonoState();
			}
		});

		balanceSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.theme == 0) {
					balanceImage.setBackgroundResource(R.drawable.balanceoff);
					balanceLayout
							.setBackgroundResource(R.drawable.knobwtshadow);
				} else if (PlayerState.theme == 1) {
					balanceImage.setBackgroundResource(R.drawable.balanceoff);
				} else {
					balanceImage
							.setBackgroundResource(R.drawable.balanceoff);
					balanceLayout
							.setBackgroundResource(R.drawable.white_knobwtshadow);
				}

				if (MainActivity.prompt.isReady()) {
					MainActivity.prompt.show();
				}
			}

			@Override
			public void onProgressChanged(CircularSeekBar circularSeekBar, int progress,
					boolean fromUser) {
				if (fromUser) {

					// The code treats 250 as the centre and 500 as the right end of the balance
					// range; at the centre both channels play at full gain.
					if (progress == 250) {
						MusicService.mediaPlayer.setVolume(1f, 1f);
						balanceText.setText("100");
					} else if (progress < 250) {

						// Below the centre the right channel is attenuated: progress 100 gives a
						// right gain of 100 / 250 = 0.4 and the text "L/40".
						float gain = toBalanceGain(progress);
						MusicService.mediaPlayer.setVolume(1f, gain);
						balanceText.setText(formatBalanceLeft(progress));
					} else if (progress > 250) {

						// Above the centre the left channel is attenuated by the distance from
						// 500: progress 400 gives 100 / 250 = 0.4 and the text "R/40".
						float gain = toBalanceGain(500 - progress);
						MusicService.mediaPlayer.setVolume(gain, 1f);
						balanceText.setText(formatBalanceRight(progress));
					}

					// balancePosition must be stored before rotateBalanceKnob, which reads it
					// rather than the bar.
					balanceSeekBar2.setProgress(progress);
					MusicService.balancePosition = progress;
					rotateBalanceKnob();
				}
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.theme == 0) {
					balanceImage.setBackgroundResource(R.drawable.balanceon);
					balanceLayout.setBackgroundResource(R.drawable.knobon);
				} else if (PlayerState.theme == 1) {
					balanceImage.setBackgroundResource(R.drawable.balanceon);
				} else {
					balanceImage.setBackgroundResource(R.drawable.balanceon);
					balanceLayout.setBackgroundResource(R.drawable.white_knobon);
				}
				// Starting a balance drag forces balanceMode to 1 so the balance being set is
				// actually applied.
				PlayerState.balanceMode = 1;
				// The same mono drawables as updateMonoState's balanceMode 1 branch, so the icon
				// matches the forced mode.
				if (PlayerState.theme == 0) {
					monoImage.setBackgroundResource(R.drawable.monoon);
				} else if (PlayerState.theme == 1) {

				} else {
					monoImage
							.setBackgroundResource(R.drawable.white_monooff);
				}

			}
		});

		// Same drag behaviour as the first balance bar with the bars swapped; its release handler
		// does not show the prompt.
		balanceSeekBar2.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.theme == 0) {
					balanceImage.setBackgroundResource(R.drawable.balanceoff);
					balanceLayout
							.setBackgroundResource(R.drawable.knobwtshadow);
				} else if (PlayerState.theme == 1) {
					balanceImage.setBackgroundResource(R.drawable.balanceoff);
				} else {

					balanceImage
							.setBackgroundResource(R.drawable.balanceoff);
					balanceLayout
							.setBackgroundResource(R.drawable.white_knobwtshadow);
				}

			}

			@Override
			public void onProgressChanged(CircularSeekBar circularSeekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					if (progress == 250) {
						MusicService.mediaPlayer.setVolume(1f, 1f);
						balanceText.setText("100");
					} else if (progress < 250) {

						float gain = toBalanceGain(progress);
						balanceText.setText(formatBalanceLeft(progress));
						MusicService.mediaPlayer.setVolume(1f, gain);
					} else if (progress > 250) {

						float gain = toBalanceGain(500 - progress);
						MusicService.mediaPlayer.setVolume(gain, 1f);
						balanceText.setText(formatBalanceRight(progress));
					}

					balanceSeekBar.setProgress(progress);
					MusicService.balancePosition = progress;
					rotateBalanceKnob();
				}
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {
				if (PlayerState.theme == 0) {
					balanceImage.setBackgroundResource(R.drawable.balanceon);
					balanceLayout.setBackgroundResource(R.drawable.knobon);
				} else if (PlayerState.theme == 1) {
					balanceImage.setBackgroundResource(R.drawable.balanceon);
				} else {

					balanceImage.setBackgroundResource(R.drawable.balanceon);
					balanceLayout.setBackgroundResource(R.drawable.white_knobon);
				}
				PlayerState.balanceMode = 1;
				if (PlayerState.theme == 0) {
					monoImage.setBackgroundResource(R.drawable.monoon);
				} else if (PlayerState.theme == 1) {

				} else {
					monoImage
							.setBackgroundResource(R.drawable.white_monooff);
				}

			}
		});

		// The same receiver is registered twice, once for each action string.
		getActivity().getApplicationContext().registerReceiver(receiver,
				new IntentFilter("Hello"));
		getActivity().getApplicationContext().registerReceiver(receiver,
				new IntentFilter("Hello1"));

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A single unregister call removes every filter registered for this receiver, covering
		// both actions.
		getActivity().getApplicationContext().unregisterReceiver(receiver);
	}

	/**
	 * Maps a distance from the far edge of the balance range (0 to 250) to a channel gain, the
	 * shown percentage: progress 100 gives 0.4. Zero or negative input gives 0, which mutes that
	 * side.
	 */
	public float toBalanceGain(float value) {
		float newGain = 0.0F;

		// There is no upper clamp, so an input above 250 would give a gain above 1; callers pass
		// at most 250 while the position stays within 0 to 500.
		if (value > 0f) {
			newGain = value / 250f;
		}

		return newGain;
	}

	@SuppressLint("NewApi")
	public void updateMonoState() {
		// balanceMode 1 re-applies the stored balance position to the player. Any other value
		// resets both channels to full gain.
		if (PlayerState.balanceMode == 1) {
			if (PlayerState.theme == 0) {
				monoImage.setBackgroundResource(R.drawable.monoon);
			} else if (PlayerState.theme == 1) {

			} else {
				monoImage
						.setBackgroundResource(R.drawable.white_monooff);
			}

			// The same centre, left and right split as the balance drag handlers; for example,
			// position 300 gives toBalanceGain(200) = 0.8 on the left channel.
			if (MusicService.balancePosition == 250) {
				if (MusicService.mediaPlayer != null) {
					MusicService.mediaPlayer.setVolume(1f, 1f);
				}
			} else if (MusicService.balancePosition < 250) {
				float gain = toBalanceGain(MusicService.balancePosition);
				MusicService.mediaPlayer.setVolume(1f, gain);
			} else if (MusicService.balancePosition > 250) {
				float gain = toBalanceGain(500 - MusicService.balancePosition);
				MusicService.mediaPlayer.setVolume(gain, 1f);
			}

		} else {

			// Any balanceMode other than 1 plays both channels at full gain, whatever the stored
			// position.
			MusicService.mediaPlayer.setVolume(1f, 1f);
			if (PlayerState.theme == 0) {
				monoImage.setBackgroundResource(R.drawable.monooff);
			} else if (PlayerState.theme == 1) {

			} else {
				monoImage
						.setBackgroundResource(R.drawable.white_monoon);
			}
		}
	}

	private String formatVolumePercent(Integer value) {
		// Integer division truncates: index 7 of 15 gives 700 / 15 = "46".
		return Integer.toString((value * 100)
				/ MusicService.audioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	private String formatReverbPercent(Integer value) {
		return Integer.toString((value * 100) / 1500);
	}

	private String formatBalanceLeft(Integer value) {
		// Left label scales distance from the left end: 125 gives "L/50".
		return "L/" + Integer.toString((value * 100) / 250);
	}

	private String formatBalanceRight(Integer value) {
		// Right label scales distance from the right end: 375 gives (125 * 100) / 250 = "R/50".
		return "R/" + Integer.toString(((500 - value) * 100) / 250);
	}

	@SuppressLint("NewApi")
	private void rotateVolumeKnob() {
		// View.setRotation only exists from Honeycomb on, so older devices animate from the last
		// stored angle and keep the end state with fillAfter.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// 18 degrees per volume index starting at 135; a stream maximum of 15 would sweep to
			// 405, the same 270-degree arc the other knobs use.
			float toDegrees = MusicService.currentVolume * 18 + 135;
			// The pivot is given in absolute pixels as half the image's layout width and height,
			// using integer division.
			RotateAnimation rotate = new RotateAnimation(
					PlayerState.lastVolumeRotation,
					toDegrees,
					volumeImage.getLayoutParams().width / 2,
					volumeImage.getLayoutParams().height / 2);
			rotate.setDuration(100);
			rotate.setFillAfter(true);
			volumeImage.startAnimation(rotate);
			// Keeps the end angle so the next animation starts where this one stopped.
			PlayerState.lastVolumeRotation = toDegrees;
		} else {
			volumeImage
					.setRotation(MusicService.currentVolume * 18 + 135);
		}

	}

	@SuppressLint("NewApi")
	private void rotateBalanceKnob() {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// 0.54 degrees per balance unit: 250 gives 270 and 500 gives 405.
			float toDegrees = (float) (MusicService.balancePosition * 0.54) + 135;
			RotateAnimation rotate = new RotateAnimation(PlayerState.lastBalanceRotation,
					toDegrees, balanceImage.getLayoutParams().width / 2,
					balanceImage.getLayoutParams().height / 2);
			rotate.setDuration(100);
			rotate.setFillAfter(true);
			balanceImage.startAnimation(rotate);
			PlayerState.lastBalanceRotation = toDegrees;
		} else {
			balanceImage
					.setRotation((float) (MusicService.balancePosition * 0.54) + 135);

		}

	}

	@SuppressLint("NewApi")
	private void rotateVirtuKnob() {
		// Every virtualizer knob rotation also sets the shared channelCount to 5.
		PlayerState.channelCount = 5;
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// 0.18 degrees per virtualizer unit: 1500 gives 270 + 135 = 405.
			float toDegrees = (float) (MusicService.virtualizerProgress * 0.18) + 135;
			RotateAnimation rotate = new RotateAnimation(
					PlayerState.lastVirtualizerRotation, toDegrees,
					virtuImage.getLayoutParams().width / 2,
					virtuImage.getLayoutParams().height / 2);
			rotate.setDuration(100);
			rotate.setFillAfter(true);
			virtuImage.startAnimation(rotate);
			PlayerState.lastVirtualizerRotation = toDegrees;
		} else {
			virtuImage
					.setRotation((float) (MusicService.virtualizerProgress * 0.18) + 135);

		}

	}

	// step 1 raises the volume by one, step 2 lowers it by one
	@Override
	public void adjustVolume(int step) {
		// Bounds are checked against the bar's current progress, with the stream maximum as the
		// upper limit, before currentVolume is moved.
		int value = volumeSeekBar.getProgress();
		switch (step) {
		case 1:
			// For example, with progress already at a maximum of 15, step 1 leaves currentVolume
			// unchanged.
			if (value < volumeSeekBar.getMax()) {
				MusicService.currentVolume++;
			}
			break;
		case 2:
			if (value > 0) {
				MusicService.currentVolume--;
			}
			break;
		default:
			break;
		}
		// Every call, including one with an unknown step, pushes currentVolume to both bars, the
		// text, the knob and the music stream.
		volumeSeekBar.setProgress(MusicService.currentVolume);
		volumeSeekBar2.setProgress(MusicService.currentVolume);
		volumeText.setText(formatVolumePercent(MusicService.currentVolume));
		rotateVolumeKnob();
		// The stream is set last, after the bars, text and knob already show the new index.
		MusicService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				MusicService.currentVolume, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-syncs both bars with currentVolume, which can change while the fragment is not
		// resumed.
		volumeSeekBar.setProgress(MusicService.currentVolume);
		volumeSeekBar2.setProgress(MusicService.currentVolume);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Each time this page becomes visible, the shared step state is reset: startStep to
			// Step.first and initialStep to 1.
			MusicService.startStep = MusicService.Step.first;

			// Only writes initialStep when it differs from 1.
			if (MusicService.initialStep != 1) {
				MusicService.initialStep = 1;
			}

			// callback is null until onAttach runs, so a visibility hint that arrives earlier
			// skips the tab icon update. With theme 1 the icons are left unchanged.
			if (callback != null) {
				if (PlayerState.theme == 0) {
					// The four drawables go in the interface's order: manual, equalizer, presets,
					// favorites, with only the first in its "on" state.
					callback.setTabIcons(R.drawable.manualon,
							R.drawable.equaoff, R.drawable.presetsoff,
							R.drawable.favoff);
				} else if (PlayerState.theme == 1) {

				} else {
					callback.setTabIcons(R.drawable.white_manualon,
							R.drawable.white_equaoff,
							R.drawable.white_presetsoff,R.drawable.white_favoff);
				}
			}
		}
	}

	/**
	 * Implemented by the host activity; each argument is a drawable resource id for the matching
	 * tab's icon.
	 */
	interface TabIconListener {
		public void setTabIcons(int manualIcon, int equalizerIcon,
				int presetsIcon, int favoritesIcon);
	}

}
