package com.velsavia.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An immutable object which records an action and its time stamp.
 */
public class ActionHistoryItem
{
  /**
   * Only a template: SimpleDateFormat is not thread-safe, so callers get a clone from
   * getDateTimeFormat and never use this instance directly.
   */
  private static final SimpleDateFormat DATE_TIME_FORMAT = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
  static
  {
    // "kk" is the 1–24 hour field, so midnight prints as hour 24. Locale.US fixes the month
    // abbreviations whatever the default locale.
    DATE_TIME_FORMAT.applyPattern("dd MMM yyyy kk:mm:ss.SSS zzzz");
  }
  /**
   * The standard "on" token in the action history string representation.
   */
  public static final String ON_TOKEN = "on";
  /**
   * The standard "by" token in the action history string representation.
   */
  public static final String BY_TOKEN = "by";
  /**
   * The standard "Operator" token in the action history string representation.
   */
  public static final String OPERATOR_TOKEN = "Operator";
  /**
   * The standard "ID" token in the action history string representation.
   */
  public static final String ID_TOKEN = "ID";

  private String action;
  private Date timeStamp;
  private String ID;

  /**
   * Returns the standard date/time format for action history items.
   */
  public static DateFormat getDateTimeFormat()
  {
    return (DateFormat)DATE_TIME_FORMAT.clone();
  }

  /**
   * Constructs an ActionHistoryItem with the given action string, and a time stamp of now.
   * @param action A <code>String</code> describing the action taken.
   */
  public ActionHistoryItem(String action)
  {
    this.action = action;
    this.timeStamp = new Date();
    // The operator ID is captured when the item is built, together with the time stamp, not when
    // it is printed.
    this.ID = OperatorID.getOperatorID();
  }

  /**
   * Gets the action recorded.
   * @return A <code>String</code> describing the action taken.
   */
  public String getAction()
  {
    return this.action;
  }

  /**
   * Gets the time stamp for the action.
   * @return A <code>Date</code> object representing the time stamp.
   */
  public Date getTimeStamp()
  {
    // Date is mutable, so a copy is returned to keep this item unchanged.
    return (Date)this.timeStamp.clone();
  }

  /**
   * Gets the time stamp for the action.
   * @return A <code>String</code> representing the time stamp, in the standard date-time format
   * returned by {@link #getDateTimeFormat}.
   */
  public String getTimeStampString()
  {
    return getDateTimeFormat().format(this.timeStamp);
  }

  /**
   * Gets the operator ID who performed the action.
   * @return A <code>String</code> representing the operator's ID.
   */
  public String getID()
  {
    return this.ID;
  }

  /**
   * Returns a string representation of this ActionHistoryItem.
   * @return A string representation of this ActionHistoryItem of the form:
   * "[action] on [time stamp] by Operator ID [ID]".
   */
  @Override
  public String toString()
  {
    // The time stamp and ID are quoted because the formatted time stamp contains spaces.
    return this.getAction() + " " + ON_TOKEN + " \"" + this.getTimeStampString() +
                     "\" " + BY_TOKEN + " " + OPERATOR_TOKEN + " " + ID_TOKEN + " \"" + this.ID + "\"";
  }


} // end of ActionHistoryItem class
