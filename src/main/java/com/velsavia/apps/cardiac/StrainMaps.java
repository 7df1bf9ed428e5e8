package com.velsavia.apps.cardiac;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.MatrixUtils;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.spline.SplineFitter;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector2f;
import org.jogamp.vecmath.Vector4d;

/**
 * A utility class to support the Strain analyses.
 */
class StrainMaps {
  /**
   * The spline order used in the BSpline.
   */
  private static final int SPLINE_ORDER = 2;

  /**
   * The angular step (0.1 degrees, in radians) used for the circumferential derivative.
   */
  private static final double ANGLE_INCREMENT = 0.0017453292519943296;

  /**
   * Compute strain maps from translational vector data.
   * <p/>
   * Computation is done in Cartesian coordinates.
   *
   * @param vectors                   the translational vectors for each pixel.
   * @param divider                   the radial divider used for the analysis.
   * @param slice                     the slice number considered.
   * @param nCols                     the number of columns in the image.
   * @param nRows                     the number of rows in the image.
   * @param pixelWidth                the pixel width of each pixel.
   * @param pixelHeight               the pixel height of each pixel.
   * @param monitorWorker             a MonitorWorker for this thread, or null.
   * @return An 2D array containing the strain maps. Dimensions are [nStrains, pixels] where nStrains=2:
   * [0,] is computed from the circumferential displacements, [1,] from the radial displacements.
   */
  static float[][] computeStrains(final Vector2f[] vectors,
                                  final RadialDivider divider,
                                  final int slice,
                                  final int nCols,
                                  final int nRows,
                                  final float pixelWidth,
                                  final float pixelHeight,
                                  final MonitorWorker monitorWorker) {
    // convert the displacements to radial and circumferential components about the divider centre
    final Point2f centre = new Point2f((float) divider.getCentre(slice).x, (float) divider.getCentre(slice).y);
    // These scratch arrays are reused for every pixel to avoid per-pixel allocation.
    final float[] cart = new float[2];
    final float[] xCartMap = new float[nCols * nRows];
    final float[] yCartMap = new float[nCols * nRows];
    float[] polar;
    final float[] rotated = new float[2];
    final float[][] rotation = new float[2][2];
    // Row 0 holds the circumferential strain and row 1 the radial strain, one value per pixel in
    // row-major order.
    final float[][] strainMaps = new float[2][nCols * nRows];

    int index = 0;
    for (int row = 0; row < nRows; row++) {
      if (monitorWorker != null) {
        monitorWorker.checkCancelled();
      }
      for (int col = 0; col < nCols; col++) {
        cart[0] = vectors[index].x;
        cart[1] = vectors[index].y;

        // Pixel centres (index + 0.5) are converted to millimetres and made relative to this
        // slice's divider centre.
        final double x = (float) ROI.pixPosToMm(col + 0.5, nCols, pixelWidth) - centre.x;
        final double y = (float) ROI.pixPosToMm(row + 0.5, nRows, pixelHeight) - centre.y;
        final double theta = StrictMath.atan2(y, x);
        final double r = StrictMath.sqrt(x * x + y * y);
        final double cosTheta = StrictMath.cos(theta);
        final double sinTheta = StrictMath.sin(theta);

        // rotation matrix
        rotation[0][0] = (float) cosTheta;
        rotation[0][1] = (float) sinTheta;
        rotation[1][0] = (float) -sinTheta;
        rotation[1][1] = (float) cosTheta;

        // convert to radial, circumferential vector
        polar = MatrixUtils.multiply(rotation, cart);
        // polar[0] is the radial displacement
        // polar[1] is the circumferential displacement
        xCartMap[index] = polar[0];
        yCartMap[index] = polar[1];
        index++;
      }
    }

    // construct interpolated images for the displacement maps
    VolumeInterpolator xMapInterpolator = null;
    VolumeInterpolator yMapInterpolator = null;
    try {
      // Samples outside the image read as 0, because the boundary condition is FIXED at 0.0.
      // Linear interpolation is used between pixels.
      xMapInterpolator = VolumeInterpolator.getInstance(xCartMap,
                                                        PixelDataType.FLOAT,
                                                        nCols,
                                                        nRows,
                                                        1,
                                                        pixelWidth,
                                                        pixelHeight,
                                                        1.0f,
                                                        BoundaryCondition.FIXED,
                                                        0.0f,
                                                        InterpolationType.LINEAR);
      yMapInterpolator = VolumeInterpolator.getInstance(yCartMap,
                                                        PixelDataType.FLOAT,
                                                        nCols,
                                                        nRows,
                                                        1,
                                                        pixelWidth,
                                                        pixelHeight,
                                                        1.0f,
                                                        BoundaryCondition.FIXED,
                                                        0.0f,
                                                        InterpolationType.LINEAR);
    } catch (InstantiationException e) {
      // The checked instantiation failure is rethrown unchecked, so callers need no handler.
      throw new InternalError(e.getMessage(), e);
    }

    // now compute the strains

    index = 0;
    // these are used in the calculations below
    final Point2d drIncrement = new Point2d();
    final Point2d drDecrement = new Point2d();
    final float[] imagePoint = new float[3];
    final float[] lowValue = new float[1];
    final float[] highValue = new float[1];
    // The radial step is 20% of the mean pixel size. For 1.5 mm × 1.5 mm pixels it is 0.1 × 3.0 =
    // 0.3 mm.
    final double deltaRMm = 0.1 * (pixelWidth + pixelHeight);
    final Point2f imageCoordinate = new Point2f();
    for (int row = 0; row < nRows; row++) {
      for (int col = 0; col < nCols; col++) {
        imageCoordinate.set((float) ROI.pixPosToMm(col + 0.5, nCols, pixelWidth),
                            (float) ROI.pixPosToMm(row + 0.5, nRows, pixelHeight));
        // determine current location of coordinate, relative to the centre
        final double deltaX = imageCoordinate.x - centre.x;
        final double deltaY = imageCoordinate.y - centre.y;
        // Despite its name, rZero is the polar angle of the pixel about the centre. currentR is
        // its radius in millimetres.
        final double rZero = StrictMath.atan2(deltaY, deltaX);
        final double currentR = StrictMath.sqrt(deltaX * deltaX + deltaY * deltaY);
        final double sinRZero = StrictMath.sin(rZero);
        final double cosRZero = StrictMath.cos(rZero);

        // work out location of image coordinate moved one angular step one way
        drIncrement.set(imageCoordinate);
        // This moves the point by an arc of r × 0.1° along (sinθ, −cosθ), which is toward smaller
        // angles. At r = 20 mm the shift is about 0.035 mm. The opposite point, toward larger
        // angles, is sampled into highValue.
        drIncrement.add(new Vector2d(currentR * ANGLE_INCREMENT * sinRZero,
                                     -1.0 * currentR * ANGLE_INCREMENT * cosRZero));
        // work out location of image coordinate moved one angular step the other way
        drDecrement.set(imageCoordinate);
        drDecrement.add(new Vector2d(-1.0 * currentR * ANGLE_INCREMENT * sinRZero,
                                     currentR * ANGLE_INCREMENT * cosRZero));
        // sample the circumferential displacements at both locations
        imagePoint[0] = (float) drIncrement.x;
        imagePoint[1] = (float) drIncrement.y;
        // The third interpolation coordinate stays 0, because the interpolator is built with a
        // single slice.
        yMapInterpolator.interpolate(imagePoint, lowValue);
        imagePoint[0] = (float) drDecrement.x;
        imagePoint[1] = (float) drDecrement.y;
        yMapInterpolator.interpolate(imagePoint, highValue);

        // calculate strains
        if (currentR > 0.0) {
          final double deltaAngle = (highValue[0] - lowValue[0]) / (2.0 * ANGLE_INCREMENT);  // change per radian
          // The circumferential strain is (u_r + ∂u_θ/∂θ) / r as a percentage. For example, u_r =
          // 0.5 mm, a zero derivative and r = 20 mm give 2.5%.
          strainMaps[0][index] = (float) ((xCartMap[index] + deltaAngle) / currentR * 100.0);  // fractional, percent
        }

        // calculate locations of increased and decreased r coordinates
        drIncrement.set(imageCoordinate);
        // drIncrement steps toward the centre and drDecrement steps away from it. So (high − low)
        // / (2 × deltaRMm) is the central difference of the radial displacement along r.
        drIncrement.add(new Vector2d(-deltaRMm * cosRZero, -deltaRMm * sinRZero));
        drDecrement.set(imageCoordinate);
        drDecrement.add(new Vector2d(deltaRMm * cosRZero, deltaRMm * sinRZero));
        // sample the increased and decreased locations
        imagePoint[0] = (float) drIncrement.x;
        imagePoint[1] = (float) drIncrement.y;
        xMapInterpolator.interpolate(imagePoint, lowValue);
        imagePoint[0] = (float) drDecrement.x;
        imagePoint[1] = (float) drDecrement.y;
        xMapInterpolator.interpolate(imagePoint, highValue);

        // This radial strain has no r > 0 guard, because its denominator is the fixed step and not
        // the radius.
        strainMaps[1][index] = (float) ((highValue[0] - lowValue[0]) / (2.0 * deltaRMm) * 100.0);  // fractional, percent

        index++;
      }
    }

    return strainMaps;
  } // computeStrains()

