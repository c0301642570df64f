/*
 * Owns one 2D GL texture and binds it to a sampler uniform. Callers name a pending source with the
 * setters (a raw image resource, a bitmap, or a width and height for a blank image), then call
 * loadTexture with a GL context current. loadTexture deletes any earlier texture, uploads a
 * vertically flipped copy of the source with linear filtering and repeat wrapping, records the new
 * id and size, and clears the pending source. Each upload binds the texture to the program's
 * mapped unit or the default unit and points the sampler there; release deletes the texture and
 * resets its id, sizes and pending source.
 */
package app.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.util.HashMap;

public class TextureUniform extends Uniform {
	private Context context;
	
	/**
	 * Pending source: a resourceId of 0 and a null bitmap mean none is set; setResourceId and
	 * setBitmap each clear the other, so at most one is pending.
	 */
	private int resourceId = 0;
	private Bitmap bitmap = null;
	/**
	 * Requested size for a blank texture, -1 until set; it is used only when no resource or bitmap
	 * is pending, and both values must be at least 1.
	 */
	private int width = -1;
	private int height = -1;
	
	/**
	 * Id and size of the live texture; sizes of -1 mean none exists, which loadTexture checks
	 * before deleting the old one.
	 */
	private int textureId = 0;
	private int textureWidth = -1;
	private int textureHeight = -1;
	
	private int defaultUnit;
	/**
	 * Per-program unit that overrides defaultUnit in upload.
	 */
	private HashMap<ShaderProgram, Integer> textureUnits;
	
	public TextureUniform(Context context, String name, int defaultUnit) {
		super(name);
		this.context = context;
		this.defaultUnit = defaultUnit;
		this.textureUnits = new HashMap<>();
	}
	
	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
		this.bitmap = null;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.resourceId = 0;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getTextureId() {
		return textureId;
	}
	
	public int getTextureHeight() { return textureHeight; }
	

	public int getTextureWidth() {
		return textureWidth;
	}
	
	@Override
	protected void upload(ShaderProgram program, int location) {
		int unit = defaultUnit;
		if (textureUnits.containsKey(program)) {
			unit = textureUnits.get(program);
		}
		
		//Bind the texture to its texture unit and point the sampler uniform at that unit
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		// The sampler gets the unit index, not the texture id: with unit 2, GL_TEXTURE2 is made
		// active and the uniform is set to 2.
		GLES20.glUniform1i(location, unit);
	}
	
	public void loadTexture() {
		//If a texture has already been created, delete it before creating a new one
	    if (textureWidth != -1 && textureHeight != -1) {
	    	// With the id at 0 and the sizes at -1, any early return below leaves no texture
	    	// recorded, and upload then binds 0.
	    	textureWidth = -1;
	    	textureHeight = -1;
	    	GLES20.glDeleteTextures(1, new int[]{ textureId }, 0);
	    	GlLog.checkGlError("glDeleteTextures");
	      textureId = 0;
	    }

	    //Expecting a width and height entry, a resource id, or a bitmap entry
	    if ((width < 1 || height < 1) && this.resourceId == 0 && this.bitmap == null) {
	    	GlLog.logError("Error: couldn't initialize a texture, because no positive width and height, or no image resource was specified");
	    	return;
	    }


	  //If the user specified an image resource
	    if (resourceId != 0) {
	    	InputStream textureStream = null;

		    // This local shadows the bitmap field, so the recycle below frees only the decoded
		    // image.
		    Bitmap bitmap;
		    try { 
		    	textureStream = context.getResources().openRawResource(resourceId);
	
		    	// decodeStream returns null rather than throwing for data it cannot decode; that
		    	// null then fails in createBitmap below, where the exception is caught and logged.
		    	bitmap = BitmapFactory.decodeStream(textureStream);
		    } catch (Exception e) {
		    	GlLog.logError("Error: could not load image data from resource");
		    	return;
		    } finally {
		      
		        // If openRawResource threw, textureStream is still null, and the empty catch
		        // absorbs the resulting exception.
		        try { textureStream.close(); } 
		        catch (Exception e) {}
		      
		    }

		    //Flip the image vertically
	    	Bitmap flippedBitmap;
		    try { 
		    	Matrix flip = new Matrix();
		    	// preScale(1, -1) mirrors the rows, so in a 64-pixel-tall image row 0 moves to row
		    	// 63, and the first row sent to GL is the image's bottom row.
		    	flip.preScale(1, -1);
		    	
		    	flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, true);
		    } catch(Exception e) {
		    	GlLog.logStackTrace(e.getStackTrace());
		    	return;
		    } finally {
		        // The decoded bitmap, if any, is always recycled; only the flipped copy goes on to
		        // the upload.
		        if (bitmap != null) bitmap.recycle();
		    }

	    	int[] textureIds = new int[1];
	    	GLES20.glGenTextures(1, textureIds, 0);
	    	GlLog.checkGlError("glGenTextures");
	    	if (textureIds[0] == 0) {
	    		GlLog.logError("Error: could not initialize texture");
	    		flippedBitmap.recycle();
	    		return;
	    	}

	    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
	    	GlLog.checkGlError("glBindTexture");
	    	// Linear filtering is used without mipmaps; the REPEAT wrapping set below makes s =
	    	// 1.25 sample the same texel as s = 0.25.
	    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    	GlLog.checkGlError("glTexParameterf - GL_TEXTURE_MIN_FILTER");
	    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    	GlLog.checkGlError("glTexParameterf - GL_TEXTURE_MAG_FILTER");
	    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
	    	GlLog.checkGlError("glTexParameteri - GL_TEXTURE_WRAP_S");
	    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
	    	GlLog.checkGlError("glTexParameteri - GL_TEXTURE_WRAP_T");

	    	// Uploads level 0, with format and type taken from the bitmap; GL keeps its own copy
	    	// of the pixels, so the bitmap can be recycled afterwards.
	    	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, flippedBitmap, 0);
	    	GlLog.checkGlError("glTexImage2D");

