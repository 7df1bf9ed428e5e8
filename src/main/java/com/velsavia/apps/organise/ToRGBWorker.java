package com.velsavia.apps.organise;

import com.velsavia.image.Histogram;
import com.velsavia.image.Image;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.awt.Color;
import java.awt.Window;
import java.io.IOException;

import javax.swing.ProgressMonitor;

/**
 * Methods and data for running the ToRGB activity.
 * <p>
 * To start processing, call the {@link #execute execute} method.
 */
class ToRGBWorker extends MonitorWorker
{
    private final ReadableImage[] images;

    private final double lowBounds[] = new double[3];
    private final double highBounds[] = new double[3];
    private final WritableImage output;
    private final int nCols;
    private final int nRows;
    private final int nSlices;
    private final MessageShower shower;
    private final ImageViewer imageHandler;
    private final boolean writeToFile;
    private final boolean verbose;
    private final PixelDataType outputPixelType;

    /**
     * Constructor for command-line use. Writes the result to a file.
     *
     * @param images             all the input images.
     * @param redRange           intensity range to use for red image values.
     * @param greenRange         intensity range to use for green image values.
     * @param blueRange          intensity range to use for blue image values.
     * @param outputName         name for output file.
     * @param verbose            produce verbose output on stdout.
     * @throws InvalidImageException    if there is a problem reading an input image.
     * @throws CancelledException       if the user cancelled the operation.
     * @throws InvalidArgumentException if anything is wrong with the arguments.
     */
    ToRGBWorker( final ReadableImage[] images,
                 final double[] redRange,
                 final double[] greenRange,
                 final double[] blueRange,
                 final String outputName,
                 final boolean verbose )
            throws InvalidImageException,
            CancelledException,
            InvalidArgumentException
    {
        // With no shower and no viewer, the output is always written to outputName, and messages
        // go only to the thrown exceptions.
        this( images,
              (ToRGBFrame)null,  // shower
              (ImageViewer)null, // imageHandler
              redRange,
              greenRange,
              blueRange,
              outputName,
              true,              // writeToFile
              verbose );
    }

    /**
     * Creates a worker that reports to a MessageShower.
     *
     * @param images             all the input images.
     * @param shower             whom to show message dialogs to.
     * @param imageHandler       if writeToFile is false, the output image is written here. May be null.
     * @param redRange           intensity range to use for red image values; if null, take 2% and 98% values.
     * @param greenRange         intensity range to use for green image values; if null, take 2% and 98% values.
     * @param blueRange          intensity range to use for blue image values; if null, take 2% and 98% values.
     * @param writeToFile        true if the result should be written to a file. The result is also
     *                           written to a file if imageHandler is null.
     * @throws InvalidImageException    if there is a problem reading an input image.
     * @throws CancelledException       if the user cancelled the operation.
     * @throws InvalidArgumentException if anything is wrong with the arguments.
     */
    ToRGBWorker( final ReadableImage[] images,
                 final MessageShower shower,
                 final ImageViewer imageHandler,
                 final double[] redRange,
                 final double[] greenRange,
                 final double[] blueRange,
                 final boolean writeToFile )
            throws InvalidImageException,
            CancelledException,
            InvalidArgumentException
    {
        // No output name is given, so the file name is left to the file selection in
        // createOutputImage when writing to file.
        this( images,
              shower,
              imageHandler,
              redRange,
              greenRange,
              blueRange,
              (String)null,     // outputName
              writeToFile,
              false );          // verbose
    }

