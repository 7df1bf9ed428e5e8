package com.velsavia.apps.diffusion;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.math.MatrixUtils2;
import com.velsavia.multisliceimage.Analyze.ANZException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.Twiddler;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.ProgressMonitor;

class DiffusionFitterWorker extends MonitorWorker
{
   /**
    * Type of diffusion fitting to do.
    */
   final DiffusionFitType fitType;

   static final String DTI_RESOURCE_PATH = "/com/velsavia/apps/diffusion/dti";

   static final int DEFAULT_COUNT = 10;

   static final Double NULL_THRESHOLD = null;

   static final boolean ALWAYS_FALSE = false;

   private final ReadableImage images[]; // the input images

   private final boolean contiguous;     // whether slices from the same b-value series are contiguous, for multiple input images

   private final Double threshold;       // voxels smaller than this will not be fitted

   // the b-matrices
   private final float[][] bMatrices;
   /**
    * The non-null b-matrices in weighting order, one per fitted measurement.
    */
   final float[][] validMatrices;

   final int nValidMatrices; // number of valid b-matrices (lower than nWeightings if some b-matrices are unused)

   /**
    * Taken from the first input image; all inputs are checked to match it.
    */
   final int nCols, nRows; // image dimensions

   private final int nWeightings;  // number of diffusion weightings

   private final short nSlices;  // number of slices

   // output images from the fitting
   private WritableImage m0Image;   // the M0 image; only valid once fitting is complete
   private WritableImage traceImage; // tr(D), i.e., the trace of the 3 X 3 D matrix; only valid once fitting is complete
   private WritableImage faImage;     // fractional anisotropy image; only valid once fitting is complete
   private WritableImage raImage;     // relative anisotropy image; only valid once fitting is complete
   private WritableImage axialDiffusivityImage; // the axial diffusivity image; only valid once fitting is complete.
   private WritableImage radialDiffusivityImage; // the radial diffusivity image; only valid once fitting is complete.
   WritableImage directionImage; // direction image; each pixel is a unit 3-vector of the direction of maximum diffusivity
   private WritableImage dtImage; // each of the 6 unique components of the diffusion tensor; only valid once fitting is complete

   private final boolean useBrainFinder;     // true if the mask is made with the Brain Finder algorithm.
   private final Float brainThreshold; // the brain threshold for brain finding
   private MaskBitSet binaryMask;  // if not null, should be same dimensions as image; true voxels should be fit.
   private final File maskFile;         // mask file

   private final MostLikePlane newOrientation;  // if not null, new orientation to make the fitted images
   private final MostLikePlane oldOrientation;  // orientation of the input images

   /**
    * Flag to say whether the slices are reversed.
    */
   private final Boolean slicesReversed;

   private final DiffusionAnalysisFrame frame;
   private final boolean verbose;

