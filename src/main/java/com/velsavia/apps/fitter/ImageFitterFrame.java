package com.velsavia.apps.fitter;

import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.expression.ExpressionException;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.ImageSelectionGroupPanel;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.OutputImageSelectionPanel;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.preset.Preset;
import com.velsavia.preset.PresetHost;
import com.velsavia.preset.PresetMenu;
import com.velsavia.util.Beep;
import com.velsavia.util.ContiguousPanel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.ROIStatsCache;
import com.velsavia.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The GUI for fitting a function to imaging data.
 */
public final class ImageFitterFrame extends ImageOrganiserFrame implements PresetHost {

    private final PresetMenu<FitterPreset> settingsMenu; // the Settings menu

    private static final String ROAM_COMMAND = "Roam";
    final FunctionSelectorPanel functionSelector; // the function selector
    final ImageIndependentVariablePanel imageVariablesCheckBox; // the check box for getting the image variables from the image
    private final JPanel inputConfigPanel = new JPanel(); // contains the configuration panel for the input selector
    final JRadioButton multipleImagesButton = new JRadioButton("Multiple input images (one per independent variable value)");
    final JRadioButton singleImageButton = new JRadioButton("Single input image (all independent variable values in 1 image)");
    private final InputImageSelectionPanel singleImageSelector; // an image selection panel for selecting input images
    final ImageSelectionGroupPanel multipleImageSelector; // for selecting multiple input images
    final JTextField variableValuesField = new JTextField(); // contains the independent variable values, if given as a list
    final ContiguousPanel contiguousSlicesPanel;
    final JPanel singleImagePanel = new JPanel();
    ThresholdMaskPanel maskPanel; // a mask panel to specify the mask
    private final OutputImageSelectionPanel outputImageSelector; // a selector for the output image and associated stuff
    final JCheckBox floatingPointCheckBox = new JCheckBox("Always create floating point output images");
    final JCheckBox rmsErrorCheckBox = new JCheckBox("Create an image of the RMS error");
    RoamingFitDialog fitPlotFrame = null; // the frame containing the roaming fit
    ReadableImage[] openImages = null; // a set of images opened for a roaming fit
    private RoamingFitWorker fitWorker = null; // the roaming fit worker
    final ROIStatsCache roiStatsCache = new ROIStatsCache(); // a cache for the ROI stats

    /**
     * Construct an image fitter frame - without an ImageViewer.
     */
    public ImageFitterFrame() {
        // A null viewer means no View/Roam menu is built and the frame is centred on the screen.
        this(null);
    }

    /**
     * Construct an image fitter frame - with an optional external ImageViewer.
     *
     * @param imageViewer optional external ImageViewer
     */
    public ImageFitterFrame(ImageViewer imageViewer) {

        super(imageViewer, "Image Fitter", (String) null);

        this.setIconImages(FitterIcons.getIconImages());

        // getPresetMenu builds a new menu on every call, so the single instance kept here is the
        // one placed in the menu bar. It runs before the fields below are assigned, so
        // FitterPreset.loadPresets receives a frame that is still only partly built.
        this.settingsMenu = this.getPresetMenu(); // create the Settings menu
        this.functionSelector = new FunctionSelectorPanel(this, getPresetsNodeName());
        this.functionSelector.addActionListener(new FunctionSelectionListener(this));
        this.imageVariablesCheckBox = new ImageIndependentVariablePanel(this);
        this.singleImageSelector = new InputImageSelectionPanel(this);
        this.outputImageSelector = new OutputImageSelectionPanel(this);
        this.multipleImageSelector = new ImageSelectionGroupPanel(this,
                1, new ImageComponentGenerator(this),
                0.2); // create a multiple image selector
        // Must come before buildLayout, which places getScrollPane() inside the input
        // configuration panel.
        this.setScrollableContent(this.multipleImageSelector);

        // Uses the same preferences node as the mask panel created in buildLayout, since both come
        // from getPresetsNodeName().
        Preferences preferences = Preferences.userRoot().node(this.getPresetsNodeName());
        this.contiguousSlicesPanel = new ContiguousPanel("independent variable value", this, preferences);
        // Stays contiguous until a preset or the user changes it; isNonContiguousSingleImage reads
        // this setting.
        this.contiguousSlicesPanel.setConfiguration(true); // default to contiguous

        // buildLayout reads the final fields assigned above, so every one of them must be set
        // first. pack then gives the frame the size that is used for centring.
        this.buildLayout();
        this.pack();

        // make sure the frame is centred on the screen, unless there is an external ImageViewer
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final Dimension frameSize = this.getSize();
        // For example, a 1920x1080 screen and an 800x600 frame give a location of (560, 240). With
        // an external viewer the frame goes to the top-left corner instead.
        if (imageViewer == null)
            this.setLocation((screenSize.width - frameSize.width) / 2,
                             (screenSize.height - frameSize.height) / 2);
        else
            this.setLocation(0, 0); // move to top corner
        // Runs after setLocation so that it works on the final position.
        FrameUtils.makeFullyVisible(this);

        this.showStatus();

    } // public ImageFitterFrame(ImageViewer imageViewer)

