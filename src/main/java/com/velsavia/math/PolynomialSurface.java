package com.velsavia.math;

import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.BitSet;

import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A fit-able polynomial surface.  The polynomial can be up to 3-dimensional.
 */
public class PolynomialSurface
{
   /**
    * Maximum order of a polynomial.
    */
   public static final int MAX_ORDER = 12;

   /**
    * No. of samples we use by default to compute the surface coefficients.
    */
   private static final int DEFAULT_SAMPLES = 1024 * 32;

   /**
    * Maximum fraction of non-masked pixels that we use for sampling.
    */
   private static final float SAMPLE_FRACTION = 0.9f;

   /**
    * polynomial order, in range 0 to MAX_ORDER inclusive.
    */
   final int order;

   /**
    * Array of floats representing the coefficients of a polynomial.
    *
    * @see #order
    */
   final float[] coefficients;

   /**
    * The monomials making up the polynomial.
    */
   private final TreeSet<Monomial> monomials;

   /**
    * Number of terms in polynomial.
    */
   private final int termCount;

   /**
    * Image width.
    *
    */
   final int width;

   /**
    * Image height.
    */
   private final int height;

   /**
    * Image depth.
    */
   private final int depth;

   /**
    * Constructor for a polynomial of a given order that fits to the given raw data.
    *
    * @param invData the data to fit.
    * @param order   the polynomial order, in range 0 to MAX_ORDER inclusive.
    * @param mask    the mask giving the valid pixel locations for the image, or {@code null} if there
    *                is no mask. If {@code mask} is not {@code null}, it must have the same
    *                dimensions as the {@code data}.
    * @param width   the image width.
    * @param height  the image height.
    * @param depth   the image depth.
    * @param weights the per-pixel weights, or {@code null} for unit weights.
    * @throws NotFittedException   if there was a problem fitting the data. This could be because
    *                              there is insufficient data to fit the requested order.
    * @throws IllegalArgumentException if the mask cardinality is zero, if there are not enough samples,
    *                                  or if the order is less than zero or bigger than {@link #MAX_ORDER}.
    */
   public PolynomialSurface(final float[] invData,
                            final int order,
                            final BitSet mask,
                            final int width,
                            final int height,
                            final int depth,
                            final float[] weights)
      throws NotFittedException
   {
      // Passes DEFAULT_SAMPLES. The other constructor still lowers it to 90% of the image or mask
      // size.
      this(invData, order, mask, DEFAULT_SAMPLES, width, height, depth, weights);
   }

