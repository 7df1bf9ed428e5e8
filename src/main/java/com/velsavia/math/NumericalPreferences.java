package com.velsavia.math;

import java.util.prefs.Preferences;

/**
 * Class for the preferences associated with the numerics classes.
 * <p>
 * In this version, there is just one preference; whether to return a NaN value instead of throwing
 * a NotFittedException if the fit does not complete for whatever reason.
 * <p>
 *   Use setNanOnFitFailure(boolean) to set this preference.
 */
public abstract class NumericalPreferences
{
 /**
  * The name of the root node to use for our preferences.
  */
  static final String PREFERENCES_NODE = "/com/velsavia/numerical";

  /**
   * The key to read getNanOnFitFailure from preferences.
   */
  private static final String NAN_ON_FIT_FAILURE_KEY = "nanOnFitFailure";

  /**
   * Controls whether preferences are enabled.
   */
  public static final boolean ENABLED=false;

  /**
   * Controls whether to return a NaN value instead of throwing a NotFittedException if the fit does not complete for whatever reason.
   * */
  private static boolean nanOnFitFailure;

  // read the preferences for this class:
  static
  {
    // Read once, when the class is loaded. With no stored value the default false applies, so a
    // NotFittedException is thrown.
    Preferences preferences = Preferences.userRoot().node(PREFERENCES_NODE);
    nanOnFitFailure = preferences.getBoolean(NAN_ON_FIT_FAILURE_KEY, false);
  } // static

  /**
   * Gets the current NaN fit failure preference.
   * @return the preference - if set true, then NaN is returned instead of throwing a NotFittedException with an unconverged fit.
   */
  public static boolean isNanOnFitFailure()
  {
    return nanOnFitFailure;
  }

  /**
   * Sets the preference to throw no NotFittedException.
   * @param nanOnFitFailureToSet if set true, this will cause NaN to be returned for the fit result, if the fit does not
   * otherwise complete. If set false, a NotFittedException will be thrown in these circumstances - this is the default.
   */
  public static void setNanOnFitFailure(final boolean nanOnFitFailureToSet)
  {
    // Both the field and the stored preference are updated. The new setting applies at once in
    // this process and is read back when the class is next loaded.
    nanOnFitFailure = nanOnFitFailureToSet;

    Preferences preferences = Preferences.userRoot().node(PREFERENCES_NODE);
    preferences.putBoolean(NAN_ON_FIT_FAILURE_KEY, nanOnFitFailure);
  }
} // NumericalPreferences