   /**
    * Constructor.
    */
   DiffusionFitterWorker(final ReadableImage images[],                // the images DWI image slices
                         String outputBaseName,                       // base name for output files
                         final int nWeightings,                       // number of weightings per slice
                         final boolean contiguous,                    // true if slices are contiguous
                         GradientSpec gradSpec,                       // the gradient direction specification, or null to take it from the input images
                         final boolean rotateFromSubject,             // true if we are to rotate the input g-matrices, in units of subject to gradient hardware
                         final boolean bVecFlipX,                     // true if we are to invert the x-components of the b-vectors from the default
                         final boolean bVecFlipY,                     // true if we are to invert the y-components of the b-vectors from the default
                         final boolean bVecFlipZ,                     // true if we are to invert the z-components of the b-vectors from the default
                         final DiffusionFitType fitType,              // the type of fit to be performed
                         final Double threshold,                      // ignore voxels less than this
                         final boolean useBrainFinder,                // true if the mask is made with the Brain Finder algorithm
                         final Float brainThreshold,                  // the brain threshold for brain finding
                         final MaskBitSet binaryMask,                 // mask; same dimensions as images - not null if we have a mask
                         final File maskFile,                         // mask file
                         final MostLikePlane newOrientation,          // if not null, new orientation to make the fitted images
                         final MostLikePlane oldOrientation,          // orientation of the input images, or null to derive it from the first image
                         final Boolean slicesReversed,                // true if the slices are reversed
                         final DiffusionAnalysisFrame frame,
                         final boolean verbose)                       // true if we are to be verbose
   throws InvalidArgumentException
   {
      super(frame, "DiffusionFitter");

      if (gradSpec == null)
      {
         try
         {
            gradSpec = new GradientSpec(images, nWeightings, contiguous);
         }
         catch (InvalidArgumentException e)
         {
            throw new InvalidArgumentException("could not obtain the set of B-matrices from the input " +
                                                  (images.length == 1 ? "image" : "images") +
                                                  "; use a gradient-specification XML file");
         }
      }

      // The rotation is taken from the first image only.
      if (rotateFromSubject)
         gradSpec = gradSpec.rotateFromPatient(images[0]);

      // The weighting count used from here on comes from the gradient specification, not from the
      // nWeightings argument.
      this.nWeightings = gradSpec.getNumMeasurements();

      if (this.nWeightings < fitType.getMinWeightings())
         throw new InvalidArgumentException("invalid number of weightings: " + this.nWeightings +
                                               " (need at least " + fitType.getMinWeightings() + ")");

      // get the validated b-matrices
      int nActualMatrices = 0;
      try
      {
         this.bMatrices = gradSpec.getBMatrices();
         for (int b = 0; b < bMatrices.length; b++)
         {
            // A null entry marks a weighting that is left out of the fit. It still counts in
            // nWeightings and keeps its slot, so bMatrices stays indexed by weighting number,
            // while validMatrices below holds only the used ones.
            if (bMatrices[b] != null)
            {
               nActualMatrices++;

               for (int i = 0; i < 6; i++)
               {
                  this.bMatrices[b][i] = bMatrices[b][i];
               }

               // flip signs
               if (bVecFlipX)
               {
                  // Each b-matrix holds the six unique elements of a symmetric 3 x 3 matrix in the
                  // order xx, xy, xz, yy, yz, zz. Inverting one axis negates the two off-diagonal
                  // elements that involve it: x touches 1 and 2, y touches 1 and 4, z touches 2
                  // and 4. Diagonal elements are squares and keep their sign. Flipping both x and
                  // y negates element 1 twice, so it ends unchanged while 2 and 4 change sign.
                  this.bMatrices[b][1] *= -1.f;
                  this.bMatrices[b][2] *= -1.f;
               }
               if (bVecFlipY)
               {
                  this.bMatrices[b][1] *= -1.f;
                  this.bMatrices[b][4] *= -1.f;
               }
               if (bVecFlipZ)
               {
                  this.bMatrices[b][2] *= -1.f;
                  this.bMatrices[b][4] *= -1.f;
               }
            }
            else
            {
               this.bMatrices[b] = null;
            }
         }
      }
      catch (IOException e)
      {
         throw new InvalidArgumentException(e.getMessage());
      }

      // create list of non-null b-matrices
      if (nActualMatrices != bMatrices.length)
      {
         this.validMatrices = new float[nActualMatrices][];
         int newIndex = 0;
         for (int b = 0; b < bMatrices.length; b++)
         {
            if (bMatrices[b] != null)
               this.validMatrices[newIndex++] = bMatrices[b];
         }
      }
      else
      {
         this.validMatrices = bMatrices;
      }

      this.nValidMatrices = nActualMatrices;

      this.fitType = fitType;
      this.threshold = threshold;
      this.useBrainFinder = useBrainFinder;
      this.brainThreshold = brainThreshold;
      this.frame = frame;
      this.verbose = verbose;
      this.maskFile = maskFile;
      this.binaryMask = binaryMask;

      try
      {
         this.nCols = images[0].getNCols();
         this.nRows = images[0].getNRows();

         this.contiguous = contiguous;
         this.nSlices = computeSliceCount(images, this.nWeightings, this.contiguous);

         this.images = images;

         // Outputs go into the directory of the first input image. If that image name has no
         // parent, File treats the base name as relative to the working directory. The canonical
         // path is preferred, and the absolute path is used if resolving it fails.
         File outputDir = (new File(images[0].getSuggestedFileName())).getParentFile();
         try
         {
            outputBaseName = (new File(outputDir, outputBaseName)).getCanonicalPath();
         }
         catch (IOException e)
         {
            outputBaseName = (new File(outputDir, outputBaseName)).getAbsolutePath();
         }

         // These fields, together with fitType, threshold, useBrainFinder, brainThreshold and contiguous,
         // must be set before the createTensorImage calls below, because that method records them
         // in each image's audit information.
         this.newOrientation = newOrientation;
         MostLikePlane planeOfNewImages = oldOrientation;
         // The input orientation is only needed, and only derived from the first image, when
         // reorienting. An UNKNOWN result is treated as undetermined and rejected.
         if (newOrientation != null && planeOfNewImages == null)
         {
            // check the orientation of the image
            // this will be used to reorient the fitted images
            planeOfNewImages = MostLikePlane.getInstance(images[0].getImageOrientationPatient());
            if (planeOfNewImages == MostLikePlane.UNKNOWN)
               planeOfNewImages = null;
         }
         if (newOrientation != null && planeOfNewImages == null)
            throw new InvalidArgumentException("cannot determine orientation of image - need to set manually");
         this.oldOrientation = planeOfNewImages;
         this.slicesReversed = slicesReversed;

         this.m0Image = createTensorImage("M0",
                                          outputBaseName,
                                          images[0],
                                          nSlices,
                                          (short) 1,
                                          PixelDataType.FLOAT);
         this.traceImage = createTensorImage("Trace",
                                             outputBaseName,
                                             images[0],
                                             nSlices,
                                             (short) 1,
                                             PixelDataType.FLOAT);
         this.faImage = createTensorImage("FA",
                                          outputBaseName,
                                          images[0],
                                          nSlices,
                                          (short) 1,
                                          PixelDataType.FLOAT);
         this.raImage = createTensorImage("RA",
                                          outputBaseName,
                                          images[0],
                                          nSlices,
                                          (short) 1,
                                          PixelDataType.FLOAT);
         this.axialDiffusivityImage = createTensorImage("DAx",
                                                        outputBaseName,
                                                        images[0],
                                                        nSlices,
                                                        (short) 1,
                                                        PixelDataType.FLOAT);
         this.radialDiffusivityImage = createTensorImage("DRad",
                                                         outputBaseName,
                                                         images[0],
                                                         nSlices,
                                                         (short) 1,
                                                         PixelDataType.FLOAT);

         // The direction image pixel type depends on the format: UNC images use packed colour, so
         // the buffer in doInBackground is 4 bytes per pixel, while other formats store red, green
         // and blue by plane at 3 bytes per pixel.
         if (images[0] instanceof UNCImage)
            this.directionImage = createTensorImage("Dirn",
                                                    outputBaseName,
                                                    images[0],
                                                    nSlices,
                                                    (short) 1,
                                                    PixelDataType.COLOURPACKED);
         else
            this.directionImage = createTensorImage("Dirn",
                                                    outputBaseName,
                                                    images[0],
                                                    nSlices,
                                                    (short) 1,
                                                    PixelDataType.RGB_BY_PLANE);
         // Six components, one for each unique element of the symmetric tensor.
         this.dtImage = createTensorImage("DT",
                                          outputBaseName,
                                          images[0],
                                          nSlices,
                                          (short) 6,
                                          PixelDataType.FLOAT);
      }
      catch (IOException e)
      {
         throw new InvalidArgumentException(e.getMessage(),
                                               e);
      }

   } // constructor

