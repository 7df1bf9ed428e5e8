package com.velsavia.multisliceimage.roi;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog in which the user types the geometry of a new ROI, which is added to the selected slice of a frame.
 * <p>
 * Positions and sizes are in mm, in the co-ordinates that the ROIs use.
 */
@SuppressWarnings("serial")
public abstract class ROICreateDialog extends JDialog
{
	/**
	 * The frame to which created ROIs are added.
	 */
	final CanAddROIToFrame frame;

	/**
	 * The panel holding the labelled fields.
	 */
	private final JPanel fieldsPanel = new JPanel(new GridLayout(0, 2, 5, 5));

	/**
	 * Constructs a new dialog.
	 *
	 * @param frame the frame to which created ROIs are added.
	 * @param title the title of the dialog.
	 */
	ROICreateDialog(final CanAddROIToFrame frame, final String title)
	{
		super(frame.getFrame(), title, false);
		this.frame = frame;

		final JButton createButton = new JButton("Create");
		createButton.setToolTipText("Create the ROI on the selected slice");
		createButton.addActionListener((ActionEvent e) -> this.create());
		final JButton closeButton = new JButton("Close");
		closeButton.addActionListener((ActionEvent e) -> this.setVisible(false));
		final JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(createButton);
		buttonsPanel.add(closeButton);

		this.getContentPane().setLayout(new BorderLayout(5, 5));
		this.getContentPane().add(this.fieldsPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
	}

	/**
	 * Adds a labelled field to the dialog.
	 *
	 * @param label the label for the field.
	 * @param initialValue the initial text of the field.
	 * @return the field.
	 */
	JTextField addField(final String label, final String initialValue)
	{
		final JTextField field = new JTextField(initialValue, 8);
		this.fieldsPanel.add(new JLabel(label));
		this.fieldsPanel.add(field);
		this.pack();
		return field;
	}

	/**
	 * Reads a number from a field.
	 *
	 * @param field the field.
	 * @param name the name of the value, for the error message.
	 * @return the number.
	 * @throws ROIException if the field does not hold a number.
	 */
	static double getValue(final JTextField field, final String name)
		throws ROIException
	{
		try
		{
			return Double.parseDouble(field.getText().trim());
		}
		catch (NumberFormatException e)
		{
			throw new ROIException("invalid " + name + ": \"" + field.getText().trim() + "\"");
		}
	}

	/**
	 * Creates a ROI from the values in the dialog.
	 *
	 * @return the new ROI.
	 * @throws ROIException if the values do not make a valid ROI.
	 */
	abstract ROI createROI()
		throws ROIException;

	/**
	 * Creates the ROI and adds it to the selected slice of the frame.
	 */
	private void create()
	{
		final Integer slice = this.frame.getSelectedSlice();
		if (slice == null)
		{
			this.frame.showError("you must select a slice first");
			return;
		}
		try
		{
			final ROI roi = this.createROI();
			roi.setSlice(slice);
			if (this.frame.addROI(roi))
				this.frame.showStatus(roi.getDescription() + " ROI created on slice " + (slice + 1));
		}
		catch (ROIException e)
		{
			this.frame.showError(e.getMessage());
		}
	}
}
