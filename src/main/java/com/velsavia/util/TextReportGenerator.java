package com.velsavia.util;

import com.lowagie.text.Chunk;
import com.velsavia.graph.DataTable;
import com.velsavia.graph.GraphElement;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.Platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Class that writes the results of a report out in a text format, one line per result.
 */
public class TextReportGenerator extends ReportGenerator
{
	private final PrintStream ps;
	private final boolean closeStreamAfterGeneration;

	/** indent for report elements */
	private static final String INDENT = "  ";

	/**
	 * Construct a TextReportGenerator.
	 *
	 * @param title     The title of the report.
	 * @param writeFile The file to write the report to.
	 */
	public TextReportGenerator(String title,
							   File writeFile) throws IOException
	{
		try
		{
			// The result is unused. An unresolvable path throws IOException here, which is
			// rethrown below.
			writeFile.getCanonicalPath();

			// An existing file is appended to, never truncated. newFile is true only when the file
			// did not exist.
			boolean appendingToExistingFile = false;
			if (writeFile.exists())
				appendingToExistingFile = true;
			boolean newFile = !writeFile.exists() && !appendingToExistingFile;

			// Autoflush is on, so every println reaches the file and a report cut short keeps the
			// lines already written.
			this.ps = new PrintStream(new FileOutputStream(writeFile.getAbsolutePath(),
				appendingToExistingFile),
				true);
			// Permissions are set only on files this constructor creates, so existing files keep
			// theirs.
			if (newFile)
			{
				// set the file permissions to something reasonable
				try
				{
					// On non-POSIX file systems this throws, and the exception is ignored.
					Files.setPosixFilePermissions(writeFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
				}
				catch (Exception ex)
				{
					// didn't set them - not a POSIX system
				}
			}

			// This generator opened the stream, so generateReport closes it.
			this.closeStreamAfterGeneration = true;

			this.printHeader(title);
		}
		catch (IOException ex)
		{
			// The IOException is rethrown unchanged.
			throw sneakyThrow(ex);
		}
	} // constructor


	/**
	 * Construct a TextReportGenerator.
	 *
	 * @param title     The title of the report.
	 * @param ps        A PrintStream to use for the report output.
	 */
	public TextReportGenerator(String title,
							   PrintStream ps)
	{
		this.ps = ps;
		// The stream belongs to the caller and is left open after generateReport.
		this.closeStreamAfterGeneration = false;

		this.printHeader(title);
	} // constructor


	private void printHeader(String title)
	{
		// Matches "End Report" in generateReport. The lines that follow go through addParagraph,
		// so they are indented.
		this.ps.println("Begin Report");
		this.addParagraph(title + " report produced by Jim " + Build.getMajorVersion());
		this.addParagraph("Build version=\"" + Build.getVersion() + "\"");
		this.addParagraph(new ActionHistoryItem(title + " report written").toString());
	} // printHeader()


	@Override
	public ReportGenerator.ReportType getReportType()
	{
		return ReportGenerator.ReportType.TEXT;
	} // getReportType()


	@Override
	public void addParagraph(String text)
	{
		this.ps.println(INDENT + text);
	} // addParagraph()


	@Override
	public void addParagraph(Chunk newChunk)
	{
		// Only the chunk's text is written; its formatting is dropped.
		this.ps.println(INDENT + newChunk.getContent());
	} // addParagraph()


	@Override
	public void addGraph(PlotPanel plotPanel,
						 String caption)
	{
		// The Y title comes from the panel label. yUnits is not used in text output.
		this.addGraph(plotPanel, caption, plotPanel.getYLabel(), null);
	} // addGraph()


	@Override
	public void addGraph(PlotPanel plotPanel,
						 String caption,
						 String yTitle, String yUnits)
	{
		this.addParagraph(caption);

		String xTitle = plotPanel.getXLabel();
		if (plotPanel.hasSeries())
		{
			// Writes one two-column table (x, y) per series at six decimal places. Each y array
			// must be at least as long as its x array.
			for (GraphElement graphElement : plotPanel.getSeries())
			{
				double[] xvals = graphElement.getXValues();
				double[] yvals = graphElement.getYValues();
				double[][] values = new double[xvals.length][2];
				for (int i = 0; i < xvals.length; i++)
				{
					values[i][0] = xvals[i];
					values[i][1] = yvals[i];
				}
				this.addTable(null, new String[]{xTitle, yTitle}, values, LocaleIndependentFormats.SIX_DP_FORMAT);
			} // for
		} // if plotPanel.hasSeries()
	} // addGraph()


	/**
	 * Images and pictures produce no output in a text report.
	 */
	@Override
	public void addImage(ReadableImage image,
						 ColourMapping cMap,
						 double newViewMin,
						 double newViewMax,
						 ComplexMode complexMode,
						 String caption)
	{
	} // addImage()


	@Override
	public void addImage(ReadableImage image,
						 String caption)
	{

	} // addImage()


	@Override
	public void addPicture(BufferedImage picture, String caption, float dpmm)
	{
	} // addPicture()


	@Override
	public void addTable(String title,
						 String[] columnHeaders,
						 double[][] values,
						 DecimalFormat format)
	{
		// The column count is taken from the headers, with the same format for every column.
		DecimalFormat[] formats = new DecimalFormat[columnHeaders.length];
		Arrays.fill(formats, format);
		this.addTable(title, columnHeaders, values, formats);
	} // addTable()


	@Override
	public void addTable(String title,
						 String[] columnHeaders,
						 double[][] values,
						 DecimalFormat[] formats)
	{
		DataTable dataTable = new DataTable(title, null, columnHeaders, formats);
		for (double[] row : values)
			dataTable.addRow(null, row);

		this.addTable(dataTable);
	} // addTable()


	@Override
	public void addTable(DataTable dataTable)
	{
		dataTable.print(this.ps, INDENT);
	} // addTable()


	@Override
	public void addTable(String title,
						 String[] columnHeaders,
						 String[] rowHeaders,
						 String[][] values)
	{
		TextTable table = new TextTable(title, columnHeaders, rowHeaders, values);
		table.write(this.ps, INDENT);
	} // addTable()


	/**
	 * Text output has no pages, so this does nothing.
	 */
	@Override
	public void pageBreak()
	{
	} // pageBreak()


	@Override
	public void generateReport() throws IOException
	{
		try
		{
			// Written for caller-owned streams too; only owned streams are closed.
			this.ps.println("End Report");
			if (this.closeStreamAfterGeneration)
			{
				try
				{
					this.ps.close();
				}
				finally
				{
					// PrintStream swallows I/O errors, so checkError after close is the only way
					// to detect a failed write. It runs in finally, so the check happens even if
					// close throws.
					if (this.ps.checkError())
						throw new IOException("error writing report; report is incomplete");
				}
			}
		}
		catch (IOException ex)
		{
			throw sneakyThrow(ex);
		}
	} // generateReport()


	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the checked exception is thrown unchanged. The
		// RuntimeException return type lets callers write "throw sneakyThrow(ex)".
		throw (T) thrown;
	} // sneakyThrow()

} // class TextReportGenerator
