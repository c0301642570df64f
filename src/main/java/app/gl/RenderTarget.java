package app.gl;

import android.opengl.GLES20;

import java.util.List;

// This class is very similar to a framebuffer-object (FBO)
// It has a width and height and can have an arbitrary count of attached
// textures
public class RenderTarget {
	/**
	 * Pending size and reuse flag; allocate() consumes and resets them, while the active* fields
	 * describe the current allocation.
	 */
	private int width;
	private int height;
	private boolean reuse;

	private int framebufferId;
	private int renderbufferId;

	private int activeWidth;
	private int activeHeight;
	/**
	 * With reuse, no GL objects are created, so release(), unbind() and attachTextures() leave
	 * framebuffers untouched.
	 */
	private boolean activeReuse;

	public RenderTarget() {
		width = -1;
		height = -1;
		reuse = false;

		framebufferId = 0;
		renderbufferId = 0;

		activeWidth = -1;
		activeHeight = -1;
		activeReuse = false;

	}

	// clear the currently active framebuffer with black color
	public static void clearScreen() {
		// This clears depth as well, so it also prepares the depth buffer of a bound render
		// target.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

	}

	// get the handle of the used framebuffer
	public int getFramebuffer() {
		return framebufferId;
	}

	// specify the width of this RenderTarget
	public void setWidth(int width) {
		this.width = width;
	}

	// specify the height of this RenderTarget
	public void setHeight(int height) {
		this.height = height;
	}

	// only allocate the framebuffer, if there was no previous one specified
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}

	// This method allocates the framebuffer with the previously specified
	// width and height
	public void allocate() {

		// free past data
		if (activeWidth != -1 && activeHeight != -1) {
			activeWidth = -1;
			activeHeight = -1;
			if (!activeReuse) {
				GLES20.glDeleteRenderbuffers(1, new int[] { renderbufferId }, 0);
				GlLog.checkGlError("glDeleteRenderbuffers");
				GLES20.glDeleteFramebuffers(1, new int[] { framebufferId }, 0);
				GlLog.checkGlError("glDeleteFramebuffers");
				renderbufferId = 0;
				framebufferId = 0;

			}
			activeReuse = false;
		}

		// Freeing above runs before this check, so allocate() with an invalid size still drops the
		// previous framebuffer.
		if (width < 1 || height < 1) {
			GlLog.logError("Error: couldn't initialize a rendertarget, because no positive width or height was specified");
			return;
		}

		// and create new ones
		if (!reuse) {

			// generate a framebuffer
			int framebuffer[] = new int[1];
			// The FBO is bound only while the depth buffer is attached and is unbound at the end,
			// so allocating does not redirect drawing.
			GLES20.glGenFramebuffers(1, framebuffer, 0);
			GlLog.checkGlError("glGenFramebuffers");
			this.framebufferId = framebuffer[0];
			// bind the new created FBO. all call to glFramebufferTexture2D can
			// now attach Textures
			// to this FBO
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
			GlLog.checkGlError("glBindFramebuffer");

			// generate a renderbuffer. This is needed for depth tests
			int renderbuffer[] = new int[1];
			// Depth is a 16-bit renderbuffer of the same size; color comes only from
			// attachTextures().
			GLES20.glGenRenderbuffers(1, renderbuffer, 0);
			GlLog.checkGlError("glGenRenderbuffers");
			this.renderbufferId = renderbuffer[0];

			// bind the renderbuffer
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId);
			GlLog.checkGlError("glBindRenderbuffer");
			// set its width and height
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
					GLES20.GL_DEPTH_COMPONENT16, width, height);
			GlLog.checkGlError("glRenderbufferStorage");
			// attach it to the currently bound framebuffer
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
					GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
					renderbufferId);
			GlLog.checkGlError("glFramebufferRenderbuffer");

			// unbind the FBO
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GlLog.checkGlError("glBindFramebuffer");

		}

		// The pending values become active and are reset below, so each allocate() needs setWidth
		// and setHeight again, and reuse reverts to false.
		activeWidth = width;
		activeHeight = height;
		activeReuse = reuse;

		// The data is now allocated, but not attached. This must be done using
		// calls to the attachTextures method

		this.width = -1;
		this.height = -1;
		this.reuse = false;

	}

	// Attach the given textures to the framebuffer
	public void attachTextures(ShaderProgram shader, List<TextureUniform> textures) {
		// The framebuffer stays bound after this method, so drawing goes into it until unbind() is
		// called.
		if (shader.isLinked() && !activeReuse && activeWidth != -1
				&& activeHeight != -1) {
			// Activate use our framebuffer to attach texture to it
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

			// attach texture output to FBO with our shader
			// set up our FBO with texutre0 as output
			for (TextureUniform textureuniform : textures) {
				// Every texture goes to color attachment 0, so each one replaces the previous one
				// and only the last in the list remains attached.
				int texturehandle = textureuniform.getTextureId();

				// Associate texture id with color attachment 0 (color buffer)
				GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
						GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
						texturehandle, 0);

			}
		}
	}

	// Set the viewport to the size of the allocated framebuffer
	public void viewport() {
		if (activeWidth != -1 && activeHeight != -1) {
			GLES20.glViewport(0, 0, activeWidth, activeHeight);
		}
	}

	// unbind the currently used FBO, so for example now automatically renders
	// to screen
	public void unbind() {
		if (!activeReuse) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
	}

	// free the GPU-memory of the framebuffer
	public void release() {
		activeWidth = -1;
		width = -1;
		activeHeight = -1;
		height = -1;
		reuse = false;
		if (!activeReuse) {
			// GL ignores name 0, so calling this without an allocation does nothing on the GL
			// side.
			GLES20.glDeleteRenderbuffers(1, new int[] { renderbufferId }, 0);
			GlLog.checkGlError("glDeleteRenderbuffers");
			GLES20.glDeleteFramebuffers(1, new int[] { framebufferId }, 0);
			GlLog.checkGlError("glDeleteFramebuffers");
			renderbufferId = 0;
			framebufferId = 0;

		}
		activeReuse = false;

	}
}
