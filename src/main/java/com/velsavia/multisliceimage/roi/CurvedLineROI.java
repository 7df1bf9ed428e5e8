package com.velsavia.multisliceimage.roi;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.CoordinateSystem;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

import org.jogamp.vecmath.Point2d;

/**
 * A curved line ROI.
 * <p>
 * The curved line is defined by the user dropping x,y anchor points by means of single mouse clicks,
 * and is drawn as straight segments joining its vertices.
 */
public class CurvedLineROI extends IrregularROI implements LinearROI, RegularROI
{
  /**
   * The description of the curved line ROI.
   */
  private static final String CURVED_LINE_DESCRIPTION = "CurvedLine";

  /**
   * The name of the SVG resource that draws the curved line ROI.
   */
  private static final String CURVED_LINE_RESOURCE_NAME = "svg/CurvedLineROI.svg";

  /**
   * An Icon showing a representation of this ROI.
   */
  private static final Icon ICON = SVG.getIcon(CurvedLineROI.class,
                                               CURVED_LINE_RESOURCE_NAME,
                                               20,
                                               20);

  /**
   * Creates an empty <code>CurvedLineROI</code>.
   */
  CurvedLineROI()
  {
    super();
  } // constructor

  /**
   * Constructs a <code>CurvedLineROI</code> with a given set of vertices.
   *
   * @param xpts  the x vertices, in mm.
   * @param ypts  the y vertices, in mm.
   * @param nPoints number of points in the input arrays.
   * @param state the {@link ROIState} state of the new ROI.
   */
  public CurvedLineROI(double[] xpts,
                       double[] ypts,
                       int nPoints,
                       ROIState state)
  {
    super(xpts, ypts, nPoints, (byte) 0, state, true);
  } // constructor

  /**
   * Create a new <code>CurvedLineROI</code>.
   *
   * @param points            a list of x, y co-ordinates definining the line.
   * @param state  the {@link ROIState} state of the new ROI.
   */
  public CurvedLineROI(List<Point2D.Double> points,
                       ROIState state)
  {
    super(points, state);
  } // constructor

  /**
   * Create a new <code>CurvedLineROI</code>.
   * <p>
   * This constructor is intended to create the ROI from points in pixels.
   *
   * @param points            a list of x, y pixel coordinates defining the line.
   * @param ncols             width of the target image, in pixels.
   * @param nrows             height of the target image, in pixels.
   * @param pixelWidth        pixel width, in mm.
   * @param pixelHeight       pixel height, in mm.
   * @param boundaryMode      the {@link BoundaryMode} describing the mode of boundary
   *                          processing which the ROI should undergo.
   * @param state  the {@link ROIState} state of the new ROI.
   *
   * @throws ROIException if the input vertices do not comprise a valid line.
   */
  public CurvedLineROI(final List<Point2D.Double> points,
                       final int ncols,
                       final int nrows,
                       final float pixelWidth,
                       final float pixelHeight,
                       final byte boundaryMode,
                       final ROIState state)
    throws ROIException
  {
    super(points,
          ncols,
          nrows,
          pixelWidth,
          pixelHeight,
          boundaryMode,
          false,
          false,
          state);
  } // constructor

  /**
   * Gets the {@link InteractionType} used to create a new <code>CurvedLineROI</code>.
   *
   * @return the type of interaction required to create an ROI of this type.
   */
  public static InteractionType getCreateInteractionType()
  {
    return InteractionType.CLICK_OUTLINE;

  } // method getCreateInteractionType

  /**
   * Move this <code>CurvedLineROI</code> to a new position.
   *
   * @param x the new x position.
   * @param y the new y position.
   */
  public synchronized void move(final double x, final double y)
  {
    this.move(x,
              y,
              1.0,
              1.0);

  } // method move


  /**
   * Gets a preceding {@link Handle} in the collection of all {@link Handle}s
   * forming this <code>CurvedLineROI</code>.
   *
   * @param handle the current {@link Handle}.
   *
   * @return the preceding {@link Handle} in the collection. or null if at the start of
   * the collection.
   */
  public Handle getPrecedingVisibleHandle(Handle handle)
  {
    if (handles != null)
    {
      for (int i = 0; i < handles.length; i++)
      {
        if (handles[i].equals(handle))
        {
          // Searches backwards from the matched handle for the nearest visible vertex handle.
          // Returns null if there is none, or if handle is not in the array.
          i--;
          for (; i >= 0; i--)
          {
            if (handles[i] instanceof VertexHandle && ((VertexHandle)handles[i]).isVisible())
              return handles[i];
          }
          return null;
        }
      }
    }
    return null;

  } // method getPrecedingVisibleHandle


  /**
   * Gets a following {@link Handle} in the collection of all {@link Handle}s
   * forming this <code>CurvedLineROI</code>.
   *
   * @param handle the current {@link Handle}.
   *
   * @return the following {@link Handle} in the collection, or null if at the end of
   * the collection.
   */
  public Handle getFollowingVisibleHandle(Handle handle)
  {
    if (handles != null)
    {
      for (int i = 0; i < handles.length; i++)
      {
        if (handles[i].equals(handle))
        {
          // Searches forwards from the matched handle for the nearest visible vertex handle.
          // Returns null if there is none, or if handle is not in the array.
          i++;
          for (; i < handles.length; i++)
          {
            if (handles[i] instanceof VertexHandle && ((VertexHandle)handles[i]).isVisible())
              return handles[i];
          }
          return null;
        }
      }
    }
    return null;

  } // method getFollowingVisibleHandle


