package com.quarinix.gpu_fluid_free;

/**
 * Told that the stored pictures changed, so the gallery is filled again.
 */
public interface UpdateListener {
	void onUpdate();
}
