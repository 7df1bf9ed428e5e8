package com.velsavia.image;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A preset window width and level for displaying intensity-mapped medical images.
 *
 */
public class IntensityPreset
{
  /**
   * Preference key prefix for the user-defined presets.
   */
  private static final String USER_INTENSITY_PRESETS_PREFERENCE_NAME_ROOT = "userIntensityPreset";

  /** separator character */
  private static final String SEPARATOR = ":";

  /**
   * These are blank finals assigned in the static block below, because the constructor throws a
   * checked exception that a field initialiser cannot catch.
   */
  private final static IntensityPreset BONE;
  private final static IntensityPreset BRAIN;
  private final static IntensityPreset CHEST;
  private final static IntensityPreset LUNG;
  private final static IntensityPreset MEDIASTINUM;
  private final static IntensityPreset ABDO_SOFT_TISSUE;

  /**
   * Static initialisers run in textual order, so this block must stay above BUILT_IN_PRESETS. If
   * it were moved below, that array would be built from fields that are still null.
   */
  static
  {
    try
    {
      BONE               = new IntensityPreset("Bone", 400, 2000);
      BRAIN              = new IntensityPreset("Brain", 50, 75);
      CHEST              = new IntensityPreset("Chest", 50, 350);
      LUNG               = new IntensityPreset("Lung", -600, 1500);
      MEDIASTINUM        = new IntensityPreset("Mediastinum", 40, 400);
      ABDO_SOFT_TISSUE   = new IntensityPreset("Abdo soft tissue",70, 400);
    }
    // this should never happen
    catch (InvalidArgumentException e)
    {
      // None of the names above contains ":", so the constructor never throws here. Rethrowing as
      // InternalError only satisfies the checked-exception rule.
      throw new InternalError(e.getMessage());
    }
  } // static intialiser

  /**
   * The built-in presets.
   */
  private final static IntensityPreset[] BUILT_IN_PRESETS =
  {
    BONE,
    BRAIN,
    CHEST,
    LUNG,
    MEDIASTINUM,
    ABDO_SOFT_TISSUE
  };

  /**
   * The user-defined presets.
   */
  private final static List<IntensityPreset> userIntensityPresets = initialiseUserIntensityPresets(Preferences.userRoot().node("com/velsavia/image"));

  /**
   * Gets a list of the stored user-defined intensity presets.
   *
   * @param preferences The preferences node where the presets are stored.
   *
   * @return a list of presets.
   */
  private static List<IntensityPreset> initialiseUserIntensityPresets(Preferences preferences)
  {
    // Only keys carrying the preset prefix are read, so other settings in the same node are left
    // alone. If the store fails or the node is removed, whatever was read so far is kept and class
    // loading goes on.
    List<IntensityPreset> psets = new LinkedList<IntensityPreset>();
    try
    {
      final String[] keys = preferences.keys();
      for (String key : keys)
      {
        if (key.startsWith(USER_INTENSITY_PRESETS_PREFERENCE_NAME_ROOT))
        try
        {
          // An entry that fails the format check is dropped on its own, so one bad stored value
          // does not lose the other presets.
          psets.add(parse(preferences.get(key, "")));
        }
        catch (ParseException | NumberFormatException e)
        {
        } // ignore it
      }
    } // try
    catch (BackingStoreException | java.lang.IllegalStateException e)
    {} // ignore it

    return psets;
  } // initialiseUserIntensityPresets()

  /**
   * The preset name.
   */
  final String name;

  /**
   * The preset level.
   */
  private final int level;

  /**
   * The preset width.
   */
  private final int width;

  /**
   * Constructor.
   *
   * @param name  The preset name.
   * @param level The preset level.
   * @param width The preset width.
   *
   * @throws InvalidArgumentException if the <code>name</code> contains the forbidden character ":".
   */
  IntensityPreset(final String name, final int level, final int width) throws InvalidArgumentException
  {
    // ":" separates the fields of the stored form written by toString(). A name containing it
    // would split into more than three parts and could not be read back by parse().
    if (name.indexOf(SEPARATOR) >= 0)
    {
      throw new InvalidArgumentException("intensity preset name may not contain the character \"" + SEPARATOR + "\"");
    }
    this.name = name;
    this.level = level;
    this.width = width;
  } // Constructor

  /**
   * Gets a String description of this IntensityPreset.
   *
   * @return the String representation.
   */
  public String toString()
  {
    // This text is the stored preference value and also the label in menus and dialogs. For
    // example "Bone: 400:2000" splits on ":" into "Bone", " 400" and "2000", which parse() trims.
    return this.name + ": " + Integer.toString(this.level) + SEPARATOR + Integer.toString(this.width);
  }

  /**
   * Gets minimum intensity value.
   *
   * @return the min.
   */
  public int getMin()
  {
    // Integer division truncates an odd width. Level 50 and width 75 give min 13 and max 87, a
    // span of 74.
    return this.level - this.width / 2;
  }

  /**
   * Gets maximum intensity value,
   *
   * @return the max.
   */
  public int getMax()
  {
    return this.level + this.width / 2;
  }

  /**
   * Gets the built-in IntensityPresets.
   *
   * @return a list of built-in presets.
   */
  public static List<IntensityPreset> getBuiltInPresets()
  {
    // A new list is built on each call, so callers may add to it or remove from it without
    // touching BUILT_IN_PRESETS.
    List<IntensityPreset> presets = new ArrayList<>(BUILT_IN_PRESETS.length);
    for (IntensityPreset preset : BUILT_IN_PRESETS)
    {
      presets.add(preset);
    }

    return presets;
  } // getBuiltInPresets()

