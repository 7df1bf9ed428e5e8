package com.velsavia.filter;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;

/**
 * An abstract class for convenience implementations of <i>complex-valued</i> kernel-based filters
 * which may be used to filter velsavia <code>ReadableImage</code>s, or the pixel data themselves.
 * <p>
 * This class should only be subclassed by classes whose filters solely comprise two {@link AbstractKernelFilter} filter
 * instances (one for the real channel and one for the imaginary channel).
 * <p>
 * Each subclass should implement {@link SpatialFilter} to declare its filter.
 * <p>
 * In particular, subclasses should not implement the {@link #filter(ReadableImage)},
 * {@link #filter(ReadableImage, MonitorWorker, boolean)}, {@link #filterInPlace(WritableImage)},
 * {@link #filterInPlace(WritableImage, MonitorWorker, boolean)},
 * and {@link #filterInPlace(Object, PixelDataType, int, int, int, MonitorWorker, boolean)}
 * methods in a complex filter, but should use the corresponding methods of this class.
 * <p>
 * Each subclass must implement the {@link #getRealFilter()} and {@link #getImaginaryFilter()} methods to be called.
 */
public abstract class AbstractComplexKernelFilter implements SpatialFilter
{
    /**
     * Constructor. This is here to make it impossible to instantiate the class
     * from other than derived classes.
     */
    AbstractComplexKernelFilter()
    {
    }

    /**
     * Gets the {@link AbstractKernelFilter} for filtering the real channel.
     *
     * @return the filter for the real channel.
     */
    abstract AbstractKernelFilter getRealFilter();

    /**
     * Gets the {@link AbstractKernelFilter} for filtering the imaginary channel.
     *
     * @return the filter for the imaginary channel.
     */
    abstract AbstractKernelFilter getImaginaryFilter();

    /**
     * Creates a new {@link WritableImage} which is a copy of the specified image, with its pixels filtered.
     * The operations are as follows:
     * <ul>
     * <li>the specified (complex) input image is split into real and imaginary bands
     * <li>the real band is filtered
     * <li>the imaginary band is filtered
     * <li>the filtered bands are recombined as real and imaginary components
     * </ul>
     * The original image is not modified.
     * <p>
     * Note that this method may block until filtering has completed: it should not be run in the GUI (EDT)
     * thread.
     *
     * @param image the image to filter. The original image is unaltered, and can be garbage-collected after calling
     *              this method.
     * @return a new image whose pixels are filtered copies of the pixels of the specified image.
     * @throws InvalidImageException if the input image cannot be filtered.
     */
    public WritableImage filter( ReadableImage image )
        throws InvalidImageException, IOException
    {
        try
        {
            // With a null worker no cancellation check runs, so a CancelledException here is not
            // expected.
            return this.filter( image, null, false );
        }
        catch ( CancelledException e )
        {
            // Since a cancellation cannot come from a null worker, one arriving here is turned
            // into an unchecked error instead of being declared to callers.
            throw new InternalError( "unexpected cancellation: " + e.getMessage() );
        }
    }

    /**
     * Creates a new {@link WritableImage} which is a copy of the specified image, with its pixels filtered.
     * The operations are as follows:
     * <ul>
     * <li>the specified (complex) input image is split into real and imaginary bands
     * <li>the real band is filtered
     * <li>the imaginary band is filtered
     * <li>the filtered bands are recombined as real and imaginary components
     * </ul>
     * The original image is not modified.
     * <p>
     * Note that this method may block until filtering has completed: it should not be run in the GUI (EDT)
     * thread.
     *
     * @param image   the image to filter. The original image is unaltered and can be garbage-collected after calling
     *                this method.
     * @param worker  an optional {@link MonitorWorker} to update the user on progress and status, and check for
     *                cancellation. If <code>null</code>, the user will not be updated during filter calculations,
     *                and filters cannot be cancelled.
     * @param verbose if <code>true</code>, progress messages will be printed to <code>System.out</code>
     * @return the filtered image.
     * @throws InvalidImageException if the input image cannot be filtered.
     * @throws CancelledException    if the user cancelled the operation using the {@link MonitorWorker}.
     */
    public WritableImage filter( ReadableImage image, MonitorWorker worker, boolean verbose )
        throws InvalidImageException, CancelledException, IOException
    {
        // This delegates to the static version with this object as the filter, so the work
        // eventually returns through filterInPlace(Object, ...) and its type switch.
        return AbstractComplexKernelFilter.filter( this, image, worker, verbose );
    }

