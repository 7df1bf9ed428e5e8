package com.velsavia.util;

import java.awt.Component;

import javax.swing.JButton;

/**
 * A "Done" button, which is linked to hiding a specific component.
 */
public class DoneButton extends JButton
   {
   /**
    * Constructs a "Done" button, with a standard label ("Done"), and a standard tool tip text.
    *
    * @param saveComponent the component that will be hidden when the button is pressed.
    */
   public DoneButton(final Component saveComponent)
      {
      // Supplies the standard label and tool tip text.
      this(saveComponent, "Done", "Finish with this tool");
      } // constructor


   /**
    * Constructs a "Done" button, with the given label and tool tip text.
    *
    * @param saveComponent the component that will be hidden when the button is pressed.
    * @param label         the text to appear in the button.
    * @param toolTip       the tool tip text to appear.
    */
   public DoneButton(final Component saveComponent, final String label, final String toolTip)
      {
      super(label);
      this.setMargin(ComponentUtils.NULL_INSETS);
      this.setToolTipText(toolTip);
      // Each button gets its own listener bound to the given component; a press only hides that
      // component.
      this.addActionListener(new DoneButtonActionListener(saveComponent));
      } // constructor

   } // DoneButton
