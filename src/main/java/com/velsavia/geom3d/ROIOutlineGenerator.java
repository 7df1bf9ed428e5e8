package com.velsavia.geom3d;

import com.jogamp.opengl.GL2;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;

/**
 * Represents a list of ROIs by outlining them as a set of lines.
 */
class ROIOutlineGenerator extends ImageGeometryGenerator implements AutoCloseable
{
  /**
   * One array holds every outline segment, with two vertices per segment.
   */
  private final IndexedLineArray roiLines;

  /**
   * 100 segments per ellipse, each spanning 3.6 degrees.
   */
  private static final int N_ELLIPSE_LINES = 100;

  /**
   * Constructor.
   *
   * @param image             the image whose ROIs are to be displayed.
   * @param rois              the ROIs.
   * @param roiSelectionPanel the dialog for selecting ROIs.
   * @param flag              for cancelling the operation.
   *
   * @throws CancelledException if the flag is set.
   */
  ROIOutlineGenerator(final WritableImage image,
                      final List<ROI> rois,
                      final ROISelectionDialog roiSelectionPanel,
                      final CancellableThread.Flag flag)
    throws CancelledException, InvalidImageException
  {
    super(image);

    // get the list of lines for the ROIs
    List<Line3D> lines = new LinkedList<Line3D>();
    for (ROI roi : rois)
    {
      // Cancellation is checked once per ROI, before that ROI is processed. Lines gathered so far
      // are discarded with the exception.
      if (flag != null && flag.isSet())
      {
        throw new CancelledException("cancelled");
      }
      else if (!roi.isDeleted())
      {
        // Adding 0.5 to the slice index places the outline at the centre of the slice.
        float posZ = (float) ROI.pixPosToMm((float) roi.getSlice() + 0.5F, this.nSlices, this.pixelZSize);
        // ROI types not matched below add no lines. A SplineROI is drawn as its irregular-polygon
        // form.
        if (roi instanceof Marker)
        {
          lines.addAll(this.getROILines((Marker) roi, posZ));
        }
        else if (roi instanceof LineROI)
        {
          lines.addAll(this.getROILines((LineROI) roi, posZ));
        }
        else if (roi instanceof RectangularROI)
        {
          lines.addAll(this.getROILines((RectangularROI) roi, posZ));
        }
        else if (roi instanceof EllipticalROI)
        {
          lines.addAll(this.getROILines((EllipticalROI) roi, posZ));
        }
        else if (roi instanceof IrregularROI)
        {
          lines.addAll(this.getROILines((IrregularROI) roi, posZ));
        }
        else if (roi instanceof SplineROI)
        {
          lines.addAll(this.getROILines(((SplineROI) roi).toIrregular(), posZ));
        }
      } // if not deleted
    } // for

    // construct the indexed line array
    Point3f[] coords = new Point3f[lines.size() * 2]; // 2 coordinates per line
    // Each segment gets its own two vertices, and the indices run 0, 1, 2, …, so no vertex is
    // shared between segments. n segments give 2n vertices; no ROIs give empty arrays.
    int[] indices = new int[lines.size() * 2];
    int i = 0;
    for (Line3D line : lines)
    {
      Point3f p1 = line.getP1();
      // A new point is created for each vertex, so the array shares no point object with the
      // lines.
      coords[i] = new Point3f(p1.x, p1.y, p1.z);
      indices[i] = i;
      i++;
      Point3f p2 = line.getP2();
      coords[i] = new Point3f(p2.x, p2.y, p2.z);
      indices[i] = i;
      i++;
    }

    this.roiLines = new IndexedLineArray(coords,
                                         indices,
                                         roiSelectionPanel.getColor(),
                                         roiSelectionPanel.getGeometryOpacity());
  } // constructor

  /**
   * Generate lines for a marker ROI.
   *
   * @param marker the marker to generate lines for.
   * @param posZ   the z position of the ROI.
   *
   * @return the marker's lines.
   */
  private List<Line3D> getROILines(final Marker marker,
                                   final float posZ)
  {
    // A cross centred on the marker, with each arm one pixelXSize long.
    List<Line3D> lines = new LinkedList<Line3D>();
    // horizontal line
    lines.add(new Line3D((float) marker.getX() - this.pixelXSize / 2.0F,
                         (float) marker.getY(),
                         posZ,
                         (float) marker.getX() + this.pixelXSize / 2.0F,
                         (float) marker.getY(),
                         posZ));

    // vertical line
    lines.add(new Line3D((float) marker.getX(),
                         (float) marker.getY() - this.pixelXSize / 2.0F,
                         posZ,
                         (float) marker.getX(),
                         (float) marker.getY() + this.pixelXSize / 2.0F,
                         posZ));

    return lines;
  } // getROILines(Marker)

