/*
 * Builds a two-row Swing panel: a checkbox that turns fully-relaxed image scaling on or off, and
 * below it an image selector that is shown only while the box is ticked. The checkbox starts from
 * a stored preference, and an action listener keeps the selector's visibility in step with later
 * clicks. getFullyRelaxedImageName writes the current checkbox state back under the same
 * preference key. It then returns the chosen image name, or null when scaling is off.
 */
package com.velsavia.dynamic;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The panel holding the UI elements pertaining to the fully-relaxed image.
 */
class FullyRelaxedImagePanel extends JPanel {

    final JCheckBox useFullyRelaxedScalingCheckBox = new JCheckBox("Use fully-relaxed image scaling");

    /**
     * Its visibility always mirrors the checkbox state.
     */
    final InputImageSelectionPanel fullyRelaxedImageSelectionPanel;

    final ASL$Panel panel;

    FullyRelaxedImagePanel(final ASL$Panel panel,
                           final Preferences prefs) {
        super();
        this.panel = panel;
        this.useFullyRelaxedScalingCheckBox.setToolTipText("Select if you want to use a fully-relaxed " +
                "image to obtain quantitative CBF values");
        // The owning panel must already be assigned, because the selector is built with that
        // panel's parentFrame.
        this.fullyRelaxedImageSelectionPanel = new InputImageSelectionPanel(this.panel.parentFrame);
        this.fullyRelaxedImageSelectionPanel.setBorder(new TitledBorder("Fully-relaxed image"));
        this.fullyRelaxedImageSelectionPanel.setToolTipText("Set the fully-relaxed (proton-density) image");
        // With no stored preference the default of false applies, so on first use the selector
        // starts hidden.
        this.useFullyRelaxedScalingCheckBox.setSelected(prefs.getBoolean("aslUseFullyRelaxedAScaling",
                false));
        // The listener is added only after setSelected, so the starting visibility has to be set
        // here by hand.
        this.fullyRelaxedImageSelectionPanel.setVisible(this.useFullyRelaxedScalingCheckBox.isSelected());
        this.useFullyRelaxedScalingCheckBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        fullyRelaxedImageSelectionPanel.setVisible(useFullyRelaxedScalingCheckBox.isSelected());
                    }
                }
        );
        this.setLayout(new GridBagLayout());

        final int paddingSize = 5;
        // This call and the next differ only in the component and the second coordinate (0, then
        // 1), which stacks the selector under the checkbox.
        GridBagConstrainer.constrain(this,
                this.useFullyRelaxedScalingCheckBox,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1, 0,
                0,
                0,
                0,
                paddingSize);

        GridBagConstrainer.constrain(this,
                this.fullyRelaxedImageSelectionPanel,
                0, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1, 0,
                0,
                0,
                0,
                paddingSize);

    }

    String getFullyRelaxedImageName(final Preferences prefs) throws InvalidArgumentException {
        // The preference is stored before any exception can be thrown, so the checkbox state is
        // kept even when no image has been chosen.
        prefs.putBoolean("aslUseFullyRelaxedAScaling", this.useFullyRelaxedScalingCheckBox.isSelected());
        if (this.useFullyRelaxedScalingCheckBox.isSelected()) {
            try {
                return this.fullyRelaxedImageSelectionPanel.getImageName();
            } catch (UnsetImageException ie) {
                // A ticked box with no image set becomes an InvalidArgumentException whose message
                // tells the user what to do.
                throw new InvalidArgumentException("set the fully-relaxed image");
            }
        }
        // Null here means scaling is off, not that an image is missing.
        return null;
    }
}
