package com.velsavia.apps.synthetic;

import com.velsavia.dicom.ScanningSequence;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancellableThread.Flag;
import com.velsavia.util.CancelledException;

import java.io.IOException;

/**
 * Data to be used for an image synthesis.
 * It contains the pixel values of the slices of 3 {@link ReadableImage} objects.
 * It also contains other parameters relating to the image synthesis.
 */
class SynthesisData
{

  /**
   * Pixel values of each slice of the first image (the signal scaling image).
   */
  final float[][] firstSlices;

  /**
   * Pixel values of each slice of the second image (the T1 image).
   */
  final float[][] secondSlices;

  /**
   * Pixel values of each slice of the third image (the T2 image).
   */
  final float[][] thirdSlices;

  /**
   * The number of slices in the images to be synthesised.
   */
  private final int nSlices;

  /**
   * The number of pixels per slice.
   */
  private final int pixelsPerSlice;

  /**
   * Pulse sequence.
   */
  private ScanningSequence pulseSequence = ImageSynthesisFrame.defaultSequenceType;

  /**
   * Repetition time (TR), in seconds.
   */
  private float repetitionTime;

  /**
   * Echo time (TE), in seconds.
   */
  private float echoTime;

  /**
   * Inversion time (TI), in seconds.
   */
  private float inversionTime;

  /**
   * Secondary time (TB), in seconds, used for dual inversion recovery sequences.
   */
  private float secondaryTime;

  /**
   * Whether to take the absolute value of the synthesised image.
   */
  private boolean useAbsolute = false;

  /**
   * Whether to clamp negative values; stored, but not used in the synthesis.
   */
  private boolean clampNegative = false;

  /**
   * The constructor.
   *
   * @param firstImage the first image.
   * @param secondImage the second image.
   * @param thirdImage the third image.
   * @throws InvalidImageException if any image has more than 3 dimensions or more than one value per pixel, or if the
   * images do not have the same number of slices, rows and columns.
   */
  SynthesisData(final ReadableImage firstImage,
                final ReadableImage secondImage,
                final ReadableImage thirdImage)
          throws InvalidImageException {
    // Only 2-D and 3-D images; the message reports the first image's dimensions even when another
    // image failed.
    if (firstImage.getNDim() > 3 || secondImage.getNDim() > 3 || thirdImage.getNDim() > 3) {
      throw new InvalidImageException("cannot work with " + firstImage.getNDim() + "-dimensional images");
    }
    // The first image fixes the geometry that the other two must match.
    final int nCols = firstImage.getNCols();
    final int nRows = firstImage.getNRows();
    this.nSlices = firstImage.getNSlices();
    // For example, 256 columns by 256 rows gives 65536 pixels per slice.
    this.pixelsPerSlice = nCols * nRows;
    // Only the outer arrays are sized here; each slice is filled in the loop below.
    this.firstSlices = new float[this.nSlices][];
    this.secondSlices = new float[this.nSlices][];
    this.thirdSlices = new float[this.nSlices][];

    // Selects the target array: 0 is firstSlices, 1 is secondSlices, 2 is thirdSlices, following
    // the array order below.
    int iGroup = 0;
    for (ReadableImage image : new ReadableImage[]{firstImage, secondImage, thirdImage}) {
      // Pixel types with more than one array element per pixel are rejected.
      final PixelDataType pdt = image.getPresentationPixelDataType();
      // check we can process this pixel type
      if (pdt.getArrayElementsPerPixel() != 1) {
        throw new InvalidImageException("cannot work with " + pdt + " images");
      }
      // check the images have the same numbers of rows, columns and slices
      if (image.getNCols() != nCols) {
        throw new InvalidImageException("mismatched numbers of image columns");
      }
      if (image.getNRows() != nRows) {
        throw new InvalidImageException("mismatched numbers of image rows");
      }
      if (image.getNSlices() != this.nSlices) {
        throw new InvalidImageException("mismatched numbers of image slices");
      }
      for (int i = 0; i < this.nSlices; i++) {
        switch (iGroup) {
          case 0:
            // Every slice is converted to float, whatever the stored pixel type.
            this.firstSlices[i] = pdt.getPixelsAsFloat(image.getSlice(i));
            break;
          case 1:
            this.secondSlices[i] = pdt.getPixelsAsFloat(image.getSlice(i));
            break;
          case 2:
            this.thirdSlices[i] = pdt.getPixelsAsFloat(image.getSlice(i));
            break;
          // Not reached, since iGroup only takes 0, 1 and 2.
          default:
            break;
        }
      }
      iGroup++;
    }
  }

