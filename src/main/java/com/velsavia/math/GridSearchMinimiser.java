package com.velsavia.math;

import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.util.Arrays;

/**
 * Minimises a function by sampling a grid in variable space.
 */

public class GridSearchMinimiser
{
  /* ------------------------- PRIVATE VARIABLES ----------------------------- */

  /**
   * the number of objective function parameters.
   */
  private int nVars;

  /**
   * the centre of the grid in parameter space.
   */
  private final float start[];

  /**
   * the step size, in variable space, along each axis of the grid.
   */
  private final float step[];

  /**
   * the number of steps to use along each axis of the grid.
   */
  private final int steps[];

  /**
   * the function to minimise.
   */
  private ObjectiveFunction function = null;

  /**
   * the parent monitor.
   */
  private final MonitorWorker monitor;

  /**
   * Object to print "twiddler" to System.out.
   */
  Twiddler twiddler = null;


  /* ------------------------------------------------------------------------- */
  /* ----------------------------- CONSTRUCTORS ------------------------------ */

  /**
   * Creates a minimiser with no monitor.
   *
   * @param function the function to minimise.
   * @param start    the centre of the grid in variable space.
   * @param step     the grid step size in each dimension, in variable space.
   * @param steps    the number of sample points in each dimension.
   * @throws InvalidArgumentException thrown if any arguments are invalid.
   */
  public GridSearchMinimiser(final ObjectiveFunction function,
                             final float[] start,
                             final float[] step,
                             final int[] steps)
    throws InvalidArgumentException
  {
    this(function, start, step, steps, (MonitorWorker)null, false);
  } // constructor


  /**
   * Creates a minimiser with an optional monitor.
   *
   * @param function the function to minimise.
   * @param start    the centre of the grid in variable space.
   * @param step     the grid step size in each dimension, in variable space.
   * @param steps    the number of sample points in each dimension.
   * @param monitor  an optional MonitorWorker; may be <code>null</code>.
   * @param twiddle  if <code>true</code> method will twiddle a twiddler
   * @throws InvalidArgumentException thrown if any arguments are invalid.
   */
  public GridSearchMinimiser(final ObjectiveFunction function,
                             final float[] start,
                             final float[] step,
                             final int[] steps,
                             final MonitorWorker monitor,
                             final boolean twiddle)
    throws InvalidArgumentException
  {
    // The grid dimension comes from start; step and steps must have at least as many entries.
    this.nVars = start.length;

    if (function.getNVars() != this.nVars)
      throw new InvalidArgumentException("the function to be minimised is not a function of the correct number of variables");
    this.function = function;

    // Copies are taken, so later changes to the caller's arrays do not move the grid.
    this.start = Arrays.copyOf(start, start.length);

    this.step = Arrays.copyOf(step, step.length);

    this.steps = Arrays.copyOf(steps, steps.length);

    this.monitor = monitor;
    if (twiddle)
      this.twiddler = new Twiddler();
  } // constructor


  /* ------------------------------------------------------------------------- */
  /* ----------------------------- METHODS ----------------------------------- */


