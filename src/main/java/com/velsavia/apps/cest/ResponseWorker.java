/*
 * Builds Z-spectrum plot series for a set of ROIs on a background thread and hands them to the
 * CEST tool for display. The constructor reads its settings from the tool's panels on the calling
 * thread, checks the offset and slice counts and the displayed image, and sets up a progress
 * monitor. doInBackground then gets one row of intensities per curve from the tool's statistics
 * cache and turns each row into a line series. When a fitter is given, it also adds a fitted
 * asymmetry series that uses S0 and B0 means from the selected analysis tab. The results and any
 * error text are kept in fields that done() reads on the event thread to update the plot, the
 * status line and the error display.
 */
package com.velsavia.apps.cest;

import com.velsavia.graph.LineSeries;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.RoamingResponseDialog;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * Calculates the response Z-spectra for a set of ROIs, optionally together with fitted curves.
 */
class ResponseWorker extends MonitorWorker
{

   /**
    * Construct the ResponseWorker.
    *
    * @param tool    the tool
    * @param rois    the list of ROIs to fit
    * @param fitter  the fitter to use (or null if no fitting)
    */
   ResponseWorker(CestAnalysisFrame tool,
                  List<ROI> rois,
                  AsymmetryAnalysis fitter)
           throws InvalidArgumentException
   {
      super(tool, "ShowResponse");
      this.tool = tool;
      this.fitter = fitter;
      // check the image, get frequency offsets, slice offset, etc
      List<ROI> roisToFit = new LinkedList<ROI>();
      // Text ROIs are dropped so that only region ROIs are measured. A null list gives an empty
      // ROI list, which later makes doInBackground return at once.
      if (rois != null)
         for (ROI roi : rois)
            if (!(roi instanceof Text))
               roisToFit.add(roi); // don't attempt to fit Text objects
      this.rois = roisToFit;
      // The input images, offset layout and slice count are captured once here and reused by
      // doInBackground.
      this.inputImages = this.tool.inputPanel.getInputImages();
      this.contiguousOffsets = this.tool.contiguousBox.isSelected();
      float[] offsets = this.tool.optionsPanel.getOffsets(this.inputImages);
      if (offsets == null)
         throw new InvalidArgumentException("frequency offsets are not set");
      this.offsetCount = offsets.length;
      // The spinner value is cast to Integer, so the spinner model must hold Integer values.
      this.sliceCount = ((Integer) this.tool.slicesSpinner.getValue());

      // The slice counts of all input images are summed. For example, one image of 30 slices
      // passes with 10 offsets and 3 slices, since 10 * 3 = 30.
      int totalSlices = 0;
      for (ReadableImage image : inputImages)
         totalSlices += image.getTotalNSlices();
      if (this.offsetCount * this.sliceCount != totalSlices)
         throw new InvalidArgumentException("invalid number of frequency offsets");

      // Fewer than three offsets is rejected even when the product check passed. For example, 2
      // offsets with 15 slices matches a 30-slice image but fails here.
      if (this.offsetCount < 3)
         throw new InvalidArgumentException("invalid number of frequency offsets (" + offsetCount + "); maybe you need to select \"Single input image\"");

      if (this.tool.imageDisplayer != null)
      {
         DisplayableImage displayedImage = this.tool.imageDisplayer.getDisplayableImage();
         if (displayedImage != null)
         {
            // The displayed image must match either the first input image's total slice count or
            // the per-offset slice count. For an input of 10 offsets by 3 slices, that is 30 or 3;
            // any other count throws the mismatch error below.
            if ((displayedImage.getTotalNSlices() == this.inputImages[0].getTotalNSlices()) ||
                    (displayedImage.getTotalNSlices() == this.sliceCount))
            {
               for (ReadableImage image : this.inputImages)
               {
                  PixelDataType dataType = image.getPresentationPixelDataType();
                  // Any image whose presentation type uses more than one array element per pixel
                  // is rejected before any statistics are taken.
                  if (dataType.getArrayElementsPerPixel() > 1)
                     throw new InvalidArgumentException("cannot show response for images of type " + dataType);
               }

               if (this.rois.size() > 0)
               {
                  // The monitor range runs from 0 to the offset count times the ROI count, minus
                  // one; for example, 0 to 29 for 10 offsets and 3 ROIs. With no ROIs, no monitor
                  // is created, which matches the early return in doInBackground.
                  this.monitor = new ProgressMonitor(tool.roamingDialog, "Calculating response",
                          "Calculating", 0, offsetCount * this.rois.size() - 1);
               }
            }
            else
               throw new InvalidArgumentException("mismatched number of slices between the image displayed and an image in this tool");
         }
         else
            throw new InvalidArgumentException("no image is loaded");
      }
      else
         throw new InvalidArgumentException("no image displayer");
   }

