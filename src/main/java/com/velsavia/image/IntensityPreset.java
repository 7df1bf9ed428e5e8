package com.velsavia.image;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Class to manage intensity presets for CT mainly.
 */
public class IntensityPreset
{
    /**
     * Base String for preference name.
     */
    private static final String USER_INTENSITY_PRESETS_PREFERENCE_NAME_ROOT = "userIntensityPreset";

    /**
     * Separator for preference values.
     */
    private static final String SEPARATOR = ":";

    /**
     * User-defined intensity presets.
     */
    private static final List<IntensityPreset> userIntensityPresets =
            initialiseUserIntensityPresets(Preferences.userRoot().node("com/velsavia/image"));

    /**
     * Name.
     */
    final String name;

    /**
     * Display intensity level.
     */
    private final int level;

    /**
     * Display intensity window width.
     */
    private final int width;

    /**
     * Built-in intensity presets.
     */
    private static final IntensityPreset BONE, BRAIN, CHEST, LUNG, MEDIASTINUM, ABDO_SOFT_TISSUE;
    /**
     * Static fields are set in source order, so this block runs after userIntensityPresets is
     * loaded and before BUILT_IN_PRESETS is built. That array must stay below this block or it
     * would hold nulls.
     */
    static
    {
        try
        {
            BONE = new IntensityPreset("Bone", 400, 2000);
            BRAIN = new IntensityPreset("Brain", 50, 75);
            CHEST = new IntensityPreset("Chest", 50, 350);
            LUNG = new IntensityPreset("Lung", -600, 1500);
            MEDIASTINUM = new IntensityPreset("Mediastinum", 40, 400);
            ABDO_SOFT_TISSUE = new IntensityPreset("Abdo soft tissue", 70, 400);
        }
        catch (InvalidArgumentException e)
        {
            // None of these names contains ':', so the constructor's check never fires here.
            // Wrapping in InternalError keeps the checked exception out of class initialisation.
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * An array of built-in intensity presets.
     */
    private static final IntensityPreset[] BUILT_IN_PRESETS =
            new IntensityPreset[] { BONE, BRAIN, CHEST, LUNG, MEDIASTINUM, ABDO_SOFT_TISSUE };


    /**
     * Initialises the userIntensityPresets field.
     *
     * @param preferences the preferences.
     * @return               the user-defined intensity presets.
     */
    private static List<IntensityPreset> initialiseUserIntensityPresets(final Preferences preferences)
    {
        List<IntensityPreset> presets = new LinkedList<IntensityPreset>();

        // If the backing store fails or the node has been removed, presets read before the failure
        // are kept and the rest are dropped. The list may therefore be empty.
        try
        {
            // Keys are read in the order of their numeric suffixes, which is the order they were
            // saved in.
            final String[] keys = preferences.keys();
            Arrays.sort(keys, Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
            for (String key : keys)
            {
                // Only keys with this prefix are read; any other keys in the same node are left
                // alone.
                if (key.startsWith(USER_INTENSITY_PRESETS_PREFERENCE_NAME_ROOT))
                {
                    try
                    {
                        // Entries that parse() rejects with ParseException or NumberFormatException
                        // are skipped.
                        presets.add(parse(preferences.get(key, "")));
                    }
                    catch (ParseException | NumberFormatException e)
                    {
                    } // ignore poorly formed preference names
                }
            }
        }
        catch (BackingStoreException | IllegalStateException e)
        {
        }
        // we just won't have any presets in these circumstances

        return presets;
    }

    /**
     * Constructor for this class.
     *
     * @param name       a String value for this intensity preset.
     * @param level      the display intensity level.
     * @param width      the display intensity window width.
     * @throws InvalidArgumentException if any of the parameters are invalid.
     */
    IntensityPreset(final String name,
                    final int level,
                    final int width)
            throws InvalidArgumentException
    {
        // The name must not contain ':' because toString() writes the fields ':'-separated and
        // parse() demands exactly three fields. A null name throws NullPointerException here.
        if (name.indexOf(":") >= 0)
            throw new InvalidArgumentException("intensity preset name may not contain the character \":\"");

        this.name = name;

        this.level = level;
        this.width = width;
    }

    /**
     * Gets a human readable text representation of this intensity preset.
     *
     * @return a string representation of this intensity preset.
     */
    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder(name);

        // This literal colon must stay in step with SEPARATOR or parse() of a saved preset fails.
        // The space after it is removed by parse()'s trim; e.g. Bone gives "Bone: 400:2000".
        stringBuilder.append(": ");
        stringBuilder.append(Integer.toString(level));
        stringBuilder.append(SEPARATOR);
        stringBuilder.append(Integer.toString(width));

        return stringBuilder.toString();
    }

    /**
     * Gets the minimum intensity value for this preset.
     *
     * @return the minimum intensity value for this preset.
     */
    public int getMin()
    {
        // Integer division truncates, so an odd width loses one: Brain (50, 75) gives 13..87, Lung
        // (-600, 1500) gives -1350..150.
        return level-width/2;
    }

    /**
     * Gets the maximum intensity value for this preset.
     *
     * @return the maximum intensity value for this preset.
     */
    public int getMax()
    {
        return level+width/2;
    }

    /**
     * Gets a List of the built-in intensity presets.
     *
     * @return a List of built-in intensity presets.
     */
    public static List<IntensityPreset> getBuiltInPresets()
    {
        // A fresh list is built on each call, so callers can change it without touching
        // BUILT_IN_PRESETS. Its order matches the array.
        List<IntensityPreset> presets = new ArrayList<IntensityPreset>(BUILT_IN_PRESETS.length);

        for (IntensityPreset preset : BUILT_IN_PRESETS)
        {
            presets.add(preset);
        }

        return presets;
    }

    /**
     * Gets a List of the user-defined intensity presets.
     *
     * @return a List of user-defined intensity presets.
     */
    public static List<IntensityPreset> getUserPresets()
    {
        LinkedList<IntensityPreset> presets;
        synchronized (userIntensityPresets)
        {
            // The snapshot is taken while holding the list's lock and shares the preset objects,
            // so an element of it can be passed to deleteUserPreset().
            presets = new LinkedList<IntensityPreset>(userIntensityPresets);
        }

        return presets;
    }

    /**
     * Gets the List of all intensity presets, built-in and user-defined.
     *
     * @return a List of all intensity presets.
     */
    public static List<IntensityPreset> getAllPresets()
    {
        // Built-ins come first, then user presets. IntensityPresetsMenu lays out its items and
        // maps selection indices in this order.
        List<IntensityPreset> allPresets = new LinkedList<IntensityPreset>();

        allPresets.addAll(getBuiltInPresets());
        allPresets.addAll(getUserPresets());

        return allPresets;
    }

    /**
     * Saves the user-defined presets in the user preferences.
     */
    private static void saveUserPresets()
    {
        Preferences preferences = Preferences.userRoot().node("com/velsavia/image");

        // clear all the old preference values
        try
        {
            // Old keys are cleared first so that, after a deletion, the highest-numbered key from
            // the previous save does not survive and reload the deleted preset.
            for (String key : preferences.keys())
            {
                if (key.startsWith(USER_INTENSITY_PRESETS_PREFERENCE_NAME_ROOT))
                    preferences.remove(key);
            }
        }
        catch (BackingStoreException e)
        {
        } // ignore

        // Keys are renumbered densely from 1 in current list order: userIntensityPreset1,
        // userIntensityPreset2, ...
        int i = 1;
        for (IntensityPreset preset : userIntensityPresets)
        {
            preferences.put(USER_INTENSITY_PRESETS_PREFERENCE_NAME_ROOT+Integer.toString(i), preset.toString());
            i++;
        }
    }

    /**
     * Adds a user-defined preset.
     * @param owner	   the component that invoked this action.
     * @return		   the user-defined preset.
     * @throws CancelledException if the user cancelled the action.
     */
    static IntensityPreset addUserPreset(final Component owner)
        throws CancelledException
    {
        IntensityPresetDialog dialog = new IntensityPresetDialog(owner);
        // The dialog is application-modal, so this blocks until Add succeeds or the dialog is
        // hidden.
        dialog.setVisible(true);
        IntensityPreset preset = dialog.getPreset();		
        // A null preset means the dialog was dismissed without a valid Add.
        if (preset == null)
            throw new CancelledException("cancelled");
        userIntensityPresets.add(preset);
        saveUserPresets();

        return preset;
    }		

    /**
     * Deletes a user-defined preset.
     * @param preset   the preset to delete.
     */
    static void deleteUserPreset(IntensityPreset preset)
    {
        // IntensityPreset does not override equals(), so only the identical object is removed.
        // Pass an element obtained from getUserPresets().
        userIntensityPresets.remove(preset);
        saveUserPresets();
    }	

    /**
     * Create an intensity preset from its String representation.
     *
     * @param s the String representation of the preset.
     * @return                            the intensity preset.
     * @throws java.text.ParseException if the s parameter is not valid.
     */
    private static IntensityPreset parse(final String s)
            throws ParseException
    {
        String line = s.trim();
        // split() drops trailing empty strings, so "a:1:" yields two fields and is rejected.
        // "TestPreset: 100:25" gives "TestPreset", " 100", "25".
        final String[] substrings = line.split(SEPARATOR);
        if (substrings.length != 3)
            throw new ParseException("could not get intensity preset from \"" + line + "\"", 0);

        // get the simple items
        String name = substrings[0].trim();
        // A non-integer field throws NumberFormatException, not ParseException.
        int level = Integer.parseInt(substrings[1].trim());
        int width = Integer.parseInt(substrings[2].trim());

        try
        {
            return new IntensityPreset(name, level, width);
        }
        catch (InvalidArgumentException e)
        {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /**
     * Main method for test purposes.
     * @param args ignored
     */
    public static void main(String[] args)
    {
        System.out.println("Testing " + IntensityPreset.class.getName() + ":");
        System.out.println("Built-in IntensityPresets are:");
        for (IntensityPreset preset : getBuiltInPresets())
        {
            System.out.println("  " + preset);
        }

        System.out.println("User IntensityPresets are:");
        for (IntensityPreset preset : getUserPresets())
        {
            System.out.println("  " + preset);
        }

        String presetString = "TestPreset: 100:25";
        System.out.println("Getting IntensityPreset from String \"" + presetString + "\"");
        try
        {
            IntensityPreset preset = parse(presetString);
            System.out.println("Got IntensityPreset \"" + preset + "\".");

            System.out.println("Retrieving built-in IntensityPresets:");
            for (IntensityPreset p : getBuiltInPresets())
            {
                // Round trip: each built-in's toString() must parse back without error.
                System.out.println(p.toString() + " -> " + parse(p.toString()));
            }

        }
        catch (Exception e)
        {
            System.err.println(IntensityPreset.class.getName() + ": ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.exit(0);
    }
}
