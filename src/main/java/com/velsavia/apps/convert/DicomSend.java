package com.velsavia.apps.convert;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.association.ConnectionOptions;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicomdir.ImageConversionException;
import com.velsavia.dicomdir.ImageImporter;
import com.velsavia.dicomdir.ImageOverwriteBehaviour;
import com.velsavia.dicomdir.ImageSelectionException;
import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.dicomdir.TimePointSplit;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Sends one or more image objects to a remote server over the network.
 * These images can be in raw pixel file format or DICOM format, and can be in
 * a directory tree or individual files.
 */
public final class DicomSend
{
  /** The name of this application. */
  static final String APP_NAME = "DicomSend";
  /**
   * The name of the product to match to the license file.
   * This need not be the same as the application name.
   */
  private static final String LICENSE_PRODUCT_NAME = "JimTools";

  /** The preferences node for this application. */
  static final String PREFERENCES_NODE_PATH = "/com/velsavia/apps/dicom/DicomSend";

  /** The date format to use to read in dates. */
  private final static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

  /** The default port timeout, in seconds. */
  static final int DEFAULT_TIMEOUT = 60; // 1 minute

  /** The default AE title to use for the local application entity. */
  static final String defaultAeTitle;

  /** The default port number to use. */
  static final int defaultPort;

  /** The default port timeout, in seconds. */
  static final int defaultTimeout;

  /**
   * Every default falls back to a built-in value when no preference is stored, so a fresh install
   * uses title XIN_PACS, port 11112 and a 60-second timeout. The values are read once, when the
   * class loads.
   */
  static
  {
    Preferences preferences = Preferences.userRoot().node(PREFERENCES_NODE_PATH);
    defaultAeTitle = preferences.get("aeTitle", "XIN_PACS");
    defaultPort = preferences.getInt("port", 11112);
    defaultTimeout = preferences.getInt("timeout", DEFAULT_TIMEOUT);
  }

  /** The options for specifying the local and remote AE titles. */
  private static final Option aeTitleOption;
  private static final Option remoteAeTitleOption;
  static
  {
    // The option is cloned so that the description set in the options block changes only this copy
    // and not the option shared with QueryRetrieve.
    aeTitleOption = (Option)QueryRetrieve.aeTitleOption.clone();

    // OptionBuilder keeps these settings in static state until create() is called, which builds
    // the option and clears them. These calls must stay together, with create() last, or settings
    // leak into another option.
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Specifies the remote node's application entity title.");
    OptionBuilder.withLongOpt("caet");
    OptionBuilder.withArgName("title");
    OptionBuilder.withType("");
    remoteAeTitleOption = OptionBuilder.create("c");
  }

  /** The option for specifying the I/P address of the remote node. */
  private static final Option ipAddressOption;
  /** The option for specifying the node name of the remote node. */
  private static final Option remoteNodeOption;
  /**
   * The IP address option is cloned so that its description can be replaced here without changing
   * ConnectionOptions.
   */
  static
  {
    // create the options for specifying the I/P address of the remote node.
    ipAddressOption = (Option)ConnectionOptions.IP_ADDRESS_OPTION.clone();

    // create the option for specifying a known remote node
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Specifies the remote node name of a pre-configured DICOM remote node.");
    OptionBuilder.withLongOpt("remote-node");
    OptionBuilder.withArgName("name");
    OptionBuilder.withType("");
    remoteNodeOption = OptionBuilder.create("r");
  }

  /** The option for specifying the server port. */
  private static final Option portOption;
  /** The option for specifying the server timeout in seconds. */
  private static final Option timeoutOption;

  /**
   * These are cloned so that the descriptions set below, which quote this application's preference
   * defaults, leave the StorageServer options unchanged.
   */
  static
  {
    // create the option for specifying the port number.
    portOption = (Option)StorageServer.portOption.clone();

    // create the option for specifying the port timeout in seconds.
    timeoutOption = (Option) StorageServer.timeoutOption.clone();
  }

  /** The option to control whether the application exits on error. */
  private static final Option exitOnFailureOption;
  static
  {
    // Cloned for the same reason as the other shared options: this class's option set owns its own
    // copy.
    exitOnFailureOption = (Option)CommonOptions.EXIT_ON_FAILURE.clone();
  }

