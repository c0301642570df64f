/*
 * Hosts the fluid simulation in an OpenGL ES 2.0 view and turns touch input into work for its
 * renderer. The constructor builds a PhotoReceiver, applies stored settings to it through
 * configure, and only then attaches it, so the renderer starts with those values. Each touch event
 * first hides the activity's help. It then becomes queued particle adds or removes on the
 * renderer, keyed by pointer id. activePointers remembers which ids have particles, so a final
 * lift or a cancel can remove them all.
 */
package com.quarinix.gpu_fluid_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.HashMap;

public class FluidSurfaceView extends GLSurfaceView {

	private MainActivity mainActivity;
	private SettingsStore settings;
	private PhotoReceiver renderer;
	/**
	 * Ids of pointers that have queued particles, stored as both key and value so the map acts as
	 * a set; emptied on the last lift or on a cancel.
	 */
	private HashMap<Integer,Integer> activePointers;
	
	 public FluidSurfaceView(MainActivity act,Context context,SettingsStore settingsStore) {
	        super(context);
	        // GLSurfaceView needs the client version chosen before setRenderer is called, which is
	        // why this line comes first.
	        setEGLContextClientVersion(2);
	        activePointers = new HashMap<>();
	        mainActivity = act;
	        settings = settingsStore;
	        renderer = new PhotoReceiver(act,context);
	        // Settings are applied here, before setRenderer starts the GL thread below, so they
	        // are in place when the renderer first runs.
	        configure(renderer, context.getSharedPreferences("com.example.fluid2d.app",Context.MODE_PRIVATE), settings);
	    	renderer.setImageMode(0);

	    	this.setRenderer(renderer);

	    }

	/**
	 * Applies the stored settings to a renderer; the live wallpaper uses it too.
	 */
	static void configure(FluidRenderer renderer, SharedPreferences sp, Settings settings) {
	    	// Each value comes from the preferences first, then from the given settings, then from
	    	// the literal default (-1, 0 or false).
			boolean setting_gravity_sensor = sp.getBoolean("gravitysensor", settings.getBoolean("gravitysensor", false));
	    	// Float settings fall back to -1 when neither the preferences nor the settings object
	    	// holds the key.
	    	float setting_gravity = sp.getFloat("gravity", settings.getFloat("gravity", -1.0f));
	    	float setting_acceleration = sp.getFloat("acceleration", settings.getFloat("acceleration", -1.0f));
	    	float setting_rand_movement = sp.getFloat("randommovement", settings.getFloat("randommovement", -1.0f));
	    	float setting_thickness = sp.getFloat("paintthickness", settings.getFloat("paintthickness", -1.0f));
	    	float setting_seg_thickness = sp.getFloat("wallpaintthickness", settings.getFloat("wallpaintthickness", -1.0f));
	    	float setting_fade = sp.getFloat("fade", settings.getFloat("fade", -1.0f));
	    	float setting_vel_fade = sp.getFloat("velocityfade", settings.getFloat("velocityfade", -1.0f));
	    	float setting_time = sp.getFloat("simulationspeed", settings.getFloat("simulationspeed", -1.0f));
	    	float setting_scale = sp.getFloat("resolution", settings.getFloat("resolution", -1.0f));
	    	// Gravity rotation is the only value whose last fallback is 0 rather than -1; it is
	    	// passed on as a float angle.
	    	int setting_gravity_rot = sp.getInt("rotgravity", settings.getInt("rotgravity", 0));
	    	int setting_viz = sp.getInt("visualization", settings.getInt("visualization", -1));
	    	int setting_wall_color = sp.getInt("wallcolor", settings.getInt("wallcolor", -1));
	    	int setting_palette_size = sp.getInt("paintcolornum", settings.getInt("paintcolornum", -1));
	    	// Each color table reads all ten slots whatever its stored count is. For example, with
	    	// paintcolornum 3, paintcolor0 to paintcolor9 are all read, and missing ones become
	    	// -1.
	    	int[] setting_palette = new int[10];
	    	for(int i=0;i<10;i++)
	    	{
	    		setting_palette[i] = sp.getInt("paintcolor"+i, settings.getInt("paintcolor"+i, -1));
	    	}
	    	int setting_temp_size = sp.getInt("temperaturetransfercolornum", settings.getInt("temperaturetransfercolornum", -1));
	    	int[] setting_temp_colors = new int[10];
	    	for(int i=0;i<10;i++)
	    	{
	    		setting_temp_colors[i] = sp.getInt("temperaturetransfercolor"+i, settings.getInt("temperaturetransfercolor"+i, -1));
	    	}
	    	int setting_vel_size = sp.getInt("velocitytransfercolornum", settings.getInt("velocitytransfercolornum", -1));
	    	int[] setting_vel_colors = new int[10];
	    	for(int i=0;i<10;i++)
	    	{
	    		setting_vel_colors[i] = sp.getInt("velocitytransfercolor"+i, settings.getInt("velocitytransfercolor"+i, -1));
	    	}
	    	int setting_vort_size = sp.getInt("vorticitytransfercolornum", settings.getInt("vorticitytransfercolornum", -1));
	    	int[] setting_vort_colors = new int[10];
	    	for(int i=0;i<10;i++)
	    	{
	    		setting_vort_colors[i] = sp.getInt("vorticitytransfercolor"+i, settings.getInt("vorticitytransfercolor"+i, -1));
	    	}
	    	int setting_press_size = sp.getInt("pressuretransfercolornum", settings.getInt("pressuretransfercolornum", -1));
	    	int[] setting_press_colors = new int[10];
	    	for(int i=0;i<10;i++)
	    	{
	    		setting_press_colors[i] = sp.getInt("pressuretransfercolor"+i, settings.getInt("pressuretransfercolor"+i, -1));
	    	}
	    	
	    	// Every value read above is passed on, -1 defaults included; for each table the count
	    	// is set before its ten colors.
	    	renderer.setGravityLocked(setting_gravity_sensor);
	    	renderer.setGravityAngle((float)setting_gravity_rot);
	    	renderer.setGravityFactor(setting_gravity);
	    	renderer.setAccelerationFactor(setting_acceleration);
	    	renderer.setForceScale(setting_rand_movement);
	    	renderer.setThickness(setting_thickness);
	    	renderer.setSegmentThickness(setting_seg_thickness);
	    	renderer.setFadeRate(setting_fade);
	    	renderer.setVelocityScale(setting_vel_fade);
	    	renderer.setTimeScale(setting_time);
	    	renderer.setScale(setting_scale);
	    	renderer.setRenderMode(setting_viz);
	    	renderer.setWallColor(setting_wall_color);
	    	renderer.setPaletteSize(setting_palette_size);
	    	for(int i=0;i<10;i++)
	    		renderer.setPaletteColor(i, setting_palette[i]);
	    	renderer.setTemperatureColorCount(setting_temp_size);
	    	for(int i=0;i<10;i++)
	    		renderer.setTemperatureColor(i, setting_temp_colors[i]);
	    	renderer.setVelocityColorCount(setting_vel_size);
	    	for(int i=0;i<10;i++)
	    		renderer.setVelocityColor(i, setting_vel_colors[i]);
	    	renderer.setVorticityColorCount(setting_vort_size);
	    	for(int i=0;i<10;i++)
	    		renderer.setVorticityColor(i, setting_vort_colors[i]);
	    	renderer.setPressureColorCount(setting_press_size);
	    	for(int i=0;i<10;i++)
	    		renderer.setPressureColor(i, setting_press_colors[i]);
	}