  /**
   * Finds the minimum of the objective function within the grid.
   *
   * @return an array of floats containing the function parameters at the minimal point.
   * @throws CancelledException if minimisation is cancelled.
   */
  public float[] minimise()
    throws CancelledException
  {

    // Every grid point is visited, so the cost is the product of the steps entries: 100 x 90 =
    // 9000 evaluations in main.
    float location[] = new float[this.nVars];
    float bestLocation[] = new float[this.nVars];
    float locationStartPoint[] = new float[this.nVars];

    // If no value falls below Float.MAX_VALUE, for example when every value is NaN, bestLocation
    // stays all zeros.
    float minValue = Float.MAX_VALUE;
    final int alongCount[] = new int[this.nVars]; // steps along each axis

    // set locations to first point in grid
    for (int i = 0; i < this.nVars; i++)
    {
      alongCount[i] = 0;
      // The grid starts steps/2 steps below the centre and holds steps points, so it is not
      // symmetric for even counts. Example: centre 0, step 0.1 and 100 steps give -5.0 to 4.9.
      // Odd counts are centred exactly, so 5 steps start 2 steps below.
      locationStartPoint[i] = this.start[i] - (this.steps[i] / 2) * this.step[i];
      location[i] = locationStartPoint[i];
    }

    try
    {
      // visit every grid point, for an arbitrary number of axes
      do
      {
        final float value = this.function.eval(location, false);

        // The strict comparison keeps the first point visited among equal minima.
        if (value < minValue)
        {
          minValue = value;
          // record location of min value
          for (int i = 0; i < this.nVars; i++)
            bestLocation[i] = location[i];
        }

      } while (advance(this.nVars - 1, location, alongCount, locationStartPoint));

      return bestLocation;
    }
    finally
    {
      // Also runs on cancellation or on any exception.
      if (this.twiddler != null)
        this.twiddler.done();
    }
  } // minimise()


  /**
   * Auxiliary function to advance along each axis in turn.
   *
   * @param index             the index of the axis to advance along.
   * @param location          the current position along each axis.
   * @param alongCount        the steps so far along each axis.
   * @param locationStartPoint the start point in coordinates of each axis.
   * @return <code>false</code> iff the next axes to advance would be before the first axis.
   */
  private boolean advance(final int index,
                          final float[] location,
                          final int[] alongCount,
                          final float[] locationStartPoint)
  {
    // An index below 0 means axis 0 has wrapped, so every point has been visited.
    if (index < 0)
      return false;

    // Odometer order: the last axis moves fastest and carries into the axis before it when it
    // wraps. Each steps entry must be at least 1 for the wrap to be reached.
    location[index] += this.step[index];
    alongCount[index]++;
    if (alongCount[index] == this.steps[index])
    {
      alongCount[index] = 0;
      // Resets to the stored start instead of stepping back, so float rounding does not build up
      // across passes.
      location[index] = locationStartPoint[index];

      // advance one place more to the left
      return advance(index - 1, location, alongCount, locationStartPoint);
    }
    else
      return true;
  }


  /* ----------------------------- Main method, for testing ---------------------------------- */

  public static void main(String[] args)
  {
    final float a = 0.951f; // coefficient on x^2
    final float b = 0.75f; // coefficient on y^2
    final float c = 0.25f; // coefficient on x
    final float d = -0.375f; // coefficient on y
    final float e = -6.1256f; // the constant term

    System.out.println("Testing GridSearchMinimiser by minimising function:");
    System.out.println("z=" + a + "*x*x + " + b + "*y*y + " + c + "*x + " + d + "*y + " + e);

    // create a quadratic function
    final BivariateQuadratic quadraticFunction = new BivariateQuadratic(a, b, c, d, e);

    // set up minimiser parameters
    final float[] start =
      {
        0.0f, 0.0f /* x, y */
      };
    final float[] step =
      {
        0.1f, 0.1f  /* x step size, y step size */
      };
    final int[] steps =
      {
        100, 90  /* number of steps in x, y */
      };

    // do the minimisation
    try
    {
      final float[] solution =
        new GridSearchMinimiser(quadraticFunction,
                                start,
                                step,
                                steps,
                                (MonitorWorker)null,
                                false).minimise();

      System.out.println("GridSearchMinimiser's method determines minimum to be at x=" +
                           solution[0] + ", y=" + solution[1]);

      // The minimum of a*x^2 + c*x is at -c/(2a), and likewise for y.
      System.out.println("Analytical solution is at           x=" +
                           -c / 2f / a + ", y=" + -d / 2f / b);
    }
    catch (CancelledException ex)
    {
      System.err.println("Minimisation failed: " + ex.getMessage());
    }
    catch (InvalidArgumentException ex)
    {
      System.err.println("Minimisation failed: " + ex.getMessage());
    }

  } // main()

} // class GridSearchMinimiser
