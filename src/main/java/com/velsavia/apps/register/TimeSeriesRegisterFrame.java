/*
 * Builds the Time Series Registration window: it lays out panels for the threshold mask, the
 * transform and rescaling, the cost function and feature ROIs, and the options in a scrollable
 * grid. On Register, it gathers their settings into a TimeSeriesRegisterWorker and starts it. All
 * panels and the pop-up graphs check box read their initial settings from the same user
 * preferences node. setDefaults and savePreferences pass to the superclass first, then to each
 * panel in turn, and finally handle the check box themselves. The x-axis methods label graph
 * positions as time points starting at 1 with step 1.
 */
package com.velsavia.apps.register;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PreferencesSettable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The "Time Series Registration" frame.
 */
public class TimeSeriesRegisterFrame extends MultiContrastAnalysisFrame implements PreferencesSettable
{
	/**
	 * The title of the frame.
	 */
	private static final String title = "Time Series Registration";

	/**
	 * The preferences node path for saving preferences.
	 */
	private static final String prefsNodePath = "/com/velsavia/apps/register/timeseries";

	/**
	 * The Preferences key for pop-up graphs.
	 */
	private static final String popUpGraphsKey = "popUpGraphs";

	private final ThresholdMaskPanel maskPanel; // panel for threshold/mask settings

	private TransformPanel rescalePanel; // panel for specifying rescaling
	private CostFunctionPanel roiPanel; // panel for ROI settings

	private final OptionsPanel paramPanel; // panel for specifying the parameters for registration

	/**
	 * Its value is handed to the worker in doIt, and it is stored under popUpGraphsKey, defaulting
	 * to unchecked when no value is saved.
	 */
	private final JCheckBox popUpGraphsCheckBox = new JCheckBox("Pop up graphs showing the registration parameters found");

	/**
	 * Creates a frame that is not attached to an image viewer.
	 */
	public TimeSeriesRegisterFrame()
	{
		// Passing a null viewer makes the constructor place the frame centred horizontally, 25
		// pixels from the top of the screen.
		this((ImageViewer)null);
	}

