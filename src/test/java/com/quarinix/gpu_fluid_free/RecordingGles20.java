/*
 * Under Robolectric, records the shader sources, draw calls and texture uploads the code under
 * test sends to GLES20, and answers pixel reads with the numbers 1, 2, 3 and so on. All records
 * are static and shared by every test, so each test class calls clear before its tests.
 */
package com.quarinix.gpu_fluid_free;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Robolectric's GLES20 stand-in that also records shader sources, draws and texture uploads, and
 * reads back pixels numbered 1, 2, 3...
 */
@Implements(GLES20.class)
public class RecordingGles20 extends ShadowGLES20 {
	/**
	 * Every glShaderSource string, in call order.
	 */
	static final List<String> sources = new ArrayList<>();
	static final List<Integer> drawCounts = new ArrayList<>();
	static byte[] uploaded;

	static void clear() {
		sources.clear();
		drawCounts.clear();
		uploaded = null;
	}

	@Implementation
	protected static void glShaderSource(int shader, String source) {
		sources.add(source);
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		// Folds the mode into the sign: a positive count means GL_TRIANGLES, and a negative count
		// means any other mode.
		drawCounts.add(mode == GLES20.GL_TRIANGLES ? count : -count);
	}

	@Implementation
	protected static void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) {
		// The caller must pass an IntBuffer. The absolute puts set pixel i to i+1 and leave the
		// buffer's position unchanged.
		IntBuffer out = (IntBuffer) pixels;
		for (int i = 0; i < w * h; i++) {
			out.put(i, i + 1);
		}
	}

	@Implementation
	protected static void glTexSubImage2D(int target, int level, int x, int y, int w, int h,
			int format, int type, Buffer pixels) {
		// Copies the array, so later changes to the renderer's buffer do not change what a test
		// reads. The buffer must be backed by an array.
		uploaded = ((ByteBuffer) pixels).array().clone();
	}
}
