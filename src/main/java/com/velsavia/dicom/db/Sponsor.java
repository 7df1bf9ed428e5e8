package com.velsavia.dicom.db;

/**
 * A clinical trial Sponsor, as stored in the Sponsor table of the database.
 */
class Sponsor
{
	/**
	 * The Sponsor's name.
	 */
	final String name;

	/**
	 * The primary key of the Sponsor's record.
	 */
	final int key;

	/**
	 * Creates a Sponsor.
	 *
	 * @param name the Sponsor's name.
	 * @param key  the primary key of the Sponsor's record.
	 */
	Sponsor(final String name, final int key)
	{
		this.name = name;
		this.key = key;
	}

	/**
	 * Returns the Sponsor's name, for display in lists.
	 *
	 * @return the Sponsor's name.
	 */
	@Override
	public String toString()
	{
		return this.name;
	}
}
