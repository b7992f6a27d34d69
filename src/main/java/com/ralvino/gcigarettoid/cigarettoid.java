/*
 * Runs the cigarette screen around the Panel view. It loads the burn speed and microphone setting
 * from the "myPrefs" preferences into the panel, starts a SoundRecord recorder, and polls its
 * amplitude once a second on a Handler to set panel.burning. The options menu pauses the panel
 * while it is open, changes speed or the mic setting and writes them back to the same preferences,
 * or marks the cigarette complete. Panel flags and cig1's burn and ash fields are copied into the
 * instance Bundle on save and back on restore. Acceleration callbacks, registered through
 * ListenerManager in onResume, pass x to the panel.
 */
package com.ralvino.gcigarettoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

public class cigarettoid extends Activity implements CigListener {

	/**
	 * Set to this activity in onCreate and handed out by getContext; it stays null until the first
	 * onCreate runs.
	 */
	private static Context CONTEXT;
	private Panel panel;
	LinearLayout mLinearLayout;
	private boolean alertToToast = false;
	private boolean toastInit = true;
	private static final int POLL_INTERVAL = 1000;
	private boolean mRunning = false;
	/**
	 * While the mic is on, amplitude must be strictly above this to count as burning: 8.0 gives
	 * false, 8.5 gives true.
	 */
	private int mThreshold = 8;

	/**
	 * Consecutive ids starting at Menu.FIRST; onPrepareOptionsMenu adds items under them and
	 * onOptionsItemSelected switches on them.
	 */
	private static final int speedIncrease = Menu.FIRST;
	private static final int speedDecrease = Menu.FIRST + 1;
	private static final int micState = Menu.FIRST + 2;
	private static final int menuStart = Menu.FIRST + 3;
	private static final int menuExit = Menu.FIRST + 4;

	private Handler mHandler = new Handler();
	private SoundRecord mSensor;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		panel = findViewById(R.id.Panel);
		CONTEXT = this;

		SharedPreferences cigSpeedPrefs = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		// Missing keys fall back to the panel's current values. The panel must already be found
		// here, or these lines throw.
		this.panel.burnSpeed = cigSpeedPrefs.getFloat("Speed", this.panel.burnSpeed);
		this.panel.micState = cigSpeedPrefs.getBoolean("micState", this.panel.micState);


		// The recorder must exist before start(), which begins recording and schedules the first
		// poll.
		mSensor = new SoundRecord();
		start();

		// An ads failure is only printed, so the screen still loads.
		try {
			new AdsClass(this, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Bundle extras = getIntent().getExtras();
		// The launching intent may carry "key" as a decimal string. Integer.parseInt throws
		// NumberFormatException if it is absent or not numeric.
		if (extras != null) {
			String value = extras.getString("key");
			this.panel.setStart(Integer.parseInt(value));
		}

		String s = "Tap end to light up, Tap to ash, Double Tap for smoke rings..";
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();

		// The welcome dialog shows only on a fresh launch, not when the activity is recreated with
		// saved state.
		if (savedInstanceState == null)
			myAlertBox();
	}

	public void onSaveInstanceState(Bundle savedState) {

		savedState.putBoolean("STATE_START", this.panel.STATE_START);
		savedState.putBoolean("STATE_PAUSED", this.panel.STATE_PAUSED);
		savedState.putBoolean("STATE_BURN", this.panel.STATE_BURN);
		savedState.putBoolean("STATE_COMPLETE", this.panel.STATE_COMPLETE);
		// Always saved as false, then read back into toastInit on restore.
		savedState.putBoolean("noToast", false);
		savedState.putInt("burn_len", this.panel.cig1.burn_len);
		savedState.putFloatArray("ashStart", this.panel.cig1.ashStart);
		savedState.putBooleanArray("ashBoolean", this.panel.cig1.ashBoolean);
		savedState.putInt("old_burn_len", this.panel.cig1.old_burn_len);
		savedState.putInt("resized_ashLen", this.panel.cig1.resized_ashLen);
		savedState.putInt("fromLayoutSchema", this.panel.layoutSchema);

		super.onSaveInstanceState(savedState);
	}

	/**
	 * Runs after onCreate. It overwrites the panel flags and cig1 arrays and sets STATE_RESTORE.
	 * The saved layoutSchema comes back as fromLayoutSchema.
	 */
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		this.panel.STATE_START = savedState.getBoolean("STATE_START");
		this.panel.STATE_PAUSED = savedState.getBoolean("STATE_PAUSED");
		this.panel.STATE_BURN = savedState.getBoolean("STATE_BURN");
		this.panel.STATE_COMPLETE = savedState.getBoolean("STATE_COMPLETE");
		toastInit = savedState.getBoolean("noToast");
		this.panel.cig1.burn_len = savedState.getInt("burn_len");
		this.panel.cig1.ashStart = savedState.getFloatArray("ashStart");
		this.panel.cig1.ashBoolean = savedState.getBooleanArray("ashBoolean");
		this.panel.cig1.old_burn_len = savedState.getInt("old_burn_len");
		this.panel.cig1.resized_ashLen = savedState.getInt("resized_ashLen");
		this.panel.STATE_RESTORE = true;
		this.panel.fromLayoutSchema = savedState.getInt("fromLayoutSchema");
	}

