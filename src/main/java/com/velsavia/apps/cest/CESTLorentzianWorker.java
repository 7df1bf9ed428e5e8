package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * A worker for Lorentzian fitting of CEST spectra.
 * <p>
 * This worker runs in the background, displays its status in the owner tool,
 * and can be cancelled by the user. One output image is written for each
 * Lorentzian frequency offset.
 * </p>
 */
public final class CESTLorentzianWorker extends SpectrumWorker
{
	/**
	 * One output image is made for each entry in this spec, so its count and centres decide how
	 * many output images there are and what they are named.
	 */
	private final LorentzianSpec offsets;         // Lorentzian frequency offsets

	/**
	 * B0 image.
	 */
	private final ReadableImage b0Image;

	/**
	 * The S0 image.
	 */
	private final ReadableImage s0Image;

	/**
	 * Output image.
	 */
	final WritableImage[] outputImages;

	/**
	 * The constructor for commandline use.
	 *
	 * @param images      the input images.
	 * @param nSlices     the number of slices.
	 * @param contiguous  true if the slice numbers are contiguous, false if they are odd/even.
	 * @param freqOffsets the frequency offsets, in PPM.
	 * @param offsets     the Lorentzian frequency offsets.
	 * @param s0Image     the S0 image.
	 * @param b0Image     the B0 image.
	 * @param mask        the mask for the data. May be null, in which case no mask is used.
	 * @param maskFile    the mask file.
	 * @param interleaved true if the commandline "interleaved (encode) format is used.
	 * @throws ImageSaveException       if an image file could not be saved.
	 * @throws InvalidImageException    if the images could not be read, there was a mismatch in the
	 *                                  image sizes, or a required data type was absent from an image.
	 * @throws InvalidArgumentException if an argument is invalid.
	 */
	public CESTLorentzianWorker( final ReadableImage[] images,
	                             final int nSlices,
	                             final boolean contiguous,
	                             final float[] freqOffsets,
	                             final LorentzianSpec offsets,
	                             final ReadableImage s0Image,
	                             final ReadableImage b0Image,
	                             final Double tool,
	                             final MaskBitSet mask,
	                             final File maskFile,
	                             final boolean interleaved )
	    throws ImageSaveException,
	           InvalidImageException,
	           InvalidArgumentException
	{
		// Commandline use: there is no owner frame and no viewer. The arguments are reordered to
		// match the full constructor, where the offsets, S0 and B0 images come after the mask
		// file.
		this( ( CestAnalysisFrame ) null,
		      ( ImageViewer ) null,
		      images,
		      nSlices,
		      contiguous,
		      freqOffsets,
		      tool,
		      mask,
		      maskFile,
		      offsets,
		      s0Image,
		      b0Image,
		      interleaved );
	} // constructor

	/**
	 * Constructs a CESTLorentzianWorker for the LorentzianPanel in the selected component of the
	 * JTabbedPane in the CestAnalysisFrame.
	 *
	 * @param frame       the owner frame.
	 * @param viewer      the image viewer where the results will be displayed.
	 * @param images      the input images.
	 * @param nSlices     the number of slices.
	 * @param contiguous  true if the slice numbers are contiguous, false if they are odd/even.
	 * @param freqOffsets the frequency offsets, in PPM.
	 * @param mask        the mask for the data. May be null, in which case no mask is used.
	 * @param maskFile    the mask file.
	 * @throws ImageSaveException       if an image file could not be saved.
	 * @throws InvalidImageException    if the images could not be read, there was a mismatch in the
	 *                                  image sizes, or a required data type was absent from an image.
	 * @throws InvalidArgumentException if an argument is invalid.
	 * @throws UnsetImageException      if an image of the selected panel is not set.
	 */
	public static CESTLorentzianWorker forSelectedComponent( final CestAnalysisFrame frame,
	                                                         final ImageViewer viewer,
	                                                         final ReadableImage[] images,
	                                                         final int nSlices,
	                                                         final boolean contiguous,
	                                                         final float[] freqOffsets,
	                                                         final Double tool,
	                                                         final MaskBitSet mask,
	                                                         final File maskFile )
	    throws ImageSaveException,
	           InvalidImageException,
	           UnsetImageException,
	           InvalidArgumentException
	{
		// The selected tab must be a LorentzianPanel, or this cast throws ClassCastException. Its
		// Lorentzian spec, S0 image and B0 image supply the fit settings.
		final LorentzianPanel selectedComponent = ( LorentzianPanel ) frame.tabbedPane.getSelectedComponent();
		// The GUI path always passes false, so it never uses the interleaved commandline format.
		return new CESTLorentzianWorker( frame,
		                                 viewer,
		                                 images,
		                                 nSlices,
		                                 contiguous,
		                                 freqOffsets,
		                                 tool,
		                                 mask,
		                                 maskFile,
		                                 selectedComponent.getLorentzianSpec(),
		                                 selectedComponent.getS0Image(),
		                                 selectedComponent.getB0Image(),
		                                 false );
	}

