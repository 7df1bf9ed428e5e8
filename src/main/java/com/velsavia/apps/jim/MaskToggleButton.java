package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.MaskAction;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JToggleButton;

/**
 * The button of the ROI Toolkit that chooses whether masking keeps the inside of the ROIs (the
 * outside is masked) or the outside (the inside is masked). The choice is saved in the preferences.
 */
final class MaskToggleButton extends JToggleButton
{
  MaskToggleButton()
  {
    // Selected means the inside of the ROIs is masked.
    final MaskAction preferred = MaskAction.getPreferredMaskAction();
    this.setSelected(preferred == MaskAction.MASK_INSIDE || preferred == MaskAction.MASK_INSIDE_SOFT);
    this.updateText();
    this.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(final ItemEvent e)
      {
        MaskToggleButton.this.updateText();
        MaskAction.savePreferredMaskAction(MaskToggleButton.this.getMaskAction());
      }
    });
  }

  /**
   * Gets the mask action chosen.
   *
   * @return MASK_INSIDE if the button is selected, else MASK_OUTSIDE.
   */
  MaskAction getMaskAction()
  {
    return this.isSelected() ? MaskAction.MASK_INSIDE : MaskAction.MASK_OUTSIDE;
  }

  private void updateText()
  {
    final MaskAction action = this.getMaskAction();
    this.setText(action.toString());
    this.setToolTipText("Click to " + (action == MaskAction.MASK_INSIDE ?
                                       MaskAction.MASK_OUTSIDE : MaskAction.MASK_INSIDE).toString().toLowerCase());
  }
} // class MaskToggleButton
