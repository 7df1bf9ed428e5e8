/*
 * Builds labelled training samples for a two-class SVM from folders of cord images and ROI files,
 * and later uses a loaded model to score pixels near a spline-given cord centre.
 * loadTrainingSamples walks a directory tree and pairs one tagged image per folder with a ROI file
 * whose name is derived from that image's path. It then hands both to extractSamples. Extraction
 * and classification both resample to unit in-plane spacing first. They then describe a 15 by 11
 * pixel window around each candidate pixel with the same gradient histogram settings, so the
 * training and prediction feature vectors have equal length.
 */
package com.velsavia.apps.cord;

import com.velsavia.features.hog.BlockNorm;
import com.velsavia.features.hog.GradientHistogramSource;
import com.velsavia.features.hog.GradientSign;
import com.velsavia.features.hog.GridRegionTransform;
import com.velsavia.region.edit.RegionTransform;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.math.TrainingExample;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.svm.SvmModel;
import com.velsavia.svm.SvmPredictor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point2d;

/**
 * Builds training samples for, and applies, a support vector machine that classifies pixels as lying at the
 * centre of the spinal cord or not.
 */
class CordSvmTrainer
{
	/**
	 * The window is 2 * 7 + 1 = 15 columns wide and 2 * 5 + 1 = 11 rows tall, giving 165 candidate
	 * pixels around each centre.
	 */
	private final static int halfWidthX = 7;
	private final static int halfHeightY = 5;
	private final static int margin = 4;
	private final static int kernelSize = 3;
	private final static int sampleStep = 1;
	/**
	 * Shared by training and classification, so changing any of these grid settings alters the
	 * descriptor length and stops saved models from matching.
	 */
	private final static RegionTransform featureExtractor = new GridRegionTransform(margin, margin, kernelSize, kernelSize, sampleStep, sampleStep, BlockNorm.L2);
	private final static int numBins = 16;
	private final static GradientSign signMode = GradientSign.SIGNED;
	private final static boolean enabled = true;
	private final static float unitScale = 1.0f;
	private final static float[] blurSigmas = new float[]{1.5f, 1.5f, 1.5f};
	/**
	 * Unseeded, so the negatives chosen for training differ from run to run.
	 */
	private final static Random random = new Random();
	/**
	 * Each negative pixel is kept with this probability, while positives are always kept.
	 */
	private final static float sampleRate = 0.05f;

	/**
	 * Recursive, returning the samples from this folder and all of its subfolders.
	 */
	static List<TrainingExample> loadTrainingSamples(File root,
													 String[] inputTags,
													 String validSuffix,
													 boolean verbose)
	{
		if (verbose) System.out.println("SVMTrain: examining folder " + root.toString());
		ReadableImage trainingImage = null;
		String trainingImagePath = null;

		File[] list = root.listFiles();
		for (File leaf : list)
		{
			if (leaf.isFile())
			{
				String filename = leaf.getName();
				for (String tag : inputTags)
					if (filename.indexOf(tag) >= 0)
					{
						// Only the first file that both matches a tag and opens as an image is
						// used; later matches in the same folder are ignored.
						if (trainingImage == null)
						{
							try
							{
								trainingImage = ImageUtils.getReadableImage(leaf);
								trainingImagePath = leaf.toString();
							}
							catch (InvalidImageException e)
							{
								// no worries, try another
							}
						}
					}
			}
		}
		// For an image at path p, the ROI file is p with the suffix _cord and the extension roi,
		// and samples are taken only if that file exists.
		String validPath = ImageName.addExtension(ImageName.addSuffix(trainingImagePath, "_cord"), "roi");
		List<TrainingExample> arrayList = new ArrayList<TrainingExample>();
		if (trainingImage != null && new File(validPath).exists())
		{
			arrayList.addAll(extractSamples(trainingImage, trainingImagePath, validPath, validSuffix, verbose));
			if (verbose) System.out.println("SVMTrain: added " + trainingImagePath);
		}
		else if (verbose)
		{
			if (trainingImage == null)
				System.out.println("SVMTrain: cord image not present.");
			else
				System.out.println("SVMTrain: cord ROI file " + validPath + " does not exist.");
		}

		// The image is closed here because extractSamples has already read everything it needs
		// from it.
		if (trainingImage != null)
		{
			try
			{
				trainingImage.close();
			}
			catch (Exception e)
			{
				// nothing more to do with this image
			}
		}

		// recursively process subdirectories too
		for (File leaf : list)
		{
			if (leaf.isDirectory())
			{
				// Subfolders are visited after this folder's own image has been closed, so at most
				// one image per level of the tree is open at once.
				arrayList.addAll(loadTrainingSamples(leaf, inputTags, validSuffix, verbose));
			}
		}
		return arrayList;
	}

