package com.velsavia.multisliceimage.roi;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A subclass of Area that can calculate the square area of the shapes it encloses.
 */
class ROIArea extends java.awt.geom.Area
{
  /**
   * Public constructor.
   */
  public ROIArea()
  {
    super();
  }

  /**
   * Constructs an area from a Shape.
   *
   * @param path the Shape.
   */
  public ROIArea ( final Shape path )
  {
    super ( path );
  }

  /**
   * Get the area enclosed by the non-self-intersecting polygon(s) of this Area.
   *
   * @return the square area.
   * @throws ROIException if the ROI outline was not closed.
   */
  public double getSquareArea()
    throws ROIException
  {
    if ( this.isEmpty() ) // empty ROI
      return ( 0.0 );

    // A null transform gives the path in its own coordinates.
    PathIterator pathIterator = this.getPathIterator ( (AffineTransform) null );

    // Curved segments are flattened to straight lines within 0.01, because the area routine
    // accepts only SEG_LINETO and SEG_CLOSE.
    if ( ! this.isPolygonal() )
      pathIterator = new FlatteningPathIterator ( pathIterator, 0.01 );

    return ( this.getSquareArea ( pathIterator ) );
  } // getSquareArea()

  /**
   * Shoelace sum over each closed sub-path. Every sub-path must start with SEG_MOVETO and end with
   * SEG_CLOSE, or ROIException is thrown. For example, the square (0,0),(1,0),(1,1),(0,1) gives
   * terms 0+1+1+0 = 2, so the area is 1.
   */
  double getSquareArea ( final PathIterator pathIterator )
    throws ROIException
  {
    return ( StrictMath.abs ( this.getSignedSquareArea ( pathIterator ) ) );
  } // getSquareArea()

  private double getSignedSquareArea ( final PathIterator pathIterator )
    throws ROIException
  {
    double area = 0.0;
    if ( ( pathIterator == null )
         || pathIterator.isDone() )
      return ( 0.0 ); // empty ROI

    final float coords[] = new float[6];
    int segType = pathIterator.currentSegment ( coords );
    pathIterator.next();
    if ( segType != PathIterator.SEG_MOVETO )
      throw new ROIException ( "expected SEG_MOVETO as first PathIterator segment, got " + segTypeString ( segType, coords ) );
    // A lone SEG_MOVETO encloses nothing.
    if ( pathIterator.isDone() )
      return ( 0.0 ); // empty ROI

    final double start[] = new double[2];
    start[0] = coords[0];
    start[1] = coords[1];

    double lastX = start[0];
    double lastY = start[1];
    final double current[] = new double[2];

    while ( ! pathIterator.isDone() )
    {
      segType = pathIterator.currentSegment ( coords );
      pathIterator.next();
      switch ( segType )
      {
        case PathIterator.SEG_LINETO:
          current[0] = coords[0];
          current[1] = coords[1];
          area += ( ( lastX * current[1] ) - ( current[0] * lastY ) );
          lastX = current[0];
          lastY = current[1];
          break;

        case PathIterator.SEG_CLOSE:
          area += ( ( lastX * start[1] ) - ( start[0] * lastY ) );
          // add the area of any following closed sub-paths
          return ( ( area / 2.0 ) + this.getSignedSquareArea ( pathIterator ) );

        default:
          throw new ROIException ( "Expected SEG_LINETO or SEG_CLOSE as PathIterator segment, got " + segTypeString ( segType, coords ) );
      } // switch()
    } // while()

    throw new ROIException ( "iterator finished without SEG_CLOSE" );
  } // getSquareArea()
  