   /**
    * Invoked to calculate the response in a non-GUI safe thread.
    *
    * @return the exit status for this worker thread.
    */
   @Override
   public ExitStatus doInBackground()
   {
      // Sets this worker thread below Java's normal priority of 5, so statistics work yields to
      // other threads.
      Thread.currentThread().setPriority(2);

      // A missing or hidden roaming dialog, or an empty ROI list, ends the worker with NORMAL and
      // leaves response null, so done() only refreshes the dialog.
      if (tool.roamingDialog == null || !tool.roamingDialog.isVisible() || this.rois.size() <= 0)
         return ExitStatus.NORMAL; // don't do anything if no ROIs

      try
      {
         // The busy cursors set here are switched back by done() on the event thread after this
         // method returns.
         tool.roamingDialog.busyCursors();
         // The offsets are fetched again to serve as the x values of every series. The constructor
         // already rejected a null result for the same images.
         float[] offsets = this.tool.optionsPanel.getOffsets(this.inputImages);
         if (offsets == null)
         {
            // this shouldn't happen
            this.errorMessage = "could not get frequency offsets from input image(s)";
            return ExitStatus.INTERNAL_ERROR;
         }

         // The cache returns one row of intensities per curve, each indexed like the offsets
         // array. The plot mode passed here is read again below to choose colours.
         float[][] rows = this.tool.statsCache.getY(this.inputImages,
                 this.rois,
                 this.sliceCount,
                 offsetCount,
                 this.contiguousOffsets,
                 tool.roamingDialog.plotModePanel.getMultiROIPlotMode(),
                 "frequency offset",
                 this);
         List<LineSeries> responses = new LinkedList<LineSeries>();

         if (rows.length > 0)
         {
            // roiIndex pairs each row with the ROI at the same position in the list, so the n-th
            // row uses the n-th ROI's slice, colour and annotation.
            int roiIndex = 0; // index of current ROI
            for (float[] row : rows) // for each row of the Z spectrum
            {
               // create a LineSeries set for the plot
               LineSeries thisLine = new LineSeries(offsets,
                       row,
                       LocaleIndependentFormats.SIX_DP_FORMAT,
                       LocaleIndependentFormats.SIX_DP_FORMAT);
               ROI currentROI = rois.get(roiIndex);
               int sliceNumber = currentROI.getSlice();

               int offsetIndex;
               // The slice used for the S0 and B0 statistics comes from the ROI's slice. With
               // contiguous offsets it is the slice divided by the offset count, so slice 25 with
               // 10 offsets gives 2. Otherwise it is the slice modulo the slice count, so slice 25
               // with 3 slices gives 1.
               if (this.contiguousOffsets)
                  offsetIndex = sliceNumber / offsetCount;
               else
                  offsetIndex = sliceNumber % this.sliceCount;

               byte swatchNumber = currentROI.getUserColour();
               // INDIVIDUAL curves take the ROI's swatch colour in the normal state and its
               // annotation as label, while AVERAGE curves are black and unlabelled. Any other
               // mode refreshes the dialog and returns INTERNAL_ERROR, and the series built so far
               // are discarded.
               switch (tool.roamingDialog.plotModePanel.getMultiROIPlotMode())
               {
                  case INDIVIDUAL:
                     thisLine.setColor(ROIState.NORMAL.getDrawColor(swatchNumber));
                     thisLine.setLabel(currentROI.getAnnotation());
                     break;
                  case AVERAGE:
                     thisLine.setColor(Color.BLACK);
                     break;
                  default:
                     // this shouldn't happen
                     tool.refreshRoamingDialog();
                     this.errorMessage = "unknown plot mode " + tool.roamingDialog.plotModePanel.getMultiROIPlotMode();
                     return ExitStatus.INTERNAL_ERROR;
               }
               // Both measured and fitted series are drawn as lines without point symbols.
               thisLine.setDrawLines(true);
               thisLine.setDrawSymbols(false);
               responses.add(thisLine);
               if (this.fitter != null)
               {
                  // These defaults reach the fitter unchanged when the selected tab is neither an
                  // AsymmetryPanel nor a LorentzianPanel, or when that tab has no S0 image.
                  float s0Mean = 1.0F, b0Mean = 0.0F;
                  ReadableImage s0Image = null, b0Image = null;
                  AnalysisPanel selectedTab = (AnalysisPanel) this.tool.tabbedPane.getSelectedComponent();
                  try
                  {
                     // rows2 holds the row count because the name rows already refers to the
                     // spectrum array.
                     int cols = this.inputImages[0].getNCols(), rows2 = this.inputImages[0].getNRows();
                     if (selectedTab instanceof AsymmetryPanel)
                     {
                        s0Image = ((AsymmetryPanel) selectedTab).getS0Image();
                        b0Image = ((AsymmetryPanel) selectedTab).getB0Image();
                     }
                     else if (selectedTab instanceof LorentzianPanel)
                     {
                        s0Image = ((LorentzianPanel) selectedTab).getS0Image();
                        b0Image = ((LorentzianPanel) selectedTab).getB0Image();
                     }
                     // The S0 and B0 images must match the first input image's columns and rows
                     // and have exactly sliceCount slices. The B0 map is read only when an S0
                     // image is set.
                     if (s0Image != null)
                     {
                        if (cols != s0Image.getNCols() || rows2 != s0Image.getNRows() || this.sliceCount != s0Image.getTotalNSlices())
                           throw new InvalidImageException("S0 image does not have correct dimensions");
                        if (cols != b0Image.getNCols() || rows2 != b0Image.getNRows()|| this.sliceCount != b0Image.getTotalNSlices())
                           throw new InvalidImageException("B0 map does not have correct dimensions");
                        int sliceNumber2 = offsetIndex;
                        float xPixelSize = 1.0f;
                        // A pixel size that is not set falls back to 1.0 instead of failing the
                        // analysis.
                        try
                        {
                           xPixelSize = s0Image.getPixelXSize();
                        }
                        catch (ParameterNotSetException ignored)
                        {
                        }
                        float yPixelSize = 1.0f;
                        try
                        {
                           yPixelSize = s0Image.getPixelYSize();
                        }
                        catch (ParameterNotSetException ignored)
                        {
                        }

                        // Both whole volumes are converted to float so that getStats can read them
                        // as FLOAT. The ROI mean is then taken over the slice chosen by
                        // offsetIndex in each volume.
                        float[] s0Pixels = s0Image.getPresentationPixelDataType().getPixelsAsFloat(s0Image.getPix(true));
                        float[] b0Pixels = b0Image.getPresentationPixelDataType().getPixelsAsFloat(b0Image.getPix(true));
                        s0Mean = (float)currentROI.getStats(s0Pixels,
                                                            PixelDataType.FLOAT,
                                                            cols,
                                                            rows2,
                                                            sliceNumber2,
                                                            xPixelSize,
                                                            yPixelSize,
                                                            (ComplexMode)null).mean;

                        b0Mean = (float)currentROI.getStats(b0Pixels,
                                                            PixelDataType.FLOAT,
                                                            cols,
                                                            rows2,
                                                            sliceNumber2,
                                                            xPixelSize,
                                                            yPixelSize,
                                                            (ComplexMode)null).mean;
                     }
                  }
                  catch (Throwable t)
                  {
                     // Any exception while getting or measuring the S0 and B0 images, including a
                     // dimension mismatch, stops the whole run with NON_SPECIFIC_ERROR. In that
                     // case no response is stored.
                     this.errorMessage = "could not analyse: " + t.getMessage();
                     return ExitStatus.NON_SPECIFIC_ERROR;
                  }

                  try
                  {
                     // Cancellation is checked once per fitted row. A cancel throws
                     // CancelledException, which the outer handler turns into CANCELLED_BY_USER.
                     checkCancelled();
                     float[] ys2 = this.fitter.computeAsymmetry(row,
                                                          s0Mean,
                                                          b0Mean);
                     // A null result from the fitter adds no fitted series, but the measured curve
                     // for that row is kept.
                     if (ys2 != null)
                     {
                        LineSeries thatLine = new LineSeries(offsets,
                                ys2,
                                LocaleIndependentFormats.SIX_DP_FORMAT,
                                LocaleIndependentFormats.SIX_DP_FORMAT);

                        // In INDIVIDUAL mode the fitted curve takes the same colour as its
                        // measured curve. It is given no label.
                        if (this.tool.roamingDialog.plotModePanel.getMultiROIPlotMode() == RoamingResponseDialog.MultiROIPlotMode.INDIVIDUAL)
                           thatLine.setColor(ROIState.NORMAL.getDrawColor(swatchNumber));
                        else
                           thatLine.setColor(Color.BLACK);

                        thatLine.setDrawLines(true);
                        thatLine.setDrawSymbols(false);

                        responses.add(thatLine);
                     }
                  }
                  catch (ArithmeticException t)
                  {
                     // A failed fit records the message and moves on to the next row. Because
                     // response is still set at the end, done() shows the curves and this
                     // message in the status line.
                     this.errorMessage = "could not fit: " + t.getMessage();
                  }
               }
               roiIndex++;
            }
         }

         // The response is stored only after every row has been processed, so any early return
         // leaves it null.
         this.response = responses;
      }
      catch (InvalidImageException e)
      {
         // These outer handlers cover exceptions from the statistics cache and from building the
         // series, since the S0/B0 block catches its own.
         this.errorMessage = "input image: " + e.getMessage();
         return ExitStatus.INVALID_IMAGE_ERROR;
      }
      catch (InvalidArgumentException e)
      {
         this.errorMessage = e.getMessage();
         return ExitStatus.INTERNAL_ERROR;
      }
      catch (CancelledException e)
      {
         return ExitStatus.CANCELLED_BY_USER;
      }
      catch (Throwable t)
      {
         // Other exceptions are sent to the error console, and the method still returns NORMAL.
         // With response null, done() refreshes the dialog and shows any message already recorded.
         ErrorConsole.report(t);
      }


      return ExitStatus.NORMAL;

   } // doInBackground()


