package com.velsavia.filter;

import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Filters a colour image, replacing its RGB values
 * with new values defined by arbitrary expressions. The input RGB values
 * are called "R", "G" and "B".
 */
public class ColourImageFilter implements SpatialFilter
{

   /**
    * Preference name for red filter expression.
    */
   private final static String RED_PREFERENCE_NAME = "red";

   /**
    * Preference name for green filter expression.
    */
   private final static String GREEN_PREFERENCE_NAME = "green";

   /**
    * Preference name for blue filter expression.
    */
   private final static String BLUE_PREFERENCE_NAME = "blue";

   /**
    * Red values evaluation expression.
    */
   private final Expression redExpression;

   /**
    * Green values evaluation expression.
    */
   private final Expression greenExpression;

   /**
    * Blue values evaluation expression.
    */
   private final Expression blueExpression;

   /**
    * Filter "R".
    */
   private final NamedVariable redVar = new NamedVariable("R", 0.0);

   /**
    * Filter "G".
    */
   private final NamedVariable greenVar = new NamedVariable("G", 0.0);

   /**
    * Filter "B".
    */
   private final NamedVariable blueVar = new NamedVariable("B", 0.0);

   /**
    * GUI for ColourImageFilter.
    */
   private static class ColourImageFilterSpecifierPanel extends SpecifierPanel
   {
      /**
       * Text box to enter red filter expression.
       */
      private final ExpressionTextField redTextField;

      /**
       * Text box to enter green filter expression.
       */
      private final ExpressionTextField greenTextField;

      /**
       * Text box to enter blue filter expression.
       */
      private final ExpressionTextField blueTextField;

      /**
       * Creates a new ColourImageFilterSpecifierPanel with the specified name.
       *
       * @param name the name of this SpatialFilterChooser.
       */
      ColourImageFilterSpecifierPanel(String name)
      {
         super(name);
         // The panel uses the same option set that getOptions returns, so the panel and the
         // command line accept the same options.
         this.options = OPTIONS;

         // build the GUI
         ExpressionParser parser = new ExpressionParser();
         // This parser has its own R, G and B variables, used only to check the text typed into
         // the fields. Expressions are parsed again by the filter that getFilter builds.
         List variables = new LinkedList();
         variables.add(new NamedVariable("R", 0.0));
         variables.add(new NamedVariable("G", 0.0));
         variables.add(new NamedVariable("B", 0.0));
         parser.setVariables(variables);
         this.redTextField = new ExpressionTextField(parser,
                                                     this.components,
                                                     RED_FORMULA_OPTION,
                                                     "new value of Red component",
                                                     false,
                                                     RED_PREFERENCE_NAME,
                                                     null,
                                                     null,
                                                     null);
         this.greenTextField = new ExpressionTextField(parser,
                                                       this.components,
                                                       GREEN_FORMULA_OPTION,
                                                       "new value of Green component",
                                                       false,
                                                       GREEN_PREFERENCE_NAME,
                                                       null,
                                                       null,
                                                       null);
         this.blueTextField = new ExpressionTextField(parser,
                                                      this.components,
                                                      BLUE_FORMULA_OPTION,
                                                      "new value of Blue component",
                                                      false,
                                                      BLUE_PREFERENCE_NAME,
                                                      null,
                                                      null,
                                                      null);
      }

      @Override
      protected void save()
      {
         // Saving stops at the first field whose save returns false, so the fields after it keep
         // their previous saved values.
         if (!this.redTextField.save())
            return;
         if (!this.greenTextField.save())
            return;
         this.blueTextField.save();
      }

      @Override
      public SpatialFilter getFilter(ReadableImage image)
      {
         // The filter is rebuilt from the panel's current option values on every call, so each
         // call parses the expressions again.
         return newInstance(this.getOptions(), image);
      }
   }


   // program options
   public static final Option RED_FORMULA_OPTION;

   public static final Option GREEN_FORMULA_OPTION;

   public static final Option BLUE_FORMULA_OPTION;

   private static final Options OPTIONS;