	/**
	 * The constructor.
	 *
	 * @param frame       the owner frame.
	 * @param viewer      the image viewer where the results will be displayed, in GUI version only.
	 * @param images      the input images.
	 * @param nSlices     the number of slices.
	 * @param contiguous  true if the slice numbers are contiguous, false if they are odd/even.
	 * @param freqOffsets the frequency offsets, in PPM.
	 * @param mask        the mask for the data. May be null, in which case no mask is used.
	 * @param maskFile    the mask file.
	 * @param offsets     the Lorentzian frequency offsets.
	 * @param s0Image     the S0 image.
	 * @param b0Image     the B0 image.
	 * @param interleaved true if the commandline "interleaved (encode) format is used.
	 * @throws ImageSaveException       if an image file could not be saved.
	 * @throws InvalidImageException    if the images could not be read, there was a mismatch in the
	 *                                  image sizes, or a required data type was absent from an image.
	 * @throws InvalidArgumentException if an argument is invalid.
	 */
	public CESTLorentzianWorker( final CestAnalysisFrame frame,
	                             final ImageViewer viewer,
	                             final ReadableImage[] images,
	                             final int nSlices,
	                             final boolean contiguous,
	                             final float[] freqOffsets,
	                             final Double tool,
	                             final MaskBitSet mask,
	                             final File maskFile,
	                             final LorentzianSpec offsets,
	                             final ReadableImage s0Image,
	                             final ReadableImage b0Image,
	                             final boolean interleaved )
	    throws ImageSaveException,
	           InvalidImageException,
	           InvalidArgumentException
	{
		super( frame,
		       viewer,
		       "LorentzianFitter",      /* program name */
		       images,
		       nSlices,
		       freqOffsets,
		       contiguous,
		       tool,
		       mask,
		       maskFile,
		       interleaved );
		// These three must be set before checkImages runs, because it reads the offset count and
		// centres and the S0 and B0 file names.
		this.offsets = offsets;
		this.s0Image = s0Image;
		this.b0Image = b0Image;

		// Output files are created here, so a bad output location fails at construction rather
		// than after the fit has run.
		this.outputImages = this.checkImages( images );
	} // public constructor

