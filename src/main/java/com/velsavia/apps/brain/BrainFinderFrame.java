/*
 * Builds and runs a Swing window for brain finding on either an image file chosen in its own input
 * panel or the image already shown in an ImageViewer. The constructor reads stored options from
 * the preferences node "/com/velsavia/apps/brain", restores the widgets from them and lays out the
 * input, algorithm-tab, BPF and button panels. savePreferences writes the same keys back. Each
 * start method calls disableForWork, builds a worker (BrainFinder4, BrainFinder3,
 * TemplateBrainFinder, BPFWorker or BrainMaskWorker), registers it with addActionWorker and calls
 * execute. A finally block re-enables the frame unless a worker was started while a viewer is
 * attached. Package-private getters expose the current option values, and getBpfThreshold also
 * validates its text.
 */
package com.velsavia.apps.brain;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.WeightingPanel;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The Brain Finder main window.
 */
public final class BrainFinderFrame extends ImageOrganiserFrame implements PreferencesSettable
{
    /**
     * Keys under the preferences node "/com/velsavia/apps/brain". Renaming a key makes the stored
     * value for it unreachable, so the next run falls back to the default.
     */
    private static final String DO_UNICORR_KEY = "doUnicorr";
    /**
     * Records which algorithm tab was selected when settings were saved. The constructor selects
     * the Classic tab when the key is true or absent, and the Mark 2 tab when it is false.
     */
    static final String CLASSIC_KEY = "classic";
    /**
     * Written only when the Mark 2 tab is selected at save time, so saving with the Classic tab
     * selected leaves the previously stored value in place.
     */
    private static final String USER_TEMPLATE_KEY = "userTemplate";
    /**
     * Holds the template file path as a plain string. The constructor applies it to the template
     * panel only if the path opens as a readable image.
     */
    private static final String TEMPLATE_IMAGE_NAME_KEY = "templateImageName";
    /**
     * Saved only when the mask panel's image opens at save time; a mask that fails to open keeps
     * the previous stored name.
     */
    private static final String MASK_IMAGE_NAME_KEY = "maskImageName";
    /**
     * Written only when the Classic tab is selected at save time. The constructor does not read
     * this key itself; it takes the enhanced checkbox state from
     * BrainFinder4.getEnhancedPreference().
     */
    static final String ENHANCED_KEY = "enhanced";
    private static final String WRITE_VRML_KEY = "writeVRML";
    private static final String FIT_GREY_WHITE_KEY = "fitGreyWhite";
    private static final String SET_INITIAL_GUESSES_KEY = "setInitialGuesses";
    private static final String MANUAL_THRESHOLD_KEY = "doManualThreshold";
    private static final String CREATE_IMAGES_KEY = "createImages";
    /**
     * Stored as a float fraction in the range 0 to 1. It is written only when getBpfThreshold
     * returns a value, so it is skipped whenever manual thresholding is selected.
     */
    private static final String BPF_T_KEY = "bpfT";

    // default values
    static final boolean DEFAULT_DO_UNICORR = true;
    /**
     * These defaults match the literal fallbacks passed to the Preferences getters in the
     * constructor and in setDefaults. Those calls use their own literals, so editing a constant
     * here does not change them.
     */
    static final boolean DEFAULT_USER_TEMPLATE = false;
    static final boolean DEFAULT_ENHANCED = false;
    static final boolean DEFAULT_WRITE_VRML = false;
    static final boolean DEFAULT_FIT_GREY_WHITE = false;
    static final boolean DEFAULT_SET_INITIAL_GUESSES = false;
    static final boolean DEFAULT_MANUAL_THRESHOLD = false;
    static final boolean DEFAULT_CREATE_IMAGES = false;
    /**
     * The midpoint fraction. The constructor uses it when BPF_T_KEY is absent, and setDefaults
     * restores it; both do so through the literal 0.5f.
     */
    static final float DEFAULT_BPF_FRACTION = 0.5f;

    /**
     * Upper bound of the slider, which works in whole percent. setBpfThreshold maps a fraction
     * such as 0.37 onto slider position 37.
     */
    private static final int MAX_THRESHOLD_PERCENT = 100;

    // GUI components

    // common
    private final InputImageSelectionPanel inputImagePanel;
    /**
     * Assigned in the constructor rather than at declaration, so its initial state can come from
     * the DO_UNICORR_KEY value read there.
     */
    private final JCheckBox uniformityCheckBox;

    // Classic brain extraction algorithm
    private final JTabbedPane algorithmTabs;
    /**
     * The identity of this panel is compared with algorithmTabs.getSelectedComponent() in
     * setDefaults, savePreferences and startBrainFinding to decide whether the Classic or the Mark
     * 2 settings apply.
     */
    private final JPanel         classicPanel = new JPanel();
    /**
     * Supplies the threshold fraction passed to BrainFinder4. It reads its own values from the
     * preferences node in its constructor and writes them back in savePreferences.
     */
    private final ClassicOptionsPanel classicSettings;

    /**
     * Lives on the Classic tab, and its value reaches BrainFinder4 through isEnhanced(). Its
     * starting state comes from BrainFinder4.getEnhancedPreference(), not from a getter in this
     * class.
     */
    private final JCheckBox enhancedCheckBox     = new JCheckBox("Enhanced brain extraction");

    // Mark 2 brain extraction algorithm
    private final JPanel mark2Panel = new JPanel();
    /**
     * When selected, Mark 2 brain finding uses the template and mask image panels and a
     * TemplateBrainFinder. When not selected, it uses templatePanel's choice and a BrainFinder3.
     */
    final JCheckBox      userTemplateCheckBox = new JCheckBox("User-supplied template and brain mask");
    /**
     * Its getSelected() value is passed to BrainFinder3. It restores and saves its own preferences
     * through the same node as this frame.
     */
    final WeightingPanel templatePanel;
    /**
     * Holds the template and mask selection panels. It shares a grid cell in mark2Panel with
     * templatePanel, and only one of the two is visible at a time.
     */
    final JPanel         templateInputPanel = new JPanel(new GridBagLayout());
    private final InputImageSelectionPanel templateImagePanel;
    private final InputImageSelectionPanel maskImagePanel;

