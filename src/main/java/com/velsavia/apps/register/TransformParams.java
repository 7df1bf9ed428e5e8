package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.util.InvalidArgumentException;

import java.text.DecimalFormat;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * This class holds transform parameters for image registration, sufficient for affine 3D transformations:
 * <UL>
 *     <LI>translation: dX, dY, dZ</LI>
 *     <LI>rotation: rX, rY, rZ</LI>
 *     <LI>scaling: sX, sY, sZ</LI>
 *     <LI>shear: sXY, sXZ, sYX, sYZ, sZX, sZY</LI>
 * </UL>
 * Missing parameters are represented by null values.
 * Limits on variables can be derived.
 */
public class TransformParams
{
  /**
   * A null field marks a parameter held fixed. A non-null one is variable, and its value is where
   * it starts or currently stands.
   */
  Float tx, ty, tz;        // translation in x, y, z directions
  /**
   * The String constructor and the set...Degrees methods convert degrees to radians before storing
   * here.
   */
  Float rx, ry, rz;        // radian rotation about x, y, z-axes
  Float sx, sy, sz;        // scale factors
  Float sxy, sxz;          // shear factors in x direction
  Float syx, syz;          // shear factors in y direction
  Float szx, szy;          // shear factors in z direction

  /**
   * Formatter used for displaying dX, dY, dZ values.
   */
  private static final DecimalFormat translationFormat = new DecimalFormat("#00.00");

  /**
   * Formatter used for displaying rotation values in degrees.
   */
  private static final DecimalFormat rotationFormat = new DecimalFormat("#000.0");

  /**
   * Formatter used for scale values.
   */
  private static final DecimalFormat scaleFormat = new DecimalFormat("#0.000");

  /**
   * default constructor, with all subparameter values set null.
   */
  public TransformParams()
  {
    // With every parameter null, countParams is 0 and toAffineTransform gives the identity.
    this.tx = null;
    this.ty = null;
    this.tz = null;
    this.rx = null;
    this.ry = null;
    this.rz = null;
    this.sx = null;
    this.sy = null;
    this.sz = null;
    this.sxy = null;
    this.sxz = null;
    this.syx = null;
    this.syz = null;
    this.szx = null;
    this.szy = null;
  } // default constructor

  /**
   * other constructor, where the translation/rotation/scale/shear parameters are specified explicitly.
   * Use null for parameters which are not required.
   *
   * @param tx translation in X direction; null if fixed.
   * @param ty translation in Y direction; null if fixed.
   * @param tz translation in Z direction; null if fixed.
   * @param rx rotation around X axis; null if fixed.
   * @param ry rotation around Y axis; null if fixed.
   * @param rz rotation around Z axis; null if fixed.
   * @param sx scale factor in X direction; null if fixed.
   * @param sy scale factor in Y direction; null if fixed.
   * @param sz scale factor in Z direction; null if fixed.
   * @param sxy shear in the X axis from Y; null if fixed.
   * @param sxz shear in the X axis from Z; null if fixed.
   * @param syx shear in the Y axis from X; null if fixed.
   * @param syz shear in the Y axis from Z; null if fixed.
   * @param szx shear in the Z axis from X; null if fixed.
   * @param szy shear in the Z axis from Y; null if fixed.
   */
  public TransformParams(Float tx,
                         Float ty,
                         Float tz,
                         Float rx,
                         Float ry,
                         Float rz,
                         Float sx,
                         Float sy,
                         Float sz,
                         Float sxy,
                         Float sxz,
                         Float syx,
                         Float syz,
                         Float szx,
                         Float szy)
  {
    // Values are kept as given, so rotations must already be in radians and a zero scale is not
    // refused.
    this.tx = tx;
    this.ty = ty;
    this.tz = tz;
    this.rx = rx;
    this.ry = ry;
    this.rz = rz;
    this.sx = sx;
    this.sy = sy;
    this.sz = sz;
    this.sxy = sxy;
    this.sxz = sxz;
    this.syx = syx;
    this.syz = syz;
    this.szx = szx;
    this.szy = szy;
  } // explicit constructor