  /**
   * Gets the user-defined IntensityPresets.
   *
   * @return a copy of the list of user-defined presets.
   */
  public static List<IntensityPreset> getUserPresets()
  {
    // The copy is taken under the list's lock, so callers can iterate over it without holding that
    // lock.
    synchronized(userIntensityPresets)
    {
      return new LinkedList<IntensityPreset>(userIntensityPresets);
    }
  }

  /**
   * Gets all the IntensityPresets (built-in and user-defined).
   * The user-defined presets come last in the list.
   */
  public static List<IntensityPreset> getAllPresets()
  {
    List<IntensityPreset> psets = new LinkedList<IntensityPreset>();
    psets.addAll(getBuiltInPresets());
    psets.addAll(getUserPresets());

    return psets;
  } // getAllPresets()

  /**
   * Saves the user-defined presets.
   *
   */
  private static void saveUserPresets()
  {
    // Every prefixed key is removed before the list is rewritten from 1. Otherwise, after a
    // delete, the highest old key (for example userIntensityPreset3 when two presets remain) would
    // survive and be loaded again next time.
    Preferences prefs = Preferences.userRoot().node("com/velsavia/image");

    try
    {
      for (String key : prefs.keys())
      {
        if (key.startsWith(USER_INTENSITY_PRESETS_PREFERENCE_NAME_ROOT))
        {
          prefs.remove(key);
        }
      }
    }
    catch (BackingStoreException e)
    {
    } // ignore it

    // Keys follow list order: userIntensityPreset1, userIntensityPreset2, and so on.
    int count = 1;
    for (IntensityPreset pset : userIntensityPresets)
    {
      prefs.put(USER_INTENSITY_PRESETS_PREFERENCE_NAME_ROOT + Integer.toString(count++), pset.toString());
    }

  } // saveUserPresets()

  /**
   * Adds a user preset.
   *
   * @param parent the parent component for the dialog.
   * @return the IntensityPreset.
   * @throws CancelledException if the user cancelled the dialog.
   */
  static IntensityPreset addUserPreset(final Component parent)
          throws CancelledException
  {
    // user defined preset, so get it from them
    IntensityPresetDialog dlg = new IntensityPresetDialog(parent);
    dlg.setVisible(true);

    IntensityPreset pset = dlg.getPreset();
    // A null preset from the dialog means the user cancelled. This is reported by exception, so
    // callers never receive null.
    if (pset == null)
    {
      throw new CancelledException("cancelled");
    }
    // The preset is added before saving so that the same pass writes it out.
    userIntensityPresets.add(pset);
    saveUserPresets();
    return pset;
  } // addUserPreset()

  /**
   * Deletes a user preset.
   *
   * @param preset the IntensityPreset to delete.
   */
  static void deleteUserPreset(final IntensityPreset preset)
  {
    // Removal uses identity, because this class does not override equals(). Callers must pass an
    // instance taken from getUserPresets(), whose copy holds the same objects.
    userIntensityPresets.remove(preset);
    saveUserPresets();
  } // deleteUserPreset()

  /**
   * Gets an IntensityPreset from a String.
   *
   * @param s   The String to parse, in the format <pre>name: level:width</pre>
   * @return the IntensityPreset.
   * @throws java.text.ParseException if an IntensityPreset could not be extracted from the <code>s</code> String.
   */
  private static IntensityPreset parse(String s)
          throws ParseException
  {
    s = s.trim();
    // String.split drops trailing empty fields, so "Name: 10:" gives two elements and is rejected
    // by the length check.
    String[] els = s.split(SEPARATOR);
    if (els.length != 3)
    {
      throw new ParseException("could not get intensity preset from \"" + s + "\"", 0);
    }

    String name = els[0].trim();
    int level = Integer.parseInt(els[1].trim());
    int width = Integer.parseInt(els[2].trim());

    try
    {
      return new IntensityPreset(name, level, width);
    }
    catch (InvalidArgumentException e)
    {
      // Rejecting a name as a ParseException gives callers a single exception type for bad stored
      // text.
      throw new ParseException(e.getMessage(), 0);
    }
  }

  /**
   * Main function for testing.
   */
  public static void main(String[] args)
  {
    System.out.println("Testing " + IntensityPreset.class.getName() + ":");
    System.out.println("Built-in IntensityPresets are:");
    for (IntensityPreset pset : getBuiltInPresets())
    {
      System.out.println("  " + pset);
    }
    System.out.println("User IntensityPresets are:");
    for (IntensityPreset pset : getUserPresets())
    {
      System.out.println("  " + pset);
    }
    String s = "TestPreset: 100:25";
    System.out.println("Getting IntensityPreset from String \"" + s + "\"");
    try
    {
      // test the parse() method
      IntensityPreset preset = IntensityPreset.parse(s);
      System.out.println("Got IntensityPreset \"" + preset + "\".");

      System.out.println("Retrieving built-in IntensityPresets:");
      for (IntensityPreset builtInPreset : getBuiltInPresets())
      {
        // This round trip checks that toString() output is accepted by parse().
        System.out.println(builtInPreset.toString() + " -> " + IntensityPreset.parse(builtInPreset.toString()));
      }
    } // try
    catch (Exception e)
    {
      System.err.println(IntensityPreset.class.getName() + ": ERROR: " + e.getMessage());
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    System.exit(0);
  } // main()

} // class IntensityPreset
