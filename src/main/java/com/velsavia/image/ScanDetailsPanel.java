package com.velsavia.image;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that shows the details of a scan: the patient, the study, the series and the
 * dimensions of the image.
 * <p>
 * Used in place of a file name where an image does not come from a file (e.g. an image imported
 * from DICOM files).
 */
class ScanDetailsPanel extends JPanel
{
	/**
	 * Label showing the patient name and ID.
	 */
	private final JLabel patientLabel = new JLabel();

	/**
	 * Label showing the study ID and scan date.
	 */
	private final JLabel studyLabel = new JLabel();

	/**
	 * Label showing the series number and description.
	 */
	private final JLabel seriesLabel = new JLabel();

	/**
	 * Label showing the image dimensions.
	 */
	private final JLabel dimensionsLabel = new JLabel();

	/**
	 * Creates a ScanDetailsPanel.
	 *
	 * @param oneLine if true, the details are laid out on one line; otherwise, one under another.
	 */
	ScanDetailsPanel(final boolean oneLine)
	{
		this.setLayout(new GridBagLayout());

		final JLabel[] labels = {this.patientLabel, this.studyLabel, this.seriesLabel, this.dimensionsLabel};
		for (int i = 0; i < labels.length; i++)
			GridBagConstrainer.constrain(this,
				labels[i],
				oneLine ? i : 0, oneLine ? 0 : i, // x, y
				1, 1,                              // gridwidth, gridheight
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,                          // weightx, weighty
				0, 0, 0, oneLine ? 5 : 0);         // top, left, bottom, right
	} // constructor

	/**
	 * Shows the details of an image.
	 *
	 * @param image the image whose details to show.
	 */
	void setScanDetails(final ReadableImage image)
	{
		this.patientLabel.setText("Patient: " + ScanDetailsPanel.text(image.getPatientName()) +
								  " (ID " + ScanDetailsPanel.text(image.getPatientID()) + ")");

		final Date scanDate = image.getScanDate();
		this.studyLabel.setText("Study: " + ScanDetailsPanel.text(image.getStudyID()) +
								(scanDate != null ? ", " + DateFormat.getDateTimeInstance().format(scanDate) : ""));

		final Integer seriesNumber = image.getSeriesNumber();
		this.seriesLabel.setText("Series: " + (seriesNumber != null ? seriesNumber.toString() : "?") +
								 " " + ScanDetailsPanel.text(image.getSeriesDescription()));

		final int[] dims = image.getDims();
		final StringBuilder dimsText = new StringBuilder("Dimensions: ");
		// dimensions are held most significant first; show them as columns x rows x ...
		for (int i = dims.length - 1; i >= 0; i--)
		{
			dimsText.append(dims[i]);
			if (i > 0)
				dimsText.append("\u00d7");
		}
		this.dimensionsLabel.setText(dimsText.toString());
	} // setScanDetails()

	/**
	 * Enables or disables this panel and its labels.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.patientLabel.setEnabled(enabled);
		this.studyLabel.setEnabled(enabled);
		this.seriesLabel.setEnabled(enabled);
		this.dimensionsLabel.setEnabled(enabled);
	} // setEnabled()

	/**
	 * Returns a String for display, or "?" if it is null or empty.
	 */
	private static String text(final String s)
	{
		return (s == null || s.trim().length() == 0) ? "?" : s.trim();
	} // text()

} // class ScanDetailsPanel
