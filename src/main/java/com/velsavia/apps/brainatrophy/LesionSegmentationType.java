package com.velsavia.apps.brainatrophy;

import java.util.prefs.Preferences;

/**
 * Lesion segmentation types for use by BrainAtrophy.
 */
public enum LesionSegmentationType
{
    /** No lesion segmentation. */ NONE,

    /** Automatic lesion segmentation. */ AUTOMATIC,

    /** Lesion segmentation to generate training data. */ GENERATE_TRAINING_DATA;

    /**
     * Changing this key loses previously stored choices, and load then returns defaultType.
     */
    private static final String preferenceKey = "lesionSegmentationType";

    static final LesionSegmentationType defaultType = NONE;


    /**
     * Matching ignores case. An unknown name, or null, gives defaultType, because
     * equalsIgnoreCase(null) is false.
     */
    static LesionSegmentationType fromName(final String name)
    {
        // ignore case
        for (LesionSegmentationType type : LesionSegmentationType.values())
            if (type.name().equalsIgnoreCase(name))
                return type;

        return defaultType; // if no match
    }

    /**
     * Load the lesion segmentation type from persistent storage.
     *
     * @param store the Preferences node the settings were put into.
     */
    static LesionSegmentationType load(final Preferences store)
    {
        // A missing key reads as defaultType's name.
        return LesionSegmentationType.fromName(store.get(preferenceKey, defaultType.name()));
    }

    /**
     * Save the lesion segmentation type to persistent storage.
     *
     * @param store the Preferences node to save the settings into.
     * @param type  the lesion segmentation type to save.
     */
    static void save(final Preferences store,
                     final LesionSegmentationType type)
    {
        // The constant's name is stored, so renaming a constant makes older stored values load as
        // defaultType.
        store.put(preferenceKey, type.name());
    }

} // enum LesionSegmentationType
