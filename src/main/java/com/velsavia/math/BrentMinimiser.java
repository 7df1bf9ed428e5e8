package com.velsavia.math;

import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.util.Arrays;

/**
 * A class to implement Brent's method minimisation.
 * <p/>
 * A multi-dimensional function is minimised by performing a line minimisation along each
 * dimension in turn, halving the step sizes on each iteration until the minimum has converged.
 */
public class BrentMinimiser
{
   /**
    * In the convergence test the bound is tolerance*(|new|+|old|+EPSILON). When both values are
    * exactly 0 it stays positive, 1e-9*1e-10 for the test tolerance, instead of 0.
    */
   private static final float EPSILON = 1.0e-10f; // must be slightly difference from 0.0 in order to avoid zero range tolerance

   /**
    * The maximum number of iterations for the multi-dimensional minimisation.
    */
   private final int maxIterations;

   /**
    * The number of variables.
    */
   private int nVars;

   /**
    * The point at which to evaluate the function.
    */
   private final float[] point;

   /**
    * The vector denoting the direction in which to evaluate the function.
    */
   private final float[] direction;

   /**
    * The initial step sizes, one in each direction.
    */
   private final float[] steps;

   /**
    * The fractional tolerance of the minimum.
    */
   private final float tolerance;

   /**
    * The function to be minimised.
    */
   private ObjectiveFunction function = null;

   /**
    * The <code>MonitorWorker</code> object whose <code>checkCancelled</code> method is called during processing.
    */
   private final MonitorWorker monitor;

   /**
    * Twiddler thread, used to indicate that processing is happening.
    */
   Twiddler twiddler = null;

   /**
    * The current iteration in the multi-dimensional minimisation process.
    */
   private int iterationCount = 0;

   /**
    * Constructor.
    *
    * @param function the <code>ObjectiveFunction</code> to be minimised.
    * @param point the starting point at which to commence the minimisation.
    * @param steps the initial step sizes in each direction.
    * @param tolerance the fractional tolerance of the minimum.
    * @param maxIterations the maximum number of multidimensional iterations before finishing.
    */
   public BrentMinimiser(final ObjectiveFunction function,
                        final float[] point,
                        final float[] steps,
                        final float tolerance,
                        final int maxIterations)
           throws InvalidArgumentException
   {
      this(function, point, steps, tolerance, maxIterations, null, false);
   }

   /**
    * Constructor for use with a MonitorWorker.
    *
    * @param function the <code>ObjectiveFunction</code> to be minimised.
    * @param point the starting point at which to commence the minimisation.
    * @param steps the initial step sizes in each direction.
    * @param tolerance the fractional tolerance of the minimum.
    * @param maxIterations the maximum number of multidimensional iterations before finishing.
    * @param monitor the <code>MonitorWorker</code> object whose <code>checkCancelled</code> method will be called
    * in each step of the optimisation.
    * @param useTwiddler if set true, the twiddler thread is used to indicate that processing is occurring.
    */
   public BrentMinimiser(final ObjectiveFunction function,
                        final float[] point,
                        final float[] steps,
                        final float tolerance,
                        final int maxIterations,
                        final MonitorWorker monitor,
                        final boolean useTwiddler)
           throws InvalidArgumentException
   {
      // point and steps are copied, so minimise() never changes the caller's arrays. Only the
      // first nVars entries of steps are read, so steps must be at least as long as point.
      this.nVars = point.length;
      if (function.getNVars() != this.nVars)
         throw new InvalidArgumentException("the function to be minimised is not a function of the correct number of variables");
      this.function = function;
      this.tolerance = tolerance;
      this.maxIterations = maxIterations;
      this.monitor = monitor;
      // The twiddler is stopped by done() in the finally block of minimise().
      if (useTwiddler)
          this.twiddler = new Twiddler();

      this.point = new float[this.nVars];
      this.direction = new float[this.nVars];
      this.steps = new float[this.nVars];

      for (int i = 0; i < this.nVars; i++)
      {
         this.point[i] = point[i];
         this.steps[i] = steps[i];
      }
   } // BrentMinimiser constructor

