/*
 * Builds a Swing window that collects DICOM anonymisation options and hands them to an
 * AnonymiseWorker. The constructor reads replacement texts and two flags from a Preferences node.
 * It wires each "Anonymise" check box to a FieldToggleListener, then stacks the file list, details
 * grid and output-folder section in one GridBagLayout column. doIt checks each selected field in
 * turn, then collects the selected files and the optional output folder, and builds and executes a
 * worker; unselected details reach the worker as null. setDefaults and savePreferences reset and
 * persist the same values the constructor loads.
 */
package com.velsavia.apps.anonymise;

import com.velsavia.dicom.DateEntryPanel;
import com.velsavia.dicom.DicomException2;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FolderSelectionPanel;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultipleFileSelectionPanel;
import com.velsavia.util.PreferencesSettable;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * An application for creating anonymised DICOM files.
 */
@SuppressWarnings("serial")
public class AnonymiserFrame extends ImageOrganiserFrame implements PreferencesSettable
{
	/**
	 * Boolean constants used as the filesPanel flag, as preference fallbacks and as reset values
	 * in setDefaults.
	 */
	private static final boolean TRUE_FLAG = true;
	private static final boolean FALSE_FLAG = false;

	/**
	 * The strings from here down to the telephone-number one go only to the FieldToggleListener
	 * constructors, one per anonymise check box; the shown code does not read or write preferences
	 * with them itself.
	 */
	private static final String patNameKey = "anonymisePatName";
	private static final String patIdKey = "anonymisePatID";
	private static final String birthDateKey = "anonymisePatBirthDate";
	private static final String sexKey = "anonymisePatSex";
	private static final String patAddressKey = "anonymisePatAddr";
	private static final String insurancePlanIdKey = "anonymisePatInsurancePlanID";
	private static final String accessionNumberKey = "anonymiseAccessionNumberID";
	private static final String otherDetailsKey = "anonymisePatOtherDetails";
	private static final String physicianNameKey = "anonymisePhysicianName";
	private static final String physicianAddressKey = "anonymisePhysicianAddr";
	private static final String institutionKey = "anonymiseInstitution";
	private static final String institutionAddressKey = "anonymiseInstitutionAddr";
	private static final String deptNameKey = "anonymiseDeptName";
	private static final String stationNameKey = "anonymiseStationName";
	private static final String telephoneNumbersKey = "anonymiseTelephoneNumbers";
	/**
	 * Preference key for the remove-private check box, read in the constructor with a true
	 * fallback and written by savePreferences.
	 */
	private static final String removePrivateDicomKey = "removePrivateDicom";
	/**
	 * Despite their names, these strings are the Preferences keys under which each replacement
	 * text is stored. The actual fallback texts are literals in the constructor and again in
	 * setDefaults.
	 */
	private static final String patNameDefault = "patName";
	private static final String patIdDefault = "patID";
	private static final String patAddressDefault = "patAddr";
	private static final String patInsurancePlanIdDefault = "patInsurancePlanID";
	private static final String accessionNumberDefault = "accessionNumber";
	private static final String physicianNameDefault = "physicianName";
	private static final String physicianAddressDefault = "physicianAddr";
	private static final String institutionDefault = "institution";
	private static final String institutionAddressDefault = "institutionAddr";
	private static final String deptNameDefault = "deptName";
	private static final String stationNameDefault = "stationName";
	private static final String telephoneNumbersDefault = "telephoneNumbers";


	/**
	 * Source of the files to process; doIt reads it once per run and stops if it returns null or
	 * an empty array.
	 */
	private final MultipleFileSelectionPanel filesPanel;

