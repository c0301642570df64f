package com.quarinix.gpu_fluid_free;

import android.content.DialogInterface;

import java.io.File;

/**
 * The Yes button of its dialog: it deletes the wallpaper's background image and refreshes the options screen.
 */
class DeleteImageListener implements DialogInterface.OnClickListener {

	private final LiveWallpaperOptionsActivity activity;

	DeleteImageListener(LiveWallpaperOptionsActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new File(activity.getFilesDir(), "imageforwallpaper.png").delete();
		activity.refreshWallpaper();
		activity.loadAdvertisement();
	}
}
