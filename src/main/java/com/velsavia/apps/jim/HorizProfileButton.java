/*
 * Builds the radio button that selects horizontal profile display, with 16 by 16 SVG icons for its
 * normal and selected states, a tooltip, and the action command "Show Horizontal Profile" that its
 * action events carry.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.SVG;

import javax.swing.JRadioButton;

/**
 * The radio-button for showing horizontal profiles.
 *
 */
class HorizProfileButton extends JRadioButton {
   private static final String horizProfileCommand = "Show Horizontal Profile";

   private static final String iconPath = "svg/HorizontalProfile.svg";


   HorizProfileButton() {
      super();
      this.setIcon(SVG.getIcon(HorizProfileButton.class, iconPath, 16, 16));
      this.setSelectedIcon(SVG.getIcon(HorizProfileButton.class, iconPath, 16, 16, true));
      this.setToolTipText("Show horizontal profiles");
      this.setActionCommand(horizProfileCommand);
   }

} // HorizProfileButton class
