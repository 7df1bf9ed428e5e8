package com.velsavia.apps.mip;

import com.velsavia.image.Image;
import com.velsavia.image.ImageFileChooser;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;

import org.jogamp.vecmath.Point3f;

/**
 * A worker to save a MIP image in the background.
 * @param <Void> the type of the result of the background computation.
 * @param <Integer> the type of the intermediate results.
 */
class ImageSaveWorker<Void, Integer> extends SwingWorker {

	/** Panel which owns the Worker. */
	private final MipFrame panel;

	/** The file to which the image will be saved. */
	private File file;

	/** The writable image type. */
	private Class<? extends WritableImage> imageClass;

    /** The MIP image to save. */
    private final MipRenderer image;

    /** The view angle of the image to be saved. */
    private final Projection view;

    /** The angle of the projection. */
    private final float angle;

    /** Whether or not the image should be mirrored, e.g. neurological format. */
    private final boolean mirrored;

	/** Status after calculation completes. */
	private String status = "";

	/** Error message after calculation completes. */
	private String error = null;

	/**
	 * Constructor.
	 *
	 * @param panel  panel which owns the worker.
	 * @param view   the view angle of the image to be saved.
     * @param angle the angle of the projection.
     * @param mirrored  whether or not the image is mirrored (e.g. neurological format).
	 * @throws ImageSaveException if there is a problem getting the image for the panel.
	 * @throws CancelledException if the file save operation was cancelled.
	 */
	ImageSaveWorker(MipFrame panel,
					Projection view,
                    float angle,
                    boolean mirrored) throws ImageSaveException,
											 CancelledException {
		this.panel = panel;
        this.image = panel.getMipImage();
        // Checked before the file dialog, so no chooser appears when no image is loaded.
        if (this.image == null) {
			throw new ImageSaveException("cannot save MIP: no image is loaded");
        }

        // The output class follows the loaded image's class and is passed to the chooser.
        this.imageClass = ImageUtils.getWritableImageClass(this.panel.getImage().getClass());
		String fileName = this.panel.getImage().getSuggestedFileName();
		String outName;
		// Without a suggested name the chooser defaults to plain "MIP".
		if (fileName != null)
			outName = ImageName.addSuffix(fileName, "MIP");
		else
			outName = "MIP";
		ImageFileChooser.SaveChooser fileChooser = new ImageFileChooser.SaveChooser(this.imageClass, outName);

		int returnVal = fileChooser.showDialog(this.panel);
		// Any result other than approve is treated as a cancel and aborts construction.
		if (returnVal == JFileChooser.APPROVE_OPTION)
			this.file = fileChooser.getSelectedFile();
		else
			throw new CancelledException("cancelled");

        this.view = view;
		this.angle = angle;
		this.mirrored = mirrored;

	}

	/**
	 * Creates the new image from the MIP in the background and writes it.
	 *
	 * @return the result of the background computation.
	 */
	@Override
	public Void doInBackground() {

		try {
            BufferedImage b = this.panel.getBufferedImage(); // the current image

            ReadableImage img = this.panel.getImage();

            // Output is always colour, because pixels come from the rendered RGB image rather than
            // the source data.
            PixelDataType pixelDataType = Image.getColourPixelDataType(this.imageClass);
            if (pixelDataType == null)
                throw new InternalError("unimplemented image class: " + this.imageClass);

            int imageWidth = b.getWidth();
            int imageHeight = b.getHeight();

            // Dimensions are given rows first: height, then width.
            WritableImage out = ImageUtils.getWritableImage(img,
                    this.imageClass,
                    2,
                    new int[]{imageHeight, imageWidth},
                    pixelDataType);

            // Position is set to null; orientation is recomputed for the saved view, angle and
            // mirroring.
            out.setImagePositionPatient((Point3f) null, 0);
            out.setImageOrientationPatient(this.image.rotatedOrientation(this.view, this.angle, this.mirrored), 0);

            Object pixels = pixelDataType.getPixels(null, imageWidth * imageHeight);
            for (int y = 0; y < imageHeight; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    int intVal = b.getRGB(x, y);
                    // Row-major index: with width 300, pixel x 5, y 2 goes to 605.
                    pixelDataType.setColorValue(pixels, new Color(intVal), y * imageWidth + x);
                }
            }
            out.putSlice(pixels, 0);

            try {
                out.write(this.file.getAbsolutePath());
            }
            finally {
                out.close();
            }
            this.status = "image saved";
        }
		catch (IOException e) {
			this.error = "save failed: " + e.getMessage();
			return null;
		}
		catch (InvalidImageException e) {
			this.error = "save failed: " + e.getMessage();
			return null;
		}
		catch (OutOfMemoryError e) {
			this.error = "not enough memory";
			return null;
		}
		catch (Throwable t) {
			ErrorConsole.report(t);
			this.error = t.toString();
			return null;
		}
		finally {
			// Cleared on every path, including failures, so the finished worker holds no file or
			// class.
			this.file = null;
			this.imageClass = null;
		}

		return null;
	}

	/**
	 * Executed on the Swing Event Dispatch Thread after doInBackground()
	 * completes.  Shows the status, or the error if one occurred.
	 */
	@Override
	public void done() {
		// A non-null error goes to both the status bar and a dialog; success updates the status
		// only.
		if (this.error != null) {
			this.panel.showStatus(error);
			this.panel.showError(error);
		}
		else
			this.panel.showStatus(status);
	}
} // end of ImageSaveWorker
