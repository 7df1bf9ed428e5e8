package com.velsavia.image;

import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.util.InfoItem;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.util.List;

/**
 * A abstraction of a phase image, that contains a getPhase() method.
 */
public abstract class PhaseImage {

    /**
     * The private constructor.
     */
    private PhaseImage()
    {
    }

    /**
     * This method converts pixel data in a "phase map" image to pixel data containing phase angles in radians between <code>-&pi;</code>
     * and <code>&pi;</code>.
     * <p>
     * Pixel data types of FLOAT will be interpreted as being already in range [<code>-&pi;</code> .. <code>&pi;</code>];
     * other data types will be interpreted according to the conventions of
     * Siemens, GE and Philips file formats.
     *
     * @param pixels       the pixel data of the phase image, as one of int[], short[] or byte[].
     * @param pixelDataType the pixel data type of the phase image.
     * @return a float[] array with pixel values in range [<code>-&pi;</code> .. <code>&pi;</code>]
     * @throws InvalidArgumentException if the supplied data type cannot be interpreted
     */
    public static float[] getPhase(final Object pixels,
                                          final PixelDataType pixelDataType)
            throws InvalidArgumentException {
        // With no ROIs, the 256 by 256 grid and unit pixel size have no effect on the result.
        return PhaseImage.getPhase(pixels,
								pixelDataType,
								256,
								256,
								1.0F,
								1.0F,
								(List<ROI>) null);
    }

    /**
     * This method converts pixel data from a pair of corresponding, coregistered phase map and magnitude images to pixel data containing phase
     * angles in radians between <code>-&pi;</code> and <code>&pi;</code>.
     * <p>
     * Pixel data types of FLOAT for the phase image will be interpreted as being already in range [<code>-&pi;</code> .. <code>&pi;</code>];
     * other data types will be interpreted according to the conventions of
     * Siemens, GE and Philips file formats.
     * <p>
     * The method checks the image meta data to detect if these are General Electric phase images.
     *
     * @param phaseMapImage    the phase image.
     * @param pixels           the pixels of the phase image.
     * @param pixelDataType    the data type of the phase image pixels.
     * @param magImage         the pixels of the corresponding coregistered magnitude image, or null. This is needed to
     *                         produce a <i>velocity map</i> from General Electric phase images.
     * @param magnitudeImageDataType the data type of the magnitude image pixels.
     * @return a float[] array with pixel values in range [<code>-&pi;</code> .. <code>&pi;</code>]
     * @throws InvalidArgumentException if the supplied data type cannot be interpreted
     */
    public static float[] getPhase(final ReadableImage phaseMapImage,
                                   final Object pixels,
                                   final PixelDataType pixelDataType,
								   final Object magImage,
                                   final PixelDataType magnitudeImageDataType)
            throws InvalidArgumentException {
        // Passes no ROIs, so no mean-phase offset is removed.
        return PhaseImage.getPhase(phaseMapImage,
	            		 pixels,
	            		 pixelDataType,
	            		 magImage,
						 magnitudeImageDataType,
                         (List<ROI>) null);
    }

    /**
     * This method converts pixel data from a pair of corresponding, coregistered phase map and magnitude images to pixel data containing phase
     * angles in radians between <code>-&pi;</code> and <code>&pi;</code>.
     * <p>
     * Pixel data types of FLOAT for the phase image will be interpreted as being already in range [<code>-&pi;</code> .. <code>&pi;</code>];
     * other data types will be interpreted according to the conventions of
     * Siemens, GE and Philips file formats.
     * <p>
     * The method checks the image meta data to detect if these are General Electric phase images.
     *
     * @param phaseMapImage    the phase image.
     * @param magImage         the corresponding coregistered magnitude image, or null. This is needed to
     *                         produce a <i>velocity map</i> from General Electric phase images.
     * @param rois             the list of ROIs for this dataset. These may be null if either the image has only one slice or no ROIs are specified.
     * @return a float[] array with pixel values in range [<code>-&pi;</code> .. <code>&pi;</code>]
     * @throws InvalidArgumentException if the supplied data type cannot be interpreted
     * @throws InvalidImageException if the pixels of an image cannot be read.
     */
    public static float[] getPhase(final ReadableImage phaseMapImage,
                                   final ReadableImage magImage,
                                   final List<ROI> rois)
            throws InvalidArgumentException, InvalidImageException
    {
        // A null magnitude image passes a null data type as well. This only matters for GE images
        // that need the VAS correction.
        return PhaseImage.getPhase(phaseMapImage,
	                      phaseMapImage.getPix(true),
	                      phaseMapImage.getPresentationPixelDataType(),
						  (magImage == null) ? null : magImage.getPix(true),
						  (magImage == null) ? null : magImage.getPresentationPixelDataType(),
	                      rois);
    }


