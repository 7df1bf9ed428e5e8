package com.velsavia.geom3d;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageMoments;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.BrentMinimiser;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.InvalidArgumentException;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A plane defined by a point p on the plane, and two vectors v0 and v1 in the plane.
 */

public class Plane3D
{
  /**
   * A point on the plane.
   */
  public final Point3f p;

  /**
   * The first in-plane vector. This is a unit vector.
   */
  public final Vector3f v0;

  /**
   * The second in-plane vector. This is a unit vector.
   */
  public final Vector3f v1;

  /**
   * The plane normal. This is a unit vector.
   */
  public final Vector3f normal;

  /**
   * Inverse of the 3x3 matrix whose columns are the two in-plane vectors (as supplied to the constructor) and the
   * unit normal.
   */
  private final double[][] invV;

  // Next two parameters used when determining plane of symmetry for an image:

  /**
   * Tolerance for plane fit.
   */
  private static final float FTOL = 0.001F;

  /**
   * Maximum iterations in plane fit.
   */
  private static final int MAX_ITERATIONS = 500;

  /**
   * Constructor.
   *
   * @param p0  a point on the plane.
   * @param v0  a vector in the plane (need not be a unit vector). Must not be zero length.
   * @param v1  another vector in the plane (need not be a unit vector). Must not be zero length.
   *
   * @throws IllegalArgumentException if v0 and v1 are collinear or are zero length.
   */
  public Plane3D(final Point3f p0,
                 final Vector3f v0,
                 final Vector3f v1)
  {
    // Copied so that later changes to the caller's point do not move the plane.
    this.p = new Point3f(p0);
    // Only an exactly zero length is rejected; normalising a zero vector would divide by zero.
    if (v0.length() == 0.0f || v1.length() == 0.0f)
    {
      throw new IllegalArgumentException("in-plane vector is zero length");
    }
    // else make unit vectors
    this.v0 = new Vector3f(v0);
    this.v0.normalize();
    this.v1 = new Vector3f(v1);
    this.v1.normalize();
    this.normal = new Vector3f();
    // The cross product uses the caller's vectors, not the normalised copies. The direction is the
    // same and the length is removed below. The normal's sign follows v0 × v1, so swapping v0 and
    // v1 flips the sign of pointPlaneDistance.
    this.normal.cross(v0, v1);
    // Parallel or anti-parallel in-plane vectors give a zero cross product. Only an exact zero is
    // caught here.
    if (this.normal.length() == 0.0f)
    {
      throw new IllegalArgumentException("collinear vectors");
    }
    // else make unit normal vector
    this.normal.normalize();

    // create the matrix
    invV = new double[][]{{(double) v0.x, (double) v1.x, (double) this.normal.x},
                          {(double) v0.y, (double) v1.y, (double) this.normal.y},
                          {(double) v0.z, (double) v1.z, (double) this.normal.z}};

    // invert the matrix
    try
    {
      // invert3x3 works in place, so invV holds the inverse from here on. Its columns (raw v0, raw
      // v1, unit normal) are independent once the collinearity check has passed, so a failure is
      // treated as an internal error rather than a caller error.
      MatrixUtils.invert3x3(invV);
    }
    catch (NotFittedException e)
    {
      throw new InternalError(e.getMessage(), e);
    }

  } // constructor

  /**
   * Determine distance between plane and a point.
   * <p>
   * This algorithm works by finding the point of interest in the plane's space.  The distance of the point along
   * the plane's normal vector is then the distance from the point to the plane, that is the third component of the
   * point in the plane's space.
   *
   * @param p0  the point.
   *
   * @return the signed distance of the point to the plane.
   */
  public float pointPlaneDistance(final Point3f p0)
  {
    final double[] offsets = new double[]{(double) (p0.x - this.p.x),
                                          (double) (p0.y - this.p.y),
                                          (double) (p0.z - this.p.z)};

    // The third column is the unit normal and is perpendicular to the other two, so the third
    // solved coordinate equals the offset's dot product with the normal, whatever the lengths of
    // v0 and v1. Example: p at the origin, normal (0,0,1), p0 = (3,4,-2) gives -2.
    final double[] planeCoords = MatrixUtils.multiply(invV, offsets);
    return (float) planeCoords[2];
  } // pointPlaneDistance()