    /**
     * Filters an image in place. The operations are as follows:
     * <ul>
     * <li>the input image is split into real and imaginary components
     * <li>the real component is filtered
     * <li>the imaginary component is filtered
     * <li>an output (complex) image is formed from the filtered components
     * </ul>
     * <p>
     * Note that this method may block until filtering has completed: it should not be run in the GUI (EDT)
     * thread.
     *
     * @param image the (complex) image to filter. <code>ImageType</code> <code>COMPLEX</code> and
     *              <code>DOUBLECOMPLEX</code> are supported, but <code>DOUBLEMAGNITUDE</code> and
     *              <code>MAGNITUDE</code> images are not (and will lead to an {@link InternalError}).
     * @throws InvalidImageException if the input image has fewer than two dimensions.
     */
    public void filterInPlace( WritableImage image )
        throws InvalidImageException
    {
        try
        {
            this.filterInPlace( image, null, false );
        }
        catch ( CancelledException e )
        {
            // With assertions disabled, a CancelledException is ignored and the method returns
            // normally.
            assert false : "unexpected cancellation " + e.getMessage();
        }
    }

    /**
     * Filters an image in place. The operations are as follows:
     * <ul>
     * <li>the input image is split into real and imaginary components
     * <li>the real component is filtered
     * <li>the imaginary component is filtered
     * <li>an output (complex) image is formed from the filtered components
     * </ul>
     * <p>
     * Note that this method may block until filtering has completed: it should not be run in the GUI (EDT)
     * thread.
     *
     * @param image   the (complex) image to be filtered. <code>ImageType</code> <code>COMPLEX</code> and
     *                <code>DOUBLECOMPLEX</code> are supported, but <code>DOUBLEMAGNITUDE</code> and
     *                <code>MAGNITUDE</code> images are not (and will lead to an {@link InternalError}).
     * @param worker  an optional {@link MonitorWorker} to update the user on progress and status, and check for
     *                cancellation. If <code>null</code>, the user will not be updated during filter calculations,
     *                and filters cannot be cancelled.
     * @param verbose if <code>true</code>, progress messages will be printed to <code>System.out</code>
     * @throws InvalidImageException if the specified image has fewer than two dimensions.
     * @throws CancelledException    if the user cancelled the operation using the {@link MonitorWorker}.
     */
    public void filterInPlace( WritableImage image, MonitorWorker worker, boolean verbose )
        throws InvalidImageException, CancelledException
    {
        // This delegates to the static version with this object as the filter. That version splits
        // the image into volumes and calls back into this object's array-based filterInPlace for
        // each one.
        AbstractComplexKernelFilter.filterInPlace( this, image, worker, verbose );
    }

    /**
     * Filters pixel data stored in a flat array. The <code>pixels</code> array will be modified in-place.
     * <p>
     * The <code>pixels</code> data array must have size exactly equal to
     * <code>2 * nCols * nRows * nSlices</code>.
     * <p>
     * Note that this method may block until filtering has completed: it should not be run in the GUI (EDT)
     * thread.
     *
     * @param pixels     the data to be filtered. <code>DataType</code> <code>COMPLEX</code> and
     *                   <code>DOUBLECOMPLEX</code> are supported, but <code>DOUBLEMAGNITUDE</code> and
     *                   <code>MAGNITUDE</code> are not (and will lead to an {@link InternalError}).
     * @param type       a type representing the kind of the specified data.
     * @param nCols      the number of columns that the filtered array will have.
     * @param nRows      the number of rows that the filtered array will have.
     * @param nSlices    the number of slices that the filtered array will have.
     */
    public void filterInPlace( Object pixels,
                               PixelDataType type,
                               final int nCols,
                               final int nRows,
                               final int nSlices )
    {
        try
        {
            // A null worker with verbose false means no progress reporting, no cancellation and no
            // console output.
            this.filterInPlace( pixels,
                                type,
                                nCols,
                                nRows,
                                nSlices,
                                null,
                                false );
        }
        catch ( CancelledException e )
        {
            // With assertions disabled, a CancelledException here is ignored.
            assert false : "unexpected cancellation";
        }
    }

