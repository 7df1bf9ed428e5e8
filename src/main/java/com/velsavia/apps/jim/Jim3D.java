package com.velsavia.apps.jim;

import com.velsavia.geom3d.ImageDisplayFrame3D;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.Util;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * The main Jim3D class.
 */

final class Jim3D
{
	static final String APP_NAME = "Jim3D";
	private static final String PRODUCT_NAME = "JimTools";

  public static void main(final String[] args)
  {
  	Platform.initialise();

 		// The license is looked up under PRODUCT_NAME, while Platform is registered under
 		// APP_NAME.
 		License license = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerProgram(APP_NAME, license);

		// find out if we've had the disclaimer message box yet
  	Preferences prefs = Preferences.userRoot().node(Jim.PREFERENCES_NODE);
  	boolean haveDisclaimerDialog = prefs.getBoolean("disclaimerAcknowledged", false);

  	// show the disclaimer if it hasn't been acknowledged yet
  	if (!haveDisclaimerDialog)
  	{
			new DisclaimerDialog(null);
  	}

  	File startupDir = null;
  	// Only the first argument is used. A path that does not exist is dropped, and a file is
  	// replaced by its parent directory. A bare relative file name has no parent, so the preferred
  	// directory is used instead.
  	if (args != null && args.length > 0)
  	{
  	  startupDir = new File(args[0]);
  		if (!startupDir.exists())
  			startupDir = null;
  		else if (!startupDir.isDirectory())
  			startupDir = startupDir.getParentFile();
  	}
  	
		if (null == startupDir)
		{
			// if image name has not been specified, start in the directory in the 
			// global preferences directory specifiying where images should be saved
			File preferredStartupDirectory = Util.getPreferredStartupDirectory();
			if (preferredStartupDirectory != null && preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
				System.setProperty("user.dir", preferredStartupDirectory.getPath());
		}
		else
		{
			// use startupDir as the start directory for file dialogs
			System.setProperty("user.dir", startupDir.getPath());
		}
  	
  	final ImageDisplayFrame3D display = new ImageDisplayFrame3D();
		
		display.setVisible(true);
		
		// bring the frame to the front
  	SwingUtilities.invokeLater(new Runnable()
  		{
  		public void run()
  		{
  			// This is queued on the event dispatch thread, after the frame has been made visible.
  			display.toFront();
  		}
  		});

  	// now can just sit around waiting for the users to have all their fun
		while (!display.quitMe)
		{
			try
			{
				// This polls every 100 ms. Interrupts are ignored, so only quitMe ends the loop.
				Thread.sleep(100);
			}
			catch (java.lang.InterruptedException ex)
			{
			}
		}

		display.dispose();
  	System.exit(ExitStatus.NORMAL.getStatus());
  }
}
