/*
 * A modal dialog that lets the user view, apply and permanently store the ROI toolkit's display
 * and behaviour preferences. The left half edits ROI colours and the annotation text size, and its
 * Apply button pushes them into the static holders on ROIState, Handle and ROI, then refreshes the
 * viewer. The right half edits toolkit appearance and view/edit/save options. Save Settings
 * repeats the Apply steps and then writes everything to one java.util.prefs node, which the static
 * getters read back. Several getters keep the value they read in a static field; later calls
 * return that field, and Save refreshes it.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.ColorSelectionButton;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A Dialog for setting preferences specifically for the ROI Toolkit. Contains sub-panels for ROI colours
 * and size, appearance of the ROI Toolkit, and view/save operations.
 */
public class ROIPreferencesDialog extends JDialog {
	/**
	 * Keys under the single preferences node that the Save Settings handler writes and the static
	 * getters read; a renamed key would leave earlier saved values unread.
	 */
	private final static String ALWAYS_ON_TOP_PREFERENCE_NAME = "alwaysOnTop";
	private final static String MINIMISE_PREFERENCE_NAME = "minimise";
	private final static String SHOW_STATISTICS_PREFERENCE_NAME = "showStatistics";
	private final static String SNAP_CENTRE_PREFERENCE_NAME = "snapCentre";
	private final static String SHOW_EXTENDED_STATS_PREFERENCE_NAME = "showExtendedStats";
	private final static String MERGE_CONTOURS_PREFERENCE_NAME = "mergeContours";
	private final static String N_UNDOS_PREFERENCE_NAME = "nUndoOperations";
	private final static String ERODE_DILATE_DISTANCE_PERCENT_PREFERENCE_NAME = "erodeDilatePercent";
	private final static String SAVE_FOLDER_FOLLOWS_IMAGE_PREFERENCE_NAME = "saveFolderFollowsImage";

	/**
	 * Fallbacks returned by the getters when a key has never been stored; several are also reused
	 * by the View/Edit/Save "Set Defaults" button.
	 */
	private final static boolean DEFAULT_ALWAYS_ON_TOP = true;
	private final static boolean DEFAULT_MINIMISE = false;
	private final static boolean DEFAULT_SHOW_STATISTICS = false;
	private final static boolean DEFAULT_SNAP_CENTRE = false;
	private final static boolean DEFAULT_SHOW_EXTENDED_STATS = false;
	private final static boolean DEFAULT_MERGE_CONTOURS = false;
	private final static int DEFAULT_N_UNDOS = 30;
	private final static int DEFAULT_ERODE_DILATE_DISTANCE_PERCENT = 100;
	private final static boolean DEFAULT_SAVE_FOLDER_FOLLOWS_IMAGE = true;

	/**
	 * Upper bounds shared by the spinner models and by the clamping in the getters; the lower
	 * bound is 1 in both places.
	 */
	private final static Integer MAX_N_UNDOS = 1000;
	private final static Integer MAX_ERODE_DILATE_DISTANCE_PERCENT = 1000;

