package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the menu items of an image information viewer: writing the information as plain text
 * or HTML, and finding text in it.
 */
final class InfoViewerMenuActionListener implements ActionListener
{
   /**
    * The viewer whose menu items are handled.
    */
   private final InfoViewerFrame viewer;

   /**
    * Constructor.
    *
    * @param viewer the viewer whose menu items are handled.
    */
   InfoViewerMenuActionListener(final InfoViewerFrame viewer)
   {
      this.viewer = viewer;
   } // constructor

   /**
    * Runs the action of the chosen menu item, known by its title.
    */
   @Override
   public void actionPerformed(final ActionEvent e)
   {
      final String command = e.getActionCommand();
      if ("Write Plain Text".equals(command))
         this.viewer.writeInfo(false);
      else if ("Write HTML".equals(command))
         this.viewer.writeInfo(true);
      else if ("Find".equals(command))
         this.viewer.showFindDialog();
   } // actionPerformed()
} // class InfoViewerMenuActionListener
