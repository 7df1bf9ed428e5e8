/*
 * Adapts two callers, the command-line DCEMRI constructor and the DCEMRIFrame GUI, onto one
 * AbstractDynamicWorker constructor, and labels each output image with audit details of the
 * acquisition. The command-line form passes images and a null frame, while the GUI form passes a
 * frame and null images. Both forms replace some caller values with fixed literals.
 * setOutputImages is the only overridden behaviour and reads fields held by the superclass.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;

/**
 * The DCEMRI worker.
 * <p>
 * Performs the DCE-MRI calculations, either for a DCEMRIFrame GUI application
 * or from the command line.
 */
public class DCEMRIWorker extends AbstractDynamicWorker
{
    /**
     * The name of the DCEMRI program.
     */
    private final static String PROGRAM_NAME = "DCEMRI";

    /**
     * Creates an DCEMRIWorker to perform the analysis from the command line.
     *
     * @throws InvalidArgumentException if a required argument is invalid
     */
    DCEMRIWorker(ReadableImage[] images,
                 String roiFileName,
                 String tumourRoiFile,
                 String tumourRefRoiFile,
                 String aifRoiFileName2,
                 boolean contiguous,
                 int nTimes,
                 int nSteadyState,
                 float aifArrivalIndex,
                 float tPeak,
                 Float truncation,
                 SequenceType scanType,
                 ConversionParams referenceMapType,
                 ReadableImage referenceImage,
                 float recoveryTime,
                 float flipAngle,
                 float arterialRelaxivity,
                 float tissueRelaxivity,
                 float arterialHaematocrit,
                 Double threshold,
                 DCEMRIModel model,
                 int tissueLag,
                 String aifRoiFileName,
                 String aifRefRoiFileName,
                 String aifFileNamePrefix,
                 int nCandidatePix,
                 int nAutoAifPix,
                 boolean writeAifPix,
                 boolean brainFinder,
                 Float brainThreshold,
                 com.velsavia.apps.mask.MaskBitSet maskImage,
                 File maskRoisFile,
                 boolean registration,
                 float smoothingFwhm,
                 boolean verbose,
                 boolean pdfReport) throws
            InvalidArgumentException
    {
        // A null frame marks command-line use. The literals 0.0F, false and 50.0F fill their
        // positions in place of caller input, so no caller of this constructor can change those
        // values.
        super(PROGRAM_NAME, images, (DCEMRIFrame)null, roiFileName, tumourRoiFile, tumourRefRoiFile, aifRoiFileName2,
              contiguous, nTimes, nSteadyState, aifArrivalIndex,
              tPeak, truncation, scanType, referenceMapType, referenceImage,
              recoveryTime, flipAngle, arterialRelaxivity,
              tissueRelaxivity, arterialHaematocrit,
              0.0F, /* override input with fixed value */
              threshold, model, tissueLag,
              aifRoiFileName, aifRefRoiFileName, aifFileNamePrefix, nCandidatePix,
              nAutoAifPix, writeAifPix, false, 50.0F, brainFinder,
              brainThreshold, maskImage, maskRoisFile, registration,
              smoothingFwhm, verbose, pdfReport);
    }

    /**
     * Creates an DCEMRIWorker to perform the analysis for the DCEMRIFrame GUI application.
     *
     * @param parentFrame         the DCEMRIFrame from which the worker is invoked.
     * @throws InvalidArgumentException if a required argument is invalid
     */
    DCEMRIWorker(DCEMRIFrame parentFrame,
                 String roiFileName,
                 String tumourRoiFile,
                 String tumourRefRoiFile,
                 String aifRoiFileName2,
                 boolean contiguous,
                 int nTimes,
                 int nSteadyState,
                 float aifArrivalIndex,
                 float tPeak,
                 Float truncation,
                 SequenceType scanType,
                 ConversionParams referenceMapType,
                 ReadableImage referenceImage,
                 float recoveryTime,
                 float flipAngle,
                 float arterialRelaxivity,
                 float tissueRelaxivity,
                 float arterialHaematocrit,
                 Double brainThreshold,
                 DCEMRIModel model,
                 int tissueLag,
                 String aifRoiFileName,
                 String aifRefRoiFileName,
                 String aifFileNamePrefix,
                 int nCandidatePix,
                 int nAutoAifPix,
                 boolean writeAifPix,
                 boolean brainFinder,
                 boolean registration,
                 Float threshold,
                 com.velsavia.apps.mask.MaskBitSet maskImage,
                 File maskRoisFile,
                 boolean verbose,
                 float smoothingFwhm) throws
            InvalidArgumentException
    {
        // Here the images are null and parentFrame is passed instead. The same 0.0F and 50.0F
        // literals are fixed, and the last two arguments are fixed as false where the command-line
        // form passes caller values.
        super(PROGRAM_NAME, (ReadableImage[])null, parentFrame, roiFileName, tumourRoiFile, tumourRefRoiFile,
              aifRoiFileName2, contiguous, nTimes, nSteadyState,
              aifArrivalIndex, tPeak,
              truncation, scanType, referenceMapType, referenceImage,
              recoveryTime, flipAngle, arterialRelaxivity, tissueRelaxivity,
              arterialHaematocrit, 0.0F, /* override input with fixed value */
              brainThreshold, model, tissueLag,
              aifRoiFileName, aifRefRoiFileName, aifFileNamePrefix, nCandidatePix,
              nAutoAifPix, writeAifPix, brainFinder, 50.0F,
              registration, threshold, maskImage, maskRoisFile,
              verbose, smoothingFwhm, false, false);
    }

    /**
     * Appends audit information describing the analysis to the output images.
     */
    @Override
    protected void setOutputImages(WritableImage[] outputImages)
    {
        // The try covers the whole loop, so an IOException from appendAuditInfo on one image stops
        // the labelling of every later image in the array.
        try
        {
            for (int t = 0; t < outputImages.length; t++)
            {
                outputImages[t].appendAuditInfo("Class that created this image", DCEMRIWorker.class.getCanonicalName());
                // Every image gets the creating class and the sequence type; the reference map
                // type is added only when relaxivityModel is set.
                outputImages[t].appendAuditInfo("Image_Type", this.contrastType.toString());
                if (this.relaxivityModel != null)
                {
                    outputImages[t].appendAuditInfo("Reference_Image_Type", this.relaxivityModel.toString());
                }

                // IR images label the stored time as Inversion_Time, SR and FLASH images label it
                // as Recovery_Time, and SQ images get neither. The value is scaled by 1000 to show
                // milliseconds, so 0.5 is written as "500.0 ms".
                if (this.contrastType == SequenceType.IR)
                {
                    outputImages[t]
                            .appendAuditInfo("Inversion_Time",
                                             Float.toString(this.repetitionTime * 1000.0F)
                                             + " ms");
                }
                else if (this.contrastType == SequenceType.SR ||
                         this.contrastType == SequenceType.FLASH)
                {
                    outputImages[t]
                            .appendAuditInfo("Recovery_Time",
                                             Float.toString(this.repetitionTime * 1000.0F)
                                             + " ms");
                    if (this.contrastType == SequenceType.FLASH)
                    {
                        // flipAngle is converted from radians to degrees for display, so a stored
                        // value of π/2 is written as about 90.0 degrees.
                        outputImages[t].appendAuditInfo("Flip_Angle",
                                        Float.toString(this.flipAngle * 180.0F / (float)Math.PI)
                                        + " degrees");
                    }
                }
            }
        }
        catch (IOException e)
        {
            // With assertions disabled the IOException is dropped and the method returns normally.
            assert false : e.getMessage();
        }
    }

} // class DCEMRIWorker
