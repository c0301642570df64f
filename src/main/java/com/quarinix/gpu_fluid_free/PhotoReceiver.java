/*
 * Adds file-based exchange of wall data and a startup photo to the fluid renderer. After each base
 * frame, a pending wall capture copies the wall texture at quarter size, reads it back, writes it
 * to a file for the wallpaper and sets a flag in shared preferences. A set refresh listener
 * instead triggers a full-size wall readback to a file for the app and a callback on the UI
 * thread. On a surface change it loads the saved photo and, while wallsDirty is set, the app wall
 * file. It then sizes every texture and target before the base class runs.
 */
package com.quarinix.gpu_fluid_free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import app.gl.GlLog;
import app.gl.RenderTarget;
import app.gl.TextureUniform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PhotoReceiver extends FluidRenderer {


	/**
	 * When set, the next frame writes a quarter-size wall capture; it is reset before that work,
	 * so one request gives one capture.
	 */
	private boolean wallCaptureRequested;
	/**
	 * A non-null value asks the next frame for a full-size wall readback; that frame clears it
	 * after posting the callback.
	 */
	RefreshListener refreshListener;

	public PhotoReceiver(Activity act,Context con) {
		super(act,con);
		wallCaptureRequested = false;
		refreshListener = null;
		// Lets the first onSurfaceChanged read the saved app wall file into wallBytes.
		wallsDirty = true;
		
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The base frame runs first, so the readbacks below see the walls as drawn in this frame.
		super.onDrawFrame(gl);
		if (wallCaptureRequested)
		{
			wallCaptureRequested = false;
			TextureUniform wallCapture = new TextureUniform(context, "wall", 2) ;
			// Example: a 1080 by 1920 wall texture gives a 270 by 480 capture of 129600 ints,
			// written after a count int.
			wallCapture.setWidth(wallTexture.getTextureWidth()/4);
			wallCapture.setHeight(wallTexture.getTextureHeight()/4);
			wallCapture.loadTexture();
			RenderTarget wallReadTarget = new RenderTarget();
			wallReadTarget.setWidth(wallTexture.getTextureWidth()/4);
			wallReadTarget.setHeight(wallTexture.getTextureHeight()/4);
			wallReadTarget.allocate();
			// The copy shader draws the wall texture into this smaller target, which produces the
			// reduced copy.
			wallReadTarget.attachTextures(copyShader, Arrays.asList(wallCapture));
			wallReadTarget.viewport();
			RenderTarget.clearScreen();
			copyShader.useProgram();
			wallTexture.applyNamed(copyShader, "source");
			quadRenderer.draw(copyShader);
			wallReadTarget.unbind();
			int textureId = wallCapture.getTextureId();
	        int fb = wallReadTarget.getFramebuffer();
			final int[] pixelArray = new int[wallCapture.getTextureWidth() * wallCapture.getTextureHeight()];
	        final IntBuffer pixelBuffer = IntBuffer.wrap(pixelArray);
	        pixelBuffer.position(0);
	        // Attaching the capture texture to the framebuffer makes glReadPixels return its
	        // pixels; the default framebuffer is bound again afterwards.
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
	        GlLog.checkGlError("glBindTexture");
	        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
	        GlLog.checkGlError("glBindFramebuffer");
	        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
	        GlLog.checkGlError("glFramebufferTexture2D");
	        GLES20.glReadPixels(0, 0, wallCapture.getTextureWidth(), wallCapture.getTextureHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
	        GlLog.checkGlError("glReadPixels");
	        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	        GlLog.checkGlError("glBindFramebuffer");
	        // Both GL objects are released before the file write, which needs only pixelArray.
	        wallCapture.release();
	        wallReadTarget.release();
			DataOutputStream dos = null;
			try{
				File imageFile = new File(context.getFilesDir(), "wallforwallpaper.bin");
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(imageFile)));
				// File layout is the pixel count followed by one int per pixel, the same layout
				// onSurfaceChanged reads from wallforapp.bin.
				dos.writeInt(pixelArray.length);
				for(int i=0;i<pixelArray.length;i++)
				{
					dos.writeInt(pixelArray[i]);
				}
				dos.close();
			}catch(Exception ex){
				GlLog.logError("Could not write wall to file");
				GlLog.logStackTrace(ex.getStackTrace());
				if(dos!=null)
				{
					try{
						dos.close();
					}catch(Exception e){}
				}
			}
			// commit writes the flag synchronously, so it is stored before this frame returns.
			SharedPreferences sp = context.getSharedPreferences("com.example.fluid2d.wallpaper",Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("readwalldata", true);
			ed.commit();
		}
		if (refreshListener!=null)
		{
			// Reads the full-size wall texture through the wall framebuffer rather than a reduced
			// copy.
			int textureId = wallTexture.getTextureId();
	        int fb = wallFrameBuffer.getFramebuffer();
			final int[] pixelArray = new int[wallTexture.getTextureWidth() * wallTexture.getTextureHeight()];
	        final IntBuffer pixelBuffer = IntBuffer.wrap(pixelArray);
	        pixelBuffer.position(0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
	        GlLog.checkGlError("glBindTexture");
	        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb);
	        GlLog.checkGlError("glBindFramebuffer");
	        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
	        GlLog.checkGlError("glFramebufferTexture2D");
	        GLES20.glReadPixels(0, 0, wallTexture.getTextureWidth(),  wallTexture.getTextureHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
	        GlLog.checkGlError("glReadPixels");
	        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	        GlLog.checkGlError("glBindFramebuffer");
			DataOutputStream dos = null;
			try{
				File imageFile = new File(context.getFilesDir(), "wallforapp.bin");
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(imageFile)));
				dos.writeInt(pixelArray.length);
				for(int i=0;i<pixelArray.length;i++)
				{
					dos.writeInt(pixelArray[i]);
				}
				dos.close();
			}catch(Exception ex){
				GlLog.logError("Could not write wall to file");
				GlLog.logStackTrace(ex.getStackTrace());
				if(dos!=null)
				{
					try{
						dos.close();
					}catch(Exception e){}
				}
			}
			// RefreshRunnable keeps the listener set now, so the field can be cleared at once.
			activity.runOnUiThread(new RefreshRunnable(this));
			refreshListener = null;
		}
	}

	
	/**
	 * Runs on each surface size change; all render and wall resources are sized to width by height
	 * before the base class setup runs last.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// read photo data from the app's files directory
		
		InputStream photosIn = null;
		File photoFile = new File(context.getFilesDir(), "photo.png");
		if (photoFile.exists()) {
			try{
				photosIn = new FileInputStream(photoFile);
				// decodeStream returns null for data it cannot decode; if an exception is thrown
				// instead, pendingBitmap keeps its earlier value.
				pendingBitmap = BitmapFactory.decodeStream(photosIn);
			}catch(Exception ex){
				
				GlLog.logError("Error: could not load photo data from resource - "+ex.getMessage());
				GlLog.logStackTrace(ex.getStackTrace());
			}finally {
				try {
					if (photosIn != null)
						photosIn.close();
				} catch (Exception e) {
				}
			}
		}
		File wallFile = new File(context.getFilesDir(), "wallforapp.bin");
		// Because wallsDirty is cleared here, only the first surface change after construction
		// reads the file; later resizes keep the wallBytes already loaded.
		if (wallFile.exists()&&wallsDirty){
			wallsDirty = false;
			if (!wallFile.exists())
				return;
			DataInputStream dis = null;
			try{
				dis = new DataInputStream(new BufferedInputStream(new FileInputStream(wallFile)));
				int wallsize = dis.readInt();
				// Each stored int becomes four bytes, lowest byte first, so a count of n gives 4n
				// bytes.
				wallBytes = new byte[wallsize*4];
				for(int i=0;i<wallsize;i++)
				{
					int col = dis.readInt();
					wallBytes[4*i] = (byte)(col&0xff);
					wallBytes[4*i+1] = (byte)((col>>8)&0xff);
					wallBytes[4*i+2] = (byte)((col>>16)&0xff);
					wallBytes[4*i+3] = (byte)((col>>24)&0xff);
				}
				dis.close();
			}catch(Exception ex)
			{
				GlLog.logError("Could not read wall from file");
				GlLog.logStackTrace(ex.getStackTrace());
				if(dis!=null)
				{
					try{
						dis.close();
					}catch(Exception e){}
				}
			}
			
		}

		renderTexture.setWidth(width);
		renderTexture.setHeight(height);
		renderTexture.loadTexture();
		renderFrameBuffer.setWidth(width);
		renderFrameBuffer.setHeight(height);
		renderFrameBuffer.allocate();
		// The readback arrays and the bitmap cache match the surface size, so ReadbackThread can
		// flip and copy one full frame.
		readbackPixels = new int[width*height];
		readbackBuffer = new int[width*height];
		bitmapCache =
        	    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		wallFrameBuffer.setWidth(width);
		wallFrameBuffer.setHeight(height);
		wallFrameBuffer.allocate();
		wallTexture.setWidth(width);
		wallTexture.setHeight(height);
		wallTexture.loadTexture();
		wallTextureAlt.setWidth(width);
		wallTextureAlt.setHeight(height);
		wallTextureAlt.loadTexture();
		wallTextureBack.setWidth(width);
		wallTextureBack.setHeight(height);
		wallTextureBack.loadTexture();
		wallTextureMask.setWidth(width);
		wallTextureMask.setHeight(height);
		wallTextureMask.loadTexture();
		super.onSurfaceChanged(gl, width, height);

		
	}

	@Override
	public void onSurfaceCreated (GL10 gl, EGLConfig config)
	{
		// Both objects are created here, before the base surface setup, and sized later in
		// onSurfaceChanged.
		renderTexture = new TextureUniform(context, "screenshot", 0) ;
		renderFrameBuffer = new RenderTarget();
		super.onSurfaceCreated(gl, config) ;
	}
	
}