  /**
   * Moves a vertex corresponding to a particular handle to new x,y vertices.
   *
   * @param position the position to which to move the vertex.
   * @param handle   the Handle to be moved.
   * @param ncols    the number of columns in the target image, in pixels.
   * @param nrows    the number of rows in the target image, in pixels.
   * @param xPixSize pixel dimension in x, in mm.
   * @param yPixSize pixel dimension in y, in mm.
   * @param snap     if true, snap the vertex to the nearest pixel centre or boundary.
   *
   * @throws ROIException if the edit is not allowed.
   */
  public synchronized void moveVertex(Point2D   position,
                                      Handle    handle,
                                      int       ncols,
                                      int       nrows,
                                      float     xPixSize,
                                      float     yPixSize,
                                      boolean   snap)
    throws ROIException
  {
    // vertex is the caller's own object, so snapping writes the snapped position back into
    // position.
    Point2D vertex = position;

    if (snap)
    {
      double xpix = this.mmPosToPix(vertex.getX(), xPixSize, ncols);
      double ypix = this.mmPosToPix(vertex.getY(), yPixSize, nrows);

      // either snap to the nearest pixel centre, or the nearest pixel boundary
      double snappedX, snappedY;
      // Centre snapping lands on half-integer pixel coordinates and boundary snapping on integers.
      // A pixel x of 3.7 becomes 3.5 or 4.0 respectively.
      if (ROIPreferencesDialog.getPreferredSnapCentre())
      {
        snappedX = StrictMath.floor(xpix) + 0.5;
        snappedY = StrictMath.floor(ypix) + 0.5;
      }
      else
      {
        snappedX = StrictMath.round(xpix);
        snappedY = StrictMath.round(ypix);
      }

      vertex.setLocation(this.pixPosToMm(snappedX,
                                         ncols,
                                         xPixSize),
                         this.pixPosToMm(snappedY,
                                         nrows,
                                         yPixSize));
    }

    if (handles != null)
    {
      // count the visible handles for later
      int nVisibleHandles = 0;
      // Counted before any point moves; this count decides whether hidden points are interpolated.
      for (Handle handle1 : handles)
        if (handle1 instanceof VertexHandle && ((VertexHandle)handle1).isVisible())
          nVisibleHandles++;

      double[] previousXs;
      double[] previousYs;
      for (int i = 0; i < handles.length; i++)
      {
        // look for the handle
        if (handles[i].equals(handle))
        {
          // move the vertex for the moving handle
          previousXs = Arrays.copyOf(xpts, nPoints);
          previousYs = Arrays.copyOf(ypts, nPoints);
          // Handle index i is used directly as the point index, so handles and vertices must be in
          // one-to-one order.
          xpts[i] = vertex.getX();
          ypts[i] = vertex.getY();

          // With fewer than three visible handles the hidden points stay where they are; only the
          // grabbed vertex moves.
          if (nVisibleHandles >= 3)
          {
            // The points between this handle and other handles have to be moved also.
            // We do this, perhaps crudely, by moving the between points proportional to
            // the distance between this handle and the closest other handles (if any).

            // Do the preceding handles first
            Handle precedingHandle = null;
            double xPrec = 0.0, yPrec = 0.0;
            List<Integer> precedingIndexes = new LinkedList<Integer>();
            // Walks forward from the moved handle, collecting hidden handles until the next
            // visible one, whose point becomes the far end for interpolation. Every handle after i
            // is cast to VertexHandle, so all handles here must be vertex handles.
            for (int j = i + 1; j < handles.length; j++)
            {
              // check for the next visible handle
              if (((VertexHandle) handles[j]).isVisible())
              {
                // found preceding handle
                precedingHandle = handles[j];
                xPrec = xpts[j];
                yPrec = ypts[j];
                break;
              }
              else
                precedingIndexes.add(j);
            }
            // if precedingHandle is non-null at this point there is a preceding handle, which we know must be visible,
            // and the indexes of the non-visible handles preceding this visible handle are in the List precedingIndexes.
            if (precedingHandle != null)
            {
              // precedingHandle is non-null - apply corrections to points between here and the preceding handle
              int intermediatePoints = precedingIndexes.size();
              double indexLinear = 1.0;
              for (int j : precedingIndexes)
              {
                // Hidden points are spread evenly between the moved vertex and the visible
                // neighbour. With 2 hidden points they sit 1/3 and 2/3 of the way along, in index
                // order outwards from the moved vertex.
                xpts[j] = vertex.getX() + indexLinear / (intermediatePoints + 1) * (xPrec - vertex.getX());
                ypts[j] = vertex.getY() + indexLinear / (intermediatePoints + 1) * (yPrec - vertex.getY());
                indexLinear++;
              }
            }

            // Do the following handles
            Handle followingHandle = null;
            double xFollow = 0.0, yFollow = 0.0;
            List<Integer> followingIndexes = new LinkedList<Integer>();
            // Same search as above, but walking backwards from the moved handle to the previous
            // visible one.
            for (int j = i - 1; j >= 0; j--)
            {
              // check for the previous visible handle
              if (((VertexHandle) handles[j]).isVisible())
              {
                // found following handle
                followingHandle = handles[j];
                xFollow = xpts[j];
                yFollow = ypts[j];
                break;
              }
              else
                followingIndexes.add(j);
            }
            // if followingHandle is non-null at this point there is a following handle, which we know must be visible,
            // and the indexes of the non-visible handles following this visible handle are in the List followingIndexes.
            if (followingHandle != null)
            {
              // followingHandle is non-null - apply corrections to points between here and the following handle
              int intermediatePoints = followingIndexes.size();
              double indexLinear = 1.0;
              for (int j : followingIndexes)
              {
                // This list is in descending index order, so the point nearest the moved vertex
                // gets the 1/(n+1) fraction, exactly as on the other side.
                xpts[j] = vertex.getX() + indexLinear / (intermediatePoints + 1) * (xFollow - vertex.getX());
                ypts[j] = vertex.getY() + indexLinear / (intermediatePoints + 1) * (yFollow - vertex.getY());
                indexLinear++;
              }
            }

          } // if at least three visible handles found
          try
          {
            this.checkIntegrity();
            super.move(); // set the shape and reallocate the handles (without problems)
          }
          catch (ROIException e)
          {
            // re-instate the previous locations
            this.nPoints = previousXs.length;
            this.xpts = previousXs;
            this.ypts = previousYs;
            throw e;
          }
          break;
        }
      }
    }

  } // method moveVertex


  /**
   * Get the square area of this <code>CurvedLineROI</code> in pixels.
   * <p>
   * Since this ROI is a line, the square area is defined to be zero.
   *
   * @return the square area of this <code>CurvedLineROI</code> in pixels, which is
   *         defined to be zero.
   */
  public double getSquareArea()
  {
    return 0.0;
  } // method getSquareArea


