package com.velsavia.apps.mask;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * <p>This class allows the user to select an intensity threshold, mask image, or ROIs, and then apply it to an image.</p>
 */
@SuppressWarnings("serial")
public final class ImageMaskingFrame extends ImageOrganiserFrame implements PreferencesSettable
{
    /**
     * Preference key for using a mask image (vs. mask ROIs).
     */
    private static final String PREF_MASK_USING_IMAGE = "maskUsingImage";

    /**
     * Preference key for masking outside (vs. masking inside).
     */
    private static final String PREF_MASK_OUTSIDE = "maskOutside";

    /**
     * Preference key for the mask value.
     */
    private static final String PREF_MASK_VALUE = "maskValue";

    /**
     * The preference key for whether always to produce a binary (masked) output image.
     *
     * @see #binaryOutputCheckBox
     */
    private static final String PREF_BINARY_MASKED_IMAGE = "binaryMaskedImage";

    /**
     * Label for the mask value text field.
     */
    final JLabel backgroundLabel = new JLabel("Background pixel value: ");

    /**
     * Text field for inputting the mask value.
     */
    final JTextField backgroundValueField = new JTextField();

    /**
     * Check box for selecting binary (masked) image.
     */
    final JCheckBox binaryOutputCheckBox = new JCheckBox("Always create a binary output (masked) image");

    /**
     * Panel for selecting the image to be masked.
     */
    private final InputImageSelectionPanel inputImagePanel;

    /**
     * Radio button for selecting to use a mask image.
     */
    final JRadioButton maskImageButton = new JRadioButton("Mask using an image");

    /**
     * Radio button for selecting to use mask ROIs.
     */
    private final JRadioButton maskROIsButton = new JRadioButton("Mask using ROIs");

    /**
     * Panel to select the mask combine mode.
     */
    private CombineMode.Panel combineModePanel;

    /**
     * Panel for selecting the mask image.
     */
    final InputImageSelectionPanel maskImagePanel;

    /**
     * Panel for selecting the ROI file to use as a mask.
     */
    ROIFileSelectionPanel roiFilePanel;

    /**
     * Radio button to indicate we are masking inside.
     */
    private final JRadioButton maskInsideButton = new JRadioButton(MaskAction.MASK_INSIDE.toString());

    /**
     * Radio button, which when selected indicates we are masking outside.
     */
    private final JRadioButton maskOutsideButton = new JRadioButton(MaskAction.MASK_OUTSIDE.toString());

    /**
     * Radio button to indicate we are masking inside (soft).
     */
    private final JRadioButton maskInsideSoftButton = new JRadioButton(MaskAction.MASK_INSIDE_SOFT.toString());

    /**
     * Radio button, which when selected indicates we are masking outside (soft).
     */
    private final JRadioButton maskOutsideSoftButton = new JRadioButton(MaskAction.MASK_OUTSIDE_SOFT.toString());

    /**
     * Panel allowing the user to set the mask mode.
     */
    private MaskMode.Panel maskModePanel;


    // Constructors -----------------------------------------------------

    /**
     * Constructs a new mask frame loading the last preferences.
     */
    public ImageMaskingFrame()
    {
        // The cast selects the ImageViewer constructor rather than another single-argument
        // overload.
        this((ImageViewer)null);

    } // end of null constructor


