package com.velsavia.multisliceimage.roi;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.CoordinateSystem;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.SVG;

import java.awt.geom.Point2D;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;

/**
 * The ROI class representing an open (non-closed) cubic spline.
 */
public class OpenSplineROI
     extends    SplineROI
  implements    EditableOutlineROI,
                LinearROI,
                RegularROI,
                RotatableROI,
                StretchableROI,
                Cloneable
{
  /**
   * A string description of this kind of ROI.
   */
  private static final String OPEN_SPLINE_DESCRIPTION = "OpenSpline";

  /**
   * The resource name of the SVG file holding the ROI's icon.
   */
  private static final String OPEN_SPLINE_RESOURCE_NAME = "svg/OpenSplineROI.svg";

  /**
   * The ROI button icon.
   */
  private final static Icon ICON = SVG.getIcon ( OpenSplineROI.class,
                                                 OPEN_SPLINE_RESOURCE_NAME,
                                                 20, 20 );
  /**
   * Number of equal steps in the spline parameter used to measure length. The length is the sum of
   * straight chords between samples, so it slightly underestimates a curved line.
   */
  private static final int N_LENGTH_CALCULATION_STEPS = 10000;

  /**
   * An empty constructor for an open spline ROI.
   */
  OpenSplineROI()
  {
    super();
    // Set after the superclass constructor has run, so this ROI is always open whatever that
    // constructor set.
    this.closed = false;  // always open
  }
  
  /**
   * Constructs an open spline ROI, using X and Y coordinates and a given ROI state.
   * The points are checked by this constructor.
   * @param xs      an array of X coordinates (not null).
   * @param ys      an array of Y coordinates (not null).
   * @param state   the state for the new ROI (not null).
   */
  public OpenSplineROI ( double xs[],
                         double ys[],
                         ROIState state )
  {
    super ( xs,
            ys,
            false,    // line is open
            (byte)0,  // use default colour
            state,
            true );   // check the integrity of the parameters
  }

  /**
   * Full constructor. The closed flag is always passed as false; checkPoints chooses whether the
   * superclass checks the points.
   */
  public OpenSplineROI ( final double xs[],
                         final double ys[],
                         final byte colour,
                         final ROIState state,
                         final boolean checkPoints )
  {
    super ( xs,
            ys,
            false,    // line is open
            colour,
            state,
            checkPoints );
  }

  public OpenSplineROI ( final SplineROI roi )
  {
    // Takes the points, user colour and state of the other spline, and always checks the points.
    this ( roi.xpts,
           roi.ypts,
           roi.getUserColour(),
           roi.getState(),
           true );
  } // constructor

  /**
   * Returns zero. The square area of a (non-closed) line is zero.
   * @return  0.
   */
  @Override
  public double getSquareArea()
  {
    return 0.0;
  }

  /**
   * Calculates and returns the length of the splined line, in mm.
   * @return  The length of the ROI in mm.
   */
  @Override
  public double getLength()
  {
    // The knot points may have moved since the splines were last built, so rebuild before
    // sampling.
    this.recalculateSplines();  // calculate spline for new points

    // sum the lengths of short straight segments along the spline
    double length = 0.0;
    // For example, with sMax = 5 each step is 0.0005. s is summed step by step, so rounding can
    // leave the last sample a little off sMax.
    final double step = this.sMax / ( double ) N_LENGTH_CALCULATION_STEPS;
    double s = 0.0;
    double prevX = this.xSpline.evaluate ( s );
    double prevY = this.ySpline.evaluate ( s );
    for ( int i = 0; i < N_LENGTH_CALCULATION_STEPS; i++ )
    {
      s += step;
      final double x = this.xSpline.evaluate ( s );
      final double y = this.ySpline.evaluate ( s );
      final double dx = x - prevX;
      final double dy = y - prevY;
      length += StrictMath.sqrt ( ( dx * dx ) + ( dy * dy ) );
      prevX = x;
      prevY = y;
    }

    return length;
  }
  
  /**
   * Calculates and returns the length of the line, in pixels.
   * @param pixelWidth The pixel width, in mm/pix.
   * @param pixelHeight  The pixel height, in mm/pix.
   *
   * @return  The length in pixels
   */
  @Override
  public double getLengthPix(final float pixelWidth, final float pixelHeight)
  {
    this.recalculateSplines();  // calculate spline for new points

    double length = 0.0;
    final double step = this.sMax / ( double ) N_LENGTH_CALCULATION_STEPS;
    double s = 0.0;
    double prevX = this.xSpline.evaluate ( s );
    double prevY = this.ySpline.evaluate ( s );
    for ( int i = 0; i < N_LENGTH_CALCULATION_STEPS; i++ )
    {
      s += step;
      final double x = this.xSpline.evaluate ( s );
      final double y = this.ySpline.evaluate ( s );
      // Each component is divided by its own pixel size before squaring, so non-square pixels are
      // handled. For example, dx = 1 mm with pixelWidth = 0.5 counts as 2 pixels.
      final double dx = ( x - prevX ) / pixelWidth;
      final double dy = ( y - prevY ) / pixelHeight;
      length += StrictMath.sqrt ( ( dx * dx ) + ( dy * dy ) );
      prevX = x;
      prevY = y;
    }

    return length;
  }
  
  /**
   * Get an intensity profile taken from underneath this ROI.
   *
   * @param image         the image from which to get the intensity profile
   * @param dataType      data type of the image
   * @param nCols         number of columns in the image
   * @param nRows         number of rows in the image
   * @param nImages       number of images in the image
   * @param pixelWidth    pixel width of the image in mm
   * @param pixelHeight   pixel height of the image in mm
   * @param complexMode   the complex mode to use for complex data.
   *
   * @return  The generated intensity profile, with X values as the distance along
   *          the ROI and Y values as the pixel intensity.
   */
  @Override
  public Point2D[] getIntensityProfile ( final Object image,
                                         final PixelDataType dataType,
                                         final int nCols,
                                         final int nRows,
                                         final int nImages,
                                         final float pixelWidth,
                                         final float pixelHeight,
                                         final ComplexMode complexMode )
  {
    // Works on the polyline from toIrregular(), so the profile follows that approximation rather
    // than the exact spline.
    return this.toIrregular().getIntensityProfile ( image,
                                                    dataType,
                                                    nCols,
                                                    nRows,
                                                    nImages,
                                                    pixelWidth,
                                                    pixelHeight,
                                                    complexMode );
  }

  @Override
  public synchronized ROIStats getStats ( final Object image,
                                          final PixelDataType dataType,
                                          final int nCols,
                                          final int nRows,
                                          final int nImages,
                                          final float pixelWidth,
                                          final float pixelHeight,
                                          final MaskAction maskAction,
                                          final MaskMode maskMode,
                                          final double maskThreshold,
                                          final PrintStream errStream,
                                          final boolean includeMask,
                                          final ComplexMode complexMode )
  {
    // Stats are taken from the polyline approximation; the line itself encloses no area.
    return this.toIrregular().getStats ( image,
                                         dataType,
                                         nCols,
                                         nRows,
                                         nImages,
                                         pixelWidth,
                                         pixelHeight,
                                         maskAction,
                                         maskMode,
                                         maskThreshold,
                                         errStream,
                                         includeMask,
                                         complexMode );
  }

  @Override
  public void writeCoordinates ( final AffineTransform3D transform,
                                 final int nCols,
                                 final int nRows,
                                 final int nImages,
                                 final float pixelWidth,
                                 final float pixelHeight,
                                 final float sliceSpacing,
                                 final int frame,
                                 final CoordinateSystem coordinateSystem,
                                 final PrintStream stream )
  {
    this.toIrregular().writeCoordinates ( transform,
                                          nCols,
                                          nRows,
                                          nImages,
                                          pixelWidth,
                                          pixelHeight,
                                          sliceSpacing,
                                          frame,
                                          coordinateSystem,
                                          stream );
  }

  @Override
  public synchronized CurvedLineROI toIrregular()
  {
    this.recalculateSplines();  // make sure we have an up to date spline

    // Angle limit in degrees that sets how finely curved parts are sampled.
    final double maxAngleDeg = 2.0;

    final double maxAngleRad = maxAngleDeg * Math.PI / 180.0;
    double s = 0.0;
    // Caps each step at 1/100 of the parameter range, so even a straight spline gives at least
    // about 100 points.
    double maxStep = sMax / 100.0;
    double sLast = 0.0;
    final List<Point2D.Double> points = new ArrayList<>();
    double sThisStep;
    while ( s < sMax )
    {
      sLast = s;
      points.add ( new Point2D.Double ( this.xSpline.evaluate ( s ),
                                        this.ySpline.evaluate ( s ) ) );
      final double xDash = this.xSpline.slope ( s );
      final double yDash = this.ySpline.slope ( s );
      final double velocity = Math.sqrt ( ( xDash * xDash ) + ( yDash * yDash ) );
      // Zero speed, for example where knots coincide, would divide by zero. The maximum step keeps
      // s moving forward.
      if ( velocity == 0 )
      {
        sThisStep = maxStep;
      }
      else
      {
        // step size limited so that the direction changes by at most the maximum angle
        final double angularRate = 1 / velocity;
        // For example, with speed 10 the step is 0.0349 / 10, about 0.0035, unless maxStep is
        // smaller.
        sThisStep = Math.abs ( angularRate ) * maxAngleRad;
        if ( sThisStep > maxStep )
          sThisStep = maxStep;
      }
      s += sThisStep;
    }
    // (sMax - sLast) * 100 < sMax means the last sample lies less than one maximum step (sMax /
    // 100) from the end. For example, with sMax = 2, a gap of 0.01 gives 1.0 < 2, so that sample
    // is dropped. When sMax is 0 the loop never runs and nothing is removed.
    final double pointsFromEnd = ( sMax - sLast ) * 100.0;
    if ( pointsFromEnd < sMax )
      points.remove ( points.size() - 1 ); // remove the last point, too close to the end
    // Always ends the polyline exactly at the spline's end point.
    points.add ( new Point2D.Double ( this.xSpline.evaluate ( sMax ),
                                      this.ySpline.evaluate ( sMax ) ) );

    try
    {
      final CurvedLineROI result = new CurvedLineROI ( points,
                                                       this.getState() );
      result.setSlice ( this.getSlice() );
      result.setUserColour ( this.getUserColour() );
      result.setAnnotation ( this.getAnnotation() );
      return result;
    }
    catch ( ROIException e )
    {
      // The points come from this spline, so a ROIException here is treated as an internal error
      // rather than a checked failure.
      throw new InternalError ( e.getMessage() );
    }
  } // toIrregular()

  /**
   * Replaces both ROIs' knots with nKnots-point approximations. It reverses the second ROI so that
   * its first knot is nearer the first ROI's first knot. nKnots must be at least 1 for the end
   * knots to exist.
   */
  public static void alignKnots ( final OpenSplineROI roi1,
                                  final OpenSplineROI roi2,
                                  final int nKnots )
  {
    // approximate both ROIs with the given number of knots
    final SplineROI coarse1 = roi1.approximate ( nKnots );
    final SplineROI coarse2 = roi2.approximate ( nKnots );

    // end knot points of the approximations
    final Point2D firstRoi1 = coarse1.getKnotPoint ( 0 );
    final Point2D firstRoi2 = coarse2.getKnotPoint ( 0 );
    final Point2D lastRoi1 = coarse1.getKnotPoint ( nKnots - 1 );
    final Point2D lastRoi2 = coarse2.getKnotPoint ( nKnots - 1 );

    // replace the points in the first ROI
    roi1.setKnotPoints ( coarse1.getKnotPoints() );

    // copy over knot points for the second ROI
    final Point2D[] knots = coarse2.getKnotPoints();

    // Reverse when roi2's start is farther from roi1's start than roi2's end is. A tie keeps the
    // original order.
    if ( firstRoi1.distance ( firstRoi2 ) > firstRoi1.distance ( lastRoi2 ) )
    {
      // reverse the direction of the knots
      for ( int i = 0; i < ( knots.length / 2 ); i++ )
      {
        // Swaps in place from both ends. With an odd count the middle knot stays where it is.
        final Point2D kp = knots[ i ];
        knots[ i ] = knots[ knots.length - i - 1 ];
        knots[ knots.length - i - 1 ] = kp;
      }
    }

    // set points
    roi2.setKnotPoints ( knots );
  } // alignKnots()


  @Override
  synchronized List<ROI> dilate ( final double distance,
                                  final AtomicInteger progressCount,
                                  final CancellableThread.Flag disposeFlag )
  {
    // Dilates the polyline approximation, not the exact spline.
    return this.toIrregular().dilate ( distance, progressCount, disposeFlag );
  }

  /**
   * Get a copy of this ROI.
   *
   * @return  a deep copy of this ROI.
   */
  @Override
  public ROI getCopy()
  {
    try
    {
      // The copy always starts in the NORMAL state, not this ROI's current state. This constructor
      // checks the points again.
      final OpenSplineROI result = new OpenSplineROI ( this.xpts,
                                                       this.ypts,
                                                       ROIState.NORMAL );
      result.setAnnotation ( this.getAnnotation() );
      result.setUserColour ( this.getUserColour() );
      result.setSlice ( this.getSlice() );
      return result;
    }
    catch ( ROIException e )
    {
      throw new InternalError ( "unexpected error during copy: " + e.getMessage() );
    }
  } // getCopy()

  /**
   * Creates and returns a copy of this OpenSplineROI.
   *
   * @return a copy of this OpenSplineROI.
   */
  @Override
  public OpenSplineROI clone()
  {
    return ( OpenSplineROI ) super.clone();
  } // clone()

  /**
   * Provide some useful information about this ROI for debugging purposes.
   *
   * @return  An information string.
   */
  @Override
  public String toString()
  {
    // A null point array is reported as "no" points instead of throwing.
    return this.getDescription() + " ROI with " + ( ( this.xpts == null ) ? "no" : this.xpts.length ) + " points";
  } // toString()

  /**
   * Gets a user-friendly short description of this ROI.
   *
   * @return A short description (one word).
   */
  @Override
  public String getDescription()
  {
    //noinspection AccessStaticViaInstance
    return this.getName();
  }

  /**
   * Gets the ROI interaction type to actually create this ROI type.
   *
   * @return  the interaction type (CLICK_POINTS, CLICK_DRAG_POINTS or CLICK_DRAG_RECT).
   */
  public static InteractionType getCreateInteractionType()
  {
    return InteractionType.CLICK_POINTS;
  }

  /**
   * Get a name for this kind of ROI.
   *
   * @return  A name, e.g. "Freehand"
   */
  public static String getName()
  {
    return ( OPEN_SPLINE_DESCRIPTION);
  } // getName()

  /**
   * Gets an icon to show in the ROI selection button.
   *
   * @return An appropriate icon.
   */
  public static Icon getButtonIcon()
  {
    return ( ICON );
  } // getIcon()
  
} // class OpenSplineROI