   /**
    * Computes how many slices the input images represent, and checks that the input images are consistent.
    */
   static short computeSliceCount(final ReadableImage[] images,
                                  final int nWeightings,
                                  final boolean contiguous)
   {
      try
      {
         // if we only have one input image, then the number of slices is the total number of slices
         // of that image, divided by the number of weightings
         short nSlices;
         if (images.length == 1)
         {
            nSlices = (short) (images[0].getTotalNSlices() / nWeightings);
            if (nSlices * nWeightings != images[0].getTotalNSlices())
               throw new InvalidArgumentException("number of b-values (" + nWeightings + ") and slices (" + nSlices +
                                                     ") does not match number of slices in input image (" + images[0].getTotalNSlices() + ")");
         }

         //  otherwise if slices are contiguous, we should have the same number of input files as we have
         // weightings for each slice
         else if (contiguous)
         {
            nSlices = (short) images.length;
            if (images[0].getTotalNSlices() != nWeightings)
               throw new InvalidArgumentException("number of b-values does not match number of slices in input images");
         }

         // otherwise, we assume that each image is one weighting set, and that therefore
         // the number of input files is the same as the number of weightings, and the number
         // of slices equals the number of slices in one file
         else
         {
            nSlices = (short) images[0].getTotalNSlices();
            if (images.length != nWeightings)
               throw new InvalidArgumentException("number of b-values does not match number of input images");
         }

         // check all the images are the same size
         final int expectedNCols = images[0].getNCols();
         final int expectedNRows = images[0].getNRows();
         // Starts at 1 because image 0 is the reference; with a single image the loop does not
         // run.
         for (int index = 1; index < images.length; index++)
         {
            if ((images[index].getNCols() != expectedNCols) ||
               (images[index].getNRows() != expectedNRows))
               throw new InvalidArgumentException("input image " + (index + 1) +
                                                     " does not have the same dimensions as the first input image");

            // check the slices match
            if (contiguous)
            {
               if (images[index].getTotalNSlices() != nWeightings)
                  throw new InvalidArgumentException("input image " + (index + 1) +
                                                        " does not have the same dimensions as the first input image");
            }
            else
            {
               if (images[index].getTotalNSlices() != nSlices)
                  throw new InvalidArgumentException("input image " + (index + 1) +
                                                        " does not have the same dimensions as the first input image");
            }
         } // for

         return nSlices;
      }
      catch (InvalidArgumentException e)
      {
         // rethrown without being declared by this method
         throw sneakyThrow(e);
      }
   } // computeSliceCount()

