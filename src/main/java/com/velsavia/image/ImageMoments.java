package com.velsavia.image;

import com.velsavia.geom3d.Plane3D;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Color;
import java.io.IOException;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Utility class to calculate image moments and to find planes of symmetry.
 */
public abstract class ImageMoments
{
	/** Private constructor, so no instances can be constructed. */
	private ImageMoments()
	{} // constructor

	/**
	 * Gets the centre of mass of a (possibly zoomed) image.
	 * This uses the real-world voxel dimensions to calculate the centre of mass.
	 *
	 * @param image     the image whose centre of mass is to be calculated. The image must be of dimension 3 or less.
	 * @param threshold the threshold below which pixels are considered to be 0 in the image.
	 *                  Use threshold=null for no thresholding.
	 * @param zoomed    if true then the image presentation data (including pixel values) will be used.
	 * @return a 3D point with the centre of mass coordinates in mm.
	 * @throws InvalidImageException if the pixels of the image cannot be read.
	 */
	public static Point3f getCentreOfMass( ReadableImage image,
										   Double threshold,
										   boolean zoomed )
		throws InvalidImageException
	{
		// Get the pixel data
		PixelDataType pixelDataType = image.getPresentationPixelDataType();
		// Thresholding below writes zeros into this array with setValue, so the moments are taken
		// over the thresholded values.
		Object pixelDataArray = image.getPix( zoomed );

		// apply any threshold
		if ( threshold != null )
		{
			int nCols = image.getNCols();
			int nRows = image.getNRows();
			int nSlices = image.getNSlices();
			int nPixels = nCols * nRows * nSlices;
			// Pixels below the threshold become 0 and so add nothing to any moment. Pixels equal
			// to the threshold are kept.
			for ( int i = 0; i < nPixels; ++i )
				if ( pixelDataType.getDoubleValue( pixelDataArray, i ) < threshold )
					pixelDataType.setValue( pixelDataArray, i, 0.0 );
		} // if
		// This delegates to the array-based overload, which does the dimension check and the mm
		// conversion.
		return getCentreOfMass( image, pixelDataArray, pixelDataType );
	} // getCentreOfMass()

	/**
	 * <p>Gets the centre of mass of a (possibly zoomed) image, using an array of pixel values.</p>
	 * <p>This version is for where the pixel array may be different to the ones (presented or not)
	 * in the image.</p>
	 *
	 * @param image          the image whose centre of mass is to be calculated. The image must be of dimension 3 or less.
	 * @param pixelDataArray the array of pixel values on which to calculate the centre of mass.
	 * @param pixelDataType  the type of the pixel data in the array.
	 * @return a 3D point with the centre of mass coordinates in mm.
	 */
	@SneakyThrows
	public static Point3f getCentreOfMass( ReadableImage image,
										   Object pixelDataArray,
										   PixelDataType pixelDataType )
	{
		// check image dimensionality
		int nDim = image.getNDim();
		// Images of more than three dimensions are rejected. @SneakyThrows lets the checked
		// InvalidImageException leave without a throws clause.
		if ( image.getNDim() > 3 )
			throw new InvalidImageException( "cannot find the centre of mass of a "
				+ nDim
				+ "-dimensional image" );

		// Get the image properties
		int nCols = image.getNCols();
		int nRows = image.getNRows();
		int totalNSlices = image.getTotalNSlices();

		// A pixel size that is not set defaults to 1, so along that axis the result is in pixel
		// units rather than mm.
		float pixelXSize = 1.0f;
		try
		{
			pixelXSize = image.getPixelXSize();
		}
		catch ( ParameterNotSetException e )
		{
		}

		float pixelYSize = 1.0f;
		try
		{
			pixelYSize = image.getPixelYSize();
		}
		catch ( ParameterNotSetException e )
		{
		}

		float pixelZSize = 1.0f;
		try
		{
			pixelZSize = image.getPixelZSize();
		}
		catch ( ParameterNotSetException e )
		{
		}

		// Now process the image
		double sum = 0.0D;
		// These hold first moments in pixel-index units. They are converted to mm only after
		// dividing by the total mass.
		double x = 0.0D;
		double y = 0.0D;
		double z = 0.0D;

		int index = 0;
		// The array is walked column-fastest, then row, then slice, so index must advance in the
		// same order as these loops.
		for ( int iSlice = 0; iSlice < totalNSlices; iSlice++ )
		{
			for ( int iRow = 0; iRow < nRows; iRow++ )
			{
				for ( int iCol = 0; iCol < nCols; iCol++ )
				{
					// get the pixel value and add it to the sum moments
					double pixVal = pixelDataType.getDoubleValue( pixelDataArray, index );
					sum += pixVal;
					x += (double)iCol * pixVal;
					y += (double)iRow * pixVal;
					z += (double)iSlice * pixVal;
					++index; // next pixel
				} // for each column
			} // for each row
		} // for each slice

		// calculate centre of mass
		x /= sum;
		y /= sum;
		z /= sum;

		// map the pixel positions into mm coordinates
		x = ROI.pixPosToMm( x, nCols, pixelXSize );
		y = ROI.pixPosToMm( y, nRows, pixelYSize );
		z = ROI.pixPosToMm( z, totalNSlices, pixelZSize );

		return new Point3f( (float)x, (float)y, (float)z );
	} // getCentreOfMass()