    /**
     * Read through isWriteVrml() and passed to every brain-finding worker regardless of which
     * algorithm tab is selected.
     */
    private final JCheckBox vrmlCheckBox = new JCheckBox("Write brain shape to a VRML (virtual reality modelling language) file");
    /**
     * Package-visible so that its listener and other package code can reach it. Its state also
     * decides whether getBrainImageName uses the "GM" or "Brain" suffix and whether getWmImageName
     * returns a name at all.
     */
    final JCheckBox      greyWhiteCheckBox   = new JCheckBox("Fit grey and white matter as separate peaks");
    /**
     * When unselected, getInitialGuesses returns null without consulting initialGuessPanel, so the
     * panel's contents are ignored.
     */
    final JCheckBox      initialGuessCheckBox   = new JCheckBox("Set initial guesses for peak locations manually");
    final InitialGuessPanel initialGuessPanel = new InitialGuessPanel();
    /**
     * When selected, getBpfThreshold returns null and getManualThreshold parses thresholdField
     * instead. The two threshold sources never both return values.
     */
    final JCheckBox manualThresholdCheckBox = new JCheckBox("Manual threshold selection");
    final JLabel thresholdLabel = new JLabel("Threshold: ");
    /**
     * Six columns wide. Its text is parsed only by getManualThreshold, and only while
     * manualThresholdCheckBox is selected.
     */
    final JTextField thresholdField = new JTextField(6);
    /**
     * Controls whether getCsfImageName, getBrainImageName and getWmImageName return names or null.
     */
    private final JCheckBox createImagesCheckBox = new JCheckBox("Create images of CSF and brain");

    // buttons
    private final JButton findBrainButton = new JButton("Find Brain");
    /**
     * Always constructed, but wired to a listener and added to the layout only when a viewer is
     * supplied, because masking works on the viewer's image and its ROIs.
     */
    private final JButton maskBrainButton = new JButton("Mask Brain");

    // BPF calculations
    final JPanel bpfThresholdPanel = new JPanel();
    /**
     * Ranges from 0 to 100 percent and mirrors thresholdText. setBpfThreshold keeps the two in
     * step whenever it is called.
     */
    final JSlider thresholdSlider = new JSlider(0, MAX_THRESHOLD_PERCENT);
    /**
     * Holds the BPF fraction as text. getBpfThreshold parses and range-checks it, and pressing
     * Enter in it fires ThresholdApplyListener.
     */
    JTextField thresholdText = new JTextField();
    private final JButton calculateBpfButton = new JButton("Calculate BPF");

    /**
     * Constructor: no ImageViewer object.
     */
    public BrainFinderFrame()
    {
        // With no viewer, the frame takes its input from a file chosen in its own input panel and
        // shows no Mask Brain button.
        this((ImageViewer)null);
    }

