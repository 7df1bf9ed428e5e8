package com.velsavia.apps.jim;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The control for the first frame of the range that a movie frame plays. The spinner counts frames
 * from 1; the value of the panel counts them from 0.
 */
final class StartFrameControlPanel extends JPanel
{
	/**
	 * The movie frame controlled.
	 */
	final MovieFrame displayFrame;

	/**
	 * The spinner holding the start frame, counted from 1.
	 */
	final JSpinner startSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));

	/**
	 * Constructor.
	 *
	 * @param displayFrame the movie frame controlled.
	 */
	StartFrameControlPanel(final MovieFrame displayFrame)
	{
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		this.displayFrame = displayFrame;
		this.startSpinner.setToolTipText("The first frame played");
		this.add(new JLabel("Start frame:"));
		this.add(this.startSpinner);
		this.startSpinner.addChangeListener(new StartFrameControlPanel$FrameStartChangeListener(this));
	} // constructor

	/**
	 * Gets the start frame.
	 *
	 * @return the start frame, counted from 0.
	 */
	int getValue()
	{
		return ((Integer) this.startSpinner.getValue()).intValue() - 1;
	}

	/**
	 * Sets the start frame.
	 *
	 * @param frame the start frame, counted from 0.
	 */
	void setValue(final int frame)
	{
		final SpinnerNumberModel model = (SpinnerNumberModel) this.startSpinner.getModel();
		// Out-of-range frames are brought to the nearest end of the range.
		final int value = Math.max(((Integer) model.getMinimum()).intValue(),
															 Math.min(((Integer) model.getMaximum()).intValue(), frame + 1));
		this.startSpinner.setValue(value);
	}

	/**
	 * Sets the range to the frames of the movie now shown, starting at the first frame.
	 */
	void reset()
	{
		final int frameCount = Math.max(1, this.displayFrame.getFrameCount());
		this.startSpinner.setModel(new SpinnerNumberModel(1, 1, frameCount, 1));
	}
} // class StartFrameControlPanel
