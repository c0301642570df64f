/*
 * Robolectric tests of the live wallpaper's engine and of its options activity. Both share the
 * preferences "com.quarinix.fluid2d.wallpaper" and the background picture imageforwallpaper.png in
 * the app's files directory. The options activity writes the preferences, and the engine reads
 * them each time it becomes visible, so a change applies at the next visibility rather than at
 * once. engine() creates the service's engine, runs its create step and makes it visible, matching
 * what the system does before drawing.
 */
package com.quarinix.gpu_fluid_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("com.quarinix.fluid2d.wallpaper", 0);
	private final File image = new File(context.getFilesDir(), "imageforwallpaper.png");

	private LiveWallpaperEngine engine() {
		// The engine is created and shown in the order the wallpaper service drives it.
		LiveWallpaperEngine e = (LiveWallpaperEngine) Robolectric.setupService(LiveWallpaper.class).onCreateEngine();
		e.onCreate(e.getSurfaceHolder());
		e.onVisibilityChanged(true);
		return e;
	}

	private static byte[] png(int color) {
		// A solid 4x4 picture as PNG bytes. Native graphics mode makes these real, decodable data.
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void engineTakesStoredSettingsWhenItShows() {
		FluidRenderer r = engine().renderer;
		// With no stored values, the renderer starts from the defaults: gravity 1, scale 0.33,
		// sensor gravity locked on, and no picture.
		assertEquals(1f, r.getGravityFactor(), 0f);
		assertEquals(0.33f, r.getScale(), 0f);
		assertTrue(r.gravityLocked);
		assertNull(r.pendingBitmap);

		LiveWallpaperEngine e = engine();
		prefs.edit().putFloat("gravity", 5f).putInt("visualization", 3).putFloat("resolution", 0.5f)
				.putBoolean("gravitysensor", false).putInt("paintcolor0", 0xFF00FF00).commit();
		// Preferences written while visible are not applied until the engine hides and shows
		// again. Hiding also pauses the renderer.
		assertEquals(1f, e.renderer.getGravityFactor(), 0f);
		e.onVisibilityChanged(false);
		assertTrue(e.renderer.paused);
		e.onVisibilityChanged(true);
		assertFalse(e.renderer.paused);
		assertEquals(5f, e.renderer.getGravityFactor(), 0f);
		assertEquals(3, e.renderer.getRenderMode());
		assertEquals(0.5f, e.renderer.getScale(), 0f);
		assertFalse(e.renderer.gravityLocked);
		assertEquals(0xFF00FF00, e.renderer.palette[0]);
		// The resolution moved from 0.33 to 0.5, so the renderer is asked to rebuild.
		assertTrue(e.renderer.updateRequested);

		prefs.edit().putFloat("gravity", 2f).putInt("visualization", 1).commit();
		e.renderer.updateRequested = false;
		e.onVisibilityChanged(true);
		assertEquals(2f, e.renderer.getGravityFactor(), 0f);
		assertEquals(1, e.renderer.getRenderMode());
		// This time the resolution is unchanged, so the settings are applied without a rebuild
		// request.
		assertFalse(e.renderer.updateRequested);
		e.onDestroy();
	}

	@Test
	public void touchesPaintFluid() {
		LiveWallpaperEngine e = engine();
		long now = SystemClock.uptimeMillis();
		// Touches on the engine paint fluid the same way as in the activity: two events on id 0,
		// and lifting clears every particle.
		e.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		e.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 20, 0));
		assertEquals(2, e.renderer.particles.get(0).events.size());
		e.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 20, 0));
		assertTrue(e.renderer.particles.isEmpty());
	}

	@Test
	public void sensorPushesWhileGravitySensorIsOn() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		LiveWallpaperEngine e = engine();
		// The engine registers for the accelerometer while visible and the gravity sensor option
		// is on, which is its default.
		assertTrue(shadowOf(sensors).hasListener(e));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 2f, 0f, 9.8f }).build());
		// Readings are stored at a tenth of their size, as in the activity.
		assertArrayEquals(new float[] { 0.2f, 0f, 0.98f }, e.renderer.acceleration, 1e-5f);
		e.onVisibilityChanged(false);
		assertFalse(shadowOf(sensors).hasListener(e));
		// Hiding unregisters the listener. With the option off, showing again no longer registers
		// it.
		prefs.edit().putBoolean("gravitysensor", false).commit();
		e.onVisibilityChanged(true);
		assertFalse(shadowOf(sensors).hasListener(e));
	}

	@Test
	public void backgroundImageGoesToTheRendererInImageModeOne() throws Exception {
		try (FileOutputStream out = new FileOutputStream(image)) {
			out.write(png(0xFF112233));
		}
		LiveWallpaperEngine e = engine();
		// A stored picture switches to image mode 1 and is decoded as the pending bitmap.
		assertEquals(1, e.renderer.imageMode);
		assertEquals(0xFF112233, e.renderer.pendingBitmap.getPixel(0, 0));
		e.renderer.onSurfaceCreated(null, null);
		e.renderer.onSurfaceChanged(null, 8, 6);
		// The size callback takes the bitmap. Becoming visible again neither reloads it nor asks
		// for a rebuild.
		assertNull(e.renderer.pendingBitmap);
		e.onVisibilityChanged(true);
		assertNull(e.renderer.pendingBitmap);
		assertFalse(e.renderer.updateRequested);

		// a new surface size, then a new GL context: the 4x4 picture is uploaded again
		e.renderer.onSurfaceChanged(null, 6, 8);
		assertEquals(4, e.renderer.wallTextureBack.getTextureWidth());
		e.renderer.onSurfaceCreated(null, null);
		e.renderer.onSurfaceChanged(null, 6, 8);
		assertEquals(4, e.renderer.wallTextureBack.getTextureWidth());
	}

	private static LiveWallpaperOptionsActivity options() {
		return Robolectric.buildActivity(LiveWallpaperOptionsActivity.class).setup().get();
	}

	/**
	 * Presses Yes on the latest dialog without checking its text, then runs what was posted.
	 */
	private static void yes() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void optionsStoreEachControlAndShowItAgain() {
		LiveWallpaperOptionsActivity a = options();
		assertEquals(10, ((SeekBar) a.findViewById(R.id.seekbar_gravity)).getProgress());
		((SeekBar) a.findViewById(R.id.seekbar_gravity)).setProgress(14);
		((SeekBar) a.findViewById(R.id.seekbar_fade_data)).setProgress(20);
		a.findViewById(R.id.gravity_west).performClick();
		((Spinner) a.findViewById(R.id.visualization_spinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Progress maps by tenths for gravity and hundredths for fade, and west is stored as 270
		// degrees.
		assertEquals(1.4f, prefs.getFloat("gravity", 0), 0f);
		assertEquals(0.2f, prefs.getFloat("fade", 0), 1e-5f);
		assertEquals(270, prefs.getInt("rotgravity", 0));
		assertEquals(2, prefs.getInt("visualization", 0));

		LiveWallpaperOptionsActivity b = options();
		assertEquals(14, ((SeekBar) b.findViewById(R.id.seekbar_gravity)).getProgress());
		assertEquals(1.4f, prefs.getFloat("gravity", 0), 0f);
		assertTrue(((RadioButton) b.findViewById(R.id.gravity_west)).isChecked());
		assertFalse(((RadioButton) b.findViewById(R.id.gravity_south)).isChecked());
		assertEquals(2, ((Spinner) b.findViewById(R.id.visualization_spinner)).getSelectedItemPosition());
		// With no stored picture, the row for resetting the picture stays hidden.
		assertEquals(View.GONE, b.findViewById(R.id.resetimageLayout).getVisibility());

		// After Yes, the preset puts gravity back to 1 and the angle to 0, and the page is
		// refilled to match, with south checked again.
		b.findViewById(R.id.button_reset_options).performClick();
		yes();
		assertEquals(1f, prefs.getFloat("gravity", 0), 1e-5f);
		assertEquals(0, prefs.getInt("rotgravity", -1));
		assertEquals(10, ((SeekBar) b.findViewById(R.id.seekbar_gravity)).getProgress());
		assertTrue(((RadioButton) b.findViewById(R.id.gravity_south)).isChecked());

		b.findViewById(R.id.button_about).performClick();
		// About hides the promo layout and shows the view at child 1 of its parent.
		assertEquals(View.GONE, b.promoLayout.getVisibility());
		assertEquals(View.VISIBLE, ((RelativeLayout) b.promoLayout.getParent()).getChildAt(1).getVisibility());
	}

	private static Spinner spinner(Activity a) {
		return a.findViewById(R.id.visualization_spinner);
	}

	@Test
	public void pickedImageEnablesRefractionUntilItIsReset() {
		LiveWallpaperOptionsActivity a = options();
		a.findViewById(R.id.button_loadimage).performClick();
		// The button asks for any image through ACTION_GET_CONTENT and waits for a result.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A cancelled pick writes no file, and the spinner keeps its five entries.
		shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertFalse(image.exists());
		assertEquals(5, spinner(a).getAdapter().getCount());

		Uri text = Uri.parse("content://pictures/text");
		// Bytes that do not decode as an image are rejected too, so no file is written.
		shadowOf(a.getContentResolver()).registerInputStream(text, new ByteArrayInputStream(new byte[] { 'h', 'i' }));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(text));
		assertFalse(image.exists());

		Uri uri = Uri.parse("content://pictures/1");
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(0xFF445566)));
		// A decodable PNG is written to the picture file, adds a sixth spinner entry that can be
		// selected as 5, and shows the reset row.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(image.exists());
		assertEquals(6, spinner(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.resetimageLayout).getVisibility());
		spinner(a).setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, prefs.getInt("visualization", 0));

		// After Yes, resetting the picture deletes the file, sets the visualization back to 0 and
		// removes the sixth entry.
		a.findViewById(R.id.button_resetimage).performClick();
		yes();
		assertFalse(image.exists());
		assertEquals(0, prefs.getInt("visualization", -1));
		assertEquals(5, spinner(a).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.resetimageLayout).getVisibility());
	}
}
