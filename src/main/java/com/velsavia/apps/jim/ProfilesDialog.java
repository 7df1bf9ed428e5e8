package com.velsavia.apps.jim;

import com.velsavia.graph.DataBounds;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A window which displays image profiles.
 */
class ProfilesDialog extends GraphWindow
{
	/**
	 * These prefixes are swapped between the prefix label and the x readout by updateReadout,
	 * according to the orientation and units.
	 */
	private final static String ROW_LABEL = "Row=", COL_LABEL = "Col=", X_LABEL = "x=", Y_LABEL = "y=", INTENSITY_LABEL = "I=";

	// private data
	private UnitsButton unitsButton = new UnitsButton(this); // button to select between pixels and mm
	private HorizProfileButton horizProfileButton = new HorizProfileButton();
	private VerticalProfileButton verticalProfileButton = new VerticalProfileButton();
	private JLabel prefixLabel = new JLabel(ROW_LABEL);
	private JLabel readoutValueLabel = new JLabel(" ");
	private JLabel readoutUnitsLabel = new JLabel(UnitsButton.getUnitsLabel());
	private JLabel rangeUnitsLabel = new JLabel(UnitsButton.getUnitsLabel());

	/**
	 * Constructor for the window.
	 * @param parent the parent frame.
	 */
	ProfilesDialog(ImageDisplayFrame parent)
	{
		// The graph panel is made here and reached later as graphPanel.
		super("Profile", parent, parent.getIconImage(), new ProfilesGraphPanel());
		if (parent instanceof MovieFrame)
			// change the title for this profile
			this.setTitle("Movie Profile", parent.getIconImage());

		// The axis title follows the units selected now; the methods that change the data set it
		// again.
		this.graphPanel.setXLabel("Position / " + UnitsButton.getUnitsLabel());
		this.readoutValueLabel.setForeground(Color.black);
		// The horizontal button is not yet selected, so getOrientation takes its fallback of 0
		// (horizontal) for this first readout.
		this.updateReadout();

		// Add action listeners for the orientation changes
		OrientationActionListener orientationActionListener = new OrientationActionListener(parent, this);
		// The group keeps exactly one of the two orientation buttons selected once one has been
		// chosen.
		ButtonGroup orientationButtons = new ButtonGroup();
		orientationButtons.add(this.horizProfileButton);
		orientationButtons.add(this.verticalProfileButton);
		this.horizProfileButton.addActionListener(orientationActionListener);
		this.verticalProfileButton.addActionListener(orientationActionListener);
		// Horizontal is the starting orientation.
		this.horizProfileButton.setSelected(true);

		// panel to select units                                 
		GridBagConstrainer.constrain(this.rangePanel,
			this.unitsButton,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this.rangePanel,
			this.horizProfileButton,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this.rangePanel,
			this.verticalProfileButton,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		// spacer to take up the remaining width of the range panel
		JPanel rangeSpacerPanel = new JPanel();
		// A weight of 1.0 lets this spacer take all the spare width, keeping the buttons to the
		// left.
		GridBagConstrainer.constrain(this.rangePanel,
			rangeSpacerPanel,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);

		this.getContentPane();

		GridBagConstrainer.constrain(this.readoutPrefixPanel,
			this.prefixLabel,
			0, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 2);

		GridBagConstrainer.constrain(this.readoutPrefixPanel,
			this.readoutValueLabel,
			1, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 2);

		// The wider right inset of 10 separates the units from what follows in the readout.
		GridBagConstrainer.constrain(this.readoutPrefixPanel,
			this.readoutUnitsLabel,
			2, 0,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 10);

		this.setDoneButtonToolTipText("Finish with profiles");

		// Runs again now the orientation buttons are set, so the prefix labels match the
		// horizontal orientation.
		this.updateReadout();
		// The window size is only known after pack, and the placement below needs it.
		this.pack();

		// place the profile window to the right of the parent window, near its bottom
		Point parentLoc = parent.getLocation();
		Dimension parentSize = parent.getSize();
		Dimension windowSize = this.getSize();
		// The left edge sits on the parent's right edge, and the bottom sits 40 pixels above the
		// parent's bottom. For example, a parent at (100,50) of size 600x500 and a window 300 high
		// gives (700,210).
		this.setLocation((int)(parentLoc.getX() + parentSize.getWidth()),
			(int)(parentLoc.getY() + parentSize.getHeight() - windowSize.getHeight() - 40.0));
		// Pulls the window back onto the screen if that placement puts it off the edge.
		FrameUtils.makeFullyVisible(this);
	}


	/**
	 * Gets the current orientation of the profile.
	 * @return 0 for an horizontal profile; 1 for a vertical profile.
	 */
	int getOrientation()
	{
		// If neither button is selected, 0 (horizontal) is returned.
		if (this.horizProfileButton.isSelected())
			return 0;
		else if (this.verticalProfileButton.isSelected())
			return 1;
		else
			return 0;
	} // getOrientation


	/**
	 * Sets the orientation of the profile.
	 * @param orientation 0 for an horizontal profile; anything else for a vertical profile.
	 */
	void setOrientation(int orientation)
	{
		if (orientation == 0)
			this.horizProfileButton.setSelected(true);
		else
			this.verticalProfileButton.setSelected(true);
	}


	/**
	 * Removes this dialog from the parent frame, and clears the relevant profile data.
	 */

	void detachFromParent()
	{
		((ImageDisplayFrame)this.parentWindow).clearProfiles();
		((ImageDisplayFrame)this.parentWindow).onProfilesClosed();
	} // detachFromParent()


	/**
	 * Sets the profile data and updates the readout.
	 *
	 * @param zoomedSliceNumber the position of the profile line.
	 * @param mmOffset          the position of the first profile point.
	 * @param pixelOffset       the position of the last profile point.
	 * @param values            the actual image pixel values.
	 * @param minY              the minimum y value for the profile.
	 * @param maxY              the maximum y value for the profile.
	 * @param dataType          the pixel data type.
	 * @param complexMode       the complex mode.
	 */
	public void setProfileData(float zoomedSliceNumber,
		double mmOffset,
		double pixelOffset,
		double[] values,
		double minY,
		double maxY,
		PixelDataType dataType,
		ComplexMode complexMode)
	{
		// In pixel units the axis counts from 1, so both ends shift by 1. For example, offsets 0
		// and 255 plot from 1 to 256; in mm they are used unchanged.
		int posOffset = UnitsButton.isMmSelected() ? 0 : 1;
		double minX = mmOffset + posOffset;
		double maxX = pixelOffset + posOffset;

		LineSeries lineSeries = new LineSeries(minX, maxX, values, LocaleIndependentFormats.FOUR_DP_FORMAT, LocaleIndependentFormats.SIX_DP_FORMAT);
		this.graphPanel.replaceSeries(lineSeries, dataType, complexMode);
		this.graphPanel.setFixedRange(new DataBounds(minX, maxX, minY, maxY));
		this.graphPanel.setXLabel("Position / " + UnitsButton.getUnitsLabel());

		// The profile line position is shown to two decimals in mm, or as a 1-based whole pixel in
		// pixel units. For example, 4.0 shows as "5".
		if (UnitsButton.isMmSelected())
			this.readoutValueLabel.setText(LocaleIndependentFormats.TWO_DP_FORMAT.format(zoomedSliceNumber));
		else // pixels selected
			this.readoutValueLabel.setText(Integer.toString((int)(zoomedSliceNumber + 1.0f)));
	} // setProfileData


	/**
	 * Clears any existing profile.
	 */
	public void clearProfile()
	{
		// The readout is blanked so no position from the old profile remains.
		this.removeAllDataSets();
		this.graphPanel.setXLabel("Position / " + UnitsButton.getUnitsLabel());
		this.readoutValueLabel.setText("");
	}


	/**
	 * Force the graphPanel to repaint itself.
	 */
	void repaintGraph()
	{
		this.graphPanel.repaint();
	}


	/**
	 * Mouse has been clicked, so update the mouse readout.
	 *
	 * @param xClicked    x value where mouse has been clicked.
	 * @param yClicked    y value where mouse has been clicked.
	 * @param pixelType   the pixel data type.
	 * @param complexMode the complex mode.
	 */
	@Override
	public void showXY(double xClicked, double yClicked, PixelDataType pixelType, ComplexMode complexMode)
	{
		// round the x value to two decimal places for the readout
		super.showXY(Math.round(xClicked * 100.0) / 100.0, yClicked, pixelType, complexMode);

		// pass the clicked position on to the parent frame
		((ImageDisplayFrame)this.parentWindow).addProfileAtOffset(
			((ImageDisplayFrame)this.parentWindow).scrollableDisplay.getLayoutPanel(),
			xClicked - (UnitsButton.isMmSelected() ? 0 : 1),
			this);
	} // showXY


	/**
	 * Updates the readout and the profile in the parent frame.
	 */
	@Override
	public void showXY()
	{
		super.showXY();

		((ImageDisplayFrame)this.parentWindow).addProfileToPanel(
			((ImageDisplayFrame)this.parentWindow).scrollableDisplay.getLayoutPanel(),
			this);
	} // showXY


	/**
	 * If the graph is made invisible, make sure it is removed from the parent frame.
	 *
	 * @param visible true if the graph is to be made visible.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// The parent drops its profiles before the window is hidden; showing the window does
		// nothing to the parent.
		if (!visible)
			this.detachFromParent();
		super.setVisible(visible);
	} // setVisible


	/**
	 * Checks if the x-axis (position) should be zero-based.
	 *
	 * @return <code>true</code> if the x-axis (position) should be zero-based (i.e. the units button has been selected
	 * and the x-axis scale is in mm); <code>false</code> otherwise (e.g. the x-axis scale is in pixels).
	 */
	public boolean isZeroBased()
	{
		return UnitsButton.isMmSelected();
	} // isZeroBased


	/**
	 * Sets the label that is used to show the units.
	 *
	 * @param label the label to use.
	 */
	void setUnitsLabel(String label)
	{
		this.readoutUnitsLabel.setText(label);
		this.rangeUnitsLabel.setText(label);
		this.updateReadout();
	} // setUnitsLabel


	/**
	 * Update the panel that shows the position and intensity. This just works out the alternative strings to be used
	 * and calls <code>setReadout()</code> in the parent class.
	 */
	void updateReadout()
	{
		String xString = X_LABEL, yString = INTENSITY_LABEL;
		switch (this.getOrientation())
		{
			case 0:
				// When the units button is selected, x and y labels are used; otherwise row and
				// column labels are used.
				if (this.unitsButton.isSelected())
				{
					this.prefixLabel.setText(Y_LABEL);
					xString = X_LABEL;
				}
				else // pixels are selected
				{
					this.prefixLabel.setText(ROW_LABEL);
					xString = COL_LABEL;
				}
				break;

			case 1:
				if (this.unitsButton.isSelected())
				{
					this.prefixLabel.setText(X_LABEL);
					xString = Y_LABEL;
				}
				else // pixels are selected
				{
					this.prefixLabel.setText(COL_LABEL);
					xString = ROW_LABEL;
				}
				break;

			default:
				// getOrientation only returns 0 or 1, so this branch cannot be reached.
				assert (false) : "unknown orientation";
		} // switch (this.getOrientation())

		this.setReadout(GridMode.XY,
			xString, yString,
			UnitsButton.getUnitsLabel(),
			null);
	} // updateReadout()
} // class ProfilesDialog