    /**
     * Creates a new worker.
     *
     * @param images      all the input images.
     * @param shower      whom to show message dialogs to. May be null.
     * @param imageHandler if writeToFile false, the output image is written here. May be null.
     * @param redRange    intensity range to use for red image values; if null, take 2% and 98% values.
     * @param greenRange  intensity range to use for green image values; if null, take 2% and 98% values.
     * @param blueRange   intensity range to use for blue image values; if null, take 2% and 98% values.
     * @param outputName  name for output file. May be null.
     * @param writeToFile true if the result should be written to a file. The result is also
     *                    written to a file if imageHandler is null.
     * @param verbose     produce verbose output on stdout.
     * @throws InvalidImageException    if there is a problem reading an input image.
     * @throws CancelledException       if the user cancelled the operation.
     * @throws InvalidArgumentException if anything is wrong with the arguments.
     */
    ToRGBWorker( final ReadableImage[] images,
                 final MessageShower shower,
                 final ImageViewer imageHandler,
                 final double[] redRange,
                 final double[] greenRange,
                 final double[] blueRange,
                 final String outputName,
                 final boolean writeToFile,
                 final boolean verbose )
            throws InvalidImageException,
            CancelledException,
            InvalidArgumentException
    {
        // With no shower there is no parent window, so the progress monitor and any dialogs opened
        // by the superclass have no owner.
        super( shower == null ? null : shower.getParentWindow(),
               "ToRGB" );
        this.shower = shower;
        this.imageHandler = imageHandler;
        this.verbose = verbose;

        // set the intensity ranges
        double[] theRange;
        // Channel index 0, 1 and 2 means red, green and blue throughout this class; channelName
        // relies on the same order.
        for ( int channel = 0; channel < 3; channel++ )
        {
            theRange = null;
            switch ( channel )
            {
                case 0:
                    theRange = redRange;
                    break;
                case 1:
                    theRange = greenRange;
                    break;
                case 2:
                    theRange = blueRange;
            }
            if ( theRange == null ) // not set
            {
                // A null range is filled from the 2% and 98% points of the cumulative histogram,
                // so a few extreme pixels do not set the scale. Example: if those points are 100
                // and 600, 100 maps to 0 and 600 maps to 255.
                if ( images.length <= channel )
                    throw new InvalidArgumentException( "supply 3 input images" );
                final Histogram histogram = new Histogram( images[ channel ].getPix(),
                                                           images[ channel ].getPresentationPixelDataType() );
                theRange = new double[ 2 ];
                theRange[ 0 ] = histogram.getCumulativeIntensity( 0.02F, true );
                theRange[ 1 ] = histogram.getCumulativeIntensity( 0.98F, true );
                // A flat or near-flat image gives equal percentile values, which would leave no
                // usable scale, so the caller must give the range by hand.
                if ( theRange[ 0 ] >= theRange[ 1 ] )
                    throw new InvalidArgumentException( "could not calculate intensity range for " + channelName( channel ) +
                                                        " channel; set manually" );
            }

            this.lowBounds[ channel ] = theRange[ 0 ];
            this.highBounds[ channel ] = theRange[ 1 ];

            // check values
            if ( lowBounds[ channel ] == highBounds[ channel ] )
                throw new InvalidArgumentException( "invalid intensity range for " + channelName( channel ) +
                                                    " channel: the two values may not be equal" );

        } // for...

        // find out what to do with the output image
        this.writeToFile = writeToFile || imageHandler == null;

        // The red image sets the geometry. createOutputImage checks green and blue against these
        // fields, so they must be set before it is called.
        this.nCols = images[ 0 ].getNCols();
        this.nRows = images[ 0 ].getNRows();
        this.nSlices = images[ 0 ].getTotalNSlices();

        // createOutputImage records lowBounds and highBounds as audit info, so the range loop
        // above must run first.
        this.output = this.createOutputImage( images, outputName, this.writeToFile );
        this.outputPixelType = this.output.getPresentationPixelDataType();

        this.images = images;
    } // constructor

