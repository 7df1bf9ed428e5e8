package com.velsavia.dicom;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;

/**
 * A class to concatenate date and time elements into a single Java date-time representation.
 * <p>
 * The <code>getDateTime</code> method reads a date and time element from a supplied DCMObject and returns a single
 * Java-based Date object. Either of the time or date elements may be missing.
 * </p>
 * <p>
 *    The <code>setDateTime</code> method stores a Java-based Date object into a date element and/or a time
 * element within a DCMObject object.
 * </p>
 *
 */

public abstract class DicomDateTime
{
   // to prevent instantiation
   private DicomDateTime()
   {
   }

   /**
    * Gets a time and date from a given DICOM object.
    * Either of the date or time tags may be null.
    *
    * @param dicom   the DICOM object to read.
    * @param dateTag the Date tag.
    * @param timeTag the Time tag.
    *
    * @return a java.util.Date object representing date and time.
    *
    * @throws java.util.NoSuchElementException if one, or both, of the elements is not present in the DICOM object.
    */
   public static Date getDateTime(DCMObject dicom, DicomTag dateTag, DicomTag timeTag)
   {
      // A null tag leaves its string null, so parseDateTime uses its defaults for that part.
      String theDate = null;
      String theTime = null;

      if (dateTag != null)
      {
         DicomElement element = dicom.lookupElement(dateTag);
         if (element == null)
            throw new NoSuchElementException("date tag " + dateTag.toString() + " not present");
         // A missing element or value throws, but a value that fails to parse gives a null result
         // below rather than an exception.
         theDate = element.formatValue((DicomCharacterSet[])null);
         if (theDate == null)
            throw new NoSuchElementException("date tag " + dateTag.toString() + " value not found");
      }

      if (timeTag != null)
      {
         DicomElement element = dicom.lookupElement(timeTag);
         if (element == null)
            throw new NoSuchElementException("time tag " + timeTag.toString() + " not present");
         theTime = element.formatValue((DicomCharacterSet[])null);
         if (theTime == null)
            throw new NoSuchElementException("time tag " + timeTag.toString() + " value not found");
      }

      return DicomDateTime.parseDateTime(theDate, theTime);
   } // getDateTime()

   /**
    * Sets the date and/or time tags in a DICOM object.
    * Either of the date or time tags may be null.
    *
    * @param dicom   the DICOM object in which to place the values.
    * @param time    the Java date object from which to extract the date and time.
    * @param dateTag the Date tag.
    * @param timeTag the Time tag.
    */
   public static void setDateTime(DCMObject dicom, Date time, DicomTag dateTag, DicomTag timeTag)
   {
      // A null time gives "" from the formatters, so the elements are written with empty values.
      try
      {
         if (dateTag != null)
         {
            String theDate = DicomDateTime.formatDate(time);
            dicom.replaceElement(new DicomElement(dateTag, theDate, (DicomCharacterSet[])null));
         }

         if (timeTag != null)
         {
            String theTime = DicomDateTime.formatTime(time);
            dicom.replaceElement(new DicomElement(timeTag, theTime, (DicomCharacterSet[])null));
         }
      }
      catch (DCMDecodeException e)
      {
         // The checked DICOM exceptions are rethrown as an Error, so callers never have to declare
         // them.
         throw new InternalError(e.getMessage());
      }
      catch (DCMValueException e)
      {
         throw new InternalError(e.getMessage());
      }
   } // setDateTime()