   static
   {
      // OptionBuilder keeps static state between calls, and create() consumes it. Each group of
      // calls must stay together, in order, ending with its own create().
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the expression used to replace the red values in the image.");
      OptionBuilder.withArgName("expression");
      OptionBuilder.withLongOpt(RED_PREFERENCE_NAME);
      // The short options are "red", "grn" and "blu". The long options are the preference names,
      // so green and blue have short and long names that differ.
      RED_FORMULA_OPTION = OptionBuilder.create(RED_PREFERENCE_NAME);

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the expression used to replace the green values in the image.");
      OptionBuilder.withArgName("expression");
      OptionBuilder.withLongOpt(GREEN_PREFERENCE_NAME);
      GREEN_FORMULA_OPTION = OptionBuilder.create("grn");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the expression used to replace the blue values in the image.");
      OptionBuilder.withArgName("expression");
      OptionBuilder.withLongOpt(BLUE_PREFERENCE_NAME);
      BLUE_FORMULA_OPTION = OptionBuilder.create("blu");

      // OPTIONS must be built after all three options exist. Until then they are still null.
      OPTIONS = new Options();
      OPTIONS.addOption(RED_FORMULA_OPTION);
      OPTIONS.addOption(GREEN_FORMULA_OPTION);
      OPTIONS.addOption(BLUE_FORMULA_OPTION);
   }

   /**
    * Returns the ColourImageFilter that was requested from the command line.
    *
    * @param optionsMap a map of String tokens, identifying the command line flags.
    * @param image      the image to be filtered.
    */
   public static ColourImageFilter newInstance(CommandLine optionsMap, ReadableImage image)
   {
      // determine the formulas
      String red = "R";
      // The defaults are identity expressions, so a channel with no option keeps its value. For
      // example, 200 becomes 200/255, then back to 200 after scaling and rounding.
      String green = "G";
      String blue = "B";
      // Options are looked up by their short names, as set by create() above.
      if (optionsMap.hasOption(RED_FORMULA_OPTION.getOpt()))
      {
         red = optionsMap.getOptionValue(RED_FORMULA_OPTION.getOpt());
      }
      if (optionsMap.hasOption(GREEN_FORMULA_OPTION.getOpt()))
      {
         green = optionsMap.getOptionValue(GREEN_FORMULA_OPTION.getOpt());
      }
      if (optionsMap.hasOption(BLUE_FORMULA_OPTION.getOpt()))
      {
         blue = optionsMap.getOptionValue(BLUE_FORMULA_OPTION.getOpt());
      }
      return new ColourImageFilter(red,
                                   green,
                                   blue);
   }

   /**
    * Creates a new ColourImageFilter with the specified parameters.
    *
    * @param redFormula   the expression for the red values.
    * @param greenFormula the expression for the green values.
    * @param blueFormula  the expression for the blue values.
    * @throws InvalidArgumentException if an expression could not be parsed.
    */
   @SneakyThrows
   public ColourImageFilter(String redFormula,
                            String greenFormula,
                            String blueFormula)
   {
      // The parser is given this instance's own variables, so the parsed expressions read redVar,
      // greenVar and blueVar. filterInPlace must set them before each evaluate().
      ExpressionParser parser = new ExpressionParser();
      List variables = new LinkedList();
      variables.add(this.redVar);
      variables.add(this.greenVar);
      variables.add(this.blueVar);
      parser.setVariables(variables);
      // Each formula is parsed separately so the error message names the failing channel. The
      // first failure stops construction. @SneakyThrows lets the undeclared
      // InvalidArgumentException escape.
      try
      {
         this.redExpression = parser.parse(redFormula);
      }
      catch (ExpressionException e)
      {
         throw new InvalidArgumentException("invalid formula for new Red values: " + e.getMessage());
      }
      try
      {
         this.greenExpression = parser.parse(greenFormula);
      }
      catch (ExpressionException e)
      {
         throw new InvalidArgumentException("invalid formula for new Green values: " + e.getMessage());
      }
      try
      {
         this.blueExpression = parser.parse(blueFormula);
      }
      catch (ExpressionException e)
      {
         throw new InvalidArgumentException("invalid formula for new Blue values: " + e.getMessage());
      }
   }

   /**
    * Returns the name of this filter as a String (used when launching from the command line).
    *
    * @return the filter name as "colour".
    */
   public static String getOptionName()
   {
      // FilterSelection calls this static method by reflection, by its exact name, to build the -F
      // help text.
      return "colour";
   }

   /**
    * Returns the command line options that are supported by this filter.
    *
    * @return the command line options.
    */
   public static Options getOptions()
   {
      // FilterSelection also calls this by reflection to list the options in the help text.
      return OPTIONS;
   }

   /**
    * Returns a SpecifierPanel that filters can use to configure, save and retrieve their settings, and return an object with their settings.
    *
    * @param name the name of the filter chooser.
    * @return the SpecifierPanel that will be used for filter selection and configuration.
    */
   public static SpecifierPanel getSpecifierPanel(String name)
   {
      return new ColourImageFilterSpecifierPanel(name);
   }

