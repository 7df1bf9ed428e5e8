package com.velsavia.apps.perfusion;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.NamedVariable;
import com.velsavia.math.Marquardt;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.NotFittedException;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.Twiddler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * Utility class for determining an AIF automatically.
 */
class AutoAifFinder
{
   /**
    * Find an AIF automatically.
    *
    * @param images           the image data, as an array of <code>ReadableImage</code>s.
    * @param outputPrefix     the prefix for any file output.
    * @param separateSliceImages if the time points are in different images for each slice.
    * @param nSlices          the number of slices in the data.
    * @param repetitionTime   repetition time between time points.
    * @param nTimePoints      the number of time points in the dynamic series.
    * @param baselineStart    the index (starting at 0) of the first time point included in the baseline calculation.
    * @param nTruncatedFrames the number of frames excluded at the end of the series.
    * @param baselineEnd      the index (starting at 0) of the first time point that is *not* included
    *                         in the baseline calculation (so the baseline is given by
    *                         sum<sub>t=start</sub><sup>end-1</sup>c<sub>t</sub>).
    * @param sequenceType     the sequence type.
    * @param ctcConversionParams the parameters used for S &rarr; C conversion.
    * @param scanTE           the scan TE, used for S &rarr; C conversion.
    * @param baselineT1       the baseline T1, used for S &rarr; C conversion.
    * @param arterialRelaxivity the arterial relaxivity.
    * @param tissueRelaxivity   the tissue relaxivity.
    * @param nCandidates      the number of candidate AIF pixels to consider.
    * @param nAifPixels       the number of pixels to use for the automatically found AIF.
    * @param writeRoiFile     if <code>true</code>, a ROI file will be created containing
    *                         the ROIs found. If so the filename will end with "AutoAIF.roi".
    * @param intensityThreshold the intensity threshold, for pre-selecting candidate pixels, or <code>null</code> if
    *                         it is to be ignored.
    * @param referenceImage   the reference image to use for scaling, or <code>null</code> if it is not to be used.
    * @param mask             an optional mask for selecting pixels to analyse, or <code>null</code> if all
    *                         pixels are to be analysed.
    * @param logPrefix        prefix for console logging.
    * @param verbose          if <code>true</code>, output is spooled to <code>stdout</code>.
    * @param parent           the parent viewing frame. If <code>null</code>, the parent is deemed to be the
    *                         command line.
    * @param worker           monitors progress and can be used to cancel the analysis.
    * @return the AIF derived by averaging the <code>nAifPixels</code> automatically chosen voxels.
    * @throws InvalidImageException    if an image or ROI is invalid.
    * @throws InvalidArgumentException if there is a problem with the parameters to find the AIF.
    * @throws CancelledException       if the user cancelled the operation.
    */
   static ArterialInputFunction findAutoAif(final ReadableImage[] images,
                                            final String outputPrefix,
                                            final boolean separateSliceImages,
                                            final int nSlices,
                                            final float repetitionTime,
                                            final int nTimePoints,
                                            final int baselineStart,
                                            final int nTruncatedFrames,
                                            final int baselineEnd,
                                            final SequenceType sequenceType,
                                            final ConversionParams ctcConversionParams,
                                            final float scanTE,
                                            final float baselineT1,
                                            final float arterialRelaxivity,
                                            final float tissueRelaxivity,
                                            final int nCandidates,
                                            final int nAifPixels,
                                            final boolean writeRoiFile,
                                            final Double intensityThreshold,
                                            final ReadableImage referenceImage,
                                            final MaskBitSet mask,
                                            final String logPrefix,
                                            final boolean verbose,
                                            final PerfusionAnalysisFrame parent,
                                            final MonitorWorker worker)
           throws InvalidImageException, CancelledException, InvalidArgumentException
   {
      if (nCandidates < nAifPixels)
         throw new InvalidArgumentException("for Auto AIF finding, the number of candidate pixels must be at least as"
                                            + " great as the number of pixels used for the AIF");

      // get the candidate AIF pixels: the ones with the largest contrast.
      final float[] contrasts = new float[nCandidates]; // hold the time-curve max-min values for the ROIs
      final ROI[] cands = new ROI[nCandidates]; // hold the candidate ROIs
      final float[] gvFitScores = new float[nCandidates]; // scores of the candidate ROI time curves for fitting to a gamma variate

      // Only the frames after the baseline are searched and fitted: index t holds frame t +
      // baselineEnd. For example, 40 time points, baselineEnd 5 and 3 truncated frames leave 32
      // frames, numbers 5 to 36. A negative count throws NegativeArraySizeException here.
      final float[][] slicePix = new float[nTimePoints - baselineEnd - nTruncatedFrames][];
      final int w = images[0].getNCols();
      final int h = images[0].getNRows();
      // Unset pixel sizes fall back to 1, so ROI coordinates and sizes are then in pixel units.
      float pixelXSize = 1.0F;
      try
      {
         pixelXSize = images[0].getPixelXSize();
      }
      catch (ParameterNotSetException e1)
      {
         // do nothing
      }
      float pixelYSize = 1.0F;
      try
      {
         pixelYSize = images[0].getPixelYSize();
      }
      catch (ParameterNotSetException e1)
      {
         // do nothing
      }

      float minScore = -Float.MAX_VALUE;
      int minIndex = 0;

      PixelDataType refImageType = null;
      if (referenceImage != null)
         refImageType = referenceImage.getPresentationPixelDataType();

      // search for candidate pixels
      for (int slice = 0; slice < nSlices; slice++)
      {
         for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
            slicePix[t] = (float[]) MultiContrastAnalysisFrame.getSlicePix(slice,
                                                                           t + baselineEnd,
                                                                           images,
                                                                           separateSliceImages,
                                                                           nSlices,
                                                                           mask,
                                                                           "time point",
                                                                           true);
         for (int y = 0; y < h; y++)
         {
            for (int x = 0; x < w; x++)
            {
               float min = Float.MAX_VALUE;
               float max = -Float.MAX_VALUE;
               // Pixel arrays are row-major, with w values per row.
               final int i = y * w + x; // pixel index
               for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
               {
                  if (slicePix[t][i] < min)
                     min = slicePix[t][i];
                  if (slicePix[t][i] > max)
                     max = slicePix[t][i];
               }
               final float contrast = max - min;
               // A null threshold accepts every pixel. Otherwise, the pixel's maximum over the
               // post-baseline frames must strictly exceed the threshold.
               if (intensityThreshold == null || max > intensityThreshold)
               {
                  if (contrast > minScore)
                  {
                     contrasts[minIndex] = contrast;
                     try
                     {
                        // Each candidate is a one-pixel rectangle whose coordinates are measured
                        // from the image centre in physical units. For example, with w = 256,
                        // column 0 gives x = -128 pixel widths.
                        cands[minIndex] = new RectangularROI(pixelXSize * (x - w / 2.0),
                                                             pixelYSize * (y - h / 2.0),
                                                             pixelXSize,
                                                             pixelYSize);
                        cands[minIndex].setSlice(slice);
                     }
                     catch (ROIException e)
                     {
                        throw new InternalError(e.getMessage()); // should never happen
                     }

                     // find the minimum score from the list of scores
                     minIndex = 0;
                     for (int j = 1; j < nCandidates; j++)
                     {
                        if (contrasts[j] < contrasts[minIndex])
                           minIndex = j;
                     }
                     minScore = contrasts[minIndex];
                  }
               }
            }
         }
      }

      final RoiStatsComparator roiStatsComparator = new RoiStatsComparator();
      // Sorting by slice lets the fitting loop load each slice's pixel data once, reloading only
      // when the slice number changes.
      Arrays.sort(cands, roiStatsComparator); // sort in ascending slice order

      // look for gamma variate-like curves among the candidates
      final float[] tVals = new float[nTimePoints - baselineEnd - nTruncatedFrames];
      // The time axis is in frame numbers, not seconds, so the fitted t0 and alpha are in frames
      // too.
      for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
         tVals[t] = t;
      final float[] gvyVals = new float[nTimePoints - baselineEnd - nTruncatedFrames];
      final float[] gvSigma = new float[nTimePoints - baselineEnd - nTruncatedFrames];
      // Equal sigmas of 1 make the fit unweighted.
      for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
         gvSigma[t] = 1.0f;

      // set up the Marquardt fitter
      final NamedVariable gvT0 = new NamedVariable("t0", 0.0);
      final NamedVariable gvK = new NamedVariable("K", 0.0);
      final NamedVariable gvAlpha = new NamedVariable("alpha", 0.0);

      final NamedVariable[] gvParams = {gvT0, gvK, gvAlpha};
      final float[] gvPrecisions = {0.1F, 1.0e-5F, 0.01F}; // precision to fit to

      // create variable list for the expression parser.
      final NamedVariable x = new NamedVariable("t", 0.0);
      final List<NamedVariable> ourVariableList = new LinkedList<NamedVariable>();
      ourVariableList.add(x);   // make sure the independent variable is the first in the list
      for (int i = 0; i < gvParams.length; i++)
         ourVariableList.add(gvParams[i]);

      // parse the step function
      final ExpressionParser parser = new ExpressionParser();
      parser.setVariables(ourVariableList);
      Expression step = null;
      try
      {
         step = parser.parse("step(t, t0, K*(t-t0) * exp(-alpha*(t-t0)))"); // a gamma variate function with variable t0
      }
      catch (ExpressionException e)
      {
         throw new InternalError(e.getMessage()); // should never happen
      }
      final Marquardt gvFitter = new Marquardt(tVals, gvyVals, gvSigma, gvPrecisions, step, gvParams, x, 1.0f);
      // The baseline covers frames baselineStart to baselineEnd - 1, so baselineEnd must exceed
      // baselineStart. Equal values make the baseline 0/0, which is NaN, and a smaller baselineEnd
      // throws NegativeArraySizeException here.
      final float[][] localBaselineVar = new float[baselineEnd - baselineStart][]; // array of the baseline values
      float[] references = null;

      float peak;
      float baseline;
      float reference = 0.0F;

      Twiddler twiddler = null;
      if (verbose)
      {
         System.out.print(logPrefix + ": fitting gamma-variate to candidate AIF pixels: ");
         twiddler = new Twiddler();
      }
      // A progress monitor is created only with a GUI parent. Cancellation is still checked
      // through the worker on every candidate.
      if (parent != null) // if there is a parent frame, we should monitor progress
         worker.monitor = new ProgressMonitor(parent,
                                              "Fitting gamma-variate to candidate AIF pixels",
                                              "Fitting ...",
                                              0,
                                              cands.length - 1);

      // This is the cache key for the slice data loaded below; -1 forces a load for the first
      // candidate.
      int oldSlice = -1; // initialise with a slice number given to none of the ROIs
      try
      {
         for (int i = 0; i < cands.length; i++)
         {
            if (twiddler != null)
               twiddler.twiddle();
            worker.checkCancelled("Fitting " + Integer.toString(i) + " / " + cands.length + " pixels", i);

            // fit a gamma variate to the curve to get the figure-of-merit
            if (cands[i] != null)
            {
               try
               {
                  final int roiSlice = cands[i].getSlice();

                  if (roiSlice != oldSlice)
                  {
                     for (int b = 0; b < baselineEnd - baselineStart; b++)
                        localBaselineVar[b] = (float[]) MultiContrastAnalysisFrame.getSlicePix(roiSlice,
                                                                                               b + baselineStart,
                                                                                               images,
                                                                                               separateSliceImages,
                                                                                               nSlices,
                                                                                               mask,
                                                                                               "time point",
                                                                                               true);
                     for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
                        slicePix[t] = (float[]) MultiContrastAnalysisFrame.getSlicePix(roiSlice,
                                                                                       t + baselineEnd,
                                                                                       images,
                                                                                       separateSliceImages,
                                                                                       nSlices,
                                                                                       mask,
                                                                                       "time point",
                                                                                       true);
                     // refImageType is set whenever referenceImage is non-null, so no separate
                     // check is needed.
                     if (referenceImage != null)
                        references = refImageType.getPixelsAsFloat(referenceImage.getSlice(roiSlice));

                     oldSlice = roiSlice;
                  }

                  final int baselineStartSample = 0;

                  float baselineAverage = 0;
                  for (int b = 0; b < baselineEnd - baselineStart; b++)
                  {
                     final ROIStats stats = cands[i].getStats(localBaselineVar[b],
                                                              PixelDataType.FLOAT,
                                                              w,
                                                              h,
                                                              baselineStartSample,
                                                              pixelXSize,
                                                              pixelYSize,
                                                              (ComplexMode) null);
                     if (stats == null || !stats.getValidIntensityStats())
                        throw new InvalidImageException("bad ROI or image");
                     baselineAverage += (float) stats.mean;
                  }
                  // The baseline is the mean of the ROI means over the baseline frames; for
                  // example, means of 100, 104 and 108 give 104.
                  baseline = baselineAverage / (baselineEnd - baselineStart);

                  if (references != null)
                  {
                     // get the reference mean from the selected pixels
                     final ROIStats stats = cands[i].getStats(references,
                                                              PixelDataType.FLOAT,
                                                              w,
                                                              h,
                                                              baselineStartSample,
                                                              pixelXSize,
                                                              pixelYSize,
                                                              (ComplexMode) null);
                     if (stats == null || !stats.getValidIntensityStats())
                        throw new InvalidImageException("bad ROI or image");
                     reference = (float) stats.mean;
                  }

                  for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
                  {
                     final ROIStats stats = cands[i].getStats(slicePix[t],
                                                              PixelDataType.FLOAT,
                                                              w,
                                                              h,
                                                              baselineStartSample,
                                                              pixelXSize,
                                                              pixelYSize,
                                                              (ComplexMode) null);
                     if (stats == null || !stats.getValidIntensityStats())
                        throw new InvalidImageException("bad ROI or image");
                     gvyVals[t] = (float) stats.mean;

                     // convert image data to concentration
                     gvyVals[t] = sequenceType.toConcentration(gvyVals[t],
                                                               baseline,
                                                               ctcConversionParams,
                                                               reference,
                                                               1.0F,
                                                               0.45F,
                                                               scanTE,
                                                               baselineT1);
                  }
                  gvFitter.setYValues(gvyVals);

                  // Peak starts at 0, so a curve with no positive value starts each fit with K =
                  // 0.
                  peak = 0.0F;
                  for (float val : gvyVals)
                  {
                     if (val > peak)
                        peak = val;
                  }

                  // walk the first half of the t0 range to find the best fit
                  float lastRms = Float.MAX_VALUE; // track the best RMS deviation
                  double lastT0 = 0.0; // and the T<sub>0</sub> that produces it
                  // Marquardt fitting is local, so t0 is tried at every whole frame in the first
                  // half of the curve, each trial restarting from K = peak and alpha = 0.1. With
                  // 32 frames that is 16 fits of up to 100 iterations each. Only a strictly lower
                  // RMS replaces the best t0.
                  for (int t0 = 0; t0 < (nTimePoints - baselineEnd - nTruncatedFrames) / 2; t0++)
                  {
                     gvT0.setValue(t0);
                     gvK.setValue(peak);
                     gvAlpha.setValue(0.1);

                     try
                     {
                        gvFitter.fit(100, worker);

                        if (gvFitter.getRms() < lastRms)
                        {
                           lastRms = gvFitter.getRms();
                           lastT0 = gvT0.getValue();
                        }
                     }
                     catch (NotConvergedException ignored)
                     {
                        // just do nothing: we chose the best one above.
                     }
                     catch (NotFittedException e)
                     {
                        throw new InternalError(e.getMessage()); // should never happen
                     }
                  }

                  // The trials leave the parameters at whatever the last trial produced, so the
                  // fit is repeated from the best t0 to leave the parameters at that solution. If
                  // no trial gave an RMS, the last trial's values stay.
                  if (lastRms != Float.MAX_VALUE)
                  {
                     gvT0.setValue(lastT0);
                     gvK.setValue(peak);
                     gvAlpha.setValue(0.1);

                     try
                     {
                        gvFitter.fit(100, worker);
                     }
                     catch (NotConvergedException ignored)
                     {
                        // do nothing
                     }
                  }

                  // A non-positive alpha gives a curve that never decays, so the candidate is
                  // dropped.
                  if (gvAlpha.getValue() <= 0.0)
                  {
                     cands[i] = null; // knock this candidate out
                  }
                  else
                  {
                     // evaluate at the peak of the gamma-variate curve
                     final double xValPeak = gvT0.getValue() + 1.0 / gvAlpha.getValue();
                     if (xValPeak <= 0.0)
                     {
                        cands[i] = null; // knock this candidate out
                     }
                     else if (gvK.getValue() <= 0.0)
                     {
                        cands[i] = null; // not interesting: non-positive amplitude
                     }
                     else
                     {
                        x.setValue(xValPeak);

                        // get the gamma-variate value at the peak of the curve divided by its duration
                        gvFitScores[i] = (float) (step.evaluate() * gvK.getValue() / xValPeak);
                     }
                  }
               }
               catch (InvalidArgumentException IPE)
               {
                  // The candidate stays non-null but gets the lowest score. The strict comparison
                  // in the selection loop means it is never picked.
                  gvFitScores[i] = -Float.MAX_VALUE; // don't choose this pixel
               }
               catch (NotFittedException NFE)
               {
                  gvFitScores[i] = -Float.MAX_VALUE; // don't choose this pixel
               }
            }
         }
      }
      finally
      {
         if (twiddler != null)
            twiddler.done();
      }


      // step through the scores, looking for the maximum, nAifPixels times
      final List<ROI> candList = new LinkedList<ROI>(); // this is being used to collect the AIF ROIs
      // The highest remaining score is taken up to nAifPixels times. If fewer usable candidates
      // exist, fewer pixels are used without error.
      for (int i = 0; i < nAifPixels; i++)
      {
         int maxIndex = -1;
         float maxScore = -Float.MAX_VALUE;
         for (int j = 0; j < nCandidates; j++)
         {
            if (cands[j] != null) // has not already been chosen
            {
               if (gvFitScores[j] > maxScore) // it's better than what we've got
               {
                  maxScore = gvFitScores[j];
                  maxIndex = j;
               }
            }
         }
         if (maxIndex >= 0) // found a suitable max
         {
            candList.add(cands[maxIndex]); // put the one we found into the result list
            cands[maxIndex] = null; // so we don't find it again
         }
      }

      if (candList.size() < 1)
         throw new InvalidArgumentException("could not find a suitable AIF; try increasing the number of candidate pixels");

      final ROI[] aifRois = new ROI[candList.size()];
      for (int i = 0; i < candList.size(); i++)
         aifRois[i] = candList.get(i);
      // as before, make sure the candidate ROIs are in ascending slice order
      Arrays.sort(aifRois, roiStatsComparator); // sort in ascending slice order

      // construct the AIF pixels
      final float[] aifPix = new float[nTimePoints - baselineEnd - nTruncatedFrames];
      // This is the same per-slice cache as in the fitting loop. aifRois is sorted by slice, so
      // each slice is loaded once.
      int oldRoiSlice = -1;
      int nAifPixelsUsed = 0;
      for (int roiIndex = 0; roiIndex < aifRois.length; roiIndex++)
      {
         final int roiSlice = aifRois[roiIndex].getSlice();
         if (roiSlice != oldRoiSlice) // new slice
         {
            for (int b = 0; b < baselineEnd - baselineStart; b++)
               localBaselineVar[b] = (float[]) MultiContrastAnalysisFrame.getSlicePix(roiSlice,
                                                                                      b + baselineStart,
                                                                                      images,
                                                                                      separateSliceImages,
                                                                                      nSlices,
                                                                                      mask,
                                                                                      "time point",
                                                                                      true);
            for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
               slicePix[t] = (float[]) MultiContrastAnalysisFrame.getSlicePix(roiSlice,
                                                                              t + baselineEnd,
                                                                              images,
                                                                              separateSliceImages,
                                                                              nSlices,
                                                                              mask,
                                                                              "time point",
                                                                              true);
            if (referenceImage != null)
               references = refImageType.getPixelsAsFloat(referenceImage.getSlice(roiSlice));

            oldRoiSlice = roiSlice;
         }

         float baselineAverage = 0;

         for (int b = 0; b < baselineEnd - baselineStart; b++)
         {
            final ROIStats stats = aifRois[roiIndex].getStats(localBaselineVar[b],
                                                              PixelDataType.FLOAT,
                                                              w,
                                                              h,
                                                              0,
                                                              pixelXSize,
                                                              pixelYSize,
                                                              (ComplexMode) null);
            if (stats == null || !stats.getValidIntensityStats())
               throw new InvalidImageException("bad ROI or image");
            baselineAverage += (float) stats.mean;
         }
         baseline = baselineAverage / (baselineEnd - baselineStart);

         if (references != null)
         {
            // get the reference mean from the selected pixels
            final ROIStats stats = aifRois[roiIndex].getStats(references,
                                                              PixelDataType.FLOAT,
                                                              w,
                                                              h,
                                                              0,
                                                              pixelXSize,
                                                              pixelYSize,
                                                              (ComplexMode) null);
            if (stats == null || !stats.getValidIntensityStats())
               throw new InvalidImageException("bad ROI or image");
            reference = (float) stats.mean;
         }
         try
         {
            for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
            {
               final ROIStats stats = aifRois[roiIndex].getStats(slicePix[t],
                                                                 PixelDataType.FLOAT,
                                                                 w,
                                                                 h,
                                                                 0,
                                                                 pixelXSize,
                                                                 pixelYSize,
                                                                 (ComplexMode) null);
               if (stats == null || !stats.getValidIntensityStats())
                  throw new InvalidImageException("bad ROI or image");
               gvyVals[t] = (float) stats.mean;

               // convert image data to concentration
               gvyVals[t] = sequenceType.toConcentration(gvyVals[t],
                                                         baseline,
                                                         ctcConversionParams,
                                                         reference,
                                                         arterialRelaxivity,
                                                         tissueRelaxivity,
                                                         scanTE,
                                                         baselineT1);
            }
            // now add the single pixel to the float array, element by element, for the whole time series
            for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
               aifPix[t] += gvyVals[t];
            nAifPixelsUsed++;
         }
         catch (NotFittedException NFE)
         {
            // a pixel that could not be converted is not counted
         }
      }

      if (nAifPixelsUsed < 1)
         throw new InvalidArgumentException("could not find any AIF-like pixels; try increasing the number of candiadate pixels");

      // normalize
      for (int t = 0; t < nTimePoints - baselineEnd - nTruncatedFrames; t++)
         aifPix[t] /= (float) nAifPixelsUsed;

      // write the ROI file, if required
      try
      {
         if (writeRoiFile && outputPrefix != null)
         {
            final List<ROI> roiList = new LinkedList<ROI>();
            for (int r = 0; r < aifRois.length; r++)
            {
               if (aifRois[r] != null)
               {
                  // Slice remapping is done only after the AIF has been averaged, because it
                  // changes the ROIs' slice numbers in place. With separate slice images held in
                  // one image, slice s becomes s * nTimePoints; for example, slice 2 with 40 time
                  // points becomes 80. With several images the slice is set to 0.
                  if (separateSliceImages)
                  {
                     if (images.length == 1)
                        aifRois[r].setSlice(nTimePoints * aifRois[r].getSlice());
                     else
                        aifRois[r].setSlice(0);
                  }
                  roiList.add(aifRois[r]);
               }
            }
            final File aifRoisFile = new File(outputPrefix + "AutoAIF.roi");
            final String filename = aifRoisFile.getCanonicalPath();
            try (final OutputStreamWriter aifStream = new OutputStreamWriter(new FileOutputStream(aifRoisFile)))
            {
               try
               {
                  // A failure to set POSIX permissions, as on file systems without them, is
                  // ignored and the ROI file is still written.
                  Files.setPosixFilePermissions(aifRoisFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
               }
               catch (Exception ignored)
               {
               }
               ROI.write(roiList,
                         aifStream,
                         "created by AbstractDynamicWorker",
                         null,
                         w, h,
                         pixelXSize,
                         pixelYSize,
                         images[0].getPresentationPixelDataType(),
                         (ComplexMode) null);
            }
         }
      }
      catch (IOException e)
      {
         // A failure writing the ROI file is reported, but the AIF is still returned.
         if (parent != null)
            parent.showError(e.getMessage());
         else
            System.err.println(logPrefix + ": ERROR: " + e.getMessage() + ".");
         // but carry on!
      }

      // Samples are spaced by repetitionTime, and the first sample is frame baselineEnd of the
      // series.
      return ArterialInputFunction.fromSamples(repetitionTime, aifPix);
   } // findAutoAif()

} // class AutoAifFinder
