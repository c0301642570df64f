/*
 * Holds an update listener so that its onUpdate call can be posted and run on another thread.
 */
package com.quarinix.gpu_fluid_free;

class SnapshotRunnable implements Runnable {
	
	final FluidRenderer renderer;
	private final UpdateListener listener;
	
	SnapshotRunnable(FluidRenderer renderer,UpdateListener listener)
		{
			this.renderer = renderer;
			this.listener = listener;
		}
	
	@Override
	public void run(){
		listener.onUpdate();
	}

}
