package com.velsavia.image.template;

import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.math.CardinalSplineFunction;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.math.LineMinimiser;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.util.Arrays;

/**
 * This normalises a {@link ReadableImage} based on a mask, using the intensities of the image's pixels that have probabilities above 0.5.
 *
 */
public class TissueNormaliser
{
	/**
	 * The margin in cumulative probability on either side of the histogram peak, within which tissue intensities are accepted.
	 */
	private static final float peakMargin = 0.25F;

	/**
	 * The prefix to add to the filename when a normalised image is saved.
	 */
	private static final String normalisedPrefix = "n";

	/**
	 * Normalises two input images based on a tissue probability mask, using the intensities of the images' pixels that have probabilities above 0.5.
	 *
	 * @param t1Image			the T<sub>1</sub>-w image to normalise.
	 * @param flairImage		the FLAIR image to normalise.
	 * @param greyMatter		the grey matter probability image.
	 * @param whiteMatter		the white matter probability image.
	 * @param ventricles		the lateral  ventricles probability image.
	 * @return an array of 2 images, the first being the T<sub>1</sub>-w image, and the second the FLAIR image.
	 * @throws NotFittedException if a tissue histogram peak could not be determined.
	 * @throws InvalidImageException if the input images are not valid.
	 * @throws IOException if an I/O error occurs.
	 */
	public static WritableImage[] normalise(final ReadableImage t1Image,
		    						     			       final ReadableImage flairImage,
		    						     			       final ReadableImage greyMatter,
		    						     			       final ReadableImage whiteMatter,
		    						     			       final ReadableImage ventricles)
			throws InvalidImageException,
		    	 	 	 	 	 	NotFittedException,
		    	 	 	 	 	 	IOException
	{				   		
		// The T1 dimensions are used for every mask, so all five images are expected to share this
		// geometry.
		final int nCols = t1Image.getNCols();
		final int nRows = t1Image.getNRows();
		final int nSlices = t1Image.getNSlices();
		
		float[] results = TissueNormaliser.getStatistics(t1Image,
												         flairImage,
												         greyMatter);
		
		results = TissueNormaliser.getStatistics(t1Image,
		 										 flairImage,
		 										 whiteMatter);
		
		results = TissueNormaliser.getStatistics(t1Image,
				 								 flairImage,
				 								 ventricles);
		results = TissueNormaliser.getMedians(t1Image,
							 					 	  			 flairImage,
							 					 	  			 ventricles);
		
		// first, we create MaskBitSets from the grey matter probabilities
		PixelDataType fromType = greyMatter.getPresentationPixelDataType();		
		float[] gmProbs = fromType.getPixelsAsFloat(greyMatter.getPix(true));		
		// This pixel count, taken from the grey matter image, bounds every loop below, including
		// those over the WM, ventricle and T1/FLAIR arrays.
		final int nPixels = PixelDataType.FLOAT.getNPixels(gmProbs);	
		// UBYTE probabilities run from 0 to 255 and are scaled to 0 to 1, so 128 becomes about
		// 0.502 and passes the 0.5 threshold.
		if(fromType == PixelDataType.UBYTE)
		{
			// need to convert to proportion
			for(int p = 0; p < nPixels; p++)
				gmProbs[p] /= 255.0F;
		}
									
		BitSet bitSet = new BitSet(nPixels);
		for(int p = 0; p < nPixels; p++)
			if(gmProbs[p] >= 0.5)
				bitSet.set(p);
		final com.velsavia.apps.mask.MaskBitSet greyMask = new com.velsavia.apps.mask.MaskBitSet(bitSet,
															   			   nCols, nRows, nSlices);
		
		// do the same for white matter
		fromType = whiteMatter.getPresentationPixelDataType();		
		float[] wmProbs = fromType.getPixelsAsFloat(whiteMatter.getPix(true));		
		if(fromType == PixelDataType.UBYTE)
		{
			// need to convert to proportion
			for(int p = 0; p < nPixels; p++)
				wmProbs[p] /= 255.0F;
		}
									
		bitSet = new BitSet(nPixels);
		for(int p = 0; p < nPixels; p++)
			if(wmProbs[p] >= 0.5)
				bitSet.set(p);
		final com.velsavia.apps.mask.MaskBitSet whiteMask = new com.velsavia.apps.mask.MaskBitSet(bitSet,
															   			   nCols, nRows, nSlices);
				
		// ventricles
		fromType = ventricles.getPresentationPixelDataType();		
		float[] ventProbs = fromType.getPixelsAsFloat(ventricles.getPix(true));		
		if(fromType == PixelDataType.UBYTE)
		{
			// need to convert to proportion
			for(int p = 0; p < nPixels; p++)
				ventProbs[p] /= 255.0F;
		}
									
		bitSet = new BitSet(nPixels);
		// The ventricles use a stricter 0.95 threshold than GM and WM, so only voxels that are
		// very clearly ventricle seed the mask.
		for(int p = 0; p < nPixels; p++)
			if(ventProbs[p] >= 0.95)
				bitSet.set(p);

		// this mask needs to look sensible, i.e. the ventricles need to be very obvious:
		if(bitSet.cardinality() < 1)
			throw new InvalidImageException("poorly registered lateral ventricles");
			
		final com.velsavia.apps.mask.MaskBitSet ventmask = new com.velsavia.apps.mask.MaskBitSet(bitSet,
				   										   			   nCols, nRows, nSlices);

		// restrict each tissue mask to pixels whose T1 intensities lie around the tissue's histogram peak
		final com.velsavia.apps.mask.MaskBitSet gmTissueMask = TissueNormaliser.getTissueMask(t1Image, greyMask, gmProbs);
		final com.velsavia.apps.mask.MaskBitSet wmTissueMask = TissueNormaliser.getTissueMask(t1Image, whiteMask, wmProbs);
		final com.velsavia.apps.mask.MaskBitSet ventTissueMask = TissueNormaliser.getTissueMask(t1Image, ventmask, ventProbs);
		
		// get the T1 pixel values under the grey and white matter pixels
		// and find the means of those pixels:
		final Object t1Pixels = t1Image.getPix(true);
		final PixelDataType t1Type = t1Image.getPresentationPixelDataType();
		final double gmTissue =  TissueNormaliser.getMean(gmTissueMask, t1Pixels, t1Type);
		final double wmTissue =  TissueNormaliser.getMean(wmTissueMask, t1Pixels, t1Type);
		// An empty mask gives a mean of 0.0, so two empty masks end up here. Together with the
		// next check, this guarantees that wmTissue - gmTissue is positive.
		if(gmTissue == wmTissue)
			throw new InvalidImageException("bad GM or WM probs: identical mean intensities");
		
		if(gmTissue >= wmTissue)
			throw new InvalidImageException("GM is brighter than WM in T1-w image (invalid)");
		
		// get the FLAIR intensities
		final Object flairPixels = flairImage.getPix(true);
		final PixelDataType flairType = flairImage.getPresentationPixelDataType();
		double wmFlair = TissueNormaliser.getMean(wmTissueMask, flairPixels, flairType);
		
		// get the mean intensity in CSF for the FLAIR image
		double csfFlair = TissueNormaliser.getMean(ventTissueMask, flairPixels, flairType);
		// This guarantees that the FLAIR denominator wmFlair - csfFlair is positive.
		if(csfFlair >= wmFlair)
			throw new InvalidImageException("CSF is brighter than WM in FLAIR image (invalid)");
		
		// the denominators are now necessarily positive
		float[] t1Norm = new float[nPixels];
		float[] flairNorm = new float[nPixels];
		for(int p = 0; p < nPixels; p++)
		{
			// This maps the GM mean to 0 and the WM mean to 1. For example, with gmTissue 400 and
			// wmTissue 600, a pixel of 500 becomes 0.5 and a pixel of 300 becomes -0.5.
			t1Norm[p] = (float)((t1Type.getDoubleValue(t1Pixels, p) - gmTissue) / (wmTissue - gmTissue));
			// This maps the CSF mean to 0 and the WM mean to 1 in the FLAIR image, using the same
			// linear form as the T1 line.
			flairNorm[p] = (float)((flairType.getDoubleValue(flairPixels, p) - csfFlair) / (wmFlair - csfFlair));
		}
		
		WritableImage[] normalisedImages = new WritableImage[2];			
		// The output is floating point because the normalised values are fractional and can be
		// negative.
		normalisedImages[0] = ImageUtils.getWritableImage(t1Image, PixelDataType.FLOAT); // always make normalised images floating point
		normalisedImages[0].putPix(t1Norm, true);
		normalisedImages[0].setSuggestedFileName(t1Image.getSuggestedFileName());
		
		normalisedImages[1] = ImageUtils.getWritableImage(flairImage, PixelDataType.FLOAT); // always make normalised images floating point
		normalisedImages[1].putPix(flairNorm, true);
		normalisedImages[1].setSuggestedFileName(flairImage.getSuggestedFileName());
			
		// add some audit trail info
		for(WritableImage image : normalisedImages)
		{
			image.appendAuditInfo("Vendor", "Example_Vendor");
			image.appendAuditInfo("Build version", Build.getVersion());
			image.appendAuditInfo("Class that created this image", TissueNormaliser.class.getName());
			// The suggested name at this point is recorded in the audit trail as the input image.
			String filename = image.getSuggestedFileName();
			image.appendAuditInfo("Input image", filename);
			image.setSuggestedFileName(ImageName.addPrefix(filename, normalisedPrefix));
		}
		
		// test if it worked:
		results = TissueNormaliser.getStatistics(normalisedImages[0],
												 normalisedImages[1],
												 greyMatter);
		results = TissueNormaliser.getStatistics(normalisedImages[0],
									  	 	     normalisedImages[1],
									  	 	     whiteMatter);
		results = TissueNormaliser.getStatistics(normalisedImages[0],
				 								 normalisedImages[1],  
				 			  	 	    			 ventricles);
		
		results = TissueNormaliser.getMedians(normalisedImages[0],
				   					        	  normalisedImages[1],  
				   					        	  ventricles);
		return normalisedImages;
	} // normalise()