    /**
     * Filters pixel data stored in a flat array. The <code>pixels</code> array will be modified in-place.
     * <p>
     * The <code>pixels</code> data array must have size exactly equal to
     * <code>2 * nCols * nRows * nSlices</code>.
     * <p>
     * Note that this method may block until filtering has completed: it should not be run in the GUI (EDT)
     * thread.
     *
     * @param pixels     the data to be filtered. <code>DataType</code> <code>COMPLEX</code> and
     *                   <code>DOUBLECOMPLEX</code> are supported, but <code>DOUBLEMAGNITUDE</code> and
     *                   <code>MAGNITUDE</code> are not (and will lead to an {@link InternalError}).
     * @param type       a type representing the kind of the specified data.
     * @param nCols      the number of columns that the filtered array will have.
     * @param nRows      the number of rows that the filtered array will have.
     * @param nSlices    the number of slices that the filtered array will have.
     * @param worker     an optional {@link MonitorWorker} to update the user on progress and status, and check for
     *                   cancellation. If <code>null</code>, the user will not be updated during filter calculations,
     *                   and filters cannot be cancelled.
     * @param verbose    if true, progress messages will be printed.
     * @throws CancelledException if the user cancelled the operation using the {@link MonitorWorker}.
     */
    public void filterInPlace( Object pixels,
                               PixelDataType type,
                               final int nCols,
                               final int nRows,
                               final int nSlices,
                               MonitorWorker worker,
                               boolean verbose )
        throws CancelledException
    {
        // Progress is measured in rows, nSlices * nRows per call. When an image is filtered block
        // by block, the action is reset at the start of each block.
        if ( worker != null )
            worker.setAction( "Filtering", 0, nSlices * nRows );

        // The "Filtering " prefix and the " done." line below enclose the whole filtering step,
        // including any output the per-channel filters print in between.
        if ( verbose )
            System.out.print( "Filtering " );

        switch ( type )
        {
            case COMPLEX:
                // COMPLEX data must arrive as float[] and DOUBLECOMPLEX data as double[]. Any
                // other array class throws ClassCastException at these casts.
                this.filterInPlaceComplex( (float[])pixels,
                                           nCols,
                                           nRows,
                                           nSlices,
                                           worker,
                                           verbose );
                break;

            case DOUBLECOMPLEX:
                this.filterInPlaceDoubleComplex( (double[])pixels,
                                                 nCols,
                                                 nRows,
                                                 nSlices,
                                                 worker,
                                                 verbose );
                break;

            default:
                // Magnitude and other non-complex types end up here, so they are rejected before
                // any pixel is touched.
                throw new InternalError( "filtering of " + type.toString() + " images with a complex filter is not implemented" );
        } // switch

        if ( verbose )
            System.out.println( " done." );

    } // filterInPlace()

    /**
     * The number of columns in the kernel, which will be the number of columns of look-ahead needed when filtering images.
     *
     * @return the number of columns in the kernel. Assumed constant within the class instance.
     */
    public abstract int getNKernelCols();

    /**
     * The number of rows in the kernel, typically the number of rows of look-ahead needed when filtering images.
     *
     * @return the number of rows in the kernel. Assumed constant within the class instance.
     */
    public abstract int getNKernelRows();

    /**
     * Determines the number of slices in the kernel that is needed for filtering. This is the number of slices
     * of look-ahead needed when filtering images.
     *
     * @return the number of slices in the kernel. Assumed constant within the class instance.
     */
    public abstract int getNKernelSlices();

