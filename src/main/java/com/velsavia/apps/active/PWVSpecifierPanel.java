package com.velsavia.apps.active;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A specialised CalculationSpecifierPanel to get pulse wave velocity settings from the user interface.
 */
class PWVSpecifierPanel
	extends CalculationSpecifierPanel
{
	private static final String VENC_KEY = "pwvVencCmPerSec";
	private static final String DISTANCE_KEY = "pwvDistanceMm";
	private static final String START_FRAME_KEY = "pwvStartFrame";
	private static final String END_FRAME_KEY = "pwvEndFrame";

	private final InputImageSelectionPanel phaseImagePanel;
	private final InputImageSelectionPanel magnitudeImagePanel;
	private final TimingPanel timingPanel;
	/**
	 * VENC is entered in cm/s.
	 */
	private final JTextField vencField = new JTextField(8);
	/**
	 * The distance between the two ROIs, in mm.
	 */
	private final JTextField distanceField = new JTextField(8);
	/**
	 * The optional start and end frames (1-based) for the cross-correlation.
	 */
	private final JTextField startFrameField = new JTextField(8);
	private final JTextField endFrameField = new JTextField(8);

	/**
	 * Constructor.
	 *
	 * @param frameManager the object managing the ROI Propagation frames.
	 * @param prefNode     the name of the node in the preferences tree from which to get defaults.
	 */
	PWVSpecifierPanel(final ROIPropagationFrame frameManager,
					  final String prefNode)
	{
		super(frameManager);

		this.setLayout(new GridBagLayout());
		Preferences prefs = Preferences.userRoot().node(prefNode);

		this.setBorder(new TitledBorder("Pulse Wave Velocity"));
		this.timingPanel = new TimingPanel(this, prefs);
		this.phaseImagePanel = new InputImageSelectionPanel(frameManager);
		this.phaseImagePanel.setBorder(new TitledBorder("Phase image"));
		this.magnitudeImagePanel = new InputImageSelectionPanel(frameManager);
		this.magnitudeImagePanel.setBorder(new TitledBorder("Magnitude image (optional)"));

		this.vencField.setText(prefs.get(VENC_KEY, ""));
		this.distanceField.setText(prefs.get(DISTANCE_KEY, ""));
		this.startFrameField.setText(prefs.get(START_FRAME_KEY, ""));
		this.endFrameField.setText(prefs.get(END_FRAME_KEY, ""));

		this.vencField.setToolTipText("<html>Enter the velocity-encoding value (VENC).");
		this.distanceField.setToolTipText("<html>Enter the distance between the two ROIs along the vessel.");
		this.startFrameField.setToolTipText("<html>Enter the first frame for the cross-correlation (optional).");
		this.endFrameField.setToolTipText("<html>Enter the last frame for the cross-correlation (optional).");

		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(panel, this.timingPanel,
									 0, 0, 0, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 2);
		this.addRow(panel, 1, "VENC", this.vencField, "cm/s");
		this.addRow(panel, 2, "Distance between ROIs", this.distanceField, "mm");
		this.addRow(panel, 3, "Start frame", this.startFrameField, "");
		this.addRow(panel, 4, "End frame", this.endFrameField, "");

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
		GridBagConstrainer.constrain(this, new JPanel(),
									 0, 3, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);
	}

	/**
	 * Lays out one labelled text field with its units.
	 */
	private void addRow(final JPanel panel, final int row, final String label, final JTextField field, final String units)
	{
		GridBagConstrainer.constrain(panel, new JLabel(label),
									 0, row, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(panel, field,
									 1, row, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, new JLabel(units),
									 2, row, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 2, 0, 0);
	}

	/**
	 * Gets the PWV calculation, as specified by the user using the GUI.
	 *
	 * @return the PWV calculation object.
	 * @throws InvalidImageException    if the image information is invalid.
	 * @throws InvalidArgumentException if the timing, VENC, distance or frame settings are invalid.
	 */
	public PWV getPWV()
		throws InvalidImageException, InvalidArgumentException
	{
		ReadableImage phaseImage;
		try
		{
			phaseImage = this.phaseImagePanel.getReadableImage();
		}
		catch (UnsetImageException e)
		{
			throw new InvalidImageException("phase image file is not set");
		}
		catch (InvalidImageException e)
		{
			throw new InvalidImageException("invalid phase image: " + e.getMessage());
		}

		ReadableImage magnitudeImage = null;
		try
		{
			magnitudeImage = this.magnitudeImagePanel.getReadableImage();
		}
		catch (UnsetImageException ignored)
		{
		}
		catch (InvalidImageException e)
		{
			throw new InvalidImageException("invalid magnitude image: " + e.getMessage());
		}

		// the time between frames in ms
		float frameInterval = this.timingPanel.getFrameInterval(phaseImage);
		Float venc = this.parsePositive(this.vencField, "VENC", true);
		Float distance = this.parsePositive(this.distanceField, "distance between ROIs", true);
		Integer startFrame = this.parseFrame(this.startFrameField, "start frame");
		Integer endFrame = this.parseFrame(this.endFrameField, "end frame");

		return new PWV(phaseImage,
					   magnitudeImage,
					   null,
					   frameInterval,
					   venc,
					   distance,
					   startFrame,
					   endFrame);
	}

	/**
	 * Parses a positive number from a text field.
	 *
	 * @param field    the field.
	 * @param name     the name of the value, for error messages.
	 * @param required true if the value must be set.
	 * @return the value, or null if not set and not required.
	 * @throws InvalidArgumentException if the value is invalid, or required and not set.
	 */
	private Float parsePositive(final JTextField field, final String name, final boolean required)
		throws InvalidArgumentException
	{
		String str = field.getText();
		if (str == null || str.trim().isEmpty())
		{
			if (required)
				throw new InvalidArgumentException(name + " must be set");
			return null;
		}
		try
		{
			float value = Float.parseFloat(str.trim());
			if (value <= 0)
				throw new InvalidArgumentException(name + " must be positive");
			return value;
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid " + name + ": " + e.getMessage());
		}
	}

	/**
	 * Parses an optional 1-based frame number from a text field.
	 *
	 * @param field the field.
	 * @param name  the name of the value, for error messages.
	 * @return the frame number, or null if not set.
	 * @throws InvalidArgumentException if the frame number is invalid.
	 */
	private Integer parseFrame(final JTextField field, final String name)
		throws InvalidArgumentException
	{
		String str = field.getText();
		if (str == null || str.trim().isEmpty())
			return null;
		try
		{
			int frame = Integer.parseInt(str.trim());
			if (frame < 1)
				throw new InvalidArgumentException(name + " must be at least 1");
			return frame;
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid " + name + ": " + e.getMessage());
		}
	}

	@Override
	public ROICalculation getCalculation()
		throws InvalidImageException, InvalidArgumentException
	{
		return this.getPWV();
	}

	@Override
	public void setDefaults()
	{
		this.timingPanel.setDefaults();
		this.vencField.setText("");
		this.distanceField.setText("");
		this.startFrameField.setText("");
		this.endFrameField.setText("");
	}

	@Override
	public void savePreferences(final Preferences prefs)
	{
		try
		{
			this.timingPanel.savePreferences(prefs);
			prefs.put(VENC_KEY, this.vencField.getText().trim());
			prefs.put(DISTANCE_KEY, this.distanceField.getText().trim());
			prefs.put(START_FRAME_KEY, this.startFrameField.getText().trim());
			prefs.put(END_FRAME_KEY, this.endFrameField.getText().trim());
		}
		catch (InvalidArgumentException e)
		{
			this.showError(e.getMessage() + "; settings not saved");
		}
	}

	@Override
	public void showError(final String message)
	{
		this.frameManager.showError(message);
	}

} // class PWVSpecifierPanel
