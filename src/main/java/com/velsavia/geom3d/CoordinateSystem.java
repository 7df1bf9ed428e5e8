package com.velsavia.geom3d;

import java.util.prefs.Preferences;

/**
 * An enum that defines the set of coordinate systems used to output ROI positions and bounding boxes.
 */
public enum CoordinateSystem
{
    /**
     * Each description serves as toString, as the stored preference value and as the start of the
     * panel button text. All lookups match it by prefix, so no description may be a prefix of
     * another.
     */
    L_P_S("L,P,S",
          "Left, Posterior, Superior"),
    R_A_S("R,A,S",
          "Right, Anterior, Superior"),
    X_Y_Z("x,y,z",
          "column, row and slice");

    /**
     * The name of the Preference that specifies the preferred coordinate system to use.
     */
    private static final String COORDINATE_SYSTEM_PREFERENCE_NAME = "coordSystem";

    /**
     * The default coordinate system.
     */
    static final CoordinateSystem DEFAULT = X_Y_Z;

    /**
     * short description of the coordinate system, suitable for human-readable strings.
     */
    private final String description;

    /**
     * long descriptions for each direction, suitable for tool tips.
     */
    final String longDescription;

    /**
     * Construct an instance of this enum.
     *
     * @param description     short description of the coordinate system, suitable for human-readable strings.
     * @param longDescription A long description of the coordinate system.
     */
    CoordinateSystem(final String description,
                     final String longDescription)
    {
        this.description = description;
        this.longDescription = longDescription;
    }

    /**
     * Gets a CoordinateSystem instance from its String description.
     *
     * @param description the String description.
     * @return the matching CoordinateSystem instance, or the default CoordinateSystem if the String
     * description does not match the start of any CoordinateSystem.
     */
    static CoordinateSystem get(String description)
    {
        // Constants are tried in declaration order and the first prefix match wins. A null
        // description throws NullPointerException, and text that matches none gives DEFAULT.
        for (CoordinateSystem coordinateSystem : CoordinateSystem.values())
        {
            if (description.startsWith(coordinateSystem.toString()))
                return coordinateSystem;
        }

        return DEFAULT;
    }

    @Override
    public String toString()
    {
        return this.description;
    }

    /**
     * Gets the preferred coordinate system.
     *
     * @return the preferred coordinate system
     */
    public static CoordinateSystem getPreferredCoordinateSystem()
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // The preference holds the short description, not the constant name. An edited or unknown
        // stored value falls back to DEFAULT.
        return CoordinateSystem.get(prefs.get(COORDINATE_SYSTEM_PREFERENCE_NAME, DEFAULT.toString()));
    }

    /**
     * Save the preferred coordinate system.
     *
     * @param coordinateSystem the CoordinateSystem.
     */
    public static void savePreferredCoordinateSystem(final CoordinateSystem coordinateSystem)
    {
        // This must stay the same absolute node as in getPreferredCoordinateSystem, or saved
        // choices are never read back.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        prefs.put(COORDINATE_SYSTEM_PREFERENCE_NAME, coordinateSystem.toString());
    }

} // class CoordinateSystem.
