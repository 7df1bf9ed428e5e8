/*
 * Handles a click on the exclude-background check box by restarting the dialog's statistics
 * update, repainting, and then storing the box's state as a user preference.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

/**
 * Listens for selection of exclude background check box.
 */
final class ImageStatsDialog$ExcludeBackgroundListener implements ActionListener
{
  final ImageStatsDialog dialog;

  ImageStatsDialog$ExcludeBackgroundListener(ImageStatsDialog dialog)
  {
    this.dialog = dialog;
  } // constructor

  @Override
  public void actionPerformed(ActionEvent e)
  {
    this.dialog.refreshStats();
    this.dialog.repaint();
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
    // This node and key are the ones the dialog's constructor reads, so later dialogs open with
    // this setting.
    prefs.putBoolean("excludeZero", this.dialog.excludeCheckBox.isSelected());
  }
} // ExcludeBackgroundListener