  /** The options. */
  private static final Options options;
  /**
   * Static blocks run in the order they appear. This block must come after the ones that set the
   * defaults and create the cloned options, because it reads both.
   */
  static
  {
    // populate the set of options from the utility class'
    options = new Options();
    options.addOption(CommonOptions.HELP);
    options.addOption(CommonOptions.VERSION);
    options.addOption(CommonOptions.VERBOSE);
    // The description shows the default that applies at run time, including any value stored in
    // preferences.
    aeTitleOption.setDescription("Specify this application entity's title (default: "+defaultAeTitle+").");
    options.addOption(aeTitleOption);
    options.addOption(remoteAeTitleOption);
    options.addOption(DicomDebug.UL_DEBUG_OPTION);
    options.addOption(DicomDebug.SRV_DEBUG_OPTION);
    portOption.setDescription("Specify the port number of the remote DICOM server (default: "+defaultPort+").");
    timeoutOption.setDescription("Specify the port timeout in seconds (default: "+defaultTimeout+").");
    options.addOption(portOption);
    options.addOption(timeoutOption);
    ipAddressOption.setDescription("Specifies the remote node's I/P address.");
    options.addOption(ipAddressOption);
    options.addOption(remoteNodeOption);
    options.addOption(DCMImage.MODALITY_OPTION);
    options.addOption(DCMImage.BODY_PART_OPTION);
    options.addOption(DCMImage.LATERALITY_OPTION);
    options.addOption(DCMImage.PAT_NAME_OPTION);
    options.addOption(DCMImage.PAT_ID_OPTION);
    options.addOption(DCMImage.PAT_POSITION_OPTION);
    options.addOption(DCMImage.PAT_DOB_OPTION);
    options.addOption(DCMImage.STUDY_ID_OPTION);
    options.addOption(DCMImage.SERIES_NUMBER_OPTION);
    options.addOption(DCMImage.SCAN_PLANE_OPTION);
    options.addOption(exitOnFailureOption);
  }

  /** The main method.
   * @param args Array of command line arguments.
   */
  public static void main(String[] args)
  {
    new DicomSend(args);
  }

  /**
   * The port number.
   */
  private int port = defaultPort;
  /**
   * The port timeout, in seconds.
   */
  private int timeoutSeconds = defaultTimeout;
  /** The AE title of the local application entity. */
  private String aeTitle = defaultAeTitle;
  /** The address of the remote DICOM server. */
  private java.net.InetAddress remoteAddress = null;
  /** The AE title of the remote DICOM server. */
  private String remoteAeTitle = null;
  /** The remote DICOM node. */
  private DicomNode remoteNode = null;
  /** Whether we are to narrate our actions to stdout. */
  private boolean verbose = false;
  /** Whether we are to exit if an error is encountered. */
  private boolean exitOnError = false;
  /** The array of file names to load. */
  private String[] fileNames = null;
  /** The optional modality. */
  private Modality modality = null;
  /** The optional body part. */
  private BodyPart bodyPart = null;
  /** The optional laterality. */
  private Laterality laterality = null;
  /** The patient's name. */
  private String patientName = null;
  /** The patient's identitying code. */
  private String patientId = null;
  /** The patient's position. */
  private PatientPosition patientPosition = null;
  /** The patient's DOB. */
  private Date patientBirthDate = null;
  /** The StudyID. */
  private String studyId = null;
  /** the Series number. */
  private Integer seriesNumber = null;
  /** The scan plane. */
  private MostLikePlane  scanPlane = null;
  /** A root node for the tree. */
  private final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();


