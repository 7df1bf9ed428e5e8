package com.velsavia.apps.jim;

import javax.swing.JButton;

/**
 * The button of the ROI Toolkit that masks the image with the selected ROIs. Its action command is
 * "Mask".
 */
final class MaskButton extends JButton
{
  MaskButton()
  {
    super("Mask");
    this.setActionCommand("Mask");
    this.setToolTipText("Mask the image with the selected ROIs");
  }
} // class MaskButton
