/*
 * A Swing panel with a label and three radio buttons in one row, used to pick a Laterality. Each
 * button maps to one Laterality value through getLaterality and setLaterality, and BOTH is both
 * the initial choice and the fallback.
 */
package com.velsavia.dicom;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel for selecting a laterality.
 */
public class LateralityPanel extends JPanel
{
    /**
     * The button texts come from the Laterality labels, so the panel uses the same words the
     * enum's parse method accepts.
     */
    private final JRadioButton leftButton = new JRadioButton(Laterality.LEFT.label), rightButton = new JRadioButton(Laterality.RIGHT.label), bothButton = new JRadioButton(Laterality.BOTH.label);

    /**
     * Default constructor.
     */
    public LateralityPanel()
    {
        super();
        // The ButtonGroup lets only one of the three buttons be selected, so choosing one clears
        // the others; getLaterality relies on this.
        ButtonGroup bg = new ButtonGroup();
        bg.add(this.leftButton);
        bg.add(this.rightButton);
        bg.add(this.bothButton);
        // Starting with BOTH selected means a button is selected from construction onward,
        // matching the enum's default laterality.
        this.bothButton.setSelected(true); // default is both

        this.setLayout(new GridBagLayout());
        this.setToolTipText("Select a laterality");
        this.leftButton.setToolTipText("Select if the image is of the patient's left-sided anatomy");
        this.rightButton.setToolTipText("Select if the image is of the patient's right-sided anatomy");
        this.bothButton.setToolTipText("Select if the image contains both left and right anatomy");
        // Each component gets gridx RELATIVE and gridy 0, so the label and buttons are laid out
        // left to right in a single row in the order of these calls. Reordering the calls reorders
        // the row.
        GridBagConstrainer.constrain(this,
                                     new JLabel("Image laterality: "),
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 4, 0, 2);
        GridBagConstrainer.constrain(this,
                                     this.leftButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 4, 0, 2);
        GridBagConstrainer.constrain(this,
                                     this.rightButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 4, 0, 2);
        GridBagConstrainer.constrain(this,
                                     this.bothButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 1,
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.WEST,
                                     0.0, 0.0,
                                     0, 4, 0, 2);
    } // end of LateralityPanel() constructor

    /**
     * Get the laterality.
     *
     * @return the laterality selected in this panel.
     */
    public Laterality getLaterality()
    {
        // Left is checked before right, and every other state yields BOTH, including the case
        // where no button is selected.
        if (this.leftButton.isSelected())
            return Laterality.LEFT;
        else if (this.rightButton.isSelected())
            return Laterality.RIGHT;
        else
            return Laterality.BOTH;

    } // end of getLaterality() method

    /**
     * Set the laterality.
     *
     * @param laterality the laterality to set.
     */
    public void setLaterality(Laterality laterality)
    {
        // Switching on a null laterality throws NullPointerException. BOTH is handled by the
        // default branch, so any value other than LEFT or RIGHT selects the BOTH button.
        switch (laterality)
        {
            case LEFT:
                this.leftButton.setSelected(true);
                break;
            case RIGHT:
                this.rightButton.setSelected(true);
                break;
            default:
                this.bothButton.setSelected(true);
        }

    } // end of setLaterality() method

} // end of LateralityPanel class