  /**
   * Private constructor.
   */
  private DicomSend(String[] args)
  {
    // Licensing is checked before the command line is parsed, so even -help and -version need a
    // valid license.
    Platform.initialise(true);

    // check we have a license
    License license = License.getLicense(LICENSE_PRODUCT_NAME, Build.getMajorVersion());
    // With no license the program exits before any option is looked at.
    if (license == null)
      System.exit(ExitStatus.NO_LICENSE.getStatus());
    Platform.registerProgram(APP_NAME, license);

    // check for duplicate options (can happen if we've added any cloned options)
    CommonOptions.checkForDuplicateOptions(options);

    // parse the command line
    this.parseCommandLine(args);

    // check if we have enough information to create the remote node (generally if we haven't
    // been given the name of a pre-configured remote node)
    if (this.remoteNode == null && this.remoteAeTitle != null && this.remoteAddress != null)
      try
      {
        // A node is built from its parts only when no pre-configured node was named. A node found
        // with -r always takes precedence over -c and the IP address. The port is either the given
        // one or the preference default.
        this.remoteNode = new DicomNode("node", this.remoteAddress, this.port,
                                        this.remoteAeTitle);
      }
      catch (InvalidArgumentException ex)
      {
        System.err.println(APP_NAME+": ERROR: remote node is badly specified: "+ex.getMessage()+".");
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }

    // check we have a valid remote node
    if (this.remoteNode == null)
    {
      System.err.println(APP_NAME+": ERROR: remote node has not been specified. Specify either:");
      System.err.println(APP_NAME+": the port number (with option -"+portOption.getOpt()+"), I/P address (with option -"+ipAddressOption.getOpt()+") and the AE title (with option -"+remoteAeTitleOption.getOpt()+") of the remote node");
      System.err.println(APP_NAME+":      or");
      System.err.println(APP_NAME+": the remote node configuration name (with option -"+remoteNodeOption.getOpt()+").");
      System.err.println(APP_NAME+": The remote node configuration of the specified must have been previously set up from within Jim.");
      System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
    }

    // Files are handled in the order given. Each DICOM or raw image is sent as it is found. Files
    // that are neither are only collected into the series tree and are converted and sent after
    // every argument has been walked.
    try
    {
      // send all of the files
      for (String fileName: this.fileNames)
      {
        File f = new File(fileName);
        sendFileOrDirectory(f);
      }

      // organise into a dicom tree
      this.organiseAndSend(rootNode);
    }
    catch (CancelledException | InterruptedException ex)
    {
      System.err.println(APP_NAME+": cancelled.");
      System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
    }

    // The constructor never returns normally. Every path ends in System.exit, either here or
    // earlier on an error.
    System.exit(ExitStatus.NORMAL.getStatus());
  } // constructor


  /**
   * Tries to send a file or directory to the remote server.
   * If it's a directory, it will be searched through recursively.
   * @param file the File to send.
   */
  private void sendFileOrDirectory(File file)
          throws InterruptedException
  {
    // Directories are walked depth-first. Files inside a directory are handled in the order that
    // File.list() returns them.
    if (file.isDirectory())
    {
      if (this.verbose)
        //noinspection UseOfSystemOutOrSystemErr
        System.out.println(APP_NAME+": seaching in directory "+file);
      String[] fileNames = file.list();
      // File.list() returns null when the directory cannot be read, and that directory is then
      // skipped without a message.
      if (fileNames != null)
        for (String fileName: fileNames)
          sendFileOrDirectory(new File(file, fileName));
    }
    else  // not a directory, try to load the file
    {
      // don't bother trying to send DICOMDIR
      if (file.getName().toUpperCase(Locale.US).startsWith("DICOMDIR"))
        return; // early exit
      // Any name starting with DICOMDIR, in any case, was skipped above; Locale.US keeps the
      // upper-casing independent of the default locale. Each file is tried first as DICOM, then as
      // a raw image, and only then added to the series tree.
      try
      {
        try
        {
          sendDicomFile(file, this.verbose);
        }
        catch (com.velsavia.dicom.FileMetaException _e)
        {
          // This is reached only when the file has no readable DICOM file meta information, so it
          // is not sent twice.
          try
          {
            sendRawImageFile(file, this.verbose);
          }
          catch (InvalidImageException ex)
          {
            // add the file to the DICOM image tree
            SeriesTree.loadFiles(this.rootNode, new File[]{file}, System.out, System.err, this.verbose);
          }
        }
      }
      catch (FileNotFoundException ex)
      {
        // Both lookup failures and bad data are reported for the one file, and the walk goes on
        // unless exit-on-failure was requested.
        System.err.println(APP_NAME+": ERROR: "+file.toString()+" not found.");
        if (this.exitOnError)
          System.exit(ExitStatus.IO_ERROR.getStatus());
      }
      catch (InvalidArgumentException _e)
      {
        System.err.println(APP_NAME+": ERROR: for "+file.toString()+", " + _e.getMessage() + ".");
        if (this.exitOnError)
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }
    }
  } // sendFileOrDirectory()


