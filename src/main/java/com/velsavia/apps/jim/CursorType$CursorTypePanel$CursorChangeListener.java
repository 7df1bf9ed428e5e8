package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for the selection of a radio button, records the selected cursor type and notifies the panel's listeners.
 */
class CursorType$CursorTypePanel$CursorChangeListener implements ActionListener {
  private final OrthogonalViewsDialog dialog;
  final CursorType$CursorTypePanel panel;

  /**
   * Creates a new CursorChangeListener.
   *
   * @param panel
   * the CursorTypePanel whose selection this listener reacts to
   * @param dialog
   * the OrthogonalViewsDialog within which this listener is acting
   */
  CursorType$CursorTypePanel$CursorChangeListener(final CursorType$CursorTypePanel panel,
                                                  final OrthogonalViewsDialog dialog) {
    this.panel = panel;
    this.dialog = dialog;
  } // constructor

  @Override
  public void actionPerformed(final ActionEvent evt) {
    // repaint() only queues a paint request, so the dialog is redrawn after the new cursor type
    // below has been recorded, even though this call comes first.
    this.dialog.repaint();

    // record the selected cursor type

    CursorType.setCursorType(panel.getSelectedCursorType());

    // notify any listeners
    for (ActionListener al : panel.actionListeners)
      al.actionPerformed(evt);
  } // actionPerformed method

} // CursorChangeListener class
