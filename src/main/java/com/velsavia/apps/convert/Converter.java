/*
 * Runs an image conversion either headless from the command line or through a GUI frame. Static
 * initialisers run in textual order: they pick a default output directory, list the writable image
 * types, build the Apache Commons CLI options and then attach descriptions that quote those types
 * and enum values. main only constructs a Converter. The constructor checks for a license, has
 * parseArguments fill the instance fields, and then takes one of two paths. Headless, it reads the
 * inputs or a DICOMDIR into a tree and passes the tree to ImageImporter.writeTree; otherwise it
 * shows ImageConverterFrame and polls until the frame asks to quit. Every path ends in
 * System.exit.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicomdir.DicomDirReader;
import com.velsavia.dicomdir.ImageConversionException;
import com.velsavia.dicomdir.ImageImporter;
import com.velsavia.dicomdir.ImageOverwriteBehaviour;
import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.dicomdir.TimePointSplit;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * An image converter, run either from the command line or with a GUI.
 */
public class Converter
{
    /** Our name. */
    public static final String PROGRAM_NAME = "Converter";

    /**
     * Product key passed to License.getLicense in the constructor, together with the build's major
     * version.
     */
    private static final String PRODUCT_NAME = "JimTools";

    /** Resource path of this application. */
    static final String RESOURCE_PATH = "/com/velsavia/apps/convert/Converter";

    /** System property name for the default output image type. */
    public static final String OUTPUT_TYPE_PROPERTY = "OutputType";

    /**
     * The default image storage directory.
     * We use the current working directory as the default.
     * However, if this directory is not writeable then we use the home directory instead.
     */
    static File defaultDirectory = new File(System.getProperty("user.dir"));
    /**
     * Runs once at class load, before the options block below reads defaultDirectory for the
     * directory option's description.
     */
    static
    {
        // The home directory replacing it here is not itself checked; parseArguments repeats the
        // existence, directory and write checks on whichever directory is finally chosen.
        if (!defaultDirectory.canWrite())
            defaultDirectory = new File(System.getProperty("user.home"));
    }

    /** Output image types that can be written. */
    private static final java.util.List<Class<? extends com.velsavia.image.WritableImage>> writableImageClasses
            = com.velsavia.image.ImageUtils.getWritableImageClasses();

    /** User preferred image class for output data storage. */
    public static final Class<? extends com.velsavia.image.WritableImage> preferredImageClass
            = com.velsavia.image.ImageUtils.getPreferredImageClass();

    /** Common names of the known image types. */
    private static final String[] writableImageNames = new String[writableImageClasses.size()];

    /**
     * Fills writableImageNames in step with writableImageClasses, so name i belongs to class i;
     * imageClassNamed depends on this shared index.
     */
    static
    {
        for (int i = 0; i < writableImageClasses.size(); i++)
        {
            // The common name stored here is the exact, case-sensitive text users must pass to
            // --output-type or the OutputType property.
            Converter.writableImageNames[i] = com.velsavia.image.ImageUtils.getWritableImageCommonName(Converter.writableImageClasses.get(i));
        }
    }

    /** Option for specifying the storage directory. */
    public static final Option directoryOption = (Option) QueryRetrieve.directoryOption.clone();