	    	textureWidth = flippedBitmap.getWidth();
	    	textureHeight = flippedBitmap.getHeight();
	    	textureId = textureIds[0];

	    	flippedBitmap.recycle();
		

		//But if the user explicitly supplied a bitmap
	    } else if (bitmap != null) {
	    	//Flip the bitmap vertically
	    	Bitmap flippedBitmap;
		    try { 
		    	Matrix flip = new Matrix();
		    	flip.preScale(1, -1);
		    	
		    	flippedBitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), flip, true);
		    } catch(Exception e) {
		    	GlLog.logStackTrace(e.getStackTrace());
		    	return;
		    }

	    	int[] textureIds = new int[1];
	    	GLES20.glGenTextures(1, textureIds, 0);
	    	GlLog.checkGlError("glGenTextures");
	    	if (textureIds[0] == 0) {
	    		GlLog.logError("Error: could not initialize texture");
	    		flippedBitmap.recycle();
	    		return;
	    	}

	    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
	    	GlLog.checkGlError("glBindTexture");
	    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    	GlLog.checkGlError("glTexParameterf - GL_TEXTURE_MIN_FILTER");
	    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    	GlLog.checkGlError("glTexParameterf - GL_TEXTURE_MAG_FILTER");
	    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
	    	GlLog.checkGlError("glTexParameteri - GL_TEXTURE_WRAP_S");
	    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
	    	GlLog.checkGlError("glTexParameteri - GL_TEXTURE_WRAP_T");

	    	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, flippedBitmap, 0);
	    	GlLog.checkGlError("glTexImage2D");

	    	textureWidth = flippedBitmap.getWidth();
	    	textureHeight = flippedBitmap.getHeight();
	    	textureId = textureIds[0];

	    	flippedBitmap.recycle();
	    } else { //If the user sent in a width / height to make a blank bitmap
	    	Bitmap blankBitmap;
	    	try { 
	    		// At 4 bytes per pixel, a 256 by 256 blank texture takes 262,144 bytes.
	    		blankBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    	}
		    catch (Exception e) {
		    	GlLog.logError("Error: could not load image data from resource");
		    	return;
		    }
	    	
	    	int[] textureIds = new int[1];
	    	GLES20.glGenTextures(1, textureIds, 0);
	    	GlLog.checkGlError("glGenTextures");
	    	if (textureIds[0] == 0) {
	    		GlLog.logError("Error: could not initialize texture");
	    		return;
	    	}
	    		
	    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
	    	GlLog.checkGlError("glBindTexture");
	    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    	GlLog.checkGlError("glTexParameterf - GL_TEXTURE_MIN_FILTER");
	    	GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    	GlLog.checkGlError("glTexParameterf - GL_TEXTURE_MAG_FILTER");
	    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
	    	GlLog.checkGlError("glTexParameteri - GL_TEXTURE_WRAP_S");
	    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
	    	GlLog.checkGlError("glTexParameteri - GL_TEXTURE_WRAP_T");

	    	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, blankBitmap, 0);
	    	GlLog.checkGlError("glTexImage2D");

	    	textureWidth = width;
	    	textureHeight = height;
	    	textureId = textureIds[0];
	    	blankBitmap.recycle();
	    }

	    // Every path that reaches here clears the pending source, so calling loadTexture again
	    // without new setters deletes the texture, logs an error and leaves no texture.
	    width = height = -1;
	    resourceId = 0;
	    bitmap = null;
	}
	
	/**
	 * Deletes whatever id is held, even 0, which glDeleteTextures ignores; a new source must be
	 * set before loadTexture can build another texture.
	 */
	public void release() {
		textureWidth = this.width = textureHeight = this.height = -1;
		this.resourceId = 0;
		this.bitmap = null;
    	GLES20.glDeleteTextures(1, new int[]{ textureId }, 0);
    	GlLog.checkGlError("glDeleteTextures");
	    textureId = 0;
	}
}
