package com.velsavia.dynamic;

import com.velsavia.util.MonitorWorker;

import java.util.LinkedList;
import java.util.List;

/**
 * Fits a {@link DynamicModel} to the time-series of every voxel of one slice. The rows of the
 * slice are fitted in parallel, one {@link SliceProcessor$RowProcessorThread} per row, with at most
 * one thread per available processor running at a time.
 */
public class SliceProcessor
{
   /**
    * The model that is fitted.
    */
   final DynamicModel dynamicModel;

   /**
    * The time-series of each voxel of the slice, row by row; a null entry is a masked-out voxel.
    */
   final float[][] dynamicData;

   /**
    * The number of columns in the slice.
    */
   final int nCols;

   /**
    * The index of the slice.
    */
   final int slice;

   /**
    * The number of slices, for progress messages.
    */
   private final int nSlices;

   /**
    * True to print progress messages.
    */
   private final boolean verbose;

   /**
    * The worker used to cancel the fits and monitor their progress, or null.
    */
   private final MonitorWorker worker;

   /**
    * The auto-correlation estimate used by the fits, or null for none.
    */
   final AutoCorrelationEstimate autoCorrelationEstimate;

   /**
    * Constructs a slice processor.
    *
    * @param dynamicModel            the model to fit.
    * @param dynamicData             the time-series of each voxel of the slice, row by row; a null
    *                                entry is a masked-out voxel.
    * @param nCols                   the number of columns in the slice.
    * @param slice                   the index of the slice.
    * @param nSlices                 the number of slices, for progress messages.
    * @param verbose                 true to print progress messages.
    * @param worker                  the worker used to cancel the fits, or null.
    * @param autoCorrelationEstimate the auto-correlation estimate, or null for none.
    */
   public SliceProcessor(DynamicModel dynamicModel,
                         float[][] dynamicData,
                         int nCols,
                         int slice,
                         int nSlices,
                         boolean verbose,
                         MonitorWorker worker,
                         AutoCorrelationEstimate autoCorrelationEstimate)
   {
      this.dynamicModel = dynamicModel;
      this.dynamicData = dynamicData;
      this.nCols = nCols;
      this.slice = slice;
      this.nSlices = nSlices;
      this.verbose = verbose;
      this.worker = worker;
      this.autoCorrelationEstimate = autoCorrelationEstimate;
   }

   /**
    * Fits the model to every voxel of the slice.
    *
    * @return the result for each voxel, row by row; null where a voxel is masked out, its fit
    * failed, or the fits were cancelled.
    */
   public DynamicResult[] process()
   {
      if (this.verbose)
         System.out.print("\rprocessing slice " + (this.slice + 1) + " of " + this.nSlices);
      final DynamicResult[] sliceResults = new DynamicResult[this.dynamicData.length];
      final int nRows = this.nCols > 0 ? this.dynamicData.length / this.nCols : 0;
      final int maxThreads = Math.max(1, Runtime.getRuntime().availableProcessors());
      final List<SliceProcessor$RowProcessorThread> running = new LinkedList<SliceProcessor$RowProcessorThread>();
      for (int row = 0; row < nRows; row++)
      {
         if (this.worker != null && this.worker.isCancelled())
            break;
         // wait for a free processor
         while (running.size() >= maxThreads)
            join(running.remove(0));
         final SliceProcessor$RowProcessorThread thread =
            new SliceProcessor$RowProcessorThread(this, row, sliceResults, this.worker);
         thread.start();
         running.add(thread);
      }
      while (!running.isEmpty())
         join(running.remove(0));
      return sliceResults;
   }

   /**
    * Waits for a row thread to finish.
    */
   private static void join(final Thread thread)
   {
      boolean done = false;
      while (!done)
      {
         try
         {
            thread.join();
            done = true;
         }
         catch (InterruptedException e)
         {
            // keep waiting: the results of the row are needed
         }
      }
   }

} // class SliceProcessor