    /**
     * Prepares the output image.
     *
     * @param images     array of input images.
     * @param outputName file name for output. May be null.
     * @param writeFile  true if the image is to be written out to a file.
     * @return the output image.
     * @throws InvalidArgumentException if the arguments are invalid.
     * @throws CancelledException       if the user cancelled the output file selection.
     */
    WritableImage createOutputImage( final ReadableImage[] images,
                                     final String outputName,
                                     final boolean writeFile )
            throws CancelledException,
            InvalidArgumentException
    {
        // check we have input images
        if ( images == null || images.length < 1 )
        {
            if ( this.shower != null )
                this.shower.showStatus( "no input images" );
            throw new InvalidArgumentException( "no input images" );
        }

        // check that we have exactly 3 images
        if ( images.length != 3 )
        {
            if ( this.shower != null )
                this.shower.showStatus( "3 input images required" );
            throw new InvalidArgumentException( "supply 3 input images" );
        }

        // check that all the images are greyscale
        for ( int channel = 0; channel < 3; channel++ )
        {
            final PixelDataType pixelType = images[ channel ].getPresentationPixelDataType();
            if ( pixelType.getArrayElementsPerPixel() != 1 )
            {
                if ( this.shower != null )
                    this.shower.showStatus( "invalid data type" );
                throw new InvalidArgumentException( "input image for " + channelName( channel ) + " channel is not a greyscale image" );
            }
        }

        // check, in turn, the dimensions of the others (green=1 and blue=2) agree with red (0)
        for ( int channel = 1; channel < 3; channel++ )
        {
            if ( images[ channel ].getNCols() != this.nCols )
            {
                if ( this.shower != null )
                    this.shower.showStatus( "invalid input image" );
                throw new InvalidArgumentException( "invalid input image for " + channelName( channel ) +
                                                  " channel: number of columns (" + images[ channel ].getNCols() +
                                                  ") is different from red channel image (" + this.nCols + ")" );
            }
            if ( images[ channel ].getNRows() != this.nRows )
            {
                if ( this.shower != null )
                    this.shower.showStatus( "invalid input image" );
                throw new InvalidArgumentException( "invalid input image for " + channelName( channel ) +
                                                  " channel: number of rows (" + images[ channel ].getNRows() +
                                                  ") is different from red channel image (" + this.nRows + ")" );
            }
            if ( images[ channel ].getTotalNSlices() != this.nSlices )
            {
                if ( this.shower != null )
                    this.shower.showStatus( "invalid input image" );
                throw new InvalidArgumentException( "invalid input image " + channelName( channel ) +
                                                  " channel: number of slices (" + images[ channel ].getTotalNSlices() +
                                                  ") is different from red channel image (" + this.nSlices + ")" );
            }
        }

        // OK, all the images stack up

        // create the output image
        WritableImage output = null;
        try
        {
            // The colour pixel type depends on the input image's class. A null type means that
            // image format cannot hold colour, and the worker is refused.
            final PixelDataType colourPixelType = Image.getColourPixelDataType( images[ 0 ].getClass() );
            if ( colourPixelType == null )
                throw new InvalidArgumentException( "cannot handle " + images[ 0 ].getClass().getSimpleName() + " images" );
            // The output takes its geometry and header from the red image, with only the pixel
            // type changed to colour.
            output = ImageUtils.getWritableImage( images[ 0 ], colourPixelType );
            output.appendAuditInfo( "Vendor", "Velsavia_Systems_Limited" );
            output.appendAuditInfo( "Class that created this image",
                                    this.getClass().getName() );
            output.appendAuditInfo( "Build version", Build.getVersion() );

            // put in audit info about the three input images
            final StringBuilder inputInfo;
            // A missing file name is recorded as "<unknown>", which keeps three comma-separated
            // entries in red, green, blue order.
            if ( images[ 0 ].getSuggestedFileName() == null )
                inputInfo = new StringBuilder( "<unknown>" );
            else
                inputInfo = new StringBuilder( images[ 0 ].getSuggestedFileName() );
            for ( int channel = 1; channel < 3; channel++ )
            {
                if ( images[ channel ].getSuggestedFileName() == null )
                    inputInfo.append( "," ).append( "<unknown>" );
                else
                    inputInfo.append( "," ).append( images[ channel ].getSuggestedFileName() );
            }
            output.appendAuditInfo( "Input images", inputInfo.toString() );

            // put in audit info about the intensity ranges used
            for ( int i = 0; i < 3; i++ )
                output.appendAuditInfo( channelName( i ) + " image intensity range",
                                        LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format( this.lowBounds[ i ] ) + ":" +
                                        LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format( this.highBounds[ i ] ) );

            // select an output file name, if required
            if ( writeFile )
            {
                // The user may be asked to pick a file here; backing out throws CancelledException
                // out of the constructor.
                final Window parentWindow = this.shower == null ? null : this.shower.getParentWindow();
                output.setSuggestedFileName( ImageWriter.userSelectImageFileName( outputName,
                                                                                  (String)null,
                                                                                  output.getClass(),
                                                                                  parentWindow ) );
            }

        }
        catch ( InvalidImageException e )
        {
            if ( this.shower != null )
                this.shower.showStatus( e.getMessage() );
            throw new InvalidArgumentException( e.getMessage(), e );
        }
        catch ( IOException e )
        {
            if ( this.shower != null )
                this.shower.showStatus( e.getMessage() );
            throw new InvalidArgumentException( e.getMessage(), e );
        }
        catch ( OutOfMemoryError e )
        {
            if ( this.shower != null )
                this.shower.showStatus( "out of memory" );
            throw new InvalidArgumentException( "not enough memory for result" );
        }

        return output;
    }

