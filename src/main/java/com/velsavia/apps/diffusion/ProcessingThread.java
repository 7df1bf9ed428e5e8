package com.velsavia.apps.diffusion;

import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;

/**
 * A class to do some of the transformer computations.
 */
class ProcessingThread extends Thread {

    /**
     * The image transformer.
     */
    private final ImageTransformer computer;

    /**
     * the input.
     */
    private final float[] input;

    /**
     * the offset into the input.
     */
    private final int inputOffset;

    /**
     * the stride in the input.
     */
    private final int inputStride;

    /**
     * the output array.
     */
    private final float[] output;

    /**
     * the offset into the output.
     */
    private final int outputOffset;

    /**
     * the weights.
     */
    private final float[] weights;

    /**
     * the scratch buffer.
     */
    private final float[] scratch;

    /**
     * An error message, or null.
     */
    String errorMessage = null;

    /**
     * The exit status.
     */
    ExitStatus status;

    /**
     * Constructor.
     *
     * @param inputOffset the offset into the input array.
     * @param inputStride the stride in the input array.
     * @param outputOffset the offset into the output array.
     */
    ProcessingThread(ImageTransformer computer,
                     float[] input,
                     int inputOffset,
                     int inputStride,
                     float[] output,
                     int outputOffset,
                     float[] weights,
                     float[] scratch) {
        // The arrays are stored by reference, not copied. The offsets and stride select which part
        // this thread works on.
        this.setName(this.getClass().getSimpleName());
        this.computer = computer;
        this.input = input;
        this.inputOffset = inputOffset;
        this.inputStride = inputStride;
        this.output = output;
        this.outputOffset = outputOffset;
        this.weights = weights;
        this.scratch = scratch;
    }

    /**
     * Do the computation.
     */
    @Override
    public void run() {
        try {
            this.computer.warpVolume(this.input, this.inputOffset, this.inputStride, this.output, this.outputOffset, this.weights, this.scratch);
            // status is NORMAL only if transform returns normally. It is null until run ends, so
            // read it after join.
            this.status = ExitStatus.NORMAL;
        }
        catch (Throwable t) {
            // Any Throwable, errors included, is reported and mapped to INTERNAL_ERROR.
            // errorMessage is not set here.
            ErrorConsole.INSTANCE.showError(t);
            this.status = ExitStatus.INTERNAL_ERROR;
        }
    }


}
