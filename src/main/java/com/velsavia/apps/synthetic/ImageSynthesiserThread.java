package com.velsavia.apps.synthetic;

import com.velsavia.dicom.ScanningSequence;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancellableThread.Flag;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A background thread to generate a calculated image display from three base images, and display it on an image viewer.
 */
@SuppressWarnings("ClassWithoutLogger")
class ImageSynthesiserThread
    extends CancellableThread
{
  /**
   * Resource path for this package's files, kept with the synthesiser thread.
   */
  static final String PACKAGE_PATH = "/com/velsavia/apps/synthetic";

  /**
  * The pool size for the executor.
  */
 private static final int poolSize = Runtime.getRuntime().availableProcessors();

  /**
   * The synthesis data, including the parameters for the synthesis, and the base images for each slice.
   */
  final SynthesisData data;

  /**
   * The status display.
   */
  private final ImageSynthesisFrame status;

  /**
   * The main display.
   */
  private final ImageViewer display;

  /**
   * A reference image for the calculated image.
   */
  private final ReadableImage referenceImage;

  /**
   * The range of the calculated image.
   */
  private final double range;

  /**
   * The number of dimensions for the images.
   */
  private final int nDim;

  /**
   * The number of columns in the images.
   */
  private final int nCols;

  /**
   * The number of rows in the images.
   */
  private final int nRows;

  /**
   * The number of slices in the images.
   */
  private final int nSlices;

  /**
   * Whether to take the absolute value of the calculated image.
   */
  private final boolean takeAbsolute;

  /**
   * The currently displayed image.
   */
  private DisplayableImage displayedImage;

  /**
   * Whether the T1 values are in milliseconds.
   */
  private final boolean inMilliseconds;

  /**
   * The Cancel flag.
   */
  private final Flag cancelFlag;

  /**
   * The constructor.
   *
   * @param data  the synthesis data, containing the parameters for the synthesis, and the base images for each slice.
   * @param status the status bar, to display any messages and the progress of the processing.
   * @param inMilliseconds if true, the T1 values are in milliseconds, otherwise they are in seconds.
   * @param display The ImageViewer instance.
   * @param referenceImage A reference image for the calculated image.
   * @param range The maximum range of the calculated image.
   * @param takeAbsolute If true, take the absolute value of the calculated image.
   * @param cancelFlag   The cancel flag.
   * @throws InvalidImageException if the displayed image is not a float image with same numbers of dimensions, rows, columns and slices, or if no displayed image is set.
   */
  ImageSynthesiserThread(final SynthesisData data,
                         final ImageSynthesisFrame status,
                         final boolean inMilliseconds,
                         final ImageViewer display,
                         final ReadableImage referenceImage,
                         final double range,
                         final boolean takeAbsolute,
                         final Flag cancelFlag)
          throws InvalidImageException {

    // Geometry comes from the reference image; the displayed image must match it, because the
    // slice tasks write into that image.
    this.data = data;
    this.status = status;
    this.display = display;
    this.inMilliseconds = inMilliseconds;
    this.referenceImage = referenceImage;
    this.range = range;
    this.nDim = referenceImage.getNDim();
    this.nCols = referenceImage.getNCols();
    this.nRows = referenceImage.getNRows();
    this.nSlices = referenceImage.getNSlices();
    this.takeAbsolute = takeAbsolute;
    this.cancelFlag = cancelFlag;

    // Exceptions that escape run() go to the error console instead of being lost with the thread.
    this.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
    this.setName("ImageSynthesiserThread");

    this.displayedImage = display.getDisplayableImage();
    // Fails fast on a null, differently shaped or non-FLOAT displayed image, so no task is started
    // against an image it cannot fill.
    if (this.displayedImage == null ||
            this.nDim != this.displayedImage.getNDim() ||
            this.nCols != this.displayedImage.getNCols() ||
            this.nRows != this.displayedImage.getNRows() ||
            this.nSlices != this.displayedImage.getNSlices() ||
            this.displayedImage.getPresentationPixelDataType() != PixelDataType.FLOAT)
      throw new InvalidImageException("no displayed image, or unsuitable image");
  }

  /**
   * The run() method.
   */
  @Override
  public void run() {
    // Clears any message left by an earlier run.
    this.status.showStatus("");

    try {
      SignalParams params = this.data.buildParams();
      // Signed output (not absolute, not SE) gets a window symmetric about zero, e.g. range 500
      // gives -500 to 500; otherwise 0 to 500.
      if (!params.useAbsolute && params.pulseSequence != ScanningSequence.SE)
        this.display.setWindowLevel(-this.range, this.range); // set the window level
      else
        this.display.setWindowLevel(0.0, this.range);
      // Checked before the pool is created, so a cancel made before this point starts no tasks.
      if (this.cancelFlag.isSet())
        return;

      // One worker per processor; slices beyond the pool size wait in the queue.
      ExecutorService service = Executors.newFixedThreadPool(poolSize);

      // start with current slice for the display
      Integer selectedSlice = this.displayedImage.getSelectedSlice();
      // The slice on view is queued first so it is filled before the others.
      if (selectedSlice != null) // we've got a selected slice
      {
        Runnable r = new SliceSynthesiserThread2(this,
                this.data.firstSlices[selectedSlice],
                this.data.secondSlices[selectedSlice],
                this.data.thirdSlices[selectedSlice],
                params,
                selectedSlice,
                this.inMilliseconds,
                this.displayedImage,
                this.takeAbsolute,
                this.cancelFlag);
        service.submit(r);
      }

      for (int i = 0; i < this.nSlices; i++) {
        // Skips the slice already queued; i is an int, so the Integer is unboxed and compared by
        // value.
        if (selectedSlice == null || selectedSlice != i)
          service.submit(new SliceSynthesiserThread2(this,
                  this.data.firstSlices[i],
                  this.data.secondSlices[i],
                  this.data.thirdSlices[i],
                  params,
                  i,
                  this.inMilliseconds,
                  this.displayedImage,
                  this.takeAbsolute,
                  this.cancelFlag));
      }
      // Stops new submissions; queued slices still run.
      service.shutdown();
      // Waits, 10 seconds at a time, until every queued slice has finished.
      while (!service.awaitTermination(10, TimeUnit.SECONDS)) {
        // slices still being computed
      }

      // No success message after a cancel.
      if (!this.cancelFlag.isSet()) {
        this.status.showStatus("image synthesised");
      }

    } catch (InterruptedException ignored) {
    }
  }

}
