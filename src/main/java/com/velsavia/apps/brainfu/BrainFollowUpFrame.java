package com.velsavia.apps.brainfu;

import com.velsavia.apps.jim.Jim;
import com.velsavia.apps.jim.LinkState;
import com.velsavia.apps.jim.LinkState$LinkStateButton$Main;
import com.velsavia.apps.jim.MainDisplayFrame;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageGrid;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.OutputImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.WeightingPanel;
import com.velsavia.image.template.WeightingType;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.ComponentUtils;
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
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Setup frame for the brain follow-up analysis. It holds a grid of input images with time points
 * as columns and contrasts as rows, plus the registration and output options. Settings persist
 * under the "com/velsavia/apps/brainfu" preferences node. When opened from a viewer, it can also
 * load the last results for review.
 */
public class BrainFollowUpFrame extends ImageOrganiserFrame implements PreferencesSettable
{
    // The name of the preference for the number of columns (time points) in the grid.
    public static final String timePointsKey = "nTimePoints";

    // The name of the preference for the number of rows (contrasts) in the grid.
    public static final String contrastsKey = "nContrasts";

    // The name of the preference for the number of registration iterations.
    private static final String iterationsKey = "nIter";

    // The name of the preference for whether the user wants to specify the template image.
    public static final String specifyTemplateKey = "specifyTemplate";

    // The name of the preference for the user-specified template image (if any).
    public static final String templateNameKey = "templateName";

    // The name of the preference for whether the Brain Finder tool is to be used.
    public static final String useBrainFinderKey = "useBrainFinder";

    // The name of the preference for whether the difference images are to be masked.
    private static final String maskDifferenceKey = "maskDifferenceImages";

    // The name of the preference for whether the difference images are to be magnitude.
    private static final String magnitudeDifferenceKey = "magnitudeDifferenceImages";

    // The name of the preference for whether the final template image is to be written to disk.
    private static final String writeTemplateKey = "writeTemplate";

    // The name of the preference for whether the final registration transforms are to be written to disk.
    private static final String writeTransformsKey = "writeTransforms";

    // The name of the preference for whether the slices are in reverse order relative to the template.
    public static final String reverseSlicesKey = "reverseSlices";

    // default number of time-points or contrasts, and minimum number of time-points.
    private static final int defaultCount = 2;

    // minimum number of contrasts, and grid default number of contrasts.
    private static final int minCount = 1;

    // defaults for boolean options
    public static final boolean enabledByDefault = true;
    public static final boolean disabledByDefault = false;
    private static final boolean defaultMaskDifference = enabledByDefault;
    private static final boolean defaultMagnitudeDifference = enabledByDefault;
    private static final boolean defaultWriteTemplate = disabledByDefault;
    private static final boolean defaultWriteTransforms = disabledByDefault;
    public static final boolean unusedFlag = false;

    // maximum number of time points supported by the user interface
    private static final int maxTimePoints = 10;

    // maximum number of contrasts supported by the user interface
    private static final int maxContrasts = 5;

    /**
     * @return the number of time-points (columns) selected by the user in this tool's grid.
     */
    static int getTimePoints()
    {
        // Falls back to defaultCount (2) when no value has been saved, which is also the smallest
        // column count the grid is built with.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getInt(timePointsKey, defaultCount);
    }