  /**
   * Sends a DICOM image file.
   * @param file the File to send.
   * @param verbose if true, we narrate what we are doing to stdout.
   * @throws FileMetaException if there is a problem getting the FileMetaInformation (ie it isn't a DICOM file).
   * @throws FileNotFoundException if the specified file does not exist.
   * @throws InvalidArgumentException if the file contains inconsistent or invalid data.
   * @throws InterruptedException if the thread gets interrupted.
   */
  private void sendDicomFile(File file,
                             boolean verbose)
          throws FileMetaException, FileNotFoundException, InvalidArgumentException, InterruptedException
  {
    try
    {
      // A file that DCMImage cannot read as an image is retried as a general DICOM object. If that
      // also throws FileMetaException, the exception reaches the caller, which then tries the file
      // as a raw image.
      DCMObject dcmObj = null;
      try
      {
        dcmObj = DCMImage.getInstance(file);
      }
      catch (FileMetaException _e)
      {
        dcmObj = DCMObject.getInstance(file);
      }
      // The two null arguments leave those fields as they are in the file. The timeout is
      // converted to milliseconds, so 60 s becomes 60000 ms. An int product wraps for values above
      // 2147483 seconds.
      ImageSender imageSender = new ImageSender(dcmObj, file.toString(),
                                                this.patientName, this.patientId,  // patient info
                                                this.modality, this.bodyPart, this.laterality,
                                                this.remoteNode,
                                                this.aeTitle, // local AE title
                                                (String) null,
                                                (Integer) null,
                                                this.timeoutSeconds*1000,  // timeout in milliseconds
                                                verbose);
      this.sendImage(imageSender);
    }
    catch (OutOfMemoryError _e)
    {
      System.err.println(APP_NAME+": ERROR: for "+file.toString()+", not enough memory to send this image.");
      if (this.exitOnError)
        System.exit(ExitStatus.OUT_OF_MEMORY.getStatus());
    }
  } // sendDicomFile()


  /**
   * Sends a raw image (analyse format) file.
   * @param file the File to send.
   * @param verbose if true, we narrate what we are doing to stdout.
   * @throws InvalidImageException if the file is not a readable image.
   * @throws InvalidArgumentException if the file contains inconsistent or invalid data.
   * @throws InterruptedException if the thread gets interrupted.
   */
  private void sendRawImageFile(File file,
                                boolean verbose)
          throws InvalidImageException, InvalidArgumentException, InterruptedException
  {
    try
    {
      // Only this raw-image path receives the date of birth, study ID, series number, patient
      // position and scan plane. The DICOM path above does not pass them.
      ImageSender imageSender = new ImageSender(file.toString(),
                                                this.remoteNode,
                                                this.aeTitle,   // local AE title
                                                this.timeoutSeconds*1000,  // timeout in milliseconds
                                                this.modality,
                                                this.bodyPart,
                                                this.laterality,
                                                this.patientName, this.patientId,
                                                this.patientBirthDate,
                                                this.studyId,
                                                this.seriesNumber,
                                                this.patientPosition,
                                                this.scanPlane,
                                                verbose);
      this.sendImage(imageSender);
    }
    catch (OutOfMemoryError _e)
    {
      System.err.println(APP_NAME+": ERROR: for "+file.toString()+", not enough memory to send this image.");
      if (this.exitOnError)
        System.exit(ExitStatus.OUT_OF_MEMORY.getStatus());
    }
  } // sendRawImageFile()


  /** sends an ImageSender to the DicomServer, and wait for it to finish.
   * @param imageSender the ImageSender to send.
   * @throws InterruptedException if the thread gets interrupted.
   */
  private void sendImage(ImageSender imageSender)
          throws InterruptedException
  {
    // attempt to send the image
    imageSender.setPriority(Thread.MIN_PRIORITY);
    // start() followed at once by join() means images go out one at a time, each finishing before
    // the next file is read.
    imageSender.start();
    imageSender.join();

    // if exiting on failure, check for an error.
    if (this.exitOnError && imageSender.getExitStatus() != ExitStatus.NORMAL)
      System.exit(imageSender.getExitStatus().getStatus());
  } // sendImage()