	/**
	 * Each box decides whether its detail is replaced, and its FieldToggleListener is given the
	 * matching entry component. These boxes are neither loaded from nor saved to preferences here,
	 * and setDefaults turns every one on.
	 */
	private JCheckBox patNameCheckBox = new JCheckBox("Anonymise");
	private JCheckBox patIdCheckBox = new JCheckBox("Anonymise");
	private JCheckBox birthDateCheckBox = new JCheckBox("Anonymise");
	/**
	 * Has no entry component: for sex the worker only receives whether the box is selected.
	 */
	private JCheckBox sexCheckBox = new JCheckBox("Anonymise");
	private JCheckBox patAddressCheckBox = new JCheckBox("Anonymise");
	private JCheckBox insurancePlanIdCheckBox = new JCheckBox("Anonymise");
	private JCheckBox accessionNumberCheckBox = new JCheckBox("Anonymise");
	/**
	 * Like sex, other details is passed to the worker as a plain flag with no replacement text.
	 */
	private JCheckBox otherDetailsCheckBox = new JCheckBox("Anonymise");
	private JCheckBox physicianNameCheckBox = new JCheckBox("Anonymise");
	private JCheckBox physicianAddressCheckBox = new JCheckBox("Anonymise");
	private JCheckBox institutionCheckBox = new JCheckBox("Anonymise");
	private JCheckBox institutionAddressCheckBox = new JCheckBox("Anonymise");
	private JCheckBox deptNameCheckBox = new JCheckBox("Anonymise");
	private JCheckBox stationNameCheckBox = new JCheckBox("Anonymise");
	private JCheckBox telephoneNumbersCheckBox = new JCheckBox("Anonymise");
	/**
	 * Unlike the boxes above, this one has no listener; doIt reads its state directly, and it is
	 * stored under removePrivateDicomKey.
	 */
	private JCheckBox removePrivateCheckBox = new JCheckBox("Remove private (non-standard) DICOM elements");

	/**
	 * Replacement values; final, so each field is created once in the constructor, seeded from
	 * saved preferences.
	 */
	private final JTextField patNameField;
	private final JTextField patIdField;
	/**
	 * Created at declaration, before the constructor asks it to load its saved date from the node.
	 */
	private final DateEntryPanel birthDateField = new DateEntryPanel();
	private final JTextField patAddressField;
	private final JTextField insurancePlanIdField;
	private final JTextField accessionNumberField;
	private final JTextField physicianNameField;
	private final JTextField physicianAddressField;
	private final JTextField institutionNameField;
	private final JTextField institutionAddressField;
	private final JTextField deptNameField;
	private final JTextField stationNameField;
	private final JTextField telephoneNumbersField;
	/**
	 * When selected, getAnonymisedFolderPath reads folderPanel; when clear, doIt passes null as
	 * the output folder.
	 */
	final JCheckBox specifyFolderCheckBox = new JCheckBox("Specify the folder for the anonymised images");
	/**
	 * Preference key for the folder check box; it falls back to false, so a first run does not ask
	 * for a folder.
	 */
	private static final String specifyFolderKey = "specifyAnonymisedFolder";
	/**
	 * Its enabled state follows specifyFolderCheckBox, both at construction and in setDefaults.
	 */
	final FolderSelectionPanel folderPanel;

	/**
	 * Create an AnonymiserFrame.
	 */
	public AnonymiserFrame()
	{
		// Delegates with a null viewer, which makes the constructor centre the frame instead of
		// placing it at the origin.
		this(null);
	}


	/**
	 * Create an AnonymiserFrame.
	 *
	 * @param viewer the <code>ImageViewer</code> from which this was launched, or <code>null</code>.
	 */
	public AnonymiserFrame(ImageViewer viewer)
	{
		// The same path string is used below to open the Preferences node that the constructor
		// reads its saved values from.
		super(viewer, "Anonymise", false, "/com/velsavia/apps/anonymise");

		this.setIconImages(AppIcons.getIcons());
		this.setActionDescription("Anonymisation");
		this.doItButton.setText("Anonymise");
		this.doItButton.setToolTipText("Anonymise the DICOM files that are amongst the selected files");
		this.doneButton.setToolTipText("Finish with Anonymiser");

		// The files panel is given a null filter; doIt passes every file it returns on to the
		// worker, whatever its type.
		this.filesPanel = new MultipleFileSelectionPanel(this, FALSE_FLAG, (FileFilter)null);
		this.filesPanel.setTitle("Files to anonymise:");

		/* construct the details panel */
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new GridBagLayout());
		detailsPanel.setBorder(new TitledBorder("Anonymised details:"));