    /**
     * Filters complex pixel data stored in a flat array. The pixels array will be modified in-place.
     *
     * @param pixels     the data to be filtered.
     * @param nCols      the number of columns that the pixel array has.
     * @param nRows      the number of rows that the pixel array has.
     * @param nSlices    the number of slices that the pixel array has.
     * @param verbose    if true, progress messages will be printed.
     * @throws CancelledException if the user cancelled the operation using the {@link MonitorWorker}.
     */
    private final void filterInPlaceComplex( float[] pixels,
                                             final int nCols,
                                             final int nRows,
                                             final int nSlices,
                                             final MonitorWorker worker,
                                             final boolean verbose )
        throws CancelledException
    {
        // This product is evaluated in int, and the loop index reaches 2 * nVoxels - 1, so 2 *
        // nCols * nRows * nSlices must stay below Integer.MAX_VALUE or the sizes wrap.
        final int nVoxels = nCols * nRows * nSlices;

        // Four work arrays are allocated per call. For 256 x 256 x 64 voxels, each float array
        // takes 16 MiB, so 64 MiB in total, which is twice the size of the interleaved input.
        final float[] realA = new float[ nVoxels ];  // array to hold the image real component
        final float[] imagA = new float[ nVoxels ];  // array to hold the image imaginary component

        final float[] realB = new float[ nVoxels ];  // array to hold the image real component
        final float[] imagB = new float[ nVoxels ];  // array to hold the image imaginary component

        // we need to split the image into real and imaginary parts
        int i = 0;
        // Pixels are interleaved, with the real part at index 2i and the imaginary part at 2i+1.
        // The array must therefore hold at least 2 * nVoxels elements, or the read of pixels[j +
        // 1] throws ArrayIndexOutOfBoundsException.
        for ( int j = 0; i < nVoxels; i++, j+=2 )
        {
            // A and B start as identical copies so that each can be filtered in place on its own
            // without affecting the other or the source array.
            realA [ i ] = pixels[ j ];
            imagA [ i ] = pixels[ j + 1 ];

            realB [ i ] = pixels[ j ];
            imagB [ i ] = pixels[ j + 1 ];
        }
        // The filters are fetched once per call and reused for every pass below.
        AbstractKernelFilter realFilter = this.getRealFilter();
        AbstractKernelFilter imaginaryFilter = this.getImaginaryFilter();

        // filter the real and imaginary parts separately
        if ( worker != null )
            worker.checkCancelled( "Filtering real channel ..." );
        // Nothing below writes to pixels until the final loop, so a CancelledException thrown by
        // any check in this method leaves the caller's array exactly as it was passed in.
        realFilter.filterInPlaceFloat( realA, nCols, nRows, nSlices, worker, verbose );

        if ( worker != null )
            worker.checkCancelled( "Filtering imaginary channel ..." );
        imaginaryFilter.filterInPlaceFloat( imagA, nCols, nRows, nSlices, worker, verbose );

        if ( worker != null )
            worker.checkCancelled( "Filtering real channel ..." );
        realFilter.filterInPlaceFloat( realB, nCols, nRows, nSlices, worker, verbose );

        if ( worker != null )
            worker.checkCancelled( "Filtering imaginary channel ..." );
        imaginaryFilter.filterInPlaceFloat( imagB, nCols, nRows, nSlices, worker, verbose );

        // Now put the filtered images into the output array
        for ( int k = 0, m = 0; k < nVoxels; k++, m+=2 )
        {
            // Each output voxel is the complex product of A = (realA, imagA) and B = (realB,
            // imagB): (a + ib)(c + id) = (ac - bd) + i(bc + ad). For A = 1 + 2i and B = 3 + 4i
            // this gives 3 - 8 = -5 for the real part and 6 + 4 = 10 for the imaginary part. Each
            // product is computed fully before pixels[m] is overwritten, and pixels is not read
            // again here.
            pixels[ m ] = realA[ k ] * realB[ k ] -
                          imagA[ k ] * imagB[ k ];
            pixels[ m+1 ] = imagA[ k ] * realB[ k ] +
                            realA[ k ] * imagB[ k ];
        }
    } // filterInPlaceComplex()

