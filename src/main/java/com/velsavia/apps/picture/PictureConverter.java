/*
 * Converts picture files into images, either one per file or, in stack mode, several same-sized
 * pictures into one 3-D image, and stores DICOM-style metadata given on the command line. `main`
 * runs the constructor, which initialises the platform, obtains a license and registers the
 * program. In command-line mode it parses the arguments into the instance fields and hands all of
 * them to a `PictureConverter2` worker. That worker runs on a separate thread, and its outcome
 * becomes the process exit status. Otherwise it opens a `PictureConverterFrame` and waits for it
 * to quit. The option set is built once in the static initializer, partly from clones of
 * `RawConverter` and `Converter` options.
 */
package com.velsavia.apps.picture;

import com.velsavia.apps.convert.Converter;
import com.velsavia.apps.rawconvert.RawConverter;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * PictureConverter is a tool for converting picture files into images.
 * It can stack multiple pictures into a 3-D image.
 */
public class PictureConverter
{
	public static final String PROGRAM_NAME = "PictureConverter";

	/** The license feature that we require */
	private static final String LICENSE_PRODUCT = "JimTools";

	// parsed arguments

	private boolean stackMode = false;
	/**
	 * Defaults used when the matching option is absent. A null field means the option was not
	 * given and is passed to the worker as null.
	 */
	private String comment = "Created by PictureConverter";
	private float sliceThickness = 1.0F;
	private float[] fieldOfView = null;
	private float[] pixelSizes = null;
	private Modality modality = null;
	private BodyPart bodyPart = null;
	private Laterality laterality = null;
	private String patientName = null;
	private String patientId = null;
	private PatientPosition patientPosition = null;
	private Date birthDate = null;
	private String studyId = null;
	private Integer seriesNumber = null;
	private MostLikePlane scanPlane = null;
	private File[] inputFiles = null;
	private boolean verbose = false;
	private Class<? extends WritableImage> outputClass = Converter.defaultOutputImageClass();

	private static final Option stackOption;
	private static final Option commentOption;
	private static final Option pixelSizeOption;
	private static final Option fovOption;
	private static final Option sliceThicknessOption;
	private static final Option formatOption;
	private final static Options options;
	private final static OptionGroup exclusiveOptions;