		this.patNameCheckBox.setToolTipText("Select to anonymise the patient name");
		this.patIdCheckBox.setToolTipText("Select to anonymise the patient ID");
		this.birthDateCheckBox.setToolTipText("Select to anonymise the patient's birth date and age");
		this.sexCheckBox.setToolTipText("Select to anonymise the patient's sex");
		this.patAddressCheckBox.setToolTipText("Select to anonymise the patient's address");
		this.insurancePlanIdCheckBox.setToolTipText("Select to anonymise the patient's insurance plan ID");
		this.accessionNumberCheckBox.setToolTipText("Select to anonymise the patient's accession number");
		this.otherDetailsCheckBox.setToolTipText("Select to anonymise other patient details");
		this.physicianNameCheckBox.setToolTipText("Select to anonymise the physicians' names");
		this.physicianAddressCheckBox.setToolTipText("Select to anonymise the  physicians' addresses");
		this.institutionCheckBox.setToolTipText("Select to anonymise the institution name");
		this.institutionAddressCheckBox.setToolTipText("Select to anonymise the institution address");
		this.deptNameCheckBox.setToolTipText("Select to anonymise the department name");
		this.stationNameCheckBox.setToolTipText("Select to anonymise the station name");
		this.telephoneNumbersCheckBox.setToolTipText("Select to anonymise all telephone numbers");
		this.removePrivateCheckBox.setToolTipText("Select to remove all private DICOM elements");

		/* load saved preferences */
		final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/anonymise");

		// Each replacement text is read under its *Default key, with the literal as fallback when
		// nothing was saved. The same literals reappear in setDefaults, so changing one without
		// the other makes a reset differ from a first run.
		String valueStr;
		valueStr = prefs.get(patNameDefault, "Anonymous");
		this.patNameField = new JTextField(valueStr);
		valueStr = prefs.get(patIdDefault, "Anonymous ID");
		this.patIdField = new JTextField(valueStr);
		// The birth date is saved and restored by the date panel itself, using this node.
		// PatientRecord.anonymousDate is the fallback.
		this.birthDateField.loadPreferences(prefs, PatientRecord.anonymousDate);
		valueStr = prefs.get(patAddressDefault, "Anonymous address");
		this.patAddressField = new JTextField(valueStr);
		valueStr = prefs.get(patInsurancePlanIdDefault, "Anonymous ID");
		this.insurancePlanIdField = new JTextField(valueStr);
		valueStr = prefs.get(accessionNumberDefault, "Anonymous Acession No");
		this.accessionNumberField = new JTextField(valueStr);
		valueStr = prefs.get(physicianNameDefault, "Anonymous");
		this.physicianNameField = new JTextField(valueStr);
		valueStr = prefs.get(physicianAddressDefault, "Anonymous address");
		this.physicianAddressField = new JTextField(valueStr);
		valueStr = prefs.get(institutionDefault, "Anonymous institution");
		this.institutionNameField = new JTextField(valueStr);
		valueStr = prefs.get(institutionAddressDefault, "Anonymous address");
		this.institutionAddressField = new JTextField(valueStr);
		valueStr = prefs.get(deptNameDefault, "Anonymous department");
		this.deptNameField = new JTextField(valueStr);
		valueStr = prefs.get(stationNameDefault, "Anon Station");
		this.stationNameField = new JTextField(valueStr);
		valueStr = prefs.get(telephoneNumbersDefault, "000-000-000-000");
		this.telephoneNumbersField = new JTextField(valueStr);

		// Only these two check boxes have saved state: remove-private is on unless it was saved
		// off, and folder choice is off unless it was saved on.
		this.removePrivateCheckBox.setSelected(prefs.getBoolean(removePrivateDicomKey, TRUE_FLAG));
		this.specifyFolderCheckBox.setSelected(prefs.getBoolean(specifyFolderKey, FALSE_FLAG));
		// This listener is given the whole frame rather than a single box and component, unlike
		// the detail listeners below.
		this.specifyFolderCheckBox.addActionListener(new FolderToggleListener(this));

