package com.velsavia.apps.particle;

/**
 * Run once the particle analysis frame has been shown: hides the viewer's markers while the frame
 * is in use, as the frame shows them again when it is hidden.
 */
class VisibilityRunnable implements Runnable
{
	private final ParticleAnalysisFrame frame;

	VisibilityRunnable(final ParticleAnalysisFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void run()
	{
		if (this.frame.multiSliceImage != null)
			this.frame.multiSliceImage.setMarkersVisible(false);
	}
}
