package com.velsavia.apps.organise;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Window;
import java.io.IOException;

import javax.swing.ProgressMonitor;

/**
 * Worker class to interleave a number of images.
 */
class InterleaveWorker extends ConcatenatorWorker {
	static final String interleaverPath = "/com/velsavia/apps/organise/Interleaver";

	private final boolean pixelSpacingFixed;

	/**
	 * Creates a worker for the given images and output file name.
	 *
	 * @param inImages          the array of input images.
	 * @param outFileName       the output image file name.
	 * @param pixelSpacingFixed whether to fix the output image pixel spacing
	 * @param verbose           whether to give terse information messages.
	 * @throws CancelledException     if the processing is cancelled.
	 * @throws InvalidArgumentException     if the arguments are invalid.
	 */
	InterleaveWorker(final ReadableImage[] inImages,
					 final String outFileName,
					 final boolean pixelSpacingFixed,
					 final boolean verbose)
			throws CancelledException, InvalidArgumentException {
		super(inImages, outFileName, verbose);
		// When true, the finally block of doInBackground leaves the output Z spacing unchanged.
		this.pixelSpacingFixed = pixelSpacingFixed;
	}

	/**
	 * Creates a worker for the given images, configured from the Interleaver panel.
	 *
	 * @param inImages    the array of input images.
	 * @param interleaverConfig   the Interleaver config panel.
	 * @param messageShower the ImageViewer.
	 * @param verbose     whether to give terse information messages.
	 * @throws CancelledException     if the processing is cancelled.
	 * @throws InvalidArgumentException     if the arguments are invalid.
	 */
	InterleaveWorker(final ReadableImage[] inImages,
					 final Interleaver2 interleaverConfig,
					 final ImageViewer messageShower,
					 final boolean verbose)
			throws CancelledException, InvalidArgumentException {
		super(inImages, interleaverConfig, messageShower, verbose);
		// The keep-Z-size setting of the panel decides whether the Z spacing is left unchanged.
		this.pixelSpacingFixed = interleaverConfig.isKeepPixelZSize();
	}

	/**
	 * Interleaving needs at least 2 inputs with equal slice counts. A null array or a single image
	 * is rejected before the output is created.
	 */
	@Override
	WritableImage concatenate(ReadableImage[] inImages, final String outFileName, final boolean verbose)
			throws CancelledException, InvalidArgumentException {
		if (inImages == null)
			throw new InvalidArgumentException("no images to interleave");
		final int nInImages = inImages.length;
		if (nInImages < 2)
			throw new InvalidArgumentException("need at least 2 images to interleave");

		// check that all have the same number of slices
		final int nSlicesImage0 = inImages[0].getTotalNSlices();
		for (int imageIdx = 1; imageIdx < nInImages; imageIdx++) {
			final ReadableImage im = inImages[imageIdx];
			// The error names the offending image by 1-based index.
			if (im.getTotalNSlices() != nSlicesImage0)
				throw new InvalidArgumentException("input image " + (imageIdx+1) +
						     " has different number of slices (" + inImages[imageIdx].getTotalNSlices() +
						     ") from first image (" + nSlicesImage0 +")");
		}

		// The output is built only after every input has passed the slice count check.
		return super.concatenate(inImages, outFileName, verbose);
	}

