package com.velsavia.platform;

import com.velsavia.apps.jim.AboutDialog;
import com.velsavia.license.License;

import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;

import javax.swing.JFrame;

/**
 * AboutHandler (see {@link AboutHandler}) is an interface that an application may use to respond to system events
 * for "About" operations.
 */
public class AboutEventHandler implements AboutHandler
{
    // private data
    private final License license;

    /**
     * Creates a new AboutEventHandler.
     */
    AboutEventHandler(final License license)
    {
        // Held for the lifetime of the handler and passed to every About dialog it opens.
        this.license = license;
    }

    @Override
    public void handleAbout(AboutEvent e)
    {
        // No owner frame is given because the request comes from the desktop, not from a
        // particular window.
        AboutDialog aboutDialog = new AboutDialog((JFrame) null, this.license);
        aboutDialog.setVisible(true);
    }
}
