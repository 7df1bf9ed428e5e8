/*
 * Handles a click on the normalise check box by restarting the dialog's statistics update,
 * repainting, and then storing the box's state as a user preference.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

/**
 * The listener for the normalise check box.
 */
final class ImageStatsDialog$NormaliseActionListener implements ActionListener
{
  final ImageStatsDialog dialog;

  ImageStatsDialog$NormaliseActionListener(ImageStatsDialog dialog)
  {
    this.dialog = dialog;
  } // constructor

  @Override
  public void actionPerformed(ActionEvent e)
  {
    this.dialog.refreshStats();
    this.dialog.repaint();
    Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
    // The dialog's constructor reads this key from the same node, so later dialogs open with the
    // same choice.
    prefs.putBoolean("showNormalisedStats", this.dialog.normaliseCheckBox.isSelected());
  }
} // NormaliseActionListener
