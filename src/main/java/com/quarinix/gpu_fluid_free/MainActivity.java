/*
 * Runs the fluid screen: it builds the rendering surface from a default preset read from an XML
 * resource, then keeps three copies of each setting in step: the values in the shared preferences
 * file, the values in the renderer held in photoReceiver, and the options page controls. Changes
 * from seek bars, check boxes, the spinner and the gravity buttons go to both the preferences and
 * the renderer right away. enableAds fills the controls from the renderer and preferences and
 * shows the options page. disableAds and showOptionsFrame return to the surface with its options
 * button. onCreate must finish first, since the other handlers use the fields it assigns.
 */
package com.quarinix.gpu_fluid_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.gl.GlLog;

import java.util.LinkedList;

/*
 * Main activity: creates the fluid rendering surface, loads the default preset,
 * applies and stores the settings changed on the options page and handles the
 * options, about and help views.
 */

public class MainActivity extends MainActivity2 implements SensorEventListener,
		View.OnClickListener, AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, UpdateListener,
		RefreshListener {

	/**
	 * Surface that owns the renderer; onPause and onResume pass the lifecycle calls on to it.
	 */
	private FluidSurfaceView fluidView;
	/**
	 * Frame around the options button, shown over the surface when neither the options page nor
	 * the about panel is open; assigned in onCreate after showOptions has run.
	 */
	private LinearLayout optionsFrame;
	private Sensor accelerometer;
	private SensorManager sensorManager;
	/**
	 * About panel inflated into its own layout and kept GONE until showAboutPanel.
	 */
	private RelativeLayout aboutLayout;
	/**
	 * True while the first-run help overlays are shown; the first touch, opening the options page
	 * or opening the menu clears it.
	 */
	private boolean helpVisible = false;

	/**
	 * Loaded once and then reused; it supplies fallbacks for preference reads, so it must be
	 * loaded before any handler reads preferences.
	 */
	private SettingsStore defaultPreset;

	/**
	 * store gravity angle
	 * 
	 * @param rotGravity
	 *            angle of incline
	 */
	private void storeRotGravity(int rotGravity) {
		// Commits the angle first, so enableAds shows the matching radio button later, then turns
		// the renderer's gravity. The values 0, 90, 180 and 270 are the ones the enableAds switch
		// maps back to the south, east, north and west buttons.
		SharedPreferences settings = getSharedPreferences("com.example.fluid2d.app",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("rotgravity", rotGravity);
		editor.commit();
		photoReceiver.setGravityAngle(rotGravity);
	}

	/**
	 * Writes a whole preset to the preferences and to the renderer, then refreshes the options
	 * page. Missing keys fall back to -1, except fade, which falls back to 0, and rotgravity,
	 * which falls back to 0.
	 */
	private void applySettings(SettingsStore settings) {

		// copy app settings and store them in shared preferences
		SharedPreferences prefs = getSharedPreferences("com.example.fluid2d.app",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Clearing first means any key not rewritten below is dropped from the preferences file,
		// so the stored state matches the preset exactly.
		editor.clear();

		editor.putFloat("gravity", settings.getFloat("gravity", -1));
		editor.putFloat("acceleration", settings.getFloat("acceleration", -1));
		editor.putFloat("randommovement",
				settings.getFloat("randommovement", -1));
		editor.putFloat("paintthickness",
				settings.getFloat("paintthickness", -1));
		editor.putFloat("wallpaintthickness",
				settings.getFloat("wallpaintthickness", -1));
		editor.putFloat("fade", settings.getFloat("fade", 0));
		editor.putFloat("velocityfade", settings.getFloat("velocityfade", -1));
		editor.putFloat("simulationspeed",
				settings.getFloat("simulationspeed", -1));
		editor.putFloat("resolution", settings.getFloat("resolution", -1));
		editor.putBoolean("gravitysensor",
				settings.getBoolean("gravitysensor", false));
		editor.putBoolean("help", settings.getBoolean("help", false));
		editor.putBoolean("map_resolution2speed",
				settings.getBoolean("map_resolution2speed", false));
		editor.putBoolean("storephotos",
				settings.getBoolean("storephotos", false));
		editor.putBoolean("menuitem_paint",
				settings.getBoolean("menuitem_paint", false));
		editor.putBoolean("menuitem_photo",
				settings.getBoolean("menuitem_photo", false));
		editor.putBoolean("menuitem_load",
				settings.getBoolean("menuitem_load", false));
		editor.putBoolean("menuitem_screenshot",
				settings.getBoolean("menuitem_screenshot", false));
		editor.putBoolean("menuitem_reset",
				settings.getBoolean("menuitem_reset", false));
		editor.putInt("rotgravity", settings.getInt("rotgravity", 0));
		editor.putInt("visualization", settings.getInt("visualization", -1));
		editor.putInt("camera", settings.getInt("camera", -1));
		editor.putInt("wallcolor", settings.getInt("wallcolor", -1));
		editor.putInt("paintcolornum", settings.getInt("paintcolornum", -1));
		editor.putInt("temperaturetransfercolornum",
				settings.getInt("temperaturetransfercolornum", -1));
		editor.putInt("velocitytransfercolornum",
				settings.getInt("velocitytransfercolornum", -1));
		editor.putInt("vorticitytransfercolornum",
				settings.getInt("vorticitytransfercolornum", -1));
		editor.putInt("pressuretransfercolornum",
				settings.getInt("pressuretransfercolornum", -1));
		// Each colour table has ten slots, 0 to 9, under keys like "paintcolor3", and all ten are
		// copied even when the matching count is smaller.
		for (int i = 0; i < 10; i++) {
			editor.putInt("paintcolor" + i, settings.getInt("paintcolor" + i,
					-1));
			editor.putInt("temperaturetransfercolor" + i, settings.getInt(
					"temperaturetransfercolor" + i, -1));
			editor.putInt("velocitytransfercolor" + i, settings.getInt(
					"velocitytransfercolor" + i, -1));
			editor.putInt("vorticitytransfercolor" + i, settings.getInt(
					"vorticitytransfercolor" + i, -1));
			editor.putInt("pressuretransfercolor" + i, settings.getInt(
					"pressuretransfercolor" + i, -1));
		}
		// Committed before enableAds runs at the end, because it reads gravitysensor,
		// map_resolution2speed and rotgravity back from these preferences.
		editor.commit();

		// setup rendering parameters
		float oldScale = photoReceiver.getScale();
		// oldScale was read before any setter ran, so the check below sees the renderer's scale
		// from before this preset.
		photoReceiver.setGravityLocked(settings.getBoolean("gravitysensor",
				false));
		photoReceiver.setGravityAngle(settings.getInt("rotgravity", 0));
		photoReceiver.setGravityFactor(settings.getFloat("gravity", -1));
		photoReceiver.setAccelerationFactor(settings.getFloat(
				"acceleration", -1));
		photoReceiver.setForceScale(settings.getFloat("randommovement", -1));
		photoReceiver.setThickness(settings.getFloat("paintthickness", -1));
		photoReceiver.setSegmentThickness(settings.getFloat(
				"wallpaintthickness", -1));
		photoReceiver.setFadeRate(settings.getFloat("fade", 0));
		photoReceiver.setVelocityScale(settings.getFloat("velocityfade", -1));
		photoReceiver.setTimeScale(settings.getFloat("simulationspeed", -1));
		photoReceiver.setRenderMode(settings.getInt("visualization", -1));
		photoReceiver.setWallColor(settings.getInt("wallcolor", -1));
		photoReceiver.setPaletteSize(settings.getInt("paintcolornum", -1));
		for (int i = 0; i < 10; i++) {
			photoReceiver.setPaletteColor(i,
					settings.getInt("paintcolor" + i, -1));
		}
		float scale = settings.getFloat("resolution", -1);
		photoReceiver.setScale(scale);
		// The fluid is rebuilt only when the resolution really changes. For example, a preset at
		// 0.5 applied over a scale of 0.5 does not reset the fluid, but 0.75 over 0.5 does.
		if (oldScale != scale) {
			photoReceiver.requestUpdate();
		}
		photoReceiver.setTemperatureColorCount(settings.getInt(
				"temperaturetransfercolornum", -1));
		for (int i = 0; i < 10; i++) {
			photoReceiver.setTemperatureColor(i, settings.getInt(
					"temperaturetransfercolor" + i, -1));
		}
		photoReceiver.setVelocityColorCount(settings.getInt(
				"velocitytransfercolornum", -1));
		for (int i = 0; i < 10; i++) {
			photoReceiver.setVelocityColor(i, settings.getInt(
					"velocitytransfercolor" + i, -1));
		}
		photoReceiver.setVorticityColorCount(settings.getInt(
				"vorticitytransfercolornum", -1));
		for (int i = 0; i < 10; i++) {
			photoReceiver.setVorticityColor(i, settings.getInt(
					"vorticitytransfercolor" + i, -1));
		}
		photoReceiver.setPressureColorCount(settings.getInt(
				"pressuretransfercolornum", -1));
		for (int i = 0; i < 10; i++) {
			photoReceiver.setPressureColor(i, settings.getInt(
					"pressuretransfercolor" + i, -1));
		}

		// Fills the controls from the values just applied and shows the options page.
		enableAds();
	}

	/**
	 * load deafult preset from file
	 */
	private void loadDefaultPreset() {
		// Later calls, such as those from the menu callbacks, do nothing once a preset object
		// exists. This includes the case where loading failed, in which case the object stays
		// partly filled.
		if (defaultPreset == null) {
			defaultPreset = new SettingsStore();
			try {
				defaultPreset.loadFromXml(this, R.raw.defaultpreset);
			} catch (Exception e) {
				// A failed load is only logged; the empty or partial preset stays in place, so
				// later getBoolean and getInt calls give their fallback values.
				GlLog.logError("Error: could not load default settings");
				if (e != null) {
					GlLog.logError(e.getMessage() + "");
				}
				if (e.getStackTrace() != null) {
					GlLog.logStackTrace(e.getStackTrace());
				}

			}
		}
	}

	/**
	 * apply the default preset settings
	 */
	final void applyDefaultPreset() {
		// Needs loadDefaultPreset to have run, as it does in onCreate; the reset dialog's
		// ShowOptionsListener is built with this activity.
		applySettings(defaultPreset);
	}

	/**
	 * setup about layout with top layer 1
	 */
	private void addAboutLayout() {
		// Must run after the surface has been added at index 0, so that index 1 places the panel
		// directly above it.
		aboutLayout = new RelativeLayout(this);
		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.about_gui, aboutLayout);
		optionsContainer.addView(aboutLayout, 1); // needs to draw over the GLES
													// surface view
		aboutLayout.setVisibility(View.GONE);
	}

	/**
	 * set view of options frame
	 */
	private void showOptionsFrame() {
		// Goes back to the surface: the button frame is shown and the about panel is hidden.
		optionsFrame.setVisibility(View.VISIBLE);
		aboutLayout.setVisibility(View.GONE);
		photoReceiver.setMenuVisible(false);
	}

	/**
	 * prepare spinner and seek bars for options screen initialization
	 */
	@Override
	public void showOptions() {
		// Wires the options controls once, from onCreate; the values are filled in later by
		// enableAds, and the page starts hidden.
		super.showOptions();
		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.visualization_options,
						android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// get view objects
		Spinner spinner = (Spinner) findViewById(R.id.visualization_spinner);
		spinner.setAdapter(adapter);
		spinner.setPrompt("fluid visualization");

		RadioButton radioWest = (RadioButton) findViewById(R.id.gravity_west);
		RadioButton radioEast = (RadioButton) findViewById(R.id.gravity_east);
		RadioButton radioSouth = (RadioButton) findViewById(R.id.gravity_south);
		RadioButton radioNorth = (RadioButton) findViewById(R.id.gravity_north);

		// The four direction buttons are grouped in a controller instead of a RadioGroup, and this
		// activity is its external listener.
		RadioGroupController rgc = new RadioGroupController();
		rgc.addButton(radioWest);
		rgc.addButton(radioEast);
		rgc.addButton(radioSouth);
		rgc.addButton(radioNorth);
		rgc.setExternalListener(this);

		CheckBox gravitySensor = (CheckBox) findViewById(R.id.checkbox_gravitysensor);
		CheckBox resolution2speed = (CheckBox) findViewById(R.id.checkbox_resolution2speed);

		// configure seek bars
		SeekBar seekBarGravity = (SeekBar) findViewById(R.id.seekbar_gravity);
		SeekBar seekBarRandomMovement = (SeekBar) findViewById(R.id.seekbar_randommovement);
		SeekBar seekBarPaintThickness = (SeekBar) findViewById(R.id.seekbar_paintthickness);
		SeekBar seekBarWallPaintThickness = (SeekBar) findViewById(R.id.seekbar_wall_paintthickness);
		SeekBar seekBarFadeData = (SeekBar) findViewById(R.id.seekbar_fade_data);
		SeekBar seekBarFadeVelocity = (SeekBar) findViewById(R.id.seekbar_fade_velocity);
		SeekBar seekBarSimulationSpeed = (SeekBar) findViewById(R.id.seekbar_simulationspeed);
		SeekBar seekBarResolution = (SeekBar) findViewById(R.id.seekbar_resolution);

		Button button = (Button) findViewById(R.id.button_reset_options);
		Button about = (Button) findViewById(R.id.button_about);

		// register listeners for checkboxes
		gravitySensor.setOnCheckedChangeListener(this);
		resolution2speed.setOnCheckedChangeListener(this);

		// register listener for seek bars
		seekBarGravity.setOnSeekBarChangeListener(this);
		seekBarRandomMovement.setOnSeekBarChangeListener(this);
		seekBarPaintThickness.setOnSeekBarChangeListener(this);
		seekBarWallPaintThickness.setOnSeekBarChangeListener(this);
		seekBarFadeData.setOnSeekBarChangeListener(this);
		seekBarFadeVelocity.setOnSeekBarChangeListener(this);
		seekBarSimulationSpeed.setOnSeekBarChangeListener(this);
		seekBarResolution.setOnSeekBarChangeListener(this);

		spinner.setOnItemSelectedListener(this);
		button.setOnClickListener(this);
		about.setOnClickListener(this);
		// Kept hidden until enableAds shows it.
		optionsView.setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {
		// Refreshing simply redraws the options page from the current renderer and preference
		// values.
		enableAds();
	}

	/**
	 * update UI properties in options view
	 */
	@Override
	protected void enableAds() {
		// Shows the options page, and moves every control to the current values. Each setProgress
		// that changes a bar runs onProgressChanged, which writes the rounded value back to the
		// preferences and the renderer. For example, a paint thickness of 0.337 becomes progress
		// 34 and is stored as 0.34, and a gravity factor of 12 fills the bar at 100 and is stored
		// as 10.
		super.enableAds();
		optionsFrame.setVisibility(View.GONE);

		CheckBox gravitySensor = (CheckBox) findViewById(R.id.checkbox_gravitysensor);
		CheckBox resolution2speed = (CheckBox) findViewById(R.id.checkbox_resolution2speed);
		ViewGroup simLayout = (ViewGroup) findViewById(R.id.simulationspeedLayout);

		// update values of seek bars
		SeekBar seekBarGravity = (SeekBar) findViewById(R.id.seekbar_gravity);
		SeekBar seekBarRandomMovement = (SeekBar) findViewById(R.id.seekbar_randommovement);
		SeekBar seekBarPaintThickness = (SeekBar) findViewById(R.id.seekbar_paintthickness);
		SeekBar seekBarWallPaintThickness = (SeekBar) findViewById(R.id.seekbar_wall_paintthickness);
		SeekBar seekBarFadeData = (SeekBar) findViewById(R.id.seekbar_fade_data);
		SeekBar seekBarFadeVelocity = (SeekBar) findViewById(R.id.seekbar_fade_velocity);
		SeekBar seekBarSimulationSpeed = (SeekBar) findViewById(R.id.seekbar_simulationspeed);
		SeekBar seekBarResolution = (SeekBar) findViewById(R.id.seekbar_resolution);

		RadioButton radioWest = (RadioButton) findViewById(R.id.gravity_west);
		RadioButton radioEast = (RadioButton) findViewById(R.id.gravity_east);
		RadioButton radioSouth = (RadioButton) findViewById(R.id.gravity_south);
		RadioButton radioNorth = (RadioButton) findViewById(R.id.gravity_north);

		// load spinner and setup sensor values
		Spinner spinner = (Spinner) findViewById(R.id.visualization_spinner);
		// Raw adapter, filled in showOptions from the visualization_options array; getPosition
		// looks up the strings below in it.
		ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();

		// set status of seekbars
		seekBarGravity.setProgress((int) Math.round(100 * Math.min(1.0, Math.max(0.0,
				photoReceiver.getGravityFactor() * 0.1))));
		// Each bar value is clamped to 0..1 and then scaled to 0..100 and rounded. Gravity is divided
		// by 10 and simulation speed is halved first, which inverts the mappings in onProgressChanged.
		seekBarRandomMovement.setProgress(Math.round(100 * Math.min(1f,
				Math.max(0f, photoReceiver.getForceScale()))));
		// Thickness 0.5 gives progress 50, and a negative value from a missing key gives 0.
		seekBarPaintThickness.setProgress(Math.round(100 * Math.min(1, Math.max(0,
				photoReceiver.getThickness()))));
		seekBarWallPaintThickness.setProgress(Math.round(100 * Math.min(1,
				Math.max(0, photoReceiver.getSegmentThickness()))));
		seekBarFadeData.setProgress(Math.round(100 * Math.min(1,
				Math.max(0, photoReceiver.getFadeRate()))));
		seekBarFadeVelocity.setProgress(Math.round(100 * Math.min(1, Math.max(0,
				photoReceiver.getVelocityScale()))));
		// A time scale of 1.0 gives progress 50, and 2.0 or more gives 100, undoing the doubling
		// in onProgressChanged.
		seekBarSimulationSpeed.setProgress(Math.round(100 * Math.min(1, Math.max(0,
				0.5f * photoReceiver.getTimeScale()))));
		seekBarResolution.setProgress(Math.round(100 * Math.min(1,
				Math.max(0, photoReceiver.getScale()))));

		// show current settings
		SharedPreferences settings = this.getSharedPreferences(
				"com.example.fluid2d.app", MODE_PRIVATE);
		// The preferences come first, with the preset as the fallback when a key was never
		// written.
		gravitySensor.setChecked(settings.getBoolean("gravitysensor",
				defaultPreset.getBoolean("gravitysensor", false)));
		resolution2speed.setChecked(settings.getBoolean("map_resolution2speed",
				defaultPreset.getBoolean("map_resolution2speed", false)));
		// When the resolution drives the speed, the speed bar is hidden, because its value is
		// computed in onProgressChanged.
		if (settings.getBoolean("map_resolution2speed",
				defaultPreset.getBoolean("map_resolution2speed", false))) {
			simLayout.setVisibility(View.GONE);
		} else {
			simLayout.setVisibility(View.VISIBLE);

		}

		// set status of spinner
		int spinnerPos = 0;
		// Render modes 0 to 4 are matched to spinner strings that must equal those in
		// onItemSelected and the array resource. A mode outside 0..4 leaves position 0, and
		// getPosition gives -1 for a string the adapter lacks.
		switch (photoReceiver.getRenderMode()) {
		case 0:
			spinnerPos = adapter.getPosition("temperature visualization");
			break;
		case 1:
			spinnerPos = adapter.getPosition("velocity visualization");
			break;
		case 2:
			spinnerPos = adapter.getPosition("vorticity visualization");
			break;
		case 3:
			spinnerPos = adapter.getPosition("pressure visualization");
			break;
		case 4:
			spinnerPos = adapter.getPosition("standard visualization");
			break;
		default:
			break;
		}
		// If the position changes, the spinner calls onItemSelected, which stores the same mode
		// again.
		spinner.setSelection(spinnerPos);

		// display the current gravity state
		int state = settings.getInt("rotgravity",
				defaultPreset.getInt("rotgravity", 0));
		// All four are cleared first, so a stored angle other than 0, 90, 180 or 270 leaves none
		// checked.
		radioSouth.setChecked(false);
		radioEast.setChecked(false);
		radioNorth.setChecked(false);
		radioWest.setChecked(false);

		switch (state) {
		case 180:
			radioNorth.setChecked(true);
			break;
		case 90:
			radioEast.setChecked(true);
			break;
		case 270:
			radioWest.setChecked(true);
			break;
		case 0:
			radioSouth.setChecked(true);
			break;
		}

		// Opening the options also dismisses the first-run help, the same way a touch does in
		// dispatchTouchEvent.
		if (helpVisible) {
			helpVisible = false;
			View fluidHelp = findViewById(R.id.fluid_help);
			View menuHelp = findViewById(R.id.menu_help);

			fluidHelp.setVisibility(View.GONE);
			menuHelp.setVisibility(View.GONE);
		}

		optionsView.setVisibility(View.VISIBLE);
		photoReceiver.setMenuVisible(true);
		this.hideGallery();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch anywhere goes through here first. The first one hides the help overlays and
		// is still passed on, so that touch also reaches the surface or the controls.
		if (helpVisible) {
			helpVisible = false;
			View fluidHelp = findViewById(R.id.fluid_help);
			View menuHelp = findViewById(R.id.menu_help);

			fluidHelp.setVisibility(View.GONE);
			menuHelp.setVisibility(View.GONE);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * change layout and show rendering surface
	 */
	@Override
	protected void disableAds() {
		// The reverse of enableAds: the options page is hidden, the button frame is shown, and the
		// renderer leaves menu mode.
		super.disableAds();

		optionsFrame.setVisibility(View.VISIBLE);
		optionsView.setVisibility(View.GONE);
		photoReceiver.setMenuVisible(false);
	}

	/**
	 * hide elements and show About screen
	 */
	public void showAboutPanel() {
		// The options page must already be hidden; onClick calls disableAds first.
		optionsFrame.setVisibility(View.GONE);
		aboutLayout.setVisibility(View.VISIBLE);
		photoReceiver.setMenuVisible(true);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * close options or about screen, otherwise ask before exiting
	 */
	@Override
	public void onBackPressed() {

		// Back closes whichever page is open, options or about, and only when the plain surface is
		// showing does it ask before leaving.
		if (optionsView.getVisibility() == View.VISIBLE
				|| aboutLayout.getVisibility() == View.VISIBLE) {
			disableAds();
			showOptionsFrame();
		} else {

			// Only "Yes" gets a listener; "No" passes null, so that button just closes the dialog.
			DialogInterface.OnClickListener dialogClickListener = new FinishActivityListener(
					this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Exit Application");
			builder.setPositiveButton("Yes", dialogClickListener);
			builder.setNegativeButton("No", null);
			builder.show();
		}
	}

	/**
	 * handle toggles for check boxes
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		// Each box commits its own preference key before updating the renderer.
		switch (buttonView.getId()) {
		case R.id.checkbox_gravitysensor:
			settings = getSharedPreferences("com.example.fluid2d.app", MODE_PRIVATE);
			editor = settings.edit();
			editor.putBoolean("gravitysensor", buttonView.isChecked());
			editor.commit();
			photoReceiver.setGravityLocked(buttonView.isChecked());
			break;
		case R.id.checkbox_resolution2speed:
			settings = getSharedPreferences("com.example.fluid2d.app", MODE_PRIVATE);
			editor = settings.edit();
			editor.putBoolean("map_resolution2speed", buttonView.isChecked());
			editor.commit();
			// Computes the simulation speed from the resolution bar as 0.055 / (max(0.33, r) -
			// 0.275). Any r up to 0.33 gives 1.0, r = 0.5 gives about 0.244, and r = 1.0 gives
			// about 0.076. This runs whether the box was checked or unchecked.
			float timeScale = 0.33f - 0.275f;
			timeScale /= Math.max(0.33f,
					((SeekBar) findViewById(R.id.seekbar_resolution))
							.getProgress() / 100f) - 0.275f;
			editor.putFloat("simulationspeed", timeScale);
			editor.commit();
			photoReceiver.setTimeScale(timeScale); 

			SeekBar ts = (SeekBar) findViewById(R.id.seekbar_simulationspeed);
			// Progress is half the time scale in percent: 0.244 gives round(12.2) = 12. The bar's
			// onProgressChanged then stores its rounded value, 0.24.
			ts.setProgress(Math.round(0.5f * timeScale * 100));
			ViewGroup simLayout = (ViewGroup) findViewById(R.id.simulationspeedLayout);
			if (buttonView.isChecked()) {
				simLayout.setVisibility(View.GONE);
			} else {
				simLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * handle clicks on the options button, gravity direction buttons, reset
	 * and about buttons
	 */
	@Override
	public void onClick(View v) {
		// The superclass sees every click first, then the ids handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.actionbutton_options:
			this.openOptionsMenu();
			break;
		// North, west, east and south give 180, 270, 90 and 0 degrees, which enableAds maps back
		// to the same buttons.
		case R.id.gravity_north:
			storeRotGravity(180);
			break;
		case R.id.gravity_west:
			storeRotGravity(270);
			break;
		case R.id.gravity_east:
			storeRotGravity(90);
			break;
		case R.id.gravity_south:
			storeRotGravity(0);
			break;
		case R.id.button_reset_options:
			// The reset is not done here; it happens only if the user confirms, through
			// ShowOptionsListener.
			DialogInterface.OnClickListener dialogClickListener = new ShowOptionsListener(
					this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you really want to reset the options to default values?");
			builder.setPositiveButton("Yes", dialogClickListener);
			builder.setNegativeButton("No", null);
			builder.show();
			break;
		case R.id.button_about:
			disableAds();
			showAboutPanel();
			break;
		default:
			break;
		}
	}

	/**
	 * initialize rendering surface, accelerometer, gallery and layout
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called after super.onCreate and before the first setContentView, where the window
		// feature can still be set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		// read default values from xml
		loadDefaultPreset();

		// optionsContainer and the fields set below come from MainActivity2; the order matters
		// because showOptions and addAboutLayout use them.
		optionsContainer = (RelativeLayout) findViewById(R.id.mainLayout);

		// Takes the already loaded default preset, so loadDefaultPreset must stay above this line.
		fluidView = new FluidSurfaceView(this, this.getApplication(),
				defaultPreset);
		photoReceiver = fluidView.getFluidRenderer();
		optionsContainer.addView(fluidView, 0); // rendering surface at the bottom layer
		this.setContentView(optionsContainer);
		// Starts with an empty thumbnail list and a hidden gallery scroller added to the
		// gallery_images layout.
		this.thumbnails = new LinkedList<>();
		LinearLayout ll = (LinearLayout) findViewById(R.id.gallery_images);
		galleryScroll = new HorizontalScrollView(this);
		galleryScroll.setVisibility(View.GONE);
		ll.addView(galleryScroll);

		// Wires the controls before the about panel is inserted at index 1.
		showOptions();

		addAboutLayout();

		// Assigned only now; enableAds and disableAds use this field, so neither may run before
		// this point.
		optionsFrame = (LinearLayout) findViewById(R.id.actionbutton_options_frame);
		Button button = (Button) findViewById(R.id.actionbutton_options);
		button.setOnClickListener(this);

		// The accelerometer is only looked up here; onResume registers for it and onPause
		// unregisters.
		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		View fluidHelp = findViewById(R.id.fluid_help);
		View menuHelp = findViewById(R.id.menu_help);

		SharedPreferences settings = this.getSharedPreferences(
				"com.example.fluid2d.app", MODE_PRIVATE);
		// The help overlays stay visible only when the stored or default "help" flag is true.
		helpVisible = settings.getBoolean("help",
				defaultPreset.getBoolean("help", false));

		if (!helpVisible) {
			fluidHelp.setVisibility(View.GONE);
			menuHelp.setVisibility(View.GONE);
		}

	}

	/**
	 * inflate options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		// Does nothing once the preset has been loaded in onCreate.
		loadDefaultPreset();
		return true;

	}

	/**
	 * set visualization render mode selection
	 */
	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		SharedPreferences settings = getSharedPreferences("com.example.fluid2d.app",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		switch (parent.getId()) {
		case R.id.visualization_spinner:
			String item = (String) parent.getItemAtPosition(pos);
			// Each label is stored under the render mode that enableAds maps back to the same
			// label. A label not listed changes nothing, and the commit below then writes an empty
			// edit.
			switch (item) {
			case "standard visualization":
				editor.putInt("visualization", 4);
				photoReceiver.setRenderMode(4);
				break;
			case "velocity visualization":
				editor.putInt("visualization", 1);
				photoReceiver.setRenderMode(1);
				break;
			case "temperature visualization":
				editor.putInt("visualization", 0);
				photoReceiver.setRenderMode(0);
				break;
			case "pressure visualization":
				editor.putInt("visualization", 3);
				photoReceiver.setRenderMode(3);
				break;
			case "vorticity visualization":
				editor.putInt("visualization", 2);
				photoReceiver.setRenderMode(2);
				break;
			}
			break;
		}
		// Commits even when the event came from another AdapterView.
		editor.commit();
	}

	/**
	 * on the menu key pause rendering and show the options frame
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key pauses the fluid and returns to the button frame; super.onKeyDown still
		// runs, so the system menu handling goes on.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			photoReceiver.setPaused(true);
			disableAds();
			showOptionsFrame();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any chosen item resumes the simulation paused by openOptionsMenu or the menu key.
		photoReceiver.setPaused(false);
		switch (item.getItemId()) {
		case R.id.paint_fluid:
			// Display states 0, 1 and 2 choose painting fluid, painting walls or erasing walls.
			photoReceiver.setDisplayState(0);
			break;
		case R.id.paint_wall:
			photoReceiver.setDisplayState(1);
			break;
		case R.id.erase_wall:
			photoReceiver.setDisplayState(2);
			break;
		case R.id.load_image:
			// Loading an image goes through this activity's own onUpdate from UpdateListener.
			onUpdate();
			break;
		case R.id.show_options:
			enableAds();
			break;
		case R.id.reset_fluid:
			photoReceiver.requestUpdate();
			break;
		case R.id.reset_wall:
			photoReceiver.requestReset();
			break;
		}
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Closing the menu without a choice resumes the simulation as well.
		photoReceiver.setPaused(false);
		super.onOptionsMenuClosed(menu);
	}

	/**
	 * handle app pause
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The surface is paused, and the accelerometer listener is removed so sensor events stop
		// while the activity is in the background.
		fluidView.onPause();
		sensorManager.unregisterListener(this, accelerometer);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean menuFlag = super.onPrepareOptionsMenu(menu);

		// Does nothing once the preset is loaded.
		loadDefaultPreset();

		return menuFlag;
	}

	/**
	 * dispatch GUI changes to rendering and shared preferences
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		SharedPreferences settings = getSharedPreferences("com.example.fluid2d.app",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Each bar runs from 0 to 100, so progress is read as a fraction in 0..1, in steps of
		// 0.01.
		float progressF = seekBar.getProgress() / 100f;
		switch (seekBar.getId()) {
		case R.id.seekbar_gravity:
			// Gravity is scaled by 10, so progress 30 gives a factor of 3.0; enableAds divides by
			// 10 to reverse this.
			editor.putFloat("gravity", 10f * progressF);
			photoReceiver.setGravityFactor(10f * progressF);
			break;
		case R.id.seekbar_paintthickness:
			editor.putFloat("paintthickness", progressF);
			photoReceiver.setThickness(progressF);
			break;
		case R.id.seekbar_wall_paintthickness:
			editor.putFloat("wallpaintthickness", progressF);
			photoReceiver.setSegmentThickness(progressF);
			break;
		case R.id.seekbar_randommovement:
			editor.putFloat("randommovement", progressF);
			photoReceiver.setForceScale(progressF);
			break;
		case R.id.seekbar_fade_data:
			editor.putFloat("fade", progressF);
			photoReceiver.setFadeRate(progressF);
			break;
		case R.id.seekbar_fade_velocity:
			editor.putFloat("velocityfade", progressF);
			photoReceiver.setVelocityScale(progressF);
			break;
		case R.id.seekbar_resolution:
			editor.putFloat("resolution", progressF);
			// a changed resolution rebuilds the fluid at once, as the options reset does
			if (progressF != photoReceiver.getScale()) {
				photoReceiver.requestUpdate();
			}
			// The check above must see the old scale, so it must come before setScale.
			photoReceiver.setScale(progressF);
			if (settings.getBoolean("map_resolution2speed",
					defaultPreset.getBoolean("map_resolution2speed", false))) {
				// Same formula as in onCheckedChanged. For example, progressF = 0.6 gives 0.055 /
				// 0.325 ≈ 0.169 and a speed bar position of round(8.46) = 8. Setting that bar runs
				// this method again for the speed bar.
				float timeScale = 0.33f - 0.275f;
				timeScale /= Math.max(0.33f, progressF) - 0.275f;
				editor.putFloat("simulationspeed", timeScale);
				photoReceiver.setTimeScale(timeScale);
				((SeekBar) findViewById(R.id.seekbar_simulationspeed))
						.setProgress(Math.round(timeScale * 0.5f * 100));
			}
			break;

		case R.id.seekbar_simulationspeed:
			// Doubling lets the half-way position 50 give a time scale of 1.0, and the full bar
			// 2.0.
			editor.putFloat("simulationspeed", progressF * 2f);
			photoReceiver.setTimeScale(progressF * 2f);
			break;
		}

		// A single commit covers whichever key the case above set.
		editor.commit();
	}

	/**
	 * resume rendering and request accelerometer sensor data
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The listener is paired with the one removed in onPause; SENSOR_DELAY_UI gives a rate
		// meant for UI updates.
		fluidView.onResume();
		sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * set received values from accelerometer sensor for fluid rendering
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (photoReceiver != null) {
			if (event.values != null) {
				// Each axis is scaled down tenfold in the event's own array before it is passed
				// on, so an earth-gravity reading of 9.81 reaches the renderer as about 0.98.
				for (int i = 0; i < event.values.length; i++) {
					event.values[i] *= 0.1f;
				}
			}
			photoReceiver.setAcceleration(event.values);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void openOptionsMenu() {
		// Pauses the simulation; onOptionsItemSelected or onOptionsMenuClosed resumes it.
		photoReceiver.setPaused(true);

		View fluidHelp = findViewById(R.id.fluid_help);
		View menuHelp = findViewById(R.id.menu_help);
		fluidHelp.setVisibility(View.GONE);
		menuHelp.setVisibility(View.GONE);

		// temporarily report a large screen so the options menu is shown on xlarge screens
		Configuration config = getResources().getConfiguration();
		// Only the size bits are compared, so this branch runs for xlarge screens, the only size
		// above large.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			// This replaces every screenLayout bit, not only the size bits, but only for the
			// duration of the call below; the saved value is put back right after.
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
}