		this.patNameField.setToolTipText("Enter the anonymised patient name here");
		this.patIdField.setToolTipText("Enter the anonymised patient ID here");
		this.birthDateField.setToolTipText("Enter the anonymised birth date here");
		this.patAddressField.setToolTipText("Enter the anonymised patient's address here");
		this.insurancePlanIdField.setToolTipText("Enter the anonymised patient's insurance plan ID here");
		this.accessionNumberField.setToolTipText("Enter the anonymised patient's accession number here");
		this.physicianNameField.setToolTipText("Enter the anonymised physicians' name here");
		this.physicianAddressField.setToolTipText("Enter the anonymised physicians' address here");
		this.institutionNameField.setToolTipText("Enter the anonymised institution name here");
		this.institutionAddressField.setToolTipText("Enter the anonymised institution address here");
		this.deptNameField.setToolTipText("Enter the anonymised department name here");
		this.stationNameField.setToolTipText("Enter the anonymised station name here");
		this.telephoneNumbersField.setToolTipText("Enter the anonymised telephone number here");

		// Each listener is bound to one box, its entry component and its identifier string. Sex
		// and other details pass null because they have no entry component. setDefaults relies on
		// these listeners being reached through doClick.
		this.patNameCheckBox.addActionListener(new FieldToggleListener(this.patNameCheckBox, this.patNameField, patNameKey));
		this.patIdCheckBox.addActionListener(new FieldToggleListener(this.patIdCheckBox, this.patIdField, patIdKey));
		this.birthDateCheckBox.addActionListener(new FieldToggleListener(this.birthDateCheckBox, this.birthDateField, birthDateKey));
		this.sexCheckBox.addActionListener(new FieldToggleListener(this.sexCheckBox, null, sexKey));
		this.patAddressCheckBox.addActionListener(new FieldToggleListener(this.patAddressCheckBox, this.patAddressField, patAddressKey));
		this.insurancePlanIdCheckBox.addActionListener(new FieldToggleListener(this.insurancePlanIdCheckBox, this.insurancePlanIdField, insurancePlanIdKey));
		this.accessionNumberCheckBox.addActionListener(new FieldToggleListener(this.accessionNumberCheckBox, this.accessionNumberField, accessionNumberKey));
		this.otherDetailsCheckBox.addActionListener(new FieldToggleListener(this.otherDetailsCheckBox, null, otherDetailsKey));
		this.physicianNameCheckBox.addActionListener(new FieldToggleListener(this.physicianNameCheckBox, this.physicianNameField, physicianNameKey));
		this.physicianAddressCheckBox.addActionListener(new FieldToggleListener(this.physicianAddressCheckBox, this.physicianAddressField, physicianAddressKey));
		this.institutionCheckBox.addActionListener(new FieldToggleListener(this.institutionCheckBox, this.institutionNameField, institutionKey));
		this.institutionAddressCheckBox.addActionListener(new FieldToggleListener(this.institutionAddressCheckBox, this.institutionAddressField, institutionAddressKey));
		this.deptNameCheckBox.addActionListener(new FieldToggleListener(this.deptNameCheckBox, this.deptNameField, deptNameKey));
		this.stationNameCheckBox.addActionListener(new FieldToggleListener(this.stationNameCheckBox, this.stationNameField, stationNameKey));
		this.telephoneNumbersCheckBox.addActionListener(new FieldToggleListener(this.telephoneNumbersCheckBox, this.telephoneNumbersField, telephoneNumbersKey));

