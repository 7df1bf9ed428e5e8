package com.velsavia.siemens;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A class to store a calendar date.
 */
public class CalendarDate
{
	/**
	 * The current year, used for validation.
	 */
	private final static int currentYear;

	/**
	 * The year is taken once, when the class loads, so the upper bound on valid years stays fixed
	 * for the life of the JVM.
	 */
	static
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		currentYear = cal.get(Calendar.YEAR);
	}
	/**
	 * Year (2004=2004).
	 */
	public int year;

	/**
	 * Month (January==1).
	 */
	public int month;

	/**
	 * Day.
	 */
	public int dayOfMonth;

	/**
	 * Constructor; creates a CalendarDate object from the given RandomAccessFile.
	 * <p>
	 * The date is represented by three ints at the current point in the file.
	 *
	 * @param f the RandomAccessFile to be read.
	 * @throws SiemensFormatException if there was an illegal date.
	 * @throws IOException            if there was an IO error while reading the file.
	 */
	public CalendarDate(final RandomAccessFile f)
			throws SiemensFormatException, IOException
	{
		this.year = f.readInt();
		// The year is accepted if it lies between 0 and the current year plus 100, or equals the
		// unset code. Anything else throws.
		if (this.year < 0 || this.year > currentYear + 100)
		{
			if (this.year != SiemensConstants.UNSET_INT_CODE)
			{
				throw new SiemensFormatException("invalid year: " + this.year);
			}
		}

		this.month = f.readInt();
		// Month 0 passes this check. Once the year is the unset code, month and day are accepted
		// whatever they hold.
		if ((this.month < 0 || this.month > 12) && this.month != SiemensConstants.UNSET_INT_CODE &&
				this.year != SiemensConstants.UNSET_INT_CODE)
		{
			throw new SiemensFormatException("invalid month: " + this.month);
		}

		this.dayOfMonth = f.readInt();
		// Only negative days are rejected; large values pass this check.
		if (this.dayOfMonth < 0 && this.dayOfMonth != SiemensConstants.UNSET_INT_CODE &&
				this.year != SiemensConstants.UNSET_INT_CODE)
		{
			throw new SiemensFormatException("invalid day-of-month: " + this.dayOfMonth);
		}
	}

	/**
	 * Converts this object into a java.util.Date object.
	 *
	 * @return the java.util.Date object.
	 */
	public Date toDate()
	{
		// The month is stored 1-based but Calendar counts from 0. The time of day is set to
		// 00:00:01.
		GregorianCalendar d = new GregorianCalendar(this.year, this.month - 1, this.dayOfMonth, 0, 0, 1);
		return d.getTime();
	}

	/**
	 * Returns a String representation of this object.
	 *
	 * @return a String representation of this object.
	 */
	@Override
	public String toString()
	{
		// The output is day-month-year with no zero padding. If any field is unset the result is
		// "Unset".
		if (this.year != SiemensConstants.UNSET_INT_CODE &&
				this.month != SiemensConstants.UNSET_INT_CODE &&
				this.dayOfMonth != SiemensConstants.UNSET_INT_CODE)
		{
			return Integer.toString(this.dayOfMonth) + "-" +
					Integer.toString(this.month) + "-" +
					Integer.toString(this.year);
		}
		else
			return "Unset";
	}

	/**
	 * Applies the date information in this object to the given Calendar object.
	 *
	 * @param c the Calendar object to be modified.
	 */
	void applyTo(Calendar c)
	{
		// Calendar numbers months from zero
		c.set(this.year, this.month - 1, this.dayOfMonth);
	}
}
