/*
 * Reacts to the header-registration check box by enabling the owner's controls only when neither
 * header registration nor a pre-calculated transform is chosen, and keeps those two choices from
 * being selected together.
 */
package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for 'Register using information in the image header' check box.
 */
class HeaderRegisterListener implements ActionListener
{
   final ImageRegistrationFrame owner;
   final TransformSettingsPanel panel;

   HeaderRegisterListener(final TransformSettingsPanel panel, final ImageRegistrationFrame owner)
   {
      super();
      this.panel = panel;
      this.owner = owner;
   }

   @Override
   public void actionPerformed(final ActionEvent e)
   {
      final boolean doHeader = this.panel.headerBox.isSelected();
      this.owner.setControlsEnabled(!doHeader && !this.panel.applyTransformBox.isSelected(), false);
      // A click, not a plain deselect, fires the apply-transform listener, so its file selector
      // and invert box get hidden too.
      if (doHeader)
         if (this.panel.applyTransformBox.isSelected())
            this.panel.applyTransformBox.doClick();
   }
}
