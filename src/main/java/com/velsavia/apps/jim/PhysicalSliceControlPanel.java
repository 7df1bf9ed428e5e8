package com.velsavia.apps.jim;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The control for the physical slice that a movie frame shows. The spinner counts slices from 1;
 * the value of the panel counts them from 0.
 */
final class PhysicalSliceControlPanel extends JPanel
{
	/**
	 * The movie frame controlled.
	 */
	private final MovieFrame frame;

	/**
	 * The spinner holding the slice, counted from 1.
	 */
	private final JSpinner sliceSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));

	/**
	 * Constructor.
	 *
	 * @param frame the movie frame controlled.
	 */
	PhysicalSliceControlPanel(final MovieFrame frame)
	{
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		this.frame = frame;
		this.sliceSpinner.setToolTipText("The physical slice shown");
		this.add(new JLabel("Slice:"));
		this.add(this.sliceSpinner);
		this.sliceSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent e)
			{
				// setPhysicalSlice sets this panel only when the value differs, so this does not loop.
				PhysicalSliceControlPanel.this.frame.setPhysicalSlice(PhysicalSliceControlPanel.this.getValue());
			}
		});
	} // constructor

	/**
	 * Gets the slice shown.
	 *
	 * @return the slice, counted from 0.
	 */
	int getValue()
	{
		return ((Integer) this.sliceSpinner.getValue()).intValue() - 1;
	}

	/**
	 * Sets the slice shown.
	 *
	 * @param slice the slice, counted from 0.
	 */
	void setValue(final int slice)
	{
		final SpinnerNumberModel model = (SpinnerNumberModel) this.sliceSpinner.getModel();
		final int value = Math.max(((Integer) model.getMinimum()).intValue(),
															 Math.min(((Integer) model.getMaximum()).intValue(), slice + 1));
		this.sliceSpinner.setValue(value);
	}

	/**
	 * Sets the range to the physical slices of the movie now shown, at the first slice.
	 */
	void reset()
	{
		final int sliceCount = Math.max(1, this.frame.getSliceCount());
		this.sliceSpinner.setModel(new SpinnerNumberModel(1, 1, sliceCount, 1));
	}
} // class PhysicalSliceControlPanel