  /**
   * Set the repetition time (TR).
   *
   * @param repetitionTime repetition time, in seconds.
   */
  void setRepetitionTime(final float repetitionTime) {
    this.repetitionTime = repetitionTime;
  }

  /**
   * Set the echo time (TE).
   *
   * @param echoTime echo time, in seconds.
   */
  void setEchoTime(final float echoTime) {
    this.echoTime = echoTime;
  }

  /**
   * Set the inversion time (TI).
   *
   * @param inversionTime inversion time, in seconds.
   */
  void setInversionTime(final float inversionTime) {
    this.inversionTime = inversionTime;
  }

  /**
   * Set the secondary inversion time (TB), if present.
   *
   * @param secondaryTime secondary inversion time, in seconds.
   */
  void setSecondaryTime(final float secondaryTime) {
    this.secondaryTime = secondaryTime;
  }

  /**
   * Set the pulse sequence.
   *
   * @param pulseSequence pulse sequence.
   */
  void setPulseSequence(final ScanningSequence pulseSequence) {
    this.pulseSequence = pulseSequence;
  }

  /**
   * Build a SignalParams object from the current settings.
   *
   * @return a SignalParams object.
   */
  SignalParams buildParams() {
    // The synthesiser thread calls this once per run, so settings changed later apply to the next
    // run.
    return new SignalParams(this.pulseSequence, this.repetitionTime, this.echoTime, this.inversionTime, this.secondaryTime, this.useAbsolute);
  }

  /**
   * Set whether to take the absolute value of the synthesised image.
   *
   * @param useAbsolute if true, take the absolute value of the synthesised image.
   */
  void setUseAbsolute(final boolean useAbsolute) {
    this.useAbsolute = useAbsolute;
  }

  /**
   * Set whether to clamp negative values in the synthesised image.
   *
   * @param clampNegative the clamp setting.
   */
  void setClampNegative(final boolean clampNegative) {
    this.clampNegative = clampNegative;
  }