		// Lays out a three-column grid: check box in column 0, label in column 1, entry component
		// in column 2. The row counter runs from 0 to 15, with one row per detail and a final row
		// for the remove-private box.
		int row = 0;
		GridBagConstrainer.constrain(detailsPanel,
									 this.patNameCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		// Labels pass 2 as their last spacing argument where the other cells pass 0, which
		// separates each label from its entry component.
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Name:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		// Only entry components get HORIZONTAL fill and a 1.0 horizontal weight, so the third
		// column takes any extra width while check boxes and labels keep their preferred size.
		GridBagConstrainer.constrain(detailsPanel,
									 this.patNameField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.patIdCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("ID:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.patIdField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.birthDateCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Date of birth:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.birthDateField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.sexCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		// The sex row ends after its label because there is no value to enter; row 3 has only two
		// cells.
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Patient Sex"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.patAddressCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Patient's address:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.patAddressField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.insurancePlanIdCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Patient's insurance plan ID:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.insurancePlanIdField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.accessionNumberCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Patient's accession number:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.accessionNumberField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.otherDetailsCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		// As with sex, the other-details row (row 7) has a box and a label but no entry component.
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Patient's other details"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.physicianNameCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Physicians' names:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.physicianNameField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.physicianAddressCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Physicians' address:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.physicianAddressField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.institutionCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Institution name:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.institutionNameField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.institutionAddressCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Institution address:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.institutionAddressField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.deptNameCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Department name:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.deptNameField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.stationNameCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Station name:"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.stationNameField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		GridBagConstrainer.constrain(detailsPanel,
									 this.telephoneNumbersCheckBox,
									 0, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(detailsPanel,
									 new JLabel("Telephone numbers"),
									 1, row,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 2);
		GridBagConstrainer.constrain(detailsPanel,
									 this.telephoneNumbersField,
									 2, row,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		row++;
		// Given a width of 3 where every other cell has 1, so the box spans the check-box, label
		// and field columns of the grid.
		GridBagConstrainer.constrain(detailsPanel,
									 this.removePrivateCheckBox,
									 0, row,
									 3, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		/* construct the folderPanel */
		this.folderPanel = new FolderSelectionPanel(this, "for the anonymised images");
		this.folderPanel.setEnabled(this.specifyFolderCheckBox.isSelected()); // set initial state
		// The folder check box sits above the folder chooser in a titled section of its own.
		JPanel folderSectionPanel = new JPanel();
		folderSectionPanel.setLayout(new GridBagLayout());
		folderSectionPanel.setBorder(new TitledBorder("Folder for anonymised images:"));
		GridBagConstrainer.constrain(folderSectionPanel,
									 this.specifyFolderCheckBox,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(folderSectionPanel,
									 this.folderPanel,
									 0, 1,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// The content pane stacks five sections in column 0, each at RELATIVE y so they follow in
		// call order: files, output, details, folder, bottom. Only the files panel has BOTH fill
		// and a vertical weight of 1.0, so it alone takes any extra height.
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane,
									 this.filesPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 this.outputPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 detailsPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 folderSectionPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
									 this.bottomPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// pack sizes the frame from its components before it is positioned. With no viewer it is
		// centred; otherwise it is placed at the screen origin.
		this.pack();
		if(viewer == null)
			FrameUtils.centreComponent(this, (JFrame)null);
		else
			this.setLocation(0, 0);

		// Called after positioning, so it works on the frame's final location.
		FrameUtils.makeFullyVisible(this);

		this.showStatus();
	}

	/**
	 * Every status message is prefixed; for example, "no files selected" is shown as "Anonymise:
	 * no files selected". The method is synchronized on the frame, so concurrent callers set the
	 * text one at a time.
	 */
	@Override
	public synchronized void showStatus(String s)
	{
		this.statusText.setText("Anonymise: " + s);
	}

	@Override
	public void doIt()
	{
		// Sex and other details are passed as plain flags. Every other detail stays null unless
		// its box is selected and its value passes the checks below.
		final boolean sex = this.sexCheckBox.isSelected();
		final boolean otherDetails = this.otherDetailsCheckBox.isSelected();
		String patientName = null;
		String patientID = null;
		String patientAddress = null;
		String insurancePlanID = null;
		String accessionNumber = null;
		String physicianName = null;
		String physicianAddress = null;
		String institutionName = null;
		String institutionAddress = null;
		String departmentName = null;
		String stationName = null;
		String telephoneNumbers = null;
		Date patientBirthDate = null;
		Object date = null;

		// The birth date is checked first. A DicomException2 from the date panel shows both a
		// status and an error, then returns before any other field or the file list is looked at.
		if(this.birthDateCheckBox.isSelected())
			try
			{
				// Only reached when the box is selected; otherwise patientBirthDate stays null for
				// the worker.
				patientBirthDate = this.birthDateField.getDate();
			}
			catch(DicomException2 e)
			{
				this.showStatus("invalid birth date");
				this.showError("invalid birth date: " + e.getMessage());
				return;
			}

		// Each selected text field is trimmed and must be non-empty. For example, a name field
		// holding three spaces trims to an empty string of length 0, so the run stops with
		// "invalid empty anonymised patient name" and no later field is checked.
		if(this.patNameCheckBox.isSelected())
		{
			patientName = this.patNameField.getText().trim();
			if(patientName == null || patientName.length() == 0)
			{
				this.showStatus("invalid patient name");
				this.showError("invalid empty anonymised patient name");
				return;
			}
		}

		if(this.patIdCheckBox.isSelected())
		{
			patientID = this.patIdField.getText().trim();
			if(patientID == null || patientID.length() == 0)
			{
				this.showStatus("invalid patient ID");
				this.showError("invalid empty anonymised patient ID");
				return;
			}
		}

		if(this.patAddressCheckBox.isSelected())
		{
			patientAddress = this.patAddressField.getText().trim();
			if(patientAddress == null || patientAddress.length() == 0)
			{
				this.showStatus("invalid patient address");
				this.showError("invalid empty anonymised patient address");
				return;
			}
		}

		if(this.insurancePlanIdCheckBox.isSelected())
		{
			insurancePlanID = this.insurancePlanIdField.getText().trim();
			if(insurancePlanID == null || insurancePlanID.length() == 0)
			{
				this.showStatus("invalid patient insurance plan ID");
				this.showError("invalid empty anonymised patient insurance plan ID");
				return;
			}
		}

		if(this.accessionNumberCheckBox.isSelected())
		{
			accessionNumber = this.accessionNumberField.getText().trim();
			if(accessionNumber == null || accessionNumber.length() == 0)
			{
				this.showStatus("invalid accession number");
				this.showError("invalid empty accession number");
				return;
			}
		}

		// From here on the error is shown before the status, but both still appear before
		// returning.
		if(this.physicianNameCheckBox.isSelected())
		{
			physicianName = this.physicianNameField.getText().trim();
			if(physicianName == null || physicianName.length() == 0)
			{
				this.showError("invalid empty anonymised physician name");
				this.showStatus("invalid physician name");
				return;
			}
		}

		if(this.physicianAddressCheckBox.isSelected())
		{
			physicianAddress = this.physicianAddressField.getText().trim();
			if(physicianAddress == null || physicianAddress.length() == 0)
			{
				this.showError("invalid empty anonymised physician address");
				this.showStatus("invalid physician address");
				return;
			}
		}

		if(this.institutionCheckBox.isSelected())
		{
			institutionName = this.institutionNameField.getText().trim();
			if(institutionName == null || institutionName.length() == 0)
			{
				this.showError("invalid empty institution name");
				this.showStatus("invalid institution name");
				return;
			}
		}

		if(this.institutionAddressCheckBox.isSelected())
		{
			institutionAddress = this.institutionAddressField.getText().trim();
			if(institutionAddress == null || institutionAddress.length() == 0)
			{
				this.showError("invalid empty institution address");
				this.showStatus("invalid institution address");
				return;
			}
		}

		if(this.deptNameCheckBox.isSelected())
		{
			departmentName = this.deptNameField.getText().trim();
			if(departmentName == null || departmentName.length() == 0)
			{
				this.showError("invalid empty department name");
				this.showStatus("invalid department name");
				return;
			}
		}

		if(this.stationNameCheckBox.isSelected())
		{
			stationName = this.stationNameField.getText().trim();
			if(stationName == null || stationName.length() == 0)
			{
				this.showError("invalid empty station name");
				this.showStatus("invalid station name");
				return;
			}
		}

		if(this.telephoneNumbersCheckBox.isSelected())
		{
			telephoneNumbers = this.telephoneNumbersField.getText().trim();
			if(telephoneNumbers == null || telephoneNumbers.length() == 0)
			{
				this.showStatus("invalid telephoneNumber");
				this.showError("invalid empty telephone number");
				return;
			}
		}

		// Unlike the fields above, this flag needs no check and is passed as is.
		final boolean removePrivate = this.removePrivateCheckBox.isSelected();

		// Files are checked only after every selected field is valid, so a bad field is reported
		// even when no files are chosen.
		final File[] selectedFiles = this.filesPanel.getFiles();
		if(selectedFiles == null || selectedFiles.length == 0)
		{
			this.showStatus("no files selected");
			this.showError("no files selected for anonymisation");
			return;
		}

		/* stringify selectedFiles */
		String[] filenames = new String[selectedFiles.length];
		// File.toString gives the path as the File was built, so a relative path stays relative in
		// the array handed to the worker.
		for(int i = 0; i < selectedFiles.length; i++)
			filenames[i] = selectedFiles[i].toString();

		// getAnonymisedFolderPath runs while the argument list is evaluated, so a bad folder
		// throws InvalidArgumentException before any worker exists. The single catch below handles
		// that and any such exception raised in the block.
		try
		{
			AnonymiseWorker worker = new AnonymiseWorker(filenames,
														 patientName,
														 patientID,
														 patientBirthDate,
														 sex,
														 patientAddress,
														 insurancePlanID,
														 accessionNumber,
														 otherDetails,
														 physicianName,
														 physicianAddress,
														 institutionName,
														 institutionAddress,
														 departmentName,
														 stationName,
														 telephoneNumbers,
														 this,
														 removePrivate,
														 this.getAnonymisedFolderPath(),
														 false);
			worker.execute();
		}
		catch(InvalidArgumentException ex)
		{
			// The same message goes to both the status line and the error display, and no worker
			// is executed.
			this.showStatus(ex.getMessage());
			this.showError(ex.getMessage());
		}
	}

	/**
	 * Fetch the folder path entered by the user, if any.
	 *
	 * @return The output path, or null if there isn't one.
	 * @throws InvalidArgumentException if the folder does not exist or the output path is invalid for any reason.
	 */
	private String getAnonymisedFolderPath() throws InvalidArgumentException
	{
		// Stays null when the folder box is clear or the panel returns no folder; doIt passes that
		// null straight to the worker.
		String outputPath = null;
		if(this.specifyFolderCheckBox.isSelected())
		{
			try
			{
				final File outputFolder = this.folderPanel.getFolder();
				if(outputFolder != null)
					outputPath = outputFolder.toString();
			}
			catch(FileNotFoundException e)
			{
				throw new InvalidArgumentException("folder for anonymised images not found");
			}
			catch(IOException e)
			{
				throw new InvalidArgumentException("folder for anonymised images: " + e.getMessage());
			}
			catch(UnsetFileException e)
			{
				throw new InvalidArgumentException("folder for anonymised images: " + e.getMessage());
			}
		}
		return outputPath;
	}

	@Override
	public void setDefaults()
	{
		// The superclass defaults are restored first, then this frame's own controls.
		super.setDefaults();

		// doClick is used rather than setSelected so each FieldToggleListener gets an action
		// event. The guard matters because doClick toggles: clicking a box that is already on
		// would turn it off. Afterwards every anonymise box is selected.
		if(!this.patNameCheckBox.isSelected())
			this.patNameCheckBox.doClick();
		if(!this.patIdCheckBox.isSelected())
			this.patIdCheckBox.doClick();
		if(!this.birthDateCheckBox.isSelected())
			this.birthDateCheckBox.doClick();
		if(!this.sexCheckBox.isSelected())
			this.sexCheckBox.doClick();
		if(!this.patAddressCheckBox.isSelected())
			this.patAddressCheckBox.doClick();
		if(!this.insurancePlanIdCheckBox.isSelected())
			this.insurancePlanIdCheckBox.doClick();
		if(!this.accessionNumberCheckBox.isSelected())
			this.accessionNumberCheckBox.doClick();
		if(!this.otherDetailsCheckBox.isSelected())
			this.otherDetailsCheckBox.doClick();
		if(!this.physicianNameCheckBox.isSelected())
			this.physicianNameCheckBox.doClick();
		if(!this.physicianAddressCheckBox.isSelected())
			this.physicianAddressCheckBox.doClick();
		if(!this.institutionCheckBox.isSelected())
			this.institutionCheckBox.doClick();
		if(!this.institutionAddressCheckBox.isSelected())
			this.institutionAddressCheckBox.doClick();
		if(!this.deptNameCheckBox.isSelected())
			this.deptNameCheckBox.doClick();
		if(!this.stationNameCheckBox.isSelected())
			this.stationNameCheckBox.doClick();
		if(!this.telephoneNumbersCheckBox.isSelected())
			this.telephoneNumbersCheckBox.doClick();
		// The remove-private box has no listener, so setting it directly is enough.
		this.removePrivateCheckBox.setSelected(TRUE_FLAG);
		// These texts match the constructor fallbacks, so a reset gives the same values as a first
		// run with no saved preferences.
		this.patNameField.setText("Anonymous");
		this.patIdField.setText("Anonymous ID");
		this.birthDateField.setDate(PatientRecord.anonymousDate);
		this.patAddressField.setText("Anonymous address");
		this.insurancePlanIdField.setText("Anonymous ID");
		this.accessionNumberField.setText("Anonymous Acession No");
		this.physicianNameField.setText("Anonymous");
		this.physicianAddressField.setText("Anonymous address");
		this.institutionNameField.setText("Anonymous institution");
		this.institutionAddressField.setText("Anonymous address");
		this.deptNameField.setText("Anonymous department");
		this.stationNameField.setText("Anon Station");
		this.telephoneNumbersField.setText("000-000-000-000");
		// setSelected does not fire action events, so the folder panel's enabled state is brought
		// into line explicitly on the next line.
		this.specifyFolderCheckBox.setSelected(FALSE_FLAG);
		this.folderPanel.setEnabled(this.specifyFolderCheckBox.isSelected());
	}

	@Override
	public void savePreferences(Preferences prefs)
	{
		// Writes under the same keys the constructor reads, so values carry over to the next
		// launch, and the birth date is handed to its panel just as in loading. Text is trimmed
		// before storage for every field except the patient name.
		prefs.put(patNameDefault, this.patNameField.getText());
		prefs.put(patIdDefault, this.patIdField.getText().trim());
		this.birthDateField.savePreferences(prefs);
		prefs.put(patAddressDefault, this.patAddressField.getText().trim());
		prefs.put(patInsurancePlanIdDefault, this.insurancePlanIdField.getText().trim());
		prefs.put(accessionNumberDefault, this.accessionNumberField.getText().trim());
		prefs.put(physicianNameDefault, this.physicianNameField.getText().trim());
		prefs.put(physicianAddressDefault, this.physicianAddressField.getText().trim());
		prefs.put(institutionDefault, this.institutionNameField.getText().trim());
		prefs.put(institutionAddressDefault, this.institutionAddressField.getText().trim());
		prefs.put(deptNameDefault, this.deptNameField.getText().trim());
		prefs.put(stationNameDefault, this.stationNameField.getText().trim());
		prefs.put(telephoneNumbersDefault, this.telephoneNumbersField.getText().trim());
		// The only check-box states persisted here; the individual anonymise boxes are not saved,
		// which is why the constructor never reads them.
		prefs.putBoolean(removePrivateDicomKey, this.removePrivateCheckBox.isSelected());
		prefs.putBoolean(specifyFolderKey, this.specifyFolderCheckBox.isSelected());
	}

}
