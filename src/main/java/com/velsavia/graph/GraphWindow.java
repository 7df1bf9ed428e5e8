package com.velsavia.graph;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Beep;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.PDFFileChooser;
import com.velsavia.util.PdfReportGenerator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A window that shows a graph (a {@link PlotPanel}) with a readout of the values under the mouse
 * cursor, a "Graph" menu to write the graph data to a file, export it as PDF and set the graph
 * preferences, and a "Done" button that hides the window.
 * <p>
 * Subclasses add their own controls to the {@link #rangePanel}, {@link #readoutPrefixPanel} and
 * {@link #extrasPanel}.
 */
public class GraphWindow extends JFrame
{
	/**
	 * The preferences node for the graph appearance.
	 */
	static final String PREFERENCES_NODE = "/com/velsavia/graph";

	/** Preference keys and defaults for the graph appearance. */
	static final String BACKGROUND_COLOR_KEY = "backgroundColor";
	static final String AXIS_COLOR_KEY = "axisColor";
	static final String TEXT_COLOR_KEY = "textColor";
	static final String HIGHLIGHT_COLOR_KEY = "highlightColor";
	static final String LINE_COLOR_KEY = "lineColor";
	static final String SYMBOL_COLOR_KEY = "symbolColor";
	static final String SYMBOL_SIZE_KEY = "symbolSize";
	static final String FONT_SIZE_KEY = "fontSize";
	static final String TICK_LENGTH_KEY = "tickLength";
	static final Color DEFAULT_BACKGROUND_COLOR = Color.WHITE;
	static final Color DEFAULT_AXIS_COLOR = Color.BLACK;
	static final Color DEFAULT_TEXT_COLOR = Color.BLACK;
	static final Color DEFAULT_HIGHLIGHT_COLOR = Color.RED;
	static final Color DEFAULT_LINE_COLOR = Color.BLUE;
	static final Color DEFAULT_SYMBOL_COLOR = Color.BLUE;
	static final int DEFAULT_SYMBOL_SIZE = 4;
	static final int DEFAULT_FONT_SIZE = 10;
	static final int DEFAULT_TICK_LENGTH = 4;

	/**
	 * The panel that plots the graph.
	 */
	public final PlotPanel graphPanel;

	/**
	 * The window that created this graph window; may be null.
	 */
	protected final Window parentWindow;

	/**
	 * The panel beneath the graph for controls added by a subclass (e.g. range or units controls).
	 */
	protected final JPanel rangePanel = new JPanel(new GridBagLayout());

	/**
	 * The panel at the start of the readout, for readout items added by a subclass.
	 */
	protected final JPanel readoutPrefixPanel = new JPanel(new GridBagLayout());

	/**
	 * The panel for extra components added by a subclass; shown only if the window was made with
	 * extras.
	 */
	protected final JPanel extrasPanel = new JPanel();

	/**
	 * The readout of the x value under the mouse cursor.
	 */
	protected final JLabel xText = new JLabel(" ");

	/**
	 * The readout of the y value under the mouse cursor.
	 */
	protected final JLabel yText = new JLabel(" ");

	/**
	 * The labels of the readout values and their units.
	 */
	private final JLabel xLabel = new JLabel(), yLabel = new JLabel(), xUnitsLabel = new JLabel(), yUnitsLabel = new JLabel();

	/**
	 * The button that hides this window.
	 */
	private final JButton doneButton = new JButton("Done");

	/**
	 * The file chooser used to write the graph; created when first needed.
	 */
	GraphFileChooser graphWriteChooser = null;

	/**
	 * Constructs a graph window with a plot panel of its own.
	 *
	 * @param title       the window title.
	 * @param parent      the window that creates this graph window; may be null.
	 * @param sliceNumber the (zero-based) slice number that the graph refers to, shown in the title,
	 *                    or null if none.
	 * @param pixelValues whether the graph plots pixel values (compact number formats).
	 * @param withMenu    whether the window has the "Graph" menu (write, export, preferences).
	 * @param withExtras  whether the window shows the panel of extra components.
	 */
	public GraphWindow(final String title,
	                   final Window parent,
	                   final Integer sliceNumber,
	                   final boolean pixelValues,
	                   final boolean withMenu,
	                   final boolean withExtras)
	{
		this(title, parent, sliceNumber, null, null, pixelValues, withMenu, withExtras);
	}

	/**
	 * Constructs a graph window with a plot panel of its own and the "Graph" menu.
	 *
	 * @param title       the window title.
	 * @param parent      the window that creates this graph window; may be null.
	 * @param sliceNumber the (zero-based) slice number that the graph refers to, shown in the title,
	 *                    or null if none.
	 * @param pixelValues whether the graph plots pixel values (compact number formats).
	 */
	public GraphWindow(final String title,
	                   final Window parent,
	                   final Integer sliceNumber,
	                   final boolean pixelValues)
	{
		this(title, parent, sliceNumber, null, null, pixelValues, true, false);
	}

	/**
	 * Constructs a graph window with a plot panel of its own and the "Graph" menu.
	 *
	 * @param title       the window title.
	 * @param parent      the window that creates this graph window; may be null.
	 * @param pixelValues whether the graph plots pixel values (compact number formats).
	 */
	public GraphWindow(final String title,
	                   final Window parent,
	                   final boolean pixelValues)
	{
		this(title, parent, null, null, null, pixelValues, true, false);
	}

	/**
	 * Constructs a graph window with a given plot panel and the "Graph" menu.
	 *
	 * @param title      the window title.
	 * @param parent     the window that creates this graph window; may be null.
	 * @param icon       the window icon, or null for the default.
	 * @param graphPanel the plot panel to show.
	 */
	public GraphWindow(final String title,
	                   final Window parent,
	                   final Image icon,
	                   final PlotPanel graphPanel)
	{
		this(title, parent, null, icon, graphPanel, false, true, false);
	}

	/**
	 * Constructs the window.
	 */
	private GraphWindow(final String title,
	                    final Window parent,
	                    final Integer sliceNumber,
	                    final Image icon,
	                    final PlotPanel panel,
	                    final boolean pixelValues,
	                    final boolean withMenu,
	                    final boolean withExtras)
	{
		super(sliceTitle(title, sliceNumber));
		this.parentWindow = parent;
		if (icon != null)
			this.setIconImage(icon);
		else if (parent instanceof JFrame && ((JFrame) parent).getIconImage() != null)
			this.setIconImage(((JFrame) parent).getIconImage());
		this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		if (panel == null)
			this.graphPanel = new PlotPanel(this, pixelValues);
		else
		{
			this.graphPanel = panel;
			this.graphPanel.setListener(this);
		}

		if (withMenu)
		{
			GraphMenuListener menuListener = new GraphMenuListener(this);
			JMenuBar menuBar = new JMenuBar();
			JMenu graphMenu = new JMenu("Graph");
			for (String command : new String[] {"Write", "Export as PDF", "Preferences ..."})
			{
				JMenuItem item = new JMenuItem(command);
				item.setActionCommand(command);
				item.addActionListener(menuListener);
				graphMenu.add(item);
			}
			menuBar.add(graphMenu);
			this.setJMenuBar(menuBar);
		}

		// the readout: the subclass's prefix, then the x and y values with their labels and units
		JPanel readoutPanel = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(readoutPanel, this.readoutPrefixPanel, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(readoutPanel, this.xLabel, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 2);
		GridBagConstrainer.constrain(readoutPanel, this.xText, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 2);
		GridBagConstrainer.constrain(readoutPanel, this.xUnitsLabel, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 10);
		GridBagConstrainer.constrain(readoutPanel, this.yLabel, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 2);
		GridBagConstrainer.constrain(readoutPanel, this.yText, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 2);
		GridBagConstrainer.constrain(readoutPanel, this.yUnitsLabel, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 10);
		GridBagConstrainer.constrain(readoutPanel, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
		this.doneButton.addActionListener(e -> GraphWindow.this.setVisible(false));
		GridBagConstrainer.constrain(readoutPanel, this.doneButton, GridBagConstraints.RELATIVE, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);

		JPanel contentPane = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(contentPane, this.graphPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
		                             GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 2, 2, 2, 2);
		GridBagConstrainer.constrain(contentPane, this.rangePanel, 0, GridBagConstraints.RELATIVE, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 2, 0, 2);
		if (withExtras)
			GridBagConstrainer.constrain(contentPane, this.extrasPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
			                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 2, 0, 2);
		GridBagConstrainer.constrain(contentPane, readoutPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 2, 2, 2, 2);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(contentPane, BorderLayout.CENTER);

		this.setReadout(GridMode.XY, "x=", "y=", null, null);
		this.pack();
		if (parent != null)
			this.setLocationRelativeTo(parent);
	}

	/**
	 * Gives a window title that names the slice that the graph refers to.
	 *
	 * @param title       the window title.
	 * @param sliceNumber the (zero-based) slice number, or null if none.
	 * @return the title, followed by the 1-based slice number if there is one.
	 */
	protected static String sliceTitle(final String title, final Integer sliceNumber)
	{
		return (sliceNumber == null) ? title : title + " (slice " + (sliceNumber + 1) + ")";
	}

	/**
	 * Enables or disables the menus of this window (write, export, preferences), if it has them.
	 *
	 * @param enabled true to enable the menus.
	 */
	public void setEnableFileMenu(final boolean enabled)
	{
		final JMenuBar menuBar = this.getJMenuBar();
		if (menuBar != null)
			for (int i = 0; i < menuBar.getMenuCount(); i++)
				menuBar.getMenu(i).setEnabled(enabled);
	}

	/**
	 * Sets the title and the icon of this window.
	 *
	 * @param title the title.
	 * @param icon  the icon, or null to keep the current one.
	 */
	public void setTitle(final String title, final Image icon)
	{
		this.setTitle(title);
		if (icon != null)
			this.setIconImage(icon);
	}

	/**
	 * Sets up the readout of the values under the mouse cursor.
	 *
	 * @param mode   which values are read out: both (XY), the x value only (X_ONLY), the y value
	 *               only (Y_ONLY), or none (NONE).
	 * @param xLabel the label before the x value, e.g. "Time point="; null for none.
	 * @param yLabel the label before the y value; null for none.
	 * @param xUnits the units after the x value; null for none.
	 * @param yUnits the units after the y value; null for none.
	 */
	public void setReadout(final GridMode mode,
	                       final String xLabel,
	                       final String yLabel,
	                       final String xUnits,
	                       final String yUnits)
	{
		final boolean showX = (mode == GridMode.XY || mode == GridMode.X_ONLY);
		final boolean showY = (mode == GridMode.XY || mode == GridMode.Y_ONLY);
		this.xLabel.setText(xLabel == null ? "" : xLabel);
		this.yLabel.setText(yLabel == null ? "" : yLabel);
		this.xUnitsLabel.setText(xUnits == null ? "" : xUnits);
		this.yUnitsLabel.setText(yUnits == null ? "" : yUnits);
		this.xLabel.setVisible(showX);
		this.xText.setVisible(showX);
		this.xUnitsLabel.setVisible(showX);
		this.yLabel.setVisible(showY);
		this.yText.setVisible(showY);
		this.yUnitsLabel.setVisible(showY);
	}

	/**
	 * Sets the tool tip text of the "Done" button.
	 *
	 * @param text the tool tip text.
	 */
	public void setDoneButtonToolTipText(final String text)
	{
		this.doneButton.setToolTipText(text);
	}

	/**
	 * Shows the values at a point of the graph in the readout.
	 *
	 * @param x           the x value.
	 * @param y           the y value.
	 * @param pixDataType the pixel data type of the y values, or null for real numbers.
	 * @param complexMode the complex mode of the y values, or null if not complex.
	 */
	public void showXY(final double x,
	                   final double y,
	                   final PixelDataType pixDataType,
	                   final ComplexMode complexMode)
	{
		this.xText.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(x));
		if (pixDataType == null)
			this.yText.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(y));
		else
			this.yText.setText(LocaleIndependentFormats.getPixelValueString(y, pixDataType, complexMode));
	}

	/**
	 * Clears the readout, when the mouse cursor is not over the data.
	 */
	public void showXY()
	{
		this.xText.setText(" ");
		this.yText.setText(" ");
	}

	/**
	 * Sets the visible range of the graph to take in all its data, and repaints it.
	 */
	public void setVisibleRange()
	{
		this.graphPanel.setFixedRange(null);
		this.graphPanel.repaint();
	}

	/**
	 * Removes all the data from the graph and clears the readout.
	 */
	public void removeAllDataSets()
	{
		this.graphPanel.clearSeries();
		this.showXY();
		this.graphPanel.repaint();
	}

	/**
	 * Clears the graph when the image that its data came from is unloaded.
	 */
	public void unloadImage()
	{
		this.removeAllDataSets();
	}

	/**
	 * Shows an error message to the user.
	 *
	 * @param message the message.
	 */
	public void showError(final String message)
	{
		Beep.boop();
		JOptionPane.showMessageDialog(this, "Error: " + message, "Error!", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Shows the busy (wait) cursor.
	 */
	public void busyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Shows the normal cursor.
	 */
	public void readyCursors()
	{
		this.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Writes the graph data to a file, in human-readable form, readable only by its owner.
	 *
	 * @param outFile the file to write to.
	 */
	public void writeGraph(final File outFile)
	{
		try (PrintStream output = new PrintStream(new FileOutputStream(outFile), true))
		{
			this.writeGraph(output);
			try
			{
				// best effort: a file system without POSIX permissions keeps its default ones
				Files.setPosixFilePermissions(outFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
			}
			catch (Exception e)
			{
				// keep the default permissions
			}
		}
		catch (IOException e)
		{
			this.showError("could not write graph to " + outFile.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Writes the graph data to a stream: a header line, then each data series in turn.
	 *
	 * @param output the stream to write to.
	 */
	public void writeGraph(final PrintStream output)
	{
		output.println("# " + new ActionHistoryItem(this.getTitle() + " written").toString());
		final List<GraphElement> seriesList = this.graphPanel.getSeries();
		for (GraphElement series : seriesList)
		{
			if (series.getLabel() != null)
				output.println("# " + series.getLabel());
			series.print(output);
			output.println();
		}
	}

	/**
	 * Exports the graph to a PDF file chosen by the user: the window title, the graph, and any
	 * epilogue that a subclass adds.
	 */
	public void exportPDF()
	{
		if (!this.graphPanel.hasSeries())
		{
			this.showError("there is no current graph data");
			return;
		}
		final File pdfFile = PDFFileChooser.chooseFile(this);
		if (pdfFile == null)
			return;
		final Rectangle pageSize = PdfReportGenerator.getPreferredPageSize();
		final Document document = new Document(pageSize);
		// resources close in reverse order: the document closes before its output stream
		try (FileOutputStream out = new FileOutputStream(pdfFile);
		     Closeable documentCloser = () -> { if (document.isOpen()) document.close(); })
		{
			this.busyCursors();
			PdfWriter.getInstance(document, out);
			document.open();
			document.add(new Paragraph(this.getTitle()));

			// draw the graph at its current size and scale it to the page width
			final int width = Math.max(this.graphPanel.getWidth(), 1);
			final int height = Math.max(this.graphPanel.getHeight(), 1);
			final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = image.createGraphics();
			this.graphPanel.paint(g);
			g.dispose();
			final com.lowagie.text.Image pdfImage = com.lowagie.text.Image.getInstance(image, null);
			final float pageWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
			if (pdfImage.getWidth() > pageWidth)
				pdfImage.scaleToFit(pageWidth, pageWidth * height / width);
			document.add(pdfImage);

			this.addPDFEpilogue(document);
			document.close();
		}
		catch (IOException | DocumentException e)
		{
			this.showError("could not export graph to " + pdfFile.getName() + ": " + e.getMessage());
		}
		finally
		{
			if (document.isOpen())
				document.close();
			this.readyCursors();
		}
		try
		{
			Files.setPosixFilePermissions(pdfFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
		}
		catch (Exception e)
		{
			// best effort: keep the default permissions
		}
	}

	/**
	 * Adds what follows the graph in an exported PDF document: here, the date and build line.
	 * Subclasses add their own results (e.g. fitted values).
	 *
	 * @param document the open PDF document.
	 */
	protected void addPDFEpilogue(final Document document)
	{
		try
		{
			document.add(new Paragraph(new ActionHistoryItem("Graph exported").toString()));
		}
		catch (DocumentException e)
		{
			this.showError("could not add to PDF document: " + e.getMessage());
		}
	}

	/**
	 * Gets a colour from the graph preferences.
	 */
	private static Color getPreferredColor(final String key, final Color defaultColor)
	{
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
		return new Color(prefs.getInt(key, defaultColor.getRGB()), true);
	}

	/**
	 * Gets the preferred background colour of graphs.
	 *
	 * @return the colour.
	 */
	public static Color getPreferredBackgroundColor()
	{
		return getPreferredColor(BACKGROUND_COLOR_KEY, DEFAULT_BACKGROUND_COLOR);
	}

	/**
	 * Gets the preferred colour of graph axes and ticks.
	 *
	 * @return the colour.
	 */
	public static Color getPreferredAxisColor()
	{
		return getPreferredColor(AXIS_COLOR_KEY, DEFAULT_AXIS_COLOR);
	}

	/**
	 * Gets the preferred colour of graph text (labels, legends).
	 *
	 * @return the colour.
	 */
	public static Color getPreferredTextColor()
	{
		return getPreferredColor(TEXT_COLOR_KEY, DEFAULT_TEXT_COLOR);
	}

	/**
	 * Gets the preferred colour of highlights on graphs.
	 *
	 * @return the colour.
	 */
	public static Color getPreferredHighlightColor()
	{
		return getPreferredColor(HIGHLIGHT_COLOR_KEY, DEFAULT_HIGHLIGHT_COLOR);
	}

	/**
	 * Gets the preferred colour of graph lines.
	 *
	 * @return the colour.
	 */
	public static Color getPreferredLineColor()
	{
		return getPreferredColor(LINE_COLOR_KEY, DEFAULT_LINE_COLOR);
	}

	/**
	 * Gets the preferred colour of graph symbols.
	 *
	 * @return the colour.
	 */
	public static Color getPreferredSymbolColor()
	{
		return getPreferredColor(SYMBOL_COLOR_KEY, DEFAULT_SYMBOL_COLOR);
	}

	/**
	 * Gets the preferred size of graph symbols (unscaled pixels).
	 *
	 * @return the size.
	 */
	public static int getPreferredSymbolSize()
	{
		return Preferences.userRoot().node(PREFERENCES_NODE).getInt(SYMBOL_SIZE_KEY, DEFAULT_SYMBOL_SIZE);
	}

	/**
	 * Gets the preferred font size of graph text (unscaled points).
	 *
	 * @return the size.
	 */
	public static int getPreferredFontSize()
	{
		return Preferences.userRoot().node(PREFERENCES_NODE).getInt(FONT_SIZE_KEY, DEFAULT_FONT_SIZE);
	}

	/**
	 * Gets the preferred length of axis ticks (unscaled pixels).
	 *
	 * @return the length.
	 */
	public static int getPreferredTickLength()
	{
		return Preferences.userRoot().node(PREFERENCES_NODE).getInt(TICK_LENGTH_KEY, DEFAULT_TICK_LENGTH);
	}
}
