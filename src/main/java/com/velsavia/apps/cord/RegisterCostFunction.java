package com.velsavia.apps.cord;

import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.RmsAccumulator;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.CardinalSplineFunction;
import com.velsavia.math.ObjectiveFunction;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.util.Arrays;

/**
 * A cost function used to register a volume.
 */
class RegisterCostFunction implements ObjectiveFunction
{
    /**
     * The name of this image.
     */
    private final String name;

    /**
     * The reference images (1 per volume) that resampled slices are compared with.
     */
    private final float[][] images;

    /**
     * The image data to resample, one array per volume.
     */
    private final float[][] imageData;

    /**
     * The width of the image.
     */
    private final int width;

    /**
     * The height of the image.
     */
    private final int height;

    /**
     * The number of volumes in the image to be registered.
     */
    private final int numVolumes;

    /**
     * The x pixel size in mm.
     */
    private final float xPixelSize;

    /**
     * The y pixel size in mm.
     */
    private final float yPixelSize;

    /**
     * The index of the first volume to register.
     */
    private final int firstVolume;

    /**
     * The index of the last volume to register.
     */
    private final int lastVolume;

    /**
     * The function describing the x axis shift.
     */
    private final CardinalSplineFunction xShift;

    /**
     * The function describing the y axis shift.
     */
    private final CardinalSplineFunction yShift;

    /**
     * The function describing the rotation.
     */
    private final CardinalSplineFunction rotation;

    /**
     * Volume interpolators.
     */
    private final VolumeInterpolator[] interpolators;

    /**
     * Gaussian weights for rms difference.
     */
    private final float[] gaussianWeights;

    /**
     * The monitor worker which will display the progress of the registration bar.
     */
    private final MonitorWorker monitor;

    /**
     * A twiddler used to indicate progress on the command line.
     */
    private final Twiddler twiddler;

    /**
     * Array of rms accumulators.
     */
    private final RmsAccumulator[] registrations;


    /**
     * Create a cost function.
     *
     * @param name         the name of the image being registered.
     * @param images       the reference images, one array per volume.
     * @param imageData    the image data to resample, one array per volume.
     * @param endoSigmaMm  the Gaussian weighting factor in mm.
     * @param width        the image width, in pixels.
     * @param height       the image height, in pixels.
     * @param numVolumes   the number of volumes.
     * @param xPixelSize   the x pixel size, in mm.
     * @param yPixelSize   the y pixel size, in mm.
     * @param firstVolume  the first volume to register.
     * @param lastVolume   the last volume to register.
     * @param xShift       the x axis translation function.
     * @param yShift       the y axis translation function.
     * @param rotation     the rotation function.
     * @param monitor      used to signal progress on a progress bar.
     * @param twiddler     used to output progress on the command line.
     */
    RegisterCostFunction( final String name,
                          final float[][] images,
                          final float[][] imageData,
                          final float endoSigmaMm,
                          final int width,
                          final int height,
                          final int numVolumes,
                          final float xPixelSize,
                          final float yPixelSize,
                          final int firstVolume,
                          final int lastVolume,
                          final CardinalSplineFunction xShift,
                          final CardinalSplineFunction yShift,
                          final CardinalSplineFunction rotation,
                          final MonitorWorker monitor,
                          final Twiddler twiddler )
    {
        this.name = name;
        this.images = images;
        this.imageData = imageData;

        this.width = width;
        this.height = height;

        this.xPixelSize = xPixelSize;
        this.yPixelSize = yPixelSize;

        this.firstVolume = firstVolume;
        this.lastVolume = lastVolume;
        this.numVolumes = numVolumes;
        // There is one cached result per volume, filled lazily by eval(). A null entry marks a
        // volume that has never been evaluated.
        this.registrations = new RmsAccumulator[ this.numVolumes ];

        // calculate Gaussian weightings
        this.gaussianWeights = new float[ width * height ];
        // The denominator endoSigmaMm^2 * 16 / 8 equals 2*sigma^2, so each weight is exp(-r^2 /
        // (2*sigma^2)) and is 1 where pixPosToMm gives 0. Example: sigma 4 mm at r = 4 mm gives
        // exp(-0.5), about 0.607. With sigma zero, the weights become 0 or NaN.
        int i = 0;
        for ( int y = 0; y < height; y++ )
        {
            final float yMm =
                (float)ROI.pixPosToMm( y + 0.5f, height, yPixelSize );
            for ( int x = 0; x < width; x++ )
            {
                final float xMm =
                    (float)ROI.pixPosToMm( x + 0.5f, width, xPixelSize );
                this.gaussianWeights[ i++ ] =
                    (float)StrictMath.exp( -( xMm * xMm + yMm * yMm ) /
                                               ( endoSigmaMm * endoSigmaMm * 16 / 8.0 ) );
            }
        }

        // Only firstVolume..lastVolume get interpolators, and other entries stay null. eval() only
        // indexes within that range.
        this.interpolators = new VolumeInterpolator[ numVolumes ];
        try
        {
            for ( int k = firstVolume; k <= lastVolume; k++ )
            {
                // Each volume is treated as a one-slice 3D image with 1.0 slice size. Points
                // outside it take Float.MIN_VALUE, which is the smallest positive float, not the
                // most negative.
                this.interpolators[ k ] =
                    VolumeInterpolator.getInstance( imageData[ k ],
                                                              PixelDataType.FLOAT,
                                                              width, height,
                                                              1,
                                                              xPixelSize,
                                                              yPixelSize,
                                                              1.0f,
                                                              BoundaryCondition.FIXED,
                                                              Float.MIN_VALUE,
                                                              InterpolationType.LINEAR );
            }
        }
        catch ( InstantiationException ex )
        {
            // The checked InstantiationException is rethrown unchecked, so construction cannot
            // complete without every needed interpolator.
            throw new InternalError( ex.getMessage(), ex );
        }

        this.xShift = xShift;

        this.yShift = yShift;

        this.rotation = rotation;


        this.monitor = monitor;

        this.twiddler = twiddler;
    }


