/*
 * Runs Z-spectrum asymmetry analysis in one of two modes, chosen by Platform.isCommandLine(). In
 * command-line mode it parses the shared CEST options and then the offset, S0 and B0 options. It
 * hands them to an AsymmetryWorker, blocks on the worker's result, and exits with that ExitStatus.
 * In GUI mode it opens a CestAnalysisFrame on the Asymmetry tab and polls until the frame asks to
 * quit. computeAsymmetry gives per-offset asymmetry for one spectrum by running a separate
 * AsymmetryCalculator at each acquired offset.
 */
package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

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
 * A command line interface to calculate Z-spectrum asymmetry.
 */
public class Asymmetry extends CEST implements AsymmetryAnalysis {

  /**
   * The program name for this class.
   */
  static final String PROG_NAME = "Asymmetry";

  /**
   * Command line option for offset frequency or frequency range.
   */
  static final Option offsetOption = OptionBuilder.hasArg(true)
          .withDescription("Specifies the offset frequency (or range) at which to assess " +
                  "the Z-spectrum asymmetry, in ppm. Compulsory option. " +
                  "Either Offset or MinOffset:MaxOffset.")
          .isRequired()
          .withArgName("offset | minOffset:maxOffset")
          .withType(Float.valueOf(0))
          .withLongOpt("offset")
          .create("o");

  /**
   * Command line option for the S0 map (non-saturated) image.
   */
  static final Option s0Option = OptionBuilder.hasArg(true)
          .isRequired()
          .withDescription("Specifies the S0 image (with no saturation pulses).")
          .withArgName("s0-map-image")
          .withType("")
          .withLongOpt("s0-map")
          .create("s0");

  /**
   * Command line option for the B0 map image.
   */
  static final Option b0Option = OptionBuilder.hasArg(true)
          .isRequired()
          .withDescription("Specifies the B0 inhomogeneity map, in ppm.")
          .withArgName("b0-map-image")
          .withType("")
          .withLongOpt("b0-map")
          .create("b0");

  /**
   * The Asymmetry command line options.
   */
  private static final Options options = new Options();

  static {
    // The shared CEST options go in first, so one Options set holds everything. Both the base
    // parseArgs call and the GnuParser in parseOptions see every option, and neither rejects the
    // other's options as unrecognised.
    CEST.addOptions(options);
    Asymmetry.options.addOption(offsetOption);
    Asymmetry.options.addOption(s0Option);
    Asymmetry.options.addOption(b0Option);
  }

  /**
   * The offset frequency or offset range at which to calculate the asymmetry.
   */
  float[] offsetRange;

  /**
   * The S0 image.
   */
  ReadableImage s0Image = null;

  /**
   * The B0 image.
   */
  ReadableImage b0Image = null;

  /**
   * Main entry point for command line operation of gui.
   *
   * @param args command line arguments.
   */
  public static void main(String[] args) {
    // The constructor does all the work and ends the JVM through System.exit, so the new instance
    // is never used.
    new Asymmetry(args);
  }

  /**
   * Constructor for gui mode, called by GUI.
   */
  Asymmetry(ReadableImage[] images,
            int slices,
            float[] freqOffsets,
            boolean interleaved,
            Double threshold,
            MaskBitSet maskBits,
            File maskFile,
            float[] offsetRange,
            ReadableImage s0Image,
            ReadableImage b0Image,
            boolean verbose) {
    super(images, slices, freqOffsets, interleaved, threshold, maskBits, maskFile, verbose);
    this.offsetRange = offsetRange;
    this.s0Image = s0Image;
    this.b0Image = b0Image;
  }