  /**
   * other constructor - specify scaling, shearing and translation in a string.
   * If frontloaded with one or a string of any of the characters [TRSA], the string is taken to represent a partial
   * specification of the transformation parameters:
   *  <UL>
   *    <LI> T is translation in X, Y and Z directions
   *    <LI> R is rotation around X, Y and Z axes
   *    <LI> S is scaling in X, Y and Z directions
   *    <LI> A is for affine transformation (i.e. all parameters unconstrained
   *  </UL>
   *  Otherwise, the specification is 15 numbers separated by commas:
   *  dX, dY, dZ, rX, rY, rZ, sX, sY, sZ, sXY, sXZ, sYX, sYZ, sZX, sZY where:
   *  <UL>
   *    <LI> dX,dY,dZ are translations in the X,Y and Z directions
   *    <LI> rX,rY,rZ are rotation in degrees about the X, Y and Z axes
   *    <LI> sX,sY,sZ are scale factors in X,Y and Z directions
   *    <LI> sXY is Y-shear in the X-axis
   *    <LI> sXZ is Z-shear in the X-axis
   *    <LI> sYX is X-shear in the Y-axis
   *    <LI> sYZ is Z-shear in the Y-axis
   *    <LI> sZX is X-shear in the Z-axis
   *    <LI> sZY is Y shear in the Z-axis
   *  </UL>
   *  Empty parameters are left unset (fixed); in the resulting transform they count as zero, except for the
   *  scale factors, which count as 1.0.
   *
   * @param spec the variable specifier described above.
   *
   * @throws InvalidArgumentException if the specifier is not in the correct format.
   */
  public TransformParams(String spec)
    throws InvalidArgumentException
  {
    // Every failure in parsing leaves through the catch below unwrapped: InvalidArgumentException,
    // StringIndexOutOfBoundsException from an empty spec, NullPointerException from a null spec.
    try
    {
      // A leading T, R, S or A in either case selects letter mode. Every later character must also
      // be one of these, so "TS" frees translation and scale and repeats are harmless. Anything
      // else, including commas or spaces, throws.
      if (spec.charAt(0) == 't' || spec.charAt(0) == 'T' ||
          spec.charAt(0) == 'r' || spec.charAt(0) == 'R' ||
          spec.charAt(0) == 's' || spec.charAt(0) == 'S' ||
          spec.charAt(0) == 'a' || spec.charAt(0) == 'A')
      {
        for (int i = 0; i < spec.length(); i++)
        {
          switch (spec.charAt(i))
          {
            case 't':
            case 'T':
              // Parameters freed by a letter start from the identity: zero for translations and
              // rotations, one for scale factors.
              this.tx = 0.0f;
              this.ty = 0.0f;
              this.tz = 0.0f;
              break;
            case 'r':
            case 'R':
              this.rx = 0.0f;
              this.ry = 0.0f;
              this.rz = 0.0f;
              break;
            case 's':
            case 'S':
              this.sx = 1.0f;
              this.sy = 1.0f;
              this.sz = 1.0f;
              break;
            case 'a':
            case 'A':
              this.tx = 0.0f;
              this.ty = 0.0f;
              this.tz = 0.0f;
              this.rx = 0.0f;
              this.ry = 0.0f;
              this.rz = 0.0f;
              this.sx = 1.0f;
              this.sy = 1.0f;
              this.sz = 1.0f;
              // A is the only letter that frees the shears.
              this.sxy = 0.0f;
              this.sxz = 0.0f;
              this.syx = 0.0f;
              this.syz = 0.0f;
              this.szx = 0.0f;
              this.szy = 0.0f;
              break;
            default:
              throw new InvalidArgumentException("illegal transform type specifier: " + spec.charAt(i) +
                                                 "; must be one of [TRSA]");
          } // switch()
        } // for()
      }
      else
      {
        // Numeric mode needs exactly 14 commas. A field holding a number frees that parameter with
        // the given starting value; an empty field leaves it null (fixed). Example:
        // ",,,0,0,45,,,,,,,,," frees only the rotations, with rZ starting at 45 degrees.
        // Float.valueOf ignores surrounding whitespace, but a field of spaces alone is not empty
        // and throws.
        int nextComma;

        // tx
        nextComma = spec.indexOf(',');
        // With no comma at all, the spec is neither a letter string nor a number list.
        if (nextComma < 0)
          throw new InvalidArgumentException("could not get transform specifier from \"" + spec + "\"");

        // nextComma of 0 means the field is empty; only its single comma is dropped and the
        // parameter stays null.
        if (nextComma > 0)
        {
          try
          {
            this.tx = Float.valueOf(spec.substring(0, nextComma));
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Tx value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // ty
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.ty = Float.valueOf(spec.substring(0, nextComma));
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Ty value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // tz
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.tz = Float.valueOf(spec.substring(0, nextComma));
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Tz value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // rx
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            // Rotations are given in degrees but stored in radians, so 90 becomes about 1.5708.
            this.rx = Float.parseFloat(spec.substring(0, nextComma)) * (float) Math.PI / 180.0f;
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Rx value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // ry
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.ry = Float.parseFloat(spec.substring(0, nextComma)) * (float) Math.PI / 180.0f;
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Ry value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // rz
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.rz = Float.parseFloat(spec.substring(0, nextComma)) * (float) Math.PI / 180.0f;
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Rz value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // sx
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.sx = Float.valueOf(spec.substring(0, nextComma));
            // Zero is refused because a zero scale collapses an axis; -0 compares equal to 0 and
            // is refused too. This InvalidArgumentException is not a NumberFormatException, so it
            // passes through to the outer catch.
            if (this.sx == 0.0f)
              throw new InvalidArgumentException("illegal x-scaling factor (must be non-zero)");

            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Sx value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // sy
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.sy = Float.valueOf(spec.substring(0, nextComma));
            if (this.sy == 0.0f)
              throw new InvalidArgumentException("illegal y-scaling factor (must be non-zero)");

            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Sy value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // sz
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.sz = Float.valueOf(spec.substring(0, nextComma));
            if (this.sz == 0.0f)
              throw new InvalidArgumentException("illegal z-scaling factor (must be non-zero)");

            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get sZ value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // sxy
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.sxy = Float.valueOf(spec.substring(0, nextComma));
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Sxy value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // sxz
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.sxz = Float.valueOf(spec.substring(0, nextComma));
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Sxz value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // syx
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.syx = Float.valueOf(spec.substring(0, nextComma));
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Syx value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // syz
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.syz = Float.valueOf(spec.substring(0, nextComma));
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Syz value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // szx
        nextComma = spec.indexOf(',');
        if (nextComma < 0)
          throw new InvalidArgumentException("not enough parameters in transform specifier (15 required)");

        if (nextComma > 0)
        {
          try
          {
            this.szx = Float.valueOf(spec.substring(0, nextComma));
            spec = spec.substring(nextComma + 1, spec.length());
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Szx value from \"" + spec.substring(0, nextComma) + "\"");
          }
        }
        else // skip ahead to the next comma
          spec = spec.substring(1, spec.length());

        // szy
        nextComma = spec.indexOf(',');
        // After 14 commas the rest is sZY alone, so a further comma means more than 15 fields.
        if (nextComma >= 0)
          throw new InvalidArgumentException("too many parameters in transform specifier (15 required)");

        // An empty last field, as in a spec ending with a comma, leaves sZY fixed.
        if (spec.length() > 0)
        {
          try
          {
            this.szy = Float.valueOf(spec);
          }
          catch (NumberFormatException nfe)
          {
            throw new InvalidArgumentException("could not get Szy value from \"" + spec + "\"");
          }
        }
      } // else
    }
    catch (Throwable t)
    {
      // every failure is passed on unchanged
      throw TransformParams.<RuntimeException>rethrow(t);
    }
  } // explicit constructor

  /**
   * other constructor - specifies which parameters are to vary from the current transform spec.
   * The parameters which are not fixed according to the spec will be allowed to vary according to the
   * current transform parameters found in the transform parameter.
   *
   * @param spec see the String constructor.
   * @param transform an affine transformation used to set starting values for the variable parameters.
   *
   * @throws InvalidArgumentException if the specifier is not in the correct format.
   *
   * @see #TransformParams(String)
   */
  public TransformParams(final String spec,
                         final AffineTransform3D transform)
    throws InvalidArgumentException
  {
    this(spec);

    AffineTransform3D normalisedTransform = new AffineTransform3D(transform);  // make a copy of the input transform
    // normalize() alters the object it is called on, which is why it works on the copy rather than
    // the caller's transform.
    normalisedTransform.normalize();

    // the following code is dependent on the normalisedTransform using the order: T * Rx * Ry * Rz * S * Shear:
    Vector3d variable = new Vector3d();
    // Only parameters the spec left non-null take values from the transform. Those left null stay
    // fixed whatever the transform holds.
    normalisedTransform.get(variable);
    if (this.tx != null)
      this.tx = (float)variable.x;
    if (this.ty != null)
      this.ty = (float)variable.y;
    if (this.tz != null)
      this.tz = (float)variable.z;

    // The angles are stored as returned, without conversion, in the Rx, Ry, Rz order that
    // toAffineTransform rebuilds.
    float[] eulerAngles = normalisedTransform.getEulerAngles();
    if (this.rx != null)
      this.rx = eulerAngles[0];
    if (this.ry != null)
      this.ry = eulerAngles[1];
    if (this.rz != null)
      this.rz = eulerAngles[2];

    Vector3d scale = new Vector3d();
    normalisedTransform.getScale(scale);
    if (this.sx != null)
      this.sx = (float)scale.x;
    if (this.sy != null)
      this.sy = (float)scale.y;
    if (this.sz != null)
      this.sz = (float)scale.z;

    // reset the rotations and the scale
    normalisedTransform.setRotation(new Matrix3f(1.0f, 0.0f, 0.0f,
                                                 0.0f, 1.0f, 0.0f,
                                                 0.0f, 0.0f, 1.0f));
    normalisedTransform.setScale(1.0);
    float matrix[] = new float[16];
    // Indices 1, 2, 4, 6, 8 and 9 are the off-diagonal places of the top three rows.
    // toAffineTransform fills the same positions of its 12-value shear array with sxy, sxz, syx,
    // syz, szx and szy, so changing either mapping breaks the other.
    normalisedTransform.get(matrix);

    // the remaining off-diagonal matrix elements hold the shears:
    if (this.sxy != null)
      this.sxy = matrix[1];
    if (this.sxz != null)
      this.sxz = matrix[2];
    if (this.syx != null)
      this.syx = matrix[4];
    if (this.syz != null)
      this.syz = matrix[6];
    if (this.szx != null)
      this.szx = matrix[8];
    if (this.szy != null)
      this.szy = matrix[9];
  } // transform constructor

  /**
   * Copy constructor - sets values from another TransformParams object.
   * @param params object with values to be set in this object.
   */
  public TransformParams(final TransformParams params)
  {
    // Null fields keep their default null, so fixed parameters stay fixed in the copy. Non-null
    // values are unboxed and boxed again.
    if (params.tx != null)
      this.tx = params.tx.floatValue();
    if (params.ty != null)
      this.ty = params.ty.floatValue();
    if (params.tz != null)
      this.tz = params.tz.floatValue();
    if (params.rx != null)
      this.rx = params.rx.floatValue();
    if (params.ry != null)
      this.ry = params.ry.floatValue();
    if (params.rz != null)
      this.rz = params.rz.floatValue();
    if (params.sx != null)
      this.sx = params.sx.floatValue();
    if (params.sy != null)
      this.sy = params.sy.floatValue();
    if (params.sz != null)
      this.sz = params.sz.floatValue();
    if (params.sxy != null)
      this.sxy = params.sxy.floatValue();
    if (params.sxz != null)
      this.sxz = params.sxz.floatValue();
    if (params.syx != null)
      this.syx = params.syx.floatValue();
    if (params.syz != null)
      this.syz = params.syz.floatValue();
    if (params.szx != null)
      this.szx = params.szx.floatValue();
    if (params.szy != null)
      this.szy = params.szy.floatValue();
  } // copy constructor

  /**
   * Clears the partial transform parameters.
   * The partial parameters are Tz, Rx, Ry, Sz, Sxz, Syz, Szx, Szy.
   */
  void clearPartial()
  {
    // Leaves tX, tY, rZ, sX, sY, sXY and sYX, the parameters acting within the X-Y plane.
    // Everything involving Z becomes fixed.
    this.tz = null;
    this.rx = null;
    this.ry = null;
    this.sz = null;
    this.sxz = null;
    this.syz = null;
    this.szx = null;
    this.szy = null;
  } // clearPartial() method

  /**
   * Clears the shear transform parameters.
   */
  void clearShears()
  {
    // toAffineTransform then uses zero for every shear.
    this.sxy = null;
    this.sxz = null;
    this.syx = null;
    this.syz = null;
    this.szx = null;
    this.szy = null;
  } // clearShears() method

  /**
   * Copies the shear variables from another TransformParams object.
   * @param params the other TransformParams object.
   */
  void copyShears(final TransformParams params)
  {
    // Null is copied too, so a shear fixed in params becomes fixed here and countParams changes to
    // match.
    this.sxy = params.sxy;
    this.sxz = params.sxz;
    this.syx = params.syx;
    this.syz = params.syz;
    this.szx = params.szx;
    this.szy = params.szy;
  } // copyShears() method

  /**
   * Calculates the steps to be used by an optimiser in finding the minimum value for these variables.
   * The non-null parameters (only) are set.
   *
   * @param sizeX field of view in the X direction in mm.
   * @param sizeY field of view in the Y direction in mm.
   * @param sizeZ field of view in the Z direction in mm.
   * @param dimX  image dimension in the X direction in pixels.
   * @param dimY  image dimension in the Y direction in pixels.
   * @param dimZ  image dimension in the Z direction in pixels.
   * @param limits limits used to cap the steps; may be null.
   *
   * @return the steps for the non-null parameters.
   */
  float[] getScaledLimits(final float sizeX,
                          final float sizeY,
                          final float sizeZ,
                          final int dimX,
                          final int dimY,
                          final int dimZ,
                          final ParameterCostModel limits)
  {
    // Slots follow the fixed order tX, tY, tZ, rX, rY, rZ, sX, sY, sZ, sXY, sXZ, sYX, sYZ, sZX,
    // sZY and skip null parameters. getValues, setValues and getColumnHeaders use the same order,
    // so each step lines up with its value. Only which fields are null is read here, never their
    // values.
    float[] result = new float[this.countParams()]; // allocate for the size of the problem
    int i = 0;                                      // i'th variable transformation parameter
    // A translation step is the whole field of view, e.g. 256 for a sizeX of 256.
    if (this.tx != null) // translation dX, dY, dZ
      result[i++] = sizeX;

    if (this.ty != null)
      result[i++] = sizeY;

    if (this.tz != null)
      result[i++] = sizeZ;

    // int times float is done in float, so dimY * sizeY cannot overflow int. Example: sizeZ 128,
    // sizeY 256, dimY 256 gives 10 * 128 / 65536, about 0.0195. A zero size or dimension gives an
    // infinite or NaN step, since float division does not throw.
    if (this.rx != null)
      result[i++] = 10.0f * (sizeZ / (dimY * sizeY));

    if (this.ry != null)
      result[i++] = 10.0f * (sizeZ / (dimX * sizeX));

    if (this.rz != null)
      result[i++] = 10.0f * (sizeY / (dimX * sizeX));

    // Scale steps are a fixed 0.05 whatever the image size.
    if (this.sx != null)  // scaling sX, sY, sZ
      result[i++] = 0.05f;

    if (this.sy != null)
      result[i++] = 0.05f;

    if (this.sz != null)
      result[i++] = 0.05f;

    if (this.sxy != null)     // shear sXY, sXZ, sYX, sYZ, sZX, sZY
      result[i++] = 10.0f * (sizeY / (dimX * sizeX));

    if (this.sxz != null)
      result[i++] = 10.0f * (sizeZ / (dimX * sizeX));

    if (this.syx != null)
      result[i++] = 10.0f * (sizeX / (dimY * sizeY));

    if (this.syz != null)
      result[i++] = 10.0f * (sizeZ / (dimY * sizeY));

    if (this.szx != null)
      result[i++] = 10.0f * (sizeX / (dimZ * sizeZ));

    if (this.szy != null)
      result[i++] = 10.0f * (sizeY / (dimZ * sizeZ));

    // The second pass walks the same order from slot 0. i advances for every non-null parameter
    // even when its limit is null, so the slots stay aligned with the first pass.
    i = 0;
    if (limits != null)  // not for null pointers
    {
      if (this.tx != null) // translation dX, dY, dZ
      {
        // A translation step is capped at a third of limits.transXLimit times the extent sizeX * dimX.
        // Example: limits.transXLimit 0.01, sizeX 1, dimX 256 caps it at 0.333 * 2.56, about 0.85.
        if (limits.transXLimit != null && result[i] > 0.333 * limits.transXLimit * sizeX * dimX)
          result[i] = (float)(0.333 * limits.transXLimit * sizeX * dimX);
        i++;
      }
      if (this.ty != null)
      {
        if (limits.transYLimit != null && result[i] > 0.333 * limits.transYLimit * sizeY * dimY)
          result[i] = (float)(0.333 * limits.transYLimit * sizeY * dimY);
        i++;
      }
      if (this.tz != null)
      {
        if (limits.transZLimit != null && result[i] > 0.333 * limits.transZLimit * sizeZ * dimZ)
          result[i] = (float)(0.333 * limits.transZLimit * sizeZ * dimZ);
        i++;
      }
      if (this.rx != null)
      {
        // Rotation and scale steps are capped at a third of their limit; a limit of 0.3 caps the
        // step at about 0.1.
        if (limits.rotXLimit != null && result[i] > 0.333 * limits.rotXLimit)
          result[i] = (float)(0.333 * limits.rotXLimit);
        i++;
      }
      if (this.ry != null)
      {
        if (limits.rotYLimit != null && result[i] > 0.333 * limits.rotYLimit)
          result[i] = (float)(0.333 * limits.rotYLimit);
        i++;
      }
      if (this.rz != null)
      {
        if (limits.rotZLimit != null && result[i] > 0.333 * limits.rotZLimit)
          result[i] = (float)(0.333 * limits.rotZLimit);
        i++;
      }
      if (this.sx != null)  // scaling sX, sY, sZ
      {
        if (limits.scaleXLimit != null && result[i] > 0.333 * limits.scaleXLimit)
          result[i] = (float)(0.333 * limits.scaleXLimit);
        i++;
      }
      if (this.sy != null)
      {
        if (limits.scaleYLimit != null && result[i] > 0.333 * limits.scaleYLimit)
          result[i] = (float)(0.333 * limits.scaleYLimit);
        i++;
      }
      if (this.sz != null)
      {
        if (limits.scaleZLimit != null && result[i] > 0.333 * limits.scaleZLimit)
          result[i] = (float)(0.333 * limits.scaleZLimit);
        i++;
      }
      if (this.sxy != null)    // shear sXY, sXZ, sYX, sYZ, sZX, sZY
      {
        if (limits.shearLimit != null && result[i] > 0.333 * limits.shearLimit)
          result[i] = (float)(0.333 * limits.shearLimit);
        i++;
      }
      if (this.sxz != null)
      {
        if (limits.shearLimit != null && result[i] > 0.333 * limits.shearLimit)
          result[i] = (float)(0.333 * limits.shearLimit);
        i++;
      }
      if (this.syx != null)
      {
        if (limits.shearLimit != null && result[i] > 0.333 * limits.shearLimit)
          result[i] = (float)(0.333 * limits.shearLimit);
        i++;
      }
      if (this.syz != null)
      {
        if (limits.shearLimit != null && result[i] > 0.333 * limits.shearLimit)
          result[i] = (float)(0.333 * limits.shearLimit);
        i++;
      }
      if (this.szx != null)
      {
        if (limits.shearLimit != null && result[i] > 0.333 * limits.shearLimit)
          result[i] = (float)(0.333 * limits.shearLimit);
        i++;
      }
      if (this.szy != null)
      {
        if (limits.shearLimit != null && result[i] > 0.333 * limits.shearLimit)
          result[i] = (float)(0.333 * limits.shearLimit);
        i++;
      }
    } // if limits != null

    return result;

  } // getScaledLimits() method

  /**
   * Gets an array of the non-null values.
   * @return an array of the non-null values.
   */
  float[] getValues()
  {
    // Values come out in the same order as getScaledLimits and the column headers, so an optimiser
    // can pair them by index.
    float[] result = new float[this.countParams()]; // allocate for the size of the problem
    int i = 0;                                     // i'th variable transformation parameter
    if (this.tx != null) // translation dX, dY, dZ
      result[i++] = this.tx.floatValue();

    if (this.ty != null)
      result[i++] = this.ty.floatValue();

    if (this.tz != null)
      result[i++] = this.tz.floatValue();

    if (this.rx != null)
      result[i++] = this.rx.floatValue();

    if (this.ry != null)
      result[i++] = this.ry.floatValue();

    if (this.rz != null)
      result[i++] = this.rz.floatValue();

    if (this.sx != null)  // scaling sX, sY, sZ
      result[i++] = this.sx.floatValue();

    if (this.sy != null)
      result[i++] = this.sy.floatValue();

    if (this.sz != null)
      result[i++] = this.sz.floatValue();

    if (this.sxy != null)    // shear sXY, sXZ, sYX, sYZ, sZX, sZY
      result[i++] = this.sxy.floatValue();

    if (this.sxz != null)
      result[i++] = this.sxz.floatValue();

    if (this.syx != null)
      result[i++] = this.syx.floatValue();

    if (this.syz != null)
      result[i++] = this.syz.floatValue();

    if (this.szx != null)
      result[i++] = this.szx.floatValue();

    if (this.szy != null)
      result[i++] = this.szy.floatValue();

    return result;

  } // getValues() method

  /**
   * Sets values for the non-null parameters.
   *
   * @param values array of values set by user.
   *
   * @throws InvalidArgumentException if the array does not contain the same number of values set
   *                                  in the parameter set.
   */
  synchronized void setValues(final float[] values)
          throws InvalidArgumentException
  {
    // The array length has to equal the number of non-null parameters, and its entries follow the
    // same order as getValues. A mismatch throws before any field changes.
    if (values.length != this.countParams())
      throw new InvalidArgumentException("number of variables does not match number of variable " +
                                         "parameters");
    int i = 0;                                     // i'th variable transformation parameter
    if (this.tx != null) // translation dX, dY, dZ
      this.tx = values[i++];

    if (this.ty != null)
      this.ty = values[i++];

    if (this.tz != null)
      this.tz = values[i++];

    if (this.rx != null)
      this.rx = values[i++];

    if (this.ry != null)
      this.ry = values[i++];

    if (this.rz != null)
      this.rz = values[i++];

    if (this.sx != null)  // scaling sX, sY, sZ
      this.sx = values[i++];

    if (this.sy != null)
      this.sy = values[i++];

    if (this.sz != null)
      this.sz = values[i++];

    if (this.sxy != null)    // shear sXY, sXZ, sYX, sYZ, sZX, sZY
      this.sxy = values[i++];

    if (this.sxz != null)
      this.sxz = values[i++];

    if (this.syx != null)
      this.syx = values[i++];

    if (this.syz != null)
      this.syz = values[i++];

    if (this.szx != null)
      this.szx = values[i++];

    if (this.szy != null)
      this.szy = values[i++];

  } // setValues() method

  /**
   * Sets the degrees of rotation about the X axis.
   * Use this, in preference to setting rX exlicitly, as that is in radians.
   *
   * @param degrees the degrees of rotation about the X axis.
   */
  public synchronized void setRxDegrees(float degrees)
  {
    // Assigning makes rx non-null, so a fixed rotation becomes variable and countParams, getValues
    // and setValues all gain a slot. 90 degrees is stored as about 1.5708.
    this.rx = (float)(degrees * Math.PI / 180 );
  } // setRxDegrees()

  /**
   * Sets the degrees of rotation about the Y axis.
   * Use this, in preference to setting rY exlicitly, as that is in radians.
   *
   * @param degrees the degrees of rotation about the Y axis.
   */
  public synchronized void setRyDegrees(float degrees)
  {
    // As with setRxDegrees, this turns a fixed ry into a variable one.
    this.ry = (float)(degrees * Math.PI / 180 );
  } // setRyDegrees()

  /**
   * Sets the degrees of rotation about the Z axis.
   * Use this, in preference to setting rZ exlicitly, as that is in radians.
   *
   * @param degrees the degrees of rotation about the Z axis.
   */
  public synchronized void setRzDegrees(float degrees)
  {
    // As with setRxDegrees, this turns a fixed rz into a variable one.
    this.rz = (float)(degrees * Math.PI / 180 );
  } // setRzDegrees()

  /**
   * Sets sx, sy and sz to the supplied scaling factor.
   *
   * @param scaleFactor the uniform scaling applied in all three dimensions.
   */
  public synchronized void setUniformScale(float scaleFactor)
  {
    // All three become non-null, so any fixed scale becomes variable. A factor of 0 is not refused
    // here, unlike in the String constructor.
    this.sx = scaleFactor;
    this.sy = scaleFactor;
    this.sz = scaleFactor;
  } // setUniformScale() method

  /**
   * Gets number of set parameters (i.e. non-null quantities) in this object.
   *
   * @return number of transform parameters (i.e. non-null quantities) set in this object.
   */
  int countParams()
  {
    // Gives the array length used by getValues, setValues and getScaledLimits; the result runs
    // from 0 to 15.
    int result = 0;
    if (this.tx != null) // translation dX, dY, dZ
      result++;

    if (this.ty != null)
      result++;

    if (this.tz != null)
      result++;

    if (this.rx != null)
      result++;

    if (this.ry != null)
      result++;

    if (this.rz != null)
      result++;

    if (this.sx != null)  // scaling sX, sY, sZ
      result++;

    if (this.sy != null)
      result++;

    if (this.sz != null)
      result++;

    if (this.sxy != null)    // shear sXY, sXZ, sYX, sYZ, sZX, sZY
      result++;

    if (this.sxz != null)
      result++;

    if (this.syx != null)
      result++;

    if (this.syz != null)
      result++;

    if (this.szx != null)
      result++;

    if (this.szy != null)
      result++;

    return result;
  } // countParams() method


  /**
   * converts the parameters to an AffineTransform3D object.
   *
   * @return an AffineTransform3D object with the parameters expressed in this object, substituting zero for null
   *         values (one for null scale factors).
   */
  AffineTransform3D toAffineTransform()
  {
    float localtx, localty, localtz;
    float localsx, localsy, localsz;
    float localsxy, localsxz, localsyx, localsyz, localszx, localszy;

    localtx = (this.tx == null) ? 0.0f : this.tx.floatValue();
    localty = (this.ty == null) ? 0.0f : this.ty.floatValue();
    localtz = (this.tz == null) ? 0.0f : this.tz.floatValue();
    // Built as T * Rx * Ry * Rz * S * Shear by right-multiplying, so a point is sheared first and
    // translated last. The transform constructor decomposes in this same order, and parameters
    // turned into a transform and back only match while both orders agree.
    AffineTransform3D af_total = new AffineTransform3D();
    af_total.setTranslation(new Vector3f(localtx, localty, localtz));

    // A null rotation contributes no factor, which is the same as a zero angle.
    if (this.rx != null)
    {
      AffineTransform3D af = new AffineTransform3D();
      af.rotX(this.rx);
      af_total.mul(af); // af_total = transformation * af;
    }
    if (this.ry != null)
    {
      AffineTransform3D af = new AffineTransform3D();
      af.rotY(this.ry);
      af_total.mul(af); // af_total = transformation * af;
    }
    if (this.rz != null)
    {
      AffineTransform3D af = new AffineTransform3D();
      af.rotZ(this.rz);
      af_total.mul(af); // af_total = transformation * af;
    }

    // A null scale counts as 1 so a fixed scale leaves sizes unchanged.
    localsx = (this.sx == null) ? 1.0f : this.sx.floatValue();
    localsy = (this.sy == null) ? 1.0f : this.sy.floatValue();
    localsz = (this.sz == null) ? 1.0f : this.sz.floatValue();
    AffineTransform3D af = new AffineTransform3D();
    af.setScale(new Vector3d(localsx, localsy, localsz));
    af_total.mul(af); // af_total = transformation * af;

    localsxy = (this.sxy == null) ? 0.0f : this.sxy.floatValue();
    localsxz = (this.sxz == null) ? 0.0f : this.sxz.floatValue();
    localsyx = (this.syx == null) ? 0.0f : this.syx.floatValue();
    localsyz = (this.syz == null) ? 0.0f : this.syz.floatValue();
    localszx = (this.szx == null) ? 0.0f : this.szx.floatValue();
    localszy = (this.szy == null) ? 0.0f : this.szy.floatValue();
    // Three rows of four values with a zero translation column. The diagonal stays 1, so zero
    // shears give the identity.
    af_total.mul(new AffineTransform3D(new float[]{1.0f,    localsxy, localsxz, 0.0f,
                                                   localsyx, 1.0f,    localsyz, 0.0f,
                                                   localszx, localszy, 1.0f,    0.0f}));

    return af_total;
  } // toAffineTransform() method

  /**
   * Gets the column headers for the parameter values.
   *
   * @return column headers string to use when formatting the parameter values.
   **/
  String getColumnHeaders()
  {
    // Each header is seven characters, the width getFormattedValues gives a value of normal size,
    // so headers sit over their columns.
    String result = "";
    if (this.tx != null) // translation dX, dY, dZ
      result += "     Tx";

    if (this.ty != null)
      result += "     Ty";

    if (this.tz != null)
      result += "     Tz";

    if (this.rx != null)
      result += "     Rx";

    if (this.ry != null)
      result += "     Ry";

    if (this.rz != null)
      result += "     Rz";

    if (this.sx != null)  // scaling sX, sY, sZ
      result += "     Sx";

    if (this.sy != null)
      result += "     Sy";

    if (this.sz != null)
      result += "     Sz";

    if (this.sxy != null)    // shear sXY, sXZ, sYX, sYZ, sZX, sZY
      result += "    Sxy";

    if (this.sxz != null)
      result += "    Sxz";

    if (this.syx != null)
      result += "    Syx";

    if (this.syz != null)
      result += "    Syz";

    if (this.szx != null)
      result += "    Szx";

    if (this.szy != null)
      result += "    Szy";

    return result;
  } // getColumnHeaders() method

  /**
   * Formats the transform parameter values for display.
   *
   * @return a formatted string containing the transform parameters values.
   */
  String getFormattedValues()
  {
    String result = "";
    // A negative value gets one leading space and others two, so the minus sign takes the spare
    // place. Example: tX 5.5 gives "  05.50" and -5.5 gives " -05.50", both seven characters.
    // Values needing more integer digits widen their column. The formats use the default locale,
    // so the decimal separator can be a comma.
    if (this.tx != null) // translation dX, dY, dZ
      result += ((this.tx.floatValue() < 0.0f) ? " " : "  ") + TransformParams.translationFormat.format(this.tx.floatValue());

    if (this.ty != null)
      result += ((this.ty.floatValue() < 0.0f) ? " " : "  ") + TransformParams.translationFormat.format(this.ty.floatValue());

    if (this.tz != null)
      result += ((this.tz.floatValue() < 0.0f) ? " " : "  ") + TransformParams.translationFormat.format(this.tz.floatValue());

    // Rotations are stored in radians and shown in degrees, so 0.5236 shows as "030.0".
    if (this.rx != null)
      result += ((this.rx.floatValue() < 0.0f) ? " " : "  ") + TransformParams.rotationFormat.format(this.rx.floatValue() * 180.0f / Math.PI);

    if (this.ry != null)
      result += ((this.ry.floatValue() < 0.0f) ? " " : "  ") + TransformParams.rotationFormat.format(this.ry.floatValue() * 180.0f / Math.PI);

    if (this.rz != null)
      result += ((this.rz.floatValue() < 0.0f) ? " " : "  ") + TransformParams.rotationFormat.format(this.rz.floatValue() * 180.0f / Math.PI);

    if (this.sx != null)  // scaling sX, sY, sZ
      result += ((this.sx.floatValue() < 0.0f) ? " " : "  ") + TransformParams.scaleFormat.format(this.sx.floatValue());

    if (this.sy != null)
      result += ((this.sy.floatValue() < 0.0f) ? " " : "  ") + TransformParams.scaleFormat.format(this.sy.floatValue());

    if (this.sz != null)
      result += ((this.sz.floatValue() < 0.0f) ? " " : "  ") + TransformParams.scaleFormat.format(this.sz.floatValue());

    // Shears share the scale format, so 0.1 shows as "  0.100".
    if (this.sxy != null)    // shear sXY, sXZ, sYX, sYZ, sZX, sZY
      result += ((this.sxy.floatValue() < 0.0f) ? " " : "  ") + TransformParams.scaleFormat.format(this.sxy.floatValue());

    if (this.sxz != null)
      result += ((this.sxz.floatValue() < 0.0f) ? " " : "  ") + TransformParams.scaleFormat.format(this.sxz.floatValue());

    if (this.syx != null)
      result += ((this.syx.floatValue() < 0.0f) ? " " : "  ") + TransformParams.scaleFormat.format(this.syx.floatValue());

    if (this.syz != null)
      result += ((this.syz.floatValue() < 0.0f) ? " " : "  ") + TransformParams.scaleFormat.format(this.syz.floatValue());

    if (this.szx != null)
      result += ((this.szx.floatValue() < 0.0f) ? " " : "  ") + TransformParams.scaleFormat.format(this.szx.floatValue());

    if (this.szy != null)
      result += ((this.szy.floatValue() < 0.0f) ? " " : "  ") + TransformParams.scaleFormat.format(this.szy.floatValue());

    return result;
  } // getFormattedValues() method

  /**
   * Gets a description string for this object.
   *
   * @return a description string describing this object.
   */
  @Override
  public String toString()
  {
    // Null parameters are written as "fixed", and rotations are shown in degrees.
    String result = "";
    result += "tX=";
    if (this.tx != null)
      result += TransformParams.translationFormat.format(this.tx.floatValue());
    else
      result += "fixed";

    result += " tY=";
    if (this.ty != null)
      result += TransformParams.translationFormat.format(this.ty.floatValue());
    else
      result += "fixed";

    result += " tZ=";
    if (this.tz != null)
      result += TransformParams.translationFormat.format(this.tz.floatValue());
    else
      result += "fixed";

    result += " rX=";
    if (this.rx != null)
      result += TransformParams.rotationFormat.format(this.rx.floatValue() * 180.0f / Math.PI);
    else
      result += "fixed";

    result += " rY=";
    if (this.ry != null)
      result += TransformParams.rotationFormat.format(this.ry.floatValue() * 180.0f / Math.PI);
    else
      result += "fixed";

    result += " rZ=";
    if (this.rz != null)
      result += TransformParams.rotationFormat.format(this.rz.floatValue() * 180.0f / Math.PI);
    else
      result += "fixed";

    result += " sX=";
    if (this.sx != null)  // scaling sX, sY, sZ
      result += TransformParams.scaleFormat.format(this.sx.floatValue());
    else
      result += "fixed";

    result += " sY=";
    if (this.sy != null)
      result += TransformParams.scaleFormat.format(this.sy.floatValue());
    else
      result += "fixed";

    result += " sZ=";
    if (this.sz != null)
      result += TransformParams.scaleFormat.format(this.sz.floatValue());
    else
      result += "fixed";

    result += " sXY=";
    if (this.sxy != null)    // shear sXY, sXZ, sYX, sYZ, sZX, sZY
      result += TransformParams.scaleFormat.format(this.sxy.floatValue());
    else
      result += "fixed";

    result += " sXZ=";
    if (this.sxz != null)
      result += TransformParams.scaleFormat.format(this.sxz.floatValue());
    else
      result += "fixed";

    result += " sYX=";
    if (this.syx != null)
      result += TransformParams.scaleFormat.format(this.syx.floatValue());
    else
      result += "fixed";

    result += " sYZ=";
    if (this.syz != null)
      result += TransformParams.scaleFormat.format(this.syz.floatValue());
    else
      result += "fixed";

    result += " sZX=";
    if (this.szx != null)
      result += TransformParams.scaleFormat.format(this.szx.floatValue());
    else
      result += "fixed";

    result += " sZY=";
    if (this.szy != null)
      result += TransformParams.scaleFormat.format(this.szy.floatValue());
    else
      result += "fixed";

    return result;
  } // toString() method

  /**
   * Throws the given throwable without the compiler requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown)
          throws T
  {
    // The cast to T is erased, so the original throwable is thrown unchanged rather than wrapped.
    // Declaring a RuntimeException return lets callers write "throw rethrow(t)", so the compiler
    // sees that statement as ending the path.
    throw (T) thrown;
  } // rethrow() method

} // class TransformParams

// EOF
