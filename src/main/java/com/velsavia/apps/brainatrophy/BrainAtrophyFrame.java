package com.velsavia.apps.brainatrophy;

import com.velsavia.image.ImageGrid;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.OutputImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

/**
 * The dialog that allows the user to select images to analyse with the Brain Atrophy application.
 * <p>
 */
public class BrainAtrophyFrame extends ImageOrganiserFrame implements PreferencesSettable
{
	/** Key for mutual information affine setting in preferences */
	private static final String MUTUAL_INFO_AFFINE_KEY = "mutualInfoAffine";

	/** Key for extra regularisation setting in preferences */
	private static final String EXTRA_REGULARISATION_KEY = "extraRegularisation";

	/** The default value for whether the user is allowed to specify their own template. */
	private static final boolean DEFAULT_SPECIFY_TEMPLATE = false;

	/** The default setting of the mutual information affine checkbox. */
	private static final boolean DEFAULT_MUTUAL_INFO_AFFINE = false;

	/** Default number of input time points. */
	private static final int DEFAULT_N_TIME_POINTS = 2;

	/** Default number of input contrasts. */
	private static final int DEFAULT_N_CONTRASTS = 1;

	/** The default threshold. */
	private static final float DEFAULT_REGISTRATION_THRESHOLD = 0.35f;


	/** The maximium value of the MRF strength. */
	private final static int MAX_MRF_STRENGTH = 10;

	/** Default number of image rows ("protocols"). */
	private final static int DEFAULT_N_ROWS = 2;

	/** The scaling between the MRF strength and the slider value. */
	private final static int SLIDER_SCALE = 1000;

	/** Gets the default number of time points. */
	static int getNTimePoints()
	{
		// All the static getters and setters read and write this same per-user node, which the
		// constructor also passes to ImageGrid and LesionSettingsPanel. If the path changes in one
		// place it must change everywhere, or stored settings are no longer found.
		return Preferences.userRoot().node("com/velsavia/apps/brainatrophy").getInt("nTimePoints", DEFAULT_N_TIME_POINTS);
	}

	/** Sets the default number of time points. */
	static void setNTimePoints(int n)
	{
		Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putInt("nTimePoints", n);
	}

	/** Gets the default number of contrasts. */
	static int getNContrasts()
	{
		// The stored value becomes the initial row count of the image grid in the constructor.
		return Preferences.userRoot().node("com/velsavia/apps/brainatrophy").getInt("nContrasts", DEFAULT_N_ROWS);
	}

	/** Sets the default number of contrasts. */
	static void setNContrasts(int n)
	{
		Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putInt("nContrasts", n);
	}

	/** Gets the default value for whether users are allowed to specify their own template. */
	static boolean isSpecifyTemplate()
	{
		return Preferences.userRoot().node("com/velsavia/apps/brainatrophy").
			getBoolean("specifyTemplate", DEFAULT_SPECIFY_TEMPLATE);
	}

	/** Sets the default value for whether users are allowed to specify their own template. */
	static void setSpecifyTemplate(boolean b)
	{
		Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putBoolean("specifyTemplate", b);
	}

	/** Gets the default value for whether mutual information should be used the affine registration cost function. */
	static boolean isMutualInfoAffine()
	{
		return Preferences.userRoot().node("com/velsavia/apps/brainatrophy").
			getBoolean(MUTUAL_INFO_AFFINE_KEY, DEFAULT_MUTUAL_INFO_AFFINE);
	}

	/** Sets the default value for whether mutual information should be used the affine registration cost function. */
	static void setMutualInfoAffine(boolean b)
	{
		Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putBoolean(MUTUAL_INFO_AFFINE_KEY, b);
	}

	/** Gets the default value for whether extra regularisation is used for diffeomorphic template registration. */
	static boolean isExtraRegularisation()
	{
		return Preferences.userRoot().node("com/velsavia/apps/brainatrophy").
			getBoolean(EXTRA_REGULARISATION_KEY, false);
	}

	/** Sets the default value for whether extra regularisation is used for diffeomorphic template registration. */
	static void setExtraRegularisation(boolean b)
	{
		Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putBoolean(EXTRA_REGULARISATION_KEY, b);
	}

	/** Gets the default template image name. */
	static String getTemplateName()
	{
		// The empty string means no saved template; the constructor pre-fills the template panel
		// only for a non-empty name.
		return Preferences.userRoot().node("com/velsavia/apps/brainatrophy").get("templateName", "");
	}

