/*
 * Builds a Swing panel with a checkbox and an image-selection panel that is shown only while the
 * checkbox is ticked. The constructor restores the checkbox state from a Preferences node, and
 * getT1MapName writes it back under the same key. getT1MapName returns the chosen image name, or
 * null when the box is unticked. Each toggle repacks the owning panel's parent frame so the layout
 * resizes to fit.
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
 * GUI panel component for selecting a T1 map.
 */
class ASL$Panel$T1MapPanel extends JPanel {

    final JCheckBox useT1MapCheckBox = new JCheckBox("Use T1 map image scaling");
    final InputImageSelectionPanel t1MapSelectionPanel;
    final ASL$Panel panel;

    /**
     * The node is only read here; the checkbox state is saved later, when getT1MapName is called.
     */
    ASL$Panel$T1MapPanel(final ASL$Panel panel, final Preferences node) {
        super();
        this.panel = panel;
        this.useT1MapCheckBox.setToolTipText("<html>Select if you want to use a T<sub>1</sub> map to correct for incomplete<br>" +
                " relaxation. The map values must be in milliseconds.");
        this.t1MapSelectionPanel = new InputImageSelectionPanel(panel.parentFrame);
        this.t1MapSelectionPanel.setBorder(new TitledBorder("<html>T<sub>1</sub> map"));
        this.t1MapSelectionPanel.setToolTipText("Set the T<sub>1</sub> map image");

        this.useT1MapCheckBox.setSelected(node.getBoolean("aslUseT1Map", false));
        // Visibility is set after the checkbox is restored, so a remembered tick shows the
        // selector straight away; the listener below reacts only to later clicks.
        this.t1MapSelectionPanel.setVisible(this.useT1MapCheckBox.isSelected());
        this.useT1MapCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                t1MapSelectionPanel.setVisible(useT1MapCheckBox.isSelected());
                // Repacking resizes the frame to fit the selector being shown or hidden; validate
                // and repaint then refresh the display.
                panel.parentFrame.pack();
                panel.parentFrame.validate();
                panel.parentFrame.repaint();
            }
        });

        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this, this.useT1MapCheckBox,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 5);
        GridBagConstrainer.constrain(this, this.t1MapSelectionPanel,
                0, 1, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
                1.0, 0.0,
                0, 0, 0, 5);
    } // constructor


    String getT1MapName(Preferences node) throws InvalidArgumentException {
        // The preference is written before the lookup, so the checkbox state is stored even when
        // the lookup below throws.
        node.putBoolean("aslUseT1Map", this.useT1MapCheckBox.isSelected());
        if (this.useT1MapCheckBox.isSelected()) {
            try {
                return this.t1MapSelectionPanel.getImageName();
            } catch (UnsetImageException e) {
                // A ticked box with no image set becomes an InvalidArgumentException for the
                // caller; an unticked box gives null, meaning no T1 map.
                throw new InvalidArgumentException("set the T1 map" +
                        "image");
            }
        } else {
            return null;
        }
    } // getT1MapName()

}
