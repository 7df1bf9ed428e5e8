package com.velsavia.apps.diffeoregister;

import java.util.prefs.Preferences;

/**
 * The registration cost function.
 */
public enum CostFunction
{
   /**
    * The second argument is the preferences key. Changing it leaves earlier saved selections
    * unmatched, and load then returns DEFAULT.
    */
   RMS_DIFF("RMS difference", "rmsdiff"),
   NORMALISED_CORRELATION("Normalised correlation", "normcorr");

   private static final String PREF_KEY = "costFunction";

   /** The default cost function. */
   public static final CostFunction DEFAULT = CostFunction.NORMALISED_CORRELATION;

   private final String description; // what is displayed in the GUI
   private final String key;         // used as key in Preferences

   CostFunction(final String description, final String key)
   {
      this.description = description;
      this.key = key;
   } // constructor

   /**
    * Loads the cost function from preferences.
    *
    * @param prefs       Preferences to load the current value from.
    * @param defValue the default value to take if no existing entry is found in Preferences.
    *
    * @return the cost function.
    */
   public static CostFunction load(final Preferences prefs, final CostFunction defValue)
   {
      // A stored key that matches no constant yields DEFAULT, not defValue.
      String key = prefs.get(CostFunction.PREF_KEY, defValue.getKey());
      for (CostFunction function : CostFunction.values())
         if (function.getKey().equals(key))
            return function;
      return CostFunction.DEFAULT;
   } // load()

   /**
    * Saves the given cost function.
    *
    * @param function the cost function.
    * @param prefs saves the current value to these preferences.
    */
   public static void save(final CostFunction function, final Preferences prefs)
   {
      // Stores the key, not the description, so a renamed GUI label does not affect saved
      // settings.
      prefs.put(CostFunction.PREF_KEY, function.getKey());
   } // save()

   /**
    * Returns the key for this cost function.
    */
   public String getKey()
   {
      return this.key;
   } // getKey()

   /**
    * Return the description of this cost function.
    */
   @Override
   public String toString()
   {
      return this.description;
   } // toString()

   /**
    * Returns a string describing all the options.
    */
   static String describeOptions()
   {
      // Yields, for example, ' "rmsdiff" (RMS difference) "normcorr" (Normalised correlation)'
      // with a leading space.
      StringBuffer buf = new StringBuffer();
      for (CostFunction function : CostFunction.values())
         buf.append(" \"" + function.getKey() + "\" (" + function.toString() + ")");
      return buf.toString();
   } // describeOptions()

} // CostFunction enum