    static {
        // OptionBuilder keeps its settings in static state, and each create() call consumes them.
        // Every option's calls must therefore end in create() before the next option's calls
        // begin, or settings would leak into the wrong option.
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Lists the images without performing a conversion.");
        OptionBuilder.withLongOpt("list");
        OptionBuilder.withType("");
        listOption = OptionBuilder.create("l");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Anonymises the images on conversion.");
        OptionBuilder.withLongOpt("anonymise");
        OptionBuilder.withType("");
        anonymiseOption = OptionBuilder.create("a");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Creates b-values, b-vectors and b-matrices files for diffusion-weighted images on conversion.");
        OptionBuilder.withLongOpt("b-files");
        OptionBuilder.withType("");
        bFilesOption = OptionBuilder.create("b");

        // The split option gets no description here; the options block fills it in from the
        // TimePointSplit values, as it does for overwrite and output-type.
        OptionBuilder.hasArg(true);
        OptionBuilder.withLongOpt("split");
        OptionBuilder.withType("");
        OptionBuilder.withArgName("type");
        splitOption = OptionBuilder.create("s");

        OptionBuilder.hasArg(true);
        OptionBuilder.withLongOpt("overwrite");
        OptionBuilder.withType("");
        OptionBuilder.withArgName("behaviour");
        overwriteOption = OptionBuilder.create("o");

        OptionBuilder.hasArg(true);
        OptionBuilder.withLongOpt("output-type");
        OptionBuilder.withType("");
        OptionBuilder.withArgName("image-type");
        outputTypeOption = OptionBuilder.create("u");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("When saving in DICOM format, writes one DICOM file per slice of image data.");
        OptionBuilder.withLongOpt("one-file-per-slice-dicom");
        // Uses the digit "1" as its short name, so "-1" on the command line sets oneFilePerSlice.
        oneFilePerSliceOption = OptionBuilder.create("1");
    }
    
    /**
     * These finals are assigned by simple name in the static block above, which Java allows before
     * the declaration; that block runs first because static initialisers execute in textual order.
     */
    private final static Option listOption;
    private final static Option anonymiseOption;
    private final static Option bFilesOption;
    private static final Option splitOption;
    public static final Option overwriteOption;
    public static final Option outputTypeOption;
    public static final Option oneFilePerSliceOption;


    /** The application options. */
    private static final Options options = new Options();

    /**
     * Must follow both earlier static blocks, since it reads defaultDirectory, the created Option
     * objects and writableImageNames.
     */
    static
    {
        options.addOption(CommonOptions.HELP);
        options.addOption(CommonOptions.VERSION);
        options.addOption(CommonOptions.VERBOSE);
        // The description is set on the clone, so it shows this program's default directory.
        directoryOption.setDescription("Specify the directory for converted image storage (default: \"" + defaultDirectory + "\").");
        options.addOption(directoryOption);
        options.addOption(listOption);
        options.addOption(anonymiseOption);
        options.addOption(bFilesOption);

        // The help text lists each enum value followed by a space. With values A and B it reads
        // "...must be one of: A B (default: D)." where D is the DEFAULT constant.
        String splitDescription = "Specify the way of splitting images with multiple time points. <type> must be one of: ";
        for (TimePointSplit type : TimePointSplit.values())
        {
            splitDescription = splitDescription + type.toString() + " ";
        }
        splitDescription = splitDescription + "(default: " + TimePointSplit.DEFAULT.toString() + ").";
        splitOption.setDescription(splitDescription);
        options.addOption(splitOption);

        String overwriteDescription = "Specify the behaviour when the converted image already exists on disk. <behaviour> must be one of: ";
        for (ImageOverwriteBehaviour type : ImageOverwriteBehaviour.values())
        {
            overwriteDescription = overwriteDescription + type.toString() + " ";
        }
        overwriteDescription = overwriteDescription + "(default: " + ImageOverwriteBehaviour.DEFAULT.toString() + ").";
        overwriteOption.setDescription(overwriteDescription);
        options.addOption(overwriteOption);

        String outputTypeDescription;
        try
        {
            // Separates names with a comma except after the last. For names X and Y the loop
            // builds "X, Y " and then appends the default clause.
            String description = "Specify the type <image-type> of output image created. Must be one of: ";
            for (int i = 0; i < writableImageNames.length; i++)
            {
                description = description + writableImageNames[i];
                if (i != writableImageNames.length - 1)
                {
                    description = description + ",";
                }
                description = description + " ";
            }
            // Creates a throwaway instance through the no-arg constructor only to ask for its type
            // name for the help text.
            outputTypeDescription = description + "(default [from user preferences]: "
                    + preferredImageClass.getDeclaredConstructor().newInstance().getImageTypeName() + ").";
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e)
        {
            // Turns any reflection failure into an Error; because this is a static initialiser,
            // class loading fails and the program cannot start.
            throw new InternalError(e.getMessage());
        }
        outputTypeOption.setDescription(outputTypeDescription);
        options.addOption(outputTypeOption);
        options.addOption(oneFilePerSliceOption);
    }
    