  /**
   * Returns a bounding box that fits tightly around the shapes in this Area.
   * @return the bounding box.
   */
  @Override
  public synchronized Rectangle2D getBounds2D()
  {
    // Curves are flattened, so only the first coordinate pair of each segment is used.
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    PathIterator iter = this.getPathIterator ( (AffineTransform) null, 0.01 );
    double[] coords = new double[6];

    // An empty area gives the superclass bounds instead of infinite values.
    if ( this.isEmpty() )
      return super.getBounds2D();

    while ( !iter.isDone() )
    {
      if ( iter.currentSegment ( coords ) != PathIterator.SEG_CLOSE )
      {
        double x = coords[0];
        double y = coords[1];
        if ( x < minX ) minX = x;
        if ( y < minY ) minY = y;
        if ( x > maxX ) maxX = x;
        if ( y > maxY ) maxY = y;
      }
      iter.next();
    }
    return new Rectangle2D.Double ( minX, minY, maxX - minX, maxY - minY );
  } // getBounds2D()
  
  // our own version of contains, that doesn't fully conform to the spec
  boolean quickContains ( final double x,
                          final double y,
                          final double width,
                          final double height )
  {
    // Tests only the four corners and the centre. A concave area can return true while part of the
    // rectangle lies outside it.
    return ( ( this.contains ( x, y ) ) &&               // top-left
             ( this.contains ( x + width, y ) ) &&         // top-right
             ( this.contains ( x, y + height ) ) &&        // bottom-left
             ( this.contains ( x + width, y + height ) ) && // bottom-right
             ( this.contains ( x + width / 2.0, y + height / 2.0 ) ) ); // middle
  } // quickContains()
  
  
  
  /**
   * Returns null, not an empty array, for an empty area. The list has one point per non-close
   * segment, so a sub-path's start point appears with its other vertices.
   */
  static synchronized Point2D[] getVertices ( final Area area )
  {
    if ( area.isEmpty() )
    {
      return ( null );
    }
    PathIterator pathIterator = area.getPathIterator ( (AffineTransform) null );
    final ArrayList<Point2D> vertices = new ArrayList<Point2D>( 20 );

    double coords[] = new double[6];
    while ( !pathIterator.isDone() )
    {
      if ( pathIterator.currentSegment ( coords ) != PathIterator.SEG_CLOSE )
      {
        vertices.add ( new Point2D.Double ( coords[0], coords[1] ) );
      }
      pathIterator.next();
    }
    return ( vertices.toArray ( new Point2D.Double[vertices.size()] ) );
  } // getVertices()
  
  
  /**
   * Only the first coordinate pair is shown. It is meant for error messages.
   */
  static String segTypeString ( final int segType, final float[] coords )
  {
    switch ( segType )
    {
      case PathIterator.SEG_MOVETO:
        return ( "SEG_MOVETO " + coords[0] + ", " + coords[1] );
      case PathIterator.SEG_LINETO:
        return ( "SEG_LINETO " + coords[0] + ", " + coords[1] );
      case PathIterator.SEG_QUADTO:
        return ( "SEG_QUADTO " + coords[0] + ", " + coords[1] );
      case PathIterator.SEG_CUBICTO:
        return ( "SEG_CUBICTO " + coords[0] + ", " + coords[1] );
      case PathIterator.SEG_CLOSE:
        return ( "SEG_CLOSE" );
    }
    return ( "SEG_UNKNOWN" );
  } // segTypeString()


  static String segTypeString ( final int segType, final double[] coords )
  {
    switch ( segType )
    {
      case PathIterator.SEG_MOVETO:
        return ( "SEG_MOVETO " + coords[0] + ", " + coords[1] );
      case PathIterator.SEG_LINETO:
        return ( "SEG_LINETO " + coords[0] + ", " + coords[1] );
      case PathIterator.SEG_QUADTO:
        return ( "SEG_QUADTO " + coords[0] + ", " + coords[1] );
      case PathIterator.SEG_CUBICTO:
        return ( "SEG_CUBICTO " + coords[0] + ", " + coords[1] );
      case PathIterator.SEG_CLOSE:
        return ( "SEG_CLOSE" );
    }
    return ( "SEG_UNKNOWN" );
  } // segTypeString()


  /**
   * Gets a String description of this Area's path iterator.
   * @return A description of the ROI as a String.
   */
  @Override
  public String toString()
  {
    final PathIterator pathIterator = this.getPathIterator( (AffineTransform) null );
    return ( pathIterator.toString() );
  } // toString()

} // ROIArea class
