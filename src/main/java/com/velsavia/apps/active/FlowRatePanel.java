/*
 * Collects the inputs for a volume flow rate calculation and turns them into a VFR object. The
 * constructor builds the form and fills it from a Preferences node: a required phase image, an
 * optional magnitude image, timing through a TimingPanel, a VENC in cm/s, an optional ROI file of
 * stationary tissue and a phase-unwrap flag. getCalculation delegates to getFlowRate. That method
 * reads and checks each input in turn and reports any problem as an InvalidImageException or an
 * InvalidArgumentException. savePreferences writes the same keys the constructor reads, and
 * setDefaults clears the form. The stationary-correction checkbox decides whether the ROI controls
 * are enabled and whether an ROI file is read at all.
 */
package com.velsavia.apps.active;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A specialised CalculationSpecifierPanel to get flow rate information from the user interface.
 */

class FlowRatePanel
	extends CalculationSpecifierPanel
{

	/**
	 * Required input; getFlowRate fails if it is unset, and its frame count is what the timing is
	 * derived from.
	 */
	private final InputImageSelectionPanel phaseImagePanel;
	/**
	 * Optional input; when it is unset getFlowRate passes null on, but a set image that cannot be
	 * read still fails.
	 */
	private final InputImageSelectionPanel magnitudeImagePanel;
	private final TimingPanel timingPanel;
	/**
	 * Free text that parseVenc turns into a positive float in cm/s.
	 */
	private final JTextField vencField;
	private final JCheckBox stationaryCorrectionBox;
	private final JLabel roiLabel;
	/**
	 * Consulted only while stationaryCorrectionBox is selected; otherwise getRoiFile never calls
	 * it.
	 */
	private final ROIFileSelectionPanel roiFilePanel;
	private final JCheckBox unwrapPhaseBox;

	/**
	 * Constructor.
	 *
	 * @param frameManager the object managing the ROI Propagation frames.
	 * @param prefNode     the name of the node in the preferences tree from which to get defaults.
	 */
	FlowRatePanel(ROIPropagationFrame frameManager,
	              String prefNode)
	{
		super(frameManager);

		this.vencField = new JTextField(8);
		this.stationaryCorrectionBox = new JCheckBox("Phase correction from stationary tissue");
		this.roiLabel = new JLabel("ROI file for stationary tissue:");
		this.unwrapPhaseBox = new JCheckBox("Automatically unwrap phase wrap in vessels");

		this.setLayout(new GridBagLayout());

		// Read once here for the start-up values of stationaryTissuePhaseCorrection, vencCmPerSec
		// and autoPhaseUnwrap; the same object is handed to TimingPanel for its own keys.
		Preferences prefs = Preferences.userRoot().node(prefNode);

		this.setBorder(new TitledBorder("Volume Flow Rate"));
		// This panel is passed as the error handler, so errors raised by the timing controls come
		// back through showError below.
		this.timingPanel = new TimingPanel(this, prefs);
		this.phaseImagePanel = new InputImageSelectionPanel(frameManager);
		this.phaseImagePanel.setBorder(new TitledBorder("Phase image"));
		this.magnitudeImagePanel = new InputImageSelectionPanel(frameManager);
		this.magnitudeImagePanel.setBorder(new TitledBorder("Magnitude image (optional)"));
		JPanel panel = new JPanel();

		panel.setLayout(new GridBagLayout());

		// The saved state is applied before the listener is attached, so restoring it does not run
		// the listener.
		this.stationaryCorrectionBox.setSelected(prefs.getBoolean("stationaryTissuePhaseCorrection", false));
		this.roiFilePanel = new ROIFileSelectionPanel(frameManager,
		                                              "defines a region of stationary tissue (for phase correction)");
		this.stationaryCorrectionBox.addActionListener(new PhaseCorrectionListener(this));
		// Must come after roiFilePanel is created on the line above, because updateRoiControls
		// calls setEnabled on it; called earlier it would dereference a null field.
		this.updateRoiControls();

		// tool tips
		this.stationaryCorrectionBox.setToolTipText("<html>Select if you want to do phase correction<br>" +
			                                            "based on a region of stationary tissue.");
		this.vencField.setToolTipText("<html>Enter the velocity-encoding value (VENC).");
		this.unwrapPhaseBox.setToolTipText("<html>Select if you want automatic correction of phase wrap to be performed.");

		// constrain the components in the panel
		GridBagConstrainer.constrain(panel, this.timingPanel,
		                             0, 0, 0, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0, 0, 0, 2);
		// The VENC label, field, unit label and a blank filler share one row of the inner panel;
		// rows below hold the correction checkbox, the ROI label with its file chooser, and the
		// unwrap checkbox.
		GridBagConstrainer.constrain(panel, new JLabel("VENC"),
		                             0, 1, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0, 0, 0, 2);
		GridBagConstrainer.constrain(panel, this.vencField,
		                             1, 1, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, new JLabel("cm/s"),
		                             2, 1, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             0.0, 0.0,
		                             0, 2, 0, 0);
		GridBagConstrainer.constrain(panel, new JPanel(),
		                             3, 1, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 2, 0, 0);
		GridBagConstrainer.constrain(panel, this.stationaryCorrectionBox,
		                             0, 2, 3, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0, 0, 0, 2);
		GridBagConstrainer.constrain(panel, this.roiLabel,
		                             0, 3, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             0.0, 0.0,
		                             0, 0, 0, 2);
		GridBagConstrainer.constrain(panel, this.roiFilePanel,
		                             1, 3, 2, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, this.unwrapPhaseBox,
		                             0, 4, 2, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0, 0, 0, 2);
		GridBagConstrainer.constrain(panel, new JLabel(),
		                             2, 4, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             0.0, 0.0,
		                             0, 2, 0, 0);
		GridBagConstrainer.constrain(panel, new JPanel(),
		                             3, 4, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 2, 0, 0);

		// put the sections in
		GridBagConstrainer.constrain(this, this.phaseImagePanel,
		                             0, 0, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.magnitudeImagePanel,
		                             0, 1, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
		GridBagConstrainer.constrain(this, panel,
		                             0, 2, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
		// The only cell given both fills and a vertical weight, so it takes the spare height and
		// keeps the three sections packed at the top.
		GridBagConstrainer.constrain(this, new JPanel(),
		                             0, 3, 1, 1,
		                             GridBagConstraints.BOTH, GridBagConstraints.CENTER,
		                             1.0, 1.0,
		                             0, 0, 0, 0);

		// A stored VENC is copied into the field only if it parses as a float; a missing or
		// non-numeric stored value leaves the field blank.
		String vencStr = prefs.get("vencCmPerSec", "");

		try
		{
			// The parsed value is discarded; the parse serves only as a check that throws
			// NumberFormatException on bad text.
			@SuppressWarnings("unused") float dummy = Float.parseFloat(vencStr);
			// set it if we can
			this.vencField.setText(prefs.get("vencCmPerSec", ""));
		}
		catch(NumberFormatException ignored)
		{
		}
		this.unwrapPhaseBox.setSelected(prefs.getBoolean("autoPhaseUnwrap", false));
	}

	/**
	 * Gets the ROI flow rate calculation, as specified by the user using the GUI.
	 *
	 * @return the flow rate calculation object.
	 * @throws InvalidImageException    if the image information is invalid.
	 * @throws InvalidArgumentException if the timing, VENC or stationary tissue ROI file settings are invalid.
	 */
	public VFR getFlowRate()
		throws InvalidImageException, InvalidArgumentException
	{
		// get the phase image
		ReadableImage phaseImage;
		// The phase image is read first because the timing step needs its frame count; an unset
		// image and an unreadable image give different messages.
		try
		{
			phaseImage = this.phaseImagePanel.getReadableImage();
		}
		catch(UnsetImageException e)
		{
			throw new InvalidImageException("phase image file is not set");
		}
		catch(InvalidImageException e)
		{
			throw new InvalidImageException("invalid phase image: " + e.getMessage());
		}

		// get the optional magnitude image
		ReadableImage magnitudeImage = null;
		// UnsetImageException is swallowed on purpose, leaving magnitudeImage null; only a set but
		// invalid image stops the calculation.
		try
		{
			magnitudeImage = this.magnitudeImagePanel.getReadableImage();
		}
		catch(UnsetImageException ignored)
		{
		}
		catch(InvalidImageException e)
		{
			throw new InvalidImageException("invalid magnitude image: " + e.getMessage());
		}

		// get the timing
		float frameInterval = this.timingPanel.getFrameInterval(phaseImage);

		// get the VENC value
		float venc = this.parseVenc();

		// get the automatic phase unwrap setting
		boolean autoPhaseUnwrap = this.unwrapPhaseBox.isSelected();

		// get the stationary ROI file if set by user
		File roiFile = this.getRoiFile();

		// create the new VFR object to do the calculation
		return new VFR(phaseImage,
		               magnitudeImage,
		               null,
		               frameInterval,
		               venc,
		               roiFile,
		               autoPhaseUnwrap);
	} // end of getFlowRate() method


	/**
	 * Parses the VENC string from the GUI.
	 *
	 * @return the VENC, cm/s.
	 * @throws InvalidArgumentException if the VENC was not set, or is invalid.
	 */
	private float parseVenc()
		throws InvalidArgumentException
	{
		// Trace: null or blank text falls through to "VENC value must be set"; "abc" raises
		// NumberFormatException and becomes "invalid VENC value"; "0" or "-20" gives "must be
		// positive"; " 150 " is trimmed and returns 150. The positivity exception is not a
		// NumberFormatException, so it passes straight out of the catch.
		try
		{
			String str = this.vencField.getText();
			if(str != null)
			{
				str = str.trim();
				if(!str.isEmpty())
				{
					float venc = Float.parseFloat(str);
					if(venc <= 0)
					{
						throw new InvalidArgumentException("VENC must be positive");
					}
					return venc;
				}
			}
		}
		catch(NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid VENC value: " + e.getMessage());
		}
		// else not set
		throw new InvalidArgumentException("VENC value must be set");
	} // end of parseVenc() method

	/**
	 * Gets the stationary tissue ROI file that the user selected.
	 *
	 * @return file, or null if the user did not select one.
	 * @throws InvalidArgumentException if an error occurred opening the file.
	 */
	private File getRoiFile()
		throws InvalidArgumentException
	{
		// Stays null when correction is not selected, and that null is what getFlowRate passes to
		// VFR.
		File roiFile = null;
		if(this.stationaryCorrectionBox.isSelected())
		{
			try
			{
				roiFile = this.roiFilePanel.getFile();
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException has to be caught before IOException, since it is a
				// subclass; the compiler rejects the reverse order as unreachable.
				throw new InvalidArgumentException("ROI file for stationary tissue not found");
			}
			catch(IOException e)
			{
				throw new InvalidArgumentException("could not read ROI file for stationary tissue: " + e.getMessage());
			}
			catch(UnsetFileException e)
			{
				throw new InvalidArgumentException("set the ROI file for stationary tissue");
			}
		}
		return roiFile;
	}

	/**
	 * Enable or disable the ROI controls for phase correction, according to whether the user has selected stationary
	 * phase correction.
	 */
	final void updateRoiControls()
	{
		// final because the constructor calls it, so a subclass override could never run against a
		// half-built object.
		boolean enableIt = this.stationaryCorrectionBox.isSelected();
		this.roiLabel.setEnabled(enableIt);
		this.roiFilePanel.setEnabled(enableIt);
	}


	@Override
	public void setDefaults()
	{
		// Only the option controls are reset; the image selections are left as they are.
		this.timingPanel.setDefaults();
		this.vencField.setText("");
		this.stationaryCorrectionBox.setSelected(false);
		// Needed because setSelected does not fire ActionListeners, so the listener on the
		// checkbox would not update the ROI controls by itself.
		this.updateRoiControls();
		this.unwrapPhaseBox.setSelected(false);
	}

	@Override
	public void savePreferences(Preferences prefs)
	{
		try
		{
			this.timingPanel.savePreferences(prefs);
			prefs.putBoolean("stationaryTissuePhaseCorrection",
			                 this.stationaryCorrectionBox.isSelected());
			String vencText = this.vencField.getText();
			// Blank VENC text is saved as an empty string instead of going to parseVenc, which
			// would reject it as unset. Non-blank text must still parse: "abc" throws, which skips
			// the remaining puts and goes to the catch.
			Float venc = (vencText == null || vencText.trim().isEmpty()) ? null : this.parseVenc();
			if(venc != null)
				prefs.put("vencCmPerSec", Float.toString(venc));
			else
				prefs.put("vencCmPerSec", "");
			prefs.putBoolean("autoPhaseUnwrap", this.unwrapPhaseBox.isSelected());
		}
		catch(InvalidArgumentException e)
		{
			// Reports the failure through the same error path as the rest of the panel, adding
			// that the settings were not saved.
			this.showError(e.getMessage() + "; settings not saved");
		}
	}

	@Override
	public void showError(String message)
	{
		// Forwards to the frame manager, which also receives errors from the TimingPanel through
		// this method.
		frameManager.showError(message);
	}

	@Override
	public com.velsavia.apps.active.ROICalculation getCalculation()
		throws InvalidImageException, InvalidArgumentException
	{
		// The VFR returned by getFlowRate is the ROICalculation; every failure surfaces here as
		// one of the two declared exceptions.
		return this.getFlowRate();
	}

} // end of FlowRatePanel class
