package com.velsavia.image.template;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.util.prefs.Preferences;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Enumeration of image weighting types.
 *
 */
public enum WeightingType
{
   T1("T1/FLAIR"),
   T2("T2"),
   PD("proton density");

   /**
    * The default WeightingType (T1, or WeightingType.T1).
    */
   public static final WeightingType DEFAULT = T1;

   /**
    * Preference key for the WeightingType to process.
    */
   private static final String PREFERENCE_KEY = "weightingType";

   private final static String DESCRIPTION_TEXT; // the description for the options

   /**
    * Enum constants are built before any static block runs, so values() and DEFAULT are ready
    * here. The resulting text is, for example, "... must be one of: "T1" (T1/FLAIR weighted); "T2"
    * (T2 weighted); "PD" (proton density weighted). Default is T1."
    */
   static
   {
      StringBuilder builder = new StringBuilder();
      builder.append("Specifies the weighting of the input image. ");
      builder.append("<type> must be one of: ");
      String[] wordList = new String[WeightingType.values().length];
      int count = 0;
      for (WeightingType i : WeightingType.values())
         wordList[count++] = i.describe();
      builder.append(String.join("; ", wordList));
      builder.append(". Default is " + DEFAULT.name() + ".");
      DESCRIPTION_TEXT = builder.toString();
   }

   public final static Option WEIGHTING_OPTION;

   /**
    * This block must stay after the one that sets DESCRIPTION_TEXT, because static blocks run in
    * textual order.
    */
   static
   {
      // Commons CLI OptionBuilder keeps its settings in shared static state until create consumes
      // and resets them, so these calls must all come just before create.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription(DESCRIPTION_TEXT);
      OptionBuilder.withLongOpt("weighting");
      OptionBuilder.withArgName("type");
      WEIGHTING_OPTION = OptionBuilder.create("wt");
   }

   final String label;

   WeightingType(String label)
   {
      this.label = label;
   }

   /**
    * Gets the WeightingType corresponding to a String.
    *
    * @param tag String tag, must be a member of the WeightingType enum, not case sensitive.
    * @return the WeightingType enum which corresponds to the tag.
    * @throws com.velsavia.util.InvalidArgumentException if the input String is not the exact name of one of the enums (ignoring case).
    */
   public static WeightingType parse(String tag)
         throws InvalidArgumentException
   {
      // The tag is matched against the constant name (toString here is name()), so "t1" parses but
      // the label "T1/FLAIR" does not. A null tag throws.
      if (tag != null)
         for (WeightingType each : WeightingType.values())
            if (each.toString().equalsIgnoreCase(tag))
               return each;

      throw new InvalidArgumentException("invalid image weighting type: " + tag);
   }

   /**
    * Gets the label describing this weighting.
    *
    * @return the label (e.g. "T1/FLAIR").
    */
   public String getLabel()
   {
      return this.label;
   }

   /**
    * Describes this WeightingType.
    *
    * @return a String description which introduces this type, and mentions its label.
    */
   public String describe()
   {
      // For example, "\"T1\" (T1/FLAIR weighted)".
      return "\"" + this.name() + "\" (" + this.label + " weighted)";
   }


   /**
    * Loads a preference into the WeightingType.
    *
    * @param prefs The Preferences object containing the preference.
    * @return the WeightingType enum, or the default if the stored value is invalid.
    */
   public static WeightingType load(Preferences prefs)
   {
      WeightingType result = DEFAULT;
      try
      {
         // Saving uses name() and the default uses toString(), which give the same string here. A
         // missing or unparseable stored value falls back to DEFAULT.
         result = WeightingType.parse(prefs.get(PREFERENCE_KEY, DEFAULT.toString()));
      }
      catch (InvalidArgumentException ignored)
      {
      }

      return result;
   }

   /**
    * Saves this WeightingType to a preferences node.
    *
    * @param prefs         The Preferences object to store the preference in.
    * @param weightingType WeightingType to save.
    */
   public static void save(Preferences prefs, WeightingType weightingType)
   {
      // Stores the constant name, which parse reads back.
      prefs.put(PREFERENCE_KEY, weightingType.name());
   }


   /**
    * Main method for testing.
    */
   public static void main(String[] args)
   {
      System.out.println("Testing " + WeightingType.class.getSimpleName() + ": ");
      for (WeightingType eachType : WeightingType.values())
         try
         {
            // Round-trips each name through parse. Any failure exits with the unit-test failure
            // status.
            System.out.println(eachType.toString() + " (" + eachType.getLabel() + ") -> " + WeightingType.parse(eachType.toString()));
         }
         catch (InvalidArgumentException e)
         {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
         }

      System.out.println("Option description is: ");
      System.out.println(WEIGHTING_OPTION.getDescription());
      System.out.println(WeightingType.class.getSimpleName() + ": PASSED.");
   }
}
