package com.velsavia.dynamic;

import com.velsavia.math.NotFittedException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.PreferencesSettable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to hold information about the confounds used during GLM analysis.
 */
class GLMConfounds {
    /**
     * When true, the design matrix gains a column that rises linearly with time.
     */
    final boolean linearDrift;
    /**
     * Number of sine/cosine pairs. Each pair adds two design-matrix columns.
     */
    final int nCycles;

    /**
     * Constructor.
     *
     * @param linearDrift true to correct for a linear drift in signal amplitudes with time.
     * @param nCycles     the maximum number of cycles of a sine wave to fit to the data.
     */
    GLMConfounds(final boolean linearDrift,
                 final int nCycles) {
        this.linearDrift = linearDrift;
        this.nCycles = nCycles;
    }

    /**
     * Gets the design matrix for the confounds set in this object.
     *
     * @param nTimes       the number of times in the time series for which contrast amplitudes are to be fitted.
     * @param truncateFrom the first time point number (zero-based) to be used in the design matrix.
     *                     Time points before this number will not be used.
     * @return the design matrix as an array of float arrays.
     * @throws NotFittedException if there are not enough time points for the number of confounds specified.
     */
    float[][] getDesignMatrix(final int nTimes,
                              final int truncateFrom) throws NotFittedException {
        // Column count. For example, linear drift with 3 cycles gives 1 + 1 + 6 = 8 columns.
        final int nConfounds = 1 + // constant term
                (this.linearDrift ? 1 : 0) +
                this.nCycles * 2; // sine and cosine term

        // check we have enough time points to fit the data without singularities
        if (nConfounds > nTimes - truncateFrom)
            throw new NotFittedException("ill-conditioned: not enough time points for these confounds");

        // set up array
        float[][] designMatrix = new float[nTimes - truncateFrom][nConfounds];

        // put in the design parameters
        for (int iTime = truncateFrom; iTime < nTimes; iTime++) {
            // Scaled by the full nTimes rather than the retained count, so retained rows keep
            // their position on the whole series. For example, nTimes 10 and iTime 5 give 0.5. The
            // last point is (nTimes - 1)/nTimes, which stays below 1.
            float scaledTime = (float) iTime / (float) nTimes; // constrain timescale to 0 to 1
            // Column index within the current time point's row. Columns are ordered: constant,
            // optional drift, then a sine/cosine pair for each cycle 1..nCycles.
            int row = 0;

            // mean term
            designMatrix[iTime - truncateFrom][row++] = 1f;

            // linear drift
            if (this.linearDrift)
                designMatrix[iTime - truncateFrom][row++] = scaledTime;

            // sine/cosine terms
            for (int iCycle = 1; iCycle <= this.nCycles; iCycle++) {
                // Cycle iCycle completes iCycle full periods over the nTimes points of the series.
                designMatrix[iTime - truncateFrom][row++] = (float) StrictMath.sin(scaledTime * 2f * StrictMath.PI * iCycle);
                designMatrix[iTime - truncateFrom][row++] = (float) StrictMath.cos(scaledTime * 2f * StrictMath.PI * iCycle);
            } // looping over cycles
        } // looping over time

        return designMatrix;
    }

    /**
     * Constructor from XML element.
     *
     * @param confoundsElement the XML element.
     * @throws IOException if the specifiers could not be found or could not be parsed.
     */
    GLMConfounds(final Element confoundsElement) throws IOException {
        // Linear drift is signalled by the presence of a LinearDrift child element, not by its
        // content. This mirrors getConfoundsElement.
        this.linearDrift = confoundsElement.getElementsByTagName("LinearDrift").getLength() > 0;
        String specifierString = confoundsElement.getAttribute("NCycles");
        if (specifierString == null || specifierString.length() == 0)
            throw new IOException("number of cycles specifier not present in confounds");
        try {
            int value = Integer.parseInt(specifierString);
            // Out-of-range cycle counts are clamped to 0..MAX_N_CYCLES rather than rejected.
            // Unparsable text becomes an IOException.
            if (value > Panel.MAX_N_CYCLES)
                value = Panel.MAX_N_CYCLES;
            if (value < 0)
                value = 0;
            this.nCycles = value;
        } catch (NumberFormatException e) {
            throw new IOException("could not parse number of cycles in confounds:: " + e.getMessage());
        }
    }

