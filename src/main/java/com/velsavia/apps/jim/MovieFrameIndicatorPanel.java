package com.velsavia.apps.jim;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A bar that shows where in the movie a movie frame is: one cell for each time frame, with the
 * current frame and the played range marked. The movie player tells it the current frame.
 */
final class MovieFrameIndicatorPanel extends JPanel
{
	/**
	 * The movie frame whose position is shown.
	 */
	private final MovieFrame frame;

	/**
	 * The number of time frames; 0 when no movie is loaded.
	 */
	private int nFrames = 0;

	/**
	 * The current time frame, counted from 0.
	 */
	private int currentFrame = 0;

	/**
	 * Constructor.
	 *
	 * @param frame the movie frame whose position is shown.
	 */
	MovieFrameIndicatorPanel(final MovieFrame frame)
	{
		this.frame = frame;
		this.setPreferredSize(new Dimension(100, 12));
		this.setToolTipText("The current frame of the movie");
	} // constructor

	/**
	 * Sets the number of time frames shown.
	 *
	 * @param nFrames the number of frames; 0 when no movie is loaded.
	 */
	void setNFrames(final int nFrames)
	{
		this.nFrames = Math.max(0, nFrames);
		this.repaint();
	}

	/**
	 * Sets the current time frame, and moves the movie to it: the player steps the movie through
	 * this control.
	 *
	 * @param frameIndex the current frame, counted from 0.
	 */
	void setCurrentFrame(final int frameIndex)
	{
		this.currentFrame = frameIndex;
		this.repaint();
		this.frame.setSliceFrame(frameIndex);
	}

	/**
	 * Draws the cells, the played range and the current frame.
	 */
	@Override
	protected void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		final int width = this.getWidth();
		final int height = this.getHeight();
		if (this.nFrames <= 0 || !this.isEnabled())
			return;
		final int start = Math.max(0, this.frame.getStartFrame());
		final int end = Math.min(this.nFrames - 1, this.frame.getEndFrame());
		for (int i = 0; i < this.nFrames; i++)
		{
			final int x0 = (i * width) / this.nFrames;
			final int x1 = ((i + 1) * width) / this.nFrames;
			if (i == this.currentFrame)
				g.setColor(Color.RED);
			else if (i >= start && i <= end)
				g.setColor(Color.GRAY);
			else
				g.setColor(Color.LIGHT_GRAY);
			g.fillRect(x0, 0, Math.max(1, x1 - x0 - 1), height);
		}
	}
} // class MovieFrameIndicatorPanel
