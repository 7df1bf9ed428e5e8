package com.velsavia.apps.perfusion;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;

/**
 * Worker thread that performs the actual perfusion DSC calculations.
 * The tissue impulse response function is deconvolved from the tissue concentration
 * versus time curve and the AIF via svd, using the Ostergaard model.
 * The perfusion metrics are then obtained from the tissue impulse response function.
 */
public class PerfusionWorker extends AbstractDynamicWorker 
{
   /***
    * The name of the model.
    */
   private static final String MODEL_NAME = "Perfusion";


	/**
	 * Constructor for PerfusionWorker that uses pre-loaded image data, rather than files.
	 *
	 * @param readableImages         input data in the form of an array of images.
	 * @param outputBaseName         base name for the output files.
	 * @param allFilesContiguous     iff true, all the input files between the first and last
	 *                               are assumed to exist and be in the time series.
	 * @param nTimePoints            number of images to use in the calculations.  This may be less than the number of slices in the images.
	 * @param timeBetweenImages      time between images, in seconds.
	 * @param lag                    time from injection to when the concentration curve in the artery becomes non-zero, in seconds.
	 * @param contrastAdministrationTime
	 *                               the time at which the contrast agent administration finishes, in seconds after imaging starts.
	 *                               May be <code>null</code>.
	 * @param sequenceType           the sequence type.
	 * @param te                     echo time, in milliseconds.
	 * @param contrastArrivalImage   the image number at which the contrast agent arrives at the tissue.
	 * @param tr                     repetition time, in milliseconds.
	 * @param relaxivity             agent relaxivity, in Hz mM<SUP>-1</SUP>.
	 * @param arterialHaematocrit    haematocrit of the patient, expressed a percentage.
	 * @param t10                    baseline (haematocrit dependent) relaxation time, in
	 *                               seconds.
	 */
	PerfusionWorker(ReadableImage[] readableImages,
	                String outputBaseName,
	                boolean allFilesContiguous,
	                int nTimePoints,
	                int mimNSlices,
	                float timeBetweenImages,
	                float lag,
	                Float contrastAdministrationTime,
	                SequenceType sequenceType,
	                float te,
	                float tr,
	                float relaxivity,
	                float arterialHaematocrit,
	                float t10,
	                Double contrastArrivalTime, 
	                int contrastArrivalImage,
	                String refRoiFilename,
	                String aifOutputFile,
	                int preCalculatedHDSignal,
	                int predefinedAIFSlice,
	                boolean recalculateAIF,
	                float svdThreshold,
	                boolean readAIFFromFile,
	                Float analysisEndTime,
	                MaskBitSet brainMask,
	                File refRoiFile,
	                boolean autoAIF,
	                float startSI,
	                boolean cancelled,
	                boolean verbose) throws InvalidArgumentException
	{
		// call base class constructor with a PerfusionModel object
		super(MODEL_NAME, 
		      readableImages, 
		      (PerfusionAnalysisFrame)null,
		      outputBaseName, 
		      (String)null,
		      (String)null,
		      (String)null,
		      allFilesContiguous, 
		      nTimePoints, 
		      mimNSlices, 
		      timeBetweenImages, 
		      lag,
		      contrastAdministrationTime, 
		      sequenceType, 
		      (ConversionParams)null,
		      (ReadableImage)null,
		      te,
		      90.0f,     // T1 relaxation time - unused
		      tr, 
		      relaxivity, 
		      arterialHaematocrit, 
		      t10, 
		      contrastArrivalTime, 
		      new PerfusionModel(svdThreshold), 
		      contrastArrivalImage, 
		      refRoiFilename, 
		      (String)null,
		      aifOutputFile,
		      preCalculatedHDSignal,
		      predefinedAIFSlice,
		      recalculateAIF,
		      false,
		      svdThreshold,
		      readAIFFromFile,
		      analysisEndTime,
			   brainMask,
				refRoiFile,
				autoAIF,
		      startSI,
		      cancelled,
		      verbose);
	} // PerfusionWorker() (constructor from existing ReadableImages)