	/**
	 * Get the pixels of a tissue type probability image as proportions: UBYTE probabilities of 0
	 * to 255 are scaled to 0 to 1.
	 * @param tissue the tissue type probability image.
	 * @return the probabilities, as {@code float}s.
	 * @throws InvalidImageException if the pixels can't be read.
	 */
	private static float[] getProportions(final ReadableImage tissue)
		throws InvalidImageException
	{
		PixelDataType fromType = tissue.getPresentationPixelDataType();
		float[] tissuePixels = fromType.getPixelsAsFloat(tissue.getPix(true));
		if(fromType == PixelDataType.UBYTE)
		{
			// need to convert to proportion
			for(int p = 0; p < tissuePixels.length; p++)
				tissuePixels[p] /= 255.0F;
		}
		return tissuePixels;
	} // getProportions()

	/**
	 * Get the means and standard deviations for T<sub>1</sub> and FLAIR pixels under the mask.
	 * @param t1Image the T<sub>1</sub> image.
	 * @param flairImage the FLAIR image.
	 * @param tissue the tissue type probability image to mask with.
	 * 
	 * @return an array of 4 {@code float}s, being the tissue mean intensity and standard deviation for the T<sub>1</sub> and FLAIR images, in that order.
	 * 
	 * @throws InvalidImageException if the tissue probability image has an invalid number of columns, rows or slices, compared to the T<sub>1</sub> image.
	 * @throws NotFittedException if a histogram peak couldn't be found (i.e. because the tissue probability image seems to be invalid).
	 */
	public static float[] getStatistics(final ReadableImage t1Image, final ReadableImage flairImage, final ReadableImage tissue)
		throws InvalidImageException, NotFittedException
	{
		final float[] tissuePixels = getProportions(tissue);
		// All three images are converted to float, and the pixel count is taken from the T1 array.
		return getStatistics(t1Image.getPresentationPixelDataType().getPixelsAsFloat(t1Image.getPix(true)),
							 flairImage.getPresentationPixelDataType().getPixelsAsFloat(flairImage.getPix(true)),
							 tissuePixels,
							 t1Image.getNCols(), t1Image.getNRows(), t1Image.getNSlices());
	} // getStatistics()

