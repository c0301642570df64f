package com.quarinix.gpu_fluid_free;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast on the thread that runs it, the UI thread.
 */
class ToastMessage implements Runnable {

	private final Context context;
	private final String message;
	private final int duration;

	ToastMessage(Context c, String msg, int d) {
		context = c;
		message = msg;
		duration = d;
	}

	@Override
	public void run() {
		Toast.makeText(context, message, duration).show();
	}
}
