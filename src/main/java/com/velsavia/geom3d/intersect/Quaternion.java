package com.velsavia.geom3d.intersect;

/**
 * A rotation quaternion with x, y, z and w components.
 */
public class Quaternion
{
	/**
	 * Components in order x,y,z,w.
	 */
	private float[] components = new float[]{0f, 0f, 0f, 1f};
	/**
	 * Indices into components. A packed axis-angle array keeps its angle at index 3, the same slot
	 * as W_INDEX.
	 */
	static final	int X_INDEX = 0, Y_INDEX = 1, Z_INDEX = 2, W_INDEX = 3;
	/**
	 * slerp switches to linear weights when 1 - |cos theta| is no more than this.
	 */
	static final	float EPSILON = 1e-5f; 

	
	/**
	 * Construct a quaternion with no rotation, components {0, 0, 0, 1} (x, y, z, w).
	 */
	public Quaternion()
	{
	}
	
	/**
	 * Construct from an axis and a rotation angle about that axis in radians.
	 * @param axis		the rotation axis
	 * @param angle		the rotation angle in radians
	 */
	public Quaternion(float[] axis, float angle)
	{
		// sin( angle / 2) * axis
		float sinHalfAngle = (float)(Math.sin(angle/2.0));
		// The axis is not normalised here, so the result is a unit quaternion only for a unit
		// axis. Example: axis (0, 0, 1) and angle PI/2 give (0, 0, 0.7071, 0.7071).
		this.components[X_INDEX] = sinHalfAngle * axis[0]; 
		this.components[Y_INDEX] = sinHalfAngle * axis[1];
		this.components[Z_INDEX] = sinHalfAngle * axis[2];
		this.components[W_INDEX] = (float)(Math.cos(angle/2.0));
	}

	
	/**
	 * Construct from an axis and a rotation angle about that axis in radians, packed into an array.
	 * @param offset		the offset into the array to pack down
	 * @param axisAngle		the packed rotation axis and angle (axis = 0-2, angle = 3)
	 */
	public Quaternion(int offset, float[] axisAngle)
	{
		// sin( angle / 2) * axis
		float sinHalfAngle = (float)Math.sin(axisAngle[offset+3]/2.0);
		// Reads four floats from offset: the axis at offset to offset+2 and the angle at offset+3.
		// The axis must be unit length for a unit result.
		this.components[X_INDEX] = sinHalfAngle * axisAngle[offset+X_INDEX]; 
		this.components[Y_INDEX] = sinHalfAngle * axisAngle[offset+Y_INDEX];
		this.components[Z_INDEX] = sinHalfAngle * axisAngle[offset+Z_INDEX];
		this.components[W_INDEX] = (float)(Math.cos(axisAngle[offset+3]/2.0));
	}

	
	/**
	 * Copy constructor.
	 * @param other
	 */
	public Quaternion(Quaternion other)
	{
		// Values are copied into this object's own array, so later changes to either quaternion
		// leave the other alone.
		this.components[X_INDEX] = other.components[X_INDEX];
		this.components[Y_INDEX] = other.components[Y_INDEX];
		this.components[Z_INDEX] = other.components[Z_INDEX];
		this.components[W_INDEX] = other.components[W_INDEX];
	}
	
	
	/**
	 * Construct from raw components array 
	 * @param components
	 */
	private Quaternion(float[] components)
	{
		// The array is kept, not copied. Callers pass a freshly built array that nothing else
		// holds.
		this.components = components;
	}
	
	
	/**
	 * Work out the axis and angle between two vectors as an axis-angle component array.
	 * @param vector1	the start vector
	 * @param vector2	the end vector
	 * @return			the axis angle components (first three are axis, last is angle).
	 */
	public static float[] axisAngleBetween(float[] vector1, float[] vector2)
	{	
		// need the cosine of the angle AND the angle
		Vector3 rotationAxis = new Vector3();
		// The dot product is used as the cosine of the angle, so both vectors must be unit length.
		// The cross product gives the axis, turning vector1 toward vector2.
		rotationAxis.setCross(vector1, vector2);
		return axisAngle(rotationAxis, Vector3.dotArrays(vector1, vector2), vector2);
	}

	
	/**
	 * Get the axis angle that takes the canonical x,y or z axis onto the specified vector.
	 * @param whichAxis		0 for x, 1 for y or 2 for z.
	 * @param vector		the vector
	 */
	public static float[] axisAngleForAxis(int whichAxis, float[] vector)
	{
		Vector3 perpAxis = new Vector3();
		// perpAxis is the canonical axis crossed with the vector, and vector[whichAxis] is their
		// dot product. For X_INDEX, (1,0,0) x (vx,vy,vz) = (0, -vz, vy). The vector must be unit
		// length for that dot product to be the cosine.
		switch (whichAxis)
		{
		case X_INDEX:
			perpAxis.set(0f, -vector[Z_INDEX], vector[Y_INDEX]);
			break;
		case Y_INDEX:
			perpAxis.set(vector[Z_INDEX], 0f, -vector[X_INDEX]);
			break;
		case Z_INDEX:
			perpAxis.set(-vector[Y_INDEX], vector[X_INDEX], 0f);
			break;
		}
		return axisAngle(perpAxis, vector[whichAxis], vector);	
	}
	
	
	/**
	 * Work out the axis an angle that rotates one vector onto another.
	 * @param rotationAxis		the general rotation axis
	 * @param cosAngle			the cos of the rotation angle
	 * @param otherVector		the other vector in the axis-angle pair
	 * @return					the axis-angle components as a packed array,
	 *							in x,y,z,a order.
	 */
	private static float[] axisAngle(Vector3 rotationAxis, double cosAngle, float[] otherVector)
	{
		float[] axisAngle = new float[4];
		// normalize() never returns a negative length, so that test fails only for NaN. Cosines at
		// or beyond +-1 also take this branch, so acos below only sees values strictly inside (-1,
		// 1).
		if (!(rotationAxis.normalize() >= 0f && cosAngle < 1.0 && cosAngle > -1.0)) // degenerate case
		{
			if (cosAngle > 0.0) // they're the same vector
			{
				// Parallel vectors: axis (1, 0, 0) and angle 0, with the other entries still zero.
				axisAngle[0] = 1f; // get rid of axis
				return axisAngle;
			}
			else
			{
				// Otherwise the angle is PI about an axis perpendicular to the rotation axis.
				// orthogonalTo fills only indices 0 to 2 and leaves the angle in place.
				axisAngle[3] = (float)Math.PI; // angle is PI
				// axis is perpendicular to the rotation axis
				Vector3.orthogonalTo(rotationAxis.components, axisAngle);
				return axisAngle;
			}
		}
		
		
		// The axis is unit length here, and acos gives an angle strictly between 0 and PI.
		System.arraycopy(rotationAxis.components, 0, axisAngle, 0, 3); 
		axisAngle[3] = (float)Math.acos(cosAngle);
		
		return axisAngle;
	}

	
	/**
	 * Reset to no rotation.
	 */
	public final void reset()
	{
		// w = 1 with a zero vector part is the no-rotation quaternion.
		this.components[W_INDEX] = 1f;
		this.components[X_INDEX] = this.components[Y_INDEX] = this.components[Z_INDEX] = 0f;
	}
	
	
	/**
	 * Keep only the y-rotation component of this quaternion.
	 * The x and z components are zeroed and the quaternion is re-normalised.
	 */
	public void keepYRotation()
	{
		// This leaves (0, y, 0, w) and rescales it. If y and w are both zero, normalize() resets
		// to no rotation.
		this.components[Z_INDEX] = this.components[X_INDEX] = 0f;
		this.normalize();
	}
	