	/**
	 * Get the means and standard deviations for T<sub>1</sub> and FLAIR pixels under the mask.
	 * @param t1Pixels the T<sub>1</sub> pixels, as {@code floats}.
	 * @param flairPixels the FLAIR pixelss, as {@code float}s.
	 * @param tissuePixels the tissue type pixels, as {@code float}s.
	 * @param nCols the number of columns in the T<sub>1</sub> and FLAIR images.
	 * @param nRows the number of rows in the T<sub>1</sub> and FLAIR images.
	 * @param nSlices the number of slices in the T<sub>1</sub> and FLAIR images.
	 * 
	 * @return an array of 4 {@code float}s, being the tissue mean intensity and standard deviation for the T<sub>1</sub> and FLAIR images, in that order.
	 * 
	 * @throws InvalidImageException if the tissue pixels are invalid (e.g. because the tissue probability image has an invalid number of rows, columns or slices).
	 * @throws NotFittedException if a histogram peak couldn't be found (i.e. because the tissue probability image seems to be invalid).
	 */
	public static float[] getStatistics(final float[] t1Pixels,
										final float[] flairPixels,
										final float[] tissuePixels,
										final int nCols,
										final int nRows,
										final int nSlices)
		throws InvalidImageException, NotFittedException
	{
		// select the pixels where the probabilities are at least 0.95
		final int nPixels = t1Pixels.length;
		// Only pixels with a tissue value of at least 0.95 seed the histogram. getTissueMask then
		// narrows them by intensity and a 0.5 probability test.
		final BitSet bitSet = new BitSet(nPixels);
		for(int p = 0; p < nPixels; p++)
		{
			if(tissuePixels[p] >= 0.95)
				bitSet.set(p);
		}
		final com.velsavia.apps.mask.MaskBitSet tissueMask = TissueNormaliser.getTissueMask(t1Pixels, bitSet, tissuePixels, nCols, nRows, nSlices);

		// find the means for the T1 and FLAIR images:
		final double t1Mean = TissueNormaliser.getMean(tissueMask, t1Pixels, PixelDataType.FLOAT);
		// The standard deviation uses the mean that was just computed, so the order of these two
		// calls matters.
		final double t1Std = TissueNormaliser.getStdDev(tissueMask, t1Pixels, PixelDataType.FLOAT, t1Mean);
		final double flairMean = TissueNormaliser.getMean(tissueMask, flairPixels, PixelDataType.FLOAT);
		final double flairStd = TissueNormaliser.getStdDev(tissueMask, flairPixels, PixelDataType.FLOAT, flairMean);
		return new float[]{(float)t1Mean, (float)t1Std, (float)flairMean, (float)flairStd};
	} // getStatistics()

