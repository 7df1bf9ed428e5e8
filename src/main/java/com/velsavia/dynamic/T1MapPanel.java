/*
 * Builds a two-row Swing panel for an optional T1 map: a checkbox on top, and an image selector
 * below it that is visible only while the box is ticked. The checkbox starts from the
 * "aslUseT1Map" preference, and an action listener shows or hides the selector on each click.
 * getT1MapName stores the current checkbox state back under that key. It then returns the selected
 * map's name, or null if the map is not used.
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
 * The panel holding the UI elements pertaining to the T1 map input.
 */
class T1MapPanel extends JPanel {

    final JCheckBox useT1MapCheckBox = new JCheckBox("Use T1 map image scaling");

    /**
     * Shown or hidden together with useT1MapCheckBox.
     */
    final InputImageSelectionPanel t1MapSelectionPanel;

    final ASL$Panel panel;

    T1MapPanel(final ASL$Panel panel,
                           final Preferences prefs) {
        super();
        this.panel = panel;
        this.useT1MapCheckBox.setToolTipText("<html>Select if you want to use a T<sub>1</sub> map to correct for incomplete" +
                "<br> relaxation. The map values must be in milliseconds.");
        // Needs the owning panel's parentFrame, so this.panel must be set first.
        this.t1MapSelectionPanel = new InputImageSelectionPanel(this.panel.parentFrame);
        this.t1MapSelectionPanel.setBorder(new TitledBorder("<html>T<sub>1</sub> map"));
        this.t1MapSelectionPanel.setToolTipText("<html>Set the T<sub>1</sub> map image");
        this.useT1MapCheckBox.setSelected(prefs.getBoolean("aslUseT1Map",
                false));
        // The starting visibility is set here because the listener is attached after setSelected
        // and only reacts to later clicks.
        this.t1MapSelectionPanel.setVisible(this.useT1MapCheckBox.isSelected());
        this.useT1MapCheckBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        t1MapSelectionPanel.setVisible(useT1MapCheckBox.isSelected());
                    }
                }
        );
        this.setLayout(new GridBagLayout());

        final int paddingSize = 5;
        // Both constrain calls use the same fill, anchor, weights and padding. They differ only in
        // the second coordinate, 0 and then 1, which places the selector under the checkbox.
        GridBagConstrainer.constrain(this,
                this.useT1MapCheckBox,
                0, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1, 0,
                0,
                0,
                0,
                paddingSize);

        GridBagConstrainer.constrain(this,
                this.t1MapSelectionPanel,
                0, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1, 0,
                0,
                0,
                0,
                paddingSize);

    }

    String getT1MapName(final Preferences prefs) throws InvalidArgumentException {
        // The checkbox state is saved first, so it persists even if the call below throws.
        prefs.putBoolean("aslUseT1Map", this.useT1MapCheckBox.isSelected());
        if (this.useT1MapCheckBox.isSelected()) {
            try {
                return this.t1MapSelectionPanel.getImageName();
            } catch (UnsetImageException ie) {
                // A ticked box without a chosen map is reported as an InvalidArgumentException
                // rather than passing the UnsetImageException on.
                throw new InvalidArgumentException("set the T1 map" +
                        "image");
            }
        }
        // An unticked box yields null, meaning no T1 map is to be used.
        return null;
    }
}
