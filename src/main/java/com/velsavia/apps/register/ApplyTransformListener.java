package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for 'Apply a pre-calculated transform' check box.
 */
class ApplyTransformListener implements ActionListener
{
   final ImageRegistrationFrame owner;
   final TransformSettingsPanel panel;

   ApplyTransformListener(final TransformSettingsPanel panel, final ImageRegistrationFrame owner)
   {
      super();
      this.panel = panel;
      this.owner = owner;
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      final boolean doApply = this.panel.applyTransformBox.isSelected();
      this.panel.transformFileSelector.setVisible(doApply);
      // enable other controls if we are not applying a transform
      this.owner.setControlsEnabled(!doApply && !this.panel.headerBox.isSelected(), true);
      this.panel.invertBox.setVisible(doApply);
      // setSelected fires no ActionEvent, so HeaderRegisterListener does not run when the header
      // box is cleared here.
      if (doApply)
         this.panel.headerBox.setSelected(false);
   }
}