    /**
     * Gets the Preset menu for this class.
     *
     * @return the preset menu
     */
    @Override
    public PresetMenu<FitterPreset> getPresetMenu() {
        // Creates a new menu, with freshly loaded presets, on every call. The constructor keeps
        // one instance in settingsMenu.
        return new PresetMenu<>(this, null, FitterPreset.loadPresets(this));
    } // getPresetMenu

    /**
     * Shows the roaming fit window.
     */
    final void showRoamWindow() {
        // The dialog is created and packed only once, then reused on later calls.
        if (this.fitPlotFrame == null) {
            this.fitPlotFrame = new RoamingFitDialog(this);
            this.fitPlotFrame.pack();
        }
        this.fitPlotFrame.setVisible(true);
        // The ROI toolkit is only shown when the viewer supports ROIs.
        if (this.imageDisplayer instanceof CanAddROIToFrame) {
            ((CanAddROIToFrame) this.imageDisplayer).showROIToolkit();
        }
    } // showRoamWindow()

    /**
     * Build the GUI layout for the frame.
     */
    private void buildLayout() {
        // add a menu bar
        final JMenuBar menuBar = new JMenuBar();
        // add a View menu for the roaming fit option
        if (this.imageDisplayer != null) {
            // The View menu only exists when there is an image viewer, because fitSelectedROIs
            // takes its ROIs from that viewer.
            final JMenu viewMenu = new JMenu("View");
            viewMenu.setToolTipText("Set up roaming fitter");
            viewMenu.setMnemonic(KeyEvent.VK_V);
            viewMenu.setActionCommand("View");
            JMenuItem roamItem = new JMenuItem("Roam ...");
            roamItem.setToolTipText("Show the roaming fit");
            roamItem.setActionCommand(ImageFitterFrame.ROAM_COMMAND);
            roamItem.addActionListener(new RoamMenuListener(this));
            viewMenu.add(roamItem);
            menuBar.add(viewMenu);
        }
        // add the settings menu
        menuBar.add(this.settingsMenu);
        this.setJMenuBar(menuBar); // add the menu bar to the frame

        // alter the Apply button text
        this.doItButton.setText("Apply");
        this.doItButton.setToolTipText("Fit the function");

        // alter the Done button tool tip
        this.doneButton.setToolTipText("Finish with Image Fitter");

        // set up the input configuration panel
        this.inputConfigPanel.setLayout(new GridBagLayout());
        this.inputConfigPanel.setBorder(new TitledBorder("Input configuration"));

        InputModeListener inputModeListener = new InputModeListener(this);
        ButtonGroup bG = new ButtonGroup(); // make sure we have radio-button behaviour
        bG.add(this.multipleImagesButton);
        bG.add(this.singleImageButton);
        this.multipleImagesButton.setToolTipText("Select if you have multiple input images");
        this.multipleImagesButton.addActionListener(inputModeListener);
        this.singleImageButton.addActionListener(inputModeListener);
        this.singleImageButton.setToolTipText("Select if you have a single input image");
        // setSelected fires no action listener, so the initial visibility of the panels is set
        // explicitly further down.
        this.multipleImagesButton.setSelected(true);
        GridBagConstrainer.constrain(this.inputConfigPanel,
                                     this.multipleImagesButton,
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.inputConfigPanel,
                                     this.singleImageButton,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);

        this.singleImagePanel.setLayout(new GridBagLayout());
        this.singleImagePanel.setBorder(new TitledBorder("Single input image configuration"));
        this.variableValuesField.setToolTipText("Enter the independent variable values as a comma (,) separated list");
        GridBagConstrainer.constrain(this.singleImagePanel,
                                     new JLabel("Independent variable values: "),
                                     0,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.singleImagePanel,
                                     this.variableValuesField,
                                     1,
                                     0,
                                     3,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.singleImagePanel,
                                     new JPanel(),
                                     2,
                                     1,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0); // spacer
        GridBagConstrainer.constrain(this.singleImagePanel,
                                     this.contiguousSlicesPanel,
                                     0,
                                     2,
                                     3,
                                     1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.singleImagePanel,
                                     this.singleImageSelector,
                                     0,
                                     3,
                                     0, // rest of the width
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // add the multiple image ImageSelectionGroupPanel selector, or the single image panel
        GridBagConstrainer.constrain(this.inputConfigPanel, // container
                                     this.getScrollPane(),
                                     0, // x
                                     2, // y
                                     0, // rest of the width
                                     1, // 1 cell high
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0, 1.0, // increase x and y to absorb slack space
                                     0, 0, 0, 0);        // insets
        // Shares the column with the scroll pane in row 2. Only one of the two is ever visible,
        // and GridBagLayout gives no space to the hidden one.
        GridBagConstrainer.constrain(this.inputConfigPanel, // container
                                     this.singleImagePanel,
                                     0, // x
                                     3, // y
                                     0, // rest of the width
                                     1, // 1 cell high
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0, 1.0, // increase x and y to absorb slack space
                                     0, 0, 0, 0);        // insets
        // Sets the initial visibility from the button state, because the setSelected call above
        // notified no listener.
        if (this.multipleImagesButton.isSelected()) {
            this.singleImagePanel.setVisible(false);
            this.getScrollPane().setVisible(true);
        } else {
            this.getScrollPane().setVisible(false);
            this.singleImagePanel.setVisible(true);
        }

        Preferences preferences = Preferences.userRoot().node(this.getPresetsNodeName());
        // Created here rather than in the constructor, which is why maskPanel is not final.
        this.maskPanel = new ThresholdMaskPanel(this, // container
                                                preferences,     // preferences
                                                true);        // input images

        this.imageVariablesCheckBox.setToolTipText("<html>" +
                                                           "Select to try to get the independent variable values from the image," +
                                                           "<br>rather than typing them in.");

        this.floatingPointCheckBox.setToolTipText("<html>" +
                                                          "Select if you want the fitted parameter images" +
                                                          "<br>always to be in floating-point format.");

        this.rmsErrorCheckBox.setToolTipText("<html>" +
                                                     "Select if you want create an additional image showing the" +
                                                     "<br>RMS error between the data and the fit.");

        JPanel outputConfigPanel = new JPanel();
        outputConfigPanel.setLayout(new GridBagLayout());
        outputConfigPanel.setBorder(new TitledBorder("Output images base name"));
        GridBagConstrainer.constrain(outputConfigPanel,
                                     this.floatingPointCheckBox,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(outputConfigPanel,
                                     this.rmsErrorCheckBox,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(outputConfigPanel,
                                     this.outputImageSelector,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);

        // construct the main GUI layout
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());

        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(settingsPanel,
                                     this.functionSelector,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.NORTHWEST,
                                     1.0,
                                     1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(settingsPanel,
                                     this.imageVariablesCheckBox,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.NORTHWEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(settingsPanel,
                                     this.maskPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.NORTHWEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(settingsPanel,
                                     this.inputConfigPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0, 1.0, // increase x and y to absorb slack space
                                     0, 0, 0, 0);

        // The scrolled settings panel takes all the spare height (weight 1.0), while the output
        // panel and button bar below keep their preferred heights.
        GridBagConstrainer.constrain(contentPane,
                                     new JScrollPane(settingsPanel),
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0, 1.0, // increase x and y to absorb slack space
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                                     outputConfigPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                                     this.bottomPanel,
                                     0,
                                     GridBagConstraints.RELATIVE,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.SOUTH,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);

        // add a listener to the selected files
        final InputChangeListener inputChangeListener = new InputChangeListener(this);
        // The single selector is watched on text edits and the multiple selector only on committed
        // changes. Either way, open roaming-fit images are closed and the selected ROIs are
        // refitted quietly.
        this.singleImageSelector.addFileTextEditListener(inputChangeListener);
        this.multipleImageSelector.addFileChangeCommitListener(inputChangeListener);

        // set the state of the independent variables
        this.setInputsEnabled(!this.imageVariablesCheckBox.isGetFromImage());

    } // buildLayout()

    /**
     * Creates a Settings object from the current settings of the frame.
     *
     * @return a settings object describing the settings.
     * @throws InvalidComponentStateException if any of the components in the frame contain
     *                                        invalid values.
     */
    public FitterPreset createSettings() throws InvalidComponentStateException {
        return new FitterPreset(this);
    } // createSettings()

    /**
     * Sets up the frame according to a preset object.
     *
     * @param settings the preset object to use for setting up the frame.
     */
    public void applySettings(FitterPreset settings) {
        try {
            // busyCursors disables the input and output panels. The finally block re-enables them
            // even if applying a setting throws.
            this.busyCursors();
            boolean isSingleInput = settings.isSingleInput();
            // doClick is used rather than setSelected so that the action listeners attached in
            // buildLayout receive an ActionEvent, which setSelected would not fire.
            if (isSingleInput)
                this.singleImageButton.doClick();
            else
                this.multipleImagesButton.doClick();
            boolean getFromImage = settings.getIndepVarsFromImage();
            // The values held in the preset are only applied when they are not to be read from the
            // image. Otherwise the fields keep their current contents.
            this.imageVariablesCheckBox.setGetFromImage(getFromImage);
            if (!getFromImage) {
                float[] indepVarValues = settings.getIndepVarValues();
                if (isSingleInput) {
                    Boolean contiguous = settings.getContigIndepVars();
                    // A null leaves the current contiguous setting unchanged.
                    if (contiguous != null)
                        this.contiguousSlicesPanel.setConfiguration(contiguous);
                    if (indepVarValues != null) {
                        // The values are joined back into the comma-separated form that
                        // parseVariableValues reads, e.g. {1.0f, 2.5f, 10.0f} becomes
                        // "1.0,2.5,10.0".
                        StringBuilder valuesList = new StringBuilder();
                        for (int value = 0; value < indepVarValues.length; value++) {
                            valuesList.append(Float.toString(indepVarValues[value]));
                            if (value < indepVarValues.length - 1)
                                valuesList.append(",");
                        }
                        this.variableValuesField.setText(valuesList.toString());
                    }
                } else {
                    if (indepVarValues != null) {
                        int nImages = indepVarValues.length;
                        // The selector is resized to one row per stored value before the rows are
                        // filled. The cast relies on every user component being an
                        // IndependentVariablePanel.
                        this.multipleImageSelector.setNImages(nImages);
                        for (int image = 0; image < nImages; image++) {
                            IndependentVariablePanel varPanel = (IndependentVariablePanel) this.multipleImageSelector.getUserComponent(image);
                            varPanel.setValue(indepVarValues[image]);
                        }
                    }
                }
            }
            Boolean useFloatingPoint = settings.getOutputFloat();
            // A null leaves the check box as it is; the same applies to the RMS error option
            // below.
            if (useFloatingPoint != null)
                this.floatingPointCheckBox.setSelected(useFloatingPoint);
            Boolean useRMSError = settings.getRmsErrorImage();
            if (useRMSError != null)
                this.rmsErrorCheckBox.setSelected(useRMSError);
            this.functionSelector.selectFunction(settings);

            this.showStatus("set up " + settings.getTitle());

        } finally {
            this.readyCursors();
        }
    } // applySettings()

    /**
     * Gets the preferences node name for this class.
     *
     * @return the preferences node name.
     */
    @Override
    public String getPresetsNodeName() {
        return "/com/velsavia/apps/fitter";
    } // getPresetsNodeName

    /**
     * Shows a message in the status zone of the frame.
     *
     * @param message the message to be displayed. The message "Fitter: " will be prepended.
     *                If the message is null, then only "Fitter: " is shown.
     */
    @Override
    public synchronized void showStatus(String message) {
        if (message != null)
            this.statusText.setText("Fitter: " + message);
        else
            this.statusText.setText("Fitter: ");
    } // showStatus

    /**
     * Invoked when the "Apply" button is pressed.
     * Applies the operator using the current configuration.
     * <p>
     * The doIt method is designed to either complete successfully or throw an exception with a
     * suitable error message, leaving the ImageFitterFrame in a consistent state able to
     * continue.
     * </p>
     *
     * @throws InvalidArgumentException if there is a problem with any of the frame arguments.
     */
    @Override
    public void doIt() throws InvalidArgumentException {

        ReadableImage[] inImages = null;
        this.busyCursors();

        try {
            inImages = this.getInputImages(); // possibly throws an exception

            File outFile = null;
            try {
                outFile = this.outputImageSelector.getFile();
            } catch (UnsetImageException outException) {
                this.showStatus("set output image base name");
                throw new InvalidArgumentException("output image base name is not set");
            }
            // A null path, a blank one (e.g. "   ") or a directory is rejected, because outPrefix
            // is passed to the worker as the output file prefix.
            if ((outFile == null) || outFile.toString().trim().equals("")) {
                this.showStatus("set output image base name");
                throw new InvalidArgumentException("the output image base name is not set");
            } else if (outFile.isDirectory()) {
                this.showStatus("set output image base name");
                throw new InvalidArgumentException("the output image base name is not set");
            }
            String outPrefix = outFile.toString();

            // get the list of independent variable values
            float[] indepVariableValues;
            try {
                // Returns null when the values are to be read from the image, and that null is
                // passed straight to FitterWorker.
                indepVariableValues = this.parseVariableValues();
            } catch (ExpressionException ee) {
                throw new InvalidArgumentException(ee.getMessage(), ee);
            }

            // start the fitting
            FitterWorker fitterWorker =
                    new FitterWorker(this.getFunction(), // function
                                     indepVariableValues, // independent variable values
                                     inImages,        // input image array
                                     this.maskPanel.usesBrainFinder(),
                                     this.maskPanel.getBrainFinderThreshold(), // brain finder threshold
                                     this.maskPanel.getBinaryMask(),  // optional binary mask
                                     this.maskPanel.getMaskROIFile(), // optional mask ROIFile
                                     outPrefix,      // output file prefix
                                     this.isFloatingPointOutput(),   // always floating point
                                     this.isRmsErrorOutput(),      // RMS error output
                                     this.isNonContiguousSingleImage(),   // is non contiguous single image data
                                     this.maskPanel.getThreshold(), // threshold
                                     false, // not batch mode
                                     this); // parent frame
            // The worker is registered with the frame before it starts. From here on the input
            // images belong to the worker, and this method no longer closes them.
            this.addActionWorker(fitterWorker);
            fitterWorker.execute();
            this.showStatus("fitting started ...");
        } catch (Throwable e) {
            // clean up
            if (inImages != null) {
                for (ReadableImage inImage : inImages) {
                    try {
                        inImage.close();
                    } catch (InvalidImageException | IOException e1) {
                        // don't care - we're throwing an exception anyway
                    }
                }
            }

            // now throw the exception
            throw new InvalidArgumentException(e.getMessage(), e);
        } finally {
            this.readyCursors();
        }

    } // doIt()

    /**
     * Gets the input image base name.
     *
     * @return the base name according to the function selected. If the input base name
     * cannot be found, returns "x".
     */
    String getInputBaseName() {
        String baseName = this.functionSelector.getSelectedPanel().getInputBaseName();
        if (baseName == null)
            baseName = "x";
        return baseName;
    } // getInputBaseName()

    /**
     * Gets the name of the independent variable of the selected function.
     *
     * @return the name of the independent variable, or null if no function is selected.
     */
    String getIndependentVariableName() {
        FunctionPanel selectedPanel = this.functionSelector.getSelectedPanel();
        return (selectedPanel == null) ? null : selectedPanel.getParameterName();
    } // getIndependentVariableName()

    /**
     * Gets the units of the independent variable of the selected function.
     *
     * @return the units of the independent variable, or null if no function is selected.
     */
    String getIndependentVariableUnits() {
        FunctionPanel selectedPanel = this.functionSelector.getSelectedPanel();
        return (selectedPanel == null) ? null : selectedPanel.getUnits();
    } // getIndependentVariableUnits()

    /**
     * Gets the output name suffix.
     *
     * @return the output image suffix according to the function selected. If the output image
     * suffix cannot be found, returns "".
     */
    String getOutputSuffix() {
        String outSuffix = this.functionSelector.getSelectedPanel().getOutputSuffix();
        if (outSuffix == null)
            outSuffix = "";
        return outSuffix;
    } // getOutputSuffix()

    /**
     * Gets the selected function.
     *
     * @return the selected fittable function.
     * @throws InvalidArgumentException if the function cannot be obtained.
     */
    FittableFunction getFunction() throws InvalidArgumentException {
        return this.functionSelector.getFunction();
    } // getFunction()

    /**
     * Gets the "always use floating point" option.
     *
     * @return true if the "always use floating point" otion is set, false otherwise.
     */
    boolean isFloatingPointOutput() {
        return this.floatingPointCheckBox.isSelected();
    } // isFloatingPointOutput()

    /**
     * Gets the "output RMS error" option.
     *
     * @return true if the "output RMS error" option is set, false otherwise.
     */
    boolean isRmsErrorOutput() {
        return this.rmsErrorCheckBox.isSelected();
    } // isRmsErrorOutput()

    /**
     * Fits the function to the selected ROIs in the image viewer.
     *
     * @param quiet if true, indicate failure through the status line rather than an error dialog
     */
    public void fitSelectedROIs(boolean quiet) {
        // Does nothing without an ROI-capable viewer, or before the roam dialog has been created.
        if ((this.imageDisplayer != null) &&
                (this.imageDisplayer instanceof CanAddROIToFrame) &&
                (this.fitPlotFrame != null)) {
            List<ROI> selectedROIs = ((CanAddROIToFrame) this.imageDisplayer).getSelectedROIs();
            int nROIs = selectedROIs.size();
            // With no selected ROIs, the viewer's current marker is fitted instead, if there is
            // one. A ROIException just leaves the list empty.
            if (nROIs == 0) {
                try {
                    Marker autoROI = this.imageDisplayer.getMarker();
                    if (autoROI != null) {
                        autoROI.setUserColour((byte) 0);
                        selectedROIs.add(autoROI);
                    }
                } catch (ROIException ex) {
                    // no ROIs, so don't do anything
                }
            }
            // Called even with an empty list, so any running fit is still cancelled.
            this.startRoamFit(selectedROIs, quiet);
        }
    } // fitSelectedROIs()

    /**
     * Reset and refresh the roaming fit window.
     */
    private void refreshRoamWindow() {
        // reset the roaming fit dialog window
        if ((this.fitPlotFrame != null) && this.fitPlotFrame.isVisible()) {
            this.fitPlotFrame.reset();
            this.fitPlotFrame.repaint();
        }
    } // refreshRoamWindow()

    /**
     * Start the roaming fit worker, to carry out a fit for each of the specified ROIs.
     *
     * @param rois  the regions of interest.
     * @param quiet if true, indicate failure through the status line rather than an error dialog
     */
    private void startRoamFit(List<ROI> rois, boolean quiet) {

        // A previous roaming fit that is still running is cancelled and then joined with get(), so
        // at most one RoamingFitWorker is in flight. After a successful cancel, get() throws
        // CancellationException at once without waiting, so the status normally reads "cancelled".
        // If the worker finished just before cancel, get() returns normally or throws
        // ExecutionException instead.
        if ((this.fitWorker != null) && !this.fitWorker.isDone()) {
            this.fitWorker.cancel(true);
            try {
                this.fitWorker.get();
            } catch (InterruptedException ie) {
                this.showStatus("interrupted");
            } catch (CancellationException ce) {
                this.showStatus("cancelled");
            } catch (ExecutionException eee) {
                this.showStatus(eee.getMessage());
            }
        }

        // A new fit is only started while the dialog is visible, although the previous worker has
        // already been cancelled regardless.
        if ((this.fitPlotFrame != null) && this.fitPlotFrame.isVisible()) {
            // calculate the fit for ROI
            try {
                RoamingFitWorker rfw = new RoamingFitWorker(this, // parent frame
                                                            rois,
                                                            quiet);
                rfw.execute();
                this.showStatus("calculating fit ...");
                // The field is only replaced after execute() returns, so if the constructor above
                // throws, fitWorker still refers to the old worker, which is already cancelled or
                // finished.
                this.fitWorker = rfw;
            } catch (InvalidArgumentException ide) {
                // On failure the ROI statistics cache is emptied and the dialog is reset, so the
                // plot does not keep showing results from the previous inputs.
                this.roiStatsCache.clearCache();
                this.refreshRoamWindow();
                this.showStatus(ide.getMessage());
                // In quiet mode, as used on input changes, the error only reaches the status line.
                if (!quiet) {
                    Beep.boop();
                    this.showError(ide.getMessage());
                }
            } catch (ParameterNotSetException pe) {
                this.roiStatsCache.clearCache();
                this.refreshRoamWindow();
                this.showStatus(pe.getMessage());
                if (!quiet) {
                    Beep.boop();
                    this.showError(pe.getMessage());
                }
            } catch (ExpressionException ee) {
                this.roiStatsCache.clearCache();
                this.refreshRoamWindow();
                this.showStatus(ee.getMessage());
                if (!quiet) {
                    Beep.boop();
                    this.showError(ee.getMessage());
                }
            }
        }
    } // startRoamFit()

    /**
     * Gets an array of input images. If the multiple images button is selected, the input images are obtained from the
     * multiple image selector. Otherwise, the input image is obtained from the single image selcetor.
     *
     * @return an array of input images.
     * @throws InvalidArgumentException if any image is not set.
     */
    ReadableImage[] getInputImages() throws InvalidArgumentException {
        ReadableImage[] inImages;
        // A single input image yields a one-element array.
        if (this.singleImageButton.isSelected()) {
            inImages = new ReadableImage[1];
            inImages[0] = null;
            try {
                inImages[0] = this.singleImageSelector.getReadableImage();
            } catch (UnsetImageException ue) {
                this.showStatus("set input image");
                throw new InvalidArgumentException("the input image is not set");
            } catch (InvalidImageException ie) {
                this.showStatus("couldn't open input image");
                throw new InvalidArgumentException("could not open input image: " + ie.getMessage(), ie);
            }
        } else {
            int nImages = this.multipleImageSelector.getNImages();
            inImages = new ReadableImage[nImages];

            // The first unset or unreadable row stops the loop. Messages number the rows from 1.
            for (int file = 0; file < nImages; file++) {
                try {
                    inImages[file] = this.multipleImageSelector.getReadableImage(file);
                } catch (UnsetImageException ue) {
                    this.showStatus("set input image");
                    ImageUtils.closeImages(inImages);
                    throw new InvalidArgumentException("set input image " + (file + 1) +
                                                               " or remove it from the list");
                } catch (InvalidImageException ie) {
                    this.showStatus("couldn't open input image");
                    ImageUtils.closeImages(inImages);
                    throw new InvalidArgumentException("could not open input image " + (file + 1) + ": " + ie.getMessage(), ie);
                }
            }
        }

        return inImages;
    } // getInputImages()

    /**
     * Enables or disables the independent variables panels.
     *
     * @param enable true if they are to be enabled, or false if disabled.
     */
    void setInputsEnabled(boolean enable) {
        // Both the list field and every per-image panel are switched, whichever input mode is
        // selected.
        this.variableValuesField.setEnabled(enable);
        Component[] varPanels = this.multipleImageSelector.getUserComponents();
        for (Component varPanel : varPanels)
            ((IndependentVariablePanel) varPanel).setEnabled(enable);
    } // setInputsEnabled()

    /**
     * @return true if single image mode is selected.
     */
    boolean isSingleImageMode() {
        return this.singleImageButton.isSelected();
    } // isSingleImageMode()

    /**
     * @return true if we have a single input image that is non-contiguous.
     */
    boolean isNonContiguousSingleImage() {
        return (this.singleImageButton.isSelected() && !this.contiguousSlicesPanel.getContiguousSlices());
    } // isNonContiguousSingleImage()

    /** Refresh the roaming fit window, if it is visible. */
    void repaintRoamWindow() {
        if ((this.fitPlotFrame != null) &&
                this.fitPlotFrame.isVisible()) {
            this.fitPlotFrame.reset();
            this.fitPlotFrame.repaint();
        }
    } // repaintRoamWindow()

    /**
     * Does nothing while the dialog is hidden or not yet created. Both axes of the data series are
     * formatted with SIX_DP_FORMAT.
     */
    void updateRoamPlot(float[] xArray, float[] yArray, FittableFunction function, FitResult fitResult) {
        if ((this.fitPlotFrame != null) && this.fitPlotFrame.isVisible()) {
            LineSeries data = new LineSeries(xArray, yArray,
                                             LocaleIndependentFormats.SIX_DP_FORMAT,
                                             LocaleIndependentFormats.SIX_DP_FORMAT);
            this.fitPlotFrame.showFit(data, function, fitResult);
            this.fitPlotFrame.repaint();
        }

    } // updateRoamPlot()

    /** Unload all images that are in use by this frame. */
    public void unloadImages() {
        // The dialog is reset before its image is released.
        this.refreshRoamWindow();
        if (this.fitPlotFrame != null)
            this.fitPlotFrame.unloadImage();
    } // unloadImages()

    /**
     * Sets the x axis name in the IndependentVariablePanels, for a single input image.
     *
     * @param varName the name of the input independent variable
     */
    void setInputImageName(String varName) {
        // set the variable name in all panels, for a single input image
        if (varName != null && varName.length() > 0) {
            Component[] varPanels = this.multipleImageSelector.getUserComponents();
            for (Component comp : varPanels) {
                IndependentVariablePanel varPanel = (IndependentVariablePanel) comp;
                varPanel.setVariableName(varName);
            }
        }
    } // setInputImageName()

    /**
     * Sets the input image description for a single input image.
     *
     * @param description the description of the input image
     */
    void setInputDescription(String description) {
        // set the description in all panels
        Component[] varPanels = this.multipleImageSelector.getUserComponents();
        // Unlike setInputImageName, this passes a null or empty description on to every panel.
        for (Component comp : varPanels) {
            IndependentVariablePanel varPanel = (IndependentVariablePanel) comp;
            varPanel.setUnits(description);
        }
    } // setInputDescription()

    /**
     * Obtains a list of independent variable values from the user if one image is chosen as input (floats separated by commas) or
     * otherwise from the value inside the array of IndependentVariablePanels.
     *
     * @return the list of independent variable values.
     * @throws ExpressionException      if the independent variable values list cannot be parsed.
     * @throws ParameterNotSetException if any of the variable values is not set.
     */
    float[] parseVariableValues() throws ExpressionException, ParameterNotSetException {

        // Stays null when the values are to come from the image, so callers must allow for a null
        // array.
        float[] result = null;

        if (this.imageVariablesCheckBox.isGetFromImage()) {

            // do nothing
        } else {
            List<Double> indepVariableList;
            if (this.singleImageButton.isSelected()) {

                indepVariableList = new LinkedList<Double>();
                // An empty or blank field produces no tokens and therefore a zero-length array,
                // not an error.
                try (StringReader st = new StringReader(this.variableValuesField.getText().trim())) {
                    StreamTokenizer tks = new StreamTokenizer(st);

                    // Commas are added to the default whitespace, so spaces and repeated commas
                    // also just separate values: "1, 2.5 ,,4" gives {1.0, 2.5, 4.0}.
                    // StreamTokenizer reads no exponent, so "1e3" gives 1.0 followed by the word
                    // "e3", which is rejected.
                    tks.whitespaceChars(',', ',');  // parse on commas

                    try {
                        // Any non-numeric token aborts the whole list.
                        while (tks.nextToken() != StreamTokenizer.TT_EOF) {
                            if (tks.ttype == StreamTokenizer.TT_NUMBER) {
                                indepVariableList.add(tks.nval);  // add a new variable value at the end, incrementing length
                            } else
                                throw new ExpressionException("invalid independent variable value: " + tks.sval);
                        }
                    } catch (IOException ioe) {
                        throw new ExpressionException("error reading variable values: " + ioe.getMessage());
                    }
                }

                // copy the list into the array
                int listLength = indepVariableList.size();
                result = new float[listLength];
                for (int i = 0; i < listLength; i++)
                    result[i] = indepVariableList.get(i).floatValue();

            } else { // using independent variable panels

                // One value per input image row, in row order. A panel whose value cannot be
                // parsed is reported with its 1-based row number.
                int nImages = this.multipleImageSelector.getNImages();
                result = new float[nImages];
                Component[] varPanels = this.multipleImageSelector.getUserComponents();
                for (int image = 0; image < nImages; image++) {
                    try {
                        result[image] = ((IndependentVariablePanel) varPanels[image]).getValue();
                    } catch (NumberFormatException nfe) {
                        this.showStatus("invalid variable values list");
                        throw new ParameterNotSetException("set the variable value for input image " + (image + 1));
                    }
                }
            }
        }

        return result;

    } // parseVariableValues()

    /**
     * Override of parent <code>setVisible()</code> method.
     * If the frame is being made invisible, then provided the user preference for clearing file
     * input fields on hiding a tool is set, the following input fields are cleared:
     * <ul>
     * <li> the single input image text box
     * <li> the list of multiple input images
     * <li> the output base name text box.
     * </ul>
     */
    @Override
    public void setVisible(boolean isVisible) {
        // The parent runs first. The fields are only cleared when the frame has really ended up
        // hidden and the user preference asks for it.
        super.setVisible(isVisible);
        if (!isVisible && !this.isVisible()) {
            if (Util.getPreferredClearInputFieldOnToolClose()) {
                this.singleImageSelector.setFile((File) null);
                this.multipleImageSelector.clearAllImages();
                this.outputImageSelector.setFile((File) null);
            }
        }
    } // setVisible()

    /**
     * Disables the input and output image selector panels, as well as invoking the parent busy cursors method
     */
    @Override
    public void busyCursors() {
        // The input and output panels stay disabled while busy and are re-enabled by readyCursors,
        // which doIt and applySettings call in their finally blocks.
        this.inputConfigPanel.setEnabled(false);
        this.outputImageSelector.setEnabled(false);
        super.busyCursors();
    } // busyCursors()

    /**
     * Enables the input and output image selector panels, as well as invoking the parent busy cursors method
     */
    @Override
    public void readyCursors() {
        this.inputConfigPanel.setEnabled(true);
        this.outputImageSelector.setEnabled(true);
        super.readyCursors();
    } // readyCursors()

    /**
     * Apply the presets to the frame.
     *
     * @param preset the preset to apply.
     */
    @Override
    public void applyPreset(Preset preset) {
        this.applySettings((FitterPreset) preset);
    } // applyPreset()

    /**
     * Create a preset object describing the current state of the frame.
     *
     * @return the preset object.
     */
    @Override
    public Preset createPreset() throws InvalidComponentStateException {
        return this.createSettings();
    } // createPreset()

} // class ImageFitterFrame