   /**
    * Returns the name of this filter, suitable for use in graphical interfaces.
    *
    * @return the filter name, as "Colour image filter".
    */
   public static String getName()
   {
      return "Colour image filter";
   }

   /**
    * Filters an image.
    *
    * @param inputImage the input image to filter. Must be a colour image.
    * @return a new WritableImage with this filter applied.
    * @throws InvalidImageException if the inputImage is not a colour image.
    */
   @Override
   public WritableImage filter(final ReadableImage inputImage)
      throws InvalidImageException
   {
      try
      {
         // With no worker and no progress reporting, a cancellation is not expected here, so one
         // is turned into an InternalError.
         return this.filter(inputImage, null, false);
      }
      catch (CancelledException e)
      {
         throw new InternalError("unexpected cancellation: " + e.getMessage());
      }
   }

   /**
    * Filters an image.
    *
    * @param inputImage     the input image to filter. Must be a colour image.
    * @param worker         A SwingWorker that is filtering this image
    * @param reportProgress true if progress (0-100) should be reported using {@link MonitorWorker#publishPercentDone(int)}
    * @return the filtered image.
    * @throws InvalidImageException if the inputImage is not a colour image.
    * @throws CancelledException    if the user cancelled the filter operation.
    */
   @Override
   public WritableImage filter(final ReadableImage inputImage, MonitorWorker worker, final boolean reportProgress)
      throws InvalidImageException, CancelledException
   {
      // The pixel type is checked before getWritableImage is called, so a non-colour input fails
      // without creating an output image.
      if (!inputImage.getStoredPixelDataType().isColourType())
         throw new InvalidImageException(this.getName() + " can only be used to filter colour images");
      // The filtering is done on the image returned by getWritableImage, not on inputImage
      // directly.
      WritableImage outputImage = ImageUtils.getWritableImage(inputImage);
      this.filterInPlace(outputImage, worker, reportProgress);
      return outputImage;
   }

   /**
    * Filters this image in place.
    *
    * @param image The image to which this filter will be applied. The filtered image will overwrite the unfiltered image.
    * @throws InvalidImageException if the image was not a colour image.
    */
   @Override
   public void filterInPlace(WritableImage image) throws InvalidImageException
   {
      try
      {
         this.filterInPlace(image, null, false);
      }
      catch (CancelledException e)
      {
         // this should never occur, since we didn't ask for a progress monitor
         assert false : "unexpected cancellation " + e.getMessage();
      }
   }

   /**
    * Filters an image in place.
    *
    * @param image          the input image to filter. Must be a colour image. Will be overwritten by the filtered image.
    * @param worker         A SwingWorker that is filtering this image
    * @param reportProgress true if progress (0-100) should be reported using {@link MonitorWorker#publishPercentDone(int)}
    * @throws InvalidImageException if the inputImage is not a colour image.
    * @throws CancelledException    if the user cancelled the filter operation.
    */
   @Override
   public void filterInPlace(final WritableImage image, MonitorWorker worker, final boolean reportProgress)
      throws InvalidImageException, CancelledException
   {
      PixelDataType dataType = image.getStoredPixelDataType();
      if (!dataType.isColourType())
         throw new InvalidImageException("can only be used to filter colour images");
      // The pixel array is filtered and then stored back with putPix. The image only gets the new
      // values once putPix is called.
      Object pix = image.getPix(false);
      // The total slice count is passed so that every slice is visited by the flat loop.
      this.filterInPlace(pix, dataType, image.getNCols(), image.getNRows(), image.getTotalNSlices(), worker, reportProgress);
      image.putPix(pix, false);
   }

   /**
    * Filters the input data in place.
    *
    * @param pix      the data to filter. On return, this data will be overwritten with the filtered data.
    * @param type     the pixel data type of the input data.
    * @param nCols    number of columns in the input data.
    * @param nRows    number of rows in the input data.
    * @param nSlices  number of slices in the input data.
    */
   @Override
   public void filterInPlace(final Object pix,
                             final PixelDataType type,
                             int nCols,
                             int nRows,
                             int nSlices)
   {
      try
      {
         this.filterInPlace(pix,
                            type,
                            nCols,
                            nRows,
                            nSlices,
                            null,
                            false);
      }
      catch (CancelledException e)
      {
         // this should never happen
         assert false : "unexpected cancellation " + e.getMessage();
      }
   }

