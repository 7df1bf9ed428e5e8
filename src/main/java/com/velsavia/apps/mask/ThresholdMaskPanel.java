package com.velsavia.apps.mask;

import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A Panel to allow the user to select either an intensity threshold for masking an image,
 * or to set a mask image or ROI file for masking an image.
 */
public class ThresholdMaskPanel extends JPanel implements PreferencesSettable
{

    /**
     * The message shower object, to allow display of error messages.
     */
    private final MessageShower messageShower;

    /**
     * The checkbox for selecting a threshold mask.
     */
    final JCheckBox thresholdCheckBox = new JCheckBox("Apply intensity threshold");

    /**
     * The label for the threshold text field.
     */
    final JLabel thresholdLabel = new JLabel("Threshold:");

    /**
     * The text field for entering the threshold value.
     */
    final JTextField thresholdField = new JTextField(6);

    /**
     * The panel for selection of the mask image or ROI file.
     */
    final DynamicMaskSelectorWorker.Panel maskSelectorPanel;

    /**
     * Whether to enable the "Apply Brain Finder" option for the mask panel.
     */
    private final boolean enableBrainFinder;

    /**
     * Preference key for "create a threshold mask".
     */
    final static String PREF_APPLY_THRESHOLD = "applyThreshold";

    /**
     * Constructor.
     *
     * @param messageShower      the object to show messages.
     * @param preferences        the Preferences node from which to load the last settings.
     * @param enableBrainFinder: whether to enable the "Apply Brain Finder" option for the mask panel.
     */
    public ThresholdMaskPanel(final MessageShower messageShower,
                              final Preferences preferences,
                              final boolean enableBrainFinder)
    {
        // The selector panel reads its own settings from the same preferences node that the
        // threshold setting is read from below.
        this.messageShower = messageShower;
        this.enableBrainFinder = enableBrainFinder;
        this.maskSelectorPanel = new DynamicMaskSelectorWorker.Panel(messageShower, preferences, enableBrainFinder);

        // construct the threshold options mini-panel
        JPanel thresholdPanel = new JPanel();
        thresholdPanel.setLayout(new GridBagLayout());
        thresholdCheckBox.setToolTipText("Select to apply an intensity threshold to create the mask");
        GridBagConstrainer.constrain(thresholdPanel,
                thresholdCheckBox,
                0, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(thresholdPanel,
                thresholdLabel,
                1, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 10, 0, 0);
        GridBagConstrainer.constrain(thresholdPanel,
                thresholdField,
                2, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 5, 0, 0);
        // This empty filler in column 3 has the same horizontal weight as the text field, so the
        // two share any spare width.
        GridBagConstrainer.constrain(thresholdPanel,
                new JPanel(),
                3, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        // The checkbox is still unselected at this point, so the label and field start hidden
        // until the stored preference is applied below.
        this.thresholdLabel.setVisible(this.thresholdCheckBox.isSelected());
        this.thresholdField.setVisible(this.thresholdCheckBox.isSelected());

        // now construct the current panel
        this.setBorder(new TitledBorder("Input image mask"));
        this.setLayout(new GridBagLayout());
        thresholdPanel.setToolTipText("<html>Use to set a threshold mask for the input image, so that" +
                "<br>pixel values below the threshold are not used.");
        this.thresholdField.setToolTipText("<html>Only pixels with intensity at or above this threshold" +
                "<br>will be used to create the mask");
        this.maskSelectorPanel.setMaskImageToolTipText("<html>Select to create the mask using a mask image");
        this.maskSelectorPanel.setMaskROIsToolTipText("<html>Select to create the mask using an ROI file");
        this.maskSelectorPanel.setBrainFinderToolTipText("<html>Select to create the mask using Brain Finder");
        GridBagConstrainer.constrain(this,
                thresholdPanel,
                1, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.maskSelectorPanel,
                1, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // now deal with preferences
        boolean applyThreshold = preferences.getBoolean(PREF_APPLY_THRESHOLD, false);
        // A threshold and a mask selection are mutually exclusive. When the stored preference
        // turns thresholding on, any mask type the selector restored from the same node is
        // cleared.
        this.thresholdCheckBox.setSelected(applyThreshold);
        this.thresholdLabel.setVisible(applyThreshold);
        this.thresholdField.setVisible(applyThreshold);
        if (applyThreshold)
            this.maskSelectorPanel.deselectAll();

        // add the listeners
        final ThresholdActionListener listener = new ThresholdActionListener(this, this);
        this.thresholdCheckBox.addActionListener(listener);
        this.maskSelectorPanel.addMaskTypeSelectionActionListener(listener);

    } // end of constructor


    /**
     * Gets the threshold value.
     *
     * @return the threshold value, or null if the "Apply threshold" checkbox is not checked
     * or no threshold has been entered.
     */
    public Double getThreshold()
            throws InvalidArgumentException
    {
        // This returns null when the box is unchecked or the trimmed text is empty. For example, "
        // 12.5 " gives 12.5.
        if (this.thresholdCheckBox.isSelected())
        {
            String thresholdText = this.thresholdField.getText().trim();
            if (thresholdText.length() > 0)
            {
                try
                {
                    // Double.valueOf also accepts forms such as "NaN", "Infinity" and "1e3".
                    return Double.valueOf(thresholdText);
                }
                catch (NumberFormatException ex)
                {
                    // Only a fixed message is passed on; the rejected text is not included.
                    throw new InvalidArgumentException("invalid threshold value");
                }
            }
        }
        return null;

    } // end of getThreshold()


    /**
     * Gets the mask image as a binary mask.
     *
     * @return the mask image as a binary mask, or <code>null</code> if the mask image is not set.
     * @throws InvalidArgumentException if there is a problem with the mask image.
     */
    public MaskBitSet getBinaryMask()
            throws InvalidArgumentException
    {
        return this.maskSelectorPanel.getBinaryMask();

    } // getBinaryMask()


    /**
     * Gets the mask ROI file.
     *
     * @return the mask ROI file, or <code>null</code> if the mask ROI file is not set.
     * @throws InvalidArgumentException if there is a problem with the mask ROI file.
     */
    public File getMaskROIFile()
            throws InvalidArgumentException
    {
        return this.maskSelectorPanel.getMaskROIFile();

    } // getMaskROIFile()


    /**
     * Gets the mask ROIs.
     *
     * @return the mask ROIs, or <code>null</code> if the mask ROI file is not set.
     * @throws InvalidArgumentException if there is a problem with the mask ROI file.
     */
    public List<ROI> getMaskROIs()
            throws InvalidArgumentException
    {
        return this.maskSelectorPanel.getMaskROIs();

    } // getMaskROIs()


    /**
     * Gets whether Brain Finder is selected.
     *
     * @return whether Brain Finder is selected.
     */
    public boolean usesBrainFinder()
    {
        // Brain Finder counts only if it was enabled when this panel was built, whatever the
        // selector reports.
        return (this.enableBrainFinder && this.maskSelectorPanel.getUseBrainFinder());

    } // usesBrainFinder()


    /**
     * Gets the Brain Finder threshold.
     *
     * @return the Brain Finder threshold, or
     * <code>null</code> if the Brain Finder option is not enabled.
     * @throws InvalidArgumentException if the Brain Finder threshold is not valid.
     */
    public Float getBrainFinderThreshold()
            throws InvalidArgumentException
    {
        // When Brain Finder is not enabled, the selector is not consulted at all.
        if (this.enableBrainFinder)
            return this.maskSelectorPanel.getBT();
        return null;

    } // getBrainFinderThreshold()


    /**
     * Create a binary mask according to the threshold, mask image or ROI file.
     *
     * @param frame                  the frame, if any, that requests the mask.
     * @param statusTracker          a description passed to the mask selector worker.
     * @param inputImage             the input image to be masked.
     * @param threshold              the threshold (used if <code>maskImage</code> and <code>maskROIFile</code> are <code>null</code>).
     * @param maskImage              the mask image, or <code>null</code> if not used.
     * @param maskROIFile            the mask ROI file, or <code>null</code> if not used.
     * @param useBrainFinder         whether to use Brain Finder to create the mask.
     * @param brainFinderThreshold   brain Finder threshold, if used.
     * @param worker                 the worker on whose behalf the mask is created.
     * @return the binary mask, or <code>null</code> if neither of <code>threshold</code>, <code>maskImage</code>,
     * <code>maskROIFile</code> or <code>useBrainFinder</code> are set.
     * @throws CancelledException   if the user cancels the mask creation.
     * @throws InvalidArgumentException if there is a problem with the mask specification.
     */
    public static MaskBitSet createMask(final ImageOrganiserFrame frame,
                                        final String statusTracker,
                                        final ReadableImage inputImage,
                                        final Double threshold,
                                        final MaskBitSet maskImage,
                                        final File maskROIFile,
                                        final boolean useBrainFinder,
                                        final Float brainFinderThreshold,
                                        final MonitorWorker worker,
                                        final boolean verbose)
            throws CancelledException, InvalidArgumentException
    {
        // With none of the four mask sources given, null signals that no mask was specified.
        if (threshold == null && maskImage == null && maskROIFile == null && !useBrainFinder)
            return null;

        // check we have a valid mask specification
        if (maskImage != null)
        {
            if (threshold != null)
                throw new InvalidArgumentException("a mask image and a threshold may not be used together");
            if (maskROIFile != null)
                throw new InvalidArgumentException("a mask image and a mask ROI file may not be used together");
            if (useBrainFinder)
                throw new InvalidArgumentException("a mask image and Brain Finder may not be used together");

            return maskImage;  // nothing more to do
        }
        else if (threshold != null)
        {
            if (maskROIFile != null)
                throw new InvalidArgumentException("a threshold and a mask ROI file may not be used together");
            if (useBrainFinder)
                throw new InvalidArgumentException("a threshold and Brain Finder may not be used together");
        }
        // After these checks, exactly one of threshold, ROI file or Brain Finder is set.
        if (maskROIFile != null && useBrainFinder)
            throw new InvalidArgumentException("mask ROIs and Brain Finder may not be used together");

        // get the mask image
        try
        {
            // The worker is given a single-image array and the slice range 1 to the input's slice
            // count.
            DynamicMaskSelectorWorker maskSelectorWorker =
                    new DynamicMaskSelectorWorker(frame,
                            statusTracker,
                            new ReadableImage[]{inputImage},
                            useBrainFinder,
                            brainFinderThreshold,
                            maskROIFile,
                            threshold,
                            1,
                            inputImage.getNSlices(),
                            false,
                            0,
                            0,
                            worker,
                            verbose);
            // get() blocks until the worker finishes, so this method returns only when the mask is
            // complete or has failed.
            maskSelectorWorker.execute();
            ExitStatus result = maskSelectorWorker.get();
            MaskBitSet binaryMask;
            // NORMAL yields the mask and a user cancel becomes CancelledException. Any other
            // status becomes InvalidArgumentException carrying the worker's error message.
            switch (result)
            {
                case NORMAL:
                    binaryMask = maskSelectorWorker.getBinaryMask();
                    break;
                case CANCELLED_BY_USER:
                    throw new CancelledException();
                default:
                    throw new InvalidArgumentException(maskSelectorWorker.errorMessage);
            }
            return binaryMask;
        } catch (InterruptedException | ExecutionException ex)
        {
            throw new InvalidArgumentException("mask creation failed: " + ex.getMessage());
        }

    } // createMask


    /**
     * Enables or disables this panel.
     */
    @Override
    public void setEnabled(boolean enable)
    {
        // JPanel.setEnabled does not reach child components, so each control is switched
        // explicitly.
        super.setEnabled(enable);
        this.thresholdCheckBox.setEnabled(enable);
        this.thresholdLabel.setEnabled(enable);
        this.thresholdField.setEnabled(enable);
        this.maskSelectorPanel.setEnabled(enable);
        this.thresholdLabel.setEnabled(enable);
        this.thresholdField.setEnabled(enable);
    } // setEnabled()


    /**
     * Sets the panel to the default values.
     */
    @Override
    public void setDefaults()
    {
        this.thresholdCheckBox.setSelected(false);
        this.thresholdLabel.setVisible(false);
        this.thresholdField.setVisible(false);
        this.maskSelectorPanel.setDefaults();

    } // setDefaults()


    /**
     * Saves the preferences for this frame.
     *
     * @param prefs the Preferences node in which to save the settings.
     */
    @Override
    public void savePreferences(Preferences prefs)
            throws InvalidArgumentException
    {
        // Only whether thresholding is on is stored here; the selector writes its own keys to the
        // same node.
        prefs.putBoolean(PREF_APPLY_THRESHOLD, this.thresholdCheckBox.isSelected());
        this.maskSelectorPanel.savePreferences(prefs);

    } // savePreferences()


    /**
     * Shows an error message.
     *
     * @param message the error message.
     */
    @Override
    public void showError(final String message)
    {
        this.messageShower.showError(message);

    } // showError()

} // end of class ThresholdMaskPanel
