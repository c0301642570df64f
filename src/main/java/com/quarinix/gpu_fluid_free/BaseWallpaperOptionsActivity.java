/*
 * Lets the wallpaper options screen add its page to the root layout and pick a background picture
 * through the system content picker. The picked image is decoded and stored as a PNG in the app's
 * files directory. The subclass refreshes its page only when that store succeeds.
 */
package com.quarinix.gpu_fluid_free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import app.gl.GlLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the wallpaper's options screen: builds the options page in rootLayout and picks the
 * wallpaper's background image, kept as files/imageforwallpaper.png.
 */
public abstract class BaseWallpaperOptionsActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code that ties the picker's result back to showBackgroundChooser; results for any
	 * other request are ignored.
	 */
	private static final int PICK_IMAGE = 1;

	protected RelativeLayout rootLayout;
	protected View promoLayout;

	protected void showFullVersionPromo() {
		// Inflated against rootLayout for its layout parameters but not attached, so the addView
		// below attaches it exactly once.
		promoLayout = LayoutInflater.from(this).inflate(R.layout.wallpaper_options, rootLayout, false);
		rootLayout.addView(promoLayout);
	}

	/**
	 * LiveWallpaperOptionsActivity fills the controls.
	 */
	protected void loadAdvertisement() {
	}

	/**
	 * update the screen to the presence of the background image
	 */
	protected abstract void refreshWallpaper();

	/**
	 * LiveWallpaperOptionsActivity handles every control.
	 */
	@Override
	public void onClick(View v) {
	}

	protected void showBackgroundChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request or an empty result leaves the stored image as it was.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try (InputStream in = getContentResolver().openInputStream(data.getData())) {
			Bitmap image = BitmapFactory.decodeStream(in);
			// decodeStream returns null for data it cannot read; throwing sends that case down the
			// same logging path as a failed stream.
			if (image == null) {
				throw new IOException("not an image");
			}
			try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "imageforwallpaper.png"))) {
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (Exception e) {
			GlLog.logError("Error: could not store the background image - " + e.getMessage());
			return;
		}
		// Reached only after the file was written, so the subclass sees the new image.
		refreshWallpaper();
		loadAdvertisement();
	}
}
