package com.velsavia.platform;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.dorratra.dinkeydongle.DinkeyPro;

/**
 * Class to interact with the Dinkey licensing dongle.
 * <p>
 * A system property can be set to enable additional debug information.
 * To enable the debug info, add option -Ddongle.debug=true on calling command.
 */
class DinkeyDongle
{
    /** The name of the native dongle library. */
    public static final String DONGLE_LIBRARY_NAME = "DPJava64";

    /**
     * Check on the dongle.
     *
     * @return the host ID.
     * @throws IOException if there were errors communicating with the dongle.
     * @throws IOException if the dongle library could not be loaded.
     */
    static String readLicenseId()
            throws IOException
    {
        DinkeyPro dinkeyPro;

        String libPath = Platform.getLibraryPath(DONGLE_LIBRARY_NAME); // null means load from a normal library path
        if (libPath == null)
        {
            logDebug("attempting to load Dinkey dongle library ");
            // Catching Throwable turns a library load failure, such as an Error from native
            // loading, into an IOException, so callers handle a single exception type.
            try
            { // load the dongle library from a normal library path
                dinkeyPro = new DinkeyPro();
            } catch (Throwable e)
            {
                logDebug("could not load Dinkey dongle library: " + e.getMessage());

                throw new IOException("could not load Dinkey dongle library: " + e.getMessage());
            }
        }
        else
        {
            logDebug("attempting to load Dinkey dongle library from " + libPath);
            try
            { // ...otherwise load the library from the returned library path
                dinkeyPro = new DinkeyPro(libPath);
                logDebug("library loaded successfully.");
            } catch (Throwable e)
            {
                logDebug("could not load Dinkey dongle library: " + e.getMessage());

                throw new IOException("could not load Dinkey dongle library: " + e.getMessage());
            }
        }

        // check on licensing status
        dinkeyPro.F = 1;
        dinkeyPro.G = 0;

        int status = dinkeyPro.checkProtection();

        // Any non-zero status counts as failure. The extended code appears in the message only for
        // statuses that errorMessage does not recognise.
        if (status != 0) // failed to find a valid dongle
        {
            logDebug("error accessing Dinkey dongle: " + errorMessage(status, dinkeyPro.V));

            throw new IOException(errorMessage(status, dinkeyPro.V));
        }

        // access the dongle data fields to create the host ID
        String numericSerial = dinkeyPro.getSerial();
        // The ID is the dongle's serial string followed by a fixed value written as four
        // upper-case hex digits.
        int randomNumber;
        randomNumber = 0xc142;
        String hexSerial = Long.toString(randomNumber, 16).toUpperCase();
        String licenseId = numericSerial + hexSerial;

        logDebug("found Dinkey Dongle with license ID " + licenseId);

        return licenseId;
    } // readLicenseId()

    /**
     * Main program, used for testing.
     */
    public static void main(String[] args)
    {
        System.out.println("Checking for Dinkey dongle");
        try
        {
            String licenseId = readLicenseId();
            System.out.println("Dongle found; hostid=" + licenseId);
        } catch (IOException ex)
        {
            System.out.println("No licensing dongle; error=" + ex.getMessage());
        }

        // The program exits with the normal status even when no dongle is found; the outcome
        // appears only in the printed text.
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * Generates a status message for a status code returned by the dongle.
     */
    static String errorMessage(int status,
                               int extendedError)
    {
        // Codes are matched exactly. Any other value falls to the default, which is the only
        // message that includes the extended error.
        switch (status)
        {
            case 0x191:
                return "no dongle detected";
            case 0x193:
                return "wrong type of dongle detected";
            case 0x194:
                return "the dongle is the wrong model";
            case 0x199:
                return "the dongle has not been programmed";
            case 0x19a:
                return "the dongle has an invalid product code";
            case 0x19b:
                return "a licence was not found in the dongle";
            case 0x19d:
                return "the software has not been locked";
            case 0x1a1:
                return "one or more of the parameters in the dongle is incorrect";
            case 0x1a7:
                return "the number of network users has been exceeded";
            case 0x1b3:
                return "DinkeyServer has not been detected on the network";
            case 0x39a:
                return "the software key has expired";
            default:
                return "an error occurred checking the dongle; error=" + status + "; extended error=" + extendedError; // used to report extended error
        }
    }

    /** Value of the system property that enables debugging output if set to "true". */
    private final static boolean DEBUG_ENABLED = (System.getProperty("dongle.debug") != null) &&
            System.getProperty("dongle.debug").equalsIgnoreCase("true");

    /**
     * Utility method to log a debug message.
     * <p>
     * The message will be output via System.err if the dongle.debug system property is set to true.
     */
    public static void logDebug(String msg)
    {
        // DEBUG_ENABLED is read once, when the class loads, so setting dongle.debug later has no
        // effect.
        if (DEBUG_ENABLED)
        {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between threads.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            System.err.println("Debug.Dongle " + dateFormat.format(new Date()) + ": " + msg);
        }
    }

} // class DinkeyDongle
