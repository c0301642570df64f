package com.quarinix.gpu_fluid_free;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.gl.GlLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Base of MainActivity: the options page, the help overlays and the gallery strip of the pictures
 * stored under external storage fluid_paint/.
 */
public abstract class MainActivity2 extends Activity implements View.OnClickListener,
		UpdateListener, RefreshListener {

	protected RelativeLayout optionsContainer;
	protected View optionsView;
	protected PhotoReceiver photoReceiver;
	protected HorizontalScrollView galleryScroll;
	protected LinkedList<ImageView> thumbnails;
	private Button storeButton;

	/**
	 * inflate the options page over the rendering surface
	 */
	public void showOptions() {
		optionsView = LayoutInflater.from(this).inflate(R.layout.options, optionsContainer, false);
		optionsContainer.addView(optionsView);
	}

	/**
	 * The options page is about to show: the next frame stores the walls, then onRefresh fills the
	 * page again.
	 */
	protected void enableAds() {
		if (optionsView.getVisibility() != View.VISIBLE) {
			photoReceiver.refreshListener = this;
		}
	}

	/**
	 * MainActivity hides the options page.
	 */
	protected void disableAds() {
	}

	/**
	 * the store picture button and the gallery's thumbnails
	 */
	@Override
	public void onClick(View v) {
		if (v == storeButton) {
			photoReceiver.updateListener = this;
		} else if (thumbnails.contains(v)) {
			File photo = new File(getFilesDir(), "photo.png");
			try {
				Files.copy(((File) v.getTag()).toPath(), photo.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				GlLog.logError("Error: could not copy picture - " + e.getMessage());
			}
			photoReceiver.pendingBitmap = BitmapFactory.decodeFile(photo.getPath());
			photoReceiver.requestUpdate();
			hideGallery();
		}
	}

	public void hideGallery() {
		galleryScroll.setVisibility(View.GONE);
	}

	public void hideHelp() {
		findViewById(R.id.fluid_help).setVisibility(View.GONE);
		findViewById(R.id.menu_help).setVisibility(View.GONE);
	}

	/**
	 * fill the gallery with the store picture button and a thumbnail of each stored picture
	 */
	@Override
	public void onUpdate() {
		LinearLayout strip = new LinearLayout(this);
		storeButton = new Button(this);
		storeButton.setText("store picture");
		storeButton.setOnClickListener(this);
		strip.addView(storeButton);
		thumbnails.clear();
		File[] files = new File(Environment.getExternalStorageDirectory(), "fluid_paint")
				.listFiles((dir, name) -> name.endsWith(".png"));
		if (files != null) {
			Arrays.sort(files);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 8;
			for (File file : files) {
				Bitmap thumbnail = BitmapFactory.decodeFile(file.getPath(), options);
				if (thumbnail == null) {
					continue;
				}
				ImageView image = new ImageView(this);
				image.setImageBitmap(thumbnail);
				image.setTag(file);
				image.setOnClickListener(this);
				thumbnails.add(image);
				strip.addView(image);
			}
		}
		galleryScroll.removeAllViews();
		galleryScroll.addView(strip);
		galleryScroll.setVisibility(View.VISIBLE);
	}
}
