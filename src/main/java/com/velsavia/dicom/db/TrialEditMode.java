package com.velsavia.dicom.db;

/**
 * What the clinical trials dialog is used for.
 */
enum TrialEditMode
{
	/** Assign the selected studies and series to the chosen trial. */
	ASSIGN_TRIAL,
	/** Edit the chosen trial. */
	EDIT,
	/** Manage the time points of the chosen trial. */
	MANAGE_TIME_POINTS,
	/** Manage the sites of the chosen trial. */
	MANAGE_TRIAL_SITES,
	/** Manage the series of the chosen trial. */
	MANAGE_TRIAL_SERIES,
	/** Delete the chosen trial. */
	DELETE
}
