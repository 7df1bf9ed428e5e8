package com.velsavia.apps.jim;

import com.velsavia.license.License;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Jim About dialog.
 *
 */
public class AboutDialog extends JDialog
{
	/**
	 * Unscaled base value; scaledWidth below is what the dialog and the text panel use.
	 */
	private static final int baseWidth = 180;
	/**
	 * Passed as the text panel's height, and DescriptionPanel also derives its font size from it,
	 * so changing it affects both.
	 */
	static final int scaledWidth = UIScaling.scaleInt(baseWidth);

	/**
	 * Constructs the dialog.
	 *
	 * @param parent  the parent frame of this dialog
	 * @param license the current license, which may be <code>null</code>
	 */
	public AboutDialog(final JFrame parent,
					   final License license)
	{
		super(parent, "About Jim");
		GridBagLayout gridbag = new GridBagLayout();
		Container dialog = this.getContentPane();
		dialog.setLayout(gridbag);

		JPanel bannerPanel = new JPanel();
		bannerPanel.setLayout(gridbag);
		bannerPanel.setBackground(Color.BLACK);
		// The banner reuses the splash window's icon, so its width sets the width of the text
		// panel below.
		JLabel bannerLabel = new JLabel(SplashWindowWorker$SplashWindow.bannerIcon, JLabel.CENTER);

		GridBagConstrainer.constrain(bannerPanel,
				bannerLabel,
				0, 0, 1, 1,                // x, y, width, height
				GridBagConstraints.NONE, GridBagConstraints.CENTER,
				0.0, 0.0,                   // weight x, y
				0, 0, 0, 0);                // external padding: top, left, bottom, right

		int bannerWidth = SplashWindowWorker$SplashWindow.bannerIcon.getIconWidth();
		// Same width as the banner so the stacked panels line up; height comes from scaledWidth.
		JPanel textPanel = new AboutDialog$DescriptionPanel(bannerWidth, scaledWidth, license);
		textPanel.setLayout(gridbag);

		JPanel ccPanel = new JPanel();
		ccPanel.setLayout(gridbag);
		final DoneButton doneButton = new DoneButton(this, "Done", "Finish with About");
		JPanel leftPanel = new JPanel();
		// Empty panels with weight 1.0 on either side take up the spare width, keeping the Done
		// button centred.
		GridBagConstrainer.constrain(ccPanel,
				leftPanel,
				0, 0, 1, 1,                // x, y, width, height
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
				1.0, 0.0,                   // weight x, y
				0, 0, 0, 0);                // external padding: top, left, bottom, right
		GridBagConstrainer.constrain(ccPanel,
				doneButton,
				1, 0, 1, 1,                // x, y, width, height
				GridBagConstraints.NONE, GridBagConstraints.CENTER,
				0.0, 0.0,                   // weight x, y
				0, 0, 0, 2);              // external padding: top, left, bottom, right
		JPanel rightPanel = new JPanel();
		GridBagConstrainer.constrain(ccPanel,
				rightPanel,
				2, 0, 1, 1,                // x, y, width, height
				GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
				1.0, 0.0,                   // weight x, y
				0, 0, 0, 0);                // external padding: top, left, bottom, right

		if (bannerPanel != null)
			GridBagConstrainer.constrain(dialog,
					bannerPanel,
					0, GridBagConstraints.RELATIVE, 1, 1,                // x, y, width, height
					GridBagConstraints.NONE, GridBagConstraints.CENTER,
					0.0, 0.0,                   // weight x, y
					0, 0, 0, 0);                // external padding: top, left, bottom, right
		GridBagConstrainer.constrain(dialog,
				textPanel,
				0, GridBagConstraints.RELATIVE, 1, 1,                // x, y, width, height
				GridBagConstraints.NONE, GridBagConstraints.CENTER,
				0.0, 0.0,                   // weight x, y
				0, 0, 0, 0);                // external padding: top, left, bottom, right
		GridBagConstrainer.constrain(dialog,
				ccPanel,
				0, GridBagConstraints.RELATIVE, 1, 1,                // x, y, width, height
				GridBagConstraints.NONE, GridBagConstraints.CENTER,
				0.0, 0.0,                   // weight x, y
				0, 0, 0, 0);                // external padding: top, left, bottom, right

		// Must come before getSize(), which reports no usable size until the dialog has been
		// packed.
		this.pack();

		/* start dialog in centre of parent window */
		Point parentLocation = new Point(0, 0);
		// With no parent, the dialog is centred on the screen, taken as a parent at (0, 0) with
		// the screen's size.
		Dimension parentSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (parent != null)
		{
			parentLocation = parent.getLocation();
			parentSize = parent.getSize();
		}
		Dimension dialogSize = this.getSize();
		// For example, a parent at x=100 that is 800 wide and a dialog 300 wide give 100 + 250 =
		// 350.
		int startx = parentLocation.x + (parentSize.width - dialogSize.width) / 2;
		int starty = parentLocation.y + (parentSize.height - dialogSize.height) / 2;
		this.setLocation(startx, starty);

		this.setResizable(false);

		FrameUtils.makeFullyVisible(this);
	}

	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);
		// Only hiding notifies ImageDisplayFrame; showing the dialog does not.
		if (!b)
		{
			ImageDisplayFrame.closeAboutDialog();
		}
	}

}
