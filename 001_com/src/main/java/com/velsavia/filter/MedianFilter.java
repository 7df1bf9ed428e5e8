package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * A median filter. It can be 2D or 3D, and supports multi-threaded processing.
 */
public final class MedianFilter extends AbstractKernelFilter
        implements SpatialFilter {

  /**
   * The kernel size. Always has 3 dimensions: x, y and z (z=1 for 2-D kernels).
   */
  private final int[] kernelSize = new int[]{1, 1, 1};

  /**
   * Private constructor - only here to prevent default constructors.
   */
  private MedianFilter() {
    super(BoundaryCondition.FIXED);
  }

  /**
   * Use this constructor.
   *
   * @param kernelSize the size of the filter kernel array, either 3 values for a 3-D filter, or 2 values for a 2-D filter.  Must be odd
   *                   values.
   */
  public MedianFilter(int[] kernelSize,
                      BoundaryCondition bc) {
    super(bc);
    // Only the first three values are copied and any missing ones stay 1, so {3, 7} becomes 3x7x1
    // and further values are ignored. Zero is even and is rejected by the first test. A negative
    // odd size such as -3 passes the first test (remainder -1) and is caught by the second.
    for (int i = 0; i < kernelSize.length && i < 3; i++) {
      this.kernelSize[i] = kernelSize[i];
      if (this.kernelSize[i] % 2 == 0)
        throw new IllegalArgumentException("kernel size must be odd");
      if (this.kernelSize[i] < 0)
        throw new IllegalArgumentException("kernel size must be positive");
    }
  }

  /**
   * Gets the number of kernel columns in this filter.
   */
  @Override
  public int getNKernelCols() {
    return kernelSize[0];
  }

  /**
   * Gets the number of kernel rows in this filter.
   */
  @Override
  public int getNKernelRows() {
    return kernelSize[1];
  }

  /**
   * Gets the number of kernel slices in this filter.
   */
  @Override
  public int getNKernelSlices() {
    return kernelSize[2];
  }

  /**
   * Gets a new Median filter from the image and command-line options.
   *
   * @param line  the command-line argument list.
   * @param image the image that the filter will be applied to.
   */
  public static MedianFilter newInstance(CommandLine line,
                                         ReadableImage image) {
    // Without the 3-D option the kernel has one slice, so each slice is filtered on its own.
    boolean threeD = line.hasOption(FilterSelection.THREE_D_OPTION.getOpt());
    int kernelSize = FilterSelection.getKernelSize(line);
    if (threeD) {
      return new MedianFilter(new int[]{kernelSize, kernelSize, kernelSize},
                              BoundaryCondition.FIXED);
    } else {
      return new MedianFilter(new int[]{kernelSize, kernelSize, 1},
                              BoundaryCondition.FIXED);
    }
  }

  @Override
  public void filterInPlaceFloat(float[] data,
                                 int nCols,
                                 int nRows,
                                 int nSlices,
                                 MonitorWorker mw,
                                 boolean showProgress)
          throws CancelledException {
    int nKernelCols = this.getNKernelCols();
    int nKernelRows = this.getNKernelRows();
    int nKernelSlices = this.getNKernelSlices();
    // These are the kernel half-widths; a size of 5 gives an offset of 2 on each side of the
    // centre voxel.
    int xOffset = nKernelCols / 2;
    int yOffset = nKernelRows / 2;
    int zOffset = nKernelSlices / 2;
    int rowLength = nCols;
    // Voxels are indexed column first, then row, then slice: index = slice * sliceLength + row *
    // rowLength + col.
    int sliceLength = rowLength * nRows;
    int imageVolumeSize = sliceLength * nSlices;

    // Results go to a separate array so that every thread reads unfiltered neighbours from data
    // while the others write. data is overwritten only after all threads have finished.
    final float[] outData = new float[imageVolumeSize];

    /* Remove NaN values from the data, so that we don't need to check for NaN in the filter. */
    SpatialFilter.removeNaNs(data,
                             nCols, nRows, nSlices,
                             Math.max(Math.max(xOffset, yOffset), zOffset),
                             this.bc,
                             mw,
                             showProgress);

    /* split up the data into one chunk per processor, each processed in its own thread. */
    int nProcessors = Runtime.getRuntime().availableProcessors();
    // Rounding up makes the chunks cover every voxel. For example, 1001 voxels on 8 processors
    // gives chunks of 126, with the last one clamped below to 119. Each thread gets a disjoint
    // [offset, endOffset) range.
    int chunkSize = (int) Math.ceil(imageVolumeSize / (double) nProcessors);

    /* set up a thread pool to do the work */
    ExecutorService pool = Executors.newFixedThreadPool(nProcessors);
    List<Future<?>> futures = new ArrayList<>();

    // progress reporting granularity, passed to the filter threads
    int nProgressCalls = imageVolumeSize / 30;

    /* we use the input data as the read image. Note that we've already removed NaN values,
       so in the threads we don't have to worry about them... */
    for (int offset = 0; offset < imageVolumeSize; offset += chunkSize) {
      int endOffset = offset + chunkSize;
      if (endOffset > imageVolumeSize) {
        endOffset = imageVolumeSize;
      }

      // start up a thread to filter the data
      Thread t = new MedianFilterThread(this,
                                        nKernelCols,
                                        nKernelRows,
                                        nKernelSlices,
                                        offset,
                                        endOffset,
                                        rowLength,
                                        sliceLength,
                                        mw,
                                        showProgress,
                                        nProgressCalls,
                                        zOffset,
                                        nSlices,
                                        yOffset,
                                        nRows,
                                        xOffset,
                                        data,
                                        outData);
      t.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
      futures.add(pool.submit(t));
    }
    pool.shutdown(); // no more tasks will be accepted

    // allow the threads to complete
    try {
      // This waits at most 10 minutes for the chunks, and an interrupt is reported as a
      // cancellation.
      if (!pool.awaitTermination(10, TimeUnit.MINUTES)) {
        pool.shutdownNow();
        throw new CancelledException("timed out");
      }
      for (Future<?> f : futures) {
        f.get();
      }
    } catch (InterruptedException e) {
      throw new CancelledException("interrupted");
    } catch (ExecutionException e) {
      ErrorConsole.INSTANCE.uncaughtException(Thread.currentThread(), e.getCause());
      throw new CancelledException("filter thread failed");
    }

    // Cancellation is checked before the copy-back, so a cancelled run leaves data without
    // filtered values. The NaN removal above has already changed it, though.
    if (mw != null && mw.isCancelled()) {
      throw new CancelledException("filter cancelled");
    }

    // copy the filtered data back into the input data array
    for (int i = 0; i < imageVolumeSize; i++) {
      data[i] = outData[i];
    }
  }

  /**
   * Produces, for example, "MedianFilter kernel 3x7x1".
   */
  @Override
  public String toString() {

    return this.getClass().getSimpleName() + " kernel " +
            kernelSize[0] + "x" +
            kernelSize[1] + "x" +
            kernelSize[2];

  }

  /**
   * Provides an option name for a command-line tool from the filter name.
   */
  public static String getOptionName() {
    return "median";
  }

  /**
   * The command-line filter options.
   */
  private static final Options OPTIONS = new Options();

  static {
    OPTIONS.addOption(FilterSelection.KERNEL_SIZE_OPTION);
    OPTIONS.addOption(FilterSelection.THREE_D_OPTION);
  }

  /**
   * Gets filter options.
   *
   * @return Options object containing the filter options.
   */
  public static Options getOptions() {
    return OPTIONS;
  }

  /**
   * Gets the specifier panel for this filter.
   *
   * @param preferencesNodeName the name of a Preferences node, used to store and retrieve default settings.
   */
  public static SpecifierPanel getSpecifierPanel(String preferencesNodeName) {
    return new MedianSpecifierPanel(preferencesNodeName);
  }

  /**
   * The name of the median filter.
   */
  public static String getName() {
    return "Median";
  }

  /**
   * Main method, for testing purposes only.
   */
  public static void main(String[] args) {
    System.out.println("Testing " + MedianFilter.class.getName());
    MedianFilter filter = new MedianFilter(new int[]{3, 7}, BoundaryCondition.FIXED);
    System.out.println("3x7 2-D filter is " + filter.toString());
    // 1x5x17 is accepted because every size is odd and sizes may differ per axis.
    filter = new MedianFilter(new int[]{1, 5, 17}, BoundaryCondition.FIXED);
    System.out.println("1x5x17 3-D filter is " + filter.toString());
    System.out.println(MedianFilter.class.getName() + " PASSED.");
    System.exit(ExitStatus.NORMAL.getStatus());
  }
}