    /**
     * The command-line.
     *
     * @param args command-line parameters.
     */
    public static void main (String[] args)
    {
        // All work happens in the constructor, which ends by calling System.exit on every path, so
        // main never returns normally.
        new Converter(args);
    }

    /* === OBJECT SPECIFIC DATA === */

    /** The way of splitting images with multiple time points. */
    private com.velsavia.dicomdir.TimePointSplit splitType = null;

    /** The way of handling existing images on disk. */
    private com.velsavia.dicomdir.ImageOverwriteBehaviour overwriteBehaviour = null;

    /** The directory used for image data output. */
    private File outputDirectory = defaultDirectory;

    /** Whether to list the images only. */
    private boolean listOnly = false;

    /** Whether to remove patient identifying data. */
    private boolean anonymise = false;

    /** Whether to create b-values, b-vectors and b-matrices files. */
    private boolean convertBFiles = false;

    /** Whether to run in verbose mode. */
    private boolean verbose = false;

    /** The files to convert. */
    private File[] inputFiles = null;

    /** Whether to write one file per slice in the DICOM series when saving in DICOM format. */
    private boolean oneFilePerSlice = false;

    /** Image output type. */
    Class<? extends com.velsavia.image.WritableImage> outputImageClass = defaultOutputImageClass();

    /** If true, we're running on the command-line. */
    private boolean headless = Platform.isHeadless();

