/*
 * Closes a DisplayCharacteristicsDialog by hiding it and then releasing its window resources;
 * values typed into its fields but never applied have no effect.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Finishes with the dialog.
 */
final class DisplayCharacteristicsDialog$DoneActionListener implements ActionListener {
  private final DisplayCharacteristicsDialog dialog;

  DisplayCharacteristicsDialog$DoneActionListener(final DisplayCharacteristicsDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    this.dialog.setVisible(false);
    // Disposing frees the dialog's native window resources once it is hidden.
    this.dialog.dispose();
  }
} // class DisplayCharacteristicsDialog$DoneActionListener