	protected void onResume() {

		super.onResume();

		if (ListenerManager.isSupported()) {
			ListenerManager.startListening(this);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Removing the pending poll stops mPollTask from rescheduling itself; the recorder is
		// stopped after that.
		if (ListenerManager.isListening()) {
			ListenerManager.stopListening();
		}
		mHandler.removeCallbacks(mPollTask);
		mSensor.stop();
	}

	public static Context getContext() {
		return CONTEXT;
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Holds the panel paused while the menu is shown. Closing the menu or choosing an item
		// clears it.
		this.panel.STATE_PAUSED = true;

		return true; // Return true to display menu
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		this.panel.STATE_PAUSED = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every open, so the microphone icon follows the current micState.
		menu.clear(); // clear old menu

		// First is group, Second is id, Third is order, Fourth is title

		menu.add(Menu.NONE, speedIncrease, Menu.NONE, "Burn Faster!")
				.setIcon(R.drawable.ga);
		menu.add(Menu.NONE, speedDecrease, Menu.NONE, "Burn Slower").setIcon(
				R.drawable.ra);

		if (this.panel.micState)
			menu.add(Menu.NONE, micState, Menu.NONE, null).setIcon(
					R.drawable.microphone);
		else
			menu.add(Menu.NONE, micState, Menu.NONE, null).setIcon(
					R.drawable.nomicrophone);

		menu.add(Menu.NONE, menuStart, Menu.NONE, "Start");
		menu.add(Menu.NONE, menuExit, Menu.NONE, "Exit");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		SharedPreferences cigSpeedPrefs = getSharedPreferences("myPrefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cigSpeedPrefs.edit();

		switch (item.getItemId()) {

		case speedIncrease:
			// speedIncreaser returns the new speed, which commit saves at once so onCreate reloads
			// it next launch.
			editor.putFloat("Speed", this.panel.speedIncreaser());
			editor.commit();
			Toast.makeText(getApplicationContext(), "Burn Speed Increased", Toast.LENGTH_SHORT)
					.show();
			break;

		case speedDecrease:
			editor.putFloat("Speed", this.panel.speedDecreaser());
			editor.commit();
			Toast.makeText(getApplicationContext(), "Burn Speed Decreased", Toast.LENGTH_SHORT)
			.show();
			break;
			
		case micState:
			// Flips the setting, which the poll task reads on its next run.
			if (this.panel.micState)
				this.panel.micState = false;
			else
				this.panel.micState = true;
			editor.putBoolean("micState", this.panel.micState);
			editor.commit();
			break;

		case menuStart:
			// Panel.draw puts a fresh unlit cigarette in place, as when one burns down
			this.panel.STATE_BURN = false;
			this.panel.STATE_COMPLETE = true;
			break;

		case menuExit:
			finish();
		}

		// Cleared after every item, Exit included.
		this.panel.STATE_PAUSED = false; // resume
		return true;
	}

	public void myAlertBox() {

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		alertbox.setTitle("Welcome to Cigarettoid:");
		alertbox.setMessage("Tap to light up, Tap to ash.\n\n"
				+ "Double Tap to create smoke ring effect.\n\n"
				+ "SWIPE your finger across the filter, to change style.\n\n"
				+ "" + "Flip the phone around, and watch the smoke.\n\n"
				+ "See menu to:\n" + "   Increase/decrease burn.\n"
				+ "   Turn on/off microphone.\n\nSmoke if you got'em!");

		alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		alertbox.show();

	}

	float prevburnSpeed = 0f;

	private Runnable mPollTask = new Runnable() {
		public void run() {

			double amp = mSensor.getAmplitude();

			try {
				// Any exception here is swallowed. Rescheduling below still runs, so polling
				// repeats every 1000 ms until onDestroy removes it.
				if (panel.micState && amp > mThreshold) {
					panel.burning = true;
				} else {
					panel.burning = false;
				}
			} catch (Exception e) {

			}

			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	@Override
	public void onAccelerationChanged(float x, float y, float z) {
		panel.setAccVar(x);

	}

	private void start() {
		try {
			mSensor.record();
		} catch (Exception e) {
			Log.i("Noise", e.toString());
		}
		// The first poll is scheduled even if record() threw.
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);

	}
}
