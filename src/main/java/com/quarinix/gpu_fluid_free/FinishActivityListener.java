package com.quarinix.gpu_fluid_free;

import android.content.DialogInterface;

/**
 * The Yes button of its dialog: it finishes the activity.
 */
class FinishActivityListener implements DialogInterface.OnClickListener {

	private final MainActivity activity;

	FinishActivityListener(MainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
