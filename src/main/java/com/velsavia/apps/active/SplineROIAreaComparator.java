package com.velsavia.apps.active;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.SplineROI;

import java.util.Comparator;

// Comparator to compare spline ROIs by their area.
// For sorting a list so that the largest area comes first.
class SplineROIAreaComparator<T extends SplineROI> implements Comparator {

  /**
   * Compares the areas of two SplineROIs.
   *
   * @param one The first SplineROI to compare.
   * @param two The second SplineROI to compare.
   * @return +1 if one.area < two.area, 0 if one.area == two.area, -1 if one.area > two.area.
   */
  public int compareAreas(T one, T two) {

    // The statistics are computed without pixel data, and only their area field is used.
    double areaOne = one.getStats(null, (PixelDataType)null, 256, 256, 0, 1.0f, 1.0f, (ComplexMode)null).area;
    double areaTwo = two.getStats(null, (PixelDataType)null, 256, 256, 0, 1.0f, 1.0f, (ComplexMode)null).area;

    // A larger first area gives -1, so sorting puts the largest area first. For example, areas 10
    // and 4 give -1 and 10 sorts ahead.
    if (areaOne == areaTwo)
      return 0;
    else if (areaOne > areaTwo)
      return -1;
    else
      return 1;
  }

  @Override
  public int compare(Object one, Object two) {
    // The casts are unchecked; anything that is not a SplineROI fails with ClassCastException.
    return this.compareAreas((T)one, (T)two);
  }
}
