package com.velsavia.apps.jim;

/**
 * Refreshes the state of the frame.
 */
class RefreshButtons implements Runnable
{
	final MainDisplayFrame frame;
	
	RefreshButtons(MainDisplayFrame frame)
	{
		this.frame = frame;
	}
	
	/**
	 * Only delegates to refreshState, so the refresh can be queued as a Runnable.
	 */
	public void run()
	{
		frame.refreshRoiToolkitState();
	}
}
