/*
 * Builds the extras page of a pager: two theme choices, a share link, a store rating link, a
 * feedback email and social like/share widgets. onAttach takes the host activity as both an
 * IconListener and a ThemeChangeListener. onCreateView wires each button to an intent or a
 * confirmation dialog. A confirmed theme writes PlayerState.theme, pauses playback if it is
 * playing, sets PlayerState.themeChanged and then calls the host back. setUserVisibleHint marks
 * this page as the fourth step in MusicService and asks the host to switch the tab icons to match
 * the current theme.
 */
package com.dorredor.lapptech.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareButton;

import java.lang.reflect.Field;

public class ExtrasFragment extends Fragment {

	IconListener iconListener;
	ImageView blueButton;
	ThemeChangeListener themeListener;
	TextView emailView;
	ImageView likeButton, shareButton, whiteButton;
	interface ThemeChangeListener {
		void onThemeChanged();
	}
	
	interface IconListener {
		void setButtonIcons(int manualIcon, int equalizerIcon, int presetsIcon, int favoritesIcon);
	}
	  
	@Override
	  public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Both casts need the host activity to implement both interfaces; otherwise attaching
	    // throws ClassCastException.
	    iconListener = (IconListener) activity;
	    themeListener = (ThemeChangeListener) activity;
	  }
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bottom_four, container, false);
		blueButton = (ImageView) view.findViewById(R.id.blue);
		whiteButton = (ImageView) view.findViewById(R.id.white);
		emailView = (TextView) view.findViewById(R.id.emailer);

		likeButton = (ImageView) view.findViewById(R.id.like_us);
		shareButton = (ImageView) view.findViewById(R.id.shareit);
		// The store link is built from the package name when the button is clicked, and any app
		// that takes plain text can receive it.
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String appLink = "http://play.google.com/store/apps/details?id="
						+ getActivity().getPackageName();
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, appLink);
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
		});


		// The content is built once per view creation and given only to the SDK share button
		// below; the like view points at a fixed page object.
		ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle("Bass Booster And Equalizer").setContentDescription("Wow! I really found this cool app to enjoy my Music").setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")).build();
	          LikeView likeView = (LikeView) view.findViewById(R.id.like_view);
	          likeView.setObjectIdAndType("https://www.facebook.com/example-page-0000000000",
	                        LikeView.ObjectType.PAGE);


          ShareButton facebookShareButton = (ShareButton) view.findViewById(R.id.fb_share_button);
          facebookShareButton.setShareContent(content);

		whiteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Theme 2 is white, and choosing it again only shows a toast.
				if (PlayerState.theme == 2) {
					Toast.makeText(getActivity(), "Already Set", Toast.LENGTH_LONG).show();
				} else {
					new AlertDialog.Builder(getActivity())
					.setTitle("Themes")
					.setMessage("Are you sure to apply WHITE theme?")
					.setPositiveButton("Apply",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The theme is written first, then playback is paused only if
									// it is playing; themeChanged is set before the host callback
									// runs.
									PlayerState.theme = 2;
									if (MusicService.playState.equals(MusicService.PlayState.play)) {
										PlayerState.musicService.togglePlayPause();
									}
									PlayerState.themeChanged = true;
									themeListener.onThemeChanged();
								}
							})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {

										// Cancel does nothing, so the theme and playback stay as
										// they were.
										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											
										}
									}).setIcon(android.R.drawable.ic_dialog_alert)
									.show();
				}
			}
		});
		
		
		blueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Theme 0 is blue.
				if (PlayerState.theme == 0) {
					Toast.makeText(getActivity(), "Already Set", Toast.LENGTH_LONG).show();
				} else {
					new AlertDialog.Builder(getActivity())
					.setTitle("Themes")
					.setMessage("Are you sure to apply BLUE theme?")
					.setPositiveButton("Apply",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Same order as the white theme: store theme 0, pause if
									// playing, raise the flag, then notify the host.
									PlayerState.theme = 0;
									if (MusicService.playState.equals(MusicService.PlayState.play)) {
										PlayerState.musicService.togglePlayPause();
									}
									PlayerState.themeChanged = true;
									themeListener.onThemeChanged();
								}
							})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
										}
									}).setIcon(android.R.drawable.ic_dialog_alert)
									.show();
				}
			}
		});
		
		emailView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The message/rfc822 type limits the chooser to mail apps. NEW_TASK starts the
				// chosen app in its own task, and the body is left empty for the user to fill in.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, "Booster feedback");
				intent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(intent, "Send mail using..."));
			}
		});

		likeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String packageName = getActivity().getPackageName();

				// The market scheme opens the store app directly. If no app handles it,
				// ActivityNotFoundException sends the same id to the web store page. That second
				// start is not guarded.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ packageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://play.google.com/store/apps/details?id="
									+ packageName)));
				}
			}
		});

		return view;
	}


	@Override
	public void onDetach() {
	  super.onDetach();

	  try {
	    // Reflection reaches the support Fragment's private mChildFragmentManager and sets it to
	    // null. If the field is missing or not writable, detach fails with a RuntimeException that
	    // wraps the cause.
	    Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	    childFragmentManager.setAccessible(true);
	    childFragmentManager.set(this, null);

	  } catch (NoSuchFieldException e) {
	    throw new RuntimeException(e);
	  } catch (IllegalAccessException e) {
	    throw new RuntimeException(e);
	  }
	}
	
	// Update the current page state and the tab icons when this page becomes visible
			@Override
			public void setUserVisibleHint(boolean isVisibleToUser) {
				super.setUserVisibleHint(isVisibleToUser);
				// Runs only when the page becomes visible. iconListener is null until attached.
				// theme 0 sets the blue icons, 1 leaves them unchanged, and any other value
				// sets the white icons.
				if (isVisibleToUser) {
					// The step is recorded on every show, but initialStep is only written when it
					// differs from 1.
					MusicService.startStep = MusicService.Step.fourth;
					if (MusicService.initialStep != 1) {
						MusicService.initialStep = 1;
					}
					if (iconListener != null) {
						if (PlayerState.theme == 0) {
						iconListener.setButtonIcons(R.drawable.manualoff, R.drawable.equaoff, R.drawable.presetsoff,
								R.drawable.favon);
						} else if (PlayerState.theme != 1) {
							iconListener.setButtonIcons(R.drawable.white_manualoff, R.drawable.white_equaoff, R.drawable.white_presetsoff, R.drawable.white_favon);
						}
					}
				}
			}
}