   /**
    * Called by the event dispatching thread, after doInBackground() has completed.
    */
   @Override
   public void done()
   {
      // The parent's done() runs first, and the cursors are restored even when the worker was
      // cancelled.
      super.done();
      tool.roamingDialog.readyCursors();
      if (!isCancelled())
      {
         if (this.response != null)
         {
            // The measured and fitted curves are handed to the tool, after which the image markers
            // are hidden.
            this.tool.showResponseROIs(this.response);
            tool.showStatus((this.errorMessage != null) ? this.errorMessage : "response updated");
            tool.imageDisplayer.setMarkersVisible(false);
         }
         else
         {
            // Without a response, the dialog is refreshed, and any recorded error goes both to the
            // status line and to an error display.
            tool.refreshRoamingDialog();
            if (this.errorMessage != null)
            {
               tool.showStatus(this.errorMessage);
               tool.showError(this.errorMessage);
            }
         }
      }
   }

   /**
    * The CEST tool that spawned this worker.
    */
   private final CestAnalysisFrame tool;

   /**
    * A reference to the input image(s).
    */
   private final ReadableImage[] inputImages;

   /**
    * The response to compute.
    */
   private List<LineSeries> response = null;

   /**
    * The ROIs for which to calculate the response.
    */
   private final List<ROI> rois;

   /**
    * The fitter to use.
    */
   private final AsymmetryAnalysis fitter;

   /**
    * True if the frequency offsets are contiguous.
    */
   private final boolean contiguousOffsets;

   /**
    * The number of frequency offsets in this input image set.
    */
   private final int offsetCount;

   /**
    * The number of slices (one set of frequency offsets) from each input image.
    */
   private final int sliceCount;

}