	/**
	 * Override doInBackground() in SwingWorker.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// lower the priority of the background thread
		Thread.currentThread()
		      .setPriority( 4 );

		// Offsets are echoed to standard output only in the interleaved commandline format. For
		// example, offsets -1, 0 and 1 print as -1.0,0.0,1.0 ppm.
		if ( this.interleaved )
		{
			System.out.println( this.getProgName()
			                        + ": "
			                        + this.freqOffsets.length
			                        + " frequency offsets." );
			System.out.print( this.getProgName()
			                      + ": frequency offsets are " );
			for ( int i = 0; i < this.freqOffsets.length; i++ )
			{
				System.out.print( Float.toString( this.freqOffsets[ i ] ) );
				if ( i != this.freqOffsets.length - 1 )
					System.out.print( "," );
			}
			System.out.println( " ppm" );
		}

		// A non-null tool means there is a GUI owner to show progress and status messages.
		if ( this.tool != null )
		{
			this.indeterminateMonitor = new IndeterminateProgressMonitor( this.tool,
			                                                              "LorentzianFitting",
			                                                              "LorentzianFitting processing ..." );

			this.tool.showStatus( "reading images ..." );
		}

		boolean closeFailed = false;
		int nClosed = 0;
		try
		{
			// A mask is built here only when none was supplied but a mask file or a threshold was
			// given. With neither, maskSelection stays null and the fit uses no mask.
			if ( this.maskSelection == null && ( this.maskFile != null || this.maskThreshold != null ) )
			{
				// get a binary mask specific to the fit
				this.checkCancelled( "Creating mask" );

				if ( this.tool != null )
					this.tool.showStatus( "creating mask ..." );

				try
				{
					DynamicMaskSelectorWorker worker = new DynamicMaskSelectorWorker( this.tool,
					                                                                  this.getProgName(),
					                                                                  this.images,
					                                                                  false,
					                                                                  0.0f,
					                                                                  this.maskFile,
					                                                                  this.maskThreshold,
					                                                                  this.freqOffsets.length,
					                                                                  this.slices,
					                                                                  this.contiguous,
					                                                                  0,
					                                                                  0,
					                                                                  this,
					                                                                  this.interleaved );
					// get() blocks this background thread until the mask worker finishes, so
					// fitting never starts before its mask exists.
					worker.execute();
					ExitStatus status = worker.get();
					switch ( status )
					{
						case NORMAL:
							this.maskSelection = worker.getBinaryMask();
							break;
						// A user cancel inside the mask worker cancels this worker too, without
						// interrupting its thread.
						case CANCELLED_BY_USER:
							this.cancel( false );
							return ExitStatus.CANCELLED_BY_USER;
						// Any other status from the mask worker is passed straight back as this
						// worker's result.
						default:
							return status;
					}
				}
				catch (InvalidArgumentException | ExecutionException e)
				{
					this.errorMessage = "analysis failed: " + e.getMessage();
					return ExitStatus.INTERNAL_ERROR;
				}
				catch ( CancellationException | InterruptedException e )
				{
					// Cancellation of the mask worker, or interruption while waiting for it, is
					// reported as a user cancel.
					this.errorMessage = "cancelled";
					return ExitStatus.CANCELLED_BY_USER;
				}
			} // if

			// All input pixels are read into memory before fitting, which is why the input images
			// can be closed straight afterwards.
			float[][] pixels = readPixels( this.images, this.width, this.height, this.slices, this.freqOffsets, this.sliceOffsets, this.interleaved );

			for ( ReadableImage image : this.images )
			{
				try
				{
					// A close failure is ignored because the pixel data is already held in memory.
					image.close();
				}
				catch ( IOException e )
				{
					// ignore this error
				}
			}

			// set up the CEST fitter to fit
			if ( this.tool != null )
				this.tool.showStatus( "Lorentzian Fitting started ..." );

			// A cancel that arrives while images are being read stops the run here, before the fit
			// begins.
			checkCancelled( "Processing ..." );   // check if cancelled before beginning processing.

			CestFitter cestFitter = new CestFitter( this.width,         // number of columns in the data
			                                        this.height,        // number of rows in the data
			                                        this.slices,        // number of slices actually processed in the data
			                                        this.freqOffsets,
			                                        this.offsets,
			                                        this.s0Image,
			                                        this.b0Image,
			                                        this.maskSelection,
			                                        this,               // reference to a CancelListener
			                                        this.interleaved );

			// Each fitted array is written to the output image with the same index. fitAll must
			// therefore return no more arrays than there are Lorentzian offsets.
			float[][] fitted = cestFitter.fitAll( pixels );

			for ( int i = 0; i < fitted.length; i++ )
			{
				try
				{
					this.outputImages[ i ].putPix( fitted[ i ], true );
				}
				finally
				{
					// The output image is closed whether or not its pixels were written
					// successfully.
					try
					{
						if ( this.interleaved )
							System.out.println( this.getProgName() + ": wrote " + this.outputImages[ i ].getSuggestedFileName() );
						this.outputImages[ i ].close();
					}
					catch ( IOException e )
					{
						closeFailed = true;
						this.errorMessage = "could not close output image: " + e.getMessage();
					}
					nClosed = i + 1;
				}
			}
		} // try
		catch ( final InvalidArgumentException e )
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch ( final InvalidImageException e )
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch ( final CancelledException e )
		{
			// do nothing
			return ExitStatus.CANCELLED_BY_USER;
		}
		finally
		{
			ImageUtils.closeImages( Arrays.copyOfRange( this.outputImages, nClosed, this.outputImages.length ) );
		}

		return closeFailed ? ExitStatus.IMAGE_WRITE_ERROR : ExitStatus.NORMAL;
	} // doInBackground()


	/**
	 * Override done() in SwingWorker.
	 */
	@Override
	public void done()
	{
		if ( this.tool != null )
		{
			// The worker is removed from the tool before super.done() runs. The error is shown
			// only when the run was not cancelled and there is a GUI owner.
			this.tool.removeActionWorker( this );
			this.tool.showStatus( "Lorentzian Fitting complete" );
		}

		super.done();

		if ( !this.isCancelled() )
		{
			if ( this.errorMessage != null )
			{
				if ( this.tool != null )
				{
					this.tool.showStatus( this.errorMessage );
					this.tool.showError( this.errorMessage );
				}
			}
		}
	} // done()

