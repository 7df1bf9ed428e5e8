package com.velsavia.util;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.velsavia.graph.DataTable;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.Platform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.prefs.Preferences;

/**
 * A class to generate PDF reports.
 * Certain Jim-specific items are written into the report: the Jim version and
 * the Jim build version.
 */
public class PdfReportGenerator extends ReportGenerator
{
	/** The spacing between lines of text. */
	private static final float LINE_SPACING = 1.5f;

	/** width of the off-screen region, in pixels. */
	private static final int OFF_SCREEN_WIDTH = 800;

	/** height of the off-screen region, in pixels. */
	private static final int OFF_SCREEN_HEIGHT = 400;

	/** The fraction of the available page space occupied by a graph. */
	private static final float GRAPH_OCCUPATION_FRACTION = 0.85f;

	/** The fraction of the available page space occupied by an image. */
	private static final float IMAGE_OCCUPATION_FRACTION = 0.75f;

	/** The PDF file that we're writing to. */
	File pdfFile;

	/** The temporary PDF file that we're writing to. */
	File tempFile;

	/** The PDF document. */
	Document document;
	
	/** The font used for text. */
	Font font = new Font();
	Font tableValuesFont = new Font();
	
	/** The line spacing. */
	private final float leading;
	/**
	 * The current y-position on the page for the next thing to be written.
	 * Set to zero to force new page.
	 */
	float currentPosition = 0.0f;
	
	/**
	 * Constructor.
	 * Sets the document creator when a new PDF file is started.
	 * 
	 * @param analysisName The name of the analysis.
	 * @param pdfFile the PDF file that we are writing to.
	 */
	public PdfReportGenerator(String analysisName,
							  File pdfFile) throws IOException
	{
		// Output goes to a temporary file first and is only copied over pdfFile in
		// generateReport(), so an existing report stays readable while its pages are imported
		// below.
		super();

		this.pdfFile = pdfFile;

		try {
			this.tempFile = File.createTempFile("JimReport", ".pdf");
			// The temporary file is kept until the JVM exits, not just until generateReport()
			// finishes.
			this.tempFile.deleteOnExit();

			PdfReader pdfReader = null;
			PdfWriter pdfWriter = null;
			if (pdfFile.exists()) {
				pdfReader = new PdfReader(pdfFile.getPath());
				// Appending to an existing report takes the page size from its first page,
				// rotation included, instead of the saved preferences.
				this.document = new Document(pdfReader.getPageSizeWithRotation(1));
				// The writer has to exist before document.open() for the imported pages to go into
				// the temporary file.
				pdfWriter = PdfWriter.getInstance(this.document, new FileOutputStream(this.tempFile));
			} else {
				if (this.getPreferredPageOrientation() == PageOrientation.LANDSCAPE)
					this.document = new Document(this.getPreferredPageSize().rotate());
				else
					this.document = new Document(this.getPreferredPageSize());
			}

			// Every text size and spacing below follows from this size. For example, size 10 gives
			// table values at 8 and a leading of 15.
			float fontSize = PDF.getFontSizeForDocument(this.document);
			this.font.setSize(fontSize);
			this.tableValuesFont.setSize(fontSize * 0.8f);
			this.leading = this.font.getSize() * LINE_SPACING;

			Image logoImage = Image.getInstance(LOGO_IM);
			// The logo is squared to the font size so it sits on a header line like one more
			// character.
			logoImage.scaleToFit(fontSize, fontSize);

			// create a logo+text header
			Phrase logo = new Phrase(new Chunk(logoImage, 0.0f, -1.0f));
			logo.setLeading(leading);
			logo.add(new Chunk(" " + analysisName +
							   " report produced by Jim " + Build.getMajorVersion(), this.font));
			// false: the header carries no page number.
			HeaderFooter header = new HeaderFooter(logo, false);
			
			// create the page number phrase in footer
			Phrase pageNphrase = new Phrase("Page ", this.font);
			pageNphrase.setLeading(this.leading);
			// With two phrases the footer is numbered: the page number goes between "Page " and
			// the second phrase.
			HeaderFooter footer = new HeaderFooter(pageNphrase,
												   new Phrase(this.leading));

			// copy the pages of an existing file, or start a new document
			if (pdfFile.exists()) {
				this.document.open();
				int nPages = pdfReader.getNumberOfPages();
				PdfContentByte cb = pdfWriter.getDirectContent();
				// PdfReader pages are numbered from 1, so the loop runs from 1 to nPages
				// inclusive.
				for (int page = 1; page <= nPages; page++) {
					this.document.newPage();
					PdfImportedPage p = pdfWriter.getImportedPage(pdfReader, page);
					Rectangle size = this.document.getPageSize();
					int rotation = pdfReader.getPageRotation(page);
					// Pages stored with a 90 or 270 degree rotation are drawn through a
					// quarter-turn matrix, shifted up by the page height, so they land upright on
					// the unrotated new page.
					if (rotation == 90 || rotation == 270)
						cb.addTemplate(p, 0.0f, -1.0f,
									   1.0f, 0.0f,
									   0.0f, size.getHeight());
					else
						cb.addTemplate(p, 1.0f, 0.0f,
								   	   0.0f, 1.0f,
								   	   0.0f, 0.0f);
				}
				// Header and footer are set only after the imported pages are copied, so they
				// appear on the new pages but not on the copied ones.
				this.document.setHeader(header);
				this.document.setFooter(footer);
						
				// The report's own content always starts on a fresh page after the copied ones.
				this.document.newPage(); // initial page
			} else {
				// Metadata has to be added before the document is opened, which is why the creator
				// is set ahead of open() here.
				this.document.addCreator("Jim Version " + Build.getVersion());
				pdfWriter = PdfWriter.getInstance(this.document, new FileOutputStream(this.tempFile));
				this.document.setHeader(header);
				this.document.setFooter(footer);
				this.document.open(); // initial page
			}
			
			// Strict sequencing keeps images in order with the surrounding text, instead of
			// letting them be deferred past later paragraphs.
			pdfWriter.setStrictImageSequence(true);

			// The page event is the only thing that updates currentPosition, at the end of each
			// paragraph added.
			MyPdfPageEvent event = new MyPdfPageEvent();	
			pdfWriter.setPageEvent(event);
		
			// write the current build details into the report
			this.addParagraph("Build version=\"" + Build.getVersionString() + "\"");
	
			// log the report
			ActionHistoryItem ahi = new ActionHistoryItem(analysisName + " report written");
			this.addParagraph(ahi.toString());
		} catch (Throwable t) {
			// Any failure, checked exceptions included, is rethrown unwrapped from the
			// constructor.
			throw sneakyThrow(t);
		}
	}