   /**
    * Constructor for a polynomial of a given order that fits to the given raw data.
    *
    * @param invData  the data to fit.
    * @param order    the polynomial order, in range 0 to MAX_ORDER inclusive.
    * @param mask     the mask giving the valid pixel locations for the image, or {@code null} if there
    *                 is no mask. If {@code mask} is not {@code null}, it must have the same
    *                 dimensions as the {@code data}.
    * @param nSamples the number of data points (samples) to use in the fitting.
    * @param width    the image width.
    * @param height   the image height.
    * @param depth    the image depth.
    * @param weights  the per-pixel weights, or {@code null} for unit weights.
    * @throws NotFittedException   if there was a problem fitting the data. This could be because
    *                              there is insufficient data to fit the requested order.
    * @throws IllegalArgumentException if the mask cardinality is zero, if there are not enough samples,
    *                                  or if the order is less than zero or bigger than {@link #MAX_ORDER}.
    */
   public PolynomialSurface(final float[] invData,
                            final int order,
                            final BitSet mask,
                            final int nSamples,
                            final int width,
                            final int height,
                            final int depth,
                            final float[] weights)
      throws NotFittedException
   {
      // Negative orders are rejected inside monomialsUpTo on the next call, before any sampling.
      if (order > MAX_ORDER)
         throw new IllegalArgumentException("order " + order + " is greater than maximum allowed (" + MAX_ORDER + ")");

      this.order = order;
      // The TreeSet iterates in Monomial order: total degree first, then x, y and z powers. That
      // order fixes the columns of the fitting matrix and so the meaning of each coefficient.
      this.monomials = monomialsUpTo(order, width, height, depth);
      this.termCount = this.monomials.size();

      this.width = width;
      this.height = height;
      this.depth = depth;

      final int wxh = width * height;
      final int n = wxh * depth;

      int x, y, z, r;
      int samples = nSamples;
      // With a fixed seed, the same inputs always pick the same pixels and give the same
      // coefficients.
      final Random random = new Random(1L);

      // Keeping samples at or below 90% of the pixels lets the search loop below always find a
      // free pixel. For 128 x 128 x 1 (16384 pixels), the default 32768 drops to 14745.
      if (samples > SAMPLE_FRACTION * n)
         samples = (int) (SAMPLE_FRACTION * n);  // don't use too many points for sampling

      BitSet sampled;
      if (mask != null)
      {
         int card = mask.cardinality();
         if (card == 0)
            throw new IllegalArgumentException("invalid image mask: no pixels inside the mask");
         // Without this cap, asking for more samples than there are masked pixels would make the
         // search loop never end.
         if (samples > SAMPLE_FRACTION * card)
            samples = (int) (SAMPLE_FRACTION * card);  // don't sample more than 90% of total number of pixels in mask
      }

      // There cannot be fewer equations than unknowns. Order 2 needs at least 6 samples on a 2-D
      // image and 10 on a 3-D one.
      if (samples < this.termCount)
         throw new IllegalArgumentException("not enough pixel samples (" + samples + ")"
                                            + " for a polynomial of order " + order);

      final float[][] a = new float[samples][this.termCount];
      final float[] b = new float[samples];
      final float[] weights2 = new float[samples];

      // Pixel index 0 maps to -1 and the last index maps to +1, so powers up to MAX_ORDER stay
      // near unit size. Width 5 gives xDelta 0.5 and x values -1, -0.5, 0, 0.5, 1. A dimension of
      // 1 gives an infinite delta and a NaN coordinate. That coordinate is never raised to a
      // power, because monomialsUpTo gives no terms for such an axis.
      float xMin = -1f; // the co-ordinates are scaled to the range -1 to 1
      float xDelta = 2f / (width - 1);
      float yMin = -1f;
      float yDelta = 2f / (height - 1);
      float zMin = -1f;
      float zDelta = 2f / (depth - 1);

      // Marks pixels already taken, so no pixel is used twice.
      sampled = new BitSet(n);
      for (int i = 0; i < samples; i++)
      {
         do // find an unsampled point inside the mask
         {
            x = random.nextInt(width);
            y = random.nextInt(height);
            z = random.nextInt(depth);
            // x varies fastest. With width 4 and height 3, (x=1, y=2, z=1) gives 12 + 8 + 1 = 21.
            r = z * wxh + y * width + x; // index into 1-D arrays
         } while (sampled.get(r)
                 || (mask != null && !mask.get(r)));
         sampled.set(r);

         b[i] = invData[r];
         // Row values come in the same monomial order as the columns of a.
         a[i] = evaluateTerms(order, xMin + (x * xDelta), yMin + (y * yDelta), zMin + (z * zDelta));
         if (weights != null)
            weights2[i] = weights[r];
         else
            weights2[i] = 1f;
      }

      // a holds one row per sample and one column per monomial; b and weights2 share the row
      // index.
      this.coefficients = MatrixUtils.covarianceTimesVector(a, b, weights2);
   }

   /**
    * Evaluate this polynomial surface fit on a rectangular grid.
    *
    * @param callback passed to each of the evaluation threads.
    * @return the evaluated surface.
    */
   public float[] evaluateGrid(final Double callback)
   {
      final int xyLimit = width * height;
      final int zLimit = xyLimit * depth;
      final float[] result = new float[zLimit];
      // Same scaling as the constructor, so grid points land on the coordinates used in fitting.
      final float xDelta = 2f / (width - 1);
      final float yDelta = 2f / (height - 1);
      final float zDelta = 2f / (depth - 1);

      final int cores = Runtime.getRuntime().availableProcessors();
      // Each task gets a contiguous run of at least 100 voxels. The last task runs to zLimit and
      // takes the remainder. 1000 voxels on 3 cores give 0-333, 333-666 and 666-1000.
      int slice = zLimit / cores;
      if (slice < 100)
         slice = 100;
      final ExecutorService executor = Executors.newFixedThreadPool(cores, ErrorConsole.INSTANCE);
      for (int i = 0; i < cores; i++)
      {
         int start = i * slice;
         int end = (i == cores - 1) ? zLimit : start + slice;
         GridEvalThread t =
            new GridEvalThread(this, start, end, xyLimit, xDelta, yDelta, zDelta, result, callback);
         t.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
         executor.execute(t);
      }
      executor.shutdown();
      try
      {
         // If the wait ends by timeout or interrupt, result is returned with whatever the tasks
         // have written by then.
         executor.awaitTermination(600L, TimeUnit.SECONDS);  // wait for the threads to finish
      }
      catch (InterruptedException e)
      {
         executor.shutdownNow();
         Thread.currentThread().interrupt();
      }

      return result;
   }