  /**
   * Generate lines for a line ROI.
   *
   * @param lineROI the line to generate lines for.
   * @param posZ    the z position of the ROI.
   *
   * @return the line's lines.
   */
  private List<Line3D> getROILines(final LineROI lineROI,
                                   final float posZ)
  {
    List<Line3D> lines = new LinkedList<Line3D>();
    lines.add(new Line3D((float) lineROI.getX1(),
                         (float) lineROI.getY1(),
                         posZ,
                         (float) lineROI.getX2(),
                         (float) lineROI.getY2(),
                         posZ));

    return lines;
  } // getROILines(LineROI)

  /**
   * Generate lines for a rectangular ROI.
   *
   * @param rectangularROI the rectangle to generate lines for.
   * @param posZ           the z position of the ROI.
   *
   * @return the rectangle's lines.
   */
  private List<Line3D> getROILines(final RectangularROI rectangularROI,
                                   final float posZ)
  {
    List<Line3D> lines = new LinkedList<Line3D>();
    // The corner is (x, y); width and height give the opposite corner. The four segments below
    // close the rectangle.
    float x0 = (float) rectangularROI.getX();
    float y0 = (float) rectangularROI.getY();
    float x1 = (float) (x0 + rectangularROI.getWidth());
    float y1 = (float) (y0 + rectangularROI.getHeight());

    lines.add(new Line3D(x0, y0, posZ, x1, y0, posZ)); // top line
    lines.add(new Line3D(x1, y0, posZ, x1, y1, posZ)); // right line
    lines.add(new Line3D(x1, y1, posZ, x0, y1, posZ)); // bottom line
    lines.add(new Line3D(x0, y1, posZ, x0, y0, posZ)); // left line

    return lines;
  } // getROILines(RectangularROI)

  static private final double[] sines;
  static private final double[] cosines;

  /**
   * The table holds cos and sin of 2πi/N for i = 0..N-1. It is computed once for the class and
   * shared by every ellipse.
   */
  static
  {
    sines = new double[N_ELLIPSE_LINES];
    cosines = new double[N_ELLIPSE_LINES];
    for (int i = 0; i < N_ELLIPSE_LINES; ++i)
    {
      double theta = 2.0 * (double) i / (double) N_ELLIPSE_LINES * Math.PI;
      sines[i] = Math.sin(theta);
      cosines[i] = Math.cos(theta);
    }
  } // static

  /**
   * Convert an elliptical ROI into a list of Line3D objects.
   *
   * @param ellipticalROI the Elliptical ROI
   * @param posZ          the z position of the ROI.
   *
   * @return a List of equivalent Line objects.
   */
  private List<Line3D> getROILines(final EllipticalROI ellipticalROI,
                                   final float posZ)
  {
    List<Line3D> lines = new LinkedList<Line3D>();

    // Each point is x = cx + a·cosφ·cosθ + b·sinφ·sinθ, y = cy + a·cosφ·sinθ − b·sinφ·cosθ.
    // Example: θ = 0, i = 25 (φ = π/2) gives (cx, cy − b).
    float a = (float) ellipticalROI.getA();
    float b = (float) ellipticalROI.getB();
    float theta = (float) ellipticalROI.getTheta();
    float xOffset = (float) ellipticalROI.getCentre().getX();
    float yOffset = (float) ellipticalROI.getCentre().getY();

    // This loop makes N−1 segments. The closing segment below makes N, ending where point 0
    // starts.
    for (int i = 0; i < N_ELLIPSE_LINES - 1; i++)
    {
      float x0 = xOffset + (float) (cosines[i] * a * Math.cos(theta) + sines[i] * b * Math.sin(theta));
      float y0 = yOffset + (float) (cosines[i] * a * Math.sin(theta) + -sines[i] * b * Math.cos(theta));
      float x1 = xOffset + (float) (cosines[i + 1] * a * Math.cos(theta) + sines[i + 1] * b * Math.sin(theta));
      float y1 = yOffset + (float) (cosines[i + 1] * a * Math.sin(theta) + -sines[i + 1] * b * Math.cos(theta));

      lines.add(new Line3D(x0, y0, posZ, x1, y1, posZ));
    }

    // close the ellipse with a line from the last point back to the first
    float x0 = xOffset + (float) (cosines[N_ELLIPSE_LINES - 1] * a * Math.cos(theta) +
      sines[N_ELLIPSE_LINES - 1] * b * Math.sin(theta));
    float y0 = yOffset + (float) (cosines[N_ELLIPSE_LINES - 1] * a * Math.sin(theta) +
      -sines[N_ELLIPSE_LINES - 1] * b * Math.cos(theta));
    float x1 = xOffset + (float) (cosines[0] * a * Math.cos(theta) + sines[0] * b * Math.sin(theta));
    float y1 = yOffset + (float) (cosines[0] * a * Math.sin(theta) + -sines[0] * b * Math.cos(theta));
    lines.add(new Line3D(x0, y0, posZ, x1, y1, posZ));

    return lines;
  } // getROILines(EllipticalROI)