    /**
     * The private application constructor.
     * @param args command-line.
     */
    private Converter(String[] args)
    {
        // check that we have a valid license:
        Platform.initialise();
        // The license lookup must succeed before any argument parsing, so even --help needs a
        // license.
        License license = License.getLicense(Converter.PRODUCT_NAME,
                                             Build.getMajorVersion());
        if (license == null)
        {
            // Exits with NO_LICENSE status before the program is registered or any option is read.
            System.exit (ExitStatus.NO_LICENSE.getStatus());
        }
        // Registers the program only after the license check has passed.
        Platform.registerProgram(Converter.PROGRAM_NAME, license);

        // check that we don't have duplicated effects for command-line options:
        CommonOptions.checkForDuplicateOptions(Converter.options);

        // May call System.exit. When it returns headless, inputFiles holds at least one file, and
        // splitType and overwriteBehaviour are never null.
        this.parseArguments(args);

        // headless comes from Platform.isHeadless when the object is created, not from any option.
        if (headless)
        { // run in command-line mode
            // Progress messages go to System.out only when --verbose was given.
            if (verbose) System.out.println(PROGRAM_NAME + ": scanning images ...");

            // read in the images to a tree node:
            DefaultMutableTreeNode node = new DefaultMutableTreeNode();

            // A DICOMDIR is recognised only when it is the single argument and its name starts
            // with DICOMDIR in any case; "dicomdir.old" also matches. Locale.US keeps the
            // upper-casing the same in every locale, so, for example, a Turkish locale cannot turn
            // the "i" into a dotted capital that would fail the match.
            if (this.inputFiles.length == 1 &&
                    this.inputFiles[0].getName().toUpperCase(Locale.US).startsWith("DICOMDIR"))
            { // load a DICOMDIR directly
                try
                {
                    if (verbose) System.out.println(PROGRAM_NAME + ": reading DICOMDIR ...");
                    // Reader diagnostics are sent to System.err.
                    DicomDirReader.readDicomDir(node,
                                                this.inputFiles[0],
                                                System.err);
                } catch (IOException ioException)
                {
                    // A read error is only reported. Execution continues, so a node left with no
                    // children ends in the "no images found" message and a NORMAL exit.
                    System.err.println(PROGRAM_NAME + ": " + ioException.getMessage() + ".");
                }
            }
            else
            { // load others
                try
                {
                    // Loads every argument into the same node, printing progress to System.out and
                    // problems to System.err.
                    SeriesTree.loadFiles(node,
                                         inputFiles,
                                         System.out,
                                         System.err,
                                         verbose);
                } catch (CancelledException e)
                {
                    System.err.println(PROGRAM_NAME + ": cancelled.");
                    // A cancelled load exits at once with CANCELLED_BY_USER, skipping the
                    // conversion step.
                    System.exit (ExitStatus.CANCELLED_BY_USER.getStatus());
                }
            }

            // No images is not treated as an error: the message is printed and the program still
            // exits with NORMAL status below.
            if (node.getChildCount() == 0)
            {
                System.err.println(PROGRAM_NAME + ": no images found.");
            }
            else // we have image info to work with
            {
                try
                {
                    // Every setting gathered by parseArguments is handed over here. With listOnly
                    // set, the same call is made with listOnly passed as true, as --list
                    // describes.
                    ImageImporter.writeTree(node,
                                            outputImageClass,
                                            splitType,
                                            overwriteBehaviour,
                                            anonymise,
                                            convertBFiles,
                                            oneFilePerSlice,
                                            listOnly,
                                            outputDirectory,
                                            System.out,
                                            System.err,
                                            verbose);
                } catch (ImageConversionException importException)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: " + importException.getMessage() + ".");
                    // The only exit with IO_ERROR; it bypasses the NORMAL exit at the end of the
                    // constructor.
                    System.exit(ExitStatus.IO_ERROR.getStatus());
                }
                catch (CancelledException e)
                {
                    // A cancelled write is only reported and then falls through to the NORMAL
                    // exit, unlike a cancelled load.
                    System.err.println(PROGRAM_NAME + ": cancelled.");
                }
            }
        }
        else
        { // run in GUI mode
            // if only one directory is passed, start there:
            if (this.inputFiles != null && this.inputFiles.length == 1 && inputFiles[0].isDirectory())
            {
                // Code running later in this JVM that reads the user.dir property sees this
                // directory.
                System.setProperty ("user.dir", inputFiles[0].toString());
            }
            else // set the preferred startup directory
            {
                // Used only when the preferred directory exists and is a directory; otherwise
                // user.dir is left unchanged.
                File preferredDir = Util.getPreferredStartupDirectory();
                if (preferredDir != null &&
                    preferredDir.exists() &&
                    preferredDir.isDirectory())
                {
                    System.setProperty ("user.dir", preferredDir.getPath());
                }
            }

            // create a GUI, make it visible:
            ImageConverterFrame converter = ImageConverterFrame.getInstance(null);
            // Hands the frame the output directory already checked and possibly replaced by
            // parseArguments.
            converter.setStorageDirectory(outputDirectory);
            // Once shown, the frame runs on the Swing event thread while this thread falls into
            // the polling loop below.
            converter.setVisible(true);

            // wait until the converter GUI tells us it needs to quit:
            while (!converter.quitMe)
            {
                try
                {
                    // An interrupt only ends this sleep early; the loop keeps polling until quitMe
                    // is set.
                    Thread.sleep (100);
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
        }

        // Reached by both modes, except after a failure to write the tree, and always exits with
        // NORMAL status.
        System.exit(ExitStatus.NORMAL.getStatus());

    } // Main constructor


    /**
     * Parses the arguments and sets options.
     * This method will call System.exit() if it finds a problem with the parameters.
     * @param args the command-line parameters.
     *
     * It may also exit if there is any error.
     */
    private void parseArguments(String[] args)
    {
        // GnuParser accepts both the short forms and the long "--" forms built by OptionBuilder.
        CommandLineParser parser = new GnuParser();
        // UnrecognizedOptionException is a subclass of ParseException, so it must be caught first
        // to keep its own usage text.
        try
        {
            CommandLine line = parser.parse(Converter.options, args);
            // Help takes precedence over version and every other option, and exits before any
            // field is set.
            if (line.hasOption(CommonOptions.HELP.getOpt()))
            {
                CommonOptions.printUsage (Converter.PROGRAM_NAME,
                                          Converter.options,
                                          "{file1 [file2] [file3] ... | DICOMDIR}");
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }
            else if (line.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }
            else
            {
                // Boolean switches only turn on; a flag that is absent keeps its field default of
                // false.
                if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
                    {
                        verbose = true;
                    }
                if (line.hasOption(Converter.listOption.getOpt()))
                {
                    listOnly = true;
                }
                if (line.hasOption(Converter.anonymiseOption.getOpt()))
                {
                    anonymise = true;
                }
                if (line.hasOption(Converter.bFilesOption.getOpt()))
                {
                    convertBFiles = true;
                }
                // set the image storage directory:
                if (line.hasOption(Converter.directoryOption.getOpt()))
                {
                    // The path is not validated here; the three checks after option handling may
                    // replace it.
                    this.outputDirectory = new File(line.getOptionValue(Converter.directoryOption.getOpt()));
                }
                if (line.hasOption(Converter.splitOption.getOpt()))
                {
                    String splitTypeOpt = line.getOptionValue(Converter.splitOption.getOpt());
                    for (com.velsavia.dicomdir.TimePointSplit type : com.velsavia.dicomdir.TimePointSplit.values())
                    {
                        // Matches case-insensitively against each value's toString, so "a" and "A"
                        // choose the same type. The first match wins.
                        if (type.toString().equalsIgnoreCase(splitTypeOpt))
                        {
                            this.splitType = type;
                            break;
                        }
                    }
                    if (this.splitType == null)
                    {
                        System.err.println(PROGRAM_NAME + ": invalid time point split type; must be one of:");
                        System.err.print(PROGRAM_NAME + ": ");
                        for (com.velsavia.dicomdir.TimePointSplit type : com.velsavia.dicomdir.TimePointSplit.values())
                        {
                            System.err.print("\"" + type.toString() + "\" ");
                        }
                        // An unknown split type ends the program with INVALID_ARGUMENT after
                        // listing every valid value.
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                if (this.splitType == null)
                {
                    // Applies the default when the option is absent, so writeTree never receives a
                    // null split type.
                    this.splitType = com.velsavia.dicomdir.TimePointSplit.DEFAULT;
                }
                if (line.hasOption(Converter.overwriteOption.getOpt()))
                {
                    String overwriteBehaviourOpt = line.getOptionValue(Converter.overwriteOption.getOpt());
                    for (com.velsavia.dicomdir.ImageOverwriteBehaviour type : com.velsavia.dicomdir.ImageOverwriteBehaviour.values())
                    {
                        // Same case-insensitive, first-match lookup as the split type.
                        if (type.toString().equalsIgnoreCase(overwriteBehaviourOpt))
                        {
                            this.overwriteBehaviour = type;
                            break;
                        }
                    }
                    if (this.overwriteBehaviour == null)
                    {
                        System.err.println(PROGRAM_NAME + ": invalid image overwrite behaviour; must be one of:");
                        System.err.print(PROGRAM_NAME + ": ");
                        for (com.velsavia.dicomdir.ImageOverwriteBehaviour type : com.velsavia.dicomdir.ImageOverwriteBehaviour.values())
                        {
                            System.err.print("\"" + type.toString() + "\" ");
                        }
                        System.err.println();
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                if (this.overwriteBehaviour == null)
                {
                    // Applies the default when --overwrite is absent.
                    this.overwriteBehaviour = com.velsavia.dicomdir.ImageOverwriteBehaviour.DEFAULT;
                }
                if (line.hasOption(Converter.oneFilePerSliceOption.getOpt()))
                {
                    oneFilePerSlice = true;
                }
                if (line.hasOption(Converter.outputTypeOption.getOpt()))
                {
                    // Unlike the split and overwrite lookups, this match is case-sensitive, and an
                    // unknown name exits inside imageClassNamed. Given here, it replaces any value
                    // taken from the OutputType property.
                    this.outputImageClass = Converter.imageClassNamed(line.getOptionValue(Converter.outputTypeOption.getOpt()));
                }

                // check that data storage directory exists and is writeable; if not, use the user's home directory:
                if (!this.outputDirectory.exists())
                {
                    System.err.println(PROGRAM_NAME + ": WARNING: data storage directory " +
                                       this.outputDirectory.getPath() + " does not exist. Using " +
                                       (new File(System.getProperty("user.home"))).getPath() +
                                       " instead.");
                    this.outputDirectory = new File(System.getProperty ("user.home"));
                }
                if (!this.outputDirectory.isDirectory())
                {
                    System.err.println(PROGRAM_NAME + ": WARNING: image storage directory " +
                                       this.outputDirectory.getPath() + " is not a directory. Using " +
                                       (new File(System.getProperty("user.home"))).getPath() +
                                       " instead.");
                    this.outputDirectory = new File(System.getProperty("user.home"));
                }
                if (!this.outputDirectory.canWrite())
                {
                    System.err.println(PROGRAM_NAME + ": WARNING: cannot write to data storage directory " +
                                       this.outputDirectory.getPath() + "; using " +
                                       (new File(System.getProperty("user.home"))).getPath() +
                                       " instead.");
                    this.outputDirectory = new File(System.getProperty ("user.home"));
                }

                // check that we have a list of files left:
                String[] restOfLine = line.getArgs();
                // Only headless mode requires input files; the GUI may start with none.
                if ((headless &&
                        (restOfLine == null || restOfLine.length < 1)))
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: not enough arguments; no images to convert.");
                    System.exit (ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
                }

                // Keeps the remaining arguments in command-line order; File creation does not
                // check that the paths exist.
                this.inputFiles = new File[restOfLine.length];
                int index = 0;
                for (String filename : restOfLine)
                {
                    this.inputFiles[index] = new File(filename);
                    index++;
                }
            }
        }
        catch (UnrecognizedOptionException ooe)
        {
            // The library message names the unknown option before the usage text is printed.
            System.err.println(ooe.getMessage());
            CommonOptions.printUsage (Converter.PROGRAM_NAME,
                                      Converter.options,
                                      "{file1 [file2] [file3] ...} | DICOMDIR }");
            System.exit (ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch( ParseException exp )
        {
            // something's gone wrong with the parsing of the command line
            System.err.println(exp.getMessage());
            // Any other parse failure, such as an option missing its argument, also exits with
            // UNRECOGNIZED_ARGUMENT.
            CommonOptions.printUsage(Converter.PROGRAM_NAME,
                                     Converter.options,
                                     "{file1 [file2] [file3] ...} | DICOMDIR}");
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    } // private parseArguments() method

    /**
     * Gets the image class of the default output image.
     * @return the default output image class.
     */
    public static Class<? extends com.velsavia.image.WritableImage> defaultOutputImageClass()
    {
        // Starts from the user-preferred class, which the OutputType system property can override,
        // for example with -DOutputType=<name>.
        Class<? extends com.velsavia.image.WritableImage> ret = Converter.preferredImageClass;

        // run with property being passed in:
        String typeProperty = System.getProperty(OUTPUT_TYPE_PROPERTY);
        if (typeProperty != null)
        {
            // An unknown name in the property calls System.exit. This method runs from a field
            // initialiser, so the exit happens while the Converter is being constructed.
            ret = Converter.imageClassNamed(typeProperty);
        }

        return ret;
    }

    /**
     * Lookup an output file type by the matching image name.
     * @param name the output file type name.
     * @return the matching file type.
     */
    public static Class<? extends com.velsavia.image.WritableImage> imageClassNamed(String name)
    {
        // Linear search through the parallel name and class lists, using exact, case-sensitive
        // equality.
        for (int i = 0; i < Converter.writableImageClasses.size(); i++)
        {
            if (name.equals(Converter.writableImageNames[i]))
            {
                return Converter.writableImageClasses.get(i);
            }
        }

        // else error out:
        System.err.println("Unrecognised output image type: " + name);
        System.err.print("Specify one of: ");
        Converter.printImageTypes(System.err);
        // Exits with INVALID_ARGUMENT after listing the valid names on System.err.
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());

        // Reached only if System.exit returns; it is needed for the method to compile.
        return null;
    }

    /**
     * Prints the known image types to the given stream.
     * @param stream the stream to write to.
     */
    public static void printImageTypes(PrintStream stream)
    {
        // Prints the names space-separated on a single line, in the same order as
        // writableImageClasses.
        for (int i = 0; i < Converter.writableImageNames.length; i++)
            stream.print(Converter.writableImageNames[i] + " ");
        stream.println();
    }

}
