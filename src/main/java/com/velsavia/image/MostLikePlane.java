package com.velsavia.image;

import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Vector3f;

/**
 * Most-like plane enumeration. This enumeration is used to describe the similarity of an image plane to the axial, coronal and
 * sagittal image planes.
 */
public enum MostLikePlane
{
    /**
     * UNKNOWN's display string is upper case, but getInstance(String) ignores case, so "unknown"
     * still parses to UNKNOWN.
     */
    UNKNOWN("UNKNOWN"),
    AXIAL("Axial"),
    SAGITTAL("Sagittal"),
    CORONAL("Coronal");


    /** The most-like plane (axial, sagittal or coronal) */
    private String planeString;

    /** The planes you can choose in a selection GUI */
    private final static MostLikePlane[] SELECTABLE_PLANES = {AXIAL, CORONAL, SAGITTAL};

    /** The name of the preference that stores the most-like plane for future sessions. */
    private final static String PLANE_PREFERENCE_NAME = "mostLikePlane";

    /** The default most-like plane. */
    private final static MostLikePlane DEFAULT_PLANE = AXIAL;


    /**
     * Private constructor.
     */
    private MostLikePlane(String n)
    {
        this.planeString = n;
    }

    /**
     * Looks up a plane by its display string (the toString() form), ignoring case. Throws
     * InvalidArgumentException when nothing matches. A null name throws NullPointerException from
     * equalsIgnoreCase.
     */
    public static MostLikePlane getInstance(String name)
            throws InvalidArgumentException
    {
        for (MostLikePlane plane : MostLikePlane.values())
        {
            if (name.equalsIgnoreCase(plane.planeString))
                return plane;
        }
        throw new InvalidArgumentException("unknown most-like plane \"" + name + "\"");
    }

    /**
     * Get an instance of a MostLikePlane from the direction cosines of the image rows and columns.
     * @param directionCosines the two direction cosines that describe the orientation of the image rows and columns.
     * @return the most-like plane, or UNKNOWN if directionCosines is null.
     */
    public static MostLikePlane getInstance(float[][] directionCosines)
    {
        if (directionCosines == null)
            return MostLikePlane.UNKNOWN;
        // Only rows 0 and 1 are read. Each row must hold at least three floats, because Vector3f
        // reads elements 0 to 2.
        return getInstance(new Vector3f[]{new Vector3f(directionCosines[0]), new Vector3f(directionCosines[1])});
    } // getInstance()

    /**
     * Get an instance of a MostLikePlane from the image orientation cosines.
     * @param imageOrientationCosines the two Vector3fs that describe the orientation of the image rows and columns.
     * @return the most-like plane, or UNKNOWN if imageOrientationCosines is null.
     */
    public static MostLikePlane getInstance(Vector3f[] imageOrientationCosines)
    {
        if (imageOrientationCosines == null)
            return MostLikePlane.UNKNOWN;

        // The cross product of the row and column cosines is the slice normal, and the axis with
        // the largest normal component names the plane: x gives sagittal, y gives coronal, z gives
        // axial. Example: rows (1,0,0) and columns (0,1,0) give the normal (0,0,1), so AXIAL.
        Vector3f crossProduct = new Vector3f();
        // The array needs at least two elements. Parallel or zero vectors give a zero normal,
        // which falls through to AXIAL.
        crossProduct.cross(imageOrientationCosines[0], imageOrientationCosines[1]);
        if (StrictMath.abs(crossProduct.x) > StrictMath.abs(crossProduct.y))
        {
            // axial or sagittal
            if (StrictMath.abs(crossProduct.x) > StrictMath.abs(crossProduct.z)) // sagittal
                return SAGITTAL;
            // Reached when |x| > |y| but |z| >= |x|, so a tie between x and z resolves to AXIAL.
            return AXIAL;
        }
        else
        {
            // coronal or axial
            if (StrictMath.abs(crossProduct.y) > StrictMath.abs(crossProduct.z)) // coronal
                return CORONAL;
            // Reached when |y| >= |x| and |z| >= |y|. Ties with z therefore also resolve to AXIAL.
            return AXIAL;
        }
    } // getInstance()

    /**
     * Get the image orientations cosines (as would be defined in a DICOM tag) for this most-like plane.
     * @return The list of image orientation cosines for this most-like plane, or null if this most-like plane is UNKNOWN.
     */
    public Vector3f[] getImageOrientationPatient()
    {
        // Returns the row cosine, the column cosine and then a unit vector along the normal axis.
        // A fresh array is built on each call, so callers may modify it. Passing the first two
        // back to getInstance gives this same plane.
        switch (this)
        {
            case AXIAL:
                return new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, 1)};
            case SAGITTAL:
                return new Vector3f[]{new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), new Vector3f(1, 0, 0)};
            case CORONAL:
                return new Vector3f[]{new Vector3f(1, 0, 0), new Vector3f(0, 0, -1), new Vector3f(0, 1, 0)};
        } // switch
        return null; // UNKNOWN
    } // getImageOrientationPatient()


    /**
     * Opens a dialog to prompt the user to select a most-like plane.
     *
     * @param parent the parent GUI component for the dialog box.
     * @return the most-like plane selected by the user.
     * @throws com.velsavia.util.CancelledException if the user cancels this dialog box.
     */
    @SneakyThrows
    public static MostLikePlane selectPlane(Component parent)
    {
        // find the node in the preferences tree
        Preferences imPref = Preferences.userRoot().node("com/velsavia/image");

        // retrieve any value for the most-like plane stored in earlier sessions:
        MostLikePlane planeChoice = MostLikePlane.DEFAULT_PLANE;
        try
        {
            // The preference is written with toString(), so it round-trips through
            // getInstance(String). A stored string that matches nothing leaves DEFAULT_PLANE.
            planeChoice = MostLikePlane.getInstance(imPref.get(PLANE_PREFERENCE_NAME, DEFAULT_PLANE.toString()));
        }
        catch (InvalidArgumentException e)
        {
            // do nothing - use default
        }
        // This is the position of the remembered plane in SELECTABLE_PLANES. It stays 0 (AXIAL) if
        // the stored plane is not selectable, for example UNKNOWN.
        int selectedIndex = 0;
        int i = 0;
        for (MostLikePlane plane : SELECTABLE_PLANES)
        {
            if (plane == planeChoice)
                selectedIndex = i;
            i++;
        }

        // The dialog shows each option by its toString(). It returns the chosen array element, or
        // null if the dialog is closed or cancelled.
        planeChoice = (MostLikePlane) JOptionPane.showInputDialog(
                parent,
                "Select the most-like plane:",
                "Imaging modality chooser",
                JOptionPane.QUESTION_MESSAGE,
                (Icon) null,
                SELECTABLE_PLANES,
                SELECTABLE_PLANES[selectedIndex]);

        // The checked exception escapes undeclared through @SneakyThrows. On cancel the stored
        // preference is left unchanged.
        if (planeChoice == null)
            throw new CancelledException("plane selection cancelled");

        // store the user's selected choice in a preference:
        imPref.put(PLANE_PREFERENCE_NAME, planeChoice.toString());

        return planeChoice;
    } // selectPlane()


    @Override
    public String toString()
    {
        // The display string is also the persisted and parsed form. Changing it stops earlier
        // stored preferences from matching.
        return this.planeString;
    }

} // MostLikePlane