  /**
   * Constructor for command line operation.
   *
   * @param args command line arguments.
   */
  private Asymmetry(String[] args) {
    super(args, Asymmetry.PROG_NAME);

    // Both branches finish in System.exit, so this constructor never returns to main.
    if (Platform.isCommandLine()) {
      // parse the command line arguments
      this.parseOptions(args, Asymmetry.options);
      // Each catch below calls System.exit, which does not return, so worker is never null when
      // execute is reached.
      AsymmetryWorker worker = null;
      try {
        worker = new AsymmetryWorker(images,
                this.nSlices,
                this.contiguous,
                freqOffsets,
                this.offsetRange,
                this.s0Image,
                this.b0Image,
                threshold,
                maskImage,
                maskRois,
                verbose);
      } catch (InvalidImageException e) {
        System.err.println(PROG_NAME + ": ERROR: " + e.getMessage() + ".");
        System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
      } catch (InvalidArgumentException e) {
        System.err.println(PROG_NAME + ": ERROR: " + e.getMessage() + ".");
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      } catch (ImageSaveException e) {
        System.err.println(PROG_NAME + ": ERROR: " + e.getMessage() + ".");
        System.exit(ExitStatus.IMAGE_WRITE_ERROR.getStatus());
      }
      // execute starts doInBackground on a background thread, and get blocks until it returns an
      // ExitStatus. A failure is reported through worker.errorMessage rather than an exception, so
      // the message is printed before exiting with the returned status.
      worker.execute();
      try {
        ExitStatus status = worker.get();
        if (worker.errorMessage != null)
          System.err.println(PROG_NAME + ": ERROR: " + worker.errorMessage + ".");
        System.exit(status.getStatus());
      } catch (InterruptedException e) {
        System.err.println(PROG_NAME + ": interrupted.");
        System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
      } catch (CancellationException e) {
        System.err.println(PROG_NAME + ": cancelled.");
        System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
      } catch (ExecutionException e) {
        System.err.println(PROG_NAME + ": ERROR: execution error: " + e.getMessage() + ".");
        e.printStackTrace();
        System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
      }
    } else {
      // in GUI mode
      CestAnalysisFrame frame = new CestAnalysisFrame();
      frame.setVisible(true);
      frame.selectTab(Asymmetry.PROG_NAME);
      // The main thread busy-waits on the quitMe flag in 100 ms steps. Interruptions are
      // swallowed, so only quitMe ends the loop.
      while (!frame.quitMe) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
      }
    }