    /**
     * Constructor with an ImageViewer object.
     *
     * @param imageDisplayer the viewer, containing an in-memory image.
     */
    public BrainFinderFrame(final ImageViewer imageDisplayer)
    {
        // The preferences path given to the superclass matches the node this constructor reads its
        // own keys from further down.
        super("Brain Finder", "/com/velsavia/apps/brain");

        // The title carries the viewer's slice number so that several frames opened on different
        // slices can be told apart.
        if (imageDisplayer != null)
        {
            this.setTitle("Brain Finder (" + imageDisplayer.getSliceNumber() + ")");
        }
        this.setActionDescription("Brain finding");

        // This tooltip is replaced by the one set on the done button further down in this
        // constructor.
        this.doneButton.setToolTipText("Finish with Brain Finder");

        // init GUI

        this.setIconImages(IconImages.getImages());

        // Must be assigned before the null checks below, because those checks decide whether the
        // input panel and the Mask Brain button are created and laid out.
        this.imageDisplayer = imageDisplayer;

        // Each getter returns its fallback when the key is absent. For getBoolean the fallback
        // also applies when the stored text is neither "true" nor "false", ignoring case.
        Preferences preferences = Preferences.userRoot().node("/com/velsavia/apps/brain");
        boolean doUnicorr = preferences.getBoolean(DO_UNICORR_KEY, true);
        boolean writeVRML = preferences.getBoolean(WRITE_VRML_KEY, false);
        boolean fitGreyWhite = preferences.getBoolean(FIT_GREY_WHITE_KEY, false);
        boolean setGuesses = preferences.getBoolean(SET_INITIAL_GUESSES_KEY, false);
        boolean createImages = preferences.getBoolean(CREATE_IMAGES_KEY, false);
        boolean doManualThreshold = preferences.getBoolean(MANUAL_THRESHOLD_KEY, false);
        // The fraction is pushed to the slider and text field later through setBpfThreshold, which
        // clamps it into 0 to 1.
        float bpfThreshold = preferences.getFloat(BPF_T_KEY, 0.5f);

        // get the contentPane
        Container contentPane = this.getContentPane();
        // Rows are added to the content pane with a RELATIVE y position, so the order of the
        // constrain calls at the end of this constructor is their top-to-bottom order.
        contentPane.setLayout(new GridBagLayout());

        JPanel inputPanel = new JPanel();
        inputPanel.setBorder(new TitledBorder("Input image"));
        inputPanel.setLayout(new GridBagLayout());
        // With a viewer attached, inputImagePanel stays null. Methods that read it without a null
        // check can therefore only be used on a frame built without a viewer.
        if (this.imageDisplayer == null)
        {
            this.inputImagePanel = new InputImageSelectionPanel(this);
            GridBagConstrainer.constrain(inputPanel,
                                         this.inputImagePanel,
                                         GridBagConstraints.RELATIVE,
                                         0,
                                         1,
                                         1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         1.0,
                                         0.0,
                                         0, 0, 0, 0);
        }
        else
        {
            this.inputImagePanel = null;
        }

        // All buttons get the same zero margins, so their size comes from the label text alone.
        this.findBrainButton.setMargin(ComponentUtils.NULL_INSETS);
        this.findBrainButton.setToolTipText("Find the brain in this image");
        this.findBrainButton.addActionListener(new FindBrainListener(this));

        // The listener is attached only here, so without a viewer the button never triggers
        // startMasking.
        if (this.imageDisplayer != null)
        {
            this.maskBrainButton.setMargin(ComponentUtils.NULL_INSETS);
            this.maskBrainButton.setToolTipText("Mask out everything except the brain");
            this.maskBrainButton.addActionListener(new MaskBrainListener(this));
        }

        this.calculateBpfButton.setMargin(ComponentUtils.NULL_INSETS);
        this.calculateBpfButton.setToolTipText("Calculate the brain paranchyma fraction");
        // The BPF button is wired in both modes; startBpfCalculation itself chooses between the
        // file and viewer inputs.
        this.calculateBpfButton.addActionListener(new CalculateBpfListener(this));

        // The done button is inherited, and this overrides the label and tooltip the superclass
        // may have given it.
        this.doneButton.setText("Done");
        this.doneButton.setToolTipText("Finish with this tool");
        this.doneButton.setMargin(ComponentUtils.NULL_INSETS);
        this.doneButton.addActionListener(new DoneListener(this));

        JPanel brainFindingPanel = new JPanel();
        brainFindingPanel.setBorder(new TitledBorder("Brain finding"));
        brainFindingPanel.setLayout(new GridBagLayout());

        // Built here so its initial state can be the doUnicorr value read from preferences above.
        this.uniformityCheckBox = new JCheckBox("Perform uniformity correction");
        this.uniformityCheckBox.setSelected(doUnicorr);
        this.uniformityCheckBox.setToolTipText("Select to perform a uniformity (bias field) correction");

        // The enhanced state is not read from this frame's preferences node directly but through
        // BrainFinder4.getEnhancedPreference().
        this.enhancedCheckBox.setSelected(BrainFinder4.getEnhancedPreference());
        this.enhancedCheckBox.setToolTipText("Select to use enhanced brain extraction");

        this.vrmlCheckBox.setSelected(writeVRML);

        // The listener is attached first and the box forced off, so that doClick toggles it on and
        // fires CheckBoxOptionListener exactly once. This applies any side effects of selection
        // when the stored value is true; calling doClick on an already selected box would deselect
        // it instead.
        this.greyWhiteCheckBox.addActionListener(new CheckBoxOptionListener(this));
        this.greyWhiteCheckBox.setSelected(false);
        if (fitGreyWhite)
        {
            this.greyWhiteCheckBox.doClick(); // fires the action listener
        }
        this.greyWhiteCheckBox.setToolTipText("<html>" +
                                              "Select if the image has separate grey and white matter<br>" +
                                              "intensity histogram peaks");

        // Holds the uniformity checkbox plus a stretching filler, so the checkbox sits at the left
        // edge.
        JPanel uniformityPanel = new JPanel();
        uniformityPanel.setLayout(new GridBagLayout());

        classicPanel.setLayout(new GridBagLayout());
        // ClassicOptionsPanel restores its own settings from the same preferences node, and this
        // frame is passed to it as its owner.
        classicSettings = new ClassicOptionsPanel(this, preferences);
        GridBagConstrainer.constrain(classicPanel,
                                     classicSettings,
                                     0, GridBagConstraints.RELATIVE,
                                     2, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        // The enhanced checkbox sits on the row below the classic settings, anchored to the west
        // without stretching.
        GridBagConstrainer.constrain(classicPanel,
                                     this.enhancedCheckBox,
                                     0, GridBagConstraints.RELATIVE,
                                     3, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);

        mark2Panel.setLayout(new GridBagLayout());
        // Restored before the visibility split below, which depends on this checkbox's state.
        this.userTemplateCheckBox.setSelected(preferences.getBoolean(USER_TEMPLATE_KEY, false));
        this.templatePanel = new WeightingPanel(preferences);

        this.templateImagePanel = new InputImageSelectionPanel(this);
        this.templateImagePanel.setBorder(new TitledBorder("Template image"));
        // getReadableImage is called only to check that the stored path opens. If it throws
        // anything at all, including runtime errors since Throwable is caught, the panel is simply
        // left without a file.
        String templateImageName = preferences.get(TEMPLATE_IMAGE_NAME_KEY, "");
        try
        {
            ImageUtils.getReadableImage(templateImageName);
            this.templateImagePanel.setFile(new File(templateImageName));
        }
        catch (Throwable e)
        {
            // ignored
        }

        // Restored the same way as the template image: the stored mask path is applied only if it
        // opens without throwing.
        this.maskImagePanel = new InputImageSelectionPanel(this);
        this.maskImagePanel.setBorder(new TitledBorder("Brain mask image"));
        String maskImageName = preferences.get(MASK_IMAGE_NAME_KEY, "");
        try
        {
            ImageUtils.getReadableImage(maskImageName);
            this.maskImagePanel.setFile(new File(maskImageName));
        }
        catch (Throwable e)
        {
            // ignored
        }

        // The template and mask selection panels stack vertically inside templateInputPanel, each
        // stretching horizontally.
        GridBagConstrainer.constrain(templateInputPanel,
                                     this.templateImagePanel,
                                     0, 0,
                                     0, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(templateInputPanel,
                                     this.maskImagePanel,
                                     0, GridBagConstraints.RELATIVE,
                                     0, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);

        GridBagConstrainer.constrain(mark2Panel,
                                     this.userTemplateCheckBox,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        // templatePanel and templateInputPanel are both given position 0,1 in mark2Panel. They
        // occupy the same slot, and the visibility settings below make only one of them appear.
        GridBagConstrainer.constrain(mark2Panel,
                                     this.templatePanel,
                                     0, 1,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(mark2Panel,
                                     this.templateInputPanel,
                                     0, 1,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        // Initial visibility follows the restored checkbox; for example, a stored true hides the
        // weighting panel and shows the file panels. PanelVisibilityListener keeps the two in step
        // after that.
        boolean selected = this.userTemplateCheckBox.isSelected();
        this.templatePanel.setVisible(!selected);
        this.templateInputPanel.setVisible(selected);
        this.userTemplateCheckBox.addActionListener(new PanelVisibilityListener(this));

        this.algorithmTabs = new JTabbedPane();
        this.algorithmTabs.add("Classic", classicPanel);
        this.algorithmTabs.add("Mark 2", mark2Panel);
        this.algorithmTabs.setBorder(new TitledBorder("Algorithm Selection"));
        // A missing key selects the Classic tab.
        if (preferences.getBoolean(CLASSIC_KEY, true))
        {
            algorithmTabs.setSelectedComponent(classicPanel);
        }
        else
        {
            algorithmTabs.setSelectedComponent(mark2Panel);
        }

        // The checkbox keeps its natural width, and the empty panel in the next cell takes the
        // spare horizontal space.
        GridBagConstrainer.constrain(uniformityPanel,
                                     this.uniformityCheckBox,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(uniformityPanel,
                                     new JPanel(),
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        // The uniformity row, the algorithm tabs and the VRML checkbox stack top to bottom in the
        // brain-finding panel.
        GridBagConstrainer.constrain(brainFindingPanel,
                                     uniformityPanel,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 2);
        GridBagConstrainer.constrain(brainFindingPanel,
                                     this.algorithmTabs,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 2, 0, 0);
        GridBagConstrainer.constrain(brainFindingPanel,
                                     this.vrmlCheckBox,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        // Stretching empty panels on either side of Find Brain centre it horizontally. With a
        // viewer, Mask Brain and one more filler follow on the same row.
        GridBagConstrainer.constrain(buttonPanel,
                                     new JPanel(),
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel,
                                     this.findBrainButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     5, 5, 5, 5);
        GridBagConstrainer.constrain(buttonPanel,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        if (this.imageDisplayer != null)
        {
            GridBagConstrainer.constrain(buttonPanel,
                                         this.maskBrainButton,
                                         GridBagConstraints.RELATIVE,
                                         0,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.EAST,
                                         0.0, 0.0,
                                         10, 0, 10, 0);
            GridBagConstrainer.constrain(buttonPanel,
                                         new JPanel(),
                                         GridBagConstraints.RELATIVE,
                                         0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         1.0, 1.0,
                                         0, 0, 0, 0);
        }
        // This filler takes all spare space in both directions, pushing the button row to the
        // bottom of the brain-finding panel.
        GridBagConstrainer.constrain(brainFindingPanel,
                                     new JPanel(),
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(brainFindingPanel,
                                     buttonPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     4, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // Uses the same force-off-then-doClick pattern as the grey/white box, so
        // TemplateToggleListener runs once when the stored value is true. Afterwards setSelected
        // pins the box to the stored value whatever the listener did, and the panel's enabled
        // state is set to match it.
        this.initialGuessCheckBox.addActionListener(new TemplateToggleListener(this));
        this.initialGuessCheckBox.setSelected(false);
        if (setGuesses)
        {
            this.initialGuessCheckBox.doClick(); // fires the action listener
        }
        this.initialGuessCheckBox.setSelected(setGuesses);
        this.initialGuessPanel.setEnabled(this.initialGuessCheckBox.isSelected());

        this.vrmlCheckBox.setToolTipText("<html>" +
                                 "Select if you want the 3-D shape of the brain to<br>" +
                                 "be written to a VRML (Virtual Reality Modeling Language)<br>" +
                                 "file that can later be loaded into the 3-D viewer");
        this.initialGuessCheckBox.setToolTipText("<html>" +
                                                 "Select if want to set the initial guesses for the CSF and brain<br>" +
                                                 "peak positions manually");

        JPanel bpfPanel = new JPanel();

        // Called before the slider's change listener is attached, so this first setValue does not
        // fire ThresholdSliderListener.
        this.setBpfThreshold(bpfThreshold);

        this.bpfThresholdPanel.setBorder(new TitledBorder("BPF CSF/brain threshold fraction"));
        this.bpfThresholdPanel.setLayout(new GridBagLayout());
        this.thresholdSlider.setOrientation(JSlider.HORIZONTAL);
        this.thresholdSlider.setPaintLabels(false);
        this.thresholdSlider.setPaintTicks(false);
        this.thresholdSlider.addChangeListener(new ThresholdSliderListener(this));
        // An action listener on a text field fires when Enter is pressed in it, not on each
        // keystroke.
        this.thresholdText.addActionListener(new ThresholdApplyListener(this));

        this.thresholdSlider.setToolTipText("Set the threshold between the CSF and brain peaks");
        this.thresholdText.setToolTipText("Set the threshold between the CSF and brain peaks");

        // The slider and the text field share one row and split the extra width evenly, since both
        // have weight 1.0.
        GridBagConstrainer.constrain(this.bpfThresholdPanel,
                                     this.thresholdSlider,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.bpfThresholdPanel,
                                     this.thresholdText,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.EAST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        bpfPanel.setLayout(new GridBagLayout());
        bpfPanel.setBorder(new TitledBorder("BPF calculation"));
        // The BPF panel stacks its parts top to bottom: grey/white fitting, initial guesses,
        // manual threshold, threshold slider, create-images checkbox, a stretching filler and the
        // Calculate BPF button.
        GridBagConstrainer.constrain(bpfPanel,
                                     this.greyWhiteCheckBox,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(bpfPanel,
                                     this.initialGuessCheckBox,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(bpfPanel,
                                     this.initialGuessPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        JPanel manualThresholdPanel = new JPanel();
        manualThresholdPanel.setLayout(new GridBagLayout());
        // Uses the same doClick pattern to fire ManualToggleListener once for a stored true. The
        // label and field are then enabled directly from the stored value, so they match it
        // regardless of what the listener changed.
        this.manualThresholdCheckBox.addActionListener(new ManualToggleListener(this));
        this.manualThresholdCheckBox.setSelected(false);
        if (doManualThreshold)
        {
            this.manualThresholdCheckBox.doClick(); // fires the action listener
        }
        this.thresholdLabel.setEnabled(doManualThreshold);
        this.thresholdField.setEnabled(doManualThreshold);
        this.manualThresholdCheckBox.setToolTipText("Select to manually set the CSF/brain threshold");
        this.thresholdField.setToolTipText("Enter the CSF/brain threshold here");
        GridBagConstrainer.constrain(manualThresholdPanel,
                                     this.manualThresholdCheckBox,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(manualThresholdPanel,
                                     this.thresholdLabel,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(manualThresholdPanel,
                                     this.thresholdField,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // Restored directly with setSelected, since this box has no listener whose side effects
        // need replaying.
        this.createImagesCheckBox.setSelected(createImages);
        this.createImagesCheckBox.setToolTipText("Select if you want to create images of the CSF and brain");
        GridBagConstrainer.constrain(bpfPanel,
                                     manualThresholdPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(bpfPanel,
                                     this.bpfThresholdPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(bpfPanel,
                                     this.createImagesCheckBox,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(bpfPanel,
                                     new JPanel(),
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(bpfPanel,
                                     this.calculateBpfButton,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.CENTER,
                                     0.0, 0.0,
                                     0, 0, 0, 0);

        // The inherited do-it button is removed because doIt() does nothing here; work is started
        // from this frame's own buttons.
        this.bottomPanel.remove(this.doItButton);

        // Only a frame built without a viewer shows the input image row; with a viewer, the
        // displayed image is used instead.
        if (this.imageDisplayer == null)
        {
            // place the input image selection panel in the main panel
            GridBagConstrainer.constrain(contentPane,
                                         inputPanel,
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
        }
        // The brain-finding and BPF panels both have vertical weight 1.0, so they share any extra
        // height equally.
        GridBagConstrainer.constrain(contentPane,
                                     brainFindingPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                                     bpfPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                                     this.bottomPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.SOUTH,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // show the frame
        this.pack();

        // A frame built without a viewer is centred on the screen. For example, a 600 by 800 frame
        // on a 1920 by 1080 screen goes to (660, 140). A frame opened from a viewer is placed at a
        // fixed offset of 25, 50.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        if (this.imageDisplayer == null)
        {
            this.setLocation((screenSize.width - frameSize.width) / 2,
                             (screenSize.height - frameSize.height) / 2);
        }
        else
        {
            this.setLocation(25, 50);
        }

        // Runs after pack and setLocation, so it works with the frame's final size and position.
        FrameUtils.makeFullyVisible(this);
    } // constructor

    /**
     * Hides the frame and sets quitMe. Unlike cancel(), it does not call stopActionWorkers().
     */
    final void closeFrame()
    {
        this.setVisible(false);
        this.quitMe = true;

    } // closeFrame() method

    @Override
    public void setDefaults()
    {
        // Superclass defaults are applied first. After that, only the settings of the currently
        // selected algorithm tab are reset, and the other tab keeps its values.
        super.setDefaults();

        // Uniformity correction defaults to on, matching the fallback used in the constructor.
        this.uniformityCheckBox.setSelected(true);

        if (this.algorithmTabs.getSelectedComponent() == this.classicPanel)
        {
            this.classicSettings.setDefaults();
            this.enhancedCheckBox.setSelected(false);
        }
        else
        {
            this.templatePanel.setDefaults();
        }

        // Clears each BPF option directly, without doClick, so the checkbox listeners do not fire
        // here. Instead, the dependent label, field and panel are disabled explicitly.
        this.vrmlCheckBox.setSelected(false);
        this.greyWhiteCheckBox.setSelected(false);
        this.initialGuessCheckBox.setSelected(false);
        this.initialGuessPanel.setEnabled(false);
        this.createImagesCheckBox.setSelected(false);
        this.manualThresholdCheckBox.setSelected(false);
        this.thresholdLabel.setEnabled(false);
        this.thresholdField.setEnabled(false);
        // These controls are re-enabled as well, since a listener or an earlier run may have left
        // them disabled.
        this.greyWhiteCheckBox.setEnabled(true);
        this.initialGuessCheckBox.setEnabled(true);
        this.thresholdSlider.setEnabled(true);
        this.thresholdText.setEnabled(true);
        // Restores the 0.5 fraction, which moves the slider to 50 and sets the text to "0.5".
        this.setBpfThreshold(0.5f);

        this.showStatus("defaults set");

    } // setDefaults()

    // implements PreferencesSettable interface
    public void savePreferences(Preferences preferences)
            throws InvalidArgumentException
    {
        // Superclass preferences are written first. After that, only the keys of the currently
        // selected algorithm tab are written, so the other tab's stored values stay as they were.
        super.savePreferences(preferences);

        if (this.algorithmTabs.getSelectedComponent() == this.classicPanel)
        {
            preferences.putBoolean(CLASSIC_KEY, true);
            this.classicSettings.savePreferences(preferences);
            preferences.putBoolean(ENHANCED_KEY, this.enhancedCheckBox.isSelected());
        }
        else
        {
            preferences.putBoolean(CLASSIC_KEY, false);
            preferences.putBoolean(USER_TEMPLATE_KEY, this.userTemplateCheckBox.isSelected());
            if (this.userTemplateCheckBox.isSelected())
            {
                // getReadableImage acts as a check. The name is stored only if the image opens,
                // and otherwise the previously saved name is kept.
                try
                {
                    this.templateImagePanel.getReadableImage();
                    preferences.put(TEMPLATE_IMAGE_NAME_KEY, this.templateImagePanel.getImageName());
                }
                catch (UnsetImageException | InvalidImageException e)
                {
                    // ignored
                }
                try
                {
                    this.maskImagePanel.getReadableImage();
                    preferences.put(MASK_IMAGE_NAME_KEY, this.maskImagePanel.getImageName());
                }
                catch (UnsetImageException | InvalidImageException e)
                {
                    // ignored
                }
            }
            else
            {
                // With built-in templates, the weighting panel saves its own choice, and the
                // template and mask names are left untouched.
                this.templatePanel.savePreferences(preferences);
            }
        }

        // common preferences
        Float bpfThreshold = this.getBpfThreshold();
        // The threshold was read just before these writes. An invalid fraction text therefore
        // throws InvalidArgumentException before any common key is stored, even though the
        // algorithm keys above are already written.
        preferences.putBoolean(DO_UNICORR_KEY, this.uniformityCheckBox.isSelected());
        preferences.putBoolean(WRITE_VRML_KEY, this.vrmlCheckBox.isSelected());
        preferences.putBoolean(FIT_GREY_WHITE_KEY, this.greyWhiteCheckBox.isSelected());
        preferences.putBoolean(SET_INITIAL_GUESSES_KEY, this.initialGuessCheckBox.isSelected());
        preferences.putBoolean(CREATE_IMAGES_KEY, this.createImagesCheckBox.isSelected());
        preferences.putBoolean(MANUAL_THRESHOLD_KEY, this.manualThresholdCheckBox.isSelected());
        // A null threshold means manual thresholding is on, and in that case the earlier stored
        // fraction is kept.
        if (bpfThreshold != null)
        {
            preferences.putFloat(BPF_T_KEY, bpfThreshold);
        }

        // Reaches this status only if every write above completed without throwing.
        this.showStatus("settings saved");

    } // savePreferences()

    /**
     * Start brain finding with the selected options.
     */
    final void startBrainFinding()
    {
        // Exactly one of image or displayableImage ends up set. image comes from the file panel
        // and displayableImage from the viewer. ROIFile is only set in the file case.
        File ROIFile = null;
        ReadableImage image = null;

        DisplayableImage displayableImage = null;

        if (this.imageDisplayer == null)
        {
            try
            {

                // A failure here returns before disableForWork is called, so there is nothing to
                // re-enable yet.
                image = this.inputImagePanel.getReadableImage();

            } // try
            catch (UnsetImageException e)
            {
                this.showStatus("set input image");
                this.showError("the input image is not set");
                return;
            }
            catch (InvalidImageException e)
            {
                this.showStatus("couldn't open input image");
                this.showError("could not open input image: " + e.getMessage());
                return;
            }

            // The ROI file name is derived from the image's suggested file name with an "roi"
            // extension, and it is passed to the file-based worker constructors.
            ROIFile = new File(ImageName.addExtension(image.getSuggestedFileName(), "roi"));

        }
        else
        {
            // In viewer mode, the viewer must currently hold an image; otherwise the method
            // reports an error and stops before disabling anything.
            displayableImage = this.imageDisplayer.getDisplayableImage();
            if (displayableImage == null)
            {
                this.showError("load an image into the display");
                return;
            }
        }

        boolean doUnicorr = this.uniformityCheckBox.isSelected();
        BrainFinderWorker worker = null;
        // Everything after disableForWork sits inside this try, so the finally block runs on every
        // early return or caught exception and re-enables the frame whenever no worker was
        // created.
        try
        {
            // disable this window to prevent repeated presses
            this.disableForWork();

            if (this.algorithmTabs.getSelectedComponent() == this.classicPanel)
            {
                float thresholdFraction;
                try
                {
                    // An invalid classic threshold is reported and the method returns. Because
                    // worker is still null, the finally block re-enables the window.
                    thresholdFraction = this.classicSettings.getThresholdFraction();
                }
                catch (InvalidArgumentException e)
                {
                    this.showStatus(e.getMessage());
                    this.showError(e.getMessage());
                    return;
                }
                // A non-null image means file input, so the worker gets the ROI file. Otherwise it
                // gets the viewer's displayable image.
                if (image != null)
                {
                    worker = new BrainFinder4(this,
                                              this.imageDisplayer, image, ROIFile,
                                              doUnicorr, thresholdFraction,
                                              this.isEnhanced(), true, this.isWriteVrml());
                }
                else
                {
                    worker = new BrainFinder4(this,
                                              this.imageDisplayer, displayableImage,
                                              doUnicorr, thresholdFraction,
                                              this.isEnhanced(), true, this.isWriteVrml());
                }

            }
            else
            {
                // A template or mask that is not set is turned into an InvalidArgumentException,
                // and a file that fails to open propagates as InvalidImageException. Both reach
                // the catch below, which shows the message.
                if (this.userTemplateCheckBox.isSelected())
                {
                    ReadableImage template;
                    try
                    {
                        template = this.templateImagePanel.getReadableImage();
                    }
                    catch (UnsetImageException e)
                    {
                        throw new InvalidArgumentException("set the template image");
                    }
                    ReadableImage mask;
                    try
                    {
                        mask = this.maskImagePanel.getReadableImage();
                    }
                    catch (UnsetImageException e)
                    {
                        throw new InvalidArgumentException("set the brain mask image");
                    }
                    if (image != null)
                        worker = new TemplateBrainFinder(this,
                                                         image, ROIFile,
                                                         template, mask,
                                                         doUnicorr, this.isWriteVrml());
                    else
                        worker = new TemplateBrainFinder(this,
                                                         this.imageDisplayer, displayableImage,
                                                         template, mask,
                                                         doUnicorr, this.isWriteVrml());
                }
                else
                {
                    if (image != null)
                    {
                        // The choice made in templatePanel selects BrainFinder3's built-in
                        // template.
                        worker = new BrainFinder3(this,
                                                  image, ROIFile,
                                                  doUnicorr, this.templatePanel.getSelected(),
                                                  this.isWriteVrml());
                    }
                    else
                    {
                        worker = new BrainFinder3(this,
                                                  this.imageDisplayer, displayableImage,
                                                  doUnicorr, this.templatePanel.getSelected(),
                                                  this.isWriteVrml());
                    }
                }
            }
            this.setEnabled(false);

            // Registers the worker with the frame before it runs. cancel() calls
            // stopActionWorkers() to stop registered workers.
            this.addActionWorker(worker);

            this.showStatus("brain finding started ...");

            // Once execute returns without a viewer, the finally block re-enables the frame
            // straight away. With a viewer, the frame stays disabled after this call.
            worker.execute();
        }
        catch (InvalidArgumentException | InvalidImageException e)
        {
            // could not do Brain Finding
            this.showError(e.getMessage());
        }
        catch (AlreadyProcessedException e)
        {
            // This case is reported only in the status line, not through showError.
            this.showStatus(e.getMessage());
        }
        finally
        {
            // re-enable the window unless a worker was started for an image viewer
            if (this.imageDisplayer == null || worker == null)
            {
                this.enableAfterWork();
            }
        }

    } // startBrainFinding()

    /**
     * Start BPF calculation.
     */
    final void startBpfCalculation()
    {
        ReadableImage image = null;
        File ROIFile = null;
        DisplayableImage displayableImage = null;
        BPFWorker worker = null;

        try
        {
            // disable this window to prevent repeated presses
            this.disableForWork();

            if (this.imageDisplayer == null)
            {
                try
                {
                    image = this.inputImagePanel.getReadableImage();
                }
                catch (UnsetImageException e)
                {
                    this.showStatus("set input image");
                    this.showError("the input image is not set");
                    return;
                }
                catch (InvalidImageException e)
                {
                    this.showStatus("couldn't open input image");
                    this.showError("could not open input image: " + e.getMessage());
                    return;
                }

                // The ROI file name is derived the same way as in startBrainFinding and passed to
                // BPFWorker.
                ROIFile = new File(ImageName.addExtension(image.getSuggestedFileName(), "roi"));

                try
                {
                    worker = new BPFWorker((String)null, this,
                                           image, ROIFile);
                }
                catch (InvalidArgumentException e)
                {
                    this.showError(e.getMessage());
                    return;
                }

            }
            else // we're using an image in a displayable
            {
                displayableImage = this.imageDisplayer.getDisplayableImage();
                if (displayableImage == null)
                {
                    this.showError("load an image in the display");
                    return;
                }
                try
                {
                    // The viewer form of BPFWorker gets the displayed image and the viewer itself,
                    // and no ROI file.
                    worker = new BPFWorker((String)null, this,
                                           displayableImage, this.imageDisplayer);
                }
                catch (InvalidArgumentException e)
                {
                    this.showError(e.getMessage());
                    return;
                }
            }

            // Registered before execute, the same way as the brain-finding workers.
            this.addActionWorker(worker);

            this.showStatus("BPF calculation started ...");

            worker.execute();
        }
        finally
        {
            // re-enable the window unless a worker was started for an image viewer
            if (this.imageDisplayer == null || worker == null)
            {
                this.enableAfterWork();
            }
        }

    } // startBpfCalculation()

    /**
     * Start making a mask image from an image in an image viewer
     */
    final void startMasking()
    {
        // Does nothing without a viewer; the Mask Brain button is only wired up when one exists.
        if (this.imageDisplayer != null)
        {
            BrainMaskWorker worker = null;
            try
            {
                // disable this window to prevent repeated presses
                this.disableForWork();

                if (this.imageDisplayer.getDisplayableImage() == null)
                {
                    this.showError("load an image in the display");
                    return;
                }
                try
                {
                    // The viewer has to implement CanAddROIToFrame for this cast to work. Masking
                    // also needs at least one current ROI, and a ROIException raised while
                    // checking is shown as an error.
                    CanAddROIToFrame canAddROIToFrame = (CanAddROIToFrame)this.imageDisplayer;
                    if (!canAddROIToFrame.hasCurrentROIs())
                    {
                        this.showError("image currently has no ROIs so cannot be masked");
                        return;
                    }
                }
                catch (ROIException e)
                {
                    this.showError(e.getMessage());
                    return;
                }
                try
                {
                    // The worker takes the frame and the viewer; the image and ROIs are reached
                    // through the viewer.
                    worker = new BrainMaskWorker(this, this.imageDisplayer);
                }
                catch (InvalidArgumentException e)
                {
                    this.showError(e.getMessage());
                    return;
                }

                this.addActionWorker(worker);

                this.showStatus("masking started ...");

                worker.execute();
            } // try
            finally
            {
                // re-enable the window unless a worker was started for an image viewer
                if (this.imageDisplayer == null || worker == null)
                {
                    this.enableAfterWork();
                }
            }
        }

    } // startMasking()

    // overrides ImageOrganiserFrame setEnabled() method
    @Override
    public void setEnabled(boolean enabled)
    {
        // Does not call super.setEnabled, so the frame itself stays enabled and only the listed
        // controls are toggled. Checkboxes and algorithm tabs are left alone.
        if (this.inputImagePanel != null)
        {
            this.inputImagePanel.setEnabled(enabled);
        }
        this.findBrainButton.setEnabled(enabled);
        this.calculateBpfButton.setEnabled(enabled);
        // This field is initialised at its declaration, so the check always passes. Without a
        // viewer the button is toggled but is not in the layout.
        if (this.maskBrainButton != null)
        {
            this.maskBrainButton.setEnabled(enabled);
        }
        this.thresholdSlider.setEnabled(enabled);
        this.thresholdText.setEnabled(enabled);

        this.doneButton.setEnabled(enabled);

        // if there is a displayable, then prevent the slice number from being changed
        if (this.imageDisplayer != null)
        {
            // The viewer's slice control is the inverse of this frame's state: it is locked while
            // the frame's controls are enabled and unlocked while they are disabled.
            this.imageDisplayer.setSliceEnabled(!enabled);
        }

    } // setEnabled() method

    /**
     * Method for finding out if user wants enhanced processing.
     *
     * @return true if the user wants enhanced processing.
     */
    boolean isEnhanced()
    {
        // Passed to BrainFinder4 only; the Mark 2 workers are not given this value.
        return this.enhancedCheckBox.isSelected();
    } // isEnhanced

    /**
     * Method for finding out if user wants to write a VRML file.
     *
     * @return true if the user wants to write a VRML file.
     */
    boolean isWriteVrml()
    {
        // Passed to all three brain-finding worker types.
        return this.vrmlCheckBox.isSelected();
    } // isWriteVrml()

    /**
     * Method for finding the input image name.
     *
     * @return the name of the input image
     * @throws UnsetImageException if the input image is not set
     */
    String getInputImageName()
            throws UnsetImageException
    {
        // Needs a frame built without a viewer, since inputImagePanel is null otherwise.
        return this.inputImagePanel.getImageName();

    } // getInputImageName()

    /**
     * Tells this frame that the image of its displayer has been unloaded. An image chosen in this
     * frame's own input panel is unloaded as well.
     */
    public void imageUnloaded()
    {
        // A frame opened on a viewer has no input panel, so this call does nothing there.
        if (this.inputImagePanel != null)
            this.inputImagePanel.unloadImage();
    } // imageUnloaded()

    /**
     * Method for finding out if user wants to fit grey and white matter peaks.
     *
     * @return true if the user wants to fit grey and white matter peaks.
     */
    boolean isFitGreyWhite()
    {
        // Also decides the suffixes of the brain and white-matter image names below.
        return this.greyWhiteCheckBox.isSelected();
    } // isFitGreyWhite()

    /**
     * Method for finding out if user wants to set the initial guesses for the peak locations.
     *
     * @return an array containing the initial guesses for the position of the CSF and brain
     * peaks in the histogram in that order, or <B>null</B> if no initial guesses are to
     * be set.
     * @throws InvalidArgumentException if the user wants initial guesses, but they are invalid.
     */
    float[] getInitialGuesses()
            throws InvalidArgumentException
    {
        float[] guesses = null;

        // Returns null whenever the checkbox is off, whatever the panel holds. When it is on, an
        // invalid guess surfaces as the panel's InvalidArgumentException.
        if (this.initialGuessCheckBox.isSelected())
        {
            guesses = this.initialGuessPanel.getInitialGuesses();
        }
        return guesses;
    } // getInitialGuesses()

    /**
     * Method for finding out if user wants to save CSF and brain images.
     *
     * @return true if the user wants images of the CSF and brain to be created.
     */
    boolean isCreateImages()
    {
        return this.createImagesCheckBox.isSelected();
    } // isCreateImages()

    /**
     * Method for finding the image name of images to be produced of CSF.
     *
     * @return the name of the CSF image
     * @throws InvalidArgumentException if the input image is not set
     */
    String getCsfImageName()
            throws InvalidArgumentException
    {
        String imageName = null;

        // Returns null unless image creation is on. Otherwise it builds the name from the input
        // image name with the "CSF" suffix, which needs a frame built without a viewer.
        if (this.createImagesCheckBox.isSelected())
        {
            try
            {
                imageName = this.inputImagePanel.getImageName();
            }
            catch (UnsetImageException e)
            {
                throw new InvalidArgumentException("no input image");
            }
            return ImageName.addSuffix(imageName.toString(), "CSF");
        }
        else
        {
            return null;
        }

    } // getCsfImageName()

    /**
     * Method for finding the image name of images to be produced of brain.
     *
     * @return the name of the brain (or grey matter) image
     * @throws InvalidArgumentException if the input image is not set
     */
    String getBrainImageName()
            throws InvalidArgumentException
    {
        String imageName = null;

        if (this.createImagesCheckBox.isSelected())
        {
            try
            {
                imageName = this.inputImagePanel.getImageName();
            }
            catch (UnsetImageException e)
            {
                throw new InvalidArgumentException("no input image");
            }
            // With grey and white matter fitted separately, this image holds grey matter and gets
            // the "GM" suffix; otherwise it gets "Brain".
            if (this.isFitGreyWhite())
            {
                // we're fitting grey and white matter, so call it grey matter
                return ImageName.addSuffix(imageName.toString(), "GM");
            }
            else
            {
                return ImageName.addSuffix(imageName.toString(), "Brain");
            }
        }
        else
        {
            return null;
        }

    } // getBrainImageName()

    /**
     * Method for finding the image name of images to be produced of white matter.
     *
     * @return the name of the white matter image
     * @throws InvalidArgumentException if the input image is not set
     */
    String getWmImageName()
            throws InvalidArgumentException
    {
        String imageName = null;

        // Both conditions are required, because a white-matter image only exists when grey and
        // white matter are fitted separately. Image creation on with grey/white fitting off
        // returns null.
        if (this.createImagesCheckBox.isSelected() && this.isFitGreyWhite())
        {
            try
            {
                imageName = this.inputImagePanel.getImageName();
            }
            catch (UnsetImageException e)
            {
                throw new InvalidArgumentException("no input image");
            }
            return ImageName.addSuffix(imageName, "WM");
        }
        else
        {
            return null;
        }

    } // getWmImageName()


    /**
     * Method for finding out if the user has set a manual CSF/brain threshold.
     *
     * @return the manual threshold, else null if manual thresholding is not set.
     * @throws InvalidArgumentException if the manual threshold field is illegal.
     */
    Float getManualThreshold()
            throws InvalidArgumentException
    {
        // Leading and trailing spaces are trimmed, so " 123.5 " parses to 123.5 and "abc" raises
        // InvalidArgumentException. No range check is applied to this value.
        if (this.manualThresholdCheckBox.isSelected())
        {
            try
            {
                return Float.parseFloat(this.thresholdField.getText().trim());
            }
            catch (NumberFormatException e)
            {
                throw new InvalidArgumentException("invalid CSF/brain threshold value");
            }

        }
        return null;

    } // getManualThreshold()

    /**
     * Method for determining the value in the threshold text field.
     *
     * @return the fractional intensity threshold to be used in the BPF calculation,
     * or null if the threshold for manual entry has been set (in which case this value is ignored).
     * @throws InvalidArgumentException if the threshold text field has an illegal value.
     */
    public Float getBpfThreshold()
            throws InvalidArgumentException
    {
        // Manual thresholding takes precedence, so null is returned without even reading the text
        // field.
        if (this.manualThresholdCheckBox.isSelected())
        {
            return null;
        }
        // Empty or all-space text is refused with a message giving the allowed range. A value is
        // accepted only if it lies between 0 and 1 inclusive.
        if (!this.thresholdText.getText().trim().equals(""))
        {
            try
            {
                float tFrac = Float.parseFloat(this.thresholdText.getText().trim());
                if (tFrac < 0.0f)
                {
                    throw new InvalidArgumentException("BPF threshold fraction must not be negative");
                }
                else if (tFrac > 1.0f)
                {
                    throw new InvalidArgumentException("BPF threshold fraction must not be greater than 1");
                }
                // A valid value is written back so the slider matches the text. For example,
                // "0.375" moves the slider to Math.round(37.5f), which is 38, and the text becomes
                // "0.375". The slider's change listener fires only if the position changes.
                this.setBpfThreshold(tFrac);
                return tFrac;
            } // try
            catch (NumberFormatException e)
            {
                // The status line is updated before the exception leaves, so callers that only
                // catch and show the message still leave a status behind.
                this.showStatus("invalid threshold value");
                throw new InvalidArgumentException("invalid BPF threshold fraction value: " +
                                                   this.thresholdText.getText().trim());
            }
        }
        else
        {
            throw new InvalidArgumentException("specify the BPF threshold fraction (between 0 and 1 inclusive)");
        }

    } // getBpfThreshold()

    /**
     * Method for setting the threshold fraction value.
     *
     * @param fraction the fractional intensity threshold
     */
    void setBpfThreshold(float fraction)
    {
        // Clamps the fraction into 0 to 1 before converting it to percent. For example, 1.4
        // becomes 1.0, putting the slider at 100 and the text at "1.0", while 0.456 puts the
        // slider at 46 and the text at "0.456".
        if (fraction > 1.0f)
        {
            fraction = 1.0f;
        }
        if (fraction < 0.0f)
        {
            fraction = 0.0f;
        }

        // After the clamp above, fraction * 100 lies between 0 and 100, so rounding stays inside
        // the slider range. The percent clamps below are a second guard on that bound.
        int percent = Math.round(fraction * 100.0f);
        if (percent > MAX_THRESHOLD_PERCENT)
        {
            percent = MAX_THRESHOLD_PERCENT;
        }
        if (percent < 0)
        {
            percent = 0;
        }

        // The slider is set before the text, so the text field ends up holding the exact clamped
        // fraction whatever the slider's change listener may have written.
        this.thresholdSlider.setValue(percent);
        this.thresholdText.setText(Float.toString(fraction));
    } // setBpfThreshold()


    /**
     * Stops all background workers and sets the quitMe flag to <B>true</B>.
     */
    public void cancel()
    {
        // stop the action workers
        this.stopActionWorkers();

        // Set after the workers are told to stop. The empty message leaves the status line reading
        // just the "Brain Finder: " prefix.
        this.quitMe = true;
        this.showStatus("");

    } // cancel() method

    /**
     * Disables this frame's buttons while work is ongoing.
     */
    public void disableForWork()
    {
        // Goes through this class's setEnabled override, so only the listed controls are disabled
        // and the viewer's slice control is unlocked.
        this.setEnabled(false);

        // set the cursor to an hourglass
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (this.imageDisplayer != null)
        {
            // With a viewer attached, its cursors also show busy while work runs.
            this.imageDisplayer.busyCursors();
        }

    } // disableForWork()

    /**
     * Returns this frame and its buttons to the enabled state, and return the cursor to a normal cursor.
     */
    public void enableAfterWork()
    {
        // Reverses disableForWork: the controls come back, the viewer's slice control is locked
        // again, and the cursors return to normal.
        this.setEnabled(true);

        // set the cursor back to a normal cursor
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        if (this.imageDisplayer != null)
        {
            this.imageDisplayer.readyCursors();
        }

    } // enableAfterWork()


    /**
     * Report the brain finding status to the user.
     *
     * @param statusMessage a message to be reported.
     */
    @Override
    public synchronized void showStatus(final String statusMessage)
    {
        // Synchronized, so messages from several threads replace the text one at a time. Each
        // message gets a prefix, so "defaults set" shows as "Brain Finder: defaults set".
        this.statusText.setText("Brain Finder: " + statusMessage);

    } // showStatus() method

    // overridden abstract method from ImageOrganiserFrame
    @Override
    public void doIt()
    {
        // no implementation required
    } // doIt()

} // BrainFinderFrame Class
