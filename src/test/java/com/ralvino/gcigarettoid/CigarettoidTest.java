/*
 * Drives the app's single activity under Robolectric the way the device would. launch builds it
 * from the launcher intent, attach gives its Panel a 480 by 1280 surface, frames draws into an
 * offscreen bitmap, and wait advances the main looper so posted timers and the microphone poll
 * run. Touches, flings, menu clicks and sensor events are made directly. Each test then checks the
 * panel's public state, drawn pixels or saved preferences. ShadowMicrophone replaces MediaRecorder
 * so the test sets the level, and every attached panel is collected so its surface can be
 * destroyed afterwards.
 */
package com.ralvino.gcigarettoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

//Each thing the user does on the one screen, started as Android starts it, with the device's calls made by the test
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CigarettoidTest.ShadowMicrophone.class)
public class CigarettoidTest {

	//The microphone's level, as the device would report it, and the one recorder it lets hold it at a time
	@Implements(MediaRecorder.class)
	public static class ShadowMicrophone extends ShadowMediaRecorder {
		/**
		 * The raw value getMaxAmplitude returns. It is static so a test can set it whether or not
		 * a recorder exists yet. SoundRecord divides it by 2700, so 30000 reads as about 11.1 and
		 * 1000 as about 0.37.
		 */
		static int level;
		/**
		 * The started recorder that holds the microphone, or null. It is static, so it spans
		 * recreated activities, and is reset before each test.
		 */
		static ShadowMicrophone holder;

		@Implementation
		protected int getMaxAmplitude() {
			return level;
		}

		@Implementation
		protected void start() {
			// A second start while another recorder holds the microphone throws, so a test fails
			// if an old screen still holds its recorder when a new one starts.
			if (holder != null)
				throw new IllegalStateException("microphone in use");
			holder = this;
			super.start();
		}

		@Implementation
		protected void release() {
			// Only the holder frees the microphone; releasing a recorder that never started leaves
			// the holder in place.
			if (holder == this)
				holder = null;
			super.release();
		}
	}

	/**
	 * The surface size given to every panel. CENTER is its middle column, the x that taps and
	 * pixel checks are measured from.
	 */
	private static final int WIDTH = 480, HEIGHT = 1280, CENTER = WIDTH / 2;
	/**
	 * Menu item ids in the order the test expects the activity to add them, counting up from
	 * Menu.FIRST.
	 */
	private static final int FASTER = Menu.FIRST, SLOWER = Menu.FIRST + 1, MIC = Menu.FIRST + 2,
			START = Menu.FIRST + 3, EXIT = Menu.FIRST + 4;

	/**
	 * Every panel attached during the test, including ones left behind by a recreated activity, so
	 * each gets surfaceDestroyed after the test.
	 */
	private final List<Panel> panels = new ArrayList<>();
	private ActivityController<cigarettoid> controller;
	private cigarettoid activity;
	private Panel panel;
	/**
	 * The offscreen target for frames. Its pixels are whatever the last draw left, so tests draw
	 * before reading them.
	 */
	private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	private final Canvas canvas = new Canvas(screen);

	@Before
	public void quiet() {
		// Static shadow state outlives a test, so the level returns to silence and the microphone
		// is freed before each one.
		ShadowMicrophone.level = 0;
		ShadowMicrophone.holder = null;
	}

	@After
	public void stopRenderThreads() {
		for (Panel p : panels)
			p.surfaceDestroyed(p.getHolder());
	}

	private void launch(String key) {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher intent, so the activity starts as it does from the home screen. The
		// optional key extra picks the cigarette style, as styleChosenAtLaunch shows with "3".
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (key != null)
			intent.putExtra("key", key);
		// setup runs create, start, post-create, resume and visible in the order Android uses.
		controller = Robolectric.buildActivity(cigarettoid.class, intent).setup();
		attach();
	}

