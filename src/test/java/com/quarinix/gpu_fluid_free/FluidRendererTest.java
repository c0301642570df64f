/*
 * Robolectric tests of FluidRenderer, with every GL call going through RecordingGles20 so that
 * shader sources, draw counts and texture uploads can be asserted. setUp clears that static
 * record, then builds a renderer whose clock is the test's own `time` field and configures it
 * through FluidSurfaceView.configure. That lets tests age particle events on purpose. Most tests
 * either call the pure helpers directly, or start a surface with startSurface and then drive
 * frames with onDrawFrame, reading the renderer's package-visible state afterwards.
 */
package com.quarinix.gpu_fluid_free;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.gl.Mesh;
import app.gl.ShaderProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shadow routes glShaderSource, glDrawArrays, glReadPixels and glTexSubImage2D into
 * RecordingGles20's static fields, so a test can read what the renderer sent to GL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles20.class)
public class FluidRendererTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The clock the renderer sees, in seconds. It starts at 1 and tests move it forward between
	 * calls to space out particle events.
	 */
	private float time = 1f;
	private FluidRenderer renderer;

	@Before
	public void setUp() {
		// RecordingGles20 keeps its lists in static fields, so records from an earlier test would
		// otherwise leak into this one's counts.
		RecordingGles20.clear();
		// The anonymous subclass replaces getElapsedTime with the `time` field, which makes event
		// ages exact instead of depending on the wall clock.
		renderer = new FluidRenderer(null, context) {
			@Override
			public float getElapsedTime() {
				return time;
			}
		};
		// Gives the renderer the values read from preferences named "none" together with
		// LiveWallpaper's settings before each test, so the palette and gravity defaults are in
		// place.
		FluidSurfaceView.configure(renderer, context.getSharedPreferences("none", 0), LiveWallpaper.getSettings());
	}

	/**
	 * Calls the two surface callbacks in the order GL uses. The surface-size step is where pending
	 * wall bytes and a pending bitmap are taken up.
	 */
	private void startSurface(int w, int h) {
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, w, h);
	}

	@Test
	public void rampSpacesAndBlendsTheFirstColours() {
		// Four colours are given, but the count 3 limits the ramp to black, red and white. Those
		// three sit at index 0, near the middle and at 255.
		int[] colors = { Color.BLACK, Color.RED, Color.WHITE, Color.BLUE };
		int[] ramp = FluidRenderer.buildRamp(colors, 3);
		assertEquals(256, ramp.length);
		assertEquals(Color.BLACK, ramp[0]);
		assertEquals(Color.WHITE, ramp[255]);
		// Index 64 is halfway from black to red, so its red channel is 128. Index 192 is halfway
		// from red to white, which gives 129 in green and blue; the asserted values pin down that
		// rounding.
		assertEquals(Color.rgb(128, 0, 0), ramp[64]);
		assertEquals(Color.rgb(255, 129, 129), ramp[192]);
		// A count of 1 fills all 256 entries with the first colour, and the next line shows that a
		// negative count gives the same ramp.
		for (int c : FluidRenderer.buildRamp(colors, 1)) {
			assertEquals(Color.BLACK, c);
		}
		assertArrayEquals(FluidRenderer.buildRamp(colors, 1), FluidRenderer.buildRamp(colors, -1));
		// A count above the four colours still ends the ramp on the last one, blue.
		assertEquals(Color.BLUE, FluidRenderer.buildRamp(colors, 20)[255]);
	}

	@Test
	public void particleVelocityComesFromItsRecentEvents() {
		// Particle 3 moves (10, -5) between t=1 and t=1.1. At t=1.2 computeVelocity reports (80,
		// -40), which keeps the 2:-1 ratio of that move.
		renderer.queueParticle(3, 0, 0);
		time = 1.1f;
		renderer.queueParticle(3, 10, -5);
		time = 1.2f;
		float[] v = renderer.particles.get(3).computeVelocity();
		assertEquals(80f, v[0], 0.01f);
		assertEquals(-40f, v[1], 0.01f);
		// By t=2 both events have aged out. The velocity drops to zero and the event list is
		// emptied as a side effect of the call.
		time = 2f;
		assertArrayEquals(new float[] { 0, 0 }, renderer.particles.get(3).computeVelocity(), 0f);
		assertTrue(renderer.particles.get(3).events.isEmpty());
	}

	@Test
	public void particleOrderPicksThePaletteColour() {
		// The second call for id 0 only moves the existing particle. After the remove, id 0 is
		// created again and gets order 2 rather than its old 0, so order counts created particles.
		renderer.queueParticle(0, 1, 1);
		renderer.queueParticle(1, 1, 1);
		renderer.queueParticle(0, 2, 2);
		renderer.queueRemove(0);
		renderer.queueParticle(0, 1, 1);
		assertEquals(1, renderer.particles.get(1).order);
		assertEquals(2, renderer.particles.get(0).order);
		// With the configured palette, order 1 picks blue and order 2 picks red. Once the palette
		// size is 0, the order-1 particle falls back to red as well.
		assertEquals(Color.BLUE, renderer.particleColor(renderer.particles.get(1)));
		assertEquals(Color.RED, renderer.particleColor(renderer.particles.get(0)));
		renderer.setPaletteSize(0);
		assertEquals(Color.RED, renderer.particleColor(renderer.particles.get(1)));
	}

	@Test
	public void gravityFollowsTheAngleOrTheSensor() {
		renderer.setGravityFactor(2f);
		// While unlocked, the vector comes from the angle times the factor. Angle 0 points down
		// (0, -2), angle 90 points to +x (2, 0), and an acceleration set meanwhile is ignored.
		renderer.setGravityLocked(false);
		renderer.setGravityAngle(0);
		assertArrayEquals(new float[] { 0, -2 }, renderer.gravityVector(), 1e-5f);
		renderer.setGravityAngle(90);
		assertArrayEquals(new float[] { 2, 0 }, renderer.gravityVector(), 1e-5f);
		renderer.setAcceleration(new float[] { 0.3f, 0.4f, 0f });
		assertArrayEquals(new float[] { 2, 0 }, renderer.gravityVector(), 1e-5f);
		// While locked, the sensor's x and y are negated and scaled by the factor: (0.3, 0.4)
		// times -2 gives (-0.6, -0.8). A null acceleration brings back the angle's vector.
		renderer.setGravityLocked(true);
		assertArrayEquals(new float[] { -0.6f, -0.8f }, renderer.gravityVector(), 1e-5f);
		renderer.setAcceleration(null);
		assertArrayEquals(new float[] { 2, 0 }, renderer.gravityVector(), 1e-5f);
	}

	@Test
	public void requestsAndPendingDataAreTakenOnce() {
		// These wall bytes fit a 4x4 surface, not the 8x6 one started next. The asserts show they
		// are dropped without any upload.
		renderer.wallBytes = new byte[4 * 4 * 4];
		renderer.pendingBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		startSurface(8, 6);
		assertNull(renderer.wallBytes);
		assertNull(RecordingGles20.uploaded);
		assertNull(renderer.pendingBitmap);

		// Bytes sized exactly 8*6*4 are uploaded on the next size callback and then released, so
		// the same bytes are never uploaded twice.
		renderer.wallBytes = new byte[8 * 6 * 4];
		renderer.wallBytes[5] = 7;
		renderer.onSurfaceChanged(null, 8, 6);
		assertEquals(7, RecordingGles20.uploaded[5]);
		assertNull(renderer.wallBytes);

		// Both requests and the bitmap are all taken by a single frame and cleared there.
		renderer.requestUpdate();
		renderer.requestReset();
		renderer.pendingBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		renderer.onDrawFrame(null);
		assertFalse(renderer.updateRequested);
		assertFalse(renderer.resetRequested);
		assertNull(renderer.pendingBitmap);
	}

	@Test
	public void wallStrokesEverySegmentSinceTheLastFrame() {
		startSurface(240, 100);
		// Display state 1 is wall painting, matching the paint_wall menu item in MainActivityTest.
		// The first frame with one event draws only a dot, and its draw count is the baseline.
		renderer.setDisplayState(1);
		renderer.queueParticle(0, 20, 50);
		RecordingGles20.drawCounts.clear();
		renderer.onDrawFrame(null);
		int dot = RecordingGles20.drawCounts.size();
		// Adds events at x = 70, 120, 170 and 220 on the same row, all before the next frame.
		for (int x = 70; x <= 220; x += 50) {
			renderer.queueParticle(0, x, 50);
		}
		RecordingGles20.drawCounts.clear();
		renderer.onDrawFrame(null);
		// 20 to 70, 120, 170 and 220: three strokes more than the dot, three draws each
		assertEquals(dot + 3 * 3, RecordingGles20.drawCounts.size());
		// Only the newest event survives the frame, so the next stroke starts at x=220.
		assertEquals(1, renderer.particles.get(0).events.size());
	}

	@Test
	public void pausedOrMenuVisibleStopsTheSimulation() {
		startSurface(8, 6);
		RecordingGles20.drawCounts.clear();
		// While paused, a frame makes exactly one draw, the display of the current state.
		renderer.setPaused(true);
		renderer.onDrawFrame(null);
		assertEquals(1, RecordingGles20.drawCounts.size());
		renderer.setPaused(false);
		// A visible menu also stops the simulation, so this frame adds one more draw and the total
		// reaches 2.
		renderer.setMenuVisible(true);
		renderer.onDrawFrame(null);
		assertEquals(2, RecordingGles20.drawCounts.size());
		renderer.setMenuVisible(false);
		renderer.onDrawFrame(null);
		// With neither pause nor menu, a single frame runs the full simulation and makes well over
		// 20 draws.
		assertTrue(RecordingGles20.drawCounts.size() > 20);
	}

	@Test
	public void shadersAndQuadLoadFromRawResources() {
		startSurface(8, 6);
		// three programs, each of the shared vertex shader and its own fragment shader
		assertEquals(6, RecordingGles20.sources.size());
		for (int i = 0; i < 6; i += 2) {
			assertTrue(RecordingGles20.sources.get(i).contains("gl_Position"));
			assertTrue(RecordingGles20.sources.get(i + 1).contains("gl_FragColor"));
		}
		// The recorded count 6 is positive, so the quad is drawn as GL_TRIANGLES, which is two
		// triangles.
		assertTrue(renderer.copyShader.isLinked());
		RecordingGles20.drawCounts.clear();
		renderer.quadRenderer.draw(renderer.copyShader);
		assertEquals(Integer.valueOf(6), RecordingGles20.drawCounts.get(0));
	}

	@Test
	public void shaderSourceNeedsALeadingTag() {
		// Without a leading "(vertex)" tag, link passes nothing to glShaderSource.
		ShaderProgram p = new ShaderProgram(context);
		p.parseSource("void main() {}");
		p.link();
		assertTrue(RecordingGles20.sources.isEmpty());
		// Each tag starts a new section, and the sections reach GL in source order as A, B and C.
		// The program counts as linked once it has them.
		p.parseSource("(vertex)A(fragment)B(fragment)C");
		p.link();
		assertEquals(java.util.Arrays.asList("A", "B", "C"), RecordingGles20.sources);
		assertTrue(p.isLinked());
	}

	@Test
	public void meshPadsAttributesToWholePolygons() {
		Mesh mesh = new Mesh(context);
		// Six positions of three floats each, against seven colours. The first draw is 9, which is
		// the seven colour vertices rounded up to whole triangles.
		mesh.addAttribute("position", new float[18], 3);
		mesh.addAttribute("color", new float[21], 3);
		mesh.build();
		ShaderProgram p = new ShaderProgram(context);
		p.parseSource("(vertex)A(fragment)B");
		p.link();
		mesh.draw(p);
		// With two vertices per polygon the draw no longer uses GL_TRIANGLES, so RecordingGles20
		// records its count of 4 as negative.
		mesh.setVerticesPerPolygon(2);
		mesh.addAttribute("position", new float[3], 1);
		mesh.build();
		mesh.draw(p);
		assertEquals(java.util.Arrays.asList(9, -4), RecordingGles20.drawCounts);
	}
}