	/**
	 * Get the medians for T<sub>1</sub> and FLAIR pixels under the mask.
	 * @param t1Image the T<sub>1</sub> image.
	 * @param flairImage the FLAIR image.
	 * @param tissue the tissue type probability image to mask with.
	 * 
	 * @return an array of 2 {@code float}s, being the tissue medians for the T<sub>1</sub> and FLAIR images, in that order.
	 * 
	 * @throws InvalidImageException if the tissue probability image has an invalid number of columns, rows or slices, compared to the T<sub>1</sub> image.
	 * @throws NotFittedException if a histogram peak couldn't be found (i.e. because the tissue probability image seems to be invalid).
	 */
	public static float[] getMedians(final ReadableImage t1Image, final ReadableImage flairImage, final ReadableImage tissue)
		throws InvalidImageException, NotFittedException
	{
		final float[] tissuePixels = getProportions(tissue);
		return getMedians(t1Image.getPresentationPixelDataType().getPixelsAsFloat(t1Image.getPix(true)),
							 flairImage.getPresentationPixelDataType().getPixelsAsFloat(flairImage.getPix(true)),
							 tissuePixels,
							 t1Image.getNCols(), t1Image.getNRows(), t1Image.getNSlices());
	} // getMedians()

	/**
	 * Get the medians for T<sub>1</sub> and FLAIR pixels under the mask.
	 * @param t1Pixels the T<sub>1</sub> pixels, as {@code floats}.
	 * @param flairPixels the FLAIR pixelss, as {@code float}s.
	 * @param tissuePixels the tissue type pixels, as {@code float}s.
	 * @param nCols the number of columns in the T<sub>1</sub> and FLAIR images.
	 * @param nRows the number of rows in the T<sub>1</sub> and FLAIR images.
	 * @param nSlices the number of slices in the T<sub>1</sub> and FLAIR images.
	 * 
	 * @return an array of 2 {@code float}s, being the tissue median intensity for the T<sub>1</sub> and FLAIR images, in that order.
	 * 
	 * @throws InvalidImageException if the tissue pixels are invalid (e.g. because the tissue probability image has an invalid number of rows, columns or slices).
	 * @throws NotFittedException if a histogram peak couldn't be found (i.e. because the tissue probability image seems to be invalid).
	 */
	public static float[] getMedians(final float[] t1Pixels,
										final float[] flairPixels,
										final float[] tissuePixels,
										final int nCols,
										final int nRows,
										final int nSlices)
		throws InvalidImageException, NotFittedException
	{
		// select the pixels where the probabilities are at least 0.95
		final int nPixels = t1Pixels.length;
		final BitSet bitSet = new BitSet(nPixels);
		for(int p = 0; p < nPixels; p++)
		{
			if(tissuePixels[p] >= 0.95)
				bitSet.set(p);
		}
		final com.velsavia.apps.mask.MaskBitSet tissueMask = TissueNormaliser.getTissueMask(t1Pixels, bitSet, tissuePixels, nCols, nRows, nSlices);

		// find the medians for the T1 and FLAIR images:
		final double t1Median = TissueNormaliser.getMedian(tissueMask, t1Pixels, PixelDataType.FLOAT);
		final double flairMedian = TissueNormaliser.getMedian(tissueMask, flairPixels, PixelDataType.FLOAT);
		return new float[]{(float)t1Median, (float)flairMedian};
	} // getMedians()

