package com.velsavia.license;

import com.velsavia.apps.jim.JimIcon;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Frame for displaying a license notice.
 */
class LicenseNoticeFrame extends JFrame
{
	/** the button to close the notice */
	private final JButton okButton = new JButton("OK");

	/**
	 * Constructor for a frame to display a license notice.
	 *
	 * @param scrollPane   the scroll pane to contain the license notice.
	 * @param licenseeName the name shown in the frame title.
	 * @param licenseCount the number shown after the name in the frame title.
	 */
	LicenseNoticeFrame(final JScrollPane scrollPane,
					   final String licenseeName,
					   final int licenseCount)
	{

		super("No License for " + licenseeName + " " + Integer.toString(licenseCount));
		this.setIconImages(JimIcon.getImages());

		scrollPane.setPreferredSize(UIScaling.scaleDimension(new Dimension(8 * 64,
																   8 * 64)));

		// format the OK button panel
		this.okButton.setToolTipText("<html>Click to dismiss this pop-up");
		final JPanel okButtonPanel = new JPanel();
		okButtonPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(okButtonPanel,
									 new JPanel(),
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(okButtonPanel,
									 this.okButton,
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.CENTER,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(okButtonPanel,
									 new JPanel(),
									 GridBagConstraints.RELATIVE, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// set up the frame
		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane,
									 scrollPane,
									 0, 0,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 okButtonPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		this.pack();
		FrameUtils.centreComponent(this, (JFrame)null);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
        this.setAlwaysOnTop(true);

		// create button listeners
		this.okButton.addActionListener(new CloseButtonListener(this));
	} // constructor

	/**
	 * Shows the frame and blocks until it has been hidden.
	 */
	public void showAndWait()
	{
		this.setVisible(true);
		while (this.isVisible())
			try
			{
				Thread.sleep(100);
			}
			catch (final InterruptedException e)
			{
				// tant pis
			}
	} // showAndWait()

} // class LicenseNoticeFrame
