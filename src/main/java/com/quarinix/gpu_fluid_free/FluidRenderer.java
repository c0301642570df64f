/*
 * Runs a grid fluid simulation on the GPU and draws it together with painted walls and an optional
 * background picture. Touches arrive as particles keyed by pointer id. Each step either splats
 * their velocity and palette colour into the fields or strokes their path into the wall texture.
 * It then advects velocity and dye, solves pressure with repeated passes and subtracts its
 * gradient, every pass drawing a quad into the spare texture of a pair before swapping. Settings
 * are volatile fields picked up by the next frame, and rebuild, wall reset and snapshot requests
 * are flags or fields that frame consumes.
 */
package com.quarinix.gpu_fluid_free;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import app.gl.FloatUniform;
import app.gl.Mesh;
import app.gl.RenderTarget;
import app.gl.ShaderProgram;
import app.gl.TextureUniform;
import app.gl.Uniform;
import app.gl.VectorUniform;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The fluid simulation on OpenGL ES 2.0. Setters and the particle queue are called from the UI
 * thread; everything else runs on the GL thread.
 *
 * The fields live in RGBA 8-bit textures. A signed value s in -1..1 is packed around 0.5 into two
 * channels, a high and a low byte, so that it keeps 16 bits: velocity x in RG and y in BA,
 * pressure / 64 in RG, divergence in RG and curl in BA (res/raw/fluid.glsl). The paint colour is
 * a plain RGB texture. Velocity is counted in screen widths per second divided by SPEED_RANGE.
 */
public class FluidRenderer implements GLSurfaceView.Renderer {

	/**
	 * Stored velocity is divided by this, so a stored 1 means two screen widths per second; a
	 * touch moving 2160 px/s on a 1080 px wide screen stores 1.0.
	 */
	private static final float SPEED_RANGE = 2f;
	/**
	 * Pressure passes per step, each reading the previous pass's output.
	 */
	private static final int JACOBI_ITERATIONS = 20;
	/**
	 * Width in texels of the one-row colour ramp texture.
	 */
	private static final int RAMP_SIZE = 256;

	final Activity activity;
	final Context context;

	/**
	 * The wall textures use units 4 to 7 and follow the screen size, not the simulation scale.
	 */
	TextureUniform wallTexture, wallTextureAlt, wallTextureBack, wallTextureMask;
	RenderTarget wallFrameBuffer;
	TextureUniform renderTexture;
	RenderTarget renderFrameBuffer;
	ShaderProgram copyShader;
	Mesh quadRenderer;

	/**
	 * Set from other threads and taken once by rebuildFields, which clears it; imageMode decides
	 * whether it becomes the background or the starting dye.
	 */
	volatile Bitmap pendingBitmap;
	/**
	 * the background picture of image mode 1, kept to upload it again to new wall textures; without
	 * one, refraction (render mode 5) draws as temperature
	 */
	Bitmap background;
	/**
	 * RGBA wall pixels, uploaded by the next onSurfaceChanged only when their length is width *
	 * height * 4, then dropped in any case.
	 */
	byte[] wallBytes;
	boolean wallsDirty;
	int[] readbackPixels, readbackBuffer;
	Bitmap bitmapCache;
	/**
	 * While non-null, the next frame stores a snapshot of the picture, then tells this listener and
	 * clears the field.
	 */
	volatile UpdateListener updateListener;

	/**
	 * Set by requestUpdate and requestReset; the GL thread clears each one as it handles it at the
	 * start of a frame.
	 */
	volatile boolean updateRequested, resetRequested;

	volatile boolean gravityLocked, paused, menuVisible;
	volatile float gravityAngle, gravityFactor, accelerationFactor, forceScale, thickness,
			segmentThickness, fadeRate, velocityScale, timeScale, scale;
	volatile int renderMode, imageMode, wallColor, paletteSize, displayState;
	volatile float[] acceleration = new float[3];
	final int[] palette = new int[10];
	/**
	 * One row of up to ten colours for each of the four ramp modes; rampCounts holds how many of
	 * each row are used.
	 */
	final int[][] ramps = new int[4][10];
	final int[] rampCounts = new int[4];
	/**
	 * Starts true so the first frame with a ramp mode uploads a ramp.
	 */
	private volatile boolean rampDirty = true;