  /**
   * Interpolate two value maps, sampled at displaced pixel locations, onto the whole field of view.
   *
   * @param displacementMap the displacement vectors added to each pixel's location.
   * @param rhoMap          the two value maps ([0,] and [1,]) to interpolate.
   * @param nCols           number of columns in the image.
   * @param nRows           number of rows in the image.
   * @param pixelWidth      the pixel width for each pixel.
   * @param pixelHeight     the pixel height for each pixel.
   * @param monitorWorker   a MonitorWorker for this thread, or null.
   * @return the two interpolated maps for all pixels.
   */
  static float[][] interpolateGrid(final Vector2f[] displacementMap,
                                   final float[][] rhoMap,
                                   final int nCols,
                                   final int nRows,
                                   final float pixelWidth,
                                   final float pixelHeight,
                                   final MonitorWorker monitorWorker) {
    final List<Double> xDisplacementMap = new ArrayList<Double>(nCols * nRows);
    final List<Double> yDisplacementMap = new ArrayList<Double>(nCols * nRows);
    final List<Vector4d> spatialWeights = new ArrayList<Vector4d>(nCols * nRows);
    int index = 0;
    for (int row = 0; row < nRows; row++) {
      for (int col = 0; col < nCols; col++) {
        // add the spatial location
        spatialWeights.add(new Vector4d(((Float) ((float) col + 0.5f)) * pixelWidth + displacementMap[index].x,
                                        ((Float) ((float) row + 0.5f)) * pixelHeight + displacementMap[index].y,
                                        0.0,
                                        0.0));
        // Both value maps share the same displaced sample positions, so one position list serves
        // both fits.
        xDisplacementMap.add((double) rhoMap[0][index]);
        yDisplacementMap.add((double) rhoMap[1][index]);
        index++;
      }
    }

    try {
      // This image only supplies the output grid size and pixel spacing for the spline fits. Its
      // pixel values are not used.
      NIFTI2Image xImage = new NIFTI2Image(nCols, nRows, 1L, 1L, ANZPixFormat.FLOAT);  // Dummy image for vertex locations and data values
      xImage.setPixelXSize(pixelWidth);
      xImage.setPixelYSize(pixelHeight);
      xImage.setPixelZSize(1.0f);
      // The base mesh has one node per column and per row.
      final int[] baseMeshOrders = new int[]{nCols, nRows};
      // interpolate DX onto whole image
      SplineFitter xDisplacementsSplineFitter = new SplineFitter(xImage, SPLINE_ORDER, xDisplacementMap, spatialWeights, (List) null, baseMeshOrders, monitorWorker);
      // interpolate DY onto whole image
      SplineFitter yDisplacementsSplineFitter = new SplineFitter(xImage, SPLINE_ORDER, yDisplacementMap, spatialWeights, (List) null, baseMeshOrders, monitorWorker);

      final float[] xMap = new float[nCols * nRows];
      final float[] yMap = new float[nCols * nRows];
      // The fitted images' first slice is read as a double array and narrowed to float, one value
      // per pixel in row-major order.
      double[] xValues = (double[]) xDisplacementsSplineFitter.getFitImage().getSlice(0);
      double[] yValues = (double[]) yDisplacementsSplineFitter.getFitImage().getSlice(0);
      for (int i = 0; i < xMap.length; i++) {
        xMap[i] = (float) xValues[i];
        yMap[i] = (float) yValues[i];
      }
      return new float[][]{xMap, yMap};
    } catch (IOException | InvalidArgumentException | InvalidImageException e) {
      // Image and fitting failures are rethrown unchecked, so callers need no handler.
      throw new InternalError(e.getMessage(), e);
    }
  } // interpolateGrid()
}
