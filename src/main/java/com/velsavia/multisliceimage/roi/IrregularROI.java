package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import javax.swing.Icon;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2d;

/**
 * A polygonal or unclosed region of interest.
 */
public class IrregularROI extends ROI implements EditableOutlineROI, RotatableROI, StretchableROI, Cloneable
   {
   /**
    * Vertex coordinates in mm; only the first nPoints entries are vertices. Every assignment in
    * this class sizes the arrays to exactly nPoints.
    */
   protected double xpts[];
   protected double ypts[];
   protected int nPoints;

   /**
    * Set by setTheta and cleared when read by getTheta.
    */
   private double lastRotationTheta = 0.0; // for implementing the RotatableROI inteface

   /**
    * The keyword introducing the number of points in a saved ROI description.
    */
   public static final String POINTSTOKEN = "Points";
   private static final String IRREGULAR_DESCRIPTION = "Irregular";
   private static final String IRREGULAR_RESOURCE_NAME = "svg/IrregularROI.svg";
   private static final Icon ICON = SVG.getIcon(IrregularROI.class, IRREGULAR_RESOURCE_NAME, 20, 20);

   /**
    * Insets for the annotation of this ROI.
    */
   static final Insets ANNOTATION_INSETS = ComponentUtils.NULL_INSETS;

   /**
    * Creates a new IrregularROI with no pre-defined outline.
    */
   IrregularROI()
      {
      }

   /**
    * Creates a new IrregularROI with the given outline.
    *
    * @param xs    an array of x-coordinate values for the points in millimetres.
    * @param ys    an array of y-coordinate values for the points in millimetres.
    * @param n     the number of points to use.
    * @param state the visual state of the ROI.
    */
   public IrregularROI(final double xs[],
                       final double ys[],
                       final int n,
                       final ROIState state)
      {
      // The public form always uses user colour 0 and always validates the points.
      this(xs, ys, n, (byte) 0, state, true);
      }

   /**
    * Creates a new IrregularROI with the given outline.
    *
    * @param xs         an array of x-coordinate values for the points in millimetres.
    * @param ys         an array of y-coordinate values for the points in millimetres.
    * @param n          the number of points to use.
    * @param userColour the (integer) colour for the annotation of this ROI.
    * @param state      the visual state of the ROI.
    * @param checkInput if true, check for reasonableness of points.
    */
   IrregularROI(final double xs[],
                final double ys[],
                final int n,
                final byte userColour,
                final ROIState state,
                final boolean checkInput)
      {
      // xs and ys must hold at least n values. They are copied into new arrays, so later changes
      // to them do not affect this ROI.
      super(userColour, state);

      this.nPoints = n;
      this.xpts = new double[this.nPoints];
      this.ypts = new double[this.nPoints];

      for (int i = 0; i < n; i++)
         {
         this.xpts[i] = xs[i];
         this.ypts[i] = ys[i];
         }
      // With checkInput false, duplicate, collinear or too few points are accepted as given.
      if (checkInput)
         this.checkIntegrity();
      }

   /**
    * Creates a new ROI with the given outline.
    *
    * @param coords a list containing points with x and y values in mm.
    * @param state  the visual state of the ROI.
    * @throws ROIException if an outline is not supplied, or less than 3 vertices are supplied, or the outline does not represent a valid ROI.
    */
   public IrregularROI(final List<? extends Point2D> coords,
                       final ROIState state)
   {
      super((byte) 0, state);

      // A null list throws here; an empty or short list fails later, in checkIntegrity.
      if (coords == null)
         throw new ROIException("no outline for ROI supplied");

      this.nPoints = coords.size();
      this.xpts = new double[this.nPoints];
      this.ypts = new double[this.nPoints];
      for (int i = 0; i < this.nPoints; i++)
      {
         // Each element must actually be a Point2D.Double; any other Point2D subclass fails this
         // cast with ClassCastException.
         Point2D.Double pixel = (Point2D.Double) coords.get(i);
         this.xpts[i] = pixel.getX();
         this.ypts[i] = pixel.getY();
      }
      // May drop duplicate points and reduce nPoints. Throws if fewer than 3 distinct points
      // remain or all of them lie on one line.
      this.checkIntegrity();
   }

   /**
    * Creates a new IrregularROI with the given outline.
    *
    * @param coords         a list containing points with x and y values in pixel co-ordinates.
    *                       NB this is changed as a by-product of this call. Make sure you supply a direct reference to
    *                       the list, not a copy.
    * @param xPixels        the number of pixels in the x-direction.
    * @param yPixels        the number of pixels in the y-direction.
    * @param xSpacing       the size of a pixel in the x-direction, in mm.
    * @param ySpacing       the size of a pixel in the y-direction, in mm.
    * @param userColour     the (integer) colour for the annotation of this ROI.
    * @param smoothOutline  whether to smooth the outline or not.
    * @param ensureReliable if true, smoothed points are snapped to pixel centres; otherwise they are rounded to pixel corners.
    * @param state          the visual state of the ROI.
    */
   IrregularROI(final List<? extends Point2D.Double> coords,
                final int xPixels,
                final int yPixels,
                final float xSpacing,
                final float ySpacing,
                final byte userColour,
                final boolean smoothOutline,
                final boolean ensureReliable,
                final ROIState state)
         throws ROIException
      {
      super(userColour, state);

      // A null list throws here; an empty list fails at coords.get(0) below with
      // IndexOutOfBoundsException.
      if (coords == null)
         throw new ROIException("no outline for irregular ROI supplied");

      // The arrays are sized for every input point; skipped points are trimmed off after the loop.
      this.nPoints = coords.size();

      this.xpts = new double[this.nPoints];
      this.ypts = new double[this.nPoints];

      // The first point is copied because the loop below overwrites each list point in place. The
      // last point is therefore averaged with the first point's original position, not its
      // smoothed one.
      Point2D.Double firstPoint = new Point2D.Double(coords.get(0).getX(), coords.get(0).getY());
      boolean deleteThisPoint = false; // to allow skipping points while smoothing
      int i_arr = 0;                   // array index
      for (int i = 0; i < this.nPoints; i++)
         {
         // thisPoint is the caller's own object, so smoothing rewrites the supplied list. Point i
         // is rewritten only after point i+1 has been read as its neighbour, so every midpoint
         // comes from unsmoothed positions.
         Point2D.Double thisPoint = coords.get(i);
         if (smoothOutline)
            {
            // replace each point with the mid point of itself and the following point
            //
            Point2D.Double nextPoint;
            if (i == this.nPoints - 1)
               nextPoint = firstPoint;
            else
               nextPoint = coords.get(i + 1);

            // check that the next point is far enough away - otherwise try skipping it
            //
            double deltaX = nextPoint.getX() - thisPoint.getX();
            double deltaY = nextPoint.getY() - thisPoint.getY();
            // The test is on squared distance in pixels, so a neighbour closer than about 0.707
            // pixel causes this point to be skipped. Example: (10,10) then (10,10.5) gives 0.25,
            // so the first point is dropped. (10,10) then (11,10) gives 1, so it is kept as the
            // midpoint (10.5,10). That becomes (10.5,10.5) when ensureReliable is set, and (11,10)
            // otherwise, because Math.round rounds .5 up.
            if ((deltaX * deltaX + deltaY * deltaY) <= 0.5)
               {
               deleteThisPoint = true;
               }
            else
               {
               // replace this point with the mid-point of this point and the next point
               thisPoint.setLocation((thisPoint.getX() + nextPoint.getX()) / 2.0,
                                     (thisPoint.getY() + nextPoint.getY()) / 2.0);
               // make sure it is centred in the appropriate voxel
               if (ensureReliable)
                  thisPoint.setLocation(Math.floor(thisPoint.getX()) + 0.5,
                                        Math.floor(thisPoint.getY()) + 0.5);
               else
                  thisPoint.setLocation(Math.round(thisPoint.getX()),
                                        Math.round(thisPoint.getY()));
               // The flag is reset here because it carries over between iterations. Without
               // smoothing it is never set, so every point is kept.
               deleteThisPoint = false;
               }
            }
         if (!deleteThisPoint)
            {
            // Conversion to mm happens after smoothing, so the distance threshold and the snapping
            // are both in pixel units.
            this.xpts[i_arr] = ROI.pixPosToMm(thisPoint.getX(), xPixels, xSpacing);
            this.ypts[i_arr] = ROI.pixPosToMm(thisPoint.getY(), yPixels, ySpacing);
            i_arr++;
            }
         }

      // i_arr counts the points kept. The three-point minimum is checked here only when some
      // points were skipped; otherwise checkIntegrity applies it below.
      if (i_arr != this.nPoints)
         {
         if (i_arr < 3)
            throw new ROIException("not enough points");

         // some points were deleted - make sure arrays only contain the points kept
         this.nPoints = i_arr;
         // The arrays are trimmed so their length equals nPoints. deleteVertex rollback, the
         // toSpline wrap-around and hashCode rely on that.
         this.xpts = Arrays.copyOf(this.xpts, i_arr);
         this.ypts = Arrays.copyOf(this.ypts, i_arr);
         }

      this.checkIntegrity();
      }

   /**
    * Checks the integrity of this irregular ROI.
    * <p>
    * Duplicated consecutive points are removed.
    *
    * @throws ROIException if a vertex position is invalid, there are too few points, or all the points lie on a straight line.
    */
   @Override
   void checkIntegrity()
   {
      // The first pass only counts consecutive equal pairs, so the replacement arrays can be sized
      // exactly before anything is changed.
      int duplicatedPoints = 0;
      for (int i = 0; i < this.nPoints - 1; i++)
         {
         if (this.xpts[i] == this.xpts[i + 1] && this.ypts[i] == this.ypts[i + 1])
            duplicatedPoints++;
         }
      // check for invalid or infinite positions
      for (int i = 0; i < this.nPoints; i++)
         {
         // A NaN or infinite coordinate throws before the duplicate removal below, so the arrays
         // are left as they were.
         if (Double.isNaN(this.xpts[i]) || Double.isNaN(this.ypts[i]) || Double.isInfinite(this.xpts[i]) || Double.isInfinite(this.ypts[i]))
            throw new ROIException("invalid vertex position at (" + this.xpts[i] + "," + this.ypts[i] + ")");
         }
      // check last point
      if (!(this instanceof CurvedLineROI) &&
            this.xpts.length > 0 && this.xpts[0] == this.xpts[this.nPoints - 1] && this.ypts[0] == this.ypts[this.nPoints - 1])
         duplicatedPoints++;

      // Example: the closed outline A,B,B,C,A has one consecutive duplicate and a last point equal
      // to the first. Its 5 points become the 3 points A,B,C.
      if (duplicatedPoints > 0)
         {
         int newNPoints = this.nPoints - duplicatedPoints;
         double[] newX = new double[newNPoints];
         double[] newY = new double[newNPoints];

         int i_new = 0;
         // Point i is kept only if it differs from point i+1, so the last point of a run of equal
         // points survives. The final point is handled separately below.
         for (int i = 0; i < this.nPoints - 1; i++)
            {
            if (this.xpts[i] != this.xpts[i + 1] || this.ypts[i] != this.ypts[i + 1])
               {
               newX[i_new] = this.xpts[i];
               newY[i_new] = this.ypts[i];
               i_new++;
               }
            }
         // do the last point
         if (!(this instanceof CurvedLineROI))
            {
            // For a closed outline, a last point equal to the first is dropped because the outline
            // already wraps back to the first point.
            if ((this.xpts.length <= 0 || this.xpts[0] == this.xpts[this.nPoints - 1]) &&
                  this.ypts[0] == this.ypts[this.nPoints - 1])
               ; // last point duplicates the first point - don't add
            else
               {
               newX[i_new] = this.xpts[this.nPoints - 1];
               newY[i_new] = this.ypts[this.nPoints - 1];
               }
            }
         else // special case for curved line ROI
            {
            // A curved line is open, so its final point is always kept.
            newX[i_new] = this.xpts[this.nPoints - 1];
            newY[i_new] = this.ypts[this.nPoints - 1];
            }
         // nPoints drops by exactly the number of counted duplicates, so the new arrays are filled
         // completely.
         this.nPoints -= duplicatedPoints;
         this.xpts = newX;
         this.ypts = newY;
         }
      // An open curved line needs 2 points and a closed outline needs 3. This is checked after
      // duplicate removal, so A,A,B,B reduces to A,B and fails.
      if (this instanceof CurvedLineROI)
         {
         if (this.nPoints < 2)
            throw new ROIException("Curved Line ROI needs at least 2 points");
         }
      else if (this.nPoints < 3)
         throw new ROIException("Irregular ROI needs at least 3 points");

      if (!(this instanceof CurvedLineROI))
         {
         if (this.nPoints > 2)
            {
            boolean allCollinear = true;
            // Tolerance for the collinearity test, in the units of the vertex arrays (mm).
            double twoDP = 0.000001;

            // After duplicate removal, points 0 and 1 differ and so define a line. Equal x values
            // mean that line is vertical, and only x offsets are compared.
            if (this.xpts[0] == this.xpts[1])
               {
               // deal with special case of line's m=infinity
               for (int i = 2; i < this.nPoints; i++)
                  if (StrictMath.abs(this.xpts[i] - this.xpts[0]) > twoDP)
                     {
                     allCollinear = false;
                     break;
                     }
               }
            else
               {
               // get the line's intercept and gradient.
               double m = (this.ypts[1] - this.ypts[0]) / (this.xpts[1] - this.xpts[0]);
               // Example: (0,0) and (2,1) give m = 0.5 and c = 0. (4,2) lies on that line and
               // (4,3) does not. A single off-line point is enough to accept the outline.
               double c = this.ypts[1] - (m * this.xpts[1]);
               // check that all points lie on the line's equation
               //
               for (int i = 2; i < this.nPoints; i++)
                  {
                  // The deviation is measured vertically, not perpendicular to the line.
                  double expectedY = (m * this.xpts[i]) + c;
                  if (Math.abs(this.ypts[i] - expectedY) > twoDP)
                     {
                     allCollinear = false;
                     break;
                     }
                  }
               }
            // If all the points lie on the line, this is not allowed.
            if (allCollinear)
               throw new ROIException("for an Irregular ROI, all points may not lie on a straight line");
            }
         }
      }

   /**
    * Gets this ROI's vertices.
    */
   public synchronized Point2D[] getVertices()
      {
      // New Point2D objects are returned, so changing them does not move the ROI.
      final Point2D[] vertices = new Point2D.Double[this.nPoints];
      for (int i = 0; i < this.nPoints; i++)
         vertices[i] = new Point2D.Double(this.xpts[i], this.ypts[i]);
      return vertices;
      }

   /**
    * Gets one of this ROI's vertices.
    */
   public synchronized Point2D getVertex(final int i)
      {
      return new Point2D.Double(this.xpts[i], this.ypts[i]);
      }

   /**
    * Gets the normal to this outline at a vertex.
    * <p>
    * This method gets the normal to the chord passing through the <em>previous</em> and <em>next</em> points.
    *
    * @param i a vertex index, in the range 0 to n-1.
    * @return the unit outward normal at the vertex.
    */
   public synchronized Vector2d getNormal(final int i)
      {
      if (i < 0 || i >= this.nPoints)
         throw new ArrayIndexOutOfBoundsException("invalid vertex index (" + i + ") for an IrregularROI with " + this.nPoints + " vertices");

      // The sign of the area gives the vertex order, which decides which side of the chord is
      // outward.
      double signedArea = IrregularROI.signedPolygonArea(this.xpts, this.ypts);

      double previousX, previousY;
      if (i == 0)
         {
         previousX = this.xpts[this.nPoints - 1];
         previousY = this.ypts[this.nPoints - 1];
         }
      else
         {
         previousX = this.xpts[i - 1];
         previousY = this.ypts[i - 1];
         }

      double nextX, nextY;
      if (i == this.nPoints - 1)
         {
         nextX = this.xpts[0];
         nextY = this.ypts[0];
         }
      else
         {
         nextX = this.xpts[i + 1];
         nextY = this.ypts[i + 1];
         }

      // The chord from the previous to the next vertex, rotated a quarter turn. Example: the
      // square (0,0),(1,0),(1,1),(0,1) has positive signed area. At vertex (1,0) the chord is
      // (1,1) − (0,0), and the normal is (1,−1)/√2, pointing away from the square.
      Vector2d normal = new Vector2d(nextY - previousY, previousX - nextX);
      normal.normalize();
      // For clockwise order (negative area) the same rotation points inward, so it is reversed.
      if (signedArea < 0.0)
         normal.scale(-1.0);

      return normal;
      }

   /**
    * Does this ROI have a vertex at the specified point?
    *
    * @param point a point to test.
    * @return true if this ROI contains a vertex at the specified point.
    */
   public synchronized boolean containsVertex(final Point2D point)
      {
      final double x = point.getX();
      final double y = point.getY();

      for (int i = 0; i < this.nPoints; i++)
         {
         // Exact floating-point comparison, so a point a rounding error away is not matched.
         if (x == this.xpts[i] && y == this.ypts[i])
            return true;
         }
      return false;
      }

   public static InteractionType getCreateInteractionType()
      {
      return InteractionType.CLICK_OUTLINE;
      }

   /**
    * Moves this ROI by the specified displacement.
    *
    * @param dx displacement in the x direction (in mm).
    * @param dy displacement in the y direction (in mm).
    */
   @Override
   public synchronized void move(final double dx,
                                 final double dy)
   {
      move(dx, dy, 1.0, 1.0);
   }

   /**
    * Moves this ROI by the specified displacement, and applies a scaling by scaleX and scaleY.
    *
    * @param dx     displacement in the x direction (in mm).
    * @param dy     displacement in the y direction (in mm).
    * @param scaleX x-axis scaling factor.
    * @param scaleY y-axis scaling factor.
    */
   @Override
   public synchronized void move(double dx, double dy, final double scaleX, final double scaleY)
   {
      // Returning here also leaves the changed flag unset.
      if (scaleX == 0.0 || scaleY == 0.0)
         return; // can't move to these scaling factors

      super.move(); // set the changed flag

      // dx and dy move the centre of the bounding box, not the centroid, and scaling is about that
      // same centre. Example: x from 0 to 4 (centre 2) with dx = 1 and scaleX = 2 maps x = 4 to (4
      // − 2)·2 + 3 = 7. A negative scale mirrors the outline. No integrity check is made
      // afterwards.
      double minx = Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      for (int i = 0; i < this.nPoints; i++)
      {
         if (this.xpts[i] < minx)
            minx = this.xpts[i];
         if (this.xpts[i] > maxx)
            maxx = this.xpts[i];
         if (this.ypts[i] < miny)
            miny = this.ypts[i];
         if (this.ypts[i] > maxy)
            maxy = this.ypts[i];
      }
      // find the centre
      double centrex = (minx + maxx) / 2.0;
      double centrey = (miny + maxy) / 2.0;
      // move each point as per requirements.
      double targetX = centrex + dx;
      double targetY = centrey + dy;
      for (int i = 0; i < this.nPoints; i++)
      {
         // scale relative to centre
         this.xpts[i] = ((this.xpts[i] - centrex) * scaleX) + targetX;
         this.ypts[i] = ((this.ypts[i] - centrey) * scaleY) + targetY;
      }
   }

   /**
    * Flips this irregular ROI vertically.
    * <p>
    * This means that the y-values of each coordinate are flipped with respect to a horizontal axis which passes through <code>flippingPoint</code>.
    *
    * @param flippingPoint the flipping point.
    */
   @Override
   public void flipVertical(Point2D flippingPoint)
   {
      super.move(); // set the changed flag
      double flipPointY = flippingPoint.getY();
      double diffPixels;
      for (int i = 0; i < this.nPoints; i++)
      {
         // Reflection y' = 2·flipPointY − y; for example, with flipPointY = 5, y = 7 becomes 3.
         // Reflection reverses the outline's orientation, changing the sign of signedPolygonArea.
         diffPixels = (this.ypts[i] - flipPointY) * -1;
         this.ypts[i] = flipPointY + diffPixels;
      }
   }

   /**
    * Flips this irregular ROI horizontally.
    * <p>
    * This means that the x-values of each coordinate are flipped with respect to a vertical axis which passes through <code>flippingPoint</code>.
    *
    * @param flippingPoint the flipping point.
    */
   @Override
   public void flipHorizontal(Point2D flippingPoint)
   {
      super.move(); // set the changed flag
      double flipPointX = flippingPoint.getX();
      double diffPixels;
      for (int i = 0; i < this.nPoints; i++)
      {
         // The same reflection in x: x' = 2·flipPointX − x.
         diffPixels = (this.xpts[i] - flipPointX) * -1;
         this.xpts[i] = flipPointX + diffPixels;
      }
   }

   /**
    * Modifies this ROI by moving a vertex.
    *
    * @param moveVector   the new position of the vertex. The co-ordinates are in millimetres.
    * @param vertex       the vertex to be moved.
    * @param xPixels      the number of pixels in the x-direction.
    * @param yPixels      the number of pixels in the y-direction.
    * @param xSpacing     the size of a pixel in the x-direction, in mm.
    * @param ySpacing     the size of a pixel in the y-direction, in mm.
    * @param snapToCentre whether to snap the vertex position to the pixel grid.
    * @throws ROIException if the ROI is left in an invalid state.
    */
   @Override
   public synchronized void moveVertex(final Point2D moveVector,
                                       final Handle vertex,
                                       final int xPixels,
                                       final int yPixels,
                                       final float xSpacing,
                                       final float ySpacing,
                                       final boolean snapToCentre)
   throws ROIException
      {
      // Snap vertex position to pixel co-ordinates...
      if (snapToCentre)
         {
         // mmPosToPix takes the spacing before the pixel count, the reverse of pixPosToMm below.
         final double xValuePix = mmPosToPix(moveVector.getX(), xSpacing, xPixels);
         final double yValuePix = mmPosToPix(moveVector.getY(), ySpacing, yPixels);
         final double xValuePixInt;
         final double yValuePixInt;
         // With centre snapping, 3.7 pixels becomes 3.5, a pixel centre. Otherwise it rounds to
         // 4.0, a pixel corner.
         if (ROIPreferencesDialog.getPreferredSnapCentre())
            {
            xValuePixInt = StrictMath.floor(xValuePix) + 0.5;
            yValuePixInt = StrictMath.floor(yValuePix) + 0.5;
            }
         else
            {
            xValuePixInt = StrictMath.round(xValuePix);
            yValuePixInt = StrictMath.round(yValuePix);
            }
         // moveVector is overwritten with the snapped position, so the caller sees where the
         // vertex actually went.
         moveVector.setLocation(ROI.pixPosToMm(xValuePixInt, xPixels, xSpacing),
                                ROI.pixPosToMm(yValuePixInt, yPixels, ySpacing));
         }

      // this doesn't do anything unless we're in editing mode...
      if (this.handles != null)
         {
         // work out how many handles are shown
         int nHandlesShown = 0;
         // Only visible handles are counted. Hidden vertices are spread between visible ones only
         // when at least 3 handles are shown.
         for (final Handle handle : this.handles)
            {
            if (handle instanceof VertexHandle)
               {
               VertexHandle handleV = (VertexHandle) handle;
               if (handleV.isVisible())
                  nHandlesShown++;
               }
            }
         // Handle i belongs to vertex i, because draw creates one handle per vertex in vertex
         // order.
         for (int i = 0; i < this.handles.length; i++)
            {
            if (this.handles[i].equals(vertex))
               {
               // Copies for rollback, taken before any vertex moves.
               final double[] savedXs = Arrays.copyOf(this.xpts, this.nPoints);
               final double[] savedYs = Arrays.copyOf(this.ypts, this.nPoints);
               // actually move the vertex....
               this.xpts[i] = moveVector.getX();
               this.ypts[i] = moveVector.getY();

               // now move the hidden vertices on either side of this one...
               if (nHandlesShown >= 3)
                  {
                  // hidden vertices between this one and the nearest visible ones are spread
                  // evenly along the straight lines joining them.
                  Handle nearestVertex = null;
                  double x2 = 0.0;
                  double y2 = 0.0;
                  List<Integer> passedVertices = new LinkedList<>();
                  // Walks forward from the moved vertex, collecting hidden vertices until a
                  // visible one is found, and wraps to the start if the end is reached. Every
                  // handle is cast to VertexHandle, which draw guarantees.
                  for (int j = i + 1; j < this.handles.length; j++)
                     {
                     VertexHandle vertexHandle = (VertexHandle) this.handles[j];
                     if (vertexHandle.isVisible())
                        {
                        nearestVertex = this.handles[j];
                        x2 = this.xpts[j];
                        y2 = this.ypts[j];
                        break;
                        }
                     passedVertices.add(j);
                     }
                  if (nearestVertex == null)
                     {
                     // went to the end - go back to the beginning...
                     for (int j = 0; j < i; j++)
                        {
                        VertexHandle vertexHandle = (VertexHandle) this.handles[j];
                        if (vertexHandle.isVisible())
                           {
                           nearestVertex = this.handles[j];
                           x2 = this.xpts[j];
                           y2 = this.ypts[j];
                           break;
                           }
                        passedVertices.add(j);
                        }
                     }
                  if (nearestVertex != null)
                     {
                     int nPassedVertices = passedVertices.size();
                     double ratio = 1.0;
                     for (int j : passedVertices)
                        {
                        // Hidden vertices are spaced evenly along the straight line from the new
                        // position to the visible neighbour, nearest first. Example: two hidden
                        // vertices between new position M and visible V go to M + (V − M)/3 and M
                        // + 2(V − M)/3.
                        this.xpts[j] = moveVector.getX() + (ratio / (nPassedVertices + 1)) * (x2 - moveVector.getX());
                        this.ypts[j] = moveVector.getY() + (ratio / (nPassedVertices + 1)) * (y2 - moveVector.getY());
                        ratio += 1.0;
                        }
                     }

                  // now do the same in the other direction
                  nearestVertex = null;
                  x2 = 0.0;
                  y2 = 0.0;
                  passedVertices.clear();
                  // The same walk, backwards, wrapping to the end.
                  for (int j = i - 1; j >= 0; j--)
                     {
                     VertexHandle vertexHandle = (VertexHandle) this.handles[j];
                     if (vertexHandle.isVisible())
                        {
                        nearestVertex = this.handles[j];
                        x2 = this.xpts[j];
                        y2 = this.ypts[j];
                        break;
                        }
                     passedVertices.add(j);
                     }
                  if (nearestVertex == null)
                     {
                     // went to the beginning - go round to the end...
                     for (int j = this.handles.length - 1; j > i; j--)
                        {
                        VertexHandle vertexHandle = (VertexHandle) this.handles[j];
                        if (vertexHandle.isVisible())
                           {
                           nearestVertex = this.handles[j];
                           x2 = this.xpts[j];
                           y2 = this.ypts[j];
                           break;
                           }
                        passedVertices.add(j);
                        }
                     }
                  if (nearestVertex != null)
                     {
                     int nPassedVertices = passedVertices.size();
                     double ratio = 1.0;
                     for (int j : passedVertices)
                        {
                        this.xpts[j] = moveVector.getX() + (ratio / (nPassedVertices + 1)) * (x2 - moveVector.getX());
                        this.ypts[j] = moveVector.getY() + (ratio / (nPassedVertices + 1)) * (y2 - moveVector.getY());
                        ratio += 1.0;
                        }
                     }
                  }

               // check for problems, restore the old vertices if there are any and throw an exception,
               // so that the caller can do the right thing, e.g., draw up an error box
               try
                  {
                  // If the outline is rejected, the saved vertex arrays are restored and the
                  // exception rethrown; moveVector keeps its snapped value. The changed flag is
                  // set only on success.
                  this.checkIntegrity();
                  super.move(); // set the changed flag
                  }
               catch (final ROIException e)
                  {
                  this.nPoints = savedXs.length;
                  this.xpts = savedXs;
                  this.ypts = savedYs;
                  throw e;
                  }
               // Only the first handle equal to vertex is processed.
               break;
               }
            }
         }
      }


   /**
    * Modifies this ROI by deleting a vertex.
    * <p>
    * Hidden vertices between the deleted vertex and the nearest visible vertices are deleted too.
    *
    * @param vertex the vertex to be deleted.
    * @return true if the vertex was deleted, false otherwise.
    * @throws ROIException if the ROI is left in an invalid state.
    */
   @Override
   public synchronized boolean deleteVertex(final Handle vertex)
   throws ROIException
      {
      // Nothing is deleted when not editing, or when the ROI has 3 or fewer vertices.
      if (this.handles == null || this.nPoints <= 3)
         return false;

      // get a list of the vertices we're going to delete...
      List<Integer> verticesToMove = new LinkedList<>();
      // and work out how many handles there are
      int nHandlesShown = 0;
      int iToDelete = -1;
      int i = 0;
      for (final Handle handle : this.handles)
         {
         // The vertex is matched by identity here, unlike moveVertex, which uses equals.
         if (handle == vertex)
            iToDelete = i;
         if (((VertexHandle) handle).isVisible())
            nHandlesShown++;
         i++;
         }
      // The list holds the vertex to delete, followed by the hidden vertices found on either side
      // of it.
      verticesToMove.add(iToDelete);

      // With fewer than 3 visible handles, only the chosen vertex is deleted.
      if (nHandlesShown >= 3)
         {
         Handle nearestVertex = null;
         for (int j = iToDelete + 1; j < this.handles.length; j++)
            {
            if (((VertexHandle) this.handles[j]).isVisible())
               {
               nearestVertex = this.handles[j];
               break;
               }
            verticesToMove.add(j);
            }
         if (nearestVertex == null)
            {
            // went to the end - go back to the beginning...
            for (int j = 0; j < iToDelete; j++)
               {
               if (((VertexHandle) this.handles[j]).isVisible())
                  {
                  nearestVertex = this.handles[j];
                  break;
                  }
               verticesToMove.add(j);
               }
            }

         // Reset before the backward walk, which also removes the hidden vertices up to the
         // previous visible one.
         nearestVertex = null;
         for (int j = iToDelete - 1; j >= 0; j--)
            {
            if (((VertexHandle) this.handles[j]).isVisible())
               {
               nearestVertex = this.handles[j];
               break;
               }
            verticesToMove.add(j);
            }
         if (nearestVertex == null)
            {
            // went to the beginning - go round to the end...
            for (int j = this.handles.length - 1; j > iToDelete; j--)
               {
               if (((VertexHandle) this.handles[j]).isVisible())
                  {
                  nearestVertex = this.handles[j];
                  break;
                  }
               verticesToMove.add(j);
               }
            }
         }

      // save the current vertex positions for if it all goes wrong...
      final double[] tempXs = this.xpts;
      // Keeping references is enough, because the old arrays are not changed; new arrays are built
      // below.
      final double[] tempYs = this.ypts;
      // construct the new (reduced) vertex array...
      int nToDelete = verticesToMove.size();
      double[] newXs = new double[this.nPoints - nToDelete];
      double[] newYs = new double[this.nPoints - nToDelete];
      int newIdx = 0;
      // newIdx counts the deletions so far, so kept vertex i moves to i − newIdx. Example:
      // deleting {2,3} from 6 vertices keeps 0 and 1 in place and moves 4 and 5 to 2 and 3.
      for (i = 0; i < this.nPoints; i++)
         {
         if (verticesToMove.contains(i))
            newIdx++;
         else if (i - newIdx < newXs.length)
            {
            newXs[i - newIdx] = this.xpts[i];
            newYs[i - newIdx] = this.ypts[i];
            }
         }

      // delete the vertex...
      this.nPoints = newXs.length;
      this.xpts = newXs;
      this.ypts = newYs;

      // check for problems, restore the old vertices if there are any and throw an exception,
      // so that the caller can do the right thing, e.g., draw up an error box
      try
         {
         this.checkIntegrity();
         // The ROI is marked changed only after the reduced outline passes the check.
         this.move();
         }
      catch (final ROIException e)
         {
         // nPoints is restored from the old array length, which equals the old vertex count.
         this.nPoints = tempXs.length;
         this.xpts = tempXs;
         this.ypts = tempYs;
         throw e;
         }

      return true;
      }

   /**
    * Modifies this ROI by inserting two vertices.
    * <p>
    * The new vertices will be placed half way between the vertex selected and the previous and next vertices.
    *
    * @param vertex the vertex next to which new vertices are to be inserted.
    * @return true if two vertices were added, false otherwise.
    */
   @Override
   public synchronized boolean insertTwoVertices(final Handle vertex)
   {
      if (this.handles == null)
         return false;

      // create new coordinate arrays with two additional points in
      int nPointsOld = this.handles.length;
      // The point count comes from the handle array, which draw keeps at one handle per vertex.
      int nPointsNew = nPointsOld + 2;
      double[] newXs = new double[nPointsNew];
      double[] newYs = new double[nPointsNew];
      int copies = 0;
      // Example: for vertex V between P and N, the sequence …P, V, N… becomes …P, (P+V)/2, V,
      // (V+N)/2, N…. At the ends the neighbours wrap to the last and first vertex.
      for (int i = 0; i < nPointsOld; i++)
         {
         if (this.handles[i].equals(vertex))
            {
            // put point half way between previous point and this one...
            if (i > 0)
               {
               newXs[i] = (this.xpts[i] + this.xpts[i - 1]) / 2.0;
               newYs[i] = (this.ypts[i] + this.ypts[i - 1]) / 2.0;
               }
            else
               {
               newXs[i] = (this.xpts[i] + this.xpts[nPointsOld - 1]) / 2.0;
               newYs[i] = (this.ypts[i] + this.ypts[nPointsOld - 1]) / 2.0;
               }

            // insert existing vertex
            newXs[i + 1] = this.xpts[i];
            newYs[i + 1] = this.ypts[i];

            // put point half way between this point and next one...
            if (i < nPointsOld - 1)
               {
               newXs[i + 2] = (this.xpts[i] + this.xpts[i + 1]) / 2.0;
               newYs[i + 2] = (this.ypts[i] + this.ypts[i + 1]) / 2.0;
               }
            else
               {
               newXs[i + 2] = (this.xpts[i] + this.xpts[0]) / 2.0;
               newYs[i + 2] = (this.ypts[i] + this.ypts[0]) / 2.0;
               }
            // Every later vertex is shifted two places to make room.
            copies = 2;
            }
         else
            {
            // just copy existing vertex to new position
            newXs[i + copies] = this.xpts[i];
            newYs[i + copies] = this.ypts[i];
            }
         }

      // create the new vertex array...
      this.nPoints = nPointsNew;
      this.xpts = newXs;
      this.ypts = newYs;
      // No integrity check is made here.
      super.move(); // set the changed flag
      return true;
      }

   /**
    * Sets the Nth vertex in this Irregular ROI to a new value.
    *
    * @param p the new position of this vertex (in mm space).
    * @param N which point to set (0, 1 ..).
    * @throws ROIException if the ROI is left in an invalid state.
    */
   public synchronized void setVertex(final Point2D p,
                                      final int N)
   throws ROIException
      {
      // store the values in case of misadventure...
      double xTemp = this.xpts[N];
      // N must lie in 0..nPoints − 1. Only that one vertex is saved for rollback.
      double yTemp = this.ypts[N];
      final double[] savedXs = this.xpts;
      final double[] savedYs = this.ypts;
      final int savedN = this.nPoints;

      this.xpts[N] = p.getX();
      this.ypts[N] = p.getY();
      try
         {
         // On failure, the saved coordinate pair is written back and the exception rethrown.
         this.checkIntegrity();
         this.move();
         }
      catch (final ROIException e)
         {
         this.nPoints = savedN;
         this.xpts = savedXs;
         this.ypts = savedYs;
         this.xpts[N] = xTemp;
         this.ypts[N] = yTemp;
         throw e;
         }
      }

   /**
    * Sets the coordinates of the vertices for this ROI.
    *
    * @param coords an array of Point2D coordinates, in millimetres.
    * @throws ROIException if the coordinates do not represent an ROI of this type.
    */
   public synchronized void setVertices(final Point2D[] coords)
   throws ROIException
   {
      IrregularROI.this.setVertices(Arrays.asList(coords));
   }

   /**
    * Sets the coordinates of the vertices for this ROI.
    * <p>
    * NB: It is faster to call setVertices(double[] xs, double[] ys) if you have the coordinates available in this form.
    *
    * @param coords a list of Point2D coordinates, in millimetres.
    * @throws ROIException if any of the the coordinates do not represent an ROI of this type, e.g.,
    *                      duplicated points for an irregular ROI.
    */
   public synchronized void setVertices(final List<? extends Point2D> coords)
   throws ROIException
      {
      final int nPts = coords.size();
      final double[] xs = new double[nPts];
      final double[] ys = new double[nPts];

      // A single pass fills plain arrays; the array form then does the validation.
      final ListIterator<? extends Point2D> iter = coords.listIterator();
      int i = 0;
      while (iter.hasNext())
         {
         final Point2D pt = iter.next();
         xs[i] = pt.getX();
         ys[i] = pt.getY();
         i++;
         }
      this.setVertices(xs, ys);
      }

   /**
    * Sets the vertices of the ROI from arrays of x and y coordinate values.
    *
    * @param xs an array of x-coordinate values, in millimetres.
    * @param ys an array of y-coordinate values, in millimetres.
    * @throws ROIException if the supplied parameters do not represent an ROI of this type, e.g.
    *                      duplicated points for an irregular ROI.
    */
   public synchronized void setVertices(final double[] xs,
                                        final double[] ys)
   throws ROIException
      {
      this.setVertices(xs, ys, xs.length);
      }

   /**
    * Sets the vertices of the ROI from arrays of x and y coordinate values.  The number of elements in the arrays does not need
    * to match the number of vertices, but must be at least as great.
    *
    * @param xs an array of x-coordinate values, in millimetres.
    * @param ys an array of y-coordinate values, in millimetres.
    * @param n  the number of vertices.
    * @throws ROIException if the arrays are too short, or the supplied parameters do not represent an ROI of this type, e.g.
    *                      duplicated points for an irregular ROI.
    */
   public synchronized void setVertices(final double[] xs,
                                        final double[] ys,
                                        final int n)
   throws ROIException
      {
      // Both arrays must hold at least n values; any extra values are ignored.
      if ((xs.length < n) || (ys.length < n))
         throw new ROIException("cannot set vertex positions: array(s) too short");
      // store old values
      double tempX[] = this.xpts;
      double tempY[] = this.ypts;
      int tempN = this.nPoints;

      // Fresh arrays are allocated, so the caller's arrays are never shared with this ROI.
      this.xpts = new double[n];
      this.ypts = new double[n];
      this.nPoints = n;
      for (int i = 0; i < n; i++)
         {
         this.xpts[i] = xs[i];
         this.ypts[i] = ys[i];
         }
      try
         {
         // checkIntegrity may shorten the outline by removing duplicates. If it throws, the old
         // arrays and count are put back. With n below 3 (below 2 for a curved line) it always
         // throws.
         this.checkIntegrity();
         this.move();
         }
      catch (final ROIException e)
         {
         // put back the old values
         this.xpts = tempX;
         this.ypts = tempY;
         this.nPoints = tempN;
         throw e;
         }
      }

   /**
    * Gets the centre of this ROI.
    *
    * @return the centre point of the ROI.
    */
   @Override
   public Point2D getCentre()
      {
      // Centre of the vertices' bounding box, not the area-weighted centroid.
      double minx = Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      for (int i = 0; i < this.nPoints; i++)
         {
         if (this.xpts[i] < minx)
            minx = this.xpts[i];
         if (this.xpts[i] > maxx)
            maxx = this.xpts[i];
         if (this.ypts[i] < miny)
            miny = this.ypts[i];
         if (this.ypts[i] > maxy)
            maxy = this.ypts[i];
         }
      // find the centre
      double centrex = (minx + maxx) / 2.0;
      double centrey = (miny + maxy) / 2.0;
      return new Point2D.Double(centrex, centrey);
      }

   /**
    * Sets the rotation angle for this RotatableROI.
    *
    * @param theta the angle to set, in radians.
    */
   @Override
   public void setTheta(final double theta)
   {
      // rotate about the centre point
      this.setTheta(theta, this.getCentre());
   }

   /**
    * Sets the rotation angle for this RotatableROI.
    *
    * @param theta  the angle to set, in radians.
    * @param centre the rotation centre for this ROI.
    */
   void setTheta(final double theta,
                 final Point2D centre)
      {
      super.move(); // set the changed flag

      // Each call rotates the current vertices by theta rather than setting an absolute angle, so
      // repeated calls add up. Example: theta = π/2 about (0,0) moves (1,0) to (0,1).
      final double cosTheta = Math.cos(theta);
      final double sinTheta = Math.sin(theta);

      // rotate each point in turn
      for (int i = 0; i < this.nPoints; i++)
         {
         // The bounding-box centre can change as the outline turns, so successive calls to
         // setTheta(double) may rotate about different centres.
         double dx = this.xpts[i] - centre.getX();
         double dy = this.ypts[i] - centre.getY();
         this.xpts[i] = centre.getX() + cosTheta * dx - sinTheta * dy;
         this.ypts[i] = centre.getY() + sinTheta * dx + cosTheta * dy;
         }

      // save the angle for the next interrogation
      this.lastRotationTheta = theta;
      }

   /**
    * Gets the angle of the last rotation of this ROI, and clears it.
    *
    * @return Angle of rotation, in radians.
    */
   @Override
   public double getTheta()
   {
      // Read-and-clear: a second call with no rotation in between returns 0.
      double retVal = this.lastRotationTheta;
      this.lastRotationTheta = 0.0; // clear out the instance variable
      return retVal;
   }

   /**
    * Gets the number of points defining this ROI.
    *
    * @return the number of points.
    */
   public synchronized int getNPoints()
      {
      return this.nPoints;
      }

   /**
    * Erases points from this IrregularROI.
    * <p>
    * The erased region may split this ROI into several pieces. This ROI is set to the largest piece,
    * and is the first in the returned list.
    *
    * @param pixsCoords  a list containing points with x and y values in pixel co-ordinates.
    * @param pixelsErase the width of the region to erase around the given points.
    * @param xPixels     the number of pixels in the x-dimension of the image.
    * @param yPixels     the number of pixels in the y-dimension of the image.
    * @param xSpacing    the size of a pixel in the x-direction, in mm.
    * @param ySpacing    the size of a pixel in the y-direction, in mm.
    * @return the list of ROIs resulting from the erasure.
    */
   public synchronized List<IrregularROI> erasePoints(final List<Point2D> pixsCoords,
                                                      final float pixelsErase,
                                                      final int xPixels,
                                                      final int yPixels,
                                                      final float xSpacing,
                                                      final float ySpacing)
   {

      final List<IrregularROI> retList = new LinkedList<>();
      // A null or empty stroke returns this ROI, unchanged, as the only element.
      if (pixsCoords == null || pixsCoords.size() == 0) // nothing to do
         {
         retList.add(this);
         return retList;
         }

      // convert the point coordinates to units mm.
      for (final Point2D coord : pixsCoords)
         coord.setLocation(pixPosToMm(coord.getX(), xPixels, xSpacing),
                           pixPosToMm(coord.getY(), yPixels, ySpacing));

      // create an erase region from the given points.
      final double halfErase = (double) pixelsErase / 2.0;
      // The stroke points were converted to mm in place above, so the caller's list is changed.
      // halfErase is the distance from the stroke line to each side of the erased band.
      final double[] poly_x = new double[4];
      final double[] poly_y = new double[4];
      final Area eraseArea = new Area();
      // Each stroke segment becomes a band pixelsErase wide with round caps. A one-point stroke
      // produces no band, so the erase area is empty.
      for (int i = 0; i < pixsCoords.size() - 1; i++)
         {
         // Stroke points must be Point2D.Double for these casts.
         Point2D.Double pt1 = (Point2D.Double) pixsCoords.get(i);
         Point2D.Double pt2 = (Point2D.Double) pixsCoords.get(i + 1);
         double theta = Math.atan2(pt2.getY() - pt1.getY(), pt2.getX() - pt1.getX());
         // (sin θ, cos θ)·halfErase is perpendicular to the segment. Example: a horizontal segment
         // (θ = 0) gives the offset (0, halfErase), so the band runs from y − halfErase to y +
         // halfErase.
         double ptOffsetX = halfErase * Math.sin(theta);
         double ptOffsetY = halfErase * Math.cos(theta);
         poly_x[0] = pt1.getX() - ptOffsetX;
         poly_y[0] = pt1.getY() + ptOffsetY;
         poly_x[1] = pt2.getX() - ptOffsetX;
         poly_y[1] = pt2.getY() + ptOffsetY;
         poly_x[2] = pt2.getX() + ptOffsetX;
         poly_y[2] = pt2.getY() - ptOffsetY;
         poly_x[3] = pt1.getX() + ptOffsetX;
         poly_y[3] = pt1.getY() - ptOffsetY;
         final GeneralPath polygon = IrregularGeneralPath.getIrregularGeneralPath(poly_x, poly_y, 4, true);
         final Area poly = new Area(polygon);
         // add a circle at each point
         final Point2D.Double centre1 = new Point2D.Double(pt1.getX(), pt1.getY());
         // Circles of radius halfErase cap each end, so consecutive bands join without gaps at
         // bends.
         final EllipticalPolygon elliptical1 = new EllipticalPolygon(centre1.getX(), centre1.getY(), halfErase, halfErase, 0.0, 1.0, 1.0);
         poly.add(new Area(elliptical1));

         final Point2D.Double centre2 = new Point2D.Double(pt2.getX(), pt2.getY());
         final EllipticalPolygon elliptical2 = new EllipticalPolygon(centre2.getX(), centre2.getY(), halfErase, halfErase, 0.0, 1.0, 1.0);
         poly.add(new Area(elliptical2));

         eraseArea.add(poly);
         }

      // compute our outline
      final GeneralPath orgPath = IrregularGeneralPath.getIrregularGeneralPath(this.xpts, this.ypts, this.nPoints, true);
      final Area orgArea = new Area(orgPath);

      final Area noIntArea;
      // if both ends of the erase path lie inside the ROI, add the erase area to the ROI,
      // otherwise remove the intersection of the erase area from the ROI.
      if (orgArea.contains(pixsCoords.get(0)) && orgArea.contains(pixsCoords.get(pixsCoords.size() - 1)))
         {
         // When both ends of the stroke lie inside the ROI, the band is added to the ROI instead
         // of being cut out of it.
         eraseArea.add(orgArea);
         noIntArea = eraseArea;
         }
      else
         {
         // Restricting the erase area to the ROI and then taking the exclusive-or is the same as
         // subtracting the band from the ROI.
         eraseArea.intersect(orgArea);
         orgArea.exclusiveOr(eraseArea);
         noIntArea = orgArea;
         }
      // If nothing remains, this ROI is returned unchanged.
      if (noIntArea.isEmpty())
         {
         retList.add(this);
         return retList;
         }

      try
         {
         retList.addAll(IrregularGeneralPath.getROIs(noIntArea));

         // need to inherit the user colour
         for (ROI roi : retList)
            roi.setUserColour(this.getUserColour());
         }
      catch (ROIException rE)
         {
         assert false : "programming error in IrregularROI.erasePoints(): " + rE.getMessage();
         }
      if (retList == null || retList.size() == 0)
         {
         final double[] xPoints = new double[0];
         final double[] yPoints = new double[0];
         try
            {
            this.setVertices(xPoints, yPoints);
            }
         catch (ROIException rE)
            {
            assert false : "programming error in IrregularROI.erasePoints(): " + rE.getMessage();
            }
         }
      else // find the largest polygon in the list created
         {
         // The piece kept in this ROI is the one with the most vertices after simplification, not
         // the one with the largest area.
         int maxPoints = -1;
         int iRemove = 0;
         int n = 0;
         for (ROI roi : retList)
         {
            IrregularROI irrRoi = (IrregularROI) roi;
            // simplify here, because it can remove degenerate polygons.
            try
               {
               // The tolerance is a quarter of the erase width.
               irrRoi.simplify(halfErase / 2.0);
               }
            catch (final ROIException ignored)
               {
               } // it doesn't matter if we don't simplify!
            if (irrRoi.nPoints > maxPoints)
               {
               maxPoints = irrRoi.nPoints;
               iRemove = n;
               }
            n++;
         }

         IrregularROI maxPolyRoi = retList.get(iRemove);
         try
            {
            this.setVertices(maxPolyRoi.xpts, maxPolyRoi.ypts);
            }
         catch (ROIException rE)
            {
            assert false : "programming error in IrregularROI.erasePoints(): " + rE.getMessage();
            }
         // This ROI takes the kept piece's outline and replaces it at the front of the list, so
         // element 0 is always this ROI.
         retList.remove(iRemove);
         this.move();
         retList.add(0, this); // make "this" the first in the list
         }
      // Every resulting ROI gets this ROI's slice and user colour.
      final int slice = this.getSlice();
      final byte userColor = this.getUserColour();
      for (ROI aRetList : retList)
      {
         aRetList.setUserColour(userColor);
         aRetList.setSlice(slice);
      }
      return retList;
      }

   /**
    * Removes redundant points with the given tolerance.
    * <p>
    * This method removes all points which are less than a fixed <em>tolerance</em> away from the point before it.
    * Note that the last point in the ROI is also compared with the first point.
    * <p>
    * If fewer than 3 points would remain, no simplification is made and <b>this IrregularROI will be unchanged</b>.
    *
    * @param tolerance the tolerance (in mm)
    * @throws ROIException if the simplified points do not form a valid ROI.
    */
   public void simplify(final double tolerance)
   throws ROIException
      {
      // A negative tolerance acts like its magnitude, which lets dilate pass a negative erosion
      // distance.
      double error = StrictMath.abs(tolerance);
      List<Point2D.Double> newPoints = new LinkedList<>();
      // Each point is compared with the last point kept, not with its original predecessor.
      // Example with tolerance 1: x = 0, 0.4, 0.8, 1.2 keeps only 0 and 1.2.
      newPoints.add(new Point2D.Double(this.xpts[0], this.ypts[0]));
      Point2D.Double newPt = new Point2D.Double();

      for (int i = 1; i <= this.nPoints; i++)
         {
         if (i == this.nPoints) // compare last point with first point
            {
            // we use the first point to check if the ROI is nearly closed.
            newPt.setLocation(this.xpts[0], this.ypts[0]);
            // If the first point lies within tolerance of the last kept point, the first point is
            // dropped rather than the last.
            if (newPt.distance(newPoints.get(newPoints.size() - 1)) < error)
               newPoints.remove(0);
            }
         else
            {
            newPt.setLocation(this.xpts[i], this.ypts[i]);
            if (newPt.distance(newPoints.get(newPoints.size() - 1)) >= error)
               newPoints.add(new Point2D.Double(newPt.getX(), newPt.getY()));
            }
         }
      // If fewer than 3 points remain, this ROI is left unchanged. setVertices can still throw,
      // e.g. if the remaining points are collinear.
      if (newPoints.size() >= 3)
         this.setVertices(newPoints);
      }

   /**
    * Attempts to join this IrregularROI with another one.
    * <p>
    * This method will only work when:
    * <ul>
    * <li>The ROIs overlap. In this case, this ROI is set to the union of the two;
    * <li>A clear <em>direct</em> path can be found from one ROI to the other. In this case the two ROIs
    * will be joined across the shortest direct path and this ROI will be changed to the result of the join.
    * Otherwise this method has no effect.
    * </ul>
    *
    * @param otherIrregularROI the ROI to join with.
    * @return this IrregularROI.
    */
   public IrregularROI join(final IrregularROI otherIrregularROI)
   throws ROIException
      {
      // create the outlines of the two ROIs
      final GeneralPath orgPath1 = IrregularGeneralPath.getIrregularGeneralPath(this.xpts, this.ypts, this.nPoints, true);
      final Area orgArea1 = new Area(orgPath1);
      final GeneralPath orgPath2 = IrregularGeneralPath.getIrregularGeneralPath(otherIrregularROI.xpts, otherIrregularROI.ypts,
                                                                                otherIrregularROI.nPoints, true);
      final Area orgArea2 = new Area(orgPath2);

      // see if the two ROI's already overlap...
      final Area intArea = new Area(orgArea1);
      intArea.intersect(orgArea2);
      // Overlapping ROIs are merged by union. Only the first outline returned by getROIs is kept;
      // any further outlines are dropped.
      if (!intArea.isEmpty()) // they do overlap
         {
         final List<IrregularROI> splitROIList;
         // make a new area from the union of the two
         final Area unionArea = new Area(IrregularGeneralPath.getIrregularGeneralPath(this.xpts, this.ypts, this.nPoints, true));
         unionArea.add(orgArea2);
         // convert back to a ROI to set into...
         splitROIList = IrregularGeneralPath.getROIs(unionArea);
         // If the union yields no outline, this ROI is left unchanged.
         if (splitROIList.size() > 0)
            {
            // N.B. Always take the first in the list.
            IrregularROI firstROI = splitROIList.get(0);
            this.setVertices(firstROI.xpts, firstROI.ypts);
            }
         return this;
         }

      // if we get here, they didn't intersect. So find the closest
      // points between the two and join up the ROIs at those points if it doesn't
      // cross any other segment of the ROI

      final double maxDist = Double.MAX_VALUE;
      double minDist = maxDist;

      // Only vertices are compared, so the join is made between the closest pair of vertices, not
      // the closest points on the edges.
      int idxPt1 = -1;
      int idxPt2 = -1;

      // compute the closest point by comparing all vertices of the two polygons...
      for (int i = 0; i < this.nPoints; i++)
         {
         for (int j = 0; j < otherIrregularROI.nPoints; j++)
            {
            final double dist = Point2D.distance(this.xpts[i], this.ypts[i], otherIrregularROI.xpts[j], otherIrregularROI.ypts[j]);
            // The strict comparison keeps the first closest pair found when distances tie.
            if (dist < minDist)
               {
               minDist = dist;
               idxPt1 = i;
               idxPt2 = j;
               }
            }
         }

      if (idxPt1 != -1 && idxPt2 != -1)
         {
         final Line2D closestLineSeg = new Line2D.Double(this.xpts[idxPt1], this.ypts[idxPt1], otherIrregularROI.xpts[idxPt2],
                                                         otherIrregularROI.ypts[idxPt2]);
         boolean goUpToIdx1 = false;
         boolean goUpToIdx2 = false;
         int nJ;
         int nI;
         final Line2D tmpLine = new Line2D.Double();

         // force a line between neighbours of pt1 & pt2...
         // check that this segment crosses neither a segment of the other poly nor the closest segment;
         // if it does, try a different case

         // CASE b: previous point of pt1 to previous point of pt2
         nI = idxPt1 - 1;
         nJ = idxPt2 - 1;
         if (nI < 0)
            nI = this.nPoints - 1;
         if (nJ < 0)
            nJ = otherIrregularROI.nPoints - 1;
         // Two bridges are needed: the closest pair pt1–pt2, and a second line between a neighbour
         // of pt1 and a neighbour of pt2. Cases b to e try the four neighbour combinations in
         // turn. The first combination is used whose second bridge crosses neither an edge of the
         // other ROI nor the first bridge. Edges of this ROI are not tested.
         tmpLine.setLine(this.xpts[nI], this.ypts[nI], otherIrregularROI.xpts[nJ], otherIrregularROI.ypts[nJ]);
         boolean aCrossSeg = false;
         int i;
         for (i = 0; i < otherIrregularROI.nPoints - 1; i++)
            {
            // Edges ending at nJ share an endpoint with the bridge, and Line2D.linesIntersect
            // reports touching lines as intersecting, so those edges are skipped.
            if (i == nJ || i + 1 == nJ)
               continue;
            if (Line2D.linesIntersect(otherIrregularROI.xpts[i], otherIrregularROI.ypts[i], otherIrregularROI.xpts[i + 1],
                                      otherIrregularROI.ypts[i + 1], tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                      tmpLine.getP2().getX(), tmpLine.getP2().getY()))
               aCrossSeg = true;
            }
         // The closing edge from the last vertex back to vertex 0 is tested separately, unless it
         // ends at nJ.
         if (otherIrregularROI.nPoints - 1 != nJ && 0 != nJ) // do last seg
            {  // if segment crosses any line of the poly
            if (Line2D.linesIntersect(otherIrregularROI.xpts[otherIrregularROI.nPoints - 1], otherIrregularROI.ypts[otherIrregularROI.nPoints - 1],
                                      otherIrregularROI.xpts[0], otherIrregularROI.ypts[0],
                                      tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                      tmpLine.getP2().getX(), tmpLine.getP2().getY()))
               aCrossSeg = true;
            }
         if (!aCrossSeg &&
             !Line2D.linesIntersect(closestLineSeg.getP1().getX(), closestLineSeg.getP1().getY(), closestLineSeg.getP2().getX(),
                                    closestLineSeg.getP2().getY(),
                                    tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                    tmpLine.getP2().getX(), tmpLine.getP2().getY()))
            {
            // Case b: this ROI is walked downward from prev(pt1), ending at pt1. The other ROI is
            // walked upward from pt2, ending at prev(pt2). The joined outline therefore uses the
            // bridges pt1–pt2 and prev(pt2)–prev(pt1).
            goUpToIdx1 = false;
            goUpToIdx2 = true;
            }
         else
            {
            // CASE c: previous point of pt1 to next point of pt2
            nJ = idxPt2 + 1;
            if (nJ >= otherIrregularROI.nPoints)
               nJ = 0;
            tmpLine.setLine(this.xpts[nI], this.ypts[nI], otherIrregularROI.xpts[nJ], otherIrregularROI.ypts[nJ]);
            aCrossSeg = false;
            for (i = 0; i < otherIrregularROI.nPoints - 1; i++)
               {
               if (i == nJ || i + 1 == nJ)
                  continue;
               if (Line2D.linesIntersect(otherIrregularROI.xpts[i], otherIrregularROI.ypts[i], otherIrregularROI.xpts[i + 1],
                                         otherIrregularROI.ypts[i + 1], tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                         tmpLine.getP2().getX(), tmpLine.getP2().getY()))
                  aCrossSeg = true;
               }
            if (otherIrregularROI.nPoints - 1 != nJ && 0 != nJ) // do last seg
            {  // if segment crosses any line of the poly
            if (Line2D.linesIntersect(otherIrregularROI.xpts[otherIrregularROI.nPoints - 1], otherIrregularROI.ypts[otherIrregularROI.nPoints - 1],
                                      otherIrregularROI.xpts[0], otherIrregularROI.ypts[0],
                                      tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                      tmpLine.getP2().getX(), tmpLine.getP2().getY()))
               aCrossSeg = true;
            }
            if (!aCrossSeg &&
                !Line2D.linesIntersect(closestLineSeg.getP1().getX(), closestLineSeg.getP1().getY(), closestLineSeg.getP2().getX(),
                                       closestLineSeg.getP2().getY(),
                                       tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                       tmpLine.getP2().getX(), tmpLine.getP2().getY()))
               {
               goUpToIdx1 = false;
               goUpToIdx2 = false;
               }
            else
               {
               // CASE d: next point of pt1 to previous point of pt2
               nI = idxPt1 + 1;
               nJ = idxPt2 - 1;
               if (nI >= this.nPoints)
                  nI = 0;
               if (nJ < 0)
                  nJ = otherIrregularROI.nPoints - 1;
               tmpLine.setLine(this.xpts[nI], this.ypts[nI], otherIrregularROI.xpts[nJ], otherIrregularROI.ypts[nJ]);
               aCrossSeg = false;
               for (i = 0; i < otherIrregularROI.nPoints - 1; i++)
                  {
                  if (i == nJ || i + 1 == nJ)
                     continue;
                  if (Line2D.linesIntersect(otherIrregularROI.xpts[i], otherIrregularROI.ypts[i], otherIrregularROI.xpts[i + 1],
                                            otherIrregularROI.ypts[i + 1], tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                            tmpLine.getP2().getX(), tmpLine.getP2().getY()))
                     aCrossSeg = true;
                  }
               if (otherIrregularROI.nPoints - 1 != nJ && 0 != nJ) // do last seg
               {  // if segment crosses any line of the poly
               if (Line2D.linesIntersect(otherIrregularROI.xpts[otherIrregularROI.nPoints - 1], otherIrregularROI.ypts[otherIrregularROI.nPoints - 1],
                                         otherIrregularROI.xpts[0], otherIrregularROI.ypts[0],
                                         tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                         tmpLine.getP2().getX(), tmpLine.getP2().getY()))
                  aCrossSeg = true;
               }
               if (!aCrossSeg &&
                   !Line2D.linesIntersect(closestLineSeg.getP1().getX(), closestLineSeg.getP1().getY(), closestLineSeg.getP2().getX(),
                                          closestLineSeg.getP2().getY(),
                                          tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                          tmpLine.getP2().getX(), tmpLine.getP2().getY()))
                  {
                  goUpToIdx1 = true;
                  goUpToIdx2 = true;
                  }
               else
                  {
                  // CASE e: next point of pt1 to next point of pt2
                  nJ = idxPt2 + 1;
                  if (nJ >= otherIrregularROI.nPoints)
                     nJ = 0;
                  tmpLine.setLine(this.xpts[nI], this.ypts[nI], otherIrregularROI.xpts[nJ], otherIrregularROI.ypts[nJ]);
                  aCrossSeg = false;
                  for (i = 0; i < otherIrregularROI.nPoints - 1; i++)
                     {
                     if (i == nJ || i + 1 == nJ)
                        continue;
                     if (Line2D.linesIntersect(otherIrregularROI.xpts[i], otherIrregularROI.ypts[i], otherIrregularROI.xpts[i + 1],
                                               otherIrregularROI.ypts[i + 1], tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                               tmpLine.getP2().getX(), tmpLine.getP2().getY()))
                        aCrossSeg = true;
                     }
                  if (otherIrregularROI.nPoints - 1 != nJ && 0 != nJ) // do last seg
                  {  // if segment crosses any line of the poly
                  if (Line2D.linesIntersect(otherIrregularROI.xpts[otherIrregularROI.nPoints - 1], otherIrregularROI.ypts[otherIrregularROI.nPoints - 1],
                                            otherIrregularROI.xpts[0], otherIrregularROI.ypts[0],
                                            tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                            tmpLine.getP2().getX(), tmpLine.getP2().getY()))
                     aCrossSeg = true;
                  }
                  if (aCrossSeg ||
                      Line2D.linesIntersect(closestLineSeg.getP1().getX(), closestLineSeg.getP1().getY(), closestLineSeg.getP2().getX(),
                                            closestLineSeg.getP2().getY(),
                                            tmpLine.getP1().getX(), tmpLine.getP1().getY(),
                                            tmpLine.getP2().getX(), tmpLine.getP2().getY()))
                     {
                     return this; // no direct path found - no changes made to the ROI...
                     }
                  goUpToIdx1 = true;
                  goUpToIdx2 = false;
                  }
               }
            }
         int currentPt;
         // Every vertex of both ROIs is used exactly once, so the joined outline has n1 + n2
         // points.
         int nPoints = this.nPoints + otherIrregularROI.nPoints;
         double[] xPts = new double[nPoints];
         double[] yPts = new double[nPoints];
         int nOut = 0;
         // walk all the way round this ROI, starting at the chosen neighbour of pt1
         currentPt = nI;
         // The walk starts at the chosen neighbour nI and visits every vertex. goUpToIdx1 picks
         // the direction so that the walk ends at pt1.
         do
            {
            xPts[nOut] = this.xpts[currentPt];
            yPts[nOut++] = this.ypts[currentPt];
            if (goUpToIdx1)
               {
               currentPt++;
               if (currentPt == this.nPoints) // wrap round to start of vertex list
                  currentPt = 0;
               }
            else if (--currentPt == -1) // wrap round to end of vertex list
               currentPt = this.nPoints - 1;
            }
         while (currentPt != nI);

         // then walk all the way round the other ROI, starting at pt2
         currentPt = idxPt2;
         // Starting at pt2 makes pt1–pt2 the first bridge. goUpToIdx2 makes the walk end at
         // neighbour nJ, whose closing edge leads back to nI.
         do
            {
            xPts[nOut] = otherIrregularROI.xpts[currentPt];
            yPts[nOut++] = otherIrregularROI.ypts[currentPt];
            if (goUpToIdx2)
               {
               currentPt++;
               if (currentPt == otherIrregularROI.nPoints) // wrap round to start of vertex list
                  currentPt = 0;
               }
            else if (--currentPt == -1) // wrap round to end of vertex list
               currentPt = otherIrregularROI.nPoints - 1;
            }
         while (currentPt != idxPt2);
         // The joined outline is validated like any other. An invalid result throws ROIException
         // and leaves this ROI unchanged.
         this.setVertices(xPts, yPts);
         }
      return this;
      }

   /**
    * Computes the closest points between this IrregularROI and another one.
    *
    * @param otherIrregularROI the other ROI.
    * @return a Line2D line joining the closest vertices, with co-ordinates in mm.
    */
   public Line2D closestPoints(final IrregularROI otherIrregularROI)
    {
    // Every vertex pair is compared, so the cost grows with the product of the two vertex counts.
    // Edges are not considered.
    double minDist = Double.MAX_VALUE;

    int idxPt1 = -1;
    int idxPt2 = -1;

    // compute the closest point by comparing all vertices of the two
    // polygons...
    for (int i = 0; i < this.nPoints; i++)
    {
    for (int j = 0; j < otherIrregularROI.nPoints; j++)
    {
    // compute the distance...
    final double dist =
    Point2D.distance(this.xpts[i], this.ypts[i], otherIrregularROI.xpts[j], otherIrregularROI.ypts[j]);
    if (dist < minDist)
    {
    minDist = dist;
    idxPt1 = i;
    idxPt2 = j;
    }
    }
    }
    // If either ROI has no vertices, the indices stay at −1 and this line throws.
    return new Line2D.Double(this.xpts[idxPt1], this.ypts[idxPt1], otherIrregularROI.xpts[idxPt2], otherIrregularROI.ypts[idxPt2]);
    }

   /**
    * Orders the points in this IrregularROI to match the order in another IrregularROI, such that the sum of the pairwise
    * distances between the ROIs' points is minimised.
    * <p>
    * Only rotational permutations of the point order are tried.
    *
    * @param otherIrregularROI the ROI to re-order with.
    */

   public void orderPoints(final IrregularROI otherIrregularROI)
   throws ROIException
      {
      // Unequal counts throw IllegalArgumentException, not ROIException.
      if (this.nPoints != otherIrregularROI.nPoints)
         throw new IllegalArgumentException("the numbers of outline points are not equal");

      double minDist = Double.MAX_VALUE;
      int bestShift = 0;
      // Only rotations are tried; the direction of travel is never reversed. The cost grows with
      // the square of the vertex count.
      for (int shift = 0; shift < this.nPoints; shift++) // try each rotational permutation
         {
         double dist = 0.0;
         for (int i = 0; i < this.nPoints; i++)
            {
            // Example: this = [B, C, A] and other = [A, B, C]. Shift 2 pairs this index 2 with
            // other index 0, so the best shift is 2 and the order becomes [A, B, C].
            int shiftIndex = i + shift;
            if (shiftIndex >= this.nPoints)
               shiftIndex -= this.nPoints;
            dist += StrictMath.hypot(this.xpts[shiftIndex] - otherIrregularROI.xpts[i],
                                     this.ypts[shiftIndex] - otherIrregularROI.ypts[i]);
            }
         // The strict comparison keeps the smallest shift when sums tie, so an already-aligned
         // order is left alone.
         if (dist < minDist)
            {
            minDist = dist;
            bestShift = shift;
            }
         }

      if (bestShift != 0) // we need to change the point order
         {
         double[] newXPts = new double[this.nPoints];
         double[] newYPts = new double[this.nPoints];

         for (int i = 0; i < this.nPoints; i++)
            {
            int shiftIndex = i + bestShift;
            if (shiftIndex >= this.nPoints)
               shiftIndex -= this.nPoints;
            newXPts[i] = this.xpts[shiftIndex];
            newYPts[i] = this.ypts[shiftIndex];
            }

         this.setVertices(newXPts, newYPts);
         }
      }

   /**
    * Converts this ROI to a SplineROI with 4 times the original number of points as knot points,
    * then reduces the number of knot points with a tolerance of 0.01 mm.
    *
    * @return the spline ROI described by this ROI.
    */
   public SplineROI toSpline()
      {
      try
         {
         // Four knots are made per vertex before reduction. A ROIException from either step
         // becomes an InternalError.
         SplineROI s = this.toSpline(this.getNPoints() * 4);

         // convert to reduced knot representation
         return s.reduce(0.01f);
         }
      catch (ROIException e)
         {
         throw new InternalError(e.getMessage());
         }
      }

   /**
    * Converts this ROI to a SplineROI with a specified number of knot points.
    * <p>
    * By choosing a large number of knot points, this method will produce an accurate representation of this ROI.
    * However, if too large a number is chosen, the spline representation becomes significantly slower to display, and to perform ROI statistics.
    *
    * @param n the number of knot points to use.
    * @return the spline ROI described by this ROI.
    */
   public SplineROI toSpline(final int n)
   throws ROIException
      {
      // Fewer than 3 knots is rejected for both open and closed outlines.
      if (n < 3)
         throw new ROIException("minimum number of knot points is 3");
      double knotDistance;
      // An open curved line has knots at both ends, hence n − 1 intervals. A closed outline has n
      // intervals, the last one returning to the start. Example: a closed square with a 40 mm
      // perimeter and n = 8 gets a knot every 5 mm.
      if (this instanceof CurvedLineROI)
         {
         knotDistance = ((CurvedLineROI) this).getLength() / (n - 1);
         }
      else
         {
         knotDistance = this.getPerimeter() / n;
         }
      final double[] splinePtXs = new double[n];
      final double[] splinePtYs = new double[n];
      // set the end-point
      splinePtXs[0] = this.xpts[0];
      splinePtYs[0] = this.ypts[0];
      double x1 = this.xpts[0];
      double y1 = this.ypts[0];
      double distance = 0.0;
      int knotPtIndex = 0;
      double toTravel;
      for (int i = 1; i < n; i++)
         {
         // toTravel is the cumulative arc length of knot i; distance is the length walked so far.
         toTravel = i * knotDistance;
         double remainingDistance = knotDistance;
         while (remainingDistance > 0)
            {
            double dx = this.xpts[knotPtIndex + 1] - x1;
            double dy = this.ypts[knotPtIndex + 1] - y1;
            double distanceToNextOutlinePoint = StrictMath.sqrt(dx * dx + dy * dy);

            if (distance + distanceToNextOutlinePoint < toTravel)
               {
               // No points lie between this point and the next one, skip to the next one
               // and increase the counters.
               distance += distanceToNextOutlinePoint;
               remainingDistance -= distanceToNextOutlinePoint;
               x1 = this.xpts[knotPtIndex + 1];
               y1 = this.ypts[knotPtIndex + 1];
               knotPtIndex = knotPtIndex + 1;
               // Setting −1 makes knotPtIndex + 1 equal 0 on the next step, so the walk continues
               // along the closing edge from the last vertex to the first. This relies on the
               // array length equalling nPoints.
               if (knotPtIndex == this.xpts.length - 1)
                  knotPtIndex = -1;
               }
            else // add a new point between the last point and the next point of the Irregular Coords
               {
               distance += remainingDistance;
               // The knot is placed remainingDistance along the current edge. Example: from (0,0)
               // towards (10,0) with 4 mm remaining gives (4,0).
               double distanceFraction = remainingDistance / distanceToNextOutlinePoint;
               x1 += (this.xpts[knotPtIndex + 1] - x1) * distanceFraction;
               y1 += (this.ypts[knotPtIndex + 1] - y1) * distanceFraction;
               remainingDistance = 0;
               }
            }
         splinePtXs[i] = x1;
         splinePtYs[i] = y1;
         }
      // A curved line yields an open spline and any other outline a closed one. Slice and
      // annotation are carried over.
      final SplineROI newSplineROI =
            new SplineROI(splinePtXs, splinePtYs, !(this instanceof CurvedLineROI), this.getUserColour(), this.getState(), true);
      newSplineROI.setSlice(this.getSlice());
      newSplineROI.setAnnotation(this.getAnnotation());
      return newSplineROI;
      }

   /**
    * Makes this ROI convex, waiting for the result.
    *
    * @param xSpacing      the size of a voxel in the x-direction, in mm.
    * @param ySpacing      the size of a voxel in the y-direction, in mm.
    * @param sliceSpacing  the size of a voxel in the z-direction, in mm.
    * @throws CancelledException if this conversion was interrupted.
    */
   public synchronized void makeConvex(final float xSpacing,
                                       final float ySpacing,
                                       final float sliceSpacing)
      throws CancelledException
      {
      // This ROI is marked changed before the worker starts.
      this.move();
      SmootherWorker worker = new SmootherWorker(null, this, xSpacing, ySpacing, sliceSpacing);
      worker.execute();
      try
         {
         // Waits for the worker while holding this ROI's lock. An interruption, or a failure
         // inside the worker, is reported as CancelledException.
         worker.get();
         }
      catch (InterruptedException | ExecutionException e)
         {
         throw new CancelledException("interrupted");
         }
      // set copies the result's vertices into this ROI.
      this.set(worker.getSmoothedROI());
      }
      
    /**
    * Makes this ROI convex in the background, then adds it to a frame when done.
    *
    * @param frame the frame to which to add this smoothed ROI.
    * @param xSpacing      the size of a voxel in the x-direction, in mm.
    * @param ySpacing      the size of a voxel in the y-direction, in mm.
    * @param sliceSpacing  the size of a voxel in the z-direction, in mm.
    *
    */
   public synchronized void makeConvex(final CanAddROIToFrame frame,
                                       final float xSpacing,
                                       final float ySpacing,
                                       final float sliceSpacing)
      {
      // Returns without waiting. Unlike the other form, this ROI's own vertices are not replaced
      // here.
      this.move();
      new SmootherWorker(frame, this, xSpacing, ySpacing, sliceSpacing).execute();
      }

   /**
    * Recalculates the <code>Shape</code> of this ROI, in pixel co-ordinates.
    *
    * @param xPixelsOrg  the number of pixels in the x-direction.
    * @param yPixelsOrg  the number of pixels in the y-direction.
    * @param xSpacingOrg the size of a pixel in the x-direction, in mm.
    * @param ySpacingOrg the size of a pixel in the y-direction, in mm.
    */
   @Override
   ROIArea recalculateShape(final int xPixelsOrg,
                            final int yPixelsOrg,
                            final float xSpacingOrg,
                            final float ySpacingOrg)
   {
      return this.recalculateShape(xPixelsOrg, yPixelsOrg, xSpacingOrg, ySpacingOrg, true);
   }

   /**
    * Recalculates the <code>Shape</code> of this ROI, in pixel co-ordinates.
    *
    * @param xPixelsOrg  the number of pixels in the x-direction.
    * @param yPixelsOrg  the number of pixels in the y-direction.
    * @param xSpacingOrg the size of a pixel in the x-direction, in mm.
    * @param ySpacingOrg the size of a pixel in the y-direction, in mm.
    * @param xClosed     whether or not this is a closed shape.
    */
   ROIArea recalculateShape(final int xPixelsOrg,
                            final int yPixelsOrg,
                            final float xSpacingOrg,
                            final float ySpacingOrg,
                            boolean xClosed)
   {
      // Vertices are converted from mm to pixel positions on the given grid before the path is
      // built.
      final double[] pixXs = new double[this.nPoints];
      final double[] pixYs = new double[this.nPoints];
      for (int i = 0; i < this.nPoints; i++)
      {
         pixXs[i] = mmPosToPix(this.xpts[i], xSpacingOrg, xPixelsOrg);
         pixYs[i] = mmPosToPix(this.ypts[i], ySpacingOrg, yPixelsOrg);
         if (Double.isNaN(pixXs[i]) || Double.isNaN(pixXs[i]))
            throw new InternalError("vertex at (" + pixXs[i] + "," + pixYs[i] + ") contains NaN");
      }

      // With xClosed false the path is left open.
      final GeneralPath path = IrregularGeneralPath.getIrregularGeneralPath(pixXs, pixYs, this.nPoints, xClosed);
      return new ROIArea(path);
   }

   /**
    * Gets the shape of this ROI, in mm coordinates.
    *
    * @return the shape of this ROI in mm coordinates.
    */
   @Override
   ROIArea getShape()
      {
      // Always built as a closed outline.
      return new ROIArea(IrregularGeneralPath.getIrregularGeneralPath(this.xpts, this.ypts, this.nPoints, true));
      }

   /**
    * Gets the shape of this ROI, in mm coordinates.
    * @param xClosed set to <code>true</code> if the shape should be closed, <code>false</code> otherwise.
    * @return the shape of this ROI in mm coordinates.
    */
   ROIArea getShape(boolean xClosed)
      {
      return new ROIArea(IrregularGeneralPath.getIrregularGeneralPath(this.xpts, this.ypts, this.nPoints, xClosed));
      }

   /**
    * Dilates the ROI by a given amount. A negative distance erodes the ROI.
    *
    * @param distance the distance (in mm) to dilate.
    * @param n        if not null, this atomic integer is incremented for each vertex processed.
    * @param flag     the cancellable thread flag.
    * @return a new ROI or set of ROIs representing a dilation of this ROI.
    */
   @Override
   List<ROI> dilate(final double distance,
                    final AtomicInteger n,
                    final CancellableThread.Flag flag)
   {

      final List<ROI> newROIList = new LinkedList<>();

      // A zero distance returns a copy rather than this ROI, so callers may change the result
      // freely.
      if (distance == 0.0) // we can spot things we know will give the same ROI
         {
         newROIList.add(this.clone());
         }
      else
         {
         // for CurvedLineROIs, it is only possible to dilate
         final Area dilationArea;
         // A closed outline starts from its own area, and each edge band is added to or subtracted
         // from it. An open line has no interior, so it starts empty and can only grow.
         if (!(this instanceof CurvedLineROI))
            dilationArea = new Area(this.getShape());
         else
            {
            if (distance > 0.0)
               dilationArea = new Area();
            else
               return newROIList; // erosion of a line is not possible
            }

         // process each outline segment in turn, adding a rectangular dilation region
         final double[] rect_xs = new double[4];
         final double[] rect_ys = new double[4];
         // Each edge becomes a band of half-width distance with round caps at both ends. The union
         // or difference of all the bands gives the result.
         for (int i = 0; i < this.nPoints; i++)
            {
            // n and flag are updated and checked once per vertex, so cancellation takes effect
            // within one edge.
            if (n != null)
               n.incrementAndGet();
            if (flag != null)
               if (flag.isSet())
                  throw new CancelledException("cancelled");
            final double px1;
            final double py1;
            px1 = this.xpts[i];
            py1 = this.ypts[i];
            final double px2;
            final double py2;
            // If the current pos index is at the end of the array,
            // the final position in a CurvedLineROI is the penultimate one.
            if (i == this.nPoints - 1)
               {
               // For an open line, the last index is paired with the previous vertex. This repeats
               // the final edge instead of closing back to the first vertex.
               if ((this instanceof CurvedLineROI))
                  {
                  px2 = this.xpts[i - 1];
                  py2 = this.ypts[i - 1];
                  }
               else   // a closed ROI
                  {
                  px2 = this.xpts[0];
                  py2 = this.ypts[0];
                  }
               }
            else
               {
               px2 = this.xpts[i + 1];
               py2 = this.ypts[i + 1];
               }
            // create the dilated rectangle
            final double theta = Math.atan2(py2 - py1, px2 - px1);
            // The same perpendicular offset as in erasePoints: a horizontal edge gives (0,
            // distance).
            final double ptOffsetX = distance * Math.sin(theta);
            final double ptOffsetY = distance * Math.cos(theta);
            rect_xs[0] = px1 - ptOffsetX;
            rect_ys[0] = py1 + ptOffsetY;
            rect_xs[1] = px2 - ptOffsetX;
            rect_ys[1] = py2 + ptOffsetY;
            rect_xs[2] = px2 + ptOffsetX;
            rect_ys[2] = py2 - ptOffsetY;
            rect_xs[3] = px1 + ptOffsetX;
            rect_ys[3] = py1 - ptOffsetY;
            final GeneralPath polygon = IrregularGeneralPath.getIrregularGeneralPath(rect_xs, rect_ys, 4, true);
            final Area poly = new Area(polygon);
            // add an ellipse at each end point
            final EllipticalPolygon elliptical1 = new EllipticalPolygon(px1, py1, distance, distance, 0.0, 1.0, 1.0);
            poly.add(new Area(elliptical1));
            final EllipticalPolygon elliptical2 = new EllipticalPolygon(px2, py2, distance, distance, 0.0, 1.0, 1.0);
            poly.add(new Area(elliptical2));
            // add it to the total area - or subtract the area if this is a negative dilation (i.e. erosion)
            if (distance > 0)
               dilationArea.add(poly);
            else
               dilationArea.subtract(poly);
            }

         // An empty area, or a getROIs failure, gives an empty list.
         if (!dilationArea.isEmpty())
            {
            try
               {
               final List<IrregularROI> retList = IrregularGeneralPath.getROIs(dilationArea);
               for (IrregularROI irregularROI : retList)
               {
                  try
                     {
                     // simplify uses the magnitude of distance, so eroded outlines are simplified
                     // too.
                     irregularROI.simplify(distance);
                     }
                  // it doesn't matter if we don't simplify!
                  catch (final ROIException ignored)
                     {
                  }
                  // Each piece takes this ROI's state; colour and slice are set below.
                  irregularROI.setState(this.getState());
                  newROIList.add(irregularROI);
               }
               }
            catch (final ROIException ignored)
               {
               }
            }
         }
      final int slice = this.getSlice();
      final byte userColor = this.getUserColour();
      for (ROI aNewROIList : newROIList)
      {
         aNewROIList.setUserColour(userColor);
         aNewROIList.setSlice(slice);
      }
      return newROIList;
   }

   @Override
   boolean setShape(final ROIStreamTokenizer srt)
   throws IOException
      {
// Expected text is "Points=N" followed by N entries "X=x; Y=y", the layout getSaveDescription
// writes. Keywords are case-insensitive.
final int token = srt.nextToken();
      if (token != ROIStreamTokenizer.TT_WORD || srt.sval.compareToIgnoreCase(IrregularROI.POINTSTOKEN) != 0)
         throw new IOException("expected Keyword \"" + IrregularROI.POINTSTOKEN + "\" got " + srt.toString());
      if (srt.nextToken() != '=')
         throw new IOException("expected \"=\" while reading number of points in " + this.getDescription() + " ROI, got " + srt.toString());
      // number of points should be next
      if (srt.nextToken() != ROIStreamTokenizer.TT_NUMBER)
         throw new IOException(
               "unexpected non-numerical value while reading number of points in " + this.getDescription() + " ROI: " + srt.toString());
      // The count is truncated to an int, so 3.9 reads as 3. Zero or negative counts are rejected.
      this.nPoints = (int) srt.nval;
      if (this.nPoints <= 0)
         throw new IOException("non-positive number of points in " + this.getDescription() + " ROI: " + srt.toString());
      this.xpts = new double[this.nPoints];
      this.ypts = new double[this.nPoints];
      for (int i = 0; i < this.nPoints; i++)
         {
         // No separator is required after each Y value.
         if (srt.nextToken() != ROIStreamTokenizer.TT_WORD || srt.sval.compareToIgnoreCase("X") != 0)
            throw new IOException("expected Keyword \"X\" got " + srt.toString());
         if (srt.nextToken() != '=')
            throw new IOException("expected \"=\" while reading x-position of " + this.getDescription() + " ROI, got " + srt.toString());
         this.xpts[i] = srt.getNumber("x-position in " + this.getDescription() + " ROI");
         if (srt.nextToken() != ';')
            throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + srt.toString());
         if (srt.nextToken() != ROIStreamTokenizer.TT_WORD || srt.sval.compareToIgnoreCase("Y") != 0)
            throw new IOException("expected Keyword \"Y\" got " + srt.toString());
         if (srt.nextToken() != '=')
            throw new IOException("expected \"=\" while reading y-position of " + this.getDescription() + " ROI, got " + srt.toString());
         this.ypts[i] = srt.getNumber("y-position in " + this.getDescription() + " ROI");
         }
      // this ROI must be able to lie within the image area
      if (!(this instanceof CurvedLineROI))
         {
         // A closed ROI is accepted only when getStats with these fixed arguments returns a
         // result; curved lines are accepted without it. No duplicate or collinearity check is
         // made while reading.
         return this.getStats(null, (PixelDataType) null, 256, 256, 0, 1.0f, 1.0f, (ComplexMode) null) != null;
         }
      return true;
      }

   /**
    * Sets the value of this ROI based on dispim information from a character stream.
    *
    * @param srt                 reads tokens from the character stream.
    * @param xSpacingImage       the size of a pixel in the x-direction, in mm.
    * @param ySpacingImage       the size of a pixel in the y-direction, in mm.
    * @param xPixelsImage        the number of pixels in the x-direction.
    * @param yPixelsImage        the number of pixels in the y-direction.
    * @throws IOException if the dispim ROI cannot be read correctly.
    */
   void setDispimShape(final ROIStreamTokenizer srt,
                       final float xSpacingImage,
                       final float ySpacingImage,
                       final int xPixelsImage,
                       final int yPixelsImage)
      throws IOException // package private
   {
      int token;
      token = srt.nextToken();
      if (token != ROIStreamTokenizer.TT_WORD || srt.sval.compareToIgnoreCase(IrregularROI.POINTSTOKEN) != 0)
         throw new IOException("expected dispim Keyword \"" + IrregularROI.POINTSTOKEN + "\" got " + srt.toString());
      if (srt.nextToken() != '=')
         throw new IOException("expected \"=\" while reading number of points in " + this.getDescription() + " dispim ROI, got " + srt.toString());
      // number of points should be next
      if (srt.nextToken() != ROIStreamTokenizer.TT_NUMBER)
         throw new IOException("unexpected non-numerical value while reading number of points in " + this.getDescription() + " dispim ROI: " + srt.toString());
      this.nPoints = (int) srt.nval;
      if (this.nPoints <= 0)
         throw new IOException("non-positive number of points in " + this.getDescription() + " dispim ROI: " + srt.toString());
      this.xpts = new double[this.nPoints];
      this.ypts = new double[this.nPoints];
      // Coordinates are bare number pairs with no keywords. Each is shifted by (pixels − 1)/2 ·
      // spacing; for 256 pixels of 1 mm that is 127.5 mm.
      for (int i = 0; i < this.nPoints; i++)
         {
         // x is next
         this.xpts[i] = srt.getNumber("x-position in " + this.getDescription() + " dispim ROI") - ((double) (xPixelsImage - 1) / 2.0 * xSpacingImage);
         this.ypts[i] = srt.getNumber("y-position in " + this.getDescription() + " dispim ROI") - ((double) (yPixelsImage - 1) / 2.0 * ySpacingImage);
         }
   }

   /**
    * Draws this ROI onto a graphics context.
    * <p>
    * While in the outline editing state, vertex handles are positioned for each vertex.
    *
    * @param g           the graphics context.
    * @param bDims       the bounding box of the portion of the image shown.
    * @param imageWidth  the width of the displayed image.
    * @param imageHeight the height of the displayed image.
    * @param originX     the x-position of the displayed image origin.
    * @param originY     the y-position of the displayed image origin.
    * @param xPixelsImg  the number of pixels in the x-direction.
    * @param yPixelsImg  the number of pixels in the y-direction.
    * @param xSpacing    the size of a pixel in the x-direction, in mm.
    * @param ySpacing    the size of a pixel in the y-direction, in mm.
    * @param isSelected  if true, annotate the ROI.
    * @return true if the ROI was successfully drawn on the graphics context.
    */
   @Override
   public synchronized boolean draw(final Graphics g, final Rectangle bDims, final int imageWidth, final int imageHeight, final int originX, final int originY,
                                    final int xPixelsImg, final int yPixelsImg, final float xSpacing, final float ySpacing,
                                    final boolean isSelected)
   {
      // The base class is told not to annotate. The annotation is drawn below, at the centre of
      // the displayed area.
      if (super.draw(g, bDims, imageWidth, imageHeight, originX, originY, xPixelsImg, yPixelsImg, xSpacing, ySpacing, false))
         {
         if (this.getState().equals(ROIState.EDIT_OUTLINE))
            {
            // There is one VertexHandle per vertex, in vertex order. moveVertex, deleteVertex and
            // insertTwoVertices depend on handle i belonging to vertex i.
            if (this.handles == null)
               {
               this.handles = new Handle[this.nPoints];
               for (int i = 0; i < this.nPoints; i++)
                   this.handles[i] = new VertexHandle(0,0);
               }
            else
               {
               // A change in vertex count discards the old handles. The loop below then fills
               // every null slot, since null is not a VertexHandle.
               if (this.handles.length != this.nPoints)
                  this.handles = new Handle[this.nPoints];
               for (int i = 0; i < this.handles.length; i++)
                  {
                  if (!(this.handles[i] instanceof VertexHandle))
                     this.handles[i] = new VertexHandle(0,0);
                  }
               }

            // Screen pixels per image pixel along each axis.
            double x_scale_factor = (imageWidth/bDims.getWidth());
            double y_scale_factor = (imageHeight/bDims.getHeight());

            // keep track of where the last handle was placed, so that sufficient space is left between handles
            double lastHandleX = Double.MAX_VALUE; // such that the first handle always gets drawn
            // MAX_VALUE makes the first squared distance overflow to infinity, so the first handle
            // is always shown.
            double lastHandleY = Double.MAX_VALUE;
            double x_scale_factor2 = x_scale_factor * x_scale_factor;
            double y_scale_factor2 = y_scale_factor * y_scale_factor;

            int handleSizePix;
            int handleSpacingPixFactor;
            handleSpacingPixFactor = VertexHandle.Spacing.getPreferredSpacing().getSpacingFactor();

            for (int i = 0; i < this.nPoints; i++)
               {
               // Convert current point to pixel co-ordinates, then to zoom panel co-ordinates
               final double ptX = mmPosToPix(this.xpts[i], xSpacing, xPixelsImg);
               final double ptY = mmPosToPix(this.ypts[i], ySpacing, yPixelsImg);
               // Positions are set for hidden handles too.
               final int gx = originX + (int)StrictMath.round((ptX - bDims.getX())*x_scale_factor);
               final int gy = originY + (int)StrictMath.round((ptY - bDims.getY())*y_scale_factor);

               // set the handle position

               VertexHandle handle = (VertexHandle)this.handles[i];
               handle.setLocation(gx,gy);

               // only show the handle if we've got plenty enough room
               double distFromLastDisplayedHandle = (ptX-lastHandleX)*(ptX-lastHandleX)*x_scale_factor2 +
                                                     (ptY-lastHandleY)*(ptY-lastHandleY)*y_scale_factor2;
               // Distance is measured from the last visible handle, not the previous vertex, in
               // squared screen pixels. Example: handle size 8 with spacing factor 4 needs more
               // than 256, i.e. over 16 screen pixels apart.
               handleSizePix = handle.size;
               
               // only show the handle if either of the following are true:
               //  - it is far enough from the last handle that the handles will not overlap
               //  - it is the last handle, and this is a Curved Line ROI.               
               if (distFromLastDisplayedHandle > (handleSizePix*handleSizePix*handleSpacingPixFactor) ||
            		   (this instanceof CurvedLineROI && i == (this.nPoints-1)))
                  {
            	  // draw the handle
                  handle.setVisible(true);
                  // Handle visibility decides which vertices moveVertex and deleteVertex treat as
                  // hidden.
                  lastHandleX = ptX;
                  lastHandleY = ptY;
                  }
               else // don't show the handle
                  handle.setVisible(false);
               } /* for: each point in the ROI */
            } /* if: edit demeanour */
         else // not in edit outline state; make sure handles are nulled to save memory
            {
               // With no handles, moveVertex does nothing and deleteVertex and insertTwoVertices
               // return false.
               this.handles = null;
            }
         final Area displayedRoiArea = this.getDisplayedRoiArea();
         this.drawHandles(g, displayedRoiArea);
         if (isSelected)
            {
            final Rectangle2D bounds = displayedRoiArea.getBounds2D();
            this.drawAnnotation(g,
                                (int) (bounds.getX() + (bounds.getWidth() / 2.0)),
                                (int) (bounds.getY() + (bounds.getHeight() / 2.0)));
            }
         return true;
         }
         return false;
   }

   /**
    * Draws this ROI onto axial, side and rear views of a 3D MPRVolume.
    *
    * @param image      the image to draw onto.
    * @param centre     the voxel point at the centre of the image.
    * @param transform  to transform the voxel coordinates [-1 +1] to the front view, as defined by the specified <code>centre</code> voxel.
    * @param xPixels    the number of pixels in the x-direction of the volume.
    * @param yPixels    the number of pixels in the y-direction of the volume.
    * @param zPixels    the number of pixels in the z-direction of the volume.
    * @param xSpacing   the size of a voxel in the x-direction, in mm.
    * @param ySpacing   the size of a voxel in the y-direction, in mm.
    * @param withMarker if <code>true</code>, also fill the inside of the ROI.
    */
   @Override
   public void drawInOrthoView(final Image image, final Point3f centre, final Transform3D transform, final int xPixels, final int yPixels, final int zPixels,
                               final float xSpacing, final float ySpacing, final boolean withMarker)
   {

      try
         {
         final ROIState roiState = this.getState();
         final int currentSlice = this.getSlice(); // in frame space

         // go through the list of points...
         for (int i = 0; i < this.nPoints - 1; i++)
            {
            // Each non-zero edge is drawn as a LineROI; zero-length edges are skipped.
            if (this.xpts[i] != this.xpts[i + 1] || this.ypts[i] != this.ypts[i + 1]) // must be non-zero length
               {
               final LineROI line = new LineROI(this.xpts[i], this.ypts[i], this.xpts[i + 1], this.ypts[i + 1], this.userColour, roiState);
               line.setSlice(currentSlice);
               line.drawInOrthoView(image, centre, transform, xPixels, yPixels, zPixels, xSpacing, ySpacing, false);
               }
            }
         // draw the final segment
         if (!(this instanceof CurvedLineROI))
            {
            // The closing edge is drawn for closed outlines only.
            if (this.xpts[this.nPoints - 1] != this.xpts[0] || this.ypts[this.nPoints - 1] != this.ypts[0]) // must be non-zero length
               {
               final LineROI line = new LineROI(this.xpts[this.nPoints - 1], this.ypts[this.nPoints - 1], this.xpts[0], this.ypts[0], this.userColour,
                                                roiState);
               line.setSlice(currentSlice);
               line.drawInOrthoView(image, centre, transform, xPixels, yPixels, zPixels, xSpacing, ySpacing, false);
               }
            }
         }
      catch (ROIException e)
         {
         throw new InternalError(e.getMessage());
         }

      // Only closed outlines are filled, and only when withMarker is set.
      if (withMarker && !(this instanceof CurvedLineROI))
         drawFilledPathInOrthoView(IrregularGeneralPath.getIrregularGeneralPath(this.xpts, this.ypts, this.nPoints, true),
                                   this.getColor(), image, centre, transform, xPixels, yPixels, zPixels, xSpacing, ySpacing, withMarker);
      }

   /**
    * A static method to draw a filled GeneralPath into views of a 3D MPRVolume.
    *
    * @param path       the (already generated) GeneralPath to draw.
    * @param colour     the colour to draw with.
    * @param image      the image to draw onto.
    * @param centre     the voxel point at the centre of the 3D volume.
    * @param transform  to transform the voxel coordinates [-1 +1] to the front view, as defined by the specified <code>centre</code> voxel.
    * @param xPixels    the number of pixels in the x-direction of the volume.
    * @param yPixels    the number of pixels in the y-direction of the volume.
    * @param zPixels    the number of pixels in the z-direction of the volume.
    * @param xSpacing   the size of a voxel in the x-direction, in mm.
    * @param ySpacing   the size of a voxel in the y-direction, in mm.
    * @param withMarker (unused).
    */
   static void drawFilledPathInOrthoView(final GeneralPath path, final Color colour, final Image image, final Point3f centre, final Transform3D transform,
                                         final int xPixels, final int yPixels, final int zPixels,
                                         final float xSpacing, final float ySpacing, final boolean withMarker)
   {

      // The inverse maps display positions back to voxel space for the inside test.
      final Transform3D inverse = new Transform3D();
      inverse.invert(transform);

      final int width = image.getWidth(null);
      final int height = image.getHeight(null);

      // Transforming both the origin and the unit z vector and then subtracting removes the
      // translation. What remains is the display direction of one voxel step in z.
      final Point3f normalVector = new Point3f(0.0f, 0.0f, 0.0f);
      final Point3f unitNormalVector = new Point3f(0.0f, 0.0f, 1.0f);

      transform.transform(normalVector, normalVector);
      transform.transform(unitNormalVector, unitNormalVector);
      unitNormalVector.sub(normalVector);
      unitNormalVector.scale(0.5f); // half a voxel in the z-direction

      final Graphics2D g2d = (Graphics2D) image.getGraphics();
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setStroke(UIScaling.SCALED_BASIC_STROKE);
      g2d.setColor(colour);

      // scan along x
      final Point3f startPoint = new Point3f(centre.x, centre.y, centre.z + 0.5f);
      // Sampling at centre.z + 0.5 tests the middle of the slice.
      transform.transform(startPoint, startPoint); // to [-1, +1] space

      final Point3f inverseStartPoint = new Point3f();
      final Point3f p1 = new Point3f();
      final Point3f p2 = new Point3f();

      // Columns are scanned from 0, and the scan stops at the first column that leaves this slice.
      // Only a run starting at column 0 is filled.
      for (int x = 0; x < width; x++)
         {
         startPoint.x = x;
         inverseStartPoint.set(startPoint);
         inverse.transform(inverseStartPoint, inverseStartPoint);   // to voxel space
         // 0.001 voxel tolerance for lying on the same slice.
         if (Math.abs(inverseStartPoint.z - (centre.z + 0.5f)) < 0.001f) // on the same slice
            {
            if (path.contains(ROI.pixPosToMm(inverseStartPoint.x, xPixels, xSpacing), ROI.pixPosToMm(inverseStartPoint.y, yPixels, ySpacing)))
               {
               // A short line across the slice, half a voxel either side in z, marks each inside
               // position.
               p1.set(startPoint);
               p1.sub(unitNormalVector);
               p2.set(startPoint);
               p2.add(unitNormalVector);
               g2d.drawLine(Math.round(p1.x), Math.round(p1.y), Math.round(p2.x), Math.round(p2.y));
               }
            }
         else
            break;
         }

      // scan along y
      startPoint.set(centre.x, centre.y, centre.z + 0.5f);
      transform.transform(startPoint, startPoint); // to [-1, +1] space

      for (int y = 0; y < height; y++)
         {
         startPoint.y = y;
         inverseStartPoint.set(startPoint);
         inverse.transform(inverseStartPoint, inverseStartPoint);   // to voxel space
         if (Math.abs(inverseStartPoint.z - (centre.z + 0.5f)) < 0.001f) // on the same slice
            {
            if (path.contains(ROI.pixPosToMm(inverseStartPoint.x, xPixels, xSpacing), ROI.pixPosToMm(inverseStartPoint.y, yPixels, ySpacing)))
               {
               p1.set(startPoint);
               p1.sub(unitNormalVector);
               p2.set(startPoint);
               p2.add(unitNormalVector);
               g2d.drawLine(Math.round(p1.x), Math.round(p1.y), Math.round(p2.x), Math.round(p2.y));
               }
            }
         else
            break;
         }
      g2d.dispose();
   }

   /**
    * Gets the Feret diameters of this ROI.
    * <p>
    * The horizontal Feret diameter is the maximum distance between any two vertices of the ROI.
    * <p>
    * The vertical Feret diameter is the minimum distance between any two parallel tangents to the ROI's outline.
    *
    * @return the Feret diameters of this ROI.
    */
   @Override
   public Feret getFeret()
      {
      // The maximum is taken over all vertex pairs, so the cost grows with the square of the
      // vertex count.
      double maxDist2 = 0.0;   // square of maximum distance between two points
      double minFeret = Double.MAX_VALUE;     // minimum ferret diameter
      double dx;
      double dy;
      double dist2;

      // first find the maximum distance between any two points
      for (int i = 0; i < this.nPoints; i++)
         {
         for (int j = i + 1; j < this.nPoints; j++)
            {
            // compute distance squared
            dx = this.xpts[j] - this.xpts[i];
            dy = this.ypts[j] - this.ypts[i];
            dist2 = dx * dx + dy * dy;
            if (dist2 > maxDist2)
               maxDist2 = dist2;
            }
         }
      double horizFeret = StrictMath.sqrt(maxDist2);

      // now find the vertical Feret distance (the minimum distance between any
      // two tangents)
      // We do this by rotating the axes in small angle steps, then in each
      // case finding the bounding box in the X & Y direction and computing the
      // minimum dimension.
      //
      for (int i = 0; i < IrregularROI.SIN.length; i++)
         {
         // SIN and COS give the trial rotation angles. Both the x and y extents are taken at each
         // angle, so each entry tests two perpendicular directions. The minimum found is only as
         // fine as the angle step.
         double minX = Double.MAX_VALUE;
         double maxX = -Double.MAX_VALUE;
         double minY = Double.MAX_VALUE;
         double maxY = -Double.MAX_VALUE;
         for (int j = 0; j < this.nPoints; j++)
            {
            // compute rotated coordinates
            double xr = this.xpts[j] * COS[i] - this.ypts[j] * SIN[i];
            double yr = this.xpts[j] * SIN[i] + this.ypts[j] * COS[i];
            // update maxima if necessary
            if (xr < minX)
               minX = xr;
            if (xr > maxX)
               maxX = xr;
            if (yr < minY)
               minY = yr;
            if (yr > maxY)
               maxY = yr;
            }
         // now find the minimum dimension
         // if this less than the current minimum update minimum ferret distance
         double xferet = maxX - minX;
         double yferet = maxY - minY;
         if (xferet < minFeret)
            minFeret = xferet;
         if (yferet < minFeret)
            minFeret = yferet;
         }
      // Feret takes the minimum diameter first, then the maximum.
      return new Feret(minFeret, horizFeret);
      }

   /**
    * Gets the perimeter of this ROI, in mm.
    *
    * @return the perimeter of the ROI, in mm.
    */
   @Override
   public double getPerimeter()
      {
      // The closing edge from the last vertex back to the first is always added.
      double perimeter = 0.0;
      double dx;
      double dy;
      for (int i = 0; i < this.nPoints - 1; i++)
         {
         dx = this.xpts[i + 1] - this.xpts[i];
         dy = this.ypts[i + 1] - this.ypts[i];
         perimeter += StrictMath.sqrt(dx * dx + dy * dy);
         }

      // finally add last segment
      dx = this.xpts[0] - this.xpts[this.nPoints - 1];
      dy = this.ypts[0] - this.ypts[this.nPoints - 1];
      perimeter += StrictMath.sqrt(dx * dx + dy * dy);
      return perimeter;
      }

   /**
    * Returns the centroid of this irregular ROI.
    * <p>
    * If the ROI is not self-intersecting, then the standard polygon centroid formula is used.
    * Otherwise, the ROI is split into a set of non self-intersecting ROIs, and the centroid is estimated from a weighted average of those.
    *
    * @return a point representing the centroid of the irregular ROI.
    */
   @Override
   public Point2d getCentroid()
      {
      // Standard shoelace centroid. Dividing by 6 × the signed area cancels the sign that comes
      // from vertex order. Example: the square (0,0),(2,0),(2,2),(0,2) sums to 24 for both
      // coordinates and has signed area 4, so the centroid is (1,1).
      if (!this.selfIntersects())
         {
         double cx = 0.0;
         double cy = 0.0;
         final double signedArea = IrregularROI.signedPolygonArea(this.xpts, this.ypts);
         for (int i = 0; i < this.nPoints; i++)
         {
         int index = (i + 1) % this.nPoints;
         double coeff = ((this.xpts[i] * this.ypts[index]) - (this.xpts[index] * this.ypts[i]));
         cx += ((this.xpts[i] + this.xpts[index]) * coeff);
         cy += ((this.ypts[i] + this.ypts[index]) * coeff);
         }
         cx = cx / (6.0 * signedArea);
         cy = cy / (6.0 * signedArea);
         return new Point2d(cx, cy);
         }
      else
         {
         // get a list of outline ROIs
         try
            {
            // The outline is split at its first crossing only. getCentroid on each piece splits
            // again if that piece still crosses itself.
            final List<IrregularROI> roiList = this.splitSelfIntersecting();
            // find the (unsigned) area and centroid of each
            Point2d centroidSum = new Point2d(0.0, 0.0);
            double totalArea = 0.0;
            for (IrregularROI roi : roiList)
            {
               // The area is unsigned, so pieces wound in opposite directions both count
               // positively.
               final double area = Math.abs(IrregularROI.signedPolygonArea(roi.xpts, roi.ypts));
               final Point2d irregularROICentroid = roi.getCentroid();
               totalArea += area;

               // weigh the centroid by area so we can get the average point.
               centroidSum = new Point2d(centroidSum.getX() + irregularROICentroid.getX() * area,
                                         centroidSum.getY() + irregularROICentroid.getY() * area);
            }
            final double cx = (centroidSum.getX()) / totalArea;
            final double cy = (centroidSum.getY()) / totalArea;
            return new Point2d(cx, cy);
         }
         catch (final ROIException ignored)
            {
            // If splitting fails, the bounding-box centre is returned.
            final Point2D regularCentroid = this.getCentre();
            return new Point2d(regularCentroid.getX(), regularCentroid.getY());
            }
         }
   }

   /**
    * Compute the signed area of a Polygon.
    * <p>
    * If the area is negative, points are listed clockwise.
    *
    * @param xpts the x coordinate array.
    * @param ypts the y coordinate array.
    * @return the signed area.
    */
   static double signedPolygonArea(double[] xpts, double[] ypts)
      {
      // The array length is used as the vertex count, so the arrays must hold exactly the
      // vertices. The result is positive for counter-clockwise order with y upward: the square
      // above gives +4, and the same points in reverse order give −4.
      int numberOfVerticies = xpts.length;
      double area = 0.0;
      for (int i = 0; i < numberOfVerticies; i++)
         {
         int index = (i + 1) % numberOfVerticies;
         double ai = (xpts[i] * ypts[index]) - (xpts[index] * ypts[i]);
         area += ai;
         }
      return area / 2.0;
      }

   /**
    * Compute the angle of the principal axis of the moment of inertia of the irregular ROI.
    *
    * @return the angle (radians).
    */
   public double getPrincipalAxisAngle()
      {
      // compute the centroid to get the reference axis
      Point2d centroid = this.getCentroid();

      // shift all of the points so that the centroid is at the origin
      // to compute the MOI around the centroid
      final double[] t_xpts = new double[this.nPoints];
      // Moments are taken about the centroid by shifting it to the origin.
      final double[] t_ypts = new double[this.nPoints];
      for (int i = 0; i < this.nPoints; i++)
         {
         t_xpts[i] = this.xpts[i] - centroid.x;
         t_ypts[i] = this.ypts[i] - centroid.y;
         }

      // now compute the MOI and centrifugal moments
      double ixx = 0.0;
      // Polygon second-moment formulas, each edge weighted by its cross product ai. The
      // orientation sign cancels against areaPolygon below.
      double iyy = 0.0;
      double ixy = 0.0;
      for (int i = 0; i < this.nPoints; i++)
         {
         int index = (i + 1) % this.nPoints;
         double ai = (t_xpts[i] * t_ypts[index]) - (t_xpts[index] * t_ypts[i]);
         double ixxi =
               ((t_xpts[i] + t_xpts[index]) * (t_xpts[i] + t_xpts[index])) -
                     (t_xpts[i] * t_xpts[index]);
         ixx += ixxi * ai;
         double iyyi =
               ((t_ypts[i] + t_ypts[index]) * (t_ypts[i] + t_ypts[index])) -
                     (t_ypts[i] * t_ypts[index]);
         iyy += iyyi * ai;
         double ixyi =
               ((t_xpts[i] + t_xpts[index]) * (t_ypts[i] + t_ypts[index])) +
                     (t_xpts[i] * t_ypts[i]) +
                     (t_xpts[index] * t_ypts[index]);
         ixy += ixyi * ai;
         }

      // 12 and 24 are the divisors of the polygon moment formulas.
      ixx = ixx / 12.0;
      iyy = iyy / 12.0;
      ixy = ixy / 24.0;
      final double areaPolygon = IrregularROI.signedPolygonArea(t_xpts, t_ypts);

      // compute radius of gyration
      final double rxx = StrictMath.sqrt(ixx / areaPolygon);
      // The atan result lies within ±π/4; adding π/2 when ryy > rxx selects the other principal
      // axis. Example: the 4 × 2 rectangle in main has ixy = 0 and rxx > ryy, so theta is 0.
      final double ryy = StrictMath.sqrt(iyy / areaPolygon);

      // now work out the angle...
      double theta = 0.5 * StrictMath.atan((2.0 * ixy) / (ixx - iyy));
      // add 90deg if ryy > rxx
      if (ryy > rxx)
         theta = theta + (Math.PI / 2.0);
      return theta; // angle of the principal axis in radians
      }

   @Override
    List<Point2d> getPerimeterPoints()
    {
    final ArrayList<Point2d> pointList = new ArrayList<>(this.nPoints);
    for (int i = 0; i < this.nPoints; i++)
    pointList.add(new Point2d(this.xpts[i], this.ypts[i]));
    return pointList;
    }
    

   /**
    * Generates a description of the ROI, for the ROI file.
    *
    * @param prefix the prefix for each line, e.g. "ROI0-" or "ROI1-".
    * @param adler  an Adler32 checksum, to be updated as the ROI description is generated.
    * @return a string containing the ROI description
    */
   @Override
   String getSaveDescription(final String prefix, final Adler32 adler)
      {
      // The checksum is fed each value in the same six-decimal format that is written, not the
      // full double.
      if (adler != null)
         {
         for (int i = 0; i < this.nPoints; i++)
            {
            ROI.updateChecksum(adler, this.xpts[i], LocaleIndependentFormats.SIX_DP_FORMAT);
            ROI.updateChecksum(adler, this.ypts[i], LocaleIndependentFormats.SIX_DP_FORMAT);
            }
         }
      // This is the layout setShape reads back: "Points=N", then one "X=…; Y=…" line per vertex,
      // each with the prefix.
      final StringBuilder result = new StringBuilder(prefix + IrregularROI.POINTSTOKEN + "=" + this.nPoints + Platform.LINE_SEPARATOR);
      for (int i = 0; i < this.nPoints; i++)
         {
         result.append(prefix + "X=" +
                              LocaleIndependentFormats.SIX_DP_FORMAT.format(this.xpts[i]) +
                              "; Y=" +
                              LocaleIndependentFormats.SIX_DP_FORMAT.format(this.ypts[i]) +
                              Platform.LINE_SEPARATOR);
         }
      return result.toString();
      }

   /**
    * Gets the list of vertex handles for this ROI.
    * <p>
    * This will return <code>null</code> unless the user has selected this ROI and is in the process of editing it.
    *
    * @return an array containing a list of vertex handles for this ROI.
    */
   @Override
   public synchronized Handle[] getVertexHandles()
      {
      return this.handles;
      }

   /**
    * Get the preceding visible handle in this ROI.
    *
    * @param handle the handle to find a preceding visible handle for.
    * @return the preceding visible handle, or null if there is no other visible handle.
    */
   @Override
   public synchronized Handle getPrecedingVisibleHandle(final Handle handle)
   {
      // Returns null when not editing, when handle is not in the array, or when no other handle is
      // visible. The search runs backwards and wraps round to the end.
      if (this.handles != null)
      {
         // find this handle in the list...
         for (int i = 0; i < this.handles.length; i++)
         {
            if (this.handles[i].equals(handle))
            {
               int matchedHandle = i;
               for (i--; i >= 0; i--)
               {
                  if (this.handles[i] instanceof VertexHandle)
                  {
                     VertexHandle vertexHandle = (VertexHandle) this.handles[i];
                     if (vertexHandle.isVisible())
                        return this.handles[i];
                  }
               }
               // no visible handles before this one - go to the end of the list...
               for (i = this.handles.length - 1; i > matchedHandle; i--)
               {
                  if (this.handles[i] instanceof VertexHandle)
                  {
                     VertexHandle vertexHandle = (VertexHandle) this.handles[i];
                     if (vertexHandle.isVisible())
                        return this.handles[i];
                  }
               }
               // no visible handles - return null
               return null;
            }
         }
      }
      return null;
   }

   /**
    * Get the following visible handle in this ROI.
    *
    * @param handle the handle to find a following visible handle for.
    * @return the following visible handle, or null if there is no other visible handle.
    */
   @Override
   public synchronized Handle getFollowingVisibleHandle(final Handle handle)
   {
      // The same rules apply, searching forwards and wrapping to the start.
      if (this.handles != null)
      {
         // find this handle in the list...
         for (int i = 0; i < this.handles.length; i++)
         {
            if (this.handles[i].equals(handle))
            {
               int matchedHandle = i;
               for (i++; i < this.handles.length; i++)
               {
                  if (this.handles[i] instanceof VertexHandle)
                  {
                     VertexHandle vertexHandle = (VertexHandle) this.handles[i];
                     if (vertexHandle.isVisible())
                        return this.handles[i];
                  }
               }
               // no visible handles after this one - go to the start of the list...
               for (i = 0; i < matchedHandle; i++)
               {
                  if (this.handles[i] instanceof VertexHandle)
                  {
                     VertexHandle vertexHandle = (VertexHandle) this.handles[i];
                     if (vertexHandle.isVisible())
                        return this.handles[i];
                  }
               }
               // no visible handles - return null
               return null;
            }
         }
      }
      return null;
   }

   /**
    * Self intersects function, traverses through the  ROi and
    * finds if there are any crossing lines.
    *
    * @return true if the ROI self-intersects.
    */
   public boolean selfIntersects()
   {
      final Line2D seg1 = new Line2D.Double();
      final Line2D seg2 = new Line2D.Double();

      for (int i = 0; i < this.nPoints; i++)
      {
         if (i != this.nPoints - 1)
            seg1.setLine(this.xpts[i], this.ypts[i], this.xpts[i + 1], this.ypts[i + 1]);
         else
            seg1.setLine(this.xpts[i], this.ypts[i], this.xpts[0], this.ypts[0]);

         // Starting j at i + 2 skips the adjacent edge, which always shares an endpoint.
         for (int j = i + 2; j < this.nPoints; j++)
         {
            if (j != this.nPoints - 1)
               seg2.setLine(this.xpts[j], this.ypts[j], this.xpts[j + 1], this.ypts[j + 1]);
            else
               seg2.setLine(this.xpts[j], this.ypts[j], this.xpts[0], this.ypts[0]);
            if (!(j == this.nPoints - 1 && (i == 0 || this instanceof CurvedLineROI)))
               if (seg1.intersectsLine(seg2))
                  return true;
         }
      }
      return false;
   }

   /**
    * If this ROI self-intersects, then it is split such that the resulting ROI is defined by its bounding edge.
    * <p>
    * Also ensures that any contained regions are set to be clockwise.
    *
    * @throws ROIException if something goes wrong!
    */
   public void removeSelfIntersections()
   throws ROIException
      {
      // This ROI is marked changed before any splitting.
      super.move();
      // split the ROI into a collection of non self-intersecting ROIs
      final List<IrregularROI> roiList = this.splitSelfIntersecting();

      // reverse any ROIs with a negative signed area
      for (IrregularROI currentRoi : roiList)
      {
         // Pieces are reversed so that every piece has positive signed area before joining.
         final double signedArea = IrregularROI.signedPolygonArea(currentRoi.xpts, currentRoi.ypts);
         if (signedArea < 0.0)
            {
            // reverse the point order
            currentRoi.reverseVertexOrder();
            }
         }

      // now join any ROIs which touch...
      IrregularROI mainIrregularROI = roiList.remove(0);
      // splitSelfIntersecting always returns at least one ROI, so this element exists. It becomes
      // the main outline.
      int nIterations = 0;

      // The pass cap is compared with the list size, which shrinks as pieces are removed.
      while (roiList.size() > 0 && nIterations < roiList.size())
         {
         // prevent infinite loop. We need to do this, as some ROIs may touch but have no join points...
         nIterations++;
         final ListIterator<IrregularROI> iterator = roiList.listIterator();
         while (iterator.hasNext())
            {
            final IrregularROI anotherIrregularROI = iterator.next();
            // A piece inside the main outline adds nothing, so it is dropped.
            if (mainIrregularROI.contains(anotherIrregularROI))
               {
               // remove anotherROI...
               iterator.remove();
               continue;
               }
            // When a piece encloses the main outline, it becomes the main outline and the old one
            // is dropped.
            if (anotherIrregularROI.contains(mainIrregularROI))
               {
               // anotherROI is effectively the big one 
               // here, instead of removing it we promote it's ROI to the "main" ROI role 
               //  so other processing can occur        .
               mainIrregularROI = anotherIrregularROI;
               iterator.remove();
               continue;
               }
            // find the closest points in the ROIs, and if they touch,
            // splice the other ROI's points into the main ROI at that point

            double minDist = Double.MAX_VALUE;
            int closestPoint1 = -1;
            int closestPoint2 = -1;
            // squared distance below which two vertices are treated as touching
            double wallSquaredUnits = 0.001;

            // 0.001 is a squared distance, so vertices within about 0.032 mm count as touching.
            // The test runs after each row of k, so the first touching pair found joins the ROIs.
            for (int k = 0; k < mainIrregularROI.nPoints; k++)
               {
               for (int j = 0; j < anotherIrregularROI.nPoints; j++)
                  {
                  double deltaX = mainIrregularROI.xpts[k] - anotherIrregularROI.xpts[j];
                  double deltaY = mainIrregularROI.ypts[k] - anotherIrregularROI.ypts[j];
                  double currentTotal = deltaX * deltaX + deltaY * deltaY; // get distance squared
                  if (currentTotal < minDist)
                     {
                     minDist = currentTotal;
                     closestPoint1 = k;
                     closestPoint2 = j;
                     }
                  }

               if (minDist < wallSquaredUnits)
               {
               // concatenate the ROIs if they are touching!
               final double[] xPtsCon =
                     new double[mainIrregularROI.nPoints + anotherIrregularROI.nPoints - 1];
               final double[] yPtsCon =
                     new double[mainIrregularROI.nPoints + anotherIrregularROI.nPoints - 1];
               int conIndex = 0;
               // The splice order is main 0..cp1, other cp2+1 to its end, other 0..cp2−1, then
               // main cp1+1 to its end. Other's vertex cp2 is left out because it coincides with
               // main's cp1. This gives n1 + n2 − 1 points; for example, 4 and 3 make 6.
               for (int n = 0; n <= closestPoint1; n++)
               {
               xPtsCon[conIndex] = mainIrregularROI.xpts[n];
               yPtsCon[conIndex] = mainIrregularROI.ypts[n];
               conIndex++;
               }
               for (int n = closestPoint2 + 1; n < anotherIrregularROI.nPoints; n++)
               {
               xPtsCon[conIndex] = anotherIrregularROI.xpts[n];
               yPtsCon[conIndex] = anotherIrregularROI.ypts[n];
               conIndex++;
               }
               for (int n = 0; n < closestPoint2; n++)
               {
               xPtsCon[conIndex] = anotherIrregularROI.xpts[n];
               yPtsCon[conIndex] = anotherIrregularROI.ypts[n];
               conIndex++;
               }
               for (int n = closestPoint1 + 1; n < mainIrregularROI.nPoints; n++)
               {
               xPtsCon[conIndex] = mainIrregularROI.xpts[n];
               yPtsCon[conIndex] = mainIrregularROI.ypts[n];
               conIndex++;
               }
               // This may throw ROIException, which propagates out of this method.
               mainIrregularROI.setVertices(xPtsCon, yPtsCon);
               iterator.remove(); // we've joined the other polygon, so remove it from the list.
               break;
               }
               }
            }
         }
      // finally set this ROI to have the joined bounding points
      this.setVertices(mainIrregularROI.xpts, mainIrregularROI.ypts);
      }

   /**
    * Reverses the order of the vertices.
    */
   private void reverseVertexOrder()
      {
      super.move();
      final double[] newXpts = new double[this.nPoints];
      final double[] newYpts = new double[this.nPoints];
      for (int i = 0; i < this.nPoints; i++)
         {
         newXpts[i] = this.xpts[this.nPoints - 1 - i];
         newYpts[i] = this.ypts[this.nPoints - 1 - i];
         }
      try
         {
         this.setVertices(newXpts, newYpts);
         }
      catch (final ROIException e)
         {
         // this shouldn't happen!
         throw new InternalError(e.getMessage(), e);
         }
      }

   /**
    * Splits a self-intersecting set of outline points at the first intersection found.
    *
    * @return a list containing the ROIs resulting from the split, or this ROI if it does not self-intersect.
    */
   private List<IrregularROI> splitSelfIntersecting()
   {

      final List<IrregularROI> roiList = new LinkedList<>();
      final Line2D line1 = new Line2D.Double();

      final Line2D line2 = new Line2D.Double();
      for (int i = 0; i < this.nPoints; i++)
      {
         if (i != this.nPoints - 1)
            line1.setLine(this.xpts[i], this.ypts[i], this.xpts[i + 1], this.ypts[i + 1]);
         else
            line1.setLine(this.xpts[i], this.ypts[i], this.xpts[0], this.ypts[0]);

         // The pair selection is the same as in selfIntersects, so this splits exactly where that
         // method reports a crossing.
         for (int j = i + 2; j < this.nPoints; j++)
         {
            if (j != this.nPoints - 1)
               line2.setLine(this.xpts[j], this.ypts[j], this.xpts[j + 1], this.ypts[j + 1]);
            else
               line2.setLine(this.xpts[j], this.ypts[j], this.xpts[0], this.ypts[0]);

            if (!(j == this.nPoints - 1 && (i == 0 || this instanceof CurvedLineROI)))
               if (line1.intersectsLine(line2))
               {
               // get intersection point between the two lines.
               final double denominatorX = (line1.getX1() - line1.getX2()) * (line2.getY1() - line2.getY2()) -
                     (line1.getY1() - line1.getY2()) * (line2.getX1() - line2.getX2());
               final double denominatorY = (line1.getX1() - line1.getX2()) * (line2.getY1() - line2.getY2()) -
                     (line1.getY1() - line1.getY2()) * (line2.getX1() - line2.getX2());
               double intersectX, intersectY;
               // Two-line determinant formula. Example: (0,0)–(2,2) and (0,2)–(2,0) give a
               // denominator of −8 and the point (1,1).
               if (denominatorX != 0 && denominatorY != 0) // lines are not parallel
               {
               intersectX = ((line1.getX1() * line1.getY2() - line1.getY1() * line1.getX2()) * (line2.getX1() - line2.getX2()) -
               (line2.getX1() * line2.getY2() - line2.getY1() * line2.getX2()) * (line1.getX1() - line1.getX2())) / denominatorX;
               intersectY = ((line1.getX1() * line1.getY2() - line1.getY1() * line1.getX2()) * (line2.getY1() - line2.getY2()) -
               (line2.getX1() * line2.getY2() - line2.getY1() * line2.getX2()) * (line1.getY1() - line1.getY2())) / denominatorY;
               }
               else // parallel lines
               {
               // Parallel edges that still intersect overlap one another, so the start of the
               // first edge is used as the split point.
               intersectX = line1.getX1();
               intersectY = line1.getY1();
               }
               // create two new ROIS from the intersection point and the points either side of it.
               // Add the 2 new ROIs to the ROI list.

               final List<Point2D> list1 = new LinkedList<>();
               final List<Point2D> list2 = new LinkedList<>();

               // Example with 6 vertices and a crossing between edges i = 1 and j = 4: the first
               // piece is 0, 1, X, 5 and the second is X, 2, 3, 4.
               for (int k = 0; k <= i; k++)
                  list1.add(new Point2D.Double(this.xpts[k], this.ypts[k]));
               list1.add(new Point2D.Double(intersectX, intersectY));
               for (int k = j + 1; k < this.nPoints; k++)
                  list1.add(new Point2D.Double(this.xpts[k], this.ypts[k]));

               // If the first piece is invalid, the ROIException propagates.
               IrregularROI irregularROI1 = new IrregularROI(list1, this.getState());
               roiList.add(irregularROI1);
               list1.clear();

               list2.add(new Point2D.Double(intersectX, intersectY));
               for (int k = i + 1; k <= j; k++)
                  list2.add(new Point2D.Double(this.xpts[k], this.ypts[k]));

               try
                  {
                  IrregularROI irregularROI2 = new IrregularROI(list2, this.getState());
                  roiList.add(irregularROI2);
                  }
               catch (final ROIException ignored)
                  {
                  // it is valid that the 2nd ROI will not be created here. (a point and a line
                  // are not a loop)
                  }

               list2.clear();
               final int slice = this.getSlice();
               final byte userColour = this.getUserColour();
               for (ROI roiFromList : roiList)
               {
                  roiFromList.setUserColour(userColour);
                  roiFromList.setSlice(slice);
               }
               // Only the first crossing is split, so either piece may still cross itself.
               return roiList;
               }
            }
         }
      // no self-intersection: the list contains just this ROI
      roiList.add(this);
    return roiList;
   }

   /**
    * Determines if a given ROI resides inside or on the boundary of this IrregularROI.
    *
    * @param roi the ROI to test.
    * @return <code>true</code> if the ROI resides inside or on the boundary of this IrregularROI.
    */
   @Override
   public boolean contains(final ROI roi)
      {
      final GeneralPath thisOutline =
            IrregularGeneralPath.getIrregularGeneralPath(this.xpts, this.ypts, this.nPoints, true);
      // A marker is contained if its point lies inside the outline.
      if (roi instanceof Marker)
         {
         final Marker otherMarker = (Marker) roi;
         return thisOutline.contains(otherMarker.getX(), otherMarker.getY());
         }
      if (roi instanceof LineROI)
         {
         final LineROI otherLine = (LineROI) roi;
         final ROIArea thisArea = new ROIArea(thisOutline);
         final ROIArea lineArea =
               new ROIArea(new Line2D.Double(otherLine.getX1(), otherLine.getY1(), otherLine.getX2(), otherLine.getY2()));
         thisArea.intersect(lineArea);
         return thisArea.equals(lineArea);
         }
      // Shape.contains is used for the rectangle.
      if (roi instanceof RectangularROI)
         {
         final RectangularROI otherRectangularROI = (RectangularROI) roi;
         return thisOutline.contains(otherRectangularROI.rectangle);
         }
      if (roi instanceof IrregularROI)
         {
         final IrregularROI otherIrregularROI = (IrregularROI) roi;
         final GeneralPath thatOutline =
               IrregularGeneralPath.getIrregularGeneralPath(otherIrregularROI.xpts, otherIrregularROI.ypts, otherIrregularROI.nPoints, true);
         final ROIArea thisArea = new ROIArea(thisOutline);
         final ROIArea thatArea = new ROIArea(thatOutline);
         // Contained if the intersection of the two areas equals the other ROI's area exactly.
         thisArea.intersect(thatArea);
         return thisArea.equals(thatArea);
         }
      if (roi instanceof EllipticalROI)
         {
         final EllipticalROI otherEllipticalROI = (EllipticalROI) roi;
         final EllipticalPolygon thatOutline = new EllipticalPolygon(otherEllipticalROI.getCentre().getX(),
                                                                     otherEllipticalROI.getCentre().getY(),
                                                                     otherEllipticalROI.getA(),
                                                                     otherEllipticalROI.getB(),
                                                                     otherEllipticalROI.getTheta(),
                                                                     1.0,
                                                                     1.0);
         final ROIArea thisArea = new ROIArea(thisOutline);
         // test if each point in the other outline lies within thisArea...
         final double[] srcCoords = new double[6];
         // Only the vertices of a polygonal approximation of the ellipse are tested.
         for (PathIterator pathIterator = thatOutline.getPathIterator(null); !pathIterator.isDone(); pathIterator.next())
            {
            pathIterator.currentSegment(srcCoords);
            if (!thisArea.contains(srcCoords[0], srcCoords[1]))
               return false;
            }
         return true;
         }
      // Any other ROI type is reported as not contained.
      assert false : "cannot test for containment of " + roi.getClass().toString();
      return false;
      }

   /**
    * Computes the intersection of this ROI with another ROI.
    *
    * @param roi             the ROI to intersect this ROI with.
    * @param progressMonitor if not null, contains the instance of the progress monitor to update.
    * @return a List of new ROIs, representing the intersection of this ROI with the other ROI.
    * @throws CancelledException if the operation was cancelled.
    */
   @Override
   public List<ROI> intersect(final ROI roi, final IndeterminateProgressMonitor progressMonitor)
   throws CancelledException
      {
      // Text gives an empty list.
      final List<ROI> retList = new LinkedList<>();
      if (roi instanceof Text)
         {
         } // do nothing
      else if (roi instanceof Marker)
         {
         return ((Marker) roi).intersect(this, progressMonitor);
         }
      else if (roi instanceof LineROI)
         {
         return ((LineROI) roi).intersect(this, progressMonitor);
         }
      else if (roi instanceof CurvedLineROI)
         {
         // A CurvedLineROI is also an IrregularROI, so this branch must stay ahead of the
         // IrregularROI branch. Each straight segment is intersected on its own; a segment that
         // cannot form a LineROI is skipped.
         final CurvedLineROI otherClROI = (CurvedLineROI) roi;
         final Point2D[] otherClVertices = otherClROI.getVertices();
         // break the CurvedLineROI into straight segments, and intersect with them individually.
         for (int i = 0; i < otherClVertices.length - 1; i++)
            {
            try
               {
               retList.addAll(this.intersect(new LineROI(otherClVertices[i].getX(), otherClVertices[i].getY(),
                                                         otherClVertices[i + 1].getX(), otherClVertices[i + 1].getY())));
               }
            catch (ROIException e)
               { /* segment skipped */ }
            }
         }
      else if (roi instanceof RectangularROI)
         {
         // Rectangles, ellipses and splines are converted to irregular outlines and handled by the
         // IrregularROI branch.
         return this.intersect(((RectangularROI) roi).toIrregular());
         }
      else if (roi instanceof EllipticalROI)
         {
         return this.intersect(((EllipticalROI) roi).toIrregular());
         }
      else if (roi instanceof SplineROI)
         {
         return this.intersect(((SplineROI) roi).toIrregular());
         }
      else if (roi instanceof IrregularROI)
         {
         // The intersection may consist of several separate pieces, each returned as its own ROI.
         // A getROIs failure gives no result.
         final GeneralPath orgPath = IrregularGeneralPath.getIrregularGeneralPath(this.xpts, this.ypts, this.nPoints, true);
         final Area intRegion = new Area(orgPath);
         intRegion.intersect(roi.getShape());
         try
            {
            if (!intRegion.isEmpty())
               retList.addAll(IrregularGeneralPath.getROIs(intRegion));
            }
         catch (final ROIException ignored)
            {
            }
         }
      // Results built here take this ROI's slice and colour. The Marker and LineROI branches
      // return early and skip this step.
      final int slice = this.getSlice();
      final byte userColor = this.getUserColour();
      for (ROI retItem : retList)
      {
         retItem.setUserColour(userColor);
         retItem.setSlice(slice);
      }
      return retList;
   }

   /**
    * Tests if another object is 'equal to' this IrregularROI.
    * <p>
    * The other object must be an IrregularROI with equal values for nPoints, xpts and ypts.
    *
    * @param o the Object to compare with this IrregularROI.
    * @return true if this IrregularROI is 'equal to' the given Object.
    */
   @Override
   public boolean equals(final Object o)
      {
      // Vertices must match exactly and in the same order, so the same outline with a different
      // starting vertex compares unequal.
      if (o instanceof IrregularROI)
         {
         final IrregularROI irr = (IrregularROI) o;
         if (this.nPoints != irr.nPoints)
            return false;
         for (int i = 0; i < this.nPoints; i++)
            {
            if (this.xpts[i] != irr.xpts[i] || this.ypts[i] != irr.ypts[i])
               return false;
            }
         return true;
         }
      return false;
      }

   /**
    * Returns a hash code value for this irregular ROI, combining the hash codes of the x and y coordinate arrays.
    */
   @Override
   public int hashCode()
      {
      // Hashing the whole arrays matches equals because the arrays hold exactly nPoints values.
      return 31 * Arrays.hashCode(this.xpts) + Arrays.hashCode(this.ypts);
      }
      
   /**
    * Sets the value of this ROI from an existing one.
    *
    * @param other the ROI to copy into this one.
    * @throws ClassCastException if <code>other</code> is not of the same class.
    */
   @Override
   public synchronized void set(final ROI other)
   {
      // Any IrregularROI is accepted, subclasses included. The vertex arrays are copied and no
      // integrity check is made.
      if (other instanceof IrregularROI)
      {
         IrregularROI otherIrregularROI = (IrregularROI) other;
         super.move(); // set the changed flag for this ROI
         this.xpts = new double[otherIrregularROI.nPoints];
         this.ypts = new double[otherIrregularROI.nPoints];
         this.nPoints = otherIrregularROI.nPoints;
         for (int i = 0; i < this.nPoints; i++)
         {
            this.xpts[i] = otherIrregularROI.xpts[i];
            this.ypts[i] = otherIrregularROI.ypts[i];
         }
      }
      else
         throw new ClassCastException("cannot set the geometry of a " + this.getClass().getSimpleName() + " ROI from a " + other.getClass().getSimpleName() + " ROI");
   }

   /**
    * Gets a copy of this ROI.
    *
    * @return a new instance of an IrregularROI, identical to this one.
    */
   @Override
   public ROI getCopy()
   {
      try
      {
         // The copy starts in NORMAL state and is validated again by the constructor.
         IrregularROI copiedIrregularROI = new IrregularROI(this.xpts, this.ypts, this.nPoints, ROIState.NORMAL);
         copiedIrregularROI.setAnnotation(this.getAnnotation());
         copiedIrregularROI.setUserColour(this.getUserColour());
         copiedIrregularROI.setSlice(this.getSlice());
         return copiedIrregularROI;
      }
      catch (final ROIException e)
      {
         // this should not happen
         throw new InternalError(e.getMessage());
      }
   }

   /**
    * Gets a copy of this ROI.
    *
    * @return a new copy of this ROI.
    */
   @Override
   public IrregularROI clone()
      {
      final IrregularROI copy = (IrregularROI) super.clone();
      // The arrays are cloned so the copy never shares vertex storage with this ROI. The pending
      // rotation angle is not carried over.
      copy.xpts = this.xpts.clone();
      copy.ypts = this.ypts.clone();
      copy.lastRotationTheta = 0.0;
      return copy;
      }

   /**
    * Produces a String description of this ROI.
    *
    * @return a description of this ROI.
    */
   @Override
   public String toString()
      {
      return this.getDescription() + " ROI with " + this.nPoints + " points";
      }

   /**
    * Gets a description of this ROI, for display purposes.
    *
    * @return a description of the ROI.
    */
   @Override
   public String getDescription()
      {
      return IrregularROI.getName();
      }

   /**
    * Gets a description of this ROI type, for display purposes.
    *
    * @return a description of this ROI type.
    */
   public static String getName()
      {
      return IrregularROI.IRREGULAR_DESCRIPTION;
      }

   /**
    * Gets the position at which to anchor this ROI's label when drawing this ROI.
    *
    * @return the position at which to anchor this ROI's label.
    */
   @Override
   Anchor getAnnotationAnchor()
   {
      return Anchor.CENTRE;
   }

   /**
    * Gets margins for the annotation of this ROI.
    *
    * @return the margins for annotation of this ROI.
    */
   @Override
   Insets getAnnotationMargins()
   {
      return IrregularROI.ANNOTATION_INSETS;
   }

   /**
    * Gets an icon representing this ROI.
    * <p>
    * This icon is used in buttons, etc, activating the creation of ROIs of this type.
    *
    * @return an Icon to serve as a button icon.
    */
   public static Icon getButtonIcon()
   {
      return ICON;
   }

   /**
    * Main function for test purposes.
    *
    * @param args the command line arguments.
    */
   public static void main(String[] args)
   {
      try
      {
         double[] xs = new double[4];
         double[] ys = new double[4];
         xs[0] = 2.0;
         ys[0] = -1.0;
         xs[1] = 2.0;
         ys[1] = 1.0;
         xs[2] = -2.0;
         ys[2] = 1;
         xs[3] = -2.0;
         ys[3] = -1.0;
         // A 4 × 2 rectangle centred on the origin. Each pass prints the computed principal-axis
         // angle against the expected one, moves the ROI randomly and rotates it a further 15°.
         // The random move must not change the angle, because moments are taken about the
         // centroid.
         IrregularROI roi1 = new IrregularROI(xs, ys, 4, ROIState.NORMAL);
         double expectedTheta = 0.0;
         int step = 15;
         for (int i = 0; i <= 360; i += step)
         {
            double theta = roi1.getPrincipalAxisAngle();
            roi1.move(Math.random() * 10.0, Math.random() * 10.0);
            System.out.println("Theta=" + expectedTheta +
                  " principal axis angle=" + theta * 180.0 / Math.PI);
            roi1.setTheta(((step * Math.PI) / 180.0));
            expectedTheta += step;
         }
      }
      catch (final ROIException e)
      {
         e.printStackTrace();
         System.exit(-1);
      }
   }
}