	/**
	 * Touches by pointer id, guarded by the map's own monitor because the UI thread adds and
	 * removes while the GL thread copies.
	 */
	final HashMap<Integer, Particle> particles = new HashMap<>();
	/**
	 * Gives each new particle a rising order, which picks its palette colour.
	 */
	private int nextOrder = 0;
	private final long startTime = System.nanoTime();
	/**
	 * -1 until the first frame, which then steps with no time.
	 */
	private float lastTime = -1f;
	private final Random random = new Random();

	// the stages of the fluid and the wall programs
	private static final int SPLAT_VELOCITY = 0, SPLAT_DYE = 1, ADVECT_VELOCITY = 2, ADVECT_DYE = 3,
			DERIVATIVES = 4, JACOBI = 5, SUBTRACT_GRADIENT = 6, PICTURE = 7, STROKE = 0, ADD_STROKE = 1;
	private ShaderProgram fluidShader, wallShader;
	/**
	 * Each pair shares a sampler name and unit, so after any swap the current texture binds the
	 * same way in the shaders.
	 */
	private TextureUniform velocity, velocityNext, dye, dyeNext, pressure, pressureNext, derivatives,
			ramp;
	private RenderTarget simTarget;
	/**
	 * 1 until onSurfaceChanged and never below 1, so the divisions by width and height stay
	 * finite.
	 */
	private int width = 1, height = 1;
	/**
	 * -1 matches no render mode, so the next updateRamp uploads.
	 */
	private int shownRamp = -1;

	/**
	 * Shared by every pass; each caller sets their values just before the pass that applies them.
	 */
	private final FloatUniform dt = new FloatUniform("dt"), fade = new FloatUniform("fade"),
			radius = new FloatUniform("radius"), stage = new FloatUniform("stage"),
			mode = new FloatUniform("mode"), erase = new FloatUniform("erase");
	private final VectorUniform size = new VectorUniform("size", 2),
			texel = new VectorUniform("texel", 2), point = new VectorUniform("point", 2),
			point2 = new VectorUniform("point2", 2), color = new VectorUniform("color", 4),
			gravity = new VectorUniform("gravity", 2), push = new VectorUniform("push", 2),
			wallColorUniform = new VectorUniform("wallColor", 4);

	public FluidRenderer(Activity act, Context con) {
		activity = act;
		context = con;
	}

	public void setGravityLocked(boolean locked) { gravityLocked = locked; }
	public void setGravityAngle(float angle) { gravityAngle = angle; }
	public void setGravityFactor(float factor) { gravityFactor = factor; }
	public float getGravityFactor() { return gravityFactor; }
	public void setAccelerationFactor(float factor) { accelerationFactor = factor; }
	public void setAcceleration(float[] values) { acceleration = values; }
	public void setForceScale(float s) { forceScale = s; }
	public float getForceScale() { return forceScale; }
	public void setThickness(float t) { thickness = t; }
	public float getThickness() { return thickness; }
	public void setSegmentThickness(float t) { segmentThickness = t; }
	public float getSegmentThickness() { return segmentThickness; }
	public void setFadeRate(float rate) { fadeRate = rate; }
	public float getFadeRate() { return fadeRate; }
	public void setVelocityScale(float s) { velocityScale = s; }
	public float getVelocityScale() { return velocityScale; }
	public void setTimeScale(float s) { timeScale = s; }
	public float getTimeScale() { return timeScale; }
	public void setScale(float s) { scale = s; }
	public float getScale() { return scale; }
	public void setRenderMode(int m) { renderMode = m; }
	public int getRenderMode() { return renderMode; }
	public void setImageMode(int m) { imageMode = m; }
	public void setWallColor(int c) { wallColor = c; }
	public void setPaletteSize(int count) { paletteSize = count; }
	public void setPaletteColor(int i, int c) { palette[i] = c; }
	public void setPaused(boolean p) { paused = p; }
	public void setMenuVisible(boolean visible) { menuVisible = visible; }
	public void setDisplayState(int state) { displayState = state; }
	public void requestUpdate() { updateRequested = true; }
	public void requestReset() { resetRequested = true; }