  /**
   * Synthesise one slice from the pixel values of three images with the parameters specified by {@link SignalParams},
   * and place the synthesised pixels into the output array.
   *
   * @param firstSlice   the pixels in a slice of the first image
   * @param secondSlice  the pixels in the same slice of the second (T1) image
   * @param thirdSlice   the pixels in the same slice of the third (T2) image
   * @param params       the signal equation parameters
   * @param outputSlice   the array to hold the synthesised slice.
   * @param inMilliseconds if true, the T1 values are in milliseconds, otherwise they are in seconds.
   * @param cancelFlag   the Cancel flag.
   * @throws CancelledException if the synthesis was cancelled.
   */
  public static void synthesiseSlice(final float[] firstSlice,
                                     final float[] secondSlice,
                                     final float[] thirdSlice,
                                     final SignalParams params,
                                     final float[] outputSlice,
                                     final boolean inMilliseconds,
                                     final Flag cancelFlag)
          throws CancelledException {
    float TRsecs = params.repetitionTime;
    float TEsecs = params.echoTime;
    float TIsecs = params.inversionTime;
    float TBsecs = params.secondaryTime;
    boolean useAbsolute = params.useAbsolute;
    // The pixel count comes from firstSlice; the other three arrays must be at least this long.
    final int nPixels = firstSlice.length;

    switch (params.pulseSequence) {

      case SE:
        for (int i = 0; i < nPixels; i++) {
          // Cancel is checked on every pixel; a CancelledException leaves outputSlice partly
          // written.
          if (cancelFlag.isSet())
            throw new CancelledException("cancelled");
          // A zero signal or zero T2 gives 0 without evaluating the exponentials, which avoids
          // dividing by a zero T2.
          if (firstSlice[i] == 0.0f || thirdSlice[i] == 0.0f) {
            outputSlice[i] = 0.0f;
          } else {
            double k1, k2;
            // T1 in milliseconds is converted to seconds. For example, TR 2 s and T1 800 ms give
            // exp(-2.5), about 0.082.
            if (inMilliseconds) {
              k1 = Math.exp(-TRsecs / (secondSlice[i] / 1000.0f)); // T1 in ms
              k2 = Math.exp(-TEsecs / (thirdSlice[i] / 1000.0f)); // T2 in ms
            } else {
              k1 = Math.exp(-TRsecs / secondSlice[i]); // T1 in s
              k2 = Math.exp(-TEsecs / (thirdSlice[i] / 1000.0f)); // T2 in ms
            }
            // S0 * exp(-TE/T2) * (1 - exp(-TR/T1)). With TE 0.08 s and T2 80 ms, k2 is about 0.368
            // and the output is about 0.338 * S0.
            outputSlice[i] = firstSlice[i] * (float) (k2 * (1.0 - k1));
          }
        }
        break;

      case IR:
        for (int i = 0; i < nPixels; i++) {
          if (cancelFlag.isSet())
            throw new CancelledException("cancelled");
          if (firstSlice[i] == 0.0f || thirdSlice[i] == 0.0f) {
            outputSlice[i] = 0.0f;
          } else {
            double k1, k2, k3;
            if (inMilliseconds) {
              k1 = Math.exp(-TIsecs / (secondSlice[i] / 1000.0f)); // T1 in ms
              // TR - 2*TE is used as the recovery time. For example, TR 8 s and TE 0.0125 s give
              // 7.975 s.
              k2 = Math.exp(-(TRsecs - 2.0f * TEsecs) / (secondSlice[i] / 1000.0f)); // T1 in ms
              k3 = Math.exp(-TEsecs / (thirdSlice[i] / 1000.0f)); // T2 in ms
            } else {
              k1 = Math.exp(-TIsecs / secondSlice[i]); // T1 in s
              k2 = Math.exp(-(TRsecs - 2.0f * TEsecs) / secondSlice[i]); // T1 in s
              k3 = Math.exp(-TEsecs / (thirdSlice[i] / 1000.0f)); // T2 in ms
            }
            // S0 * (1 - 2exp(-TI/T1) + exp(-(TR-2TE)/T1)) * exp(-TE/T2). This is negative when TI
            // is short relative to T1.
            outputSlice[i] = firstSlice[i] * (float) ((1.0 - 2.0 * k1 + k2) * k3);
            // Folds negative values to positive only when absolute output is requested.
            if (useAbsolute && outputSlice[i] < 0.0f)
              outputSlice[i] *= -1.0f;
          }
        }
        break;

      case DIR:
        for (int i = 0; i < nPixels; i++) {
          if (cancelFlag.isSet())
            throw new CancelledException("cancelled");

          if (firstSlice[i] == 0.0f || thirdSlice[i] == 0.0f) {
            outputSlice[i] = 0.0f;
          } else {
            double k1, k2, k3, k4;
            if (inMilliseconds) {
              k1 = Math.exp(-TIsecs / (secondSlice[i] / 1000.0f)); // T1 in ms
              k2 = Math.exp(-TBsecs / (secondSlice[i] / 1000.0f)); // T1 in ms
              k3 = Math.exp(-(TRsecs - 2.0f * TEsecs) / (secondSlice[i] / 1000.0f)); // T1 in ms
              k4 = Math.exp(-TEsecs / (thirdSlice[i] / 1000.0f)); // T2 in ms
            } else {
              k1 = Math.exp(-TIsecs / secondSlice[i]); // T1 in s
              k2 = Math.exp(-TBsecs / secondSlice[i]); // T1 in s
              k3 = Math.exp(-(TRsecs - 2.0f * TEsecs) / secondSlice[i]); // T1 in s
              k4 = Math.exp(-TEsecs / (thirdSlice[i] / 1000.0f)); // T2 in ms
            }
            // S0 * (1 - 2exp(-TB/T1) + 2exp(-TI/T1)exp(-TB/T1) - exp(-(TR-2TE)/T1)) * exp(-TE/T2).
            outputSlice[i] = firstSlice[i] * (float) ((1.0 - 2.0 * k2 + 2.0 * k1 * k2 - k3) * k4);
            if (useAbsolute) {
              if (outputSlice[i] < 0.0f)
                outputSlice[i] *= -1.0f;
            }
          }
        }
        break;

      default:
        // Any other sequence raises an Error, not a checked exception.
        throw new InternalError("unimplemented pulse sequence: " + params.pulseSequence);
    }
  }