	/**
	 * `OptionBuilder` keeps the pending settings in static state until `create` consumes them. The
	 * three setter calls must directly precede `create("s")` with no other builder use in between.
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Stacks multiple pictures into a 3-D image. All input pictures must have the same dimensions.");
		OptionBuilder.withLongOpt("stack");
		stackOption = OptionBuilder.create("s");

		// Cloning gives this program its own Option instances rather than the ones `RawConverter`
		// and `Converter` expose.
		commentOption = (Option) RawConverter.TITLE_OPTION.clone();
		pixelSizeOption = (Option) RawConverter.PIXEL_SIZE_OPTION.clone();
		fovOption = (Option) RawConverter.FOV_OPTION.clone();
		sliceThicknessOption = (Option) RawConverter.THICKNESS_OPTION.clone();

		formatOption = (Option) Converter.outputTypeOption.clone();

		options = new Options();

		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(stackOption);
		options.addOption(commentOption);
		options.addOption(pixelSizeOption);
		options.addOption(fovOption);
		options.addOption(sliceThicknessOption);
		options.addOption(formatOption);

		// DICOM options
		options.addOption(DCMImage.MODALITY_OPTION);
		options.addOption(DCMImage.BODY_PART_OPTION);
		options.addOption(DCMImage.PAT_NAME_OPTION);
		options.addOption(DCMImage.PAT_ID_OPTION);
		options.addOption(DCMImage.PAT_POSITION_OPTION);
		options.addOption(DCMImage.PAT_DOB_OPTION);
		options.addOption(DCMImage.STUDY_ID_OPTION);
		options.addOption(DCMImage.SERIES_NUMBER_OPTION);
		options.addOption(DCMImage.SCAN_PLANE_OPTION);
		options.addOption(DCMImage.LATERALITY_OPTION);

		// mutually exclusive options
		exclusiveOptions = new OptionGroup();
		// With pixel size and field of view in one group, the parser raises a ParseException when
		// both are given. That exception is caught at 935 before the explicit check at 803 is
		// reached.
		exclusiveOptions.addOption(pixelSizeOption);
		exclusiveOptions.addOption(fovOption);

		options.addOptionGroup(exclusiveOptions);

	} // static initializer


	/**
	 * Creates a PictureConverter and runs it with the given arguments.
	 *
	 * @param argv the command line input parameters.
	 */
	private PictureConverter(String[] argv)
	{
		Platform.initialise();
		License license = License.getLicense(LICENSE_PRODUCT, Build.getMajorVersion());
		// Without a license the process exits at once with `NO_LICENSE`; nothing after this runs.
		if (license == null)
			// we didn't obtain the license
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		Platform.registerProgram(PROGRAM_NAME, license);

		// check no option names have been used twice!
		CommonOptions.checkForDuplicateOptions(options);

		if (Platform.isCommandLine()) // running in command line mode
		{
			// `parseArguments` exits the process on help, version or any invalid input. On return,
			// `inputFiles` holds at least one file.
			this.parseArguments(argv);
			PictureConverter2 worker = null;
			try
			{
				// If construction fails, both catches exit the process, so `worker` is non-null
				// when `execute` is called at 650.
				worker = new PictureConverter2(this.inputFiles,
					this.stackMode,
					this.pixelSizes,
					this.fieldOfView,
					this.sliceThickness,
					this.outputClass,
					this.comment,
					this.modality,
					this.bodyPart,
					this.laterality,
					this.patientName,
					this.patientId,
					this.patientPosition,
					this.birthDate,
					this.studyId,
					this.seriesNumber,
					this.scanPlane,
					this.verbose);
			}
			catch (InvalidArgumentException e)
			{
				System.err.println(PROGRAM_NAME + ": conversion failed: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch (CancelledException e)
			{
				System.err.println(PROGRAM_NAME + ": cancelled.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			} // catch

			// execute in a separate thread and wait for results
			worker.execute();
			try
			{
				// `get` blocks this thread until the worker finishes. An error message is printed
				// whenever the worker set one, but a `NORMAL` status falls through to the normal
				// exit at 697.
				ExitStatus status = worker.get();
				if (worker.errorMessage != null)
					System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
				if (status != ExitStatus.NORMAL)
					System.exit(status.getStatus());
			}
			catch (InterruptedException | CancellationException e)
			{
				// Interruption of this thread and cancellation of the worker both map to
				// `CANCELLED_BY_USER`.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException e)
			{
				// An `ExecutionException` wraps an exception thrown inside the worker. It is
				// reported with its stack trace as `INTERNAL_ERROR`.
				System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		} // if
		else // graphics mode
		{
			File preferredStartupDirectory = Util.getPreferredStartupDirectory();
			if (preferredStartupDirectory != null &&
				preferredStartupDirectory.exists() &&
				preferredStartupDirectory.isDirectory())
			{
				// `user.dir` is changed only when the preferred directory is non-null, exists and
				// is a directory; otherwise it is left as is.
				System.setProperty("user.dir",
					preferredStartupDirectory.getPath());
			}

			// Create a top-level frame to contain the application.
			PictureConverterFrame frame = new PictureConverterFrame();
			frame.setVisible(true);
			// The main thread polls the frame's `quitMe` flag every 100 ms and reaches the exit at
			// 697 only after the frame sets it.
			while (!frame.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					System.err.println( PROGRAM_NAME + ": ERROR: interrupted - exiting.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			} // while
		} // graphics mode
		// An explicit exit ends the JVM even while other non-daemon threads, such as GUI threads,
		// are still alive.
		System.exit(ExitStatus.NORMAL.getStatus());

	} // constructor


	/**
	 * Parse the command line arguments.
	 *
	 * @param argv the command line input parameters.
	 */
	private void parseArguments(String[] argv)
	{
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine line = parser.parse(options, argv);

			// Help and version are handled before any other option value is validated. So, for
			// example, `-h` together with a malformed slice thickness still prints usage and exits
			// with `HELP_REQUESTED`.
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (line.hasOption((CommonOptions.VERBOSE.getOpt())))
			{
				this.verbose = true;
			}

			if (line.hasOption(PictureConverter.stackOption.getOpt()))
			{
				this.stackMode = true;
			}

			if (line.hasOption(PictureConverter.commentOption.getOpt()))
			{
				this.comment = line.getOptionValue(PictureConverter.commentOption.getOpt());
			}

			if (line.hasOption(PictureConverter.sliceThicknessOption.getOpt()))
			{
				try
				{
					// Zero is accepted and only negative thickness is rejected. Text that is not a
					// number is caught at 753 and reported as a bad slice thickness.
					this.sliceThickness = Float.parseFloat(line.getOptionValue(PictureConverter.sliceThicknessOption.getOpt()));
					if (this.sliceThickness < 0.0f)
					{
						System.err.println(PROGRAM_NAME + ": invalid slice thickness (" +
							this.sliceThickness + "): must be non-negative.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": bad slice thickness (" +
						line.getOptionValue(PictureConverter.sliceThicknessOption.getOpt()) + ").");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				} // catch
			} // if

			if (line.hasOption(PictureConverter.fovOption.getOpt()))
			{
				String fovStr = line.getOptionValue(PictureConverter.fovOption.getOpt());
				this.fieldOfView = RawConverter.parseFloats(fovStr);
				// `parseFloats` must yield exactly two values, horizontal then vertical, and each
				// must be strictly positive.
				if (this.fieldOfView.length != 2)
				{
					System.err.println(PROGRAM_NAME + ": couldn't parse Field of View size from " + fovStr + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.fieldOfView[0] <= 0.0F)
				{
					System.err.println(PROGRAM_NAME + ": invalid horizontal FoV size (must be positive)." );
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				} // if
				if (this.fieldOfView[1] <= 0.0F)
				{
					System.err.println(PROGRAM_NAME + ": invalid vertical FoV size (must be positive)." );
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				} // if
			} // if

			if (line.hasOption(PictureConverter.pixelSizeOption.getOpt()))
			{
				String pixelSizeStr = line.getOptionValue(PictureConverter.pixelSizeOption.getOpt());
				this.pixelSizes = RawConverter.parseFloats(pixelSizeStr);
				if (this.pixelSizes.length != 2)
				{
					System.err.println(PROGRAM_NAME + ": couldn't parse pixel sizes from " + pixelSizeStr + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.pixelSizes[0] <= 0.0F)
				{
					System.err.println(PROGRAM_NAME + ": invalid horizontal pixel size (must be positive)." );
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				} // if
				if (this.pixelSizes[1] <= 0.0F)
				{
					System.err.println(PROGRAM_NAME + ": invalid vertical pixel size (must be positive)." );
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				} // if
			} // if

			// Reached only if parsing succeeded with both options set; exits with
			// `NOT_ENOUGH_ARGUMENTS`, unlike the other checks.
			if (this.fieldOfView != null && this.pixelSizes != null)
			{
				System.err.println(PROGRAM_NAME + ": options -F and -Z are mutually exclusive.");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// DICOM options

			if (line.hasOption(DCMImage.MODALITY_OPTION.getOpt()))
			{
				try
				{
					this.modality = Modality.parse(line.getOptionValue(DCMImage.MODALITY_OPTION.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid modality: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			} // if

			if (line.hasOption(DCMImage.BODY_PART_OPTION.getOpt()))
			{
				try
				{
					this.bodyPart = BodyPart.parse(line.getOptionValue(DCMImage.BODY_PART_OPTION.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid body part: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			} // if

			if (line.hasOption(DCMImage.LATERALITY_OPTION.getOpt()))
			{
				try
				{
					this.laterality = Laterality.parse(line.getOptionValue(DCMImage.LATERALITY_OPTION.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid laterality: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			} // if

			if (line.hasOption(DCMImage.PAT_NAME_OPTION.getOpt()))
			{
				this.patientName = line.getOptionValue(DCMImage.PAT_NAME_OPTION.getOpt());
			} // if

			if (line.hasOption(DCMImage.PAT_ID_OPTION.getOpt()))
			{
				this.patientId = line.getOptionValue(DCMImage.PAT_ID_OPTION.getOpt());
			} // if
			if (line.hasOption(DCMImage.PAT_DOB_OPTION.getOpt()))
			{
				String birthDateStr = line.getOptionValue(DCMImage.PAT_DOB_OPTION.getOpt());
				try
				{
					// The date text must match `DCMImage`'s birth-date format; a mismatch exits
					// with `INVALID_ARGUMENT`.
					this.birthDate = DCMImage.getBirthDateFormat().parse(birthDateStr);
				}
				catch (ParseException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid date-of-birth: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			} // if

			if (line.hasOption(DCMImage.STUDY_ID_OPTION.getOpt()))
			{
				this.studyId = line.getOptionValue(DCMImage.STUDY_ID_OPTION.getOpt());
			} // if

			if (line.hasOption(DCMImage.SERIES_NUMBER_OPTION.getOpt()))
			{
				try
				{
					this.seriesNumber = Integer.parseInt(line.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid series number: " +
						line.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			} // if

			if (line.hasOption(DCMImage.PAT_POSITION_OPTION.getOpt()))
			{
				this.patientPosition = PatientPosition.parse(line.getOptionValue(DCMImage.PAT_POSITION_OPTION.getOpt()));
			} // if

			if (line.hasOption(DCMImage.SCAN_PLANE_OPTION.getOpt()))
			{
				try
				{
					String scanPlaneStr = line.getOptionValue(DCMImage.SCAN_PLANE_OPTION.getOpt());
					this.scanPlane = MostLikePlane.getInstance(scanPlaneStr);
					// A null or `UNKNOWN` plane is turned into an `InvalidArgumentException` so
					// that it shares the error message and exit of the catch below.
					if (this.scanPlane == null || this.scanPlane == MostLikePlane.UNKNOWN)
						throw new InvalidArgumentException(scanPlaneStr);
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(PROGRAM_NAME + ": invalid scan-plane: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			} // scan plane

			if (line.hasOption(formatOption.getOpt()))
			{
				this.outputClass = Converter.imageClassNamed(line.getOptionValue(formatOption.getOpt()));
			}

			// `getArgs` returns the arguments left after options are removed. Each becomes a File
			// here without any check that it exists.
			String[] args = line.getArgs();
			if (args == null || args.length < 1)
			{
				System.err.println(PROGRAM_NAME + ": no inpiut files specified.");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			this.inputFiles = new File[args.length];
			for (int i = 0; i < args.length; i++)
				this.inputFiles[i] = new File(args[i]);
		} // try
		catch (UnrecognizedOptionException e)
		{
			System.err.println(e.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (org.apache.commons.cli.ParseException e)
		{
			System.err.println(e.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		} // catch
		catch (NumberFormatException e)
		{
			System.err.println(PROGRAM_NAME + ": bad numeric value: " + e.getMessage() + ".");
			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
		}

	} // method


	/**
	 * Prints the usage message.
	 */
	static void printUsage()
	{
		// Usage goes through `CommonOptions` with the full option set, followed by a note on the
		// two exclusive size options printed to standard error.
		CommonOptions.printUsage(PROGRAM_NAME, options,  "file1 [file2 file3 ...]");
		System.err.println("N.B. The options -Z and -F are mutually exclusive, but one must be specified if the pixels sizes can't be inferred from the pictures.");
	} // method


	/**
	 * Main entry-point: calls the constructor.
	 */
	public static void main(String[] argv)
	{
		// The constructor does all the work and finishes with `System.exit`, so `main` does not
		// return normally.
		new PictureConverter(argv);
	}

} // class PictureConverter
