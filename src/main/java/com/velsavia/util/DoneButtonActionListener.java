package com.velsavia.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener that listens to a "Done" button.
 * <p>
 * When the "Done" button is pressed, this class will cause a specific component to be hidden.
 */
public class DoneButtonActionListener implements ActionListener
   {
   /**
    * The component is held for the lifetime of the listener.
    */
   private final Component component;


   /**
    * Create a new DoneButtonActionListener.
    *
    * @param component the component that will be hidden when the "Done" button is pressed.
    */
   public DoneButtonActionListener(final Component component)
      {
      this.component = component;
      } // constructor


   /**
    * Called when an action event (i.e. a button press) occurs.
    * <p>
    * The consequence is that the component will become hidden.
    *
    * @param e The ActionEvent.
    */
   @Override
   public void actionPerformed(ActionEvent e)
      {
      // The component is hidden, not disposed, so it can be shown again later. The event is
      // ignored, so any action source triggers the same result.
      this.component.setVisible(false);
      } // method actionPerformed
   } // class DoneButtonActionListener
