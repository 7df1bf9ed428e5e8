package com.velsavia.apps.jim;

import com.velsavia.platform.Platform;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FileChooser;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;
import com.velsavia.util.WindowGeometry;
import com.velsavia.util.VelsaviaEditorPane;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Frame for viewing an image's information.
 *
 */
class InfoViewerFrame extends JFrame
{
   /**
    * Width of the Frame in unscaled pixels.
    */
   private static final int BASE_WIDTH = 500;

   /**
    * Height of the Frame in unscaled pixels.
    */
   private static final int BASE_HEIGHT = 325;

   /**
    * Width of the Frame in pixels (scaled for current resolution).
    */
   static final int WIDTH = UIScaling.scaleInt(BASE_WIDTH);

   /**
    * Height of the Frame in pixels (scaled for current resolution).
    */
   static final int HEIGHT = UIScaling.scaleInt(BASE_HEIGHT);

   /**
    * The title of the 'File' menu item.
    */
   private static final String FILE_MENU_TITLE = "File";

   /**
    * The title of the 'Edit' menu item.
    */
   private static final String EDIT_MENU_TITLE = "Edit";

   /**
    * The title of the 'Write plain text...' menu item.
    */
   private static final String WRITE_PLAIN_TEXT_TITLE = "Write Plain Text";

   /**
    * The title of the 'Write HTML...' menu item.
    */
   private static final String WRITE_HTML_TITLE = "Write HTML";

   /**
    * The title of the 'Find...' menu item in the 'Edit' menu.
    */
   private static final String FIND_TITLE = "Find";

   /**
    * The text to show if no image is loaded.
    */
   private static final String NO_IMAGE_TEXT = "<B>No image loaded</B>";

   /**
    * The label to show above the HTML display.
    */
   final JLabel infoLabel = new JLabel("General image information:");

   /**
    * The frame for which info is being displayed.
    */
   protected final ImageDisplayFrame imageFrame;

   /**
    * The text pane for displaying the image's information.
    */
   protected final VelsaviaEditorPane editorPane = new VelsaviaEditorPane("text/html", NO_IMAGE_TEXT);

   /**
    * The ScrollPane in which the editor pane is placed.
    */
   protected final JScrollPane scrollPane = new JScrollPane(this.editorPane);

   /**
    * The 'Done' button.
    */
   protected final DoneButton doneButton;

   /**
    * The information on the image to display - not HTML
    */
   String infoText = null;

   /**
    * The Find dialog.
    */
   JDialog findDialog = null;

   /**
    * Position of the last search result.
    */
   protected int searchPosition = 0;

