package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listen for the Train button pushed on the RegionStatsTrainingFrame.
 */
class TrainActionListener
	implements ActionListener
	{
	/**
	 * The frame to notify.
	 */
	final RegionStatsTrainingFrame frame;

	/**
	 * Constructor.
	 *
	 * @param parentFrame the Region Stats Training Frame
	 */
	TrainActionListener(final RegionStatsTrainingFrame parentFrame)
		{
		// The listener holds the frame so that each button press calls that frame's startTraining.
		this.frame = parentFrame;
		} // constructor

	/**
	 * Listen for the Train button events.
	 */
	public void actionPerformed(final ActionEvent event)
		{
		// All checks for a running worker and missing inputs are done in startTraining.
		this.frame.startTraining();
		} // actionPerformed()

	} // class TrainActionListener
