package com.velsavia.apps.jim;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Handles various events on a component within the dialog.
 */
class FindDialog$FindListener implements ActionListener, KeyListener, CaretListener {
   public FindDialog$FindListener(FindDialog dialog, InfoViewerFrame frame) {
      this.frame = frame;
      this.dialog = dialog;
   } // FindListener constructor

   @Override
   public void actionPerformed(ActionEvent actionEvent) {
      // This listener is only added as an action listener to the two buttons, so the cast to
      // JButton holds. The commands are the button labels.
      String actionCommand = ((JButton) actionEvent.getSource()).getActionCommand();
      if (actionCommand.equals("Next")) {
         // The direction is stored on the dialog so that later caret-driven searches keep it.
         dialog.searchBackwards = false;
         search(true);
      } else if (actionCommand.equals("Previous")) {
         dialog.searchBackwards = true;
         search(true);
      }
   } // actionPerformed() method

   /**
    * Invoked when the caret has been updated.
    */
   @Override
   public void caretUpdate(CaretEvent caretEvent) {
      // Incremental search as the text changes; first is false here.
      this.search(false);
   } // caretUpdate() method

   /**
    * Invoked when a key has been typed.
    * This event occurs when a key press is followed by a key release.
    */
   @Override
   public void keyTyped(KeyEvent keyEvent) {
      char keyChar = keyEvent.getKeyChar();
      // Enter is caught here because no action listener is added to the text field itself.
      if (keyChar == '\n') {
         this.search(true);
      }
   } // keyTyped() method

   /*
    * Invoked when a key has been pressed.
    * The key might or might not be associated with a character.
    */
   @Override
   public void keyPressed(KeyEvent keyEvent) {
   } // keyPressed() method

   /**
    * Invoked when a key has been released.
    */
   @Override
   public void keyReleased(KeyEvent keyEvent) {
   } // keyReleased() method

   /**
    * Conducts a search for the string in the search field.
    *
    * @param first passed on to the frame's search; true for button presses and
    *              the Enter key, false for caret updates.
    */
   private void search(boolean first) {
      // With an empty field no search runs. The buttons are disabled and the normal colours
      // restored.
      if (dialog.searchField.getText() != null && !dialog.searchField.getText().equals("")) { // text to search for
         dialog.previousButton.setEnabled(true);
         dialog.nextButton.setEnabled(true);
         // A negative result means no match. The method returns early, so the colour reset below
         // is skipped and the error colours stay.
         if (this.frame.search(dialog.searchField.getText(), dialog.searchBackwards,
                               dialog.matchCaseCheckBox.isSelected(), first) < 0) {
            // report failure
            dialog.searchField.setForeground(Color.WHITE);
            dialog.searchField.setBackground(FindDialog.errorBackground);
            return;
         }
      } else { // empty field
         dialog.previousButton.setEnabled(false);
         dialog.nextButton.setEnabled(false);
      }
      dialog.searchField.setForeground(Color.BLACK);
      dialog.searchField.setBackground(Color.WHITE);
   } // search() method

   private final InfoViewerFrame frame;
   private final FindDialog dialog;

}
