package com.velsavia.dicom.db;

/**
 * A clinical trial, as stored in the ClinicalTrial table of the database.
 */
class ClinicalTrial
{
	/**
	 * The primary key of the trial's record.
	 */
	final int key;

	/**
	 * The trial's protocol ID.
	 */
	final String trialID;

	/**
	 * The trial's protocol name.
	 */
	final String name;

	/**
	 * The trial's Sponsor.
	 */
	final Sponsor sponsor;

	/**
	 * Creates a clinical trial.
	 *
	 * @param key          the primary key of the trial's record.
	 * @param protocolID   the trial's protocol ID.
	 * @param protocolName the trial's protocol name.
	 * @param sponsor      the trial's Sponsor.
	 */
	ClinicalTrial(final int key, final String protocolID, final String protocolName, final Sponsor sponsor)
	{
		this.key = key;
		this.trialID = protocolID;
		this.name = protocolName;
		this.sponsor = sponsor;
	}

	/**
	 * Returns the trial's protocol ID and name, for display in lists.
	 *
	 * @return the trial's protocol ID and name.
	 */
	@Override
	public String toString()
	{
		return this.trialID + " (" + this.name + ")";
	}
}