	//Takes the panel of the current activity and gives it its surface, as the device does
	private void attach() {
		activity = controller.get();
		panel = activity.findViewById(R.id.Panel);
		// Robolectric gives the view no real surface, so the callbacks are called by hand. Created
		// comes first, then changed, so the panel sees a 480 by 1280 surface before any frame is
		// drawn.
		panel.surfaceCreated(panel.getHolder());
		panel.surfaceChanged(panel.getHolder(), 0, WIDTH, HEIGHT);
		panels.add(panel);
	}

	private void frames(int count) {
		// Each call draws one frame synchronously on the test thread. Tests count frames to step
		// per-frame movement, such as one burn_len step per frame while burning.
		for (int n = 0; n < count; n++)
			panel.draw(canvas);
	}

	private void wait(int millis) {
		// Moves the main looper's clock forward and runs every message due in that span. This is
		// how the 500 ms burn timer and the microphone poll fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(int action, long downTime, long time, float x, float y) {
		panel.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(MotionEvent.ACTION_UP, t, t + 50, x, y);
		// Without this wait, a tap that follows within the double tap timeout would pair with this
		// one into a double tap.
		wait(400); //past the double tap timeout, so it is a single tap
	}

	private void light() {
		// The spot 30 right of center and 590 above the bottom (y 690) is taken as the cigarette's
		// end. The assertion fails at once if the tap did not light it.
		tap(CENTER + 30, HEIGHT - 590);
		assertTrue(panel.STATE_BURN);
	}

	private boolean isBlack(int x, int y) {
		return screen.getPixel(x, y) == Color.BLACK;
	}

	private boolean shows(Bitmap bitmap, int drawable) {
		return bitmap.sameAs(BitmapFactory.decodeResource(activity.getResources(), drawable));
	}