  /**
   * Determine a plane of symmetry for an image.
   * <p>
   * The candidate planes pass through the image centre of mass and are each spanned by two of the image's principal
   * axes. The symmetry of a candidate plane is evaluated from samples taken along the plane normal on opposite sides
   * of the plane. The result is not guaranteed to be the most likely plane of symmetry. The chosen plane can be
   * refined with the refine argument, which can, however, take some time.
   * <p>
   * Bear in mind that this is an intensity-based technique, so requires the image to contain contrast.
   *
   * @param image          the image to consider.
   * @param noiseThreshold the noise threshold. This may be set to null, in which case the image's Histogram
   *                       object is used to determine the noise threshold using Otsu's method. In either case, all
   *                       the voxels with intensities below the noise threshold are set to zero before the algorithm
   *                       is run.
   * @param presentation   if true, use the Image presentation voxels, rather than the raw voxels.
   * @param refine         if true, refine the chosen plane until the symmetry is maximised. Otherwise the result will
   *                       be one of the three candidate planes.
   * @param mostLikely     the most likely plane of symmetry, or null. If not null, the candidate plane whose normal
   *                       best aligns with the normal of the most likely plane is chosen. If null, the candidate plane
   *                       with the highest symmetry is chosen.
   *
   * @return the plane of symmetry.
   *
   * @throws InvalidImageException if the image cannot be sampled.
   * @throws NotFittedException if this algorithm fails to fit the plane correctly.
   */
  public static Plane3D getPlaneOfSymmetry(final ReadableImage image,
                                           Double noiseThreshold,
                                           final boolean presentation,
                                           final boolean refine,
                                           final MostLikePlane mostLikely)
    throws InvalidImageException, NotFittedException
  {
    // The boxed parameter is reassigned so that the same threshold reaches getPrincipalAxes below.
    if (noiseThreshold == null)
    {
      // get the noise threshold
      final Histogram hist = Histogram.newInstance(image);
      noiseThreshold = hist.otsuThreshold();
    }

    // only use voxels above the noise threshold:
    final Object pix = image.getPix(presentation); // pixels to use
    final PixelDataType pixType = image.getPresentationPixelDataType();
    final int nCols = image.getNCols();
    final int nRows = image.getNRows();
    final int nSlices = image.getTotalNSlices();
    // Pixel sizes that are not set default to 1, so distances fall back to voxel units.
    float xSize = 1.0f;
    try
    {
      xSize = image.getPixelXSize();
    }
    catch (ParameterNotSetException e)
    {
    }
    float ySize = 1.0f;
    try
    {
      ySize = image.getPixelYSize();
    }
    catch (ParameterNotSetException e)
    {
    }
    float zSize = 1.0f;
    try
    {
      zSize = image.getPixelZSize();
    }
    catch (ParameterNotSetException e)
    {
    }

    // This writes zeros into the array returned by getPix. It must run before the interpolator and
    // the centre of mass are built from that array, so that sub-threshold noise affects neither.
    final int nVoxels = nCols * nRows * nSlices;
    for (int p = 0; p < nVoxels; p++)
      if (pixType.getDoubleValue(pix, p) < noiseThreshold)
        pixType.setValue(pix, p, 0.0);

    // The FIXED boundary with value 0 makes samples outside the volume read as zero, like
    // thresholded background. getSymmetry then skips pairs where both sides are zero.
    VolumeInterpolator volumeInterpolator = null;
    try
    {
      volumeInterpolator = VolumeInterpolator.getInstance(pix,
                                                          pixType,
                                                          nCols,
                                                          nRows,
                                                          nSlices,
                                                          xSize,
                                                          ySize,
                                                          zSize,
                                                          BoundaryCondition.FIXED,
                                                          0.0f,
                                                          InterpolationType.LINEAR);
    }
    catch (InstantiationException e)
    {
      throw new InternalError(e.getMessage(), e);
    }

    final Point3f cm = ImageMoments.getCentreOfMass(image, pix, pixType);
    // Each candidate plane contains two principal axes, so its normal is perpendicular to both.
    // Candidate k is built from the two axes other than axis k.
    final Vector3f[] principalAxes = ImageMoments.getPrincipalAxes(image, cm, noiseThreshold, false, presentation);

    // get some candidate planes:
    final Plane3D[] cPlanes = new Plane3D[]{new Plane3D(cm, principalAxes[1], principalAxes[2]),
                                            new Plane3D(cm, principalAxes[0], principalAxes[2]),
                                            new Plane3D(cm, principalAxes[0], principalAxes[1])};

    Plane3D currentPlane = null;
    if (mostLikely != null) // candidate is the one that best aligns with the most likely plane
    {
      // A null or UNKNOWN orientation is treated as axial.
      MostLikePlane imagePlane = image.getMostLikePlane();
      if (imagePlane == null || imagePlane == MostLikePlane.UNKNOWN)
        // can't tell from the image -> assume axial
        imagePlane = MostLikePlane.AXIAL;

      final Vector3f desiredNormal;
      // desiredNormal is in the image's column/row/slice frame. A plane matching the image
      // orientation has its normal along the slice axis. Examples: an axial image wanting sagittal
      // gives (1,0,0); an axial image wanting coronal gives (0,1,0).
      if (mostLikely == imagePlane)
        // same plane as the image
        desiredNormal = new Vector3f(0.0f, 0.0f, 1.0f);
      else if (mostLikely == MostLikePlane.AXIAL)
        // axial plane
        desiredNormal = new Vector3f(0.0f, 1.0f, 0.0f);
      else if (mostLikely == MostLikePlane.SAGITTAL)
        // sagittal plane
        desiredNormal = new Vector3f(1.0f, 0.0f, 0.0f);
      else if (mostLikely == MostLikePlane.CORONAL)
        // coronal plane
        if (imagePlane == MostLikePlane.AXIAL)
          desiredNormal = new Vector3f(0.0f, 1.0f, 0.0f);
        else if (imagePlane == MostLikePlane.SAGITTAL)
          desiredNormal = new Vector3f(1.0f, 0.0f, 0.0f);
        else
          // we shouldn't get here
          desiredNormal = null; // null pointer exception may occur below
      else
        // we shouldn't get here
        desiredNormal = null; // null pointer exception may occur below

      // The absolute dot product makes the sign of the normal irrelevant. Starting below any
      // absolute value means the first candidate with a finite dot product is always taken.
      float maxDot = -Float.MAX_VALUE;
      for (Plane3D cPlane : cPlanes)
        if (Math.abs(cPlane.normal.dot(desiredNormal)) > maxDot)
        {
          maxDot = Math.abs(cPlane.normal.dot(desiredNormal));
          currentPlane = cPlane;
        }
    }
    else
    {
      // get the symmetries for the candidate planes:
      float maxSymmetry = -Float.MAX_VALUE;
      // A NaN score (no sample pairs used) never compares greater, so it is never chosen. If all
      // three scores are NaN, currentPlane stays null.
      for (Plane3D cPlane : cPlanes)
      {
        float symmetry = cPlane.getSymmetry(image, volumeInterpolator);
        if (symmetry > maxSymmetry)
        {
          maxSymmetry = symmetry;
          currentPlane = cPlane;
        }
      }
    }

    if (!refine)
    {
      return currentPlane; // we don't need to refine the plane
    }
    // else we need to refine the chosen plane to find best symmetry

    final SymmetryEvaluator symmetryEvaluator = new SymmetryEvaluator(image,
                                                                      volumeInterpolator,
                                                                      currentPlane);

    // start minimiser with the current plane orientation:
    final float[] start = new float[]{0.0f, 0.0f, 0.0f}; // dN rX rY
    // These are the initial step sizes: 1 mm along the normal and 1 degree (about 0.01745 rad) for
    // each rotation. The all-zero start is the chosen plane unchanged.
    final float[] offsets = new float[]{1.0f,                 // mm
                                        (float) Math.PI / 180.0f, // 1 degree
                                        (float) Math.PI / 180.0f};

    try
    {
      final BrentMinimiser minimiser = new BrentMinimiser(symmetryEvaluator,
                                                          start,
                                                          offsets,
                                                          FTOL,
                                                          MAX_ITERATIONS);

      // The minimiser minimises the negated symmetry. The result is offsets relative to
      // currentPlane, which getPlane turns back into a plane.
      final float[] result = minimiser.minimise();
      return symmetryEvaluator.getPlane(result);
    }
    catch (InvalidArgumentException e)
    {
      // Minimiser failures are reported as this method's declared fit failure.
      throw new NotFittedException(e.getMessage());
    }
  } // getPlaneOfSymmetry