	// the colour ramps of render modes 0 to 3: the count of colours used, and the colours
	public void setTemperatureColorCount(int count) { setRampCount(0, count); }
	public void setTemperatureColor(int i, int c) { setRampColor(0, i, c); }
	public void setVelocityColorCount(int count) { setRampCount(1, count); }
	public void setVelocityColor(int i, int c) { setRampColor(1, i, c); }
	public void setVorticityColorCount(int count) { setRampCount(2, count); }
	public void setVorticityColor(int i, int c) { setRampColor(2, i, c); }
	public void setPressureColorCount(int count) { setRampCount(3, count); }
	public void setPressureColor(int i, int c) { setRampColor(3, i, c); }

	private void setRampCount(int ramp, int count) {
		rampCounts[ramp] = count;
		// The GL thread rebuilds the ramp texture on its next frame.
		rampDirty = true;
	}

	private void setRampColor(int ramp, int i, int c) {
		ramps[ramp][i] = c;
		rampDirty = true;
	}

	/**
	 * seconds since the renderer was made
	 */
	public float getElapsedTime() {
		// Taken from the monotonic clock, so changes to the wall clock do not disturb frame times.
		return (System.nanoTime() - startTime) / 1e9f;
	}

	public void queueParticle(int pointer, float x, float y) {
		synchronized (particles) {
			Particle p = particles.get(pointer);
			// A pointer's first event creates its particle with the next order number; later
			// events only append.
			if (p == null) {
				p = new Particle(this);
				p.order = nextOrder++;
				particles.put(pointer, p);
			}
			ParticleEvent e = new ParticleEvent(p);
			e.x = x;
			e.y = y;
			e.time = getElapsedTime();
			// Events collect until a wall step takes them, while x and y always hold the newest
			// point for paint splats.
			p.events.add(e);
			p.x = x;
			p.y = y;
		}
	}

	public void queueRemove(int pointer) {
		synchronized (particles) {
			// The particle goes with its queued events; a pointer id seen again later gets a new
			// order and so possibly a new colour.
			particles.remove(pointer);
		}
	}

	/**
	 * the palette colour of a particle: its order picks one of the first paletteSize colours
	 */
	int particleColor(Particle p) {
		// The divisor is clamped to 1..10, so a paletteSize of 0 still gives palette[0]; order 12
		// with paletteSize 5 gives palette[2].
		return palette[p.order % Math.max(1, Math.min(10, paletteSize))];
	}

	/**
	 * RAMP_SIZE colours running through the first count colours, evenly spaced and blended between
	 * neighbours
	 */
	static int[] buildRamp(int[] colors, int count) {
		// Clamped so at least one colour is used and no index passes the array's end; with count 1
		// every entry is colors[0].
		count = Math.max(1, Math.min(colors.length, count));
		int[] out = new int[RAMP_SIZE];
		for (int i = 0; i < RAMP_SIZE; i++) {
			// Position along the colour list from 0 to count - 1; with count 3, i = 128 gives pos
			// 256/255, so a = 1, b = 2 and f is about 0.004.
			float pos = i * (count - 1) / (float) (RAMP_SIZE - 1);
			int a = (int) pos;
			// At the last entry pos is exactly count - 1, so b is clamped, f is 0 and the last
			// colour comes out unblended.
			int b = Math.min(a + 1, count - 1);
			float f = pos - a;
			int ca = colors[a], cb = colors[b];
			out[i] = Color.argb(Math.round(Color.alpha(ca) + f * (Color.alpha(cb) - Color.alpha(ca))),
					Math.round(Color.red(ca) + f * (Color.red(cb) - Color.red(ca))),
					Math.round(Color.green(ca) + f * (Color.green(cb) - Color.green(ca))),
					Math.round(Color.blue(ca) + f * (Color.blue(cb) - Color.blue(ca))));
		}
		return out;
	}

