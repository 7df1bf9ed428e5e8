package com.velsavia.geom3d;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Twiddler;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A sub-class of Java3D's Transform3D class with the following additions:
 * <ul>
 * <li>The ability to read and write a 12-element float vector.
 * <li>The ability to transform a 3D volume defined on an integer grid.
 * <li>An average method to average a list of transforms.
 * <li>To XML and from XML methods.
 * </ul>
 */
public class AffineTransform3D extends Transform3D implements Cloneable
{
	/**
	 * Constructor for the identity transform.
	 */
	public AffineTransform3D()
	{
		super();
	}

	/**
	 * Constructor which specifies the affine transformation by the first 12 elements of a 16-element float vector.
	 * The array is constructed in row major order. i.e. the fourth element maps
	 * the x translation to a value.
	 *
	 * @param floatArray the 12 element vector representing the affine transformation.
	 */
	public AffineTransform3D(float[] floatArray)
	{
		// Only the first 12 elements are read, so the array must hold at least 12. The bottom row
		// is always reset to 0 0 0 1.
		this.set12(floatArray);
	}

	public AffineTransform3D(Transform3D t)
	{
		// Takes the full 4x4 matrix of t as it stands, including any non-affine bottom row.
		super(t);
	}


	/**
	 * Gets the affine transform represented by this object as the first 12 elements of a 16-element float vector.
	 * The array is constructed in row major order. i.e. the fourth element maps
	 * the  x translation to a value.
	 *
	 * @param floatArray 12 element vector representing the affine transformation.
	 */
	public void get12(float[] floatArray)
	{
		// Reads the matrix row by row, so elements 3, 7 and 11 are the x, y and z translations.
		// The bottom row is dropped, and floatArray must hold at least 12 elements.
		float[] floats = new float[16];
		this.get(floats);
		for (int i = 0; i < 12; i++)
			floatArray[i] = floats[i];
	}


	/**
	 * Sets the affine transform represented by this object by the first 12 elements of a 16-element float vector.
	 * The array is constructed in row major order. i.e. the fourth element maps
	 * the row x translation to a value.
	 *
	 * @param floatArray 12 element vector representing the affine transformation.
	 */
	public void set12(float[] floatArray)
	{
		float[] floats = new float[16];
		for (int i = 0; i < 12; i++)
			floats[i] = floatArray[i];
		// Forcing the bottom row to 0 0 0 1 keeps the result affine, whatever the caller's array
		// holds beyond element 11.
		floats[12] = 0.0f;
		floats[13] = 0.0f;
		floats[14] = 0.0f;
		floats[15] = 1.0f;
		this.set(floats);
	}

	/**
	 * Transforms an array of points and puts the result in another array.
	 *
	 * @param srcPts   All elements must be valid Point3f objects.
	 * @param srcOff   offset of first point to transform.
	 * @param dstPts   Set up to hold the transformed points. Null elements
	 *                 are created as needed.
	 * @param dstOff   offset in dstPts to hold first transformed point.
	 * @param numPnts  Number of points to transform.
	 */
	public void transform(Point3f[] srcPts, int srcOff, Point3f[] dstPts,
	                      int dstOff,
	                      int numPnts)
	{
		float x, y, z;
		float[] matrix = new float[16];
		this.get(matrix);

		// x, y and z are copied before dstPt is written, so srcPts and dstPts may be the same
		// array with the same offsets. Both arrays must cover offset + numPnts, and numPnts of
		// zero or less transforms nothing.
		while (--numPnts >= 0)
		{
			Point3f srcPt = srcPts[srcOff++];

			x = srcPt.x;
			y = srcPt.y;
			z = srcPt.z;

			Point3f dstPt = dstPts[dstOff++];
			if (dstPt == null)
			{
				dstPt = new Point3f();
				// dstOff has already been advanced, hence the -1.
				dstPts[dstOff - 1] = dstPt;
			}
			dstPt.set(x * matrix[0] + y * matrix[1] + z * matrix[2] + matrix[3],
				x * matrix[4] + y * matrix[5] + z * matrix[6] + matrix[7],
				x * matrix[8] + y * matrix[9] + z * matrix[10] + matrix[11]);
		}
	}

	/**
	 * Transform a vector of floats representing points with (x, y, z) coordinates ordered as
	 * {x0,y0,z0,x1,y1,z1,x2,y2,z2,...etc.}
	 */
	public void transform(float[] src, float[] dst)
	{
		float[] m = new float[16];
		this.get(m);
		// Trailing floats that do not make a whole point are ignored, e.g. a length of 7
		// transforms 2 points. dst must hold at least 3 * n floats, and src may be the same array
		// as dst.
		int n = src.length / 3;
		int sOff = 0;
		while (--n >= 0)
		{
			float x = src[3 * sOff];
			float y = src[3 * sOff + 1];
			float z = src[3 * sOff + 2];
			dst[3 * sOff] = x * m[0] + y * m[1] + z * m[2] + m[3];
			dst[3 * sOff + 1] = x * m[4] + y * m[5] + z * m[6] + m[7];
			dst[3 * sOff + 2] = x * m[8] + y * m[9] + z * m[10] + m[11];
			sOff++;
		}
	}

