/*
 * Exports a range of movie frames as an animated GIF on a background worker, with progress shown
 * in a ProgressMonitor. The constructor reads the frame range, display options and any image
 * overlays from the MovieFrame. It turns the range into flat indices into the image's slices
 * array. doInBackground renders each frame into one reused RGB buffer, draws the image and graphic
 * overlays on top, and passes the buffer to a GifSequenceWriter. Failures become an error message
 * that done() shows after the background work ends, unless the export was cancelled.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.RenderingInterpolationType;
import com.velsavia.movie.GifSequenceWriter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PictureWriterThread;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.stream.FileImageOutputStream;
import javax.swing.ProgressMonitor;

/**
 * Worker thread to write of a series of images as an AnimatedGIF.
 */
public class AnimatedGIFWriterWorker extends MonitorWorker
{
    private final MovieFrame movieFrame;
    private final ViewableImage viewableImage;
    private final Rectangle region;
    private ViewableSlice[][] overlaySlices;
    private final boolean doubleSize;
    private final String fileName;
    private final boolean loop;
    private final int frameDelay;
    private final double scale;
    /**
     * startIndex and endIndex are inclusive flat indices into viewableImage.slices, visited in
     * strides of step.
     */
    private final int startIndex, endIndex, timeIndex, firstSlice, lastSlice, nSlices, nRows, step;
    private final boolean multiSlice;
    /**
     * Set by doInBackground on failure and read by done(); it stays null on success and on
     * cancellation.
     */
    private String errorMessage = null;

    AnimatedGIFWriterWorker(MovieFrame movieFrame,
                            boolean loop,
                            int frameDelay,
                            double scale,
                            String fileName)
    {
        super(movieFrame, "AnimatedGIFWriter");
        this.movieFrame = movieFrame;
        this.loop = loop;
        this.frameDelay = frameDelay;
        this.scale = scale;
        this.fileName = fileName;

        this.nSlices = this.movieFrame.getSliceCount();
        this.nRows = this.movieFrame.getFrameCount();
        this.timeIndex = this.movieFrame.getCurrentSlice();
        this.firstSlice = this.movieFrame.getStartFrame();
        this.lastSlice = this.movieFrame.getEndFrame();
        this.multiSlice = this.movieFrame.isSliceNavigable();
        this.doubleSize = this.movieFrame.isInterpolatedSelected();
        this.viewableImage = movieFrame.getViewableImage();

        // In multi-slice mode, the flat index is frame * nSlices + slice, so the export walks
        // frames at the current slice. For example, nSlices=3, timeIndex=1 and frames 2..4 give
        // indices 7, 10 and 13.
        if (this.multiSlice)
        {
            this.step = this.nSlices;
            this.startIndex = this.firstSlice * this.nSlices + this.timeIndex;
            this.endIndex = this.lastSlice * this.nSlices + this.timeIndex;
        }
        else
        {
            // Otherwise the index is timeIndex * nRows + frame, and consecutive frames are
            // adjacent. For example, nRows=10, timeIndex=2 and frames 0..4 give indices 20..24.
            this.step = 1;
            this.startIndex = this.timeIndex * this.nRows + this.firstSlice;
            this.endIndex = this.timeIndex * this.nRows + this.lastSlice;
        }

        if (movieFrame.imageOverlayDialog != null)
        {
            int nOverlays = movieFrame.imageOverlayDialog.getPanelCount();
            try
            {
                // One row per exported frame, indexed by frameNumber rather than by the flat slice
                // index, so doInBackground can look rows up with its own zero-based frame counter.
                this.overlaySlices = new ViewableSlice[this.lastSlice - this.firstSlice + 1][nOverlays];
                int frameNumber = 0;
                for (int frame = this.startIndex; frame <= this.endIndex; frame += this.step)
                {
                    for (int overlayN = 0; overlayN < nOverlays; overlayN++)
                        this.overlaySlices[frameNumber][overlayN] =
                                movieFrame.imageOverlayDialog.getPanel(overlayN).getOverlayImage(
                                        this.viewableImage.getNCols(),
                                        this.viewableImage.getNRows(),
                                        this.viewableImage.getTotalNSlices(),
                                        this.viewableImage.getPixelXSize(),
                                        this.viewableImage.getPixelYSize(),
                                        frame);
                    frameNumber++;
                }

            }
            catch (InvalidImageException e)
            {
                // With overlaySlices null, doInBackground skips image overlays for every frame but
                // still draws graphic overlays.
                this.overlaySlices =
                        null; // this should not happen as the slices we are viewing are always of the correct dimensions
            }
        }
        // The region is read once here, so later view changes do not alter the export.
        this.region = this.viewableImage.getCurrentRectangle(); // get region to export

        // The monitor's maximum is the frame count computed from the flat indices. For example,
        // indices 20..24 with step 1 give 5.
        this.monitor = new ProgressMonitor(this.movieFrame,
                "Exporting animated GIF ...",
                "Written frame 0",
                1, (this.endIndex - this.startIndex + 1) / this.step);
    }

