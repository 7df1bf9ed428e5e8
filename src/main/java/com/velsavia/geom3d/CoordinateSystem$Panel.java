/*
 * Builds a titled panel with one radio button per CoordinateSystem constant, in enum order, and
 * puts them in one button group. Each button's text is the system's short description followed by
 * its long description. The constructor preselects the system read from user preferences. Buttons
 * and constants are matched by that text prefix, and savePreferredCoordinateSystem writes the
 * current choice back.
 */
package com.velsavia.geom3d;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * The panel with a radio button group.
 */
public class CoordinateSystem$Panel extends JPanel {
    /**
     * Sized to the number of constants and filled in enum order, so buttons[k] belongs to
     * values()[k].
     */
    final JRadioButton[] buttons = new JRadioButton[CoordinateSystem.values().length];

    public CoordinateSystem$Panel() {
        super();
        setBorder(new TitledBorder("ROI position output coordinate system"));
        setLayout(new GridBagLayout());
        CoordinateSystem preferredCoordinateSystem = CoordinateSystem.getPreferredCoordinateSystem();

        ButtonGroup radioGroup = new ButtonGroup();

        // look for the preferred coordinate system in the list.
        int i = 0;
        for (CoordinateSystem coordinateSystem : CoordinateSystem.values()) {
            JRadioButton radioButton =
                    new JRadioButton(coordinateSystem.toString() + " (coordinate value increases in the " +
                            coordinateSystem.longDescription +
                            " directions)");
            GridBagConstrainer.constrain(this,
                    radioButton,
                    0, GridBagConstraints.RELATIVE,
                    1, 1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1, 0,
                    0, 0, 0, 0);
            radioButton.setToolTipText("<html>Set the output coordinate system to<br>" +
                    coordinateSystem.longDescription);
            // getPreferredCoordinateSystem returns a constant in every case, so exactly one button
            // starts selected.
            if (coordinateSystem == preferredCoordinateSystem) {
                radioButton.setSelected(true);
            }

            radioGroup.add(radioButton);
            this.buttons[i++] = radioButton;
        }
    }

    /**
     * Get selected CoordinateSystem.
     *
     * @return  the selected CoordinateSystem.
     */
    public CoordinateSystem getSelectedCoordinateSystem() {
        for (JRadioButton button : this.buttons) {
            if (button.isSelected()) {
                // The text begins with the short description, and CoordinateSystem.get matches by
                // prefix; for example, "R,A,S (coordinate value ...)" gives R_A_S.
                return CoordinateSystem.get(button.getText());
            }
        }

        // Reached only when no button is selected.
        return CoordinateSystem.DEFAULT;
    }

    /**
     * Sets the preferred coordinate system.
     */
    public void setPreferredCoordinateSystem() {
        CoordinateSystem preferredCoordinateSystem = CoordinateSystem.getPreferredCoordinateSystem();

        for (JRadioButton button : this.buttons) {
            // button text starts with the short description and goes on with the long one.
            if (button.getText().startsWith(preferredCoordinateSystem.toString())) {
                // The loop does not break; the button group clears the previously selected button.
                button.setSelected(true);
            }
        }
    }

    /**
     * Save the selected CoordinateSystem.
     */
    public void savePreferredCoordinateSystem() {
        // Stores the selected system's short description under the preference key.
        CoordinateSystem.savePreferredCoordinateSystem(this.getSelectedCoordinateSystem());
    }

    /**
     * Set the default CoordinateSystem.
     */
    public void setDefaults() {
        for (JRadioButton button : this.buttons) {
            if (button.getText().startsWith(CoordinateSystem.DEFAULT.toString())) {
                button.setSelected(true);
            }
        }
    }

}
