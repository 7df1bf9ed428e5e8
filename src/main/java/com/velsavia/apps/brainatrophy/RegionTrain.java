package com.velsavia.apps.brainatrophy;

import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Program to train the BrainAtrophy algorithm, and write a ".ser" file of region statistics.
 * From the command line, training is run in the background; otherwise a training frame is shown.
 */
public class RegionTrain
{
  /**
   * The program name.
   */
  public static final String PROGRAM_NAME = "RegionTrain";

  /**
   * Cloned so the description set below changes only this program's copy, not the option shared
   * with BrainAtrophy. The same holds for basenameOption.
   */
  private static final Option regionStatsOption = (Option)BrainAtrophy.regionStatsOption.clone();

  /**
   * The option for FLAIR image tag on the command line.
   */
  public static final Option flairTagOption =
          OptionBuilder.hasArg(true).
                  withDescription("Specifies the FLAIR image tag (default: \"flair\").").
                  withLongOpt("flair-tag").
                  withArgName("tag").
                  withType("").
                  create("f");

  /**
   * The option for T1 image tag on the command line.
   */
  public static final Option t1TagOption =
          OptionBuilder.hasArg(true).
                  withDescription("Specifies the T1-weighted image tag (default: \"t1\").").
                  withLongOpt("t1-tag").
                  withArgName("tag").
                  withType("").
                  create("t");

  /**
   * The option for the training image base name.
   */
  public static final Option basenameOption = (Option)CommonOptions.BASENAME.clone();

  /**
   * The command line options.
   */
  private static final Options options = new Options();
  /**
   * Runs after the field initializers above, so the cloned options already exist when their
   * descriptions are changed and they are registered.
   */
  static
  {
    basenameOption.setDescription("Sets the basename used when the training data were generated.");
    regionStatsOption.setDescription("Sets the file name for writing the region stats.");

    options.addOption(CommonOptions.HELP);
    options.addOption(CommonOptions.VERSION);
    options.addOption(CommonOptions.VERBOSE);
    options.addOption(regionStatsOption);
    options.addOption(flairTagOption);
    options.addOption(t1TagOption);
    options.addOption(basenameOption);
  }

  public static void main(String[] args)
  {
    // All work happens in the constructor, which ends the JVM through System.exit on every path.
    new RegionTrain(args);
  } // main()
  
  private String regionStatsFile = null;              // the region stats file name
  private String[] imageFolders = null;               // the folders containing the data
  private String flairTag = "flair";                  // the FLAIR image tag
  private String t1Tag = "t1";                        // the T1-weighted image tag
  private String basename = null;
  private boolean verbose = false;                    // whether to produce verbose ouput

  /**
   * Constructor.
   * @param args the command line arguments.
   */
  RegionTrain(String[] args)
  {
    Platform.initialise();
    Platform.registerProgram(PROGRAM_NAME, (License)null);

    CommonOptions.checkForDuplicateOptions(options);
    
    if (Platform.isCommandLine())
    {
      // parse the command line arguments
      this.parseArgs(args, options);

      // If construction fails the process exits at once, so execute() is never reached with a null
      // worker.
      RegionTrainWorker worker = null;
      try
      {
        // A null frame means no progress monitor is shown and done() reports nothing, so error
        // output is left to this method.
        worker = new RegionTrainWorker(null,
                                this.regionStatsFile,
                                this.imageFolders,
                                this.flairTag,
                                this.t1Tag,
                                this.basename,
                                this.verbose);
      }
      catch ( InvalidArgumentException e )
      {
        System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }

      // do the work in the background
      worker.execute();

      // get the exit status
      try
      {
        // Blocks until doInBackground finishes. The worker records its own failures in
        // errorMessage and returns the matching status instead of throwing.
        ExitStatus exitStatus = worker.get();  // get the exit status from the processing
        if (worker.errorMessage != null)
          System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
        System.exit(exitStatus.getStatus());
      }
      catch (InterruptedException e)
      {
        System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
      }
      catch (CancellationException e)
      {
        System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
      }
      catch (ExecutionException e)
      {
        // Unchecked exceptions and errors thrown from doInBackground arrive here wrapped, and are
        // reported as internal errors.
        System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
        e.printStackTrace();
        System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
      }

    }
    else
    {
      // set current directory to the user's preferred startup directory
      File currentDirectory = Util.getPreferredStartupDirectory();
      // The property is changed only for an existing directory; otherwise the launch directory
      // stays in effect.
      if (currentDirectory != null && currentDirectory.exists() && currentDirectory.isDirectory())
        System.setProperty("user.dir", currentDirectory.getPath()); 

      // run training in a GUI
      RegionStatsTrainingFrame tf = new RegionStatsTrainingFrame();
      tf.setVisible(true);
      // Keeps the constructor from reaching the final exit until the frame reports closed,
      // checking every 100 ms.
      while (!tf.closed)
      {
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
          // ignore
        }
      }
    }

    // Reached only from the GUI branch, since the command-line branch always exits above.
    System.exit(ExitStatus.NORMAL.getStatus());

  } // RegionTrain constructor

  /**
   * Parses the command-line arguments.
   * @param args the command-line arguments.
   * @param options the list of options and arguments.
   */
  void parseArgs(String[] args, Options options)
  {

    // parse the arguments
    CommandLineParser parser = new GnuParser();
    try
    {
      CommandLine line = parser.parse(options, args);

      // process the options
      if (line.hasOption(CommonOptions.HELP.getOpt()))
      {
        this.printUsage(options);
        System.exit(ExitStatus.HELP_REQUESTED.getStatus());
      }

      if (line.hasOption(CommonOptions.VERSION.getOpt()))
      {
        Build.printVersion();
        System.exit(ExitStatus.NORMAL.getStatus());
      }

      if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
        this.verbose = true;

      // The basename is required even though it is given as an option; without it the program
      // exits.
      if (line.hasOption(basenameOption.getOpt()))
        this.basename = line.getOptionValue(basenameOption.getOpt());
      else
      {
        System.err.println(PROGRAM_NAME + ": ERROR: required option -" + basenameOption.getOpt() +
                ", to specify input images basename, is missing.");
        System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
      }

      if (line.hasOption(regionStatsOption.getOpt()))
        this.regionStatsFile = line.getOptionValue(regionStatsOption.getOpt());

      if (line.hasOption(flairTagOption.getOpt()))
        this.flairTag = line.getOptionValue(flairTagOption.getOpt());

      if (line.hasOption(t1TagOption.getOpt()))
        this.t1Tag = line.getOptionValue(t1TagOption.getOpt());

      // The region stats file name is required in the same way.
      if (this.regionStatsFile == null)
      {
        System.err.println(PROGRAM_NAME + ": ERROR: region stats file name must be specified with option -" +
                regionStatsOption.getOpt() + ".");
        System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
      }

      // get the remaining arguments - the folder names
      this.imageFolders = line.getArgs();
      if (this.imageFolders == null || this.imageFolders.length < 1)
      {
        System.err.println(PROGRAM_NAME + ": ERROR: not enough arguments: specify the top-level folder.");
        System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
      }

    } // try
    catch ( UnrecognizedOptionException e )
    {
      System.err.println(e.getMessage());
      this.printUsage(options);
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
    catch ( ParseException e )
    {
      System.err.println(e.getMessage());
      this.printUsage(options);
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }

  } // parseArgs();

  /**
   * Print the usage message.
   */
  void printUsage(Options options)
  {
    CommonOptions.printUsage(PROGRAM_NAME, options, "folder1 [folder2 ... folderN]");
  } // printUsage()

} // class RegionTrain
