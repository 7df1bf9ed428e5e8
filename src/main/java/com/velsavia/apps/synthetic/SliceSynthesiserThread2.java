package com.velsavia.apps.synthetic;

import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.util.concurrent.CancellationException;

/**
 * A thread for synthesising a single slice.
 */
class SliceSynthesiserThread2 extends Thread {

    /** The {@link ImageSynthesiserThread} that this child object belongs to. */
    final ImageSynthesiserThread parent;
    
    /** The pixels in the first slice for the synthesis. */
    private final float[] firstSlice;

    /** The pixels in the second slice for the synthesis. */
    private final float[] secondSlice; 

    /** The pixels in the third slice for the synthesis. */
    private final float[] thirdSlice; 

    /** The signal parameters to synthesise with. */
    final private SignalParams params;

    /** Flag passed on to the slice synthesis. */
    private final boolean fastMode;

    /** The slice index of this slice. */
    private final int sliceIndex;

    /** Flag passed on when the pixels are put into the target image. */
    private final boolean applyChange;

    /** The image to put the slice data into. */
    private final DisplayableImage target;

    /** Used to tell us if we've been asked to stop this computation. */
    private final CancellableThread.Flag cancelFlag;

    /**
     * Constructor.
     *
     * @param parent      the {@link ImageSynthesiserThread} that this child object belongs to.
     * @param firstSlice pixels in the first slice.
     * @param secondSlice pixels in the second slice.
     * @param thirdSlice pixels in the third slice.
     * @param params      the signal parameters to synthesise with.
     * @param sliceIndex  the slice index of this slice.
     * @param applyChange flag passed on when the pixels are put into the {@code target} image.
     * @param target      the image to put the slice data into.
     * @param fastMode    flag passed on to the slice synthesis.
     * @param cancelFlag  used to tell us if we've been asked to stop this computation.
     */
    SliceSynthesiserThread2(ImageSynthesiserThread parent,
                            float[] firstSlice,
                            float[] secondSlice,
                            float[] thirdSlice,
                            SignalParams params,
                            int sliceIndex,
                            boolean applyChange,
                            DisplayableImage target,
                            boolean fastMode,
                            CancellableThread.Flag cancelFlag) {
        super();
        this.parent = parent;
        this.firstSlice = firstSlice;
        this.secondSlice = secondSlice;
        this.thirdSlice = thirdSlice;
        this.params = params;
        this.sliceIndex = sliceIndex;
        this.applyChange = applyChange;
        this.target = target;
        this.fastMode = fastMode;
        this.cancelFlag = cancelFlag;

        // Any exception that escapes run goes to the error console.
        this.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
        this.setName("SliceSynthesiserThread");
    }

    @Override
    public void run() {
        // The output has one value per element of firstSlice.
        float[] result = new float[this.firstSlice.length];

        try {
            SynthesisData.synthesiseSlice(this.firstSlice,
            							  this.secondSlice,
                                          this.thirdSlice,
                                          this.params,
                                          result,
                                          this.fastMode,
                                          this.cancelFlag);
            // Checked after synthesis, so a slice cancelled part way through never writes partial
            // data into the target.
            if (this.cancelFlag.isSet())
                return;
            // Each thread writes only its own slice index in the target image.
            this.target.setPixels(result, this.sliceIndex, this.applyChange);
        }
        catch (CancellationException | CancelledException e) { // we've been cancelled - not an error
        }
        catch (Throwable t) {
            // Errors are passed on to the uncaught-exception handler so they are reported.
            this.getUncaughtExceptionHandler().uncaughtException(this, t);
        }
    }
}