	/** Sets the default template name. */
	static void setTemplateName(String s)
	{
		Preferences.userRoot().node("com/velsavia/apps/brainatrophy").put("templateName", s);
	}

	/** Gets the default MRF strength. */
	static float getMrfStrength()
	{
		// The default is half the maximum, 10 / 2.0 = 5.0, which is the same strength setDefaults
		// puts on the slider.
		return Preferences.userRoot().node("com/velsavia/apps/brainatrophy").getFloat("mrfStrength", MAX_MRF_STRENGTH / 2.0f);
	}

	/** Sets the default MRF strength. */
	static void setMrfStrength(float x)
	{
		Preferences.userRoot().node("com/velsavia/apps/brainatrophy").putFloat("mrfStrength", x);
	}

	/** The panel which lets users set the input images. */
	final ImageGrid imageGrid;

	/** The checkbox which lets users choose whether to use a specified template image. */
	final JCheckBox specifyTemplateCheckBox = new JCheckBox("Specify initial registration target image",
		isSpecifyTemplate());

	/** The panel which lets users choose their own template image, if desired. */
	final InputImageSelectionPanel templateImagePanel;

	/** The checkbox which lets users specify whether to use a mutual information affine registration cost function. */
	private final JCheckBox mutualInfoCheckBox = new JCheckBox("<html>Use Mutual Information cost function for affine " +
		"template registration",
		isMutualInfoAffine());

	/**
	 * The checkbox which lets users specify whether there should
	 * be extra regularisation when diffeomorphically regstering the T1 image to the template.
	 */
	private final JCheckBox extraRegularisationCheckBox =
		new JCheckBox("<html>Provide extra regularisation for diffeomorphic template registration",
			isExtraRegularisation());


	/** The panel that allows the user to set the lesion settings. */
	private final LesionSettingsPanel lesionSettingsPanel;

	/** The slider which lets the user set the MRF strength. */
	private final JSlider mrfSlider = new JSlider(0, 10 * SLIDER_SCALE, (int) (getMrfStrength() * SLIDER_SCALE));

	/** The panel which lets the user choose the output filenames. */
	private final OutputImageSelectionPanel outputImagePanel;

	/**
	 * Constructs a BrainAtrophyFrame which is independent of an ImageViewer.
	 * Note that if you use this constructor, the BrainAtrophyFrame will be centred horizontally on the screen.
	 */
	public BrainAtrophyFrame()
	{
		this(null);
	}

	/**
	 * Constructs a BrainAtrophyFrame which is linked to an ImageViewer.
	 *
	 * @param imageDisplay the ImageViewer to link to, or null.
	 */
	public BrainAtrophyFrame(ImageViewer imageDisplay)
	{
		super(imageDisplay, "Brain Atrophy", "com/velsavia/apps/brainatrophy");

		this.mrfSlider.setMajorTickSpacing(SLIDER_SCALE); // for tick labels on whole numbers
		// Labels 0 to MAX_MRF_STRENGTH sit at multiples of SLIDER_SCALE, e.g. label "3" at slider
		// value 3000, so the user sees the strength rather than raw slider units.
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		for (int i = 0; i <= MAX_MRF_STRENGTH; i++)
			labelTable.put(i * SLIDER_SCALE, new JLabel(Integer.toString(i)));
		this.mrfSlider.setLabelTable(labelTable);
		this.mrfSlider.setPaintLabels(true);
		this.setIconImages(BrainAtrophyIcons.getIcons());

		Preferences preferences = Preferences.userRoot().node("com/velsavia/apps/brainatrophy");

		// Initial columns come from the stored time-point count and initial rows from the stored
		// contrast count.
		this.imageGrid = new ImageGrid(this, preferences,
			getNTimePoints(), 1,
			10, 2, getNContrasts(), 1,
			DEFAULT_N_ROWS,
			1,
			false, false);
		this.imageGrid.setColumnLabel("Time Point");
		this.imageGrid.setRowLabel("T1-weighted", 0);
		this.imageGrid.setRowLabel("FLAIR", 1);

		this.imageGrid.setBorder(new TitledBorder("Input images"));
		// These listeners only react to later changes in the grid. The initial visibility is set
		// by the explicit update calls at the end of the constructor.
		this.imageGrid.addNColumnsChangeActionListener(new ColumnCountListener(this));
		this.imageGrid.addNRowsChangeActionListener(new RowCountListener(this));

		this.setActionDescription("brain atrophy");
		this.doItButton.setText("Apply");
		this.doItButton.setToolTipText("Do the brain atrophy analysis");
		this.doneButton.setToolTipText("Finish with Brain Atrophy");
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPanel, this.imageGrid,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPanel, new JPanel(),
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST,
			1.0, 1.0,  // any extra vertical space should go in this panel
			0, 0, 0, 0);

