package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A simple action listener for the "Apply initial transform only" check box.
 */
class InitialTransformActionListener implements ActionListener
   {
   final ImageRegistrationFrame owner;
   final ProcessingOptionsPanel panel;

   /**
    * Constructor.
    * @param panel the processing options panel.
    * @param owner parent window.
    */
   InitialTransformActionListener(final ProcessingOptionsPanel panel,
                                  final ImageRegistrationFrame owner)
      {
      this.panel = panel;
      this.owner = owner;
      }

   /**
    * Runs on every toggle, checked or unchecked, and always passes true for both options of the
    * owner's affinePanel.
    */
   @Override
   public void actionPerformed(ActionEvent actionEvent)
      {
      this.owner.affinePanel.setPanelEnabled(true,
                                               true);
      }

   }
