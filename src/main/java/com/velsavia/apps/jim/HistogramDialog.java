package com.velsavia.apps.jim;

import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.HistogramSeries;
import com.velsavia.graph.GridMode;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.text.DecimalFormat;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A dialog for displaying histograms.
 *
 */
class HistogramDialog extends GraphWindow {
   // constants
   static final String intensityLabel = "Intensity";
   /**
    * Axis label for the y axis, which holds the pixel count in each bin.
    */
   static final String pixelCountLabel = "# Pixels";

   /**
    * Constructor for a Histogram Dialog with a frame parent.
    *
    * @param frame       the frame that created this dialog.
    * @param totalSlices the slice argument passed on to the graph window.
    */
   public HistogramDialog(JFrame frame,
                          Integer totalSlices) {
      // Uses the default title "Histogram".
      this("Histogram", frame, totalSlices);
   } // constructor


   /**
    * Constructor for a Histogram Dialog with a dialog parent.
    *
    * @param dialog      the dialog that created this dialog.
    * @param totalSlices not used by this constructor.
    */
   public HistogramDialog(JDialog dialog,
                          Integer totalSlices) {
      this("Histogram", dialog, totalSlices);
   } // constructor


   /**
    * Constructor for an <i>ROI Intensity Histogram Dialog <i> with a <code>ROIToolkitDialog</code> parent.
    *
    * @param roiToolkitDialog the ROIToolkitDialog that created this dialog.
    */
   public HistogramDialog(ROIToolkitDialog roiToolkitDialog) {
      // The ROI toolkit dialog is passed as the parent. The main display frame's slice number is
      // passed as the slice argument.
      this("ROI Intensity Histogram",
              roiToolkitDialog,
              roiToolkitDialog.mainDisplayFrame.getSliceNumber());
   } // constructor


   /**
    * Main constructor for a Histogram Dialog with a frame parent.
    *
    * @param title       the title for the dialog.
    * @param parent      the frame that created this dialog.
    * @param totalSlices the slice argument passed on to the graph window.
    */
   public HistogramDialog(String title,
                          JFrame parent,
                          Integer totalSlices) {
      // Frame parent: the slice argument goes on to the graph window.
      super(title, parent, totalSlices, false);

      this.configure(parent);
   }


   /**
    * Main constructor for a histogram dialog with a dialog parent.
    *
    * @param title       the title for the dialog.
    * @param parent      the dialog that created this dialog.
    * @param totalSlices not used by this constructor.
    */
   public HistogramDialog(String title,
                          JDialog parent,
                          Integer totalSlices) {
      // Dialog parent: the superclass constructor takes no slice argument, so totalSlices is
      // dropped.
      super(title, parent, false);

      this.configure(parent);
   } // constructor


   /**
    * Configures the newly created Dialog.
    *
    * @param parent the parent component.
    */
   private void configure(Component parent) {
      // Shared set-up for both main constructors. It runs after the superclass has created
      // graphPanel.
      super.graphPanel.setXLabel(HistogramDialog.intensityLabel);
      super.graphPanel.setYLabel(HistogramDialog.pixelCountLabel);

      super.setReadout(GridMode.XY,
              "Intensity=", "# Pixels=", null, null);

      super.setDoneButtonToolTipText("Finish with histogram");

      // Packed before positioning, so the height is known when the position is adjusted.
      this.pack();

      // position below the parent window
      this.positionBelowParent();
   } // configure() method


   /**
    * Position below parent frame.
    */
   public void positionBelowParent() {
      Point rootLoc = super.parentWindow.getLocation();
      Dimension rootSize = super.parentWindow.getSize();
      // Left edges are aligned and the dialog's top sits on the parent's bottom edge. For example,
      // a parent at (100, 50) that is 600 high puts the dialog at (100, 650).
      this.setLocation((int) rootLoc.getX(), (int) (rootLoc.getY() + rootSize.getHeight()));

      // adjustment in case of invisibility
      FrameUtils.makeFullyVisible(this);
   } // positionBelowParent() method


   /**
    * Show a histogram in this dialog.
    *
    * @param foregroundMinROI the minimum value from the foreground ROI
    * @param foregroundMaxROI the maximum value from the foreground ROI
    * @param foregroundHist   the histogram in the foreground ROI
    * @param pixelDataType    the pixel data type of the image.
    * @param complexMode      the complex mode of the image.
    */
   public void showHistogram(double foregroundMinROI,
                             double foregroundMaxROI,
                             Histogram foregroundHist,
                             PixelDataType pixelDataType,
                             ComplexMode complexMode) {

      // Old data is always cleared first. A call with max below min, or a null histogram, leaves
      // the graph empty.
      super.removeAllDataSets();
      try {
         // Equal min and max are accepted, for example an ROI where every pixel has one value.
         if ((foregroundMaxROI >= foregroundMinROI) && (foregroundHist != null)) {
            // Integer pixel types show intensities with no decimal places and others with six.
            // Counts always use six.
            DecimalFormat xformatter = (pixelDataType.isIntegerType() ?
                    LocaleIndependentFormats.NO_DP_FORMAT :
                    LocaleIndependentFormats.SIX_DP_FORMAT);
            HistogramSeries foregroundData =
                    new HistogramSeries(foregroundHist,
                            foregroundMinROI,
                            foregroundMaxROI,
                            xformatter,
                            LocaleIndependentFormats.SIX_DP_FORMAT);
            // If InvalidImageException is thrown, it is ignored and the graph stays empty.
            this.graphPanel.addSeries(foregroundData, pixelDataType, complexMode);
         }
      } catch (InvalidImageException e) {
         // ignored
      }
   } // showHistogram() method


   /**
    * Set the cursor position.
    *
    * @param x            the x-value
    * @param y            the y-value
    * @param pixDataType  the pixel data type corresponding to the data type of the x-value,
    *                     or null if irrelevant
    * @param complexMode  the complex mode corresponding to the data type of the image,
    *                     or null if irrelevant
    */
   @Override
   public void showXY(double x,
                      double y,
                      PixelDataType pixDataType,
                      ComplexMode complexMode) {
      // x is formatted according to the pixel data type and complex mode. y uses a fixed four
      // decimal places.
      this.xText.setText(LocaleIndependentFormats.getPixelValueString(x, pixDataType, complexMode));
      this.yText.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(y));
   } // showXY() method


   /**
    * Set the width (in intensity value) of the histogram bins.
    *
    * @param binWidth the width of the bins.
    */
   public void setBinWidth(Float binWidth) {
      graphPanel.setBinWidth(binWidth);
   } // setBinWidth() method


   /**
    * Hiding discards all data sets, so a reopened dialog starts empty. Showing leaves the current
    * data alone.
    */
   @Override
   public void setVisible(boolean b) {
      // if shutting off the dialog, remove all data sets
      if (!b)
         super.removeAllDataSets();

      super.setVisible(b);
   } // setVisible() method

} // class HistogramDialog
