package com.velsavia.apps.jim;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The control for the number of physical slices in each time frame of a movie. Changing it changes
 * the number of frames, so the slice and frame range controls are reset.
 */
final class NPhysicalSlicesControlPanel extends JPanel
{
	/**
	 * The movie frame controlled.
	 */
	private final MovieFrame frame;

	/**
	 * The spinner holding the number of physical slices.
	 */
	private final JSpinner nSlicesSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));

	/**
	 * Constructor.
	 *
	 * @param frame the movie frame controlled.
	 */
	NPhysicalSlicesControlPanel(final MovieFrame frame)
	{
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		this.frame = frame;
		this.nSlicesSpinner.setToolTipText("The number of physical slices in each time frame");
		this.add(new JLabel("Slices:"));
		this.add(this.nSlicesSpinner);
		this.nSlicesSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent e)
			{
				// The frame count follows from the slice count, so the dependent ranges are reset.
				final MovieFrame f = NPhysicalSlicesControlPanel.this.frame;
				if (f.physicalSlicePanel != null)
					f.physicalSlicePanel.reset();
				if (f.startFramePanel != null)
					f.startFramePanel.reset();
				if (f.endFramePanel != null)
					f.endFramePanel.reset();
				if (f.indicatorPanel != null)
					f.indicatorPanel.setNFrames(f.getFrameCount());
			}
		});
	} // constructor

	/**
	 * Gets the number of physical slices in each frame.
	 *
	 * @return the number of slices, at least 1.
	 */
	int getValue()
	{
		return ((Integer) this.nSlicesSpinner.getValue()).intValue();
	}

	/**
	 * Sets the number of physical slices in each frame.
	 *
	 * @param nSlices the number of slices.
	 */
	void setValue(final int nSlices)
	{
		final SpinnerNumberModel model = (SpinnerNumberModel) this.nSlicesSpinner.getModel();
		final int value = Math.max(((Integer) model.getMinimum()).intValue(),
															 Math.min(((Integer) model.getMaximum()).intValue(), nSlices));
		this.nSlicesSpinner.setValue(value);
	}

	/**
	 * Sets the range to the slices of the movie now shown, from 1 to all of them, at 1.
	 */
	void reset()
	{
		final ViewableImage image = this.frame.getViewableImage();
		final int totalSlices = (image != null) ? Math.max(1, image.getTotalNSlices()) : 1;
		this.nSlicesSpinner.setModel(new SpinnerNumberModel(1, 1, totalSlices, 1));
	}
} // class NPhysicalSlicesControlPanel