	/**
	 * Gets the principal axes of a body contained in a (possibly zoomed) image.
	 * These are the unit vectors given by the eigenvectors of the second moments of the image.
	 * Element [0] is the eigenvector most like the x-direction, element [1] the one most like
	 * the y-direction, and element [2] the one most like the z-direction.
	 *
	 * @param image     the image whose principal axes are to be calculated.
	 *                  The image must be of dimension 3 or less.
	 * @param centre    the centre of mass of the image.
	 * @param threshold the threshold below which pixels are considered to be 0 in the image.
	 *                  Use threshold=null for no thresholding.
	 * @param symmetric if true then we only calculate moments in the plane of the slice.
	 * @param zoomed    if true then the image presentation data (including pixel values) will be used.
	 * @return an array of three unit vectors that point in the orientations of the three principal axes of the image,
	 * ordered as described above.
	 * @throws InvalidImageException if the pixels of the image cannot be read.
	 */
	public static Vector3f[] getPrincipalAxes( ReadableImage image,
											   Point3f centre,
											   Double threshold,
											   boolean symmetric,
											   boolean zoomed )
		throws InvalidImageException
	{
		// Get the pixel data
		PixelDataType pixelDataType = image.getPresentationPixelDataType();
		Object pixelDataArray = image.getPix( zoomed );

		if ( threshold != null )
		{
			int nCols = image.getNCols();
			int nRows = image.getNRows();
			int nSlices = image.getNSlices();
			int nPixels = nCols * nRows * nSlices;
			for ( int i = 0; i < nPixels; ++i )
				if ( pixelDataType.getDoubleValue( pixelDataArray, i ) < threshold )
					pixelDataType.setValue( pixelDataArray, i, 0.0 );
		} // if

		return getPrincipalAxes( image, pixelDataArray, pixelDataType, centre, symmetric );
	} // getPrincipalAxes()

