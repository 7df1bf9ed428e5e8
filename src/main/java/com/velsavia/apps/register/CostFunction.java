package com.velsavia.apps.register;

import java.util.prefs.Preferences;

/**
 * Class to represent the cost functions used for registration.
 *
 */
public enum CostFunction
{
   /**
    * Each key is the string stored in preferences. Renaming a key makes earlier stored values
    * unrecognised, and they then load as the default.
    */
   NORMALISED_CORRELATION("Normalised correlation", "normcorr"),
   CORRELATION_RATIO("Correlation ratio", "corratio"),
   RMS_DIFF("RMS difference", "rmsdiff"),
   MUTUAL_INFO("Mutual information", "mi");

   /** The key for cost function used in the preferences store. */
   private static final String COST_FUNCTION_KEY = "costFunction";

   /** The key for edge matching in the preferences store. */
   private static final String EDGE_MATCHING_KEY = "edgeMatching";

   /** The default cost function to use. */
   public static final CostFunction DEFAULT_COST_FUNCTION = RMS_DIFF;

   final static private boolean DEBUG = false;

   /**
    * A description of this cost function.
    */
   private final String description;

   /**
    * The key used to store the cost function in preferences.
    */
   private final String key;

   /**
    * Constructor - private, so only instances defined as enum are accessible.
    * @param description   a more verbose description of this type.
    */
   private CostFunction(final String description, final String key)
   {
      this.description = description;
      this.key = key;
   }

   /**
    * Loads the cost function to be used for registration, with default if not set.
    * @param preferences   the preferences to load from.
    * @return   the stored cost function, or the default if none is stored.
    */
   public static CostFunction loadCostFunction(final Preferences preferences,
                                               final CostFunction defaultCostFunction)
   {
      // The match is exact and case-sensitive. A missing or unknown stored key returns
      // defaultCostFunction.
      final String storedValue = preferences.get(COST_FUNCTION_KEY, defaultCostFunction.getKey());
      for (final CostFunction costFunction : CostFunction.values())
         if (costFunction.getKey().equals(storedValue))
            return costFunction;
      return defaultCostFunction;
   }

   /**
    * Loads the edge matching flag to be used for registration, with default if not set.
    * @param preferences   the preferences to load from.
    * @return   the value of the edge matching flag.
    */
   public static boolean loadEdgeMatching(final Preferences preferences,
                                          final boolean defaultValue)
   {
      return preferences.getBoolean(EDGE_MATCHING_KEY, defaultValue);
   }

   /**
    * Saves the cost function and the edge matching flag to preferences.
    * @param preferences   the preferences to save to.
    */
   public static void saveSettings(final CostFunction costFunction,
                                   final boolean edgeMatching,
                                   final Preferences preferences)
   {
      // Both values go to the same node under fixed keys, and the load methods read them back from
      // there.
      preferences.put(COST_FUNCTION_KEY, costFunction.getKey());
      preferences.putBoolean(EDGE_MATCHING_KEY, edgeMatching);
   }

   /**
    * Returns the key used to store this cost function in preferences.
    * @return   the key used to store the cost function in preferences.
    */
   public String getKey()
   {
      return this.key;
   }

   /**
    * Returns a description of all possible cost functions, to be used in error messages.
    * @return a description of all possible cost functions, each keyword followed by its description in brackets.
    */
   public static String describeAll()
   {
      // This produces, for example, " \"normcorr\" (Normalised correlation) \"corratio\"
      // (Correlation ratio) ...". Each entry begins with a space.
      final StringBuffer buf = new StringBuffer();
      for (CostFunction costFunction : CostFunction.values())
         buf.append(" \"" + costFunction.getKey() + "\" (" + costFunction.toString() + ")");
      return buf.toString();
   }

   /**
    * Returns a description of the cost function.
    * @return a description of this cost function, using more verbose language than the key.
    */
   @Override
   public String toString()
   {
      // toString gives the description, not the constant name, so valueOf(toString()) does not
      // round-trip. Use getKey or name() for lookups.
      return this.description;
   }
}