	/**
	 * Zero the z component of the quaternion.
	 * Also re-normalise the quaternion.
	 */
	public void zeroZComponent()
	{
		this.components[Z_INDEX] = 0f;
		this.normalize();		// keep normalized
	}
	
	
	
	/**
	 * Normalize the quaternion.
	 * A zero quaternion is reset to no rotation.
	 */	
	public final void normalize()
	{
		// compute magnitude of the quaternion
		float mag = (float)Math.sqrt( this.components[X_INDEX] * this.components[X_INDEX] + 
						 this.components[Y_INDEX] * this.components[Y_INDEX] + 
						 this.components[Z_INDEX] * this.components[Z_INDEX] +
						 this.components[W_INDEX] * this.components[W_INDEX] );

		// Only an exact zero magnitude is reset. Any nonzero magnitude, however small, is scaled
		// to unit length.
		if (mag == 0)
		{
			System.out.println("bad quaternion. reset.");
			this.reset();
		}
		else
		{
			float invMag = 1.0f / mag;
			this.components[X_INDEX] *= invMag;
			this.components[Y_INDEX] *= invMag;
			this.components[Z_INDEX] *= invMag;
			this.components[W_INDEX] *=	invMag;
		}
	}
	
	
	/**
	 * Convert this quaternion to an axis/angle representation.
	 * @return		the angle-axis array, with x, y and z components followed by the
	 *				angle in the fourth array component.
	 */
	public final float[] getAxisAngle()
	{
		// Assumes a unit quaternion, since acos needs w in [-1, 1]. The angle returned is 2 *
		// acos(w), in [0, 2*PI]. Example: w = 0.7071 gives half angle PI/4, sine 0.7071 and angle
		// PI/2.
		float[] result = new float[4];
		// extract the half angle
		double halfAngle = Math.acos(this.components[W_INDEX]);
		float sinHalfAngle = (float)Math.sin(halfAngle);
		
		// Exact comparison: only a zero half angle, meaning w exactly 1, takes the else branch.
		// Values near 1 still divide by a small sine.
		if (sinHalfAngle != 0.0f)
		{
			result[0] = this.components[X_INDEX]/sinHalfAngle;  // normalise the axis
			result[1] = this.components[Y_INDEX]/sinHalfAngle;  // normalise the axis
			result[2] = this.components[Z_INDEX]/sinHalfAngle;  // normalise the axis
			result[3] = 2f*(float)halfAngle;
		}
		else // zero angle rotation
		{
			// No rotation is reported as angle 0 about a fixed axis (1, 0, 0).
			result[0] = 1f; // rotate about x axis
			result[2] = 0;	// z component of axis
			result[1] = 0f;	// y component of axis
			result[3] = (float)(0.0); 
		}
		
		return result;
	}
	
	
	/**
	 * Multiply two quaternions.
	 * @param q1	first quaternion
	 * @param q2	second quaternion
	 * @return		a new Quaternion being the product.
	 */
	public final static Quaternion multiply(Quaternion q1, Quaternion q2)
	{
		// Products do not commute. Rotating a vector by q1 * q2 applies q2 first, then q1.
		return new Quaternion(multiplyComponents(q1, q2));
	}
	
	
	/**
	 * Multiply this quaternion by another, in place.
	 * This quaternion is OVERWRITTEN with the result.
	 * @param q		the quaternion to multiply by.
	 */
	public final void multiplyBy(Quaternion q)
	{
		// this = this * q, so q's rotation is applied before this one's. A new array replaces the
		// old one, so q may be this object itself.
		this.components = multiplyComponents(this, q);
	}
	
	
	/**
	 * Pre-multiply this quaternion by another.
	 * @param q		the quaternion to pre-multiply by.
	 */
	public final void premultiplyBy(Quaternion q)
	{
		// this = q * this, so q's rotation is applied after this one's.
		this.components = multiplyComponents(q, this);
	}

	
	/**
	 * Multiply two quaternions.
	 * @param q1	first quaternion.
	 * @param q2	second quaternion.
	 * @return		the product components (a new float array)
	 */
	private final static float[] multiplyComponents(Quaternion q1, Quaternion q2)
	{
		// Hamilton product. The vector part is w1*v2 + w2*v1 + v1 x v2 and the scalar part is
		// w1*w2 - v1.v2. Example: (1,0,0,0) times (0,1,0,0), i times j, gives (0,0,1,0), k.
		// Results go into a new array, so q1 and q2 may be the same object.
		float[] result = new float[4];
		float[] components1 = q1.components;
		float[] components2 = q2.components;
		float w1 = q1.components[W_INDEX];
		float w2 = q2.components[W_INDEX];
		
		result[X_INDEX] = w1 * components2[X_INDEX] + w2 * components1[X_INDEX] + components1[Y_INDEX] * components2[Z_INDEX] - components1[Z_INDEX] * components2[Y_INDEX];  // cross product 
		result[Y_INDEX] = w1 * components2[Y_INDEX] + w2 * components1[Y_INDEX] + components1[Z_INDEX] * components2[X_INDEX] - components1[X_INDEX] * components2[Z_INDEX];  // cross product
		result[Z_INDEX] = w1 * components2[Z_INDEX] + w2 * components1[Z_INDEX] + components1[X_INDEX] * components2[Y_INDEX] - components1[Y_INDEX] * components2[X_INDEX];  // cross product
		float dot = 0f;
		for (int i=0; i < 3; i++)
		{
			dot += components1[i] * components2[i];
		}
		result[W_INDEX] = w1 * w2 - dot;
		
		return result;
	}
	
	
	/**
	 * Spherical linear interpolation.
	 * Interpolation between two rotations on the 4D sphere of unit quaternions.
	 * If the quaternions point in opposite directions, the second is negated.
	 * Nearly parallel quaternions are interpolated linearly.
	 * @param q1		the start quaternion.
	 * @param q2		the end quaternion.
	 * @param t			the parameter (0 =  first quaternion, 1 = second quaternion)
	 * @return			A new quaternion being the interpolated product.
	 */
	public static Quaternion slerp(Quaternion q1, Quaternion q2, float t)
	{
		float[] components1 = q1.components;
		float[] components2 = q2.components;
		float[] result = new float[4]; /* output */
		boolean opposite;
		double beta;
		double tWeight;
		double omega;
				
		double cosTheta = components1[X_INDEX] * components2[X_INDEX] + 
					      components1[Y_INDEX] * components2[Y_INDEX] + 
					      components1[Z_INDEX] * components2[Z_INDEX] + 
					      components1[W_INDEX] * components2[W_INDEX];
		// q and -q give the same rotation. Flipping the dot's sign here, and q2's weight below,
		// takes the shorter arc.
		if ( (opposite = cosTheta < 0.0f) )
		{
			cosTheta = -cosTheta;
		}
		// When cosTheta is within EPSILON of 1, sinOmega is near zero and the sine ratios would
		// divide by almost nothing. Plain linear weights are used instead, and that result is not
		// renormalised.
		if ( 1f - cosTheta > EPSILON)   // standard case
		{
			omega = Math.acos(cosTheta);                        // extract theta from dot product's cos theta
			double sinOmega = Math.sin(omega);
			// Example: cosTheta 0 gives omega PI/2, and at t = 0.5 both weights are sin(PI/4) =
			// 0.7071.
			beta = Math.sin((1.0 - t) * omega) / sinOmega;
			tWeight = Math.sin(t * omega) / sinOmega;
		}

		// our two quaternions are practically parallel, so lerp will suffice
		else
		{
			beta = 1.0 - t;
			tWeight = t;
		}

		if (opposite)
		{
			tWeight = -tWeight;
		}
		for (int i = 0; i < 4; i++)
		{
			result[i] = (float)(beta * components1[i] + tWeight * components2[i]);
		}
		return new Quaternion(result);                         // return the interpolated quaternion
	}
		

	
	/**
	 * Get the image of one of the canonical axes under the rotation of this quaternion.
	 * @param whichComponent		the axis; one of the X_INDEX, Y_INDEX and Z_INDEX constants.
	 * @return					the rotated axis as a new 3-element vector.
	 */
	public float[] partialDerivative(int whichComponent)
	{
		// Returns column whichComponent of the rotation matrix, the same as rotateVector applied
		// to that unit axis. whichComponent must be 0, 1 or 2. Example: (0, 0, 0.7071, 0.7071)
		// with X_INDEX gives (0, 1, 0).
		float[] answer = new float[3];
		float[] components = this.components;
		float w = this.components[W_INDEX];

		// The diagonal term 2w^2 - 1 goes on the chosen axis only; the other two entries start at
		// zero.
		answer[whichComponent] = 2 * w * w - 1f;
		
		// trig terms
		float trigFactor = 2f * w;
		switch (whichComponent)
		{
			case X_INDEX:
				answer[Y_INDEX] = trigFactor * components[Z_INDEX]; 
				answer[Z_INDEX] =-trigFactor * components[Y_INDEX];
				break;
			case Y_INDEX:	
				answer[X_INDEX] =-trigFactor * components[Z_INDEX]; 
				answer[Z_INDEX] = trigFactor * components[X_INDEX]; 
				break;
			case Z_INDEX:
				answer[X_INDEX] = trigFactor * components[Y_INDEX]; 
				answer[Y_INDEX] =-trigFactor * components[X_INDEX]; 
				break;
		}
				
		// rank-1 quadratic terms
		float quadFactor = 2.0f * components[whichComponent];
		// 2 * q[k] * q is added to all three entries, the diagonal included, on top of the terms
		// set above.
		answer[X_INDEX] += quadFactor * components[X_INDEX];
		answer[Y_INDEX] += quadFactor * components[Y_INDEX];
		answer[Z_INDEX] += quadFactor * components[Z_INDEX];

		return answer;
	}


	
	/**
	 * Rotate a vector using this quaternion.
	 * This is mathematically equivalent to converting the quaternion
	 * to an axis angle, converting the axis angle to a rotation matrix, and
	 * rotating the vector by that, done in a single operation.
	 * @param vector	the vector to rotate.
	 * @return			a new vector being the rotated vector.
	 */
	public float[] rotateVector(float[] vector)
	{
		// Computes v' = (2w^2 - 1) v + 2 (q.v) q + 2w (q x v). A unit quaternion is assumed;
		// otherwise the result is also scaled. Example: (0, 0, 0.7071, 0.7071), a quarter turn
		// about z, maps (1, 0, 0) to (0, 1, 0).
		float[] answer = new float[3];
		float[] components = this.components;
		float w = this.components[W_INDEX];

		// rotate the vector v
		
		// constant term
		float factor = 2f * w;
		float constant = factor * w - 1f;

		// rank-1 linear terms
		factor = 2.0f * (components[X_INDEX]*vector[X_INDEX] + components[Y_INDEX]*vector[Y_INDEX] + components[Z_INDEX]*vector[Z_INDEX]);
		answer[X_INDEX] = constant * vector[X_INDEX] + factor * components[X_INDEX];
		answer[Y_INDEX] = constant * vector[Y_INDEX] + factor * components[Y_INDEX];
		answer[Z_INDEX] = constant * vector[Z_INDEX] + factor * components[Z_INDEX];

		// trig terms
		factor= 2f * w;
		answer[X_INDEX] += factor * (components[Y_INDEX]*vector[Z_INDEX] - components[Z_INDEX]*vector[Y_INDEX]);
		answer[Y_INDEX] += factor * (components[Z_INDEX]*vector[X_INDEX] - components[X_INDEX]*vector[Z_INDEX]);
		answer[Z_INDEX] += factor * (components[X_INDEX]*vector[Y_INDEX] - components[Y_INDEX]*vector[X_INDEX]);

		return answer;
	}


	/**
	 * Rotate a point about a centre
	 * @param point		the point to rotate
	 * @param ctr		the rotation centre as x,y,z
	 * @return			the rotated point as x,y,z
	 */
	public float[] rotatePointAbout(float[] point, float[] ctr)
	{
		// Translate to the centre, rotate, then translate back. Neither input array is changed,
		// and a new array is returned.
		float[] offset = new float[3];	// offset from centre
		offset[X_INDEX] = point[X_INDEX] - ctr[X_INDEX];
		offset[Y_INDEX] = point[Y_INDEX] - ctr[Y_INDEX];
		offset[Z_INDEX] = point[Z_INDEX] - ctr[Z_INDEX];
		
		float[] rotOffset = this.rotateVector(offset);
		float[] rotPoint = new float[3];
		rotPoint[X_INDEX] = rotOffset[X_INDEX] + ctr[X_INDEX];
		rotPoint[Y_INDEX] = rotOffset[Y_INDEX] + ctr[Y_INDEX];
		rotPoint[Z_INDEX] = rotOffset[Z_INDEX] + ctr[Z_INDEX];
		return rotPoint;
	}
		  
}