	/**
	 * Transform a 3D space defined on a 3D grid. The output is a float array containing the new
	 * (x, y, z) coordinates of each grid point in turn, with x varying fastest and z slowest.
	 * <p>
	 * Thus if the output array is 'point', then:
	 * <pre>
	 * x'[z][y][x] = (point[3 * ((nx * ny) * z + nx * y + x) + 0]
	 * y'[z][y][x] = (point[3 * ((nx * ny) * z + nx * y + x) + 1]
	 * z'[z][y][x] = (point[3 * ((nx * ny) * z + nx * y + x) + 2]
	 * </pre>
	 * where x', y' and z' are the new coordinates for index [z][y][x].
	 * <p>
	 * The origin of the input coordinates is assumed to be at the centre of the FOV. So if the FOV is e.g. 100 mm in x, then the x (output) coordinates
	 * will range from -50 mm to 50 mm.
	 *
	 * @param nx           number of x coordinates.
	 * @param ny           number of y coordinates.
	 * @param nz           number of z coordinates.
	 * @param deltaX       voxel size in x (mm).
	 * @param deltaY       voxel size in y (mm).
	 * @param deltaZ       voxel size in z (mm).
	 * @param outputPoints pre-allocated buffer for the output points (or <code>null</code> for one to be created for you).
	 * @return the output points.
	 */
	public float[] transform(int nx, int ny, int nz, float deltaX, float deltaY, float deltaZ, float[] outputPoints)
	{
		// A supplied buffer must hold at least 3 * nx * ny * nz floats. Any extra entries are left
		// untouched.
		if (outputPoints == null) // allocate the output buffer
			outputPoints = new float[3 * nx * ny * nz];

		/* Now transform all x, y and z coordinates */
		float[] matrix = new float[16];
		this.get(matrix);
		float x, y, z;      // x, y and z coordinates
		float xRot, yRot, zRot;  // contributions of the y coordinate to the new coordinates
		float tempX, tempY, tempZ;    // contributions of the z coordinate, used to avoid re-calcs
		float xMin, yMin, zMin;
		// For nx = 1, xMin is 0, so a single column sits at the origin.
		xMin = -(nx - 1) / 2.0f * deltaX;    // e.g. for 128 voxels this will be -63.5 mm.
		yMin = -(ny - 1) / 2.0f * deltaY;    // e.g. for 128 voxels this will be -63.5 mm.
		zMin = -(nz - 1) / 2.0f * deltaZ;    // e.g. for 128 voxels this will be -63.5 mm.
		int i = 0;
		z = zMin;
		// z and y are stepped by repeated float addition, so the last sample can drift slightly
		// from zMin + (nz - 1) * deltaZ.
		for (int zi = 0; zi < nz; z += deltaZ, zi++)        // loop over z dimension
		{
			// The z terms depend only on the slice and the y terms only on the row, so each is
			// computed once per plane or row rather than per voxel.
			tempX = z * matrix[2];
			tempY = z * matrix[6];
			tempZ = z * matrix[10];
			y = yMin;
			for (int yi = 0; yi < ny; y += deltaY, yi++)    // loop over y dimension
			{
				xRot = y * matrix[1];
				yRot = y * matrix[5];
				zRot = y * matrix[9];
				x = xMin;
				for (int xi = 0; xi < nx; x += deltaX, xi++)	// loop over x dimension
				{
					// i advances by 3 per voxel with x fastest, matching the index formula in the
					// method description.
					outputPoints[i++] = (x * matrix[0] + xRot + tempX + matrix[3]);
					outputPoints[i++] = (x * matrix[4] + yRot + tempY + matrix[7]);
					outputPoints[i++] = (x * matrix[8] + zRot + tempZ + matrix[11]);
				}
			}
		}

		return outputPoints;
	}


	/**
	 * Gets a String representation of this object.
	 * All numbers are rounded to 15 decimal places.
	 *
	 * @return a String representation of this object.
	 */
	@Override
	public String toString()
	{
		// Only the top three rows are printed, because the bottom row is taken as 0 0 0 1.
		float[] matrix = new float[16];
		this.get(matrix);
		return (this.getClass().getSimpleName() + "[" +
			"[" + _matround(matrix[0]) + "]" +
			"[" + _matround(matrix[1]) + "]" +
			"[" + _matround(matrix[2]) + "]" +
			"[" + _matround(matrix[3]) + "]" +
			"]" +
			"[[" + _matround(matrix[4]) + "]" +
			"[" + _matround(matrix[5]) + "]" +
			"[" + _matround(matrix[6]) + "]" +
			"[" + _matround(matrix[7]) + "]" +
			"]" +
			"[[" + _matround(matrix[8]) + "]" +
			"[" + _matround(matrix[9]) + "]" +
			"[" + _matround(matrix[10]) + "]" +
			"[" + _matround(matrix[11]) + "]" +
			"]");
	}