    /**
     * Filters double complex pixel data stored in a flat array. The pixels array will be modified in-place.
     *
     * @param pixels     the data to be filtered.
     * @param nCols      the number of columns that the pixel array has.
     * @param nRows      the number of rows that the pixel array has.
     * @param nSlices    the number of slices that the pixel array has.
     * @param verbose    if true, progress messages will be printed.
     * @throws CancelledException if the user cancelled the operation using the {@link MonitorWorker}.
     */
    private final void filterInPlaceDoubleComplex( double[] pixels,
                                                   final int nCols,
                                                   final int nRows,
                                                   final int nSlices,
                                                   final MonitorWorker worker,
                                                   final boolean verbose )
        throws CancelledException
    {
        // The same int limit applies here. With doubles, each work array is 8 * nVoxels bytes, so
        // the four arrays together take 32 * nVoxels bytes.
        final int nVoxels = nCols * nRows * nSlices;

        final double[] realA = new double[ nVoxels ];  // array to hold the image real component
        final double[] imagA = new double[ nVoxels ];  // array to hold the image imaginary component

        final double[] realB = new double[ nVoxels ];  // array to hold the image real component
        final double[] imagB = new double[ nVoxels ];  // array to hold the image imaginary component

        // we need to split the image into real and imaginary parts
        int i = 0;
        // Same interleaved layout as the float version: real part at 2i and imaginary part at
        // 2i+1, so at least 2 * nVoxels elements are required.
        for ( int j = 0; i < nVoxels; i++, j+=2 )
        {
            realA [ i ] = pixels[ j ];
            imagA [ i ] = pixels[ j + 1 ];

            realB [ i ] = pixels[ j ];
            imagB [ i ] = pixels[ j + 1 ];
        }
        AbstractKernelFilter realFilter = this.getRealFilter();
        AbstractKernelFilter imaginaryFilter = this.getImaginaryFilter();

        // filter the real and imaginary parts separately
        if ( worker != null )
            worker.checkCancelled( "Filtering real channel ..." );
        // As in the float version, pixels is only written in the final loop, so cancelling at any
        // of these checks leaves the array unchanged.
        realFilter.filterInPlaceDouble( realA, nCols, nRows, nSlices, worker, verbose );

        if ( worker != null )
            worker.checkCancelled( "Filtering imaginary channel ..." );
        imaginaryFilter.filterInPlaceDouble( imagA, nCols, nRows, nSlices, worker, verbose );

        if ( worker != null )
            worker.checkCancelled( "Filtering real channel ..." );
        realFilter.filterInPlaceDouble( realB, nCols, nRows, nSlices, worker, verbose );

        if ( worker != null )
            worker.checkCancelled( "Filtering imaginary channel ..." );
        imaginaryFilter.filterInPlaceDouble( imagB, nCols, nRows, nSlices, worker, verbose );

        // Now put the filtered images into the output array
        for ( int k = 0, m = 0; k < nVoxels; k++, m+=2 )
        {
            // Same complex product as in the float version, with A = (realA, imagA) and B =
            // (realB, imagB). For example, 1 + 2i times 3 + 4i gives -5 + 10i.
            pixels[ m ] = realA[ k ] * realB[ k ] -
                          imagA[ k ] * imagB[ k ];
            pixels[ m+1 ] = imagA[ k ] * realB[ k ] +
                            realA[ k ] * imagB[ k ];
        }
    } // filterInPlaceDoubleComplex()

