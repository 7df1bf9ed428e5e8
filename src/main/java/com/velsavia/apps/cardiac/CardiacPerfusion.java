package com.velsavia.apps.cardiac;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.apps.perfusion.AbstractDynamicContrastResult;
import com.velsavia.apps.perfusion.ArterialInputFunction;
import com.velsavia.apps.perfusion.DCEMRI;
import com.velsavia.apps.perfusion.DCEMRIModel;
import com.velsavia.apps.perfusion.FermiModel;
import com.velsavia.apps.perfusion.OneCmptModel;
import com.velsavia.apps.perfusion.Perfusion;
import com.velsavia.graph.DataBounds;
import com.velsavia.graph.DataTable;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.TextReportGenerator;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * This class performs a Dynamic-Contrast Enhanced Perfusion analysis on
 * a complete cardiac MR perfusion study.
 * To perform the analysis call the {@link #doAnalysis doAnalysis()} method, then call the
 * {@link #reportAnalysis reportAnalysis()} method to write a report
 * containing the results.
 */
class CardiacPerfusion extends SelectableCardiacAnalysis implements CardiacAnalysis
{
   /**
    * Option, properties, and default values.
    */
   private static final String
      SPECIFY_BLOOD_T1_PREFERENCE_NAME        = "specifyBloodT1",
      BLOOD_T1_MILLIS_PREFERENCE_NAME         = "bloodT1ms",
      TREC_MILLIS_PREFERENCE_NAME             = "tRec",
      FLIP_ANGLE_PREFERENCE_NAME              = "flipAngle",
      N_LINES_PREFERENCE_NAME                 = "nLines",
      FRAME_AT_CONTRAST_ARRIVAL_PREFERENCE_NAME = "arrivalFrame",
      MODEL_PREFERENCE_NAME                   = "model",
      FRAME_AT_AIF_MIN_PREFERENCE_NAME        = "aifMinFrame",
      SPECIFY_LAG_PREFERENCE_NAME             = "specifyLag";

   private static final int
      MAX_BLOOD_T1_MILLIS = 3000,
      MAX_TREC_MILLIS = 3000,
      MAX_DT_MILLIS = 10000,
      MAX_FRAME = 1000;

   private static final boolean
      DEFAULT_SPECIFY_BLOOD_T1         = true,
      DEFAULT_SPECIFY_LAG              = false;

   private static final int
      DEFAULT_BLOOD_T1_MILLIS          = 1435,
      DEFAULT_TREC_MILLIS              = 100,
      DEFAULT_FLIP_ANGLE               = 15,
      DEFAULT_N_LINES                  = 64,
      DEFAULT_DT_MILLIS                = 1000,
      DEFAULT_FRAME_AT_CONTRAST_ARRIVAL = 8,
      DEFAULT_FRAME_AT_AIF_MIN         = 30,
      DEFAULT_N_FRAMES_TISSUE_LAG      = 1,
      MAX_LAG                          = 6;

   static final Class<? extends DCEMRIModel> DEFAULT_MODEL_CLASS = OneCmptModel.class;

   private static final boolean  DEFAULT_CORRECT_SATURATION = false;

   private static final Option BLOOD_T1_OPTION = OptionBuilder
      .hasArg(true)
      .withDescription("Specify the pre-contrast blood T1 (longitudinal relaxation time) in milliseconds.")
      .withLongOpt("blood-t1")
      .withArgName("T1")
      .create("1");

   private static final Option INTENSITY_CAL_FACTOR_OPTION = OptionBuilder
      .hasArg(true)
      .withDescription("Specify the intensity calbration factor.")
      .withLongOpt("intensity-cal")
      .withArgName("factor")
      .create("f");

   private static final Option RECOVERY_TIME_OPTION = (Option)DCEMRI.RECOVERY_TIME_OPTION.clone();

   public static final Option PERFUSION_MODEL_OPTION;

   static
   {
      // The default description is built by instantiating the models reflectively. Any reflective
      // failure becomes an InternalError, which stops this class from initialising.
      try
      {
         PERFUSION_MODEL_OPTION =
            OptionBuilder
               .hasArg(true)
               .withDescription(
                  "Use the specified perfusion model (default: " +
                     DEFAULT_MODEL_CLASS.getDeclaredConstructor().newInstance().getModelDescription() +
            		   "). Must be one of: " +
            		   "'" + OneCmptModel.newInstance().getOptionSpecifier() + "' (" +
                        OneCmptModel.newInstance().getModelDescription() + "); " +
            		   "'" + FermiModel.newInstance().getOptionSpecifier() + "' (" +
                        FermiModel.newInstance().getModelDescription() + ")."
                       )
               .withLongOpt("model")
               .withArgName("model")
               .create("m");
      }
      catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException |
             InstantiationException e)
      {
         throw new InternalError(e.getMessage());
      }
   }

   static final Option AIF_MINIMUM_IMAGE_NUMBER_OPTION = OptionBuilder
      .hasArg(true)
      .withDescription("Specifies the time-point at which the first minimum in concentration occurrs in the AIF " +
                          "after the first-pass peak (first time point is indexed 1). " +
                          "(Needed for the Fermi residue function model).")
      .withLongOpt("min-aif")
      .withArgName("integer")
      .withType(Integer.valueOf(1))
      .create("I");

   private static final Option CORRECT_SATURATION_OPTION = OptionBuilder
      .hasArg(false)
      .withDescription("Apply a correction due to signal saturation. " +
                       "If this option is not selected, the contrast agent concentration is assumed to " +
                       "be proportional to the change in signal intensity.")
      .withLongOpt("saturation-correction")
      .withArgName("factor")
      .create("s");

   /**
    * The shared DCEMRI option is cloned so that the description can be changed here without
    * altering it for other users of DCEMRI.
    */
   private static final Option ALPHA_OPTION = (Option)DCEMRI.FLIP_ANGLE_OPTION.clone();
   static
   {
      ALPHA_OPTION.setDescription("Specifies the excitation pulse flip angle for the saturation-recovery Snapshot-FLASH pulse sequence " +
            "in degrees. Required for saturation correction.");
   }

   public static final Option N_LINES_OPTION = OptionBuilder
      .hasArg(true)
      .withDescription("Specifies the number of lines of k-space from the saturation pulse to the centre of k-space. " +
                       "Required for saturation correction.")
      .withLongOpt("n-lines")
      .withArgName("nlines")
      .withType(Integer.valueOf(0))
      .create("N");

   /**
    * This array must stay below the static block that assigns PERFUSION_MODEL_OPTION. Static
    * initialisers run in textual order, so placing it earlier would store a null entry.
    */
   private static final Option[] PERFUSION_OPTIONS =
   {
      BLOOD_T1_OPTION,
      INTENSITY_CAL_FACTOR_OPTION,
      RECOVERY_TIME_OPTION,
      PERFUSION_MODEL_OPTION,
      Perfusion.imageNumberOption,
      AIF_MINIMUM_IMAGE_NUMBER_OPTION,
      Perfusion.lagOption,
      CORRECT_SATURATION_OPTION,
      ALPHA_OPTION,
      N_LINES_OPTION,
      CommonOptions.DELTA_T
   };

   @Override
   public String getAnalysisName()
   {
      return "Cardiac Perfusion";
   }

   @Override
   public String getAnalysisDescription()
   {
      return "cardiac perfusion";
   }

   /**
    * Gets the option specifier used to select this analysis.
    *
    * @return the option specifier.
    */
   public static String getOptionName()
   {
      return "perfusion";
   }

   /**
    * Gets the options used to control this analysis.
    *
    * @return the analysis options.
    */
   public static Option[] getAnalysisOptions()
   {
      return PERFUSION_OPTIONS;
   }

   /**
    * Instance variable: pre-contrast blood R1 (1/T1) in 1/s, or null if not specified.
    */
   private final Double bloodR1;

   /**
    * Instance variable: signal intensity of an in-vivo voxel with T1 of 1/bloodR1, imaged with the
    * Snapshot-FLASH sequence.
    */
   private Double intensityCalibrationFactor;

   /**
    * Instance variable: interval (in seconds) between one saturation recovery and the next.
    */
   private final Float tRec;

   /**
    * Instance variable: interval (in seconds) between one frame and the next.
    */
   private final float dt;

   /**
    * Instance variable: frame number at which contrast arrives (frame numbering starts at 0).
    */
   private final int frameAtContrastArrival;

   /**
    * Instance variable: specified cardiac perfusion model.
    */
   private final Class<? extends DCEMRIModel> perfusionModelClass;

   /**
    * Instance variable: frame of the first AIF minimum after the first-pass peak (frame numbering starts at 0),
    * or null if not needed.
    */
   private final Integer frameAtAIFMin;

   /**
    * Instance variable: if not null, specifies the time lag between the AIF and the arrival of contrast in the myocardium.
    */
   private final Integer
      nFramesTissueLag;

   /**
    * Instance variable: if true, apply correction for saturation effects.
    */
   private final boolean correctSaturation;

   /**
    * Instance variable: excitation pulse flip angle used during imaging, in radians.
    */
   private final double flipAngleRadians;

   /**
    * Instance variable: number of lines of k-space from the saturation pulse to the centre of k-space.
    */
   private final int nLines;

   /**
    * Instance variable: intensity calibration spline.
    */
   private NaturalCubicSpline intensityCalibrationSpline = null;

   /**
    * Instance variable: R1 calibration spline.
    */
   private NaturalCubicSpline r1CalibrationSpline = null;

   /**
    * Instance variable: input images
    */
   private ReadableImage[] inputImages;

   /**
    * Instance variable: percentage thickness of the endocardium, or null for total endocardium-to-epicardium contours.
    */
   private Integer endoEpicardiumSplitPercent;

   /**
    * Instance variable: lag between the AIF and tissue, in image frames.
    */
   private int[] bestLags;

   /**
    * Perfusion data results for each slice (if any computed).
    */
   DataTable[] perfusionDataSets = null;

	/**
	 * List of informational strings.
	 */
	private final List<String> info = new LinkedList<String>();

   /**
    * Maximum value of the R1 calibration.
    */
   private static final double MAX_R1 = 100D;

   /**
    * Constructs a CardiacPerfusion object for interactive use, with default options.
    */
   public CardiacPerfusion()
   {
      // With the defaults, saturation correction is off. Contrast arrives at frame 8 (0-based),
      // the flip angle is 15 degrees converted to radians, and the tissue lag is 1 frame.
      this(
         false,
         1,
         false,
         (double)DEFAULT_BLOOD_T1_MILLIS,
         null,
         DEFAULT_TREC_MILLIS,
         DEFAULT_DT_MILLIS,
         DEFAULT_FRAME_AT_CONTRAST_ARRIVAL,
         DEFAULT_MODEL_CLASS,
         DEFAULT_FRAME_AT_AIF_MIN,
         DEFAULT_N_FRAMES_TISSUE_LAG,
         DEFAULT_CORRECT_SATURATION,
         DEFAULT_FLIP_ANGLE * Math.PI / 180.0,
         DEFAULT_N_LINES);

   } // constructor

   /**
    * Constructs a CardiacPerfusion object from command line options.
    *
    * @param line                   command line argument list.
    * @param contiguous             true if there is contiguous coverage of the heart
    * @param nContrasts             number of contrast injections
    * @param percentSubendocardium  true if the division should be proportional through the subendocardium. false if the
    *                                  division should be proportional from the endocardium to the edge of the epicardium.
    * @param verbose                if true, print progress information.
    * @throws InvalidArgumentException if there was something wrong with any of the arguments on the command line,
    *                                  or missing arguments.
    */
   public CardiacPerfusion(final CommandLine line,
                           final Boolean contiguous,
                           final Integer nContrasts,
                           final Boolean percentSubendocardium,
                           final Boolean verbose)
      throws InvalidArgumentException
   {
      super(contiguous, nContrasts, percentSubendocardium, verbose);

      // The time between frames is required. Values of 10 ms or less are rejected as probably
      // given in seconds. For example, 1000 ms is stored as dt = 1.0 s.
      if (line.hasOption(CommonOptions.DELTA_T.getOpt())) // time interval between images
      {
         try
         {
            final float dtMillis = Float.valueOf(line.getOptionValue(CommonOptions.DELTA_T.getOpt()));
            if (dtMillis <= 0)
            {
               throw new InvalidArgumentException("invalid time between images (must be positive)");
            }
            else if (dtMillis <= 10) // if it's less than 10 millisec, the user is probably trying in in seconds
            {
               throw new InvalidArgumentException("infeasibly short short time between images; "
                  + "specify in milliseconds");
            }
            else // save as seconds
            {
               this.dt = dtMillis / 1000F;
            }
         }
         catch (NumberFormatException e)
         {
            throw new InvalidArgumentException("invalid time between images: " + e.getMessage(), e);
         }
      } // if dt option included
      else // no time between images specified - raise exception
      {
         throw new InvalidArgumentException("time between images must be specified with option -"
               + CommonOptions.DELTA_T.getOpt());
      }

      // check for correction for signal saturation
      this.correctSaturation = line.hasOption(CORRECT_SATURATION_OPTION.getOpt());
      // With correction on, exactly one of the blood T1 and the calibration factor must be given.
      // The recovery time, flip angle and line count are then all required. With correction off,
      // these are set to null or 0 and must not be used.
      if (this.correctSaturation)
      {
         // get options for saturation correction
         // blood T1
         if (line.hasOption(BLOOD_T1_OPTION.getOpt()))
         {
            try
            {
               final double bloodT1Millis = Double.valueOf(line.getOptionValue(BLOOD_T1_OPTION.getOpt()));
               if (bloodT1Millis <= 0)
               {
                  throw new InvalidArgumentException("invalid blood T1 value (must be positive)");
               }
               else if (bloodT1Millis <= 10) // if it's less than 10 millisec, the user is probably trying in in seconds
               {
                  throw new InvalidArgumentException("infeasibly short blood T1 value; specify in milliseconds");
               }
               else if (bloodT1Millis > 10 * 1000) // if it's greater than 10 seconds, also suspicious
               {
                  throw new InvalidArgumentException("infeasibly large blood T1 value (" + bloodT1Millis + " ms");
               }
               else // store blood T1
               {
                  // The blood T1 is accepted only in the range above 10 ms up to 10 s, and is
                  // stored as R1 in 1/s. For example, 1435 ms gives about 0.697 s^-1.
                  this.bloodR1 = 1D / (bloodT1Millis / 1000D);
               }
            }
            catch (NumberFormatException e)
            {
               throw new InvalidArgumentException("invalid blood T1 value: " + e.getMessage(), e);
            }
         }
         else // no blood T1 value specified
         {
            this.bloodR1 = null;
         }

         // intensity calibration factor
         if (line.hasOption(INTENSITY_CAL_FACTOR_OPTION.getOpt()))
         {
            try
            {
               this.intensityCalibrationFactor = Double.parseDouble(line.getOptionValue(INTENSITY_CAL_FACTOR_OPTION.getOpt()));
               if (this.intensityCalibrationFactor <= 0)
               {
                  throw new InvalidArgumentException("invalid intensity calibration factor (must be positive)");
               }
            }
            catch (NumberFormatException e)
            {
               throw new InvalidArgumentException("invalid intensity calibration factor: " + e.getMessage(), e);
            }
         }
         else // no intensity calibration factor specified
         {
            this.intensityCalibrationFactor = null;
         }

         if (this.bloodR1 == null && this.intensityCalibrationFactor == null)
         {
            throw new InvalidArgumentException("you must specify either the pre-contrast blood T1 or the intensity calibration factor");
         }
         else if (this.bloodR1 != null && this.intensityCalibrationFactor != null)
         {
            throw new InvalidArgumentException("you may specify either the pre-contrast blood T1 or the intensity calibration factor, but not both");
         }

         // recovery time
         if (line.hasOption(RECOVERY_TIME_OPTION.getOpt()))
         {
            try
            {
               final float recoveryTimeMillis = Float.parseFloat(line.getOptionValue(RECOVERY_TIME_OPTION.getOpt()));
               if (recoveryTimeMillis <= 0)
               {
                  throw new InvalidArgumentException("invalid recovery time (must be positive)");
               }
               else if (recoveryTimeMillis < 3) // if it's less than 3 millisec, the user is probably trying in in seconds
               {
                  throw new InvalidArgumentException("infeasibly short recovery time; "
                     + "specify in milliseconds");
               }
               else // save as seconds
               {
                  this.tRec = recoveryTimeMillis / 1000F;
               }
            }
            catch (NumberFormatException e)
            {
               throw new InvalidArgumentException("invalid recovery time: " + e.getMessage(), e);
            }
         }
         else // no recovery period ms specified - raise exception
         {
            throw new InvalidArgumentException("in order to correct saturation you must specify the sequence " +
                  "recovery time with option -" +
                  RECOVERY_TIME_OPTION.getOpt());
         }

         // flip angle
         if (line.hasOption(ALPHA_OPTION.getOpt()))
         {
            try
            {
               final float flipAngle = Float.parseFloat(line.getOptionValue(ALPHA_OPTION.getOpt()));
               if (flipAngle <= 0)
               {
                  throw new InvalidArgumentException("invalid flip angle (must be positive)");
               }
               else if (flipAngle < 1) // if it's less than 1 degree, the user is probably trying in in radians
               {
                  throw new InvalidArgumentException("infeasibly low flip angle; "
                     + "specify in degrees");
               }
               else // save as radians
               {
                  this.flipAngleRadians = flipAngle * Math.PI / 180;
               }
            }
            catch (NumberFormatException e)
            {
               throw new InvalidArgumentException("invalid flip angle: " + e.getMessage(), e);
            }
         }
         else // no flip angle specified - raise exception
         {
            throw new InvalidArgumentException("in order to correct saturation you must specify the " +
                  "excitation pulse flip angle with option -" +
                  ALPHA_OPTION.getOpt());
         }

         // number of lines of k-space to centre of k-space
         if (line.hasOption(N_LINES_OPTION.getOpt()))
         {
            try
            {
               this.nLines = Integer.parseInt(line.getOptionValue(N_LINES_OPTION.getOpt()));
               if (this.nLines <= 0)
               {
                  throw new InvalidArgumentException("invalid number of k-space lines (must be positive)");
               }
            }
            catch (NumberFormatException e)
            {
               throw new InvalidArgumentException("invalid number of k-space lines: " + e.getMessage(), e);
            }
         }
         else // no number of lines specified - raise exception
         {
            throw new InvalidArgumentException("in order to correct saturation you must specify the " +
                  "number of k-space lines to the centre of k-space with option -" +
                  N_LINES_OPTION.getOpt());
         }

      } // if saturation correction requested
      else // saturation correction not requested - warn about ignored saturation options
      {
         // blood T1 and intensity calibration factor
         if (line.hasOption(BLOOD_T1_OPTION.getOpt()))
         {
            // The blood T1 and calibration factor warnings are printed only when verbose. The
            // other ignored-option warnings below are always printed.
            if (verbose)
            {
               System.err.println("Cardiac: WARNING: ignoring blood T1 value; saturation correction is not being performed.");
            }
         }
         if (line.hasOption(INTENSITY_CAL_FACTOR_OPTION.getOpt()))
         {
            if (verbose)
            {
               System.err.println("Cardiac: WARNING: ignoring intensity calibration factor; saturation correction is not being performed.");
            }
         }

         // recovery time
         if (line.hasOption(RECOVERY_TIME_OPTION.getOpt()))
         {
            System.err.println("Cardiac: WARNING: ignoring recovery time; saturation correction is not being performed.");
         }

         // flip angle
         if (line.hasOption(ALPHA_OPTION.getOpt()))
         {
            System.err.println("Cardiac: WARNING: ignoring flip angle; saturation correction is not being performed.");
         }

         // number of lines of k-space to centre of k-space
         if (line.hasOption(N_LINES_OPTION.getOpt()))
         {
            System.err.println("Cardiac: WARNING: ignoring number of lines; saturation correction is not being performed.");
         }

         this.bloodR1 = null;
         this.intensityCalibrationFactor = null;
         this.tRec = null;
         this.flipAngleRadians = 0D;
         this.nLines = 0;
      }

      if (line.hasOption((Perfusion.imageNumberOption.getOpt()))) // frame number for contrast arrival
      {
         try
         {
            // The option counts from 1 but the field counts from 0. An option value of 3 or more
            // is accepted, which leaves at least two pre-contrast frames for getSPre.
            this.frameAtContrastArrival =
               Integer.parseInt(line.getOptionValue(Perfusion.imageNumberOption.getOpt())) - 1; // counting from 0
            if (this.frameAtContrastArrival <= 1)
            {
               throw new InvalidArgumentException("invalid frame number for contrast arrival (must be at least 2)");
            }
         }
         catch (NumberFormatException e)
         {
            throw new InvalidArgumentException("invalid frame number for contrast arrival: " + e.getMessage(), e);
         }
         if (line.hasOption(Perfusion.lagOption.getOpt()))
         {
            try
            {
               this.nFramesTissueLag = Integer.parseInt(line.getOptionValue(Perfusion.lagOption.getOpt()));
               // The tissue lag option must lie in the range 0 to MAX_LAG.
               if (this.nFramesTissueLag < 0)
               {
                  throw new InvalidArgumentException("number of frames of lag must be positive");
               }
               if (this.nFramesTissueLag > MAX_LAG)
               {
                  throw new InvalidArgumentException("number of frames of lag must be less than " + MAX_LAG);
               }
            }
            catch (NumberFormatException e)
            {
               throw new InvalidArgumentException("invalid number of frames of lag: " + e.getMessage(), e);
            }
         }
         else // no nFramesTissueLag option included - fitted lag for each slice
         {
            this.nFramesTissueLag = null;
         }

         // Without the model option, the model defaults to DEFAULT_MODEL_CLASS. The AIF minimum
         // frame is required only for the Fermi model and is null for any other.
         if (line.hasOption(PERFUSION_MODEL_OPTION.getOpt()))
         {
            this.perfusionModelClass = this.getPerfusionModelClass(line.getOptionValue(PERFUSION_MODEL_OPTION.getOpt()));
         }
         else
         {
            this.perfusionModelClass = DEFAULT_MODEL_CLASS;
         }

         // frame number of the AIF minimum after the first-pass peak
         if (this.perfusionModelClass == FermiModel.class)
         {
            // The InvalidArgumentException raised here is not caught by the catch below, which
            // only handles reflective failures. The reflection exists only to put the model's
            // description into the message.
            if (!line.hasOption(AIF_MINIMUM_IMAGE_NUMBER_OPTION.getOpt()))
            {
               try
               {
                  throw new InvalidArgumentException("for the " + FermiModel.class.getDeclaredConstructor().newInstance().getModelDescription() +
                     " you must specify the frame number for the AIF mimimum after the peak with option -" +
                     AIF_MINIMUM_IMAGE_NUMBER_OPTION.getOpt());
               }
               catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException |
                      InstantiationException e)
               {
                  throw new InternalError(e.getMessage());
               }
            }
            try
            {
               this.frameAtAIFMin = Integer.parseInt(line.getOptionValue(AIF_MINIMUM_IMAGE_NUMBER_OPTION.getOpt())) - 1;
               // The AIF minimum must be at least 3 frames after contrast arrival (0-based). This
               // keeps getDeltaR1's check of at least two frames after arrival satisfied for the
               // AIF.
               if (this.frameAtAIFMin <= this.frameAtContrastArrival + 2)
               {
                  throw new InvalidArgumentException("frame number at AIF minimum is not far enough beyond contrast arrival");
               }
            }
            catch (NumberFormatException e)
            {
               throw new InvalidArgumentException("invalid frame number at AIF minimum: " + e.getMessage(), e);
            }
         }
         else // do not need to know frame at first-pass AIF minimum
         {
            this.frameAtAIFMin = null;
         }

      } // if frame number for contrast arrival
      else // no frame number for contrast arrival specified - raise exception
      {
         throw new InvalidArgumentException("you must specify the frame number for contrast arrival with option -" +
            Perfusion.imageNumberOption.getOpt());
      }
   } // constructor

   /**
    * Constructs a CardiacPerfusion object with the supplied settings.
    *
    * @param contiguous            true if there is contiguous coverage of the heart.
    * @param nContrasts            number of contrast injections.
    * @param percentSubendocardium true if the division should be proportional through the subendocardium.
    * @param intervalMillis        the pre-contrast blood T1 in milliseconds, or null if the intensity calibration
    *                              factor is supplied instead.
    * @param intensityCalibrationFactor
    *                              signal intensity of an in-vivo voxel with T1 of 1/bloodR1, imaged with the Snapshot-FLASH sequence.
    *                              Ignored if the blood T1 is supplied.
    * @param recoveryMillis        the saturation recovery time in milliseconds, or null.
    * @param timeBetweenImagesMillis
    *                              the time between one frame and the next in milliseconds.
    * @param frameAtContrastArrival
    *                              the frame number (first frame is numbered 0) at which contrast arrives.
    * @param perfusionModelClass   the perfusion pharmacokinetic model.
    * @param frameAtAIFMin         frame of the first AIF minimum after the first-pass peak, or null.
    * @param nFramesTissueLag      if not null, specifies the time lag between the AIF and the arrival of contrast in the myocardium.
    * @param correctSaturation     if true, apply correction for saturation effects.
    * @param flipAngleRadians      excitation pulse flip angle in radians.
    * @param nLines                number of lines of k-space from the saturation pulse to the centre of k-space.
    */
   public CardiacPerfusion(final boolean contiguous,
                           final int nContrasts,
                           final boolean percentSubendocardium,
                           final Double intervalMillis,
                           final Double intensityCalibrationFactor,
                           final Integer recoveryMillis,
                           final Integer timeBetweenImagesMillis,
                           final int frameAtContrastArrival,
                           final Class<? extends DCEMRIModel> perfusionModelClass,
                           final Integer frameAtAIFMin,
                           final Integer nFramesTissueLag,
                           final boolean correctSaturation,
                           final double flipAngleRadians,
                           final int nLines)
   {
      super(contiguous, nContrasts, percentSubendocardium, false);

      // A non-null blood T1 takes precedence and the supplied calibration factor is discarded. The
      // factor will then be calculated in setPsi. With correctSaturation true, recoveryMillis must
      // be non-null, and either intervalMillis or intensityCalibrationFactor must be given.
      if (intervalMillis != null)
      {
         this.bloodR1 = 1.0 / (intervalMillis / 1000.0);
         this.intensityCalibrationFactor = null;
      }
      else
      {
         this.bloodR1 = null;
         this.intensityCalibrationFactor = intensityCalibrationFactor;
      }
      if (recoveryMillis == null)
      {
         this.tRec = null;
      }
      else
      {
         this.tRec = recoveryMillis / 1000F;
      }
      // timeBetweenImagesMillis is unboxed here, so it must not be null.
      this.dt = timeBetweenImagesMillis / 1000F;
      this.perfusionModelClass = perfusionModelClass;
      this.frameAtAIFMin = frameAtAIFMin;
      this.frameAtContrastArrival = frameAtContrastArrival;
      this.nFramesTissueLag = nFramesTissueLag;
      this.correctSaturation = correctSaturation;
      this.flipAngleRadians = flipAngleRadians;
      this.nLines = nLines;
   } // constructor

   /**
    * Gets a cardiac perfusion model from a specified String.
    *
    * @param modelString the model name.
    * @return a perfusion model class
    * @throws InvalidArgumentException if model could not be decoded from the string.
    */
   private Class<? extends DCEMRIModel> getPerfusionModelClass(final String modelString)
      throws InvalidArgumentException
   {
      // The model name is matched case-insensitively against each model's getModelName().
      if (modelString.equalsIgnoreCase(OneCmptModel.newInstance().getModelName()))
      {
         return OneCmptModel.class;
      }
      if (modelString.equalsIgnoreCase(FermiModel.newInstance().getModelName()))
      {
         return FermiModel.class;
      }

      throw new InvalidArgumentException("unrecognised cardiac perfusion model (" + modelString + "); "
         + "must be either " + OneCmptModel.newInstance().getModelName()
         + " or "
         + FermiModel.newInstance().getModelName());
   }

   /**
    * Performs the perfusion fitting for each slice.
    *
    * @param frame             the parent frame. If null, then no graphs are plotted.
    * @param dividers          computed dividers for the left ventricle.
    * @param endoEpicardiumSplitPercent
    *                          percentage thickness of the endocardium, or null.
    * @param rois              the ROIs for each slice.
    * @param inputImages       the input image data.
    * @param contiguous        true if there is contiguous coverage of the heart.
    * @param nTimePoints       number of time points. All images must have the same value.
    * @param nRows             number of rows in all the images.
    * @param nCols             number of columns in all the images.
    * @param pixelSizeX        the x-size of the pixels.
    * @param pixelSizeY        the y-size of the pixels.
    * @param sliceSpacing      the spacing from one slice to the next.
    * @param worker            if not null, a MonitorWorker monitoring the thread in which this operation
    *                          is run. This can be used to stop the thread.
    * @throws CancelledException       if the analysis was cancelled.
    * @throws InvalidArgumentException if the analysis could not be performed with the supplied arguments.
    */
   @Override
   public void doAnalysis(CardiacAnalysisFrame frame,
                          RadialDivider[] dividers,
                          Integer endoEpicardiumSplitPercent,
                          ROI[][][] rois,
                          ReadableImage[] inputImages,
                          boolean contiguous,
                          int nTimePoints,
                          int nRows,
                          int nCols,
                          float pixelSizeX,
                          float pixelSizeY,
                          float sliceSpacing,
                          MonitorWorker worker)
      throws CancelledException, InvalidArgumentException, InvalidImageException
   {
      this.inputImages = inputImages;
      this.endoEpicardiumSplitPercent = endoEpicardiumSplitPercent;

      try
      {
         DataTable[] intensities = Intensities.getIntensities(frame,
                                                              dividers,
                                                              endoEpicardiumSplitPercent,
                                                              rois,
                                                              inputImages,
                                                              contiguous,
                                                              nTimePoints,
                                                              nRows,
                                                              nCols,
                                                              pixelSizeX,
                                                              pixelSizeY,
                                                              worker);

         final DataTable[] perfusionGraphDataSets = new DataTable[intensities.length];
         this.perfusionDataSets = new DataTable[intensities.length];
         this.bestLags = new int[intensities.length];

         int slice = 0;
         for (DataTable dataSet : intensities)
         {
            // Without a Fermi-model AIF minimum, the fit and the AIF use every frame through the
            // last one.
            int aifFrame = nTimePoints - 1;
            if (this.frameAtAIFMin != null)
            {
               aifFrame = this.frameAtAIFMin;
            }

            // get the ROI with the AIF
            int nAIFs = 0;
            // The AIF is the row whose label starts with "ROI". A slice may have at most one such
            // row. A slice with none borrows the first "ROI" row found in the other slices, in
            // slice order. The null check below stops later matches from replacing it.
            double[] aifValues = null;
            final int nRoiValues = dataSet.getRowCount();
            for (int roi = 0; roi < nRoiValues; roi++)
            {
               final String roiName = dataSet.getRowLabel(roi);
               if (roiName.startsWith("ROI"))
               {
                  nAIFs++;
                  aifValues = dataSet.getRowValues(roi);
               }
            }
            if (nAIFs > 1)
            {
               throw new InvalidArgumentException("for slice " + (slice + 1) + ", you may only provide one ROI for the arterial input function");
            }
            else if (nAIFs == 0)
            {
               // no AIF in this slice - look in the other slices
               for (DataTable otherDataSet : intensities)
               {
                  if (otherDataSet != dataSet)
                  {
                     final int otherNRoiValues = otherDataSet.getRowCount();
                     for (int roi = 0; roi < otherNRoiValues; roi++)
                     {
                        final String otherRoiName = otherDataSet.getRowLabel(roi);
                        if (otherRoiName.startsWith("ROI") && aifValues == null) // found an AIF somewhere else
                        {
                           aifValues = otherDataSet.getRowValues(roi);
                        }
                     }
                  }
               }
            }
            if (aifValues == null)
            {
               throw new InvalidArgumentException("for slice " + (slice + 1) + ", there are no ROIs for the arterial input function");
            }

            if (this.correctSaturation)
            {
               // This must run before getDeltaR1 whenever correction is on. It builds the
               // calibration splines and, if needed, the calibration factor that getDeltaR1
               // divides by.
               this.setPsi(aifValues,
                           this.tRec,
                           this.flipAngleRadians,
                           this.nLines);
            }

            // The AIF itself is always taken with no lag. Only the tissue curves are shifted by
            // the lags tried below.
            final float[] aifDifferences = this.getDeltaR1(aifValues,
                                                            this.getSPre(aifValues),
                                                            aifFrame,
                                                            0,
                                                            this.correctSaturation,
                                                            this.flipAngleRadians,
                                                            this.nLines);

            final ArterialInputFunction aif = ArterialInputFunction.fromSamples(this.dt,
                                                                                aifDifferences);

            // find Lag
            float bestRMSError = Float.MAX_VALUE;

            // Unless a lag was specified, every lag from 0 to MAX_LAG - 1 (0 to 5) is tried, and the first lag with the lowest
            // weighted RMS error wins. Ties keep the smaller lag. If every lag scores
            // Float.MAX_VALUE, infinity or NaN, no comparison succeeds and the slice's lag stays
            // at the array default of 0. The scoring calls pass null tables, so nothing is
            // recorded until the final fit below.
            for (int lag = 0; lag < MAX_LAG && this.nFramesTissueLag == null; lag++)
            {
               if (worker != null)
               {
                  worker.checkCancelled("Estimating lag ...");
               }
               final float rmsError = this.fitAll(this.perfusionModelClass,
                                                  aifFrame,
                                                  lag,
                                                  aif,
                                                  dataSet,
                                                  null,
                                                  null,
                                                  worker);
               if (rmsError < bestRMSError)
               {
                  bestRMSError = rmsError;
                  this.bestLags[slice] = lag;
               }
            } // lag loop
            if (this.nFramesTissueLag != null) // lag specified - use it rather than fitting
            {
               this.bestLags[slice] = this.nFramesTissueLag;
            }

            // now run the DCE fitting code for real, and get the results with the correct lags
            final int nTimePointsToGraph = dataSet.getColumnCount() - this.frameAtContrastArrival - this.bestLags[slice] + 1;
            // This matches the number of values getDeltaR1 returns for the tissue at the best lag
            // once the end of the data is reached. The AIF minimum cap below equals its
            // untruncated count, frameAtAIFMin - frameAtContrastArrival + 2. For example, with 40
            // frames, contrast at 7, lag 2 and AIF minimum 29, the cap gives min(32, 24) = 24
            // labels.
            int maxTimePoints = nTimePointsToGraph;
            if (this.frameAtAIFMin != null)
            {
               final int aifMinTimePoints = this.frameAtAIFMin - this.frameAtContrastArrival + 1 + 1; // add 1 for the zero frame
               // cap number of graph points at position of AIF minimum
               if (aifMinTimePoints < nTimePointsToGraph)
               {
                  maxTimePoints = aifMinTimePoints;
               }
            }

            final String[] graphTimePointLabels = new String[maxTimePoints];
            for (int i = 0; i < maxTimePoints; i++)
            {
               graphTimePointLabels[i] = Integer.toString(i + 1);
            }

            // truncate the AIF differences to the number of points that will actually be used
            float[] truncatedAIFDifferences = aifDifferences; // assume no truncation
            // The AIF was built with lag 0 and can be longer than the tissue curves. It is cut to
            // the label count so that every row in the graph table has one value per label.
            if (maxTimePoints < aifDifferences.length) // truncation necessary
            {
               truncatedAIFDifferences = Arrays.copyOf(aifDifferences, maxTimePoints);
            }

            final DataTable perfusionGraphDataSet;
            if (this.correctSaturation)
            {
               perfusionGraphDataSet = new DataTable("Slice " + (slice + 1) + " Delta R1",
                                                     "Time point->",
                                                     graphTimePointLabels,
                                                     LocaleIndependentFormats.THREE_DP_FORMAT);
            }
            else
            {
               perfusionGraphDataSet = new DataTable("Slice " + (slice + 1) + " Delta S",
                                                     "Time point->",
                                                     graphTimePointLabels,
                                                     LocaleIndependentFormats.THREE_DP_FORMAT);
            }
            perfusionGraphDataSet.addRow("AIF", truncatedAIFDifferences);

            this.perfusionDataSets[slice] = new DataTable("Slice " + (slice + 1),
                                                          "Segment",
                                                          new String[]{"Perfusion (ml/min/ml)"},
                                                          LocaleIndependentFormats.THREE_DP_FORMAT);

            // carry out the fit again and save the fitted results and parameters
            if (worker != null)
            {
               worker.checkCancelled("Calculating perfusion ...");
            }
            this.fitAll(this.perfusionModelClass,
                        aifFrame,
                        this.bestLags[slice],
                        aif,
                        dataSet,
                        perfusionGraphDataSet,
                        this.perfusionDataSets[slice],
                        worker);

            perfusionGraphDataSets[slice] = perfusionGraphDataSet;
            slice++;
         } // loop over slices

         // plot the Delta S or Delta R1 graphs
         if (frame != null)
         {
            // Any failure while plotting is reported to the frame but does not abort the analysis.
            // The per-slice results above are already stored.
            try
            {
               int i = 1; // slice number

               for (DataTable perfusionGraphDataSet : perfusionGraphDataSets)
               {
                  // display the graph
                  GraphWindow perfusionGraph = new GraphWindow("Slice " + i,
                                                               frame,
                                                               null,
                                                               true,
                                                               true,
                                                               false);

                  perfusionGraph.graphPanel.setXLabel("Time point");

                  if (this.correctSaturation)
                  {
                     perfusionGraph.graphPanel.setYLabel("Delta R1");
                  }
                  else
                  {
                     perfusionGraph.graphPanel.setYLabel("Delta S");
                  }
                  perfusionGraph.setReadout(GridMode.X_ONLY,
                                            "Time point=",
                                            null,
                                            null,
                                            null);
                  perfusionGraph.graphPanel.addSeriesFrom(perfusionGraphDataSet);

                  // position sensibly on the screen
                  FrameUtils.centreComponent(perfusionGraph,
                                             frame);
                  // Each graph is shifted a further 10 pixels per slice from the centre, so the
                  // windows cascade instead of stacking exactly.
                  final Point p = perfusionGraph.getLocation();
                  p.translate(i * 10,
                              i * 10);
                  perfusionGraph.setLocation(p);
                  FrameUtils.makeFullyVisible(perfusionGraph);

                  perfusionGraph.setVisible(true);
                  i++;
               }
            }
            catch (Exception e)
            {
               frame.showError("could not plot graphs: " + e.getMessage());
               frame.showStatus("could not plot graphs");
               e.printStackTrace();
            }
         }
      }
      finally
      {
         // The indeterminate progress monitor is closed even when the analysis is cancelled or
         // throws.
         if (worker != null)
         {
            if (worker.indeterminateMonitor != null)
            {
               worker.indeterminateMonitor.close();
            }
         }
      }

      // Both values are non-null only when the factor was calculated from the blood T1 in setPsi,
      // so only then is it recorded as calculated.
      if (this.bloodR1 != null && this.intensityCalibrationFactor != null)
      {
         info.add("Calculated intensity calibration factor=" +
                     LocaleIndependentFormats.SIX_DP_FORMAT.format(this.intensityCalibrationFactor));
      }
   } // doAnalysis() method

   @Override
   public void reportAnalysis(CardiacAnalysisFrame frame)
   {
      try
      {
         ReportGenerator reportGenerator = null;
         // This reads the first input image, so doAnalysis must have run first. The report file
         // name gets the "_perfusion" suffix.
         String baseFilename = ImageName.addSuffix(inputImages[0].getSuggestedFileName(), "_" + getOptionName());
         if (frame == null) // no GUI frame owner
         {
            if (this.pdfReport)
            {
               if (this.verbose)
               {
                  if (this.bloodR1 != null && this.intensityCalibrationFactor != null)
                  {
                     System.out.println("Cardiac: calculated intensity calibration factor=" +
                                           LocaleIndependentFormats.SIX_DP_FORMAT.format(this.intensityCalibrationFactor));
                  }
               }
               reportGenerator = new PdfReportGenerator(this.getAnalysisName(),
                  new File(ImageName.addExtension(baseFilename, ".pdf")));
            }
            else // text report
            {
               reportGenerator = new TextReportGenerator(this.getAnalysisName(), System.out);
            }
         }
         else // there is a GUI that should be the owner of any dialogs
         {
            reportGenerator = ReportGenerator.getInstance(frame,
                                                          this.info,
                                                          this.getAnalysisName(),
                                                          baseFilename);
            // A null generator here means the user cancelled report generation in the dialog. The
            // report is then skipped.
            if (reportGenerator == null)
            {
               frame.showStatus("report generation cancelled");
            }
         }

         if (reportGenerator != null)
         {
            this.writePerfusionReport(frame,
        		                        reportGenerator,
                                      this.inputImages,
        		                        this.perfusionDataSets,
        		                        this.bestLags,
        		                        this.info,
        		                        this.endoEpicardiumSplitPercent);
         }
      }
      catch (IOException | DocumentException e)
      {
         if (frame != null)
         {
            frame.showError("could not create report: " + e.getMessage());
            frame.showStatus("could not create report");
         }
         else
         {
            System.err.println("Cardiac: WARNING: could not create report: " + e.getMessage() + ".");
         }
      }
   } // reportAnalysis() method

   /**
    * Fits the perfusion model to all the non-AIF curves of one slice, each in its own thread.
    *
    * @param perfusionModelClass   the perfusion pharmacokinetic model.
    * @param frameAtAIFMin         the last frame used in the fit.
    * @param lag                   the number of frames of lag between the AIF and the tissue.
    * @param aif                   the arterial input function.
    * @param sliceData             the signal intensity curves for the slice.
    * @param resultTable           if not null, this DataTable has rows added to it with the data and fitted curves.
    * @param perfusionResults      if resultTable is not null, this DataTable has rows added to it with the fitted perfusion.
    * @param worker                if not null, a MonitorWorker monitoring the thread in which this operation is run. This can be used to stop the thread.
    * @return the RMS error of the fit (averaged over all curves and frames).
    * @throws CancelledException if the fitting was cancelled.
    * @throws InvalidArgumentException
    *                              if the fitting could not be performed with the supplied arguments.
    */
   private float fitAll(final Class<? extends DCEMRIModel> perfusionModelClass,
                        final int frameAtAIFMin,
                        final int lag,
                        final ArterialInputFunction aif,
                        final DataTable sliceData,
                        final DataTable resultTable,
                        final DataTable perfusionResults,
                        final MonitorWorker worker)
      throws CancelledException, InvalidArgumentException
   {
      final int nROIs = sliceData.getRowCount();

      float sumResidualSquares = 0f;
      int nValuesAddedToResidualSquares = 0; // the number of time points that were added to sumResidualSquares.

      // assemble all the curves requiring DCE-MRI fitting
      final List<DCEFitThread> lMTasks = new ArrayList<>(nROIs);

      // All non-AIF curves are started before any is joined, so the fits run concurrently. Rows
      // labelled with the "ROI" prefix are the AIF and are never fitted.
      for (int curveIndex = 0; curveIndex < nROIs; curveIndex++)
      {

         final String analysisName = sliceData.getRowLabel(curveIndex);
         if (!analysisName.startsWith("ROI")) // skip the AIF ROIs
         {

            final double[] data = sliceData.getRowValues(curveIndex);
            // A curve whose fit cannot even be set up is scored with Float.MAX_VALUE, as a failed
            // result is below. That way a lag where fits fail loses to one where they succeed.
            try
            {
               // fit each curve in its own thread
               final DCEFitThread task = new DCEFitThread(this,
                                                          analysisName,
                                                          perfusionModelClass,
                                                          aif,
                                                          this.dt,
                                                          data,
                                                          frameAtAIFMin,
                                                          lag,
                                                          this.correctSaturation,
                                                          this.flipAngleRadians,
                                                          this.nLines,
                                                          worker);
               task.start();
               lMTasks.add(task);
            }
            catch (NotFittedException e)
            {
               // the fit could not be set up
               sumResidualSquares += Float.MAX_VALUE;
            }
         }
   }

      // get results
      try
      {
         // Results are collected in the order the threads were started, so table rows follow the
         // slice's row order. The cancellation check runs before each join. When it fires, every
         // started thread is cancelled and the exception is rethrown.
         for (final DCEFitThread analysisThread : lMTasks)
         {
            if (worker != null)
            {
               worker.checkCancelled("Calculating perfusion ... ");
            }
            // wait for the thread to finish, then get the result
            try
            {
               analysisThread.join();
            }
            catch (InterruptedException ie)
            {
               System.err.println(" interrupted!");
               Thread.currentThread().interrupt();
               sumResidualSquares += Float.MAX_VALUE;
               continue;
            }
            final AbstractDynamicContrastResult result = analysisThread.getResult();
            if (result != null)
            {
               final float[] fittedValues = result.getFittedCurve();
               final float rmsValues = result.getRMSError();

               // use weighted mean approach to averaging RMS error calculated for each curve
               final float[] thisROIDeltaR1 = analysisThread.getDeltaR1();
               sumResidualSquares += (rmsValues * rmsValues * thisROIDeltaR1.length);
               nValuesAddedToResidualSquares += thisROIDeltaR1.length;

               if (resultTable != null)
               {
                  resultTable.addRow(analysisThread.analysisName,
                                     thisROIDeltaR1,
                                     Color.RED,
                                     UIScaling.SCALED_BASIC_STROKE);

                  resultTable.addRow(analysisThread.analysisName + "fit",
                                     fittedValues,
                                     Color.GREEN,
                                     UIScaling.SCALED_BASIC_STROKE);
                  // The first fitted parameter is the value reported as perfusion in ml/min/ml.
                  // This table must be non-null whenever resultTable is non-null.
                  perfusionResults.addRow(analysisThread.analysisName,
                                          new float[]{result.getFittedVarValues()[0]},
                                          Color.BLACK,
                                          UIScaling.SCALED_BASIC_STROKE);
               }
            }
            else // add a residual of Float.MAX_VALUE for the results that failed wholesale.
            {
               sumResidualSquares += Float.MAX_VALUE;
            }
         }

         // Each curve's RMS error is weighted by its number of points, so the result is the RMS
         // over all points of all curves. For example, a curve with RMS 2 over 10 points and one
         // with RMS 1 over 30 points give sqrt((40 + 30) / 40), about 1.32. A curve that failed
         // adds Float.MAX_VALUE to the sum but no points, which drives the result very large or
         // infinite.
         return (float) Math.sqrt(sumResidualSquares / nValuesAddedToResidualSquares);
      }
      catch (CancelledException ce)
      {
         // cancel all the fitting threads
         for (final DCEFitThread task : lMTasks)
         {
            task.cancel();
         }
         throw ce;
      }
   } // fitAll() method


   /**
    * Writes a Cardiac MR Perfusion Analysis report to a ReportGenerator.
    *
    * @param frame                  the GUI frame that spawned this command (can be null).
    * @param reportGenerator        the report text generator.
    * @param inputImages            the images to be used as input.
    * @param fittedResults          the fitted perfusion values for each slice.
    * @param bestLags               the best lag values.
    * @param info                   information text.
    * @param endoEpicardiumSplitPercent
    *                               the percentage splits.
    */
   private void writePerfusionReport(final CardiacAnalysisFrame frame,
                                     final ReportGenerator reportGenerator, // the report generator
                                     final ReadableImage[] inputImages,
                                     final DataTable[] fittedResults,
                                     final int[] bestLags,
                                     final List<String> info,
                                     final Integer endoEpicardiumSplitPercent)
   {
      try
      {
         final Font titleFont = new Font();
         titleFont.setStyle(Font.BOLD);

         // put generic report info in first
         reportGenerator.addImageInfo(inputImages[0]);
         reportGenerator.addParagraph(" ");

         super.addInfo(info); // add info about slices

         info.add("Time between image frames=" +
                     LocaleIndependentFormats.NO_DP_FORMAT.format(this.dt * 1000.0f) + " ms");
         info.add("Image frame at contrast arrival=" + Integer.toString(this.frameAtContrastArrival + 1)); // numbering from 1
         if (this.correctSaturation)
         {
            // The blood T1 line is written only when the calibration factor was calculated from
            // it. A supplied factor is reported on its own instead.
            if (this.bloodR1 != null && this.intensityCalibrationFactor != null)
            {
               info.add("Assumed pre-contrast blood T1=" +
                           LocaleIndependentFormats.NO_DP_FORMAT.format((1.0 / this.bloodR1) * 1000.0) + " ms");
            }
            else if (this.intensityCalibrationFactor != null)
            {
               info.add("Supplied intensity calibration factor=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.intensityCalibrationFactor));
            }
            info.add("TRec (saturation recovery time)=" + LocaleIndependentFormats.NO_DP_FORMAT.format(this.tRec * 1000F) + " ms");
            info.add("Flip angle=" + LocaleIndependentFormats.NO_DP_FORMAT.format(this.flipAngleRadians * 180.0 / Math.PI) + " degrees");
            info.add("Number of lines to centre of k-space=" + Integer.toString(this.nLines));
         }
         info.add("Perfusion model=" + this.perfusionModelClass.getSimpleName());
         if (this.frameAtAIFMin != null)
         {
            info.add("Image frame at first-pass minimum=" + Integer.toString(this.frameAtAIFMin + 1)); // numbering from 1
         }
         if (this.nFramesTissueLag != null) // lag was included as an option
         {
            info.add("Lag between AIF and arrival in myocardium=" + Integer.toString(this.nFramesTissueLag));
         }
         else // lag was fitted for each slice
         {
            for (int slice = 0; slice < fittedResults.length; slice++)
            {
               final DataTable fittedResult = fittedResults[slice];
               if (fittedResult != null)
               {
                  info.add("Fitted lag between AIF and arrival in myocardium for slice " + (slice + 1) + "=" + bestLags[slice] +
                              (bestLags[slice] == 1 ? " frame" : " frames")
                         );
               }
            }
         }

         // report what has happened
         for (String s : info)
         {
            reportGenerator.addParagraph(s);
         }

         // count the slices with results
         int nSlicePlots = 0;
         for (DataTable fittedResult : fittedResults)
         {
            if (fittedResult != null)
            {
               nSlicePlots++;
            }
         }

         // write the table for each slice, and collect the transposed tables for the bullseye plot
         final DataTable[] rotatedFittedParams = new DataTable[nSlicePlots];
         double maxValue = -Double.MAX_VALUE;
         int slicePlotIndex = 0;
         for (int slice = 0; slice < fittedResults.length; slice++)
         {
            // see if there was an analysis specified for this slice
            final DataTable fittedResult = fittedResults[slice];
            if (fittedResult != null)
            {
               reportGenerator.addParagraph(" ");
               reportGenerator.addTable(fittedResult);

               // The table is transposed so that each slice becomes one row of segment values for
               // the bullseye plot. Only slices with results take a row.
               rotatedFittedParams[slicePlotIndex] = fittedResult.transpose();

               final DataBounds bounds = fittedResults[slice].getBounds();
               if (bounds.getMaxY() > maxValue)
               {
                  maxValue = bounds.getMaxY();
               }

               slicePlotIndex++;
            }
         }

         // now generate the bullseye plot
         final String bullseyePlotCaption = "Perfusion";

         // The colour scale runs from 0 to the largest perfusion found in any slice.
         reportGenerator.addPicture(BullseyePlot.createPlotFromData(ColourMapping.RED,
                                                                    rotatedFittedParams,
                                                                    0,
                                                                    maxValue,
                                                                    endoEpicardiumSplitPercent),
                                    bullseyePlotCaption, 0.6f);
         reportGenerator.addParagraph(" ");

         reportGenerator.generateReport();

         if (frame != null)
         {
            frame.showStatus("report written");
         }
      }
      catch (IOException | DocumentException e)
      {
         if (frame != null)
         {
            frame.showError("problem writing report: " + e.getMessage());
            frame.showStatus("report has not been saved");
         }
         else
         {
            System.err.println("Cardiac: WARNING: problem writing report: " + e.getMessage() + ".");
         }
      }
   } // writePerfusionReport() method

   @Override
   public SpecifierPanel getSpecifierPanel(CardiacAnalysisFrame frame, String name)
   {
      return new PerfusionSpecifierPanel(frame, name);
   }

   /**
    * Sets calibration data to generate arterial input function values.
    *
    * @param aifSignals the arterial input function signal intensities from the Snapshot FLASH sequence.
    * @param tRec the TRec value in seconds. (Time between saturation pulses.)
    * @param flipAngle flip angle in radians.
    * @param nLines the number of lines to centre of k-space.
    * @throws InvalidArgumentException if the supplied values are not suitable.
    */
   private void setPsi(final double[] aifSignals,
                       final Float tRec,
                       final Double flipAngle,
                       final Integer nLines)
      throws InvalidArgumentException
   {
      // create calibrations
      this.createCalibrations(tRec, flipAngle, nLines);

      // get pre-contrast signal
      final double sPre = this.getSPre(aifSignals);

      // The factor is computed only while it is still null, so the first slice processed with
      // saturation correction fixes it. Later slices reuse it, even though the calibration splines
      // are rebuilt for each slice. Once it is set, both bloodR1 and the factor are non-null. The
      // info and report code relies on that to tell a calculated factor from a supplied one.
      if (this.intensityCalibrationFactor == null) // need to calculate calibration factor
      {
         // find the calibration signal at R1 = bloodR1
         final double blood_S = this.intensityCalibrationSpline.evaluate(this.bloodR1);

         this.intensityCalibrationFactor = sPre / blood_S; // set psi_cal
      }
   } // setPsi method

   /**
    * Gets the pre-contrast signal from the array of signals for a region's images.
    *
    * @param aifSignals the arterial input function signal intensities from the Snapshot FLASH sequence.
    * @return the pre-contrast signal.
    * @throws InvalidArgumentException if there are no pre-contrast frames, or contrast arrival is beyond the last frame.
    */
   final double getSPre(final double[] aifSignals)
      throws InvalidArgumentException
   {
      // At least one pre-contrast frame is needed, and contrast arrival must lie inside the signal
      // array. The result is the plain mean of frames 0 to frameAtContrastArrival - 1. For
      // example, arrival at frame 7 averages 7 frames.
      if (this.frameAtContrastArrival < 1)
      {
         throw new InvalidArgumentException("not enough time points pre-contrast");
      }
      if (this.frameAtContrastArrival >= aifSignals.length)
      {
         throw new InvalidArgumentException("image frame for contrast arrival (" +
                                               (this.frameAtContrastArrival + 1) + ") is beyond the last frame (" + aifSignals.length + ")");
      }

      // find the mean pre-contrast signal over the pre-contrast images
      double S0 = 0.0;
      for (int i = 0; i < this.frameAtContrastArrival; i++)
      {
         S0 += aifSignals[i];
      }
      S0 = S0 / (double) this.frameAtContrastArrival;

      return S0;
   }

   /**
    * Gets the relaxation rate for each of a series of signal measurements.
    * If saturation correction is applied, the values returned will be relaxation rates (Delta R1).
    * If no saturation correction is applied, the values returned will be the change in signal (Delta S).
    * An initial zero is added to the array.
    *
    * @param aifSignals the signal intensities from the Snapshot FLASH sequence.
    * @param sPre the mean pre-contrast signal.
    * @param lastFrame the last frame of interest.
    * @param lagFrames the number of frames by which the signal samples are offset.
    * @param correctSaturation if true, apply a correction for saturation
    * @param flipAngle the flip angle in radians.
    * @param nLines    the number of lines to centre of k-space.
    * @return an array of difference values starting with zero.
    * @throws InvalidArgumentException if there are not enough post-contrast frames, or the signal falls above
    *                                  the saturation point.
    */
   final float[] getDeltaR1(final double[] aifSignals,
                            final double sPre,
                            final int lastFrame,
                            final int lagFrames,
                            final boolean correctSaturation,
                            final double flipAngle,
                            final int nLines)
      throws InvalidArgumentException
   {
      // At least two frames after contrast arrival are needed up to lastFrame.
      if (lastFrame - this.frameAtContrastArrival < 2)
      {
         throw new InvalidArgumentException("not enough time points post-contrast");
      }

      // One element per frame from contrast arrival up to lastFrame inclusive, plus the leading
      // zero. For example, with contrast at frame 7 and lastFrame 29, this gives (29 - 7 + 1) + 1
      // = 24 values.
      final int nFloatValues = (lastFrame - this.frameAtContrastArrival + 1) + 1; // add one for the initial zero

      // is there a suitable tail to the values?
      int maxFrame = this.frameAtContrastArrival + (nFloatValues - 1) + lagFrames;
      // Element i (i >= 1) reads frame frameAtContrastArrival + i - 1 + lagFrames, so the last
      // frame read is maxFrame - 1. When that frame would be past the end, the output is shortened
      // instead. For example, with contrast at 7, 24 wanted values, lag 3 and 32 frames, maxFrame
      // is 33 and nValues becomes 32 - 7 + 1 - 3 = 23. The last frame read is then 7 + 22 - 1 + 3
      // = 31.
      int nValues = nFloatValues;
      if (maxFrame > aifSignals.length) // lag causing read-past-end-of-array
      {
         nValues = aifSignals.length - this.frameAtContrastArrival + 1 - lagFrames;
      }

      final float[] differenceValues = new float[nValues];
      differenceValues[0] = 0.0f;

      // signals beyond the range of the saturation calibration cannot be corrected, so an exception is thrown

      double R1Pre = 0D;
      // Dividing by the calibration factor puts the measured signal on the model's scale before
      // the inverse spline is used. For the AIF itself, the factor was set to sPre / S(bloodR1),
      // so sPreAfterScan equals S(bloodR1) and R1Pre comes back as roughly bloodR1.
      if (correctSaturation)
      {
         // find pre-contrast R1 from spline
         final double sPreAfterScan = sPre / this.intensityCalibrationFactor;
         R1Pre = this.r1CalibrationSpline.evaluate(sPreAfterScan);
      }

      for (int i = 1; i < differenceValues.length; i++)
      {
         if (correctSaturation)
         {
            final double sAfterScan = aifSignals[this.frameAtContrastArrival + i - 1 + lagFrames] / this.intensityCalibrationFactor;
            // A post-contrast signal below the pre-contrast mean gives a Delta R1 of 0 and is not
            // passed through the spline. Only higher signals can trigger the MAX_R1 check.
            if (aifSignals[this.frameAtContrastArrival + i - 1 + lagFrames] < sPre) // signal below pre-contrast - ignore
            {
               differenceValues[i] = 0.0f;
            }
            else // read off R1 from spline
            {
               final double thisR1 = this.r1CalibrationSpline.evaluate(sAfterScan);
               // Signals whose R1 would lie beyond the calibration grid end the whole analysis
               // with an exception rather than being clamped. The message converts the intensity
               // at MAX_R1 back to the measured scale by multiplying by the calibration factor.
               if (thisR1 > MAX_R1)
               {
                  throw new InvalidArgumentException("correction for signal saturation is not possible for this data - " +
                                                        "signal intensity (" + aifSignals[this.frameAtContrastArrival + i - 1 + lagFrames] +
                                                        ") exceeds maximum possible intensity for calibration (" +
                                                        this.intensityCalibrationSpline.evaluate(MAX_R1) * this.intensityCalibrationFactor +
                                                        ")"
                                                    );

               }
               differenceValues[i] = (float) (thisR1 - R1Pre);
            }
         }
         else // subtract pre-contrast signal
         {
            differenceValues[i] = (float) aifSignals[this.frameAtContrastArrival + i - 1 + lagFrames]
               - (float) sPre;
         }

         // Negative differences are clamped to 0 in both modes, so the returned curve is never
         // negative.
         if (differenceValues[i] < 0.0f)
         {
            differenceValues[i] = 0.0f; // set to zero
         }

      }

      return differenceValues;
   } // getDeltaR1() method

   /**
    * Creates the saturation calibration from post-contrast signal intensity to R1 and back again.
    *
    * @param tRec   the TRec value to use.
    * @param flipAngle
    *               the flip angle to use.
    * @param nLines the number of lines to centre of k-space.
    */
   private void createCalibrations(final Float tRec,
                                   final Double flipAngle,
                                   final Integer nLines)
   {
      // assemble calibration data
      final int nCalValues = 101;
      // The calibration grid runs from R1 = 0 to MAX_R1 in 100 equal steps, 1.0 s^-1 apart for
      // MAX_R1 = 100.
      final double[] r1Values = new double[nCalValues];
      final double[] sValues = new double[nCalValues];

      final double range = MAX_R1;
      final double incR1 = range / (double)(nCalValues - 1);

      for (int i = 0; i < nCalValues; i++)
      {
         r1Values[i] = (double)i * incR1;
         sValues[i] = getSRSignal(r1Values[i],
                                  tRec,
                                  flipAngle,
                                  nLines);
      }

      // create splines
      this.intensityCalibrationSpline = NaturalCubicSpline.create(r1Values,
                                                                  sValues);
      // The same arrays are swapped to build the inverse mapping from signal to R1. That inverse
      // is only a function while the signal rises with R1 across the grid.
      this.r1CalibrationSpline = NaturalCubicSpline.create(sValues,
                                                           r1Values);

   } // createCalibrations() method

   /**
    * Gets the saturation-recovery signal intensity for a given value of R1.
    *
    * @param r1 the tissue R1 value in Hertz.
    * @param tRec
    *           the recovery time between saturation pulses in seconds.
    * @param flipAngle
    *           the flip angle in radians.
    * @param nLines
    *           the number of lines to centre of k-space.
    * @return the signal intensity.
    */
   private static double getSRSignal(final double r1,
                                     final Float tRec,
                                     final Double flipAngle,
                                     final Integer nLines)
   {
      // tRec / nLines is the time between k-space lines, so the exponent uses the recovery to each
      // line. For example, tRec 0.1 s with 64 lines gives 0.0015625 s. At R1 = 0 the numerator is
      // 0, so the signal is 0. With nLines = 1 the second factor is 1 - x^0 = 0, so every signal
      // is 0. The flip angle must be non-zero: with a zero angle, denominator1 is 0 at R1 = 0.
      // Saturation correction only reaches here with an angle of at least 1 degree.
      final double arg = StrictMath.exp(-1D * (tRec / nLines) * r1);
      final double numerator = 1 - arg;
      final double denominator1 = 1 - arg * StrictMath.cos(flipAngle);
      final double denominator2 = 1 - StrictMath.pow(arg * StrictMath.cos(flipAngle),
                                                     nLines - 1);
      return numerator * denominator2 / denominator1;
   } // getSRSignal() method

   // test method
   public static void main(String[] argv)
   {
      // The test prints the signal after each line for three T1 values. Passing i*dt as the
      // recovery time and i as the line count keeps the line spacing fixed at dt. The header shows
      // the steady-state signal, which the printed values approach as i grows. The first point (i
      // = 1) is always 0.
      double[] t1s = {1.628, 1.0, 0.1};
      double flipAngle = 10F * Math.PI / 180.0;
      float tr = 100F / 1000F;
      int nPoints = 75;
      float dt = tr / (float)nPoints;
      for (double t1 : t1s)
      {
         System.out.println("# TR=" + dt + " TR/T1=" + dt / t1 +
                               " sig=" + (1D - Math.exp(-dt / t1)) / (1D - Math.cos(flipAngle) * Math.exp(-dt / t1)));
         for (int i = 1; i <= nPoints; i++)
         {
            System.out.println(i * dt + " " + getSRSignal(1D/t1, i*dt, flipAngle, i));
         }
         System.out.println("&");
      }
      System.exit(0);
   } // test main method

} // CardiacPerfusion class
