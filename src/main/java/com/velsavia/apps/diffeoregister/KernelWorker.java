package com.velsavia.apps.diffeoregister;

import com.velsavia.image.DoubleComplex;
import com.velsavia.platform.ErrorConsole;

/**
 * Used to multiply the Fourier transform kernel with the input field, to get the output field.  A small number of these are created,
 * and each works on an appropriately computed section of the field.
 */
class KernelWorker extends Thread {

	/** index at start of the portion of the field to compute */
	final int startIndex;

	/** index at end of the portion of the field to compute */
	final int endIndex;

	/** the Fourier transform of the field */
	final DoubleComplex[][] inputs;

	/** need this for the kernel */
	final MomentaSolver owner;

	/**
	 * Creates an instance of this class.
	 *
	 * @param owner     the MomentaSolver object for this worker.
	 * @param start     index at start of the portion of the field to compute.
	 * @param end       index at end of the portion of the field to compute.
	 * @param inputs    the Fourier transform of the field.
	 */
	KernelWorker(final MomentaSolver owner,
				 final int start,
				 final int end,
				 final DoubleComplex[][] inputs) {
		super();
		this.owner = owner;
		this.startIndex = start;
		this.endIndex = end;
		// inputs is shared with the other workers, each of which touches only its own [startIndex,
		// endIndex) range.
		this.inputs = inputs;
	} // constructor


	/**
	 * Inherited run method from Thread.
	 * Multiply the Fourier transform kernel with the input field, to get the output field.
	 */
	@Override
	public void run() {
		int index, i, j;
		// Scratch copy of one voxel's inputs, reused for every index.
		DoubleComplex[] temp = new DoubleComplex[this.owner.dims];

		try {
			// multiply the kernel with the input field, overwriting the input field array
			for (index = this.startIndex; index < this.endIndex; index++) {
				// get a copy of the inputs for this point:
				for (i = 0; i < this.owner.dims; i++) {
					// The inputs are saved before zeroing because every output component depends
					// on all input components at this voxel. Without the copy, later components
					// would read partly updated values.
					temp[i] = this.inputs[i][index];
					this.inputs[i][index] = new DoubleComplex(0.0, 0.0);
				}
				for (i = 0; i < this.owner.dims; i++) {
					// output[i] is the sum over j of kernelMatrix[i][j] times input[j]; the kernel
					// is real, so each term is a scale.
					for (j = 0; j < this.owner.dims; j++)
						this.inputs[i][index] = this.inputs[i][index].add(temp[j].scale(this.owner.kernelMatrix[i][j][index]));
				}

			} // for index
		} catch (Throwable t) {
			// catch any exceptions, so there is a chance we can log them
			ErrorConsole.report(t);
		}
	} // method run
} // class KernelWorker