   /**
    * Over-ridden doInBackground() method that calculates the diffusion metrics, and writes them to disk.
    */
   @Override
   public ExitStatus doInBackground()
   {
      // Runs below Thread.NORM_PRIORITY (5) so the user interface stays responsive during fitting.
      Thread.currentThread().setPriority(4);

      try
      {
         // A mask supplied to the constructor is used as given. Otherwise a mask is built by a
         // second worker, and get() blocks until it finishes.
         if (binaryMask == null) // we may not need to create a binary mask
         {
            DynamicMaskSelectorWorker dmsw = null;
            try
            {
               dmsw = new DynamicMaskSelectorWorker(frame,
                                                     this.getProgName(),
                                                     images,
                                                     useBrainFinder,
                                                     brainThreshold,
                                                     maskFile,
                                                     threshold,
                                                     nWeightings,
                                                     nSlices,
                                                     contiguous,
                                                     0,
                                                     0,
                                                     this,
                                                     verbose);
               dmsw.execute();
               ExitStatus maskStatus = dmsw.get();
               // Only a normal finish supplies the mask; a cancel or any other status ends this
               // worker with the same outcome.
               switch (maskStatus)
               {
                  case NORMAL:
                     binaryMask = dmsw.getBinaryMask();
                     break;
                  case CANCELLED_BY_USER:
                     this.errorMessage = "cancelled";
                     return ExitStatus.CANCELLED_BY_USER;
                  default:
                     this.errorMessage = dmsw.errorMessage;
                     return maskStatus;
               }
            }
            catch (InvalidArgumentException e)
            {
               this.errorMessage = "analysis failed: " + e.getMessage();
               return ExitStatus.INTERNAL_ERROR;
            }
            catch (CancellationException e)
            {
               this.errorMessage = "cancelled";
               return ExitStatus.CANCELLED_BY_USER;
            }
         } // if we need to create a mask

         if (this.frame != null)
            this.frame.showStatus("fitting ...");

         float[][] pixArrays = new float[nValidMatrices][];

         // used to store the values for each slice of each output image before being written to disk
         float[] m0PixArray = this.m0Image == null ? null : new float[this.nCols * this.nRows];
         float[] tracePixArray = this.traceImage == null ? null : new float[this.nCols * this.nRows];
         float[] faPixArray = this.faImage == null ? null : new float[this.nCols * this.nRows];
         float[] raPixArray = this.raImage == null ? null : new float[this.nCols * this.nRows];
         float[] axialDiffusivityPixArray = this.axialDiffusivityImage == null ? null : new float[this.nCols * this.nRows];
         float[] radialDiffusivityPixArray = this.radialDiffusivityImage == null ? null : new float[this.nCols * this.nRows];
         byte directionPixArray[] = null;
         if (this.directionImage != null)
         {
            // depending on the output format used for the direction image, direction pixels are either
            // packed into int values (colour packed) or stored in separate red, green and blue image slices
            if (this.directionImage instanceof UNCImage)
               directionPixArray = new byte[this.nCols * this.nRows * 4];
            else
               directionPixArray = new byte[this.nCols * this.nRows * 3];
         }
         float[] dtPixArray0 = this.dtImage == null ? null : new float[this.nCols * this.nRows];
         float[] dtPixArray1 = this.dtImage == null ? null : new float[this.nCols * this.nRows];
         float[] dtPixArray2 = this.dtImage == null ? null : new float[this.nCols * this.nRows];
         float[] dtPixArray3 = this.dtImage == null ? null : new float[this.nCols * this.nRows];
         float[] dtPixArray4 = this.dtImage == null ? null : new float[this.nCols * this.nRows];
         float[] dtPixArray5 = this.dtImage == null ? null : new float[this.nCols * this.nRows];

         float isotropicTerms[] = null;
         float[][] linearTerms = null;
         DiffusionModel fittingModel = null;
         switch (this.fitType)
         {
            case ISOTROPIC:
               isotropicTerms = new float[this.nValidMatrices];
               for (int col = 0; col < this.nValidMatrices; col++)
               {
                  // pre-calculate some of the terms
                  isotropicTerms[col] = -this.validMatrices[col][0];
                  isotropicTerms[col] -= this.validMatrices[col][3];
                  isotropicTerms[col] -= this.validMatrices[col][5];
                  isotropicTerms[col] -= 2.f * this.validMatrices[col][1];
                  isotropicTerms[col] -= 2.f * this.validMatrices[col][2];
                  isotropicTerms[col] -= 2.f * this.validMatrices[col][4];
               }
               break;
            case LINEAR:
               linearTerms = new float[this.nValidMatrices][7];
               for (int bIndex = 0; bIndex < this.nValidMatrices; bIndex++)
               {
                  // One design row per used weighting: an intercept column followed by the six
                  // unique tensor elements. Off-diagonal elements are doubled because each appears
                  // twice in the symmetric matrix.
                  linearTerms[bIndex][0] = 1.f;
                  linearTerms[bIndex][1] = -this.validMatrices[bIndex][0];
                  linearTerms[bIndex][2] = -2.f * this.validMatrices[bIndex][1];
                  linearTerms[bIndex][3] = -2.f * this.validMatrices[bIndex][2];
                  linearTerms[bIndex][4] = -this.validMatrices[bIndex][3];
                  linearTerms[bIndex][5] = -2.f * this.validMatrices[bIndex][4];
                  linearTerms[bIndex][6] = -this.validMatrices[bIndex][5];
               }
               break;
            case NON_LINEAR:
               fittingModel = new FittingModel(this.validMatrices);
               break;
            case AXI_SYMMETRIC:
               fittingModel = new AxiSymmetricModel(this.validMatrices);
               break;
            default:
               // Any fit type not handled above is treated as a programming error, not a user
               // error.
               throw new InternalError("cannot fit using " + this.fitType + " fitting");
         }

         // Progress counts rows over all slices. For example, with 10 slices of 128 rows, slice 3
         // row 64 reports (384 + 64) * 100 / 1280 = 35% complete.
         final int totalRows = this.nSlices * this.nRows;
         if (frame != null)
            this.monitor = new ProgressMonitor(frame,
                                               "Fitting diffusion tensor ...",
                                               "0% complete",
                                               0,
                                               totalRows);

         // number of available processors
         final int nProcessors = Runtime.getRuntime().availableProcessors();
         List<VoxelFitThread> threadList = new LinkedList<VoxelFitThread>();

         Twiddler twiddler = null;  // use to show progress as slices are fitted

         boolean isFirstWeighting = true; // true if we are analysing the first weighting

         try
         {
            // create the output image slice by slice
            for (int slice = 0; slice < this.nSlices; slice++)
            {
               if (verbose)
               {
                  System.out.print(this.getProgName() + ": processing slice " + Integer.toString(slice + 1) + " ");
                  twiddler = new Twiddler();
               }

               int validMatrixIndex = 0;
               for (int weighting = 0; weighting < this.nWeightings; weighting++)
               {
                  // pixArrays is filled in the same order as validMatrices, so pixArrays[k] is the
                  // slice data for validMatrices[k]. Both fitting terms and models depend on this
                  // pairing.
                  if (bMatrices[weighting] != null) // omit unused weightings
                  {
                     pixArrays[validMatrixIndex] = (float[]) MultiContrastAnalysisFrame.getSlicePix(slice,
                                                                                                     weighting,
                                                                                                     images,
                                                                                                     contiguous,
                                                                                                     nSlices,
                                                                                                     binaryMask,
                                                                                                     "diffusion weighting",
                                                                                                     isFirstWeighting);
                     validMatrixIndex++;
                  }
               } // for weighting

               // fit each row of the slice in a separate thread
               for (int row = 0; row < this.nRows; row++)
               {
                  if (verbose)
                     twiddler.twiddle();

                  try
                  {
                     this.checkCancelled((slice * this.nRows + row) * 100 / totalRows + "% complete",
                                         slice * this.nRows + row);
                  }
                  catch (CancelledException e)
                  {
                     // Returning from inside this try still runs the finally block below, so the
                     // inputs are closed and the output images written up to the last completed
                     // slice.
                     return ExitStatus.CANCELLED_BY_USER;
                  }

                  // check if we can start another thread
                  while (threadList.size() >= nProcessors)
                  {
                     try
                     {
                        threadList.get(0).join();
                     }
                     catch (InterruptedException e)
                     {
                        // ignore it
                        System.err.println(this.getProgName() + ": interrupted!");
                     }
                     threadList.remove(0);
                  }

                  // start the next thread
                  VoxelFitThread thread = new VoxelFitThread(this,
                                                             row,
                                                             pixArrays,
                                                             fittingModel,
                                                             linearTerms,
                                                             isotropicTerms,
                                                             m0PixArray,
                                                             tracePixArray,
                                                             faPixArray,
                                                             raPixArray,
                                                             axialDiffusivityPixArray,
                                                             radialDiffusivityPixArray,
                                                             directionPixArray,
                                                             dtPixArray0,
                                                             dtPixArray1,
                                                             dtPixArray2,
                                                             dtPixArray3,
                                                             dtPixArray4,
                                                             dtPixArray5);
                  thread.start();
                  threadList.add(thread);
               } // for row

               // wait for all threads to finish
               while (threadList.size() > 0)
               {
                  try
                  {
                     threadList.get(0).join();
                  }
                  catch (InterruptedException e)
                  {
                     // ignore it
                     System.err.println(this.getProgName() + ": interrupted!");
                  }
                  threadList.remove(0);
               }

               // write the slices to the output images
               if (this.m0Image != null)
                  this.m0Image.putSlice(m0PixArray,
                                        slice);
               if (this.traceImage != null)
                  this.traceImage.putSlice(tracePixArray,
                                           slice);
               if (this.faImage != null)
                  this.faImage.putSlice(faPixArray,
                                        slice);
               if (this.raImage != null)
                  this.raImage.putSlice(raPixArray,
                                        slice);
               if (this.axialDiffusivityImage != null)
                  this.axialDiffusivityImage.putSlice(axialDiffusivityPixArray,
                                                      slice);
               if (this.radialDiffusivityImage != null)
                  this.radialDiffusivityImage.putSlice(radialDiffusivityPixArray,
                                                       slice);
               if (this.directionImage != null)
                  this.directionImage.putSlice(directionPixArray,
                                               slice);
               if (this.dtImage != null)
               {
                  // DT components are stored component-major, each a full volume of nSlices
                  // slices. For example, with 20 slices, component 2 of slice 5 goes to slice
                  // index 45.
                  this.dtImage.putSlice(dtPixArray0,
                                        slice + 0 * nSlices);
                  this.dtImage.putSlice(dtPixArray1,
                                        slice + 1 * nSlices);
                  this.dtImage.putSlice(dtPixArray2,
                                        slice + 2 * nSlices);
                  this.dtImage.putSlice(dtPixArray3,
                                        slice + 3 * nSlices);
                  this.dtImage.putSlice(dtPixArray4,
                                        slice + 4 * nSlices);
                  this.dtImage.putSlice(dtPixArray5,
                                        slice + 5 * nSlices);
               }
               if (verbose)
                  twiddler.done();

            } // for slice

            // that's the end of the processing. Now reorient all of the images, if necessary
            // if we have a new orientation specified, and we know what the old orientation is, then transform the images
            if (this.newOrientation != null)
            {
               if (verbose)
                  System.out.println(this.getProgName() + ": reorienting images " + oldOrientation + " -> " + this.newOrientation + ".");

               try
               {
                  // reorient returns a new image, so the suggested name is captured first and set
                  // on the result so that the finally block writes it under the original name.
                  // Each image is reoriented on its own, and a failure is reported without
                  // stopping the others.
                  final String mName = m0Image.getSuggestedFileName();
                  m0Image = ImageUtils.reorient(m0Image,  // input image
                                                this.newOrientation, // new orientation
                                                this.oldOrientation, // previous orientation
                                                this.slicesReversed, // true if slices are reversed
                                                null, // no ProgressMonitor
                                                false);  // invisibly
                  m0Image.setSuggestedFileName(mName);
               }
               catch (InvalidImageException e)
               {
                  if (this.frame != null)
                     this.frame.showError("could not reorient M0 image: " + e.getMessage());
                  else
                     System.err.println(this.getProgName() + ": ERROR: could not reorient M0 image: " + e.getMessage() + ".");
               }
               catch (CancelledException e)
               {
                  // ignore - can't happen
               }

               try
               {
                  final String tName = traceImage.getSuggestedFileName();
                  traceImage = ImageUtils.reorient(traceImage,  // input image
                                                   this.newOrientation, // new orientation
                                                   this.oldOrientation, // previous orientation
                                                   this.slicesReversed, // true if slices are reversed
                                                   null, // no ProgressMonitor
                                                   false);  // invisibly
                  traceImage.setSuggestedFileName(tName);
               }
               catch (InvalidImageException e)
               {
                  if (this.frame != null)
                     this.frame.showError("could not reorient Trace image: " + e.getMessage());
                  else
                     System.err.println(this.getProgName() + ": ERROR: could not reorient Trace image: " + e.getMessage() + ".");
               }
               catch (CancelledException e)
               {
                  // ignore - can't happen
               }

               try
               {
                  final String faName = faImage.getSuggestedFileName();
                  faImage = ImageUtils.reorient(faImage,  // input image
                                                this.newOrientation, // new orientation
                                                this.oldOrientation, // previous orientation
                                                this.slicesReversed, // true if slices are reversed
                                                null, // no ProgressMonitor
                                                false);  // invisibly
                  faImage.setSuggestedFileName(faName);
               }
               catch (InvalidImageException e)
               {
                  if (this.frame != null)
                     this.frame.showError("could not reorient FA image: " + e.getMessage());
                  else
                     System.err.println(this.getProgName() + ": ERROR: could not reorient FA image: " + e.getMessage() + ".");
               }
               catch (CancelledException e)
               {
                  // ignore - can't happen
               }

               try
               {
                  final String raName = raImage.getSuggestedFileName();
                  raImage = ImageUtils.reorient(raImage,  // input image
                                                this.newOrientation, // new orientation
                                                this.oldOrientation, // previous orientation
                                                this.slicesReversed, // true if slices are reversed
                                                null, // no ProgressMonitor
                                                false);  // invisibly
                  raImage.setSuggestedFileName(raName);
               }
               catch (InvalidImageException e)
               {
                  if (this.frame != null)
                     this.frame.showError("could not reorient RA image: " + e.getMessage());
                  else
                     System.err.println(this.getProgName() + ": ERROR: could not reorient RA image: " + e.getMessage() + ".");
               }
               catch (CancelledException e)
               {
                  // ignore - can't happen
               }

               try
               {
                  final String aName = axialDiffusivityImage.getSuggestedFileName();
                  axialDiffusivityImage = ImageUtils.reorient(axialDiffusivityImage,  // input image
                                                              this.newOrientation, // new orientation
                                                              this.oldOrientation, // previous orientation
                                                              this.slicesReversed, // true if slices are reversed
                                                              null, // no ProgressMonitor
                                                              false);  // invisibly
                  axialDiffusivityImage.setSuggestedFileName(aName);
               }
               catch (InvalidImageException e)
               {
                  if (this.frame != null)
                     this.frame.showError("could not reorient axial diffusivity image: " + e.getMessage());
                  else
                     System.err.println(this.getProgName() + ": ERROR: could not reorient axial diffusivity image: " + e.getMessage() + ".");
               }
               catch (CancelledException e)
               {
                  // ignore - can't happen
               }

               try
               {
                  final String rName = radialDiffusivityImage.getSuggestedFileName();
                  radialDiffusivityImage = ImageUtils.reorient(radialDiffusivityImage,  // input image
                                                               this.newOrientation, // new orientation
                                                               this.oldOrientation, // previous orientation
                                                               this.slicesReversed, // true if slices are reversed
                                                               null, // no ProgressMonitor
                                                               false);  // invisibly
                  radialDiffusivityImage.setSuggestedFileName(rName);
               }
               catch (InvalidImageException e)
               {
                  if (this.frame != null)
                     this.frame.showError("could not reorient radial diffusvity image: " + e.getMessage());
                  else
                     System.err.println(this.getProgName() + ": ERROR: could not reorient radial diffusivity image: " + e.getMessage() + ".");
               }
               catch (CancelledException e)
               {
                  // ignore - can't happen
               }

               try
               {
                  final String dName = directionImage.getSuggestedFileName();
                  directionImage = ImageUtils.reorient(directionImage,  // input image
                                                       this.newOrientation, // new orientation
                                                       this.oldOrientation, // previous orientation
                                                       this.slicesReversed, // true if slices are reversed
                                                       null, // no ProgressMonitor
                                                       false);  // invisibly
                  directionImage.setSuggestedFileName(dName);

                  // reorder the RGB channels to follow the new axis order
                  int[] axisOrder = {0, 1, 2}; // final axis order for RGB images
                  switch (this.oldOrientation)
                  {
                     case CORONAL:
                        switch (this.newOrientation)
                        {
                           case SAGITTAL:
                              axisOrder[0] = 2;
                              axisOrder[1] = 1;
                              axisOrder[2] = 0;
                              break;
                           case AXIAL:
                              axisOrder[0] = 0;
                              axisOrder[1] = 2;
                              axisOrder[2] = 1;
                              break;
                           default:
                              break;
                        }
                        break;
                     case SAGITTAL:
                        switch (this.newOrientation)
                        {
                           case CORONAL:
                              axisOrder[0] = 2;
                              axisOrder[1] = 1;
                              axisOrder[2] = 0;
                              break;
                           case AXIAL:
                              axisOrder[0] = 2;
                              axisOrder[1] = 1;
                              axisOrder[2] = 0;
                              break;
                           default:
                              break;
                        }
                        break;
                     case AXIAL:
                        switch (this.newOrientation)
                        {
                           case CORONAL:
                              axisOrder[0] = 0;
                              axisOrder[1] = 2;
                              axisOrder[2] = 1;
                              break;
                           case SAGITTAL:
                              axisOrder[0] = 1;
                              axisOrder[1] = 2;
                              axisOrder[2] = 0;
                              break;
                           default:
                              break;
                        }
                        break;
                     default:
                        break;
                  }

                  // now reorder the pixels
                  final int[] pixIndex = new int[3]; // slice, row and column index of the pixel
                  // These locals shadow the fields on purpose: they are read from the reoriented
                  // image, whose dimensions can differ from the input's.
                  final int nCols = directionImage.getNCols();
                  final int nRows = directionImage.getNRows();
                  final int nSlices = directionImage.getNSlices();

                  int[] rgb = new int[3]; // holding array
                  for (int slice = 0; slice < nSlices; slice++)
                  {
                     pixIndex[0] = slice;
                     for (int row = 0; row < nRows; row++)
                     {
                        pixIndex[1] = row;
                        for (int col = 0; col < nCols; col++)
                        {
                           pixIndex[2] = col;
                           // The pixel is cast to Color, so the direction image must present its
                           // pixels as Color values.
                           final Color pix = (Color) directionImage.getPix(pixIndex);
                           rgb[0] = pix.getRed();
                           rgb[1] = pix.getGreen();
                           rgb[2] = pix.getBlue();

                           final int ch0 = rgb[axisOrder[0]];
                           final int ch1 = rgb[axisOrder[1]];
                           final int ch2 = rgb[axisOrder[2]];

                           final Color color = new Color(ch0,
                                                         ch1,
                                                         ch2);
                           directionImage.putPix(color, pixIndex);
                        }
                     }
                  }

               }
               catch (InvalidImageException e)
               {
                  if (this.frame != null)
                     this.frame.showError("could not reorient direction image: " + e.getMessage());
                  else
                     System.err.println(this.getProgName() + ": ERROR: could not reorient direction image: " + e.getMessage() + ".");
               }
               catch (CancelledException e)
               {
                  // ignore - can't happen
               }

               try
               {
                  final String dName = dtImage.getSuggestedFileName();
                  dtImage = ImageUtils.reorient(dtImage,  // input image
                                                this.newOrientation, // new orientation
                                                this.oldOrientation, // previous orientation
                                                this.slicesReversed, // true if slices are reversed
                                                null, // no ProgressMonitor
                                                false);  // invisibly
                  dtImage.setSuggestedFileName(dName);

                  // reorder the six tensor elements for the new orientation, and note which
                  // off-diagonal elements change sign
                  int elementOrder[] = {0, 1, 2, 3, 4, 5};
                  boolean reverseCol0 = false;
                  boolean reverseCol1 = false;
                  boolean reverseCol2 = false;  // true if column 2 should be reversed
                  // Reversed slices start flags 1 and 2 as set, and the orientation switch toggles
                  // flags rather than setting them, so two reversals cancel. For example, reversed
                  // CORONAL to AXIAL ends with both flags cleared.
                  if (ImageUtils.getSlicesAreReversed(dtImage))
                  {
                     reverseCol1 = true;
                     reverseCol2 = true;
                  }
                  switch (this.oldOrientation)
                  {
                     case CORONAL:
                        switch (this.newOrientation)
                        {
                           case SAGITTAL:
                              elementOrder[0] = 5;
                              elementOrder[1] = 4;
                              elementOrder[2] = 2;
                              elementOrder[3] = 3;
                              elementOrder[4] = 1;
                              elementOrder[5] = 0;
                              break;
                           case AXIAL:
                              elementOrder[0] = 0;
                              elementOrder[1] = 2;
                              elementOrder[2] = 1;
                              elementOrder[3] = 5;
                              elementOrder[4] = 4;
                              elementOrder[5] = 3;
                              reverseCol1 = !reverseCol1;
                              reverseCol2 = !reverseCol2;
                              break;
                           default:
                              break;
                        }
                        break;
                     case SAGITTAL:
                        switch (this.newOrientation)
                        {
                           case CORONAL:
                              elementOrder[0] = 5;
                              elementOrder[1] = 4;
                              elementOrder[2] = 2;
                              elementOrder[3] = 3;
                              elementOrder[4] = 1;
                              elementOrder[5] = 0;
                              break;
                           case AXIAL:
                              elementOrder[0] = 0;
                              elementOrder[1] = 2;
                              elementOrder[2] = 1;
                              elementOrder[3] = 5;
                              elementOrder[4] = 4;
                              elementOrder[5] = 3;
                              reverseCol1 = !reverseCol1;
                              reverseCol2 = !reverseCol2;
                              break;
                           default:
                              break;
                        }
                        break;
                     case AXIAL:
                        switch (this.newOrientation)
                        {
                           case CORONAL:
                              elementOrder[0] = 0;
                              elementOrder[1] = 2;
                              elementOrder[2] = 1;
                              elementOrder[3] = 5;
                              elementOrder[4] = 4;
                              elementOrder[5] = 3;
                              break;
                           case SAGITTAL:
                              elementOrder[0] = 5;
                              elementOrder[1] = 2;
                              elementOrder[2] = 4;
                              elementOrder[3] = 0;
                              elementOrder[4] = 1;
                              elementOrder[5] = 3;
                              break;
                           default:
                              break;
                        }
                        // These toggles follow the inner switch, so for an AXIAL source they apply
                        // only when the target orientation is CORONAL or SAGITTAL.
                        if (this.newOrientation == MostLikePlane.CORONAL || this.newOrientation == MostLikePlane.SAGITTAL)
                        {
                           reverseCol0 = !reverseCol0;
                           reverseCol2 = !reverseCol2;
                        }
                        break;
                     default:
                        break;
                  }

                  // pix index for DT is [component, slice, row, col]
                  final int[] lowerPixIndex = {0, 0, 0, 0};
                  final int[] upperPixIndex = {0, dtImage.getNSlices() - 1, dtImage.getNRows() - 1,
                                               dtImage.getNCols() - 1};
                  final Object[] elementPix = new Object[6]; // the individual elements

                  // copy out the individual elements
                  for (int element = 0; element < 6; element++)
                  {
                     lowerPixIndex[0] = element;
                     upperPixIndex[0] = element;
                     // Reads one whole component volume at a time; index 0 of the range selects
                     // the component.
                     elementPix[element] = dtImage.getPix(lowerPixIndex,
                                                          upperPixIndex);
                  }

                  // now reorder the array
                  Object[] newElementPix = new Object[6];
                  for (int element = 0; element < 6; element++)
                  {
                     newElementPix[elementOrder[element]] = elementPix[element];
                  }

                  // negate the off-diagonal elements affected by the reversed axes
                  PixelDataType presentationPixelDataType = dtImage.getPresentationPixelDataType();
                  // The flags negate off-diagonal elements at their new positions: reverseCol0
                  // negates element 1, reverseCol1 negates element 2, and reverseCol2 negates
                  // element 4. The diagonal elements 0, 3 and 5 never change sign.
                  if (reverseCol0)
                     presentationPixelDataType.scale(newElementPix[1], -1.0);
                  if (reverseCol1)
                     presentationPixelDataType.scale(newElementPix[2], -1.0);
                  if (reverseCol2)
                     presentationPixelDataType.scale(newElementPix[4], -1.0);

                  // now write the data back to the dataset
                  for (int element = 0; element < 6; element++)
                  {
                     lowerPixIndex[0] = element;
                     upperPixIndex[0] = element;
                     dtImage.putPix(newElementPix[element],
                                    lowerPixIndex,
                                    upperPixIndex);
                  }
               }
               catch (InvalidImageException e)
               {
                  if (this.frame != null)
                     this.frame.showError("could not reorient DT image: " + e.getMessage());
                  else
                     System.err.println(this.getProgName() + ": ERROR: could not reorient DT image: " + e.getMessage() + ".");
               }
               catch (CancelledException e)
               {
                  // ignore - can't happen
               }
            } // if we need to reorient the dataset

         } // try
         catch (InvalidImageException e)
         {
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
         }
         catch (InvalidArgumentException e)
         {
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
         }
         catch (OutOfMemoryError e)
         {
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
         }
         catch (Throwable e)
         {
            ErrorConsole.report(e);
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
         }
         finally
         {
            // close the original images
            try
            {
               for (int n = 0; n < images.length; n++)
                  images[n].close();
            }
            catch (Exception e)
            {
               // A close failure is recorded as the error message.
               if (this.errorMessage == null)
                  this.errorMessage = e.getMessage();
            }

            // and the output images; each is written and closed independently
            writeAndClose(m0Image);
            writeAndClose(traceImage);
            writeAndClose(faImage);
            writeAndClose(raImage);
            writeAndClose(axialDiffusivityImage);
            writeAndClose(radialDiffusivityImage);
            writeAndClose(directionImage);
            writeAndClose(dtImage);
         }

         return (this.errorMessage == null) ? ExitStatus.NORMAL : ExitStatus.INTERNAL_ERROR;
      }
      catch (Throwable e)
      {
         ErrorConsole.report(e);
         this.errorMessage = e.toString();
         return ExitStatus.INTERNAL_ERROR;
      }
   } // doInBackground

