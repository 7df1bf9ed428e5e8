package com.velsavia.dicom.db;

/**
 * A clinical trial time point, as stored in the TimePoint table of the database.
 */
class TimePoint
{
	/**
	 * The time point's ID.
	 */
	final String id;

	/**
	 * The time point's description.
	 */
	final String description;

	/**
	 * Creates a time point.
	 *
	 * @param id          the time point's ID.
	 * @param description the time point's description.
	 */
	TimePoint(final String id, final String description)
	{
		this.id = id;
		this.description = description;
	}

	/**
	 * Two time points are equal when both their IDs and their descriptions are equal.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (!(obj instanceof TimePoint))
			return false;
		final TimePoint other = (TimePoint)obj;
		return java.util.Objects.equals(this.id, other.id) &&
			java.util.Objects.equals(this.description, other.description);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(this.id, this.description);
	}

	/**
	 * Returns the time point's ID and description, for display in lists.
	 *
	 * @return the time point's ID and description.
	 */
	@Override
	public String toString()
	{
		return this.id + ": " + this.description;
	}
}