	/**
	 * Viewer whose updateDisplay is called after Apply or Save, so new colours and text size
	 * appear at once.
	 */
	final ImageViewer displayer;
	/**
	 * Colour buttons start from the current in-memory colours rather than the stored preferences,
	 * so the dialog shows whatever was last applied, saved or not.
	 */
	final ColorSelectionButton unselectedColorButton = new ColorSelectionButton(ROIState.color);
	final ColorSelectionButton selectedColorButton = new ColorSelectionButton(ROIState.selectedColor);
	final ColorSelectionButton deletedColorButton = new ColorSelectionButton(ROIState.deletedColor);
	final ColorSelectionButton handleColorButton = new ColorSelectionButton(Handle.getColor());
	final ColorSelectionButton handleBorderColorButton = new ColorSelectionButton(Handle.getBorderColor());
	final ColorSelectionButton textColorButton = new ColorSelectionButton(ROI.getTextColor());
	/**
	 * Only sized here; the buttons are created in initComponents, so every element stays null
	 * until that runs, and the count must not change between the two calls to getNChoosableColors.
	 */
	final ColorSelectionButton[] userColorButtons = new ColorSelectionButton[ROIState.getNChoosableColors()];
	/**
	 * Range 6 to 60 in steps of 1, starting at the current font size; SpinnerNumberModel throws
	 * IllegalArgumentException if that starting value lies outside the range.
	 */
	final JSpinner textSizeSpinner = new JSpinner(new SpinnerNumberModel(ROI.getDesignTextFontSize(), 6, 60, 1));
	final JCheckBox alwaysOnTopCheckBox = new JCheckBox("<html>Always keep the ROI toolkit<br>on top of other windows");
	final JCheckBox minimiseCheckBox = new JCheckBox("<html>Minimise ROI toolkit on startup");
	final JCheckBox showStatisticsCheckBox = new JCheckBox("<html>Show ROI statistics on startup");
	final JCheckBox showExtendedStatsCheckBox = new JCheckBox("Show extended ROI stats on startup");
	final JCheckBox snapCentreCheckBox = new JCheckBox("<html>Snap to centre rather<br>than corner of pixels");
	final JCheckBox mergeContoursCheckBox = new JCheckBox("<html>Merge (OR) overlapping contours<br>after 3-D propagation");
	final VertexHandle.SpacingPanel spacingPanel = new VertexHandle.SpacingPanel();
	final PenSizePanel penSizePanel = new PenSizePanel("Default pen/eraser size:", 0);
	/**
	 * Labels come from the enum's toString; the two buttons are put into one ButtonGroup in
	 * initComponents, which makes them mutually exclusive.
	 */
	final JRadioButton maskInsideButton = new JRadioButton(MaskAction.MASK_INSIDE.toString());
	final JRadioButton maskOutsideButton = new JRadioButton(MaskAction.MASK_OUTSIDE.toString());
	/**
	 * Built in the constructor rather than at declaration because their initial values come from
	 * the static getters.
	 */
	final JSpinner erodeDilatePercentSpinner;
	final JSpinner nUndosSpinner;
	final JCheckBox saveFolderFollowsImageCheckBox;

	/**
	 * Lazy caches for the getters: null means not yet read from the store. The first getter call
	 * fills the field, and Save Settings overwrites it, so later reads skip the store. The undo
	 * and erode/dilate fields hold clamped values.
	 */
	static Boolean preferredSnapCentre = null; // use cached version
	static Boolean preferredShowExtendedStats = null; // use cached version
	static Boolean preferredMergeContours = null; // use cached version
	static Integer preferredMaxUndos = null;
	static Integer preferredErodeDilatePercent = null;

	/**
	 * Creates a new ROIPreferencesDialog.
	 *
	 * @param parent    the parent component of the Dialog.
	 * @param displayer the ImageViewer to apply these preferences to.
	 */
	public ROIPreferencesDialog(final JDialog parent, final ImageViewer displayer) {
		// true makes the dialog modal, so showing it blocks input to the parent until Done closes
		// it.
		super(parent, "ROI Preferences", true);
		// The stored percent becomes a fraction and then a percent again, e.g. 150 -> 1.5f -> 150.
		// The getter has already clamped it to 1..1000, so the model constructor never sees an
		// out-of-range start value.
		SpinnerNumberModel erodeDilateSpinnerModel = new SpinnerNumberModel(Integer.valueOf(Math.round(getPreferredErodeDilateFraction() * 100.0f)),
			Integer.valueOf(1),
			MAX_ERODE_DILATE_DISTANCE_PERCENT,
			Integer.valueOf(1));
		this.erodeDilatePercentSpinner = new JSpinner(erodeDilateSpinnerModel);

		// getPreferredMaxUndos clamps to 1..MAX_N_UNDOS, which keeps the initial value valid for
		// this model's bounds.
		SpinnerNumberModel undosSpinnerModel = new SpinnerNumberModel(Integer.valueOf(getPreferredMaxUndos()), Integer.valueOf(1), MAX_N_UNDOS, Integer.valueOf(1));
		this.nUndosSpinner = new JSpinner(undosSpinnerModel);
		this.nUndosSpinner.setToolTipText("Set the maximum number of undo operations");
		this.nUndosSpinner.getEditor().setToolTipText("Set the maximum number of undo operations");

		this.saveFolderFollowsImageCheckBox = new JCheckBox("<html>ROI save folder follows image");

		// Must be set before the dialog is shown: the Apply and Save listeners read it at click
		// time.
		this.displayer = displayer;
		// Components are added first so pack can size the dialog to fit them; centring comes after
		// pack because it needs the final size.
		this.initComponents();
		this.pack();
		FrameUtils.centreComponent(this, parent);
	}


	// ----------------------------- private methods --------------------------------


