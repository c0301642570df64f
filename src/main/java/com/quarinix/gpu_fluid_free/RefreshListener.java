package com.quarinix.gpu_fluid_free;

/**
 * Told on the UI thread that the walls were written, so the options page is filled again.
 */
public interface RefreshListener {
	void onRefresh();
}
