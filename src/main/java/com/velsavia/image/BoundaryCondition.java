package com.velsavia.image;

import com.velsavia.platform.ExitStatus;

/**
 * Describes the boundary conditions for an edge in an array.
 * This class is used by image analysis algorithms to determine how to read
 * pixels out of range in the array.
 * If the pixel index is greater than or equal to the length
 * of the array or less than 0, some action is taken (depending on the boundary condition type)
 * to correct the index.
 * This eliminates the need for special-case code dealing with boundaries in the algorithm.
 * The following boundary conditions are implemented:
 * <ul>
 * <li><b>NEAREST</b>: out-of-range indices are mapped to the nearest edge of the array. This means
 *     only in-range indices can be returned.
 * <li><b>PERIODIC</b>: array is treated as if it consists of periodically repeating segments of the array,
 *     and out-of-range indices are calculated as if they are in the appropriate adjacent
 *     periodic segment. This means only in-range indices can be returned.
 * <li><b>REFLECT</b>: array is treated as if it is mirrored about each edge, without loss of the repeated
 *     sample that corresponds to the line of symmetry. This means only in-range indices can be returned.
 * <li><b>FIXED</b>: out-of-range indices below zero are mapped to <code>-1</code>, and
 *                   indices beyond the end of the array are mapped to <code>Size</code>,
 *                   the size of the array. This means that this boundary condition
 *                   may return an out-of-range index.
 * </ul>
 */
public enum BoundaryCondition {
  /** Out-of-range indices are mapped to the nearest edge. */
  NEAREST,

  /** Periodic boundary condition. */
  PERIODIC,

  /** Reflective boundary condition. */
  REFLECT,

  /** Fixed boundary condition. */
  FIXED;

  /**
   * Gets the boundary condition of the given name.
   * Case is ignored; "WRAP" is accepted as a synonym for <code>PERIODIC</code>.
   * @param name the name.
   * @return the boundary condition of the given name.
   * @throws IllegalArgumentException if the name is not recognised.
   */
  public static BoundaryCondition getInstance(final String name) {
    // Matching ignores case. A null name matches nothing here, and then throws
    // NullPointerException on the next check.
    for (BoundaryCondition b : BoundaryCondition.values())
      if (b.name().equalsIgnoreCase(name))
        return b;

    if (name.equalsIgnoreCase("WRAP"))
      return PERIODIC;

    throw new IllegalArgumentException("unrecognised boundary condition: " + name);
  } // getInstance()

  /**
   * Get the corrected index, given the size
   * of the array, and using the boundary condition.
   * @param pix_in the (unreflected) index.
   * @param size the size of the array in question.
   * @return If the boundary condition is <code>NEAREST</code>, the index clamped to the array range.
   * If the boundary condition is <code>REFLECT</code>, the reflected index.
   * If the boundary condition is <code>PERIODIC</code>, the wrapped index.
   * If the boundary condition is <code>FIXED</code>, one of the following:
   * <ul>
   * <li>0..size-1 if the index is in the array range, or</li>
   * <li>-1 if the index is below zero (out of range), or</li>
   * <li>size if the index is above size-1 (out of range).</li>
   * </ul>
   */
  public int getIndex(int pix_in, final int size) {

    // A positive size is required: PERIODIC divides by it, and REFLECT would recurse without end
    // for size 0.
    if (size <= 0)
      throw new IllegalArgumentException("zero array size");

    switch (this) {
      case NEAREST:
        if (pix_in < 0)
          return 0;
        if (pix_in >= size)
          return size - 1;
        return pix_in;

      case REFLECT:
        if (pix_in < 0) {
          // With size 5, -1 maps to 0 and -5 maps to 4. -6 shifts by one mirror period of 10 to 4,
          // which maps to 4.
          if (pix_in > -size)
            return -1 - pix_in;  // y(-1) = x(0), y(-2) = x(1), etc
          else // try it again
            return getIndex(pix_in + 2 * size, size);
        } else if (pix_in >= size) {
          // With size 5, 5 maps to 4 and 9 maps to 0. 10 and above shift down by 10; recursion
          // depth grows with the distance from the array.
          if (pix_in < 2 * size)
            return size + (size - 1) - pix_in;
          else // try it again
            return getIndex(pix_in - (2 * size), size);
        } // if

        // default
        return pix_in;


      case PERIODIC:
        // Java's % gives a negative result for negative operands, so negative indices instead add
        // whole multiples of size. With size 5, -1 maps to 4, -5 to 0 and -6 to 4.
        if (pix_in >= 0)
          return pix_in % size;
        else
          return (pix_in + (((-(pix_in + 1)) / size) + 1) * size);

      case FIXED:
        // FIXED is the only condition that can return an out-of-range index, -1 or size. Callers
        // must handle both values.
        if (pix_in < 0)
          return -1;
        if (pix_in >= size)
          return size;
        return pix_in;

      default:
        // Reached only if a constant is added without a case here.
        throw new InternalError("unimplemented "+this.getClass().getSimpleName()+": "+this);
    }
  } // getIndex()

  /**
   * Self-test over indices -2*size..3*size. Any index outside the allowed range ends it with the
   * unit-test failure status; otherwise the mappings are printed for inspection.
   */
  public static void main(String[] args) {
    int size = 5;

    System.out.println("Testing "+BoundaryCondition.class.getSimpleName());
    System.out.print("Size= "+size+", indices ");
    for (int i = -2*size; i<= 3*size; i++)
      System.out.print(Integer.toString(i)+" ");
    System.out.println();

    try {
    for (BoundaryCondition b : BoundaryCondition.values()) {
      System.out.print("Boundary condition "+b+": ");
      System.out.print("-> ");
      for (int i = -2*size; i<= 3*size; i++) {
        int j = b.getIndex(i, size);
        System.out.print(j+" ");
        if (b == BoundaryCondition.FIXED) {
          // For FIXED, -1 and size are legitimate results; everything else must be in range.
          if (j != -1 && j != size && (j < 0 || j >= size))
            throw new InternalError("unexpected index: "+j);
        }
        else
          if (j < 0 || j >= size)
            throw new InternalError("unexpected index: "+j);
      }
      System.out.println();
    }
    }
    catch (InternalError e) {
      System.out.println();
      System.err.println(BoundaryCondition.class.getSimpleName()+": FAILED: "+e.getMessage());
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
    System.out.println(BoundaryCondition.class.getSimpleName()+": check output");
    System.exit(ExitStatus.NORMAL.getStatus());
  }

} // class BoundaryCondition
