package com.velsavia.apps.jim;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.velsavia.graph.TableSeparator;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Build;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.PDF;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A dialog to display image statistics.
 */
final class ImageStatsDialog extends HistogramDialog
{
  /**
   * Key for preference for show normalised statistics.
   */
  private final static String showNormalisedKey = "showNormalisedStats";

  /**
   * The title of the dialog of an image, before the slice that it names.
   */
  private final static String imageTitle = "Image Statistics ";

  /**
   * Key for preference for excluding zero voxels.
   */
  private final static String excludeZeroKey = "excludeZero";

  /**
   * Debug flag.
   */
  private static final boolean debugFlag = false;

  /**
   * Trace flag.
   */
  private static final boolean traceFlag = false;

  /**
   * Text shown when a value is not available.
   */
  private static final String notAvailableText = "N/A";

  /**
   * Our ImageDisplayFrame.
   */
  private final ImageDisplayFrame displayFrame;

  /**
   * Check boxes to select a normalised histogram and to exclude the background.
   */
  final JCheckBox normaliseCheckBox, excludeCheckBox;

  /**
   * Slice
   */
  private final JLabel sliceTitle = new JLabel("Slice: ");
  /**
   * Package-private so the update thread can set it. Its text goes verbatim into the text file and
   * the PDF: a 1-based slice number, "none selected", or empty.
   */
  final JLabel sliceValue = new JLabel(" ");

  /**
   * Number of non-zero pixels in current slice/image
   */
  private final JLabel nonZeroTitle = new JLabel("# non-zero pixels: ");
  /**
   * Set by the update thread to the total non-zero count over the processed slices.
   */
  final JLabel nonZeroValue = new JLabel(" ");

  /**
   * Volume of non-zero pixels in current slice/image
   */
  private final JLabel volumeTitle = new JLabel("Vol. non-zero pixels: ");
  /**
   * Set by the update thread to the volume in cu mm, or "N/A" when the voxel size is unknown.
   */
  final JLabel volumeValue = new JLabel(" ");

  /**
   * Mean intensity value in current slice/image
   */
  private final JLabel meanTitle = new JLabel("Mean intensity: ");
  /**
   * Set by the update thread to the mean of the non-zero pixels, or "--" when there are none.
   */
  final JLabel meanValue = new JLabel(" ");

  /**
   * Array of number of non-zero voxels per slice.
   */
  Integer[] perSliceNonZero;

  /**
   * Array of volume of non-zero voxels per slice.
   */
  Float[] perSliceVolume;

  /**
   * Spacing factor between lines.
   */
  private final static float lineSpacing = 1.5f;