  /**
   * Delete a vertex from the Handle.
   *
   * @param handle the {@link Handle} which is to be deleted.
   *
   * @return true if the vertex was deleted, false if the line would be too short or the deletion failed.
   */
  public synchronized boolean deleteVertex(Handle handle)
  {
    int prevNPoints = handles.length;
    // At least two points must remain, so a two-point line cannot lose a vertex.
    if (prevNPoints > 2)
    {
      double[] newXpts = new double[prevNPoints - 1];
      double[] newYpts = new double[prevNPoints - 1];
      int nRemoved = 0;
      for (int i = 0; i < prevNPoints; i++)
      {
        // nRemoved == 0 makes sure only the first matching handle is dropped, even if equals
        // matches more than one.
        if (nRemoved == 0 && handles[i].equals(handle))
          nRemoved++; // don't copy this point
        else
        {
          // Handle index and point index are taken to coincide.
          newXpts[i - nRemoved] = xpts[i];
          newYpts[i - nRemoved] = ypts[i];
        }
      }
      // copy new points
      double[] prevXpts = xpts;
      double[] prevYpts = ypts;
      int nPrevPoints = nPoints;
      // The fields are replaced before the integrity check, which reads them; the old arrays are
      // held for rollback.
      nPoints = newXpts.length;
      xpts = newXpts;
      ypts = newYpts;

      try
      {
        this.checkIntegrity();
        super.move(); // set the shape and reallocate the handles (without problems)
      }
      catch (ROIException e) // highly unlikely
      {
        // put back the old arrays
        this.xpts = prevXpts;
        this.ypts = prevYpts;
        this.nPoints = nPrevPoints;
        // Rollback restores the points and the count, and the caller gets false instead of an
        // exception.
        return false;
      }
      return true;
    }
    return false;

  } // method deleteVertex


  /**
   * Insert two new vertices, centered on the supplied Handle.
   *
   * @param handle the centre {@link Handle}; the new vertices are inserted midway
   *               between this handle and its neighbours.
   *
   * @return true if successful.
   */
  public synchronized boolean insertTwoVertices(Handle handle)
  {
    // Rebuilds the handles first, so their indices match the current points before the search.
    super.move(); // set the shape and reallocate the handles

    double[] newXpts;
    double[] newYpts;

    if (handles != null)
    {
      int prevNPoints = handles.length;
      int insertedPoints = 0;
      int maxNewPoints = prevNPoints + 2;
      int insertPos = 0;
      for (int i = 0; i < prevNPoints; i++)
      {
        if (handles[i].equals(handle))
        {
          insertPos = i;
          // at either end only one vertex can be inserted
          if (insertPos == 0 || insertPos == prevNPoints - 1)
          {
            maxNewPoints = prevNPoints + 1;
            break;
          }
        }
      }

      // allocate arrays for new points
      newXpts = new double[maxNewPoints];
      newYpts = new double[maxNewPoints];

      for (int i = 0; i < prevNPoints; i++)
      {
        // For an inner handle B of A,B,C the result is A, mid(A,B), B, mid(B,C), C.
        if (i == insertPos) // the point where we're going to add the new vertices
        {
          if (i > 0)
          {
            newXpts[i] = (xpts[i] + xpts[i - 1]) / 2;
            newYpts[i] = (ypts[i] + ypts[i - 1]) / 2;
            insertedPoints++;
          }
          newXpts[i + insertedPoints] = xpts[i];
          newYpts[i + insertedPoints] = ypts[i];
          if (i < prevNPoints - 1)
          {
            insertedPoints++;
            newXpts[i + insertedPoints] = (xpts[i] + xpts[i + 1]) / 2;
            newYpts[i + insertedPoints] = (ypts[i] + ypts[i + 1]) / 2;
          }
        }
        else // just copy the points
        {
          newXpts[i + insertedPoints] = xpts[i];
          newYpts[i + insertedPoints] = ypts[i];
        }
      }
      // copy new points
      this.nPoints = newXpts.length;
      this.xpts = newXpts;
      this.ypts = newYpts;

      return true;
    }

    return false;

  } // insertTwoVertices method

