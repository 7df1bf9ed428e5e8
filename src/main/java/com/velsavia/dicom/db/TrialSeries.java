package com.velsavia.dicom.db;

/**
 * A clinical trial series, as stored in the TrialSeries table of the database.
 */
class TrialSeries
{
	/**
	 * The trial series ID.
	 */
	final String seriesId;

	/**
	 * The trial series description.
	 */
	final String description;

	/**
	 * The primary key of the trial series record.
	 */
	final int primaryKey;

	/**
	 * Creates a trial series.
	 *
	 * @param seriesId    the trial series ID.
	 * @param description the trial series description.
	 * @param primaryKey  the primary key of the trial series record.
	 */
	TrialSeries(final String seriesId, final String description, final int primaryKey)
	{
		this.seriesId = seriesId;
		this.description = description;
		this.primaryKey = primaryKey;
	}

	/**
	 * Returns the trial series ID and description, for display in lists.
	 *
	 * @return the trial series ID and description.
	 */
	@Override
	public String toString()
	{
		return this.seriesId + ": " + this.description;
	}
}
