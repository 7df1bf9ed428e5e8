package com.velsavia.apps.fitter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Paragraph;
import com.velsavia.graph.DataBounds;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Build;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A window that shows ROI data together with the function fitted to it.
 */
final class RoamingFitDialog
    extends GraphWindow
	{
	// Private constants

	/**
	 * Number of sample points of fit to calculate over the range of the independent variable.
	 */
	private static final int SAMPLE_COUNT = 500;

	/**
	 * The font scaling.
	 */
	private static final float FONT_SCALE = 1.5f;

	// private data
	private final JPanel valuesPanel = new JPanel();
	private final java.util.List<JLabel> valueLabels = new LinkedList<JLabel>();

	private final ImageFitterFrame owner;

	/**
	 * function and fitResult are set together in showFit() and cleared together in reset().
	 * writeFitStats() and addPDFEpilogue() rely on fitResult being present whenever function is.
	 */
	private FittableFunction function = null;
	private FitResult fitResult = null;
	private LineSeries dataSet = null;


	/**
	 * Construct a RoamingFitDialog.
	 * @param owner the owner ImageFitterFrame.
	 */
	RoamingFitDialog(final ImageFitterFrame owner)
		{
		super("Roaming Fit",
			  owner,   // parent frame
			  null,
			  true,
			  true,
			  true);

		this.owner = owner;

		// construct the extra panel components
		this.valuesPanel.setLayout(new GridBagLayout());
		this.valuesPanel.setBackground(Color.WHITE);
		GridBagConstrainer.constrain(this.extrasPanel,
									 this.valuesPanel,
									 0, 0, // gridx, gridy
									 1, 1, // gridwidth, gridheight
									 GridBagConstraints.HORIZONTAL, // fill
									 GridBagConstraints.WEST, // anchor
									 1.0, 0.0,    // weightx, weighty
									 0, // top pad
									 0, // left pad
									 0, // bottom pad
									 0); // right pad

		this.setDoneButtonToolTipText("Finish with roaming fit");

		// position this frame just to the right of the ImageFitterFrame, 20 pixels below its top.
		java.awt.Dimension ownerDimensions = owner.getSize();
		java.awt.Point ownerPosition = owner.getLocation();
		// The dialog is placed 10 pixels to the right of the owner's right edge.
		// makeFullyVisible() is called after positioning, so it acts on the final location.
		this.setLocation((int) (ownerPosition.getX() + ownerDimensions.getWidth() + 10d),
			(int) (ownerPosition.getY() + 20d));

		FrameUtils.makeFullyVisible(this);
		} // constructor

	/**
	 * Resets this RoamingFitDialog, clearing any function plot and fit result.
	 */
	public void reset()
		{
		this.removeAllDataSets();
		this.function = null;
		this.fitResult = null;
		this.dataSet = null;
		for (JLabel label: this.valueLabels)
			label.setText("");
		}

	/**
	 * Shows a fit.
	 * If supplied with no data, clears the fit and empties  the output panel.
	 *
	 * @param dataSet   the LineSeries data to plot, which may be null.
	 * @param function  the function which has been fitted to the data.
	 * @param fitResult the results of the fit.
	 */
	public void showFit(final LineSeries dataSet,
						final FittableFunction function,
						final FitResult fitResult)
		{
		// see if the output panel needs arranging
		if (dataSet != null)    // some data to show
			{
			// These are stored before plotting so that later file and PDF output describe the
			// curve now shown.
			this.dataSet = dataSet;     // data set to display
			this.function = function;
			this.fitResult = fitResult;
			this.graphPanel.setXLabel(function.getIndependentVariableName());
			this.graphPanel.setYLabel("Intensity");
			this.setReadout(GridMode.XY, function.getIndependentVariableName() + "=", "Intensity=", null, null);
			
			// create the fitted function LineSeries
			String[] varNames = function.getVarNames();
			int nVars = varNames.length;
			DataBounds dataBounds = dataSet.getBounds();
			double minX = dataBounds.getMinX();
			double maxX = dataBounds.getMaxX();
			// The fit is sampled at 500 evenly spaced points, 499 intervals, over the data's x
			// range; e.g. x from 0 to 998 gives a step of 2. If all x are equal, the step is 0 and
			// every sample is at minX.
			double step = (maxX - minX) / (SAMPLE_COUNT - 1);
			double[] xValues = new double[SAMPLE_COUNT];
			double[] yValues = new double[SAMPLE_COUNT];
			xValues[0] = minX;
			yValues[0] = function.eval(minX, fitResult, null, null, null);
			double minEval = yValues[0];
			double maxEval = yValues[0];
			for (int i = 1; i < SAMPLE_COUNT; i++)
				{
				// x is built up by adding step, so the last sample may differ from maxX by
				// rounding.
				xValues[i] = xValues[i-1] + step;
				yValues[i] = function.eval(xValues[i], fitResult, null, null, null);
				if (yValues[i] < minEval)
					minEval = yValues[i];
				if (yValues[i] > maxEval)
					maxEval = yValues[i];
				}
			LineSeries fitData = new LineSeries(xValues, yValues,
				LocaleIndependentFormats.SIX_DP_FORMAT,
				LocaleIndependentFormats.SIX_DP_FORMAT);
			fitData.setDrawLines(true);
			fitData.setDrawSymbols(false);
			// The fit is drawn as a line only, and the data as symbols only.
			this.graphPanel.replaceSeries(fitData, PixelDataType.FLOAT, (ComplexMode) null);
			dataSet.setDrawLines(false);
			dataSet.setDrawSymbols(true);
			this.graphPanel.addSeries(dataSet);
			
			
			// This is called after both series are added, so the visible range covers both.
			this.setVisibleRange();
			float[] values = fitResult.getParameters();
			// now write out the results of the fit
			if (this.valueLabels.size() != nVars)
				{
				this.valuesPanel.removeAll();
				this.valueLabels.clear();
				for (int i = 0; i < nVars; i++)
					{
					JLabel varValue = new JLabel(varNames[i] + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(values[i]));
					varValue.setBackground(Color.WHITE);
					GridBagConstrainer.constrain(this.valuesPanel,
												 varValue,
												 0, i, // gridx, gridy
												 1, 1, // gridwidth, gridheight
												 GridBagConstraints.HORIZONTAL, // fill
												 GridBagConstraints.WEST, // anchor
												 1.0, 0.0,    // weightx, weighty
												 2, // top pad
												 4, // left pad
												 2, // bottom pad
												 4); // right pad
					this.valueLabels.add(varValue);
					}
				this.pack();
				}
			else // the number of labels is the same - just update them
				{
				for (int i = 0; i < nVars; i++)
					{
					JLabel varValue = this.valueLabels.get(i);
					varValue.setText(varNames[i] + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(values[i]));
					}
				}
			}
		else // clear
			{
			for (JLabel label: this.valueLabels)
				label.setText("");
			// reset() also removes the plotted series and forgets the function and fit, so nothing
			// stale is written afterwards.
			this.reset();
			this.pack();
			}
		} // showFit()

	/**
	 * Writes the current data and equivalent fit to file in human-readable form.
	 *
	 * @param outFile file to write to.
	 */
	@Override
	public void writeGraph(final File outFile)
		{
		// This stays true when the file is new or when the user picks Append.
		boolean append = true;
		// if the file exists, check with the user to see if it can be overwritten.
		if (outFile.exists())
			{
			String[] options = new String[3];
			options[0] = "Overwrite";
			options[1] = "Append";
			options[2] = "Cancel";
			JOptionPane optionPane = new JOptionPane("File " + outFile.getName() +
				" already exists",
				JOptionPane.QUESTION_MESSAGE,
				JOptionPane.YES_NO_OPTION,
				null,
				options,
				options[0]);
			JDialog dialog = optionPane.createDialog(this, "Warning!");
			dialog.pack();
			dialog.setVisible(true);
			// Closing the dialog gives a null value, which is treated like Cancel, so nothing is
			// written.
			if (optionPane.getValue() == null || ((String) optionPane.getValue()).equals(options[2]))
				return;
			else if (((String) optionPane.getValue()).equals(options[0]))
				append = false;

			// else just append
			}

		// Autoflush is on and the stream is closed on exit; the fit statistics are written before
		// the graph data.
		try (PrintStream output = new PrintStream(new FileOutputStream(outFile.getAbsolutePath(), append), true))
			{
			this.writeFitStats(output);
			this.writeGraph(output);
			try
				{
				// A failure to set permissions, e.g. UnsupportedOperationException on a non-POSIX
				// file system, does not stop the write.
				java.nio.file.Files.setPosixFilePermissions(outFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
				}
			catch (Exception e)
				{}
			}
		catch (IOException e)
			{ this.showError("write of image stats failed: " + e.getMessage()); }
		} // writeGraph()

	/**
	 * Writes the fit result and parameters to an output stream.
	 * Lines are prefixed with '#' symbols, so they can be ignored by spreadsheets, etc.
	 *
	 * @param outputStream the output stream.
	 */
	public void writeFitStats(final PrintStream outputStream)
		{
		try
			{
			this.busyCursors();

			// write the build and date it was written to the output stream
			outputStream.println("# " + new ActionHistoryItem("Image fit written").toString());
			outputStream.println("# Build version=\"" + Build.getVersion() + "\"");

			// print out the fit results
			if (this.function != null)
				{
				String[] varNames = this.function.getVarNames();

				// print out the fit statistics
				outputStream.println("# Fitted function=" + this.function.toString());

				for (int i = 0; i < varNames.length; i++)
					outputStream.println("# Fitted value for " + varNames[i] + "=" + this.fitResult.getParameters()[i]);
				outputStream.println("# Fitted function values are followed by independent variable values.");
				}
			} // try
		finally
			{
			this.readyCursors();
			}
		} // writeFitStats(PrintStream) method

	/**
	 * Adds a PDF epilogue to the given Document.
	 */
	@Override
	protected void addPDFEpilogue(final com.lowagie.text.Document document)
		{
		// define a font that will represent these graph statistics
		com.lowagie.text.Font graphStatsFont = new com.lowagie.text.Font();
		graphStatsFont.setSize(com.velsavia.util.PDF.getFontSizeForDocument(document));

		// Line spacing is 1.5 times the font size, e.g. 15 for a 10-point font.
		float leading = graphStatsFont.getSize() * FONT_SCALE;

		try
			{
			this.busyCursors();

			// print out the fit results
			if (this.function != null)
				{
				// print out the fitted function
				document.add(new Paragraph(leading,
					new Chunk("Fitted function=" + this.function.toString())));

				String[] varNames = this.function.getVarNames();
				float[] values = this.fitResult.getParameters();
				for (int i = 0; i < varNames.length; i++)
					{
					document.add(new Paragraph(leading,
						new Chunk("Fitted variable " + varNames[i] + "=" + values[i])));
					}
				}
			} // try
		finally
			{
			this.readyCursors();
			}
		} // addPDFEpilogue(com.lowagie.text.Document) method

	@Override
	public void setVisible(boolean visible)
		{
		// Hiding the window clears the plot and values, so a stale fit is not shown when it
		// reopens.
		if (!visible)
			this.reset();
		super.setVisible(visible);
		}

	} // class RoamingFitDialog