   /**
    * Restores the frame and, if not cancelled, reports any error.
    */
   @Override
   public void done()
   {
      // The frame is restored first so it becomes usable again whatever the outcome. Errors are
      // shown only when the worker was not cancelled.
      if (this.frame != null)
      {
         this.frame.showStatus("diffusion fitting done");
         this.frame.readyCursors();
         this.frame.dtiPanel.calculateButton.setEnabled(true);
      }
      super.done();

      if (!this.isCancelled())
      {
         if (this.errorMessage != null)
         {
            if (this.frame != null)
            {
               this.frame.showStatus(this.errorMessage);
               this.frame.showError(this.errorMessage);
            }
         }
      }
   } // done()

   /**
    * Convenience method for creating tensor output images.
    *
    * @param tag        image suffix, e.g. "M0".
    * @param baseName   base name for images, e.g. "/data/my_fit"
    * @param template   template for the rest of the image
    * @param nSlices    number of slices in the image
    * @param nComponents number of individual components per slice
    * @param type       the PixelDataType
    */
   private WritableImage createTensorImage(String tag,
                                           String baseName,
                                           ReadableImage template,
                                           short nSlices,
                                           short nComponents,
                                           PixelDataType type)
   throws InvalidArgumentException,
   IOException
   {
      // The output image has the same format as the template. Only the UNC branch checks for an
      // existing file and refuses to overwrite it unless overwriting is preferred.
      String fileName = ImageName.addSuffix(baseName, tag);
      WritableImage result;
      try
      {
         // Rows and columns are narrowed to short, so they must not exceed 32767.
         final short nCols = (short) template.getNCols();
         final short nRows = (short) template.getNRows();
         // make an image of the same type as the template
         if (template instanceof UNCImage)
         {
            if (!UNCImage.getPreferredOverwrite() &&
               ImageUtils.imageExists(fileName, UNCImage.class))
               throw new InvalidArgumentException("the image " + fileName + " already exists and will not be overwritten");
            try
            {
               // UNC dimensions run slowest first: slices, rows, columns. With more than one
               // component, the component becomes the slowest dimension, matching the
               // component-major putSlice indexing used for the DT image.
               if (nComponents == 1)
               {
                  final int[] dims = new int[3];
                  dims[0] = nSlices;
                  dims[1] = nRows;
                  dims[2] = nCols;
                  result = new UNCImage(UNCPixFormat.getInstance(type), 3, dims);
               }
               else  // 4D
               {
                  final int[] dims = new int[4];
                  dims[0] = nComponents;
                  dims[1] = nSlices;
                  dims[2] = nRows;
                  dims[3] = nCols;
                  result = new UNCImage(UNCPixFormat.getInstance(type), 4, dims);
               }
            }
            catch (UNCException e)
            {
               throw new InvalidArgumentException(e.getMessage(),
                                                     e);
            }
         }
         else if (template instanceof Analyze75Image)
         {
            try
            {
               result = new Analyze75Image(nCols,
                                           nRows,
                                           nSlices,
                                           nComponents,
                                           ANZPixFormat.getInstance(type));
            }
            catch (ANZException e)
            {
               throw new InvalidArgumentException(e.getMessage(),
                                                     e);
            }
         }
         else if (template instanceof NIFTI2Image)
         {
            try
            {
               result = new NIFTI2Image(nCols,
                                        nRows,
                                        nSlices,
                                        nComponents,
                                        ANZPixFormat.getInstance(type));
            }
            catch (ANZException e)
            {
               throw new InvalidArgumentException(e.getMessage(),
                                                     e);
            }
         }
         else if (template instanceof NIFTIImage)
         {
            try
            {
               result = new NIFTIImage(nCols,
                                       nRows,
                                       nSlices,
                                       nComponents,
                                       ANZPixFormat.getInstance(type));
            }
            catch (ANZException e)
            {
               throw new InvalidArgumentException(e.getMessage(),
                                                     e);
            }
         }
         else if (template instanceof DCMImage)
         {
            {
               result = new DCMImage(template,
                                     nCols,
                                     nRows,
                                     nSlices,
                                     nComponents,
                                     type);
            }
         }
         else
         {
            throw new InvalidArgumentException("cannot create a " + template.getClass().getSimpleName() + " image");
         }
      }
      catch (CancelledException e)
      {
         throw new InvalidArgumentException(e.getMessage(),
                                               e);
      }

      result.setSuggestedFileName(fileName);
      result.setTitle("Tensor " + tag + " image");

      // The template is cast as well, which relies on the result being the same format as the
      // template.
      if (result instanceof InfoStorer)
      {
         // if we can, set the same info as the template
         ((InfoStorer) result).setInfoList(((InfoStorer) template).getInfoList());
      }

      // A size the template does not have stays null in the spacing array, so it is left unset
      // rather than given a default.
      Float xSize = null; // x pixel size
      Float ySize = null; // y pixel size
      Float zSize = null; // z pixel size
      try
      {
         xSize = template.getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
         // do nothing
      }

      try
      {
         ySize = template.getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
         // do nothing
      }

      try
      {
         zSize = template.getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
         // do nothing
      }
      result.setPixelSpacing(new Float[]{xSize, ySize, zSize});
      // The orientation and position are copied from the first input image.
      result.setImageOrientationPositionPatient(template.getImageOrientationPatient(),
                                                template.getImagePositionPatient(),
                                                true);

      result.appendAuditInfo("Vendor", "Example_Vendor_Corp");
      result.appendAuditInfo("Class that created this image", this.getClass().getName());
      result.appendAuditInfo("Build version", Build.getVersion());
      result.appendAuditInfo("Contiguous weightings", Boolean.toString(this.contiguous));
      // One entry for every weighting, numbered from 1, with weightings left out of the fit shown
      // as "<unused>".
      for (int b = 0; b < nWeightings; b++)
      {
         String key = "b-matrix " + Integer.toString(b + 1);
         result.appendAuditInfo(key,
                                (bMatrices[b] == null) ? "<unused>" : MatrixUtils2.formatFloatVector(bMatrices[b]));
      }
      result.appendAuditInfo("Diffusion fit type", this.fitType.toString());
      result.appendAuditInfo("Threshold", (threshold == null) ? "unset" : threshold.toString());
      if (this.newOrientation != null)
         result.appendAuditInfo("New orientation", this.newOrientation.toString());
      if (this.oldOrientation != null)
         result.appendAuditInfo("Old orientation", this.oldOrientation.toString());
      result.appendAuditInfo("Slices are reversed", this.slicesReversed != null ? this.slicesReversed.toString() : "unset");

      DynamicMaskSelectorWorker.appendMaskAuditInfo(result,
                                                    useBrainFinder,
                                                    brainThreshold,
                                                    threshold,
                                                    this.binaryMask,
                                                    this.maskFile);

      return result;
   } // createTensorImage()

   /**
    * Writes and closes an output image, if not null, recording any failure as the error message.
    */
   private void writeAndClose(final WritableImage image)
   {
      if (image == null)
         return;
      try
      {
         try
         {
            image.write(image.getSuggestedFileName());
         }
         finally
         {
            image.close();
         }
      }
      catch (Exception e)
      {
         if (this.errorMessage == null)
            this.errorMessage = "could not write " + image.getSuggestedFileName() + ": " + e.getMessage();
      }
   }

   /**
    * Throws the given exception without requiring it to be declared.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
   {
      throw (T) thrown;
   }

} // DiffusionFitterWorker
