package com.velsavia.apps.algebra;

import com.velsavia.image.ImageSelectionGroupPanel;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.preset.PresetHost;
import com.velsavia.preset.PresetMenu;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;
import com.velsavia.util.PreferencesSettable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The frame of the image algebra tool: the user selects the input images, names each one, and
 * writes a formula in those names that is evaluated at every pixel to give the output image.
 */
public final class AlgebraFrame extends ImageOrganiserFrame
	implements PreferencesSettable, PresetHost<AlgebraPreset>
{
	/** The name of the preferences node of this tool (the same node as AlgebraPreset's). */
	private static final String PREFERENCES_NODE = "/com/velsavia/apps/algebra";

	private static final String FORMULA_KEY = "formula";
	private static final String N_IMAGES_KEY = "nImages";
	private static final String THRESHOLD_KEY = "threshold";
	private static final String MIN_KEY = "min";
	private static final String MAX_KEY = "max";
	private static final String FLOAT_KEY = "outputFloat";

	/** The panel for selecting the input images, each with its name in the formula. */
	private final ImageSelectionGroupPanel imageSelector;

	/** The formula. */
	private final JTextField formulaField = new JTextField(30);

	/** The threshold below which input pixels are masked out (optional). */
	private final JTextField thresholdField = new JTextField(8);

	/** The lower clipping limit of the output (optional). */
	private final JTextField minField = new JTextField(8);

	/** The upper clipping limit of the output (optional). */
	private final JTextField maxField = new JTextField(8);

	/** Whether the output image has floating-point pixels. */
	private final JCheckBox floatBox = new JCheckBox("Floating-point output image");

	/** The presets menu. */
	private final PresetMenu<AlgebraPreset> presetMenu;

	/**
	 * Creates a stand-alone algebra frame.
	 */
	public AlgebraFrame()
	{
		this((ImageViewer) null);
	}

	/**
	 * Creates an algebra frame associated with an image displayer.
	 *
	 * @param imageDisplayer the image displayer that shows the output image, or null for none.
	 */
	public AlgebraFrame(final ImageViewer imageDisplayer)
	{
		super(imageDisplayer, "Image Algebra", PREFERENCES_NODE);

		this.setActionDescription("image algebra");
		this.doItButton.setText("Calculate");
		this.doItButton.setToolTipText("Evaluate the formula for the input images");
		this.doneButton.setToolTipText("Finish with Image Algebra");

		final Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);

		this.imageSelector = new ImageSelectionGroupPanel(this, 1, new ImageNamePanelFactory(), 0.0);
		this.imageSelector.setBorder(new TitledBorder("Input images"));
		this.imageSelector.setNImages(Math.max(1, prefs.getInt(N_IMAGES_KEY, 1)));

		this.formulaField.setText(prefs.get(FORMULA_KEY, ""));
		this.thresholdField.setText(prefs.get(THRESHOLD_KEY, ""));
		this.minField.setText(prefs.get(MIN_KEY, ""));
		this.maxField.setText(prefs.get(MAX_KEY, ""));
		this.floatBox.setSelected(prefs.getBoolean(FLOAT_KEY, false));

		this.formulaField.setToolTipText("<html>Enter the formula, using the image names as variables,<br>" +
										 "e.g. (I1 - I2) / I1");
		this.thresholdField.setToolTipText("<html>Pixels with an intensity below this threshold in the input images<br>" +
										   "are masked out (leave empty for no threshold)");
		this.minField.setToolTipText("The lowest output value (leave empty for no limit)");
		this.maxField.setToolTipText("The highest output value (leave empty for no limit)");
		this.floatBox.setToolTipText("Select to create an output image with floating-point pixels");

		this.presetMenu = this.getPresetMenu();
		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(this.presetMenu);
		this.setJMenuBar(menuBar);

		final JPanel formulaPanel = new JPanel();
		formulaPanel.setLayout(new GridBagLayout());
		formulaPanel.setBorder(new TitledBorder("Formula"));
		GridBagConstrainer.constrain(formulaPanel, this.formulaField,
									 0, 0, 4, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		addField(formulaPanel, "Threshold", this.thresholdField, 0, 1);
		addField(formulaPanel, "Minimum", this.minField, 0, 2);
		addField(formulaPanel, "Maximum", this.maxField, 2, 2);
		GridBagConstrainer.constrain(formulaPanel, this.floatBox,
									 0, 3, 4, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		this.setScrollableContent(this.imageSelector);

		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane, this.outputPanel,
									 0, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, this.getScrollPane(),
									 0, 1, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, formulaPanel,
									 0, 2, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane, this.bottomPanel,
									 0, 3, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
									 1.0, 0.0,
									 0, 0, 0, 0);
		this.pack();

		final Dimension screenDimension = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		final Dimension frameDimension = this.getSize();
		if (imageDisplayer == null)
			this.setLocation((screenDimension.width - frameDimension.width) / 2,
							 (screenDimension.height - frameDimension.height) / 2);
		else
			this.setLocation(10, 10);
	}

	/**
	 * Lays out a labelled text field in a panel.
	 */
	private static void addField(final JPanel panel, final String label, final JTextField field, final int x, final int y)
	{
		GridBagConstrainer.constrain(panel, new JLabel(label),
									 x, y, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(panel, field,
									 x + 1, y, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	}

	/**
	 * Parses an optional number from a text field.
	 *
	 * @param field the field.
	 * @param name  the name of the value, for error messages.
	 * @return the value, or null if the field is empty.
	 * @throws InvalidArgumentException if the text is not a number.
	 */
	private static Double parseOptional(final JTextField field, final String name)
		throws InvalidArgumentException
	{
		final String text = field.getText().trim();
		if (text.isEmpty())
			return null;
		try
		{
			return Double.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid " + name + ": " + text);
		}
	}

	/**
	 * Gets the names of the images in the formula, in image order.
	 *
	 * @return the names.
	 */
	String[] getVariableNames()
	{
		final Component[] components = this.imageSelector.getUserComponents();
		final String[] names = new String[components.length];
		for (int i = 0; i < components.length; i++)
			names[i] = ((ImageNamePanel) components[i]).getImageName();
		return names;
	}

	/**
	 * Gets the input images.
	 *
	 * @return the input images.
	 * @throws InvalidArgumentException if an image is not set or cannot be read.
	 */
	ReadableImage[] getInputImages()
		throws InvalidArgumentException
	{
		final int nImages = this.imageSelector.getNImages();
		final ReadableImage[] images = new ReadableImage[nImages];
		for (int i = 0; i < nImages; i++)
		{
			try
			{
				images[i] = this.imageSelector.getReadableImage(i);
			}
			catch (UnsetImageException e)
			{
				ImageUtils.closeImages(images);
				throw new InvalidArgumentException("input image " + (i + 1) + " is not set");
			}
			catch (InvalidImageException e)
			{
				ImageUtils.closeImages(images);
				throw new InvalidArgumentException("invalid input image " + (i + 1) + ": " + e.getMessage());
			}
		}
		return images;
	}

	/**
	 * Evaluates the formula for the input images in a background worker.
	 *
	 * @throws InvalidArgumentException if a setting is invalid.
	 */
	@Override
	public void doIt()
		throws InvalidArgumentException
	{
		this.busyCursors();
		ReadableImage[] inputImages = null;
		try
		{
			final String formula = this.formulaField.getText().trim();
			if (formula.isEmpty())
				throw new InvalidArgumentException("the formula is not set");
			final Double threshold = parseOptional(this.thresholdField, "threshold");
			final Double minLimit = parseOptional(this.minField, "minimum");
			final Double maxLimit = parseOptional(this.maxField, "maximum");
			inputImages = this.getInputImages();

			// With no displayer, or with "save to disk" chosen, the output is written to a file.
			final boolean discardOutput = this.imageDisplayer == null || this.saveToDiskButton.isSelected();
			final AlgebraWorker worker = new AlgebraWorker(formula,
														   threshold,
														   minLimit,
														   maxLimit,
														   inputImages,
														   this.getVariableNames(),
														   this,
														   this.imageDisplayer,
														   false,
														   null,
														   null,
														   null,
														   this.floatBox.isSelected(),
														   discardOutput);
			this.addActionWorker(worker);
			this.showStatus("calculating ...");
			worker.execute();
		}
		catch (InvalidArgumentException e)
		{
			ImageUtils.closeImages(inputImages);
			throw e;
		}
		finally
		{
			this.readyCursors();
		}
	}

	@Override
	public synchronized void showStatus(final String status)
	{
		this.statusText.setText(status == null ? "Algebra: " : "Algebra: " + status);
	}

	@Override
	public void setDefaults()
	{
		super.setDefaults();
		this.imageSelector.setNImages(1);
		this.formulaField.setText("");
		this.thresholdField.setText("");
		this.minField.setText("");
		this.maxField.setText("");
		this.floatBox.setSelected(false);
	}

	@Override
	public void savePreferences(final Preferences prefs)
		throws InvalidArgumentException
	{
		super.savePreferences(prefs);
		// the numbers are checked before anything is stored
		parseOptional(this.thresholdField, "threshold");
		parseOptional(this.minField, "minimum");
		parseOptional(this.maxField, "maximum");
		prefs.putInt(N_IMAGES_KEY, this.imageSelector.getNImages());
		prefs.put(FORMULA_KEY, this.formulaField.getText().trim());
		prefs.put(THRESHOLD_KEY, this.thresholdField.getText().trim());
		prefs.put(MIN_KEY, this.minField.getText().trim());
		prefs.put(MAX_KEY, this.maxField.getText().trim());
		prefs.putBoolean(FLOAT_KEY, this.floatBox.isSelected());
		this.showStatus("settings saved");
	}

	@Override
	public AlgebraPreset createPreset()
		throws InvalidComponentStateException
	{
		try
		{
			return new AlgebraPreset(this.formulaField.getText().trim(),
									 this.getVariableNames(),
									 parseOptional(this.thresholdField, "threshold"),
									 parseOptional(this.minField, "minimum"),
									 parseOptional(this.maxField, "maximum"),
									 this.floatBox.isSelected());
		}
		catch (InvalidArgumentException e)
		{
			throw new InvalidComponentStateException(e.getMessage());
		}
	}

	@Override
	public void applyPreset(final AlgebraPreset preset)
	{
		final int nImages = preset.getVariableCount();
		this.imageSelector.setNImages(nImages);
		final Component[] components = this.imageSelector.getUserComponents();
		for (int i = 0; i < nImages && i < components.length; i++)
			((ImageNamePanel) components[i]).setImageName(preset.getVariableName(i));
		this.formulaField.setText(preset.getFormula());
		this.thresholdField.setText(preset.getThreshold() == null ? "" : preset.getThreshold().toString());
		this.minField.setText(preset.getMinimum() == null ? "" : preset.getMinimum().toString());
		this.maxField.setText(preset.getMaximum() == null ? "" : preset.getMaximum().toString());
		this.floatBox.setSelected(Boolean.TRUE.equals(preset.getOutputFloat()));
		this.showStatus("preset " + preset.getTitle() + " applied");
	}

	@Override
	public PresetMenu<AlgebraPreset> getPresetMenu()
	{
		if (this.presetMenu != null)
			return this.presetMenu;
		return new PresetMenu<AlgebraPreset>(this,
											 AlgebraPreset.getBuiltInPresets(),
											 AlgebraPreset.loadPresets(this));
	}

	@Override
	public String getPresetsNodeName()
	{
		return PREFERENCES_NODE;
	}

} // class AlgebraFrame
