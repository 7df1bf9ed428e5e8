package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener shared by the five preset buttons of the {@link TransformPanel}. Each preset
 * selects a set of degrees of freedom:
 * <UL>
 *   <LI>Translation Only: translation in x, y and z</LI>
 *   <LI>Rotation Only: rotation about x, y and z</LI>
 *   <LI>Rigid Body: translation and rotation</LI>
 *   <LI>Rigid Body &amp; Scale: translation, rotation and scale</LI>
 *   <LI>Full Affine: translation, rotation, scale and shear</LI>
 * </UL>
 */
class PresetListener
  implements ActionListener
{
  /**
   * The panel whose degrees of freedom are set.
   */
  private final TransformPanel panel;

  /**
   * Constructs a PresetListener.
   *
   * @param panel the transform panel holding the preset buttons.
   */
  PresetListener(final TransformPanel panel)
  {
    this.panel = panel;
  } // PresetListener()


  /**
   * Selects the degrees of freedom of the preset whose button was pressed.
   *
   * @param event the action event; its source is one of the preset buttons.
   */
  @Override
  public void actionPerformed(final ActionEvent event)
  {
    final Object source = event.getSource();
    final boolean translate, rotate, scale, shear;
    if (source == this.panel.translationOnlyButton)
    {
      translate = true;
      rotate = false;
      scale = false;
      shear = false;
    }
    else if (source == this.panel.rotationOnlyButton)
    {
      translate = false;
      rotate = true;
      scale = false;
      shear = false;
    }
    else if (source == this.panel.rigidBodyButton)
    {
      translate = true;
      rotate = true;
      scale = false;
      shear = false;
    }
    else if (source == this.panel.rigidBodyScaleButton)
    {
      translate = true;
      rotate = true;
      scale = true;
      shear = false;
    }
    else if (source == this.panel.fullAffineButton)
    {
      translate = true;
      rotate = true;
      scale = true;
      shear = true;
    }
    else
      return;

    this.panel.transXButton.setSelected(translate);
    this.panel.transYButton.setSelected(translate);
    this.panel.transZButton.setSelected(translate);
    this.panel.rotateXButton.setSelected(rotate);
    this.panel.rotateYButton.setSelected(rotate);
    this.panel.rotateZButton.setSelected(rotate);
    this.panel.scaleXButton.setSelected(scale);
    this.panel.scaleYButton.setSelected(scale);
    this.panel.scaleZButton.setSelected(scale);
    this.panel.shearXYButton.setSelected(shear);
    this.panel.shearXZButton.setSelected(shear);
    this.panel.shearYXButton.setSelected(shear);
    this.panel.shearYZButton.setSelected(shear);
    this.panel.shearZXButton.setSelected(shear);
    this.panel.shearZYButton.setSelected(shear);

    // setSelected fires no action events, so the starting-value fields are brought into step
    // with the new selection here.
    this.panel.setEnabled(this.panel.isEnabled());
  } // actionPerformed()

} // class PresetListener