	/**
	 * <p>Gets the principal axes of the body in a (possibly zoomed) image, using an array of pixel values.
	 * These are the unit vectors given by the eigenvectors of the second moments of the image.
	 * Element [0] is the eigenvector most like the x-direction, element [1] the one most like
	 * the y-direction, and element [2] the one most like the z-direction.</p>
	 * <p>This version is for where the pixel array may be different to the ones (presented or not)
	 * in the image.</p>
	 *
	 * @param image          the image whose principal axes are to be calculated.
	 *                       The image must be of dimension 3 or less.
	 * @param pixelDataArray the array of pixel values on which to calculate the moments.
	 * @param pixelDataType  the type of the pixel data in the array.
	 * @param centre         the centre of mass of the image.
	 * @param symmetric      if true then we only calculate moments in the plane of the slice.
	 * @return an array of three unit vectors that point in the orientations of the three principal axes of the image,
	 * ordered as described above.
	 */
	@SneakyThrows
	public static Vector3f[] getPrincipalAxes( ReadableImage image,
											   Object pixelDataArray,
											   PixelDataType pixelDataType,
											   Point3f centre,
											   boolean symmetric )
	{
		// check image dimensionality
		int nDim = image.getNDim();
		// Same dimensionality rule and sneaky-throw behaviour as getCentreOfMass.
		if ( image.getNDim() > 3 )
			throw new InvalidImageException( "cannot find the principal axes of a "
				+ nDim
				+ "-dimensional image" );

		// Get the image properties
		int nCols = image.getNCols();
		int nRows = image.getNRows();
		int totalNSlices = image.getTotalNSlices();

		// Unset pixel sizes default to 1, as in getCentreOfMass, so that centre and axes use the
		// same units.
		float pixelXSize = 1.0f;
		try
		{
			pixelXSize = image.getPixelXSize();
		}
		catch ( ParameterNotSetException e )
		{
		}

		float pixelYSize = 1.0f;
		try
		{
			pixelYSize = image.getPixelYSize();
		}
		catch ( ParameterNotSetException e )
		{
		}

		float pixelZSize = 1.0f;
		try
		{
			pixelZSize = image.getPixelZSize();
		}
		catch ( ParameterNotSetException e )
		{
		}

		// Now process the image
		int index = 0;
		// use symmetric notation
		double uxx = 0.0D;
		// These are second moments about the given centre, in mm squared times pixel value. Only
		// six are needed because the matrix is symmetric.
		double uxy = 0.0D;
		double uxz = 0.0D;
		double uyy = 0.0D;
		double uyz = 0.0D;
		double uzz = 0.0D;

		// Position 0 is mapped with the same pixPosToMm call that getCentreOfMass uses. This keeps
		// x, y and z in the same frame as centre. Each step then adds one pixel size.
		double zPos = ROI.pixPosToMm( 0.0D, totalNSlices, pixelZSize );
		for ( int iSlice = 0; iSlice < totalNSlices; iSlice++ )
		{
			double z = zPos - (double)centre.z;
			double yPos = ROI.pixPosToMm( 0.0D, nRows, pixelYSize );
			for ( int iRow = 0; iRow < nRows; iRow++ )
			{
				double y = yPos - (double)centre.y;
				double xPos = ROI.pixPosToMm( 0.0D, nCols, pixelXSize );
				for ( int iCol = 0; iCol < nCols; iCol++ )
				{
					// get the pixel value and add it to the moments
					double pixVal = pixelDataType.getDoubleValue( pixelDataArray, index );
					// x is recomputed for every column, while y and z are fixed for the whole row
					// and slice.
					double x = xPos - (double)centre.x;
					uxx += x * x * pixVal;
					uxy += x * y * pixVal;
					uxz += x * z * pixVal;
					uyy += y * y * pixVal;
					uyz += y * z * pixVal;
					uzz += z * z * pixVal;
					++index; // next pixel
					xPos += (double)pixelXSize; // next column
				} // for each column
				yPos += pixelYSize; // next row
			} // for each row
			zPos += pixelZSize; // next slice
		} // for each slice

		// put moments into a matrix
		if ( symmetric )
		{ // throw out all but in-plane elements
			// With the z-terms zeroed, z is decoupled from x and y. (0,0,1) is then an eigenvector
			// with eigenvalue 0, and the other two axes lie in the slice plane.
			uxz = uyz = uzz = 0.0D;
		} // if symmetric

		double[][] uMat = new double[3][3];
		uMat[0][0] = uxx;
		uMat[0][1] = uxy;
		uMat[0][2] = uxz;
		uMat[1][0] = uxy;
		uMat[1][1] = uyy;
		uMat[1][2] = uyz;
		uMat[2][0] = uxz;
		uMat[2][1] = uyz;
		uMat[2][2] = uzz;

		// calculate the eigenvalues and eigenvectors
		double[] eigenValues = new double[3];
		double[][] eigenVectors = new double[3][3];
		// The eigenvectors are the columns of eigenVectors, so each axis below is read down a
		// column.
		MatrixUtils.jacobiEigen( uMat, eigenValues, eigenVectors );

		// Only the eigenvector columns are used. The eigenvalues are not used to order the axes.
		Vector3f xAxis = new Vector3f( (float)eigenVectors[0][0], (float)eigenVectors[1][0], (float)eigenVectors[2][0] );
		Vector3f yAxis = new Vector3f( (float)eigenVectors[0][1], (float)eigenVectors[1][1], (float)eigenVectors[2][1] );
		Vector3f zAxis = new Vector3f( (float)eigenVectors[0][2], (float)eigenVectors[1][2], (float)eigenVectors[2][2] );

		// now we need to assign the eigenvectors to the x, y, z axes
		Vector3f nominalX = new Vector3f( 1.0f, 0.0f, 0.0f );
		Vector3f nominalY = new Vector3f( 0.0f, 1.0f, 0.0f );
		Vector3f nominalZ = new Vector3f( 0.0f, 0.0f, 1.0f );

		// Each result slot in turn takes the unused eigenvector with the largest absolute dot
		// product with that nominal axis, since eigenvector signs are arbitrary. A tie goes to the
		// earlier column, and z takes the eigenvector left over.
		Vector3f xVec, yVec, zVec; // the corrected axes

		// find the eigenvector that is most like the x-direction
		if ( ( Math.abs( xAxis.dot( nominalX ) ) >= Math.abs( yAxis.dot( nominalX ) ) ) &&
			( Math.abs( xAxis.dot( nominalX ) ) >= Math.abs( zAxis.dot( nominalX ) ) ) )
			xVec = xAxis;
		else if ( Math.abs( yAxis.dot( nominalX ) ) >= Math.abs( zAxis.dot( nominalX ) ) )
			xVec = yAxis;
		else
			xVec = zAxis;

		// find the remaining eigenvector that is most like the y-direction
		Vector3f restA = ( xVec == xAxis ) ? yAxis : xAxis;
		Vector3f restB = ( xVec == zAxis ) ? yAxis : zAxis;
		if ( Math.abs( restA.dot( nominalY ) ) >= Math.abs( restB.dot( nominalY ) ) )
			yVec = restA;
		else
			yVec = restB;

		// the z-direction takes the eigenvector left over
		zVec = ( yVec == restA ) ? restB : restA;

		// Element 0 matches x, 1 matches y and 2 matches z, as the Javadoc promises.
		Vector3f[] result = new Vector3f[3];
		result[0] = xVec;
		result[1] = yVec;
		result[2] = zVec;
		return result;
	} // getPrincipalAxes()

