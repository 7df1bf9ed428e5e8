package com.velsavia.filter;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Parses spatial filter selection options from the command line.
 */
public abstract class FilterSelection
{
   /**
    * Preference name for filter type.
    */
   private final static String FILTER_TYPE_PREFERENCE_NAME = "filterType";

   /**
    * Default kernel size.
    */
   private final static int DEFAULT_KERNEL_SIZE = 3;

   /**
    * Kernel size command line option.
    */
   static final Option KERNEL_SIZE_OPTION;

   /**
    * 3D filter command line option.
    */
   static final Option THREE_D_OPTION;

   /**
    * Signed distance map filter command line option.
    */
   static final Option SIGNED_OPTION;

   static
   {
      // OptionBuilder keeps static state, and each create() consumes it. The calls for one option
      // must not be split or mixed with another option's calls.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specify the kernel size. The kernel size must be an odd number.");
      OptionBuilder.withLongOpt("kernel");
      OptionBuilder.withArgName("odd-int");
      // This option's text asks for an odd size. getKernelSize enforces that.
      KERNEL_SIZE_OPTION = OptionBuilder.create("K");

      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Specify a 3-D filter (default is 2-D).");
      OptionBuilder.withLongOpt("three-d");
      THREE_D_OPTION = OptionBuilder.create("3");

      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Specify a signed distance map (default is unsigned).");
      OptionBuilder.withLongOpt("signed");
      SIGNED_OPTION = OptionBuilder.create("sig");
   }

   /**
    * List of SpatialFilter classes known to this class. Used to populate the program options.
    */
   final static List<Class<? extends SpatialFilter>> filterClasses = new ArrayList<Class<? extends SpatialFilter>>(7);

   static
   {
      // The static blocks run in source order, so this list is filled before the help-text block
      // below reads it. Each class listed must have static getOptionName() and getOptions()
      // methods. The order here is the order of the help text.
      filterClasses.add(GaussianBlurFilter.class);
      filterClasses.add(MedianFilter.class);
      filterClasses.add(PatchSimilarityFilter.class);
      filterClasses.add(LaplacianFilter.class);
      filterClasses.add(SharpenFilter.class);
      filterClasses.add(SobelFilter.class);
      filterClasses.add(MorphologicalOperator.class);
      filterClasses.add(ColourImageFilter.class);
   }

   /**
    * Returns a list of known filter classes.
    *
    * @return List of known classes that implement SpatialFilter.
    */
   public static List<Class<? extends SpatialFilter>> getKnownClasses()
   {
      // A new list is returned, so callers can change it without changing filterClasses. The
      // initial capacity is only a hint, and the list grows to hold all entries.
      List<Class<? extends SpatialFilter>> result = new ArrayList<Class<? extends SpatialFilter>>(6);
      for (Class<? extends SpatialFilter> clazz : filterClasses)
         result.add(clazz);
      return result;
   }

   // program option
   public static final Option FILTER_SELECTION_OPTION;


   static
   {
      OptionBuilder.hasArg(true);
      OptionBuilder.withLongOpt("filter");
      OptionBuilder.withArgName("filter-name");
      // The option is created without a description. The description is set after the loop, once
      // the full text is known.
      FILTER_SELECTION_OPTION = OptionBuilder.create("F");
      StringBuilder sb = new StringBuilder("Specifies a spatial filter to be applied. Available filters are:" + Platform.LINE_SEPARATOR);

      try
      {
         for (Class<? extends SpatialFilter> clazz : FilterSelection.filterClasses)
         {
            // get the filter option
            sb.append(Platform.LINE_SEPARATOR);
            // invoke(null) works only because these methods are static.
            Object filterOptionName = clazz.getMethod("getOptionName").invoke(null);
            sb.append(filterOptionName + "; options applicable to this filter are: ");

            // loop through the options
            Options filterOptions = (Options) clazz.getMethod("getOptions").invoke(null);
            // getOptions() returns a raw Collection, hence the unchecked cast.
            @SuppressWarnings("unchecked") Collection<Option> options = (Collection<Option>) filterOptions.getOptions();
            for (Option option : options)
            {
               sb.append(Platform.LINE_SEPARATOR);
               sb.append("-" + option.getOpt() + " (--" + option.getLongOpt() + ") ");
            }
         }
      }
      catch (Throwable e)
      {
         // Any reflection failure, such as a missing method, makes this class fail to initialise.
         throw new InternalError(e.getMessage());
      }
      FilterSelection.FILTER_SELECTION_OPTION.setDescription(sb.toString());
   }

   // private constructor ensures no one else can instantiate this
   private FilterSelection()
   {
   }

   /**
    * Parses the command line specification(s) for the kernel size.
    *
    * @param optionsMap a map of String tokens, identifying the command line flags.
    * @return the kernel size, or the default kernel size if no kernel size was specified.
    * @throws InvalidArgumentException if there was an invalid argument on the command line.
    */
   @SneakyThrows
   static int getKernelSize(CommandLine optionsMap)
   {
      // A missing -K option gives the default size of 3.
      int nKernelSlices = DEFAULT_KERNEL_SIZE;
      if (optionsMap.hasOption(KERNEL_SIZE_OPTION.getOpt()))
      {
         try
         {
            nKernelSlices = Integer.parseInt(optionsMap.getOptionValue(KERNEL_SIZE_OPTION.getOpt()));
            // The accepted sizes are the odd numbers 1 to 99. For example, 4 is rejected as even
            // and 101 as too large. A non-number fails in parseInt and is reported below.
            if (nKernelSlices < 1)
               throw new InvalidArgumentException("kernel size must be at least 1");
            if (nKernelSlices % 2 == 0)
               throw new InvalidArgumentException("kernel size must be an odd number");
            if (nKernelSlices > 100)
               throw new InvalidArgumentException("infeasibly large kernel size: " + nKernelSlices);
         }
         catch (NumberFormatException e)
         {
            throw new InvalidArgumentException("illegal kernel size (must be odd integer): " + e.getMessage());
         }
      }
      return nKernelSlices;
   }

   /**
    * Unit test.
    *
    * @param args command line arguments (ignored).
    */
   public static void main(String[] args)
   {
      System.out.println("Testing " + FilterSelection.class.getSimpleName());
      System.out.println("Filter classes are: ");
      for (Class<? extends SpatialFilter> c : FilterSelection.filterClasses)
      {
         System.out.println("  " + c.getSimpleName());
      }
      System.out.println("Program option is " + FILTER_SELECTION_OPTION);
      System.exit(ExitStatus.NORMAL.getStatus());
   }

}