	/**
	 * The pull of gravity on warm paint: the direction of the gravity angle (degrees, 0 down the
	 * screen, 90 east) or, while locked to the sensor, against the latest acceleration, times the
	 * gravity factor. Screen axes: x right, y up.
	 */
	float[] gravityVector() {
		float[] a = acceleration;
		float gx, gy;
		// The sensor path needs two components; a short or missing array falls back to the angle.
		if (gravityLocked && a != null && a.length >= 2) {
			gx = -a[0];
			gy = -a[1];
		} else {
			// Angle 0 gives (0, -1), straight down the screen; angle 90 gives (1, about 0), to the
			// right.
			double angle = Math.toRadians(gravityAngle);
			gx = (float) Math.sin(angle);
			gy = (float) -Math.cos(angle);
		}
		return new float[] { gx * gravityFactor, gy * gravityFactor };
	}

	private ShaderProgram program(int fragmentId) {
		ShaderProgram p = new ShaderProgram(context);
		p.loadFromResource(R.raw.quad_vertex);
		p.loadFromResource(fragmentId);
		p.link();
		return p;
	}

	private static TextureUniform sized(TextureUniform t, int w, int h) {
		t.setWidth(w);
		t.setHeight(h);
		t.loadTexture();
		return t;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Every GL object is made here because this runs on the GL thread with a fresh context,
		// where objects of an earlier context no longer exist.
		wallTexture = new TextureUniform(context, "walls", 4);
		wallTextureAlt = new TextureUniform(context, "previous", 5);
		wallTextureMask = new TextureUniform(context, "stroke", 6);
		wallTextureBack = new TextureUniform(context, "background", 7);
		wallFrameBuffer = new RenderTarget();
		velocity = new TextureUniform(context, "velocity", 0);
		velocityNext = new TextureUniform(context, "velocity", 0);
		dye = new TextureUniform(context, "dye", 1);
		dyeNext = new TextureUniform(context, "dye", 1);
		pressure = new TextureUniform(context, "pressure", 2);
		pressureNext = new TextureUniform(context, "pressure", 2);
		derivatives = new TextureUniform(context, "derivatives", 3);
		ramp = new TextureUniform(context, "ramp", 5);
		simTarget = new RenderTarget();

		copyShader = program(R.raw.copy);
		fluidShader = program(R.raw.fluid);
		wallShader = program(R.raw.walls);

		quadRenderer = new Mesh(context);
		quadRenderer.loadMesh(R.raw.quad);
		quadRenderer.build();

		// With no depth test and no blending, each pass writes its shader output over the target
		// unchanged.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_BLEND);
		// The new context has no ramp texture yet, so the next frame must upload one.
		shownRamp = -1;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		width = Math.max(1, w);
		height = Math.max(1, h);
		size.components[0] = width;
		size.components[1] = height;
		// a subclass may have sized the wall textures already
		if (wallTexture.getTextureWidth() != width || wallTexture.getTextureHeight() != height) {
			// The wall frame buffer and textures follow the screen size; a kept background picture
			// is uploaded again rather than left as an empty texture.
			wallFrameBuffer.setWidth(width);
			wallFrameBuffer.setHeight(height);
			wallFrameBuffer.allocate();
			sized(wallTexture, width, height);
			sized(wallTextureAlt, width, height);
			sized(wallTextureMask, width, height);
			if (background == null) {
				sized(wallTextureBack, width, height);
			} else {
				loadBackground(background);
			}
		}
		byte[] bytes = wallBytes;
		// A 1080 x 1920 surface takes exactly 8,294,400 bytes; any other length is skipped.
		if (bytes != null && bytes.length == width * height * 4) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, wallTexture.getTextureId());
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(bytes));
		}
		wallBytes = null;
		// Every size change clears the fluid and sizes it to the new screen.
		rebuildFields();
	}

	/**
	 * (re)creates the cleared simulation fields at the current scale and takes a pending bitmap
	 */
	private void rebuildFields() {
		// Scale 0.25 on 1080 x 1920 gives a 270 x 480 grid and texel (1/270, 1/480); scale 0 still
		// gives 1 x 1.
		int w = Math.max(1, Math.round(scale * width));
		int h = Math.max(1, Math.round(scale * height));
		texel.components[0] = 1f / w;
		texel.components[1] = 1f / h;
		simTarget.setWidth(w);
		simTarget.setHeight(h);
		simTarget.allocate();
		for (TextureUniform t : new TextureUniform[] { velocity, velocityNext, dye, dyeNext,
				pressure, pressureNext, derivatives }) {
			sized(t, w, h);
		}
		// Velocity and pressure hold packed signed values, so they clear to packed zero; dye is
		// colour and clears to black.
		clearToZero(velocity);
		clearToZero(pressure);
		clear(dye, 0f, 0f, 0f, 1f);

		// Read and cleared together, so a bitmap feeds only one rebuild.
		Bitmap bitmap = pendingBitmap;
		pendingBitmap = null;
		if (bitmap == null) {
			return;
		}
		if (imageMode == 1) {
			loadBackground(bitmap);
		} else {
			// A temporary texture on the dye unit is copied into the dye field and then released.
			TextureUniform image = new TextureUniform(context, "image", 1);
			image.setBitmap(bitmap);
			image.loadTexture();
			copy(simTarget, image, dye);
			image.release();
		}
	}

	private void loadBackground(Bitmap bitmap) {
		background = bitmap;
		wallTextureBack.setBitmap(bitmap);
		wallTextureBack.loadTexture();
	}

	private void clear(TextureUniform t, float r, float g, float b, float a) {
		simTarget.attachTextures(copyShader, Collections.singletonList(t));
		GLES20.glClearColor(r, g, b, a);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		simTarget.unbind();
	}

	/**
	 * clears a packed field to zero: high bytes 127, low bytes half way
	 */
	private void clearToZero(TextureUniform t) {
		clear(t, 127f / 255f, .5f, 127f / 255f, .5f);
	}

	/**
	 * draws the quad with a stage of a shader and its inputs into a texture
	 */
	private void pass(RenderTarget target, TextureUniform out, ShaderProgram shader, int s, Uniform... inputs) {
		// The target writes into out while the shader reads its inputs as uniforms, so out must
		// differ from every input; hence the Next textures and the swaps.
		target.attachTextures(shader, Collections.singletonList(out));
		target.viewport();
		stage.value = s;
		draw(shader, inputs);
		target.unbind();
	}

	private void copy(RenderTarget target, TextureUniform from, TextureUniform to) {
		target.attachTextures(copyShader, Collections.singletonList(to));
		target.viewport();
		copyShader.useProgram();
		// The copy shader reads from its sampler named source, whatever name from was created
		// with.
		from.applyNamed(copyShader, "source");
		quadRenderer.draw(copyShader);
		target.unbind();
	}

	private void draw(ShaderProgram shader, Uniform... inputs) {
		shader.useProgram();
		stage.apply(shader);
		for (Uniform u : inputs) {
			u.apply(shader);
		}
		quadRenderer.draw(shader);
	}

	private void swapVelocity() {
		// After a pass writes velocityNext, the swap makes it the current field and frees the old
		// one as the next output.
		TextureUniform t = velocity;
		velocity = velocityNext;
		velocityNext = t;
	}

	private void swapDye() {
		TextureUniform t = dye;
		dye = dyeNext;
		dyeNext = t;
	}

	private void swapPressure() {
		TextureUniform t = pressure;
		pressure = pressureNext;
		pressureNext = t;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		float now = getElapsedTime();
		// The first frame steps zero; later steps are capped at 1/30 s, so a 200 ms stall still
		// advances only about 33 ms.
		float frame = lastTime < 0 ? 0f : Math.min(now - lastTime, 1f / 30f);
		lastTime = now;
		if (updateRequested) {
			updateRequested = false;
			// Runs before the step, so this frame already simulates on the rebuilt fields.
			rebuildFields();
		}
		if (resetRequested) {
			resetRequested = false;
			// Clears only the wall texture, removing every wall.
			wallFrameBuffer.attachTextures(copyShader, Collections.singletonList(wallTexture));
			RenderTarget.clearScreen();
			wallFrameBuffer.unbind();
		}
		// While paused or under the menu the fluid holds still but is still drawn.
		if (!paused && !menuVisible) {
			step(frame * timeScale);
		}
		// Runs before display because display samples the ramp.
		updateRamp();

		// Back to the screen frame buffer at full size, since the simulation passes set their own
		// viewport.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, width, height);
		display();

		UpdateListener listener = updateListener;
		// A listener waits until a render texture exists; the frame is then drawn a second time
		// into it and read into readbackPixels.
		if (listener != null && renderTexture != null) {
			updateListener = null;
			renderFrameBuffer.attachTextures(fluidShader, Collections.singletonList(renderTexture));
			renderFrameBuffer.viewport();
			display();
			GLES20.glReadPixels(0, 0, renderTexture.getTextureWidth(), renderTexture.getTextureHeight(),
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(readbackPixels));
			renderFrameBuffer.unbind();
			// The ReadbackThread work runs off the GL thread, and only afterwards is a
			// SnapshotRunnable with the listener posted to the UI thread.
			new ReadbackThread(this) {
				@Override
				public void run() {
					super.run();
					activity.runOnUiThread(new SnapshotRunnable(FluidRenderer.this, listener));
				}
			}.start();
		}
	}

	private void display() {
		int m = renderMode;
		// Mode 5 needs a background; without one it falls back to mode 0.
		mode.value = (m == 5 && background == null) ? 0 : m;
		wallColorUniform.components[0] = Color.red(wallColor) / 255f;
		wallColorUniform.components[1] = Color.green(wallColor) / 255f;
		wallColorUniform.components[2] = Color.blue(wallColor) / 255f;
		// Walls are drawn opaque whatever the alpha of wallColor.
		wallColorUniform.components[3] = 1f;
		stage.value = PICTURE;
		draw(fluidShader, dye, velocity, pressure, derivatives, wallTexture, wallTextureBack,
				ramp, mode, wallColorUniform, texel);
	}

	/**
	 * uploads the colour ramp of the current render mode when it or the mode changed
	 */
	private void updateRamp() {
		int m = renderMode;
		// Only modes 0 to 3 have ramps; the texture is rebuilt when a ramp changed or a different
		// ramp mode is shown.
		if (m < 0 || m > 3 || (!rampDirty && m == shownRamp)) {
			return;
		}
		// Cleared before the build, so a change made meanwhile marks it dirty again.
		rampDirty = false;
		shownRamp = m;
		ramp.setBitmap(Bitmap.createBitmap(buildRamp(ramps[m], rampCounts[m]), RAMP_SIZE, 1,
				Bitmap.Config.ARGB_8888));
		ramp.loadTexture();
	}

	private void step(float time) {
		dt.value = time;
		ArrayList<Particle> touches;
		synchronized (particles) {
			// Copied under the lock so the UI thread can add or remove touches while this step
			// runs.
			touches = new ArrayList<>(particles.values());
		}
		// Sorted by Particle's natural ordering, so the touches are handled in a fixed order.
		Collections.sort(touches);
		for (Particle p : touches) {
			if (displayState == 0) {
				float[] v = p.computeVelocity();
				// Thickness 0.5 with a 1080 px short side gives 54 px; thickness below 0.02 is
				// raised to 0.02.
				radius.value = Math.max(thickness, 0.02f) * 0.1f * Math.min(width, height);
				// Pixels per second become stored units; y is negated because screen y runs down
				// and the field's y runs up.
				splat(p.x, p.y, v[0] / (width * SPEED_RANGE), -v[1] / (width * SPEED_RANGE));
				int c = particleColor(p);
				// Set after the splat, which used color to carry velocity, so the dye pass gets
				// the palette colour.
				setColor(Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f);
				pass(simTarget, dyeNext, fluidShader, SPLAT_DYE, dye, point, size, radius, color);
				swapDye();
			} else {
				// every segment from the last point drawn to the latest event, which alone is kept
				// as the next frame's start; a lone point draws a dot
				ParticleEvent[] points;
				synchronized (p.events) {
					points = p.events.toArray(new ParticleEvent[0]);
					// Removes every event but the newest, which starts the next frame's segment.
					p.events.subList(0, Math.max(0, points.length - 1)).clear();
				}
				for (int i = 1; i < points.length; i++) {
					wallStroke(points[i - 1].x, points[i - 1].y, points[i].x, points[i].y);
				}
				if (points.length < 2) {
					wallStroke(p.x, p.y, p.x, p.y);
				}
			}
		}
		// One random push per step; forceScale 1 gives strength 0.05 in a random direction over a
		// radius of 8% of the shorter side.
		if (forceScale > 0) {
			radius.value = 0.08f * Math.min(width, height);
			double angle = random.nextDouble() * 2 * Math.PI;
			float strength = forceScale * 0.05f;
			splat(random.nextFloat() * width, random.nextFloat() * height,
					strength * (float) Math.cos(angle), strength * (float) Math.sin(angle));
		}

		float[] g = gravityVector();
		float[] a = acceleration;
		boolean sensed = a != null && a.length >= 2;
		// Gravity and the sensor push enter the velocity pass scaled by 0.2; without sensor values
		// the push is zero.
		gravity.components[0] = 0.2f * g[0];
		gravity.components[1] = 0.2f * g[1];
		push.components[0] = sensed ? -0.2f * a[0] * accelerationFactor : 0f;
		push.components[1] = sensed ? -0.2f * a[1] * accelerationFactor : 0f;
		// fade carries velocityScale for velocity and fadeRate for dye, each set just before its
		// pass.
		fade.value = velocityScale;
		pass(simTarget, velocityNext, fluidShader, ADVECT_VELOCITY, velocity, dye, wallTexture, dt, fade,
				size, gravity, push);
		swapVelocity();
		fade.value = fadeRate;
		// Dye moves along the velocity just advected.
		pass(simTarget, dyeNext, fluidShader, ADVECT_DYE, dye, velocity, dt, fade, size);
		swapDye();

		// Derivatives are taken from the advected velocity, with the walls as input.
		pass(simTarget, derivatives, fluidShader, DERIVATIVES, velocity, wallTexture, texel);
		// Each step solves pressure from zero rather than from the last step's result.
		clearToZero(pressure);
		for (int i = 0; i < JACOBI_ITERATIONS; i++) {
			pass(simTarget, pressureNext, fluidShader, JACOBI, pressure, derivatives, wallTexture, texel);
			swapPressure();
		}
		// Subtracting the gradient comes last, leaving the result as the current velocity for
		// display and the next frame.
		pass(simTarget, velocityNext, fluidShader, SUBTRACT_GRADIENT, velocity, pressure, wallTexture, texel);
		swapVelocity();
	}

	private void setColor(float r, float g, float b) {
		color.components[0] = r;
		color.components[1] = g;
		color.components[2] = b;
		color.components[3] = 1f;
	}

	/**
	 * a screen point (pixels, y down) as texture coordinates (y up)
	 */
	private void setPoint(VectorUniform u, float x, float y) {
		// (540, 480) on 1080 x 1920 becomes (0.5, 0.75).
		u.components[0] = x / width;
		u.components[1] = 1f - y / height;
	}

	/**
	 * sets the velocity around a screen point (pixels, y down) to vx, vy
	 */
	private void splat(float x, float y, float vx, float vy) {
		setPoint(point, x, y);
		// The colour uniform carries the velocity into the splat stage, with blue unused.
		setColor(vx, vy, 0f);
		pass(simTarget, velocityNext, fluidShader, SPLAT_VELOCITY, velocity, point, size, radius, color);
		swapVelocity();
	}

	/**
	 * draws or, in display state 2, erases a wall segment between two screen points
	 */
	private void wallStroke(float x0, float y0, float x1, float y1) {
		setPoint(point, x0, y0);
		setPoint(point2, x1, y1);
		// segmentThickness 0.1 with a 1080 px short side gives 10.8 px; values below 0.01 are
		// raised to 0.01.
		radius.value = Math.max(segmentThickness, 0.01f) * 0.1f * Math.min(width, height);
		pass(wallFrameBuffer, wallTextureMask, wallShader, STROKE, point, point2, size, radius);
		// The walls are copied to wallTextureAlt first, so the next pass reads the old walls while
		// writing wallTexture.
		copy(wallFrameBuffer, wallTexture, wallTextureAlt);
		erase.value = displayState == 2 ? 1 : 0;
		pass(wallFrameBuffer, wallTexture, wallShader, ADD_STROKE, wallTextureAlt, wallTextureMask, erase);
	}
}
