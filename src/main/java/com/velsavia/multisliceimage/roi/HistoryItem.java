package com.velsavia.multisliceimage.roi;

import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.OperatorID;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A class for encapsulating an ROI History Item. Each ROI keeps a history of 1) When it was created,
 * 2) Its modifications and 3) When it was deleted, if appropriate.
 */
public class HistoryItem implements Cloneable {
	/**
	 * The version 1 date and time format.
	 */
	private static final SimpleDateFormat DATE_TIME_FORMAT_VERSION_1 = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
	static {
		// The pattern replaces the short date style. Locale.US fixes the month abbreviations
		// whatever the default locale, and kk is the hour 1-24.
		HistoryItem.DATE_TIME_FORMAT_VERSION_1.applyPattern("dd MMM yyyy kk:mm:ss");
	}

	/**
	 * The history action (create, modify or delete).
	 */
	private final HistoryType action;

	/**
	 * A Date object containing the time stamp. NB Date is *not* immutable!
	 */
	private final Date timeStamp;

	/**
	 * The Operator ID for this History Item.
	 */
	private final String ID;

	/**
	 * Constructor. Time stamp is set to the current time.
	 *
	 * @param action the history action (create, modify or delete).
	 */
	public HistoryItem(HistoryType action) {
		// Both the time and the operator ID are captured at construction.
		this(action, new Date(), OperatorID.getOperatorID());
	}

	/**
	 * Constructor, explicitly using a given time stamp.
	 *
	 * @param action    the history action (create, modify or delete).
	 * @param timeStamp the date and the time of this history item.
	 * @param ID        the Operator ID for this history item.
	 */
	HistoryItem(HistoryType action, Date timeStamp, String ID) {
		this.action = action;
		this.timeStamp = timeStamp;
		this.ID = ID;
	}

	/**
	 * Get the ROI action associated with this history item.
	 *
	 * @return The ROI action.
	 */
	public HistoryType getAction() {
		return this.action;
	}

	/**
	 * Get the ROI action, in string form, associated with this history item.
	 *
	 * @return The ROI action.
	 */
	public String getActionString() {
		return this.action.toString();
	}

	/**
	 * Get the date and time of this history item.
	 *
	 * @return the date and time of this history item.
	 */
	public Date getTimeStamp() {
		// Date is mutable, so a copy is returned to keep the stored stamp from being changed.
		return (Date) this.timeStamp.clone();
	}

	/**
	 * Get the date and time, in string form, of this history item.
	 *
	 * @return the date and time, in string form, of this history item.
	 */
	public String getTimeStampString() {
		// Display uses ActionHistoryItem's format, not the version 1 format.
		if (this.timeStamp != null)
			return ActionHistoryItem.getDateTimeFormat().format(this.timeStamp);
		else
			return "Unknown date/time";
	}


	/**
	 * Get the Operator ID for this History Item.
	 *
	 * @return the Operator ID for this History Item.
	 */
	public String getID() {
		return this.ID;
	}

	/**
	 * Get a copy of the version 1 date and time format.
	 *
	 * @return a copy of the version 1 date and time format.
	 */
	static SimpleDateFormat getDateTimeFormatVersion1() {
		// SimpleDateFormat is mutable and not thread-safe, so callers get their own copy.
		return (SimpleDateFormat) HistoryItem.DATE_TIME_FORMAT_VERSION_1.clone();
	}

	/**
	 * Clone this object.
	 *
	 * @return A cloned object.
	 */
	public HistoryItem clone() {
		try {
			// Shallow: the clone shares the Date, which getTimeStamp copies on read.
			return (HistoryItem) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.getMessage());
		}
	}

	/**
	 * Get a string describing this History item.
	 *
	 * @return a string describing this History item.
	 */
	public String toString() {
		StringBuilder s = new StringBuilder(this.getActionString());
		s.append(" \"");
		s.append(this.getTimeStampString());
		s.append("\" by Operator ID=\"");
		s.append(this.ID);
		s.append("\"");
		return s.toString();
	}
}
