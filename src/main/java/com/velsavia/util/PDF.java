package com.velsavia.util;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;

import java.util.prefs.Preferences;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * A utility class with fields and methods common to all classes that implement PDF output.
 * 
 */
public abstract class PDF
{
	/**
	 * The option to be used on the command line to produce PDF.
	 */
	public static final Option PDF_OPTION;
	/**
	 * OptionBuilder holds its settings in static state until create() consumes them, so these
	 * calls must stay together and come before create().
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Generates a PDF report.");
		OptionBuilder.withLongOpt("pdf");
		PDF_OPTION = OptionBuilder.create("P");
	}

	/**
	 * The name of the page size Preference.
	 */
	private static final String PAGE_SIZE_PREFERENCE_NAME = "pageSize";

	/**
	 * The default page size.
	 */
	public static final PageSize DEFAULT_PAGE_SIZE = PageSize.A4;

	/**
	 * Gets the preferred page size from the supplied Preferences object. If not present, the default page size
	 * is used.
	 *
	 * @param preferences the Preferences object to use.
	 * @return the selected page size.
	 */
	public static PageSize getPreferredPageSize(Preferences preferences)
	{
		// The page size is stored by its description, as written by savePreferredPageSize.
		String pageSizeStr = preferences.get(PDF.PAGE_SIZE_PREFERENCE_NAME, PDF.DEFAULT_PAGE_SIZE.toString());
		PageSize pageSize;
		try
		{
			// valueOf ignores case. An unknown or stale stored name falls back to A4 instead of
			// failing.
			pageSize = PageSize.valueOf(pageSizeStr);
		}
		catch (final InvalidArgumentException e)
		{
			pageSize = PDF.DEFAULT_PAGE_SIZE;
		}

		return pageSize;
	} // public static PageSize getPreferredPageSize(final Preferences preferences)

	/**
	 * Saves the preferred page size to the supplied Preferences object.
	 *
	 * @param preferences the Preferences object to use to save the preferred page size.
	 * @param pageSize    the page size to save.
	 */
	public static void savePreferredPageSize(Preferences preferences, PageSize pageSize)
	{
		// Stores the description, which is the form valueOf reads back.
		preferences.put(PDF.PAGE_SIZE_PREFERENCE_NAME, pageSize.toString());
	} // public static void savePreferredPageSize(final Preferences preferences, final PageSize pageSize)

	/**
	 * The name of the page orientation Preference.
	 */
	private static final String PAGE_ORIENTATION_PREFERENCE_NAME = "pageOrientation";

	/**
	 * The default page orientation.
	 */
	public static final PageOrientation DEFAULT_PAGE_ORIENTATION = PageOrientation.PORTRAIT;

	/**
	 * Gets the preferred page orientation from the supplied Preferences object. If not present, the default page orientation is used.
	 *
	 * @param preferences the Preferences object to use.
	 * @return the selected page orientation.
	 */
	public static PageOrientation getPreferredPageOrientation(Preferences preferences)
	{
		// get the page orientation from the preferences
		return PageOrientation.getInstance(preferences.get(PDF.PAGE_ORIENTATION_PREFERENCE_NAME, PDF.DEFAULT_PAGE_ORIENTATION.toString()));
	} // public static PageOrientation getPreferredPageOrientation(final Preferences preferences)

	/**
	 * Saves the preferred page orientation to the supplied Preferences object.
	 *
	 * @param preferences     the Preferences object to use to save the preferred page orientation.
	 * @param pageOrientation the page orientation to save.
	 */
	public static void savePreferredPageOrientation(Preferences preferences, PageOrientation pageOrientation)
	{
		preferences.put(PDF.PAGE_ORIENTATION_PREFERENCE_NAME, pageOrientation.toString());
	} // public static void savePreferredPageOrientation(final Preferences preferences, final PageOrientation pageOrientation)

	/**
	 * Gets a sensible font size for writing text on a Document.
	 *
	 * @param doc the document.
	 * @return the font size to use.
	 * @throws DocumentException if no font size can be found.
	 */
	public static float getFontSizeForDocument(Document doc) throws DocumentException
	{
		Rectangle pageSize = doc.getPageSize();
		float textWidth = pageSize.getWidth() - doc.leftMargin() - doc.rightMargin();
		float textHeight = pageSize.getHeight() - doc.topMargin() - doc.bottomMargin();
		// Margins that leave less than one point of text area in either direction are rejected.
		if ((textWidth < 1.0f) || (textHeight < 1.0f))
		{
			throw new DocumentException("paper size too small - select a larger paper size");
		}
		float pointSize = (new Font()).getSize();
		// Equal width and height take the landscape branch.
		if (textHeight > textWidth)
		{
			// portrait
			final float upperVal = textHeight / 65.0f;
			final float lowerVal = textHeight / 70.0f;
			// This loop first brings the size to at most lowerVal. The next loop then stops at the
			// smallest whole-point step at or above upperVal. Example: textHeight 770 gives bounds
			// 11.85 and 11.0, so 12 drops to 11, then rises to 12.
			while (pointSize > lowerVal)
				pointSize--;
			while (pointSize < upperVal)
				pointSize++;
		}
		else
		{
			// landscape
			final float upperVal = textHeight / 46.0f;
			// The landscape branch also divides the height. Example: textHeight 523 gives 11.37
			// and 10.46, so 12 falls to 10, then rises to 12.
			final float lowerVal = textHeight / 50.0f;
			while (pointSize > lowerVal)
				pointSize--;
			while (pointSize < upperVal)
				pointSize++;
		}
		return pointSize;
	} // public static float getFontSizeForDocument(final Document doc)
}
