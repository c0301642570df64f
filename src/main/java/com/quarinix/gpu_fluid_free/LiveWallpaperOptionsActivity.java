/*
 * Builds the wallpaper options screen, writes each control change into the preferences file, and
 * loads stored values back into the controls. onCreate first attaches this activity as the
 * listener of every control in showFullVersionPromo, then adds the hidden about panel, then fills
 * the controls in loadAdvertisement. Because the listeners are already attached at that point,
 * filling the controls runs the same handlers that write preferences. Whether
 * imageforwallpaper.png exists in the files directory decides which visualization list is offered:
 * code 5 is available only with the image and is reset to 0 without it. A reset copies the
 * defaults over the whole file and reloads the controls.
 */
package com.quarinix.gpu_fluid_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;

/**
 * Options screen. Every control writes straight into the "com.quarinix.fluid2d.wallpaper"
 * preferences file. Keys not stored yet fall back to the LiveWallpaper defaults.
 */
public class LiveWallpaperOptionsActivity extends BaseWallpaperOptionsActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Created once by createAboutLayout during onCreate and kept hidden until the about button
	 * reaches showAboutLayout.
	 */
	private RelativeLayout aboutLayout;

	/**
	 * Stores the gravity direction in degrees as chosen in onClick: 0, 90, 180 or 270.
	 * loadAdvertisement checks a radio button only for these four values.
	 */
	private void saveRotGravity(int gravity) {
		SharedPreferences sp = getSharedPreferences("com.quarinix.fluid2d.wallpaper", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("rotgravity", gravity);
		edit.commit();
	}
	
	/**
	 * Writes a full copy of the given Settings into the preferences file, then reloads every
	 * control from it. Because clear() empties the file first, a key missing from this list does
	 * not survive a reset. The fallbacks (-1, 0, false) only apply to keys the Settings object
	 * lacks.
	 */
	private void saveAllSettings(Settings settings) {
		SharedPreferences sp = getSharedPreferences("com.quarinix.fluid2d.wallpaper", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.clear();
		ed.putFloat("gravity", settings.getFloat("gravity",-1));
		ed.putFloat("acceleration", settings.getFloat("acceleration",-1));
		ed.putFloat("randommovement", settings.getFloat("randommovement",-1));
		ed.putFloat("paintthickness", settings.getFloat("paintthickness",-1));
		ed.putFloat("wallpaintthickness", settings.getFloat("wallpaintthickness",-1));
		ed.putFloat("fade", settings.getFloat("fade",0));
		ed.putFloat("velocityfade", settings.getFloat("velocityfade",-1));
		ed.putFloat("simulationspeed", settings.getFloat("simulationspeed",-1));
		ed.putFloat("resolution", settings.getFloat("resolution",-1));
		
		ed.putBoolean("gravitysensor", settings.getBoolean("gravitysensor", false));
		ed.putBoolean("map_resolution2speed", settings.getBoolean("map_resolution2speed", false));
		
		ed.putInt("rotgravity", settings.getInt("rotgravity", 0));
		ed.putInt("visualization", settings.getInt("visualization", -1));
		// Always written as 0, whatever the Settings object holds.
		ed.putInt("startonreset", 0);
		ed.putInt("wallcolor", settings.getInt("wallcolor", -1));
		
		ed.putInt("paintcolornum", settings.getInt("paintcolornum", -1));
		ed.putInt("temperaturetransfercolornum", settings.getInt("temperaturetransfercolornum", -1));
		ed.putInt("velocitytransfercolornum", settings.getInt("velocitytransfercolornum", -1));
		ed.putInt("vorticitytransfercolornum", settings.getInt("vorticitytransfercolornum", -1));
		ed.putInt("pressuretransfercolornum", settings.getInt("pressuretransfercolornum", -1));
		
		// Ten indexes, matching the ten-entry colour lists that LiveWallpaper stores under each
		// prefix.
		for(int i=0;i<10;++i) {
			ed.putInt("paintcolor" + i, settings.getInt("paintcolor" + i, -1));
			ed.putInt("temperaturetransfercolor" + i, settings.getInt("temperaturetransfercolor" + i, -1));
			ed.putInt("velocitytransfercolor" + i, settings.getInt("velocitytransfercolor" + i, -1));
			ed.putInt("vorticitytransfercolor" + i, settings.getInt("vorticitytransfercolor" + i, -1));
			ed.putInt("pressuretransfercolor" + i, settings.getInt("pressuretransfercolor" + i, -1));
		}
		
		ed.commit();
		
		// Reloads so the controls show the values just committed. Any control whose value changes
		// runs its handler, which writes to the file again.
		loadAdvertisement();
	}
	
	/**
	 * Only hides promoLayout. The about panel is a separate view, shown by showAboutLayout.
	 */
	private void hideOptionsPage() {
		promoLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Overwrites every stored option with LiveWallpaper's defaults, then refreshes the controls
	 * through saveAllSettings.
	 */
	final void saveDefaultSettings() {
		saveAllSettings(LiveWallpaper.getSettings());
	}
	
	/**
	 * Must run after onCreate has assigned rootLayout, because the panel is added to it. The panel
	 * starts hidden, so at first only the options are visible.
	 */
	private void createAboutLayout() {
		aboutLayout = new RelativeLayout(this);
		LayoutInflater aboutLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        aboutLayoutInflater.inflate(R.layout.about_gui, aboutLayout);
        
		rootLayout.addView(aboutLayout);
		aboutLayout.setVisibility(View.GONE);
	}
	
	
	@Override
	protected void showFullVersionPromo() {
		super.showFullVersionPromo();

		Spinner visualizationSpinner = (Spinner) findViewById(R.id.visualization_spinner);
		visualizationSpinner.setPrompt("fluid visualization");

		// Installs the spinner adapter, whose entries depend on whether the background image
		// exists, before loadAdvertisement later selects an entry in it.
		refreshWallpaper();

		RadioButton buttonWest = (RadioButton) findViewById(R.id.gravity_west);
		RadioButton buttonEast = (RadioButton) findViewById(R.id.gravity_east);
		RadioButton buttonSouth = (RadioButton) findViewById(R.id.gravity_south);
		RadioButton buttonNorth = (RadioButton) findViewById(R.id.gravity_north);
		
		// Groups the four direction buttons. Their clicks reach onClick through the external
		// listener, and onClick stores the direction.
		RadioGroupController rgc = new RadioGroupController();
		rgc.addButton(buttonWest);
		rgc.addButton(buttonEast);
		rgc.addButton(buttonSouth);
		rgc.addButton(buttonNorth);
		rgc.setExternalListener(this);
		
		CheckBox checkBoxGravitySensor = (CheckBox) findViewById(R.id.checkbox_gravitysensor);
		CheckBox checkBoxResolution2Speed = (CheckBox) findViewById(R.id.checkbox_resolution2speed);
		
		SeekBar seekBarGravity = (SeekBar) findViewById(R.id.seekbar_gravity);
		SeekBar seekBarRandomMovement = (SeekBar) findViewById(R.id.seekbar_randommovement);
		SeekBar seekBarPaintThickness = (SeekBar) findViewById(R.id.seekbar_paintthickness);
		SeekBar seekBarFadeData = (SeekBar) findViewById(R.id.seekbar_fade_data);
		SeekBar seekBarFadeVelocity = (SeekBar) findViewById(R.id.seekbar_fade_velocity);
		SeekBar seekBarSimulationSpeed = (SeekBar) findViewById(R.id.seekbar_simulationspeed);
		SeekBar seekBarResolution = (SeekBar) findViewById(R.id.seekbar_resolution);
		
		Button buttonResetOptions = (Button) findViewById(R.id.button_reset_options);
		Button buttonAbout = (Button) findViewById(R.id.button_about);
		Button buttonLoadImage = (Button) findViewById(R.id.button_loadimage);
		Button buttonResetImage = (Button) findViewById(R.id.button_resetimage);
		
		// From here on, any change to these controls reaches the handlers below and is written to
		// preferences, including changes made in code by loadAdvertisement.
		checkBoxGravitySensor.setOnCheckedChangeListener(this);
		checkBoxResolution2Speed.setOnCheckedChangeListener(this);
		
		seekBarGravity.setOnSeekBarChangeListener(this);
		seekBarRandomMovement.setOnSeekBarChangeListener(this);
		seekBarPaintThickness.setOnSeekBarChangeListener(this);
		seekBarFadeData.setOnSeekBarChangeListener(this);
		seekBarFadeVelocity.setOnSeekBarChangeListener(this);
		seekBarSimulationSpeed.setOnSeekBarChangeListener(this);
		seekBarResolution.setOnSeekBarChangeListener(this);
		
		visualizationSpinner.setOnItemSelectedListener(this);
		
		buttonResetOptions.setOnClickListener(this);
		buttonAbout.setOnClickListener(this);
		buttonLoadImage.setOnClickListener(this);
		buttonResetImage.setOnClickListener(this);
		

		// Hidden until loadAdvertisement has filled the controls and makes it visible again.
		promoLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Reads every stored option, using LiveWallpaper's default when a key is missing, and pushes
	 * the values into the controls that showFullVersionPromo wired up.
	 */
	@Override
	protected void loadAdvertisement() {
		super.loadAdvertisement();
		
		RadioButton buttonWest = (RadioButton) findViewById(R.id.gravity_west);
		RadioButton buttonEast = (RadioButton) findViewById(R.id.gravity_east);
		RadioButton buttonSouth = (RadioButton) findViewById(R.id.gravity_south);
		RadioButton buttonNorth = (RadioButton) findViewById(R.id.gravity_north);
		
		CheckBox checkBoxGravitySensor = (CheckBox) findViewById(R.id.checkbox_gravitysensor);
		CheckBox checkBoxResolution2Speed = (CheckBox) findViewById(R.id.checkbox_resolution2speed);
		
		ViewGroup simulationspeedLayout = (ViewGroup) findViewById(R.id.simulationspeedLayout); 
		
		SeekBar seekBarGravity = (SeekBar) findViewById(R.id.seekbar_gravity);
		SeekBar seekBarRandomMovement = (SeekBar) findViewById(R.id.seekbar_randommovement);
		SeekBar seekBarPaintThickness = (SeekBar) findViewById(R.id.seekbar_paintthickness);
		SeekBar seekBarFadeData = (SeekBar) findViewById(R.id.seekbar_fade_data);
		SeekBar seekBarFadeVelocity = (SeekBar) findViewById(R.id.seekbar_fade_velocity);
		SeekBar seekBarSimulationSpeed = (SeekBar) findViewById(R.id.seekbar_simulationspeed);
		SeekBar seekBarResolution = (SeekBar) findViewById(R.id.seekbar_resolution);
		
		Spinner visualizationSpinner = (Spinner) findViewById(R.id.visualization_spinner);
		
		Settings wpSettings = LiveWallpaper.getSettings();
		SharedPreferences sp = getSharedPreferences("com.quarinix.fluid2d.wallpaper", MODE_PRIVATE);
		
		float gravity = sp.getFloat("gravity", wpSettings.getFloat("gravity",-1));
		float acceleration = sp.getFloat("acceleration", wpSettings.getFloat("acceleration",-1));
		float randommovement = sp.getFloat("randommovement", wpSettings.getFloat("randommovement",-1));
		float paintthickness = sp.getFloat("paintthickness", wpSettings.getFloat("paintthickness",-1));
		float fade = sp.getFloat("fade", wpSettings.getFloat("fade",-1));
		float velocityfade = sp.getFloat("velocityfade", wpSettings.getFloat("velocityfade",-1));
		float simulationspeed = sp.getFloat("simulationspeed", wpSettings.getFloat("simulationspeed",-1));
		float resolution = sp.getFloat("resolution", wpSettings.getFloat("resolution",-1));
		
		int wallcolor = sp.getInt("wallcolor", wpSettings.getInt("wallcolor", Color.WHITE));
		int visualization = sp.getInt("visualization", wpSettings.getInt("visualization", -1));
		
		// Clamp to 0..1, then scale to 0..100 progress, the inverse of onProgressChanged. Gravity
		// 1.0 gives progress 10. Rounding keeps a stored value, which setProgress's listener stores
		// back when the bar changes.
		seekBarGravity.setProgress((int) Math.round(Math.min(1,Math.max(0,gravity*0.1))*100));
		seekBarRandomMovement.setProgress(Math.round(Math.min(1,Math.max(0,randommovement))*100));
		seekBarPaintThickness.setProgress(Math.round(Math.min(1,Math.max(0,paintthickness))*100));
		seekBarFadeData.setProgress(Math.round(Math.min(1,Math.max(0,fade))*100));
		seekBarFadeVelocity.setProgress(Math.round(Math.min(1,Math.max(0,velocityfade))*100));
		seekBarSimulationSpeed.setProgress(Math.round(Math.min(1,Math.max(0,.5f*simulationspeed))*100));
		seekBarResolution.setProgress(Math.round(Math.min(1,Math.max(0,resolution))*100));
		
		// setChecked runs onCheckedChanged only when the state actually changes. The seek bars are
		// already set at this point, so turning the resolution-to-speed box on here derives the
		// speed from the stored resolution.
		checkBoxGravitySensor.setChecked(sp.getBoolean("gravitysensor", wpSettings.getBoolean("gravitysensor", false)));
		checkBoxResolution2Speed.setChecked(sp.getBoolean("map_resolution2speed", wpSettings.getBoolean("map_resolution2speed", false)));
		// Hides the manual speed bar while the speed is derived from resolution, the same rule
		// onCheckedChanged applies when the box is toggled.
		if(sp.getBoolean("map_resolution2speed", wpSettings.getBoolean("map_resolution2speed", false))) {
			simulationspeedLayout.setVisibility(View.GONE);
		} else {
			simulationspeedLayout.setVisibility(View.VISIBLE);
		}
		
		
		int rotgravity = sp.getInt("rotgravity", wpSettings.getInt("rotgravity", 0));
		// Clears all four first, so a stored value other than 0, 90, 180 or 270 leaves no button
		// checked.
		buttonSouth.setChecked(false);
    	buttonEast.setChecked(false);
    	buttonNorth.setChecked(false);
    	buttonWest.setChecked(false);
		
		switch(rotgravity) {
        	case 0:
        		buttonSouth.setChecked(true);
        		break;
        	case 90:
        		buttonEast.setChecked(true);
        		break;
        	case 270:
        		buttonWest.setChecked(true);
        		break;
        	case 180:
        		buttonNorth.setChecked(true);
        		break;
        }
		
		// The reset-image row is shown only when the background image file exists.
		File backgroundFile = new File(getFilesDir(), "imageforwallpaper.png");
		View resetimageSeparator = findViewById(R.id.resetimageSeparator);
		View resetimageLayout = findViewById(R.id.resetimageLayout);
		
		if(backgroundFile.exists()) {
			resetimageSeparator.setVisibility(View.VISIBLE);
			resetimageLayout.setVisibility(View.VISIBLE);
		}
		else {
			resetimageSeparator.setVisibility(View.GONE);
			resetimageLayout.setVisibility(View.GONE);
		}
		
		// Depends on refreshWallpaper having set this adapter. Its entries are the same label
		// strings that onItemSelected matches.
		ArrayAdapter<CharSequence> spinnerAdapter = (ArrayAdapter<CharSequence>) visualizationSpinner.getAdapter();
		int pos = 0;
		
		// Code 5 needs the image. Without the image, the stored choice falls back to 0 and is
		// written back to the file.
		if(visualization == 5 && !backgroundFile.exists()) {
			 SharedPreferences.Editor ed = sp.edit();
			 ed.putInt("visualization", 0);
			 ed.commit();
			 visualization = 0;
		}
		
		// These code-to-label pairs are the inverse of onItemSelected. Any other code, such as a
		// -1 fallback, leaves pos at 0.
		switch (visualization) {
			case 0: pos = spinnerAdapter.getPosition("temperature visualization"); break;
			case 1: pos = spinnerAdapter.getPosition("velocity visualization"); break;
			case 2: pos = spinnerAdapter.getPosition("vorticity visualization"); break;
			case 3: pos = spinnerAdapter.getPosition("pressure visualization"); break;
			case 4: pos = spinnerAdapter.getPosition("standard visualization"); break;
			case 5: pos = spinnerAdapter.getPosition("refraction visualization"); break;
		}
		// If the selection changes, onItemSelected may run and store the same code again.
		visualizationSpinner.setSelection(pos);
		
		promoLayout.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Only swaps the adapter and moves a stored code 5 back to 0. It does not select an entry;
	 * loadAdvertisement, which onCreate calls afterwards, does that.
	 */
	@Override
	protected void refreshWallpaper() {
		Spinner visualizationSpinner = (Spinner) findViewById(R.id.visualization_spinner);
		Settings wpSettings = LiveWallpaper.getSettings();
		SharedPreferences sp = getSharedPreferences("com.quarinix.fluid2d.wallpaper", MODE_PRIVATE);
		int visualization = sp.getInt("visualization", wpSettings.getInt("visualization", -1));
		
		File backgroundFile = new File(getFilesDir(), "imageforwallpaper.png");

		/**
		 * update visualization spinner with suitable visualization options according to existence of background image.
		 * If a background image was set as wallpaper the refraction
		 * visualization mode is available in addition to the standard modes.
		 */
		ArrayAdapter<CharSequence> spinneradapterTemp;
		if(backgroundFile.exists()) {
			spinneradapterTemp = ArrayAdapter.createFromResource(this, R.array.extended_visualization_options, android.R.layout.simple_spinner_item);
		}
		else {
			spinneradapterTemp = ArrayAdapter.createFromResource(this, R.array.visualization_options, android.R.layout.simple_spinner_item);
			// With no image, a stored 5 has no entry in the standard list, so it is reset to 0.
			if(visualization == 5) {
				SharedPreferences.Editor ed = sp.edit();
			    ed.putInt("visualization", 0);
			    ed.commit();
			}
		}
		spinneradapterTemp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		visualizationSpinner.setAdapter(spinneradapterTemp);
	}
	
	public void showAboutLayout() {
		aboutLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each box writes its own key. The resolution-to-speed box also derives and stores a speed and
	 * shows or hides the manual speed bar.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		switch(buttonView.getId()) {
			case R.id.checkbox_gravitysensor:
				SharedPreferences sp = getSharedPreferences("com.quarinix.fluid2d.wallpaper", MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("gravitysensor", buttonView.isChecked());
				edit.commit();
				break;
			case R.id.checkbox_resolution2speed:
				SharedPreferences sp2 = getSharedPreferences("com.quarinix.fluid2d.wallpaper", MODE_PRIVATE);
				SharedPreferences.Editor edit2 = sp2.edit();
				edit2.putBoolean("map_resolution2speed", buttonView.isChecked());
				edit2.commit();
				// The 0.33 floor keeps the divisor at 0.055 or more, so the division never reaches
				// zero, and every resolution below 0.33 gives speed 1.0.
				float maxResolution = Math.max(0.33f,((SeekBar)findViewById(R.id.seekbar_resolution)).getProgress()/100f);
				// Resolution 0.33 gives (0.33 - 0.275)/0.055, about 1.0 (progress 50). Resolution 1.0
				// gives about 0.076 (progress 4).
				float simulationSpeed = (0.33f - 0.275f) / (maxResolution - 0.275f);
				((SeekBar)findViewById(R.id.seekbar_simulationspeed)).setProgress(Math.round(simulationSpeed*.5f*100));
				// Computed and stored whether the box was checked or unchecked, after the speed
				// bar's nested listener, so the exact speed replaces the rounded one.
				edit2.putFloat("simulationspeed", simulationSpeed);
				edit2.commit();
				// Same visibility rule as loadAdvertisement: the speed bar is hidden while the
				// speed is derived.
				ViewGroup simulationSpeedLayout = (ViewGroup) findViewById(R.id.simulationspeedLayout);
				if(buttonView.isChecked()) {
					simulationSpeedLayout.setVisibility(View.GONE);
				} else {
					simulationSpeedLayout.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles its own views first. An id not listed below has no further effect
		// here.
		super.onClick(v);
		
		switch(v.getId()) {
			// Degrees per direction: south 0, east 90, north 180, west 270. These match the switch
			// in loadAdvertisement.
			case R.id.gravity_north:
				saveRotGravity(180);
				break;
			case R.id.gravity_west:
				saveRotGravity(270);
				break;
			case R.id.gravity_east:
				saveRotGravity(90);
				break;
			case R.id.gravity_south:
				saveRotGravity(0);
				break;
			case R.id.button_reset_options:
				// Yes hands the work to OptionsClickListener. No passes null, so the dialog just
				// closes.
				OptionsClickListener ocl = new OptionsClickListener(this);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you really want to reset the options to default values?");
				builder.setPositiveButton("Yes", ocl);
				builder.setNegativeButton("No", null);
				builder.show();
				break;
			case R.id.button_about:
				// Swaps panels: the options are hidden and the about panel is shown.
				hideOptionsPage();
				showAboutLayout();
				break;
			case R.id.button_loadimage:
				showBackgroundChooser();
				break;
			case R.id.button_resetimage:
				// Same dialog pattern: only Yes reaches DeleteImageListener.
				DeleteImageListener dil = new DeleteImageListener(this);
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setMessage("Should the wallpaper use no image when it becomes visible?");
				builder2.setPositiveButton("Yes", dil);
				builder2.setNegativeButton("No", null);
				builder2.show();
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// rootLayout is assigned before anything else, because createAboutLayout adds its panel to
		// it.
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);
		// The order matters: listeners are attached first, the about panel is added next, and only
		// then are the controls filled, so filling them goes through the listeners.
		showFullVersionPromo();	
		createAboutLayout();
		loadAdvertisement();
	}
	

	@Override
	public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		// Stores the code by label, not by position, so the same code is saved whichever list is
		// installed. A label not in the switch commits an edit that changes nothing.
		String item = (String) parent.getItemAtPosition(pos);
		SharedPreferences sp = getSharedPreferences("com.quarinix.fluid2d.wallpaper", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		switch(item) {
			case "refraction visualization": edit.putInt("visualization", 5); break;
			case "standard visualization": edit.putInt("visualization", 4); break;
			case "temperature visualization": edit.putInt("visualization", 0); break;
			case "velocity visualization": edit.putInt("visualization", 1); break;
			case "vorticity visualization": edit.putInt("visualization", 2); break;
			case "pressure visualization": edit.putInt("visualization", 3); break;
		}
		edit.commit();
	}
	
	@Override
	public void onNothingSelected(AdapterView parent) {
	}
	
	/**
	 * Maps each bar's progress from 0 to 100 to its stored value. It also runs for changes made in
	 * code, because fromUser is ignored. Most bars store progress/100. Gravity stores ten times
	 * that, so progress 10 gives 1.0; speed stores twice that, so progress 50 gives 1.0.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		SharedPreferences sp = getSharedPreferences("com.quarinix.fluid2d.wallpaper", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		
		switch(seekBar.getId()) {
			case R.id.seekbar_paintthickness:
				edit.putFloat("paintthickness", seekBar.getProgress()/100f);
				break;
			case R.id.seekbar_randommovement:
				edit.putFloat("randommovement", seekBar.getProgress()/100f);
				break;
			case R.id.seekbar_gravity:
				edit.putFloat("gravity", 10f*seekBar.getProgress()/100f);
				break;
			case R.id.seekbar_fade_data:
				edit.putFloat("fade", seekBar.getProgress()/100f);
				break;
			case R.id.seekbar_fade_velocity:
				edit.putFloat("velocityfade", seekBar.getProgress()/100f);
				break;
			case R.id.seekbar_simulationspeed:
				edit.putFloat("simulationspeed", 2.0f*seekBar.getProgress()/100f);
				break;
			case R.id.seekbar_resolution:
				edit.putFloat("resolution", seekBar.getProgress()/100f);
				// Reads the flag from the file, so a choice made with the check box takes effect
				// here. The fallback is LiveWallpaper's default.
				boolean map_resolution2speed = sp.getBoolean("map_resolution2speed", LiveWallpaper.getSettings().getBoolean("map_resolution2speed", false)) ;
				if(map_resolution2speed) {
					// Same mapping as onCheckedChanged. This editor commits after the speed bar's
					// nested listener, so the exact computed speed replaces the rounded one.
					float maxResolution = Math.max(0.33f, seekBar.getProgress()/100f);
					float simulationSpeedF = (0.33f - 0.275f) / (maxResolution - 0.275f);
					edit.putFloat("simulationspeed", simulationSpeedF);
					((SeekBar)findViewById(R.id.seekbar_simulationspeed)).setProgress(Math.round(simulationSpeedF*.5f*100));
				}
				break;
		}
		// One commit covers every case, including the derived speed that overrides the rounded one
		// in the resolution case.
		edit.commit();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