	private boolean styleIs(int unlit, int base, int binder) {
		// Compares decoded drawables pixel by pixel with sameAs, so a style is identified by the
		// three bitmaps the panel holds rather than by an index.
		return shows(panel.starter_cig, unlit) && shows(panel.cigBase, base) && shows(panel.binder, binder);
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void openTheApp() {
		launch(null);
		// FLAG_KEEP_SCREEN_ON is one bit among the window flags, so it is masked out instead of
		// being compared.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals("Tap end to light up, Tap to ash, Double Tap for smoke rings..", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Exactly one AdsClass log line means the ad wrapper was built once at launch.
		assertTrue(ShadowLog.getLogsForTag("AdsClass").size() == 1);
		// burning starts set and stays set until the first microphone poll reads level 0.
		assertTrue(panel.burning);
		wait(1000); //the microphone poll reads the silent microphone
		assertFalse(panel.burning);
	}

	@Test
	public void styleChosenAtLaunch() {
		launch("3");
		assertTrue(styleIs(R.drawable.cigunlit1, R.drawable.cigbase1, R.drawable.binder4));
	}

	@Test
	public void lightUpAndSmokeItDown() {
		launch(null);
		frames(1);
		// An unlit cigarette paints this light grey near the bottom.
		assertEquals(0xFFF0F0F0, screen.getPixel(CENTER + 30, HEIGHT - 10)); //unlit
		// HEIGHT - 300 is y 980, below the end spot at 690.
		tap(CENTER + 30, HEIGHT - 300); //one and a half lengths or more from the top: not the end
		assertTrue(panel.STATE_START);
		light();
		frames(60);
		// The burning end's y after 60 frames. Later pixel checks are placed relative to it
		// because it moves as the cigarette burns.
		int tip = (int) panel.cig1.cigEndLoc;
		assertEquals(0xFFC09030, screen.getPixel(CENTER + 30, tip + 5)); //binder
		assertNotEquals(0xFFDCDCDC, screen.getPixel(CENTER + 10, tip - 15)); //tip under its ash
		assertFalse(isBlack(CENTER + 30, tip - 45)); //ash on the burnt part
		assertFalse(isBlack(CENTER + 80, tip - 30)); //smoke beside the tip
		int[] sprites = {R.drawable.wsmokesprite1, R.drawable.wsmokesprite2, R.drawable.wsmokesprite3, R.drawable.wsmokesprite4};
		for (int n = 0; n < 4; n++) //the puffs play in sprite order
			assertTrue(shows(panel.smokegraphic[n], sprites[n]));
		int len = panel.cig1.burn_len;
		wait(5000); //the burn timer, every 500 ms
		// At one step per 500 ms, 5000 ms gives ten timer steps.
		assertTrue(panel.cig1.burn_len >= len + 10);
		// 220 seconds lets the timer burn well past the finishing point, which the next frames
		// then act on.
		wait(220000);
		frames(2); //finished below 30 %, then a fresh unlit one
		assertTrue(panel.STATE_START);
		// A fresh cigarette restarts at burn_len 1, not 0.
		assertEquals(1, panel.cig1.burn_len);
		assertEquals(0xFFF0F0F0, screen.getPixel(CENTER + 30, HEIGHT - 500));
	}

	@Test
	public void tapToAsh() {
		launch(null);
		light();
		frames(110); //past 100 rows the ash on the burnt part is the first resting one
		wait(1000); //the silent microphone stops the per-frame burn
		tap(CENTER + 30, HEIGHT - 590);
		// Index 1 is the ash resting on the burnt part; a tap at the end spot sets it falling.
		assertTrue(panel.cig1.ashFall[1]);
		frames(1);
		assertTrue(panel.cig1.ashSpeed > 0); //to the right
		frames(20); //off screen, so back at the tip
		assertFalse(panel.cig1.ashFall[1]);
		assertTrue(panel.cig1.ashBoolean[1]);
		// After falling off screen, a new ash rests 10 above the tip, within half a pixel.
		// old_burn_len is reset to the current length.
		assertEquals(panel.cig1.cigEndLoc - 10, panel.cig1.ashStart[1], 0.5f);
		assertEquals(panel.cig1.burn_len, panel.cig1.old_burn_len);
	}

	@Test
	public void doubleTapMakesASmokeRing() {
		launch(null);
		light();
		wait(1000); //the silent microphone stops the per-frame burn
		frames(10);
		int tip = (int) panel.cig1.cigEndLoc;
		// Before any ring, this spot 5 left of center and 40 above the tip is black background.
		assertTrue(isBlack(CENTER - 5, tip - 40));
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, CENTER + 30, tip);
		touch(MotionEvent.ACTION_UP, t, t + 50, CENTER + 30, tip);
		// This second down comes 100 ms after the first, within the double tap timeout, so it
		// completes a double tap without an up.
		touch(MotionEvent.ACTION_DOWN, t + 100, t + 100, CENTER + 30, tip);
		frames(20);
		assertFalse(isBlack(CENTER - 5, tip - 40)); //risen and widened from the tip
		frames(200);
		assertTrue(isBlack(CENTER - 5, tip - 40)); //faded
	}