	@Override
	public ReportGenerator.ReportType getReportType()
	{
		return ReportGenerator.ReportType.PDF;
	}


	/**
	 * Allows paragraphs to be added easily.
	 *
	 * @param text the text for the paragraph
	 */
	@Override
	public void addParagraph(String text)
	{
		this.addParagraph(new Chunk(text));
	} // addParagraph()

	/**
	 * Allows paragraphs to be added easily with a specified font.
	 *
	 * @param chunk the text for the paragraph with a specified Font object
	 */
	@Override
	public void addParagraph(Chunk chunk)
	{
		// The font taken from the chunk is resized to the report font size. The chunk keeps its
		// style, but not its size.
		Font f = chunk.getFont();
		f.setSize(this.font.getSize());
		chunk.setFont(f);
		this.document.add(new Paragraph(this.leading, chunk));
	} // addParagraph()

	/**
	 * Add a graph to the report, keys will not be printed.
	 * <p>If necessary, the graph will be scaled to fit on the page.
	 *
	 * @param graph the graph to be added
	 * @param title the graph title
	 */
	@Override
	public void addGraph(PlotPanel graph,
						 String title)
	{
		this.addGraph(graph, title, null, null);
	} // addGraph()

	/**
	 * Add a graph to the report. The line and symbol keys will be printed below the graph in the specified format.
	 * <p>If necessary, the graph will be scaled to fit on the page.
	 *
	 * @param graph the graph to be added
	 * @param title the graph title
	 * @param lineKey the line key, or null if not required
	 * @param symbolKey the symbol key, or null if not required
	 */
	@Override
	public void addGraph(PlotPanel graph,
						 String title,
						 String lineKey,
						 String symbolKey)
	{
		// The 800x400 off-screen region fixes a 2:1 aspect ratio that the scaling below relies on.
		java.awt.Rectangle offScreenRegion = new java.awt.Rectangle(OFF_SCREEN_WIDTH, OFF_SCREEN_HEIGHT);

		Rectangle pageSize = this.document.getPageSize();
		float availableWidth = pageSize.getWidth() -
										this.document.leftMargin() -
										this.document.rightMargin();
		float availableHeight = pageSize.getHeight() -
										this.document.topMargin() -
										this.document.bottomMargin();

		// render the image
		BufferedImage graphImage = new BufferedImage(OFF_SCREEN_WIDTH, OFF_SCREEN_HEIGHT,	BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D graphics = graphImage.createGraphics();
		try {
            this.document.add(new Paragraph(this.leading, " "));
			// A TYPE_3BYTE_BGR image starts out black, so it is filled white before the plot is
			// painted.
			graphics.setColor(Color.WHITE);
			graphics.fill(offScreenRegion);
			graph.paintPlot(graphics, new Dimension(OFF_SCREEN_WIDTH, OFF_SCREEN_HEIGHT));
			Image img = Image.getInstance(graphImage, null);		
	
			// scale the image to fit the page
			if (availableWidth > 2.0f * availableHeight) {
				float height = GRAPH_OCCUPATION_FRACTION * availableHeight;
				// limited by the available vertical space, keeping a 2:1 aspect ratio
				img.scaleToFit(2.0f * height, height);
			} else {
				float width = GRAPH_OCCUPATION_FRACTION * availableWidth;
				// limited by the available horizontal space, keeping a 2:1 aspect ratio
				img.scaleToFit(width, width / 2.0f);
			}
		
			// make table with image in it
			PdfPTable table = new PdfPTable(1);
			table.addCell(new Paragraph(this.leading, title, this.font));
			table.addCell(img);
			// The table spans the full width between the margins.
			table.setTotalWidth(this.document.right() - this.document.left());
			table.setSpacingAfter(this.font.getSize());
			// A page break is taken only when the table doesn't fit in the space left but would
			// fit on an empty page. A table taller than a whole page is added where it is and
			// allowed to flow.
			if ((table.getTotalHeight() > this.currentPosition - this.document.bottomMargin()) &&
				(table.getTotalHeight() < availableHeight))
				this.document.newPage();
			this.document.add(table);

			// write the key
			if (symbolKey != null)
				this.addParagraph("Key: solid line=" + lineKey + "; symbols=" + symbolKey);
			else if (lineKey != null)
				this.addParagraph("Key: solid line=" + lineKey);
	
			// insert a blank line
			this.addParagraph(" ");
		} catch (IOException e) {
			throw new DocumentException("couldn't create PDF document: " + e.getMessage());
		} finally {
			// The graphics context is released even when adding to the document fails.
			graphics.dispose();
		}
	} // addGraph()

	/**
	 * Add a picture (slice image) to the report.
	 * 
	 * @param image the image to be added
	 * @param imageColMap the colour mapping for the image
	 * @param low the low display threshold.
	 * @param high the high display threshold.
	 * @param cm the complex mode to use if this is a complex image.
	 * @param title the image title
	 * 
	 * @throws DocumentException if the report couldn't be added to the document.
	 */
	@Override
	public void addImage(ReadableImage image,
						 ColourMapping imageColMap,
						 double low,
						 double high,
						 ComplexMode cm,
						 String title)
	{
		try {
			// The last argument is the floor of the square root of the slice count. For example,
			// 10 slices give 3.
			BufferedImage awtImage = ImageUtils.toBufferedImage(image, imageColMap, low,
												high, cm,
												(int)Math.floor(Math.sqrt(image.getTotalNSlices())));
			this.addPicture(awtImage, title, IMAGE_OCCUPATION_FRACTION);
		} catch (InvalidImageException e2) {
			throw new DocumentException("couldn't create PDF document: " + e2.getMessage());
		}
	} // addImage()

	/**
	 * Add a greyscale image to the report.
	 * 
	 * @param image the image to be added
	 * @param title the image title
	 * 
	 * @throws DocumentException if the report couldn't be added to the report.
	 */
	@Override
	public void addImage(ReadableImage image,
						 String title)
	{
		try {
			// The greyscale version uses fixed display thresholds of 0 and 255, with no colour
			// mapping or complex mode.
			BufferedImage awtImage = ImageUtils.toBufferedImage(image, (ColourMapping) null, 0.0, 255.0, (ComplexMode) null,
												(int)Math.floor(Math.sqrt(image.getTotalNSlices())));
			this.addPicture(awtImage, title, IMAGE_OCCUPATION_FRACTION);
		} catch (InvalidImageException e2) {
			throw new DocumentException("couldn't create PDF document: " + e2.getMessage());
		}
	} // addImage()

	/**
	 * Add a BufferedImage to the report. The best size to make the image will be estimated.
	 * 
	 * @param image the image to be added
	 * @param title the image title above the image
	 * @param maxFractionOfPage the maximum fraction of the page that the image will occupy
	 * 
	 * @throws DocumentException if the picture couldn't be added to the document.
	 */
	@Override
	public void addPicture(BufferedImage image,
							String title,
							float maxFractionOfPage)
	{
		try {
			// Transparent pixels in the picture are rendered as black.
			Image img = Image.getInstance(image, Color.BLACK);
			Rectangle pageSize = this.document.getPageSize();
			float availableWidth = pageSize.getWidth() -
											this.document.leftMargin() -
											this.document.rightMargin();
			float availableHeight = pageSize.getHeight() -
											this.document.topMargin() -
											this.document.bottomMargin();
		
			// The dimension with the smaller page-to-image ratio limits the scale. For example, a
			// 200x100 image on 500x700 available gives ratios 2.5 and 7, so width limits: s =
			// 500*0.75/200 = 1.875, giving 375x187.5.
			if ((availableWidth / img.getWidth()) > (availableHeight / img.getHeight())) {
				// use the available vertical space for the image
				float s = (availableHeight * maxFractionOfPage) / img.getHeight();
				img.scaleToFit(s * img.getWidth(), s * img.getHeight());
			} else {
				float s = (availableWidth * maxFractionOfPage) / img.getWidth();
				// use the available horizontal space for the image
				img.scaleToFit(s * img.getWidth(), s * img.getHeight());
			}
			
			// wrap image with text
			PdfPTable table = new PdfPTable(1);
			table.addCell(new Paragraph(this.leading, title, this.font));
			PdfPCell cell = new PdfPCell(img, false);
			// The cell height is fixed to the scaled image height so the image isn't rescaled to
			// fit the cell.
			cell.setFixedHeight(img.getScaledHeight());
			table.addCell(cell);
			// The table is locked to the scaled image width, so the title wraps at the image's
			// width, not the page's.
			table.setTotalWidth(new float[]{img.getScaledWidth()});
			table.setLockedWidth(true);
			table.setSpacingAfter(this.font.getSize());
			// This uses the same page-break rule as addGraph: break only if the table won't fit in
			// the remaining space but will fit on an empty page.
			if ((table.getTotalHeight() > this.currentPosition - this.document.bottomMargin()) &&
				(table.getTotalHeight() < availableHeight))
				this.document.newPage();
			this.document.add(table);
	
			// insert a blank line
			this.addParagraph(" ");
		} catch (IOException e) {
			throw new DocumentException("couldn't create PDF document: " + e.getMessage());
		} catch (DocumentException e2) {
			throw new DocumentException("couldn't create PDF document: " + e2.getMessage());
		}
	} // addPicture()

	/**
	 * Add a table to the PDF document, formatting the table values in the same way.
	 * 
	 * @param title the table title.
	 * @param columnTitles the column titles.
	 * @param data the data for the table.
	 * @param format The format to apply to the table values.
	 * 
	 * @throws DocumentException if the table couldn't be added to the document.
	 */
	@Override
	public void addTable(String title,
						 String[] columnTitles,
						 double[][] data,
						 DecimalFormat format)
	{
		// One format per column title, all the same, so columnTitles decides how many columns are
		// formatted.
		DecimalFormat[] formats = new DecimalFormat[columnTitles.length];
		Arrays.fill(formats, format);
		this.addTable(title, columnTitles, data, formats);
	}

	/**
	 * Add a table to the PDF document, using a different format for each column of table values.
	 * 
	 * @param title the table title.
	 * @param columnTitles the column titles.
	 * @param data the data for the table.
	 * @param formats the format to apply to the table values for each column.
	 *
	 * @throws DocumentException if the table couldn't be added to the document.
	 */
	@Override
	public void addTable(String title,
						 String[] columnTitles,
						 double[][] data,
						 DecimalFormat[] formats)
	{
		DataTable table = new DataTable(title, (String) null, columnTitles, formats);
		// Rows are added without row titles.
		for (double[] row : data)
			table.addRow((String) null, row);
		this.addTable(table);
	}

	/**
	 * Convenience method to add a formatted TextTable quickly to a PDF file.
	 * PdfReportGenerator-specific version of this method.
	 *
	 * @param title the title to appear in the heading of the table.
	 * @param columnTitles a 1-D String array containing titles for the columns.
	 * @param rowTitles a 1-D String array containing titles for the rows.
	 * @param valuesAsStrings a 2-D String array containing values for the rows and columns.
	 */
	@Override
	public void addTable(String title,
						 String[] columnTitles,
						 String[] rowTitles,
						 String[][] valuesAsStrings)
	{
		TextTable table = new TextTable(title, columnTitles, rowTitles, valuesAsStrings);
		Rectangle pageSize = this.document.getPageSize();
		float availableHeight = pageSize.getHeight() -
				this.document.topMargin() -
				this.document.bottomMargin();

		try {
			// we might need to split the table across pages
			for (PdfPTable t : table.getPdfPTables(this.leading, this.font, this.tableValuesFont)) {
				// new page if necessary
				if ((t.getTotalHeight() > this.currentPosition - this.document.bottomMargin()) &&
					(t.getTotalHeight() < availableHeight))
					this.document.newPage();
				this.document.add(t);

				// insert a blank line
				this.addParagraph(" ");
			}
		} catch (Exception e) {
			// Any failure while building or adding the tables is reported as a DocumentException
			// carrying the original message.
			throw new DocumentException("couldn't create PDF document: " + e.getMessage());
		}
	} // addTable()


	/**
	 * Convenience method to add a formatted DataTable quickly to a PDF file.
	 * PdfReportGenerator-specific version of this method.
	 *
	 * @param table the DataTable to be added.
	 */
	@Override
	public void addTable(DataTable table)
	{
		Rectangle pageSize = this.document.getPageSize();
		float availableHeight = pageSize.getHeight() -
				this.document.topMargin() -
				this.document.bottomMargin();

		try {
			// we might need to split the table across pages
			for (PdfPTable t : table.toPdfTables(this.leading, this.font, this.tableValuesFont)) {
				// new page if necessary
				if ((t.getTotalHeight() > this.currentPosition - this.document.bottomMargin()) &&
					(t.getTotalHeight() < availableHeight))
					this.document.newPage();
				this.document.add(t);

				// insert a blank line
				this.addParagraph(" ");
			}
		} catch (Exception e) {
			// The stack trace is printed here because only the message is carried into the
			// DocumentException.
			e.printStackTrace();
			throw new DocumentException("couldn't create PDF document: " + e.getMessage());
		}
	} // addTable()

	/**
	 * Closes the current page and goes to the next page.
	 */
	@Override
	public void pageBreak()
	{
		this.document.newPage();
	} // pageBreak()

	/**
	 * Close the document.
	 */
	@Override
	public void generateReport() throws IOException
	{	
		// The document is closed below, so this must be the last call made on the generator.
		// Nothing can be added afterwards.
		this.addParagraph("End of report.");

		// this is the end of the document
		this.document.close();

		// copy the temporary file to the output
		try (FileOutputStream fos = new FileOutputStream(this.pdfFile)) {
			// Opening the FileOutputStream truncates pdfFile, and its whole content is replaced by
			// the temporary file.
			Files.copy(tempFile.toPath(), fos);
			try {
				// A failure to set POSIX permissions is ignored, for example on a filesystem that
				// doesn't support them, so the report is still written.
				Files.setPosixFilePermissions(this.pdfFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
			} catch (Exception e) {
				// ignore
			};
		} catch (IOException e2) {
			throw sneakyThrow(e2);
		}
	}

	/** Array holding the logo GIF file. */
	private static final byte LOGO_BYTES[] = {
    71, 73, 70, 56, 57, 97, 64, 0, 64, 0, -58, 0, 0, 0, 0, 0, 3, 3, 3, 5, 5, 5, 25, 25, 25, 33, 33, 33, 24, 24, 24, 4,
    4, 4, 8, 8, 8, 31, 31, 31, 70, 70, 70, -61, -61, -61, 21, 21, 21, -121, -121, -121, 103, 103, 103, -107, -107,
    -107, 11, 11, 11, -125, -125, -125, 115, 115, 115, 126, 126, 126, -106, -106, -106, 19, 19, 19, 121, 121, 121,
    -127, -127, -127, -86, -86, -86, -115, -115, -115, 110, 110, 110, -118, -118, -118, -32, -32, -32, -101, -101,
    -101, -128, -128, -128, -123, -123, -123, 120, 120, 120, -116, -116, -116, -1, -1, -1, 0, 0, -1, -5, -5, -5, -4,
    -4, -4, -3, -3, -3, -2, -2, -2, -10, -10, -10, -9, -9, -9, -8, -8, -8, -6, -6, -6, -17, -17, -17, -15, -15, -15,
    -12, -12, -12, -28, -28, -28, -24, -24, -24, -19, -19, -19, -14, -14, -14, -37, -37, -37, -30, -30, -30, -22,
    -22, -22, -13, -13, -13, -41, -41, -41, -31, -31, -31, -20, -20, -20, -51, -51, -51, -18, -18, -18, -50, -50,
    -50, -38, -38, -38, -27, -27, -27, -46, -46, -46, -35, -35, -35, -23, -23, -23, -16, -16, -16, -25, -25, -25,
    -54, -54, -54, -43, -43, -43, -7, -7, -7, -78, -78, -78, -77, -77, -77, -11, -11, -11, -26, -26, -26, -21, -21,
    -21, -47, -47, -47, -58, -58, -58, -53, -53, -53, -33, -33, -33, -67, -67, -67, -29, -29, -29, -48, -48, -48,
    -44, -44, -44, -40, -40, -40, -34, -34, -34, -73, -73, -73, -60, -60, -60, -59, -59, -59, -57, -57, -57, -39,
    -39, -39, -75, -75, -75, -69, -69, -69, -64, -64, -64, -49, -49, -49, -74, -74, -74, -71, -71, -71, -66, -66,
    -66, -36, -36, -36, -76, -76, -76, -68, -68, -68, -70, -70, -70, -63, -63, -63, -42, -42, -42, -72, -72, -72,
    -65, -65, -65, -56, -56, -56, -45, -45, -45, -62, -62, -62, -52, -52, -52, -55, -55, -55, 127, 127, 127, -97,
    -97, -97, -117, -117, -117, -124, -124, -124, -119, -119, -119, -120, -120, -120, -94, -94, -94, -109, -109,
    -109, -110, -110, -110, 109, 109, 109, 119, 119, 119, -122, -122, -122, 117, 117, 117, 30, 30, 30, 78, 78, 78,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, 33, -2, 21, 67, 114, 101, 97, 116, 101, 100, 32, 119, 105, 116, 104, 32, 84,
    104, 101, 32, 71, 73, 77, 80, 0, 44, 0, 0, 0, 0, 64, 0, 64, 0, 0, 7, -2, -128, 0, -126, -125, -124, -123, -122,
    -121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -111, -110, -109, -108, -107, -106, -117, 1, -103,
    -102, -103, 2, -99, 2, 3, -96, 3, 4, -93, 4, 5, -90, -89, -90, -92, 4, -95, 3, -98, 2, -101, -101, -112, -80,
    -102, -82, -84, -86, -88, -88, -86, -84, -82, -77, -103, -78, -67, -75, -95, -73, -72, -87, -92, -69, -98, -67,
    1, -65, -77, -63, -96, -61, -60, -70, -95, -68, -67, -112, 6, -42, 6, 7, -39, 7, 8, -36, 8, 9, -33, 9, 10, -30,
    -29, -28, -27, 10, -32, 9, -35, 8, -38, 7, -41, 6, -43, -41, -20, -22, -24, -26, -11, -29, -24, -22, -20, -18,
    -16, -42, -14, -35, -12, -10, -22, -31, -21, -90, -17, 26, 63, 108, -38, -26, -127, 11, 40, 16, 92, 62, 109, -5,
    30, -71, 90, 64, 113, 1, 57, 6, 24, 25, 52, -40, -40, -64, -127, -57, -113, 30, 57, 54, 0, 65, 18, 4, -71, -118,
    11, 92, 65, -102, 88, -15, 98, 70, -111, 32, 65, -118, 44, 105, 114, 28, 74, -107, 18, 61, -95, 116, -119, 17,
    102, -52, -112, 28, 105, -98, -84, -120, -45, 17, 75, -118, 60, 53, 114, -4, 9, 116, -93, 80, -101, 68, 61, 65,
    122, 64, -11, 65, 70, 6, 16, -78, 66, -120, -64, 53, -126, -124, -81, 18, 38, -120, 29, 43, 22, -84, -124, -82,
    17, -76, 66, -72, 90, -11, -63, -44, -86, -2, 87, -43, -94, 53, 75, -106, -84, 89, -76, 106, -39, 86, 125, 75, 53,
    -82, -42, -71, 96, -21, -114, -67, -37, 53, 111, -58, -74, 124, -83, 102, -108, -37, -107, -82, -32, 9, -124, -71,
    26, -58, -120, -8, 17, -123, -53, 20, -56, 85, -40, 92, -63, -126, 103, 11, 23, 66, 95, -64, 64, -70, 52, 105,
    -47, 23, 62, 91, -32, 92, -127, 28, 102, 10, -112, 94, 107, -26, -84, 26, -75, 105, -45, -88, 85, -77, 118, -115,
    57, 54, -26, -39, -101, 107, -117, -66, 93, 58, -9, -25, -35, -29, 94, -5, -66, 12, -68, -13, 103, -37, -60, 49,
    24, -9, -116, 92, -100, -14, 71, 87, -81, 102, -40, -98, 65, -125, 119, 13, -86, 55, -120, 31, 47, 94, -11, 119,
    13, -36, 51, 100, -49, 8, 105, 61, -58, -12, -25, -61, -109, 31, 111, -2, 123, 122, -9, 12, -38, -69, -121, -1,
    93, -2, -4, 13, -11, 121, 119, -97, 123, -6, -83, -57, -97, 119, -2, -51, 23, 32, 122, -36, -31, 7, 9, 57, 28, 68,
    -56, 65, 7, 20, 118, -32, -63, -123, 30, 124, -96, -31, 7, -1, -119, -73, -31, 7, 24, 122, 80, 97, 7, 18, 114,
    64, -50, -125, -29, -108, 56, 98, -120, 31, 118, -72, -63, -121, 33, -114, 88, -30, -119, -113, 64, 40, -31, -118,
    24, -74, -40, 33, -116, 24, -54, 40, 33, -115, -114, -40, 24, 33, -114, 23, -22, -8, 31, -113, 23, -6, -2, 24, 33,
    -112, -115, -112, -29, -58, -109, 110, -68, 33, -27, 27, 112, 84, 9, 71, 28, 88, -58, 97, 79, -106, 113, 88, 9,
    -57, -108, 111, 64, -23, 6, -109, -116, 56, 9, 37, -104, 94, 114, -71, 101, -106, 94, -126, 41, 38, -103, -117,
    -104, -7, 36, -102, 86, -86, 89, 15, -105, 109, 78, -7, -26, 56, 40, -118, 35, 38, -99, 85, -38, 105, 14, -98, 86,
    -70, 9, 37, -100, -118, -112, 35, -57, -94, 114, -104, 54, -57, -93, 115, -112, -29, 34, 57, -112, -50, 97, 26,
    -93, 114, 32, -102, -120, -94, -116, 58, 10, -87, -92, 29, 82, 10, -23, -91, -116, 106, -118, 8, -89, -117, 122,
    -6, 40, -88, -1, -119, -6, 40, -87, -117, -102, 122, 8, -86, -115, -106, 86, 41, -85, -13, -71, 106, 105, 105,
    -104, -54, 106, -56, 85, 52, -47, 33, 44, 29, 117, 20, 91, -121, 15, -56, -6, 112, -34, 121, -55, -6, 96, 108, 29,
    -61, -46, 65, -45, 85, 5, 50, 16, -20, -80, -49, 54, -69, -20, 119, -51, 62, 27, -19, -76, -20, 97, -105, -47,
    -75, -62, 102, -101, -20, -74, -34, 117, 107, -20, -73, 37, 81, 43, 46, 70, -28, 18, 107, -84, -74, -24, -86, 91,
    44, -69, 36, -71, -21, 8, 64, -30, 84, -102, -61, -65, 57, -40, 33, -80, 29, 119, 20, 108, 112, -63, 3, -37, 1,
    112, 14, -73, -34, 3, 14, 36, -4, 42, -32, 47, -64, 9, -12, 31, 124, 112, -62, 11, 55, 44, 14, 58, 16, 47, 52,
    -50, -60, -1, 86, 108, 49, -62, 3, 103, -4, -87, -61, -33, 116, -4, -115, -82, 11, -117, 60, 50, -58, 0, 107, 124,
    -50, -61, -113, -76, 117, -43, 121, 31, -30, -95, 51, 30, 121, -12, -20, 115, -49, 59, -29, -15, -31, 121, 122, 81,
    -107, -40, -51, -33, -27, -68, -13, -49, 63, 7, 61, -12, 119, 69, -69, 85, 51, 92, 25, -31, -68, 97, -48, 76, -5,
    -20, -12, -122, 68, 31, -74, -41, -44, 125, 85, -99, -12, -43, 75, 103, -99, -57, -42, 26, 118, 77, -39, -41,
    -114, -72, -125, -54, 85, 122, -60, -83, 7, -42, 102, 7, 45, -73, 30, 87, -95, 18, 81, -37, -41, -68, -99, -47,
    -35, 116, 103, 109, -73, -36, 121, -97, -78, 119, 35, 110, -97, 2, -73, -36, -127, 51, 61, 120, -36, -123, -101,
    114, 56, 35, -119, -101, -78, 120, -36, -115, 55, -67, -13, -35, -111, 23, 48, -7, 34, -82, -72, -78, -57, -24,
    123, -16, 97, 58, 31, 12, -103, 115, 58, 31, -92, -17, 17, -70, 84, 57, -67, -34, -6, -22, -87, -105, -77, 122,
    -21, -81, 119, -78, 82, -18, -77, -97, 94, 59, 57, -73, -109, -98, -69, 0, -69, -53, 78, 58, -19, -65, -117, 19,
    -4, -24, -61, 95, -30, -4, -13, -48, 71, 47, -3, -12, -44, 87, 95, 73, 32, 0, 59
};
	/** Logo as an Image.	*/
	public static final Image LOGO_IM;

	static {
		try {
			// If the embedded logo can't be decoded, class initialisation fails with an
			// InternalError.
			LOGO_IM = Image.getInstance(LOGO_BYTES);
		} catch (BadElementException e) {
			throw new InternalError(e.getMessage());
		} catch (MalformedURLException e) {
			throw new InternalError(e.getMessage());
		} catch (IOException e) {
			throw new InternalError(e.getMessage());
		}

	}

	/** Our own version of PdfPageEventHelper so we can get the current
		position on the page whenever we want.
	 */
	private class MyPdfPageEvent extends PdfPageEventHelper
	{
		/** Get the y value at the current location on the page. */
		@Override
		public void onParagraphEnd(PdfWriter writer,
								   Document document,
								   float paragraphPosition)
		{
			// This records the position below the paragraph just added, which the page-break
			// checks compare against the bottom margin.
			currentPosition = paragraphPosition;
		}
	}


	/**
	 * Returns the page size.
	 * By default, this will return the page size stored in the user Preferences; it may be modified
	 * using the savePreferredPageSize() method.
	 * @see PageSize
	 */
	public static PageSize getPreferredPageSize()
	{
		// All four preference methods share this one Preferences node, so size and orientation are
		// saved and read together.
		return PDF.getPreferredPageSize(Preferences.userRoot().node("/com/velsavia/util/ReportGenerator"));
	}

	/**
	 * Returns the page orientation.
	 * By default, this will return the page orientation stored in the user Preferences; it may be modified
	 * using the savePreferredPageOrientation() method.
	 * @see PageOrientation
	 */
	public static PageOrientation getPreferredPageOrientation()
	{
		return PDF.getPreferredPageOrientation(Preferences.userRoot().node("/com/velsavia/util/ReportGenerator"));
	}

	/**
	 * Sets the preferred page size in the application's user Preferences.
	 * This will be used when the getPreferredPageSize() method is called and a previously-generated PDF file is not being modified.
	 *
	 * @param pageSize The new preferred page size.
	 */
	public static void savePreferredPageSize(PageSize pageSize)
	{
		PDF.savePreferredPageSize(Preferences.userRoot().node("/com/velsavia/util/ReportGenerator"),
							   pageSize);
	}
	/**
	 * Sets the preferred page orientation in the application's user Preferences.
	 * This will be used when the getPreferredPageOrientation() method is called.
	 *
	 * @param pageOrientation The new preferred page orientation.
	 */
	public static void savePreferredPageOrientation(PageOrientation pageOrientation)
	{
		PDF.savePreferredPageOrientation(Preferences.userRoot().node("/com/velsavia/util/ReportGenerator"),
									  pageOrientation);
	}

	/** Rethrows any Throwable without wrapping it, even if it is a checked exception. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Casting to the unchecked type parameter lets checked exceptions escape undeclared. The
		// RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
		// sees the path end.
		throw (T) thrown;
	}
}
