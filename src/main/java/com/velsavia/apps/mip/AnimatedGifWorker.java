package com.velsavia.apps.mip;

import com.velsavia.movie.GifSequenceWriter;
import com.velsavia.image.ColourMapping;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PictureWriterThread;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;

import javax.imageio.stream.FileImageOutputStream;
import javax.swing.ProgressMonitor;

/**
 * A Worker class to write an animated GIF in the background,
 * while concurrently showing a ProgressMonitor.
 */
class AnimatedGifWorker extends MonitorWorker {

    /** The MIP panel which owns the worker. */
    private final MipFrame owner;

    /** The source renderer. */
    private final MipRenderer source;

    /** The name of the output file. */
    private final String fileName;

    /** Whether or not the GIF is to loop. */
    private final boolean looping;

    /** The delay between frames, in ms. */
    private final int frameDelay;

    /** The number of frames to output. */
    private final int frameCount;

    /** The scale to be used when outputting the GIF. */
    private final double scale;

    /** The chosen view. */
    private final Projection view;

    /** Whether annotations should be included. */
    private final boolean includeLabels;

    /**
     * Whether the displayed contrast is inversed, so that low intensities are highlighted.
     */
    private final boolean reverseOrder;

    /**
     * Whether a particular colour mapping should be displayed.
     */
    private final ColourMapping colourMapping;

    /** Whether to interpolate pixel values during rendering. */
    private final boolean interpolate;

    /** Holds a message if an error occurred during execution; null if not. */
    private String failureMessage = null;

    /**
     * Constructor.
     *
     * @param owner        the MipFrame that owns the AnimatedGIFWriter.
     * @param looping      whether or not the GIF is to loop.
     * @param frameDelay   the frame delay in ms.
     * @param scale        the required scale of the image.
     * @param frameCount   the number of frames to output.
     * @param view         the chosen view.
     * @param includeLabels whether annotations should be included.
     * @param reverseOrder  whether the displayed contrast is inverted, so that low intensities are highlighted.
     * @param colourMapping   a particular colour mapping to be used.
     * @param interpolate  whether to interpolate during rendering.
     * @param fileName     the output file name.
     */
    AnimatedGifWorker(MipFrame owner,
                             boolean looping,
                             int frameDelay,
                             double scale,
                             int frameCount,
                             Projection view,
                             boolean includeLabels,
                             boolean reverseOrder,
                             ColourMapping colourMapping,
                             boolean interpolate,
                             String fileName) {
        super(owner, "AnimatedGIFWriter");
        this.owner = owner;
        this.looping = looping;
        this.frameDelay = frameDelay;
        this.scale = scale;
        this.frameCount = frameCount;
        this.source = this.owner.getMipImage();
        this.view = view;
        this.includeLabels = includeLabels;
        this.reverseOrder = reverseOrder;
        this.colourMapping = colourMapping;
        this.interpolate = interpolate;
        this.fileName = fileName;

        this.monitor = new ProgressMonitor(this.owner,
                "Exporting animated GIF ...",
                "Written frame 0",
                1,
                frameCount); // max
    }

