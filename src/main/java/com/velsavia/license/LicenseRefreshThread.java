package com.velsavia.license;

import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;

import java.awt.HeadlessException;

import javax.swing.JOptionPane;

/**
 * Thread class that tries to obtain a local license, and refresh it regularly.
 *
 */
public class LicenseRefreshThread
        extends Thread
{
    /**
     * Sleep period between refresh attempts, in milliseconds.
     */
    private static final int REFRESH_PERIOD_MS = 30000;   // refresh every 30s

    /**
     * The user name.
     */
    private final String userName;


    /**
     * The major version number.
     */
    private final int majorVersion;


    /**
     * Floating license requested?
     */
    private final boolean floating;


    /**
     * Debugging to stdout?
     */
    private final boolean debugEnabled;

    /**
     * The currently running instance.
     */
    private static LicenseRefreshThread runningInstance = null;


    /**
     * Tries to obtain a license.
     * We throw an InstantiationException if this thread is already running.
     *
     * @param userName     the user's name.
     * @param majorVersion the major version number.
     * @param floating     true if a floating local license is requested.
     * @throws InstantiationException if a LocalLicenseClientThread is already running.
     */
    LicenseRefreshThread(final String userName,
                         final int majorVersion,
                         final boolean floating)
            throws InstantiationException
    {
        // Set before the instance check so that this final field is assigned on the path that does
        // not throw.
        this.debugEnabled = License.isDebugEnabled();
        // Only one instance may be constructed. Nothing in this class resets runningInstance, so
        // later attempts throw even after this thread stops.
        if (runningInstance == null)
        {
            this.setName(this.getClass().getSimpleName());
            this.userName = userName;
            this.majorVersion = majorVersion;
            this.floating = floating;
            runningInstance = this;
        }
        else
        {
            throw new InstantiationException("LocalLicenseClientThread already running");
        }
    } // constructor


    /**
     * Runs the thread.
     */
    @Override
    public void run()
    {
        // The first refresh attempt happens one full period (30 s) after the thread starts.
        int sleepPeriod = REFRESH_PERIOD_MS;
        final boolean shouldLog = Platform.isCommandLine();
        while (true)
        {
            // obtain a license
            try
            {
                // An interrupt here offers Retry or Exit before going on to the refresh attempt.
                Thread.sleep(sleepPeriod);   // sleep for a while
            }
            catch (InterruptedException ie)
            {
                if (this.debugEnabled)
                    System.out.println("License debug: ERROR: " + ie.getMessage() + ".");
                if (shouldLog)
                    System.err.println("License: ERROR: " + ie.getMessage() + ".");
                try
                {
                    final Object[] options = {"Retry", "Exit"};
                    final int answer = JOptionPane.showOptionDialog(null,
                            "ERROR: " + ie.getMessage() + ". Retry?",
                            "Licensing Error",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            options,
                            options[0]);
                    // Any answer other than 0 exits, including closing the dialog without
                    // choosing.
                    if (answer != 0) // not "Retry"
                        System.exit(ExitStatus.NO_LICENSE.getStatus());
                }
                catch (HeadlessException he)
                {
                    // With no display there is no way to ask the user, so the program exits.
                    System.exit(ExitStatus.NO_LICENSE.getStatus());
                }
            }
            // After any wake-up the next sleep defaults to 100 ms, so a failed refresh is retried
            // quickly once the user picks Retry. Only a success restores the 30 s period.
            sleepPeriod = 100;
            // A null result means no license could be found.
            if (License.findLicense(this.userName, this.majorVersion, this.floating) == null)
            {
                if (this.debugEnabled)
                    System.out.println("License debug: ERROR: could not refresh license.");
                if (shouldLog)
                    System.err.println("License: ERROR: could not refresh license.");
                try
                {
                    final Object[] options = {"Retry", "Exit"};
                    final int answer = JOptionPane.showOptionDialog(null,
                            "ERROR: could not refresh license. Retry?",
                            "Licensing Error",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            options,
                            options[0]);
                    if (answer != 0) // not "Retry"
                        System.exit(ExitStatus.NO_LICENSE.getStatus());
                }
                catch (HeadlessException he)
                {
                    System.exit(ExitStatus.NO_LICENSE.getStatus());
                }
            }
            else
            {
                sleepPeriod = REFRESH_PERIOD_MS;
            }
        } // while
    } // run()


    /**
     * Simple test program.
     */
    public static void main(String[] args)
    {
        // Test harness: sleeps 31 s so that at least one 30 s refresh runs. Then System.exit ends
        // the otherwise endless refresh loop.
        System.out.println("Testing LocalLicenseClient.");
        String licenseIssuer = null;
        LicenseRefreshThread licenseHandler = null;
        try
        {
            licenseHandler = new LicenseRefreshThread("Jim", 9, false);
            licenseHandler.start();
            System.out.println("LocalLicenseClient: acquired license.");
            try
            {
                Thread.sleep(31000);
            }
            catch (InterruptedException ie)
            {
                System.out.println("interrupted");
            }
            System.out.println("LocalLicenseClient: license relinquished. PASSED.");
        }
        catch (InstantiationException ie)
        {
            System.out.println("License denied: " + ie.getMessage());
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        }

        System.exit(0);

    } // main()

} // class LicenseRefreshThread