  /**
   * Generate a symmetry index for a plane.
   *
   * @param referenceImage     the image.
   * @param interpolator       the interpolator for the image.
   *
   * @return the symmetry of the plane with respect to the image.
   *
   * @throws InvalidImageException if the image cannot be sampled.
   */
  final float getSymmetry(final ReadableImage referenceImage,
                          final VolumeInterpolator interpolator)
    throws InvalidImageException
  {

    final int nCols = referenceImage.getNCols();
    final int nRows = referenceImage.getNRows();
    final int nSlices = referenceImage.getTotalNSlices();

    // Pixel sizes default to 1 when not set, as in getPlaneOfSymmetry.
    float xSize;
    try
    {
      xSize = referenceImage.getPixelXSize();
    }
    catch (ParameterNotSetException e)
    {
      xSize = 1.0f;
    }
    float ySize;
    try
    {
      ySize = referenceImage.getPixelYSize();
    }
    catch (ParameterNotSetException e)
    {
      ySize = 1.0f;
    }
    float zSize;
    try
    {
      zSize = referenceImage.getPixelZSize();
    }
    catch (ParameterNotSetException e)
    {
      zSize = 1.0f;
    }
    // rSize is the sampling step in mm for all three grid directions. Example: sizes 1, 1, 3 give
    // (1+1+3)/3 ≈ 1.667.
    final float rSize = (xSize + ySize + zSize) / 3.0f; // average resolution

    // calculate the spatial coords to sample along the normal of the plane
    final float xFOV = nCols * xSize;
    final float yFOV = nRows * ySize;
    final float zFOV = nSlices * zSize;
    // This is the largest of the three extents, not a true diagonal. Example: 256×256×60 voxels at
    // 1×1×3 mm gives 256, 256 and 180, so 256.
    final float diagFOV;
    if (xFOV > yFOV)
      if (xFOV > zFOV)
        diagFOV = xFOV;
      else
        diagFOV = zFOV;
    else if (yFOV > zFOV)
    {
      diagFOV = yFOV;
    }
    else
    {
      diagFOV = zFOV;
    }
    final Point3f p = new Point3f();
    final Vector3f v0s = new Vector3f();
    final Vector3f v1s = new Vector3f();
    final Vector3f ns = new Vector3f();
    // In-plane, each direction has diag/rSize + 1 grid steps. Along the normal there are
    // diag/2/rSize steps, starting one step off the plane. Example: diag 256 and rSize 1 give
    // 257×257×128 = 8,454,272 pairs.
    final int nPoints = ((int) (diagFOV / rSize) + 1) * ((int) (diagFOV / rSize) + 1) * (int) (diagFOV / 2.0f / rSize);

    // Three floats (x, y, z) per point.
    final float[] spaceCoords = new float[3 * nPoints]; // blank values for samples
    final float[] spaceCoordsR = new float[3 * nPoints]; // blank values for samples
    final float[] refVoxCoords = new float[nPoints];
    final float[] refVoxCoordsR = new float[nPoints];

    int currentRecord = 0;
    for (int i0 = 0; i0 < (int) (diagFOV / rSize) + 1; i0++)
    {
      final float v0offset = -diagFOV / 2.0f + i0 * rSize;
      v0s.set(this.v0);
      v0s.scale(v0offset);
      for (int i1 = 0; i1 < (int) (diagFOV / rSize) + 1; i1++)
      {
        final float v1offset = -diagFOV / 2.0f + i1 * rSize;
        v1s.set(this.v1);
        v1s.scale(v1offset);
        // Sampling starts one step off the plane, so the plane itself is never sampled, and goes
        // out to half the extent.
        for (int iN = 1; iN <= (int) (diagFOV / 2.0f / rSize); iN++)
        {
          final float noffset = iN * rSize;
          ns.set(this.normal);
          ns.scale(noffset);

          // calculate a sample point on one side of the plane
          p.set(this.p);
          p.add(v0s);
          p.add(v1s);
          p.add(ns);

          // record this point in space coordinates
          spaceCoords[currentRecord * 3 + 0] = p.x;
          spaceCoords[currentRecord * 3 + 1] = p.y;
          spaceCoords[currentRecord * 3 + 2] = p.z;

          // calculate a sample point using reflection
          p.sub(ns);
          p.sub(ns);

          // record this reflected point in space coordinates
          spaceCoordsR[currentRecord * 3 + 0] = p.x;
          spaceCoordsR[currentRecord * 3 + 1] = p.y;
          spaceCoordsR[currentRecord * 3 + 2] = p.z;

          currentRecord++;
        } // for ...
      }
    }

    // have set the blank arrays, so use them to interpolate the reference image
    interpolator.interpolate(spaceCoords, refVoxCoords);
    // Each call yields one intensity per xyz triple, in the same order, so pairs stay aligned.
    interpolator.interpolate(spaceCoordsR, refVoxCoordsR);

    int samplesUsed = 0;
    double symmetry = 0.0;
    // Pairs that are zero on both sides (thresholded background or outside the volume) are
    // excluded so that empty regions do not dilute the mean. Pairs that are zero on one side only
    // are kept and add 0.
    for (int i = 0; i < refVoxCoords.length; i++)
      if (!(refVoxCoords[i] == 0.0f && refVoxCoordsR[i] == 0.0f))
      {
        symmetry += (refVoxCoords[i] * refVoxCoordsR[i]);
        samplesUsed++;
      }
    // The score is a mean product, so its scale depends on intensity and only compares planes
    // within one image. With no pairs used, 0.0/0 gives NaN.
    symmetry /= (double) samplesUsed;

    return (float) symmetry;
  } // getSymmetry()

  @Override
  public String toString()
  {
    return "Plane3D, p=" + this.p + " normal=" + this.normal;
  } // toString()

} // class Plane3D
