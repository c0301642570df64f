/*
 * Keeps one shared Settings object of default wallpaper values and gives each new wallpaper engine
 * a reference to this service. getSettings builds the defaults on its first call and returns that
 * same object afterwards, so a change made through it is seen by every later caller. Float,
 * boolean and int keys are filled first. Then five colour lists of ten entries each are stored,
 * each under a key prefix followed by an index from 0 to 9.
 */
package com.quarinix.gpu_fluid_free;

import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

public class LiveWallpaper extends WallpaperService {
	
	/**
	 * Null until the first getSettings call. Because it is static, every caller in the process
	 * shares it.
	 */
	private static Settings settings = null;
	
	public static Settings getSettings() {
		if(settings == null)
			initDefaultSettings();
		return settings;
	}
	
	/**
	 * Writes every default key. The options screen's -1, 0 and false fallbacks are only reached
	 * for keys not written here.
	 */
	private static void initDefaultSettings() {
		settings = new Settings();
		
		settings.putFloat("gravity", 1.0f);
		settings.putFloat("acceleration", 0f);
		settings.putFloat("randommovement", .5f);
		settings.putFloat("paintthickness", .45f);
		settings.putFloat("wallpaintthickness", .1f);
		settings.putFloat("fade", .7f);
		settings.putFloat("velocityfade", .33f);
		settings.putFloat("simulationspeed", 1f);
		settings.putFloat("resolution", .33f);
		
		settings.putBoolean("gravitysensor", true);
		settings.putBoolean("map_resolution2speed", true);
		
		settings.putInt("rotgravity", 0);
		settings.putInt("visualization", 0);
		settings.putInt("startonreset", 0);
		settings.putInt("wallcolor", Color.WHITE);
		
		settings.putInt("paintcolornum", 2);
		settings.putInt("temperaturetransfercolornum", 5);
		settings.putInt("velocitytransfercolornum", 5);
		settings.putInt("vorticitytransfercolornum", 9);
		settings.putInt("pressuretransfercolornum", 5);
		
		// Each list has ten entries, so the keys run from index 0 to 9. The options screen copies
		// exactly these ten indexes per prefix.
		int defaultColorList[] = {Color.RED, Color.BLUE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
		for(int i=0;i<defaultColorList.length;++i) {
			settings.putInt("paintcolor" + i, defaultColorList[i]);
		}
		int defaultColorList2[] = {0xFFD9DEFF, 0xFF3C54FF, 0xFF000000, 0xFFFD0006, 0xFFFFD7D8, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
		for(int i=0;i<defaultColorList2.length;++i) {
			settings.putInt("temperaturetransfercolor" + i, defaultColorList2[i]);
		}
		int defaultColorList3[] = {0xFF000000, 0xFF007300, 0xFF00E900, 0xFF76DE76, 0xFFDFF1DF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
		for(int i=0;i<defaultColorList3.length;++i) {
			settings.putInt("velocitytransfercolor" + i, defaultColorList3[i]);
		}
        
		
		int defaultColorList4[] = {0xFF5B88FF, 0xFF3C54FF, 0xFF000000, 0xFF9B0004, 0xFFCA0005, 0xFFFF171D, 0xFFFF777A, 0xFFFFBBBD, 0xFFFFE6E7, 0xFFFFFFFF};
		for(int i=0;i<defaultColorList4.length;++i) {
			settings.putInt("vorticitytransfercolor" + i, defaultColorList4[i]);
		}
		
		int defaultColorList5[] = {0xFF000035, 0xFF5200FF, 0xFFFFFFFF, 0xFFFF0056, 0xFF260000, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
		for(int i=0;i<defaultColorList5.length;++i) {
			settings.putInt("pressuretransfercolor" + i, defaultColorList5[i]);
		}
	}
	
	@Override
	public Engine onCreateEngine() {
		// Builds a new engine on every call and hands it this service.
		return new LiveWallpaperEngine(this);
	}

}
