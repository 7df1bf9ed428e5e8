package com.velsavia.apps.synthetic;

import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancellableThread.Flag;
import com.velsavia.util.CancelledException;

import java.util.concurrent.CancellationException;

/**
 * A class that allows us to use a multi-threaded algorithm to synthesise a slice of an image.
 * It calculates the slice of an MR image, given the equation parameters and other input images.
 */
@SuppressWarnings("ClassWithoutLogger")
class SliceSynthesiserThread
        extends Thread {

  /**
   * The pixels in the first image as float values.
   */
  private final float[] firstSlice;

  /**
   * The pixels in the second image as float values.
   */
  private final float[] secondSlice;

  /**
   * The pixels in the third image as float values.
   */
  private final float[] thirdSlice;

  /**
   * Reference to the array of calculated pixel values.
   */
  private final float[] outputSlice;

  /**
   * The signal equation parameters.
   */
  private final SignalParams params;

  /**
   * If true, the T1 values are in milliseconds, otherwise they are in seconds.
   */
  private final boolean inMilliseconds;

  /**
   * The Cancel flag.
   */
  private final Flag cancelFlag;

  /**
   * Constructor.
   *
   * @param firstSlice       pixels in the first slice.
   * @param secondSlice      pixels in the second slice.
   * @param thirdSlice       pixels in the third slice.
   * @param params           The signal equation parameters.
   * @param outputSlice      place to hold the output.
   * @param inMilliseconds   if true, the T1 values are in milliseconds, otherwise they are in seconds.
   * @param cancelFlag       The Cancel flag.
   */
  SliceSynthesiserThread(final float[] firstSlice,
                         final float[] secondSlice,
                         final float[] thirdSlice,
                         final SignalParams params,
                         final float[] outputSlice,
                         final boolean inMilliseconds,
                         final Flag cancelFlag) {

    // The arrays are held as given; outputSlice is filled in place, so its owner must not read it
    // until run() ends.
    this.firstSlice = firstSlice;
    this.secondSlice = secondSlice;
    this.thirdSlice = thirdSlice;
    this.params = params;
    this.outputSlice = outputSlice;
    this.inMilliseconds = inMilliseconds;
    this.cancelFlag = cancelFlag;

    // Exceptions that escape run() go to the error console.
    this.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
    this.setName("SliceSynthesiserThread");
  }

  @Override
  public void run() {
    // Cancellation ends the slice quietly with the output part-filled; any other failure is
    // passed on to the uncaught-exception handler.
    try {
      SynthesisData.synthesiseSlice(firstSlice, secondSlice, thirdSlice, this.params, this.outputSlice, this.inMilliseconds, this.cancelFlag);
    } catch (CancellationException | CancelledException ignored) {  // user may have cancelled during synthesis
    } catch (Throwable t) { // end-of-the-line if anything else goes wrong
      if (t instanceof Error) {
        throw (Error) t;
      }
      throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
  }
}