   /**
    * Get monomials for all powers of x, y and z from the zeroeth order up to a
    * given order, for a given image dimension.
    *
    * @param order  power of polynomial, must be non-negative and not greater than {@link #MAX_ORDER}.
    * @param width  the image width.
    * @param height the image height.
    * @param depth  the image depth.
    * @return a set of monomials for all powers of x, y and z from order 0
    * up to the given order, for an image with the given dimensions. The monomials will be in the correct order for
    * subsequently fitting the polynomial coefficients using linear least squares.
    * @throws IllegalArgumentException if the order is less than zero, or greater than {@link #MAX_ORDER}.
    */
   private static TreeSet<Monomial> monomialsUpTo(final int order,
                                                  final int width,
                                                  final int height,
                                                  final int depth)

   {
      if (order < 0)
         throw new IllegalArgumentException("order must be non-negative and not greater than " + MAX_ORDER);

      if (order > MAX_ORDER)
         throw new IllegalArgumentException("order " + order + " is greater than maximum allowed (" + MAX_ORDER + ")");

      // These are the largest pixel indices along each axis.
      final int[] dims = new int[]{width - 1, height - 1, depth - 1};
      final TreeSet<Monomial> monomials = new TreeSet<>();

      // start with monomial for order=0 (the constant)
      TreeSet<Monomial> prevList =
         new TreeSet<>();
      prevList.add(new Monomial(0, 0, 0));
      monomials.addAll(prevList);

      // Degree-n terms come from raising one power of each degree n-1 term, and the TreeSet drops
      // repeats, e.g. xy reached from both x and y. In 3-D, degree n adds (n+1)(n+2)/2 terms, so
      // order 2 totals 1 + 3 + 6 = 10.
      for (int n = 1; n <= order; n++)
      {
         // construct a list of multi-exponent indices for powers of the monomials
         // from order=1 up to this order, for the 3 spatial dimensions
         // for each dimension, we only go up to the maximum size of the image in that dimension
         final TreeSet<Monomial> localList =
            new TreeSet<>();

         for (final Monomial m : prevList)
         {
            // The test uses the full order, not n. An axis gets no powers at all unless its
            // largest index is at least order. So depth 1 gives no z terms, and order 3 on a
            // 3-pixel-wide image gives no x terms.
            if (order <= dims[0])
               localList.add(m.incrementX());
            if (order <= dims[1])
               localList.add(m.incrementY());
            if (order <= dims[2])
               localList.add(m.incrementZ());
         }

         monomials.addAll(localList);
         prevList = localList;
      }

      return monomials;
   }

   /**
    * Evaluate polynomial terms up to a given order. The ordering will be
    * consistent with the output from {@link #monomialsUpTo}.
    *
    * @param order the order to which the multipliers should be calculated, up
    *              to a maximum of {@link #MAX_ORDER}.
    * @param x     x-co-ordinate of the search co-ordinate field.
    * @param y     y-co-ordinate of the search co-ordinate field.
    * @param z     z-co-ordinate of the search co-ordinate field.
    * @return the value of each term at the given point.
    */
   float[] evaluateTerms(final int order, final float x, final float y, final float z)
   {
      if (order > MAX_ORDER)
         throw new IllegalArgumentException("order " + order + " is greater than maximum allowed (" + MAX_ORDER + ")");

      // evaluate each monomial at the given point
      final float[] terms = new float[this.termCount];
      int term = 0;
      // Terms follow this.monomials, matching the column layout used when fitting. The order
      // argument is only range-checked.
      for (final Monomial m : this.monomials)
         terms[term++] = m.evaluate(x, y, z);
      return terms;
   }

   /**
    * Main program for testing.
    *
    * @param args command line arguments, not used.
    */
   public static void main(String[] args)
   {
      System.out.println("Polynomials in 2-D:");
      for (int o : new int[]{0, 1, 2, 3, 4})
      {
         System.out.println("Order=" + o);
         // Depth 1, so only x and y terms appear.
         for (Monomial m : monomialsUpTo(o, 256, 256, 1))
            System.out.print(m + ", ");
         System.out.println("");
      }
      // and for 3 dimensions
      System.out.println("Polynomials in 3-D:");
      for (int o : new int[]{0, 1, 2, 3, 4})
      {
         System.out.println("Order=" + o);
         for (Monomial m : monomialsUpTo(o, 256, 256, 256))
            System.out.print(m + ", ");
         System.out.println("");
      }
   }

}