    /**
     * Creates a new {@link WritableImage} which is a copy of the specified image, with its pixels filtered.
     * The operations are as follows:
     * <ul>
     * <li>the specified (complex) input image is split into real and imaginary bands
     * <li>the real band is filtered
     * <li>the imaginary band is filtered
     * <li>the filtered bands are recombined as real and imaginary components
     * </ul>
     * The original image is not modified.
     * @param filter  the filter to apply
     * @param image   the image to filter. If the image represented by this reference is modified, the results of
     *                calling this method are undefined.
     * @param worker  an optional {@link MonitorWorker} to update the user on progress and status, and check for
     *                cancellation. If <code>null</code>, the user will not be updated during filter calculations,
     *                and filters cannot be cancelled.
     * @param verbose if <code>true</code>, progress messages will be printed to <code>System.out</code>
     * @return a new image whose pixels are filtered copies of the pixels of the specified image.
     * @throws InvalidImageException when the input image cannot be filtered.
     * @throws CancelledException  when the user cancelled the operation using the {@link MonitorWorker}.
     */
    public static WritableImage filter( final SpatialFilter filter,
                                        final ReadableImage image,
                                        final MonitorWorker worker,
                                        final boolean verbose )
        throws InvalidImageException, CancelledException, IOException
    {
        // Only the image returned by getWritableImage is filtered and returned. The argument image
        // is not passed to any filtering call here.
        WritableImage filteredImage = ImageUtils.getWritableImage( image );
        AbstractComplexKernelFilter.filterInPlace( filter, filteredImage, worker, verbose );
        return filteredImage;

    } // filter()

    /**
     * Filters a complex image in place.
     * The operations are as follows:
     * <ul>
     * <li>the input complex image is split into real and imaginary components
     * <li>the real component is filtered
     * <li>the imaginary component is filtered
     * <li>the image pixels are replaced by the result formed from the filtered components
     * </ul>
     * The image referenced by the parameter will be modified by this method.
     * @param filter  the filter to apply
     * @param image   the complex image to filter.
     * @throws InvalidImageException if the specified image has fewer than two dimensions.
     */
    public static void filterInPlace( final SpatialFilter filter,
                                      final WritableImage image )
        throws InvalidImageException
    {
        try
        {
            // A null worker means no cancellation can be requested, so a CancelledException should
            // not arise here.
            AbstractComplexKernelFilter.filterInPlace( filter, image, null, false );
        }
        catch ( CancelledException e )
        {
            // With assertions disabled, a CancelledException is ignored and the method returns
            // normally.
            assert false : "unexpected cancellation " + e.getMessage();
        }
    }

    /**
     * Filters pixel data stored in a flat array. The <code>pixel</code> array will be modified in-place.
     * @param filter  the filter to use.
     * @param pixels  the data to be filtered. <code>DataType</code> <code>COMPLEX</code> and
     *                <code>DOUBLECOMPLEX</code> are supported, but <code>DOUBLEMAGNITUDE</code> and
     *                <code>MAGNITUDE</code> are not (and will lead to an {@link InternalError}).
     * @param type    a type representing the kind of the specified data.
     * @param nCols   the number of columns that the filtered data array has.
     * @param nRows   the number of rows that the filtered data array has.
     * @param nSlices the number of slices that the filtered data array has.
     */
    public static void filterInPlace( final SpatialFilter filter,
                                      final Object pixels,
                                      final PixelDataType type,
                                      final int nCols,
                                      final int nRows,
                                      final int nSlices )
    {
        try
        {
            // This dispatches to the given filter's own array-based filterInPlace, with no worker
            // and no console output.
            filter.filterInPlace( pixels,
                                  type,
                                  nCols,
                                  nRows,
                                  nSlices,
                                  null,
                                  false );
        }
        catch ( CancelledException e )
        {
            // With assertions disabled, a CancelledException here is ignored.
            assert false : "unexpected cancellation " + e.getMessage();
        }
    }

