package com.velsavia.apps.cest;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The main <code>CEST</code> class, used for detecting exchange-weighted contrast images using saturation transfer methods.
 */
public class CEST
{
   static final String resourcePath = "/com/velsavia/apps/cest";
   private static final String appName = "CEST";

   /**
    * The product name for licensing.
    */
   private static final String licenseProduct = "JimTools";

   private static final Option contiguousOption;
   static final Option freqOffsetOption;

   static
   {
      // The option is cloned so that setting the description does not change the shared
      // CommonOptions.CONTIGUOUS instance.
      contiguousOption = (Option) CommonOptions.CONTIGUOUS.clone();
      contiguousOption.setDescription("Specify that the different frequency offsets are contiguous in the input image(s).");

      // OptionBuilder holds static state. Every setting must be made just before create(), which
      // uses the settings and then resets them. Both static blocks rely on this sequence, so no
      // other OptionBuilder use may come between these calls.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the frequency offsets in ppm. By default, an attempt is made to read these from the image header.");
      // The argument is either a comma-separated list or a first:last:count range. It is parsed by
      // FreqOffsets.parseOffsets in parseArgs.
      OptionBuilder.withArgName("Off1,Off2,..,Offn | FirstOff:LastOff:nOff");
      OptionBuilder.withType("");
      OptionBuilder.withLongOpt("freq-off");
      freqOffsetOption = OptionBuilder.create("f");
   }

   public static final Option nSlicesOption;
   static final int defaultCount = 30;

   static
   {
      OptionBuilder.hasArg(true);
      // The default of 1 stated here matches the initial value of the nSlices field.
      OptionBuilder.withDescription("Specify the number of physical slice locations. Default: 1.");
      OptionBuilder.withLongOpt("n-slices");
      OptionBuilder.withType(0);
      OptionBuilder.withArgName("integer");

      nSlicesOption = OptionBuilder.create("n");
   }

   static void addOptions(final Options options)
   {
      options.addOption(CommonOptions.HELP);
      options.addOption(CommonOptions.VERSION);
      options.addOption(CommonOptions.VERBOSE);
      options.addOption(CommonOptions.MASK_IMAGE);
      options.addOption(CommonOptions.MASK_ROIS);
      options.addOption(CommonOptions.THRESHOLD);
      options.addOption(contiguousOption);
      options.addOption(freqOffsetOption);
      options.addOption(nSlicesOption);
   }

   /**
    * These values stand whenever an option is absent. A null freqOffsets means none were given on
    * the command line, and a null threshold means none was set.
    */
   ReadableImage[] images = null;
   float[] freqOffsets = null;
   int nSlices = 1;
   boolean contiguous = false;
   com.velsavia.apps.mask.MaskBitSet maskImage = null;
   Double threshold = null;
   File maskRois = null;
   boolean verbose = false;

   /**
    * Constructor from necessary parameters.
    *
    * @param images       an array of ReadableImages.
    * @param nSlices      the number of spatial slices specified by the images.
    * @param freqOffsets  the sample frequency offsets, in ppm.
    * @param contiguous   false if the Z-spectra are stored with contiguous frequency offsets for each slice, true if
    *                     contiguous for each frequency offset.
    * @param threshold    the threshold for displaying the output images.
    * @param maskImage    an optional mask image. If null, no mask image is applied.
    * @param maskRois     an optional ROI File. If null, no ROI file is used.
    * @param verbosity    if true print out extra information.
    */
   protected CEST(final ReadableImage[] images,
                  final int nSlices,
                  final float[] freqOffsets,
                  final boolean contiguous,
                  final Double threshold,
                  final com.velsavia.apps.mask.MaskBitSet maskImage,
                  final File maskRois,
                  final boolean verbosity)
   {
      this.images = images;
      this.nSlices = nSlices;
      this.freqOffsets = freqOffsets;
      this.contiguous = contiguous;
      this.threshold = threshold;
      this.maskImage = maskImage;
      this.maskRois = maskRois;
      this.verbose = verbosity;
   }

   /**
    * The main method.
    */
   public static void main(final String[] argv)
   {
      // Starts the interactive tool. The no-argument constructor does not return until the tool
      // quits, and it ends the JVM itself.
      new CEST();
   } // main()

