/*
 * Robolectric tests of MainActivity's picture gallery and of how pictures and painted walls are
 * written to files and read back at the next start. frame runs the PhotoReceiver's surface
 * callbacks and first frame on a separate thread, the way GL would, then drains the main looper so
 * the work the renderer posted to the UI thread runs before the asserts. External storage is
 * marked as mounted before each test, and the one no-storage test removes it afterwards.
 */
package com.quarinix.gpu_fluid_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make Bitmap compress and decode real PNG data, so pixel colours survive the
 * round trip through files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles20.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	/**
	 * The gallery folder in external storage. storePicture writes here, and a newly stored picture
	 * is expected here as the next free photoN.png.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "fluid_paint");

	@Before
	public void setUp() {
		RecordingGles20.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * the GL thread's first frame, then the UI thread runs what it posted
	 */
	private static void frame(PhotoReceiver r) throws Exception {
		// The callbacks run off the main thread, so the UI work they trigger must be posted. join
		// waits for the GL work, and idle then runs what was posted.
		Thread gl = new Thread(() -> {
			r.onSurfaceCreated(null, null);
			r.onSurfaceChanged(null, 8, 6);
			r.onDrawFrame(null);
		});
		gl.start();
		gl.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LinearLayout strip(MainActivity a) {
		// The thumbnail strip is the scroll view's only child. Its child 0 stores the current
		// picture, as the store tests use it; the thumbnails follow.
		return (LinearLayout) a.galleryScroll.getChildAt(0);
	}

	private void storePicture(String name, int color) throws Exception {
		folder.mkdirs();
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void loadImageListsPicturesAndRestartsTheFluidWithOne() throws Exception {
		storePicture("photo0.png", 0xFFFF0000);
		storePicture("photo1.png", 0xFF00FF00);
		MainActivity a = MainActivityTest.start();
		MainActivityTest.select(a, R.id.load_image);
		assertEquals(View.VISIBLE, a.galleryScroll.getVisibility());
		// Two stored pictures give two thumbnails plus the store entry, three children in all.
		assertEquals(3, strip(a).getChildCount());
		assertEquals(2, a.thumbnails.size());

		// Choosing a thumbnail copies that PNG byte for byte into the app's photo.png, decodes it
		// as the pending bitmap, asks for a fluid update and hides the gallery.
		a.thumbnails.get(1).performClick();
		File photo = new File(a.getFilesDir(), "photo.png");
		assertArrayEquals(Files.readAllBytes(new File(folder, "photo1.png").toPath()), Files.readAllBytes(photo.toPath()));
		assertEquals(0xFF00FF00, a.photoReceiver.pendingBitmap.getPixel(1, 1));
		assertTrue(a.photoReceiver.updateRequested);
		assertEquals(View.GONE, a.galleryScroll.getVisibility());

		// A later start's first frame takes the pending bitmap, so none is left behind.
		MainActivity b = MainActivityTest.start();
		frame(b.photoReceiver);
		assertNull(b.photoReceiver.pendingBitmap);
	}

	private void waitForToast() throws Exception {
		// Polls for up to about five seconds, 250 times 20 ms, because the picture is written off
		// the UI thread and the toast arrives later.
		for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the gallery is refilled after the toast
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storePictureWritesAPhotoAndShowsItInTheGallery() throws Exception {
		storePicture("photo0.png", 0xFF0000FF);
		MainActivity a = MainActivityTest.start();
		MainActivityTest.select(a, R.id.load_image);
		// photo0.png already exists, so the stored picture becomes photo1.png. The gallery is then
		// refilled to two thumbnails, and the update listener is cleared after its single use.
		strip(a).getChildAt(0).performClick();
		frame(a.photoReceiver);
		waitForToast();
		File stored = new File(folder, "photo1.png");
		assertEquals("Stored screenshot in " + stored, ShadowToast.getTextOfLatestToast());
		assertTrue(stored.length() > 0);
		assertEquals(2, a.thumbnails.size());
		assertNull(a.photoReceiver.updateListener);
	}

	@Test
	public void storePictureWithoutStorageSaysSo() throws Exception {
		MainActivity a = MainActivityTest.start();
		MainActivityTest.select(a, R.id.load_image);
		// Storage is removed only after the gallery has opened, so the failure shows up at the
		// moment of storing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		strip(a).getChildAt(0).performClick();
		frame(a.photoReceiver);
		waitForToast();
		assertEquals("Error: no external device", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingOptionsStoresTheWallsForTheNextStart() throws Exception {
		MainActivity a = MainActivityTest.start();
		// Opening the options registers the activity to be told when the walls are written. The
		// first frame writes them and drops the listener again.
		MainActivityTest.select(a, R.id.show_options);
		assertSame(a, a.photoReceiver.refreshListener);
		frame(a.photoReceiver);
		assertNull(a.photoReceiver.refreshListener);
		assertEquals(View.VISIBLE, a.optionsView.getVisibility());
		// The file holds 4 bytes more than the 8x6 surface's pixels at four bytes each.
		assertEquals(4 + 8 * 6 * 4, new File(a.getFilesDir(), "wallforapp.bin").length());

		MainActivity b = MainActivityTest.start();
		// RecordingGles20 reads pixel i back as i+1, so the second pixel is 2, and the next start
		// uploads those stored walls.
		frame(b.photoReceiver);
		// the second pixel was read back as the int 2: its low byte comes first
		assertEquals(8 * 6 * 4, RecordingGles20.uploaded.length);
		assertEquals(2, RecordingGles20.uploaded[4]);
		assertEquals(0, RecordingGles20.uploaded[5]);
	}
}
