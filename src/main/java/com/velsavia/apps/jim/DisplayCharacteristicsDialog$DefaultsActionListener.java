package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Puts the default display characteristics in the fields of the dialog; they take effect when applied.
 */
final class DisplayCharacteristicsDialog$DefaultsActionListener implements ActionListener {
  private final DisplayCharacteristicsDialog dialog;

  DisplayCharacteristicsDialog$DefaultsActionListener(final DisplayCharacteristicsDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    this.dialog.minLuminanceField.setText(Float.toString(ColourMapping.DEFAULT_MIN_LUMINANCE));
    this.dialog.maxLuminanceField.setText(Float.toString(ColourMapping.DEFAULT_MAX_LUMINANCE));
    this.dialog.gammaField.setText(Float.toString(ColourMapping.DEFAULT_GAMMA));
  }
} // class DisplayCharacteristicsDialog$DefaultsActionListener
