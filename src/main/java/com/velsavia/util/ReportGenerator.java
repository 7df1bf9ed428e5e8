package com.velsavia.util;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.PatientSex;
import com.velsavia.graph.DataTable;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ReadableImage;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Abstract class that writes the results of a report out in a specified format.
 */
public abstract class ReportGenerator
{
	/**
	 * Preferences node path for report settings. Stored values are keyed by this path, so renaming
	 * it leaves settings saved under the old path unread.
	 */
	public static final String PREFERENCES_NODE_NAME = "/com/velsavia/util/ReportGenerator";	

	/**
	 * No-parameter constructor - for use by extending classes.
	 */
	ReportGenerator()
	{
	} // ReportGenerator()


	/**
	 * Get a DateFormat instance for scan dates suitable for reports.
	 * @return A DateFormat instance that can be used for formatting (and subsequently parsing) scan dates.
	 */
	public static DateFormat getScanDateFormat()
	{
		// Locale.US is fixed so a formatted scan date parses back the same on any default locale.
		// A new instance is returned on each call, so callers never share one DateFormat.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
	} // getScanDateFormat()


	/**
	 * Create a new report of the given type.
	 *
	 * @param reportType   the type of report - must be one of ReportType.TEXT or ReportType.PDF.
	 * @param title        The title of the report.
	 * @param writeFile    The file to write the report to.
	 *
	 * @return an concrete instance of a ReportGenerator.
	 *
	 * @throws DocumentException if the report type is not supported.
	 */
	public static ReportGenerator getInstance(ReportType reportType,
											  String title,
											  File writeFile) throws IOException
	{
		// A null reportType throws NullPointerException from the enum switch before any case is
		// tried.
		switch (reportType)
		{
			case TEXT:
				return new TextReportGenerator(title, writeFile);
			case PDF:
				return new PdfReportGenerator(title, writeFile);
			// Any report type other than TEXT or PDF ends up here.
			default:
				throw new DocumentException("cannot generate a report of type " + reportType);
		}
	} // getInstance()


	/**
	 * Ask the user what type of report they want to write, and get a file
	 * to write the report to.
	 *
	 * @param parentComponent Component that this dialog comes from.
	 * @param infoStrings     Information for the user, to be displayed above the question asking what type of report to write.
	 * @param reportTitle     title of the report, needed if the user does actually want to write a report.
	 * @param currentDir      current directory (may be null).
	 *
	 * @return a concrete instance of a ReportGenerator, or null if the user did not want a report, or pressed the cancel button.
	 */
	public static ReportGenerator getInstance(Component parentComponent,
											  List<String> infoStrings,
											  String reportTitle,
											  String currentDir) throws IOException
	{
		// present GUI options to user
		List<String> textList = new LinkedList<String>();
		// Each info string becomes its own line in the dialog, because showOptionDialog stacks the
		// elements of an Object[] message. The question always comes last.
		for (String infoString : infoStrings)
			textList.add(infoString);
		textList.add("Create report?");
		String[] text = textList.toArray(new String[textList.size()]);


		Beep.boop();

		// With custom options, showOptionDialog returns the chosen index: 0 is YES_OPTION, 1 is
		// NO_OPTION and 2 is CANCEL_OPTION. Closing the window returns CLOSED_OPTION (-1).
		// Reordering this array changes which case below each button reaches.
		Object[] options = {"Text report", "PDF report", "Dismiss"};
		int result = JOptionPane.showOptionDialog(parentComponent,
												  text,
												  reportTitle,
												  JOptionPane.YES_NO_CANCEL_OPTION,
												  JOptionPane.QUESTION_MESSAGE,
												  null,
												  options,
												  options[0]);
		File writeReportFile = null;
		ReportType reportType = null;
		// Both "Dismiss" and closing the window fall to default, so no file is asked for.
		switch (result)
		{
			case JOptionPane.YES_OPTION: // text report
				reportType = ReportType.TEXT;
				LogFileChooser reportFileChooser = new LogFileChooser(currentDir);
				int returnVal = reportFileChooser.showDialog(parentComponent, "Write");
				// Cancelling the chooser leaves writeReportFile null, which gives the null return
				// below.
				if (returnVal == JFileChooser.APPROVE_OPTION)
					writeReportFile = reportFileChooser.getSelectedFile();
				break;
			case JOptionPane.NO_OPTION: // PDF report
				reportType = ReportType.PDF;
				PDFFileChooser pdfFileChooser = new PDFFileChooser(currentDir);
				// A null file from the chooser also ends in the null return below.
				writeReportFile = pdfFileChooser.getFile(parentComponent);
				break;
			default:
				break;
		}

		// reportType is always set whenever writeReportFile is, because both are assigned in the
		// same case.
		if (writeReportFile != null)
			return ReportGenerator.getInstance(reportType,
											   reportTitle,
											   writeReportFile);

		// Null here means the user dismissed the dialog, closed it, or chose no file.
		return (ReportGenerator) null;
	} // getInstance()