	/**
	 * Gets a String print representation of this object.
	 * All numbers are rounded to 15 decimal places.
	 *
	 * @return a String representation of this object.
	 */
	public String toPrintString()
	{
		float[] matrix = new float[16];
		this.get(matrix);
		return ("[" +
			"[" + _matround(matrix[0]) + "]" +
			"[" + _matround(matrix[1]) + "]" +
			"[" + _matround(matrix[2]) + "]" +
			"[" + _matround(matrix[3]) + "]" +
			"]" +
			"[[" + _matround(matrix[4]) + "]" +
			"[" + _matround(matrix[5]) + "]" +
			"[" + _matround(matrix[6]) + "]" +
			"[" + _matround(matrix[7]) + "]" +
			"]" +
			"[[" + _matround(matrix[8]) + "]" +
			"[" + _matround(matrix[9]) + "]" +
			"[" + _matround(matrix[10]) + "]" +
			"[" + _matround(matrix[11]) + "]" +
			"]");
	}


	/**
	 * Rounds a float to 15 decimal places.
	 */
	private static float _matround(float f)
	{
		// The product is formed in double. Magnitudes below 5e-16 round to zero, e.g. 3e-16 gives
		// rint(0.3) = 0, so near-zero entries print and serialise as 0.0. Larger values are
		// returned essentially unchanged, since float precision is coarser than 1e-15.
		return (float) (StrictMath.rint(f * 1E15) / 1E15);
	}


	/**
	 * Creates a copy of this AffineTransform3D object.
	 *
	 * @return a copy of this object.
	 */
	@Override
	public AffineTransform3D clone()
	{
		AffineTransform3D t;
		try
		{
			t = (AffineTransform3D) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage()); // should never happen
		}

