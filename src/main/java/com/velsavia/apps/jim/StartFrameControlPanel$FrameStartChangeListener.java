package com.velsavia.apps.jim;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to the start Frame spinner.
 */
final class StartFrameControlPanel$FrameStartChangeListener implements ChangeListener
{
	final StartFrameControlPanel panel;

	/**
	 * Sole constructor.
	 */
	StartFrameControlPanel$FrameStartChangeListener(final StartFrameControlPanel panel)
       {
           this.panel = panel;
       } // FrameStartChangeListener constructor

	/**
	 * The spinner counts from one. For example, 3 becomes frame 2 and is applied only if
	 * getStartFrame() <= 2 < getFrameCount(). Other values are ignored, and the frame is passed on
	 * counting from one again.
	 */
	@Override
	public void stateChanged(final ChangeEvent e)
	{
		// go back to zero indexing
		final int frame = (((Integer)panel.startSpinner.getValue()).intValue() - 1);

		// only act if the frame is in range
		if ((panel.displayFrame.getStartFrame() <= frame) && ((frame < panel.displayFrame.getFrameCount())))
		{
			// set the current frame (indexing from one):
			panel.displayFrame.setCurrentFrame(frame + 1);
		}
	} // Frame start spinner has changed
} // FrameStartChangeListener class
