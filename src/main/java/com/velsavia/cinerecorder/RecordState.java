package com.velsavia.cinerecorder;

/**
 * Possible states of a recording.
 */
enum RecordState
{
	/**
	 * Only RECORDING and PAUSED keep the capture loop running; CANCELLED also deletes the file.
	 */
	RECORDING, PAUSED, STOPPED, CANCELLED;
}
