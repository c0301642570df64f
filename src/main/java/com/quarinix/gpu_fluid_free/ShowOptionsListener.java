package com.quarinix.gpu_fluid_free;

import android.content.DialogInterface;

/**
 * The Yes button of its dialog: it restores the default preset.
 */
class ShowOptionsListener implements DialogInterface.OnClickListener {

	private final MainActivity activity;

	ShowOptionsListener(MainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.applyDefaultPreset();
	}
}
