package com.velsavia.siemens;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

/**
 * A class to store a time value.
 */
public class TimeValue
{
	/**
	 * Hour of day (00 to 23).
	 */
	public int hour;

	/**
	 * Minute of hour (00 to 59).
	 */
	public int minute;

	/**
	 * Second of minute (00 to 59).
	 */
	public int second;

	/**
	 * Fraction of a second (0 to 999).
	 */
	public int fractionOfSecond;

	/**
	 * Constructor; creates a TimeValue object from a RandomAccessFile at the current position.
	 * <p>
	 * The time value is represented by 4 int's in the file at the current position.
	 *
	 * @param f the RandomAccessFile to be read.
	 * @throws SiemensFormatException if there was an invalid time entry.
	 * @throws IOException            if there was an IO error while reading the file.
	 */
	public TimeValue(final RandomAccessFile f)
			throws SiemensFormatException, IOException
	{

		// Each field is checked on its own and may separately be the unset code, so a time can be
		// partly unset.
		this.hour = f.readInt();
		if ((this.hour < 0 || this.hour > 23) && this.hour != SiemensConstants.UNSET_INT_CODE)
		{
			throw new SiemensFormatException("invalid hour: " + this.hour);
		}

		this.minute = f.readInt();
		if ((this.minute < 0 || this.minute > 59) && this.minute != SiemensConstants.UNSET_INT_CODE)
		{
			throw new SiemensFormatException("invalid minute: " + this.minute);
		}

		this.second = f.readInt();
		if ((this.second < 0 || this.second > 59) && this.second != SiemensConstants.UNSET_INT_CODE)
		{
			throw new SiemensFormatException("invalid second: " + this.second);
		}

		this.fractionOfSecond = f.readInt();
		if ((this.fractionOfSecond < 0 || this.fractionOfSecond > 999) && this.fractionOfSecond != SiemensConstants.UNSET_INT_CODE)
		{
			throw new SiemensFormatException("invalid fraction of second: " + this.fractionOfSecond);
		}
	}

	/**
	 * Returns a String representation of this TimeValue object.
	 *
	 * @return the String representation.
	 */
	@Override
	public String toString()
	{
		// All four fields must be set, and nothing is zero-padded, e.g. "9:5:3.7".
		if (this.hour != SiemensConstants.UNSET_INT_CODE &&
				this.minute != SiemensConstants.UNSET_INT_CODE &&
				this.second != SiemensConstants.UNSET_INT_CODE &&
				this.fractionOfSecond != SiemensConstants.UNSET_INT_CODE)
		{
			return Integer.toString(this.hour) + ":" +
					Integer.toString(this.minute) + ":" +
					Integer.toString(this.second) + "." +
					Integer.toString(this.fractionOfSecond);
		}
		else
			return "Unset";
	}

	/**
	 * Applies the time information in this object to the given Calendar object.
	 *
	 * @param c the Calendar object to be modified.
	 */
	void applyTo(Calendar c)
	{
		// Only set fields are applied. Unset ones keep whatever value the Calendar already held.
		if (this.hour != SiemensConstants.UNSET_INT_CODE)
			c.set(Calendar.HOUR_OF_DAY, this.hour);
		if (this.minute != SiemensConstants.UNSET_INT_CODE)
			c.set(Calendar.MINUTE, this.minute);
		if (this.second != SiemensConstants.UNSET_INT_CODE)
			c.set(Calendar.SECOND, this.second);
		if (this.fractionOfSecond != SiemensConstants.UNSET_INT_CODE)
			c.set(Calendar.MILLISECOND, this.fractionOfSecond);
	}

}