	@Override
	public ExitStatus doInBackground() {
		// MIN_PRIORITY is 1, so this runs at priority 4, below the normal priority of 5, to keep
		// the interface responsive while slices are copied.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY+3);

		// value reported to the progress monitor
		int progress = 0;

		try {
			// do the interleaving

			if (messageShower != null) {
				// The monitor's range is the total slice count of the output image, which is the
				// sum of the slices of all inputs.
				this.monitor = new ProgressMonitor(messageShower.getParentWindow(), "Interleaving slices ...", "", 0, this.outputImage.getTotalNSlices());
			}
			else if (this.verbose) {
				System.out.print("Interleaving slices ");
			}

			// The buffer is kept across iterations and handed back to getSlice on each read.
			Object sliceBuf = null;
			InfoList sliceInfo = null; // any info list in each slice
			// These start as sentinels. If no slice is of a scanned or fixed-range type, they stay
			// unchanged and setMinMax below is skipped.
			int highPixVal = Integer.MIN_VALUE; // for updating min & max
			int lowPixVal  = Integer.MAX_VALUE;
			int index;
			for (index = 0; index < this.inputImages.length; index++) { // for each input image
				final int nSlicesInImage = this.inputImages[index].getTotalNSlices();
				// Each output slice index is nInputs * s + index. With 3 inputs, image 0 fills
				// slices 0, 3, 6 and image 1 fills slices 1, 4, 7. This only works because
				// concatenate() checked that all inputs have the same slice count.
				for (int s = 0; s < nSlicesInImage; s++) {              // for each slice in input image
					// slices from the input images alternate in the output image
					int outSliceIdx = this.inputImages.length * s + index;

					// update progress monitor
					try {
						// Cancelling returns from inside the try, but the finally block below
						// still runs.
						this.checkCancelled(progress++);
					}
					catch (CancelledException c) {
						return ExitStatus.CANCELLED_BY_USER;
					}
					if (this.verbose)
						System.out.print(Integer.toString(outSliceIdx + 1) + " ");

					try {
						// read in and write out data
						sliceBuf = this.inputImages[index].getSlice(sliceBuf, s);

						// read in any slice info
						if (this.inputImages[index] instanceof InfoStorer) {
							InfoStorer infoStorer = (InfoStorer)this.inputImages[index];
							// This is reset before each lookup so that an
							// IndexOutOfBoundsException leaves null rather than the previous
							// slice's list.
							sliceInfo = null;
							try {
								sliceInfo = infoStorer.getSliceInfoList(s);
							}
							catch (IndexOutOfBoundsException e) {
							}
						}
					}
					catch (InvalidImageException e) {
						this.errorMessage = "problem getting slice " + (s+1) +
								" for input image " + (index+1) + ": " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
					}

					// read in sliceData from input file and write it to the output file:
					{
						// update min & max pixel values
						if (this.pixelDataType == PixelDataType.BINARY) {
							// Binary and colour data get a fixed range instead of a scan.
							highPixVal = 1;
							lowPixVal = 0;
						}
						else if (this.pixelDataType == PixelDataType.BYTE) {
							final byte[] sliceSignedByteData = (byte[])sliceBuf;
							for (int p = 0; p < sliceSignedByteData.length; p++) {
								if (sliceSignedByteData[p] < lowPixVal)
									lowPixVal = (int)sliceSignedByteData[p];
								if (sliceSignedByteData[p] > highPixVal)
									highPixVal = (int)sliceSignedByteData[p];
							}
						}
						else if (this.pixelDataType == PixelDataType.UBYTE) {
							final byte[] sliceByteData = (byte[])sliceBuf;
							for (int p = 0; p < sliceByteData.length; p++) {
								// The mask reads a byte as unsigned, so -1 becomes 255.
								int unsigned = sliceByteData[p] & 0xff;
								if (unsigned < lowPixVal)
									lowPixVal = unsigned;
								if (unsigned > highPixVal)
									highPixVal = unsigned;
							}
						}
						else if (this.pixelDataType == PixelDataType.SHORT) {
							final short[] sliceSignedShortData = (short[])sliceBuf;
							for (int p = 0; p < sliceSignedShortData.length; p++) {
								if (sliceSignedShortData[p] < lowPixVal)
									lowPixVal = (int)sliceSignedShortData[p];
								if (sliceSignedShortData[p] > highPixVal)
									highPixVal = (int)sliceSignedShortData[p];
							}
						}
						else if (this.pixelDataType == PixelDataType.USHORT) {
							final short[] sliceShortData = (short[])sliceBuf;
							for (int p = 0; p < sliceShortData.length; p++) {
								// The mask reads a short as unsigned, so -1 becomes 65535.
								int unsigned = sliceShortData[p] & 0xffff;
								if (unsigned < lowPixVal)
									lowPixVal = unsigned;
								if (unsigned > highPixVal)
									highPixVal = unsigned;
							}
						}
						else if (this.pixelDataType == PixelDataType.INT) {
							final int[] sliceIntData = (int[])sliceBuf;
							for (int p = 0; p < sliceIntData.length; p++) {
								if (sliceIntData[p] < lowPixVal)
									lowPixVal = sliceIntData[p];
								if (sliceIntData[p] > highPixVal)
									highPixVal = sliceIntData[p];
							}
						}
						else if (this.pixelDataType == PixelDataType.RGB_INTERLACED || this.pixelDataType == PixelDataType.RGB_BY_PLANE || this.pixelDataType == PixelDataType.COLOURPACKED) {
							highPixVal = 255;
							lowPixVal = 0;
						}
						this.outputImage.putSlice(sliceBuf, outSliceIdx);
						// A slice info list takes precedence. DICOM per-frame data is copied only
						// when there is no info list to store.
						if (this.outputImage instanceof InfoStorer && sliceInfo != null) {
							// set sliceInfo
							InfoStorer infoStorer = (InfoStorer)this.outputImage;
							try {
								// A slice whose index the output cannot hold is written without
								// its info list.
								infoStorer.setSliceInfoList(sliceInfo, outSliceIdx);
							}
							catch (IndexOutOfBoundsException e) {
							}
						}
						else if (this.inputImages[index] instanceof DCMImage && this.outputImage instanceof DCMImage) {
							// otherwise try and copy per slice DICOM info from input slice s to output slice
							DCMImage inDCM = (DCMImage)this.inputImages[index];
							DCMImage outDCM = (DCMImage)this.outputImage;
							inDCM.copyPerFrameSequences(outDCM, s, outSliceIdx);
						}
					}
					outSliceIdx++;
				} // end of loop over input slices
				if (this.verbose)	// any progress monitor has already been incremented
					System.out.println("");

				// Each input is closed as soon as all of its slices are copied. Close failures do
				// not stop the remaining inputs.
				try { // close the input image
					this.inputImages[index].close();
				}
				catch (InvalidImageException ignored) {
				}
				catch (IOException ignored) {
				}
			} // end of loop over input images

			// set the output image min & max
			if (lowPixVal != Integer.MAX_VALUE && highPixVal != Integer.MIN_VALUE) {
				try {
					this.outputImage.setMinMax(lowPixVal, highPixVal);
				}
				catch (InvalidImageException ignored) { // must be a permissible min & max, since they comes from pixel data
				}
			}

		}
		catch (OutOfMemoryError e) {
			// Memory exhaustion gets its own status and message, apart from other failures.
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable e) {
			// Any other failure is logged to the error console and ends as INTERNAL_ERROR.
			ErrorConsole.report(e);
			this.errorMessage = e.toString();
			return ExitStatus.INTERNAL_ERROR;
		} finally {
			// This runs after every return above, including error and cancel returns. A return
			// from here replaces the status chosen earlier.
			try {
				try {
					// Interleaving n inputs into the same Z extent divides the slice spacing by n:
					// 5.0 with 2 inputs gives 2.5. If the Z size is not set, the spacing is left
					// as it is.
					if (!this.pixelSpacingFixed) {
						// the slices of all input images share the output image's Z extent
						if (this.outputImage.getPatientPosition() != null) {
							this.outputImage.setPixelSpacing(new Float[] {null, null,
									this.outputImage.getPixelZSize() / this.inputImages.length});
						}
						else {
							this.outputImage.setPixelSpacing(new Float[] {null, null,
									this.outputImage.getPixelZSize() / this.inputImages.length});
						}
					}
				}
				catch (ParameterNotSetException ignored) {
				}
				// Without writing to disk, the result replaces the displayed image, but only if
				// the current image unloads.
				if (!this.writeToFile && !this.isCancelled()) {
					this.outputImage.setSuggestedFileName("InterleavedImage");
					if (this.outputSink.unloadImage())
						this.outputSink.setImage(this.outputImage);
					else
						this.outputImage.close();
				}
				else {
					final Window window = this.messageShower == null ? null : this.messageShower.getParentWindow();
					// The output is written under its suggested file name and then closed.
					ImageWriter.write(this.outputImage, this.outputImage.getSuggestedFileName(), false, false, window);
					this.outputImage.close();
				}
			}
			catch (IOException | InvalidImageException e) {
				ImageUtils.closeImages(this.outputImage);
				this.errorMessage = "problem closing output image: " + e.getMessage();
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
			catch (CancelledException e) {
				this.errorMessage = "cancelled";
				return ExitStatus.CANCELLED_BY_USER;
			}
		}
		return ExitStatus.NORMAL;
	}

	@Override
	public void done() {
		if (this.messageShower != null)
			this.messageShower.showStatus("interleaving done");
		super.done();
		// Errors are shown only for runs that were not cancelled.
		if (!this.isCancelled() && this.errorMessage != null) {
			if (this.messageShower != null) {
				this.messageShower.showStatus(this.errorMessage);
				this.messageShower.showError(this.errorMessage);
			}
		}
	} // end of done() method

} // end of InterleaveWorker class