    /**
     * This method converts pixel data from a pair of corresponding, coregistered phase map and magnitude images to pixel data containing phase
     * angles in radians between <code>-&pi;</code> and <code>&pi;</code>.
     * <p>
     * Pixel data types of FLOAT for the phase image will be interpreted as being already in range [<code>-&pi;</code> .. <code>&pi;</code>];
     * other data types will be interpreted according to the conventions of
     * Siemens, GE and Philips file formats.
     * <p>
     * The method checks the image meta data to detect if these are General Electric phase images.
     *
     * @param phaseImage    the phase image.
     * @param pixels        the pixels of the phase image.
     * @param pixelDataType the data type of the phase image pixels.
     * @param magImage      the pixels of the corresponding coregistered magnitude image, or null. This is needed to
     *                      produce a <i>velocity map</i> from General Electric phase images.
     * @param magnitudeImageDataType the data type of the magnitude image pixels (may be null)
     * @param rois          the list of ROIs for this dataset. These may be null if either the image has only one slice or no ROIs are specified.
     * @return a float[] array with pixel values in range [<code>-&pi;</code> .. <code>&pi;</code>]
     * @throws InvalidArgumentException if the supplied data type cannot be interpreted
     */
    public static float[] getPhase(final ReadableImage phaseImage,
	                                      final Object pixels,
                                      final PixelDataType pixelDataType,
	                                      final Object magImage,
                                      final PixelDataType magnitudeImageDataType,
	                                      final List<ROI> rois)
            throws InvalidArgumentException
    {
        boolean isGeneralElectric = false;
        Float vEnc = null;
        boolean applyVascalcFlags = false;

        // Scanner metadata is only looked at when the image stores info lists. Otherwise no
        // velocity scaling or rescale undoing happens.
        if (phaseImage instanceof InfoStorer) {
			InfoList infoList = ((InfoStorer) phaseImage).getInfoList();
			// check whether this is a General Electric image
			for (InfoItem infoItem : infoList)
				if (infoItem.getName().startsWith("<0x0019, 0x0010>") &&
					infoItem.getValue().equalsIgnoreCase("GEMS_ACQU_01")) {
					isGeneralElectric = true;
					break;
				}

			// vEnc is only ever set for GE images. A non-positive or unparsable value stops the
			// conversion rather than producing a velocity map.
			if (isGeneralElectric) {
				for (InfoItem infoItem : infoList) {
					if (infoItem.getName().startsWith("<0x0019, 0x10e2>")) // Image Vencoding Scale
						try {
							vEnc = Float.parseFloat(infoItem.getValue());
							if (vEnc <= 0.0F)
								throw new InvalidArgumentException("bad VENC scale for GE image: " + vEnc);
						}
						catch (final NumberFormatException ex) {
							throw new InvalidArgumentException("could not parse VENC scale from General Electric image");
						}

					if (infoItem.getName().startsWith("<0x0043, 0x1032>")) // Vascalc flags
						try {
							// bit 1 set means the velocity correction must be applied
							final int vCalcFlags = Integer.parseInt(infoItem.getValue());
							if ((vCalcFlags & 0x02) != 0x00)
								applyVascalcFlags = true;
						}
						catch (final NumberFormatException ex) {
							throw new InvalidArgumentException("could not parse VAS flags from General Electric image");
						}
				}
			}
			// undo any intensity rescaling, if a float image
			else if (pixelDataType == PixelDataType.FLOAT) {
				Float rescaleSlope = null, rescaleIntercept = null;
				float[] rescale = phaseImage.getIntensityRescale();
				Object magPix = null;
				Object phasePix = null;
				// The image's own intensity rescale takes priority over any DICOM values.
				if (rescale != null) // have to use this
				{
					rescaleSlope = rescale[0];
					rescaleIntercept = rescale[1];
				}
				else { // try and get from DICOM
					rescaleSlope = PhaseImage.getRescaleSlope(infoList);
					rescaleIntercept = PhaseImage.getRescaleIntercept(infoList);
					// Falls back to per-slice info. Slice 0 supplies the candidate values, and any
					// later slice that lacks them or disagrees sets both to null, so no rescale is
					// undone. Once null, later slices are not read.
					if ((rescaleSlope == null) || (rescaleIntercept == null)) { // didn't get it from general info list
						// loop over slices to check that all have the same rescale values
						int nSlices = phaseImage.getTotalNSlices();
						InfoList sliceInfoList = ((InfoStorer) phaseImage).getSliceInfoList(0);
						rescaleSlope = PhaseImage.getRescaleSlope(sliceInfoList);
						rescaleIntercept = PhaseImage.getRescaleIntercept(sliceInfoList);
						for (int sliceIndex = 1;
							 sliceIndex < nSlices;
							 sliceIndex++) {
							Float newRescaleSlope = null;
							Float newRescaleIntercept = null;
							if ((rescaleSlope != null) && (rescaleIntercept != null)) {
								sliceInfoList = ((InfoStorer) phaseImage).getSliceInfoList(sliceIndex);
								newRescaleSlope = PhaseImage.getRescaleSlope(sliceInfoList);
								newRescaleIntercept = PhaseImage.getRescaleIntercept(sliceInfoList);
								if ((newRescaleSlope == null) ||
									(newRescaleIntercept == null) ||
									(newRescaleSlope.floatValue() != rescaleSlope.floatValue()) ||
									(newRescaleIntercept.floatValue() != rescaleIntercept.floatValue())) {
									rescaleSlope = null;
									rescaleIntercept = null;
								}
							}
						}
					}
				}
				// apply input transform, if needed
				if ((rescaleSlope != null) &&
					(rescaleIntercept != null) &&
					((rescaleSlope.floatValue() != 1.0F) ||
					 (rescaleIntercept.floatValue() != 0.0F))) {
					// The shift comes before the scale, so a value v becomes (v - intercept) /
					// slope. For example, slope 2 and intercept -4 turn 0 into 2.
					pixelDataType.shift(pixels,
										-rescaleIntercept.floatValue());
					pixelDataType.scale(pixels,
										1.0F / rescaleSlope.floatValue());
				}
			}
        }

        // These defaults stay in use when rois is null, because the grid and pixel sizes only feed
        // ROI statistics.
        int nCols = 256;
        int nRows = 256;
        float pixelWidth = 1.0F;
        float pixelHeight = 1.0F;

        if (rois != null) {
            nCols = phaseImage.getNCols();
            nRows = phaseImage.getNRows();
            try {
                // A missing pixel size leaves the default of 1, which weights ROI areas equally
                // per pixel.
                pixelWidth = phaseImage.getPixelXSize();
            }
            catch (final ParameterNotSetException e) {
                // use default of 1
            }
            try {
                pixelHeight = phaseImage.getPixelYSize();
            }
            catch (final ParameterNotSetException e) {
                // use default of 1
            }
        } // if (rois != null)

        return PhaseImage.getPhase(pixels,
                                   pixelDataType,
                                   magImage,
                                   magnitudeImageDataType,
                                   applyVascalcFlags,
                                   vEnc,
                                   nCols,
                                   nRows,
                                   pixelWidth,
                                   pixelHeight,
                                   rois);
    } // getPhase()