	/**
	 * Returns the report type for this generator.
	 *
	 * @return the report type (will be one of ReportType.PDF or ReportType.TEXT).
	 */
	public abstract ReportType getReportType();


	/**
	 * Adds a new paragraph of text to the report.
	 *
	 * @param text the text to add.
	 */
	public abstract void addParagraph(String text);


	/**
	 * Adds a new paragraph of text to the report.
	 *
	 * @param newChunk the text to add.
	 */
	public abstract void addParagraph(Chunk newChunk);


	/**
	 * Adds a new line to the report containing a plot.
	 *
	 * @param plotPanel a PlotPanel containing one or more plots.
	 * @param caption the caption to add to the report as a single line of text under the plot.
	 */
	public abstract void addGraph(PlotPanel plotPanel, String caption);


	/**
	 * Adds a new line to the report containing a plot.
	 *
	 * @param plotPanel a PlotPanel containing one or more plots.
	 * @param caption the caption to add to the report as a single line of text under the plot
	 * @param yTitle the title to use for the Y axis.
	 * @param yUnits the units to use for the Y axis.
	 */
	public abstract void addGraph(PlotPanel plotPanel, String caption, String yTitle, String yUnits);


	/**
	 * Adds a new line to the report containing an image.
	 *
	 * @param image a ReadableImage containing the image (or slice) to add to the report.
	 * @param cMap a colourmap to apply to the image, if it is a float image.
	 * @param newViewMin the minimum value of the display range to use for a float image.
 	 * @param newViewMax the maximum value of the display range to use for a float image.
 	 * @param complexMode a complex mode, if the image is a complex image.
	 * @param caption the caption to add to the report as a single line of text under the image
	 */
	public abstract void addImage(ReadableImage image,
								  ColourMapping cMap,
								  double newViewMin,
								  double newViewMax,
								  ComplexMode complexMode,
								  String caption);


	/**
	 * Adds a new line to the report containing an image.
	 *
	 * @param image a ReadableImage containing the image (or slice) to add to the report.
	 * @param caption the caption to add to the report as a single line of text under the image
	 */
	public abstract void addImage(ReadableImage image,
								  String caption);


	/**
	 * Adds a new line to the report containing a picture.
	 *
	 * @param picture an image of arbitrary size and content.
	 * @param caption the caption to add to the report as a single line of text under the image
	 * @param dpmm the number of dots per millimetre of the image, if known.
	 *             This controls the size of the image in a PDF report.
	 *             If not known, set this to zero to permit auto-scaling to a suitable default size.
	 */
	public abstract void addPicture(BufferedImage picture,
									String caption,
									float dpmm);


	/**
	 * Adds a new line to the report containing a table, with uniform formatting for all elements.
	 *
	 * @param title           title for the table, or null if no title is required.
	 * @param columnHeaders   column headers for the table. There must be one value for each column in the table.
	 *                        Column headers will be displayed bold centred above the columns.
	 * @param values          the values to be inserted into the table. This should be a two dimensional array.
	 *                        The first index is sequenced from zero to (number_of_rows - 1).
	 *                        The second index is sequenced from zero to (number_of_columns - 1).
	 * @param format          a DecimalFormat to format the values of the table.
	 */
	public abstract void addTable(String title,
								  String[] columnHeaders,
								  double[][] values,
								  DecimalFormat format);


