package com.velsavia.dicom;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A simple panel to allow entry of a date.
 */
public class DateEntryPanel extends JPanel
{
	/**
	 * The field to enter the day.
	 */
	JTextField dayField;

	/**
	 * The field to enter the month.
	 */
	JTextField monthField;

	/**
	 * The field to enter the year.
	 */
	JTextField yearField;

	/**
	 * The date format symbols.
	 */
	private static final DateFormatSymbols symbols = new DateFormatSymbols();

	/**
	 * The month names.
	 */
	private static final String months[] = symbols.getMonths();

	/**
	 * The short month names.
	 */
	private static final String shortMonths[] = symbols.getShortMonths();

	/**
	 * Key to use for date when reading and writing {@link Preferences}.
	 */
	private static final String DATE_KEY = "date";

	/**
	 * Creates the entry panel.
	 */
	public DateEntryPanel()
	{
		// A null date starts the panel with all three fields blank.
		this(null);
	}

	/**
	 * Creates the entry panel with a given default date.
	 *
	 * @param date the default date.
	 */
	public DateEntryPanel(final Date date)
	{
		// create the components to make up the panel
		this.dayField = new JTextField(2);
		// The month field is wider than the day field because it also accepts month names.
		this.monthField = new JTextField(6);
		this.yearField = new JTextField(4);

		this.setLayout(new GridBagLayout());

		// create the labels
		final JLabel dayLabel = new JLabel("Day");
		final JLabel monthLabel = new JLabel("Month");
		final JLabel yearLabel = new JLabel("Year");

		// set the tool tips
		this.dayField.setToolTipText("Enter the day of the month");
		// Short names come from the default locale; indices 0 and 11 are January and December.
		this.monthField.setToolTipText("Enter the month [1..12, or " + shortMonths[0] + ".." + shortMonths[11] + "]");
		this.yearField.setToolTipText("Enter the year (e.g. 1961)");

		// add the components
		GridBagConstrainer.constrain(this, dayLabel, 1, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.dayField, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, monthLabel, 3, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.monthField, 4, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, yearLabel, 5, 2, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.yearField, 6, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

		// Called last, once all fields exist, to fill them from the date.
		this.setDate(date);
	}

	/**
	 * Sets the date displayed in the panel.
	 *
	 * @param date the date to be displayed in the panel, or <code>null</code> to leave the date fields unset.
	 */
	public void setDate(final Date date)
	{
		if (date != null)
		{
			final Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			this.dayField.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
			// Calendar.MONTH is zero-based, so add 1 to show 1..12, matching what parseMonth
			// accepts.
			this.monthField.setText(Integer.toString(cal.get(Calendar.MONTH) + 1));
			this.yearField.setText(Integer.toString(cal.get(Calendar.YEAR)));
		}
		else
		{
			this.dayField.setText("");
			this.monthField.setText("");
			this.yearField.setText("");
		}
	}

	/**
	 * Gets the date displayed in the panel.
	 * Each field, i.e. day, month and year must be parseable from the fields.
	 *
	 * @return the valid date displayed in the panel, or <code>null</code> if all fields are blank (no date entered).
	 * @throws DicomException2 if one or more of the date fields cannot be parsed as a valid field.
	 */
	public Date getDate()
			throws DicomException2
	{
		// All three fields are parsed first, so bad text in any field throws before the blank
		// checks.
		Integer day = this.parseDay();
		Integer month = this.parseMonth();
		Integer year = this.parseYear();

		// null comes back only when every field is blank; a partly filled date throws below.
		if (day == null && month == null && year == null)
			// all fields blank
			return null;

		if (day == null)
			throw new DicomException2("day is unset");

		if (month == null)
			throw new DicomException2("month is unset");

		if (year == null)
			throw new DicomException2("year is unset");

		// do we have a valid day of month?
		this.validateDay(day, month, year);

		// GregorianCalendar months are zero-based, hence month - 1; the time is local midnight.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	/**
	 * Gets the date displayed in the panel.
	 * Each field, i.e. day, month and year must be parseable from the fields.
	 * In the event of the user not completing all fields, a DICOM date range is defined from
	 * jan 1st to end of dec, in the absence of day or month values.
	 *
	 * @return the valid date displayed in the panel as a String, or an empty String if the year is blank.
	 * @throws DicomException2 if one or more of the date fields cannot be parsed as a valid date,
	 *                              or a field needed by a given field is blank.
	 */
	public String getDateString()
			throws DicomException2
	{
		Integer day = this.parseDay();   // will be null if unset
		Integer month = this.parseMonth(); // will be null if unset
		Integer year = this.parseYear();   // will be null if unset

		GregorianCalendar cal;
		// A month needs a year, and a day needs a month. A day and a month without a year are
		// caught here.
		if (month != null && year == null)
			throw new DicomException2("year is unset");

		if (day != null && month == null)
			throw new DicomException2("month is unset");

		// Reached with a blank year only when month and day are blank too; the empty string means
		// no date constraint.
		if (year == null)
			return "";

		String start = year.toString();
		String end = year.toString();

		// A missing month widens the range to the whole year, January to December.
		if (month == null)
			start += "01";
		else
		{
			if (month < 10)
				start += "0";
			start += month;
		}

		if (month == null)
			end += "12";
		else
		{
			if (month < 10)
				end += "0";
			end += month;
		}

		// start and end at this point are in the form YYYYMM

		// do we have a valid day of month?
		if (day == null)
		{
			// A missing day widens the range to the whole month; e.g. year 2024 with month 2 gives
			// "20240201-20240229", and year 2023 alone gives "20230101-20231231".
			start += "01";
			if (month == null)
				end += "31";
			else
			{
				switch (month)
				{
					// Default shares the 31-day branch.
					default:
					case 1:
					case 3:
					case 5:
					case 7:
					case 8:
					case 10:
					case 12:
						end += "31";
						break;

					case 4:
					case 6:
					case 9:
					case 11:
						end += "30";
						break;

					case 2:
					{
						// leap year?
						cal = new GregorianCalendar();
						// isLeapYear looks only at its argument; the calendar's own date does not
						// matter.
						if (cal.isLeapYear(year))
							end += "29";
						else
							end += "28";
						break;
					}
				}
			}
		}
		else // day was specified
		{
			// With a day given, start and end are the same date, e.g. "20230305-20230305".
			this.validateDay(day, month, year);
			if (day < 10)
			{
				start += "0";
				end += "0";
			}
			start += day.toString();
			end += day.toString();
		}

		return start + "-" + end;
	}

	/**
	 * Parse the day from the day entry field.
	 *
	 * @return the day as an Integer,
	 *         or <code>null</code> if the field is blank.
	 * @throws DicomException2 if the day is invalid.
	 */
	private Integer parseDay()
			throws DicomException2
	{
		Integer day = null;

		String dayText = this.dayField.getText();
		if (dayText != null)
		{
			dayText = dayText.trim();
			if (dayText.length() != 0)
			{
				// day is given
				try
				{
					day = Integer.valueOf(dayText);
					// This range check allows 1..31; the limit for each month is checked later by
					// validateDay.
					if (day < 1 || day > 31)
						throw new DicomException2("invalid day: " + dayText);
				}
				catch (NumberFormatException e)
				{
					throw new DicomException2("invalid day: " + dayText);
				}
			}
		}

		return day;
	}

	/**
	 * Parse the month from the month entry field.
	 *
	 * @return the month as an Integer (with January specified as 1),
	 *         or <code>null</code> if the field is blank.
	 * @throws DicomException2 if the month is invalid.
	 */
	private Integer parseMonth() throws DicomException2
	{
		Integer month = null;

		String monthText = this.monthField.getText();
		if (monthText != null)
		{
			monthText = monthText.trim();
			if (monthText.length() != 0)
			{
				// month is given
				try
				{
					// Text that is not a number falls through to the catch and is matched as a
					// month name instead.
					month = Integer.valueOf(monthText);
					if (month < 1 || month > 12)
						throw new DicomException2("invalid month: " + monthText);
				}
				catch (NumberFormatException e)
				{
					// the month name was given
					for (int i = 0; i < months.length; i++)
						if (monthText.equalsIgnoreCase(months[i]) || monthText.equalsIgnoreCase(shortMonths[i]))
							month = i + 1;

					if (month == null)
						throw new DicomException2("invalid month: " + monthText);
				}
			}
		}

		return month;
	}

	/**
	 * Parse the year from the year entry field.
	 *
	 * @return the year as an Integer
	 *         or <code>null</code> if the field is blank.
	 * @throws DicomException2 if the year is invalid.
	 */
	private Integer parseYear()
			throws DicomException2
	{
		Integer year = null;

		String yearText = this.yearField.getText();

		if (yearText != null)
		{
			yearText = yearText.trim();
			if (yearText.length() != 0)
			{
				// year is given
				try
				{
					year = Integer.valueOf(yearText);
					// Years outside 1880..2100 are rejected.
					if (year < 1880 || year > 2100)
						throw new DicomException2("invalid year: " + yearText);
				}
				catch (NumberFormatException _e)
				{
					throw new DicomException2("invalid year: " + yearText);
				}
			}
		}

		return year;
	}

	/**
	 * Validate that we have a legal day of a month.
	 *
	 * @param day   the day.
	 * @param month the month.
	 * @param year  the year.
	 * @throws DicomException2 if the day is invalid.
	 */
	private void validateDay(final Integer day,
							 final Integer month,
							 final Integer year)
			throws DicomException2
	{
		// Default shares the 31-day limit.
		switch (month)
		{
			default:
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				if (day > 31)
					throw new DicomException2("invalid day");
				break;

			case 4:
			case 6:
			case 9:
			case 11:
				if (day > 30)
					throw new DicomException2("invalid day");
				break;

			case 2:
				// leap year?
				final GregorianCalendar cal = new GregorianCalendar();
				// February allows 29 days only in a leap year of the given year.
				if (cal.isLeapYear(year))
				{
					if (day > 29)
						throw new DicomException2("invalid day");
				}
				else
				{
					if (day > 28)
						throw new DicomException2("invalid day");
				}
				break;
		}
	}

	/**
	 * Read preferences from a Preferences node given a default date.
	 *
	 * @param prefs       the Preferences node to read from.
	 * @param defaultDate the date to use if none is stored.
	 */
	public void loadPreferences(final Preferences prefs, final Date defaultDate)
	{
		// The default is formatted the same way as a stored value, so one parse handles both.
		final String defaultDateString = DicomDateTime.formatDate(defaultDate);
		final String value = prefs.get(DATE_KEY, defaultDateString);
		final Date date = DicomDateTime.parseDateTime(value, (String)null);
		// Stored text that does not parse leaves the fields as they were.
		if (date != null)
			this.setDate(date);
	}

	/**
	 * Save preferences to a Preferences node.
	 *
	 * @param prefs the Preferences node to write to.
	 */
	public void savePreferences(final Preferences prefs)
	{
		Date date;
		try
		{
			// An invalid or partly filled date throws, so nothing is saved and the earlier stored
			// value stays.
			date = this.getDate();
			prefs.put(DATE_KEY, DicomDateTime.formatDate(date));
		}
		catch (DicomException2 _e)
		{
			// do nothing
		}
	}
}
