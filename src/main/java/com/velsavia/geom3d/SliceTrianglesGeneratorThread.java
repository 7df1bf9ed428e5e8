package com.velsavia.geom3d;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.CancellableThread;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A thread to generate the isosurface triangles for one slice.
 *
 */
class SliceTrianglesGeneratorThread extends CancellableThread
{
  private final int sliceOffset;
  private final int slicePlus1Offset;
  private final float z;
  private final float level;
  private final int nCols;
  private final int nRows;
  private final float pixelXSize;
  private final float pixelYSize;
  private final CancellableThread.Flag cancelFlag;
  private final ArrayList<Triangle> triangles;  // synchronized updates only

  final IsoSurfaceGenerator generator;

  /**
   * Creates a new SliceTrianglesGeneratorThread.
   *
   * @param generator  the IsoSurfaceGenerator that generated this thread.
   * @param absSlice   the slice number.
   * @param level      the level to make the surface at.
   * @param triangles  the triangles that are generated are added to this list.
   * @param z          the z-coordinate in millimetres.
   * @param nCols      the number of columns in the slice.
   * @param nRows      the number of rows in the slice.
   * @param pixelXSize the pixel X-size, in millimetres.
   * @param pixelYSize the pixel Y-size, in millimetres.
   * @param pixelZSize the pixel Z-size, in millimetres.
   * @param cancelFlag the Flag to test to see if we should cancel.
   */
  SliceTrianglesGeneratorThread(final IsoSurfaceGenerator generator,
                                final int absSlice,
                                final float level,
                                final ArrayList<Triangle> triangles,
                                final float z,
                                final int nCols,
                                final int nRows,
                                final float pixelXSize,
                                final float pixelYSize,
                                final float pixelZSize,
                                final CancellableThread.Flag cancelFlag)
  {
    super();
    this.generator = generator;
    this.setName(this.getClass().getSimpleName());

    int sliceSize = nCols * nRows; // size of a slice
    this.sliceOffset = absSlice * sliceSize;
    // Each cube also reads slice absSlice + 1, so pixels must hold that slice. For nCols = 4,
    // nRows = 3 and absSlice = 2, the offsets are 24 and 36.
    this.slicePlus1Offset = sliceOffset + sliceSize;
    this.z = z;
    this.level = level;
    this.triangles = triangles;  // to be updated synchronously only
    this.nCols = nCols;
    this.nRows = nRows;
    this.pixelXSize = pixelXSize;
    this.pixelYSize = pixelYSize;
    this.cancelFlag = cancelFlag;
  }

  @Override
  public void run()
  {
    // These arrays are reused for every cube, and their contents are overwritten each time.
    ComparablePoint3f[] cubePoints = new ComparablePoint3f[8];
    float[] cubeValues = new float[8];

    // initialise the ComparablePoint objects:
    for (int i = 0; i < cubePoints.length; i++)
    {
      cubePoints[i] = new ComparablePoint3f();
    }

    float y = (float)ROI.pixPosToMm(0.0D,
                                    this.nRows,
                                    this.pixelYSize);
    float zNext = z + this.generator.pixelZSize;
    LinkedList<Triangle> cubeTriangles;

    // make the triangles for the slice, row by row, column by column, putting them into a local list, one cube (made up
    // of eight points) at a time:
    ArrayList<Triangle> localTriangles = new ArrayList<>();
    // Each cube reads row + 1 and col + 1, so both loops stop one short of the edge; a slice with
    // fewer than two rows or columns adds no triangles.
    for (int row = 0; row < this.nRows - 1; row++)
    {
      // Cancelling is checked once per row and returns before the shared list is touched, so a
      // cancelled slice adds nothing.
      if (this.cancelFlag != null && this.cancelFlag.isSet())
      {
        return;
      }
      int rowOffset = row * this.nCols;  // the offset to the start of the row
      // x restarts at the first column for every row, while y keeps advancing by one pixel per
      // row.
      float x = (float)ROI.pixPosToMm(0.0D,
                                      this.nCols,
                                      this.pixelXSize);
      float yNext = y + pixelYSize;  // the y value at row + 1
      for (int col = 0; col < this.nCols - 1; col++)
      {
        // set up the eight corners of the cube we are at:
        cubePoints[0].set(x,
                          y,
                          z);
        cubePoints[1].set(x + this.pixelXSize,
                          y,
                          z);
        cubePoints[2].set(x + this.pixelXSize,
                          yNext,
                          z);
        cubePoints[3].set(x,
                          yNext,
                          z);
        cubePoints[4].set(x,
                          y,
                          zNext);
        cubePoints[5].set(x + this.pixelXSize,
                          y,
                          zNext);
        cubePoints[6].set(x + this.pixelXSize,
                          yNext,
                          zNext);
        cubePoints[7].set(x,
                          yNext,
                          zNext);

        int rowOffsetPlus1 = rowOffset + this.nCols;
        // Value indices must match the corner indices above: 0-3 come from this slice and 4-7 from
        // the next, each going round the square in the same order.
        cubeValues[0] = this.generator.pixels[this.sliceOffset + rowOffset + col];
        cubeValues[1] = this.generator.pixels[this.sliceOffset + rowOffset + col + 1];
        cubeValues[2] = this.generator.pixels[this.sliceOffset + rowOffsetPlus1 + col + 1];
        cubeValues[3] = this.generator.pixels[this.sliceOffset + rowOffsetPlus1 + col];
        cubeValues[4] = this.generator.pixels[this.slicePlus1Offset + rowOffset + col];
        cubeValues[5] = this.generator.pixels[this.slicePlus1Offset + rowOffset + col + 1];
        cubeValues[6] = this.generator.pixels[this.slicePlus1Offset + rowOffsetPlus1 + col + 1];
        cubeValues[7] = this.generator.pixels[this.slicePlus1Offset + rowOffsetPlus1 + col];
        for (int c = 0; c < 8; c++)
        {
          // NaN compares false against any level, so it is treated as 0 before the cube is
          // classified.
          if (Float.isNaN(cubeValues[c]))
          {
            cubeValues[c] = 0.0f;
          }
        }

        // get the list of triangles for this cube:
        cubeTriangles = MarchingCube.getTriangles(cubePoints, cubeValues, this.level);

        // add the triangles to the main list:
        if (cubeTriangles != null)
        {
          localTriangles.addAll(cubeTriangles);
        }

        x += pixelXSize;

      } // loop for all columns

      y += pixelYSize;

    } // loop for all rows

    // synchronize with IsoSurfaceGenerator and add the triangles for this slice to the list:
    synchronized (this.triangles)
    {
      // Holding the shared list's lock only once, for the whole slice, keeps the other slice
      // threads from waiting on each cube.
      this.triangles.addAll(localTriangles);
    }
  }

}