	/**
	 * Lets checked exceptions thrown inside, such as from ROI loading, propagate without being
	 * declared.
	 */
	@SneakyThrows
	static List<TrainingExample> extractSamples(ReadableImage trainingImage, String trainingPath, String validPath, String validSuffix, boolean verbose)
	{
		int nCols = trainingImage.getNCols();
		int nRows = trainingImage.getNRows();
		int nSlices = trainingImage.getNSlices();
		float xSize = 1f;
		try
		{
			xSize = trainingImage.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
		}
		float ySize = 1f;
		try
		{
			ySize = trainingImage.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
		}
		float zSize = 1f;
		try
		{
			trainingImage.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
		}

		// The bin count, sign mode and region transform match those used in classifyVolume.
		GradientHistogramSource histogramSource = new GradientHistogramSource(numBins, enabled, signMode, featureExtractor);

		List<TrainingExample> arrayList = new ArrayList<TrainingExample>(nSlices);
		Point2d centroid;
		int totalSlices = 0;


		// extract features and load a training set
		try (ReadableImage resampledImage = resampleToIsotropic(trainingImage, null);)
		{
			nCols = resampledImage.getNCols();
			nRows = resampledImage.getNRows();
			PixelDataType dataType = resampledImage.getPresentationPixelDataType();

			histogramSource.setImage(resampledImage);

			// The ROIs are read with the original pixel sizes but the resampled image dimensions.
			List<ROI> ROIs = ROI.getROIs(new File(validPath), xSize, ySize, nCols, nRows);

			// create vector x of the training data
			for (int s = 0; s < nSlices; s++)
			{
				for (ROI roi : ROIs) // look for ROIs in this slice
				{
					if (roi.getSlice() == s && !roi.isDeleted())
					{
						totalSlices++; // found a full slice
						histogramSource.setSlice(s);
						centroid = roi.getCentroid();
						// The pixel size is 1.0 because the image has already been resampled to
						// unit in-plane spacing.
						int xC = (int)(ROI.mmPosToPix(centroid.getX(), 1.0f, nCols));
						int yC = (int)(ROI.mmPosToPix(centroid.getY(), 1.0f, nRows));

						int leftX, rightX, topY, bottomY;
						// The window is clipped to the image. For xC = 3 in a 100-column image,
						// leftX = 0 and rightX = 10, so fewer than 15 columns are scanned.
						leftX = Math.max(0, xC - halfWidthX);
						topY = Math.max(0, yC - halfHeightY);
						rightX = Math.min(nCols - 1, xC + halfWidthX);
						bottomY = Math.min(nRows - 1, yC + halfHeightY);
						for (int y = topY; y <= bottomY; y++)
						{
							for (int x = leftX; x <= rightX; x++)
							{
								// Only the single pixel at the rounded ROI centroid is positive;
								// every other window pixel is a negative.
								float label = ((x == xC && y == yC) ? +1.0f : -1.0f);

								float r = random.nextFloat();

								// With 164 negatives per full window, about 1 + 164 * 0.05, or
								// roughly 9 samples, are kept per ROI.
								if (r <= sampleRate || label == +1.0f)
								{
									// convert the feature descriptor to floats
									double[] holder = histogramSource.getDescriptor(new Rectangle(x - halfWidthX, y - halfHeightY, 2 * halfWidthX + 1, 2 * halfHeightY + 1), s).toArray();
									float[] doubleToFloat = new float[holder.length];
									for (int i = 0; i < doubleToFloat.length; i++)
										doubleToFloat[i] = (float)holder[i];
									arrayList.add(new TrainingExample(doubleToFloat, label));
								}
							}
						}
					}
				} // end of for each ROI

			} // end of for each slice

		} // end of try-with-resources to close resampledImage

		// Counts each non-deleted ROI that matches a slice index.
		System.out.println("Number of cord slices=" + totalSlices + " number of samples=" + arrayList.size());
		return arrayList;
	}

