package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The action of the "Set Limits" button of the {@link TransformPanel}: shows the dialog in which
 * the user sets limits on the transform parameters.
 */
class SetLimitsAction
  implements ActionListener
{
  /**
   * The panel that shows the limits dialog.
   */
  private final TransformPanel panel;

  /**
   * Constructs a SetLimitsAction.
   *
   * @param panel the transform panel.
   */
  SetLimitsAction(final TransformPanel panel)
  {
    this.panel = panel;
  } // SetLimitsAction()


  /**
   * Shows the transform limits dialog.
   *
   * @param event the action event.
   */
  @Override
  public void actionPerformed(final ActionEvent event)
  {
    this.panel.showLimitsDialog();
  } // actionPerformed()

} // class SetLimitsAction
