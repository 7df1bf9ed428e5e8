package com.velsavia.apps.synthetic;

import com.velsavia.dicom.ScanningSequence;

/**
 * The parameters of the signal equation with which an image is synthesised, fixed for one run.
 */
final class SignalParams
{
	/** The pulse sequence. */
	final ScanningSequence pulseSequence;

	/** The repetition time. */
	final float repetitionTime;

	/** The echo time. */
	final float echoTime;

	/** The inversion time. */
	final float inversionTime;

	/** The secondary time of the sequence. */
	final float secondaryTime;

	/** Whether the absolute value of the signal is taken. */
	final boolean useAbsolute;

	SignalParams(final ScanningSequence pulseSequence,
				 final float repetitionTime,
				 final float echoTime,
				 final float inversionTime,
				 final float secondaryTime,
				 final boolean useAbsolute)
	{
		this.pulseSequence = pulseSequence;
		this.repetitionTime = repetitionTime;
		this.echoTime = echoTime;
		this.inversionTime = inversionTime;
		this.secondaryTime = secondaryTime;
		this.useAbsolute = useAbsolute;
	}
}
