package com.velsavia.dicom.db;

import com.velsavia.dicom.DateEntryPanel;
import com.velsavia.dicom.DicomException2;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.ParseException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The SearchPanel is a panel in the {@link DatabaseManagerFrame}  
 * for entering search parameter strings.
 */
public final class SearchPanel
extends JPanel
{  
	/**
	 * An HTML fragment, meaningful only when appended to a tooltip that starts with "<html>". The
	 * two date tooltips neither start that way nor append it.
	 */
	private final static String wildcardHint =
		"<br>You may use the wilcard characters:" +
		"<ul>" +
		"<li>'*' to represent a sequence of any characters, and</li>" +
		"<li>'?' to represent any single character.</li>" +
		"</ul>";

	/**
	 * Packed whenever the trial panel is shown or hidden, so it must not be null.
	 */
	private final JFrame frame;
	private final JTextField 
	    patientNameField = new JTextField(20),
	    patientIdField = new JTextField(10);
	private final com.velsavia.dicom.DateEntryPanel
	    birthDateField = new com.velsavia.dicom.DateEntryPanel(),			
	    studyDateField = new com.velsavia.dicom.DateEntryPanel();
	private final JTextField accessionNumberField = new JTextField(10);
	private final JTextField
	    institutionNameField = new JTextField(20),
	    departmentNameField = new JTextField(20),
	    stationNameField = new JTextField(10),
	    destinationAeField = new JTextField(16);
	// the Clinical Trials fields
	private final JPanel trialPanel = new JPanel(new GridBagLayout());
	private final JTextField
	    protocolField = new JTextField(20),
	    siteField = new JTextField(20),
	    timePointField = new JTextField(20),
	    seriesField = new JTextField(20);

	/**
	 * trialVisible sets the initial state of the trial fields. The constructor ends by packing the
	 * frame, so the frame must be non-null here.
	 */
	public SearchPanel(final JFrame frame,
			           final boolean trialVisible)
	{
		super();
		this.frame = frame;
		this.setLayout(new GridBagLayout());
		this.patientNameField.setToolTipText(
			"<html>Enter a Patient name query string." +
			wildcardHint);
		this.patientIdField.setToolTipText(
			"<html>Enter a Patient ID query string." +
			wildcardHint);
		this.birthDateField.setToolTipText(
		    "Enter a Patient Birth Date query string");
		this.accessionNumberField.setToolTipText(
		    "<html>Enter an accession number query string (16 characters max.)" +
			wildcardHint);
		this.studyDateField.setToolTipText(
		    "Enter a Study Date query"); 

		// col stays 0 throughout, so labels sit in column 0 and fields in column 1. row++ after
		// each field moves the next label down one row.
		int row = 0, col = 0;
		int marginWidth = 5;
		// Labels get weightx 0.0 and fields 1.0, so any extra width goes entirely to the fields.
		GridBagConstrainer.constrain(this,
			new JLabel("Patient Name"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this,
			this.patientNameField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			new JLabel("Patient ID"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this,
			this.patientIdField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			new JLabel("Birth Date"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this,
			this.birthDateField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			new JLabel("Accession No."),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this,
			this.accessionNumberField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			new JLabel("Study Date"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this,
			this.studyDateField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		this.institutionNameField.setToolTipText(
			"<html>Enter an Institution Name query string, or leave blank." +
			wildcardHint);
		this.departmentNameField.setToolTipText(
			"<html>Enter an Institutional Department Name query string, or leave blank." +
			wildcardHint);
		this.stationNameField.setToolTipText(
			"<html>Enter a Station Name query string, or leave blank." +
			wildcardHint);
		this.destinationAeField.setToolTipText(
			"Enter the AE Title of the destination for retrieved images, or leave blank.");
		GridBagConstrainer.constrain(this,
			new JLabel("Institution"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this,
			this.institutionNameField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			new JLabel("Department"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this,
			this.departmentNameField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			new JLabel("Station Name"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this,
			this.stationNameField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			new JLabel("Destination AE"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this,
			this.destinationAeField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		// the Clinical Trials fields
		this.protocolField.setToolTipText(
			"<html>Enter a Clinical Trial Protocol name, or leave blank." +
			wildcardHint);
		this.siteField.setToolTipText(
			"<html>Enter an exact Clinical Trial Site name, or leave blank." +
			wildcardHint);
		this.timePointField.setToolTipText(
			"<html>Enter an exact Clinical Trial Time Point name, or leave blank." +
			wildcardHint);
		this.seriesField.setToolTipText(
			"<html>Enter an exact Clinical Trial Series name, or leave blank." +
			wildcardHint);

		// The trial fields use their own grid inside trialPanel, so the row count starts again
		// from 0.
		row = 0;
		this.trialPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.trialPanel,
			new JLabel("Clinical Trial Protocol ID"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this.trialPanel,
			this.protocolField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this.trialPanel,
			new JLabel("Clinical Trial Site ID"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this.trialPanel,
			this.siteField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);
			
		GridBagConstrainer.constrain(this.trialPanel,
			new JLabel("Trial Time Point ID"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this.trialPanel,
			this.timePointField,
			col + 1, row++, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this.trialPanel,
			new JLabel("Trial Series ID"),
			col, row, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, marginWidth);
		GridBagConstrainer.constrain(this.trialPanel,
			this.seriesField,
			col + 1, row++, 1, 1,   
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		// the whole set of trial panel fields
		GridBagConstrainer.constrain(this,
			this.trialPanel,
			col, GridBagConstraints.RELATIVE, 0, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHEAST, 1.0, 0.0,
			0, 0, 0, 0);
		this.setTrialPanelVisible(trialVisible);

	} // constructor


	/**
	 * Get the text from the Institution Name field.
	 * @return the Institution Name, stripped of whitespace.
	 */
	public String getInstitutionName()
	{
		return this.institutionNameField.getText().trim();
	} // getInstitutionName()

	/**
	 * Get the text from the Institutional Department Name field.
	 * @return the Institutional Department Name, stripped of whitespace.
	 */
	public String getInstitutionalDepartmentName()
	{
		return this.departmentNameField.getText().trim();
	} // getInstitutionalDepartmentName()

	/**
	 * Get the text from the Station Name field.
	 * @return the Station Name, stripped of whitespace.
	 */
	public String getStationName()
	{
		return this.stationNameField.getText().trim();
	} // getStationName()

	/**
	 * Get the text from the Destination AE field.
	 * @return the Destination AE Title, stripped of whitespace.
	 */
	public String getDestinationAE()
	{
		return this.destinationAeField.getText().trim();
	} // getDestinationAE()


	/**
	 * Get the text from the PatientName field.
	 * @return the Patient Name,
	 * stripped of whitespace.
	 */
	public String getPatientName()
	{
		// For example "  Smith " gives "Smith", and an empty or blank field gives "".
		return this.patientNameField.
			getText().trim();
	} // getPatientName()

	/**
	 * Get the text from the PatientID field.
	 * @return the Patient ID,
	 * stripped of whitespace.
	 */
	public String getPatientId()
	{
		return this.patientIdField.
			getText().trim();
	} // getPatientId()


	/**
	 * Get the text from the BirthDate field.
	 * @return the Patient Birth Date 
	 * in DICOM format.
	 * @throws DicomException2 if the
	 * Patient Birth Date is incorrectly formatted.
	 */
	public String getBirthDate()
		throws DicomException2
	{
		String result = "";

		try
		{
			result =
				this.birthDateField.getDateString();
		}
		catch (DicomException2 de2)
		{
			// Both date getters throw the same exception type, so the prefix tells the user which
			// date failed.
			throw new DicomException2("invalid birth date: " + de2.getMessage());
		}

		return result;
	} // getBirthDate()

	/**
	 * Get the text from the Accession Number field.
	 * @return the current accession number,
	 * stripped of whitespace.
	 * @throws ParseException if the accession number is
	 * too long (maximum 16 characters).
	 */
	public String getAccessionNumber()
		throws ParseException
	{
		String result =
			this.accessionNumberField.
			getText().trim();
		// The limit applies after trimming, so "  ABC  " counts as 3. Seventeen characters fail,
		// with the error offset set to 16, the first index past the limit.
		if (result.length() > 16)
			throw new ParseException("accession number is too long (max. 16 characters)", 16);

		return result;
	} // getAccessionNumber()

	/**
	 * Get the text from the Study Date field.
	 * @return the Study Date 
	 * in DICOM format.
	 * @throws DicomException2 if the
	 * Study Date is incorrectly formatted.
	 */
	public String getStudyDate()
		throws DicomException2
	{
		String result = "";

		try
		{
			result =
				this.studyDateField.getDateString();
		}
		catch (DicomException2 de2)
		{
			throw new DicomException2("invalid study date: " + de2.getMessage());
		}

		return result;
	} // getStudyDate()

	/**
	 * Get the text from the Protocol field.
	 * @return if the panel is currently visible, the
	 * text from the Protocol field,
	 * stripped of whitespace,
	 * otherwise an empty String.
	 */
	public String getProtocol()
	{
		// Hiding the panel drops the trial criteria from a search without clearing the text typed
		// into them. Showing it again brings that text back into use.
		if (this.trialPanel.isVisible())
			return this.protocolField.
				getText().trim();
		else
			return "";
	} // getProtocol()

	/**
	 * Get the text from the Site field.
	 * @return if the panel is currently visible, the
	 * text from the Site field,
	 * stripped of whitespace,
	 * otherwise an empty String.
	 */
	public String getSite()
	{
		if (this.trialPanel.isVisible())
			return this.siteField.
				getText().trim();
		else
			return "";
	} // getSite()

	/**
	 * Get the text from the Time Point field.
	 * @return if the panel is currently visible, the
	 * text from the Time Point field,
	 * stripped of whitespace,
	 * otherwise an empty String.
	 */
	public String getTimePoint()
	{
		if (this.trialPanel.isVisible())
			return this.timePointField.
				getText().trim();
		else
			return "";
	} // getTimePoint()


	/**
	 * Get the text from the Series field.
	 * @return if the panel is currently visible, the
	 * text from the Series field,
	 * stripped of whitespace,
	 * otherwise an empty String.
	 */
	public String getSeries()
	{
		if (this.trialPanel.isVisible())
			return this.seriesField.
				getText().trim();
		else
			return "";
	} // getSeries()

	/**
	 * Set the visibility of the trial panel.
	 * @param visible if false, 
	 * then the trial panel will be made invisible, 
	 * otherwise the trial panel will be made visible.
	 */
	public void setTrialPanelVisible(final boolean visible)
	{
		this.trialPanel.setVisible(visible);
		// Resizes the frame to its preferred size, since showing or hiding the trial fields
		// changes the panel's height.
		this.frame.pack();
	} // setTrialPanelVisible()

} // class SearchPanel
