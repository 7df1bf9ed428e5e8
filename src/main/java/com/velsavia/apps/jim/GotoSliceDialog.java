package com.velsavia.apps.jim;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog for going to a slice of the image in a MainDisplayFrame: the user enters a slice
 * number (counted from 1), or steps one slice up or down.
 */
final class GotoSliceDialog extends JDialog
{
   /**
    * The field in which the user enters the slice number.
    */
   final JTextField sliceField = new JTextField(5);

   /**
    * Constructor.
    *
    * @param displayFrame the frame whose slices the dialog selects.
    */
   GotoSliceDialog(final MainDisplayFrame displayFrame)
   {
      super(displayFrame, "Go to Slice", false);
      final GotoSliceDialog$GotoSliceActionListener listener =
         new GotoSliceDialog$GotoSliceActionListener(this, displayFrame);

      final JPanel entryPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      entryPanel.add(new JLabel("Slice:"));
      this.sliceField.setToolTipText("Enter the number of the slice to go to, and press Return");
      // Return in the field is taken as Go to Slice.
      this.sliceField.addActionListener(listener);
      entryPanel.add(this.sliceField);
      entryPanel.add(makeButton("-", "Go to the previous slice", listener));
      entryPanel.add(makeButton("+", "Go to the next slice", listener));

      final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      final JButton goButton = makeButton("Go to Slice", "Go to the slice entered", listener);
      buttonPanel.add(goButton);
      buttonPanel.add(makeButton("Done", "Finish with this dialog", listener));

      this.getContentPane().setLayout(new BorderLayout());
      this.getContentPane().add(entryPanel, BorderLayout.CENTER);
      this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      this.getRootPane().setDefaultButton(goButton);
      this.pack();
      this.setLocationRelativeTo(displayFrame);
   } // constructor

   /**
    * Makes a button whose action command is its text.
    */
   private static JButton makeButton(final String text,
                                     final String toolTip,
                                     final GotoSliceDialog$GotoSliceActionListener listener)
   {
      final JButton button = new JButton(text);
      button.setActionCommand(text);
      button.setToolTipText(toolTip);
      button.addActionListener(listener);
      return button;
   }
} // class GotoSliceDialog
