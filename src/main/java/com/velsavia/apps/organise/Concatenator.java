package com.velsavia.apps.organise;

import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * The Concatenator class is the main command line interface for the concatenator tool.
 * It can display a GUI to allow the user to set the tool options, or run the tool from the command line.
 */
public abstract class Concatenator extends OrganiseCommandLine
{
	/** The program name. */
	public static final String TOOL_NAME = "Concatenator";
	/**
	 * This product name is the one checked when the licence is looked up.
	 */
	private static final String LICENSE_PRODUCT = "JimTools";

	// static initializers
	static
	{
		// Runs before main, so programName is already set when parseCommandLine is called.
		programName = TOOL_NAME;
	}
	
	/**
	 * Private constructor, to ensure only static use.
	 */
	private Concatenator()
	{
	}

	/**
	 * Checks the platform ok, and runs the Concatenator.
	 * @param args the command-line arguments.
	 */
	public static void main(final String[] args)
	{
		Platform.initialise();

		// check the Jim is licensed
		final License license = License.getLicense(LICENSE_PRODUCT, Build.getMajorVersion());
		// Without a licence, the program exits before parsing any arguments.
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerProgram(TOOL_NAME, license);

		parseCommandLine(args);


		if (platformOk) // running from the command line
		{

			// do the work silently
			ConcatenatorWorker worker = null;
			try
			{
				worker = new ConcatenatorWorker(inputImages, outputFileName, verbose);
			}
			catch (InvalidArgumentException iae)
			{
				System.err.println(TOOL_NAME + ": ERROR: " + iae.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch (CancelledException ce)
			{
				System.err.println(TOOL_NAME + ": cancelled.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}

			// worker cannot be null here, because every catch above calls System.exit.
			worker.execute();
			try
			{
				// get() blocks until the worker finishes. The exit code comes from the worker, and
				// any error message is printed first.
				ExitStatus exitCode = worker.get();
				if (worker.errorMessage != null)
					System.err.println(TOOL_NAME + ": ERROR: " + worker.errorMessage + ".");
				System.exit(exitCode.getStatus());
			}
			catch (InterruptedException ie)
			{
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (CancellationException ce)
			{
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException ee)
			{
				System.err.println(TOOL_NAME + ": ERROR: " + ee.getMessage() + ".");
				ee.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else // running as a GUI
		{
			final ConcatenatorFrame frame = new ConcatenatorFrame(null);
			frame.setVisible(true);
			// The main thread polls every 100 ms until the frame sets quitMe. Interrupts are
			// ignored so polling continues.
			while (!frame.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ie)
				{
					// keep polling until the frame is closed
				}
			}
		}

		// Reached only in GUI mode, because every command-line path exits above.
		System.exit(ExitStatus.NORMAL.getStatus());

	}

} // class Concatenator
