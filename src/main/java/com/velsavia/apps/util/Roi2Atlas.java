package com.velsavia.apps.util;

import com.velsavia.apps.particle.IntensityExpression;
import com.velsavia.apps.particle.VolumeMask;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.jogamp.vecmath.Point2d;

/**
 * Converts annotated ROIs to an atlas image.
 * <p>
 * The atlas image is written to a file with an <code>_atlas</code> suffix
 * (e.g. image.nii will be written to image_atlas.nii).  The corresponding
 * labels are written to standard output.
 * <p>
 * Every ROI must be annotated; ROIs with the same (normalised) annotation share a label.
 * Each pixel inside the ROIs is labelled with the annotation of the ROI that has the largest
 * fractional overlap with the pixel. Pixels that remain unassigned are labelled by repeatedly
 * dilating the ROIs of that slice.
 * A pixel with zero label implies that the pixel is not labelled.
 * The pixel width and height are read from the image.
 * <p>
 * There is a compulsory argument <code>image</code> which specifies the image, which can be any image readable by the toolkit.
 * <p>
 * There is a compulsory argument <code>roiFile</code> which specifies the file containing the ROIs.
 * <p>
 * The options are:
 * <ul>
 * <li><code>-f</code>: fill holes between ROIs and assign a label from the nearest ROI.</li>
 * </ul>
 */
public class Roi2Atlas
{
	/**
	 * The name of the program.
	 */
	private static final String PROGRAM_NAME = "Roi2Atlas";

	/**
	 * the fill holes option.
	 */
	private static final Option FILL_HOLES_OPTION;


	private static final Options OPTIONS;

	static
	{
		// OptionBuilder holds static state, so these calls must come straight before create(),
		// which uses and resets it.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Fill holes between ROIs and assign a label from the nearest ROI.");
		OptionBuilder.withLongOpt("fill-holes");
		FILL_HOLES_OPTION = OptionBuilder.create("f");

		OPTIONS = new Options();
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(FILL_HOLES_OPTION);
	}

	private ReadableImage image;
	private String roiFile;

	/**
	 * Entry point for command-line invocation.
	 */
	public static void main(String[] args)
	{
		Platform.initialise(true);

		new Roi2Atlas(args);
	}

	private boolean fillHoles = false;

	private final int nCols, nRows, nSlices;

	/**
	 * Width of the image pixels in mm.
	 */
	private float pixelWidth = 1.0f;

	/**
	 * Height of the image pixels in mm.
	 */
	private float pixelHeight = 1.0f;