  /**
   * Erase points under a mouse selection.
   * <p>
   * Returns a list of other ROIs, which are lines, which remain when the erase is done.
   *
   * @param points            a list of x, y pixel co-ordinates to be tracked by mouse selection.
   * @param mouseTrackWidth   the width of the mouse selection, in mm.
   * @param ncols             the number of columns (x size) of the target image, in pixels.
   * @param nrows             the number of rows (y size) of the target image, in pixels.
   * @param xPixSize          x pixel dimension, in mm.
   * @param yPixSize          y pixel dimension, in mm.
   *
   * @return list of other ROIs, which are lines, which remain after the erase is done.
   * This ROI is modified so that it contains just the line fragment which remains
   * after the erase.
   */
  public synchronized List<IrregularROI> erasePoints(final List<Point2D> points,
                                                     final float mouseTrackWidth,
                                                     final int   ncols,
                                                     final int   nrows,
                                                     final float xPixSize,
                                                     final float yPixSize)
  {
    List<IrregularROI> returnedIrregularROIs = new LinkedList<IrregularROI>();
    Point2D.Double lineStart = new Point2D.Double();
    Point2D.Double lineEnd = new Point2D.Double();
    double lineStartX, lineStartY, lineEndX, lineEndY;
    // Half the width lies on each side of the track centre line.
    double halfMouseTrackWidth = (double)mouseTrackWidth / 2.0;
    Rectangle2D.Double rectangle = new Rectangle2D.Double();
    Line2D.Double line = new Line2D.Double();
    int i;
    Point2D.Double startPoint, endPoint;

    // Fewer than two points form no segment, so the ROI is returned unchanged.
    if (xpts.length < 2) // line is too short to erase anything in it
    {
      returnedIrregularROIs.add(this);
      return returnedIrregularROIs;
    }
    boolean[] withinTrack = new boolean[xpts.length];
    for (i = 0; i < withinTrack.length; i++)
      withinTrack[i] = false; // set false by default

    if (points == null || points.size() == 0)
    {
      returnedIrregularROIs.add(this); // line is unchanged
      return returnedIrregularROIs;
    }

    // now deal with each line segment in turn.
    for (int j = 0; j < points.size() - 1; j++)
    {
      // get the start and end points of the line segment in mm
      lineStartX = this.pixPosToMm(points.get(j).getX(), ncols, xPixSize);
      lineStartY = this.pixPosToMm(points.get(j).getY(), nrows, yPixSize);
      lineEndX = this.pixPosToMm(points.get(j + 1).getX(), ncols, xPixSize);
      lineEndY = this.pixPosToMm(points.get(j + 1).getY(), nrows, yPixSize);
      lineStart.setLocation(lineStartX,
                            lineStartY);
      lineEnd.setLocation(lineEndX,
                          lineEndY);

      // The track rectangle is in the track's own frame. It starts at the origin, runs along +x
      // for the track segment length, and is centred on y = 0 with the full mouse track width.
      rectangle.setRect(0.0,
                        -halfMouseTrackWidth,
                        lineStart.distance(lineEnd),
                        2.0 * halfMouseTrackWidth);

      double deltaX = lineEnd.getX() - lineStart.getX();
      double deltaY = lineEnd.getY() - lineStart.getY();

      // ROI points are rotated by minus the track angle about the track start, so the track lies
      // along +x and the rectangle test needs no rotation. A track at 90 degrees is turned by -90
      // degrees.
      double trackAngle = StrictMath.atan2(deltaY, deltaX);
      // rotate the ROI points into the frame of the track
      double cos = StrictMath.cos(trackAngle);
      double sin = StrictMath.sin(trackAngle);
      double relX, relY;

      // test all the points within this ROI against the track
      for (i = 0; i < xpts.length - 1; i++)
      {
        // firstly, get start and end points of the line segment in mm, at the origin
        relX = xpts[i] - lineStart.getX();
        relY = ypts[i] - lineStart.getY();
        startPoint = new Point2D.Double(relX * cos + relY * sin,
                                        -relX * sin + relY * cos);
        relX = xpts[i + 1] - lineStart.getX();
        relY = ypts[i + 1] - lineStart.getY();
        endPoint = new Point2D.Double(relX * cos + relY * sin,
                                      -relX * sin + relY * cos);

        // construct the rotated line
        line.setLine(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY());

        // intersectsLine also catches a segment that crosses the track with both ends outside it.
        if (rectangle.intersectsLine(line))
        {
          // mark start point as one for deletion
          withinTrack[i] = true;
        }
      }
    }

    // Now construct the points which will remain, one list per surviving line.
    List<Point2D.Double> startPoint1 = new ArrayList<Point2D.Double>(10);

    // skip any leading points which are within the track
    for (i = 0; i < withinTrack.length && withinTrack[i]; i++)
      ;
    startPoint1.add(new Point2D.Double(xpts[i],
                                       ypts[i]));

    for (i++; i < withinTrack.length; i++)
    {
      if (withinTrack[i])
      {
        // mark this point as one for deletion
        if (startPoint1 != null)
        {
          // we have found the end of a line which will survive
          // dump what we have done.
          try
          {
            // A surviving run of a single point is dropped rather than turned into a one-point
            // line.
            if (startPoint1.size() > 1)
            {
              IrregularROI newIrregularROI = new CurvedLineROI(startPoint1,
                                                               ROIState.NORMAL);
              returnedIrregularROIs.add(newIrregularROI);
            }
          }
          catch (ROIException e)
          {
          } // this should never happen
          startPoint1 = null;
        }
      }
      else
      {
        // not within the track; keep it
        if (startPoint1 == null)
        {
          // we have found the the beginning of a line which will survive
          // allocate space for the list of points which are going to remain
          startPoint1 = new ArrayList<Point2D.Double>(10);
        }
        // add points to remaining list of points

        startPoint1.add(new Point2D.Double(xpts[i],
                                           ypts[i]));
      }
    }
    // now we've come to the end; if there are some points which haven't been deleted they're in
    // the list startPoint1
    if (startPoint1 != null)
    {
      // dump what we have done.
      try
      {
        // The trailing run is kept whatever its size.
        IrregularROI newIrregularROI = new CurvedLineROI(startPoint1,
                                                         ROIState.NORMAL);
        returnedIrregularROIs.add(newIrregularROI);
      }
      catch (ROIException e)
      {
      } // this should never happen
    }

    if (returnedIrregularROIs != null && returnedIrregularROIs.size() != 0) // if points match
    {
      // modify this ROI to contain the points which are to remain
      int maxNPoints = ((CurvedLineROI)returnedIrregularROIs.get(0)).nPoints;
      int maxnthNew = 0;
      for (i = 1; i < returnedIrregularROIs.size(); i++)
      {
        CurvedLineROI candidateLine = (CurvedLineROI)returnedIrregularROIs.get(i);
        if (candidateLine.nPoints > maxNPoints)
        {
          maxnthNew = i;
          maxNPoints = candidateLine.nPoints;
        }
      }

      CurvedLineROI selectedLineROI = (CurvedLineROI)returnedIrregularROIs.get(maxnthNew);
      try
      {
        this.setVertices(selectedLineROI.xpts, selectedLineROI.ypts);
      }
      catch (ROIException e)
      {
        assert false : "programming error in CurvedLineROI.erasePoints(): " +
                       e.getMessage();
      }

      // remove the line segment corresponding to this ROI from the returnedROIs list and insert it as
      // first entry
      returnedIrregularROIs.remove(maxnthNew);
      // This ROI is put first in the returned list, in place of the fragment whose vertices it
      // took.
      returnedIrregularROIs.add(0, this);
    }
    else // all pixels deleted - turn this ROI into an empty curved line
    {
      // allocate zero length arrays
      double[] newXpts = new double[0];
      double[] newYpts = new double[0];

      // copy new points
      try
      {
        this.setVertices(newXpts, newYpts);
      }
      catch (ROIException e)
      {
        assert false : "programming error in IrregularROI.erasePoints(): " +
                       e.getMessage();
      }
    }

    // Every returned ROI, new or existing, takes this ROI's user colour.
    for (ROI roi : returnedIrregularROIs)
      roi.setUserColour(this.getUserColour()); // set the colour of each new ROI to be the same as that of the one pre-erasure

    return returnedIrregularROIs;

  } // erasePoints method


  /**
   * Make a <code>CurvedLineROI</code> convex, using a background thread to do the work.
   *
   * @param frame the frame to which the result is added.
   * @param xPixSize    x pixel size, in mm.
   * @param yPixSize    y pixel size, in mm.
   * @param zPixSize    z pixel size (slice thickness), in mm.
   */
  public synchronized void makeConvex(final CanAddROIToFrame frame,
                                      final float xPixSize,
                                      final float yPixSize,
                                      final float zPixSize)
  {
    // The work is handed to a SmootherWorker and this method does not wait for it; the result is
    // added to the frame later.
    new SmootherWorker(frame,
                       this,
                       xPixSize,
                       yPixSize,
                       zPixSize)
      .execute();

  } // method makeConvex

