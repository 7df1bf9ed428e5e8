package com.velsavia.dicom;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * A class which provides debugging options for DICOM Services and DICOM Upper Layer.
 */
public abstract class DicomDebug
{
	/**
	 * Command line option for turning on debugging of DICOM Services.
	 */
	public final static Option SRV_DEBUG_OPTION;

	/**
	 * OptionBuilder keeps its settings in static state until create resets it, so each block must
	 * set everything and call create before the next block starts.
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Turns on debugging messages for DICOM Services.");
		OptionBuilder.withLongOpt("srv-debug");
		// Gives "-s" or "--srv-debug", taking no argument.
		SRV_DEBUG_OPTION = OptionBuilder.create("s");
	}

	/**
	 * Command line option for turning on debugging of DICOM Upper Layer.
	 */
	public final static Option UL_DEBUG_OPTION;

	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Turns on debugging messages for DICOM Upper Layer.");
		OptionBuilder.withLongOpt("ul-debug");
		// Gives "-u" or "--ul-debug", taking no argument.
		UL_DEBUG_OPTION = OptionBuilder.create("u");
	}

	/**
	 * If <code>true</code>, will show DICOM services debugging messages.
	 */
	public static boolean servicesDebug = false;

	/**
	 * If <code>true</code>, will show DICOM upper layer debugging messages.
	 */
	public static boolean upperLayerDebug = false;

	/**
	 * Set to <code>false</code> to turn on DICOM debugging within code.
	 */
	public final static boolean DEBUG_DISABLED = false;

	/**
	 * Output stream (normally System.err) for debugging messages.
	 */
	private static PrintStream debugStream = System.err;

	/**
	 * Enables or disables debugging for DICOM services.
	 *
	 * @param onOff the new state; <code>true</code> turns on debugging; <code>false</code> turns it off.
	 */
	public static void setServicesDebug(final boolean onOff)
	{
		servicesDebug = onOff;
	}

	/**
	 * Finds out if DICOM debugging has been disabled in the code.
	 * The static variable {@link #DEBUG_DISABLED} must be set to <code>false</code>
	 * if debugging is to be turned on.
	 *
	 * @return <code>true</code> if debugging has been turned off by setting {@link #DEBUG_DISABLED} to <code>true</code>.
	 */
	public static boolean isDebugDisabled()
	{
		// DEBUG_DISABLED is a compile-time constant, so this always returns false; changing it
		// needs a recompile.
		return DEBUG_DISABLED;
	}

	/**
	 * Finds out if debugging for DICOM services has been enabled.
	 *
	 * @return <code>true</code> if DICOM services debugging has been enabled.
	 */
	public static boolean isServicesDebug()
	{
		return servicesDebug;
	}

	/**
	 * Enables or disables debugging for DICOM upper layer.
	 *
	 * @param onOff the new state; <code>true</code> turns on debugging; <code>false</code> turns it off.
	 */
	public static void setUpperLayerDebug(final boolean onOff)
	{
		upperLayerDebug = onOff;
	}

	/**
	 * Finds out if debugging for DICOM upper layer has been enabled.
	 *
	 * @return <code>true</code> if DICOM upper layer debugging has been enabled.
	 */
	public static boolean isUpperLayerDebug()
	{
		return upperLayerDebug;
	}

	/**
	 * Retrieves the output stream for debugging messages.
	 *
	 * @return a PrintStream, or <code>null</code> if no debug stream is set.
	 */
	public static PrintStream getDebugStream()
	{
		// Returns null after setDebugStream(null).
		return DicomDebug.debugStream;
	}

	/**
	 * Sets the output stream to be used for debugging messages from the DICOM Services classes.
	 *
	 * @param os the PrintStream for debugging messages.
	 */
	public static void setDebugStream(final PrintStream os)
	{
		DicomDebug.debugStream = os;
	}

	/**
	 * Outputs a debugging message to the {@link #getDebugStream()}.
	 * Nothing is output if the debug stream is <code>null</code>.
	 *
	 * @param category Category of the debugging message.
	 * @param message  the debugging message.
	 */
	public static void printDebug(final String category,
								  final String message)
	{
		if (DicomDebug.debugStream != null)
		{
			// A new SimpleDateFormat on each call, since one instance is not safe to share across
			// threads; the stamp is day/month/year with a 24-hour time.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			debugStream.println("Debug." + category + " " + dateFormat.format(new Date()) + ": " + message);
		}
	}

	/**
	 * Outputs a debugging message to the {@link #getDebugStream()}, without a line terminator.
	 * Nothing is output if the debug stream is <code>null</code>.
	 *
	 * @param category Category of the debugging message.
	 * @param message  the debugging message.
	 */
	public static void printDebugInline(final String category,
										final String message)
	{
		if (DicomDebug.debugStream != null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			// No line terminator is written, so the caller can go on writing the same line.
			debugStream.print("Debug." + category + " " + dateFormat.format(new Date()) + ": " + message);
		}
	}
}
