package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

/**
 * An abstract panel for setting analysis parameters.
 */
public abstract class AnalysisPanel extends JPanel
    implements PreferencesSettable {

    /**
     * Used by showError to route messages to the frame.
     */
    final protected CestAnalysisFrame owner;
    final protected Preferences preferences;

    /**
     * Constructs the panel.
     * @param cestAnalysisFrame the CEST analysis frame.
     * @param progName the name of this program - used for saving preferences.
     */
    protected AnalysisPanel(final CestAnalysisFrame cestAnalysisFrame,
                            final String progName) {
        this.owner = cestAnalysisFrame;
        // The preferences node is named by progName under the user root, so panels with the same
        // progName share settings.
        this.preferences = Preferences.userRoot().node(progName);
    } // constructor

    /**
     * Builds the analysis based on the input images.
     * @param images the input image(s) to be analysed.
     * @param totalSlices the number of slices in the image.
     * @param freqOffsets the spectrum point frequencies, in ppm.
     * @param interleaved true if the slices were acquired interleaved, false if they were acquired as a contiguous stack.
     * @param mask the mask, or null.
     * @param outputFile the output file name.
     * @return the built analysis.
     * @throws InvalidImageException if any image is invalid.
     * @throws UnsetImageException if any of the other images are not set.
     * @throws InvalidArgumentException if the offset frequencies are invalid.
     */
    abstract public AsymmetryAnalysis createAnalysis(ReadableImage[] images,
                                                     int totalSlices,
                                                     float[] freqOffsets,
                                                     boolean interleaved,
                                                     Double tool,
                                                     MaskBitSet mask,
                                                     File outputFile)
        throws InvalidImageException,
        UnsetImageException,
        InvalidArgumentException;

    /**
     * List of action listeners.
     */
    final List<ActionListener> listeners = new LinkedList<>();

    /**
     * Add an ActionListener to this panel.
     *
     * @param listener the ActionListener object to add.
     */
    public void addActionListener(final ActionListener listener) {
        // Locks the list that ActionRelay iterates under the same lock. Adding from inside a
        // relayed callback would change the list mid-iteration, because the lock is reentrant.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    } // addActionListener() method

    /**
     * Add an ActionListener to this panel.
     *
     * @param listener the ActionListener object to add.
     */
    public void registerActionListener(final ActionListener listener) {
        // Adds to the same list as addActionListener. A listener registered twice is called twice.
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    } // registerActionListener() method

    /**
     * An object to relay ActionListener messages for us.
     */
    public final ActionRelay relay = new ActionRelay(this);

    /**
     * Reset to the default values.
     */
    @Override
    public void setDefaults() {
    } // setDefaults()

    /**
     * Save user settings across invocations of the plugin.
     *
     * @param preferences the user preferences root package to save to.
     */
    @Override
    public void savePreferences (final Preferences preferences) {
    } // savePreferences()

    @Override
    public void showError (final String infoString) {
        // Errors from any analysis panel are shown by the owning frame.
        this.owner.showError(infoString);
    } // showError()

} // AnalysisPanel class
