/*
 * Handles every action from the Go to Slice dialog: a typed slice number, the step buttons and
 * Done, each applied to the display frame's current image. Button sources are dispatched by action
 * command, and any other source, such as the slice field, is treated as a request to go to the
 * typed slice. Typed numbers are 1-based, while applySlice and getSelectedSlice work on 0-based
 * indices.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.Beep;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Handles the actionPerformed events from the Go to Slice Dialog.
 */
final class GotoSliceDialog$GotoSliceActionListener implements ActionListener {
   /**
    * Constructor.
    */
   public GotoSliceDialog$GotoSliceActionListener(GotoSliceDialog dialog, MainDisplayFrame displayFrame) {
      this.dialog = dialog;
      this.displayFrame = displayFrame;
   }


   // Implement ActionListener interface:
   /**
    * Invoked when an action occurs.
    * This method will catch events generated from the buttons or a slice entry field.
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      String actionCommand;
      if (e.getSource() instanceof JButton) {
         actionCommand = ((JButton) e.getSource()).getActionCommand();
      } else {
         actionCommand = "Go to Slice";
      }

      if (actionCommand.equals("Go to Slice")) {
         ViewableImage image = this.displayFrame.getViewableImage();
         if (image == null) {
            JOptionPane.showMessageDialog(this.dialog,
                    "No image is loaded", "Load an image", JOptionPane.ERROR_MESSAGE);
            return;
         }
         // A field of only spaces passes this check but fails parseInt after trimming, so it is
         // reported as not an integer.
         if ((dialog.sliceField.getText() == null) || dialog.sliceField.getText().equals(""))
            JOptionPane.showMessageDialog(this.dialog,
                    "Enter a slice number", "Invalid slice number", JOptionPane.ERROR_MESSAGE);
         else {
            try {
               int sliceNumber = Integer.parseInt(dialog.sliceField.getText().trim());
               // The range check uses the 1-based number; with 10 slices, 1 to 10 are accepted and
               // 10 is applied as index 9.
               if ((sliceNumber < 1) || (sliceNumber > image.getTotalNSlices())) {
                  JOptionPane.showMessageDialog(this.dialog,
                          "Enter a slice number between 1 and " + image.getTotalNSlices(),
                          "Invalid slice number: " + dialog.sliceField.getText().trim(),
                          JOptionPane.ERROR_MESSAGE);
               } else {  // user wants to go to a valid slice
                  this.displayFrame.applySlice(sliceNumber - 1);
               }
            } catch (NumberFormatException ex) {
               JOptionPane.showMessageDialog(this.dialog,
                       "Enter an integer slice number",
                       "Invalid slice number: " + dialog.sliceField.getText().trim(),
                       JOptionPane.ERROR_MESSAGE);
            }
         }
      } else if (actionCommand.equals("+")) {
         // increment the slice number without going beyond the edge of the stack
         ViewableImage image = this.displayFrame.getViewableImage();
         if (image == null) {
            Beep.boop();
            return;
         }
         // A null selection means no slice is chosen yet, so "+" starts at the first slice and "-"
         // below starts at the last.
         Integer sliceNumber = image.getSelectedSlice();
         if (sliceNumber != null) {
            // At the last index, for example 9 of 10 slices, 9 + 1 >= 10, so the listener beeps
            // instead of stepping past the end.
            if (sliceNumber + 1 >= image.getTotalNSlices()) {
               Beep.boop();
               return;
            }
            this.displayFrame.applySlice(sliceNumber + 1);
         } else
            this.displayFrame.applySlice(0);
      } else if (actionCommand.equals("-")) {
         // decrement the slice number without going beyond the edge of the stack
         ViewableImage image = this.displayFrame.getViewableImage();
         if (image == null) {
            Beep.boop();
            return;
         }
         Integer sliceNumber = image.getSelectedSlice();
         if (sliceNumber != null) {
            // Index 0 is the first slice, so stepping down from it beeps and leaves the selection
            // unchanged.
            if (sliceNumber - 1 < 0) {
               Beep.boop();
               return;
            }
            this.displayFrame.applySlice(sliceNumber - 1);
         } else
            this.displayFrame.applySlice(image.getTotalNSlices() - 1);
      } else if (actionCommand.equals("Done")) {
         // Hides the dialog rather than disposing of it, so the same dialog can be shown again.
         this.dialog.setVisible(false);
      }
   } // actionPerformed() method

   // private data
   final GotoSliceDialog dialog;
   private final MainDisplayFrame displayFrame;

}
