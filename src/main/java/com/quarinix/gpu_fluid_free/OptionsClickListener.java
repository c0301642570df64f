package com.quarinix.gpu_fluid_free;

import android.content.DialogInterface;

/**
 * The Yes button of its dialog: it stores the wallpaper's default settings.
 */
class OptionsClickListener implements DialogInterface.OnClickListener {

	private final LiveWallpaperOptionsActivity activity;

	OptionsClickListener(LiveWallpaperOptionsActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.saveDefaultSettings();
	}
}
