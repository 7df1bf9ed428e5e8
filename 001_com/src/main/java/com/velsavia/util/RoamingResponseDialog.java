package com.velsavia.util;

import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.util.List;

/**
 * A dialog for showing the response of a roaming ROI (region of interest) on an image
 * in a MultiContrastAnalysisFrame. The time series data is displayed in its own
 * dialog box.
 */
public final class RoamingResponseDialog extends GraphWindow
{
	private static final String MODE_PREFERENCE_NAME = "multiROIMode";

	private final MultiContrastAnalysisFrame parentFrame;

	final RoamingResponseDialog$MultiROIPlotMode$Panel plotModePanel = new RoamingResponseDialog$MultiROIPlotMode$Panel();

	/**
	 * Creates an RoamingResponseDialog.
	 *
	 * @param parent the MultiContrastAnalysisFrame that invoked this dialog.
	 */
	RoamingResponseDialog(MultiContrastAnalysisFrame parent)
	{
		super("Roaming Response", parent, null, false, true, true);
		this.parentFrame = parent;

		this.graphPanel.setYLabel("Intensity");

		this.setReadout(GridMode.XY, "Time point=", "Intensity=", (String) null, (String) null);

		this.setDoneButtonToolTipText("Finish with roaming response");

		// The dialog is placed 10 px right of the parent's right edge and 20 px below its top. For
		// example, a parent at (100, 50) that is 800 wide puts the dialog at (910, 70).
		Dimension parentDim = parent.getSize();
		Point parentPoint = parent.getLocation();
		int x = (int) (parentPoint.getX() + parentDim.getWidth() + 10.0);
		int y = (int) (parentPoint.getY() + 20.0);

		this.extrasPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.extrasPanel,
									 this.plotModePanel,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.00,
									 0, 0, 0, 0);


		this.setLocation(x, y);
		// Called after setLocation so it works on the final position.
		FrameUtils.makeFullyVisible(this);
	} // RoamingResponseDialog()


	/**
	 * Set the data sets to be displayed.
	 * This method deletes any existing lines and replaces it with the contents of the
	 * given list of LineSeries.
	 *
	 * @param dataSets a List of LineSeries instances.
	 */
	public void setDataSets(List<LineSeries> dataSets)
	{
		// The first series replaces whatever is plotted and the rest are appended, so the plot
		// shows exactly the given list. An empty list calls neither method, so existing series
		// stay; setDataSets() clears them.
		int index = 0;
		for (LineSeries lineSeries : dataSets)
		{
			if (index == 0)
				this.graphPanel.replaceSeries(lineSeries, PixelDataType.FLOAT, (ComplexMode) null);
			else
				this.graphPanel.addSeries(lineSeries);
			index++;
		}
		// The visible range is recomputed only after every series has been added.
		this.setVisibleRange();
		// The x label is re-read from the parent on each update so it follows the parent's current
		// axis.
		this.graphPanel.setXLabel(this.parentFrame.getXAxisLabel());
	} // setDataSets()


	/**
	 * Clear the data sets to be displayed.
	 * This method removes any existing roaming samples responses.
	 */
	public void setDataSets()
	{
		this.graphPanel.clearSeries();
		this.graphPanel.setXLabel(this.parentFrame.getXAxisLabel());
	} // setDataSets()


	/**
	 * Enable or disable the window.
	 * Enabling the window is the same as showing it, and disabling it is the same as hiding it.
	 *
	 * @param visible true to enable the window.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		// Hiding clears the series, so old roaming responses are not shown the next time the
		// dialog appears.
		if (!visible)
			this.setDataSets();
		super.setVisible(visible);
	} // setVisible()


	private static final String PREFERENCES_NODE_NAME = "/com/velsavia/util/RoamingResponse";

} // class RoamingResponseDialog