    /**
     * @param timePoints the number of time-points (columns) to be selected by default for this tool's grid.
     */
    static void setTimePoints(int timePoints)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putInt(timePointsKey, timePoints);
    }

    /**
     * @return the number of contrasts (rows) selected by the user in this tool's grid.
     */
    static int getContrasts()
    {
        // The default here is defaultCount (2), not minCount, even though the grid accepts a
        // single contrast.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getInt(contrastsKey, defaultCount);

    }

    /**
     * @param contrasts the number of contrasts (rows) to be selected by default for this tool's grid.
     */
    static void setContrasts(int contrasts)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putInt(contrastsKey, contrasts);
    }

    /**
     * @return the number of iterations of registration to the patient-specific template.
     */
    static int getIterations()
    {
        // The default of 2 must stay within the iterations spinner's 1..3 range.
        // SpinnerNumberModel throws IllegalArgumentException if the stored value lies outside it,
        // and that would abort frame construction.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getInt(iterationsKey, 2);
    }

    /**
     * The value must lie in 1..3, or the next frame construction fails when the spinner model is
     * built.
     */
    static void setIterations(int iterations)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putInt(iterationsKey, iterations);
    }

    /* Whether the slices are in reverse order relative to the template.
     *
     * @return True if the image slices are in reverse order relative to the template.
     * The built-in template image has slice numbers increasing from most-inferior to most-superior.
     */
    static boolean getReverseSlices()
    {
        // Defaults to false, meaning the slice order matches the template's.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(reverseSlicesKey, false);
    }

    /*
     * Whether the slices are in reverse order relative to the template.
     */
    static void setReverseSlices(boolean value)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(reverseSlicesKey, value);
    } // setReverseSlices()

    /**
     * @return whether the Brain Finder tool is to be used.
     */
    static boolean getUseBrainFinder()
    {
        return readUseBrainFinder(Preferences.userRoot().node("com/velsavia/apps/brainfu"));
    }

    /**
     * Public form that works on any preferences node. It defaults to true when the key is absent.
     */
    public static boolean readUseBrainFinder(Preferences prefs)
    {
        return prefs.getBoolean(useBrainFinderKey, enabledByDefault);
    }

    /**
     * @param useBF whether the Brain Finder tool is to be used.
     */
    static void setUseBrainFinder(boolean useBF)
    {
        saveUseBrainFinder(Preferences.userRoot().node("com/velsavia/apps/brainfu"), useBF);
    }

    /**
     * Public counterpart of readUseBrainFinder that writes to the given node rather than the fixed
     * one.
     */
    public static void saveUseBrainFinder(Preferences prefs, boolean useBF)
    {
        prefs.putBoolean(useBrainFinderKey, useBF);
    }

    /**
     * @return the registration template type saved in the preferences.
     */
    static WeightingType getTemplate()
    {
        return WeightingType.load(Preferences.userRoot().node("com/velsavia/apps/brainfu"));
    }

    /**
     * @param template the new template to use as default.
     */
    static void setTemplate(WeightingType template)
    {
        WeightingType.save(Preferences.userRoot().node("com/velsavia/apps/brainfu"), template);
    }

    /**
     * @return whether the user is to supply the registration target template image.
     */
    static boolean getSpecifyTemplate()
    {
        // Defaults to false, so the template image panel starts disabled unless the user chose
        // otherwise.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(specifyTemplateKey, disabledByDefault);
    }

    /**
     * @param specifyTemplate whether the user is to specify the template
     */
    static void setSpecifyTemplate(boolean specifyTemplate)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(specifyTemplateKey, specifyTemplate);
    }

    /**
     * @return the template's filename
     */
    static String getTemplateName()
    {
        // Returns "" when nothing is stored. The constructor treats an empty name as no file.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").get(templateNameKey, "");
    }

    /**
     * @param templateName the template's filename
     */
    static void setTemplateName(String templateName)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").put(templateNameKey, templateName);
    } // setTemplateName()

    /**
     * @return whether the difference images are to be masked.
     */
    static boolean getMaskDifferenceImages()
    {
        // Defaults to true, the same value setDefaults applies to the mask check box.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(maskDifferenceKey, defaultMaskDifference);
    }

    static void setMaskDifferenceImages(boolean value)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(maskDifferenceKey, value);
    }

    /**
     * @return whether the difference images are to be magnitude.
     */
    static boolean getMagnitudeDifferenceImages()
    {
        // Defaults to true, the same value setDefaults applies to the magnitude check box.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(magnitudeDifferenceKey, defaultMagnitudeDifference);
    }

    static void setMagnitudeDifferenceImages(boolean value)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(magnitudeDifferenceKey, value);
    }

    /**
     * @return whether the final template image is to be written to disk.
     */
    static boolean getWriteTemplate()
    {
        // Defaults to false, the same value setDefaults applies.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(writeTemplateKey, defaultWriteTemplate);
    }

    static void setWriteTemplate(boolean value)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(writeTemplateKey, value);
    }

    /**
     * @return whether the final registration transforms are to be written to disk.
     */
    static boolean getWriteTransforms()
    {
        // Defaults to false, the same value setDefaults applies.
        return Preferences.userRoot().node("com/velsavia/apps/brainfu").getBoolean(writeTransformsKey, defaultWriteTransforms);
    }

    static void setWriteTransforms(boolean value)
    {
        Preferences.userRoot().node("com/velsavia/apps/brainfu").putBoolean(writeTransformsKey, value);
    }

    private final ImageGrid imageGrid; // for the images to be analysed

    // JPanel with the option to select the number of iterations of registration to the patient-specfic template.
    private final JPanel iterationPanel = new JPanel();

    // the spinner for specifying how many iterations of registration.
    private final JSpinner iterationsSpinner = new JSpinner(new SpinnerNumberModel(getIterations(), 1, 3, 1));

    final JCheckBox useBrainFinderCheckBox =
            new JCheckBox("Use Brain Finder to extract the brain in the registration target image", getUseBrainFinder());

    final WeightingPanel templatePanel; // the registration template options used with Brain Finder

    // JPanel with the template options, shown only for more than two time points
    private final JPanel templateOptionsPanel = new JPanel();

    // the reverse slices option
    private final JCheckBox reverseSlicesCheckBox =
            new JCheckBox("Slices are in reverse order relative to template",
                    getReverseSlices());

    // the user-supplied initial registration target image
    final InputImageSelectionPanel templateImagePanel;

    // whether the user has specified the target template image to use
    final JCheckBox specifyTemplateCheckBox =
            new JCheckBox("Specify initial registration target image",
                    getSpecifyTemplate());

    /**
     * Null is never stored here. An unset or unusable name is reported by getOutputBaseName.
     */
    private final OutputImageSelectionPanel differenceOutputPanel; // base name for output image(s)

    // whether the difference images are to be masked.
    final JCheckBox maskCheckBox = new JCheckBox("Mask the difference images using the brain mask found",
            getMaskDifferenceImages());

    // whether the difference images are to be magnitude (unsigned).
    private final JCheckBox magnitudeCheckBox = new JCheckBox("Calculate the magnitude (absolute value) difference images",
            getMagnitudeDifferenceImages());

    // whether the final template image is to be written to disk.
    private final JCheckBox writeTemplateCheckBox = new JCheckBox("Write the final registration target image to disk",
            getWriteTemplate());

    // whether the final registration transforms are to be written to disk.
    private final JCheckBox writeTransformsCheckBox = new JCheckBox("Write the final registration transforms to disk",
            getWriteTransforms());

    // button to allow the user to review their results
    private final JButton reviewButton;

    // the last results computed
    private String[][] lastResults;

    // the last difference images computed
    private String[][] lastDifferenceImages;

    /**
     * Creates the frame with no attached viewer.
     */
    public BrainFollowUpFrame()
    {
        // The cast picks the ImageViewer constructor. With no viewer, there is no review button
        // and no column selection for review.
        this((ImageViewer) null);
    }

    /**
     * Creates the frame.
     *
     * @param imageViewer the viewer.
     */
    public BrainFollowUpFrame(ImageViewer imageViewer)
    {
        super(imageViewer, "Brain Follow-Up", "com/velsavia/apps/brainfu");

        this.setIconImages(AppIcons.getIcons());
        final Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/brainfu");

        // The column arguments use defaultCount (2) and the row arguments use minCount (1), with
        // maxTimePoints and maxContrasts as the limits. The two trailing flags enable row and
        // column selection only when a viewer is present.
        this.imageGrid = new ImageGrid(this,
                prefs,
                getTimePoints(),
                defaultCount,
                maxTimePoints,
                defaultCount, // cols: time points
                getContrasts(),
                minCount,
                maxContrasts,
                minCount, // rows: contrasts
                imageViewer != null,
                imageViewer != null);
        this.imageGrid.setColumnLabel("Time Point");
        this.imageGrid.setRowLabel("Contrast");
        this.imageGrid.setBorder(new TitledBorder("Input images"));
        if (imageViewer != null)
        {
            this.imageGrid.setRowSelectionLabel("<html>Select<br>for Review");
            this.imageGrid.setColumnSelectionLabel("<html>Select for Review");
            this.imageGrid.setRowSelectionToolTipText("<html>Click to select this image contrast for review");
            this.imageGrid.setColumnSelectionToolTipText("<html>Select if you want to review this image time point<br>" +
                    "when analysis is complete");
            // pre-select the first two columns
            this.imageGrid.selectColumn(0);
            this.imageGrid.selectColumn(1);
            this.imageGrid.setMaximumColumnsSelectable(2);
        }
        // Registered so that a change in the number of time points can reach this frame.
        this.imageGrid.addNColumnsChangeActionListener(new NColumnsChangeListener(this));
        super.setActionDescription("brain follow-up");
        super.doItButton.setText("Apply");
        super.doItButton.setToolTipText("Do the brain follow-up analysis");
        super.doneButton.setToolTipText("Finish with Brain Follow-Up");

        JPanel interfacePanel = new JPanel();
        interfacePanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(interfacePanel,
                this.imageGrid,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0,
                0, 0, 0, 0);

        super.setScrollableContent(interfacePanel);

        this.specifyTemplateCheckBox.setToolTipText("Select if you want to provide your own registration target template image");
        this.specifyTemplateCheckBox.addActionListener(new TemplateEnableListener(this));

        this.templateImagePanel = new InputImageSelectionPanel(this);
        this.templateImagePanel.setBorder(new TitledBorder("Template image"));
        // Enabled state follows the saved check box value before any listener is attached, so the
        // initial panel matches the preferences.
        this.templateImagePanel.setEnabled(this.specifyTemplateCheckBox.isSelected());
        String templateName = BrainFollowUpFrame.getTemplateName();
        // An empty stored name means no template file was saved, so the panel is left without a
        // file.
        if (templateName != null && !templateName.isEmpty())
        {
            this.templateImagePanel.setFile(new File(templateName));
        }
        this.useBrainFinderCheckBox.setToolTipText("<html>Select to use brain extraction when forming<br>" +
                "the registration target image.");
        this.maskCheckBox.setToolTipText("Select if you want to mask the output images using the brain mask");
        this.magnitudeCheckBox.setToolTipText("<html>Select if you want to calculate the magnitude (absolute value)<br>" +
                "of the difference between time points, rather than the signed value.");
        this.reverseSlicesCheckBox.setToolTipText("<html>Select if the image slices are in reverse order relative to the template image.<br>" +
                "The built-in template image has slice numbers increasing from most-inferior to most-superior.");
        this.writeTemplateCheckBox.setToolTipText("Select if you want to write the final registration target image to disk");
        this.writeTransformsCheckBox.setToolTipText("Select if you want to write the final registration transforms to disk");

        this.templateOptionsPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this.templateOptionsPanel,
                this.specifyTemplateCheckBox,
                0,
                0,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.templateOptionsPanel,
                this.templateImagePanel,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.templateOptionsPanel,
                this.writeTemplateCheckBox,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.templateOptionsPanel,
                this.writeTransformsCheckBox,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0,
                0, 0, 0, 0);

        this.templatePanel = new WeightingPanel(prefs);
        // Both the weighting options and the mask option depend on Brain Finder, so they start in
        // step with the check box.
        this.templatePanel.setEnabled(this.useBrainFinderCheckBox.isSelected());
        this.maskCheckBox.setEnabled(this.useBrainFinderCheckBox.isSelected());
        this.useBrainFinderCheckBox.addActionListener(new BrainFinderToggleListener(this));

        this.iterationPanel.setLayout(new GridBagLayout());
        this.iterationsSpinner.setToolTipText("<html>Set the number of iterations of registration<br>" +
                "to the patient-specfic template.");
        GridBagConstrainer.constrain(this.iterationPanel,
                // constrain
                new JLabel("Number of registration iterations"),
                0,
                0,
                1,
                1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0,
                0.0,
                // insets
                0, 0, 0, 5);
        GridBagConstrainer.constrain(this.iterationPanel,
                // constrain
                iterationsSpinner,
                GridBagConstraints.RELATIVE,
                0,
                1,
                1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0,
                0.0,
                // insets
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this.iterationPanel,
                // constrain
                new JPanel(),
                GridBagConstraints.RELATIVE,
                0,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0, 0, 0, 0, 0);

        JPanel brainFinderPanel = new JPanel();
        brainFinderPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(brainFinderPanel,
                this.useBrainFinderCheckBox,
                0,
                0,
                1,
                1,
                GridBagConstraints.NONE,
                GridBagConstraints.NORTHWEST,
                0.0,
                0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(brainFinderPanel,
                this.templatePanel,
                1,
                0,
                1,
                1,
                GridBagConstraints.NONE,
                GridBagConstraints.NORTHWEST,
                0.0,
                0.0,
                0, 20, 0, 20);
        GridBagConstrainer.constrain(brainFinderPanel,
                new JPanel(),
                2,
                0,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.NORTHWEST,
                1.0,
                0.0,
                0, 20, 0, 0);
        GridBagConstrainer.constrain(brainFinderPanel,
                this.maskCheckBox,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.NONE,
                GridBagConstraints.NORTHWEST,
                0.0,
                0.0, 0, 0, 0, 0);

        this.differenceOutputPanel = new OutputImageSelectionPanel(this);
        this.differenceOutputPanel.setBorder(new TitledBorder("Base name for difference images"));
        this.differenceOutputPanel.setImageButtonToolTipText("Click to select the output image base name");
        this.differenceOutputPanel.setToolTipText("Enter the base name for the output difference image(s)");

        // The review panel and button exist only when a viewer is present. Otherwise reviewButton
        // stays null, and setLastResults checks for that.
        JPanel reviewPanel = null;
        if (imageViewer != null)
        {
            reviewButton = new JButton("Review Last Results");
            reviewButton.setMargin(ComponentUtils.NULL_INSETS);
            reviewButton.setToolTipText("Click to review the last computed results");
            reviewButton.setEnabled(false);
            reviewButton.addActionListener(new ReviewButtonListener(this));

            reviewPanel = new JPanel();
            reviewPanel.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(reviewPanel,
                    // constrain
                    new JPanel(),
                    0,
                    0,
                    1,
                    1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0,
                    0.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(reviewPanel,
                    // constrain
                    reviewButton,
                    GridBagConstraints.RELATIVE,
                    0,
                    1,
                    1,
                    GridBagConstraints.NONE,
                    GridBagConstraints.WEST,
                    0.0,
                    0.0,
                    // insets
                    0, 0, 0, 5);
        }
        else
        {
            reviewButton = null;
        }

        // lay out the main panel
        Container contentPane = this.getContentPane();
        contentPane.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(contentPane,
                this.getScrollPane(),
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.BOTH,
                GridBagConstraints.WEST,
                1.0,
                1.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.iterationPanel,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                brainFinderPanel,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.magnitudeCheckBox,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.reverseSlicesCheckBox,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.templateOptionsPanel,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(contentPane,
                this.differenceOutputPanel,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0,
                0.0, 0, 0, 0, 0);
        if (reviewPanel != null)
        {
            GridBagConstrainer.constrain(contentPane,
                    reviewPanel,
                    0,
                    GridBagConstraints.RELATIVE,
                    1,
                    1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0,
                    0.0, 0, 0, 0, 0);
        }
        GridBagConstrainer.constrain(contentPane,
                this.bottomPanel,
                0,
                GridBagConstraints.RELATIVE,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.SOUTH,
                1.0,
                0.0, 0, 0, 0, 0);

        // Must run before pack() so the frame is sized with the right panels hidden or shown.
        this.updateOptionVisibility();

        this.pack();

        // position the frame
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        // For example, on a 1920-pixel-wide screen an 800-pixel frame is placed at x = 560, 25
        // pixels from the top. With a viewer, it sits at the bottom right, 40 pixels above the
        // screen's bottom edge.
        if (imageViewer == null)
            // center horizontally
            this.setLocation((screenSize.width - frameSize.width) / 2, 25);
        else
            // position bottom right if opened by a viewer
            this.setLocation(screenSize.width - frameSize.width,
                    screenSize.height - frameSize.height - 40);
        FrameUtils.makeFullyVisible(this);

        this.showStatus();


    } // constructor

    /**
     * Sets to default values.
     */
    @Override
    public void setDefaults()
    {
        // Each value set here must match the default used by the matching preference getter.
        super.setDefaults();
        this.imageGrid.setDefaults();
        // Autoboxed to Integer, matching the model's value type.
        this.iterationsSpinner.setValue(2);
        this.useBrainFinderCheckBox.setSelected(true);
        this.templatePanel.setDefaults();
        this.maskCheckBox.setSelected(true);
        this.magnitudeCheckBox.setSelected(true);
        this.reverseSlicesCheckBox.setSelected(false);
        this.specifyTemplateCheckBox.setSelected(false);
        this.writeTemplateCheckBox.setSelected(false);
        this.writeTransformsCheckBox.setSelected(false);
        this.showStatus("defaults set");
    } // setDefaults()

    /**
     * Required by the PreferencesSettable interface:
     * Reads values back from the text field and saves them to the user's preferences.
     */
    @Override
    public void savePreferences(Preferences prefs)
            throws InvalidArgumentException
    {
        // The grid and weighting panel write to the given node. The static setters below always
        // write to the fixed "com/velsavia/apps/brainfu" node, whatever node is passed in.
        super.savePreferences(prefs);
        this.imageGrid.savePreferences(prefs);
        setIterations(this.getSpinnerIterations());
        setUseBrainFinder(this.useBrainFinderCheckBox.isSelected());
        // With Brain Finder off, the previously saved weighting type is kept.
        if (useBrainFinderCheckBox.isSelected())
            this.templatePanel.savePreferences(prefs);
        setMaskDifferenceImages(this.maskCheckBox.isSelected());
        setMagnitudeDifferenceImages(this.magnitudeCheckBox.isSelected());
        setReverseSlices(this.getReverseSlicesSelected());
        setSpecifyTemplate(this.specifyTemplateCheckBox.isSelected());
        // The template name is stored only while "specify template" is selected and a name is set.
        // An unset name leaves the earlier stored name in place.
        if (specifyTemplateCheckBox.isSelected())
        {
            try
            {
                setTemplateName(this.templateImagePanel.getImageName());
            }
            catch (UnsetImageException ex)
            {
                // do nothing
            }
        }
        setWriteTemplate(this.writeTemplateCheckBox.isSelected());
        setWriteTransforms(this.writeTransformsCheckBox.isSelected());

        this.showStatus("settings saved.");
    } // savePreferences()

    /**
     * Overrides showStatus to add a prefix string to the supplied string.
     */
    @Override
    public synchronized void showStatus(String message)
    {
        // A null message still shows the "Follow-up: " prefix, so the status line is never left
        // blank.
        if (message != null)
            this.statusText.setText("Follow-up: " + message);
        else
            this.statusText.setText("Follow-up: ");
    }

    /**
     * Does the brain follow-up analysis.
     */
    @Override
    public void doIt()
            throws InvalidArgumentException
    {
        // set up busy cursors
        this.busyCursors();

        try
        {
            // get the variables for the BrainFUWorker thread ...
            ReadableImage[][] images = this.getInputImages();

            // get the template image
            ReadableImage templateImage = this.getTargetTemplateImage();
            if ((templateImage == null) && (imageGrid.getNCols() != 2) &&
                    this.specifyTemplateCheckBox.isSelected())
                return;

            // get the registration template weighting type
            WeightingType regTemplate = this.getRegistrationTemplate();

            // get the number of iterations
            int nIterations = this.getSpinnerIterations();

            // slices are in reverse order relative to template?
            boolean reverseSlices = this.getReverseSlicesSelected();

            // generate the output image names from the the base name from the output panel
            String outputBaseName = this.getOutputBaseName();

            // whether to mask output images with brain mask
            boolean mask = this.getMaskSelected();

            // whether to calculate the magnitude of the difference between time points
            boolean magnitude = this.getMagnitudeSelected();

            // whether to write the final template image to disk
            boolean writeTemplates = this.getWriteTemplateSelected();

            // whether to write the final registration transforms to disk
            boolean writeTransforms = this.getWriteTransformsSelected();

            // and run the BrainFUWorker
            BrainFUWorker worker = new BrainFUWorker(this,
                    images,
                    templateImage,
                    regTemplate,
                    nIterations,
                    reverseSlices,
                    outputBaseName,
                    mask,
                    magnitude,
                    writeTemplates,
                    writeTransforms);
            worker.execute();
            // Registered with the superclass after execute() so the frame tracks the running
            // worker.
            super.addActionWorker(worker);
            this.showStatus("analysis started ...");
        }
        catch (UnsetImageException ex)
        {
            this.showStatus(ex.getMessage());
            this.showError(ex.getMessage());
            return;
        }
        catch (InvalidImageException ex)
        {
            this.showStatus(ex.getMessage());
            this.showError(ex.getMessage());
            return;
        }
        catch (IOException ex)
        {
            this.showStatus(ex.getMessage());
            this.showError(ex.getMessage());
            return;
        }
        finally
        {
            this.readyCursors();
        }
    } // doIt()

    /**
     * @return all the input images set by the user.
     *
     * @throws InvalidImageException if any of the readable images are not valid.
     * @throws UnsetImageException   if any of the readable images are not set.
     */
    ReadableImage[][] getInputImages()
            throws InvalidImageException, UnsetImageException
    {
        return this.imageGrid.getReadableImages();
    } // getInputImages()

    /**
     * @return the image specifying the target template, if the user has selected that, or null if not.
     */
    ReadableImage getTargetTemplateImage()
    {
        // With exactly two time points, no target template is used. This matches
        // updateOptionVisibility, which hides the template options unless there are more than two
        // columns.
        if ((imageGrid.getNCols() == 2) ||
                (!this.specifyTemplateCheckBox.isSelected()))
            return null;
        else // specific template will be used
        {
            try
            {
                // On either failure, an error is shown and null is returned, so the caller sees
                // the same value as when no template was requested.
                return this.templateImagePanel.getReadableImage();
            }
            catch (UnsetImageException ex)
            {
                this.showError("specify the registration target template image to use");
            }
            catch (InvalidImageException ex)
            {
                this.showError("invalid registration target template image: " +
                        ex.getMessage());
            }

            return null;
        }

    } // getTargetTemplateImage()

    /**
     * @return the output base name.
     *
     * @throws InvalidArgumentException if the output base name has not been set.
     */
    String getOutputBaseName()
            throws InvalidArgumentException
    {
        // Three cases are rejected with the same message: an unset name, a blank or
        // whitespace-only name, and a name that is an existing directory.
        File outputBaseName = null;

        try
        {
            outputBaseName = differenceOutputPanel.getFile();
        }
        catch (UnsetImageException ex)
        {
            this.showStatus("set output image(s) base name");
            throw new InvalidArgumentException("the base name for difference image(s) is not set");
        }

        if ((outputBaseName == null) || (outputBaseName.toString().trim().equals("")))
        {
            this.showStatus("set output image(s) base name");
            throw new InvalidArgumentException("the base name for difference image(s) is not set");
        }

        if (outputBaseName.isDirectory())
        {
            this.showStatus("set output image(s) base name");
            throw new InvalidArgumentException("the base name for difference image(s) is not set");
        }

        return outputBaseName.toString();
    } // getOutputBaseName()

    /**
     * @return the registration template weighting type, or null if the Brain Finder tool is not being used.
     */
    private WeightingType getRegistrationTemplate()
    {
        // Null tells the worker that Brain Finder is off.
        if (this.useBrainFinderCheckBox.isSelected())
            return this.templatePanel.getSelected();
        else
            return null;
    } // getRegistrationTemplate()

    /**
     * @return the value of the iterations spinner.
     */
    private int getSpinnerIterations()
    {
        // The cast holds because the spinner model was built with int values.
        return (Integer) iterationsSpinner.getValue();
    } // getSpinnerIterations()

    /**
     * @return whether the slices are in reverse order relative to the template.
     */
    private boolean getReverseSlicesSelected()
    {
        return this.reverseSlicesCheckBox.isSelected();
    } // getReverseSlicesSelected()

    /**
     * @return whether mask is selected.
     */
    private boolean getMaskSelected()
    {
        return this.maskCheckBox.isSelected();
    } // getMaskSelected()

    /**
     * @return whether magnitude is selected.
     */
    private boolean getMagnitudeSelected()
    {
        return this.magnitudeCheckBox.isSelected();
    } // getMagnitudeSelected()

    /**
     * @return whether writing the final template image is selected.
     */
    private boolean getWriteTemplateSelected()
    {
        return this.writeTemplateCheckBox.isSelected();
    } // getWriteTemplateSelected()

    /**
     * @return whether writing the final registration transforms is selected.
     */
    private boolean getWriteTransformsSelected()
    {
        return this.writeTransformsCheckBox.isSelected();
    } // getWriteTransformsSelected()

    /**
     * Updates the visibility of the template options depending on the number of time points selected.
     */
    final void updateOptionVisibility()
    {
        // For example, 3 columns shows the iteration and template option panels, while 2 columns
        // hides them. The method is final because the constructor calls it.
        boolean NTPsGT2 = (this.imageGrid.getNCols() > 2);
        this.iterationPanel.setVisible(NTPsGT2);
        this.templateOptionsPanel.setVisible(NTPsGT2);

    } // updateOptionVisibility()

    /**
     * Records the last results computed and enables the review button if both are set.
     *
     * @param results         the last results computed
     * @param differenceImage the last difference image computed
     */
    synchronized void setLastResults(String[][] results, String[][] differenceImage)
    {
        // Both arrays are stored even when null. A null argument does not disable a review button
        // that is already enabled.
        this.lastResults = results;
        this.lastDifferenceImages = differenceImage;
        // The button exists only when the frame has a viewer.
        if ((this.reviewButton != null) && (results != null) && (differenceImage != null))
            this.reviewButton.setEnabled(true);
    } // setLastResults()

    /**
     * Reviews the last results computed.
     */
    synchronized void reviewLastResults()
    {

        // check one contrast selected
        Integer selectedRow = this.imageGrid.getSelectedRow();
        List<Integer> selectedColumns = this.imageGrid.getSelectedColumns();

        if (selectedRow == null)
        {
            this.showError("select an image contrast to review");
            return;
        }

        // check a number of time points selected
        if ((selectedColumns == null) ||
                (selectedColumns.size() < 2))
        {
            this.showError("select two time points to review");
            return;
        }

        // check no more than two time points selected
        if (selectedColumns.size() > 2)
            this.showError("select only two time points to review");

        // check rows and columns selected are consistent with data
        if ((selectedRow >= this.lastDifferenceImages.length) ||
                ((selectedRow >= this.lastResults.length)))
        {
            this.showError("number of contrasts in setup has changed since analysis was performed - redo analysis before review");
            return;
        }
        for (Integer selectedColumn : selectedColumns)
        {
            if (selectedColumn > this.lastResults[0].length)
            {
                this.showError("number of time points in setup has changed since analysis was performed - redo analysis before review");
                return;
            }
        }

        // check current setup is the same as the setup when the analysis was done
        int nCols = this.imageGrid.getNCols();
        // lastResults[0].length is the number of time points in the analysed run, and it must
        // equal the current column count.
        if (nCols != this.lastResults[0].length)
        {
            this.showError("number of time points in setup has changed since analysis was performed - redo analysis before review");
            return;
        }

        // load and display the difference image in the main display frame
        try
        {
            int row = selectedRow;
            // The two selected columns, in selection order, are mapped to the index of their
            // difference image.
            int col = BrainFUWorker.pairIndex(selectedColumns.get(0), selectedColumns.get(1), nCols);
            ReadableImage image = ImageUtils.getReadableImage(this.lastDifferenceImages[row][col]);
            Histogram histogram = Histogram.newInstance(image);
            double centre, range;
            // Only a histogram minimum of exactly 0 takes the first branch.
            if (histogram.getHistoMin() == 0)
            { // no negative values: display from the histogram peak up to the 98% intensity.
                centre = histogram.getPeakPosition(true);
                range = histogram.getCumulativeIntensity(0.98F, true);
            }
            else
            { // negative values present: display symmetrically about zero
                // For example, 2% and 98% intensities of -40 and 60 give range = (40 + 60) / 2 =
                // 50.
                range = (Math.abs(histogram.getCumulativeIntensity(0.02F, true)) +
                        Math.abs(histogram.getCumulativeIntensity(0.98F, true))) / 2.0;
                centre = -range;
            }
            Jim.mainFrame.loadImage(image, null);
            Jim.mainFrame.setContrast(centre, range);
        }
        catch (InvalidImageException ex)
        {
            this.showError("could not display difference image: " + ex.getMessage());
            return;
        }

        // make sure there are two display frames, then load the results for the selected time points
        while (Jim.mainFrame.frames.size() < 2)
        {
            MainDisplayFrame mainDisplayFrame = new MainDisplayFrame(Jim.mainFrame);
            mainDisplayFrame.setControlPanelEnabled(true);
            mainDisplayFrame.setVisible(true);
        }
        for (int col = 0; col < 2; col++)
        {
            // Frame 0 shows the first selected time point and frame 1 the second, in selection
            // order.
            Jim.mainFrame.frames.get(col).loadFromPath(this.lastResults[selectedRow][selectedColumns.get(col)],
                    true,
                    false, null);
            Jim.mainFrame.frames.get(col).showROIToolkit();
        }
        // Set after both frames are loaded, so the two result images are viewed linked in both
        // directions.
        LinkState$LinkStateButton$Main.syncButtons(LinkState.LINKED_BIDIRECTIONAL);
    } // reviewLastResults()

    /**
     * Clear images when finished with.
     *
     * @param visible true to show the frame.
     */
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        // Images are cleared only when the frame is actually hidden and the user preference asks
        // for input fields to be cleared on tool close.
        if (!visible && !this.isVisible())
        {
            if (Util.getPreferredClearInputFieldOnToolClose())
            {
                this.imageGrid.clearAllImages();
            } // if
        } // if
    } // setVisible()

    /**
     * Sets the input panels to busy cursors.
     */
    @Override
    public void busyCursors()
    {
        // imageGrid is final but is still null if this runs before the constructor assigns it,
        // hence the check.
        if (this.imageGrid != null)
            this.imageGrid.setEnabled(false);
        super.busyCursors();
    } // busyCursors()

    /**
     * Sets the input panels to ready cursors.
     */
    @Override
    public void readyCursors()
    {
        // The same null check as in busyCursors, for calls made before imageGrid is assigned.
        if (this.imageGrid != null)
            this.imageGrid.setEnabled(true);
        super.readyCursors();
    } // readyCursors()
}