    @Override
    /**
     * Do the conversion to RGB in a separate thread.
     */
    public ExitStatus doInBackground()
    {
        // Priority 4 is one below Thread.NORM_PRIORITY, so normal-priority threads are favoured
        // over this conversion.
        Thread.currentThread().setPriority( 4 );

        // do the work
        try
        {
            if ( this.verbose )
                for ( int i = 0; i < 3; i++ )
                    System.out.println( "ToRGB: for " + channelName( i ) + " channel, " +
                                        this.lowBounds[ i ] + "->0 " + this.highBounds[ i ] + "->255." );

            // A progress monitor is created only when there is a window to own it; it counts
            // slices.
            if ( this.shower != null )
                this.monitor = new ProgressMonitor( this.shower.getParentWindow(),
                                                    "Converting to RGB ...",
                                                    "",
                                                    0,
                                                    this.output.getTotalNSlices() );
            Twiddler twiddler = null;

            if ( this.verbose )
            {
                System.out.print( "ToRGB: converting to RGB " );
                twiddler = new Twiddler();
            }

            // for each slice
            final Object[] imageSlices = new Object[ 3 ];
            // One output buffer holds one slice of colour pixels. It is refilled and passed to
            // putSlice for every slice.
            Object out = this.outputPixelType.getPixels( null, this.nCols * this.nRows );
            float red, green, blue;
            final PixelDataType[] pixelTypes = new PixelDataType[ 3 ];
            for ( int channel = 0; channel < 3; channel++ )
                pixelTypes[ channel ] = this.images[ channel ].getPresentationPixelDataType();

            for ( int slice = 0; slice < this.nSlices; slice++ )
            {
                // process each channel
                for ( int channel = 0; channel < 3; channel++ )
                {
                    try
                    {
                        // The slice buffer from the previous slice is passed back in for reuse; on
                        // the first slice it is null.
                        imageSlices[ channel ] = this.images[ channel ].getSlice( imageSlices[ channel ], slice );

                        // The shift and scale change the slice buffer in place, so each value v
                        // becomes (v - low) * 255 / (high - low). The shift must come first.
                        // Example: low 100 and high 600 turn v = 350 into 127.5.
                        pixelTypes[ channel ].shift( imageSlices[ channel ], -this.lowBounds[ channel ] );
                        pixelTypes[ channel ].scale( imageSlices[ channel ], (double)255.0 / ( this.highBounds[ channel ] - this.lowBounds[ channel ] ) );
                    }
                    catch ( InvalidImageException e )
                    {
                        this.errorMessage = "problem getting slice " + ( slice + 1 ) + " for " +
                                            channelName( channel ) + " channel: " +
                                            e.getMessage();
                        return ExitStatus.INVALID_IMAGE_ERROR;
                    }

                    // Cancellation is checked after each channel is read, not only once per slice.
                    this.checkCancelled( slice );
                }

                // convert the slice
                for ( int i = 0; i < this.nCols * this.nRows; i++ )
                { // map the image data to the space 0 -> 1 and put into colour array
                    // Dividing by 255 maps the scaled range onto 0 to 1, the range the float Color
                    // constructor takes.
                    red = (float)pixelTypes[ 0 ].getDoubleValue( imageSlices[ 0 ], i ) / 255f;
                    green = (float)pixelTypes[ 1 ].getDoubleValue( imageSlices[ 1 ], i ) / 255f;
                    blue = (float)pixelTypes[ 2 ].getDoubleValue( imageSlices[ 2 ], i ) / 255f;

                    // clip into the range 0 -> 1
                    if ( red < 0.0f )
                        red = 0.0f;
                    if ( red > 1.0f )
                        red = 1.0f;
                    if ( green < 0.0f )
                        green = 0.0f;
                    if ( green > 1.0f )
                        green = 1.0f;
                    if ( blue < 0.0f )
                        blue = 0.0f;
                    if ( blue > 1.0f )
                        blue = 1.0f;

                    final Color color = new Color( red, green, blue );
                    this.outputPixelType.setColorValue( out, color, i );
                } // for each pixel

                this.checkCancelled( slice );

                // write the slice out
                {
                    this.output.putSlice( out,
                                          slice );
                }

                if ( twiddler != null )
                    twiddler.twiddle();
            } // for each slice

            if ( twiddler != null )
                twiddler.done();

            // don't worry if this fails
            try
            {
                // The output values always lie in 0 to 255, so these limits match the data.
                // Failing to set them does not change any pixel.
                this.output.setMinMax( 0, 255 );
            }
            catch ( InvalidImageException e )
            {
            }

        }
        catch ( CancelledException e )
        {
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch ( OutOfMemoryError e )
        {
            this.errorMessage = "not enough memory - contact support for information about how to increase the " +
                                "amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch ( Throwable e )
        {
            ErrorConsole.report( e );
            this.errorMessage = e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            // The inputs are closed on every exit path, including errors and cancellation. Close
            // failures are ignored so that they cannot hide the result.
            for ( final ReadableImage image : this.images )
            {
                try
                {
                    image.close();
                }
                catch ( InvalidImageException e2 )
                {
                }
                catch ( IOException e3 )
                {
                }
            }

            try
            {
                // A cancelled run is still written to file and closed when it was meant for a file.
                // Only the slices done before cancelling hold converted data.
                if ( this.writeToFile )
                {
                    final Window parentWindow = this.shower == null ? null : this.shower.getParentWindow();
                    ImageWriter.write( this.output,
                                       this.output.getSuggestedFileName(),
                                       false,
                                       false,
                                       parentWindow );
                    this.output.close();
                }
                else
                {
                    // This branch runs only when a viewer was given. If the run was cancelled or
                    // unloadImage returns false, the new image is not shown and is closed.
                    this.output.setSuggestedFileName( "RGBImage" );
                    if ( !this.isCancelled() && this.imageHandler.unloadImage() )
                        this.imageHandler.setImage( this.output );
                    else
                        this.output.close();
                }
            }
            catch ( IOException | InvalidImageException e )
            {
                this.errorMessage = "problem closing output image: " + e.getMessage();
                return ExitStatus.IMAGE_WRITE_ERROR;
            }
            catch ( CancelledException e )
            {
                this.errorMessage = "cancelled";
                return ExitStatus.CANCELLED_BY_USER;
            }
        }

        return ExitStatus.NORMAL;
    }

    @Override
    public void done()
    {
        // The status and removal from the organiser happen before super.done(). Error dialogs are
        // skipped after a cancel, since the user asked for the stop.
        if ( this.shower != null )
        {
            this.shower.showStatus( "conversion to RGB done" );

            if ( this.shower instanceof ImageOrganiserFrame )
            {
                final ImageOrganiserFrame organiser = (ImageOrganiserFrame)this.shower;
                organiser.removeActionWorker( this );
            }
        }

        super.done();

        if ( !this.isCancelled() )
        {
            if ( this.errorMessage != null )
            {
                if ( this.shower != null )
                {
                    this.shower.showStatus( this.errorMessage );
                    this.shower.showError( this.errorMessage );
                }
            }
        }
    } // done

    /**
     * Converts the channel number to a 'common name'
     *
     * @param channel channel number.
     * @return 'common name' for channel.
     */
    static String channelName( final int channel )
    {
        // Any index outside 0 to 2 gives "unknown" instead of throwing, so error messages can
        // always be built.
        switch ( channel )
        {
            case 0:
                return "red";

            case 1:
                return "green";

            case 2:
                return "blue";

            default:
                return "unknown";
        }
    } // channelName()
} // class ToRGBWorker
