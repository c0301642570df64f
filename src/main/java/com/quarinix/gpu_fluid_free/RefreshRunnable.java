package com.quarinix.gpu_fluid_free;

/**
 * Calls the receiver's current refresh listener on the thread that runs this.
 */
class RefreshRunnable implements Runnable {
	
	final PhotoReceiver receiver;
	
	RefreshRunnable(PhotoReceiver tr)
		{
			receiver = tr;
		}
	
	@Override
	public void run(){
		receiver.refreshListener.onRefresh();
	}

}