   /**
    * Parses a date string and a time string into a single date. Either of the strings may be null.
    *
    * @param dateStr the date string to parse, e.g. "YYYYMMDD" or "YYYY.MM.DD". May be null.
    * @param timeStr the time string to parse, e.g. "hhmmss.mmm" or "hh:mm:ss.mmm". May be null.
    *
    * @return a java.util.Date object representing date and time, or null if the given strings could not be parsed.
    */
   public static Date parseDateTime(String dateStr, String timeStr)
   {
      // A missing date gives 1 January 1900, and a missing time gives midnight.
      String yearStr = "1900";
      String monthStr = "01";
      String dayStr = "01";
      String hoursStr = "0";
      String minutesStr = "0";
      String secondsStr = "0";
      String msecsStr = "0";
      String remainStr = "";

      try
      {
         if (dateStr != null)
         {
            // Without dots, "20041017" is read at offsets 0-4, 4-6 and 6-8. Any dot assumes
            // "2004.10.17". A string too short for its layout throws
            // StringIndexOutOfBoundsException, which gives null.
            yearStr = dateStr.substring(0, 4);
            if (dateStr.indexOf('.') == -1)
            { // no dots
               monthStr = dateStr.substring(4, 6);
               dayStr = dateStr.substring(6, 8);
            }
            else
            { // dots found
               monthStr = dateStr.substring(5, 7);
               dayStr = dateStr.substring(8, 10);
            }

         }
         if (timeStr != null)
         {
            // "123456.789" and "12:34:56.789" both give 12, 34, 56 and a remainder ".789".
            hoursStr = timeStr.substring(0, 2);
            if (timeStr.indexOf(':') == -1)
            { // no colons
               if (timeStr.length() >= 4)
                  minutesStr = timeStr.substring(2, 4);
               if (timeStr.length() >= 6)
                  secondsStr = timeStr.substring(4, 6);
               remainStr = timeStr.substring(Math.min(6, timeStr.length()), timeStr.length());
            }
            else
            { // colons found
               if (timeStr.length() >= 5)
                  minutesStr = timeStr.substring(3, 5);
               if (timeStr.length() >= 8)
                  secondsStr = timeStr.substring(6, 8);
               remainStr = timeStr.substring(Math.min(8, timeStr.length()), timeStr.length());
            }

            // The first three characters after the dot are used, so ".7891" gives 789. A shorter
            // fraction is padded with zeros, so ".7" gives 700.
            int i = remainStr.indexOf('.');
            if (i != -1)
               msecsStr = (remainStr.substring(i + 1) + "000").substring(0, 3);
         }

         int year = Integer.parseInt(yearStr);
         int month = Integer.parseInt(monthStr) - 1;
         int day = Integer.parseInt(dayStr);
         int hours = Integer.parseInt(hoursStr);
         int minutes = Integer.parseInt(minutesStr);
         int seconds = Integer.parseInt(secondsStr);
         int msecs = 0;
         // Non-numeric milliseconds count as zero instead of failing the parse.
         try
         {
             msecs = Integer.parseInt(msecsStr);
         }
         catch (NumberFormatException e)
         {
            // ignore number format exceptions caused by milliseconds
         }

         // The year is not checked, and the day is not checked against the month. Hours of 24 and
         // minutes or seconds of 60 are accepted. The lenient calendar rolls these over, so
         // 24:00:00 becomes midnight of the next day.
         if (month >= 0 && month <= 11 &&
             day >= 1 && day <= 31 &&
             hours >= 0 && hours <= 24 &&
             minutes >= 0 && minutes <= 60 &&
             seconds >= 0 && seconds <= 60)
         {
            // The result is in the JVM default time zone.
            GregorianCalendar cal = new GregorianCalendar(year, month, day, hours, minutes, seconds);
            if (msecs != 0)
               cal.add(Calendar.MILLISECOND, msecs); // put the msecs on to the calendar

            return cal.getTime();
         }
         // any number format exceptions will be caught below
      }
      catch (StringIndexOutOfBoundsException e)
      { // fall through
      }
      catch (NumberFormatException numE)
      { // fall through
      }
      // Every parse or range failure ends here.
      return (Date)null; // if we reached here, something didn't parse
   } // parseDateTime()

