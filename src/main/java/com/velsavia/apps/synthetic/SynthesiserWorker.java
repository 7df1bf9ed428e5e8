package com.velsavia.apps.synthetic;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;

/**
 * The worker for synthesising images.
 */
class SynthesiserWorker extends MonitorWorker {
    /**
     * The parent frame.
     */
    private final ImageSynthesisFrame parent;

    /**
     * The thread that performs the synthesis.
     */
    private ImageSynthesiserThread synthesiserThread = null;

    /**
     * If true, compute automatically.
     */
    private final boolean autoCompute;

    /**
     * To be used to tell the synthesiser and parallel threads when and if they are cancelled.
     */
    private final CancellableThread.Flag cancelFlag = new CancellableThread.Flag();    

    /**
     * Constructor.
     *
     * @param owner       the {@link ImageSynthesisFrame} that owns this.
     * @param parent      the parent frame, for showing the progress monitor over.
     * @param autoCompute if true, compute automatically, otherwise wait for compute button to be pressed.
     * @throws InvalidImageException if the synthetic image has not yet been loaded.
     * @throws UnsetImageException   if not all the images have been set.
     * @throws IOException           if an I/O error occurs.
     */
    SynthesiserWorker(ImageSynthesisFrame owner,
                      ImageSynthesisFrame parent,
                      boolean autoCompute)
            throws InvalidImageException,
            UnsetImageException,
            IOException {
        // The monitor title is fixed; owner and parent may be the same frame.
        super(parent, "Image Synthesiser");
        this.owner = owner;
        this.parent = parent;
        this.autoCompute = autoCompute;

        // get the input image
        ReadableImage immdImage = owner.getPdImage();

        // check that the canvas image has at least the right dimensions
        DisplayableImage canvasImage = owner.imageDisplay.getDisplayableImage();
        // Any mismatch in size, slice count or pixel type, or an empty canvas, means the displayed
        // image cannot hold the synthetic result. The null test comes first so the later calls
        // never run on an empty canvas.
        if (canvasImage == null || // no image on the canvas
                 canvasImage.getNCols() != immdImage.getNCols() || // wrong size
                 canvasImage.getNRows() != immdImage.getNRows() ||
                 canvasImage.getTotalNSlices() != immdImage.getTotalNSlices() ||
                 canvasImage.getPresentationPixelDataType() != PixelDataType.FLOAT) // wrong type
        {
            // we are going to create a new 'synthetic' image from the input image
            WritableImage newImage = ImageUtils.getWritableImage(immdImage,
                                                                 PixelDataType.FLOAT);
            newImage.appendAuditInfo("Vendor",
                                     "Example_Vendor_Corp");
            newImage.appendAuditInfo("Build version",
                                     Build.getVersion());
            newImage.appendAuditInfo("Class that created this image",
                                     SynthesisData.class.getSimpleName());
            newImage.setSuggestedFileName("SyntheticImage");
            owner.imageDisplay.setImage(newImage);
            // This path always throws, so no worker is ever built here. A new worker has to be
            // constructed once the freshly loaded image is the one displayed.
            throw new InvalidImageException("synthetic image not yet loaded");
        }
    }

    /**
     * Requests that this thread stop.
     */
    void requestStop() {
        // Only raises the shared flag. The synthesis thread and its slice threads check it and
        // stop on their own.
        this.cancelFlag.set(); // tell the synthesiser frame thread that it has been cancelled
    }

    @Override
    public ExitStatus doInBackground() {
        try {
            // check that all the required images are non-null
            if (this.owner.synthesisResult == null) {
                // synthesis result hasn't been initialised yet
                ReadableImage pdImage = this.owner.getPdImage();
                ReadableImage t1Image = this.owner.getT1Image(this, this.parent);
                ReadableImage t2Image = this.owner.getT2Image(this, this.parent);
                // If any input is missing, nothing is stored, so the next run will try to build
                // the result again.
                if(pdImage == null || t1Image == null || t2Image == null)
                    return ExitStatus.NORMAL; // one of the images is not set: not an error
                this.owner.synthesisResult = new SynthesisData(pdImage, t1Image, t2Image);
            }
            // a SynthesisData object is now set
            
            this.owner.synthesisResult.setPulseSequence(this.owner.getSelectedSequenceType());
            this.owner.synthesisResult.setClampNegative(owner.unitsMsCheckBox.isSelected());
            this.owner.synthesisResult.setRepetitionTime(this.owner.trField.getSeconds());
            this.owner.synthesisResult.setEchoTime(owner.teField.getSeconds());
            this.owner.synthesisResult.setInversionTime(owner.tiField.getSeconds());
            this.owner.synthesisResult.setSecondaryTime(owner.ti2Field.getSeconds());
            this.owner.synthesisResult.setUseAbsolute(owner.absValueCheckBox.isSelected());
            
            // Every run starts a new thread, but they all share this worker's cancel flag.
            this.synthesiserThread = new ImageSynthesiserThread(owner.synthesisResult, 
            									this.parent, 
            									this.autoCompute, 
            									owner.imageDisplay, 
            									owner.getPdImage(),
            									owner.maxAbsIntensity,
            									owner.unitsMsCheckBox.isSelected(),
            									this.cancelFlag);

            // The status reflects setup only. The worker does not wait for the synthesis thread to
            // finish.
            this.synthesiserThread.start();
            return ExitStatus.NORMAL;
        }
        catch (UnsetImageException ue) { // not all images are loaded
            this.errorMessage = ue.getMessage();
            this.owner.showStatus(this.errorMessage);
            // This handler must stay ahead of the broader handlers below, so missing images get
            // their own status.
            return ExitStatus.INVALID_IMAGE_ERROR;
        }
        catch (InvalidImageException e) {
            this.errorMessage = e.getMessage();
            this.owner.showStatus(this.errorMessage);
        }
        catch (Throwable t) {
            // No errorMessage is set for unexpected errors; only the stack trace is printed.
            t.printStackTrace();
        }
        // Reached after an InvalidImageException, an IOException or any other Throwable.
        return ExitStatus.NON_SPECIFIC_ERROR;
    }

    @Override
    public void done() {
    }

    /**
     * The <code>ImageSynthesisFrame</code> that owns this object.
     */
    final ImageSynthesisFrame owner;

}
