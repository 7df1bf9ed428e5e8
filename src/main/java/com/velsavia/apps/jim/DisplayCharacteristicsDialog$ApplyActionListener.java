package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the display characteristics in the fields of the dialog to the display.
 */
final class DisplayCharacteristicsDialog$ApplyActionListener implements ActionListener {
  private final DisplayCharacteristicsDialog dialog;

  DisplayCharacteristicsDialog$ApplyActionListener(final DisplayCharacteristicsDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    this.dialog.applySettings();
  }
} // class DisplayCharacteristicsDialog$ApplyActionListener
