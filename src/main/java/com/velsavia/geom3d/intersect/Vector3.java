package com.velsavia.geom3d.intersect;

/**
 * A light-weight 3-dimensional float vector.
 */
public final class Vector3
{
	/**
	 * Public and mutable. Ray and Quaternion read it directly, and it is passed as a plain array
	 * to the static helpers.
	 */
	public	float[]	components = new float[3]; // x, y, z components
	public	static final int X_INDEX = 0, Y_INDEX = 1, Z_INDEX = 2;
	/**
	 * slerpArrays treats a dot product within this of +1 or -1 as parallel or antiparallel.
	 */
	static final	float EPSILON = 1e-5f; 
	
	
	
	/**
	 * Constructor, all components zero.
	 */
	public Vector3()
	{
	}
	
	
	/**
	 * Constructor.
	 * @param x	x component
	 * @param y	y component
	 * @param z	z component
	 */
	public Vector3(float x, float y, float z)
	{
		this.components[X_INDEX] = x;
		this.components[Y_INDEX] = y;
		this.components[Z_INDEX] = z;
	}
	

	/**
	 * Constructor; copy from an array
	 * @param p	e.g. a point
	 */
	public Vector3(float[] p)
	{
		this.components[X_INDEX] = p[0];
		this.components[Y_INDEX] = p[1];
		this.components[Z_INDEX] = p[2];
	}
	

	/**
	 * Set the component of this vector.
	 * @param x			desired x component
	 * @param y			desired y component
	 * @param z			desired z component
	 */
	public void set(float x, float y, float z)
	{
		this.components[X_INDEX] = x;
		this.components[Y_INDEX] = y;
		this.components[Z_INDEX] = z;
	}
	
	/**
	 * Set the component of this vector.
	 * @param p			the array to copy from
	 */
	public void set(float[] p)
	{
		this.components[X_INDEX] = p[0];
		this.components[Y_INDEX] = p[1];
		this.components[Z_INDEX] = p[2];
	}
	

	/**
	 * Set the component of this vector, from another vector.
	 * @param v			vector to copy from
	 */
	public void set(Vector3 v)
	{
		this.components[X_INDEX] = v.components[X_INDEX];
		this.components[Y_INDEX] = v.components[Y_INDEX];
		this.components[Z_INDEX] = v.components[Z_INDEX];
	}
	
	
	/**
	 * Negate a vector, in place.
	 */
	public void negate()
	{
		this.components[X_INDEX] = -this.components[X_INDEX];
		this.components[Y_INDEX] = -this.components[Y_INDEX];
		this.components[Z_INDEX] = -this.components[Z_INDEX];
	}
	

	/**
	 * Add another vector to this one.
	 * @param v		the other vector.
	 */
	public void add(Vector3 v)
	{
		this.components[X_INDEX] += v.components[X_INDEX];
		this.components[Y_INDEX] += v.components[Y_INDEX];
		this.components[Z_INDEX] += v.components[Z_INDEX];
	}
	

	/**
	 * Add another vector to this one.
	 * @param v		the other vector.
	 */
	public void add(float[] v)
	{
		this.components[X_INDEX] += v[0];
		this.components[Y_INDEX] += v[1];
		this.components[Z_INDEX] += v[2];
	}
	

	/**
	 * Subtract another vector from this.
	 * @param v		the other vector.
	 */
	public void subtract(Vector3 v)
	{
		this.components[X_INDEX] -= v.components[X_INDEX];
		this.components[Y_INDEX] -= v.components[Y_INDEX];
		this.components[Z_INDEX] -= v.components[Z_INDEX];
	}
	

	/**
	 * Subtract another vector from this.
	 * @param v		the other vector.
	 */
	public void subtract(float[] v)
	{
		this.components[X_INDEX] -= v[0];
		this.components[Y_INDEX] -= v[1];
		this.components[Z_INDEX] -= v[2];
	}
	

