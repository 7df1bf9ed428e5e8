package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel for inputting parameters for asymmetry analysis.
 */
class AsymmetryPanel extends AnalysisPanel
implements PreferencesSettable {

    /**
     * The panel for entering the range of frequency offsets to evaluate the asymmetry at.
     */
    private final AsymmetryFreqPanel offsetPanel;

    /**
     * The panel for selecting the S0 image for the analysis.
     */
    private final InputImageSelectionPanel s0Panel;

    /**
     * The panel for selecting the B0 map for the analysis.
     */
    private final InputImageSelectionPanel b0Panel;


    /**
     * Constructs the panel.
     * @param owner the CEST analysis frame.
     * @param progName the name of this program - used for saving preferences.
     */
    AsymmetryPanel(final CestAnalysisFrame owner,
                   final String progName) {
    	// The superclass creates this.preferences, which the offset panel below reads, so it must
    	// run first.
    	super(owner, progName);
        this.setBorder(new TitledBorder("CEST asymmetry analysis"));

        this.offsetPanel = new AsymmetryFreqPanel(this, this.preferences);

        this.s0Panel = new InputImageSelectionPanel(owner, true);
        this.s0Panel.setBorder(new TitledBorder("S0 image"));

        this.b0Panel = new InputImageSelectionPanel(owner, true);
        this.b0Panel.setBorder(new TitledBorder("B0 map"));

        // layout panels
        this.setLayout(new GridBagLayout());
        // Panels are stacked in one column using RELATIVE rows, in the order they are constrained
        // here.
        GridBagConstrainer.constrain(this, this.offsetPanel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.s0Panel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0D, 0D, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.b0Panel, 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0D, 0D, 0, 0, 0, 0); // last
        // This filler has weighty 1.0 and takes all spare vertical space, keeping the panels above
        // it at the top.
        GridBagConstrainer.constrain(this, new JPanel(), 0, GridBagConstraints.RELATIVE, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0D, 1.0D, 0, 0, 0, 0); // filler
    }


    /**
     * Builds the analysis based on the input images.
     * @param images the input image(s) to be analysed.
     * @param totalSlices the number of slices in the image.
     * @param freqOffsets the spectrum point frequencies, in ppm.
     * @param interleaved true if the slices were acquired interleaved, false if they were acquired as a contiguous stack.
     * @param mask the mask, or null.
     * @param outputFile the output file.
     * @return the built analysis.
     */
    public Asymmetry buildAnalysis(final ReadableImage[] images,
                                   final int totalSlices,
                                   final float[] freqOffsets,
                                   final boolean interleaved,
                                   final Double tool,
                                   final MaskBitSet mask,
                                   final File outputFile)
            throws InvalidImageException,
                   UnsetImageException,
                   InvalidArgumentException {
        // extract fitting parameters from the offset panel
        float[] offsets = this.offsetPanel.getOffsets(); // this also validates

        // read the S0 image
        ReadableImage s0Image = this.getS0Image();

        // read the B0 map image
        ReadableImage b0Image = this.getB0Image();

        // The offsets are validated before either image is opened, so a bad range fails without
        // touching the S0 or B0 images.
        return new Asymmetry(images,
                                   totalSlices,
                                   freqOffsets,
                                   interleaved,
                                   tool,
                                   mask,
                                   outputFile,
                                   offsets,
                                   s0Image,
                                   b0Image,
                                   false);
    } // method buildAnalysis()

    /**
     * Gets the S0 image.
     * @return the S0 image.
     * @throws InvalidImageException if a valid S0 image has not been set.
     * @throws UnsetImageException if an S0 image has not been set.
     */
    ReadableImage getS0Image()
        throws InvalidImageException, UnsetImageException {
        // Exceptions are rethrown with messages that say which image is at fault, since the B0
        // panel throws the same exception types.
        try {
            return this.s0Panel.getReadableImage();
        } catch (UnsetImageException ex) {
            throw new UnsetImageException("set the S0 image");
        } catch (InvalidImageException ex) {
            throw new InvalidImageException("the S0 image is invalid: " + ex.getMessage(), ex);
        }
    } // getS0Image() method

    /**
     * Gets the B0 map image.
     * @return the B0 map image.
     * @throws InvalidImageException if a valid B0 map has not been set.
     * @throws UnsetImageException if a B0 map image has not been set.
     */
    ReadableImage getB0Image()
            throws InvalidImageException, UnsetImageException {
        // Same wrapping as getS0Image, but naming the B0 map.
        try {
            return this.b0Panel.getReadableImage();
        } catch (UnsetImageException ex) {
            throw new UnsetImageException("set the B0-map image");
        } catch (InvalidImageException ex) {
            throw new InvalidImageException("the B0-map image is invalid: " + ex.getMessage(), ex);
        }
    } // getB0Image() method

    /**
     * Gets the frequency offsets.
     * @return the frequency offsets.
     * @throws InvalidArgumentException if the frequency offsets are invalid.
     */
    float[] getOffsets()
    throws InvalidArgumentException {
        // Rereads the panel each time, so any edits since the last call are validated again.
        return this.offsetPanel.getOffsets(); // this also validates
    } // getOffsets()

    /************************* Implementation of PreferencesSettable *************************/

    /**
     * Reset to the default values.
     */
    @Override
    public void setDefaults() {
        // Only the offset settings have defaults. The chosen S0 and B0 images are left as they
        // are.
        this.offsetPanel.setDefaults();
    } // setDefaults()

    /**
     * Save user settings across invocations of the plugin.
     *
     * @param preferences the preferences to save to - will be a user node.
     */
    @Override
    public void savePreferences(final Preferences preferences) {
        // Only the offset settings persist between sessions. Image selections are not saved.
        this.offsetPanel.savePreferences(preferences);
    } // savePreferences()

    /************************** Implementation of AnalysisPanel ***************************/

    /**
     * Create the analysis.
     * @param images      the input image(s) to be analysed.
     * @param totalSlices the number of slices in the image.
     * @param freqOffsets the spectrum point frequencies, in ppm.
     * @param interleaved true if the slices were acquired interleaved, false if they were acquired as a contiguous stack.
     * @param mask        the mask, or null.
     * @param outputFile  the output file.
     * @return the Asymmetry analysis.
     * @throws InvalidArgumentException if the offset frequencies are invalid.
     * @throws InvalidImageException    if any image is invalid.
     * @throws UnsetImageException      if any of the other images are not set.
     */
    @Override
    public AsymmetryAnalysis createAnalysis(ReadableImage[] images, int totalSlices, float[] freqOffsets, boolean interleaved, Double tool, MaskBitSet mask, File outputFile) throws InvalidImageException, UnsetImageException, InvalidArgumentException {
        // Delegates to buildAnalysis, so both paths apply the same validation.
        return this.buildAnalysis(images, totalSlices, freqOffsets, interleaved, tool, mask, outputFile);
    } // createAnalysis()

} // class AsymmetryPanel