    /**
     * Constructs a new mask frame loading the last preferences.
     *
     * @param imageViewer tells this frame about an image viewer which may already be open,
     *                    or <code>null</code> if no image viewer is open.
     */
    public ImageMaskingFrame(final ImageViewer imageViewer)
    {
        // The preferences path given here matches the node that buildLayout reads its settings
        // from.
        super(imageViewer, "Image Masking", "com/velsavia/apps/mask");
        this.setIconImages(MaskIcons.getIconImages());

        // construct the specific panels for this frame
        inputImagePanel = new InputImageSelectionPanel(this);
        // The input image and the mask image each have their own selection panel, so their file
        // choices are independent.
        maskImagePanel = new InputImageSelectionPanel(this);

        // build the main panels, and arrange them
        buildLayout();

        // set the size of the frame
        pack();

        // set up where the frame is going to appear on the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The size is read after pack(), so it reflects the laid-out frame.
        Dimension frameSize = this.getSize();

        // compute position of window
        if (imageViewer == null)
        {
            // no image viewer, so centre the window horizontally
            this.setLocation((screenSize.width - frameSize.width) / 2, 25);
        }
        else
        {
            // position the window relative to the image viewer
            Point imageViewerLoc = imageViewer.getFrame().getLocation();
            Dimension imageViewerSize = imageViewer.getFrame().getSize();
            // x = (screenWidth - (viewerX + viewerWidth - frameWidth)) / 2, and y is fixed at 25.
            // For example, a 1920 wide screen, a viewer at x 0 of width 800 and a frame 600 wide
            // give (1920 - 200) / 2 = 860.
            this.setLocation((int)(screenSize.width - (imageViewerLoc.getX() + imageViewerSize.width - frameSize.width)) / 2, 25);
        }

        FrameUtils.makeFullyVisible(this);

        this.showStatus();

    } // end of constructor


