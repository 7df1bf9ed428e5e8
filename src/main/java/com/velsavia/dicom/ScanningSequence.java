package com.velsavia.dicom;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.prefs.Preferences;
import javax.swing.JOptionPane;

/**
 * The type of MR pulse sequence, as held in the DICOM Scanning Sequence attribute (0018,0020).
 * The constant names are the DICOM defined terms, so they are matched against sequence names and
 * written to DICOM objects as they are.
 *
 */
public enum ScanningSequence
{
    SE("Spin Echo"),
    IR("Inversion Recovery"),
    GR("Gradient Recalled"),
    EP("Echo Planar"),
    RM("Research Mode"),
    DIR("Double Inversion Recovery");

    /**
     * Preferences key for asking the user for the scanning sequence when it is not known.
     */
    private static final String ALWAYS_ASK_KEY = "pulseSequenceAlwaysAsk";

    /**
     * The human-readable description.
     */
    private final String description;

    private ScanningSequence(final String description)
    {
        this.description = description;
    }

    /**
     * Gets the ScanningSequence from its DICOM defined term or its description, ignoring case
     * and surrounding white space.
     *
     * @param s the String to look up.
     * @return the ScanningSequence, or null if the String is none of them.
     */
    public static ScanningSequence fromString(final String s)
    {
        if (s != null)
        {
            final String trimmed = s.trim();
            for (ScanningSequence seq : values())
                if (seq.name().equalsIgnoreCase(trimmed) || seq.description.equalsIgnoreCase(trimmed))
                    return seq;
        }
        return null;
    }

    /**
     * Gets the "always ask pulse sequence" preference.
     *
     * @return true if the user is to be asked for the scanning sequence when it is not known.
     */
    public static boolean isAlwaysAsk()
    {
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        return prefs.getBoolean(ALWAYS_ASK_KEY, true);
    }

    /**
     * Sets the "always ask pulse sequence" preference.
     *
     * @param alwaysAsk if true, the user is asked for the scanning sequence when it is not known.
     */
    public static void setAlwaysAsk(final boolean alwaysAsk)
    {
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        prefs.putBoolean(ALWAYS_ASK_KEY, alwaysAsk);
    }

    /**
     * Finds out whether the user may be asked for the scanning sequence: the preference says to
     * ask, and there is a display or a console to ask on.
     *
     * @return true if the user can be asked.
     */
    public static boolean canAskUser()
    {
        return isAlwaysAsk() && (!GraphicsEnvironment.isHeadless() || System.console() != null);
    }

    /**
     * Asks the user for the scanning sequence on the console, without a dialog.
     *
     * @return the selected scanning sequence, or null if none was selected or there is no console.
     */
    public static ScanningSequence askUser()
    {
        if (System.console() == null)
            return null;

        System.out.print("Scanning sequence is not known; enter one of:");
        for (ScanningSequence seq : values())
            System.out.print(" " + seq.name() + " (" + seq.description + ")");
        System.out.print(": ");
        System.out.flush();
        try
        {
            final String answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
            return fromString(answer);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Asks the user for the scanning sequence with a dialog.
     *
     * @param parent the parent component, which may be null.
     * @return the selected scanning sequence, or null if the dialog was cancelled.
     */
    public static ScanningSequence askUserWithDialog(final Component parent)
    {
        return (ScanningSequence) JOptionPane.showInputDialog(parent,
                                                              "Select the scanning sequence:",
                                                              "Scanning sequence cannot be determined",
                                                              JOptionPane.QUESTION_MESSAGE,
                                                              null,
                                                              values(),
                                                              SE);
    }

    /**
     * Gets the human-readable description.
     *
     * @return the description, e.g. "Spin Echo".
     */
    public String getDescription()
    {
        return this.description;
    }
} // end of ScanningSequence enum
