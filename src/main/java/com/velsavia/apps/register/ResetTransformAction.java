package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The action of the "Reset Transform" button of the {@link TransformPanel}: sets the starting
 * values back to the Identity transform.
 */
class ResetTransformAction
  implements ActionListener
{
  /**
   * The panel whose starting values are reset.
   */
  private final TransformPanel panel;

  /**
   * Constructs a ResetTransformAction.
   *
   * @param panel the transform panel.
   */
  ResetTransformAction(final TransformPanel panel)
  {
    this.panel = panel;
  } // ResetTransformAction()


  /**
   * Resets the starting-value fields to the Identity transform.
   *
   * @param event the action event.
   */
  @Override
  public void actionPerformed(final ActionEvent event)
  {
    this.panel.resetFields();
  } // actionPerformed()

} // class ResetTransformAction
