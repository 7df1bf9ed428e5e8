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
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A dialog for showing the response of a roaming ROI (region of interest) on an image
 * in a MultiContrastAnalysisFrame. The time series data is displayed in its own
 * dialog box.
 */
public final class RoamingResponseDialog extends GraphWindow
{
	private static final String MODE_PREFERENCE_NAME = "multiROIMode";

	private final MultiContrastAnalysisFrame parentFrame;

	final MultiROIPlotMode.Panel plotModePanel = new MultiROIPlotMode.Panel();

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
		// shows exactly the given list. An empty list clears the existing series.
		if (dataSets.isEmpty())
			this.graphPanel.clearSeries();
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

	/**
	 * How the responses of several ROIs are plotted: each ROI individually, or the average of the
	 * ROIs together.
	 */
	public enum MultiROIPlotMode
	{
		/** Each ROI is plotted individually. */
		INDIVIDUAL("Individual", "Plot the response of each ROI individually"),

		/** The ROIs are averaged together. */
		AVERAGE("Average", "Plot the average response of all the ROIs together");

		/** The label of the mode's button. */
		private final String label;

		/** The tool tip of the mode's button. */
		private final String toolTip;

		MultiROIPlotMode(final String label, final String toolTip)
		{
			this.label = label;
			this.toolTip = toolTip;
		}

		/**
		 * Gets the user's preferred mode.
		 *
		 * @return the saved mode, or INDIVIDUAL if none is saved.
		 */
		static MultiROIPlotMode getPreferredMode()
		{
			final String name = Preferences.userRoot().node(PREFERENCES_NODE_NAME).get(MODE_PREFERENCE_NAME, INDIVIDUAL.name());
			for (MultiROIPlotMode mode : MultiROIPlotMode.values())
			{
				if (mode.name().equals(name))
					return mode;
			}
			return INDIVIDUAL;
		}

		/**
		 * Saves the user's preferred mode.
		 *
		 * @param mode the mode.
		 */
		static void savePreferredMode(final MultiROIPlotMode mode)
		{
			Preferences.userRoot().node(PREFERENCES_NODE_NAME).put(MODE_PREFERENCE_NAME, mode.name());
		}

		/**
		 * A panel of buttons to choose the plot mode, starting with the preferred mode. The chosen
		 * mode is saved as the preferred one, and the listeners added to the panel are told.
		 */
		public static class Panel extends JPanel
		{
			/** The listeners told when the mode is changed. */
			final List<ActionListener> registeredListeners = new CopyOnWriteArrayList<>();

			/** The buttons, one per mode, in the order of the modes. */
			private final JRadioButton[] buttons = new JRadioButton[MultiROIPlotMode.values().length];

			/**
			 * Creates the panel.
			 */
			public Panel()
			{
				this.setLayout(new GridBagLayout());
				final MultiROIPlotMode preferred = getPreferredMode();
				final ButtonGroup group = new ButtonGroup();
				final ActionListener listener = new RoamingResponseDialog$MultiROIPlotMode$Panel$PlotModeActionListener(this, this);
				for (MultiROIPlotMode mode : MultiROIPlotMode.values())
				{
					final JRadioButton button = new JRadioButton(mode.label, mode == preferred);
					button.setToolTipText(mode.toolTip);
					button.addActionListener(listener);
					group.add(button);
					this.buttons[mode.ordinal()] = button;
					GridBagConstrainer.constrain(this, button, GridBagConstraints.RELATIVE, 0, 1, 1,
					                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
				}
			}

			/**
			 * Gets the chosen plot mode.
			 *
			 * @return the mode.
			 */
			public MultiROIPlotMode getMultiROIPlotMode()
			{
				for (MultiROIPlotMode mode : MultiROIPlotMode.values())
				{
					if (this.buttons[mode.ordinal()].isSelected())
						return mode;
				}
				return INDIVIDUAL;
			}

			/**
			 * Adds a listener to be told when the plot mode is changed.
			 *
			 * @param listener the listener.
			 */
			public void addActionListener(final ActionListener listener)
			{
				this.registeredListeners.add(listener);
			}
		}
	}

} // class RoamingResponseDialog