   /**
    * Formats the date contained in a given java.util.Date in DICOM
    * date format.
    *
    * @param theTime a java.util() Date.
    *
    * @return the date string in DICOM format.
    */
   public static String formatDate(Date theTime)
   {
      if (theTime == null)
         return "";

      // The default time zone and calendar are used. 17 Oct 2004 gives "20041017". The year is not
      // padded, so years below 1000 give fewer than four digits.
      Calendar cal = Calendar.getInstance();
      cal.setTime(theTime);
      int day = cal.get(Calendar.DATE);
      int month = cal.get(Calendar.MONTH) + 1; // DICOM starts counting Jan as 1
      int year = cal.get(Calendar.YEAR); // note that Calendar.YEAR does not start at 1900

      // make the date string
      String dateStr = Integer.toString(year);
      if (month < 10)
         dateStr += '0';
      dateStr += Integer.toString(month);
      if (day < 10)
         dateStr += '0';
      dateStr += Integer.toString(day);

      return dateStr;
   } // formatDate()

   /**
    * Formats the date contained in a given java.util.Date in dashed DICOM
    * date format (Eg to 2004-10-17).
    *
    * @param theTime a java.util() Date.
    *
    * @return the date string in DICOM format.
    */
   public static String formatDashedDate(Date theTime)
   {
      if (theTime == null)
         return "";

      Calendar cal = Calendar.getInstance();
      cal.setTime(theTime);
      int day = cal.get(Calendar.DATE);
      int month = cal.get(Calendar.MONTH) + 1; // DICOM starts counting Jan as 1
      int year = cal.get(Calendar.YEAR); // note that Calendar.YEAR does not start at 1900

      // make the date string
      String dateStr = Integer.toString(year) + "-";
      if (month < 10)
         dateStr += '0';
      dateStr += Integer.toString(month) + "-";
      if (day < 10)
         dateStr += '0';
      dateStr += Integer.toString(day);

      return dateStr;
   } // formatDashedDate()

   /**
    * Formats the time contained in a given java.util Date in DICOM
    * time format.
    *
    * @param theTime a java.util() Date.
    *
    * @return the time string in DICOM format.
    */
   public static String formatTime(Date theTime)
   {
      if (theTime == null)
         return "";

      // The result is always hhmmss.fff. For example 9:05:03.007 gives "090503.007".
      Calendar cal = Calendar.getInstance();
      cal.setTime(theTime);

      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int min = cal.get(Calendar.MINUTE);
      int sec = cal.get(Calendar.SECOND);
      int msec = cal.get(Calendar.MILLISECOND);

      // make the time string
      String timeStr = "";
      if (hour < 10)
         timeStr += '0';
      timeStr += Integer.toString(hour);
      if (min < 10)
         timeStr += '0';
      timeStr += Integer.toString(min);
      if (sec < 10)
         timeStr += '0';
      timeStr += Integer.toString(sec) + "."; // include the MS field
      // Pads milliseconds to three digits: 7 gives "007" and 45 gives "045".
      if (msec < 100)
         timeStr += '0';
      if (msec < 10)
         timeStr += '0';
      timeStr += Integer.toString(msec);
      return timeStr;
   } // formatTime()

   /**
    * Formats the time contained in a given java.util Date in colon-separated
    * DICOM time format (Eg to 12:34:56).
    *
    * @param theTime a java.util() Date.
    *
    * @return the time string in DICOM format.
    */
   public static String formatColonTime(Date theTime)
   {
      if (theTime == null)
         return "";

      // Milliseconds are dropped, so parsing this back gives whole seconds.
      Calendar cal = Calendar.getInstance();
      cal.setTime(theTime);

      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int min = cal.get(Calendar.MINUTE);
      int sec = cal.get(Calendar.SECOND);

      // make the time string
      String timeStr = "";
      if (hour < 10)
         timeStr += '0';
      timeStr += Integer.toString(hour) + ':';
      if (min < 10)
         timeStr += '0';
      timeStr += Integer.toString(min) + ':';
      if (sec < 10)
         timeStr += '0';
      timeStr += Integer.toString(sec);
      return timeStr;
   } // formatColonTime()

}
