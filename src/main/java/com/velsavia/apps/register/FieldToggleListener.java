package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * An action listener for a degree-of-freedom radio button of the {@link TransformPanel}: the text
 * field holding the starting value of that parameter is enabled only while the button is selected.
 */
class FieldToggleListener
  implements ActionListener
{
  /**
   * The radio button that selects the degree of freedom.
   */
  private final JRadioButton button;

  /**
   * The field holding the starting value, or null when the panel is built without limits.
   */
  private final JTextField field;

  /**
   * Constructs a FieldToggleListener.
   *
   * @param button the degree-of-freedom radio button.
   * @param field  the text field for its starting value; may be null.
   */
  FieldToggleListener(final JRadioButton button,
                      final JTextField field)
  {
    this.button = button;
    this.field = field;
  } // FieldToggleListener()


  /**
   * Enables or disables the field to follow the selected state of the button.
   *
   * @param event the action event.
   */
  @Override
  public void actionPerformed(final ActionEvent event)
  {
    if (this.field != null)
      this.field.setEnabled(this.button.isSelected());
  } // actionPerformed()

} // class FieldToggleListener