    /**
     * This method converts pixel data from a pair of corresponding, coregistered phase map and magnitude images to pixel data containing phase
     * angles in radians between <code>-&pi;</code> and <code>&pi;</code>.
     *
     * @param pixels          the pixels from a phase image.
     * @param pixelDataType   the data type of the pixels.
     * @param magImage        the corresponding magnitude image data.
     * @param magImageDataType the data type of magImage.
     * @param applyVascalcFlags set to true if the image is from a GE scanner and this needs the VASCALF flags applied, otherwise false.
     * @param vEnc            the Velocity ENCoding scale, if known (ignored if applyVascalcFlags is false); if <code>null</code>
     *                        then the phase image will be returned
     * @param nCols           the number of columns in the data arrays.
     * @param nRows           the number of rows in the data arrays.
     * @param pixelWidth      the pixel width.
     * @param pixelHeight     the pixel height.
     * @param rois            the list of ROIs for this dataset. These must be null if only one slice is specified.
     * @return a float[] array with pixel values in range [<code>-&pi;</code> .. <code>&pi;</code>]
     * @throws InvalidArgumentException if the supplied data type cannot be interpreted
     */
    private static float[] getPhase(final Object pixels,
	                                   final PixelDataType pixelDataType,
                                   final Object magImage,
                                   final PixelDataType magImageDataType,
                                   final boolean applyVascalcFlags,
                                   final Float vEnc,
	                                   final int nCols,
	                                   final int nRows,
	                                   final float pixelWidth,
	                                   final float pixelHeight,
                                   final List<ROI> rois)
            throws InvalidArgumentException
    {
        // Without a VENC scale the magnitude image and VAS flag are ignored.
        if (vEnc == null) // no vascalc flags needed, just return a normalised phase image
            return PhaseImage.getPhase(pixels,
	                      pixelDataType,
	                      nCols,
	                      nRows,
	                      pixelWidth,
	                      pixelHeight,
                          rois);
 // we have a VENC scale
        final float[] velFactor = pixelDataType.getPixelsAsFloat(pixels);
        final int nPixels = velFactor.length;
        // GE VAS flags: get from General Electric image
        if (applyVascalcFlags) {
            // When the VAS flag is set, a magnitude image is required.
            if (magImage == null)
                throw new InvalidArgumentException("a magnitude image must be supplied to create a velocity map for General Electric MR images");
            float[] magFactor = null;
				if (magImage != null) {
					magFactor = magImageDataType.getPixelsAsFloat(magImage);
				}
            float scale;
            for (int i = 0;
                 i < nPixels;
                 i++) {
                // Each pixel becomes raw / vEnc, then is divided by the magnitude where that is
                // nonzero. Pixels with zero magnitude keep raw / vEnc.
                scale = velFactor[i];
                velFactor[i] = scale / vEnc.floatValue();
                if ((magFactor != null) && (magFactor[i] != 0))
                    velFactor[i] /= magFactor[i];
            }
        }

        // The result is passed on as FLOAT. It is therefore rescaled only if it falls outside the
        // plus or minus pi tolerance band.
        return PhaseImage.getPhase(velFactor,
	                      PixelDataType.FLOAT,
	                      nCols,
	                      nRows,
	                      pixelWidth,
	                      pixelHeight,
                          rois);
    } // getPhase()