    /**
     * Get the number of variables (coefficients) in this function.
     *
     * @return The number of coefficients in this function.
     */
    @Override
    public int getNVars()
    {
        // The coefficient vector is laid out as x-shift, then y-shift, then rotation. Example: 5
        // basis functions each gives 15 variables.
        return this.xShift.getBasisCount() +
            this.yShift.getBasisCount() + this.rotation.getBasisCount();
    }


    /**
     * Evaluate the rms difference between a resampled image and the actual image.
     *
     * @param coeffs      the current coefficients.
     * @param wantGradient indicates if the gradients are wanted.
     *
     * @return the RMS difference, weighted using Gaussian weights.
     *
     * @throws CancelledException if the calculation is cancelled.
     */
    @Override
    public float eval( final float[] coeffs,
                       final boolean wantGradient )
        throws CancelledException
    {
        // Progress and cancellation are checked once per evaluation, before any spline
        // coefficients are changed.
        if ( this.twiddler != null )
            this.twiddler.twiddle();

        this.monitor.checkCancelled();

        // find the range of volumes affected by changed coefficients
        int start = 0;
        // If no coefficient changed, the range is set to cover every volume, so an evaluation in
        // which no coefficient changed recomputes all volumes.
        float[] support = null;
        // Each block is compared with the stored coefficients before setCoefficients. Setting
        // first would hide every change.
        final float[] xCoeffs = Arrays.copyOfRange( coeffs, start, this.xShift.getBasisCount() );
        final float[] oldXCoeffs = this.xShift.getCoefficients();
        for ( int i = 0; i < oldXCoeffs.length; i++ )
            if ( oldXCoeffs[ i ] != xCoeffs[ i ] )
                support = mergeSupport( support, this.xShift.getSupport( i ) );
        this.xShift.setCoefficients( xCoeffs );

        // The y-shift coefficients start right after the x-shift block.
        start = this.xShift.getBasisCount();
        final float[] yCoeffs = Arrays.copyOfRange( coeffs, start, start + this.yShift.getBasisCount() );
        final float[] oldYCoeffs = this.yShift.getCoefficients();
        for ( int i = 0; i < oldYCoeffs.length; i++ )
            if ( oldYCoeffs[ i ] != yCoeffs[ i ] )
                support = mergeSupport( support, this.yShift.getSupport( i ) );
        this.yShift.setCoefficients( yCoeffs );

        // The rotation coefficients follow the y-shift block. After the next block, start equals
        // getNVars().
        start += this.yShift.getBasisCount();
        final float[] rotCoeffs = Arrays.copyOfRange( coeffs, start, start + this.rotation.getBasisCount() );
        final float[] oldRotCoeffs = this.rotation.getCoefficients();
        for ( int i = 0; i < oldRotCoeffs.length; i++ )
            if ( oldRotCoeffs[ i ] != rotCoeffs[ i ] )
                support = mergeSupport( support, this.rotation.getSupport( i ) );
        this.rotation.setCoefficients( rotCoeffs );
        if ( support == null )
            support = new float[] { -Float.MAX_VALUE, Float.MAX_VALUE };

        start += this.rotation.getBasisCount();

        // create an acceptor for registration misalignment
        final RmsAccumulator reg = new RmsAccumulator();

        // loop over the volumes
        for ( int k = this.firstVolume; k <= lastVolume; k++ )
        {
            // if the volume has not been touched by the deformation, then either (a) the
            // rms difference between that volume and the input image will not have changed, or (b) it
            // has not been calculated at all before.
            if ( ( ( k >= support[ 0 ] ) && ( k <= support[ 1 ] ) ) ||
                 ( this.registrations[ k ] == null ) ) // need to calculate it
            {
                // we need to resample according to the new shift/rotation coefficients
                final float[] resampledImage = resampleSlice( this.width, this.height,
                                                              this.numVolumes,
                                                              this.xPixelSize, this.yPixelSize,
                                                              this.interpolators[ k ], k,
                                                              this.xShift,
                                                              this.yShift,
                                                              this.rotation );
                // set the registration
                this.registrations[ k ] =
                    RegisterWorker.rmsDifferenceStats( this.images[ k ],
                                                                         resampledImage,
                                                                         this.gaussianWeights,
                                                                         (BitSet)null ); // no ROI
            } // end of volume or otherwise needs re-calculating

            // accumulate the resulting registration
            reg.accumulate( this.registrations[ k ] );
        } // end of volume loop

        return reg.cost();
    }