    /**
     * Filters the specified image in place.
     * The operations are as follows:
     * <ul>
     * <li>the input image is split into real and imaginary components
     * <li>the real component is filtered
     * <li>the imaginary component is filtered
     * <li>an output (complex) image is formed from the filtered components
     * </ul>
     * <p>
     * The specified image will be modified by calling this method.
     * @param filter    the filter to use.
     * @param image     the image to be filtered. <code>ImageType</code> <code>COMPLEX</code> and
     *                  <code>DOUBLECOMPLEX</code> are supported, but <code>DOUBLEMAGNITUDE</code> and
     *                  <code>MAGNITUDE</code> images are not (and will lead to an {@link InternalError}).
     * @param worker  an optional {@link MonitorWorker} to update the user on progress and status, and check for
     *                cancellation. If <code>null</code>, the user will not be updated during filter calculations,
     *                and filters cannot be cancelled.
     * @param verbose    if true, progress messages will be printed.
     * @throws InvalidImageException if the specified image has fewer than two dimensions.
     * @throws CancelledException  if the user cancelled the operation using the {@link MonitorWorker}.
     */
    public static void filterInPlace( final SpatialFilter filter,
                                      final WritableImage image,
                                      final MonitorWorker worker,
                                      final boolean verbose )
        throws InvalidImageException, CancelledException
    {
        // first, check if the number of dimensions of the image is >= 2
        int nDim = image.getNDim();
        // Columns and rows are taken from the last two dimensions, so fewer than two dimensions
        // cannot be indexed.
        if ( nDim < 2 )
            throw new InvalidImageException( "cannot filter a " + nDim +
                "-dimensional image" );

        // This type is passed unchanged to filterInPlace, so it must describe the array that
        // getPix returns. Only COMPLEX and DOUBLECOMPLEX are accepted there.
        PixelDataType dataType = image.getPresentationPixelDataType();

        int[] dims = image.getDims();
        // Dimensions are ordered slowest-first, so columns are the last entry. For dims {2, 5, 64,
        // 128, 256}, nCols = 256, nRows = 128, nSlices = 64 and nBlocks = 2 * 5 = 10.
        int nCols = dims[ nDim - 1 ];
        int nRows = dims[ nDim - 2 ];
        int nSlices = 1;
        if ( nDim > 2 )
            nSlices = dims[ nDim - 3 ];
        int nBlocks = 1;
        // For 2-D and 3-D images this loop does not run and nBlocks stays 1, so the whole image is
        // treated as a single block.
        for ( int i = nDim - 4; i >= 0; i-- )
            nBlocks *= dims[ i ];

        Object pixels = null;

        // start = the starting coordinates of the current block.
        // end = the end coordinates of the current block.
        int[] start = new int[ nDim ];
        // start and end are inclusive coordinates. All leading indices are equal, so each
        // getPix/putPix covers exactly one nSlices x nRows x nCols volume.
        int[] end = new int[ nDim ];
        for ( int i = 0; i < nDim; i++ )
        {
            start[ i ] = 0;
            end[ i ] = 0;
        }
        // Inclusive upper bound, so the last column index is nCols - 1 rather than nCols.
        end[ nDim - 1 ] = nCols - 1;
        end[ nDim - 2 ] = nRows - 1;
        if ( nDim > 2 )
            end[ nDim - 3 ] = nSlices - 1;

        // Each block is written back with putPix before the next one is read. If a
        // CancelledException occurs partway through, the blocks already processed remain filtered
        // in the image.
        for ( int block = 0; block < nBlocks; block++ )
        {
            // copy the pixels of the current block of slices
            pixels = image.getPix( start, end );

            // filter the pixels
            filter.filterInPlace( pixels, dataType, nCols, nRows, nSlices, worker, verbose );

            // put the pixels into the output image
            image.putPix( pixels, start, end );

            // Step to the next volume along the fastest-varying dimension above slices. start and
            // end move together so the region always stays one volume in size.
            if ( nDim > 3 )
            {
                start[ nDim - 4 ]++;
                end[ nDim - 4 ]++;
            }

            // carry over into the higher dimensions
            for ( int i = nDim - 4; i > 0; i-- )
            {
                // Odometer carry. When an index reaches its extent, it resets to 0 and the next
                // slower dimension advances. With dims {2, 5, ...}, after five steps start[1] = 5,
                // so it resets and start[0] becomes 1. Index 0 is never reset, because the loop
                // ends after the last block.
                if ( start[ i ] >= dims[ i ] )
                {
                    end[ i ] = 0;
                    start[ i ] = 0;
                    start[ i - 1 ]++;
                    end[ i - 1 ]++;
                }
            }
        }
    } // filterInPlace()

} // class AbstractComplexKernelFilter
