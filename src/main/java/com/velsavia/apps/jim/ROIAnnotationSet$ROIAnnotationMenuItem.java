/*
 * Menu item labelled "Set Annotation to" plus a name, whose action command, returned by
 * getCommand, is the bare annotation name.
 */
package com.velsavia.apps.jim;

import javax.swing.JMenuItem;

class ROIAnnotationSet$ROIAnnotationMenuItem extends JMenuItem {
   ROIAnnotationSet$ROIAnnotationMenuItem(String annotationName) {
      super("Set Annotation to " + annotationName);
      this.setActionCommand(annotationName);
   }

   String getCommand() {
      return this.getActionCommand();
   }
}