	/**
	 * Calls onFling directly with a 100 ms gesture. The x velocity is ten times the distance, so
	 * 100 to 400 gives 3000 px/s to the right.
	 */
	private boolean fling(float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		return panel.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0),
				MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0), (toX - fromX) * 10, 0);
	}

	@Test
	public void swipeAcrossTheFilterChangesStyle() {
		launch("3");
		// At y 1180 the fling crosses the filter; the later fling at 980 does not change the
		// style.
		fling(100, 400, HEIGHT - 100); //left to right: next
		assertTrue(styleIs(R.drawable.cigunlit4, R.drawable.cigbase4, R.drawable.binder4));
		fling(100, 400, HEIGHT - 100); //past 4 wraps to 0
		assertTrue(styleIs(R.drawable.cigunlit, R.drawable.cigbase, R.drawable.binder));
		fling(100, 400, HEIGHT - 300); //above the filter: no change
		assertTrue(styleIs(R.drawable.cigunlit, R.drawable.cigbase, R.drawable.binder));
		fling(400, 100, HEIGHT - 100); //right to left from 0 wraps to 4
		assertTrue(styleIs(R.drawable.cigunlit4, R.drawable.cigbase4, R.drawable.binder4));
	}

	@Test
	public void tiltMirrorsSmokeAndTurnsTheAsh() {
		// The shadow sensor manager starts with no accelerometer, so one is added before launch
		// for ListenerManager to register to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		sensors.addSensor(accelerometer);
		launch(null);
		assertTrue(ListenerManager.isListening());
		// An x of -3 tilts one way, and the smoke is then drawn to the left of the cigarette.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-3f, 0f, 9f}).build());
		light();
		frames(20);
		int top = HEIGHT - 600;
		assertFalse(isBlack(CENTER - 50, top + 5)); //smoke to the left
		assertTrue(isBlack(CENTER + 80, top + 5));
		// A positive x reverses the tilt, so ash that falls afterwards drifts left.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {3f, 0f, 9f}).build());
		tap(CENTER + 30, HEIGHT - 590);
		frames(1);
		assertTrue(panel.cig1.ashSpeed < 0); //falling ash drifts left
	}

	@Test
	public void blowingBurnsOnlyWithTheMicrophoneOn() {
		launch(null);
		light();
		// 30000 / 2700 is about 11.1, above the blowing level of 8 that SoundRecord's scale
		// describes.
		ShadowMicrophone.level = 30000;
		wait(1000);
		assertFalse(panel.burning); //microphone off
		shadowOf(activity).clickMenuItem(MIC);
		wait(1000);
		assertTrue(panel.burning);
		int len = panel.cig1.burn_len;
		frames(5);
		// While burning, each frame adds exactly one to burn_len.
		assertEquals(len + 5, panel.cig1.burn_len);
		int glowing = screen.getPixel(CENTER + 10, (int) panel.cig1.cigEndLoc - 15);
		// 1000 / 2700 is about 0.37, far below 8.
		ShadowMicrophone.level = 1000; //breathing, not blowing
		wait(1000);
		assertFalse(panel.burning);
		frames(1);
		// Once blowing stops, the tip's glow at the same spot has less green than it had while
		// blowing.
		assertTrue(Color.green(glowing) > Color.green(screen.getPixel(CENTER + 10, (int) panel.cig1.cigEndLoc - 15)));
	}

	@Test
	public void menuChangesBurnSpeedWithinItsBounds() {
		launch(null);
		shadowOf(activity).clickMenuItem(FASTER);
		// One FASTER press lowers burnSpeed by one, from 5 to 4. The new value is saved under
		// Speed at once.
		assertEquals(4f, panel.burnSpeed, 0f);
		assertEquals("Burn Speed Increased", ShadowToast.getTextOfLatestToast());
		assertEquals(4f, prefs().getFloat("Speed", 0), 0f);
		light();
		int len = panel.cig1.burn_len;
		wait(4000);
		// 4000 ms at speed 4 gives ten steps, the same count 5000 ms gives at speed 5, so the
		// timer quickens as burnSpeed drops. The delta of 1 allows for a step landing right at the
		// edge.
		assertEquals(len + 10, panel.cig1.burn_len, 1);
		for (int n = 0; n < 4; n++)
			shadowOf(activity).clickMenuItem(FASTER);
		// Four more presses from 4 would reach 0, but the value stops at 1.
		assertEquals(1f, panel.burnSpeed, 0f);
		for (int n = 0; n < 12; n++)
			shadowOf(activity).clickMenuItem(SLOWER);
		// Twelve presses from 1 would reach 13, but the value stops at 10.
		assertEquals(10f, panel.burnSpeed, 0f);
		assertEquals("Burn Speed Decreased", ShadowToast.getTextOfLatestToast());
		assertEquals(10f, prefs().getFloat("Speed", 0), 0f);
	}

	private Bitmap micIcon() {
		// onPrepareOptionsMenu runs on a fresh menu so the icon reflects the current micState.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return ((BitmapDrawable) menu.findItem(MIC).getIcon()).getBitmap();
	}

	@Test
	public void menuSwitchesTheMicrophone() {
		launch(null);
		assertTrue(shows(micIcon(), R.drawable.nomicrophone));
		shadowOf(activity).clickMenuItem(MIC);
		assertTrue(panel.micState);
		assertTrue(prefs().getBoolean("micState", false));
		assertTrue(shows(micIcon(), R.drawable.microphone));
		shadowOf(activity).clickMenuItem(MIC);
		assertFalse(prefs().getBoolean("micState", true));
	}

	@Test
	public void menuStartGivesAFreshCigarette() {
		launch(null);
		light();
		frames(50);
		shadowOf(activity).clickMenuItem(START);
		frames(1);
		assertTrue(panel.STATE_START);
		assertEquals(1, panel.cig1.burn_len);
		wait(2000);
		// Two seconds holds four 500 ms timer periods, yet an unlit cigarette stays at 1.
		assertEquals(1, panel.cig1.burn_len); //unlit, so the timer leaves it
		assertEquals(0xFFF0F0F0, screen.getPixel(CENTER + 30, HEIGHT - 590));
	}

	@Test
	public void menuExitFinishes() {
		launch(null);
		shadowOf(activity).clickMenuItem(EXIT);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openMenuPausesDrawing() {
		launch(null);
		light();
		RoboMenu menu = new RoboMenu(activity);
		activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		int len = panel.cig1.burn_len;
		// The red fill shows whether draw painted anything. It stays red while the menu is open.
		screen.eraseColor(Color.RED);
		frames(3);
		assertEquals(Color.RED, screen.getPixel(5, 5));
		assertEquals(len, panel.cig1.burn_len);
		activity.onOptionsMenuClosed(menu);
		frames(3);
		// After the menu closes, frames paint the black background again and burning resumes at
		// one step per frame.
		assertTrue(isBlack(5, 5));
		assertEquals(len + 3, panel.cig1.burn_len);
	}

	@Test
	public void settingsLastToTheNextLaunch() {
		launch(null);
		shadowOf(activity).clickMenuItem(FASTER);
		shadowOf(activity).clickMenuItem(FASTER);
		shadowOf(activity).clickMenuItem(MIC);
		// A second launch builds a new activity, which reads Speed and micState back from myPrefs.
		launch(null);
		assertEquals(3f, panel.burnSpeed, 0f);
		assertTrue(panel.micState);
	}

	@Test
	public void burnLastsARotation() {
		launch(null);
		light();
		frames(30);
		tap(CENTER + 30, HEIGHT - 590);
		frames(3);
		Panel old = panel;
		Bundle saved = new Bundle();
		// Follows a rotation's teardown order, saving state between pause and stop.
		controller.pause().saveInstanceState(saved).stop();
		// The old surface is destroyed by hand, just as attach created it by hand.
		old.surfaceDestroyed(old.getHolder());
		controller.destroy();
		// The new activity gets the same intent plus the saved bundle, so setup restores from it.
		controller = Robolectric.buildActivity(cigarettoid.class, activity.getIntent()).setup(saved);
		attach();
		assertTrue(panel.STATE_BURN);
		assertFalse(panel.STATE_START);
		assertEquals(old.cig1.burn_len, panel.cig1.burn_len);
		assertEquals(old.cig1.ashStart[1], panel.cig1.ashStart[1], 0f);
		assertTrue(panel.cig1.ashBoolean[1]);
		// Only the one dialog from the first launch has been shown.
		assertEquals(1, ShadowDialog.getShownDialogs().size()); //welcome box only on the first creation
		int len = old.cig1.burn_len;
		// burning is set on the old panel so that any poll still running for it would show up as a
		// change.
		old.burning = true;
		// Turning the microphone on starts a recorder, and the shadow's start throws if the old
		// screen still holds the microphone.
		shadowOf(activity).clickMenuItem(MIC);
		ShadowMicrophone.level = 30000;
		wait(1000);
		assertEquals(len, old.cig1.burn_len); //the old screen's burn timer is gone
		assertTrue(old.burning); //and so is its microphone poll
		assertTrue(panel.burning); //the new screen has the microphone
	}
}
