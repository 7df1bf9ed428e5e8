/*
 * Swing panel holding four regularisation penalty weights: bending energy, membrane energy, linear
 * elasticity and divergence. Each is a double spinner ranging from 0 to 10 in steps of 0.01. The
 * constructor reads each weight from Preferences with a fallback of 0.5, clamps it into range and
 * lays out label and spinner pairs in a two-by-two grid. Callers read the weights through the
 * getters, savePreferences stores them, setDefaults puts all four back to 0.5 and errors are
 * forwarded to the MessageShower.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A JPanel class to display and accept the regularisation options.
 *
 */
class RegularisationPanel extends JPanel implements PreferencesSettable {

    /* Private data */

    /* Keys for preferences. */
    private static final String BENDING_ENERGY_KEY =
            "bendingEnergy";
    /**
     * Each key is used both when reading in the constructor and when writing in savePreferences.
     */
    private static final String MEMBRANE_ENERGY_KEY =
            "membraneEnergy";
    private static final String LINEAR_ELASTICITY_KEY =
            "linearElasticity";
    private static final String DIVERGENCE_KEY =
            "divergence";

    // the MessageShower
    private final MessageShower messageShower;

    /**
     * Created in the constructor, because each spinner's starting value comes from a clamped
     * preference.
     */
    private final JSpinner bendingSpinner;
    private final JSpinner membraneSpinner;
    private final JSpinner linearElasticitySpinner;
    private final JSpinner divergenceSpinner;

    /**
     * Each label has the same tool tip as its spinner, so hovering over either one explains the
     * control.
     */
    private final JLabel bendingLabel = new JLabel("Bending energy:");
    private final JLabel membraneLabel = new JLabel("Membrane energy:");
    private final JLabel linearElasticityLabel = new JLabel("Linear elasticity:");
    private final JLabel divergenceLabel = new JLabel("Divergence:");

