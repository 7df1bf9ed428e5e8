package com.velsavia.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Relays action events to any listeners that have been added to the TUnits panel.
 */
class TUnitsPanelActionRelay1 implements ActionListener {

  /**
   * The panel whose registered action listeners receive each relayed event.
   */
  final GLMCorrelates.TUnits.Panel panel;

  TUnitsPanelActionRelay1(GLMCorrelates.TUnits.Panel panel) {
    this.panel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    // Reads the panel's current listener list on every event, so listeners added later also
    // receive events.
    for (ActionListener listener : this.panel.actionListeners)
      listener.actionPerformed(actionEvent);
  }
} // TUnitsPanelActionRelay1