		return t;
	}

	/**
	 * Averages up a collection of AffineTransform3D objects.
	 * The collection must be non-empty.
	 *
	 * @param transforms a list of transformations.
	 * @return the average transformation.
	 */
	public static AffineTransform3D average(List<AffineTransform3D> transforms)
	{
		// With one element, that same instance is returned unnormalised rather than a copy.
		int nAvges = transforms.size();
		if (nAvges == 0)
			throw new IllegalArgumentException("no transforms to average");
		else if (nAvges == 1)
			return transforms.get(0);
		else  // it's an average - more than one object
		{
			// rotational and translation components are averaged separately

			Matrix3d m = new Matrix3d();
			Transform3D avgMat = new Transform3D();
			Vector3d temp = new Vector3d();
			Vector3d translation = new Vector3d();

			// Every transform in the list is normalised in place, so the caller's objects lose
			// their scaling too.
			for (AffineTransform3D t : transforms)
			{
				// remove the scaling components
				t.normalize();

				// get the translational component
				t.get(new Quat4d(), temp);
				translation.add(temp);    // running total

				// now normalise and average the rotational components
				t.getRotationScale(m);

				// The columns are renormalised so that nMat is a pure rotation before it is
				// converted to axis-angle.
				Vector3d x = new Vector3d(m.m00, m.m10, m.m20);
				x.normalize();
				Vector3d y = new Vector3d(m.m01, m.m11, m.m21);
				y.normalize();
				Vector3d z = new Vector3d(m.m02, m.m12, m.m22);
				z.normalize();

				Matrix3d nMat = new Matrix3d(x.x, y.x, z.x,
					x.y, y.y, z.y,
					x.z, y.z, z.z);
				AxisAngle4d a = new AxisAngle4d();
				a.set(nMat);
				// Each angle is divided by N and the rotations are composed. With a shared axis
				// the result is exact: 0.2 and 0.4 rad about z give 0.1 + 0.2 = 0.3 rad. With
				// differing axes the result depends on list order, because rotations do not
				// commute.
				a.angle /= (double) nAvges;    // divide angle by N to average

				Transform3D t3q = new Transform3D();
				t3q.setRotation(a);        // set the new rotation

				avgMat.mul(t3q);        // add to accumulating transform
			}    // end for all transforms

			// set up a transformation to hold the average translation vector
			translation.scale(1.0 / (double) nAvges);
			Transform3D tTrans = new Transform3D();
			tTrans.setTranslation(translation);

			// now add the average translation to the average rotation
			avgMat.mul(tTrans);

			// avgMat is R * T, so the mean translation is applied before the averaged rotation.
			// The stored translation column is therefore R times the mean.
			return new AffineTransform3D(avgMat);
		}
	}


	/**
	 * Constructs the square root transform of a given transform.
	 *
	 * @return the square root transform.
	 */
	public AffineTransform3D sqrt()
	{
		// compute the coefficients of the decomposition.
		double[] s = decompose();  // get the required coefficients


		// halve the rotation angle of the quaternion:

		// 1. retrieve the norm of the imaginary part:
		double norm = s[0] * s[0] + s[1] * s[1] + s[2] * s[2];
		// The imaginary part has norm sin(theta / 2). Taking asin and halving gives theta / 4, and
		// because sin(theta / 4) = sin(theta / 2) / (2 cos(theta / 4)), scaling by that factor
		// halves the rotation angle. The norm must not exceed 1.
		norm = Math.sqrt(norm);
		// 2. compute the scale factor for the imaginary part:
		norm = StrictMath.asin(norm);
		norm /= 2.0;
		// e.g. theta = 90 degrees: the norm is 0.7071, asin gives PI / 4, halving gives PI / 8,
		// and the factor is 1 / (2 * 0.9239) = 0.5412. The new norm is 0.3827 = sin(22.5 degrees).
		norm = 1.0 / (2.0 * StrictMath.cos(norm));
		// 3. update:
		s[0] = norm * s[0];
		s[1] = norm * s[1];
		s[2] = norm * s[2];


		// adjust scaling coefficients:

		// 1. handle scaling coefficients
		s[6] = Math.sqrt(s[6]);
		// The scales are column norms from decompose, so they are never negative before the square
		// root is taken.
		s[7] = Math.sqrt(s[7]);
		s[8] = Math.sqrt(s[8]);

		// 2. handle shearing coefficients
		s[9] = 0.5 * s[9];
		s[10] = 0.5 * s[10];
		s[11] = 0.5 * s[11];

		// compute scaling and shearing matrices, and rotation matrix:
		Matrix4d r = constructRotationMatrix(s);
		// The translation that constructRotationMatrix copied in is cleared so that r is a pure
		// rotation. The root's translation is solved separately below.
		r.m03 = 0.0;
		r.m13 = 0.0;
		r.m23 = 0.0;

		Matrix4d i = new Matrix4d(1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0);
		Matrix4d d = new Matrix4d(i);
		d.m00 = s[6];
		d.m11 = s[7];
		d.m22 = s[8];
		Matrix4d f = new Matrix4d(i);
		f.m01 = s[9];
		f.m02 = s[10];
		f.m12 = s[11];

		// compute the inverses:
		Matrix4d d1 = new Matrix4d(d);
		d1.invert();
		Matrix4d f1 = new Matrix4d(f);
		f1.invert();
		Matrix4d r1 = new Matrix4d(r);
		r1.invert();

		// compute b = a*d1*f1*r1 + i:
		Matrix4d b = new Matrix4d();
		this.get(b);  // b = this (b = a)
		b.mul(d1);     // b = b*d1 (b = a*d1)
		b.mul(f1);     // b = b*f1 (b = a*d1*f1)
		b.mul(r1);     // b = b*r1 (b = a*d1*f1*r1)
		b.add(i);      // b = b+i (b = a*d1*f1*r1 + i)
		Matrix3d m3 = new Matrix3d();
		b.getRotationScale(m3);  // extract the rotation/scaling portion
		m3.invert();
		Vector3d v = new Vector3d(s[3], s[4], s[5]);
		m3.transform(v); // v = m3^-1 * v

		// finally compute the root of a as r*f*d, with translation v:
		Matrix4d t = new Matrix4d(r);
		t.mul(f);
		t.mul(d);
		t.m03 = v.x; t.m13 = v.y; t.m23 = v.z;
		AffineTransform3D sqrt = new AffineTransform3D();
		sqrt.set(t);
		return sqrt;
	}


	/**
	 * Returns the Euler angles for this affine transform.
	 * The angles are returned in radians.
	 * <p>
	 * The angle theta x lies between -PI/2 and PI/2.
	 * The angles theta y and theta z lie between -PI and PI.
	 * In the event of gimbal lock (theta x = +/- PI/2), <TT>theta z</TT> is set to zero.
	 *
	 * @return a float array containing theta y, theta x and theta z.
	 */
	public float[] getEulerAngles()
	{
		Matrix3d m = new Matrix3d();
		this.get(m); // get the rotation which might also contain scaling

		double thetaX, thetaY, thetaZ;
		// e.g. for no rotation m20 = 0, so thetaX = 0 and the other two angles come from the
		// diagonal.
		if (StrictMath.abs(m.m20) < 1.0)
		{
			thetaX = -StrictMath.asin(m.m20);
			thetaY = StrictMath.atan2(m.m21 / StrictMath.cos(thetaX), m.m22 / StrictMath.cos(thetaX));
			thetaZ = StrictMath.atan2(m.m10 / StrictMath.cos(thetaX), m.m00 / StrictMath.cos(thetaX));
		}
		else // gimbal lock
		{
			thetaZ = 0.0;
			// This is an exact comparison: only m20 of exactly -1.0 gives +PI/2, and every other
			// value reaching this branch gives -PI/2.
			if (m.m20 == -1.0)
			{
				thetaX = Math.PI / 2.0;
				thetaY = StrictMath.atan2(m.m01, m.m02);
			}
			else
			{
				thetaX = -Math.PI / 2.0;
				thetaY = StrictMath.atan2(-m.m01, -m.m02);
			}
		}

		return new float[]{(float) thetaY, (float) thetaX, (float) thetaZ}; // return in order theta y, theta x, theta z
	}


	/**
	 * Decomposes this transform into rotation, translation, scaling and shearing coefficients.
	 * Elements 0-2 are the imaginary parts of the rotation quaternion, 3-5 the translation,
	 * 6-8 the scaling and 9-11 the shearing coefficients.
	 *
	 * @return the decomposition of this matrix.
	 */
	private double[] decompose()
	{
		double[] v = new double[12];

		// convert matrix into raw data:
		Matrix4d m4 = new Matrix4d();
		this.get(m4);

		Vector3d col0 = new Vector3d(m4.m00, m4.m10, m4.m20);
		Vector3d col1 = new Vector3d(m4.m01, m4.m11, m4.m21);
		Vector3d col2 = new Vector3d(m4.m02, m4.m12, m4.m22);

		// compute the scaling info:
		double e1_norm = col0.length();
		// This is Gram-Schmidt on the columns. e2 is the squared length of col1 after removing its
		// part along col0. e.g. col0 = (2, 0, 0) and col1 = (1, 1, 0) give p_01 = 2, e2 = 2 - 4 /
		// 4 = 1 and p_12 = 2 / (2 * 1) = 1.
		double p_01 = col0.dot(col1);

		double e2 = col1.dot(col1) - p_01 * p_01 / (e1_norm * e1_norm);
		double e2_norm = Math.sqrt(e2);
		double p_12 = col0.dot(col1) / (e1_norm * e2_norm);

		Vector3d e3 = new Vector3d(col0);
		e3.scale(1.0 / e1_norm);

		Vector3d temp = new Vector3d(col1);
		temp.scale(1.0 / e2_norm);
		Vector3d temp2 = new Vector3d(e3);
		temp2.scale(p_12);

		temp.sub(temp2);

		// e3 is unit col0 and temp is the unit second direction, so this is the length of col2
		// after removing both components. A negative radicand gives NaN.
		double e3_norm = StrictMath.sqrt(col2.dot(col2) - (e3.dot(col2) * e3.dot(col2)) - (temp.dot(col2) * temp.dot(col2)));

		double p_02 = e3.dot(col2) / e3_norm;
		double p_13 = temp.dot(col2) / e3_norm;

		v[6] = e1_norm;
		v[7] = e2_norm;
		v[8] = e3_norm;

		// compute shearing coefficients:

		Matrix3d f = new Matrix3d(e1_norm, 0.0, 0.0,
			0.0, e2_norm, 0.0,
			0.0, 0.0, e3_norm);

		Matrix3d shearingC = new Matrix3d(1.0, p_12, p_02,
			0.0, 1.0, p_13,
			0.0, 0.0, 1.0);

		// The shear coefficients are the upper off-diagonal entries of shearingC.
		v[9] = shearingC.m01;
		v[10] = shearingC.m02;
		v[11] = shearingC.m12;

		// compute rotation information:
		Matrix3d m3 = new Matrix3d();
		this.get(m3);  // get top 3x3 rotation part
		Quat4d quat = rotationMatrix2Quat(m3);
		v[0] = quat.getX();
		v[1] = quat.getY();
		v[2] = quat.getZ();

		// compute translation information:
		f.invert();
		m3.mul(f);
		m3.mul(shearingC);

		m3.invert();
		// p1 is the origin, so m3 maps it to zero and elements 3-5 equal the translation column
		// m03, m13, m23.
		Vector3d p1 = new Vector3d(0.0, 0.0, 0.0);
		Vector3d p2 = new Vector3d(p1);

		m3.transform(p2);
		p2.add(new Vector3d(m4.m03, m4.m13, m4.m23));
		p2.sub(p1);

		v[3] = p2.getX();
		v[4] = p2.getY();
		v[5] = p2.getZ();

		return v;
	}


	/**
	 * Converts a rotation matrix to a quaternion.
	 *
	 * @return the quaternion represented by the given rotation matrix.
	 */
	private Quat4d rotationMatrix2Quat(Matrix3d m)
	{
		double x, y, z, w;

		// e.g. the identity has trace 3, giving w = sqrt(4 / 4) = 1 and x = y = z = 0.
		double trace = m.m00 + m.m11 + m.m22;
		double sqrt;

		// When two diagonal entries tie for largest, the non-strict comparison picks a branch
		// whose radicand stays positive.
		if (trace > 0)
		{
			sqrt = StrictMath.sqrt((trace + 1) / 4);
			x = (m.m21 - m.m12) / (4 * sqrt);
			y = (m.m02 - m.m20) / (4 * sqrt);
			z = (m.m10 - m.m01) / (4 * sqrt);
			w = sqrt;
		}
		else if (m.m00 > m.m11 && m.m00 > m.m22)
		{
			sqrt = StrictMath.sqrt(1.0 + m.m00 - m.m11 - m.m22) * 2;
			x = 0.25 * sqrt;
			y = (m.m01 + m.m10) / sqrt;
			z = (m.m02 + m.m20) / sqrt;
			// w may be negative here; the sign is made non-negative below, matching
			// constructRotationMatrix.
			w = (m.m21 - m.m12) / sqrt;
		}
		else if (m.m11 >= m.m22)
		{
			sqrt = StrictMath.sqrt(1.0 + m.m11 - m.m00 - m.m22) * 2;
			x = (m.m01 + m.m10) / sqrt;
			y = 0.25 * sqrt;
			z = (m.m12 + m.m21) / sqrt;
			w = (m.m02 - m.m20) / sqrt;
		}
		else
		{
			sqrt = StrictMath.sqrt(1.0 + m.m22 - m.m00 - m.m11) * 2;
			x = (m.m02 + m.m20) / sqrt;
			y = (m.m12 + m.m21) / sqrt;
			z = 0.25 * sqrt;
			w = (m.m10 - m.m01) / sqrt;
		}

		if (w < 0)
			return new Quat4d(-x, -y, -z, -w);
		return new Quat4d(x, y, z, w);
	}


	/**
	 * Constructs a rotation matrix from the imaginary quaternion parts in v[0..2],
	 * with the translation in v[3..5].
	 */
	private Matrix4d constructRotationMatrix(double[] v)
	{
		double a, l, m, n;
		double d;

		// checks the realness of the triplet
		d = 1. - v[0] * v[0] - v[1] * v[1] - v[2] * v[2];
		// The triplet must have a norm of at most 1 to be the imaginary part of a unit quaternion.
		// Its real part a is taken as the non-negative root.
		if (d < 0.)
			throw new IllegalArgumentException("not a valid axis");
		else a = StrictMath.sqrt(d);

		l = v[0];
		m = v[1];
		n = v[2];

		Matrix4d R = new Matrix4d();
		// This is the unit-quaternion rotation matrix with w = a and (x, y, z) = (l, m, n). An
		// all-zero triplet gives the identity.
		R.m00 = 1. - 2 * m * m - 2 * n * n;
		R.m11 = 1. - 2 * l * l - 2 * n * n;
		R.m22 = 1. - 2 * l * l - 2 * m * m;

		R.m01 = 2 * l * m - 2 * a * n;
		R.m10 = 2 * l * m + 2 * a * n;

		R.m02 = 2 * l * n + 2 * a * m;
		R.m20 = 2 * l * n - 2 * a * m;

		R.m12 = 2 * m * n - 2 * a * l;
		R.m21 = 2 * m * n + 2 * a * l;

		R.m03 = v[3];
		R.m13 = v[4];
		R.m23 = v[5];
		R.m33 = 1.0;

		return R;
	}


	/* ---------------- XML methods/constants ----------------*/

	private static final String M00_NAME = "m00";
	private static final String M01_NAME = "m01";
	private static final String M02_NAME = "m02";
	private static final String M03_NAME = "m03";

	private static final String M10_NAME = "m10";
	private static final String M11_NAME = "m11";
	private static final String M12_NAME = "m12";
	private static final String M13_NAME = "m13";

	private static final String M20_NAME = "m20";
	private static final String M21_NAME = "m21";
	private static final String M22_NAME = "m22";
	private static final String M23_NAME = "m23";

	/**
	 * Returns the element declaration for the AffineTransform3D class.
	 *
	 * @param elementName the name to give this element.
	 */
	public static String getXMLDeclaration(String elementName)
	{
		// The twelve attributes match those written by createXMLElement. The bottom row is never
		// stored.
		String e = Platform.LINE_SEPARATOR;
		return "<!ELEMENT " + elementName + " EMPTY>" + e +
			"  <!ATTLIST " + elementName + " " + e +
			"  m00 CDATA #REQUIRED " + e +
			"  m01 CDATA #REQUIRED " + e +
			"  m02 CDATA #REQUIRED " + e +
			"  m03 CDATA #REQUIRED " + e +
			"  m10 CDATA #REQUIRED " + e +
			"  m11 CDATA #REQUIRED " + e +
			"  m12 CDATA #REQUIRED " + e +
			"  m13 CDATA #REQUIRED " + e +
			"  m20 CDATA #REQUIRED " + e +
			"  m21 CDATA #REQUIRED " + e +
			"  m22 CDATA #REQUIRED " + e +
			"  m23 CDATA #REQUIRED>" + e;
	}

	/**
	 * Creates and returns an Element object describing an AffineTransform3D.
	 *
	 * @param doc         the owner document.
	 * @param elementName the name to give this element.
	 */
	public Element createXMLElement(Document doc, String elementName)
	{
		Element element = doc.createElement(elementName);
		float[] matrix = new float[16];
		this.get(matrix);
		// Entries are rounded first, so near-zero values are written as 0.0.
		element.setAttribute(M00_NAME, Float.toString(_matround(matrix[0])));
		element.setAttribute(M01_NAME, Float.toString(_matround(matrix[1])));
		element.setAttribute(M02_NAME, Float.toString(_matround(matrix[2])));
		element.setAttribute(M03_NAME, Float.toString(_matround(matrix[3])));
		element.setAttribute(M10_NAME, Float.toString(_matround(matrix[4])));
		element.setAttribute(M11_NAME, Float.toString(_matround(matrix[5])));
		element.setAttribute(M12_NAME, Float.toString(_matround(matrix[6])));
		element.setAttribute(M13_NAME, Float.toString(_matround(matrix[7])));
		element.setAttribute(M20_NAME, Float.toString(_matround(matrix[8])));
		element.setAttribute(M21_NAME, Float.toString(_matround(matrix[9])));
		element.setAttribute(M22_NAME, Float.toString(_matround(matrix[10])));
		element.setAttribute(M23_NAME, Float.toString(_matround(matrix[11])));

		return element;
	}


	/**
	 * Constructs an AffineTransform3D object from a DOM Element previously returned
	 * by a call to createXMLElement().
	 *
	 * @param element a DOM Element previously returned by a call to createXMLElement().
	 * @throws ParseException if the element is not in the right format.
	 */
	public AffineTransform3D(Element element)
		throws ParseException
	{
		try
		{
			float[] m = new float[12];
			// Attributes m00 to m23 map to row-major indices 0 to 11. set12 then restores the 0 0
			// 0 1 bottom row.
			m[0] = Float.parseFloat(element.getAttribute(M00_NAME));
			m[1] = Float.parseFloat(element.getAttribute(M01_NAME));
			m[2] = Float.parseFloat(element.getAttribute(M02_NAME));
			m[3] = Float.parseFloat(element.getAttribute(M03_NAME));
			m[4] = Float.parseFloat(element.getAttribute(M10_NAME));
			m[5] = Float.parseFloat(element.getAttribute(M11_NAME));
			m[6] = Float.parseFloat(element.getAttribute(M12_NAME));
			m[7] = Float.parseFloat(element.getAttribute(M13_NAME));
			m[8] = Float.parseFloat(element.getAttribute(M20_NAME));
			m[9] = Float.parseFloat(element.getAttribute(M21_NAME));
			m[10] = Float.parseFloat(element.getAttribute(M22_NAME));
			m[11] = Float.parseFloat(element.getAttribute(M23_NAME));
			this.set12(m);
		}
		catch (NumberFormatException | DOMException | NullPointerException e)
		{
			// Any parse or DOM failure surfaces as a ParseException with error offset 0.
			throw new ParseException("could not parse AffineTransform3D from XML: " + e.getMessage(), 0);
		}

	} // constructor from Element


	/**************************************** TEST METHODS ******************************************/

	private static final int N_TEST = 1000;

	/**
	 * Tests the logic of this class. Runs a set of tests, and then exits.
	 *
	 * @param args command line arguments (ignored).
	 */
	public static void main(String[] args)
	{
		// The fixed seed makes the loop repeatable, but the averaging test below uses unseeded
		// Math.random.
		Random rand = new Random(1);

		System.out.println("Testing AffineTransform3D: ");

		Twiddler t = new Twiddler();
		for (int i = 0; i < N_TEST; i++)
		{
			t.twiddle();

			// choose some random rotation matrix
			AffineTransform3D rotX = new AffineTransform3D();
			float angX = (float) (rand.nextFloat() * Math.PI / 2.0 - Math.PI / 4.0);
			rotX.rotX(angX);  // rotation

			AffineTransform3D rotY = new AffineTransform3D();
			float ryt = (float) (rand.nextFloat() * Math.PI / 2.0 - Math.PI / 4.0);
			rotY.rotY(ryt);

			AffineTransform3D rotZ = new AffineTransform3D();
			float angZ = (float) (rand.nextFloat() * Math.PI / 2.0 - Math.PI / 4.0);
			rotZ.rotZ((float) (Math.PI / 2.0));

			// random translation
			float tx = rand.nextFloat() * 100.0f - 50.0f;
			float ty = rand.nextFloat() * 100.0f - 50.0f;
			float tz = rand.nextFloat() * 100.0f - 50.0f;
			AffineTransform3D trans = new AffineTransform3D();
			trans.setTranslation(new Vector3f(tx, ty, tz));

			// random scaling
			float xScale = 1.0f + rand.nextFloat() * 0.1f - 0.05f;
			float yScale = 1.0f + rand.nextFloat() * 0.1f - 0.05f;
			float zScale = 1.0f + rand.nextFloat() * 0.1f - 0.05f;
			AffineTransform3D scale = new AffineTransform3D();
			scale.setScale(new Vector3d(xScale, yScale, zScale));

			// affine transformation combines all of them
			AffineTransform3D aff = new AffineTransform3D();
			aff.mul(rotX);
			aff.mul(rotY);
			aff.mul(rotZ);
			aff.mul(scale);
			aff.mul(trans);

			// starting point
			Point3f start = new Point3f(rand.nextFloat() * 100.0f - 50.0f,
				rand.nextFloat() * 100.0f - 50.0f,
				rand.nextFloat() * 100.0f - 50.0f);
			start = new Point3f(0.0f, 10.0f, 0.0f);
			Point3f end = new Point3f();

			// transform the point
			aff.transform(start, end);

			// make inverse affine transformation
			AffineTransform3D iAff = new AffineTransform3D();
			try
			{
				iAff.invert(aff);
			}
			catch (SingularMatrixException e)
			{
				System.err.println("AffineTransform3D; *** FAILED***: " + e.getMessage());
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}

			// check that it transforms back correctly
			Point3f endBack = new Point3f();
			iAff.transform(end, endBack);
			// The round trip must match within 1e-5 in each coordinate.
			if (!endBack.epsilonEquals(start, 1.0e-5f))
			{
				System.err.println("Affine transform is:");
				System.err.println(aff.toPrintString());
				System.err.println("Point " + start + " transforms to " + end);
				System.err.println("Inverse Affine transform is:");
				System.err.println(iAff.toPrintString());
				System.err.println("Inverse transforms to " + endBack);
				System.err.println("AffineTransform3D ***FAILED***");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}

			AffineTransform3D hf = aff.sqrt();
			Point3f heEnd = new Point3f();
			hf.transform(start, heEnd);
			Point3f hiBack = new Point3f();
			AffineTransform3D heBack = new AffineTransform3D(hf);
			heBack.mul(iAff);
			heBack.transform(end, hiBack);

			Matrix4d m4 = new Matrix4d();
			aff.get(m4);
			hf.get(m4);

			if (!heEnd.epsilonEquals(hiBack, 1.0e-5f))
			{
				System.err.println("On iteration " + i);
				System.err.println("Half way pos=" + heEnd + ", half way back pos=" + hiBack);
				System.err.println("AffineTransform3D ***FAILED***");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}

		}  // end N_TEST iterations

		t.done();

		//
		// test the average method
		//
		List<AffineTransform3D> l = new LinkedList<AffineTransform3D>();
		// Each pair is a transform and its opposite: the translations cancel in the mean, and the
		// halved angles of +theta and -theta about the same axis compose to the identity.
		for (int i = 0; i < 1; i++)
		{
			Vector3d trans = new Vector3d(Math.random(),
				Math.random(),
				Math.random());
			double axx = Math.random();
			double axy = Math.random();
			double axz = Math.random();
			double theta = Math.random();
			AxisAngle4d ap = new AxisAngle4d(axx, axy, axz, theta);

			Transform3D t3 = new Transform3D();
			t3.setRotation(ap);
			t3.setTranslation(trans);

			l.add(new AffineTransform3D(t3));

			// now move it along the way by the negative of the transform
			trans.scale(-1.0);
			ap.angle *= -1.0;

			Transform3D t4 = new Transform3D();
			t4.setRotation(ap);
			t4.setTranslation(trans);
			l.add(new AffineTransform3D(t4));
		}

		System.out.println("AffineTransform3D: testing averaging of transforms.");
		AffineTransform3D avg = average(l);
		System.out.println("Average transform is " + avg);
		double[] a = new double[16];
		avg.get(a);
		// The test passes only if getBestType classifies the average as the identity.
		if (avg.getBestType() != Transform3D.IDENTITY)
		{
			System.err.println("ERROR: expected average transform to be identity transform, got " + avg);
			System.err.println("AffineTransform3D ***FAILED***");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}


		System.out.println("AffineTransform3D: ***PASSED***");
		System.exit(ExitStatus.NORMAL.getStatus());
	}

}
