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
    
    /** The first input data array for the synthesis. */
    private final float[] coilData;

    /** The second input data array for the synthesis. */
    private final float[] weights; 

    /** The third input data array for the synthesis. */
    private final float[] offsets; 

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
     * @param coilData    the first input data array.
     * @param weights     the second input data array.
     * @param offsets     the third input data array.
     * @param params      the signal parameters to synthesise with.
     * @param sliceIndex  the slice index of this slice.
     * @param applyChange flag passed on when the pixels are put into the {@code target} image.
     * @param target      the image to put the slice data into.
     * @param fastMode    flag passed on to the slice synthesis.
     * @param cancelFlag  used to tell us if we've been asked to stop this computation.
     */
    SliceSynthesiserThread2(ImageSynthesiserThread parent,
                            float[] coilData,
                            float[] weights,
                            float[] offsets,
                            SignalParams params,
                            int sliceIndex,
                            boolean applyChange,
                            DisplayableImage target,
                            boolean fastMode,
                            CancellableThread.Flag cancelFlag) {
        super();
        this.parent = parent;
        this.coilData = coilData;
        this.weights = weights;
        this.offsets = offsets;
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
        // The output has one value per element of coilData.
        float[] result = new float[this.coilData.length];

        try {
            SynthesisData.synthesiseSlice(this.coilData,
            							  this.weights,
                                          this.offsets,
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