	/**
	 * Get a mask of the tissue pixels whose intensities lie within a range around the peak of the tissue's
	 *  intensity histogram, and whose tissue probability is at least 0.5.
	 * @param image the image whose intensities are to be thresholded.
	 * @param tissueSet a {@code BitSet} of pixels belonging to the tissue probability image.
	 * @param probs the tissue probabilities.
	 * @return the thresholded mask.
	 * @throws InvalidImageException if there are no tissue pixels, or the image has a zero-width histogram (i.e. only one pixel value).
	 * @throws NotFittedException if a peak could not be found in the image intensity histogram.
	 */
	static com.velsavia.apps.mask.MaskBitSet getTissueMask(final ReadableImage image, final BitSet tissueSet, final float[] probs)
			throws InvalidImageException, NotFittedException
	{
		return getTissueMask(image.getPresentationPixelDataType().getPixelsAsFloat(image.getPix(true)),
						     tissueSet, probs, image.getNCols(), image.getNRows(), image.getNSlices());
	} // getTissueMask()

	/**
	 * Get a mask of the tissue pixels whose intensities lie within a range around the peak of the tissue's
	 *  intensity histogram, and whose tissue probability is at least 0.5.
	 * @param pixels an array of pixels of an image.
	 * @param tissueSet a {@code BitSet} of pixels belonging to a tissue probability image.
	 * @param probs the tissue probabilities.
	 * @param nCols the number of columns in the images.
	 * @param nRows the number of rows in the images.
	 * @param nSlices the number of slices in the images.
	 * @return the thresholded mask.
	 * @throws InvalidImageException if there are no tissue pixels, or the image has a zero-width histogram (i.e. only one pixel value).
	 * @throws NotFittedException if a peak could not be found in the image intensity histogram.
	 */
	static com.velsavia.apps.mask.MaskBitSet getTissueMask(final float[] pixels, final BitSet tissueSet, final float[] probs,
														  final int nCols, final int nRows, final int nSlices)
			throws InvalidImageException, NotFittedException
	{
		// get a histogram of all pixels under the tissue probability mask
		try 
		{
			final int nPixels = pixels.length;
			final int tissueSetCardinality = tissueSet.cardinality(); // number of ones in the tissue set
			// This check runs before any histogram is built, so an empty tissue set never reaches
			// the Histogram constructor.
			if(tissueSetCardinality == 0)
				throw new InvalidImageException("invalid image/tissue mask combination - check registration");

			final float[] maskedPixels = new float[tissueSetCardinality];
			int j = 0;
			for(int i = 0; i < nPixels; i++)
			{
				if(tissueSet.get(i))
					maskedPixels[j++] = pixels[i];
			}

			final Histogram hist = new Histogram(maskedPixels, PixelDataType.FLOAT);
			final int nHistBins = hist.getNBins();
			final double histoMin = hist.getHistoMin();
			final double histoMax = hist.getHistoMax();
			final double binWidth = hist.getBinWidth();

			// This catches the case where every masked pixel has the same value, because the
			// histogram would then have no width.
			if(histoMax <= histoMin)
				throw new InvalidImageException("invalid image/tissue mask combination - check registration");

			final float[] histoCounts = new float[nHistBins];
			final float[] binCentres = new float[nHistBins];
			for(int i = 0; i < nHistBins; i++)
			{
				// This gives the centre of bin i. For example, with histoMin 0 and binWidth 2, bin
				// 3 has its centre at 7.
				binCentres[i] = (float)(histoMin + binWidth * (i + 0.5));
				histoCounts[i] = (float)hist.getCount(i);
			}

			// find the position of the histogram peak
			final float histoPeakPos = (float)hist.getPeakPosition(false);

			// fit a spline curve to the histogram, and negate it so that the peak can be found by minimisation
			final CardinalSplineFunction spline = CardinalSplineFunction.create(3, (float)histoMin, (float)histoMax, nHistBins / 10);
			spline.fit(binCentres, histoCounts);
			// The spline is negated so that the histogram maximum becomes a minimum for
			// LineMinimiser.
			final CardinalSplineFunction splineNeg = spline.scale(-1.0F);

			// The search starts at the raw histogram peak and moves along the intensity axis in
			// steps of one bin width, with a tolerance of 1e-9 bin widths. The refined position is
			// written back into minimumPos[0].
			final float[] minimumPos = {histoPeakPos, };
			final float[] lineDirection = {1.0F, };
			try
			{
				LineMinimiser.minimiseAlong(minimumPos, lineDirection, (float)binWidth,
						(float)binWidth * 1e-9F, splineNeg, false);
			}
			catch(NotFittedException | InvalidArgumentException e3)
			{
				// A failure in the line search is reported as a failure to find the peak.
				throw new NotFittedException("could not determine intensity histogram peak position");
			}

			final float peak = minimumPos[0];

			// now do a CDF curve of the (unsmoothed) histogram
			Histogram cumulativeHist = new Histogram(histoCounts, histoMin, binWidth).getCumulativeHistogram();
			// Dividing by the last cumulative count, which is the total count, makes the final
			// entry exactly 1.0. The total is non-zero because tissueSet was checked to be
			// non-empty.
			cumulativeHist.scale(1.0 / cumulativeHist.getCount(nHistBins - 1));  // so it goes up to 1.0
			float[] cdf = new float[nHistBins];
			float[] tissueIntensities = new float[nHistBins]; // need floats for the Interpolator call
			for(int i = 0; i < nHistBins; i++)
			{
				// This is a separate array from binCentres because the plateau removal below
				// shifts and truncates it in step with cdf.
				tissueIntensities[i] = (float)(histoMin + binWidth * (i + 0.5));
				cdf[i] = (float)cumulativeHist.getCount(i);
			}

			// fit a Cardinal Spline curve to the cdf
			final CardinalSplineFunction cdfSpline = CardinalSplineFunction.create(3, (float)histoMin, (float)histoMax, 50);
			cdfSpline.fit(tissueIntensities, cdf);

			// The accepted band is the peak's cumulative probability plus or minus peakMargin,
			// clamped to [0, 1]. For example, probAtPeak 0.6 gives 0.35 to 0.85, and probAtPeak
			// 0.1 gives 0.0 to 0.35.
			final float probAtPeak = cdfSpline.eval(new float[]{peak, }, false);
			final float cdfMin = Math.max(probAtPeak - peakMargin, 0.0F);
			final float cdfMax = Math.min(probAtPeak + peakMargin, 1.0F);
			// invert the function using interpolation, but first take care of any plateaus
			final int nGridNodes = cdf.length;
			int nElementsRemoved = 0;
			// Scanning from the top down means the shifts only move entries that have already been
			// checked. Each tie removes the later entry, so the lowest intensity of a plateau is
			// kept. For example, cdf {0.1, 0.1, 0.4, 1.0} becomes {0.1, 0.4, 1.0, 1.0}, and the
			// copy below trims it to {0.1, 0.4, 1.0}.
			for(int i = nGridNodes - 1; i > 0; i--)
			{
				if(cdf[i] == cdf[i - 1])
				{
					for(int k = i + 1; k < nGridNodes; k++)
					{
						cdf[k - 1] = cdf[k];
						tissueIntensities[k - 1] = tissueIntensities[k];
					}
					nElementsRemoved++;
				}
			}
			if(nElementsRemoved > 0)
			{
				cdf = Arrays.copyOfRange(cdf, 0, cdf.length - nElementsRemoved);
				tissueIntensities = Arrays.copyOfRange(tissueIntensities, 0, tissueIntensities.length - nElementsRemoved);
			}

            final NaturalCubicSpline interpolator;
            try
            {
                interpolator = NaturalCubicSpline.createFromFloats(cdf, tissueIntensities);
            }
            catch(Throwable t)
            {
				// The cdf/intensity table is dumped to stderr so that a failed inversion can be
				// inspected before the error propagates.
				for(int x = 0; x < cdf.length; x++)
					System.err.println(cdf[x] + " " + tissueIntensities[x]);
                throw new InternalError(t.getMessage(), t);
            }

			// interpolate to find the intensities at the lower and upper cdf limits:
			float posLimitIntensity = (float)histoMin; // default
			// When the band is clamped at 0, nothing is interpolated and the lower limit stays at
			// histoMin. The upper limit behaves the same way at 1, staying at histoMax.
			if(cdfMin > 0.0F)
			{
				posLimitIntensity = (float)interpolator.evaluate(cdfMin);
			}

			float negLimitIntensity = (float)histoMax; // default
			if(cdfMax < 1.0F)
			{
				negLimitIntensity = (float)interpolator.evaluate(cdfMax);
			}

			// now make the return bitSet, based on the limits, and the tissueProb
			final BitSet bitSet = new BitSet(nPixels);
			for(int i = 0; i < nPixels; i++)
			{
				// The limits come from the histogram of tissueSet pixels, but membership here is
				// tested against probs and the intensity limits, not against tissueSet.
				if(pixels[i] >= posLimitIntensity && pixels[i] <= negLimitIntensity && probs[i] >= 0.5)
					bitSet.set(i);
			}

			return new com.velsavia.apps.mask.MaskBitSet(bitSet, nCols, nRows, nSlices);
		}
		catch(CancelledException e)
		{
			// A CancelledException from the calls above is turned into an unchecked InternalError,
			// so callers only have to handle the declared exceptions.
			throw new InternalError(e.getMessage(), e); // should never be here
		}

	} // getTissueMask()

