package com.quarinix.gpu_fluid_free;

/**
 * Calls the receiver's refresh listener, as it was when this was made, on the thread that runs
 * this.
 */
class RefreshRunnable implements Runnable {
	
	final PhotoReceiver receiver;
	private final RefreshListener listener;
	
	RefreshRunnable(PhotoReceiver tr)
		{
			receiver = tr;
			listener = tr.refreshListener;
		}
	
	@Override
	public void run(){
		listener.onRefresh();
	}

}