  /**
   * Test the {@link SynthesisData#synthesiseSlice(float[], float[], float[], SignalParams, float[], boolean, Flag)} method
   * with an IR sequence and {@link ReadableImage} objects.
   *
   * @param args the file names of the three input images.
   */
  public static void main(final String[] args) {
    ReadableImage t1Image;
    ReadableImage te1Image;
    ReadableImage te2image;
    try {
      // The arguments are the paths of the signal, T1 and T2 images, in that order.
      t1Image = ImageUtils.getReadableImage(args[0]);
      PixelDataType t1PDT = t1Image.getPresentationPixelDataType();
      te1Image = ImageUtils.getReadableImage(args[1]);
      PixelDataType te1PDT = te1Image.getPresentationPixelDataType();
      te2image = ImageUtils.getReadableImage(args[2]);
      PixelDataType te2PDT = te2image.getPresentationPixelDataType();

      ScanningSequence pulseSequence = ScanningSequence.IR;
      // Fixed IR settings: TR 8 s, TE 12.5 ms, TI 2.2 s, no TB.
      float tr = 8.0f;
      float te = 12.5f / 1000.0f;
      final SignalParams params;
      params = new SignalParams(pulseSequence, tr, te, 2.2f, 0.0f, false);
      SynthesisData data = new SynthesisData(t1Image, te1Image, te2image);
      // Here data only checks that the images match; these setters do not change params, which was
      // built above.
      data.setRepetitionTime(tr);
      data.setEchoTime(te);

      // the synthesis will be timed as an example of synthesising a 3D synthetic image
      long starttime = System.currentTimeMillis();
      int nCols = t1Image.getNCols();
      int nRows = t1Image.getNRows();
      final int nSlices = t1Image.getTotalNSlices();
      // begin to build output image
      WritableImage outputImage = ImageUtils.getWritableImage(t1Image, PixelDataType.FLOAT);
      for (int i = 0; i < nSlices; i++) {
        float[] slicePixels = new float[nCols * nRows];
        // T1 is read as milliseconds, and a fresh Flag is never set, so the run cannot be
        // cancelled.
        SliceSynthesiserThread sliceThread = new SliceSynthesiserThread(t1PDT.getPixelsAsFloat(t1Image.getSlice(i)),
                                                                        te1PDT.getPixelsAsFloat(te1Image.getSlice(i)),
                                                                        te2PDT.getPixelsAsFloat(te2image.getSlice(i)),
                                                                        params,
                                                                        slicePixels,
                                                                        true,
                                                new Flag());
        sliceThread.start();

        // now wait until it terminates
        while (sliceThread.isAlive())
          try {
            Thread.sleep(1);
          } catch (InterruptedException ignored) {
          }

        // put the synth slice into the output image
        outputImage.putSlice(slicePixels, i);
      }
      long stoptime = System.currentTimeMillis();
      System.out.println("Elapsed Time was:  " + (stoptime - starttime) + " ms");

      outputImage.write("SyntheticImage");
      outputImage.close();

    } catch (InvalidImageException | IOException e) {
      e.printStackTrace();
      // Read or write failures exit with the unit-test failure status.
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
    System.exit(ExitStatus.NORMAL.getStatus());
  }
}
