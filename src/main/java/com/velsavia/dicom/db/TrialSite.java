package com.velsavia.dicom.db;

/**
 * A clinical trial site, as stored in the TrialSite table of the database.
 */
class TrialSite
{
	/**
	 * The site's ID.
	 */
	final String id;

	/**
	 * The site's name.
	 */
	final String name;

	/**
	 * The primary key of the site's record.
	 */
	final int key;

	/**
	 * Creates a trial site.
	 *
	 * @param id   the site's ID.
	 * @param name the site's name.
	 * @param key  the primary key of the site's record.
	 */
	TrialSite(final String id, final String name, final int key)
	{
		this.id = id;
		this.name = name;
		this.key = key;
	}

	/**
	 * Returns the site's ID and name, for display in lists.
	 *
	 * @return the site's ID and name.
	 */
	@Override
	public String toString()
	{
		return this.id + ": " + this.name;
	}
}