    /**
     * Assemble the frame.
     */
    private void buildLayout()
    {
        this.setActionDescription("image masking");

        this.doItButton.setText("Apply");
        this.doItButton.setToolTipText("Apply the mask");
        this.doneButton.setToolTipText("Finish with Image Masking");

        // create the ROI file panel, with border and tooltip
        roiFilePanel = new ROIFileSelectionPanel(this, "contains the mask ROIs");
        this.roiFilePanel.setBorder(new TitledBorder("ROI masking"));
        this.roiFilePanel.setToolTipText("contains the ROIs used for masking");

        // build the panel with the various masking options
        JPanel topRHSPanel = new JPanel();
        topRHSPanel.setLayout(new GridBagLayout());

        // get the preferences
        Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/mask");

        // add background value text fields
        this.backgroundValueField.setText(Double.toString(prefs.getDouble(PREF_MASK_VALUE, 0.0)));
        this.binaryOutputCheckBox.setSelected(prefs.getBoolean(PREF_BINARY_MASKED_IMAGE, false));
        this.backgroundLabel.setEnabled(!this.binaryOutputCheckBox.isSelected());
        this.backgroundValueField.setEnabled(!this.binaryOutputCheckBox.isSelected());
        this.backgroundValueField.setColumns(10);
        this.backgroundValueField.setToolTipText("Pixels that are not part of the mask are set to this value");
        binaryOutputCheckBox.addActionListener(new BinaryOutputActionListener(this));
        GridBagConstrainer.constrain(topRHSPanel,
                                     backgroundLabel,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 5, 0, 0);
        GridBagConstrainer.constrain(topRHSPanel,
                                     backgroundValueField,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        // This filler takes all spare space, so the label and field stay packed to the left.
        GridBagConstrainer.constrain(topRHSPanel,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        // The binary output checkbox sits on row 1 and spans all remaining columns under the
        // background value controls.
        GridBagConstrainer.constrain(topRHSPanel,
                                     binaryOutputCheckBox,
                                     0, 1,
                                     GridBagConstraints.REMAINDER, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);

        // build the panel with the mask action buttons
        JPanel maskActionPanel = new JPanel();
        maskActionPanel.setLayout(new GridBagLayout());
        maskActionPanel.setBorder(new TitledBorder("Mask action"));

        // set up the mask action button group
        ButtonGroup maskActionButtonGroup = new ButtonGroup();
        // The group makes the four actions mutually exclusive, so selecting one deselects the
        // others.
        maskActionButtonGroup.add(this.maskOutsideButton);
        maskActionButtonGroup.add(this.maskInsideButton);
        maskActionButtonGroup.add(this.maskOutsideSoftButton);
        maskActionButtonGroup.add(this.maskInsideSoftButton);
        this.maskOutsideButton.setToolTipText("Set pixels outside the mask to the background value");
        this.maskInsideButton.setToolTipText("Set pixels inside the mask to the background value");
        this.binaryOutputCheckBox.setToolTipText("<html>Select to produce an output (masked) image where:" +
                                                 "<ul>" +
                                                 "<li>Pixels inside the mask have an intensity value of 1.</li>" +
                                                 "<li>Pixels outside the mask have an intensity value of 0.</li>" +
                                                 "</ul>");
        this.maskOutsideSoftButton.setToolTipText("<html>Set pixels outside the mask to the background value with" +
                                                  "<br>soft masking at the borders (<b>applies to masking with ROIs only</b>)");
        this.maskInsideSoftButton.setToolTipText("<html>Set pixels inside the mask to the background value with" +
                                                 "<br>soft masking at the borders (<b>applies to masking with ROIs only</b>)");

        // default to masking outside
        this.maskOutsideButton.setSelected(prefs.getBoolean(PREF_MASK_OUTSIDE, true));
        // Only outside versus inside is restored. A saved soft action is stored as false for
        // masking outside, so it comes back as masking inside.
        this.maskInsideButton.setSelected(!(prefs.getBoolean(PREF_MASK_OUTSIDE, true)));

        // add the mask action buttons
        GridBagConstrainer.constrain(maskActionPanel,
                                     this.maskOutsideButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(maskActionPanel,
                                     this.maskInsideButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(maskActionPanel,
                                     this.maskOutsideSoftButton,
                                     0, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(maskActionPanel,
                                     this.maskInsideSoftButton,
                                     GridBagConstraints.RELATIVE, 1,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        // This filler spans both button rows in column 2 and absorbs the spare width.
        GridBagConstrainer.constrain(maskActionPanel,
                                     new JPanel(),
                                     2, 0,
                                     1, 2,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0, 1.0,
                                     0, 0, 0, 0);

        // build mask selection button panel
        JPanel maskSelectionButtonPanel = new JPanel();
        maskSelectionButtonPanel.setLayout(new GridBagLayout());
        ButtonGroup maskSelectionButtonGroup = new ButtonGroup();
        maskSelectionButtonGroup.add(this.maskImageButton);
        maskSelectionButtonGroup.add(this.maskROIsButton);
        this.maskImageButton.setToolTipText("Select to use an image as the mask");
        this.maskROIsButton.setToolTipText("Select to use ROIs for masking");
        GridBagConstrainer.constrain(maskSelectionButtonPanel,
                                     this.maskImageButton,
                                     0, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(maskSelectionButtonPanel,
                                     this.maskROIsButton,
                                     1, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(maskSelectionButtonPanel,
                                     new JPanel(),
                                     2, 0,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        // add top right hand panel
        // with the background value and binary output settings
        GridBagConstrainer.constrain(maskSelectionButtonPanel,
                                     topRHSPanel,
                                     0, 1,
                                     GridBagConstraints.REMAINDER, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        // next put in the mask actions
        GridBagConstrainer.constrain(maskSelectionButtonPanel,
                                     maskActionPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     0, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.WEST,
                                     1.0, 1.0,
                                     0, 0, 0, 0);

        // The listener must be attached before doClick so that the click runs it. It shows the
        // matching mask panel and repacks. Both maskImagePanel and roiFilePanel must already exist
        // at this point.
        final MaskSourceActionListener maskSourceActionListener = new MaskSourceActionListener(this);
        this.maskImageButton.addActionListener(maskSourceActionListener);
        this.maskROIsButton.addActionListener(maskSourceActionListener);
        if (prefs.getBoolean(PREF_MASK_USING_IMAGE, true))
            this.maskImageButton.doClick();
        else
            this.maskROIsButton.doClick();

        inputImagePanel.setBorder(new TitledBorder("Input image"));
        maskImagePanel.setBorder(new TitledBorder("Mask image"));

        // build panel for the mask combination mode
        combineModePanel = new CombineMode.Panel(prefs, MaskerWorker.defaultCombineMode);

        // build panel for the mask mode
        maskModePanel = new MaskMode.Panel(prefs, MaskMode.HALF);

        // add combine mode panel and mask mode panel to the ROI file panel
        GridBagConstrainer.constrain(roiFilePanel,
                                     combineModePanel,
                                     0, GridBagConstraints.RELATIVE,
                                     0, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(roiFilePanel,
                                     maskModePanel,
                                     0, GridBagConstraints.RELATIVE,
                                     0, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

        // now arrange the different panels in the overall frame
        this.getContentPane().setLayout(new GridBagLayout());
        // With RELATIVE rows, panels stack top to bottom in the order they are added here.
        GridBagConstrainer.constrain(this.getContentPane(),
                                     this.outputPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.getContentPane(),
                                     inputImagePanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.getContentPane(),
                                     maskSelectionButtonPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.getContentPane(),
                                     maskImagePanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.getContentPane(),
                                     roiFilePanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);
        // add empty panel to use up the vertical resizable space
        GridBagConstrainer.constrain(this.getContentPane(),
                                     new JPanel(),
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0,
                                     0, 0, 0, 0);
        GridBagConstrainer.constrain(this.getContentPane(),
                                     this.bottomPanel,
                                     0, GridBagConstraints.RELATIVE,
                                     1, 1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.CENTER,
                                     1.0, 0.0,
                                     0, 0, 0, 0);

    } // end of buildLayout()


    /**
     * Sets whether this frame is visible.
     * We need to override this method so that we can clear the selected files according to the preferences.
     */
    @Override
    public void setVisible(boolean visible)
    {
        // super is called first, so isVisible() reflects the new state when the clearing check
        // runs.
        super.setVisible(visible);

        // check if the preferences say we should clear the file fields
        if (!visible && !this.isVisible() && // just been hid
            Util.getPreferredClearInputFieldOnToolClose())
        {
            // File fields are cleared only when the frame has just been hidden and the global
            // preference asks for it.
            inputImagePanel.setFile(null);
            maskImagePanel.setFile(null);
            roiFilePanel.setFile(null);
        }

    } // end of setVisible()


    // Methods -----------------------------------------------------------------

    /**
     * Sets the values in this frame to the default values.
     */
    public void setDefaults()
    {
        // The defaults use doClick rather than setSelected so that the source listener swaps the
        // visible panel and repacks.
        super.setDefaults();
        this.backgroundValueField.setText(Double.toString(0.0));
        this.binaryOutputCheckBox.setSelected(false);
        this.backgroundLabel.setEnabled(true);
        this.backgroundValueField.setEnabled(true);
        this.maskImageButton.doClick();
        // The button group deselects whichever other action was selected.
        this.maskOutsideButton.setSelected(true);
        this.combineModePanel.setDefaults();
        this.maskModePanel.setDefaults();

        this.showStatus("defaults set");

    } // end of setDefaults()


    /**
     * Saves the current values in this frame to the preferences file.
     *
     * @param prefs The Preferences node in which to save the values.
     */
    public void savePreferences(Preferences prefs)
            throws InvalidArgumentException
    {
        // The superclass settings are written first. An invalid background value then throws
        // before any of this frame's keys are stored.
        super.savePreferences(prefs);

        prefs.putDouble(PREF_MASK_VALUE, getBackgroundValue());
        prefs.putBoolean(PREF_BINARY_MASKED_IMAGE, this.binaryOutputCheckBox.isSelected());
        prefs.putBoolean(PREF_MASK_USING_IMAGE, this.maskImageButton.isSelected());
        prefs.putBoolean(PREF_MASK_OUTSIDE, this.maskOutsideButton.isSelected());
        this.combineModePanel.savePreferences(prefs);
        this.maskModePanel.savePreferences(prefs);

        this.showStatus("settings saved");

    } // end of savePreferences()


    /**
     * Display the current status of this frame in the "status:" bar at the bottom of the frame.
     *
     * @param message: the status message, or <code>null</code> for no message.
     */
    public synchronized void showStatus(String message)
    {
        // A null message leaves only the "Mask: " prefix.
        if (message != null)
            this.statusText.setText("Mask: " + message);
        else
            this.statusText.setText("Mask: ");
    } // end of showStatus()


    /**
     * Create a mask.
     */
    public void doIt()
            throws InvalidArgumentException
    {
        // busyCursors disables the file panels; the finally block re-enables them on every path.
        this.busyCursors();

        // These are declared outside the try so the failure handler can close whatever was opened.
        ReadableImage inputImage = null;
        ReadableImage maskImage = null;

        try
        {

            // The background value is parsed first, so an invalid value fails before any image is
            // opened.
            double backgroundValue = getBackgroundValue();

            // check we have an input image
            try
            {
                // Failures other than an unset image reach the outer handler and are rethrown as
                // InvalidArgumentException.
                inputImage = inputImagePanel.getReadableImage();
                // if no exception opening image, then we have an image
            }
            catch (UnsetImageException ex)
            {
                showStatus("set input image");
                throw new InvalidArgumentException("the image to be masked is not set");
            }

            List<ROI> maskROIs = null;
            File roiFile = null;
            // The two source buttons share a group, and buildLayout clicks one of them, so exactly
            // one is selected.
            if (maskImageButton.isSelected())
            { // setting a mask image
                // check we have a mask image
                try
                {
                    maskImage = maskImagePanel.getReadableImage();
                    // if no exception opening image, then we have an image
                }
                catch (UnsetImageException ex)
                {
                    showStatus("set mask image");
                    throw new InvalidArgumentException("the mask image is not set");
                }
                catch (InvalidImageException ex)
                {
                    showStatus("couldn't open mask image");
                    throw new InvalidArgumentException("could not open mask image: " + ex.getMessage(), ex);
                }
            }

            else
            { // using mask ROIs
                try
                {
                    // The ROIs are read using the input image's pixel sizes and matrix dimensions,
                    // so the input image must be open first.
                    roiFile = this.roiFilePanel.getFile();
                    // if no exception then we have ROIs
                    maskROIs = ROI.getROIs(roiFile,
                                           inputImage.getPixelXSize(),
                                           inputImage.getPixelYSize(),
                                           inputImage.getNCols(),
                                           inputImage.getNRows());
                    // remove any deleted ROIs
                    if (maskROIs != null)
                    {
                        // Removing through the iterator is required; removing from the list during
                        // iteration would throw ConcurrentModificationException.
                        for (Iterator it = maskROIs.iterator(); it.hasNext(); )
                        {
                            ROI roi = (ROI)it.next();
                            if (roi.isDeleted())
                                it.remove();
                        }
                    }

                    // A file whose ROIs are all deleted counts the same as an empty file.
                    if (maskROIs == null || maskROIs.size() == 0)
                        throw new InvalidArgumentException("ROI file contains no ROIs");

                }
                catch (UnsetFileException ex)
                {
                    showStatus(ex.getMessage());
                    throw new InvalidArgumentException(ex.getMessage());
                }
                catch (IOException ex)
                {
                    showStatus("couldn't read ROIs");
                    throw new InvalidArgumentException("couldn't read ROIs: " + ex.getMessage(), ex);
                }
                catch (ParameterNotSetException ex)
                {
                    showStatus("couldn't read ROIs");
                    throw new InvalidArgumentException("couldn't read ROIs: " + ex.getMessage(), ex);
                }
                catch (Throwable ex)
                {
                    // Any other failure here, including the empty-ROI exception above, is reported
                    // and shown. doIt then returns without throwing, and the finally block still
                    // restores the cursors.
                    ErrorConsole.report(ex);
                    showError(ex.getMessage());
                    ImageUtils.closeImages(inputImage);
                    return;
                }
            }

            // set up the ROI combine mode
            final CombineMode combineMode = this.combineModePanel.getCombineMode();

            // set up the mask action
            MaskAction maskAction;
            // The checks follow the button order. The final branch runs only if no action button
            // is selected.
            if (this.maskInsideButton.isSelected())
                maskAction = MaskAction.MASK_INSIDE;
            else if (this.maskOutsideButton.isSelected())
                maskAction = MaskAction.MASK_OUTSIDE;
            else if (this.maskInsideSoftButton.isSelected())
                maskAction = MaskAction.MASK_INSIDE_SOFT;
            else if (this.maskOutsideSoftButton.isSelected())
                maskAction = MaskAction.MASK_OUTSIDE_SOFT;
            else
            {
                showStatus("unknown mask action");
                throw new InvalidArgumentException("unknown mask action");
            }

            // check whether we have to produce a binary image
            boolean binary = this.binaryOutputCheckBox.isSelected();
            // Binary output forces a background of 0.0, overriding the field. The field was still
            // parsed and had to be valid.
            if (binary)
                backgroundValue = 0.0;

            // launch the worker to do the masking
            MaskerWorker maskImageFrameWorker =
                    new MaskerWorker(inputImage,
                                     maskImage,
                                     maskROIs,
                                     roiFile,
                                     backgroundValue,
                                     combineMode,
                                     maskAction,
                                     this.maskModePanel.getMaskMode(),
                                     binary,
                                     this,
                                     this.imageDisplayer,
                                     saveToDiskButton.isSelected());
            // The worker is registered with the frame before it starts.
            this.addActionWorker(maskImageFrameWorker);
            // execute() returns at once, and the opened images are handed to the worker rather
            // than closed here.
            maskImageFrameWorker.execute();

            showStatus("masking started ...");
        }
        catch (Throwable ex)
        {
            // masking could not be started, so release the images
            if (inputImage != null)
            {
                // Errors while closing are ignored, so the exception that stopped masking is the
                // one rethrown.
                try
                {
                    inputImage.close();
                }
                catch (InvalidImageException | IOException closeEx)
                {
                    // ignore: the original error is reported below
                }
            }
            if (maskImage != null)
            {
                try
                {
                    maskImage.close();
                }
                catch (InvalidImageException | IOException closeEx)
                {
                    // ignore: the original error is reported below
                }
            }
            // Every failure is rethrown as InvalidArgumentException with the original exception as
            // its cause, including one that was already an InvalidArgumentException.
            throw new InvalidArgumentException(ex.getMessage(), ex);
        }
        finally
        {
            this.readyCursors();
        }

    } // end of doIt()


    /**
     * Gets the specified background value.
     *
     * @return the background value, or if not a valid number, throws <code>InvalidArgumentException</code>
     */
    private double getBackgroundValue()
            throws InvalidArgumentException
    {
        try
        {
            // Surrounding spaces are allowed, so " -1 " gives -1.0. Empty text throws
            // NumberFormatException and is reported as invalid.
            return Double.parseDouble(this.backgroundValueField.getText().trim());
        }
        catch (NumberFormatException ex)
        {
            showStatus("invalid background value");
            throw new InvalidArgumentException("invalid background value");
        }

    } // getBackgroundValue()


    /**
     * Sets the cursors of various widgets to be busy cursors.
     */
    public void busyCursors()
    {
        // The file panels are disabled before the superclass changes the cursors. readyCursors
        // reverses this in the same order.
        inputImagePanel.setEnabled(false);
        maskImagePanel.setEnabled(false);
        roiFilePanel.setEnabled(false);
        super.busyCursors();

    } // end of busyCursors()


    /**
     * Sets the cursors of various widgets to be ready cursors.
     */
    public void readyCursors()
    {
        inputImagePanel.setEnabled(true);
        maskImagePanel.setEnabled(true);
        roiFilePanel.setEnabled(true);
        super.readyCursors();

    } // end of readyCursors()


} // end of class ImageMaskingFrame
