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

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * The Interleaver application, run either from the command line or with a GUI.
 */
public abstract class Interleaver extends OrganiseCommandLine
{

	/**
	 * The application name.
	 */
	public static final String APP_NAME = "Interleaver";

	/**
	 * The product name, for licensing purposes.
	 */
	private static final String PRODUCT_NAME = "JimTools";

	/**
	 * The command-line option for keeping z size.
	 */
	static final Option keepZSizeOption;
	/**
	 * Runs when the class loads, before main, so the shared options already hold -k/--keep-z-size
	 * when parseCommandLine runs.
	 */
	static
	{
		programName = APP_NAME;

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Keep the spacing between slices the same as the first input image.");
		OptionBuilder.withLongOpt("keep-z-size");
		keepZSizeOption = OptionBuilder.create("k");
		Interleaver.options.addOption(keepZSizeOption);
	}

	/**
	 * Private constructor, to prevent instantiation.
	 */
	private Interleaver()
	{
	}

	/**
	 * The main method.
	 *
	 * @param args the command-line arguments (if any).
	 */
	public static void main(String[] args)
	{
		Platform.initialise();

		/* get the jim license */
		License license = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
		// Without a license the program exits with NO_LICENSE before the arguments are parsed.
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		Platform.registerProgram(APP_NAME, license);

		parseCommandLine(args);

		if (platformOk)
		{
			/* run from the command line */
			InterleaveWorker worker = null;
			try
			{
				worker = new InterleaveWorker(inputImages,
														outputFileName,
														showProgress,
														verbose);
			}
			catch (InvalidArgumentException e)
			{
				System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch (CancelledException e)
			{
				System.err.println(APP_NAME + ": cancelled.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			// Every catch above calls System.exit, so worker is non-null here.
			worker.execute();
			try
			{
				// get() blocks until the worker finishes. Its error message, if any, is printed
				// before exiting with the worker's own status.
				ExitStatus exitStatus = worker.get();
				if (worker.errorMessage != null)
					System.err.println(APP_NAME + ": ERROR: " + worker.errorMessage + ".");
				System.exit(exitStatus.getStatus());
			}
			catch (InterruptedException | CancellationException e)
			{
				// Interrupting this thread or cancelling the worker both end with the cancelled
				// status.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus()); // user pressed cancel
			}
			catch (ExecutionException e)
			{
				System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else  // show the GUI and wait until it is closed
		{
			Interleaver2 interleaver2 = new Interleaver2(null);
            interleaver2.setVisible(true);
            // Polls every 100 ms. Interrupts are ignored, so only quitMe ends the wait.
            while (!interleaver2.quitMe)
            {
	            try
	            {
		            Thread.sleep(100);
	            }
	            catch (InterruptedException e)
	            {
		            // do nothing
	            }
            }

		}

		// Normally only the GUI branch reaches this, because the command-line branch exits inside
		// its try or catch blocks.
		System.exit(ExitStatus.NORMAL.getStatus());

	} // main() method

}