    public ExitStatus doInBackground()
    {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
        // create an image writer
        try
        {
            // Paired with readyCursors() in done(), which restores the cursors whatever the
            // outcome.
            this.movieFrame.busyCursors();

            float xSize = this.viewableImage.getPixelXSize();
            float ySize = this.viewableImage.getPixelYSize();
            float scaleX = 1.0F;
            float scaleY = 1.0F;
            // Non-square pixels are corrected by stretching the axis with the larger pixel size.
            // For example, xSize=2 and ySize=1 give scaleX=2, so the output is twice as wide as
            // the region in pixels.
            if (xSize > ySize)
                scaleX = xSize / ySize;
            else
                scaleY = ySize / xSize;

            BufferedImage image;
            // For example, a 100x50 region at scale 1.5 with square pixels gives a 300x150 buffer
            // when doubled and 150x75 otherwise. The int casts truncate fractional sizes.
            if (this.doubleSize)
                image = new BufferedImage((int) (this.region.getWidth() * 2.0 * this.scale * scaleX),
                        (int) (this.region.getHeight() * 2.0 * this.scale * scaleY),
                        BufferedImage.TYPE_3BYTE_BGR);
            else
                image = new BufferedImage((int) (this.region.getWidth() * this.scale * scaleX),
                        (int) (this.region.getHeight() * this.scale * scaleY),
                        BufferedImage.TYPE_3BYTE_BGR);

            try
            {
                // The writer must exist before the stream, because opening the stream needs
                // writer.getWriter().
                GifSequenceWriter writer =
                        new GifSequenceWriter(image,
                                this.frameDelay, // time between frames
                                this.loop // loop flag
                        );
                // The stream is closed by try-with-resources after writer.endSequence() has run, so the
                // GIF trailer is written before the file is closed.
                try (FileImageOutputStream fios = PictureWriterThread.getOutputStream(this.movieFrame,
                        writer.getWriter(),
                        this.fileName))
                {
                    // Must run before the first writeFrame.
                    writer.beginSequence(fios);

                    // A single Graphics2D is reused for every frame. Each base image is drawn
                    // across the whole buffer, so it covers the previous frame's pixels.
                    Graphics2D g2d = image.createGraphics();

                    // set up region of image to write
                    Rectangle r = new Rectangle(this.region);
                    if (this.doubleSize)
                    {
                        // Doubled slice images are twice the size, so the crop rectangle is
                        // doubled too. For example, (10,20,100x50) becomes (20,40,200x100).
                        r.setLocation((int) this.region.getX() * 2, (int) this.region.getY() * 2);
                        r.setSize((int) this.region.getWidth() * 2, (int) this.region.getHeight() * 2);
                    }

                    int sliceNumber = 0;
                    for (int slice = this.startIndex; slice <= endIndex; slice += this.step)
                    {
                        // The hint is set again on every frame because the graphic-overlay step
                        // below switches it to nearest neighbour.
                        if (this.doubleSize)
                            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    this.movieFrame.interpolationButton.getRenderingInterpolationType().getRenderingHint());

                        // A CancelledException here leaves the loop without endSequence;
                        // try-with-resources still closes the stream.
                        this.checkCancelled("Writing frame " + Integer.toString(sliceNumber + 1), sliceNumber);

                        // The crop is scaled to fill the whole buffer, so the scale, doubling and
                        // pixel-aspect correction are all applied by this draw.
                        g2d.drawImage(this.viewableImage.slices[slice].getBufferedImage(this.doubleSize, this.movieFrame.complexMode)
                                        .getSubimage((int) r.getX(),
                                                (int) r.getY(),
                                                (int) r.getWidth(),
                                                (int) r.getHeight()),
                                0, 0, // dest position
                                image.getWidth(), image.getHeight(), // dest width, dest height
                                null); // null ImageObserver - not an animation

                        if (this.overlaySlices != null)
                        {
                            // sliceNumber is the same zero-based frame counter the constructor
                            // used to fill overlaySlices.
                            if (this.overlaySlices[sliceNumber] != null)
                                for (int overlayN = 0; overlayN < this.overlaySlices[sliceNumber].length; overlayN++)
                                    if (this.overlaySlices[sliceNumber][overlayN] != null)
                                        g2d.drawImage(this.overlaySlices[sliceNumber][overlayN]
                                                        .getBufferedImage(this.doubleSize, ComplexMode.DEFAULT_COMPLEX_MODE)
                                                        .getSubimage((int) r.getX(),
                                                                (int) r.getY(),
                                                                (int) r.getWidth(),
                                                                (int) r.getHeight()),
                                                0, 0, // dest position
                                                image.getWidth(), image.getHeight(), // dest width, dest height
                                                null); // null ImageObserver - not an animation
                        }
                        // get graphic overlay using the same region as the region to be exported
                        Overlay graphicsOverlay =
                                this.viewableImage.slices[slice].updateOverlay(this.movieFrame,
                                        image.getWidth(),
                                        image.getHeight(),
                                        this.region,
                                        image.getWidth(),
                                        image.getHeight(),
                                        0, 0,
                                        this.viewableImage.getNCols(),
                                        this.viewableImage.getNRows(),
                                        xSize, ySize,
                                        false,
                                        false);
                        // The graphic overlay is built from the undoubled region at output size.
                        // When doubled it is drawn with nearest-neighbour interpolation,
                        // overriding the hint set earlier in this frame.
                        if (graphicsOverlay != null)
                        {
                            if (this.doubleSize)
                                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                        RenderingInterpolationType.NEAREST_NEIGHBOUR.getRenderingHint());

                            g2d.drawImage(graphicsOverlay.getImage(), 0, 0, // relative position of image
                                    image.getWidth(), image.getHeight(), // size of image
                                    null); // null ImageObserver - not an animation
                        }
                        // write image
                        writer.writeFrame(image);
                        sliceNumber++;
                    }
                    // Reached only when every frame has been written.
                    writer.endSequence();
                }
            }
            catch (CancelledException e1)
            {
                // A cancelled export leaves errorMessage null and returns NORMAL.
                this.movieFrame.showStatus("cancelled");
            } catch (InvalidColourMappingException e)
            {
                this.errorMessage = "failed to export this Movie: " + e.getMessage();
                this.movieFrame.showStatus("export failed");
            } catch (OutOfMemoryError e)
            {
                // This catch handles running out of memory while writing. The error is recorded
                // but the status stays NORMAL. Running out of memory while allocating the buffer
                // is caught by the outer handler instead.
                this.errorMessage = "not enough memory; reduce" +
                        " scaling factor or turn interpolation off";
                this.movieFrame.showStatus("movie export failed");
            }
        } catch (IOException e)
        {
            // IOExceptions raised inside the inner try are not caught there and arrive here,
            // including failures to open or write the stream.
            this.errorMessage = "movie export failed: " + e.getMessage();
            this.movieFrame.showStatus("movie export failed");
        } catch (OutOfMemoryError e)
        {
            this.errorMessage = "not enough memory - contact support for information" +
                    " about how to increase the amount of memory available to Jim";
            // Out-of-memory errors outside the inner try, such as while allocating the frame
            // buffer, end here with their own exit status.
            return ExitStatus.OUT_OF_MEMORY;
        } catch (Throwable t)
        {
            // Any other failure is logged and its text becomes the message shown by done().
            ErrorConsole.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        }

        return ExitStatus.NORMAL;
    }

    public void done()
    {
        // The generic status is set first so that an error message, if any, can replace it.
        this.movieFrame.showStatus("export done");
        super.done();
        // Cancelled exports show no error dialog even if a message was recorded.
        if (!this.isCancelled())
            if (this.errorMessage != null)
            {
                this.movieFrame.showStatus(this.errorMessage);
                this.movieFrame.showError(this.errorMessage);
            }
        this.movieFrame.readyCursors();
    }
}
