package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the menu item that shows or hides the Clinical Trial search fields of the
 * query/retrieve frame, and stores the choice in the preferences.
 */
class ClinicalTrialItemListener implements ActionListener {

  final QueryRetrieveFrame frame;

  ClinicalTrialItemListener(final QueryRetrieveFrame frame) {
    this.frame = frame;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final boolean show = this.frame.showClinicalTrialItem.isSelected();
    this.frame.writeShowClinicalTrialPref(show);
    this.frame.searchPanel.setTrialPanelVisible(show);
    this.frame.pack();
  } // actionPerformed()

} // class ClinicalTrialItemListener
