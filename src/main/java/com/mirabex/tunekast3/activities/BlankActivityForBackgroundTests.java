/*
 * Test activity that shows a countdown and finishes itself when a one-second timer runs out.
 * onCreate reads the stop type from the launching intent and either starts the countdown with the
 * default or a supplied timeout, or starts no timer at all. The timer thread decrements the shared
 * timeout field and hands each label update or the final finish() to the UI thread. onDestroy
 * cancels the timer so no tick outlives the activity.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class which helps to test situations with lock unlock activities with background
 *
 */
public class BlankActivityForBackgroundTests extends Activity {

	public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
	public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";
	public static final String BROADCAST_ACTION_STOP = "com.mirabex.WWTCAM.BROADCAST_ACTION_STOP";

	public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
	public static final int STOP_TYPE_BY_TIMEOUT = 1;
	public static final int STOP_TYPE_BY_BROADCAST = 2;	
	
	public static final int DEFAULT_STOP_TIMEOUT = 30000;
	
	/**
	 * Remaining milliseconds: written on the UI thread when the timer is created, then decremented
	 * on the timer thread and read again inside runOnUiThread. The shown reads and writes are not
	 * synchronized.
	 */
	private volatile long timeout;
	
	private TextView titleTextView;
	private TextView callTypeTextView;
	private TextView additionalTextView;

	private Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank_for_background_tests);
		titleTextView = (TextView)findViewById(R.id.title_text);
		callTypeTextView = (TextView)findViewById(R.id.call_type_text);
		additionalTextView =  (TextView)findViewById(R.id.additional_text_view);

		// A missing extra, or any value other than 1 or 2, falls through to the default-timeout
		// branch.
		int stopType = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);
		
		switch (stopType) {		
			case STOP_TYPE_BY_DEFAULT_TIMEOUT:
			default:
			{
				callTypeTextView.setText("Called for default timer (" + DEFAULT_STOP_TIMEOUT / 1000 + ")");
				additionalTextView.setText("Activity will stop after : " + DEFAULT_STOP_TIMEOUT / 1000 + " sec");
				createStopTimer(DEFAULT_STOP_TIMEOUT );
			}
				break;
				
			case STOP_TYPE_BY_TIMEOUT:
			{
				// A missing timeout gives -1, shown as "0" because -1 / 1000 is 0. The first tick
				// then leaves -1001, at or below 500, so the activity finishes after about one
				// second.
				int stopTimeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
				callTypeTextView.setText("Called for timer (" + stopTimeout / 1000 + ")");
				additionalTextView.setText("Activity will stop after : " + stopTimeout / 1000 + " sec");
				createStopTimer(stopTimeout);
			}			
				break;
			
			// No timer is created, so nothing in onCreate ever finishes the activity.
			case STOP_TYPE_BY_BROADCAST:
				break;
		}
	}
	

	@Override
	protected void onDestroy() {
		// Cancelled before super.onDestroy so that no later tick calls finish() or touches the
		// label of a destroyed activity.
		cancelTimer();
		super.onDestroy();
	}

	/**
	 * Synchronized because the timer thread calls it when the countdown ends, while the UI thread
	 * calls it from createStopTimer and onDestroy.
	 */
	private synchronized void cancelTimer() {
		if ( timer != null) {
			timer.cancel();
			timer = null;
		}		
	}
	
	/**
	 * Replaces any running timer, then ticks every second, starting one second after scheduling.
	 * With the default 30000 ms, tick 29 leaves 1000 and shows "1 sec". Tick 30 leaves 0, which is
	 * at or below 500, so the timer stops and the activity finishes about 30 s after it is created.
	 */
	private void createStopTimer(long timeBeforeStop) {
		cancelTimer();
		timeout = timeBeforeStop;
		timer = new Timer("BlankActivityForBackgroundTimer");
		timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timeout -= 1000;
							if (timeout <= 500) {
								cancelTimer();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
										finish();
									}
								});
							}
							else {		
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										additionalTextView.setText("Activity will stop after : " + timeout / 1000 + " sec");
									}
								});
							}
						};
					}, 1000,
					1000);
	}
	


}