	/**
	 * Creates the frame.
	 *
	 * @param imageViewer the image viewer invoking this frame, or null.
	 */
	public TimeSeriesRegisterFrame(ImageViewer imageViewer)
	{
		// The superclass gets the same preferences node path that is read just below for the
		// panels' own settings.
		super(imageViewer,
			  title,
			  "time point",
			  128,
			  prefsNodePath);
		this.setIconImages(AppIcons.getIcons());

		// get preferences
		Preferences imagePrefs = Preferences.userRoot().node(prefsNodePath);

		// set up the content pane for this frame
		this.maskPanel = new ThresholdMaskPanel(this, imagePrefs, false);
		this.popUpGraphsCheckBox.setSelected(imagePrefs.getBoolean(popUpGraphsKey, false));

		this.setActionDescription("image registration");
		this.loadResultButton.setToolTipText("Select if you want to load the registered image as the Overlay image");
		this.saveToDiskButton.setToolTipText("Select if you want to save the registered image to disk");

		this.doItButton.setText("Register");
		this.doItButton.setToolTipText("Do the registration");
		this.doneButton.setToolTipText("Finish with Image Registration");

		JPanel registrationPanel = new JPanel();
		registrationPanel.setBorder(new TitledBorder("Registration parameters"));
		registrationPanel.setLayout(new GridBagLayout());
		// The ROI and rescale panel fields are not final, but this constructor is the only place
		// that assigns them.
		this.roiPanel = new CostFunctionPanel(this, imagePrefs, true);

		this.rescalePanel = new TransformPanel(false, imagePrefs);

		this.paramPanel = new OptionsPanel(this, imagePrefs);

		// With gridy RELATIVE, the mask panel and then the rescale panel each take the next row of
		// column 0; the later components use fixed rows 4 to 7 below them.
		GridBagConstrainer.constrain(registrationPanel,
									 this.maskPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(registrationPanel,
									 this.rescalePanel,
									 0, GridBagConstraints.RELATIVE,
									 3, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		this.rescalePanel.setRescaleToolTip("<html>Select to rescale the intensity of the registered<br>" +
											"images to match the registration target image");

		this.popUpGraphsCheckBox.setToolTipText("<html>Select if you want to pop up graphs showing<br>" +
												"the registration parameters that have been found");
		GridBagConstrainer.constrain(registrationPanel,
									 this.roiPanel,
									 0, 4,
									 3, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// This empty panel in column 2 of row 5 has a horizontal weight of 1, so it gives that
		// column a share of any extra width.
		GridBagConstrainer.constrain(registrationPanel,
									 new JPanel(),
									 2, 5,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(registrationPanel,
									 this.paramPanel,
									 0, 6,
									 GridBagConstraints.REMAINDER, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(registrationPanel,
									 this.popUpGraphsCheckBox,
									 0, 7,
									 3, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0,
									 2, 0);

		this.setScrollableContent(registrationPanel);
		// Only the scroll pane fills in both directions and has a vertical weight (4.0), so it
		// takes any height the frame gains, while the bottom panel keeps its natural height.
		GridBagConstrainer.constrain(this.getContentPane(),
									 this.getScrollPane(),
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.WEST,
									 1.0, 4.0,
									 0, 0, 0, 0);

		GridBagConstrainer.constrain(this.getContentPane(),
									 this.bottomPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.SOUTH,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// pack must run before getSize, so that frameSize holds the packed preferred size used for
		// placement.
		this.pack();

		// centre the frame in a sensible location
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		// For a 1920x1080 screen and a 600x700 frame, no viewer gives (660, 25); with a viewer the
		// frame goes to (1320, 340), the lower-right corner with 40 pixels left free at the
		// bottom.
		if(imageViewer == null)
			this.setLocation((screenSize.width - frameSize.width) / 2,
							 25);
		else
			this.setLocation(screenSize.width - frameSize.width,
							 screenSize.height - frameSize.height - 40);

		// make sure the frame is fully visible on the screen
		FrameUtils.makeFullyVisible(this);

		this.showStatus();

	} // constructor


	/**
	 * Restores the default preferences for this <code>TimeSeriesRegisterFrame</code>.
	 */
	@Override
	public void setDefaults()
	{
		// After the superclass and the panels reset, the check box goes back to false, the same
		// default used when reading preferences.
		super.setDefaults();
		this.maskPanel.setDefaults();
		this.rescalePanel.setDefaults();
		this.roiPanel.setDefaults();
		this.paramPanel.setDefaults();
		this.popUpGraphsCheckBox.setSelected(false);

		this.showStatus("defaults set");

	} // setDefaults()


	@Override
	public void savePreferences(Preferences prefs)
		throws InvalidArgumentException
	{
		// If any part throws InvalidArgumentException, the later panels, the check box value and
		// the status message are skipped.
		super.savePreferences(prefs);

		this.maskPanel.savePreferences(prefs);

		this.rescalePanel.savePreferences(prefs);

		this.roiPanel.savePreferences(prefs);

		this.paramPanel.savePreferences(prefs);

		prefs.putBoolean(popUpGraphsKey, this.popUpGraphsCheckBox.isSelected());

		this.showStatus("settings saved.");

	} // savePreferences()


	/**
	 * Shows a status message in the status text of the frame.
	 *
	 * @param message The message to show.
	 *                If <code>message</code> is null, just the "Register: " prefix is shown.
	 */
	@Override
	public void showStatus(String message)
	{
		// A null message leaves only the "Register: " prefix showing.
		if(message != null)
			this.statusText.setText("Register: " + message);
		else
			this.statusText.setText("Register: ");

	} // showStatus(String)


	/**
	 * Does the time series registration.
	 *
	 * @throws InvalidArgumentException If there are problems with the parameters for doing the registration,
	 *                                  or the ROIs cannot be read.
	 */
	@Override
	public void doIt()
		throws InvalidArgumentException
	{
		// The finally block restores ready cursors as soon as the worker has started or an
		// exception is thrown; it does not wait for the registration to finish.
		this.busyCursors();

		try
		{
			// InvalidImageException from any of these panel reads, or from building the worker, is
			// caught below and reported.
			Double thresholdFraction = this.maskPanel.getThreshold();
			MaskBitSet mask = this.maskPanel.getBinaryMask();
			File maskFile = this.maskPanel.getMaskROIFile();

			CostFunction costFunction = this.roiPanel.getCostFunction();
			Float jBFthreshold = this.paramPanel.getJBFThreshold();
			List featureROIs = null;

			try
			{
				// An IOException is rethrown with its cause attached; an UnsetFileException
				// becomes a request to set the ROI file for edge matching, with no cause.
				featureROIs = this.roiPanel.getFeatureROIs();
			}
			catch(IOException ex)
			{
				throw new InvalidArgumentException("could not read ROIs: " + ex.getMessage(), ex);
			}
			catch(UnsetFileException ex)
			{
				throw new InvalidArgumentException("set the ROI file for edge matching");
			}

			TimeSeriesRegisterWorker worker = new TimeSeriesRegisterWorker(this,
																		   this.rescalePanel.getTransform(),
																		   this.getNContrasts(),
																		   this.rescalePanel.isRescaleIntensities(),
																		   thresholdFraction,
																		   mask,
																		   maskFile,
																		   costFunction,
																		   featureROIs,
																		   this.roiPanel.getTimePoint(),
																		   jBFthreshold,
																		   this.popUpGraphsCheckBox.isSelected());
			// The worker is registered with the frame before execute is called.
			this.addActionWorker(worker);
			worker.execute();
			this.showStatus("registration started ...");
		}
		catch(InvalidImageException e)
		{
			// The error is shown in the status line and then rethrown as InvalidArgumentException,
			// the only checked exception doIt declares.
			this.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		finally
		{
			this.readyCursors();
		}

	} // doIt()


	/**
	 * With a start of 1, a step of 1 and the label "time point", graph x values number the time
	 * points 1, 2, 3 and so on.
	 */
	@Override
	public float getXStart()
	{
		return 1.0f;

	} // getXStart()


	@Override
	public float getDeltaX()
	{
		return 1.0f;

	} // getDeltaX()


	@Override
	public String getXAxisLabel()
	{
		return "time point";

	} // getXAxisLabel()


} // TimeSeriesRegisterFrame class
