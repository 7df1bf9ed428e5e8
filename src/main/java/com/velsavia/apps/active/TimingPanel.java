package com.velsavia.apps.active;

import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A component to get timing settings from the user.
 */
class TimingPanel extends JPanel implements PreferencesSettable
{
	/**
	 * The maximum allowable R-R interval.
	 */
	static final float MAX_RR_INTERVAL_MS = 4000;

	/**
	 * The maximum allowable time between frames.
	 */
	static final float MAX_FRAME_INTERVAL_MS = 1000;

	/**
	 * Preference keys shared by the constructor and savePreferences; a value is only read back if
	 * both use the same key.
	 */
	private static final String GET_TIMING_KEY = "getTimingFromImage";
	private static final String SET_RR_KEY = "setRRInterval";
	private static final String RR_INTERVAL_KEY = "rrIntervalMS";
	private static final String FRAME_INTERVAL_KEY = "timeBetweenFramesMS";

	/**
	 * Default for "get timing from image". It is used both when reading preferences and in
	 * setDefaults, so the two agree.
	 */
	private static final boolean DEFAULT_GET_TIMING = false;

	/**
	 * Receives every error passed to showError; this panel does not show errors itself.
	 */
	private final PreferencesSettable errorHandler;

	final JCheckBox getTimingCheckBox;
	final JRadioButton rrIntervalButton;
	final JRadioButton frameIntervalButton;
	final JTextField rrIntervalField;
	final JTextField frameIntervalField;

