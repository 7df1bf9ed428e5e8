package com.velsavia.apps.mip;

import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.Util;

import java.io.File;

/**
 * The main entry point to the Jim Maximum Intensity Projection (MIP) program.
 */
public class MIP {
    /**
     * Name of this application.
     */
    public static final String NAME = "MIP";

    /**
     * Name of the product.
     */
    private static final String PRODUCT_NAME = "JimTools";

    /**
     * The main entry point to the program.
     *
     * @param args Command line arguments - currently ignored.
     */
    public static void main(String[] args) {
        new MIP(args);
    } // main(String[])

    /**
     * Constructor.
     */
    private MIP(String[] ignored) {

        // initialise the platform
        Platform.initialise();

        // make sure this program is licensed for use on this platform
        License license = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
        // Without a license the program exits before any window opens.
        if (license == null) {
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        }
        Platform.registerProgram(NAME, license);

        // change the startup directory to the preferred one
        File startupDir = Util.getPreferredStartupDirectory();
        if (startupDir != null) {
            if (startupDir.exists()) {
                if (startupDir.isDirectory()) {
                    // Only an existing directory replaces user.dir; otherwise the launch directory
                    // is kept.
                    System.setProperty("user.dir", startupDir.getPath());
                }
            }
        }
        MipFrame frame = new MipFrame();
        frame.setVisible(true);

        // wait for user to exit
        while (!frame.exiting) {
            // wait
            try {
                // Polls every 100 ms until the frame sets exiting; interrupts are ignored, so only
                // that flag ends the wait.
                Thread.sleep(100);
            }
            catch (InterruptedException ie) {
                // ignore
            }
        }

        // An explicit exit ends the JVM even if Swing threads are still alive.
        System.exit(ExitStatus.NORMAL.getStatus());
    } // MIP(String[])

} // end of class MIP