    /**
     * Constructs a default <code>RegularisationPanel</code>.
     *
     * @param messageShower The MessageShower to be used to display messages.
     * @param prefs         The Preferences object.
     */
    RegularisationPanel(final MessageShower messageShower,
                        final Preferences prefs) {
        // Kept only so that showError can forward messages.
        this.messageShower = messageShower;

        // fix up preferences
        double bendingEnergyPrefs = prefs.getDouble(BENDING_ENERGY_KEY, 0.5);
        // The fallback of 0.5 matches the values that setDefaults restores.
        double membraneEnergyPrefs = prefs.getDouble(MEMBRANE_ENERGY_KEY, 0.5);
        double linearElasticityPrefs = prefs.getDouble(LINEAR_ELASTICITY_KEY, 0.5);
        double divergencePrefs = prefs.getDouble(DIVERGENCE_KEY, 0.5);

        // A stored value outside the model's bounds is clamped rather than rejected. For example,
        // 12.3 becomes 10.0 and -1.0 becomes 0.0.
        if (bendingEnergyPrefs < 0.0)
            bendingEnergyPrefs = 0.0;
        if (bendingEnergyPrefs > 10.0)
            bendingEnergyPrefs = 10.0;
        // Double bounds and step make the model hold Double values, which the getters cast to.
        this.bendingSpinner = new JSpinner(new SpinnerNumberModel(bendingEnergyPrefs, 0.0, 10.0, 0.01));

        if (membraneEnergyPrefs < 0.0)
            membraneEnergyPrefs = 0.0;
        if (membraneEnergyPrefs > 10.0)
            membraneEnergyPrefs = 10.0;
        // Same clamping to the range 0 to 10 as the bending weight.
        this.membraneSpinner = new JSpinner(new SpinnerNumberModel(membraneEnergyPrefs, 0.0, 10.0, 0.01));

        if (linearElasticityPrefs < 0.0)
            linearElasticityPrefs = 0.0;
        if (linearElasticityPrefs > 10.0)
            linearElasticityPrefs = 10.0;
        // Same clamping to the range 0 to 10 as the bending weight.
        this.linearElasticitySpinner = new JSpinner(new SpinnerNumberModel(linearElasticityPrefs, 0.0, 10.0, 0.01));

        if (divergencePrefs < 0.0)
            divergencePrefs = 0.0;
        if (divergencePrefs > 10.0)
            divergencePrefs = 10.0;
        // Same clamping to the range 0 to 10 as the bending weight.
        this.divergenceSpinner = new JSpinner(new SpinnerNumberModel(divergencePrefs, 0.0, 10.0, 0.01));

        // setting up the GUI
        this.setBorder(new TitledBorder("Regularisation"));
        this.setLayout(new GridBagLayout());

        this.bendingSpinner.setToolTipText("Set the bending energy penalty");
        this.membraneSpinner.setToolTipText("Set the membrane energy penalty");
        this.linearElasticitySpinner.setToolTipText("Set the linear elasticity penalty");
        this.divergenceSpinner.setToolTipText("Set the divergence penalty");
        this.bendingLabel.setToolTipText("Set the bending energy penalty");
        this.membraneLabel.setToolTipText("Set the membrane energy penalty");
        this.linearElasticityLabel.setToolTipText("Set the linear elasticity penalty");
        this.divergenceLabel.setToolTipText("Set the divergence penalty");

        // Labels go in columns 0 and 2 and spinners in columns 1 and 3, on rows 0 and 1, giving
        // two pairs per row.
        GridBagConstrainer.constrain(this, this.bendingLabel,
                0, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 5);
        // Each spinner fills horizontally with a weight of 1.0, unlike the labels, which have a
        // weight of 0.0.
        GridBagConstrainer.constrain(this, this.bendingSpinner,
                1, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.membraneLabel,
                2, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 5);
        GridBagConstrainer.constrain(this, this.membraneSpinner,
                3, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.linearElasticityLabel,
                0, 1,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 5);
        GridBagConstrainer.constrain(this, this.linearElasticitySpinner,
                1, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.divergenceLabel,
                2, 1,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 5);
        GridBagConstrainer.constrain(this, this.divergenceSpinner,
                3, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
    }


    /**
     * Gets the bending energy penalty.
     *
     * @return the bending energy penalty.
     */
    double getBendingEnergy() {
        // The cast holds because both the constructor and setDefaults keep Double values in the
        // model.
        return (Double) this.bendingSpinner.getValue();
    }

    /**
     * Gets the membrane energy penalty.
     *
     * @return the membrane energy penalty.
     */
    double getMembraneEnergy() {
        return (Double) this.membraneSpinner.getValue();
    }

    /**
     * Gets the linear elasticity penalty.
     *
     * @return the linear elasticity penalty.
     */
    double getLinearElasticity() {
        return (Double) this.linearElasticitySpinner.getValue();
    }

    /**
     * Gets the divergence penalty.
     *
     * @return the divergence penalty.
     */
    double getDivergence() {
        return (Double) this.divergenceSpinner.getValue();
    }

    /**
     * Sets the enable state of this panel.
     *
     * @param enabled Set to true to enable the user inputs on this panel.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Labels are disabled too, so the whole panel greys out together.
        super.setEnabled(enabled);
        this.bendingSpinner.setEnabled(enabled);
        this.membraneSpinner.setEnabled(enabled);
        this.linearElasticitySpinner.setEnabled(enabled);
        this.divergenceSpinner.setEnabled(enabled);
        this.bendingLabel.setEnabled(enabled);
        this.membraneLabel.setEnabled(enabled);
        this.linearElasticityLabel.setEnabled(enabled);
        this.divergenceLabel.setEnabled(enabled);
    }

    @Override
    public void savePreferences(Preferences prefs) {
        // Values saved here always lie within 0 to 10, so the constructor's clamping leaves them
        // unchanged on the next load.
        prefs.putDouble(BENDING_ENERGY_KEY, this.getBendingEnergy());
        prefs.putDouble(MEMBRANE_ENERGY_KEY, this.getMembraneEnergy());
        prefs.putDouble(LINEAR_ELASTICITY_KEY, this.getLinearElasticity());
        prefs.putDouble(DIVERGENCE_KEY, this.getDivergence());
    }

    @Override
    public void setDefaults() {
        // The boxed Double from the literal 0.5 keeps the model's value type consistent with the
        // getters' casts.
        this.bendingSpinner.setValue(0.5);
        this.membraneSpinner.setValue(0.5);
        this.linearElasticitySpinner.setValue(0.5);
        this.divergenceSpinner.setValue(0.5);
    }

    @Override
    public void showError(final String message) {
        // Delegates to the MessageShower supplied at construction.
        this.messageShower.showError(message);
    }

} // class RegularisationPanel
