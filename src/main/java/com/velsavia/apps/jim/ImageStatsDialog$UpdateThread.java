package com.velsavia.apps.jim;

import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.LocaleIndependentFormats;

/**
 * <code>UpdateThread</code> calculates the image statistics and the histogram off the event thread,
 * and shows the results in the statistics dialog.
 */
class ImageStatsDialog$UpdateThread extends CancellableThread
{

  /**
   * The image is fetched here, on the thread calling refreshStats, so the whole run works on the
   * image shown when the refresh was requested.
   */
  ImageStatsDialog$UpdateThread(ImageDisplayFrame displayFrame, ImageStatsDialog statsDialog)
  {
    this.displayFrame = displayFrame;
    this.statsDialog = statsDialog;

    // get the image from the display frame.
    this.image = this.displayFrame.getViewableImage();

  } // constructor

  private final ImageDisplayFrame displayFrame;

  private final ImageStatsDialog statsDialog;

  final private ViewableImage image;

  @Override
  public void run()
  {
    // With no image, every value is cleared and the per-slice arrays are nulled, so the written
    // output leaves out the table.
    if (this.image == null)
    {
      this.statsDialog.removeAllDataSets();
      this.statsDialog.sliceValue.setText("");
      this.statsDialog.nonZeroValue.setText("");
      this.statsDialog.volumeValue.setText("");
      this.statsDialog.meanValue.setText("");
      this.statsDialog.perSliceNonZero = null;
      this.statsDialog.perSliceVolume = null;
    }
    else
    {
      // Stays null if any pixel size is unset; volumes then show "N/A". For example, 0.5 × 0.5 × 2
      // mm gives 0.5 cu mm per voxel.
      Float pixelVolume = null;
      try
      {
        pixelVolume = image.getPixelXSize() * image.getPixelYSize() * image.getPixelZSize();
      }
      catch (ParameterNotSetException ignored)
      {
      }

      int totalNSlices = image.getTotalNSlices();
      PixelDataType dataType = this.image.getPresentationPixelDataType();

      // Fresh arrays of nulls; only slices actually processed get entries.
      this.statsDialog.perSliceNonZero = new Integer[totalNSlices];
      if (pixelVolume != null)
        this.statsDialog.perSliceVolume = new Float[totalNSlices];
      else
        this.statsDialog.perSliceVolume = null;

      final int sliceDB = 0;
      int firstSlice = sliceDB, lastSlice = totalNSlices;
      double rangeMin, rangeMax;

      // calculate the histogram limits
      Integer selectedSlice = this.image.getSelectedSlice();
      // The frame reuses the dialog, so its title follows the slice whose statistics it shows.
      this.statsDialog.setSliceTitle(selectedSlice);
      // Selected slice indices are 0-based and shown 1-based. Only that slice is processed, since
      // lastSlice is exclusive.
      if (selectedSlice != null)
      {
        firstSlice = selectedSlice;
        lastSlice = firstSlice + 1;
        this.statsDialog.sliceValue.setText(Integer.toString(selectedSlice + 1));
        rangeMin = this.image.slices[selectedSlice].getDisplayMin(); // min range
        rangeMax = this.image.slices[selectedSlice].getDisplayMax(); // max range
      }
      else
      {
        this.statsDialog.sliceValue.setText("none selected");
        rangeMin = this.image.minValue;
        rangeMax = this.image.displayZoom;
      }

      Histogram sliceHistogram, histogram = null;

      // process the images
      double sum = 0.0, complexValue, value; // mean intensity
      int nPixels;
      // The previous slice's array is passed back to getSlice on each pass.
      Object sliceData = null;
      {
        for (int i = firstSlice; i < lastSlice; i++)
        {
          if (this.isCancelled()) // have we been cancelled?
            return;

          sliceHistogram = this.image.slices[i].getHistogram(this.displayFrame.complexMode);
          // add the histogram of this slice
          if (sliceHistogram != null)
          {
            if (histogram == null)
              histogram = sliceHistogram;
            else
              histogram = histogram.add(sliceHistogram, dataType);
          }

          if (this.isCancelled()) // have we been cancelled?
            return;

          // while we are doing all this, also calculate the statistics
          int nonZero = 0;

          // get the pixel values of this slice
          sliceData = this.image.getSlice(sliceData, i);
          nPixels = dataType.getNPixels(sliceData);

          if (dataType.isComplex()) // complex image data
          {
            for (int j = 0; j < nPixels; j++)
            {
              complexValue = dataType.getComplexValue(sliceData, j).getValue(this.displayFrame.complexMode);
              // Zero pixels are left out of both sum and count, so the mean is over non-zero
              // pixels only. For complex data, the value tested is the one chosen by complexMode.
              if (complexValue != 0.0)
              {
                sum += complexValue;
                nonZero++;
              }
            }
          } // complex pixel data
          else // not complex
          {
            for (int j = 0; j < nPixels; j++)
            {
              value = dataType.getDoubleValue(sliceData, j);
              if (value != 0.0)
              {
                sum += value;
                nonZero++;
              }
            }
          }
          this.statsDialog.perSliceNonZero[i] = nonZero;
          if (pixelVolume != null)
            this.statsDialog.perSliceVolume[i] = nonZero * pixelVolume;
        } // for each slice
      }

      int nNonZero = 0; // number of non-zero pixels
      for (Integer nNonZeroThisSlice : this.statsDialog.perSliceNonZero)
        if (nNonZeroThisSlice != null)
          nNonZero += nNonZeroThisSlice;
      // For example, values 2, 0 and 4 give sum 6 over 2 non-zero pixels, so the mean is 3. With
      // no non-zero pixels, "--" is shown instead of dividing by zero.
      if (nNonZero > 0)
        this.statsDialog.meanValue.setText(LocaleIndependentFormats.getValueString(sum / nNonZero,
                                                                                   dataType,
                                                                                   this.displayFrame.complexMode)); // calculate the mean value
      else
        this.statsDialog.meanValue.setText("--");
      this.statsDialog.nonZeroValue.setText(Integer.toString(nNonZero));
      if (pixelVolume != null)
        this.statsDialog.volumeValue.setText(Float.toString(nNonZero * pixelVolume) + " cu mm");
      else
        this.statsDialog.volumeValue.setText("N/A");

      if (histogram != null)
      {
        double histoMin = histogram.getHistoMin();
        histogram.getHistoMax();
        double binWidth = histogram.getBinWidth();
        int numBins = histogram.getNBins();

        if (this.statsDialog.excludeCheckBox.isSelected()) // excluding zero-intensity background voxels
        {
          double v;
          for (int i = 0; i < numBins; i++)
          {
            v = histoMin + i * binWidth; // bin value
            // Clears every bin whose value lies within one bin width of zero. For example, with
            // histoMin −1 and width 0.4, the bins at −0.2 and 0.2 are cleared.
            if (Math.abs(v) < binWidth)
            {
              histogram.setCount(i, 0);
            }
          }
        } // if (excluding zero-intensity pixels)

        if (this.isCancelled()) // have we been cancelled?
          return;

        if (this.statsDialog.normaliseCheckBox.isSelected()) // user wants to see normalised histogram
        {
          // Works on a copy, so clearing and normalising leave the summed histogram unchanged.
          Histogram hist = new Histogram(histogram); // make a copy of the histogram
          // reset bins below the range of the image
          int firstBinInRange = -1;
          if (binWidth > 0.0)
            firstBinInRange = (int) Math.floor(((rangeMin - histoMin) / binWidth));
          if (firstBinInRange < 0)
            firstBinInRange = 0;

          for (int i = 0; i < firstBinInRange; i++)
          {
            hist.setCount(i, 0);
          }

          if (this.isCancelled()) // have we been cancelled?
            return;

          // reset bins above the range of the image
          int lastBinInRange = (int) Math.floor(((rangeMax - histoMin) / binWidth)) + 1;
          final int binUB;
          if (lastBinInRange < 0)
            binUB = 0;
          else
            binUB = lastBinInRange;
          for (int i = binUB; i < numBins; i++)
          {
            hist.setCount(i, 0);
          }

          if (this.isCancelled()) // have we been cancelled?
            return;

          // normalise the histogram
          hist.normalise();

          if (this.isCancelled()) // have we been cancelled?
            return;

          this.statsDialog.showHistogram(rangeMin, rangeMax, hist, dataType, this.displayFrame.complexMode);
        } // if (normalising histogram)
        else // not normalising
        {
          this.statsDialog.showHistogram(rangeMin, rangeMax, histogram, dataType, this.displayFrame.complexMode);
        }
        this.statsDialog.repaint();
      } // if we have a valid histogram
    } // if we have an image
  } // run()

} // class ImageStatsDialog$UpdateThread
