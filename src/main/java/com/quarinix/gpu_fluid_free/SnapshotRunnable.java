package com.quarinix.gpu_fluid_free;

/**
 * Calls the listener only; the renderer field is just stored.
 */
class SnapshotRunnable implements Runnable {
	
	final FluidRenderer renderer;
	private final UpdateListener listener;
	
	SnapshotRunnable(FluidRenderer tr,UpdateListener l)
		{
			renderer = tr;
			listener = l;
		}
	
	@Override
	public void run(){
		listener.onUpdate();
	}

}