		this.setScrollableContent(contentPanel);

		this.specifyTemplateCheckBox.addActionListener(new TemplateToggleListener(this));

		this.templateImagePanel = new InputImageSelectionPanel(this);
		templateImagePanel.setBorder(new TitledBorder("Template image"));
		// The panel starts enabled only when the stored specify-template setting is on;
		// TemplateToggleListener keeps it in step afterwards.
		this.templateImagePanel.setEnabled(this.specifyTemplateCheckBox.isSelected());
		String templateName = getTemplateName();
		if (templateName != null &&
			!templateName.isEmpty())
			this.templateImagePanel.setFile(new File(templateName));

		this.mutualInfoCheckBox.setToolTipText("<html>Select to affine register the template to the " +
			"<i>T</i><sub><smaller>1</smaller></sub>-weighted " +
			"images<br>using mutual information, rather than normalised correlation.");
		this.extraRegularisationCheckBox.setToolTipText("<html>Select to provide extra regularisation " +
			"when diffeomorphically registering<br>the template to the " +
			"<i>T</i><sub><smaller>1</smaller></sub>-weighted images.");

		JPanel templatePanel = new JPanel();
		templatePanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(templatePanel, this.specifyTemplateCheckBox,
			0, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(templatePanel, this.templateImagePanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(templatePanel, this.mutualInfoCheckBox,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(templatePanel, this.extraRegularisationCheckBox,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		JPanel mrfPanel = new JPanel();
		mrfPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(mrfPanel, new JLabel("MRF regularisation strength:"),
			0, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 2);
		GridBagConstrainer.constrain(mrfPanel, this.mrfSlider,
			1, 0, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(mrfPanel, new JPanel(),
			2, 0, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		// add glue so the slider is fixed width

		this.lesionSettingsPanel = new LesionSettingsPanel(this, preferences);

		this.specifyTemplateCheckBox.setToolTipText("<html>Select if you want to provide your own " +
			"registration target template image.<br>(Applicable only if you have more than 2 time points)");
		this.mrfSlider.setToolTipText("<html>Set the strength of Markov Random Field regularisation for" +
			"<br>tissue classification. A higher value will lead to fewer inter-class jumps" +
			"<br>between adjacent pixels, and smoother class maps.");

		this.outputImagePanel = new OutputImageSelectionPanel(this);
		this.outputImagePanel.setBorder(new TitledBorder("Base name for output images"));
		this.outputImagePanel.setImageButtonToolTipText("Click to select the output image base name");
		this.outputImagePanel.setToolTipText("Enter the base name for the output images");

		Container frameContent = this.getContentPane();
		frameContent.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(frameContent, this.getScrollPane(),
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(frameContent, templatePanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(frameContent, mrfPanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(frameContent, this.lesionSettingsPanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(frameContent, this.outputImagePanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(frameContent, this.bottomPanel,
			0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
			1.0, 0.0,
			0, 0, 0, 0);
		// Both updates dereference templateImagePanel and lesionSettingsPanel, so they must come
		// after those fields are assigned. They set visibility for the initial grid size before
		// pack sizes the frame.
		this.updateTemplateControls();
		this.updateMrfPanelVisibility();
		this.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		// A standalone frame is centred horizontally, 25 pixels below the top of the screen. A
		// frame linked to a viewer goes to the top-left corner; makeFullyVisible then adjusts
		// either position.
		if (imageDisplay == null)
			this.setLocation((screenSize.width - frameSize.width) / 2, 25);
		else
			this.setLocation(0, 0);

		FrameUtils.makeFullyVisible(this);

		this.showStatus();
	}

	/**
	 * Sets the input panel to default values. This method overrides the superclass.
	 * {@inheritDoc}
	 */
	@Override
	public void setDefaults()
	{
		super.setDefaults();
		// Only the template checkbox, the slider and the lesion settings are reset here. The
		// mutual-information and extra-regularisation checkboxes keep their current state.
		this.specifyTemplateCheckBox.setSelected(false);
		// Integer arithmetic gives 10 / 2 * 1000 = 5000, i.e. strength 5.0, matching the
		// getMrfStrength default.
		this.mrfSlider.setValue(MAX_MRF_STRENGTH / 2 * SLIDER_SCALE);
		this.lesionSettingsPanel.setDefaults();
		this.showStatus("defaults set");
	}

	/**
	 * Save current GUI settings.
	 * @param preferences the class level Preferences object to save the settings to.
	 * @throws InvalidArgumentException if any of the current settings are invalid.
	 */
	@Override
	public void savePreferences(Preferences preferences) throws InvalidArgumentException
	{
		super.savePreferences(preferences);
		this.imageGrid.savePreferences(preferences);
		// The static setters write to the fixed application node, not to the preferences argument.
		setSpecifyTemplate(specifyTemplateCheckBox.isSelected());
		// The template name is stored only while the checkbox is selected. An unset template
		// leaves the previously stored name in place.
		if (specifyTemplateCheckBox.isSelected())
			try
			{
				setTemplateName(this.templateImagePanel.getImageName());
			}
			catch (UnsetImageException ex)
			{
				// no template - ignore
			}
		setMutualInfoAffine(this.isMutualInfoSelected());
		setExtraRegularisation(this.isExtraRegularisationSelected());
		// This stores the slider value divided by SLIDER_SCALE, e.g. slider 7250 saves 7.25.
		setMrfStrength(this.getMrfStrengthValue());

		this.lesionSettingsPanel.savePreferences(preferences);

		this.showStatus("settings saved.");
	}


	/**
	 * Shows a status message in the frame status area.
	 *
	 * @param status The message string. If null, just clears the status area.
	 */
	@Override
	synchronized public void showStatus(String status)
	{
		// Every message is prefixed with "Atrophy: "; null leaves just the prefix.
		if (status != null)
			this.statusText.setText("Atrophy: " + status);
		else
			this.statusText.setText("Atrophy: ");
	}

	/**
	 * Runs the application.
	 *
	 * @throws InvalidArgumentException if there are any invalid settings.
	 */
	@Override
	public void doIt() throws InvalidArgumentException
	{
		// readyCursors runs in the finally block once doIt returns or throws, whether or not the
		// worker has finished.
		this.busyCursors();

		try
		{
			// The lesion segmentation choice depends on the current number of grid rows.
			LesionSegmentationType lesionSeg = this.lesionSettingsPanel.getLesionSegmentationType(this.imageGrid.getNRows());
			String lesionEstimates = this.lesionSettingsPanel.getLesionEstimates(lesionSeg);
			float lesionThreshold = this.lesionSettingsPanel.getLesionThreshold();
			// All inputs are gathered before the worker is built, so an unset or invalid image
			// aborts here before any work starts. An InvalidArgumentException from
			// getTemplateImage or getOutputBaseName is not caught and propagates to the caller.
			BrainAtrophyWorker worker = new BrainAtrophyWorker(this,
				this.getInputImages(), this.getTemplateImage(), this.isMutualInfoSelected(),
				this.isExtraRegularisationSelected(), getMrfStrengthValue(),
				lesionSeg, lesionEstimates, lesionThreshold,
				this.getOutputBaseName());
			worker.execute();
			this.addActionWorker(worker);
			this.showStatus("atrophy analysis started ...");
		}
		catch (UnsetImageException e)
		{
			this.showStatus(e.getMessage());
			showError(e.getMessage());
		}
		catch (InvalidImageException ex)
		{
			this.showStatus(ex.getMessage());
			showError(ex.getMessage());
		}
		catch (IOException ex)
		{
			this.showStatus(ex.getMessage());
			showError(ex.getMessage());
		}
		catch (CancelledException ex)
		{
			// Cancellation only updates the status line; no error dialog is shown.
			this.showStatus("cancelled");
		}
		finally
		{
			this.readyCursors();
		}
	}

	/**
	 * Reads all the input images and returns them in an array.
	 *
	 * @return a 2-D array of readable images.
	 * @throws InvalidImageException if any images are not valid.
	 * @throws UnsetImageException   if any images are not set.
	 */
	ReadableImage[][] getInputImages() throws InvalidImageException, UnsetImageException
	{
		return imageGrid.getReadableImages();
	}

	/**
	 * Returns null if not requested, or the registration target template image.
	 *
	 * @throws UnsetImageException      if the image is not set.
	 * @throws InvalidArgumentException if the image is not a valid image.
	 */
	ReadableImage getTemplateImage() throws UnsetImageException, InvalidArgumentException
	{
		// A template is used only when the grid has more than two columns and the checkbox is
		// selected. In every other case null is returned, even if a file is set. Panel exceptions
		// are rethrown with messages that name the template.
		if (this.imageGrid.getNCols() > 2 && this.specifyTemplateCheckBox.isSelected())
			try
			{
				return this.templateImagePanel.getReadableImage();
			}
			catch (UnsetImageException ex)
			{
				throw new UnsetImageException("specify the registration target template image to use");
			}
			catch (InvalidImageException ex)
			{
				throw new InvalidArgumentException("invalid registration target template image: " + ex.getMessage());
			}
		else
			return null;
	}

	/**
	 * Get whether the mutual information affine registration cost function has been selected.
	 *
	 * @return true if mutual information affine registration has been selected.
	 */
	private boolean isMutualInfoSelected()
	{
		return this.mutualInfoCheckBox.isSelected();
	}

	/**
	 * Get whether the extra regularisation diffeomorphic registration option is selected.
	 *
	 * @return true if extra regularisation has been selected.
	 */
	private boolean isExtraRegularisationSelected()
	{
		return this.extraRegularisationCheckBox.isSelected();
	}

	/**
	 * Gets the base name for the output images.
	 * <p>
	 *
	 * @throws InvalidArgumentException if an error occurred when getting the base name from the GUI,
	 *                                  or if the base name is not specified.
	 */
	String getOutputBaseName() throws InvalidArgumentException
	{
		File outputFile = null;
		try
		{
			// An unset name, a null or whitespace-only name, and an existing directory are all
			// rejected with the same message. Otherwise the path string is returned as the base
			// name.
			outputFile = this.outputImagePanel.getFile();
		}
		catch (UnsetImageException ex)
		{
			this.showStatus("set output image(s) base name");
			throw new InvalidArgumentException("the base name for output images is not set");
		}
		if (outputFile == null ||
			outputFile.toString().trim().equals(""))
		{
			this.showStatus("set output image(s) base name");
			throw new InvalidArgumentException("the base name for output images is not set");
		}
		else if (outputFile.isDirectory())
		{
			this.showStatus("set output image(s) base name");
			throw new InvalidArgumentException("the base name for output images is not set");
		}
		else return outputFile.toString();
	}

	/** Gets the specified MRF Strength value. */
	private float getMrfStrengthValue()
	{
		// For example, slider value 5000 gives strength 5.0. The slider range of 0 to 10 *
		// SLIDER_SCALE limits the strength to 0.0 to 10.0.
		return (float) this.mrfSlider.getValue() / (float) SLIDER_SCALE;
	}

	/** Update the template controls depending on the number of columns. */
	final void updateTemplateControls()
	{
		// Template controls are shown only when the grid has more than two columns, the same
		// condition getTemplateImage uses. Hidden controls keep their state.
		boolean singleTimePoint = this.imageGrid.getNCols() <= 2;
		this.specifyTemplateCheckBox.setVisible(!singleTimePoint);
		this.templateImagePanel.setVisible(!singleTimePoint);
	}

	/** Update the lesion settings panel visibility depending on the number of rows. */
	final void updateMrfPanelVisibility()
	{
		// The lesion settings panel is shown only when the grid has more than one row; the MRF
		// slider panel is always visible.
		boolean singleProtocol = this.imageGrid.getNRows() <= 1;
		this.lesionSettingsPanel.setVisible(!singleProtocol);
	}

	/**
	 * Set the visibility of the frame. If the frame is being hidden, and the
	 * "clear input image on close" preference is set, then the input images
	 * are cleared.
	 */
	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);
		// Images are cleared only when the frame ends up hidden and the user preference asks for
		// it. Showing the frame never clears anything.
		if (!b &&
			!this.isVisible()) // then really being hidden
			if (Util.getPreferredClearInputFieldOnToolClose())
				this.imageGrid.clearAllImages();
	}

	@Override
	public void busyCursors()
	{
		// imageGrid is null until the constructor assigns it after super(...) returns, so this
		// guard covers any call made before then.
		if (imageGrid != null)
			imageGrid.setEnabled(false);
		super.busyCursors();
	}

	@Override
	public void readyCursors()
	{
		// This re-enables the grid in step with busyCursors disabling it.
		if (imageGrid != null)
			imageGrid.setEnabled(true);
		super.readyCursors();
	}
}
