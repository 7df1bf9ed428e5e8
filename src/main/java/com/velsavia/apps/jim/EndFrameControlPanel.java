package com.velsavia.apps.jim;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The control for the last frame of the range that a movie frame plays. The spinner counts frames
 * from 1; the value of the panel counts them from 0.
 */
final class EndFrameControlPanel extends JPanel
{
	/**
	 * The movie frame controlled.
	 */
	final MovieFrame controller;

	/**
	 * The spinner holding the end frame, counted from 1.
	 */
	final JSpinner endFrameSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));

	/**
	 * Constructor.
	 *
	 * @param controller the movie frame controlled.
	 */
	EndFrameControlPanel(final MovieFrame controller)
	{
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		this.controller = controller;
		this.endFrameSpinner.setToolTipText("The last frame played");
		this.add(new JLabel("End frame:"));
		this.add(this.endFrameSpinner);
		this.endFrameSpinner.addChangeListener(new EndFrameControlPanel$FrameEndChangeListener(this));
	} // constructor

	/**
	 * Gets the end frame.
	 *
	 * @return the end frame, counted from 0.
	 */
	int getValue()
	{
		return ((Integer) this.endFrameSpinner.getValue()).intValue() - 1;
	}

	/**
	 * Sets the end frame.
	 *
	 * @param frame the end frame, counted from 0.
	 */
	void setValue(final int frame)
	{
		final SpinnerNumberModel model = (SpinnerNumberModel) this.endFrameSpinner.getModel();
		// Out-of-range frames are brought to the nearest end of the range.
		final int value = Math.max(((Integer) model.getMinimum()).intValue(),
															 Math.min(((Integer) model.getMaximum()).intValue(), frame + 1));
		this.endFrameSpinner.setValue(value);
	}

	/**
	 * Sets the range to the frames of the movie now shown, ending at the last frame.
	 */
	void reset()
	{
		final int frameCount = Math.max(1, this.controller.getFrameCount());
		this.endFrameSpinner.setModel(new SpinnerNumberModel(frameCount, 1, frameCount, 1));
	}
} // class EndFrameControlPanel