	private static double getMean(final BitSet theBitSet, final Object pixels, final PixelDataType pixelDataType)
	{
		// The loop runs over size(), not cardinality(), so only the set bits contribute.
		final int nBits = theBitSet.size();
		double sum = 0.0;
		int count = 0;
		for(int i = 0; i < nBits; i++)
		{
			if(theBitSet.get(i))
			{
				sum += pixelDataType.getDoubleValue(pixels, i);
				count++;
			}
		}
		// An empty mask returns 0.0 rather than NaN.
		if(count > 0)
			return sum / count;
		else
			return 0.0;
	} // getMean()

	/**
	 * This returns the median of the masked values, or 0.0 for an empty mask.
	 */
	private static double getMedian(final BitSet theBitSet, final Object pixels, final PixelDataType pixelDataType)
	{
		final int nBits = theBitSet.size();
		final int cardinality = theBitSet.cardinality();

		final double[] bitSetPixels = new double[cardinality];
		int bitsSetCount = 0;
		for(int i = 0; i < nBits; i++)
		{
			if(theBitSet.get(i))
			{
				bitSetPixels[bitsSetCount] = pixelDataType.getDoubleValue(pixels, i);
				bitsSetCount++;
			}
		}
		if(cardinality > 0)
		{
			Arrays.sort(bitSetPixels);
			// An odd count takes the middle value. An even count averages the two middle values,
			// so {1, 3, 5, 7} gives 4.
			if(cardinality % 2 == 1)
				return bitSetPixels[cardinality / 2];
			else
				return (bitSetPixels[cardinality / 2 - 1] + bitSetPixels[cardinality / 2]) / 2.0;
		}
		else
			return 0.0;
	} // getMedian()