  /**
   * Converts each series in a SeriesTree to DICOM images, and sends them.
   * @param node a root node of the series tree.
   * @throws CancelledException if the user pressed cancel at any point.
   * @throws InterruptedException if the thread gets interrupted.
   */
  private void organiseAndSend(DefaultMutableTreeNode node)
          throws CancelledException, InterruptedException
  {
    // The tree has four levels below the root: patient, series, acquisition and slice, walked
    // here as patient, study and series. Each series is converted on its own, selected by the
    // five-node paths from the root to its slices.
    Enumeration patients = node.children();

    while (patients.hasMoreElements())
    {
      DefaultMutableTreeNode patient = (DefaultMutableTreeNode)patients.nextElement();

      Enumeration studies = patient.children();
      while (studies.hasMoreElements())
      {
        DefaultMutableTreeNode study = (DefaultMutableTreeNode)studies.nextElement();

        Enumeration series = study.children();
        while (series.hasMoreElements())
        {
          DefaultMutableTreeNode s = (DefaultMutableTreeNode)series.nextElement();
          TreePath[] paths = new TreePath[s.getChildCount()];
          for (int i = 0; i < paths.length; i++)
            paths[i] = new TreePath(new Object[]{node, patient, study, s, s.getChildAt(i)});
          try
          {
            // Each call selects only the slices of the one series in paths. It converts to DCMImage
            // with four-dimensional time-point splitting and overwrites existing output. A failure
            // in one series stops the run only when exit-on-failure was requested.
            ReadableImage image = ImageImporter.convertTreeToImage(node,
                                             DCMImage.class,
                                             TimePointSplit.FOUR_D,
                                             ImageOverwriteBehaviour.OVERWRITE,
                                             false,
                                             false,
                                             false,
                                             paths,
                                             (MonitorWorker) null,
                                             (ImageOrganiserFrame) null);
            // The converted series is made into a DICOM image with the overrides of the raw-image
            // path, and sent.
            if (image != null)
              this.sendImage(new ImageSender(new DCMImage(image, true, (Component) null,
                                                          this.modality, this.bodyPart, this.laterality,
                                                          this.patientName, this.patientId,
                                                          this.patientBirthDate,
                                                          (String) null, (Integer) null,
                                                          this.patientPosition, this.scanPlane,
                                                          (byte[]) null),
                                             image.getSuggestedFileName(),
                                             (String) null, (String) null,
                                             (Modality) null, (BodyPart) null, (Laterality) null,
                                             this.remoteNode,
                                             this.aeTitle, // local AE title
                                             (String) null,
                                             (Integer) null,
                                             this.timeoutSeconds*1000,  // timeout in milliseconds
                                             this.verbose));
          }
          catch (ImageSelectionException ex)
          {
            //noinspection UseOfSystemOutOrSystemErr
            System.err.println(APP_NAME+": ERROR: "+ex.getMessage()+".");
            if (exitOnError)
              System.exit(ExitStatus.IO_ERROR.getStatus());
          }
          catch (ImageConversionException ex)
          {
            //noinspection UseOfSystemOutOrSystemErr
            System.err.println(APP_NAME+": ERROR: "+ex.getMessage()+".");
            if (exitOnError)
              System.exit(ExitStatus.IO_ERROR.getStatus());
          }
          catch (InvalidImageException | InvalidArgumentException | IOException ex)
          {
            //noinspection UseOfSystemOutOrSystemErr
            System.err.println(APP_NAME+": ERROR: "+ex.getMessage()+".");
            if (exitOnError)
              System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
          }
        } // series
      } // studies
    } // patients
  } // organiseAndSend() method


