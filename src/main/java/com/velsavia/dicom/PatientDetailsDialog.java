package com.velsavia.dicom;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog to allow Patient details to be entered, or verified.
 */
class PatientDetailsDialog extends JOptionPane
{
    private final JTextField familyNameField = new JTextField(10);
    private final JTextField givenNameField = new JTextField(10);
    private final JTextField patientIdField = new JTextField(10);
    private final PatientSexPanel personField = new PatientSexPanel();
    private final DateEntryPanel birthDateField = new DateEntryPanel();

    /**
     * Constructor for the dialog.
     *
     * @param dicomName    the patient name in DICOM format to use as a default, can be null.
     * @param patientId    the patient ID to use as a default, can be null.
     * @param patientSex   the patient sex to use as a default, can be null.
     * @param birthDate    the patient birth date to use as a default, can be null.
     */
    PatientDetailsDialog(String dicomName, String patientId, PatientSex patientSex, Date birthDate)
    {
        super("Some patient details cannot be determined: ", JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

        if (dicomName != null)
        {
            // set the default text in the components
            String thisName = dicomName.trim();
            // The name is split at the first caret only. For example, "Smith^John^A" fills family
            // "Smith" and given "John^A".
            int pos = thisName.indexOf("^");
            if (pos < 0)
            {
                this.familyNameField.setText(thisName);
            }
            else
            {
                this.familyNameField.setText(thisName.substring(0, pos));
                // The given name is everything after the caret; an input ending in "^" leaves it
                // empty.
                this.givenNameField.setText(thisName.substring(pos + 1, thisName.length()));
            }
        }

        if (patientId != null)
            this.patientIdField.setText(patientId.trim());

        if (patientSex != null)
            this.personField.setSex(patientSex);

        if (birthDate != null)
            this.birthDateField.setDate(birthDate);

        JPanel nameHalf = new JPanel();
        nameHalf.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(nameHalf,
                 new JLabel("Family name (required)"),
                 GridBagConstraints.RELATIVE, 0, 1, 1, 0,
                 GridBagConstraints.EAST, 0.0, 0.0, 0, 4, 0, 2);
            GridBagConstrainer.constrain(nameHalf,
                 this.familyNameField,
                 GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL,
                 GridBagConstraints.EAST, 1.0, 0.0, 0, 0, 0, 2);
            GridBagConstrainer.constrain(nameHalf,
                 new JLabel("Given name"),
                 GridBagConstraints.RELATIVE, 0, 1, 1, 0,
                 GridBagConstraints.EAST, 0.0, 0.0, 0, 4, 0, 2);
            GridBagConstrainer.constrain(nameHalf,
                 this.givenNameField,
                 GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL,
                 GridBagConstraints.EAST, 1.0, 0.0, 0, 0, 0, 2);

        JPanel idHalf = new JPanel();
        idHalf.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(idHalf,
                 new JLabel("Patient ID (required)"),
                 GridBagConstraints.RELATIVE, 0, 1, 1, 0,
                 GridBagConstraints.EAST, 0.0, 0.0, 0, 4, 0, 2);
            GridBagConstrainer.constrain(idHalf,
                 this.patientIdField,
                 GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL,
                 GridBagConstraints.EAST, 1.0, 0.0, 0, 0, 0, 2);

        JPanel dobHalf = new JPanel();
        dobHalf.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(dobHalf,
                 new JLabel("Birth date (optional)"),
                 GridBagConstraints.RELATIVE, 0, 1, 1, 0,
                 GridBagConstraints.EAST, 0.0, 0.0, 0, 4, 0, 2);
            GridBagConstrainer.constrain(dobHalf,
                 this.birthDateField,
                 GridBagConstraints.RELATIVE, 0, 1, 1, GridBagConstraints.HORIZONTAL,
                 GridBagConstraints.EAST, 1.0, 0.0, 0, 0, 0, 2);


        // This array replaces the message passed to super. JOptionPane shows each element in turn:
        // the String as a label and the panels as they are.
        Object[] options = { "Enter the patient details: ",
                             nameHalf,
                             idHalf,
                             personField,
                             dobHalf};
        this.setMessage(options);
    } // constructor

    /**
     * Gets the name entered by the user, in DICOM format, as family+^+given.
     *
     * @return the name.
     */
    public String getPatientName()
    {
        // The caret is always present even when a part is empty, giving "Smith^" or "^John".
        // Nothing here checks the fields labelled as required.
        return this.familyNameField.getText().trim() + "^" + this.givenNameField.getText().trim();
    } // getPatientName

    /**
     * Gets the patient ID entered by the user.
     *
     * @return the ID.
     */
    public String getPatientId()
    {
        // Surrounding whitespace is dropped, and an empty field gives an empty string rather than
        // null.
        return this.patientIdField.getText().trim();
    } // getPatientId

    /**
     * Gets the sex selected by the user.
     *
     * @return the sex.
     */
    public PatientSex getPerson()
    {
        return this.personField.getSex();
    } // getPerson

    /**
     * Gets the birth date entered by the user.
     *
     * @return the birth date.
     * @throws DicomException2 if an unexpected date was entered.
     */
    public Date getBirthDate() throws DicomException2
    {
        // Any DicomException2 comes from the date panel when its text does not form a date. The
        // optional label is not enforced here.
        return this.birthDateField.getDate();
    } // getBirthDate

} // PatientDetailsDialog