   protected CEST()
   {
      com.velsavia.platform.Platform.initialise();
      com.velsavia.license.License license = com.velsavia.license.License.getLicense(licenseProduct, Build.getMajorVersion());
      // Without a licence the process exits before any window or option handling.
      if (license == null)
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      com.velsavia.platform.Platform.registerProgram(appName, license);

      // set preferred starting directory if we can
      File initialDirectory = Util.getPreferredStartupDirectory(); // get preferred starting directory
      // user.dir is replaced only by a directory that exists.
      if (initialDirectory != null)
         if (initialDirectory.exists() && initialDirectory.isDirectory())
            System.setProperty("user.dir", initialDirectory.getPath());

      CestAnalysisFrame tool = new CestAnalysisFrame();
      tool.setVisible(true);
      tool.selectTab("WASSR");

      // Polls quitMe every 100 ms. Interrupts are ignored, so only quitMe ends the loop.
      // System.exit is then needed to stop the JVM while Swing threads are still alive.
      while (!tool.quitMe)
      {
         try
         {
            Thread.sleep(100); // sleep if we haven't finished
         }
         catch (InterruptedException e)
         {
         }
      } // while not quit
      System.exit(ExitStatus.NORMAL.getStatus());
   }

   /**
    * argv is not used here; the options are read by parseArgs.
    */
   protected CEST(final String[] argv, final String progName)
   {
      com.velsavia.platform.Platform.initialise();
      com.velsavia.license.License license = com.velsavia.license.License.getLicense(licenseProduct, Build.getMajorVersion());
      if (license == null)
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      com.velsavia.platform.Platform.registerProgram(progName, license);

      // set preferred starting directory if we can
      if (!com.velsavia.platform.Platform.isCommandLine())
      {
         File initialDirectory = Util.getPreferredStartupDirectory(); // get preferred starting directory
         if (initialDirectory != null)
            if (initialDirectory.exists() && initialDirectory.isDirectory())
               System.setProperty("user.dir", initialDirectory.getPath());
      }
   }