  /**
   * Convert an irregular ROI into a list of Line3D objects.
   *
   * @param irregularROI the Irregular ROI
   * @param posZ         the z position of the ROI.
   *
   * @return a List of equivalent Line objects.
   */
  private List<Line3D> getROILines(final IrregularROI irregularROI,
                                   final float posZ)
  {
    List<Line3D> lines = new LinkedList<Line3D>();
    Point2D[] vertices = irregularROI.getVertices();

    // n vertices give n−1 segments.
    for (int i = 0; i < vertices.length - 1; i++)
    {
      lines.add(new Line3D((float) vertices[i].getX(),
                           (float) vertices[i].getY(),
                           posZ,
                           (float) vertices[i + 1].getX(),
                           (float) vertices[i + 1].getY(),
                           posZ));
    }

    // A CurvedLineROI is an open curve, so no segment joins its last vertex back to its first.
    if (!(irregularROI instanceof CurvedLineROI))
    {
      lines.add(new Line3D((float) vertices[vertices.length - 1].getX(),
                           (float) vertices[vertices.length - 1].getY(),
                           posZ,
                           (float) vertices[0].getX(),
                           (float) vertices[0].getY(),
                           posZ));
    }

    return lines;
  } // getROILines(IrregularROI)

  /**
   * Render the image geometry.
   *
   * @param gl            the graphics context.
   * @param textureCoords the 3D texture coordinates.
   */
  @Override
  public void render(final GL2 gl,
                     final FloatBuffer textureCoords)
  {
    this.roiLines.render(gl, textureCoords);
  }

  /**
   * Set the regions of the image to cut out.
   *
   * @param cutOutCentre the centre of the cut out region.
   * @param type         the cut out type.
   * @param flag         for cancelling the operation.
   */
  @Override
  public void setCutOut(Point3f cutOutCentre,
                        CutOutType type,
                        CancellableThread.Flag flag)
    throws CancelledException
  {
    // nothing to do
  }

  /**
   * Reverse axes.
   *
   * @param flip The flip axes: each axis is reversed if its element is non-zero, and not reversed if zero.
   */
  @Override
  public void setFlip(Point3i flip)
  {
    try
    {
      // With a null flag nothing can cancel, so this catch is not expected to run.
      this.roiLines.setFlip(flip, null);
    }
    catch (CancelledException ce)
    {
      // can't happen
    }
  } // setFlip()

  @Override
  public float getGeometryOpacity()
  {
    return this.roiLines.getOpacity();
  }

  @Override
  public void setGeometryOpacity(final float value)
  {
    this.roiLines.setOpacity(value);
  } // setGeometryOpacity()

  public void setShininess(final float value)
  {
    this.roiLines.setShininess(value);
  } // setShininess()

  public void setColor(final Color c)
  {
    this.roiLines.setColor(c);
  } // setColor()

  @Override
  public void close()
  {
    // Null-checked so that close() is harmless when roiLines was never assigned.
    if (this.roiLines != null)
      this.roiLines.close();
  }

} // class ROIOutlineGenerator