  /**
   * Parses the command line.
   */
  private void parseCommandLine(String[] args)
  {
    CommandLineParser parser = new GnuParser();
    try
    {
      CommandLine line = parser.parse(options, args);
      // Help and version are handled before any other option and exit at once, so other options on
      // the same line are never applied.
      if (line.hasOption(CommonOptions.HELP.getOpt()))
      {
        CommonOptions.printUsage(APP_NAME, options, "file1 [file2] [file3] ...");
        System.exit(ExitStatus.HELP_REQUESTED.getStatus());
      }
      if (line.hasOption(CommonOptions.VERSION.getOpt()))
      {
        Build.printVersion();
        System.exit(ExitStatus.NORMAL.getStatus());
      }
      if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
      {
        this.verbose = true;
      }
      // This flag affects only the per-file failures later on. Bad options always exit, whatever
      // it is set to.
      if (line.hasOption(exitOnFailureOption.getOpt()))
        this.exitOnError = true;
      if (line.hasOption(aeTitleOption.getOpt()))
      {
        String param = line.getOptionValue(aeTitleOption.getOpt());
        this.aeTitle = param;
      }
      if (line.hasOption(remoteAeTitleOption.getOpt()))
      {
        String param = line.getOptionValue(remoteAeTitleOption.getOpt());
        this.remoteAeTitle = param;
      }
      if (line.hasOption(ipAddressOption.getOpt()))
      {
        String paramStr = line.getOptionValue(ipAddressOption.getOpt());
        try
        {
          // The address is resolved here, and an unknown host ends the program before any file is
          // read.
          this.remoteAddress = DicomNode.parseIpAddress(paramStr);
        }
        catch (UnknownHostException ex)
        {
          System.err.println(APP_NAME+": invalid I/P address specification: "+ex.getMessage()+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }
      if (line.hasOption(portOption.getOpt()))
      {
        String param = line.getOptionValue(portOption.getOpt());
        try
        {
          // The number is parsed as given, with no range check, and is used only when the node is
          // built from its parts.
          this.port = Integer.parseInt(param);
        }
        catch (NumberFormatException ex)
        {
          System.err.println(APP_NAME+": invalid port number: "+ex.getMessage()+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }
      if (line.hasOption(timeoutOption.getOpt()))
      {
        String param = line.getOptionValue(timeoutOption.getOpt());
        try
        {
          // The value is in seconds and is multiplied by 1000 when each ImageSender is created.
          this.timeoutSeconds = Integer.valueOf(param).intValue();
        }
        catch (NumberFormatException ex)
        {
          System.err.println(APP_NAME+": invalid timeout: "+ex.getMessage()+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }
      if (line.hasOption(remoteNodeOption.getOpt()))
      {
        String nodeName = line.getOptionValue(remoteNodeOption.getOpt());
        try
        {
          // An exception means the lookup itself failed. A null result means the name is simply
          // not configured, and the check below catches that.
          this.remoteNode = DicomNode.findNodeByName(nodeName);
        }
        catch (InvalidArgumentException ex)
        {
          System.err.println(APP_NAME+": ERROR: couldn't lookup remote node: "+ex.getMessage()+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
        if (remoteNode == null)
        {
          System.err.println(APP_NAME+": ERROR: \""+nodeName+"\" is not a known remote node.");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }
      // The upper-layer code prints when the services flag is set, and the services code when the
      // upper-layer flag is set, so each option sets the other flag (as StorageServer does).
      if (line.hasOption(DicomDebug.UL_DEBUG_OPTION.getOpt()))
        DicomDebug.setServicesDebug(true);
      if (line.hasOption(DicomDebug.SRV_DEBUG_OPTION.getOpt()))
        DicomDebug.setUpperLayerDebug(true);
      if (line.hasOption(DCMImage.MODALITY_OPTION.getOpt()))
      {
        String paramString = line.getOptionValue(DCMImage.MODALITY_OPTION.getOpt());
        try
        {
          this.modality = Modality.parse(paramString);
        }
        catch (InvalidArgumentException ex)
        {
          System.err.println(APP_NAME+": invalid modality: "+ex.getMessage()+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      } // option for modality
      if (line.hasOption(DCMImage.BODY_PART_OPTION.getOpt()))
      {
        String paramString = line.getOptionValue(DCMImage.BODY_PART_OPTION.getOpt());
        try
        {
          this.bodyPart = BodyPart.parse(paramString);
        }
        catch (InvalidArgumentException ex)
        {
          System.err.println(APP_NAME+": invalid body part: "+ex.getMessage()+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      } // option for body part
      if (line.hasOption(DCMImage.LATERALITY_OPTION.getOpt()))
      {
        String paramString = line.getOptionValue(DCMImage.LATERALITY_OPTION.getOpt());
        try
        {
          this.laterality = Laterality.parse(paramString);
        }
        catch (InvalidArgumentException ex)
        {
          System.err.println(APP_NAME+": invalid laterality: "+ex.getMessage()+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      } // option for laterality
      if (line.hasOption(DCMImage.PAT_NAME_OPTION.getOpt()))
      {
        this.patientName = line.getOptionValue(DCMImage.PAT_NAME_OPTION.getOpt());
      } // option for patient name
      if (line.hasOption(DCMImage.PAT_ID_OPTION.getOpt()))
      {
        this.patientId = line.getOptionValue(DCMImage.PAT_ID_OPTION.getOpt());
      } // option for patient ID
      if (line.hasOption(DCMImage.PAT_DOB_OPTION.getOpt()))
      {
        String dobString = line.getOptionValue(DCMImage.PAT_DOB_OPTION.getOpt());
        try
        {
          // A copy of the shared SHORT-style formatter, in the default locale, is used because
          // DateFormat is not thread-safe. In a US locale a date such as 3/14/85 is accepted.
          this.patientBirthDate = DicomSend.getDateFormat().parse(dobString);
        }
        catch (ParseException ex)
        {
          System.err.println(APP_NAME+": invalid date-of-birth: "+ex.getMessage()+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      } // option for patient DOB
      if (line.hasOption(DCMImage.STUDY_ID_OPTION.getOpt()))
      {
        this.studyId = line.getOptionValue(DCMImage.STUDY_ID_OPTION.getOpt());
      } // option for study ID
      if (line.hasOption(DCMImage.SERIES_NUMBER_OPTION.getOpt()))
      {
        try
        {
          // This stays null when the option is absent, so ImageSender can tell that no series
          // number was given.
          this.seriesNumber = Integer.parseInt(line.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()));
        }
        catch (NumberFormatException ex)
        {
          System.err.println(APP_NAME+": invalid series number: " +
                  line.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt())+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      } // option for series number
      if (line.hasOption(DCMImage.PAT_POSITION_OPTION.getOpt()))
      {
        this.patientPosition = PatientPosition.parse(line.getOptionValue(DCMImage.PAT_POSITION_OPTION.getOpt()));
      } // option for patient position
      if (line.hasOption(DCMImage.SCAN_PLANE_OPTION.getOpt()))
      {
        try
        {
          String planeName = line.getOptionValue(DCMImage.SCAN_PLANE_OPTION.getOpt());
          this.scanPlane = MostLikePlane.getInstance(planeName);
          // getInstance can return null or UNKNOWN. Both are turned into an
          // InvalidArgumentException so that they share the catch below.
          if (this.scanPlane == null || this.scanPlane == MostLikePlane.UNKNOWN)
            throw new InvalidArgumentException(planeName);
        }
        catch (InvalidArgumentException ex)
        {
          System.err.println(APP_NAME+": invalid scan-plane: "+ex.getMessage()+".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      } // option for scan-plane
      // The arguments left after the options are the files or directories to send, and at least
      // one is required.
      this.fileNames = line.getArgs();
      if (this.fileNames == null || this.fileNames.length < 1)
      {
        System.err.println(APP_NAME+": ERROR: not enough arguments; no files to send.");
        System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
      }
    }
    // errors in the command line will generate parse errors
    catch (UnrecognizedOptionException ex)
    {
      System.err.println(ex.getMessage());
      CommonOptions.printUsage(APP_NAME, options, "file1 [file2] [file3] ...");
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
    catch (org.apache.commons.cli.ParseException ex)
    {
      System.err.println(ex.getMessage());
      CommonOptions.printUsage(APP_NAME, options, "file1 [file2] [file3] ...");
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
  } // parseCommandLine() method


  /**
   * Gets a date format for reading in dates.
   * @return a DateFormat to use for reading in dates.
   */
  public static DateFormat getDateFormat()
  {
    //noinspection ReturnOfDateFormatOrNumberFormatField
    return (DateFormat)dateFormat.clone();
  }
} // class DicomSend
