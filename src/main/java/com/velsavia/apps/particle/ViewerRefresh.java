package com.velsavia.apps.particle;

/**
 * Refreshes the display of a particle worker's viewer, on the event thread.
 */
class ViewerRefresh implements Runnable
{
	private final ParticleWorker worker;

	ViewerRefresh(final ParticleWorker worker)
	{
		this.worker = worker;
	}

	@Override
	public void run()
	{
		this.worker.viewer.refreshDisplay();
	}
}