	/**
	 * Constructor for PerfusionWorker that uses existing analysis frame.
	 *
	 * @param parentAnalysisFrame    the analysis frame that provides the parameters.
	 * @param nTimePoints            number of images to use in the calculations.  This may be less than the number of slices in the images.
	 * @param timeBetweenImages      time between images, in seconds.
	 * @param lag                    time from injection to when the concentration curve in the artery becomes non-zero, in seconds.
	 * @param contrastAdministrationTime
	 *                               the time at which the contrast administration finishes, in seconds after imaging starts.  May be
	 *                               supplied as a <code>null</code>.
	 * @param conversionParams       the signal-to-concentration conversion parameters.
	 * @param sequenceType           the sequence type.
	 * @param te                     echo time, in milliseconds.
	 * @param tr                     repetition time, in milliseconds.
	 * @param relaxivity             agent relaxivity, in Hz mM<SUP>-1</SUP>.
	 * @param arterialHaematocrit    haematocrit of the patient, expressed a percentage.
	 * @param t10                    baseline (haematocrit dependent) relaxation time, in seconds.
	 * @param contrastArrivalImage   the image number at which the contrast agent arrives at the tissue.
	 *
	 * @throws InvalidArgumentException if there is an error opening the input files from the named directory.
	 */
	PerfusionWorker(PerfusionAnalysisFrame parentAnalysisFrame,
	                String outputBaseName,
	                boolean contiguousInputFiles,
	                int nTimePoints,
	                int nSlices,
	                float timeBetweenImages,
	                float lag,
	                Float contrastAdministrationTime,
	                SequenceType sequenceType,
	                ConversionParams conversionParams,
	                float te,
	                float tr,
	                float relaxivity,
	                float arterialHaematocrit,
	                float t10,
	                Double contrastArrivalTime, 
	                int contrastArrivalImage,
	                String refRoiFilename,
	                String aifOutputFile,
	                int preCalculatedHDSignal,
	                int predefinedAIFSlice,
	                boolean recalculateAIF,
	                boolean interactive,
	                float svdThreshold,
	                boolean readAIFFromFile,
	                Float analysisEndTime,
	                MaskBitSet brainMask,
	                File refRoiFile,
	                boolean autoAIF,
	                float startSI)
			throws InvalidArgumentException
	{
		// call base class constructor with a PerfusionModel object
		super(MODEL_NAME, 
				(ReadableImage[])null, 
				parentAnalysisFrame,
		      outputBaseName, 
		      (String)null,
		      (String)null,
		      (String)null,
		      contiguousInputFiles,
		      nTimePoints, 
		      nSlices,
		      timeBetweenImages, 
		      lag,
		      contrastAdministrationTime, 
		      sequenceType,
		      conversionParams, 
		      (ReadableImage)null,
		      te, 
		      90.0f,                // T1 relaxation time (ms) - unused
		      tr, 
		      relaxivity, 
		      arterialHaematocrit, 
		      t10, 
		      contrastArrivalTime,
		      new PerfusionModel(svdThreshold), 
		      contrastArrivalImage, 
		      refRoiFilename, 
		      (String)null,
		      aifOutputFile,
		      preCalculatedHDSignal,
		      predefinedAIFSlice,
		      recalculateAIF,
		      interactive,
		      svdThreshold,
		      readAIFFromFile,
		      analysisEndTime,
			   brainMask,
				refRoiFile,
				autoAIF,
		      startSI,
				false,
				false);
	}

	/**
	 * Adds audit information to the output images.
	 *
	 * @param writableImages a array of writable images.
	 */
	@Override
	void setOutputImages(WritableImage[] writableImages)
	{
		// A single try wraps the whole loop, so an IOException stops annotation of the remaining
		// images.
		try
		{
			// Every output image receives the same entries, in array order.
			for (int i = 0; i < writableImages.length; i++)
			{
				// The class name is a literal, so renaming the class will not update this entry.
				writableImages[i].appendAuditInfo("Class that created this image",
				                                  "com.velsavia.apps.perfusion.PerfusionWorker");
				writableImages[i].appendAuditInfo("Echo_Time", Float.toString(this.repetitionTime * 1000.0f) + "ms");
				writableImages[i].appendAuditInfo("Tissue_Haematocrit", Float.toString(this.baselineT1));
				writableImages[i].appendAuditInfo("SVD_Threshold", Float.toString(this.baselineValue)+"%");
			}
		} // try
		catch (IOException e)
		{
			// With assertions enabled this raises AssertionError carrying the I/O message.
			// Otherwise the exception is silently dropped.
			assert false : e.getMessage();
		}
	} // setOutputImages()

} // class PerfusionWorker