	/**
	 * This is the population standard deviation, dividing by count rather than count - 1. For
	 * example, values {2, 4} with mean 3 give 1.
	 */
	private static double getStdDev(final BitSet theBitSet, final Object pixels, final PixelDataType pixelDataType, final double mean)
	{
		final int nBits = theBitSet.size();
		double sum = 0.0;
		double diff;
		int count = 0;
		for(int i = 0; i < nBits; i++)
		{
			if(theBitSet.get(i))
			{
				diff = pixelDataType.getDoubleValue(pixels, i) - mean;
				sum += diff * diff;
				count++;
			}
		}
		if(count > 0)
			return Math.sqrt(sum / count);
		else
			return 0.0;
	} // getStdDev()

	/**
	 * A main method, for testing purposes only.
	 *
	 * @param args command line arguments: file names of the T1, FLAIR, grey matter, white matter and ventricles images.
	 */
	public static void main(String[] args)
	{
		try
		{
			// The arguments must be in this order: T1, FLAIR, grey matter, white matter,
			// ventricles. Fewer than five arguments throws and is caught below.
			final ReadableImage t1Image = ImageUtils.getReadableImage(args[0]);
			final ReadableImage flairImage = ImageUtils.getReadableImage(args[1]);
			final ReadableImage gmImage = ImageUtils.getReadableImage(args[2]);
			final ReadableImage wmImage = ImageUtils.getReadableImage(args[3]);
			final ReadableImage ventricles = ImageUtils.getReadableImage(args[4]);
			
			float[] results = TissueNormaliser.getStatistics(t1Image,
													         flairImage,
													         gmImage);
			final float[] gmResults = results;
			results = TissueNormaliser.getStatistics(t1Image,
													 flairImage,
													 wmImage);
			final float[] wmResults = results;
			results = TissueNormaliser.getStatistics(t1Image,
							 						 flairImage,
							 						 ventricles);
			final float[] ventResults = results;
			results = TissueNormaliser.getMedians(t1Image,
					 				  	   	   	  flairImage,
					 				  	          ventricles);
			final float[] ventMedianResults = results;
			
			// The statistics are printed before and after normalisation so that GM, WM and CSF can
			// be compared against the 0 and 1 targets.
			System.out.println("Before normalisation");
			System.out.println("GM: T1 mean=" + gmResults[0] + " sd=" + gmResults[1] + 
				  							 " FLAIR mean=" + gmResults[2] + " sd=" + gmResults[3]);
			System.out.println("WM: T1 mean=" + wmResults[0] + " sd=" + wmResults[1] + 
							 				 " FLAIR mean=" + wmResults[2] + " sd=" + wmResults[3]);
			System.out.println("CSF: T1 mean=" + ventResults[0] + " sd=" + ventResults[1] + 
							 				 " FLAIR mean=" + ventResults[2] + " sd=" + ventResults[3]);

			System.out.println("CSF: T1 median=" + ventMedianResults[0] + 
					     		 " FLAIR median=" + ventMedianResults[1]);
						 				  	
			// now normalise
			final WritableImage[] normalisedImages = normalise(t1Image,
															   flairImage,
															   gmImage,
															   wmImage,
															   ventricles);
			// write them out for inspection
			normalisedImages[0].write("NormalisedT1");
			normalisedImages[1].write("NormalisedFLAIR");
			
			results = TissueNormaliser.getStatistics(normalisedImages[0],
													 normalisedImages[1],
													 gmImage);
			final float[] gmResults2 = results;
			results = TissueNormaliser.getStatistics(normalisedImages[0],
													 normalisedImages[1], 
													 wmImage);
			final float[] wmResults2 = results;
			results = TissueNormaliser.getStatistics(normalisedImages[0],
													 normalisedImages[1], 
													 ventricles);
			final float[] ventResults2 = results;
			results = TissueNormaliser.getMedians(normalisedImages[0],
												  normalisedImages[1], 
												  ventricles);
			final float[] ventMedianResults2 = results;
			
			
			System.out.println("After normalisation");
			
			System.out.println("GM: T1 mean=" + gmResults2[0] + " sd=" + gmResults2[1] + 
								 " FLAIR mean=" + gmResults2[2] + " sd=" + gmResults2[3]);
			System.out.println("WM: T1 mean=" + wmResults2[0] + " sd=" + wmResults2[1] + 
								 " FLAIR mean=" + wmResults2[2] + " sd=" + wmResults2[3]);
			System.out.println("CSF: T1 mean=" + ventResults2[0] + " sd=" + ventResults2[1] + 
									 " FLAIR mean=" + ventResults2[2] + " sd=" + ventResults2[3]);
			System.out.println("CSF: T1 median=" + ventMedianResults2[0] + 
						     	 " FLAIR median=" + ventMedianResults2[1]);
		}
		catch(Throwable e)
		{
			// Any failure, including missing arguments, prints a stack trace and ends the process
			// with status -1.
			e.printStackTrace();
			System.exit(-1);
		}
	} // main()

} // class TissueNormaliser
