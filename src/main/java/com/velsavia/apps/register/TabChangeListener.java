package com.velsavia.apps.register;

import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener that updates the enabled state of the controls when the selected tab
 * of the {@link ImageRegistrationFrame} changes.
 */
class TabChangeListener implements ChangeListener
{
   /**
    * The image registration frame of which the tabs are being listened to.
    */
   final ImageRegistrationFrame frame;


   TabChangeListener( ImageRegistrationFrame frame )
   {
      this.frame = frame;
   }


   @Override
   public void stateChanged( ChangeEvent e )
   {
      Component selectedComponent = this.frame.tabbedPane.getSelectedComponent();
      boolean filesEnabled = true;
      boolean costFunctionsEnabled = true;
      if ( selectedComponent == this.frame.affinePanel )
      {
         // While a panel is in apply-transform mode, the file controls are disabled. Header-based
         // affine registration also disables the cost-function choices.
         filesEnabled = !this.frame.affinePanel.transformPanel.isApplyTransform();
         costFunctionsEnabled = !this.frame.affinePanel.transformPanel.isHeaderRegister();
      }
      else if ( selectedComponent == this.frame.diffeoPanel )
         filesEnabled = !this.frame.diffeoPanel.imagePanel.isApplyDeformation();

      // Both flags start true, so any other tab enables everything.
      this.frame.setControlsEnabled( filesEnabled, costFunctionsEnabled );
   }
}
