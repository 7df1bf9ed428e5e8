package com.velsavia.platform;

import com.velsavia.util.prefs.PreferencesDialog;

import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;

import javax.swing.JFrame;

/**
 * PreferencesHandler (see {@link PreferencesHandler}) is an interface that an application may use to respond to system events
 * for "Preferences" operations.
 */
public class PreferencesEventHandler implements PreferencesHandler
{
    /**
     * Creates a new PreferencesEventHandler.
     */
    PreferencesEventHandler()
    {
    }

    @Override
    public void handlePreferences(PreferencesEvent e)
    {
        // A new dialog with no owner frame is created for every Preferences request from the
        // desktop.
        PreferencesDialog preferencesDialog = new PreferencesDialog((JFrame) null);
        preferencesDialog.setVisible(true);
    }
}