	/**
	 * Private constructor.
	 */
	private Roi2Atlas(String[] args)
	{
		// check for duplicate option definitions:
		CommonOptions.checkForDuplicateOptions(OPTIONS);

		this.parseArguments(args);

		// check that we can handle the number of image dimensions:
		final int nDim = this.image.getNDim();
		// Only up to three dimensions are handled; the third is treated as slices.
		if (nDim > 3)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: cannot handle " + nDim + "-dimensional images.");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}

		// get basic information about the image:
		this.nCols = this.image.getNCols();
		this.nRows = this.image.getNRows();
		this.nSlices = this.image.getNSlices();

		// then get the pixel dimensions from the image:
		try
		{
			this.pixelWidth = this.image.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: image does not have pixel width set.");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}

		// get the pixels from the image:
		PixelDataType presentationPixelDataType = this.image.getPresentationPixelDataType();
		float[] pixels = null;
		try
		{
			pixels = presentationPixelDataType.getPixelsAsFloat(this.image.getPix(true));
		}
		catch (InvalidImageException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: could not get image pixel values: " + e.getMessage() + ".");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}

		// then get the pixel dimensions from the image:
		try
		{
			this.pixelHeight = this.image.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: image does not have pixel height set.");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}

		final float pixelArea = pixelWidth * pixelHeight;

		// get the ROIs from the file:
		List<ROI> allRois = null;
		// Both pixel sizes are read above because the ROIs are loaded in mm.
		try
		{
			allRois = ROI.getROIs(new File(this.roiFile),
							      this.pixelWidth, this.pixelHeight,
							      this.nCols, this.nRows);
		}
		catch (IOException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: could not read ROIs: " + e.getMessage() + ".");
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		}
		// get rid of any deleted ROIs, and unannotated ROIs which are tiny or rectangular:
		for (Iterator<ROI> it = allRois.iterator(); it.hasNext(); )
		{
			ROI r = it.next();
			if (r.isDeleted())
				it.remove();
			else
			{
				String s = r.getAnnotation();
				if ((s == null) || s.trim().length() == 0)
				{
					final ROIStats stats = r.getStats(null, // calculate stats for whole ROI mask
							 presentationPixelDataType,
							 this.nCols, this.nRows, 0, // slice
							 this.pixelWidth, this.pixelHeight,
							 (ComplexMode) null); // no complex mode
					// The threshold is a fifth of one pixel's area, e.g. 0.5 x 0.5 mm pixels give
					// 0.25 sq. mm and a cutoff of 0.05 sq. mm.
					if (stats.area < (pixelArea * 0.2f)) // this is tiny
					{
						Point2d centroid = r.getCentroid();
						System.err.println(PROGRAM_NAME + ": WARNING: ignoring tiny unannotated ROI in slice " +
										   (r.getSlice() + 1) + " with area " +
										   LocaleIndependentFormats.FOUR_DP_FORMAT.format(stats.area) +
										   " sq. mm. at x=" +
										   LocaleIndependentFormats.TWO_DP_FORMAT.format(centroid.getX()) +
										   "mm, y=" +
										   LocaleIndependentFormats.TWO_DP_FORMAT.format(centroid.getY()) +
										   "mm.");
						it.remove();
					}
					else
					{
						if (r instanceof RectangularROI)
						{
							System.err.println(PROGRAM_NAME + ": WARNING: ignoring rectangular unannotated ROI in slice " + (r.getSlice() + 1));
							it.remove();
						}
					}
				}
			}
		}

		// get a list of the annotations. We use a treeset to get rid
		// of duplicate labels:
		boolean unannotatedROIs = false;
		// Annotations that LabelComparator treats as equal collapse into one label. The label
		// number is the position in this set's order, plus one.
		TreeSet<String> tempLabels = new TreeSet<String>(new LabelComparator());
		for (ROI roi: allRois)
		{
			String s = roi.getAnnotation();
			if ((s == null) || s.trim().isEmpty())
			{
				Point2d centroid = roi.getCentroid();
				final ROIStats stats = roi.getStats(null, // calculate stats for whole ROI mask
						 presentationPixelDataType,
						 this.nCols, this.nRows, 0, // slice
						 this.pixelWidth, this.pixelHeight,
						 (ComplexMode) null); // no complex mode
				System.err.println(PROGRAM_NAME + ": ERROR: ROI in slice " +
								   (roi.getSlice() + 1) + " with centoid at x=" +
								   LocaleIndependentFormats.TWO_DP_FORMAT.format(centroid.getX()) +
								   "mm, y=" +
								   LocaleIndependentFormats.TWO_DP_FORMAT.format(centroid.getY()) +
								   "mm, and area=" +
								   LocaleIndependentFormats.FOUR_DP_FORMAT.format(stats.area) +
								   " sq. mm. is not annotated.");
				unannotatedROIs = true;
			}
			else
			{
				String normalisedS = Roi2Atlas.normaliseAnnotation(s);
				// Written back so labelOf's exact equals matches an entry in labels.
				roi.setAnnotation(normalisedS);
				tempLabels.add(normalisedS);
			}
		}
		// check for annotated ROIs:
		if (unannotatedROIs)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: all ROIs must be annotated.");
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		}

		// we can only support up to Short.MAX_VALUE annotations:
		if (tempLabels.size() >= Short.MAX_VALUE)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: too many annotations; max=" + Short.MAX_VALUE);
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		}

		// let's take a look at the labels:
		String[] labels = tempLabels.toArray(new String[tempLabels.size()]);
		System.out.println("Label\tRegion");
		for (int i = 0; i < labels.length; i++)
			System.out.println(Integer.toString(i + 1) + "\t" + labels[i]);

		// group the ROIs by slice:
		ROI[][] rois = new ROI[this.nSlices][];
		// ROIs whose slice lies outside 0 to nSlices-1 belong to no group and label nothing.
		for (int slice = 0; slice < this.nSlices; slice++ )
		{
			List<ROI> sliceRois = new LinkedList<>();
			for (ROI roi: allRois)
				if (roi.getSlice() == slice)
					sliceRois.add(roi);
			rois[slice] = sliceRois.toArray(new ROI[0]);
		}

		// first build a mask of the points inside the ROIs, then label each masked pixel
		// from the ROI with the largest overlap, dilating the ROIs until every masked pixel is labelled:
		BitSet mask = this.buildLabelMask(rois, this.fillHoles);
		WritableImage atlasImage = null;
		try
		{
			// SHORT pixels hold label values from 0 to Short.MAX_VALUE.
			atlasImage = ImageUtils.getWritableImage(this.image, PixelDataType.SHORT);
		}
		catch (InvalidImageException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: could not create atlas image: " + e.getMessage() + ".");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}
		catch (IOException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: could not create atlas image: " + e.getMessage() + ".");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}
		// Java zero-fills this array, so every pixel starts unlabelled. Label 0 means unassigned
		// and real labels start at 1, so the test below only revisits pixels that earlier passes
		// left unlabelled.
		short[] atlasPix = new short[this.nCols * this.nRows * this.nSlices];
		for (int slice = 0; slice < this.nSlices; slice++)
		{
			int nUnassigned = 1; /* start off loop */
			int iteration = 0;
			// Repeats until no masked pixel in this slice is left at 0. Each pass dilates the
			// slice's ROIs, and labels from earlier passes are kept.
			while (nUnassigned > 0)
			{
				// Reset to the slice start on every pass. It advances for every pixel, masked or
				// not, so it stays equal to slice*nCols*nRows + j*nCols + i, the same index
				// labelPixel uses.
				int offset = slice * nCols * nRows;
				nUnassigned = 0;
				if (iteration == 0)
					System.out.println(PROGRAM_NAME + ": processing slice " + Integer.toString(slice + 1));
				else
					System.out.println(PROGRAM_NAME + ": reprocessing slice " + Integer.toString(slice + 1));
				for (int j = 0; j < this.nRows; j++)
				{
					for (int i = 0; i < this.nCols; i++)
					{
						if (mask.get(offset) && atlasPix[offset] == 0)
						{
							try
							{
								atlasPix[offset] = labelPixel(pixels, // the pixels
															  i, j, slice, // the pixel position
															  this.nCols, this.nRows,
															  this.pixelWidth, this.pixelHeight,
															  rois[slice], labels); // the labels list
								if (atlasPix[offset] == 0)
									nUnassigned++;
							}
							catch (ROIException e)
							{
								System.err.println(PROGRAM_NAME + ": ERROR: could not process pixel " + i + "," + j + "," + slice + ": " + e.getMessage() + ".");
								System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
							}
						} // if (mask.get(offset))
						offset++;
					} // i loop
				} // j loop
				if (nUnassigned > 0)
				{
					// dilate the ROIs and try again:
					System.out.print(PROGRAM_NAME + ": number of unassigned pixels=" + nUnassigned + ", dilating ROIs ...");
					List<ROI> dilatedRois = new LinkedList<>();
					for (ROI roi: rois[slice])
					{
						String s = roi.getAnnotation();
						// Each pass grows the ROIs by the mean pixel size, e.g. 0.8 mm and 1.2 mm
						// pixels give 1.0 mm per pass.
						List<ROI> dilatedList = roi.dilate((this.pixelWidth + this.pixelHeight) / 2.0f);
						// labelOf matches on the annotation, so every dilated piece must carry its
						// parent's normalised annotation.
						for (ROI d: dilatedList)
							d.setAnnotation(s);
						dilatedRois.addAll(dilatedList);
					}
					rois[slice] = dilatedRois.toArray(new ROI[0]);
					// Keeps the dilated ROIs tagged with the slice they are grouped under.
					for (ROI roi: rois[slice])
						roi.setSlice(slice);
					System.out.println(" done.");
				} // if (nUnassigned > 0)
				iteration++;
			} // while
		} // slice loop

		// write out the atlas image and free up resources:
		String atlasImageName = ImageName.addSuffix(this.image.getSuggestedFileName(), "_atlas");
		try
		{
			// Pixels must be stored before the write.
			atlasImage.putPix(atlasPix, true);
			atlasImage.write(atlasImageName);
			System.out.println(PROGRAM_NAME + ": atlas written to " + atlasImageName);
			atlasImage.close();
		}
		catch (InvalidImageException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: could not write atlas image: " + e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_WRITE_ERROR.getStatus());
		}
		catch (IOException e)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: could not write atlas image: " + e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_WRITE_ERROR.getStatus());
		}
		try
		{
			// The atlas is already written, so a close failure is ignored.
			this.image.close();
		}
		catch (InvalidImageException | IOException e1)
		{
			// not much we can do about it.
		}

	} // main ctor

	/**
	 * Returns true if the string is a region beginning with left or right.
	 *
	 * @param s the string.
	 * @return true if the string starts with left or right.
	 */
	private static boolean isLeftOrRight(final String s)
	{
		return startsWithLeft(s) || startsWithRight(s);
	}

	static boolean startsWithLeft(final String s)
	{
		// Case-sensitive, and the trailing space is required, so "left" alone or "leftover" do not
		// match.
		return (s.startsWith("left "));
	}

	static boolean startsWithRight(final String s)
	{
		return (s.startsWith("right "));
	}

	/**
	 * Strips the side designation (if any) of the region, and returns the roots.
	 *
	 * @param s the string.
	 * @return the roots, without "left" or "right".
	 */
	static String stripSide(final String s)
	{
		// "left " is tested before "right ", and the prefix length is cut from the front, e.g.
		// "left hippocampus" gives "hippocampus".
		if (s.indexOf("left ") >= 0)
			return s.substring("left ".length(), s.length());
		else
		if (s.indexOf("right ") >= 0)
			return s.substring("right ".length(), s.length());
		else
			return s;
	}

	/**
	 * Normalise an annotation.
	 *
	 * @param s             the annotation, a sequence of regions separated by white space.
	 * @return the normalised annotation.
	 */
	private static String normaliseAnnotation(final String s)
	{
		// split the string into words:
		final String[] split = s.trim().split("\\s+");

		// fix any "left", "L", "right" or "R" words at the start:
		if (split[0].equalsIgnoreCase("Left") || split[0].equalsIgnoreCase("L"))
			split[0] = "Left";
		if (split[0].equalsIgnoreCase("Right") || split[0].equalsIgnoreCase("R"))
			split[0] = "Right";

		// capitalise:
		for (int i = 0; i < split.length; i++)
		{
			// Only the first character is upper-cased; the rest of each word is kept as given.
			split[i] = Character.toUpperCase(split[i].charAt(0)) + split[i].substring(1, split[i].length());
		}
		// put the normalised annotation back together with a single space between words:
		StringBuilder sN = new StringBuilder(split[0]);
		for (int i = 1; i < split.length; i++)
			sN.append(" " + split[i]);

		return sN.toString();
	} // normaliseAnnotation()

	/**
	 * Build the "labels" mask.
	 *
	 * @param rois        the ROIs to use.
	 * @param fillHoles   whether to fill any holes between the ROIs.
	 * @return the "labels" mask.  This is set to true if the voxel position is inside any ROI (or in a filled hole).
	 */
	private BitSet buildLabelMask(final ROI[][] rois, boolean fillHoles)
	{
		BitSet labelMask = new BitSet(nCols * nRows * nSlices);
		final int sliceSize = nCols * nRows;
		try
		{
			for (int slice = 0; slice < this.nSlices; slice++)
			{
				// create each slice in turn:
				BitSet sliceMask = new BitSet(nCols * nRows);

				// convert the slice ROIs to a list:
				List<ROI> sliceROIs = new LinkedList<ROI>();
				for (ROI r : rois[slice])
					sliceROIs.add(r);

				// fill in the mask with the ROIs in this slice:
				ROI.getStats(sliceROIs, // the ROIs to use
						sliceMask, // put the mask for the ROIs here
						PixelDataType.BINARY, // generate up a binary mask
						this.nCols, this.nRows, // image size
						0, // first slice starts at 0
						this.pixelWidth, this.pixelHeight,
						CombineMode.UNION,
						MaskAction.MASK_INSIDE, // mask values inside the ROIs
						MaskMode.ANY, // any part of a voxel must be in the mask for the mask to mask the voxel
						1.0, // no scaling required
						(ComplexMode) null); // no complex mode
				// Slice 0 and one slice here because sliceMask holds only this slice.
				VolumeMask volMask = new VolumeMask(IntensityExpression.parse("GT 0"),
													(List) null,
													false,
													sliceMask,
													PixelDataType.BINARY,
													(ComplexMode) null, // no complex mode
													nCols, nRows, 1, 0);
				// optionally fill any holes within the ROIs:
				if (fillHoles)
					volMask.fillHoles((MonitorWorker) null); // no monitor worker

				// copy the slice mask to the label mask:
				int offset = slice * sliceSize;
				for (int i = 0; i < sliceSize; i++)
					if (volMask.get(i))
						labelMask.set(offset + i);
			} // slice loop
			return labelMask;
		}
		catch (ParseException e)
		{
			// The expression is a fixed string, so a parse failure is an internal error.
			throw new InternalError(e.getMessage());
		}
		catch (CancelledException e)
		{
			// No monitor is passed, so cancellation is not expected and is treated as an internal
			// error.
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Generate a label for a pixel from a set of overlapping ROIs.
	 * The overlap between the (x, y) area of the pixel and each ROI is measured
	 * as a fraction of the ROI's area, and the label of the ROI with the
	 * largest fractional overlap is used.
	 *
	 * @param pixels         the image pixels.
	 * @param i              the x pixel position.
	 * @param j              the y pixel position.
	 * @param k              the slice number.
	 * @param ROIs           the ROIs which may overlap the pixel.
	 * @param labels         the labels array to use.
	 * @return the numeric label which should be applied to the pixel, or 0 if no ROI overlaps the pixel.
	 * @throws ROIException
	 */
	static short labelPixel(final float[] pixels,
							final int i, final int j, final int k,
							final int nCols, final int nRows,
							final float pixelWidth, final float pixelHeight,
							final ROI[] ROIs,
							final String[] labels)
			throws ROIException
	{
		// find the target pixel value:
		final float target = pixels[k * nCols * nRows + j * nCols + i];

		// check for overlap in the (x, y) plane:
		final RectangularROI pixelInPlane =
		new RectangularROI(ROI.pixPosToMm(i, nCols, pixelWidth),
						   ROI.pixPosToMm(j, nRows, pixelHeight),
						   pixelWidth, pixelHeight);

		// build a list of the ROIs which intersect the pixel:
		List<ROI> intersectROIs = new LinkedList<ROI>();

		// and the fractional overlaps of the ROIs:
		List<Double> ROIAreas = new LinkedList<Double>();
		for (ROI roi: ROIs)
		{
			// One ROI can overlap the pixel in several pieces; their areas are summed.
			List<ROI> intersection = pixelInPlane.intersect(roi); // there may be more than one intersection with the ROI
			if ((intersection != null) && (intersection.size() > 0))
			{
				// there is an intersection - find out how much:
				double intersectArea = 0.0D;
				for (ROI r: intersection)
				{
					ROIStats stats = r.getStats(null, // calculate stats for whole ROI mask
											    (PixelDataType) null, // no pixel data type
											    nCols, nRows, 0, // slice
											    pixelWidth, pixelHeight,
											    (ComplexMode) null); // no complex mode
					if (stats != null)
						intersectArea += stats.area;
				}
				// ROIs that only touch the pixel with zero area are not candidates.
				if (intersectArea > 0.0D)
				{
					// measure the area of the whole ROI:
					ROIStats stats = roi.getStats(null, // calculate stats for whole ROI mask
											  (PixelDataType) null, // no pixel data type
											  nCols, nRows, 0, // slice
											  pixelWidth, pixelHeight,
											  (ComplexMode) null); // no complex mode

					// The overlap is a fraction of the whole ROI's area, not the pixel's, so small
					// ROIs are favoured. For a 1 sq. mm pixel, an ROI of 100 sq. mm covering it
					// fully scores 0.01, while an ROI of 2 sq. mm covering half of it scores 0.25
					// and wins.
					double fractionOverlap = intersectArea / stats.area;

					intersectROIs.add(roi);
					ROIAreas.add(Double.valueOf(fractionOverlap));
				}
			}
		}

		if (intersectROIs.size() > 0)
		{
			// find the largest overlap
			int maxIndex = 0;
			double maxOverlap = ROIAreas.get(0);
			for (int i2 = 1; i2 < intersectROIs.size(); i2++)
			{
				// Strict comparison: on a tie the ROI earlier in the array keeps the pixel.
				if (ROIAreas.get(i2).doubleValue() > maxOverlap)
				{
					maxOverlap = ROIAreas.get(i2).doubleValue();
					maxIndex = i2;
				}
			}

			// labelOf returns 0 if the annotation is not in labels, so the pixel then counts as
			// unassigned.
			return labelOf(intersectROIs.get(maxIndex), labels);
		}
		else
			return 0;
	} // labelPixel (...)

	/**
	 * Returns the numeric label of the ROI.
	 *
	 * @param roi       the ROI.
	 * @param labels    the labels array.
	 * @return the numeric index of the ROI, or 0 if not found.
	 */
	private static short labelOf(final ROI roi, final String[] labels)
	{
		// Labels are numbered from 1, matching the printed table; 0 is kept for unassigned.
		for (int i = 0; i < labels.length; i++)
			if (labels[i].equals(roi.getAnnotation()))
				return (short) (i + 1);

		return 0;
	}

	/**
	 * Parse the command-line arguments.
	 */
	private void parseArguments(String[] args)
	{
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine line = parser.parse(OPTIONS, args);
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(PROGRAM_NAME, OPTIONS, "image roiFile");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			// print the version if requested:
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			if (line.hasOption(FILL_HOLES_OPTION.getOpt()))
				this.fillHoles = true;

			String[] remainingArgs = line.getArgs(); // the filenames should be in here
			// Exactly two positional arguments are required: the image, then the ROI file.
			if ((remainingArgs == null) || (remainingArgs.length < 2))
			{
				System.err.println(PROGRAM_NAME + ": ERROR: not enough arguments.");
				CommonOptions.printUsage(PROGRAM_NAME, OPTIONS, "image roiFile");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			if (remainingArgs.length > 2)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: too many arguments.");
				CommonOptions.printUsage(PROGRAM_NAME, OPTIONS, "image roiFile");
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			// get the image:
			try
			{
				this.image = ImageUtils.getReadableImage(remainingArgs[0]);
			}
			catch (InvalidImageException e)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: could not read image: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
			}

			// get the roi filename:
			this.roiFile = remainingArgs[1];
		}
		catch (UnrecognizedOptionException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(PROGRAM_NAME, OPTIONS, "image roiFile");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (org.apache.commons.cli.ParseException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(PROGRAM_NAME, OPTIONS, "image roiFile");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArguments()


} // class Roi2Atlas
