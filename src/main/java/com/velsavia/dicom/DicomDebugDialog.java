/*
 * Builds a modal dialog with two check boxes for the DICOM debugging flags and a row of three
 * buttons, each wired to a listener that is given this dialog: one picks a log file, one copies
 * the boxes into DicomDebug, and one hides the dialog. The check boxes are package-visible so
 * those listeners can read them. Each time the dialog is shown, the boxes are reloaded from the
 * current DicomDebug flags, so settings changed elsewhere appear on reopening.
 */
package com.velsavia.dicom;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A dialog for setting the various DICOM debugging options.
 */
public class DicomDebugDialog
		extends JDialog
{
	/**
	 * DebugApplyListener reads this box on Apply and setVisible reloads it. Each box is written
	 * to, and reloaded from, the same DicomDebug flag, so reopening the dialog shows what Apply
	 * stored.
	 */
	final JCheckBox upperLayerCheckBox = new JCheckBox("Enable debugging of DICOM upper layer");
	final JCheckBox servicesCheckBox = new JCheckBox("Enable debugging of DICOM services");

	/**
	 * Sets up the dialog.
	 *
	 * @param jf the parent frame.
	 */
	public DicomDebugDialog(final JFrame jf)
	{
		// The third argument makes the dialog modal, so setVisible(true) blocks the caller until
		// Done hides it.
		super(jf, "DICOM Debugging Options", true);

		JPanel doneButtonPanel = new JPanel();
		doneButtonPanel.setLayout(new GridBagLayout());

		final JButton logFileButton = new JButton("Set Debug Log File");
		logFileButton.setToolTipText("Select the file to which debugging output will be written");
		logFileButton.addActionListener(new DebugLogFileListener(this));
		logFileButton.setMargin(ComponentUtils.NULL_INSETS);

		final JButton applyButton = new JButton("Apply");
		applyButton.setToolTipText("Apply these options");
		applyButton.addActionListener(new DebugApplyListener(this));
		applyButton.setMargin(ComponentUtils.NULL_INSETS);

		final JButton doneButton = new JButton("Done");
		doneButton.setToolTipText("Finish with DICOM debugging options");
		doneButton.addActionListener(new DebugDoneListener(this));
		doneButton.setMargin(ComponentUtils.NULL_INSETS);

		// Filler panels with weight 1.0 at both ends and 0.2 between the buttons take up the spare
		// width, so the buttons stay centred with small gaps as the dialog widens.
		GridBagConstrainer.constrain(doneButtonPanel, new JPanel(), 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(doneButtonPanel, logFileButton, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 5, 0, 5, 0);
		GridBagConstrainer.constrain(doneButtonPanel, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0.2, 0.2, 0, 0, 0, 0);
		GridBagConstrainer.constrain(doneButtonPanel, applyButton, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 5, 0, 5, 0);
		GridBagConstrainer.constrain(doneButtonPanel, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0.2, 0.2, 0, 0, 0, 0);
		GridBagConstrainer.constrain(doneButtonPanel, doneButton, GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 5, 0, 5, 0);
		GridBagConstrainer.constrain(doneButtonPanel, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.EAST, 1.0, 1.0, 0, 0, 0, 0);

		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(contentPane, this.upperLayerCheckBox, 0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 10, 0, 5);
		GridBagConstrainer.constrain(contentPane, this.servicesCheckBox, 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 10, 0, 5);
		GridBagConstrainer.constrain(contentPane, doneButtonPanel, 0, 2, 0, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 5, 0, 5, 0);

		// make the dialog just big enough to hold its contents
		this.pack();

		// Centring relies on the packed size, so it must come after pack().
		FrameUtils.centreComponent(this, jf);
	}

	/**
	 * Shows the dialog, initialising the states of the check boxes.
	 *
	 * @param makeVisible if <code>true</code> will show the dialog.
	 */
	@Override
	public void setVisible(final boolean makeVisible)
	{
		if (makeVisible)
		{
			// The boxes are loaded only when showing, so any box changes not applied before Done
			// are overwritten by the stored flags the next time the dialog opens.
			this.upperLayerCheckBox.setSelected(DicomDebug.isServicesDebug());
			this.servicesCheckBox.setSelected(DicomDebug.isUpperLayerDebug());
		}

		super.setVisible(makeVisible);
	}

}