   /**
    * Every error path exits the process with its own ExitStatus instead of throwing. If this
    * method returns, the fields hold the parsed values and images holds at least one opened image.
    * Help and version are checked first, so they work even without image arguments.
    */
   void parseArgs(final String[] argv, final Options options, final String progName)
   {
      // define the commandline parser
      CommandLineParser parser = new GnuParser();

      // parse the commandline
      try
      {
         CommandLine line = parser.parse(options, argv);

         if (line.hasOption(CommonOptions.HELP.getOpt()))
         {
            printUsage(progName, options);
            System.exit(ExitStatus.HELP_REQUESTED.getStatus());
         }

         if (line.hasOption(CommonOptions.VERSION.getOpt()))
         {
            Build.printVersion();
            System.exit(ExitStatus.NORMAL.getStatus());
         }

         if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
            this.verbose = true;

         if (line.hasOption(nSlicesOption.getOpt()))
         {
            try
            {
               this.nSlices = Integer.valueOf(line.getOptionValue(nSlicesOption.getOpt()));
            }
            catch (NumberFormatException nfe)
            {
               System.err.println(progName + ": ERROR: invalid number of slices: " + nfe.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(CommonOptions.MASK_IMAGE.getOpt()))
         {
            String maskName = line.getOptionValue(CommonOptions.MASK_IMAGE.getOpt());
            try
            {
               ReadableImage maskReadableImage = com.velsavia.image.ImageUtils.getReadableImage(maskName);
               this.maskImage = new com.velsavia.apps.mask.MaskBitSet(maskReadableImage);
            }
            catch (InvalidImageException e)
            {
               System.err.println(progName + ": ERROR: could not open mask image: " + e.getMessage());
               System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }
         }

         if (line.hasOption(CommonOptions.MASK_ROIS.getOpt()))
         {
            String maskROIFileName = line.getOptionValue(CommonOptions.MASK_ROIS.getOpt());
            // The ROI file name is only recorded here; the file is not opened or checked.
            this.maskRois = new File(maskROIFileName);
         }

         if (line.hasOption(CommonOptions.THRESHOLD.getOpt()))
         {
            try
            {
               this.threshold = Double.valueOf(line.getOptionValue(CommonOptions.THRESHOLD.getOpt()));
            }
            catch (NumberFormatException nfe)
            {
               System.err.println(progName + ": ERROR: invalid threshold value: " + nfe.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(contiguousOption.getOpt()))
            this.contiguous = true;

         if (line.hasOption(freqOffsetOption.getOpt()))
         {
            try
            {
               this.freqOffsets = FreqOffsets.parseOffsets(line.getOptionValue(freqOffsetOption.getOpt()));
            }
            catch (InvalidArgumentException iae)
            {
               System.err.println(progName + ": ERROR: " + iae.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         String[] filenames = line.getArgs();
         // At least one image is required; any larger number is accepted.
         if ((filenames == null) || (filenames.length < 1))
         {
            System.err.println(progName + ": ERROR: not enough arguments.");
            printUsage(progName, options); // print help message
            System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
         }

         int nFiles = filenames.length;
         images = new ReadableImage[nFiles];
         for (int i = 0; i < nFiles; i++)
         {
            try
            {
               // Images are opened in argument order, and the first one that fails ends the
               // process.
               this.images[i] = com.velsavia.image.ImageUtils.getReadableImage(filenames[i]);
            }
            catch (InvalidImageException ioe)
            {
               System.err.println(progName + ": ERROR opening input file " + filenames[i] + ": " + ioe.getMessage());
               System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }
         } // for

      } // try

      catch (UnrecognizedOptionException e) // user specified a non-existent option
      {
         // This catch must come before the ParseException catch because
         // UnrecognizedOptionException is its subclass. Reversing the order would make this catch
         // unreachable.
         System.err.println("unrecognised option :" + e.getMessage());
         printUsage(progName, options); // print help message
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      } // catch

      catch (org.apache.commons.cli.ParseException e)
      {
         System.err.println(e.getMessage());
         printUsage(progName, options); // print help message
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      } // catch

   } // parseArgs()

   void printUsage(final String progName, final Options options)
   {
   } // printUsage

   /**
    * Extracts and returns the sample frequency offsets from one or more ReadableImages.
    *
    * @param inputImages a one-dimensional array containing the ReadableImages.
    * @return the sorted, distinct sample frequency offsets, in ppm.
    * @throws InvalidImageException if a slice of an input image has no frequency offset,
    *                               or if no frequency offsets could be found.
    */
   protected static float[] getFrequencyOffsets(final ReadableImage[] inputImages)
      throws InvalidImageException
   {
      // in each image, Z corresponds to Z spectra
      TreeSet<Float> freqOffsetSet = new TreeSet<Float>(); // sorted unique set provides sorted sample frequency offsets
      // Every slice of every image must carry an offset; the first slice without one aborts. Slice
      // numbers in the message are 1-based, and the image number appears only when there is more
      // than one image.
      for (int f = 0; f < inputImages.length; f++)
      {
         // get the saturation frequency offsets
         int size3 = inputImages[f].getTotalNSlices();
         for (int i = 0; i < size3; i++)
         {
            Float freqOffset = inputImages[f].getSaturationFreqOffsetPPM(i);
            if (freqOffset == null)
            {
               if (inputImages.length == 1)
                  throw new InvalidImageException("could not get frequency offset from slice " + (i + 1) + " of input image");
               else
                  throw new InvalidImageException("could not get frequency offset from slice " + (i + 1) + " of input image " + (f + 1));
            }
            else
               freqOffsetSet.add(freqOffset);
         }
      }
      // Because a missing offset throws earlier, the set is empty only when the images have no
      // slices at all. The hint about the -f option is given only when running from the command
      // line.
      if (freqOffsetSet.size() == 0)
         if (com.velsavia.platform.Platform.isCommandLine())
            throw new InvalidImageException("frequency offsets could not be found from input image(s); " +
                                               "specify frequency offsets with option -" + freqOffsetOption.getOpt());
         else
            throw new InvalidImageException("frequency offsets could not be found from input image(s)");
      else
      {
         // Unboxes into a primitive array, keeping the ascending order of the set.
         Float[] freqOffsetObjects = freqOffsetSet.toArray(new Float[0]);
         float[] freqOffsets = new float[freqOffsetObjects.length];
         for (int i = 0; i < freqOffsets.length; i++)
            freqOffsets[i] = freqOffsetObjects[i];
         return freqOffsets;
      }
   } // getFrequencyOffsets()

} // class CEST