   /**
    * Filters the input data in place.
    *
    * @param pix            the data to filter. The data will be overwritten by the filtered data.
    * @param type           The PixelDataType of the input data.
    * @param nCols          number of columns in the input data.
    * @param nRows          number of rows in the input data.
    * @param nSlices        number of slices in the input data.
    * @param worker         a MonitorWorker that is displaying our progress.
    * @param reportProgress true if progress (0-100) should be reported using {@link MonitorWorker#publishPercentDone(int)}
    * @throws CancelledException if the user cancelled the filter operation.
    */
   @Override
   public void filterInPlace(final Object pix,
                             final PixelDataType type,
                             int nCols,
                             int nRows,
                             int nSlices,
                             MonitorWorker worker,
                             final boolean reportProgress)
      throws CancelledException
   {
      // transform the stored values, one value at a time
      int index = 0;
      // index walks the array with columns fastest, then rows, then slices: index = (k*nRows +
      // j)*nCols + i. For example, with nCols=4 and nRows=3, pixel i=1, j=2, k=1 is at index
      // (1*3+2)*4+1 = 21.
      for (int k = 0; k < nSlices; k++)
      {
         for (int j = 0; j < nRows; j++)
         {
            for (int i = 0; i < nCols; i++)
            {
               Color rgb = type.getColorValue(pix, index);
               // Components are scaled from 0..255 to 0..1, so expressions work on unit values.
               // For example, 51 becomes 0.2.
               this.redVar.setValue((double) rgb.getRed() / 255.0);
               this.greenVar.setValue((double) rgb.getGreen() / 255.0);
               this.blueVar.setValue((double) rgb.getBlue() / 255.0);
               // All three variables are set before any expression is evaluated, so each formula
               // sees the original R, G and B of this pixel, even when it names another channel.
               double newRedValue = this.redExpression.evaluate();
               double newGreenValue = this.greenExpression.evaluate();
               double newBlueValue = this.blueExpression.evaluate();

               // clamp the new values to the range 0 to 1
               if (newRedValue < 0.0)
                  newRedValue = 0.0;
               // The Color constructor throws IllegalArgumentException for components outside
               // 0..255, so out-of-range results must be clamped. For example, exp(B) with B=1
               // gives 2.718, which becomes 1.0. NaN passes both tests, and StrictMath.round turns
               // it into 0.
               if (newRedValue > 1.0)
                  newRedValue = 1.0;

               if (newGreenValue < 0.0)
                  newGreenValue = 0.0;
               if (newGreenValue > 1.0)
                  newGreenValue = 1.0;

               if (newBlueValue < 0.0)
                  newBlueValue = 0.0;
               if (newBlueValue > 1.0)
                  newBlueValue = 1.0;

               // Rounding rather than truncating keeps the identity expressions exact. For
               // example, "0.5*G" with G=200 gives 100/255, which scales to exactly 100. A value
               // of 0.5 gives 127.5, which rounds to 128.
               type.setColorValue(pix,
                                  new Color((int) StrictMath.round(newRedValue * 255.0),
                                            (int) StrictMath.round(newGreenValue * 255.0),
                                            (int) StrictMath.round(newBlueValue * 255.0)),
                                  index);
               // index counts pixels, not array elements. The pixel type maps it to its own
               // storage layout.
               index++;
            }
            if (worker != null)
            {
               if (worker.isCancelled())
                  throw new CancelledException("filter cancelled");
               if (reportProgress)
                  worker.publishPercentDone((int) (100L * ((long) k * nRows + j + 1) / ((long) nSlices * nRows)));
            }
         }
      }
   }

   /**
    * Unit test.
    *
    * @param args command line parameters (ignored).
    */
   public static void main(String[] args)
   {
      System.out.println("Testing " + ColourImageFilter.class.getName());

      try
      {
         // Only parsing is checked here. The formulas cover subtraction, multiplication and a
         // function call. A parse failure reaches the catch below as an InvalidArgumentException.
         ColourImageFilter filter = new ColourImageFilter("1-R", "0.5*G", "exp(B)");
         System.out.println("Created new ColourImageFilter: " + filter);
         System.out.println(ColourImageFilter.class.getName() + " PASSED.");
         System.exit(ExitStatus.NORMAL.getStatus());
      }
      catch (Exception e)
      {
         System.err.println(e.getMessage() + " *** FAILED ***.");
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      System.out.println(ColourImageFilter.class.getName() + " PASSED.");
      System.exit(ExitStatus.NORMAL.getStatus());
   }

}
