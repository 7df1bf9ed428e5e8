package com.velsavia.dicom;

import java.awt.FlowLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel of buttons for choosing the sex of a patient.
 *
 */
public class PatientSexPanel extends JPanel
{
    /**
     * One button for each sex, in the order of {@link PatientSex#values()}.
     */
    private final JRadioButton[] buttons = new JRadioButton[PatientSex.values().length];

    public PatientSexPanel()
    {
        super(new FlowLayout(FlowLayout.LEFT, 5, 0));
        final ButtonGroup group = new ButtonGroup();
        for (PatientSex sex : PatientSex.values())
        {
            final JRadioButton button = new JRadioButton(sex.getLabel());
            this.buttons[sex.ordinal()] = button;
            group.add(button);
            this.add(button);
        }
        this.setSex(PatientSex.OTHER);
    } // constructor

    /**
     * Selects the button of a sex.
     *
     * @param sex the sex to select.
     */
    public void setSex(final PatientSex sex)
    {
        this.buttons[sex.ordinal()].setSelected(true);
    }

    /**
     * Gets the selected sex.
     *
     * @return the selected sex.
     */
    public PatientSex getSex()
    {
        for (PatientSex sex : PatientSex.values())
            if (this.buttons[sex.ordinal()].isSelected())
                return sex;
        return PatientSex.OTHER;
    }
}
