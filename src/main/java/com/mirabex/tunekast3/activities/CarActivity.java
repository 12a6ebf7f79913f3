/*
 * Full-screen car-mode page that mirrors the audio service's state in a status label and turns
 * gestures on the background into playback commands. onCreate wires the exit button and gesture
 * detector and posts the opening slide animation. It sets the first status from the controller's
 * current UI state and then registers a receiver whose broadcasts keep the label updated. Taps
 * toggle radio playback, horizontal scrolls change volume, and double taps start location-based
 * weather audio once the GPS preference and providers allow it. Closing runs a slide-out animation
 * that asks the parent activity to pop this one and broadcasts a car-mode-closed action.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {

	@InjectView(R.id.car_mode_background)
	private View backgroundImage;
	@InjectView(R.id.car_mode_exit)
	private View exitButton;
	@InjectView(R.id.car_mode_status_label)
	private TextView playStatusLabel;
	@Inject
	private AudioServiceController controller;
	@Inject
	private UiCalculations uiCalculations;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private TestingHelper testingHelper;

	/**
	 * Set on the first close request so that repeated exit presses start only one close animation.
	 */
	private boolean closePressed;
	private GestureDetector detector;
	/**
	 * Width in pixels last passed to setupSizes; onScroll divides by it to turn a finger distance
	 * into a fraction of the screen.
	 */
	private float screenWidth;
	private RelativeLayout rootLayout;

	/**
	 * Maps audio service broadcasts to one of three labels: buffering and resume show
	 * "connecting", play shows "playing", and pause or stop show "stopped". ReconnectedStream
	 * leaves the label alone and only shows a big toast.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
		public void onReceive(Context context, Intent rawIntent) {
			String action = rawIntent.getAction();
			if ("com.mirabex.WWTCAMAudioUiController.BufferingRadio".equals(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WWTCAMAudioUiController.BufferingEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WWTCAMAudioUiController.BufferingEpisodePercent".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WWTCAMAudioUiController.PlayRadio".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.WWTCAMAudioUiController.PauseRadio".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.WWTCAMAudioUiController.PlayEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.WWTCAMAudioUiController.ResumeEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WWTCAMAudioUiController.PauseEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.WWTCAMAudioUiController.StoppedEpisode".equalsIgnoreCase(action)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if ("com.mirabex.WWTCAMAudioUiController.ReconnectedStream".equalsIgnoreCase(action)) {
				CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
			}
		};
	};
	
	/**
	 * Each action must be listed here as well as handled in the receiver, or the receiver never
	 * sees it.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirabex.WWTCAMAudioUiController.BufferingEpisode");
		filter.addAction("com.mirabex.WWTCAMAudioUiController.BufferingEpisodePercent");
		filter.addAction("com.mirabex.WWTCAMAudioUiController.BufferingRadio");
		filter.addAction("com.mirabex.WWTCAMAudioUiController.PlayEpisode");
		filter.addAction("com.mirabex.WWTCAMAudioUiController.PlayRadio");
		filter.addAction("com.mirabex.WWTCAMAudioUiController.PauseEpisode");
		filter.addAction("com.mirabex.WWTCAMAudioUiController.PauseRadio");
		filter.addAction("com.mirabex.WWTCAMAudioUiController.ResumeEpisode");
		filter.addAction("com.mirabex.WWTCAMAudioUiController.StoppedEpisode");
		filter.addAction("com.mirabex.WWTCAMAudioUiController.ReconnectedStream");
		//If intent wasn't declared in entry above then that means that onReceive method wasn't called
		return filter;
	}

	/**
	 * The update is posted through the inherited handlerWrapper rather than applied immediately;
	 * both the receiver and the initial setup use this path.
	 */
	private void changeStatus(final int stringId) {
		handlerWrapper.post(new Runnable() {
			public void run() {
				playStatusLabel.setText(stringId);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_mode_activity);
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		// An optional "ScreenWidth" extra overrides the display width for the first sizing pass.
		int width = getIntent().getIntExtra("ScreenWidth", displaymetrics.widthPixels);
		exitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeActivity();
			}
		});
		detector = new GestureDetector(new CustomGestureListener());
		// Returning false leaves the touch unconsumed; the detector only observes the events.
		backgroundImage.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});

		
		// Posted so the opening animation starts after onCreate has returned instead of inside it.
		handlerWrapper.post(new Runnable() {
			public void run() {
				getOpenAnimationChain().startAnimation();
			}
		});

		setupAudioStatusBar();
		// Sizes from the intent or display width for now; the open animation's end handler resizes
		// again from the root layout's measured width.
		setupSizes(width);	
	}

	/**
	 * Sets the first label from the controller's current state, since broadcasts only report later
	 * changes, then registers the receiver. If the service is unavailable the label is "stopped",
	 * and an empty state shows "connecting". Unlike the receiver, ReconnectedStream and any
	 * unknown state map to "stopped" here.
	 */
	private void setupAudioStatusBar() {
		if (!controller.getRawIsMediaServiceAvalable()) {
			changeStatus(R.string.car_mode_status_stopped);
		} else {
			String action = controller.getCurrentUiState();
			if (TextUtils.isEmpty(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WWTCAMAudioUiController.BufferingRadio".equals(action)
					|| "com.mirabex.WWTCAMAudioUiController.BufferingEpisode".equals(action)
					|| "com.mirabex.WWTCAMAudioUiController.BufferingEpisodePercent".equals(action)
					|| "com.mirabex.WWTCAMAudioUiController.ResumeEpisode".equals(action)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if ("com.mirabex.WWTCAMAudioUiController.PlayRadio".equals(action)
					|| "com.mirabex.WWTCAMAudioUiController.PlayEpisode".equals(action)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if ("com.mirabex.WWTCAMAudioUiController.PauseRadio".equals(action)
					|| "com.mirabex.WWTCAMAudioUiController.PauseEpisode".equals(action)
					|| "com.mirabex.WWTCAMAudioUiController.StoppedEpisode".equals(action)
					|| "com.mirabex.WWTCAMAudioUiController.ReconnectedStream".equals(action)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else {
				changeStatus(R.string.car_mode_status_stopped);
			}
		}
		audioServiceReceiver.registerReceiver(this, getIntentFilter());
	}
	
	/**
	 * Looked up once and cached; onDestroy clears the cache.
	 */
	private RelativeLayout getLayout() {
		if(rootLayout==null){
			rootLayout = (RelativeLayout)findViewById(R.id.car_mode_root);
		}
		return rootLayout;
	}
	
	private AnimationsChain getOpenAnimationChain() {
		return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter() {
			public void onAnimationEnd(Animation animation) {
				getLayout().setVisibility(View.VISIBLE);
				setupSizes(getLayout().getMeasuredWidth());
			}
		});
	}

	/**
	 * Scales the exit button to the given width while keeping its aspect ratio. For example, with
	 * an exit size of 100×50, a default width of 400 and a width of 800: widthRatio is 0.25, so
	 * newWidth is 200 and newHeight is 200 × 0.5 = 100. The int casts truncate fractions. The
	 * three background areas are then laid out again by uiCalculations.
	 */
	private void setupSizes(float width) {
		float defaultWidth = getResources().getDimension(R.dimen.car_mode_default_width);

		this.screenWidth = width;
		float exitButtonWidth = getResources().getDimension(R.dimen.car_mode_exit_width);
		float exitButtonHeight = getResources().getDimension(R.dimen.car_mode_exit_height);
		float ratio = exitButtonHeight / exitButtonWidth;
		float widthRatio = exitButtonWidth / defaultWidth;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
		float newWidth = widthRatio * width;
		float newHeight = newWidth * ratio;
		params.width = (int) newWidth;
		params.height = (int) newHeight;

		exitButton.setLayoutParams(params);

		uiCalculations.setup(R.id.car_mode_background_play, this);
		uiCalculations.setup(R.id.car_mode_background_volume, this);
		uiCalculations.setup(R.id.car_mode_background_weather, this);
	}

	@Override
	protected void onPause() {
		// The closed broadcast is sent only when the activity is really finishing, not on an
		// ordinary pause.
		if(isFinishing()){
			Intent closeIntent = new Intent();
			closeIntent.setAction("com.mirabex.WWTCAM.actionCarModeClosed");
			closeIntent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
			getApplicationContext().sendBroadcast(closeIntent);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private AnimationsChain getCloseAnimationChain() {
		return getSlidingCloseAnimationChain(getLayout(), new AnimationEndAdapter() {
			public void onAnimationStart(Animation animation) {
				super.onAnimationStart(animation);
			}

			// Assumes the activity is hosted by a BaseExtendedActivity parent, which removes this
			// page once the slide-out ends.
			public void onAnimationEnd(Animation animation) {
				((BaseExtendedActivity) getParent()).popActivity();
			}
		});
	}

	/**
	 * Only the first call has an effect; later calls return without animating again.
	 */
	public void closeActivity() {
		if (!closePressed) {
			closePressed = true;
			getCloseAnimationChain().startAnimation();
		}
	}
	
	@Override
	protected void onDestroy() {
		rootLayout = null;
		// Pairs with the registration at the end of setupAudioStatusBar.
		audioServiceReceiver.unregisterReceiver(this);
		super.onDestroy();
	}
	
	/**
	 * The positive button, labelled with the don't-allow text, stores gps_enabled false and runs
	 * runnableOnNo. The negative button, labelled with the ok text, stores true and runs
	 * runnableOnYes. Cancelling the dialog behaves like the don't-allow button. Either runnable
	 * may be null.
	 */
	public void showEnableGPSDialog(final Runnable runnableOnYes, final Runnable runnableOnNo) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.use_your_current_location_message)
					.setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							preferences.edit().putBoolean("gps_enabled", false).commit();
							if (runnableOnNo != null) {
								runnableOnNo.run();
							}

						}
					}).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							preferences.edit().putBoolean("gps_enabled", true).commit();
							if (runnableOnYes != null) {
								runnableOnYes.run();
							}
						}
					}).setCancelable(true).setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							preferences.edit().putBoolean("gps_enabled", false).commit();
							if (runnableOnNo != null) {
								runnableOnNo.run();
							}
						}
					}).create().show();

	}

	public void showGPSSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable by the back key; the cancel button cancels explicitly, and the cancel
		// listener then dismisses the dialog.
		builder.setMessage(R.string.gps_disabled_all_providers).setCancelable(false)
				.setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// If the settings screen cannot be opened, an explanatory message box is
						// shown instead.
						if(!locationProvider.launchGPSOptions()){
							DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings));
						}
					}
				}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				}).setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private class CustomGestureListener extends SimpleOnGestureListener implements OnGestureListener {

		/**
		 * Checks run in order: the stored gps_enabled preference, then any enabled provider, then
		 * a non-null latest location. Each failed check shows its own message. If weather audio is
		 * already playing, the double tap does nothing.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			if (preferences.getBoolean("gps_enabled", false)) {
				if (locationProvider.isAnyLocationProviderEnabled()) {
					LocationPair location = locationProvider.getLastestLocationPair();
					
					if (location != null) {
						final AudioServiceController audioServiceController = audioUiController.getController();
						if (!audioServiceController.isWeatherAudioPlay()) {
							audioServiceController.startWeatherAudio(new WeatherAudioListener() {

								// Audio state handed over by the controller when weather playback
								// starts, and given back to restoreCurrent when it stops, so the
								// previous audio resumes.
								private Object audioServiceStoreData;
								
								public void setStoredAudioServiceState(Object serviceState) {
									audioServiceStoreData = serviceState;
								}

								public void onFailReceiveWeather() {
									DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_service_unavalable));
								};
									
								public void onFailReceiveLocation() {
									DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
								}
								public void onAudioStopped() {
									audioServiceController.restoreCurrent(audioServiceStoreData);
								}
								
								@Override
								public void onErrorFromService(String message) {
									DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_incorrect_location));
								}
							});
						}
					} else {
						DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
					}
				} else {
					DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
				}
			} else {
				DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));
			}
			return false;
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {

		}

		/**
		 * distanceX is the previous x minus the current x, so dragging right gives a negative
		 * value, a positive val, and a higher volume. For example, with screenWidth 1000 and a max
		 * volume of 15, distanceX -100 gives val 0.1 and a step of (int) 1.5 = 1. A drag of -50
		 * gives (int) 0.75 = 0, so slow drags may not change the volume at all.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float val = -(distanceX / screenWidth);
			int newVolume = controller.getVolume() + (int) (controller.getMaxVolume() * val);
			
			LogFactory.get().i(CarActivity.class, "Volume changed, on: " + val + ", now:" + newVolume);
			controller.setVolume(newVolume);
			return false;
		}

		public void onShowPress(MotionEvent e) {

		}

		/**
		 * Fires only after the detector rules out a double tap, so a double tap does not also
		 * toggle playback.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (controller.isRadioPlaying()) {
				controller.pauseRadio();
				LogFactory.get().i(CarActivity.class, "Pause");
			} else {
				controller.playRadio();
				LogFactory.get().i(CarActivity.class, "Play");
			}
			return false;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
}