    /**
     * Widen a support range so that it also covers another range.
     *
     * @param support the range so far, or null if there is none yet.
     * @param other   the range to include.
     *
     * @return a range covering both.
     */
    static float[] mergeSupport( final float[] support, final float[] other )
    {
        if ( support == null )
            return other;
        return new float[] { Math.min( support[ 0 ], other[ 0 ] ),
                             Math.max( support[ 1 ], other[ 1 ] ) };
    }


    /**
     * Resample an image slice according to the deformation functions.
     *
     * @param width          the width of the image.
     * @param height         the height of the image.
     * @param numVolumes     the number of volumes.
     * @param xPixelSize     the x pixel size in mm.
     * @param yPixelSize     the y pixel size in mm.
     * @param interpolator   the 3D interpolator to use for resampling.
     * @param k              the index of the slice (volume) to resample.
     * @param xShiftFunction the x shift function.
     * @param yShiftFunction the y shift function.
     * @param rotFunction    the rotation function.
     *
     * @return the resampled slice.
     */
    static float[] resampleSlice( final int width,
                                  final int height,
                                  final int numVolumes,
                                  final float xPixelSize,
                                  final float yPixelSize,
                                  final VolumeInterpolator interpolator,
                                  final int k,
                                  final CardinalSplineFunction xShiftFunction,
                                  final CardinalSplineFunction yShiftFunction,
                                  final CardinalSplineFunction rotFunction )
    {
        // create a set of point co-ordinates to resample at
        final float[] pix = new float[ width * height * 3 ];
        final float[] resampledImage = new float[ width * height ];
        // Each spline is evaluated at the volume index, so shift and rotation vary with k across
        // volumes.
        final float[] p = { k };
        final float xShift = xShiftFunction.eval( p, false );
        final float yShift = yShiftFunction.eval( p, false );
        final float rot = rotFunction.eval( p, false );
        // StrictMath.sin and cos take radians, so rot is an angle in radians.
        final float sin = (float)StrictMath.sin( rot );
        final float cos = (float)StrictMath.cos( rot );

        int index = 0;
        for ( int j = 0; j < height; j++ )
        {
            final float y0 =
                (float)ROI.pixPosToMm( j + 0.5f, height,
                                                 yPixelSize );
            for ( int i = 0; i < width; i++ )
            {
                final float x0 =
                    (float)ROI.pixPosToMm( i + 0.5f, width, xPixelSize );
                // Each pixel's mm position is rotated about the mm origin and then shifted.
                // Example: rot = pi/2 with zero shifts maps (1, 0) to (0, 1).
                final float x = cos * x0 - sin * y0 + xShift;
                final float y = sin * x0 + cos * y0 + yShift;

                // store in interleaved (x, y, z) form for the interpolator, with z at zero.
                pix[ 3 * index + 0 ] = x;
                pix[ 3 * index + 1 ] = y;
                // z is always 0 because each interpolator holds a single slice.
                pix[ 3 * index + 2 ] = 0.0f;
                index++;
            } // end of width loop
        } // end of height loop

        // resample at these values
        interpolator.interpolate( pix, resampledImage );

        return resampledImage;
    }
}
