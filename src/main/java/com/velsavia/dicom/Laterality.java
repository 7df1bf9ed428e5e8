package com.velsavia.dicom;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import lombok.SneakyThrows;

/**
 * Image laterality.
 */
public enum Laterality
{
    /**
     * Left.
     */
    LEFT("L", "Left"),

    /**
     * Right.
     */
    RIGHT("R", "Right"),

    /**
     * Both left and right.
     */
    BOTH("B", "Both");

    /**
     * Single-character laterality code.
     */
    private final String code;

    /**
     * Human-readable label.
     */
    final String label;

    /**
     * Key for preference.
     */
    public static final String LATERALITY_KEY = "laterality";

    /**
     * Key for "always ask" preference.
     */
    private static final String ALWAYS_ASK_KEY = "lateralityAlwaysAsk";

    /**
     * Always ask for the laterality by default.
     */
    static final boolean ALWAYS_ASK_DEFAULT = true;

    /**
     * The default laterality.
     */
    private static final Laterality DEFAULT = BOTH;

    /**
     * The options for selecting the laterality.
     */
    private static final String[] LABELS = {LEFT.label, RIGHT.label, BOTH.label};

    /**
     * Private constructor.
     *
     * @param code  single-character laterality code
     * @param label laterality label
     */
    private Laterality(String code, String label)
    {
        // The code is the form saved in preferences. The label is shown to the user and is also
        // accepted by parse.
        this.code = code;
        this.label = label;
    }

    /**
     * Parse a laterality from a string.
     *
     * @param s the string to parse; accepts the single-character code, the enum name
     *          (e.g. "LEFT") or the label (e.g. "Left"), case-insensitive.
     * @return the corresponding {@link Laterality}.
     * @throws InvalidArgumentException if the string does not correspond to a valid laterality.
     */
    public static Laterality parse(final String s)
            throws InvalidArgumentException
    {
        // A null input skips the search and goes straight to the exception.
        if (s != null)
        {
            // Matching ignores case and surrounding whitespace, so " l ", "LEFT" and "left" all
            // give LEFT.
            final String trimmed = s.trim();
            for (Laterality laterality : values())
            {
                if (laterality.code.equalsIgnoreCase(trimmed) ||
                        laterality.name().equalsIgnoreCase(trimmed) ||
                        laterality.label.equalsIgnoreCase(trimmed))
                    return laterality;
            }
        }

        // The message lists only the labels, although codes and enum names are also accepted.
        StringBuilder msg = new StringBuilder("laterality must be one of:");
        for (Laterality laterality: values())
            msg.append(" \"" + laterality.label + "\"");
        throw new InvalidArgumentException(msg.toString());
    }

    /**
     * Load the preferred laterality.
     *
     * @return the preferred laterality, or {@code DEFAULT} if none can be found.
     */
    public static Laterality loadPreferred()
    {
        // A stored value that is missing or cannot be parsed gives BOTH.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        try
        {
            return parse(prefs.get(LATERALITY_KEY, DEFAULT.getCode()));
        }
        catch (InvalidArgumentException e)
        {
            return DEFAULT;
        }
    }

    /**
     * Save the preferred laterality.
     *
     * @param laterality the laterality to save as the new preferred laterality.
     */
    public static void savePreferred(Laterality laterality)
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        // The code is stored, and parse reads it back on load.
        prefs.put(LATERALITY_KEY, laterality.getCode());
    }

    /**
     * Is always ask laterality preference set?
     *
     * @return true if lateralities are always asked
     */
    public static boolean isAlwaysAsk()
    {
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        // When the key has never been set, this returns true.
        return prefs.getBoolean(ALWAYS_ASK_KEY, ALWAYS_ASK_DEFAULT);
    }

    /**
     * Set the always ask laterality preference.
     *
     * @param alwaysAsk if true, then lateralities are always asked.
     */
    public static void setAlwaysAsk(final boolean alwaysAsk)
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        prefs.putBoolean(ALWAYS_ASK_KEY, alwaysAsk);
    }

    /**
     * Ask the user for the laterality.
     *
     * @param parent the parent component, which may be null.
     * @return the selected laterality.
     * @throws CancelledException if the user cancels the prompt.
     */
    @SneakyThrows
    static Laterality ask(final Component parent)
    {
        // The initial choice is LABELS[2], which is "Both". Reordering LABELS would change that
        // default.
        final String selected = (String) JOptionPane.showInputDialog(parent,
                                                                     "Select the correct patient laterality:",
                                                                     "Patient laterality cannot be determined",
                                                                     JOptionPane.QUESTION_MESSAGE,
                                                                     null,
                                                                     LABELS,
                                                                     LABELS[2]);
        // Cancelling or closing the dialog returns null. The CancelledException thrown here
        // escapes undeclared through @SneakyThrows.
        if (selected == null)
            throw new CancelledException("laterality selection cancelled");

        try
        {
            // The selection always comes from LABELS, and parse accepts every label.
            return parse(selected);
        }
        catch (InvalidArgumentException e)
        {
            // should never happen
            return DEFAULT;
        }
    }

    /**
     * Get the label.
     *
     * @return the human-readable label.
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Get the code.
     *
     * @return the single-character laterality code.
     */
    public String getCode()
    {
        return code;
    }

    /**
     * Get a human-readable string representation of this laterality.
     *
     * @return the label.
     */
    @Override
    public String toString()
    {
        // The label is returned rather than the enum name, so parse accepts the result.
        return label;
    }


    /**
     * A unit test for the {@link Laterality} class.
     *
     * @param args the command-line arguments (not used).
     */
    public static void unitTest(final String[] args)
    {
        // The test only prints each value. An exception exits the JVM with the unit-test failure
        // status.
        System.out.println("Testing " + Laterality.class.getName());

        try
        {
            for (Laterality l : values())
                System.out.println("Laterality " + l.name() + " -> \"" + l.getCode() +
                                           "\" (" + l.getLabel() + ")");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println(Laterality.class.getName() + ": *** PASSED ***");
    }
} // end of Laterality enum