	 /**
	  * Returns the same renderer this view draws with, typed as PhotoReceiver so callers can use
	  * its extra members.
	  */
	 public PhotoReceiver getFluidRenderer()
	 {
		 return renderer;
	 }
	 
	 
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch dismisses the help first, even one that queues nothing.
		mainActivity.hideHelp();
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE: {
			// Down, pointer-down and move all resend every current pointer, so each finger's
			// particle gets its latest position on every move.
			for (int i = 0; i < event.getPointerCount(); i++) {
				int pointerID = event.getPointerId(i);
				float x = event.getX(i);
				float y = event.getY(i);
				renderer.queueParticle(pointerID,x,y);
				// Putting an id that is already present changes nothing, because keys stay unique.
				activePointers.put(pointerID,pointerID);
			}
			break;
		}
		// A lifted finger of several is removed alone.
		case MotionEvent.ACTION_POINTER_UP: {
			// getActionIndex picks out the finger that lifted, so the other fingers keep their
			// particles.
			int pointerID = event.getPointerId(event.getActionIndex());
			renderer.queueRemove(pointerID);
			activePointers.remove(pointerID);
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		// Removes this event's pointers and every id recorded since the last clear.
		case MotionEvent.ACTION_UP: {
			// An id present in both this event and the set is queued for removal once by each
			// loop, and both loops finish before the clear.
			for (int i = 0; i < event.getPointerCount(); i++) {
				int pointerID = event.getPointerId(i);
				renderer.queueRemove(pointerID);
			}
			for(Integer v: activePointers.keySet())
				renderer.queueRemove(v);
			activePointers.clear();
			break;
		}
		}
		// Returning true claims the whole gesture, so later move and up events keep arriving here.
		return true;
	}

}
