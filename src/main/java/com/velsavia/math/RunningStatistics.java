package com.velsavia.math;

/**
 * Class to compute the running statistics of a "stream" of data.
 * In other words, the data values are only "seen" one at a time and the mean and covariance matrix are updated
 * as each extra data point comes in.
 */
public final class RunningStatistics
{
   /** The dimensionality of the data. */
   private final int dimension;

   /** The number of data points seen so far. */
   private int count = 0;

   /** The mean of the data points seen so far. */
   private final double[] mean;

   /** The covariance matrix of the data points seen so far. */
   private final double[][] covariance;

   /**
    * Constructor.
    *
    * @param dim the dimension of the data.
    */
   public RunningStatistics(final int dim)
   {
      this.dimension = dim;
      mean = new double[dim];
      covariance = new double[dim][dim];
   } // RunningStatistics constructor

   // local methods:

   /**
    * Adds a data point to the data and recalculates the running data statistics.
    *
    * @param data   the data to add.
    */
   public final void add(final float[] data)
   {
      // Widened to double so that both overloads share one update.
      double[] values = new double[data.length];
      for (int i = 0; i < data.length; i++)
         values[i] = data[i];
      this.add(values);
   }

   /**
    * Adds a data point to the data and recalculates the running data statistics.
    *
    * @param data   the data to add.
    */
   public final void add(final double[] data)
   {
      // The mean is updated as mu_n = [(n-1)*mu_{n-1} + x]/n, where n is the number of points
      // we have now, including the new one. The covariance is the mean (not total) covariance.

      // first update the means:
      double[] oldMean = new double[this.dimension];
      // The means must be updated before the covariances, which use both the old and the new mean.
      // Only the first dimension entries of data are read. Example: count=2, mean=3, new value 6
      // gives (3*2+6)/3=4. The first point sets the mean to the data and leaves the covariance at
      // 0.
      for (int i = 0; i < this.dimension; i++)
      {
         oldMean[i] = this.mean[i];
         this.mean[i] *= (double)this.count;
         this.mean[i] += data[i];
         this.mean[i] /= (double)(this.count + 1);
      }
      // then update the covariances:
      for (int i = 0; i < this.dimension; i++)
      {
         // One-dimensional example: 2 and 4 give mean 3 and covariance 1. Adding 6 gives
         // 1+(4-3)^2=2, times 2 gives 4, plus (6-4)^2 gives 8, divided by 3 gives 8/3, the
         // population variance of {2,4,6}.
         for (int j = 0; j < this.dimension; j++)
         {
            // first shift the old covariance to the new mean, and convert it to a total:
            this.covariance[i][j] += (this.mean[i]-oldMean[i])*(this.mean[j]-oldMean[j]);
            this.covariance[i][j] *= (double)this.count;
            // then the new additional part:
            this.covariance[i][j] += (data[i]-this.mean[i])*(data[j]-this.mean[j]);
            // then normalise:
            this.covariance[i][j] /= (double)(this.count + 1);
         }
      }

      // Incremented last, because both updates above need the count before this point.
      this.count++;
   } // add()

   /**
    * Gets the current value of the number that have been added so far.
    *
    * @return the number of times <code>this.add()</code> has been called.
    */
   public final int getCount()
   {
      return this.count;
   }

   /**
    * Gets the current estimate of the mean of the data that have been added so far.
    *
    * @return the mean.
    */
   public final float[] getMean()
   {
      // Returns a new float copy on each call, so callers cannot alter the stored mean.
      float[] newMean = new float[this.dimension];
      for (int i = 0; i < this.dimension; i++)
        newMean[i] = (float)mean[i];
      return newMean;
   }

   /**
    * Gets the current estimate of the covariance matrix of the data that have been added so far.
    *
    * @return the covariance matrix.
    */
   public final float[][] getCovariance()
   {
      float[][] newCovariance = new float[this.dimension][this.dimension];
      for (int i = 0; i < this.dimension; i++)
        for (int j = 0; j < this.dimension; j++)
           newCovariance[i][j] = (float)this.covariance[i][j];
      return newCovariance;
   }

   /**
    * Gets a human-readable representation of the current statistics.
    *
    * @return a <code>String</code> value.
    */
   @Override
   public String toString()
   {
      StringBuilder s = new StringBuilder("n=" + this.count + " mean=[");
      for (int i = 0; i < this.dimension; i++)
      {
         s.append(Double.toString(this.mean[i]));
         if (i != this.dimension-1)
            s.append(",");
      }
      s.append("] covar=[");
      for (int i = 0; i < this.dimension; i++)
      {
         s.append("[");
         for (int j = 0; j < this.dimension; j++)
         {
            s.append(Double.toString(this.covariance[i][j]));
            if (j != this.dimension-1)
               s.append(",");
         }
         s.append("]");
      }
      s.append("]");

      return s.toString();
   }

} // RunningStatistics