	/**
	 * Constructor.
	 *
	 * @param errorHandler call-back object to handle errors.
	 * @param prefs        the preferences from which to get saved default values.
	 */
	TimingPanel(PreferencesSettable errorHandler,
	            Preferences prefs)
	{
		this.getTimingCheckBox = new JCheckBox("Get timing from image");
		this.rrIntervalButton = new JRadioButton("R-R interval");
		this.frameIntervalButton = new JRadioButton("Time between frames");

		// Group the radio buttons.
		ButtonGroup group = new ButtonGroup();
		// In a group at most one mode can be selected, so at most one of parseRRInterval and
		// parseFrameInterval returns a value.
		group.add(this.rrIntervalButton);
		group.add(this.frameIntervalButton);

		this.rrIntervalField = new JTextField(8);
		this.frameIntervalField = new JTextField(8);

		this.errorHandler = errorHandler;

		this.setLayout(new GridBagLayout());

		// When timing comes from the image, both interval modes are disabled. Otherwise only the
		// field for the selected mode is enabled. With no saved keys, image timing is off and R-R
		// mode is on.
		boolean getTimingFromImage = prefs.getBoolean(GET_TIMING_KEY, DEFAULT_GET_TIMING);
		boolean setRRInterval = prefs.getBoolean(SET_RR_KEY, true);
		this.getTimingCheckBox.setSelected(getTimingFromImage);
		if(getTimingFromImage)
		{
			this.rrIntervalButton.setEnabled(false);
			this.rrIntervalField.setEnabled(false);
			this.frameIntervalButton.setEnabled(false);
			this.frameIntervalField.setEnabled(false);
		}
		else
		{
			this.rrIntervalField.setEnabled(setRRInterval);
			this.frameIntervalField.setEnabled(!setRRInterval);
		}

		// The mode is restored even while its controls are disabled, so unticking the check box
		// goes back to the saved mode.
		this.rrIntervalButton.setSelected(setRRInterval);
		this.frameIntervalButton.setSelected(!setRRInterval);

		// A stored value is shown only if it parses as a float. A missing key gives "", which
		// fails to parse, so the field stays blank, as it does for any non-numeric value.
		try
		{
			Float.parseFloat(prefs.get(RR_INTERVAL_KEY, ""));
			this.rrIntervalField.setText(prefs.get(RR_INTERVAL_KEY, ""));
		}
		catch(NumberFormatException ignored)
		{
		}
		try
		{
			Float.parseFloat(prefs.get(FRAME_INTERVAL_KEY, ""));
			this.frameIntervalField.setText(prefs.get(FRAME_INTERVAL_KEY, ""));
		}
		catch(NumberFormatException ignored)
		{
		}

		// tool tips
		this.getTimingCheckBox.setToolTipText("<html>Select to get the timing from the image");
		this.rrIntervalButton.setToolTipText("<html>Select to set the timing according to the R-R interval");
		this.frameIntervalButton.setToolTipText("<html>Select to set the timing according to the time " +
			                                        "between successive movie frames");
		this.rrIntervalField.setToolTipText("<html>Enter the R-R interval in milliseconds");
		this.frameIntervalField.setToolTipText("<html>Enter the time between movie frames in milliseconds");

		// These listeners keep the enabled states in step with the check box and the selected mode
		// after construction.
		this.getTimingCheckBox.addActionListener(new ToggleListener(this));
		RadioListener radioListener = new RadioListener(this);
		this.rrIntervalButton.addActionListener(radioListener);
		this.frameIntervalButton.addActionListener(radioListener);

		// constrain the components in the panel
		GridBagConstrainer.constrain(this, this.getTimingCheckBox,
		                             0, 0, 0, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0, 0, 0, 2);
		GridBagConstrainer.constrain(this, this.rrIntervalButton,
		                             0, 1, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0, 0, 0, 2);
		GridBagConstrainer.constrain(this, this.rrIntervalField,
		                             1, 1, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
		GridBagConstrainer.constrain(this, new JLabel("milliseconds"),
		                             2, 1, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             0.0, 0.0,
		                             0, 2, 0, 0);
		GridBagConstrainer.constrain(this, new JPanel(),
		                             3, 1, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 2, 0, 0);
		GridBagConstrainer.constrain(this, this.frameIntervalButton,
		                             0, 2, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0, 0, 0, 2);
		GridBagConstrainer.constrain(this, this.frameIntervalField,
		                             1, 2, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 0, 0, 0);
		GridBagConstrainer.constrain(this, new JLabel("milliseconds"),
		                             2, 2, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST,
		                             0.0, 0.0,
		                             0, 2, 0, 0);
		GridBagConstrainer.constrain(this, new JPanel(),
		                             3, 2, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
		                             1.0, 0.0,
		                             0, 2, 0, 0);
	}

	/**
	 * Gets the time between movie frames, in milliseconds.
	 *
	 * @param image the image object.
	 * @throws InvalidArgumentException if the image has only one frame, or the timing could not be determined.
	 */
	float getFrameInterval(ReadableImage image)
		throws InvalidArgumentException
	{
		int nSlices = image.getNSlices();
		int nFrames = image.getNFrames();
		// A single-frame image is read as a movie whose frames are its slices: 1 frame of 30
		// slices becomes 30 frames of 1 slice. If that still leaves one frame, there is nothing to
		// time.
		if(nFrames == 1)
		{
			nFrames = nSlices;
			nSlices = 1;
		}
		if(nFrames == 1) // still
			throw new InvalidArgumentException("image seems to contain only 1 movie frame");
		// Image timing takes precedence. The text fields are then ignored even if they hold
		// values.
		if(this.getTimingCheckBox.isSelected())
		{
			return TimingPanel.findTimeBetweenFrames(image, nSlices, nFrames);
		}
		// else the R-R interval or the time between frames should be set
		Float rrInterval = this.parseRRInterval();
		Float frameInterval = this.parseFrameInterval();
		if(rrInterval != null && frameInterval != null)
		{
			throw new InvalidArgumentException("you may not set" +
				                                   " both the R-R interval and the time between movie frames");
		}
		if(rrInterval == null && frameInterval == null)
		{
			throw new InvalidArgumentException("either the R-R interval" +
				                                   " or the time between movie frames must be set");
		}
		// An R-R interval is spread evenly over all frames: 1000 ms over 25 frames gives 40 ms per
		// frame.
		if(rrInterval != null)
		{
			frameInterval = rrInterval / (float) (nFrames);
		}
		return frameInterval;
	}

	/**
	 * Gets the R-R interval, in milliseconds, from the GUI.
	 *
	 * @return the R-R interval, or null if the R-R interval option is not selected.
	 * @throws InvalidArgumentException if the R-R interval is invalid.
	 */
	private Float parseRRInterval()
		throws InvalidArgumentException
	{
		Float rrInterval = null;

		if(this.rrIntervalButton.isSelected())
		{
			try
			{
				String str = this.rrIntervalField.getText();
				if(str == null)
				{
					throw new InvalidArgumentException("R-R interval is not set");
				}
				// Empty text makes parseFloat throw, which is reported as an invalid value. The
				// accepted range is above 0 up to MAX_RR_INTERVAL_MS inclusive.
				rrInterval = Float.parseFloat(str.trim());
				if(rrInterval <= 0)
				{
					throw new InvalidArgumentException("R-R interval must be positive");
				}
				if(rrInterval > TimingPanel.MAX_RR_INTERVAL_MS)
				{
					throw new InvalidArgumentException("infeasibly long R-R interval");
				}
			}
			catch(NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid R-R interval: " + e.getMessage());
			}
		}
		return rrInterval;
	}

	/**
	 * Gets the time between frames, in milliseconds, from the GUI.
	 *
	 * @return the time between frames, or null if the time between frames option is not selected.
	 * @throws InvalidArgumentException if the time between frames is invalid.
	 */
	private Float parseFrameInterval()
		throws InvalidArgumentException
	{
		Float frameInterval = null;

		if(this.frameIntervalButton.isSelected())
		{
			try
			{
				String str = this.frameIntervalField.getText();
				if(str == null)
				{
					throw new InvalidArgumentException("time between frames is not set");
				}
				// Same rules as the R-R field, with MAX_FRAME_INTERVAL_MS as the inclusive upper
				// limit.
				frameInterval = Float.parseFloat(str.trim());
				if(frameInterval <= 0)
				{
					throw new InvalidArgumentException("time between frames must be positive");
				}
				if(frameInterval > MAX_FRAME_INTERVAL_MS)
				{
					throw new InvalidArgumentException("infeasibly long time between movie frames");
				}
			}
			catch(NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid time between frames: " + e.getMessage());
			}
		}
		return frameInterval;
	}


	/**
	 * Gets the time between frames from the image, in milliseconds.
	 *
	 * @param image   the image object.
	 * @param nSlices the number of slices in the image (i.e. the number of slices in each dynamic acquisition frame).
	 * @param nFrames the number of dynamic frames.
	 * @throws InvalidArgumentException if the time between frames could not be found from the image.
	 */
	static float findTimeBetweenFrames(ReadableImage image,
	                                   int nSlices,
	                                   int nFrames)
		throws InvalidArgumentException
	{
		// Sources are tried in order: the image's own frame timing, then the first info item with
		// the tag below, then the difference between two slice times. The first usable source
		// wins.
		float frameInterval = 0; // will get seconds from image

		try
		{
			// Zero or a negative value counts as unset and falls through to the info items.
			frameInterval = image.getTimeBetweenFrames();
			if(frameInterval > 0f)
				return frameInterval * 1000; // convert s to ms
		}
		catch(ParameterNotSetException ignored)
		{
		}

		// see if we can find the time between frames from the info items in the image
		if(image instanceof InfoStorer)
		{
			InfoStorer infoStorer = (InfoStorer) image;

			// look for acquiring time item
			java.util.List<InfoItem> list = infoStorer.getInfoList();
			for(InfoItem item : list)
			{
				// Only the first item with this name is used, and its value is divided over
				// nFrames. If the value is not numeric, the search stops and the slice times are
				// tried instead.
				if(item.getName().startsWith("<0x0018, 0x1062>"))
				{
					try
					{
						float timeAcquiring = Float.valueOf(item.getValue());
						// divide by nFrames to get time between (dynamic) frames
						return timeAcquiring / nFrames;
					}
					catch(NumberFormatException e)
					{
						break;
					}
				}
			}

			// see if we can find the time between frames from the slice times
			Float sliceTime0 = null;
			Float sliceTimeNm2 = null;
			java.util.List<InfoItem> infoList0 = infoStorer.getSliceInfoList(0);
			// For the slice, the first matching item with a numeric value is taken; non-numeric
			// matches are skipped.
			for(InfoItem item : infoList0)
			{
				if(item.getName().startsWith("<0x0018, 0x1060>"))
				{
					try
					{
						sliceTime0 = Float.valueOf(item.getValue());
					}
					catch(NumberFormatException e)
					{
						continue; // try the next matching item
					}
					break;
				}
			}
			// Worked index: nSlices 10 and nFrames 20 give 10 × 19 = 190.
			java.util.List<InfoItem> infoListNm2 = infoStorer.getSliceInfoList(nSlices * (nFrames - 1));
			for(InfoItem item : infoListNm2)
			{
				if(item.getName().startsWith("<0x0018, 0x1060>"))
				{
					try
					{
						sliceTimeNm2 = Float.valueOf(item.getValue());
					}
					catch(NumberFormatException e)
					{
						continue; // try the next matching item
					}
					break;
				}
			}
			// Both slice times must be found, and their difference over nFrames - 1 must be
			// positive; otherwise the method gives up.
			if(sliceTime0 != null)
			{
				if(sliceTimeNm2 != null)
				{
					frameInterval = (sliceTimeNm2 - sliceTime0) / (nFrames - 1);
					if(frameInterval > 0)
						return frameInterval;
				}
			}
		}

		// too bad! Give up
		throw new InvalidArgumentException("the time between image frames could not be found from the image;" +
			                                   " set either the R-R interval or the time between frames");
	} // end of findTimeBetweenFrames() method

	@Override
	public void setDefaults()
	{
		// doClick rather than setSelected, so the check box's action listener runs and the enabled
		// states follow. The radio-button mode is left as it is.
		if(TimingPanel.DEFAULT_GET_TIMING != this.getTimingCheckBox.isSelected())
			this.getTimingCheckBox.doClick();
		this.rrIntervalField.setText("");
		this.frameIntervalField.setText("");
	}

	@Override
	public void savePreferences(Preferences prefs)
		throws InvalidArgumentException
	{
		// Only the interval for the selected mode is stored, and the other mode's key keeps its
		// old value. With image timing on, neither the mode nor the intervals are written. The
		// flags are written before the interval is parsed, so they stay stored even when parsing
		// throws.
		boolean useAcTime = this.getTimingCheckBox.isSelected();
		prefs.putBoolean(GET_TIMING_KEY, useAcTime);
		if(!useAcTime)
		{
			boolean rrSet = this.rrIntervalButton.isSelected();
			prefs.putBoolean(SET_RR_KEY, rrSet);
			if(rrSet)
			{
				Float rrInterval = this.parseRRInterval();
				prefs.put(RR_INTERVAL_KEY, rrInterval == null ? "" : rrInterval.toString());
			}
			else
			{
				Float timeBetweenFrames = this.parseFrameInterval();
				prefs.put(FRAME_INTERVAL_KEY, timeBetweenFrames == null ? "" : timeBetweenFrames.toString());
			}
		}
	}

	@Override
	public void showError(String message)
	{
		// Errors are forwarded, so the owner decides how they are shown.
		this.errorHandler.showError(message);
	}

} // end of TimingPanel class