   /**
    * Calculate the minimum of the given function.
    *
    * @return the point at which the minimum occurs.
    * @throws NotFittedException this Exception is thrown if the minimisation fails, for example due to numerical problems.
    * @throws CancelledException this Exception is thrown if the minimisation is cancelled along the way by the user, e.g. by pressing Cancel on a Monitor.
   */
   public float[] minimise()
           throws NotFittedException, CancelledException
   {
      try
      {
         float minimum = Float.MAX_VALUE, startMinimum;

         // startMinimum holds the function value at the start of the current pass over all axes.
         startMinimum = this.function.eval(this.point, false);

         int nOneDimensionalMinimisations = 0;

         this.iterationCount = 0;
         // Each pass runs one line minimisation per coordinate axis, then compares the value after
         // the pass with the value before it. It has converged when 2|new-old| <=
         // tolerance*(|new|+|old|+EPSILON). Example: old=10, new=9.995, tolerance 1e-3 gives 0.01
         // <= 0.019995, so the loop stops.
         while (this.iterationCount < this.maxIterations)
         {
            // minimise along each direction in turn:
            for (int i = 0; i < this.nVars; i++)
            {
               // set the gradient vector:
               Arrays.fill(this.direction, 0.0f);
               this.direction[i] = 1.0f;
               // The line minimiser gets the point and a unit axis vector. Its returned value is
               // the one used in the convergence test.
               minimum = LineMinimiser.minimiseAlong(this.point,
                                                       this.direction,
                                                       this.steps[i],
                                                       this.tolerance,
                                                       this.function,
                                                       false);
               nOneDimensionalMinimisations++;
               if (this.twiddler != null)
                  this.twiddler.twiddle();

               // Cancellation is checked after every line minimisation and propagates out as
               // CancelledException.
               if (this.monitor != null)
                  this.monitor.checkCancelled("Optimisation step " + Integer.toString(nOneDimensionalMinimisations));
                  // we can go on forever, so no progress reported

            } // for (i = 0; i < nVars; i++)

            // Check for convergence:
            if ((2.0 * StrictMath.abs(minimum - startMinimum) <= this.tolerance * (StrictMath.abs(minimum) + StrictMath.abs(startMinimum) + EPSILON)))
               // done!
               break;

            // If we reach here, we can't consider ourselves done.
            // So update startMinimum before continuing:
            startMinimum = this.function.eval(this.point, false);

            // Halving the steps after each unconverged pass makes later line searches start finer.
            // The halved steps stay in this object and carry over to any later call.
            for (int i = 0; i < this.nVars; i++)
               this.steps[i] /= 2.0f;

            this.iterationCount++;
         } // while
         // A break leaves iterationCount below maxIterations, so reaching the limit means no pass
         // met the convergence test.
         if (this.iterationCount >= this.maxIterations)
            throw new NotConvergedException("Brent minimiser failed to converge after " +
                                                    this.maxIterations +
                                                    " iterations");
      } // try
      catch (InvalidArgumentException e)
      {
         // Argument problems raised during a line minimisation reach the caller as a failed fit.
         throw new NotFittedException(e.getMessage());
      } // catch
      finally
      {
         // close down the twiddler thread:
         if (this.twiddler != null)
            this.twiddler.done();
      }

      // The returned array is this object's own point field, not a copy.
      return this.point;
   } // minimise(...)

   /**
    * Gets the current iteration count.
    *
    * @return the current iteration in the multidimensional minimisation process.
    */
   public int getIterationCount()
   {
      return this.iterationCount;
   }

   /**
    * Test program for the Brent minimisation routine.
    */
   public static void main(final String[] args)
   {
      final float a = 0.951f;
      final float b = 0.75f;
      final float c = 0.25f;
      final float d = -0.375f;
      final float e = -6.1256f;

      System.out.println("Testing SerialBrentMinimiser by minimising function:");
      System.out.println("z=" + a + "*x*x + " + b + "*y*y + " + c + "*x + " + d + "*y + " + e);
      BivariateQuadratic quad = new BivariateQuadratic(a, b, c, d, e);

      final float[] start = new float[]{10.0f, -10.0f};

      // initial step sizes:
      final float[] step = new float[]{1.0f, 1.0f};

        final int maxIterations = 5;
      try
      {
         BrentMinimiser minimiser = new BrentMinimiser(quad,
                                       start,
                                       step,
                                       1.0e-9F,
                                       maxIterations,
                                       null, // no monitor
                                       false); // no twiddler
         final float[] min = minimiser.minimise();

        System.out.println("SerialBrentMinimiser's method determines minimum to be at x=" + min[0] + ", y=" + min[1]);
        // For z=a*x*x+b*y*y+c*x+d*y+e the gradient is zero at x=-c/(2a), y=-d/(2b), here about
        // -0.1314 and 0.25.
        System.out.println("Analytical solution is at           x=" + (-c / 2.0f / a) + ", y=" + (-d / 2.0f / b));
      }
      catch (CancelledException e1)
      {
         System.err.println("Minimisation failed: " + e1.getMessage());
      }
      catch (InvalidArgumentException e1)
      {
         System.err.println("Minimisation failed: " + e1.getMessage());
      }
      catch (NotFittedException e1)
      {
         System.err.println("Minimisation failed: " + e1.getMessage());
      }
   } // main()

} // BrentMinimiser
