package com.velsavia.dicom;

import java.util.NoSuchElementException;

/**
 * Utility methods for building DICOM database queries.
 */
public abstract class DicomQueryBuilder
{
    /**
     * Returns a SQL clause for a date range, given the name of the SQL column containing
     * the date value and the DICOM element containing a date range.
     *
     * @param dateColumn      the name of the SQL column containing the date value.
     * @param dcmObject       the DCMObject containing the date value.
     * @param dateRangeTag    the DICOM element containing a date range.
     * @return a SQL clause for the range.
     * @throws java.util.NoSuchElementException if the tag is not present or has no value.
     */
    public static String dateRangeClause(final String dateColumn,
                                         final DCMObject dcmObject,
                                         final DicomTag dateRangeTag)
    {
        // A missing tag throws instead of giving an empty clause.
        final DicomElement dcmEl = dcmObject.lookupElement(dateRangeTag);
        if (dcmEl == null)
            throw new NoSuchElementException("date tag " + dateRangeTag.toString() + " not present");

        final String dateString = dcmEl.formatValue((DicomCharacterSet[])null);
        if (dateString == null || dateString.trim().length() == 0)
            throw new NoSuchElementException("date value not found in element " + dcmEl);

        // Trimmed so that surrounding padding cannot move the hyphen to either end.
        final String dateString2 = dateString.trim();

        // splits on straight hyphen only
        final int hyphenIndex = dateString2.indexOf('-');
        // split drops trailing empty strings: "20230101-" gives ["20230101"], so index 0 holds the
        // date; "-20231231" gives ["", "20231231"], so the date is at index 1.
        if (hyphenIndex >= 0)
        {
            // we have a date range
            final String dateRange[] = dateString2.split("-");

            // A leading hyphen means an open start, a trailing hyphen means an open end, and
            // otherwise both bounds are set and the range is inclusive.
            if (hyphenIndex == 0)
                // if the range begins with a hyphen then only single date specified, need to match earlier than date
                return dateColumn + " <= '" + DicomDateTime.formatDashedDate(DicomDateTime.parseDateTime(dateRange[1], (String) null)) + "'";
            else if (hyphenIndex == dateString2.length() - 1)
                // if the range ends with a hyphen then only single date specified, need to match later than date
                return dateColumn + " >= '" + DicomDateTime.formatDashedDate(DicomDateTime.parseDateTime(dateRange[0], (String) null)) + "'";
            else
                // there are two dates specified
                return dateColumn + " BETWEEN '" + DicomDateTime.formatDashedDate(DicomDateTime.parseDateTime(dateRange[0], (String) null)) +
                           "' AND '" + DicomDateTime.formatDashedDate(DicomDateTime.parseDateTime(dateRange[1], (String) null)) + "'";
        }
        else
        {
            // there is only a single date
            return dateColumn + " = '" + DicomDateTime.formatDashedDate(DicomDateTime.parseDateTime(dateString2, (String) null)) + "'";
        }
    }

    /**
     * Returns a SQL clause for a time range, given the name of the SQL column containing
     * the time value and the DICOM element containing the time range.
     *
     * @param timeColumn   the name of the SQL column containing the time value.
     * @param dcmObject    the DCMObject containing the time value.
     * @param timeRangeTag the DICOM element containing a time range.
     * @return a SQL clause for the range.
     * @throws java.util.NoSuchElementException if the tag is not present or has no value.
     */
    public static String timeRangeClause(final String timeColumn,
                                         final DCMObject dcmObject,
                                         final DicomTag timeRangeTag)
    {
        // A missing tag throws instead of giving an empty clause.
        final DicomElement dcmEl = dcmObject.lookupElement(timeRangeTag);
        if (dcmEl == null)
            throw new NoSuchElementException("time tag " + timeRangeTag.toString() + " not present");

        final String timeString = dcmEl.formatValue((DicomCharacterSet[])null);
        if (timeString == null || timeString.trim().length() == 0)
            throw new NoSuchElementException("time value not found in element " + dcmEl);

        // Trimmed so that surrounding padding cannot move the hyphen to either end.
        final String timeString2 = timeString.trim();

        // splits on straight hyphen only
        final int hyphenIndex = timeString2.indexOf('-');
        // As with dates, "-" at the start or end leaves the open side as an empty or absent array
        // entry; the other time is at index 1 or 0.
        if (hyphenIndex >= 0)
        {
            // we have a time range
            final String timeRange[] = timeString2.split("-");

            // The times are parsed with a null date and formatted with colons for the SQL
            // comparison.
            if (hyphenIndex == 0)
                // if timeRange begins with a hyphen then only single time specified, need to match earlier than time
                return timeColumn + " <= '" + DicomDateTime.formatColonTime(DicomDateTime.parseDateTime((String) null, timeRange[1])) + "'";
            else if (hyphenIndex == timeString2.length() - 1)
                // if timeRange ends with a hyphen then only single time specified, need to match later than time
                return timeColumn + " >= '" + DicomDateTime.formatColonTime(DicomDateTime.parseDateTime((String) null, timeRange[0])) + "'";
            else
                // there are two times specified
                return timeColumn + " BETWEEN '" + DicomDateTime.formatColonTime(DicomDateTime.parseDateTime((String) null, timeRange[0])) +
                           "' AND '" + DicomDateTime.formatColonTime(DicomDateTime.parseDateTime((String) null, timeRange[1])) + "'";
        }
        else
        {
            // there is only a single time
            return timeColumn + " = '" + DicomDateTime.formatColonTime(DicomDateTime.parseDateTime((String) null, timeString2)) + "'";
        }
    }
}