    // Only the GUI branch reaches this line, because every path in the command-line branch has
    // already exited.
    System.exit(ExitStatus.NORMAL.getStatus());
  }

  /**
   * Parses the command line options.
   */
  void parseOptions(final String[] args, Options options) {

    // The base class consumes its own options first. The same args are then parsed again against
    // the same Options to pull out the three asymmetry-specific values.
    super.parseArgs(args, options, Asymmetry.PROG_NAME);

    CommandLineParser parser = new GnuParser();
    try {
      CommandLine line = parser.parse(options, args);

      // get the offset frequency / frequency range
      if (line.hasOption(offsetOption.getOpt())) {
        String freqStr = line.getOptionValue(offsetOption.getOpt());
        // A value without a colon is a single offset, stored as a degenerate range. For example
        // "3.5" becomes {3.5, 3.5}, and AsymmetryWorker.checkImages then names the output with a
        // single "_Asym_3.5" suffix.
        if (freqStr.indexOf(":") < 0) {
          try {
            float f = Float.parseFloat(freqStr);
            this.offsetRange = new float[]{f, f};
          } catch (NumberFormatException e) {
            System.err.println(Asymmetry.PROG_NAME + ": ERROR: invalid asymmetry offset frequency: " + e.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
          }
        } else {
          // String.split drops trailing empty strings. So "1:4" gives two parts, {1.0, 4.0}, while
          // "1:" gives one part and "1:2:3" gives three, and both of those are rejected below.
          String[] freqLimitStrs = freqStr.split(":");
          if (freqLimitStrs.length != 2) {
            System.err.println(Asymmetry.PROG_NAME + ": ERROR: invalid asymmetry offset frequency range specifier: (must be \"MinFreq:MaxFreq\").");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
          }

          // Zero is only a placeholder for definite assignment, because a failed parse exits
          // before the value is used.
          float minFreq = 0.0f, maxFreq = 0.0f;
          try {
            minFreq = Float.parseFloat(freqLimitStrs[0]);
          } catch (NumberFormatException e) {
            System.err.println(Asymmetry.PROG_NAME + ": ERROR: invalid asymmetry minimum offset frequency: " + e.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
          }
          try {
            maxFreq = Float.parseFloat(freqLimitStrs[1]);
          } catch (NumberFormatException e) {
            System.err.println(Asymmetry.PROG_NAME + ": ERROR: invalid asymmetry maximum offset frequency: " + e.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
          }
          // Only a strictly inverted range is rejected. "4:4" passes and is stored as {4, 4}, the
          // same as a single offset.
          if (minFreq > maxFreq) {
            System.err.println(Asymmetry.PROG_NAME + ": ERROR: invalid asymmetry frequency range: maximum must be greater than minumum.");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
          }
          this.offsetRange = new float[]{minFreq, maxFreq};
        }
      } else {
        // All three options are marked required, so GnuParser normally throws
        // MissingOptionException before this point. These else branches are a second guard.
        System.err.println(Asymmetry.PROG_NAME + ": ERROR: offset frequency (or frequency range) for asymmetry must be specified.");
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }

      // get the S0 image
      if (line.hasOption(s0Option.getOpt())) {
        try {
          // The S0 and B0 images are opened here, and opening errors exit with
          // INVALID_IMAGE_ERROR. A missing option exits with INVALID_ARGUMENT instead.
          this.s0Image = ImageUtils.getReadableImage(line.getOptionValue(s0Option.getOpt()));
        } catch (InvalidImageException e) {
          System.err.println(Asymmetry.PROG_NAME + ": ERROR: S0 image: " + e.getMessage() + ".");
          System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
        }
      } else {
        System.err.println(Asymmetry.PROG_NAME + ": ERROR: S0 map image must be specified.");
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }

      // get the B0 image
      if (line.hasOption(b0Option.getOpt())) {
        try {
          this.b0Image = ImageUtils.getReadableImage(line.getOptionValue(b0Option.getOpt()));
        } catch (InvalidImageException e) {
          System.err.println(Asymmetry.PROG_NAME + ": ERROR: B0 map image: " + e.getMessage() + ".");
          System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
        }
      } else {
        System.err.println(Asymmetry.PROG_NAME + ": ERROR: B0 map image must be specified.");
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }


    } catch (UnrecognizedOptionException e) {
      System.err.println("unrecognised option :" + e.getMessage());
      this.printUsage(Asymmetry.PROG_NAME, options);
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    } catch (ParseException e) {
      System.err.println(e.getMessage());
      this.printUsage(Asymmetry.PROG_NAME, options);
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
  }

  /**
   * Asymmetry is computed for one spectrum at every acquired offset. The spectrum is wrapped as a
   * single-pixel image, and for each index i a calculator is built around freqOffsets[i] with the
   * given min/max range. result[i] is that one pixel's value, so freqOffsets must be at least as
   * long as spectrum. If a CancelledException occurs, the method returns early, and entries not
   * yet computed are left at 0.
   */
  @Override
  public float[] computeAsymmetry(final float[] spectrum,
                                  final float minOffset,
                                  final float maxOffset) {
    float[] result = new float[spectrum.length];
    // The layout is [offset][pixel] with a single pixel column. For example, spectrum {a, b, c}
    // becomes {{a}, {b}, {c}}, and computeAsymmetry then returns a one-element array for that
    // pixel.
    float[][] row = new float[spectrum.length][1];
    for (int i = 0; i < spectrum.length; i++) {
      row[i][0] = spectrum[i];
    }
    try {
      for (int i = 0; i < spectrum.length; i++) {
        AsymmetryCalculator ac = new AsymmetryCalculator(this.freqOffsets,
                this.freqOffsets[i],
                minOffset,
                maxOffset);
        float[] asymmetries = ac.computeAsymmetry(row);
        result[i] = asymmetries[0];
      }
    } catch (CancelledException ignored) {
    }

    return result;
  }


  /**
   * Creates and returns an AsymmetryPanel.
   */
  static AsymmetryPanel createComponent(CestAnalysisFrame frame,
                                        String progName) {
    return new AsymmetryPanel(frame, progName);
  }

  /**
   * Prints out usage syntax, in non-GUI mode.
   */
  @Override
  void printUsage(final String progName,
                  final Options options) {
    // The trailing text describes the positional arguments, one or more Z-spectrum images, which
    // follow the options in the usage line.
    CommonOptions.printUsage(progName, options, "image1 [image2 image3 ... imageN]");
  }



}
