package com.velsavia.image;

import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Interpolates image intensities in 3D volumes.
 * <p>
 * A general framework for volume interpolation. Instances are made by calling the static method
 * {@link #getInstance(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float, InterpolationType) getInstance()}.
 * The volume interpolation is done using helper classes that all extend the VolumeInterpolator class.
 * These classes are instantiated using the {@link #getInstance(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float, InterpolationType) getInstance()}
 * method, and may not be explicitly constructed.
 * <p>
 * Note that an instance of this class can only interpolate image data of a particular pixel data type. That is, if float
 * pixel data were supplied at instantiation, then only float pixel data can be interpolated on that object.  If different
 * data types are to be interpolated, either more instances of this class must be created, or the
 * {@link #getInstance(VolumeInterpolator, InterpolationType) getInstance()} method of this class may be used to
 * supply a VolumeInterpolator of a different type appropriately initialised.
 * <p>
 * Volumes are interpolated by sampling from a three-dimensional grid of regularly-spaced voxels, with
 * intensity values at each grid point. A voxel is a cuboidal volume. The centre of the grid is taken to coincide with
 * the centre of the middle voxel in the volume, as specified in the
 * {@link VolumeInterpolator#VolumeInterpolator(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float) constructor}.
 * If the grid has an even
 * number of any dimension, the grid will still have an absolute centre, but no voxel will fall on it, i.e. there will
 * not be a voxel mid-way between left and right, anterior and posterior, or superior and inferior.
 * <p>
 * For example, suppose that we have a 9 column x 5 row x 7 slice image with 0.8 x 0.8 x 1.0 mm voxel sizes.
 * The grid centre coincides with the centre of the voxel 4 columns and 2 rows from the top left, 3 slices from
 * the first slice of the volume.
 * <p>
 * It is important to realise that the coordinates should be specified in units of mm from the centre of the grid.
 * In this example, 'left' and 'right' are those appropriate for the orientation of the viewed slice. If the left
 * edge were furthest from the grid centre, negative 'x'-coordinates would be specified.
 *
 * You should take care to realise that the coordinates should be specified from the centre of the grid, not the centre
 * of a pixel or voxel, i.e. not relative to an image's DICOM origin as is common practice. If you want to interpolate
 * at a particular image pixel location only, a simple translation must be made. For example, assume that xyz coordinates,
 * in units of mm, of the point of interest relative to the DICOM origin are given by x', y', and z'. The coordinates of
 * that point relative to the grid centre are:
 *
 * <pre>
 *  x = x' - (number of columns - 1) / 2 * pixel width in the x direction
 *  y = y' - (number of rows - 1) / 2 * pixel height in the y direction
 *  z = z' - (number of slices - 1) / 2 * pixel depth in the z direction
 * </pre>
 * <p>
 * The {@link #getInstance(VolumeInterpolator, InterpolationType) getInstance()} method can be used to supply
 * an appropriately-initialised VolumeInterpolator and an {@link InterpolationType} to generate a new interpolator capable
 * of getting interpolated values with a particular method. Although both real and complex-valued pixel interpolators are
 * returned by the {@link #getInstance(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float, InterpolationType) getInstance()}
 * method, a new interpolator capable of interpolating complex pixel data using another method may only be returned if
 * the supplied interpolator is complex-valued. Otherwise, use the other {@link #getInstance(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float, InterpolationType) getInstance()}
 * method above with {@link com.velsavia.image.PixelDataType#COMPLEX COMPLEX} or
 * {@link com.velsavia.image.PixelDataType#DOUBLECOMPLEX DOUBLECOMPLEX} pixel data.
 *
 * @see NearestNeighbour
 * @see Linear
 * @see WindowedSinc
 */
public abstract class VolumeInterpolator
{
	/**
	 * The interpolation types that are implemented.
	 */
	static final InterpolationType[] IMPLEMENTED_VOLUME_INTERP_TYPES = new InterpolationType[]
		{	InterpolationType.NEAREST_NEIGHBOUR,
			InterpolationType.LINEAR,
			InterpolationType.SINC
		};

	/**
	 * If interpolations from more than MAX_INTERPOLATIONS_BEFORE_MULTITHREADING are required, multithreading will be used
	 * to speed the process up. Otherwise, a single thread will be used.
	 */
	protected static final int MAX_INTERPOLATIONS_BEFORE_MULTITHREADING = 1024 * 4;

	/**
	 * Width parameter of the Blackman-Harris window used for sinc interpolation.
	 */
	static final int N = 6;
	/**
	 * Half-width of the sinc window. WindowedSinc samples N_OVER_2 voxels either side of the
	 * nearest voxel, so with N = 6 the window has 7 points per axis.
	 */
	static final int N_OVER_2 = N / 2;

	/**
	 * Constants for Blackman-Harris window.
	 */
	static final float TWO_OVER_N = 2.0f / N;
	/**
	 * The window cosines are taken at 2x/N and 4x/N in units of PI. For |x| up to N_OVER_2 these
	 * arguments stay within 1 and 2, well inside the look-up tables' range of 4.
	 */
	static final float FOUR_OVER_N = 4.0f / N;
	/**
	 * The three weights sum to 1.0, so the window is 1 at zero offset. At x = ±3 the two cosines
	 * are -1 and 1, giving 0.42323 - 0.49755 + 0.07922 = 0.0049.
	 */
	static final float BLACKMAN_HARRIS_W0 = 0.42323f;
	static final float BLACKMAN_HARRIS_W1 = 0.49755f;
	static final float BLACKMAN_HARRIS_W2 = 0.07922f;

	/**
	 * Default value used outside image boundaries if no fixed value is supplied.
	 */
	private static final float DEFAULT_FIXED_VALUE = 0.0f;

	/**
	 * Number of elements in the {@link #COS_LUT cosine} and {@link #SINC_LUT sinc} look-up tables.
	 */
	private static final int N_LUT = 1001;

	/**
	 * The largest value of THETA/PI for cos(X) that we will allow in the COS_LUT.
	 */
	private static final float THETA_OVER_PI_MAX = 4.0f;
	
	/**
	 * Scale factor for qCos and qSinc.
	 */
	private static final float X_SCALE = (N_LUT - 1) / THETA_OVER_PI_MAX;

	/**
	 * Look-up table for do-it-quickly-and-with-reasonable-accuracy cos(PI*x).
	 */
	private static final float[] COS_LUT = new float[N_LUT];

	/**
	 * Look-up table for do-it-quickly-and-with-reasonable-accuracy sinc(x)=sin(PI*x)/(PI*x).
	 */
	private static final float[] SINC_LUT = new float[N_LUT];

	/**
	 * Entry i holds the value at x = i * 4 / 1000 (in units of PI), so X_SCALE is 250 entries per
	 * unit and one step is 0.004. For example, qCos(0.5) reads entry 125, where theta is PI/2.
	 */
	static
	{
		// Entry 0 is set directly because sin(theta)/theta is 0/0 at theta = 0. The limit of both
		// functions there is 1.
		COS_LUT[0] = 1.0f;
		SINC_LUT[0] = 1.0f;
		for (int i = 1; i < N_LUT; ++i)
		{
			final double theta = (double)i / (double)(N_LUT-1) * THETA_OVER_PI_MAX * Math.PI;
			// StrictMath gives the same table values on every platform, so interpolated results do
			// not vary between machines.
			COS_LUT[i] = (float)StrictMath.cos(theta);
			SINC_LUT[i] = (float)(StrictMath.sin(theta)/theta);
		}
	}

	protected final Object pix;
	protected PixelDataType dataType;
	protected int nCols;
	protected int nRows;
	protected int nSlices;
	protected float pixelXSize;
	protected float pixelYSize;
	protected float pixelZSize;
	final BoundaryCondition bc;
	final float fixedValue;

	/**
	 * The interpolation loops check this before each point and throw CancellationException once it
	 * is true. The public interpolate() resets it to false on entry, so a cancel() made before
	 * that call has no effect on it.
	 */
	protected volatile Boolean stopMe = false; // set to true to say that we should stop computation

	/**
	 * Sets the {@link #stopMe stopMe flag} to say that we should stop computation.
	 */
	public void cancel()
	{
		this.stopMe = true; // set to true to say that we should stop computation
	}
	
	/**
	 * Do-it-quickly-and-with-reasonable-accuracy cosine, using a look-up table.
	 * <p>
	 * Not a very accurate approximation to the cosine.
	 * For values outside the supplied range, zero will be returned.
	 *
	 * @param x the angle, in units of PI, at which the cosine is desired. -4 <= x <= 4
	 *
	 * @return cos(PI*x) if x is in range, 0 otherwise.
	 */
	static float qCos(float x)
	{
		// Both functions are even, so only the magnitude is looked up.
		if (x < 0) // deal with negative values
			x *= -1.0f;

		// Rounds to the nearest table entry. Any |x| above about 4.002 rounds to index 1001 or
		// more and gives 0, never an index past the table.
		final int i = Math.round(x * X_SCALE);
		// handle values outside the supplied range
		if (i < N_LUT)
			return COS_LUT[i];
		else
			return 0.0f;
	}

	/**
	 * Do-it-quickly-and-with-reasonable-accuracy sinc, using a look-up table.
	 * <p>
	 * Not a very accurate approximation to the sinc function.
	 * For values outside the supplied range, zero will be returned.
	 *
	 * @param x the point, in units of PI, at which the sinc is desired. 0 <= x <= 4, or -4 <= x <= 0
	 *
	 * @return sin(PI*x)/(PI*x) if x is in range, 0.0 otherwise.
	 */

	static float qSinc(float x)
	{
		if (x < 0) // deal with negative values
			x *= -1.0f;

		// Same lookup as qCos. qSinc(0) is 1, and qSinc of a whole number from 1 to 4 is close to
		// 0.
		int i = Math.round(x * X_SCALE);
		// handle values outside the supplied range
		if (i < N_LUT)
			return SINC_LUT[i];
		else
			return 0.0f;
	}

	/**
	 * Returns the Blackman-Harris weight at x.
	 * 
	 * @param x the voxel offset from the interpolation point x. x should normally be between -N_OVER_2 and +N_OVER_2.
	 * 
	 * @return the Blackman-Harris weight at x.
	 */
	static float blackmanHarrisWeight(final float x)
	{
        // The weight falls from 1 at x = 0 to about 0.005 at x = ±N_OVER_2, tapering the sinc
        // towards the window edges.
        return BLACKMAN_HARRIS_W0
        	+  BLACKMAN_HARRIS_W1 * qCos(TWO_OVER_N*x)
        	+  BLACKMAN_HARRIS_W2 * qCos(FOUR_OVER_N*x);
	}

	/**
	 * Interpolation method to put interpolated values into an array for a list of voxel (x,y,z) coordinates.
	 *
	 * @param xyzArray an array of (x, y, z) coordinates (size 3xN for N points). The coordinates should be in units of mm from the centre of the
	 *                 grid. The centre of the grid is taken to coincide with the centre of the principal middle voxel in the
	 *                 volume, as specified in the {@link VolumeInterpolator#VolumeInterpolator(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float) constructor}.
	 *                 If the grid has an even number of any dimension, the grid will still have an absolute centre, but no voxel will fall
	 *                 on it, i.e. there will not be a voxel mid-way between left and right, anterior and posterior, or superior and inferior.
	 * @param intensityArray array into which interpolated values will be placed. <b>must be</b> at least as long as the number of
	 *                       points being interpolated (twice as long for complex values), otherwise an IndexOutOfBoundsException
	 *                       will be thrown.
	 *                       If this argument is null, a new array of length N (2N for complex values) will be created.
	 *                       Note that, although the array is returned, it will be updated by this method.
	 *
	 * @return intensityArray, updated with interpolated values.
	 *
	 * @throws IndexOutOfBoundsException if the supplied array is not long enough, or if this VolumeInterpolator is
	 *                                   interpolating complex values and the supplied array is not twice as long as the number
	 *                                   of points being interpolated.
	 * @throws CancellationException if the interpolation was cancelled or became interrupted
	 */
	public float[] interpolate(final float[] xyzArray, float[] intensityArray)
	{
		// Clears any earlier cancellation so the same instance can be used again after cancel().
		this.stopMe = false;
		final int nSamples = xyzArray.length / 3;
		// Complex results are interleaved real/imaginary pairs, so the output needs two floats per
		// point.
		int ySize = nSamples; // output buffer length
		if (this.dataType.isComplex())
		{
			ySize *= 2;
		}
        // A longer array is accepted; entries at and beyond ySize are left unchanged.
        if (intensityArray == null)
        {
            intensityArray = new float[ySize];
        }
        else if (intensityArray.length < ySize)
        {
        	throw new IndexOutOfBoundsException("supplied intensity array is not long enough");
        }

        // Small jobs run on the calling thread, avoiding pool start-up cost. A
        // CancellationException on this path reaches the caller directly.
        if (nSamples <= MAX_INTERPOLATIONS_BEFORE_MULTITHREADING)
        {
            this.interpolate(xyzArray, intensityArray,0, nSamples);
        }
        else
        {
    		try
    		{
    			final int nThreads = Runtime.getRuntime().availableProcessors();
				// Ceiling division so that every point belongs to a chunk. For example, 10001
				// points on 8 processors gives 1251 per chunk: seven full chunks and a last one of
				// 1244.
				final int nSamplesPerThread =(int)Math.ceil((double)nSamples / (double)nThreads); // round up

				ExecutorService threadPool;
				// Equal only when there is one processor, because nSamples exceeds 4096 on this
				// path. A one-thread pool is then enough.
				if (nSamplesPerThread == nSamples)
					threadPool = Executors.newFixedThreadPool(1);
				else
					threadPool = Executors.newFixedThreadPool(nThreads);

				final List<Future<?>> futures = new ArrayList<Future<?>>();
				// Chunks are disjoint index ranges, so the threads write to separate entries of
				// intensityArray.
				for (int i = 0, end; i < nSamples; i += nSamplesPerThread)
				{
	    			end = i + nSamplesPerThread;
	    			if (end > nSamples)
	    				end = nSamples;
					futures.add(threadPool.submit(new InterpolatorThread(this, xyzArray, intensityArray, i, end)));
				}

	            // Wait until all threads are finished
	            threadPool.shutdown();
	            // Blocks until all chunks end or the wait runs out. Worker threads swallow
	            // CancellationException, so cancellation is reported from here through stopMe.
	            threadPool.awaitTermination(60, TimeUnit.MINUTES); // should never take this long
	            if (this.stopMe)
	            	throw(new CancellationException("interpolation cancelled"));
	            for (final Future<?> future : futures)
	            {
	            	try
	            	{
	            		future.get();
	            	}
	            	catch (final ExecutionException e)
	            	{
	            		throw VolumeInterpolator.<RuntimeException>sneakyThrow(e.getCause());
	            	}
	            }
	        } // try
	        catch (final InterruptedException e)
	        { // should never happen, but ....
				// InterruptedException is turned into the same unchecked CancellationException
				// that a cancel() produces.
				throw (new CancellationException("interpolation was interrupted because it was taking too long"));
	        }
        } // more interpolations than MAX_INTERPOLATIONS_BEFORE_MULTITHREADING

		return intensityArray;
	} // interpolate()

	/**
	 * Interpolation method for a list of voxel (x,y,z) coordinates - to be overridden.
	 * <p>
	 * Obviously, the VolumeInterpolator class will not be instantiated for the base class - only for specialised
	 * sub-classes.
	 *
	 * @param xyzArray an array of (x, y, z) coordinates (size 3xN for N points). The coordinates should be in units of mm from the centre of the
	 *                 grid. The centre of the grid is taken to coincide with the centre of the principal middle voxel in the
	 *                 volume, as specified in the {@link VolumeInterpolator#VolumeInterpolator(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float) constructor}.
	 *                 If the grid has an even number of any dimension, the grid will still have an absolute centre, but no voxel will fall
	 *                 on it, i.e. there will not be a voxel mid-way between left and right, anterior and posterior, or superior and inferior.
	 * @param intensityArray array into which interpolated values will be placed, at the same indexes as the points.
	 * @param startIdx points before this index will be ignored
	 * @param endIdx points at and beyond this index will be ignored
	 */
	abstract void interpolate(float[] xyzArray, float[] intensityArray, int startIdx, int endIdx);

	/**
	 * Constructor for the base class of VolumeInterpolator, for sub-classes that set the remaining fields themselves.
	 *
	 * @param pix pixel data of the image volume.
	 * @param bc the boundary condition to be used to deal with interpolations falling outside the image.
	 * @param fixed the constant value to use outside image boundaries. If null, a default of zero is used.
	 */
	VolumeInterpolator(final Object pix, final BoundaryCondition bc, final Float fixed)
			
	{
	    // This constructor leaves dataType, dimensions and pixel sizes unset. The subclass must
	    // set dataType before the public interpolate() is called, because that method reads
	    // dataType.isComplex().
	    this.pix = pix;
	    this.bc = bc;
	    if (fixed == null)
	    	this.fixedValue = DEFAULT_FIXED_VALUE;
	    else
	    	this.fixedValue = fixed;
	} // sub-class constructor

	/**
	 * Constructor for the base class of VolumeInterpolator.
	 * <p>
	 * This constructor should not be used directly when creating VolumeInterpolator objects - indeed it cannot be publicly instantiated.
	 * <p>
	 * Instead, an appropriate sub-class should be instantiated with the static factory method {@link #getInstance(Object, PixelDataType, int, int, int, float, float, float, BoundaryCondition, Float, InterpolationType) getInstance()}, which maps the
	 * supplied image data into a pixelData array, and the type of interpolation.
	 *
	 * @param pix pixel data of the image volume, one of either BitSet, byte[], short[], int[], long[], float[] or double[] depending on the image data type.
	 * @param dataType the data type of the image pixels. Must be one of {@link com.velsavia.image.PixelDataType#BINARY BINARY}, {@link com.velsavia.image.PixelDataType#BYTE BYTE}, {@link com.velsavia.image.PixelDataType#UBYTE UBYTE}, {@link com.velsavia.image.PixelDataType#SHORT SHORT}, {@link com.velsavia.image.PixelDataType#USHORT USHORT}, {@link com.velsavia.image.PixelDataType#INT INT}, {@link com.velsavia.image.PixelDataType#UINT UINT}, {@link com.velsavia.image.PixelDataType#LONG LONG}, {@link com.velsavia.image.PixelDataType#FLOAT FLOAT} or {@link com.velsavia.image.PixelDataType#DOUBLE DOUBLE}.
	 * @param nCols the number of columns in the image.
	 * @param nRows the number of rows in the image.
	 * @param nSlices the number of slices in the image.
	 * @param pixelXSize the pixel size in the x dimension.
	 * @param pixelYSize the pixel size in the y dimension.
	 * @param pixelZSize the pixel size in the z dimension.
	 * @param bc the boundary condition to be used to deal with interpolations falling outside the image.
	 * @param fixed the constant value to use outside image boundaries.
	 *
	 * @throws InstantiationException if pixelXSize, pixelYSize or pixelZSize are illegal, or if the pixel data is not of one of the allowed types.
	 */
	VolumeInterpolator(final Object pix, final PixelDataType dataType,
					   final int nCols, final int nRows, final int nSlices,
					   final float pixelXSize, final float pixelYSize, final float pixelZSize,
					   final BoundaryCondition bc, final Float fixed) throws InstantiationException
	{
	    // Complex types are rejected here. ComplexVolumeInterpolator handles them by splitting the
	    // data into two real-valued interpolators.
	    if (dataType != PixelDataType.BINARY &&
	    	dataType != PixelDataType.BYTE &&
	    	dataType != PixelDataType.UBYTE  &&
	    	dataType != PixelDataType.SHORT &&
	    	dataType != PixelDataType.USHORT &&
	    	dataType != PixelDataType.INT &&
	    	dataType != PixelDataType.UINT &&
	    	dataType != PixelDataType.LONG &&
	    	dataType != PixelDataType.FLOAT &&
	    	dataType != PixelDataType.DOUBLE)
		{
	    	throw new InstantiationException("volume interpolation of " + dataType + " images is not implemented");
		}
	    this.pix = pix;
	    this.dataType = dataType;

		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;

		// Pixel sizes are divisors in every subclass interpolate(), so zero is rejected. Only zero
		// is checked.
		if (pixelXSize == 0.0f)
			throw new InstantiationException("illegal pixelXSize: " + pixelXSize);
		this.pixelXSize = pixelXSize;

		if (pixelYSize == 0.0f)
			throw new InstantiationException("illegal pixelYSize: " + pixelYSize);
		this.pixelYSize = pixelYSize;

		if (pixelZSize == 0.0f)
		{
			// A single slice may have zero thickness. Its z size becomes 1 so the division stays
			// finite, and with halfSlices 0 a point at z = 0 maps exactly onto slice 0.
			if (nSlices != 1)
				throw new InstantiationException("illegal pixelZSize: " + pixelZSize);
			else
				this.pixelZSize = 1.0f; // we won't use it anyway, but make sure it has a value in this case
		}
		else
			this.pixelZSize = pixelZSize;

	    // A null fixed value becomes DEFAULT_FIXED_VALUE.
	    this.bc = bc;
	    if (fixed == null)
	    	this.fixedValue = DEFAULT_FIXED_VALUE;
	    else
	    	this.fixedValue = fixed;
	} // subclass constructor

	/**
	 * Gets an appropriate instance of a VolumeInterpolator.
	 *
	 * @param pix pixel data of the image volume, one of either BitSet, byte[], short[], int[], long[], float[] or double[] depending on the image data type.
	 * @param dataType the data type of the image pixels. Must be one of {@link com.velsavia.image.PixelDataType#BINARY BINARY}, {@link com.velsavia.image.PixelDataType#BYTE BYTE}, {@link com.velsavia.image.PixelDataType#UBYTE UBYTE}, {@link com.velsavia.image.PixelDataType#SHORT SHORT}, {@link com.velsavia.image.PixelDataType#USHORT USHORT}, {@link com.velsavia.image.PixelDataType#INT INT}, {@link com.velsavia.image.PixelDataType#UINT UINT}, {@link com.velsavia.image.PixelDataType#LONG LONG}, {@link com.velsavia.image.PixelDataType#FLOAT FLOAT} or {@link com.velsavia.image.PixelDataType#DOUBLE DOUBLE}. Can be complex.
	 * @param nCols the number of columns in the image.
	 * @param nRows the number of rows in the image.
	 * @param nSlices the number of slices in the image.
	 * @param pixelXSize the pixel size in the x dimension.
	 * @param pixelYSize the pixel size in the y dimension.
	 * @param pixelZSize the pixel size in the z dimension.
	 * @param bc the boundary condition to be used to deal with interpolations falling outside the image.
	 * @param fixedValue the constant value to use outside image boundaries.
	 * @param interpType the type of interpolation to use.
	 *
	 * @return an appropriate instance of a VolumeInterpolator, e.g. a {@link NearestNeighbour} or a {@link WindowedSinc} interpolator. 
	 *
	 * @throws InstantiationException if the supplied arguments could not be verified.
	 */
	public static VolumeInterpolator getInstance(final Object pix,
												 final PixelDataType dataType,
												 final int nCols,
												 final int nRows,
												 final int nSlices,
												 final float pixelXSize,
												 final float pixelYSize,
												 final float pixelZSize,
												 final BoundaryCondition bc,
												 final Float fixedValue,
												 final InterpolationType interpType) throws InstantiationException
	{
		try
		{
			// Complex data are dispatched before the interpolation type is checked. The type is
			// checked later, when the two real-valued interpolators are built.
			if (dataType.isComplex())
				return new ComplexVolumeInterpolator(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, interpType, bc, fixedValue);
			
			// Only the types in IMPLEMENTED_VOLUME_INTERP_TYPES have a case here; any other value
			// reaches default and fails.
			switch(interpType)
			{
				case NEAREST_NEIGHBOUR:
				{
					return new NearestNeighbour(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc, fixedValue);
				}
				case LINEAR:
				{
					return new Linear(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc, fixedValue);
				}
				case SINC:
				{
					return new WindowedSinc(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc, fixedValue);
				}
				default:
				{
					throw (new InstantiationException("volume interpolation of type " + interpType + " is not implemented"));
				}
			}
		}
		catch (final InstantiationException e)
		{
			throw e;
		}
	}
	
	/**
	 * Gets an appropriate instance of a VolumeInterpolator by copying the values from an existing interpolator.
	 * 
	 * @param interpolator a VolumeInterpolator from which to take the values.
	 * @param interpType interpolation type to use.
	 * 
	 * @return an appropriate VolumeInterpolator, e.g. an instance of a {@link NearestNeighbour} or a {@link WindowedSinc} interpolator.
	 * @throws InstantiationException if the interpolator could not be made with this interpolation type.
	 */
	public static VolumeInterpolator getInstance(final VolumeInterpolator interpolator,
												 final InterpolationType interpType) throws InstantiationException
	{
		// A complex interpolator holds two real ones, so it is rebuilt through its own copy
		// constructor with the new type.
		if (interpolator instanceof ComplexVolumeInterpolator)
			return new ComplexVolumeInterpolator((ComplexVolumeInterpolator)interpolator, interpType);

		// we'll go through instantiation here so that constraints on parameters are checked
		return getInstance(interpolator.pix,
							interpolator.dataType,
							interpolator.nCols,
							interpolator.nRows,
							interpolator.nSlices,
							interpolator.pixelXSize,
							interpolator.pixelYSize,
							interpolator.pixelZSize,
							interpolator.bc,
							interpolator.fixedValue,
							interpType);
	}


	/**
	 * Test method for the VolumeInterpolator class.
	 *
	 * @param argv command line arguments (not used).
	 */
	public static void main(final String[] argv)
	{
		// verify that qFloor gives the same values as (int)Math.floor(x) over the range -50000.0 to 50000.0
		System.out.print("Testing qFloor(): ");
		// Random floats in [-50000, 50000) are compared with Math.floor. The first mismatch exits
		// with the failure status.
		for (int i = 0; i < 1000000; ++i)
		{
			float x = (float)(Math.random()*100000 - 50000); // value to find floor for
			if ((int)Math.floor(x) != qFloor(x))
			{
				System.err.println("((int) Math.floor) (" + ((int) Math.floor(x)) + ") != qFloor (" + qFloor(x) + ")");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
		}
		System.out.println("PASSED"); 

		short[] shortPixels = null;
		float[] floatPixels = null;

		// test interpolations of short integer pixels
		System.out.print("Testing VolumeInterpolator for Short Integer pixels: ");
		int nCols, nRows, nSlices;
		// A 1x1x1 volume is sampled on a 70x70x70 grid. That is 343000 points, enough to take the
		// multithreaded path.
		nCols = nRows = nSlices = 1;
		final int nPixels = nRows * nCols * nSlices;
		float pixelXSize, pixelYSize, pixelZSize;
		pixelXSize = 1.0f;
		pixelYSize = 1.0f;
		pixelZSize = 1.0f;

		int factor = 70;
		int nInterpCols, nInterpRows, nInterpSlices;
		nInterpCols = nCols * factor;
		nInterpRows = nRows * factor;
		nInterpSlices = nSlices * factor;
		final int nInterpPix = nInterpCols * nInterpRows * nInterpSlices;
		float interpPixelXSize, interpPixelYSize, interpPixelZSize;
		// 70 / 3.5 = 20, so samples are 0.05 mm apart and the sampled region is 3.5 mm on each
		// side. It reaches 1.25 voxels beyond the edges of the single 1 mm voxel.
		interpPixelXSize = pixelXSize / (float)(factor / 3.5);
		interpPixelYSize = pixelYSize / (float)(factor / 3.5);
		interpPixelZSize = pixelZSize / (float)(factor / 3.5);
		float rectXSize, rectYSize, rectZSize;
		rectXSize = interpPixelXSize * nInterpCols;
		rectYSize = interpPixelYSize * nInterpRows;
		rectZSize = interpPixelZSize * nInterpSlices;

		// coordinates to sample: larger than the base image
		float[] xyzArray = new float[nInterpPix*3]; // 3 coords (x,y,z) per pixel
		try
		{
			{ // block in which new image data are created
				short  min = 1000;
				int count;
				shortPixels = new short[nPixels];
				for (int j = 0; j < nSlices; j++)
				{
					for (int i = 0; i < nRows; i++)
					{
						for (int k = 0; k < nCols; k++)
						{
							// The index is slice * sliceSize + row * nCols + column, the same
							// layout every interpolator reads.
							shortPixels[j * nCols * nRows + i * nCols + k] = min;
						}
					}
				}
				count = 0;
				for (int j = 0; j < nInterpSlices; j++)
				{
					// Sample centres run from -1.75 + 0.025 = -1.725 mm to 1.725 mm, symmetric
					// about the grid centre.
					float z = -rectZSize/2f + (j + 0.5f)*interpPixelZSize;   // z value of voxel centre
					for (int i = 0; i < nInterpRows; i++)
					{
						float y = -rectYSize/2f + (i + 0.5f)*interpPixelYSize;   // y value of voxel centre
						for (int k = 0; k < nInterpCols; k++)
						{
							float x = -rectXSize/2f + (k + 0.5f)*interpPixelXSize;   // x value of voxel centre
							xyzArray[count++] = x;
							xyzArray[count++] = y;
							xyzArray[count++] = z;
						}
					}
				}


				final int[] n = new int[3];
				n[0] = nInterpCols;
				n[1] = nInterpRows;
				n[2] = nInterpSlices;
				final UNCImage resampledImage = new UNCImage(UNCPixFormat.REAL, n.length, n);
				resampledImage.setPixelXSize(interpPixelXSize);
				resampledImage.setPixelYSize(interpPixelYSize);
				resampledImage.setPixelZSize(interpPixelZSize);

				// try nearest neighbour interpolation with bc=fixed
				// note we only need to store pixel data of the particular data type that we are going to interpolate
				VolumeInterpolator interpolator = getInstance(shortPixels, PixelDataType.SHORT,
																nCols, nRows, nSlices,
																pixelXSize, pixelYSize, pixelZSize,
																BoundaryCondition.FIXED, 0.0f,
																InterpolationType.NEAREST_NEIGHBOUR);
				// Passing null makes interpolate() allocate the output array.
				resampledImage.putPix(interpolator.interpolate(xyzArray, (float[])null), false);
				File tempFile = new File("InterpolatedShortNearestNeighbour");
				// Any existing file is removed first so that each run writes a fresh image.
				tempFile.delete();
				resampledImage.write("InterpolatedShortNearestNeighbour");
				resampledImage.close();

				// try linear interpolation with bc=fixed
				final UNCImage linearImage = new UNCImage(UNCPixFormat.REAL, n.length, n);
				linearImage.setPixelXSize(interpPixelXSize);
				linearImage.setPixelYSize(interpPixelYSize);
				linearImage.setPixelZSize(interpPixelZSize);
				interpolator = getInstance(shortPixels, PixelDataType.SHORT,
											nCols, nRows, nSlices,
											pixelXSize, pixelYSize, pixelZSize,
											BoundaryCondition.FIXED, 0.0f, 
											InterpolationType.LINEAR);
				linearImage.putPix(interpolator.interpolate(xyzArray, (float[])null), false);
				tempFile = new File("InterpolatedShortLinear");
				tempFile.delete();
				linearImage.write("InterpolatedShortLinear");
				linearImage.close();

				// try sinc interpolation with bc=fixed
				final UNCImage sincImage = new UNCImage(UNCPixFormat.REAL, n.length, n);
				sincImage.setPixelXSize(interpPixelXSize);
				sincImage.setPixelYSize(interpPixelYSize);
				sincImage.setPixelZSize(interpPixelZSize);
				interpolator = getInstance(shortPixels, PixelDataType.SHORT,
											nCols, nRows, nSlices,
											pixelXSize, pixelYSize, pixelZSize,
											BoundaryCondition.FIXED, 0.0f,
											InterpolationType.SINC);
				sincImage.putPix(interpolator.interpolate(xyzArray, (float[])null), false);
				tempFile = new File("InterpolatedShortSinc");
				tempFile.delete();
				sincImage.write("InterpolatedShortSinc");
				sincImage.close();
			} // block in which new image data are created
		} // try
		catch (final UNCException e)
		{
			System.err.println("ERROR: " + e.getMessage());										
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (final InvalidImageException e)
		{
			System.err.println("ERROR: " + e.getMessage());										
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (final InstantiationException e)
		{
			System.err.println("ERROR: " + e.getMessage());										
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (final IOException e)
		{
			System.err.println("ERROR: " + e.getMessage());										
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (final CancellationException e)
		{
			System.err.println("ERROR: " + e.getMessage());										
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println("PASSED"); 
	} // main()

	/**
	 * Returns the interpolation types that can be interpolated with this class.
	 * 
	 * @return an array containing the interpolation types that can be used.
	 */
	public static InterpolationType[] getImplementedInterpolationTypes()
	{
    	// A copy is returned so callers cannot change the shared array.
    	return IMPLEMENTED_VOLUME_INTERP_TYPES.clone();
	} // getImplementedInterpolationTypes()
	
	/**
	 * Do-it-quickly Math.floor()
	 * <p>
	 * Follows the same convention as Math.floor(x) in that it actually returns an int which is the largest
	 * (closest to positive infinity) value that is not greater than the argument.
	 * Only valid for values that could be represented in an int. I.e. it is <b>not</b> for long values.
	 *
	 * @param val the value for which the floor is required
	 *
	 * @return an int equal to (int)Math.floor(val)
	 */
	static int qFloor(final float val)
	{
		// Examples: 2.7 gives 2; -2.5 truncates to -2 and gives -3; -3.0 truncates to -3, equals
		// val, and gives -3.
		final int i = (int)val; // no rounding - this truncates towards zero (not negative infinity)
		if (val >= 0) // deal with positive values (the easy bit!)
			return i;
		// deal with negative values - a bit more awkward
		if (i == val) // no fractional part so that is negative integer floor value
			return i; // the integer value
		return (i-1); // return the truncated value reduced by 1
	} // qFloor

	/**
	 * Throws the supplied Throwable without the compiler requiring it to be declared.
	 *
	 * @param thrown the Throwable to throw.
	 *
	 * @return never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		// The cast is unchecked at run time, so the original checked exception is thrown
		// unchanged. The return type only lets callers write "throw sneakyThrow(e)".
		throw (T)thrown;
	}
    
} // class VolumeInterpolator
