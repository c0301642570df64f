/*
 * Hosts the fluid renderer on a live wallpaper surface through a GLSurfaceView whose holder is the
 * engine's own. Settings and the background image are applied at creation and again each time the
 * wallpaper becomes visible. A change of scale or image then asks the renderer to rebuild its
 * fields. Touch pointers are fed to the renderer as particles, and the accelerometer is listened
 * to only while visible and with the gravity sensor setting on.
 */
package com.quarinix.gpu_fluid_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;

/**
 * Draws the fluid on the wallpaper's surface, configured from the wallpaper preferences with
 * LiveWallpaper's defaults. Touches paint fluid; the settings are read again when it shows.
 */
class LiveWallpaperEngine extends WallpaperService.Engine implements SensorEventListener {

	/**
	 * A GL view that draws on the wallpaper's surface instead of a window's.
	 */
	private class WallpaperGLSurfaceView extends GLSurfaceView {
		WallpaperGLSurfaceView(Context context) {
			super(context);
		}

		@Override
		public SurfaceHolder getHolder() {
			// GLSurfaceView draws on whatever holder this returns, so it renders to the
			// wallpaper's surface.
			return getSurfaceHolder();
		}

		void end() {
			// Called directly to end the view's GL thread, since the view is never attached to a
			// window.
			super.onDetachedFromWindow();
		}
	}

	private final LiveWallpaper service;
	private WallpaperGLSurfaceView glView;
	FluidRenderer renderer;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private boolean gravitySensor;
	/**
	 * lastModified of the background image when it was last handed on, 0 without one
	 */
	private long imageStamp = 0;

	LiveWallpaperEngine(LiveWallpaper wallpaper) {
		// Engine is an inner class of WallpaperService, so its constructor needs the enclosing
		// service instance.
		wallpaper.super();
		service = wallpaper;
	}

	/**
	 * applies the stored settings; true when the resolution or the background image changed
	 */
	private boolean applySettings() {
		SharedPreferences sp = service.getSharedPreferences("com.quarinix.fluid2d.wallpaper",
				Context.MODE_PRIVATE);
		Settings defaults = LiveWallpaper.getSettings();
		// Taken before configure, so a new scale can be detected.
		float oldScale = renderer.getScale();
		FluidSurfaceView.configure(renderer, sp, defaults);
		gravitySensor = sp.getBoolean("gravitysensor", defaults.getBoolean("gravitysensor", false));
		renderer.setImageMode(1);
		File image = new File(service.getFilesDir(), "imageforwallpaper.png");
		// 0 stands for no image, so deleting the image also counts as a change but decodes
		// nothing.
		long stamp = image.exists() ? image.lastModified() : 0;
		boolean imageChanged = stamp != imageStamp;
		imageStamp = stamp;
		if (imageChanged && stamp != 0) {
			renderer.pendingBitmap = BitmapFactory.decodeFile(image.getPath());
		}
		// A scale moving from 0.25 to 0.5 returns true, and the caller then requests a field
		// rebuild, which clears the paint.
		return imageChanged || oldScale != renderer.getScale();
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		setTouchEventsEnabled(true);
		renderer = new FluidRenderer(null, service);
		// The result is not needed here, because the first surface size change builds the fields
		// and takes the pending bitmap anyway.
		applySettings();
		glView = new WallpaperGLSurfaceView(service);
		glView.setEGLContextClientVersion(2);
		glView.setPreserveEGLContextOnPause(true);
		glView.setRenderer(renderer);
		sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		// Unregistering first avoids a double registration when shown again and stops readings
		// while hidden.
		sensorManager.unregisterListener(this);
		renderer.setPaused(!visible);
		if (visible) {
			if (applySettings()) {
				renderer.requestUpdate();
			}
			glView.onResume();
			if (gravitySensor && accelerometer != null) {
				sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			}
		} else {
			glView.onPause();
		}
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
					|| (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex())) {
				renderer.queueRemove(event.getPointerId(i));
			} else {
				renderer.queueParticle(event.getPointerId(i), event.getX(i), event.getY(i));
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Copied and scaled by 0.1, so 9.81 becomes about 0.98; the renderer gets the new array
		// through one reference assignment.
		float[] values = event.values.clone();
		for (int i = 0; i < values.length; i++) {
			values[i] *= 0.1f;
		}
		renderer.setAcceleration(values);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(this);
		// The GL thread ends before the engine itself is torn down.
		glView.end();
		super.onDestroy();
	}
}
