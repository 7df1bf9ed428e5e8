package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the display characteristics in the fields of the dialog, and saves the settings in force for this computer.
 */
final class DisplayCharacteristicsDialog$SaveSettingsNodeActionListener implements ActionListener {
  private final DisplayCharacteristicsDialog dialog;

  DisplayCharacteristicsDialog$SaveSettingsNodeActionListener(final DisplayCharacteristicsDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    this.dialog.applySettings();
    // If the fields were rejected, the settings in force are unchanged, and those are saved.
    ColourMapping.savePreferences();
  }
} // class DisplayCharacteristicsDialog$SaveSettingsNodeActionListener