	/**
	 * Add a number of multiples of another vector to this one.
	 * @param multiple	number of multiples
	 * @param v			other vector
	 */
	public void addScaled(float multiple, Vector3 v)
	{
		this.components[X_INDEX] += multiple * v.components[X_INDEX];
		this.components[Y_INDEX] += multiple * v.components[Y_INDEX];
		this.components[Z_INDEX] += multiple * v.components[Z_INDEX];
	}
	

	/**
	 * Add a number of multiples of another vector to this one.
	 * @param multiple	number of multiples
	 * @param v			other vector
	 */
	public void addScaled(float multiple, float[] v)
	{
		this.components[X_INDEX] += multiple * v[0];
		this.components[Y_INDEX] += multiple * v[1];
		this.components[Z_INDEX] += multiple * v[2];
	}
	

	/**
	 * Set this vector to a base vector plus a number of multiples of another vector.
	 * @param dest		base vector
	 * @param multiple	number of multiples
	 * @param v			other vector
	 */
	public void setScaledSum(float[] dest, float multiple, float[] v)
	{
		this.components[X_INDEX] = dest[0] + multiple * v[0];
		this.components[Y_INDEX] = dest[1] + multiple * v[1];
		this.components[Z_INDEX] = dest[2] + multiple * v[2];
	}
	

	/**
	 * Scale the components of this vector.
	 * 		@param multiple		multiple of each component, e.g. 2 for twice as big, 0.1 for one tenth.
	 */
	public void scale(float multiple)
	{
		this.components[X_INDEX] *= multiple;
		this.components[Y_INDEX] *= multiple;
		this.components[Z_INDEX] *= multiple;
	}

	
	/**
	 * Scale the components of a vector array.
	 * 		@param multiple		multiple of each component, e.g. 2 for twice as big, 0.1 for one tenth.
	 */
	public static void scaleArray(float[] components, float multiple)
	{
		components[X_INDEX] *= multiple;
		components[Y_INDEX] *= multiple;
		components[Z_INDEX] *= multiple;
	}

	
	/**
	 * Find the dot product of two vectors. This is the sum of the products of the
	 * components. For unit vectors it is the cosine of the angle between them.
	 * @param v1	the first vector
	 * @param v2	the second vector
	 * @return		the dot product.
	 */
	public static float dot(Vector3 v1, Vector3 v2)
	{
		return (v1.components[X_INDEX] * v2.components[X_INDEX] + v1.components[Y_INDEX] * v2.components[Y_INDEX] + 
				v1.components[Z_INDEX] * v2.components[Z_INDEX]);
	}
	

	/**
	 * Find the dot product of two arrays describing vectors. This is the sum of the products of the
	 * components. For unit vectors it is the cosine of the angle between them.
	 * @param v1	the first vector, as 3-element array.
	 * @param v2	the second vector, as 3-element array.
	 * @return		the dot product.
	 */
	public static float dotArrays(float[] v1, float[] v2)
	{
		return (v1[X_INDEX] * v2[X_INDEX] + v1[Y_INDEX] * v2[Y_INDEX] + 
				v1[Z_INDEX] * v2[Z_INDEX]);
	}
	

	/**
	 * Calculate the cross product of two vectors: this = u x v.
	 * The cross product is a vector with length |A||B| sin(theta), i.e. the area of
	 * the parallelogram formed by the two vectors, and orthogonal to them according to the
	 * right-hand rule.
	 * @param u		first vector.
	 * @param v		second vector.
	 */
	public void setCross(Vector3 u, Vector3 v)
	{
		setCross(u.components, v.components);
	}