	/**
	 * Initialise the components for the dialog.
	 */
	private void initComponents() {

		// Layout of the content pane: colours panel in column 0, settings panel in column 1, and
		// the Save/Done row underneath spanning both columns.
		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		// tool tips for single colour buttons
		this.unselectedColorButton.setToolTipText("Click to set colour of ROIs in their unselected state");
		this.selectedColorButton.setToolTipText("Click to set colour of ROIs in their selected state");
		this.deletedColorButton.setToolTipText("Click to set colour of ROIs in their deleted state");
		this.handleColorButton.setToolTipText("Click to set colour of ROI handles");
		this.handleBorderColorButton.setToolTipText("Click to set colour of ROI handle borders");
		this.textColorButton.setToolTipText("Click to set colour of annotation text");

		// the colour buttons for the user-selectable colours
		for (int i = 0; i < ROIState.getNChoosableColors(); i++) {
			this.userColorButtons[i] = new ColorSelectionButton(ROIState.getChoosableColor(i));
			this.userColorButtons[i].setToolTipText("Click to set user-selectable ROI colour number " + Integer.toString(i + 1));
		}

		this.textSizeSpinner.setToolTipText("Set font size for annotation text");
		this.textSizeSpinner.getEditor().setToolTipText("Set font size for annotation text");

		// the 'Set Defaults' button
		final JButton useDefaultsButton = new JButton("Set Defaults");
		useDefaultsButton.setMargin(ComponentUtils.NULL_INSETS);
		useDefaultsButton.setToolTipText("Reset to default colours");
		useDefaultsButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				ROIPreferencesDialog.this.unselectedColorButton.setColor(ROIState.DEFAULT_NORMAL_COLOR);
				ROIPreferencesDialog.this.selectedColorButton.setColor(ROIState.DEFAULT_SELECTED_COLOR);
				ROIPreferencesDialog.this.deletedColorButton.setColor(ROIState.DEFAULT_DELETED_COLOR);
				ROIPreferencesDialog.this.handleColorButton.setColor(Handle.DEFAULT_COLOR);
				ROIPreferencesDialog.this.handleBorderColorButton.setColor(Handle.DEFAULT_BORDER_COLOR);
				ROIPreferencesDialog.this.textColorButton.setColor(ROI.DEFAULT_TEXT_COLOR);
				for (int i = 0; i < ROIState.getNChoosableColors(); i++) {
					ROIPreferencesDialog.this.userColorButtons[i].setColor(ROIState.DEFAULT_USER_CHOOSABLE_COLORS[i]);
				}
				ROIPreferencesDialog.this.textSizeSpinner.getModel().setValue(new Integer(ROI.DESIGN_DEFAULT_TEXT_SIZE));
			}
		});

		// the 'Apply' button
		final JButton applyButton = new JButton("Apply");
		applyButton.setMargin(ComponentUtils.NULL_INSETS);
		applyButton.setToolTipText("Apply these settings");
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				ROIState.color = ROIPreferencesDialog.this.unselectedColorButton.getColor();
				ROIState.selectedColor = ROIPreferencesDialog.this.selectedColorButton.getColor();
				ROIState.deletedColor = ROIPreferencesDialog.this.deletedColorButton.getColor();
				Handle.setColor(ROIPreferencesDialog.this.handleColorButton.getColor());
				Handle.setBorderColor(ROIPreferencesDialog.this.handleBorderColorButton.getColor());
				ROI.setTextColor(ROIPreferencesDialog.this.textColorButton.getColor());
				for (int i = 0; i < ROIState.getNChoosableColors(); i++) {
					ROIState.setChoosableColor(i, ROIPreferencesDialog.this.userColorButtons[i].getColor());
				} // for
				// The spinner value is read as a Number and converted to int before being passed
				// to ROI.setTextSize.
				ROI.setTextSize(((SpinnerNumberModel) ROIPreferencesDialog.this.textSizeSpinner.getModel()).getNumber().intValue());
				ROIPreferencesDialog.this.displayer.updateDisplay();
			}
		});


		// construct the panel for the ROI colours and sizes
		final JPanel coloursPanel = new JPanel(new GridBagLayout());

		// rows for the built-in colours
		GridBagConstrainer.constrain(coloursPanel,
			new JLabel("Unselected colour: "),
			0,
			0,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			20);
		GridBagConstrainer.constrain(coloursPanel, this.unselectedColorButton, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(coloursPanel,
			new JLabel("Selected colour: "),
			0,
			1,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			20);
		GridBagConstrainer.constrain(coloursPanel, this.selectedColorButton, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(coloursPanel,
			new JLabel("Deleted colour: "),
			0,
			2,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			20);
		GridBagConstrainer.constrain(coloursPanel, this.deletedColorButton, 1, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(coloursPanel,
			new JLabel("Handle colour: "),
			0,
			3,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			20);
		GridBagConstrainer.constrain(coloursPanel, this.handleColorButton, 1, 3, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(coloursPanel,
			new JLabel("Handle border colour: "),
			0,
			4,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			20);
		GridBagConstrainer.constrain(coloursPanel, this.handleBorderColorButton, 1, 4, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(coloursPanel,
			new JLabel("Annotation text colour: "),
			0,
			5,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			20);
		GridBagConstrainer.constrain(coloursPanel, this.textColorButton, 1, 5, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		// rows for the colour buttons for the user-selectable colours
		int row = 6;
		for (int i = 0; i < ROIState.getNChoosableColors(); i++) {
			GridBagConstrainer.constrain(coloursPanel,
				new JLabel("User-defined ROI colour " + Integer.toString(i + 1) + ": "),
				0,
				row,
				1,
				1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0,
				0.0,
				0,
				0,
				0,
				20);
			GridBagConstrainer.constrain(coloursPanel, this.userColorButtons[i], 1, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
			row++;
		}

		// Font size and the two colour-panel buttons sit outside the scroll pane, so they stay
		// visible however long the colour list becomes.
		final JPanel buttonsPanel = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(buttonsPanel,
			new JLabel("Annotation font size: "),
			0,
			0,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			20);
		GridBagConstrainer.constrain(buttonsPanel, this.textSizeSpinner, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonsPanel, useDefaultsButton, 0, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonsPanel, applyButton, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTH, 0.0, 0.0, 0, 0, 0, 0);
		// Scrolls the colour rows when there are more user-defined colours than fit in the packed
		// dialog.
		final JScrollPane coloursScrollPane = new JScrollPane(coloursPanel,
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		final JPanel leftPanel = new JPanel(new GridBagLayout());
		leftPanel.setBorder(new TitledBorder("ROI colours & sizes"));
		GridBagConstrainer.constrain(leftPanel,
			coloursScrollPane,
			0,
			0,
			1,
			1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0,
			1.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(leftPanel,
			buttonsPanel,
			0,
			1,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0,
			0.0,
			0,
			0,
			0,
			0);


		// construct the panel for ROI Toolkit appearance settings
		final JPanel toolkitPanel1 = new JPanel();
		toolkitPanel1.setLayout(new GridBagLayout());
		toolkitPanel1.setBorder(new TitledBorder("Appearance"));
		GridBagConstrainer.constrain(toolkitPanel1,
			this.alwaysOnTopCheckBox,
			0,
			GridBagConstraints.RELATIVE,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(toolkitPanel1,
			this.minimiseCheckBox,
			0,
			GridBagConstraints.RELATIVE,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(toolkitPanel1,
			this.showStatisticsCheckBox,
			0,
			GridBagConstraints.RELATIVE,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(toolkitPanel1,
			this.showExtendedStatsCheckBox,
			0,
			GridBagConstraints.RELATIVE,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		// Empty filler with full weight in both directions soaks up spare space, keeping the
		// checkboxes packed at the top.
		GridBagConstrainer.constrain(toolkitPanel1,
			new JPanel(),
			0,
			GridBagConstraints.RELATIVE,
			1,
			1,
			GridBagConstraints.BOTH,
			GridBagConstraints.WEST,
			1.0,
			1.0,
			0,
			0,
			0,
			0);


		// construct the View/Edit/Save panel
		final JPanel leftButtonsPanel = new JPanel();
		leftButtonsPanel.setLayout(new GridBagLayout());
		leftButtonsPanel.setBorder(new TitledBorder("View/Edit/Save"));
		// Whichever button is selected here decides what Save stores; any stored action other than
		// MASK_INSIDE selects "outside".
		final ButtonGroup maskActionGroup = new ButtonGroup();
		maskActionGroup.add(this.maskInsideButton);
		this.maskInsideButton.setToolTipText("Set masking inside as the default on startup");
		maskActionGroup.add(this.maskOutsideButton);
		this.maskOutsideButton.setToolTipText("Set masking outside as the default on startup");
		if (MaskAction.getPreferredMaskAction() == MaskAction.MASK_INSIDE)
			this.maskInsideButton.setSelected(true);
		else
			this.maskOutsideButton.setSelected(true);

		this.alwaysOnTopCheckBox.setSelected(getPreferredAlwaysOnTop());
		this.alwaysOnTopCheckBox.setToolTipText(
			"<html>If selected, the ROI Toolkit will always be on<br>"
				+ "top of other windows, when possible");
		this.minimiseCheckBox.setSelected(getPreferredMinimise());
		this.minimiseCheckBox.setToolTipText(
			"<html>If selected, the ROI Toolkit will be minimised on startup");
		// Ticking "minimise" disables the statistics checkbox and unticking re-enables it; the
		// listener runs only on user action, not for the initial selection set above.
		this.minimiseCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				ROIPreferencesDialog.this.showStatisticsCheckBox.setEnabled(!ROIPreferencesDialog.this.minimiseCheckBox.isSelected());
			}
		});
		this.showStatisticsCheckBox.setSelected(getPreferredShowStatistics());
		this.showStatisticsCheckBox.setToolTipText(
			"<html>If selected, the \"Show Statistics\" checkbox will on checked on startup");
		// Extended stats stay enabled only while minimise is off and statistics are on, e.g.
		// minimise off plus statistics off disables it.
		this.showStatisticsCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				ROIPreferencesDialog.this.showExtendedStatsCheckBox.setEnabled(!ROIPreferencesDialog.this.minimiseCheckBox.isSelected()
					&&
					ROIPreferencesDialog.this.showStatisticsCheckBox.isSelected());
			}
		});
		this.snapCentreCheckBox.setSelected(getPreferredSnapCentre());
		this.snapCentreCheckBox.setToolTipText(
			"<html>Select to snap Irregular and Line ROIs<br>"
				+ "to the centre of pixels rather than the corner");

		this.showExtendedStatsCheckBox.setSelected(getPreferredShowExtendedStats());
		this.showExtendedStatsCheckBox.setToolTipText("Select to show extended ROI statistics on startup");

		this.mergeContoursCheckBox.setSelected(getPreferredMergeContours());
		this.mergeContoursCheckBox.setToolTipText(
			"<html>Select to merge overlapping contours using an OR operation after 3-D propagation.<br>"
				+ "This prevents the creation of ROIs that contain other ROIs (holes).");
		this.erodeDilatePercentSpinner.setToolTipText("Set the ROI erode/dilate radius as a percentage of the pixel size");
		this.erodeDilatePercentSpinner.getEditor().setToolTipText("Set the ROI erode/dilate radius as a percentage of the pixel size");
		this.saveFolderFollowsImageCheckBox.setSelected(getPreferredSaveFolderFollowsImage());
		this.saveFolderFollowsImageCheckBox.setToolTipText(
			"<html>Select if you want the default folder for saving ROIs to be<br>"
				+ "the folder that contains the loaded image.<br>"
				+ "Unselect if you want the default folder to remain unchanged <br>"
				+ "as you load different images.");

		// the 'Set Defaults' button
		final JButton viewEditSaveUseDefaultsButton = new JButton("Set Defaults");
		viewEditSaveUseDefaultsButton.setMargin(ComponentUtils.NULL_INSETS);
		viewEditSaveUseDefaultsButton.setToolTipText("Reset to default values");
		viewEditSaveUseDefaultsButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				ROIPreferencesDialog.this.snapCentreCheckBox.setSelected(DEFAULT_SNAP_CENTRE);
				ROIPreferencesDialog.this.mergeContoursCheckBox.setSelected(DEFAULT_MERGE_CONTOURS);
				ROIPreferencesDialog.this.maskOutsideButton.setSelected(true); // hard-coded
				// The spacing and pen panels reset themselves, and like the rest are only
				// persisted when Save Settings calls their savePreferences.
				ROIPreferencesDialog.this.spacingPanel.setDefaults();
				ROIPreferencesDialog.this.penSizePanel.setDefaults();
				ROIPreferencesDialog.this.erodeDilatePercentSpinner.setValue(new Integer(DEFAULT_ERODE_DILATE_DISTANCE_PERCENT));
				ROIPreferencesDialog.this.nUndosSpinner.setValue(new Integer(DEFAULT_N_UNDOS));
				ROIPreferencesDialog.this.saveFolderFollowsImageCheckBox.setSelected(DEFAULT_SAVE_FOLDER_FOLLOWS_IMAGE);
			}
		});

		// Sub-grid for the two spinner rows; row indices 5 and 6 are local to this panel, and the
		// weighted third column pushes the spinners to the left.
		final JPanel morePanel = new JPanel();
		morePanel.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(morePanel,
			new JLabel("Erode/dilate radius: "),
			0,
			5,
			1,
			1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(morePanel, this.erodeDilatePercentSpinner, 1, 5, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(morePanel,
			new JLabel("% of pixel size"),
			2,
			5,
			1,
			1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			1.0,
			1.0,
			0,
			2,
			0,
			0);

		GridBagConstrainer.constrain(morePanel,
			new JLabel("Number undo ops: "),
			0,
			6,
			1,
			1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(morePanel, this.nUndosSpinner, 1, 6, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(morePanel,
			new JPanel(),
			2,
			6,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);

		// the mask action button group

		JPanel maskActionsPanel = new JPanel();
		maskActionsPanel.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(maskActionsPanel,
			new JLabel("Default mask action: "),
			0,
			0,
			1,
			1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(maskActionsPanel, this.maskOutsideButton, 1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(maskActionsPanel,
			new JPanel(),
			0,
			1,
			1,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(maskActionsPanel, this.maskInsideButton, 1, 1, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(maskActionsPanel,
			new JPanel(),
			2,
			0,
			1,
			2,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);


		// Every item spans two columns and is stacked with RELATIVE rows, so the call order sets
		// the vertical order; the final weighted filler keeps them at the top.
		GridBagConstrainer.constrain(leftButtonsPanel,
			this.snapCentreCheckBox,
			0,
			GridBagConstraints.RELATIVE,
			2,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(leftButtonsPanel,
			this.mergeContoursCheckBox,
			0,
			GridBagConstraints.RELATIVE,
			2,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(leftButtonsPanel,
			this.spacingPanel,
			0,
			GridBagConstraints.RELATIVE,
			2,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(leftButtonsPanel,
			this.penSizePanel,
			0,
			GridBagConstraints.RELATIVE,
			2,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(leftButtonsPanel,
			maskActionsPanel,
			0,
			GridBagConstraints.RELATIVE,
			2,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(leftButtonsPanel,
			morePanel,
			0,
			GridBagConstraints.RELATIVE,
			2,
			1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(leftButtonsPanel,
			this.saveFolderFollowsImageCheckBox,
			0,
			GridBagConstraints.RELATIVE,
			2,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0,
			0.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(leftButtonsPanel,
			new JPanel(),
			0,
			GridBagConstraints.RELATIVE,
			2,
			1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0,
			1.0,
			0,
			0,
			0,
			0);


		// construct the panel for the right hand side options
		final JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setBorder(new TitledBorder("ROI Toolkit settings"));


		GridBagConstrainer.constrain(rightPanel,
			toolkitPanel1,
			0,
			0,
			1,
			1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0,
			1.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(rightPanel,
			leftButtonsPanel,
			0,
			1,
			1,
			1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0,
			1.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(rightPanel,
			viewEditSaveUseDefaultsButton,
			0,
			2,
			1,
			1,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0,
			0.0,
			0,
			0,
			0,
			0);


		// make the Done and Save Settings buttons
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());

		// Save Settings first repeats every Apply step, so saving also takes effect immediately,
		// then persists every setting in the dialog.
		JButton saveButton = new JButton("Save Settings");
		saveButton.setMargin(ComponentUtils.NULL_INSETS);
		saveButton.setToolTipText("Apply & permanently save these settings");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {

				// apply the colour changes
				ROIState.color = ROIPreferencesDialog.this.unselectedColorButton.getColor();
				ROIState.selectedColor = ROIPreferencesDialog.this.selectedColorButton.getColor();
				ROIState.deletedColor = ROIPreferencesDialog.this.deletedColorButton.getColor();
				Handle.setColor(ROIPreferencesDialog.this.handleColorButton.getColor());
				Handle.setBorderColor(ROIPreferencesDialog.this.handleBorderColorButton.getColor());
				ROI.setTextColor(ROIPreferencesDialog.this.textColorButton.getColor());
				for (int i = 0; i < ROIState.getNChoosableColors(); i++) {
					ROIState.setChoosableColor(i, ROIPreferencesDialog.this.userColorButtons[i].getColor());
				}
				// set the font size
				ROI.setTextSize(((SpinnerNumberModel) ROIPreferencesDialog.this.textSizeSpinner.getModel()).getNumber().intValue());
				ROIPreferencesDialog.this.displayer.updateDisplay();

				// now save everything else
				ROI.savePreferences();
				ROIState.savePreferences();
				Handle.savePreferences();
				ROIPreferencesDialog.this.penSizePanel.savePreferences();
				// Stores MASK_OUTSIDE whenever "inside" is not selected; the group always has one
				// of the two selected after initComponents.
				if (ROIPreferencesDialog.this.maskInsideButton.isSelected())
					MaskAction.savePreferredMaskAction(MaskAction.MASK_INSIDE);
				else
					MaskAction.savePreferredMaskAction(MaskAction.MASK_OUTSIDE);

				// Same node path as every getter, so values written here are what they read back.
				final Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
				// These three keys and the save-folder key have no static cache; their getters
				// read the store on every call, so new values apply on the next read.
				prefs.putBoolean(ALWAYS_ON_TOP_PREFERENCE_NAME, ROIPreferencesDialog.this.alwaysOnTopCheckBox.isSelected());
				prefs.putBoolean(MINIMISE_PREFERENCE_NAME, ROIPreferencesDialog.this.minimiseCheckBox.isSelected());
				prefs.putBoolean(SHOW_STATISTICS_PREFERENCE_NAME, ROIPreferencesDialog.this.showStatisticsCheckBox.isSelected());
				// Each cached field is updated together with the store; otherwise its getter would
				// keep returning the value cached before this save.
				preferredSnapCentre = ROIPreferencesDialog.this.snapCentreCheckBox.isSelected();
				prefs.putBoolean(SNAP_CENTRE_PREFERENCE_NAME, preferredSnapCentre);
				preferredShowExtendedStats = ROIPreferencesDialog.this.showExtendedStatsCheckBox.isSelected();
				prefs.putBoolean(SHOW_EXTENDED_STATS_PREFERENCE_NAME, preferredShowExtendedStats);
				preferredMergeContours = ROIPreferencesDialog.this.mergeContoursCheckBox.isSelected();
				prefs.putBoolean(MERGE_CONTOURS_PREFERENCE_NAME, preferredMergeContours);
				ROIPreferencesDialog.this.spacingPanel.savePreferences();
				// The cast works because the model was built from Integer values; the value stored
				// is the spinner's, already held within 1..MAX by the model.
				preferredMaxUndos = (Integer) ((SpinnerNumberModel) ROIPreferencesDialog.this.nUndosSpinner.getModel()).getNumber();
				prefs.putInt(N_UNDOS_PREFERENCE_NAME, preferredMaxUndos);
				// Stored as a whole percent, e.g. 250, while the getter hands callers the fraction
				// 2.5f.
				preferredErodeDilatePercent = (Integer) ((SpinnerNumberModel) ROIPreferencesDialog.this.erodeDilatePercentSpinner.getModel()).getNumber();
				prefs.putInt(ERODE_DILATE_DISTANCE_PERCENT_PREFERENCE_NAME, preferredErodeDilatePercent);
				prefs.putBoolean(SAVE_FOLDER_FOLLOWS_IMAGE_PREFERENCE_NAME, ROIPreferencesDialog.this.saveFolderFollowsImageCheckBox.isSelected());

				// Confirmation is positioned relative to the clicked Save button, the event
				// source.
				JOptionPane.showMessageDialog((Component) evt.getSource(), "ROI preferences saved.");
			}
		});

		final DoneButton doneButton = new DoneButton(this, "Done", "Finish with ROI preferences");

		// The empty panel in column 0 takes all horizontal weight, pushing Save and Done to the
		// right edge; column 1 holds nothing.
		GridBagConstrainer.constrain(buttonPanel, new JPanel(), 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, saveButton, 2, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTH, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, doneButton, 3, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.SOUTHEAST, 0.0, 0.0, 0, 0, 0, 2);


		// now add the remaining panels to the content pane
		GridBagConstrainer.constrain(contentPane,
			leftPanel,
			0,
			0,
			1,
			1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0,
			1.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(contentPane,
			rightPanel,
			1,
			0,
			1,
			1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0,
			1.0,
			0,
			0,
			0,
			0);
		GridBagConstrainer.constrain(contentPane,
			buttonPanel,
			0,
			1,
			2,
			1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0,
			0.0,
			0,
			0,
			0,
			0);

	} // initComponents


	// ------------------------ public static methods ----------------------------


	/**
	 * Returns the preferred state of the "Always keep ROI toolkit on top of other windows" checkbox.
	 *
	 * @return true if the ROI toolkit should be kept on top, otherwise false.
	 */
	public static boolean getPreferredAlwaysOnTop() {
		// Not cached: reads the store on every call and returns true when the key is absent.
		return Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").getBoolean(ALWAYS_ON_TOP_PREFERENCE_NAME, DEFAULT_ALWAYS_ON_TOP);
	}


	/**
	 * Returns the preferred state of the "Minimise ROI toolkit on start-up" checkbox.
	 *
	 * @return true if the ROI toolkit should be minimised at start-up, otherwise false.
	 */
	public static boolean getPreferredMinimise() {
		// Not cached; false when the key has never been stored.
		return Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").getBoolean(MINIMISE_PREFERENCE_NAME, DEFAULT_MINIMISE);
	}


	/**
	 * Returns the preferred state of the "Show ROI statistics on start-up" checkbox.
	 *
	 * @return true if ROI statistics should be shown at start-up, otherwise false.
	 */
	public static boolean getPreferredShowStatistics() {
		// Not cached; false when the key has never been stored.
		return Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").getBoolean(SHOW_STATISTICS_PREFERENCE_NAME, DEFAULT_SHOW_STATISTICS);
	}


	/**
	 * Returns the preferred state of the "Snap to centre rather than corner of pixels" checkbox.
	 *
	 * @return true if ROIs should snap to the centre of pixels, otherwise false.
	 */
	public static boolean getPreferredSnapCentre() {
		// Reads the store only when the cache is empty; afterwards the cached value is returned
		// until Save Settings replaces it.
		if (preferredSnapCentre == null) {
			preferredSnapCentre = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").getBoolean(SNAP_CENTRE_PREFERENCE_NAME,
				DEFAULT_SNAP_CENTRE);
		}
		return preferredSnapCentre.booleanValue();
	}


	/**
	 * Returns the preferred state of the "Show extended ROI stats on startup" checkbox.
	 *
	 * @return true if extended ROI statistics should be shown at start-up, otherwise false.
	 */
	public static boolean getPreferredShowExtendedStats() {
		if (preferredShowExtendedStats == null) {
			// Same lazy caching as the snap-centre getter; false if the key is missing.
			preferredShowExtendedStats = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").getBoolean(SHOW_EXTENDED_STATS_PREFERENCE_NAME,
				DEFAULT_SHOW_EXTENDED_STATS);
		}
		return preferredShowExtendedStats.booleanValue();
	}


	/**
	 * Returns the preferred state of the "Merge (OR) overlapping contours after 3-D propagation" checkbox.
	 *
	 * @return true if contours should be merged after 3-D propagation.
	 */
	public static boolean getPreferredMergeContours() {
		if (preferredMergeContours == null) {
			// Same lazy caching; false if the key is missing.
			preferredMergeContours = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").getBoolean(MERGE_CONTOURS_PREFERENCE_NAME,
				DEFAULT_MERGE_CONTOURS);
		}
		return preferredMergeContours.booleanValue();
	}


	/**
	 * Returns the preferred maximum number of undo operations.
	 *
	 * @return the maximum number of undo operations for the ROI Toolkit.
	 */
	public static int getPreferredMaxUndos() {
		// Stored values are clamped only on the first load, e.g. 0 becomes 1 and 5000 becomes
		// 1000; the clamped value is what gets cached.
		final Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
		if (preferredMaxUndos == null) {
			preferredMaxUndos = prefs.getInt(N_UNDOS_PREFERENCE_NAME, DEFAULT_N_UNDOS);
			if (preferredMaxUndos < 1)
				preferredMaxUndos = 1;
			if (preferredMaxUndos > MAX_N_UNDOS)
				preferredMaxUndos = MAX_N_UNDOS;
		}
		return preferredMaxUndos.intValue();
	}

	/**
	 * Returns the erode/dilate distance for the ROI Toolkit as a fraction of the pixel size.
	 *
	 * @return the erode/dilate distance as a fraction of the pixel size.
	 */
	public static float getPreferredErodeDilateFraction() {
		final Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
		// Clamped to 1..MAX_ERODE_DILATE_DISTANCE_PERCENT on first load, e.g. a stored 0 becomes 1
		// and 2000 becomes 1000.
		if (preferredErodeDilatePercent == null) {
			preferredErodeDilatePercent = prefs.getInt(ERODE_DILATE_DISTANCE_PERCENT_PREFERENCE_NAME, DEFAULT_ERODE_DILATE_DISTANCE_PERCENT);
			if (preferredErodeDilatePercent < 1)
				preferredErodeDilatePercent = 1;
			if (preferredErodeDilatePercent > MAX_ERODE_DILATE_DISTANCE_PERCENT)
				preferredErodeDilatePercent = MAX_ERODE_DILATE_DISTANCE_PERCENT;
		}
		// Converts the cached percent to a fraction, e.g. 100 -> 1.0f and 250 -> 2.5f; the result
		// is never below 0.01f.
		return preferredErodeDilatePercent.floatValue() / 100.0f;
	}

	/**
	 * Returns the preferred state of the "ROI save folder follows image" checkbox.
	 *
	 * @return true if the ROI save folder should follow the loaded image, otherwise false.
	 */
	public static boolean getPreferredSaveFolderFollowsImage() {
		// Not cached; true when the key is absent, so the save folder follows the image unless the
		// user has saved otherwise.
		return Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").getBoolean(SAVE_FOLDER_FOLLOWS_IMAGE_PREFERENCE_NAME, DEFAULT_SAVE_FOLDER_FOLLOWS_IMAGE);
	}

} // class ROIPreferencesDialog