  /**
   * Create a dialog to display image statistics.
   *
   * @param displayFrame The display frame that owns this dialog.
   */
  public ImageStatsDialog(ImageDisplayFrame displayFrame)
  {
    // The base dialog takes the title prefix, owning frame and selected slice, if any; a movie
    // frame replaces the title just below.
    super(imageTitle, displayFrame,
          (displayFrame.getViewableImage() != null) ? displayFrame.getViewableImage().getSelectedSlice() : null);

    // Movie frames get their own title, with the frame's icon.
    if (displayFrame instanceof MovieFrame)
      this.setTitle("Movie Statistics", displayFrame.getIconImage());

    this.displayFrame = displayFrame;

    // The same preferences node that both check-box listeners write to. The listeners use the
    // literal key strings, so those must stay equal to showNormalisedKey and excludeZeroKey.
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");

    // Defaults to false when the preference has never been stored.
    boolean showNormalised = prefs.getBoolean(showNormalisedKey, false);
    this.normaliseCheckBox = new JCheckBox("Show normalised", showNormalised);
    this.normaliseCheckBox.setToolTipText("Normalise the histogram");
    // Toggling recomputes the statistics and stores the new state as a preference.
    this.normaliseCheckBox.addActionListener(new ImageStatsDialog$NormaliseActionListener(this));

    boolean excludeZero = prefs.getBoolean(excludeZeroKey, false);
    this.excludeCheckBox = new JCheckBox("Exclude background", excludeZero);
    this.excludeCheckBox.setToolTipText("<html>Exclude from the histogram the bin for<br>the zero-intensity background");
    this.excludeCheckBox.addActionListener(new ImageStatsDialog$ExcludeBackgroundListener(this));

    this.setDoneButtonToolTipText("Finish with statistics");

    this.sliceTitle.setBackground(Color.WHITE);
    this.sliceValue.setBackground(Color.WHITE);
    this.nonZeroTitle.setBackground(Color.WHITE);
    this.nonZeroValue.setBackground(Color.WHITE);
    this.volumeTitle.setBackground(Color.WHITE);
    this.volumeValue.setBackground(Color.WHITE);
    this.meanTitle.setBackground(Color.WHITE);
    this.meanValue.setBackground(Color.WHITE);
    // Row 0 of rangePanel: the check box keeps its natural size, and an empty panel in column 1
    // takes all spare width (weightx 1.0) so the box stays pinned to the left.
    GridBagConstrainer.constrain(this.rangePanel,
                                 this.normaliseCheckBox,
                                 0, // gridx
                                 0, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.NONE, // fill - this component doesn't change size
                                 GridBagConstraints.WEST,
                                 0.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    GridBagConstrainer.constrain(this.rangePanel,
                                 new JPanel(),
                                 1, // gridx
                                 0, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,
                                 1.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    GridBagConstrainer.constrain(this.rangePanel,
                                 this.excludeCheckBox,
                                 0, // gridx
                                 1, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.NONE, // fill - this component doesn't change size
                                 GridBagConstraints.WEST,
                                 0.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    GridBagConstrainer.constrain(this.rangePanel,
                                 new JPanel(),
                                 1, // gridx
                                 1, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.HORIZONTAL, // fill
                                 GridBagConstraints.WEST,
                                 1.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    // extrasPanel holds four title/value rows: slice, non-zero count, volume and mean. Titles
    // never grow; the value labels take any extra width.
    GridBagConstrainer.constrain(this.extrasPanel,
                                 this.sliceTitle,
                                 0, // gridx
                                 0, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    // RELATIVE gridx puts the value in the cell after the component added just before it, so each
    // title must be added before its value.
    GridBagConstrainer.constrain(this.extrasPanel,
                                 this.sliceValue,
                                 GridBagConstraints.RELATIVE, // gridx
                                 0, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    GridBagConstrainer.constrain(this.extrasPanel,
                                 nonZeroTitle,
                                 0, // gridx
                                 1, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    GridBagConstrainer.constrain(this.extrasPanel,
                                 this.nonZeroValue,
                                 GridBagConstraints.RELATIVE, // gridx
                                 1, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    GridBagConstrainer.constrain(this.extrasPanel,
                                 volumeTitle,
                                 0, // gridx
                                 2, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    GridBagConstrainer.constrain(this.extrasPanel,
                                 this.volumeValue,
                                 GridBagConstraints.RELATIVE, // gridx
                                 2, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    GridBagConstrainer.constrain(this.extrasPanel,
                                 meanTitle,
                                 0, // gridx
                                 3, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.WEST,
                                 0.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding
    GridBagConstrainer.constrain(this.extrasPanel,
                                 this.meanValue,
                                 GridBagConstraints.RELATIVE, // gridx
                                 3, // gridy
                                 1, // gridwidth
                                 1, // gridheight
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, // weightx
                                 0.0, // weighty
                                 0,   // padx
                                 0,   // pady
                                 0,   // top padding
                                 2);  // bottom padding

    // Pack first so the size is known, then position the dialog, then adjust it to lie on screen.
    this.pack();
    this.positionBelowParent();
    FrameUtils.makeFullyVisible(this);

  } // constructor


  /**
   * Names in the title the slice whose statistics are shown, or none; a movie keeps its own title.
   *
   * @param selectedSlice the (zero-based) selected slice, or null if none is selected.
   */
  void setSliceTitle(Integer selectedSlice)
  {
    if (!(this.displayFrame instanceof MovieFrame))
      this.setTitle(sliceTitle(imageTitle, selectedSlice));
  }


  /**
   * Refresh the stats: cancel any running update thread and wait for it, then start a new one.
   */
  void refreshStats()
  {
    // The lock makes refreshes one at a time, so a new thread starts only after the old one has
    // stopped. Two threads never write the dialog fields together.
    synchronized (this.updateLock)
    {
      // if the update thread exists, and it is running ...
      if (this.updateThread != null && this.updateThread.isAlive())
      {
        // Cancelling is cooperative: the thread stops only at its next isCancelled check, so the
        // join below waits until then.
        this.updateThread.cancel(); // cancel it
        try
        {
          // Blocks the calling thread, usually the event thread from a check-box listener, until
          // the old update returns. If interrupted, the new thread is started without waiting
          // further.
          this.updateThread.join(); // then wait for it to die
        }
        catch (InterruptedException e)
        {
        }
      }
      // create a new update thread then fire it up
      this.updateThread = new ImageStatsDialog$UpdateThread(this.displayFrame, this);
      // The thread is assigned and started inside the lock, so the updateThread field always
      // refers to the most recently started thread.
      this.updateThread.start();
    }
  } // refreshStats()


  /**
   * The thread for updating the stats.
   */
  private ImageStatsDialog$UpdateThread updateThread = null;
  /**
   * A separate lock from "this", so a refresh does not wait on the synchronized write methods.
   */
  private Object updateLock = new Object(); // for synchronizing the update thread


  /**
   * Write image stats with an accompanying graph to the specified file.
   * <p>If the file already exists, then the user will be asked whether to overwrite or append.
   *
   * @param filename the file name
   */
  @Override
  public synchronized void writeGraph(File filename)
  {
    try
    {
      // Called only to check the name; the result is discarded. An IOException rejects the file
      // before any prompt or write.
      filename.getCanonicalPath();
    }
    catch (IOException e)
    {
      showError("invalid file name " + "\"" + filename.getAbsolutePath() + "\": " + e.getMessage());
      return;
    }
    // A new file is simply created whether or not append is set; only an existing file needs the
    // user's choice.
    boolean append = true;
    // Checked before asking about overwriting, so no prompt appears when there is nothing to
    // write.
    if (displayFrame.getViewableImage() == null)
    {
      showError("no image is loaded");
      return;
    }

    // check to see if file already exists
    if (filename.exists())
    {
      String overwrite = "Overwrite";
      String appnd = "Append";
      String cancel = "Cancel";
      Object[] options = {overwrite, appnd, cancel};
      // The options array replaces the buttons YES_NO_OPTION would give. Overwrite is the default
      // button.
      JOptionPane optionPane = new JOptionPane("Image stats file " + filename.getName() + " already exists",
                                               JOptionPane.QUESTION_MESSAGE,
                                               JOptionPane.YES_NO_OPTION,
                                               null,
                                               options,
                                               options[0]);
      JDialog dialog = optionPane.createDialog(this, "Warning!");
      dialog.pack();
      dialog.setVisible(true);
      // A null value means the dialog was closed without a choice, which counts as cancel. Any
      // choice other than Overwrite or Cancel keeps append set.
      if (optionPane.getValue() == null || ((String)optionPane.getValue()).equals(cancel))
        return;
      else if (((String)optionPane.getValue()).equals(overwrite))
        append = false;
    }

    // Autoflush is on, and try-with-resources closes the stream on every exit.
    try (PrintStream s = new PrintStream(new FileOutputStream(filename.getAbsolutePath(), append), true))
    {
      // The stats come first; they end with the "# Visible histogram:" line that introduces the
      // graph data written next.
      this.writeStats(s);
      this.writeGraph(s);

      // try to set the file permissions
      try
      {
        // Any failure here is ignored, including file systems without POSIX permissions, so the
        // written data is kept.
        Files.setPosixFilePermissions(filename.toPath(), Platform.DEFAULT_FILE_PERMISSIONS); // set file protection
      }
      catch (Exception e)
      {
      }
    } // try
    catch (IOException e)
    {
      // PrintStream does not throw IOException while writing, so this is reached only if the file
      // cannot be opened.
      showError("write of image stats failed: " + e.getMessage());
      return;
    }
  } // writeGraph()


  /**
   * Write image statistics to the specified stream.
   *
   * @param s the specified stream
   */
  public synchronized void writeStats(PrintStream s)
  {
    // get table separator
    TableSeparator tableSep = TableSeparator.getPreferred();
    // The column separator comes from the user's table preference.
    String separator = tableSep.separator;

    try
    {
      // Busy cursors are always restored in the finally block, even if writing throws.
      this.busyCursors();

      // write item
      ActionHistoryItem item = new ActionHistoryItem("Image stats written");
      // Header lines start with "#"; the per-slice data rows do not, and "&" ends that block.
      s.println("# " + item.toString());

      // write build version
      s.println("# Build version=\"" + Build.getVersion() + "\"");

      // write image source
      String imageSource = this.displayFrame.getCurrentFileName();
      s.println("# Image source=\"" + imageSource + "\"");

      // write slice number
      s.println("# Slice=" + this.sliceValue.getText());

      // write non-zero count
      s.println("# Number of non-zero pixels=" + this.nonZeroValue.getText());

      // write volume
      s.println("# Volume of non-zero pixels=" + this.volumeValue.getText());

      // Null when there is no image; the per-slice table is then left out.
      if (this.perSliceNonZero != null)
      {
        // write column headers
        s.println("# Slice" + separator + "n-non-zero" + separator + "vol-non-zero");

        // output each slice on a separate line
        for (int i = 0; i < this.perSliceNonZero.length; i++)
        {
          // Slice numbers are 1-based. A null entry, for a slice that was not processed, prints
          // "N/A". For example, with index 2 selected in a 4-slice image, only row 3 has values.
          // The volume column is "N/A" throughout when the voxel size is unknown.
          s.println((Integer.toString(i + 1) + separator + // slice number
                     (this.perSliceNonZero[i] == null ? "N/A" : Integer.toString(this.perSliceNonZero[i]))) + separator + // count of non-zero voxels in slice
                    (this.perSliceVolume == null || this.perSliceVolume[i] == null ? "N/A" : LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.perSliceVolume[i]))); // volume of non-zero voxels in slice
        }
        // Terminates the per-slice data block.
        s.println("&");
      }

      // write mean
      s.println("# Mean pixel intensity: " + this.meanValue.getText());

      // write message about histogram
      s.println("# Visible histogram:");
    }
    finally
    {
      // Runs even when a write throws, so the cursor never stays busy.
      this.readyCursors();
    }
  } // writeStats()


  /**
   * Add image stats to the PDF document.
   *
   * @param document the PDF document.
   */
  @Override
  protected synchronized void addPDFEpilogue(Document document)
  {
    // Font size follows the document size. Line spacing is 1.5 times it, e.g. 10 pt gives 15 pt
    // between lines.
    Font font = new Font();
    font.setSize(PDF.getFontSizeForDocument(document));
    float spacing = lineSpacing * font.getSize();

    // display the slice
    document.add(new Paragraph(spacing, new Chunk("Slice: " + this.sliceValue.getText(), font)));

    // display the non-zero voxel count
    document.add(new Paragraph(spacing, new Chunk("Number of non-zero pixels: " + this.nonZeroValue.getText(), font)));

    // display the volume
    document.add(new Paragraph(spacing, new Chunk("Volume of non-zero pixels: " + this.volumeValue.getText(), font)));

    // display the mean
    document.add(new Paragraph(spacing, new Chunk("Mean intensity: " + this.meanValue.getText(), font)));

    // white space
    document.add(new Paragraph(spacing, new Chunk(" ", font)));

    // Same condition as the text output; there is no table without per-slice data.
    if (this.perSliceNonZero != null)
    {
      // make a table
      PdfPTable table = new PdfPTable(3);
      // header
      PdfPCell cell = new PdfPCell(new Paragraph(spacing, "Per-Slice Data", font));
      // Light grey fill marks header cells.
      cell.setGrayFill(0.9f);
      // The title cell spans all three columns. The table wraps to a new row after every three
      // cells.
      cell.setColspan(3);
      table.addCell(cell);
      cell = new PdfPCell(new Paragraph(spacing, "Slice", font));
      cell.setGrayFill(0.9f);
      table.addCell(cell);
      cell = new PdfPCell(new Paragraph(spacing, "Number of non-zero pixels", font));
      cell.setGrayFill(0.9f);
      table.addCell(cell);
      cell = new PdfPCell(new Paragraph(spacing, "Volume of non-zero pixels / cu mm", font));
      cell.setGrayFill(0.9f);
      table.addCell(cell);

      // Each pass adds exactly three cells, keeping rows aligned with the header.
      for (int i = 0; i < this.perSliceNonZero.length; i++)
      {
        table.addCell(Integer.toString(i + 1)); // slice
        if (this.perSliceNonZero[i] == null)
          table.addCell("N/A");
        else
          table.addCell(Integer.toString(this.perSliceNonZero[i])); // non-zero voxels
        table.addCell(this.perSliceVolume == null || this.perSliceVolume[i] == null ? "N/A" : Float.toString(this.perSliceVolume[i])); // volume (cu mm)
      }
      document.add(table);

      // white space
      document.add(new Paragraph(spacing, new Chunk(" ", font)));
    }

  } // addPDFEpilogue()

  /**
   * Highlights the current pixel value in the histogram.
   *
   * @param pixelValue the pixel value under the cursor, or null for none.
   */
  void setPixelValue(Float pixelValue)
  {
    this.graphPanel.setHighlight(pixelValue);
  }

} // class ImageStatsDialog