	/**
	 * Calculate the cross product of two vectors: this = u x v.
	 * The cross product is a vector with length |A||B| sin(theta), i.e. the area of
	 * the parallelogram formed by the two vectors, and orthogonal to them according to the
	 * right-hand rule.
	 * @param u		first vector.
	 * @param v		second vector.
	 */
	public void setCross(float[] u, float[] v)
	{
		// u and v must not be this vector's own components array. The new x is written before the
		// y and z rows read u and v.
		this.components[X_INDEX] = u[Y_INDEX]*v[Z_INDEX] - u[Z_INDEX]*v[Y_INDEX];
		this.components[Y_INDEX] = u[Z_INDEX]*v[X_INDEX] - u[X_INDEX]*v[Z_INDEX];
		this.components[Z_INDEX] = u[X_INDEX]*v[Y_INDEX] - u[Y_INDEX]*v[X_INDEX]; 
	}

	
	/**
	 * Normalize the vector. After this operation, the vector will have
	 * unit length. Zero vectors unchanged.
	 * @returns	the original length.
	 */
	public float normalize()
	{
		// Returns the length before scaling. A zero vector is left unchanged and 0 is returned.
		float oldLength = (float)Math.sqrt(Vector3.dot(this, this));
		if (oldLength > 0f)
		{
			this.scale(1f / oldLength);
		}
					
		return oldLength;	// may be zero
	}

	
	/**
	 * Get an orthogonal vector to the one specified.
	 * @param orig	the original vector
	 * @param perp	the perpendicular vector (result)
	 */
	public static void orthogonalTo(float[] orig, float[] perp)
	{
		// The inputs are read into locals first, so perp may be the same array as orig.
		float tx = orig[X_INDEX];	
		float ty = orig[Y_INDEX];
		float tz = orig[Z_INDEX];

		// The larger of |x| and |z| picks (-y, x, 0) or (0, z, -y). Each has zero dot product with
		// orig and length at least that larger component, so only an all-zero orig gives zero
		// length. Example: (0, 1, 0) gives (0, 0, 1).
		if (Math.abs(tx) > Math.abs(tz)) // x component > z component
		{
			// The sign choice keeps perp[1] equal to |x| here, or |z| in the other branch, so it
			// is never negative.
			if (tx > 0f)
			{
				perp[0] = -ty; 
				perp[1] = tx;
				perp[2] = 0f;
			}
			else
			{
				perp[0] = ty; 
				perp[1] = -tx;
				perp[2] = 0f;
			}
		}
		else 
		{
			if (tz > 0f)
			{
				perp[0] = 0f; 
				perp[1] = tz;
				perp[2] = -ty;
			}
			else
			{
				perp[0] = 0f; 
				perp[1] = -tz;
				perp[2] = ty;
			}
		}
		// normalise the component
		float len = (float)Math.sqrt(Vector3.dotArrays(perp, perp));
		// For an all-zero orig, perp stays zero and a message goes to standard error; no exception
		// is thrown.
		if (len > 0)
		{
			Vector3.scaleArray(perp, 1f / len);
		}
		else
		{
			System.err.println("getOrthogonalVector. internal error on vector " + Vector3.format(orig));
		}
	}

	
	/**
	 * Get the angle of a vector relative to the y-axis (0, 1, 0).
	 * @param v	the vector in any orientation
	 * @return	the angle in radians.
	 */
	public static float angleOf(Vector3 v)
	{
		// Only the x and z components of v matter. The result is the angle of (vx, vz) from +z,
		// negated when vx > 0. Examples: (0, 0, 1) gives 0 and (1, 0, 0) gives -PI/2. A vector
		// along y leaves both helpers zero and gives PI/2.
		Vector3 rotationAxis = new Vector3();  // our rotation axis
		Vector3 vector = new Vector3(0f, 1f, 0f); // find the angle from y-axis
		Vector3 otherVector = new Vector3();
			
		// calculate the two characteristic vectors as the cross between our vectors
		rotationAxis.setCross(vector, v);
		// rotationAxis = y x v = (vz, 0, -vx) and otherVector = (vx, 0, vz), both in the xz plane.
		otherVector.setCross(rotationAxis, vector);

		// normalise the vectors
		rotationAxis.normalize();
		otherVector.normalize();
		
		// the z components of the three axes
		Vector3 firstCol = new Vector3(rotationAxis.components[Z_INDEX], vector.components[Z_INDEX], otherVector.components[Z_INDEX]);

		float angle = (float)Math.acos(firstCol.components[2]);	// will be -PI to PI
		// rotationAxis z is -vx over the length, so the sign flips exactly when vx > 0.
		if (firstCol.components[0] < 0f)
		{
			angle  = -angle;
		}
		
		return angle;
	}

	
	/**
	 * Spherical linear interpolation between two vectors.
	 * 
	 * @param v1		first input vector.
	 * @param v1Offset	offset in v1.
	 * @param v2		second input vector.
	 * @param v2Offset	offset in v2.
	 * @param t			interpolation parameter between 0 and 1.
	 * @param result	the result
	 * @param resultOffset	the resultOffset to pack the result into.
	 */
	public static void slerpArrays(float[] v1, int v1Offset, float[] v2, int v2Offset, float t, float[] result, int resultOffset)
	{
		// copy out the inputs
		float[] a = new float[]{v1[v1Offset],v1[v1Offset+1],v1[v1Offset+2]};		// get to vector components
		// Inputs are copied before anything is written, so result may overlap v1 or v2. Both must
		// be unit vectors for the dot product to be a cosine.
		float[] b = new float[]{v2[v2Offset],v2[v2Offset+1],v2[v2Offset+2]};

		double  cosTheta, sinTheta, beta, t_p;

		// Within EPSILON of -1 the arc direction is undefined, so the else branch routes through a
		// vector perpendicular to a.
		if ((cosTheta = Vector3.dotArrays(a,b))+1 > EPSILON)
		{
		    // Near parallel, sinTheta is near zero, so linear weights replace the sine ratios.
		    // That result is not renormalised.
		    if (1-cosTheta>EPSILON)   // standard case
		    {
		        sinTheta = Math.sin(Math.acos(cosTheta));
		        beta = Math.sin((1.0-t)*Math.acos(cosTheta)) / sinTheta;
		        t_p  = Math.sin(t*Math.acos(cosTheta)) / sinTheta;
		    }
		    else                 // a and b really close together => linear interpolate should be ok
		    {
		        beta = 1.0-t;
		        t_p  = t;
		    }
		}
		else // near antiparallel case, cosTheta == -1
		{
			// interpolate through a vector perpendicular to a
			float[] perp = new float[3];
			Vector3.orthogonalTo(a, perp);		// get something perpendicular	
			// The first half runs from a to perp and the second from perp to b. Both halves give
			// perp alone at t = 0.5, so the path is continuous. Example: t = 0.25 gives weights
			// sin(PI/4) = 0.7071 each.
			if (t < 0.5)
			{
				beta = Math.sin((1-2f*t)*Math.PI/2.0);
				t_p  = Math.sin(t*Math.PI);
				b = perp;
			}
			else
			{
				beta = Math.sin((1-t)*Math.PI);
				t_p  = Math.sin((2f*t-1)*Math.PI/2.0);
				a = perp;
			}
		}
		// t_p is used to drop in b
		// beta is used to drop in a
		for (int i = 0; i < 3; i++)
		{
			result[resultOffset+i] = (float)(beta * a[i] + t_p * b[i]);
		}
	}


	/**
	 * Override of toString.
	 * @return	the vector, formatted as a string.
	 */
	@Override
	public String toString()
	{
		return Vector3.format(components);
	}

	
	
	/**
	 * Utility method to convert a vector into a string representation.
	 * @param v		the vector.
	 * @return		the vector as a string representation.
	 */
	public static String format(float[] v)
	{
		return "(" + v[X_INDEX] + ", " + v[Y_INDEX] + ", " + v[Z_INDEX] + ")";
	}

}
