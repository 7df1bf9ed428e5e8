package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the target ROIs checkbox.
 */
class TargetCheckListener implements ActionListener
{
  final TractPanel owner;

  /**
   * Constructor.
   *
   * @param owner the owner.
   */
  TargetCheckListener(TractPanel owner)
  {
    this.owner = owner;
  } // constructor


  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The checkbox is read at event time, so the target panel is enabled exactly while the box is
    // ticked.
    this.owner.targetROIPanel.setEnabled(this.owner.useTargetCheckBox.isSelected());
  } // actionPerformed()

} // TargetCheckListener
