package com.velsavia.dicom.genesis;

import java.util.Date;

/**
 * Converts the date and time values of a GE Genesis header, which are held as the number of
 * seconds since 1 January 1970 (UTC).
 *
 */
abstract class GenesisDateReader
{
	/**
	 * Converts a date and time value.
	 *
	 * @param seconds the seconds since 1 January 1970, as an unsigned 32-bit value.
	 * @return the date and time.
	 */
	static Date toDate(final int seconds)
	{
		return new Date((seconds & 0xffffffffL) * 1000L);
	}
} // class GenesisDateReader
