/*
 * Saves the last read-back frame as a PNG on external storage, on a worker thread. It flips the
 * rows of the renderer's readbackPixels and swaps red and blue into readbackBuffer, then copies
 * that into bitmapCache. The bitmap is written under the first free photo number in a fluid_paint
 * folder. The result is reported with a toast on the UI thread, and after a successful write the
 * media scanner is asked to index the file.
 */
package com.quarinix.gpu_fluid_free;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import app.gl.GlLog;

import java.io.File;
import java.io.FileOutputStream;

class ReadbackThread extends Thread {
	
	final FluidRenderer renderer;
	
	ReadbackThread(FluidRenderer renderer)
		{
			this.renderer = renderer;
		}
	
	@Override
	public void run(){
				
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Sizes come from renderTexture, so readbackPixels and readbackBuffer must hold w
			// times h ints, as onSurfaceChanged allocates them.
			int w = renderer.renderTexture.getTextureWidth();
			int h = renderer.renderTexture.getTextureHeight();

			// flip vertically and swap the red and blue channels
			for(int x=0;x<w;x++)
				for(int y=0;y<h;y++)
				{						
					int pix = renderer.readbackPixels[y*w+x];
					// GL rows start at the bottom, so row y goes to row h-y-1, and bits 0-7 trade
					// places with bits 16-23. Example: 0xFF0000FF becomes 0xFFFF0000.
					renderer.readbackBuffer[(h-y-1)*w+x] = (pix&0xff000000)|((pix&0x000000ff)<<16)|(pix&0x0000ff00)|((pix>>16)&0x000000ff);
				}

			renderer.bitmapCache.setPixels(renderer.readbackBuffer, 0, w, 0, 0, w, h);
			
			File file = null;
	         
	        FileOutputStream fio = null;
	        boolean store_success = false;
	        try {
	        	
	        	new File(Environment.getExternalStorageDirectory(),"/fluid_paint").mkdirs();
	        	// Counts up from photo0.png until a name is free, so an existing file is not
	        	// reused.
	        	int i = 0;
	        	file = new File(Environment.getExternalStorageDirectory(),"/fluid_paint/photo"+i+".png");
	        	while(file.exists())
	        	{
	        		i++;
	        		file = new File(Environment.getExternalStorageDirectory(),"/fluid_paint/photo"+i+".png");
	        	}
	            fio = new FileOutputStream(file);
	            renderer.bitmapCache.compress(Bitmap.CompressFormat.PNG, 90, fio);
	            // The toast is posted through runOnUiThread because this code runs on a worker
	            // thread, not the UI thread.
	            if (renderer.activity!=null)
	            	renderer.activity.runOnUiThread(new ToastMessage(renderer.context,"Stored screenshot in "+file.toString(),Toast.LENGTH_LONG));
	            store_success = true;
	        } catch (Exception e) {
	            GlLog.logError(""+e.getMessage());
	            GlLog.logStackTrace(e.getStackTrace());
	            if (renderer.activity!=null)
	            	renderer.activity.runOnUiThread(new ToastMessage(renderer.context,"Error: could not store screenshot",Toast.LENGTH_LONG));
	        } finally {
	           try {
	               if(fio!=null) {
	                   fio.close();
	               }
	           } catch (Exception ignore) {}
	        }
	        // The scan is requested only after a successful write, so a missing or partial file is
	        // not sent for indexing.
	        if(store_success)
	        {
		        Intent scanFileIntent = null;
		        try{		        
			        scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				    scanFileIntent.setData(Uri.fromFile(file));
			        renderer.activity.sendBroadcast(scanFileIntent);
		        }catch(Exception e)
		        {
		        	GlLog.logWarning("Warning: could not scan external media");
		        	if (e!=null)
		        	{
		        		GlLog.logWarning(""+e.getMessage());
		        		if (e.getStackTrace()!=null)
		        			GlLog.logStackTraceWarning(e.getStackTrace());
		        	}
		        }
	        }
		}else{
        	GlLog.logError("Error: external media not mounted");
        	if (renderer.activity!=null)
            	renderer.activity.runOnUiThread(new ToastMessage(renderer.context,"Error: no external device",Toast.LENGTH_LONG)); 
		}
	}

}
