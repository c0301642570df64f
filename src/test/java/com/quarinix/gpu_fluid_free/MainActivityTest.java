/*
 * Robolectric tests of MainActivity: the start-up screen, touch painting with one or two fingers,
 * menu actions and pausing, the options page and its stored preferences, the confirmation dialogs
 * and the accelerometer. Tests reach package-visible fields of the activity and its PhotoReceiver
 * directly. A second activity started in the same test shares the app's preferences with the
 * first, which is how restart behaviour is checked. Menu items are fed straight to
 * onOptionsItemSelected, and dialogs are answered through their positive button, followed by a
 * drain of the main looper.
 */
package com.quarinix.gpu_fluid_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity start() {
		// setup takes the activity through create, start and resume, so views and the renderer
		// exist on return. Every call returns a new instance.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void select(MainActivity a, int item) {
		// Calls onOptionsItemSelected with only the item id, so no inflated menu is needed.
		a.onOptionsItemSelected(new RoboMenuItem(item));
	}

	private static SharedPreferences prefs(MainActivity a) {
		// The preferences the activity stores its options under.
		return a.getSharedPreferences("com.example.fluid2d.app", 0);
	}

	private static AlertDialog answerYes(String message) {
		// Checks that the latest dialog shows the expected text, then presses Yes and drains the
		// looper so the work the answer triggers has run before the caller asserts.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with pointer id 0 and no meta state.
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	@Test
	public void startShowsSurfaceHelpAndMenuButton() {
		MainActivity a = start();
		RelativeLayout main = a.findViewById(R.id.mainLayout);
		assertTrue(main.getChildAt(0) instanceof FluidSurfaceView);
		// The first start comes up with a scale of 0.33, and the two help texts stay visible until
		// the first touch of any kind.
		assertEquals(0.33f, a.photoReceiver.getScale(), 0f);
		assertEquals(View.VISIBLE, a.findViewById(R.id.fluid_help).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_help).getVisibility());
		assertEquals(View.GONE, a.optionsView.getVisibility());

		a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		assertEquals(View.GONE, a.findViewById(R.id.fluid_help).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.menu_help).getVisibility());

		// The on-screen options button pauses the renderer just like the menu key does.
		a.findViewById(R.id.actionbutton_options).performClick();
		assertTrue(a.photoReceiver.paused);
	}

	@Test
	public void fingersQueueParticlesUntilTheGestureEnds() {
		MainActivity a = start();
		FluidSurfaceView view = (FluidSurfaceView) ((RelativeLayout) a.findViewById(R.id.mainLayout)).getChildAt(0);
		// Id 0 follows the finger, so the move sets x to 30 and leaves two events queued. Lifting
		// the last finger clears every particle.
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40));
		Particle p = a.photoReceiver.particles.get(0);
		assertEquals(30f, p.x, 0f);
		assertEquals(2, p.events.size());
		// The default paint thickness, 0.45, is in place before the options are ever opened.
		assertEquals(0.45f, a.photoReceiver.getThickness(), 0f);
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 30, 40));
		assertTrue(a.photoReceiver.particles.isEmpty());
	}

	/**
	 * one finger per x, with ids 0, 1... at y 20
	 */
	private static MotionEvent fingers(int action, float... xs) {
		// The pointer index in each event equals its id, and the remaining obtain arguments set
		// precision 1 and zero for meta, buttons, device, edges, source and flags.
		PointerProperties[] properties = new PointerProperties[xs.length];
		PointerCoords[] coords = new PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 20;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	@Config(shadows = RecordingGles20.class)
	public void aLiftedFingerOfTwoStopsPaintingAlone() {
		MainActivity a = start();
		PhotoReceiver r = a.photoReceiver;
		FluidSurfaceView view = (FluidSurfaceView) ((RelativeLayout) a.findViewById(R.id.mainLayout)).getChildAt(0);
		// The pointer index goes in the action's upper bits, so this marks pointer 1 as the one
		// going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 10));
		view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, 10, 50));
		assertEquals(50f, r.particles.get(1).x, 0f);
		view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, 10, 50));
		// Lifting the second finger removes only particle 1, and particle 0 keeps painting.
		assertEquals(Collections.singleton(0), r.particles.keySet());

		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 8, 6);
		RecordingGles20.drawCounts.clear();
		r.onDrawFrame(null);
		int oneFinger = RecordingGles20.drawCounts.size();
		view.onTouchEvent(fingers(MotionEvent.ACTION_UP, 10));
		RecordingGles20.drawCounts.clear();
		r.onDrawFrame(null);
		// a splat draws velocity and paint
		assertEquals(2, oneFinger - RecordingGles20.drawCounts.size());
	}

	@Test
	public void menuSetsStatesMakesRequestsAndPauses() {
		MainActivity a = start();
		PhotoReceiver r = a.photoReceiver;
		// Menu items map to display states: paint_wall 1, erase_wall 2, paint_fluid 0. The two
		// reset items only raise flags for the renderer's next frame.
		select(a, R.id.paint_wall);
		assertEquals(1, r.displayState);
		select(a, R.id.erase_wall);
		assertEquals(2, r.displayState);
		select(a, R.id.paint_fluid);
		assertEquals(0, r.displayState);
		select(a, R.id.reset_fluid);
		assertTrue(r.updateRequested);
		select(a, R.id.reset_wall);
		assertTrue(r.resetRequested);

		// The menu key and opening the options menu pause the renderer. Choosing an item or
		// closing the menu resumes it.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(r.paused);
		select(a, R.id.paint_fluid);
		assertFalse(r.paused);
		a.openOptionsMenu();
		assertTrue(r.paused);
		a.onOptionsMenuClosed(null);
		assertFalse(r.paused);
	}

	@Test
	public void optionsStoreApplyAndSurviveARestart() {
		MainActivity a = start();
		select(a, R.id.show_options);
		assertEquals(View.VISIBLE, a.optionsView.getVisibility());
		assertTrue(a.photoReceiver.menuVisible);
		SeekBar gravity = a.findViewById(R.id.seekbar_gravity);
		// Gravity progress 10 stands for factor 1, as the reset test also shows.
		assertEquals(10, gravity.getProgress());

		// Progress maps by tenths for gravity (30 gives 3) and hundredths for thickness (70 gives
		// 0.7).
		gravity.setProgress(30);
		((SeekBar) a.findViewById(R.id.seekbar_paintthickness)).setProgress(70);
		((CheckBox) a.findViewById(R.id.checkbox_gravitysensor)).setChecked(false);
		// Clicking east stores 90 as rotgravity and, through the radio group, unchecks south, the
		// preset default.
		a.findViewById(R.id.gravity_east).performClick();
		Spinner spinner = a.findViewById(R.id.visualization_spinner);
		spinner.setSelection(1);
		// The spinner reports its selection through a posted callback, so the looper must run
		// before render mode 1 is applied.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3f, prefs(a).getFloat("gravity", 0), 1e-5f);
		assertEquals(3f, a.photoReceiver.getGravityFactor(), 1e-5f);
		assertEquals(0.7f, a.photoReceiver.getThickness(), 1e-5f);
		assertFalse(a.photoReceiver.gravityLocked);
		assertEquals(90, prefs(a).getInt("rotgravity", 0));
		assertEquals(90f, a.photoReceiver.gravityAngle, 0f);
		assertTrue(((RadioButton) a.findViewById(R.id.gravity_east)).isChecked());
		assertFalse(((RadioButton) a.findViewById(R.id.gravity_south)).isChecked());
		assertEquals(1, a.photoReceiver.getRenderMode());

		// A fresh activity reads the stored values back, so each option survives a restart.
		MainActivity b = start();
		assertEquals(3f, b.photoReceiver.getGravityFactor(), 1e-5f);
		assertEquals(0.7f, b.photoReceiver.getThickness(), 1e-5f);
		assertEquals(90f, b.photoReceiver.gravityAngle, 0f);
		assertFalse(b.photoReceiver.gravityLocked);
		assertEquals(1, b.photoReceiver.getRenderMode());
	}

	@Test
	public void resolutionMapsToSpeedWhileTicked() {
		MainActivity a = start();
		select(a, R.id.show_options);
		CheckBox mapping = a.findViewById(R.id.checkbox_resolution2speed);
		// While resolution-to-speed is ticked, the speed row is hidden and follows the resolution.
		// Resolution 50 gives scale 0.5, a speed bar of 12 and a stored speed of 0.055/0.225,
		// about 0.244.
		assertTrue(mapping.isChecked());
		assertEquals(View.GONE, a.findViewById(R.id.simulationspeedLayout).getVisibility());
		((SeekBar) a.findViewById(R.id.seekbar_resolution)).setProgress(50);
		assertEquals(0.5f, a.photoReceiver.getScale(), 0f);
		assertEquals(12, ((SeekBar) a.findViewById(R.id.seekbar_simulationspeed)).getProgress());
		assertEquals(0.055f / 0.225f, prefs(a).getFloat("simulationspeed", 0), 1e-5f);

		// Unticking shows the speed row and makes it independent: speed 75 gives a time scale of
		// 1.5 whatever the resolution is set to.
		mapping.setChecked(false);
		assertEquals(View.VISIBLE, a.findViewById(R.id.simulationspeedLayout).getVisibility());
		((SeekBar) a.findViewById(R.id.seekbar_resolution)).setProgress(80);
		((SeekBar) a.findViewById(R.id.seekbar_simulationspeed)).setProgress(75);
		assertEquals(1.5f, a.photoReceiver.getTimeScale(), 1e-5f);
	}

	@Test
	public void reopenedOptionsKeepTheStoredValues() {
		MainActivity a = start();
		select(a, R.id.show_options);
		((SeekBar) a.findViewById(R.id.seekbar_gravity)).setProgress(7);
		MainActivity b = start();
		select(b, R.id.show_options);
		assertEquals(7, ((SeekBar) b.findViewById(R.id.seekbar_gravity)).getProgress());
		assertEquals(0.7f, prefs(b).getFloat("gravity", 0), 0f);
		assertEquals(0.7f, b.photoReceiver.getGravityFactor(), 0f);
	}

	@Test
	public void resolutionBarRebuildsTheFluidWhenItChanges() {
		MainActivity a = start();
		// The flag is cleared first to show that merely opening the options does not ask for a
		// rebuild, and only a resolution change does.
		a.photoReceiver.updateRequested = false;
		select(a, R.id.show_options);
		assertFalse(a.photoReceiver.updateRequested);
		((SeekBar) a.findViewById(R.id.seekbar_resolution)).setProgress(60);
		assertTrue(a.photoReceiver.updateRequested);
		assertEquals(0.6f, a.photoReceiver.getScale(), 0f);
	}

	@Test
	public void resetOptionsAsksThenRestoresThePreset() {
		MainActivity a = start();
		select(a, R.id.show_options);
		((SeekBar) a.findViewById(R.id.seekbar_gravity)).setProgress(50);
		((SeekBar) a.findViewById(R.id.seekbar_resolution)).setProgress(90);
		// After Yes, the preset values are written back to the preferences and to the renderer,
		// and the gravity bar shows 10 again. The scale returns to 0.33, which triggers a rebuild.
		a.findViewById(R.id.button_reset_options).performClick();
		answerYes("Do you really want to reset the options to default values?");
		assertEquals(1f, a.photoReceiver.getGravityFactor(), 0f);
		assertEquals(0.33f, a.photoReceiver.getScale(), 0f);
		assertTrue(a.photoReceiver.updateRequested);
		assertEquals(1f, prefs(a).getFloat("gravity", 0), 1e-5f);
		assertTrue(prefs(a).getBoolean("menuitem_load", false));
		// The preset's hex colour is read as an opaque red int.
		assertEquals(0xFFFF0000, prefs(a).getInt("paintcolor0", 0));
		assertEquals(10, ((SeekBar) a.findViewById(R.id.seekbar_gravity)).getProgress());
	}

	@Test
	public void aboutAndBackNavigateThenExitAsks() {
		MainActivity a = start();
		select(a, R.id.show_options);
		// About hides the options page and shows the view at child 1 of the main layout.
		a.findViewById(R.id.button_about).performClick();
		assertEquals(View.GONE, a.optionsView.getVisibility());
		View about = ((RelativeLayout) a.findViewById(R.id.mainLayout)).getChildAt(1);
		assertEquals(View.VISIBLE, about.getVisibility());
		// The first Back closes the about view and the menu without finishing. The second asks
		// whether to exit, and Yes finishes the activity.
		a.onBackPressed();
		assertEquals(View.GONE, about.getVisibility());
		assertFalse(a.photoReceiver.menuVisible);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		answerYes("Exit Application");
		assertTrue(a.isFinishing());
	}

	@Test
	public void accelerometerFeedsTheRendererScaled() {
		MainActivity a = start();
		a.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
				new float[] { 0f, 9.81f, 0f }).build());
		// The reading is stored at a tenth of its size, and the vector is its negated x and y
		// times the default factor of 1.
		assertArrayEquals(new float[] { 0f, 0.981f, 0f }, a.photoReceiver.acceleration, 1e-5f);
		assertArrayEquals(new float[] { 0f, -0.981f }, a.photoReceiver.gravityVector(), 1e-5f);
	}
}