   /**
    * Create an image info viewer.
    *
    * @param imageFrame the parent frame.
    * @param geometry   the window geometry for this frame - may be null, in which case the frame is just
    *                   positioned at (20,20).
    */
   public InfoViewerFrame(ImageDisplayFrame imageFrame,
                          WindowGeometry geometry)
   {
      // A movie frame gets a "Movie Info" title instead, and it replaces the one passed to super,
      // which must come first.
      super("Image Info" + " (" + imageFrame.getLabel() + ")");
      // if this is a movie, then note the title is different
      if (imageFrame instanceof MovieFrame)
         this.setTitle("Movie Info" + " (" + imageFrame.getLabel() + ")");
      this.imageFrame = imageFrame;

      // set icon
      this.setIconImages(InfoIcon.get());

      InfoViewerMenuActionListener menuListener = new InfoViewerMenuActionListener(this);

      // create menu bar
      JMenuBar menuBar = new JMenuBar();

      // File menu options
      JMenu fileMenu = new JMenu(FILE_MENU_TITLE);
      fileMenu.setMnemonic(KeyEvent.VK_F);

      // Write Plain Text menu item
      JMenuItem menuItem = new JMenuItem(WRITE_PLAIN_TEXT_TITLE);
      menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK));
      menuItem.addActionListener(menuListener);
      fileMenu.add(menuItem);

      // Write HTML menu item
      menuItem = new JMenuItem(WRITE_HTML_TITLE);
      menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK));
      menuItem.addActionListener(menuListener);
      fileMenu.add(menuItem);

      // Edit menu options
      JMenu editMenu = new JMenu(EDIT_MENU_TITLE);
      editMenu.setMnemonic(KeyEvent.VK_E);

      // Find... menu item
      menuItem = new JMenuItem(FIND_TITLE);
      menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
      menuItem.addActionListener(menuListener);
      editMenu.add(menuItem);

      menuBar.add(fileMenu);
      menuBar.add(editMenu);
      this.setJMenuBar(menuBar);
      // end of menu bar

      this.editorPane.setEditable(false);
      this.editorPane.setPreferredSize(new Dimension(WIDTH, HEIGHT));

      Container cp = this.getContentPane();

      // create the 'Done' button
      this.doneButton = new DoneButton(this, "Done", "Finish with Info Viewer");

      // add the components to the container
      GridBagLayout gb = new GridBagLayout();
      cp.setLayout(gb);

      // make a panel to position the Done button to the right
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(gb);
      // add an empty panel to take up the left hand side
      GridBagConstrainer.constrain(buttonPanel, new JPanel(), 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
         GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
      // add the done button to the right
      GridBagConstrainer.constrain(buttonPanel, this.doneButton, 1, 0, 1, 1, GridBagConstraints.NONE,
         GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 2);

      // add the label at the top
      GridBagConstrainer.constrain(cp, this.infoLabel, 0, 0, 1, 1, GridBagConstraints.NONE,
         GridBagConstraints.NORTHWEST, 0.0, 0.0, 0, 0, 0, 0);

      // add the scroll pane in the middle
      GridBagConstrainer.constrain(cp, this.scrollPane, 0, 1, 1, 1, GridBagConstraints.BOTH,
         GridBagConstraints.NORTH, 1.0, 3.0, 0, 0, 0, 0);

      // add the Done button at the bottom
      GridBagConstrainer.constrain(cp, buttonPanel, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL,
         GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);

      this.pack();

      // This comes after pack(), so a given geometry overrides the packed size set from WIDTH x
      // HEIGHT.
      if (geometry != null)
      {
         geometry.setLocation(this); // set position
         geometry.setSize(this); // set frame size
      }
      else
         this.setLocation(20, 20);

      // This is called last, once the final size and location are known.
      FrameUtils.makeFullyVisible(this);
   } // constructor

   /**
    * Write the info to a file, after displaying a file chooser.
    *
    * @param html if true then write HTML, else write plain text.
    */
   public void writeInfo(boolean html)
   {
      JFileChooser fc = null;

      if (html)
      {
         fc = new FileChooser.SaveChooser(new String[]{"html", "HTML"},
            "Hypertext Markup Language (HTML)", null);
      }
      else
      {
         fc = new FileChooser.SaveChooser(new String[]{"txt", "TXT"},
            "Text", null);
      }

      int status = fc.showDialog(this, "Write");
      if (status == JFileChooser.APPROVE_OPTION)
      {
         File file = fc.getSelectedFile();

         this.imageFrame.showStatus("writing info to " + file.toString());
         boolean append = false;
         if (file.exists())
         {
            final Object options[] = {"Overwrite", "Append", "Cancel"};
            // Option index 2 ("Cancel") equals CANCEL_OPTION, and closing the dialog gives
            // CLOSED_OPTION. Either way the method returns before the busy cursors are set and
            // nothing is written.
            switch (JOptionPane.showOptionDialog(this,
               "Warning: output file " + file.getName() + " already exists",
               "Select an option",
               JOptionPane.YES_NO_OPTION,
               JOptionPane.QUESTION_MESSAGE,
               null,
               options,
               options[0]))
            {
               case 0:
                  append = false;
                  break;

               case 1:
                  append = true;
                  break;

               case JOptionPane.CANCEL_OPTION:
               case JOptionPane.CLOSED_OPTION:
               default:
                  return;
            }
         }

         this.imageFrame.busyCursors();
         try
         {
            file.getCanonicalPath(); // throws if the path cannot be resolved
            // The stream auto-flushes. Try-with-resources closes it on every path, and any
            // IOException goes to the outer catch.
            try (PrintStream ps = new PrintStream(
               new FileOutputStream(file.getAbsolutePath(), append),
               true))
            {
               this.printInfo(ps, html);
               try
               {
                  // Permissions are set only after the text is written. Failure, including on file
                  // systems without POSIX attributes, is ignored and the file is kept.
                  Files.setPosixFilePermissions(file.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
               }
               catch (Exception ex)
               {
                  // can't set the permissions - no update but no matter as this not essential
               }
            } // try
         }
         catch (IOException ex)
         {
            this.imageFrame.showError("write of image info failed: " + ex.getMessage());
            return;
         }
         finally
         {
            // This runs on every path, including after a failed write has returned, so the cursors
            // are always restored.
            this.imageFrame.readyCursors();
            this.imageFrame.showStatus("write of info finished.");
         }
      }
      else
         this.imageFrame.showStatus("write of info cancelled.");
   } // writeInfo()

   /**
    * Print the info to a PrintStream.
    *
    * @param ps   the PrintStream.
    * @param html if true then print as HTML, else print as plain text.
    */
   public void printInfo(PrintStream ps,
                         boolean html)
   {
      if (html)
      {
         ps.print(this.editorPane.getText());
      }
      else
      {
         // infoText is null when no image is shown, so plain text output is then empty.
         if (this.infoText != null)
            ps.print(this.infoText);
      }
   } // printInfo()

   /**
    * Show the Find dialog.
    */
   public void showFindDialog()
   {
      // The dialog is created once and reused, so its state persists between uses.
      if (this.findDialog == null)
         this.findDialog = new FindDialog(this);
      this.findDialog.setVisible(true);
   } // showFindDialog()

   /**
    * Show the basic informational message "No image loaded".
    */
   void showDefaultInfo()
   {
      this.showNoImage();
      // Restores the frame if it was iconified before showing it.
      this.setState(Frame.NORMAL);
      this.setVisible(true);
   } // showDefaultInfo()

   /**
    * Show the information details about the image.
    *
    * @param htmlDetails  the HTML-formatted information details about the image.
    * @param plainDetails the plain text version of the same.
    */
   void showInfo(String htmlDetails,
                 String plainDetails)
   {
      this.setInfoText(htmlDetails, plainDetails);
      this.setState(Frame.NORMAL);
      this.setVisible(true);
   } // showInfo()

   /**
    * Show the basic information message "No image loaded".
    */
   void showNoImage()
   {
      this.setInfoText(NO_IMAGE_TEXT, null);
   } // showNoImage()

   /**
    * Set the two information texts in the info frame.
    *
    * @param html  the version with HTML tags.
    * @param plain the plain text version.
    */
   void setInfoText(String html,
                    String plain)
   {
      // infoText changes at once, but the HTML is replaced later on the event thread. A
      // printInfo(ps, true) made straight after this may still write the old HTML.
      this.infoText = plain;
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            editorPane.setText(html);
            // Moves the view back to the top of the new text.
            editorPane.setCaretPosition(0);
         }
      });
   } // setInfoText()

   /**
    * Searches for the text in the Info Viewer, as the Find dialog asks.
    *
    * @param text      the text to find.
    * @param backwards if true, find the previous occurrence, else find the next.
    * @param matchCase if true, force case-sensitive search.
    * @param first     true for a Next or Previous button or the Enter key, which move past the current
    *                  match; false while the text is typed, which keeps the current match if it still fits.
    * @return the position of the match, or -1 if there was no match.
    */
   int search(String text,
              boolean backwards,
              boolean matchCase,
              boolean first)
   {
      return this.findText(text, backwards, matchCase, first);
   } // search()

   /**
    * Finds the text in the Info Viewer.
    *
    * @param text          the text to find.
    * @param backwards     if true, find the previous occurrence, else find the next (default).
    * @param matchCase     if true, force case-sensitive search, else case-sensitive is false (default).
    * @param skipCurrent   if true, skip past the current selection in the search, else (default) include the current selection in the search.
    * @return the position of the match, or -1 if there was no match.
    */
   public int findText(String text,
                       boolean backwards,
                       boolean matchCase,
                       boolean skipCurrent)
   {

      // get the document of the Editor Pane, so we can extract the text
      Document document = this.editorPane.getDocument();

      // get the existing text as a string
      String editorText = null;
      try
      {
         editorText = document.getText(0, document.getLength());
         // An empty search string returns -1 without touching the current selection.
         if (text == null || text.length() == 0)
            return -1;
      }
      catch (BadLocationException ex)
      {
         System.err.println("Bad text location in InfoViewerFrame.search()");
      }

      // find where to start the search from
      int offset = 0;
      // Going backwards, only text before the offset is searched. Without skipCurrent, the +1 keeps
      // a match ending at the selection end inside that part, so the current selection can be found
      // again. With skipCurrent, the offset leaves only matches starting before the selection.
      if (backwards)
         offset = this.editorPane.getSelectionEnd() + (skipCurrent ? text.length() - 1 : 1);
      else
         offset = this.editorPane.getSelectionStart();

      int position = findInString(editorText, text, offset, backwards, matchCase, skipCurrent);
      if (position >= 0)
      {
         // findInString returns the start of a forward match but the end of a backward one. Each
         // branch rebuilds the selection from that.
         if (!backwards)
         {
            this.editorPane.setSelectionStart(position);
            this.editorPane.setSelectionEnd(position + text.length());
         }
         else
         {
            this.editorPane.setSelectionStart(position - text.length());
            this.editorPane.setSelectionEnd(position);
         }
         this.editorPane.getCaret().setSelectionVisible(true);
         this.searchPosition = position;
      }

      return position;
   } // findText()

   /**
    * Finds some text.
    *
    * @param string        a String to search, e.g. the editor pane's text.
    * @param text          the text to find.
    * @param startPosition the position from which to start looking.
    * @param backwards     if true, find the previous occurrence, else find the next (default).
    * @param matchCase     if true, force case-sensitive search, else case-sensitive is false (default).
    * @param skipCurrent   if true, skip past the current selection in the search, else (default) include the current selection in the search.
    * @return the position of the first character of the next match (or the position just after the match when
    *         searching backwards), or -1 if there was no match.
    */
   static int findInString(String string,
                           String text,
                           int startPosition,
                           boolean backwards,
                           boolean matchCase,
                           boolean skipCurrent)
   {
      if (string == null || string.length() == 0)
         return -1;
      if (text == null || text.length() == 0)
         return -1;

      // Both strings are upper-cased so that indexOf and lastIndexOf compare without case.
      if (!matchCase)
      {
         string = string.toUpperCase();
         text = text.toUpperCase();
      }

      // This moves the start a whole match length past, or before, the selection so that it is not
      // found again.
      if (skipCurrent)
      {
         if (!backwards)
            startPosition += text.length();
         else
            startPosition -= text.length();
      }

      // The start is clamped to [0, length - 1]. For example, a start of 12 in a 10-character
      // string becomes 9.
      if (startPosition < 0)
         startPosition = 0;
      if (startPosition >= string.length())
         startPosition = string.length() - 1;

      // A forward search wraps to the start of the string when nothing lies ahead. It returns -1
      // only if there is no match anywhere.
      if (!backwards)
      {
         int position = string.indexOf(text, startPosition);
         if (position >= 0) // found ahead of current position
            return position;
         // ... if not ahead then try again from start
         else
            return string.indexOf(text, 0);
      }
      else
      {
         // Only characters before startPosition are searched. Because of the clamp, the last
         // character is left out here but is covered by the wrap-around search.
         String subString = string.substring(0, startPosition);
         int position = subString.lastIndexOf(text);
         // The end of the match is returned. For example, "bc" in "abcab" is found at 1 and 3 is
         // returned.
         if (position >= 0) // found behind current position
            return position + text.length();
         // ... if not behind then try again from end
         else
         {
            position = string.lastIndexOf(text);
            if (position >= 0)
               return position + text.length();
            else
               return -1;
         }
      }
   } // findInString()

} // class InfoViewerFrame