    /**
     * This method converts pixel data in a "phase map" image to pixel data containing phase angles in radians between <code>-&pi;</code>
     * and <code>&pi;</code>.
     * <p>
     * Pixel data types of FLOAT will be interpreted as being already in range [<code>-&pi;</code> .. <code>&pi;</code>];
     * other data types will be interpreted according to the conventions of
     * Siemens, GE and Philips file formats.
     *
     * @param pixels       	the pixel data of the phase image, as one of int[], short[] or byte[].
     * @param pixelDataType the pixel data type of the phase image.
     * @param nCols         the number of columns in the data arrays.
     * @param nRows         the number of rows in the data arrays.
     * @param pixelWidth    the pixel width.
     * @param pixelHeight   the pixel height.
     * @param rois          the list of ROIs for this dataset. These must be null if only one slice is specified or if no ROIs are specified.
     * @return a float[] array with pixel values in range [<code>-&pi;</code> .. <code>&pi;</code>]
     * @throws InvalidArgumentException if the supplied data type cannot be interpreted
     */
    private static float[] getPhase(final Object pixels,
	                                   final PixelDataType pixelDataType,
	                                   final int nCols,
	                                   final int nRows,
	                                   final float pixelWidth,
	                                   final float pixelHeight,
	                                   final List<ROI> rois)
            throws InvalidArgumentException {
        // The output always has one value per input pixel, and the range check uses the minimum
        // and maximum over all slices.
        final int nPixels = pixelDataType.getNPixels(pixels);
        final float[] normalised = new float[nPixels];

        double[] minMax = null;
        double maxValue, minValue, divisor = 0.0, subtrahend = 0.0;

        minMax = pixelDataType.getMinMax(pixels);
        minValue = minMax[0];
        maxValue = minMax[1];

        // floating point data is accepted as phase if within a small tolerance beyond +/- pi
        if (pixelDataType.isIntegerType() || ((pixelDataType.isFloatingPointType()) && ((minValue < -3.151592653589793) || (maxValue > 3.151592653589793)))) {
            // we must normalise it to [-PI..PI]
            if (maxValue > (Short.MAX_VALUE + 1) / 2)
                throw new InvalidArgumentException("unexpected mapping from intensity to phase angle");

            if (minValue < Short.MIN_VALUE / 2)
                throw new InvalidArgumentException("unexpected mapping from intensity to phase angle");

            //
            // use a power of two divisor, unless the range looks like -3142..3142
            int d = 1;
            if (minValue >= 0) {
                while (d < Math.abs(maxValue))
                    d *= 2;
                subtrahend = d / 2;
            }
            else if ((Math.abs(-3142 - minValue) < 100) && (Math.abs(3142 - maxValue) < 100))
                d = 3142;
            else {
                while ((Math.abs(maxValue) > d) || (Math.abs(minValue) > d))
                    d *= 2;
                d *= 2;
            }
            divisor = d;

            for (int i = 0; i < nPixels; i++) {
                // we normalise it to the range -PI - PI
                normalised[i] = (float) (Math.PI * (pixelDataType.getDoubleValue(pixels, i) - subtrahend)) / (float) divisor;
                // Clamps against float rounding past plus or minus pi.
                if (normalised[i] > Math.PI)
                    normalised[i] = (float) Math.PI;
                if (normalised[i] < -Math.PI)
                    normalised[i] = (float) -Math.PI;
            }
        } // if integer or out-of-range floating point data
        else if (pixelDataType == PixelDataType.FLOAT) { // already float data
            final float[] floatPixels = (float[]) pixels;
            for (int i = 0; i < nPixels; i++)
                normalised[i] = floatPixels[i];
        }
        else { // not integer or float data
            // Types that are neither integer nor FLOAT, with values inside plus or minus pi, are
            // rejected here.
            throw new InvalidArgumentException("unexpected data type for phase image:" + pixelDataType);
        }

        // normalise about the mean phase within each ROI, if ROIs are defined
        if (rois != null) {
            float meanPhaseOffset;
            double meanPhase;
            double sumAreas = 0.0;
            double sumPhase = 0.0;
            double sumWeightedPhase = 0.0;
            int nROIsOK = 0;

			for (final ROI roi : rois)
				if (!roi.isDeleted()) {
					nROIsOK++;
					// Pixels are read as slices stored one after another, nCols*nRows values each.
					// This is why the real grid size is needed whenever ROIs are given.
					final int offset = roi.getSlice() * nCols * nRows; // assume roi slice is counting from 0
					ROIStats stats = roi.getStats(normalised,
											 	PixelDataType.FLOAT,
										 		nCols,
										 		nRows,
										 		offset,
										 		pixelWidth,
										 		pixelHeight,
										 		null);
					// ROIs without statistics still count in nROIsOK but add nothing to the sums.
					if (stats != null) {
						meanPhase = stats.mean;
						// find the area of the stationary tissue ROI to weight the mean
						sumAreas += stats.area;
						sumPhase += meanPhase;
						sumWeightedPhase += (meanPhase * stats.area);
					}
				}

			// A list whose ROIs are all deleted counts as empty and is rejected.
			if (nROIsOK == 0)
				throw new InvalidArgumentException("stationary tissue ROI file does not contain any ROIs");

            meanPhase = 0.0;
            // use weighted-mean
            if (sumAreas > 0.0)
                meanPhase = sumWeightedPhase / sumAreas;
            else // avoid divide by zero
                meanPhase = sumPhase / nROIsOK; // arithmetic mean

            meanPhaseOffset = (float) meanPhase;
            // The whole image is shifted, not just the ROI pixels, so the stationary tissue ends
            // up near zero phase.
            for (int i = 0; i < normalised.length; i++)
                normalised[i] -= meanPhaseOffset;
        }

        // wrap all points into the range -PI..PI
        final double PI = Math.PI;
        final double DOUBLE_PI = 2 * Math.PI;
        double d;
        // A value may lie more than 2pi out after the offset is subtracted, so each loop repeats
        // until the value is within [-pi, pi].
        for (int i = 0; i < nPixels; i++) {
            d = normalised[i];
            while (d > PI) {
                d = (float) (d - DOUBLE_PI);
            }
            while (d < -PI) {
                d = (float) (d + DOUBLE_PI);
            }
            normalised[i] = (float) d;
        }

        return normalised;
    } // getPhase()


    /**
     * Gets the "RESCALE_SLOPE" value from an InfoList.
     *
     * @param infoList A List of InfoItems, with name-value pairs.
     * @return the "RESCALE_SLOPE" value.
     */
    private static Float getRescaleSlope(final InfoList infoList) {
		for (final InfoItem infoItem : infoList) {
			// slope
			if (infoItem.getName().indexOf("<0x0028, 0x1053>") >= 0) {
				try {
					return (Float.parseFloat(infoItem.getValue()));
				}
				catch (final NumberFormatException ex) {
					return null;
				}
			}
		}

        return null; // not found
    }


    /**
     * Gets the "RESCALE_INTERCEPT" value from an InfoList.
     *
     * @param infoList A List of InfoItems, with name-value pairs.
     * @return the "RESCALE_INTERCEPT" value.
     */
    private static Float getRescaleIntercept(final InfoList infoList) {
		for (final InfoItem infoItem : infoList) {
			// intercept
			if (infoItem.getName().indexOf("<0x0028, 0x1052>") >= 0) {
				try {
					return (Float.parseFloat(infoItem.getValue()));
				}
				catch (final NumberFormatException ex) {
					return null;
				}
			}
		}

        return null; // not found
    }

}
