package com.quarinix.gpu_fluid_free;

/**
 * Calls the receiver's refresh listener, as it was when this was made, on the thread that runs
 * this.
 */
class RefreshRunnable implements Runnable {
	
	final PhotoReceiver receiver;
	private final RefreshListener listener;
	
	RefreshRunnable(PhotoReceiver receiver)
		{
			this.receiver = receiver;
			listener = receiver.refreshListener;
		}
	
	@Override
	public void run(){
		listener.onRefresh();
	}

}