	/**
	 * Check output images, and open them for writing pixel data to.
	 *
	 * @param images the images to work out what the output images should look like.
	 * @throws ImageSaveException    if the output images could not be saved.
	 * @throws InvalidImageException if a required data type was absent from one or more images.
	 */
	private WritableImage[] checkImages( final ReadableImage[] images )
	    throws ImageSaveException,
	           InvalidImageException
	{
		// There is one output per Lorentzian offset, named from the first input image plus the
		// offset centre; a centre of 3.5 adds the suffix _3.5. images must hold at least one
		// image.
		int count = this.offsets.getCount();
		WritableImage[] result = new WritableImage[ count ];
		for ( int i = 0; i < count; i++ )
		{
			String name = ImageName.addSuffix( images[ 0 ].getSuggestedFileName(), "_" + Float.toString( offsets.getCentre( i ) ) );
			try
			{
				// Each output copies the first input's geometry and writable image class, has
				// this.slices slices, and stores float pixels.
				result[ i ] = ImageUtils.getWritableImage( images[ 0 ],
				                                           ImageUtils.getWritableImageClass( images[ 0 ].getClass() ),
				                                           this.slices,
				                                           PixelDataType.FLOAT );
				this.addAuditInfo( result[ i ] );
				result[ i ].appendAuditInfo( "Lorentzian frequency offset", Float.toString( this.offsets.getCentre( i ) ) + " ppm" );
				// The S0 and B0 images must be non-null here, because their file names are
				// recorded in the audit information.
				result[ i ].appendAuditInfo( "S0 image", this.s0Image.getSuggestedFileName() );
				result[ i ].appendAuditInfo( "B0 map", this.b0Image.getSuggestedFileName() );
				// The header and audit information are written to disk first. The file is then
				// reopened by name so that doInBackground can put the fitted pixels into it.
				result[ i ].write( name );
				result[ i ].close();
				result[ i ] = ImageUtils.getWritableImage( name );
			}
			catch ( IOException e )
			{
				ImageUtils.closeImages( result );
				throw new ImageSaveException( "could not create output image " + name + ": " + e.getMessage() );
			}
		}
		return result;
	}

} // CESTLorentzianWorker class