	/**
	 * Produces a volume at the original dimensions. In slices inside the centre spline's domain,
	 * each pixel in the window around the centre holds the model's first-class probability, and
	 * every other pixel is 0. The result is blurred and scaled so that its largest absolute value
	 * is 1.
	 */
	static WritableImage classifyVolume(Object volumeVoxels,
										PixelDataType dataType,
										int nCols,
										int nRows,
										int nSlices,
										float xPixelSize,
										float yPixelSize,
										float zPixelSize,
										NaturalCubicSpline xCentres,
										NaturalCubicSpline yCentres,
										boolean reverse,
										MonitorWorker monitorWorker,
										String organ,
										boolean verbose
	)
		throws InvalidImageException, IOException
	{

		SvmModel loadedModel;
		try
		{
			loadedModel = CordSvmTrainer2.loadModel();
		}
		catch (ParseException e)
		{
			throw new IOException(e.getMessage(), e);
		}

		// Probability output is required because each pixel's score is a probability, not a class
		// label.
		if (SvmPredictor.checkProbabilityModel(loadedModel) == 0)
			throw new InternalError("SVM model does not support probability estimates");

		int nClasses = loadedModel.getNClasses();
		if (nClasses != 2)
			throw new InternalError("unexpected number of classes in SVM: " + nClasses + " (expected 2)");

		float[] probability = new float[2];
		int nExpectedFeatures = loadedModel.getNFeatures();

		try (WritableImage originalVolume = createVolume(volumeVoxels, dataType, nCols, nRows, nSlices, xPixelSize, yPixelSize, zPixelSize, monitorWorker);
			 WritableImage clusterVolume = ImageUtils.getWritableImage(originalVolume, PixelDataType.FLOAT))
		{
			// With reverse set, voxel values are negated before features are computed, which flips
			// the sign of the gradients.
			if (reverse)
			{
				Object pix = originalVolume.getPix(false);
				dataType.scale(pix, -1.0d);
				originalVolume.putPix(pix, false);
			}
			final int resampledCols = originalVolume.getNCols();
			final int resampledRows = originalVolume.getNRows();

			double[] lengthRange = xCentres.getDomain();

			float[] dataSlice = new float[resampledRows * resampledCols];

			GradientHistogramSource histogramSource = new GradientHistogramSource(numBins, enabled, signMode, featureExtractor);
			histogramSource.setImage(originalVolume);

			// classify the pixels around the cord centre in each slice
			for (int s = 0; s < nSlices; s++)
			{
				java.util.Arrays.fill(dataSlice, 0f);
				if (monitorWorker != null)
					monitorWorker.checkCancelled();

				// Slice indices are compared directly with the spline's domain. Slices outside it
				// keep an all-zero plane because dataSlice is cleared each pass.
				if (s >= lengthRange[0] && s <= lengthRange[1])
				{
					histogramSource.setSlice(s);
					double xCentre = xCentres.evaluate(s);
					double yCentre = yCentres.evaluate(s);

					int xCentreI = (int)ROI.mmPosToPix(xCentre, 1, resampledCols);
					int yCentreI = (int)ROI.mmPosToPix(yCentre, 1, resampledRows);

					int leftX, rightX, topY, bottomY;
					leftX = Math.max(0, xCentreI - halfWidthX);
					topY = Math.max(0, yCentreI - halfHeightY);
					rightX = Math.min(resampledCols - 1, xCentreI + halfWidthX);
					bottomY = Math.min(resampledRows - 1, yCentreI + halfHeightY);
					for (int y = topY; y <= bottomY; y++)
					{
						for (int x = leftX; x <= rightX; x++)
						{
							double[] holder = histogramSource.getDescriptor(new Rectangle(x - halfWidthX, y - halfHeightY, 2 * halfWidthX + 1, 2 * halfHeightY + 1), s).toArray();
							float[] doubleToFloat = new float[holder.length];
							for (int i = 0; i < doubleToFloat.length; i++)
								doubleToFloat[i] = (float)holder[i];

							// A descriptor length that differs from the model's feature count
							// throws an exception, which the handler below rethrows as
							// InternalError.
							if (nExpectedFeatures == doubleToFloat.length)
								SvmPredictor.predictProbability(loadedModel, doubleToFloat, probability);
							else
								throw new InvalidArgumentException("SVM model has wrong number of features (" + loadedModel.getNFeatures() + ") for this dataset (expected " + doubleToFloat.length + ")");

							// Only probability[0] is stored, and the other class's probability is
							// discarded.
							dataSlice[y * resampledCols + x] = probability[0];
						}
					}
				}
				clusterVolume.putSlice(dataSlice, s);
			}

			// now reSample to the original resolution
			int[] newDimensions = new int[]{nSlices, nRows, nCols};
			// The dimension order is slices, rows, columns, restoring the caller's original grid.
			WritableImage output = ImageUtils.reSample(clusterVolume, newDimensions, InterpolationType.LINEAR, SubSampleType.LPF, monitorWorker, false);

			// filter to smooth image
			GaussianBlurFilter blurFilter = GaussianBlurFilter.newInstance(output, blurSigmas);
			blurFilter.filterInPlace(output);

			// Starting at -Float.MAX_VALUE ensures the first value replaces it. If every value is
			// 0, the division below yields NaN.
			float maxim = -Float.MAX_VALUE;

			for (int s = 0; s < nSlices; s++)
				for (float value : (float[])output.getSlice(s))
					if (Math.abs(value) > maxim) maxim = Math.abs(value);

			// scale to a maximum absolute value of 1.0
			for (int s = 0; s < nSlices; s++)
			{
				if (monitorWorker != null)
					monitorWorker.checkCancelled();
				float[] slice = (float[])output.getSlice(s);
				// For example, with a maximum absolute value of 0.8, a pixel of 0.4 becomes 0.5.
				for (int i = 0; i < slice.length; i++)
					slice[i] = (slice[i]) / maxim;

				output.putSlice(slice, s);
			}

			return output;
		}
		catch (InvalidArgumentException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/**
	 * Dimensions are cast to short, so any size above 32767 wraps. The resampled copy is returned
	 * while the temporary NIFTI image is closed on leaving the try block.
	 */
	private static WritableImage createVolume(Object data, PixelDataType dataType, int nCols, int nRows, int nSlices, float xPixelSize, float yPixelSize, float zPixelSize, MonitorWorker worker)
		throws IOException, InvalidImageException
	{

		try (WritableImage ret = new NIFTIImage((short)nCols, (short)nRows, (short)nSlices, (short)1, ANZPixFormat.getInstance(dataType)))
		{
			ret.putPix(data, true);
			ret.setPixelSpacing(new Float[]{xPixelSize, yPixelSize, zPixelSize});
			return resampleToIsotropic(ret, worker);
		}
	}

	/**
	 * The spacing array keeps the slice spacing, defaulting to 1 when unset, and sets the row and
	 * column spacing to 1. Sinc interpolation with low-pass subsampling is used.
	 */
	private static WritableImage resampleToIsotropic(ReadableImage loadedImage, MonitorWorker worker)
		throws InvalidImageException
	{
		float zSize = 1f;
		try
		{
			zSize = loadedImage.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
		}

		float[] newPixelSpacing = new float[]{zSize, unitScale, unitScale};
		return ImageUtils.reSample(loadedImage, newPixelSpacing, InterpolationType.SINC, SubSampleType.LPF, worker, false);
	}
}