	/**
	 * Test routine - calculates the centre of mass, principal axes and plane of symmetry of a thresholded image,
	 * and outputs an image with the plane highlighted.
	 *
	 * @param args The image file to process.
	 */
	public static void main( String[] args )
	{
		String progName = ImageMoments.class.getSimpleName();

		try
		{
			// open the image
			ReadableImage image = ImageUtils.getReadableImage( args[0] );

			// get image properties
			int nCols = image.getNCols();
			int nRows = image.getNRows();
			int nSlices = image.getNSlices();
			float pixelXSize = 1.0f;
			float pixelYSize = 1.0f;
			float pixelZSize = 1.0f;
			try
			{
				pixelXSize = image.getPixelXSize();
			}
			catch ( ParameterNotSetException e )
			{
			}
			try
			{
				pixelYSize = image.getPixelYSize();
			}
			catch ( ParameterNotSetException e )
			{
			}
			try
			{
				pixelZSize = image.getPixelZSize();
			}
			catch ( ParameterNotSetException e )
			{
			}

			// calculate the Otsu threshold of the image
			Histogram histogram = Histogram.newInstance( image );
			// The Otsu threshold from the image histogram is passed to both moment calculations so
			// they see the same thresholded pixels.
			double otsuThreshold = histogram.otsuThreshold();

			// calculate the centre of mass
			Point3f centreOfMass = ImageMoments.getCentreOfMass( image, otsuThreshold, true );
			System.out.println( progName + ": centre of mass is at " + centreOfMass );

			// calculate the principal axes
			Vector3f[] axes = ImageMoments.getPrincipalAxes( image, centreOfMass, otsuThreshold, false, true );
			System.out.println( progName + ": principal directions are:" );
			System.out.println( progName + ":  " + axes[0] );
			System.out.println( progName + ":  " + axes[1] );
			System.out.println( progName + ":  " + axes[2] );

			// find the plane of symmetry
			Plane3D mostLikeSymmetryPlane = Plane3D.getPlaneOfSymmetry( image, (Double)null, true, true, (MostLikePlane)null );
			System.out.println( progName + ": plane of symmetry=" + mostLikeSymmetryPlane );

			// set up the writable image for burning the plane in
			WritableImage writableImage = null;
			try
			{
				if ( false )
					throw (IOException)null;
				Class<? extends WritableImage> writableImageClass = ImageUtils.getWritableImageClass( image.getClass() );
				// The output image has the same slice count as the input and a colour pixel type,
				// so that red can be written into it.
				writableImage = ImageUtils.getWritableImage( image, writableImageClass, nSlices, Image.getColourPixelDataType( writableImageClass ) );
			}
			catch ( IOException e )
			{
				System.err.println( progName + ": ERROR: could not create plane-of-symmetry image: " + e.getMessage() );
				System.exit( ExitStatus.IO_ERROR.getStatus() );
			}

			// now burn the plane in the image voxel by voxel
			Point3f voxelCentreCoordinates = new Point3f();
			try
			{
				int i = 0;
				// Voxel centres start at pixel position 0.5 and advance one pixel size per step.
				// The counters i, j and k bound the loops, not the mm positions.
				for ( double zPos = ROI.pixPosToMm( 0.5D, nSlices, pixelZSize ); i < nSlices; zPos += pixelZSize, ++i )
				{
					int j = 0;
					for ( double yPos = ROI.pixPosToMm( 0.5D, nRows, pixelYSize ); j < nRows; yPos += pixelYSize, ++j )
					{
						int k = 0;
						for ( double xPos = ROI.pixPosToMm( 0.5D, nCols, pixelXSize ); k < nCols; xPos += pixelXSize, ++k )
						{
							voxelCentreCoordinates.set( (float)xPos, (float)yPos, (float)zPos );
							// A voxel is marked when its centre lies within half the row spacing
							// of the plane, whatever the x and z spacing.
							if ( Math.abs( mostLikeSymmetryPlane.pointPlaneDistance( voxelCentreCoordinates ) ) < pixelYSize / 2.0f )
								writableImage.putPix( Color.RED, new int[]{i, j, k} );
						} // for k (x)
					} // for j (y)
				} // for i (z)

				// write the image
				String outputPath = ImageName.addSuffix( image.getSuggestedFileName(), "PlaneOfSymmetry" );
				writableImage.write( outputPath );
				System.out.println( progName + ": plane of symmetry burnt into " + outputPath );
			}
			catch ( IOException e )
			{
				System.err.println( progName + ": ERROR: could not write planes image: " + e.getMessage() + "." );
				// A write failure exits with the invalid-image status, not the IO-error status
				// used when creating the image.
				System.exit( ExitStatus.INVALID_IMAGE_ERROR.getStatus() );
			}

		}
		catch ( CancelledException e )
		{
			System.err.println( progName + ": ERROR: " + e.getMessage() + "." );
			System.exit( ExitStatus.CANCELLED_BY_USER.getStatus() );
		}
		catch ( InvalidImageException e )
		{
			System.err.println( progName + ": ERROR: " + e.getMessage() + "." );
			System.exit( ExitStatus.INVALID_IMAGE_ERROR.getStatus() );
		}
		catch ( NotFittedException e )
		{
			System.err.println( progName + ": ERROR: " + e.getMessage() + "." );
			System.exit( ExitStatus.NUMERICAL_ERROR.getStatus() );
		}

	} // main()

} // class ImageMoments