    /**
     * Gets an XML element for these confounds.
     *
     * @param document the document in which this element is contained.
     * @return the element.
     */
    Element getConfoundsElement(final Document document) {
        // Written in the form that the Element constructor reads back.
        Element confoundsElement = document.createElement("Confounds");
        if (this.linearDrift)
            confoundsElement.appendChild(document.createElement("LinearDrift"));
        confoundsElement.setAttribute("NCycles", Integer.toString(this.nCycles));
        return confoundsElement;
    }

    /**
     * A Panel to allow a user to specify confounds.
     */
    static class Panel extends JPanel implements PreferencesSettable {
        private static final String LINEAR_DRIFT_PREFERENCE_NAME = "linearDrift";
        private static final String N_CYCLES_PREFERENCE_NAME = "nCycles";
        private static final boolean DEFAULT_LINEAR_DRIFT = true;
        private static final int DEFAULT_N_CYCLES = 0;
        /**
         * Upper bound shared by the spinner model and the XML constructor's clamp.
         */
        static final int MAX_N_CYCLES = 16;

        private final AbstractDynamicFrame dynamicFrame;
        private final JCheckBox linearDriftCheckBox = new JCheckBox("Linear drift correction");
        final JSpinner nCyclesSpinner;
        private final JLabel cutOffLabel = new JLabel();
        private final String preferencesNodeName;

        /**
         * Notified when either the checkbox or the spinner changes.
         */
        final List<ActionListener> actionListeners = new java.util.LinkedList<ActionListener>();