	/**
	 * Adds a new line to the report containing a table, with uniform formatting for all elements in a column.
	 *
	 * @param title           title for the table, or null if no title is required.
	 * @param columnHeaders   column headers for the table. There must be one value for each column in the table.
	 *                        Column headers will be displayed bold centred above the columns.
	 * @param values          the values to be inserted into the table. This should be a two dimensional array.
	 *                        The first index is sequenced from zero to (number_of_rows - 1).
	 *                        The second index is sequenced from zero to (number_of_columns - 1).
	 * @param formats         one DecimalFormat for each column, to format the values in that column.
	 */
	public abstract void addTable(String title,
								  String[] columnHeaders,
								  double[][] values,
								  DecimalFormat[] formats);


	/**
	 * Adds a new line to the report containing a table.
	 *
	 * @param dataTable       the table data to be displayed.
	 */
	public abstract void addTable(DataTable dataTable);


	/**
	 * Adds a new line to the report containing a table.
	 *
	 * @param title        title for the table, or null if no title is required.
	 * @param columnHeaders   Column headers for the table. There must be one value for each value of the second index of the values array.
	 *                        Column headers will be displayed bold centred above the columns.
	 * @param rowHeaders      Row headers for the table. There must be one value for each value of the first index of the values array.
	 *                        Row headers will be displayed in bold to the left of the table.
	 * @param values       The values to be inserted into the table. This should be a two dimensional array.
	 *                        The first index is sequenced from zero to (number_of_rows - 1).
	 *                        The second index is sequenced from zero to (number_of_columns - 1).
	 */
	public abstract void addTable(String title,
								  String[] columnHeaders,
								  String[] rowHeaders,
								  String[][] values);


	/**
	 * Add a paragraph describing a scanned image.
	 *
	 * @param image the image for which headers are to be extracted.
	 */
	public void addImageInfo(ReadableImage image)
	{
		// image must be non-null here, since it is dereferenced before the overload runs.
		this.addImageInfo(image, image.getSuggestedFileName());
	} // addImageInfo()


	/**
	 * Add a paragraph describing a scanned image.
	 *
	 * @param image           the image for which headers are to be extracted.
	 * @param imageSourcePath the path to the file or folder from which the image was loaded.
	 *                        May be null if not known.
	 */
	public void addImageInfo(ReadableImage image, String imageSourcePath)
	{
		// The fallback applies only when an image is present. With a null path and a null image,
		// string concatenation prints the source as "null".
		if (imageSourcePath == null && image != null)
			imageSourcePath = image.getSuggestedFileName();
		this.addParagraph("Input image source=\"" + imageSourcePath + "\"");
		// A blank paragraph separates the source line from the patient block.
		this.addParagraph(" ");

		if (image != null)
		{
			// Every header line is always written, using "<unknown>" for missing values, so the
			// line order is the same for every image.
			String patientName = image.getPatientName();
			String patientID = image.getPatientID();
			PatientSex patientSex = image.getPatientSex();
			Date patientDoB = image.getPatientDoB();
			Date scanDate = image.getScanDate();
			Integer seriesNo = image.getSeriesNumber();

			this.addParagraph("Patient name=" +
							  (patientName != null ? "\"" + patientName + "\"" : "<unknown>"));
			this.addParagraph("Patient ID=" +
							  (patientID != null ? "\"" + patientID + "\"" : "<unknown>"));
			this.addParagraph("Patient sex=" +
							  (patientSex != null ? patientSex.toString() : "<unknown>"));
			this.addParagraph("Patient birth date=" +
							  (patientDoB != null ? DCMObject.getBirthDateFormat().format(patientDoB): "<unknown>"));
			this.addParagraph(" ");

			// Uses getScanDateFormat so the written value can be parsed back. It is quoted because
			// the MEDIUM date-time pattern contains spaces and commas.
			this.addParagraph("Scan date/time=" +
							  (scanDate != null ?
							   ("\"" + ReportGenerator.getScanDateFormat().format(scanDate) + "\"") :
							   "<unknown>"));
			this.addParagraph("Series number=" +
							  (seriesNo != null ? Integer.toString(seriesNo.intValue()) : "<unknown>"));
		}
	} // addImageInfo()


	/**
	 * Adds a manual page break.
	 */
	public abstract void pageBreak();


	/**
	 * Close the report file and do any finalisation (such as adding a footer to the end of the report).
	 *
	 * @throws IOException if the report could not be written.
	 */
	public abstract void generateReport() throws IOException;
	

	/**
	 * The types of report that can be generated.
	 */
	public enum ReportType
	{
		/** A plain text report. */
		TEXT,

		/** A PDF report. */
		PDF
	}
} // class ReportGenerator