  /**
   * Get the length of this <code>CurvedLineROI</code>.
   *
   *
   * @return the length, in mm.
   *
   * @see #getLengthPix
   */
  public double getLength()
  {
    double length = 0.0;

    for (int i = 0; i < this.nPoints - 1; i++)
    {
      double deltaX = this.xpts[i+1] - this.xpts[i];
      double deltaY = this.ypts[i+1] - this.ypts[i];
      // Sum of the straight segment lengths in mm; fewer than two points give 0.
      length += StrictMath.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    return length;

  } // getLength method


  /**
   * Get the length of this <code>CurvedLineROI</code>.
   *
   * @param xPixSize    the pixel size in the horizontal direction, in mm.
   * @param yPixSize    the pixel size in the vertical direction, in mm.
   *
   *
   * @return the length, in pixels.
   *
   * @see #getLength
   */
  public double getLengthPix(float xPixSize,
                             float yPixSize)
  {
    double length = 0.0;

    for (int i = 0; i < this.nPoints - 1; i++)
    {
      // Each axis is scaled by its own pixel size before combining. 3 mm in x and 4 mm in y with 1
      // mm by 2 mm pixels is 3 by 2 pixels, a length of √13 ≈ 3.61.
      double deltaX = (this.xpts[i+1] - this.xpts[i]) / (double)xPixSize;
      double deltaY = (this.ypts[i+1] - this.ypts[i]) / (double)yPixSize;
      length += StrictMath.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    return length;

  } // getLengthPix method


  /**
   * Get the intensity profile of this <code>CurvedLineROI</code>.
   *
   * @param image       the intensity data.
   * @param type        the PixelDataType of the intensity data.
   * @param ncols       number of columns in a frame.
   * @param nrows       number of rows in a frame.
   * @param nthFrame    the number of the frame within the whole image data set.
   * @param xPixSize    x pixel size, in mm.
   * @param yPixSize    y pixel size, in mm.
   * @param complexMode the ComplexMode to be used with complex data.
   *
   * @return an array of x, y points describing the profile.
   */
  public Point2D[] getIntensityProfile(final Object image,
                                       final PixelDataType type,
                                       final int ncols,
                                       final int nrows,
                                       final int nthFrame,
                                       final float xPixSize,
                                       final float yPixSize,
                                       final ComplexMode complexMode)
  {
    List<Point2D.Double> profilePoints = new LinkedList<Point2D.Double>();

    // The first vertex is sampled before any segment, so the ROI must have at least one point.
    // Every later sample is taken at the end of a sub-step.
    int x0 = (int)StrictMath.floor(mmPosToPix(this.xpts[0], xPixSize, ncols));
    int y0 = (int)StrictMath.floor(mmPosToPix(this.ypts[0], yPixSize, nrows));

    double profileCoordinate = 0.0;
    profilePoints.add(new Point2D.Double(profileCoordinate,
                                         getPixelValue(image,
                                                       type,
                                                       complexMode,
                                                       x0,
                                                       y0,
                                                       ncols,
                                                       nrows,
                                                       nthFrame)));

    int x, y;
    int nsteps;
    double steppedDeltaX, steppedDeltaY;

    for (int i = 1; i < this.xpts.length; i++)
    {
      // A zero-length segment still takes one sub-step, which repeats the previous sample at the
      // same profile coordinate.
      double deltaX = this.xpts[i] - this.xpts[i - 1];
      double deltaY = this.ypts[i] - this.ypts[i - 1];

      // if the segment is greater than 1 pixel, we have to take sub-steps when calculating pixel positions
      nsteps = 1;
      steppedDeltaX = deltaX;
      steppedDeltaY = deltaY;
      // Halve the step until it is within one pixel in both x and y, so no pixel along the segment
      // is skipped. A 5 mm step in x with 1 mm pixels goes 2.5, 1.25, 0.625 mm and gives 8
      // sub-steps.
      while (StrictMath.abs(steppedDeltaX) > xPixSize || StrictMath.abs(steppedDeltaY) > yPixSize)
      {
        nsteps *= 2;
        steppedDeltaX /= 2.0;
        steppedDeltaY /= 2.0;
      }

      // make the sub-steps
      for (int step = 1; step <= nsteps; step++)
      {
        // The profile coordinate is the cumulative distance along the line in mm, starting at 0
        // for the first vertex.
        profileCoordinate += StrictMath.sqrt(steppedDeltaX * steppedDeltaX + steppedDeltaY * steppedDeltaY);
        x = (int)StrictMath.floor(mmPosToPix(this.xpts[i - 1] + step * steppedDeltaX, xPixSize, ncols));
        y = (int)StrictMath.floor(mmPosToPix(this.ypts[i - 1] + step * steppedDeltaY, yPixSize, nrows));
        profilePoints.add(new Point2D.Double(profileCoordinate,
                                             getPixelValue(image,
                                                           type,
                                                           complexMode,
                                                           x,
                                                           y,
                                                           ncols,
                                                           nrows,
                                                           nthFrame)));
      }
    }

    return profilePoints.toArray(new Point2D.Double[profilePoints.size()]);
  } // method getIntensityProfile


  /**
   * Get the perimeter of this <code>CurvedLineROI</code>.
   *
   * @return the perimeter, in mm.
   */
  public double getPerimeter()
  {
    // general perimeter is edge length times two
    double length = this.getLength();
    // Both sides of the line are counted, so the perimeter is twice the length.
    return 2.0 * length;

  } // getPerimeter method


  /**
   * Get the centroid of this <code>CurvedLineROI</code> in mm.
   *
   * @return the centroid, in mm.
   */
  public Point2d getCentroid()
  {
    // firstly, get the length, but keep per-segment summations of intermediate
    // values to save us an additional computation.
    double length = 0.0;
    double cx = 0.0; // length-weighted summation of the x values
    double cy = 0.0; // length-weighted summation of the y values

    for (int i = 0; i < this.nPoints - 1; i++)
    {
      double deltaX = this.xpts[i + 1] - this.xpts[i];
      double deltaY = this.ypts[i + 1] - this.ypts[i];
      double value = StrictMath.sqrt(deltaX * deltaX + deltaY * deltaY);
      length += value;
      // Each segment counts at its midpoint, weighted by its length. For (0,0)-(2,0)-(2,2) the
      // midpoints (1,0) and (2,1) each weigh 2, giving (1.5, 0.5).
      cx += value * (this.xpts[i + 1] + this.xpts[i]) / 2.0;
      cy += value * (this.ypts[i + 1] + this.ypts[i]) / 2.0;
    }

    // A line of zero total length gives 0/0, so both coordinates are NaN.
    return new Point2d(cx / length,
                       cy / length);

  } // getCentroid method


  /**
   * Recalculates and sets the shape of this <code>CurvedLineROI</code> from its vertices.
   *
   * @param ncols    the number of columns in the target image, in pixels.
   * @param nrows    the number of rows in the target image, in pixels.
   * @param xPixSize the pixel dimension in x, in mm.
   * @param yPixSize the pixel dimension in y, in mm.
   *
   * @return an ROIArea representing the shape of the displayed edges.
   */
  synchronized ROIArea recalculateShape(final int ncols,
                                        final int nrows,
                                        final float xPixSize,
                                        final float yPixSize)
  {
    return super.recalculateShape(ncols, nrows, xPixSize, yPixSize, false);

  } // method recalculateShape

  /**
   * Get the shape of this <code>CurvedLineROI</code>.
   *
   * @return the ROIArea representing the shape of this <code>CurvedLineROI</code>.
   */
  ROIArea getShape()
  {
    return super.getShape(false);

  } // method getShape


  /**
   * Return the set union of this ROI and another ROI as a list of ROIs.
   *
   * @param roi2                    the second ROI with which to find the union.
   * @param progressMonitorListener a listener for progress.
   *
   * @return a list of ROIs which represent the calculated union.
   */
  public List<ROI> union(ROI roi2, IndeterminateProgressMonitor progressMonitorListener)
  {
    List<ROI> unionList = new LinkedList<ROI>();

    // a marker or line has no area, so only a second ROI with an area goes into the list
    if (!(roi2 instanceof Marker) && !(roi2 instanceof LinearROI))
    {
      unionList.add(roi2);
    }

    return unionList;

  } // method union


  /**
   * Return the set andNot of this ROI and another ROI as a list of ROIs.
   * <p>
   * This method always returns an empty list.
   *
   * @param roi2                    the second ROI.
   * @param progressMonitorListener a listener for progress.
   *
   * @return an empty list.
   */
  public List<ROI> andNot(ROI roi2, IndeterminateProgressMonitor progressMonitorListener)
  {
    return new LinkedList<ROI>();

  } // method andNot


  /**
   * Return the intersection of this ROI and another ROI as a list of ROIs.
   * <p>
   * This method always returns an empty list, because intersections of lines with areas are empty.
   *
   * @param roi2                    the second ROI with which to find the intersection.
   * @param progressMonitorListener a listener for progress.
   *
   * @return an empty list.
   */
  public List<ROI> intersect(ROI roi2, IndeterminateProgressMonitor progressMonitorListener)
  {
    return new LinkedList<ROI>();

  } // method intersect


  /**
   * Return the exclusive or of this ROI and another ROI as a list of ROIs.
   *
   * @param roi2                    the second ROI with which to find the exclusive or.
   * @param progressMonitorListener a listener for progress.
   *
   * @return a list of ROIs which represent the calculated exclusive or.
   */
  public List<ROI> exclusiveOr(ROI roi2, IndeterminateProgressMonitor progressMonitorListener)
  {
    List<ROI> xorList = new LinkedList<ROI>();

    // a marker or line has no area, so only a second ROI with an area goes into the list
    if (!(roi2 instanceof Marker) && !(roi2 instanceof LinearROI))
    {
      xorList.add(roi2);
    }

    return xorList;

  } // method exclusiveOr


  /**
   * Draw this <code>CurvedLineROI</code>.
   *
   * @param graphics           the graphics context on which to draw.
   * @param visibleRect        the displayed rectangle
   * @param visibleWidth       the displayed width (from zooming)
   * @param visibleHeight      the displayed height (from zooming)
   * @param frameOffsetX       the horizontal offset of the frame being drawn, in pixels.
   * @param frameOffsetY       the vertical offset of the frame being drawn, in pixels.
   * @param ncols              the width of the image which is being drawn, in pixels.
   * @param nrows              the height of the image which is being drawn, in pixels.
   * @param xPixSize           the width of a pixel, in mm.
   * @param yPixSize           the height of a pixel, in mm.
   * @param annotateDuplicates if true, the annotation is drawn at the centre of the displayed ROI.
   *
   * @return false if this curved line is not visible.
   */
  public boolean draw(final Graphics graphics,
                      final Rectangle visibleRect,
                      final int visibleWidth,
                      final int visibleHeight,
                      final int frameOffsetX,
                      final int frameOffsetY,
                      final int ncols,
                      final int nrows,
                      final float xPixSize,
                      final float yPixSize,
                      final boolean annotateDuplicates)
  {
    // Passes false so the base class does not annotate; when annotateDuplicates is set, the
    // annotation is placed below at the centre of the displayed bounds.
    if (super.draw(graphics,
                   visibleRect,
                   visibleWidth,
                   visibleHeight,
                   frameOffsetX,
                   frameOffsetY,
                   ncols,
                   nrows,
                   xPixSize,
                   yPixSize,
                   false))
    {
      Graphics2D g = (Graphics2D)graphics;

      // Ratio of screen pixels to image pixels, from zooming.
      double xRatio = (double)visibleWidth / visibleRect.getWidth();
      double yRatio = (double)visibleHeight / visibleRect.getHeight();

      double xpix = this.mmPosToPix(xpts[0], xPixSize, ncols);
      double ypix = this.mmPosToPix(ypts[0], yPixSize, nrows);
      double xTicker0 = (double)frameOffsetX + (xpix - visibleRect.getX()) * xRatio;
      double yTicker0 = (double)frameOffsetY + (ypix - visibleRect.getY()) * yRatio;
      double xTicker1 = 0.0, yTicker1 = 0.0;

      // Half-size of the cross marks, scaled for the display.
      int radius = UIScaling.scaleOddInt(3);
      // firstly, draw the starting mark
      g.setColor(this.getColor());
      // The start of the line gets an X-shaped mark.
      g.drawLine((int)StrictMath.round(xTicker0 - radius),
                 (int)StrictMath.round(yTicker0 - radius),
                 (int)StrictMath.round(xTicker0 + radius),
                 (int)StrictMath.round(yTicker0 + radius));
      g.drawLine((int)StrictMath.round(xTicker0 - radius),
                 (int)StrictMath.round(yTicker0 + radius),
                 (int)StrictMath.round(xTicker0 + radius),
                 (int)StrictMath.round(yTicker0 - radius));

      Line2D.Double line = new Line2D.Double();
      for (int i = 1; i < this.nPoints; i++)
      {
        xpix = this.mmPosToPix(xpts[i], xPixSize, ncols);
        ypix = this.mmPosToPix(ypts[i], yPixSize, nrows);
        xTicker1 = (double)frameOffsetX + (xpix - visibleRect.getX()) * xRatio;
        yTicker1 = (double)frameOffsetY + (ypix - visibleRect.getY()) * yRatio;
        // lines are centred on integer numbers
        line.setLine(StrictMath.round(xTicker0),
                     StrictMath.round(yTicker0),
                     StrictMath.round(xTicker1),
                     StrictMath.round(yTicker1));
        g.draw(line);
        xTicker0 = xTicker1;
        yTicker0 = yTicker1;
      }

      // draw end
      g.drawLine((int)StrictMath.round(xTicker1 - radius),
                 (int)StrictMath.round(yTicker1 - radius),
                 (int)StrictMath.round(xTicker1 + radius),
                 (int)StrictMath.round(yTicker1 + radius));
      g.drawLine((int)StrictMath.round(xTicker1 - radius),
                 (int)StrictMath.round(yTicker1 + radius),
                 (int)StrictMath.round(xTicker1 + radius),
                 (int)StrictMath.round(yTicker1 - radius));

      if (annotateDuplicates)
      {
        Rectangle2D bounds = this.getDisplayedRoiArea().getBounds2D();
        this.drawAnnotation(graphics,
                            (int)(bounds.getX() + bounds.getWidth() / 2.0),
                            (int)(bounds.getY() + bounds.getHeight() / 2.0));
      }
      return true;
    }

    return false;

  } // method draw method

  /**
   * Get the statistics along this <code>CurvedLineROI</code> from a frame within an image.
   * <p>
   * Statistics are gathered segment by segment and weighted according to segment length.
   * If the curved line is deleted and stats were saved, the saved stats are returned.
   * If the mask action masks outside the ROI, every pixel of the frame is set to the mask value.
   *
   * @param image       the intensity data of the current frame.
   * @param type        the PixelDataType of the intensity data.
   * @param ncols       number of columns in a frame.
   * @param nrows       number of rows in a frame.
   * @param nthFrame    the number of the frame within the whole image data set.
   * @param xPixSize    x pixel size, in mm.
   * @param yPixSize    y pixel size, in mm.
   * @param maskAction  indicates whether to mask inside or
   *                    outside the ROI.
   * @param maskMode    the mode of masking.
   * @param maskValue   the intensity value to set inside or
   *                    outside the mask.
   * @param outputStream passed on to the statistics of each segment.
   * @param headingsSet passed on to the statistics of each segment.
   * @param complexMode the ComplexMode to be used with complex data.
   *
   * @return the statistics along this ROI.
   */
  public synchronized ROIStats getStats(final Object image,
                                        final PixelDataType type,
                                        final int ncols,
                                        final int nrows,
                                        final int nthFrame,
                                        final float xPixSize,
                                        final float yPixSize,
                                        final MaskAction maskAction,
                                        final MaskMode maskMode,
                                        final double maskValue,
                                        final PrintStream outputStream,
                                        final boolean headingsSet,
                                        final ComplexMode complexMode)
  {
    // A deleted ROI with saved statistics returns them without touching the image.
    if (this.isDeleted() && this.getSavedStats() != null)
      return this.getSavedStats();

    // A line has no inside, so masking outside it overwrites every pixel of the frame, and the
    // returned statistics report the mask value.
    if (maskAction == MaskAction.MASK_OUTSIDE || maskAction == MaskAction.MASK_OUTSIDE_SOFT)
    {
      // a line has no interior, so set every pixel to the mask value
      for (int row = 0; row < nrows; row++)
        for (int col = 0; col < ncols; col++)
          setPixelValue(image, type, col, row, ncols, nrows, nthFrame, maskValue);

      return new ROIStats(0.0,
                          maskValue,
                          0.0,
                          maskValue,
                          maskValue);
    }
    else
    {
      if (image == null)
        return new ROIStats(0.0);

      double min = Double.POSITIVE_INFINITY;
      double max = Double.NEGATIVE_INFINITY;
      Point2D.Double startPoint = new Point2D.Double();
      Point2D.Double endPoint = new Point2D.Double();
      // One LineROI is reused and moved onto each segment in turn, in both passes.
      LineROI lineROI = new LineROI(); // use a LineROI to get the data out
      ROIStats lineStats;

      // firstly pass across the data to get the minimum and maximum
      for (int i = 0; i < this.nPoints - 1; i++)
      {
        // create a LineROI for each segment in turn
        startPoint.setLocation(this.xpts[i], this.ypts[i]);
        endPoint.setLocation(this.xpts[i + 1], this.ypts[i + 1]);
        lineROI.move(startPoint, endPoint);
        lineStats = lineROI.getStats(image,
                                     type,
                                     ncols,
                                     nrows,
                                     nthFrame,
                                     xPixSize,
                                     yPixSize,
                                     maskAction,
                                     maskMode,
                                     maskValue,
                                     outputStream,
                                     headingsSet,
                                     complexMode);
        // A single segment without valid intensity statistics makes the whole result empty.
        if (!lineStats.validIntensityStats)
          return new ROIStats(0.0); // not much we can do at this point
        else
        {
          if (lineStats.min < min)
            min = lineStats.min;
          if (lineStats.max > max)
            max = lineStats.max;
        }
      }

      // set up a histogram - assume all segment histograms are the same
      double histoMin = 0.0, binWidth = 0.0;
      double[] histoCounts = null;
      try
      {
        // If the bins cannot be computed, histoCounts stays null and no histogram is returned, but
        // the mean and spread are still computed.
        Histogram.BinSpec binSpec = Histogram.calcBins(min,
                                                       max,
                                                       type,
                                                       complexMode);
        histoMin = binSpec.min;
        binWidth = binSpec.binWidth;
        histoCounts = new double[binSpec.nBins];
      }
      catch (InvalidImageException e)
      {
        // no histogram is produced
      }

      // next pass through data to get the average and standard deviation
      double length;
      double avg_sum = 0.0;
      double sigma2_sum = 0.0;
      for (int i = 0; i < this.nPoints - 1; i++)
      {
        // create a LineROI for each segment in turn
        startPoint.setLocation(this.xpts[i], this.ypts[i]);
        endPoint.setLocation(this.xpts[i + 1], this.ypts[i + 1]);
        lineROI.move(startPoint, endPoint);
        lineStats = lineROI.getStats(image,
                                     type,
                                     ncols,
                                     nrows,
                                     nthFrame,
                                     xPixSize,
                                     yPixSize,
                                     maskAction,
                                     maskMode,
                                     maskValue,
                                     outputStream,
                                     headingsSet,
                                     complexMode);
        if (lineStats.validIntensityStats)
        {
          length = lineROI.getLength();
          avg_sum += lineStats.mean * length;
          // Accumulates the length-weighted mean of squares, using E[x²] = σ² + μ² for each
          // segment.
          sigma2_sum += (lineStats.stddev * lineStats.stddev + lineStats.mean * lineStats.mean) * length;

          // add the line histograms to the total here.
          if (histoCounts != null && lineStats.histo != null)
          {
            // horrid bodge - assume data have been binned into the same bin sizes
            for (int bin = 0; bin < lineStats.histo.getNBins(); bin++)
            {
              // Each segment bin is placed by its lower edge. With a combined minimum of 0 and a
              // bin width of 2, a segment bin starting at 5 lands in index 2.
              int index = (int)StrictMath.floor((lineStats.histo.getHistoMin() + bin * lineStats.histo.getBinWidth() - histoMin) /
                                                binWidth);
              histoCounts[index] += lineStats.histo.getCount(bin);
            }
          }
        }
      }
      // Divides by the full line length, so a line of zero length gives NaN for the mean.
      double avg = avg_sum / this.getLength();
      double std = 0.0;
      // Variance is E[x²] minus the squared mean; rounding can make it slightly negative, in which
      // case std stays 0. Two 1 mm segments with means 2 and 4 and no spread give mean 3, E[x²]
      // 10, variance 1, std 1.
      if ((sigma2_sum / this.getLength() - avg * avg) > 0.0)
        std = StrictMath.sqrt(sigma2_sum / this.getLength() - avg * avg);

      Histogram histo = null;
      if (histoCounts != null)
        histo = new Histogram(histoCounts, histoMin, binWidth);

      return new ROIStats(0.0,
                          avg,
                          std,
                          min,
                          max,
                          histo);
    }

  } // method getStats


  /**
   * Write co-ordinates of the points in this <code>CurvedLineROI</code> for a particular slice to a PrintStream.
   *
   * @param transform                   an AffineTransform3D applied to the pixel coordinates.
   * @param ncols                       the number of columns in the target image, in pixels.
   * @param nrows                       the number of rows in the target image, in pixels.
   * @param nSlices                     the number of slices in the target image.
   * @param xPixSize                    pixel size in x, in mm.
   * @param yPixSize                    pixel size in y, in mm.
   * @param zPixSize                    z pixel size (slice thickness), in mm.
   * @param slice                       the zero-based slice number to write coordinates for.
   * @param outputCoordinateSystem      the coordinate system for output.
   * @param coordsStream                the PrintStream to write the coordinates to.
   */
  public void writeCoordinates(final AffineTransform3D transform,
                               final int ncols,
                               final int nrows,
                               final int nSlices,
                               final float xPixSize,
                               final float yPixSize,
                               final float zPixSize,
                               final int slice,
                               final CoordinateSystem outputCoordinateSystem,
                               final PrintStream coordsStream)
  {
    // Slice index plus 0.5 refers to the centre of the slice in z, while x and y are converted
    // from mm to pixel positions.
    double zPix = (double)slice + 0.5; // refer to the centre of a pixel

    for (int i = 0; i < this.nPoints; i++)
      writeCoord(mmPosToPix(this.xpts[i], xPixSize, ncols),
                 mmPosToPix(this.ypts[i], yPixSize, nrows),
                 zPix,
                 ncols,
                 nrows,
                 nSlices,
                 xPixSize,
                 yPixSize,
                 zPixSize,
                 transform,
                 outputCoordinateSystem,
                 coordsStream);

  } // method writeCoordinates


  /**
   * Does this <code>CurvedLineROI</code> contain another ROI?
   *
   * @param roi The ROI to check for containment within this.
   *
   * @return always returns false, to allow other ROIs to be drawn over this one.
   */
  public boolean contains(ROI roi)
  {
    return false;

  } // method contains


  /**
   * Get the hashcode of this <code>CurvedLineROI</code>.
   *
   * @return the hashcode.
   */
  public int hashCode()
  {
    // Depends only on the vertex arrays, over their full length, so moving or editing vertices
    // changes the hash. Do not edit an ROI while it is a key in a hash-based collection.
    return 31 * Arrays.hashCode(this.xpts) + Arrays.hashCode(this.ypts);

  } // method hashCode


  /**
   * Get a copy of this <code>CurvedLineROI</code>.
   *
   * @return a copy of this <code>CurvedLineROI</code>.
   */
  public ROI getCopy()
  {
    try
    {
      // The copy always starts in the NORMAL state, whatever this ROI's state; annotation, colour
      // and slice are carried over.
      CurvedLineROI newROI = new CurvedLineROI(this.xpts,
                                               this.ypts,
                                               this.nPoints,
                                               ROIState.NORMAL);
      newROI.setAnnotation(this.getAnnotation());
      newROI.setUserColour(this.getUserColour());
      newROI.setSlice(this.getSlice());
      return newROI;
    }
    catch (ROIException e) // this can't happen
    {
      throw new InternalError("CurvedLineROI.getCopy(): " +
                              e.getMessage());
    }

  } // method getCopy


  /**
   * Get a clone of this <code>CurvedLineROI</code>.
   *
   * @return a clone of this <code>CurvedLineROI</code>.
   */
  public CurvedLineROI clone()
  {
    return (CurvedLineROI)super.clone();

  } // method clone


  /**
   * Gets a description of the type of ROI shape represented by this <code>CurvedLineROI</code>.
   *
   * @return a short description of the type of ROI shape represented by this <code>CurvedLineROI</code>.
   */
  public String getDescription()
  {
    return CurvedLineROI.getName();

  } // method getDescription


  /**
   * Gets the name of the type of ROI shape represented by this <code>CurvedLineROI</code>.
   *
   * @return a short description of this <code>CurvedLineROI</code>.
   */
  public static String getName()
  {
    return CURVED_LINE_DESCRIPTION;

  } // method getName


  /**
   * Gets an icon representing this <code>CurvedLineROI</code>.
   *
   * @return an icon for this <code>CurvedLineROI</code>.
   */
  public static Icon getButtonIcon()
  {
    return ICON;

  } // method getButtonIcon

} // CurvedLineROI class
