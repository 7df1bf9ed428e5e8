package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RetrieveButtonEnabler
        implements ActionListener {
  final QueryRetrieveFrame frame;

  RetrieveButtonEnabler(final QueryRetrieveFrame frame) {
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // enable or disable the retrieve button depending on the number of series selected
        /* if the frame was launched from an image displayer and images are not saved to disk,
         * then only one series can be selected, otherwise any number can be selected
         */
    if ((this.frame.imageDisplayer != null) && !this.frame.saveToDiskButton.isSelected()) {
      // In viewer mode only one series is retrieved, so exactly one must be selected. Counts are
      // series counts, so a study with a single series also qualifies.
      this.frame.retrieveButton.setEnabled(this.frame.countSelectedImages() == 1);
    } else {
      this.frame.retrieveButton.setEnabled(this.frame.countSelectedImages() > 0);
    }
  }
}