        /**
         * Constructor.
         *
         * @param dynamicFrame        the dynamic frame to appear in.
         * @param preferencesNodeName the name of the preferences node for the settings.
         */
        Panel(final AbstractDynamicFrame dynamicFrame, final String preferencesNodeName) {
            super();
            this.dynamicFrame = dynamicFrame;
            this.setLayout(new java.awt.GridBagLayout());

            // put in preferences stuff
            this.preferencesNodeName = preferencesNodeName;
            // Settings are read from this node here and saved back to it only in getConfounds.
            Preferences preferences = Preferences.userRoot().node(preferencesNodeName);
            final boolean prefersLinearDrift = preferences.getBoolean(LINEAR_DRIFT_PREFERENCE_NAME,
                    DEFAULT_LINEAR_DRIFT);
            final int prefersNCycles = preferences.getInt(N_CYCLES_PREFERENCE_NAME,
                    DEFAULT_N_CYCLES);

            // set up controls for confound parameters
            this.linearDriftCheckBox.setSelected(prefersLinearDrift);
            this.linearDriftCheckBox.setToolTipText("Select to correct for a linear drift with time");
            this.linearDriftCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for (ActionListener listener : actionListeners)
                        listener.actionPerformed(e);
                }
            });

            // SpinnerNumberModel rejects an initial value outside 0..MAX_N_CYCLES, so a stored
            // preference must lie in that range.
            this.nCyclesSpinner = new JSpinner(new SpinnerNumberModel(prefersNCycles,
                    0,
                    MAX_N_CYCLES,
                    1));
            this.nCyclesSpinner.setToolTipText("Set the maximum number of cycles over the whole data collection time");

            setCutOffLabel();
            // The cut-off period depends on the frame's timing, so the label is refreshed whenever
            // the frame changes.
            dynamicFrame.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    setCutOffLabel();
                }
            });
            this.nCyclesSpinner.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // Listeners receive the spinner as the event source, with command
                    // "ConfoundsChanged".
                    for (ActionListener listener : Panel.this.actionListeners)
                        listener.actionPerformed(new ActionEvent(Panel.this.nCyclesSpinner,
                                128,
                                "ConfoundsChanged"));
                    setCutOffLabel();
                }
            });

            JPanel nCyclesPanel = new JPanel();
            nCyclesPanel.setLayout(new java.awt.GridBagLayout());
            GridBagConstrainer.constrain(nCyclesPanel,
                    new JLabel("<html>Maximum number of cycles for<br>Fourier basis functions:"),
                    0, 0,
                    1, 1,
                    0,
                    java.awt.GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0,
                    0, 2);
            GridBagConstrainer.constrain(nCyclesPanel,
                    this.nCyclesSpinner,
                    1, 0,
                    1, 1,
                    0,
                    java.awt.GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0,
                    0, 0);
            GridBagConstrainer.constrain(nCyclesPanel,
                    this.cutOffLabel,
                    2, 0,
                    1, 1,
                    0,
                    java.awt.GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 2,
                    0, 0);

            GridBagConstrainer.constrain(this,
                    this.linearDriftCheckBox,
                    0, 0,
                    1, 1,
                    0,
                    java.awt.GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0,
                    0, 0);

            GridBagConstrainer.constrain(this,
                    nCyclesPanel,
                    0, 1,
                    1, 1,
                    0,
                    java.awt.GridBagConstraints.WEST,
                    0.0, 0.0,
                    0, 0,
                    0, 0);
            // Filler panel that takes up all extra space, keeping the controls in the top-left
            // corner.
            GridBagConstrainer.constrain(this,
                    new JPanel(),
                    1, 0,
                    1, 2,
                    1,
                    java.awt.GridBagConstraints.WEST,
                    1.0, 1.0,
                    0, 0,
                    0, 0);
        }

        /**
         * Adds an ActionListener that responds to changes in the confounds specification.
         *
         * @param actionListener the action listener to add.
         */
        public void addActionListener(final ActionListener actionListener) {
            this.actionListeners.add(actionListener);
        }

        /**
         * Removes an ActionListener that responds to changes in the confounds specification.
         *
         * @param actionListener the action listener to remove.
         */
        public void removeActionListener(final ActionListener actionListener) {
            this.actionListeners.remove(actionListener);
        }

        void setCutOffLabel() {
            // The value is an Integer because the model was built from int values.
            final int nCycles = (Integer) nCyclesSpinner.getValue();
            if (nCycles == 0) {
                cutOffLabel.setText("<html>[No high-pass filtering]");
            } else {
                try {
                    // Period is the total collection time divided by the cycle count. For example,
                    // 2 s between images with 100 contrasts gives 200 s, and 4 cycles give a 50 s
                    // period.
                    final float dataCollectionTime = this.dynamicFrame.getTimeBetweenImages() * this.dynamicFrame.getNContrasts();
                    this.cutOffLabel.setText("<html>[High-pass period " +
                            LocaleIndependentFormats.TWO_DP_FORMAT.format(dataCollectionTime / nCycles) +
                            " s]");
                } catch (InvalidArgumentException e) {
                    // Shown when the frame cannot supply its timing.
                    this.cutOffLabel.setText("<html>[High-pass period &hellip; unknown]");
                }
            }
        }

        /**
         * Gets the confounds set in this panel.
         *
         * @return the confounds object created from the settings in the frame.
         */
        GLMConfounds getConfounds() {
            final boolean doLinearDrift = this.linearDriftCheckBox.isSelected();
            final int nCycles = (Integer) this.nCyclesSpinner.getValue();

            // save preferences
            savePreferences(Preferences.userRoot().node(this.preferencesNodeName));

            return new GLMConfounds(doLinearDrift, nCycles);
        }

        /**
         * Sets the confounds set in this panel.
         *
         * @param confounds the object containing the confounds to set.
         */
        void setConfounds(final GLMConfounds confounds) {
            // A null argument leaves the controls unchanged.
            if (confounds != null) {
                this.linearDriftCheckBox.setSelected(confounds.linearDrift);
                // Setting the spinner fires its change listener, which notifies the action
                // listeners and refreshes the label.
                this.nCyclesSpinner.setValue(confounds.nCycles);
            }
        }

        /**
         * Sets preferences back to the factory defaults.
         */
        @Override
        public void setDefaults() {
            // Only the controls are reset. Preferences change on the next getConfounds or
            // savePreferences.
            this.linearDriftCheckBox.setSelected(DEFAULT_LINEAR_DRIFT);
            this.nCyclesSpinner.setValue(DEFAULT_N_CYCLES);
        }

        /**
         * Saves the preferences in this panel.
         *
         * @param preferences the preferences to write to.
         */
        @Override
        public void savePreferences(final Preferences preferences) {
            preferences.putBoolean(LINEAR_DRIFT_PREFERENCE_NAME, this.linearDriftCheckBox.isSelected());
            preferences.putInt(N_CYCLES_PREFERENCE_NAME, (Integer) this.nCyclesSpinner.getValue());
        }

        @Override
        public void showError(String message) {
            this.dynamicFrame.showError(message);
        }

    } // end of inner Panel class
}