    /**
     * Executes in background thread.
     *    Renders the projection at successive angles through a full turn,
     *    and writes each rendered frame (scaled if required) to the animated GIF.
     */
    @Override
    public ExitStatus doInBackground() {
        // Lowered priority keeps the user interface responsive while frames render.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
        float angle;
        try {
            this.owner.busyCursors();

            angle = 0.0f;

            // Make a first pass through, so that we can get the size of the rendered image.
            BufferedImage unscaledFrame = this.source.renderImage(this.view,
                    angle,
                    this.includeLabels,
                    this.reverseOrder,
                    true,
                    false,
                    this.colourMapping,
                    this.interpolate,
                    (BufferedImage) null);
            BufferedImage frame = null;
            // A scaled buffer is made only when scale is not 1.0. It copies the rendered frame's
            // type and colour model, and the cast throws ClassCastException if that model is not
            // indexed.
            if (this.scale != 1.0) {
                // Example: a 256x200 render at scale 1.5 gives a 384x300 frame.
                int width = (int) Math.round(unscaledFrame.getWidth() * this.scale);
                int height = (int) Math.round(unscaledFrame.getHeight() * this.scale);
                frame = new BufferedImage(width, height,
                        unscaledFrame.getType(),
                        (IndexColorModel) unscaledFrame.getColorModel());
            }

            try {
                GifSequenceWriter gifWriter = null;
                // The writer is built from the image that will actually be written, so its size
                // matches every frame.
                if (this.scale == 1.0)
                    gifWriter = new GifSequenceWriter(unscaledFrame, this.frameDelay, this.looping);
                else
                    gifWriter = new GifSequenceWriter(frame, this.frameDelay, this.looping);
                // try-with-resources closes the stream even after cancellation or failure.
                try (FileImageOutputStream ios = PictureWriterThread.getOutputStream(this.owner, gifWriter.getWriter(), this.fileName)) {
                    gifWriter.beginSequence(ios);
                    // Steps cover one full turn without repeating the start: 36 frames give 10°
                    // steps, with the last frame at 350°. A frameCount of 0 writes no frames.
                    final float deltaAngle = (float) (2.0 * Math.PI / (double) this.frameCount);
                    for (int frameNumber = 0; frameNumber < this.frameCount; frameNumber++) {
                        this.checkCancelled("Writing frame " + Integer.toString(frameNumber + 1), Integer.valueOf(frameNumber));
                        // The first iteration re-renders at angle 0, replacing the first-pass
                        // image.
                        unscaledFrame = this.source.renderImage(this.view,
                                angle,
                                this.includeLabels,
                                this.reverseOrder,
                                true,
                                false,
                                this.colourMapping,
                                this.interpolate,
                                unscaledFrame);
                        if (this.scale == 1.0)
                            gifWriter.writeFrame(unscaledFrame);
                        else {
                            // Every scaled frame is drawn into the same buffer, overwriting the
                            // previous one.
                            frame.getGraphics().drawImage(unscaledFrame, 0, 0, frame.getWidth(), frame.getHeight(), null);
                            gifWriter.writeFrame(frame);
                        }
                        // The angle accumulates in float, so rounding error can grow over many
                        // frames.
                        angle += deltaAngle;
                    }
                    gifWriter.endSequence();
                }
            }
            catch (CancelledException ce) {
                // Cancellation leaves failureMessage null, so done() shows no error dialog.
                this.owner.showStatus("cancelled");
            }
            catch (OutOfMemoryError oe) {
                // A memory failure here still returns NORMAL; only the message marks the failure.
                this.failureMessage = "not enough memory";
                this.owner.showStatus("movie export failed");
            }
        }
        catch (IOException ioe) {
            this.failureMessage = "movie export failed: " + ioe.getMessage();
            this.owner.showStatus("movie export failed");
        }
        catch (OutOfMemoryError oe) {
            // An outer memory failure returns OUT_OF_MEMORY, unlike the inner catch.
            this.failureMessage = "not enough memory - contact support for " +
                    "information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (Throwable th) {
            ErrorConsole.report(th);
            this.failureMessage = th.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        return ExitStatus.NORMAL;
    }

    /**
     * Executes on the Event Dispatch thread when doInBackground() finishes.
     */
    @Override
    public void done() {
        // Shown first; a failure message below replaces it.
        this.owner.showStatus("export done");

        // call the superclass method
        super.done();

        // Errors are not reported when the worker itself was cancelled.
        if (!this.isCancelled() && (this.failureMessage != null)) {
            // something went wrong - report error
            this.owner.showStatus(this.failureMessage);
            this.owner.showError(this.failureMessage);
        }

        // Cursors are restored on every outcome, undoing busyCursors at the start.
        this.owner.readyCursors();
    }

} // end of AnimatedGifWorker class
