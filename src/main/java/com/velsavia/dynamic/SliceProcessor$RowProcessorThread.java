package com.velsavia.dynamic;

import com.velsavia.math.NotFittedException;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * Calculates the parametric maps for a row (slice y-axis) of the dynamic image using a DynamicModel.
 * <p>
 * This class is intended to run in parallel with other such instances.
 *
 */
class SliceProcessor$RowProcessorThread extends CancellableThread
{
   /**
    * the row this RowProcessorThread is responsible for.
    */
   private final int row;

   /**
    * the calculated dynamic results for this row.
    */
   private final DynamicResult[] sliceResults;

   /**
    * a worker with which methods sharing this instance can report progress and be cancelled.
    */
   private final MonitorWorker worker;

   /**
    * the slice processor that holds the data and the model for this slice.
    */
   final SliceProcessor processor;

   /**
    * Constructor.
    *
    * @param processor  the slice processor that holds the data and the model for this slice.
    * @param row        the row this RowProcessorThread is responsible for.
    * @param sliceResults the results of the dynamic model fit for this slice.
    * @param worker     a worker with which methods sharing the instance can be cancelled.
    */
   SliceProcessor$RowProcessorThread(SliceProcessor processor,
                                     int row,
                                     DynamicResult sliceResults[],
                                     MonitorWorker worker)
   {
      // Threads given different rows write disjoint entries of the shared result array.
      super();

      this.processor = processor;
      this.setName(this.getClass().getSimpleName());

      this.row = row;
      this.sliceResults = sliceResults;
      this.worker = worker;
   }

   /**
    * Calculates the parametric maps.
    */
   @Override
   public void run()
   {
      for (int col = 0; col < processor.nCols; col++)
      {
         // Voxels are stored row-major. With nCols 64, row 2, col 5 maps to index 133.
         int i = row * processor.nCols + col;
         if (processor.dynamicData[i] != null) // it's not a masked out voxel
         {
            try
            {
               // Every entry for this row is written, either with a result or with null, so no
               // stale value from an earlier run survives.
               sliceResults[i] = processor.dynamicModel.fit(processor.dynamicData[i],
                                                            col, row, processor.slice,
                                                            processor.autoCorrelationEstimate, this.worker);
            }
            catch (ArithmeticException | NotFittedException | CancelledException ae)
            {
               // pixel result isn't valid
               sliceResults[i] = null;
            }
         }
         else
            sliceResults[i] = null;
      }
   } // RowProcessorThread.run() method

} // RowProcessorThread class
