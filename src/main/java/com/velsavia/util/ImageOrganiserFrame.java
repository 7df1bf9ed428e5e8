package com.velsavia.util;

import com.velsavia.imagedisplay.ImageViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Abstract class for image reorganisation. The frame has the following areas:
 * <ul>
 * <li>A scrollable content pane for contents specific to the sub-class
 * <li>A bottom panel for preferences controls, status display and the action buttons.
 * </ul>
 */
public abstract class ImageOrganiserFrame extends JFrame implements MessageShower, PreferencesSettable
{
  /**
   * ImageViewer object for passing images to us, or from us.
   * <p>
   * May be <code>null</code>.
   */
  public ImageViewer imageDisplayer = null;

  /**
   * The scrollable content pane.
   */
  private final JScrollPane scrollableContentsPane;

  /**
   * Text field for displaying the status of ImageOrganiserFrame.
   */
  public JTextField statusText = new JTextField();;

  /**
   * Panel containing output controls.
   */
  public JPanel outputPanel = new JPanel();;

  /**
   * Radio button to load the result.
   */
  public JRadioButton loadResultButton = new JRadioButton();;

  /**
   * Radio button to save the result to disk.
   */
  public JRadioButton saveToDiskButton = new JRadioButton();;

  /**
   * Button to perform the action.
   */
  public JButton doItButton = new JButton("Do It");;

  /**
   * Button to finish with this tool.
   */
  public JButton doneButton = new JButton();

  /**
   * Keep track of action workers that may be running in background. If some are running, alert the user.
   */
  private final List<SwingWorker> actionWorkers = new LinkedList<SwingWorker>();

  /**
   * Tells background threads we want to quit.
   */
  public volatile boolean quitMe = false;

  /**
   * The lower panel, containing the preferences panel, single-line status display and the action buttons.
   */
  public JPanel bottomPanel = new JPanel();

  /**
   * Description of the action.
   */
  String actionDescription = "Operation";

  /**
   * The preferences panel.
   */
  private final PreferencesPanel preferencesPanel;

  /**
   * Creates a new ImageOrganiserFrame with no parent image displayer.
   *
   * @param title              the title of this frame.
   * @param preferencesKey     the preferences key whose preferences file to load and save preferences
   *                           to, or <code>null</code> if no preferences are to be loaded or saved.
   */
  public ImageOrganiserFrame(final String title,
                              final String preferencesKey)
  {
    // No parent viewer means initComponents gets a null frame, so the output choice is never shown
    // and "Save to disk" is selected, even though true is passed here.
    this( (ImageViewer)null, title, true, preferencesKey);
  } // ImageOrganiserFrame(title)

  /**
   * Creates a new ImageOrganiserFrame with the given parent image displayer.
   *
   * @param inputIv            the image viewer where the input image is being displayed.
   * @param title              the title of this frame.
   * @param preferencesKey     the preferences key whose preferences file to load and save preferences
   *                           to, or <code>null</code> if no preferences are to be loaded or saved.
   */
  public ImageOrganiserFrame(final ImageViewer inputIv,
                              final String title,
                              final String preferencesKey)
  {
    this( inputIv, title, true, preferencesKey);
  } // ImageOrganiserFrame(inputIv, title)

  /**
   * Creates a new ImageOrganiserFrame with the given parent image displayer.
   *
   * @param inputIv    ImageViewer containing the input image.
   * @param title      the window title, to which information from the image displayer is added.
   * @param showOutputChoice true if the output choice panel is to be shown, false if just save to disk.
   * @param preferencesKey     the preferences key whose preferences file to load and save preferences
   *                           to, or <code>null</code> if no preferences are to be loaded or saved.
   */
  public ImageOrganiserFrame(final ImageViewer inputIv,
                              final String title,
                              final boolean showOutputChoice,
                              final String preferencesKey)
  {
    super(title);

    // The slice number is appended only when there is an input viewer; otherwise the title is used
    // as given.
    if (inputIv != null)
      this.setTitle(title + " (" + inputIv.getSliceNumber() + ")");

    this.imageDisplayer = inputIv; // keep a reference to the input image displayer

    // A null key leaves preferencesPanel null. initComponents and setEnabled both check for that
    // before using it.
    if (preferencesKey != null)
      this.preferencesPanel = new PreferencesPanel(this, preferencesKey);
    else
      this.preferencesPanel = null;

    this.scrollableContentsPane = new JScrollPane();

    // The output choice also needs a parent frame. Without an input viewer the choice is dropped
    // whatever showOutputChoice says.
    this.initComponents( inputIv == null ? null : inputIv.getFrame(), showOutputChoice);

    // This runs the sub-class's showStatus(String) before the sub-class's own field initialisers
    // and constructor body. Any sub-class fields it touches are still null or zero at this point.
    this.showStatus();
  } // ImageOrganiserFrame(inputIv, title, showOutputChoice)

  /**
   * Initialise the components.
   *
   * @param frame              the parent frame
   * @param showOutputChoice   true if we are to show the output choice
   */
  void initComponents(final JFrame frame,
                      final boolean showOutputChoice)
  {
    this.outputPanel.setLayout(new GridBagLayout());

    // Both a parent frame and showOutputChoice are needed to add the radio buttons. Otherwise they
    // are never added to outputPanel, and saveToDiskButton is simply selected so callers can still
    // test it.
    if (frame != null && showOutputChoice)
    {
      ButtonGroup selectionGroup = new ButtonGroup();
      // "Load result" is the default when the choice is offered. The ButtonGroup keeps the two
      // buttons mutually exclusive.
      this.loadResultButton.setSelected(true);
      selectionGroup.add(this.loadResultButton);
      selectionGroup.add(this.saveToDiskButton);
      this.loadResultButton.setToolTipText("Select if you want to load the result");
      this.loadResultButton.setText("Load result");
      this.saveToDiskButton.setToolTipText("Select if you want to save the result to disk");
      this.saveToDiskButton.setText("Save to disk");
      GridBagConstrainer.constrain(this.outputPanel,
                                   this.loadResultButton,
                                   0,
                                   0,
                                   1,
                                   1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0,
                                   0.0,
                                   0,
                                   0,
                                   0,
                                   0);
      // RELATIVE places each component just after the previous one in row 0, so the order of these
      // calls is the left-to-right order.
      GridBagConstrainer.constrain(this.outputPanel,
                                   this.saveToDiskButton,
                                   GridBagConstraints.RELATIVE,
                                   0,
                                   1,
                                   1,
                                   GridBagConstraints.NONE,
                                   GridBagConstraints.WEST,
                                   0.0,
                                   0.0,
                                   0,
                                   0,
                                   0,
                                   0);
      // This empty filler panel has weightx 1.0 and takes all spare width, which keeps both radio
      // buttons packed at the left.
      GridBagConstrainer.constrain(this.outputPanel,
                                   new JPanel(),
                                   GridBagConstraints.RELATIVE,
                                   0,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0,
                                   0.0,
                                   0,
                                   0,
                                   0,
                                   0);
    } // if
    else
      // no choice
      this.saveToDiskButton.setSelected(true);

    // create the message area
    this.statusText.setEditable(false);
    this.statusText.setBackground(Color.WHITE);
    // This goes through the abstract showStatus(String), so it has the same constructor-time rule
    // as the call in the constructor.
    this.showStatus("");

    // create the Do It button
    this.doItButton.setToolTipText("Perform the action");
    this.doItButton.setMargin(ComponentUtils.NULL_INSETS);
    this.doItButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(final ActionEvent e)
        {
          doItButtonActionPerformed(e);
        } // actionPerformed()
      } // new ActionListener
    );

    // create the done button
    this.doneButton.setText("Done");
    this.doneButton.setToolTipText("Finish with this tool");
    this.doneButton.setMargin(ComponentUtils.NULL_INSETS);
    this.doneButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          doneButtonActionPerformed(e);
        } // actionPerformed()
      } // new ActionListener
    );

    this.bottomPanel.setLayout(new GridBagLayout());
    // Row 0 holds the preferences panel when there is one. The status row then moves to row 1.
    int nextRow = 0;

    if (this.preferencesPanel != null)
    {
      // The panel spans 3 columns, matching the status field, Do It and Done buttons in the row
      // below.
      GridBagConstrainer.constrain(this.bottomPanel,
                                   this.preferencesPanel,
                                   0, nextRow,
                                   3, 1,
                                   GridBagConstraints.HORIZONTAL,
                                   GridBagConstraints.WEST,
                                   1.0, 0.0,
                                   0, 0, 0, 0);
      nextRow++;
    } // if

    // Only the status field has weightx 1.0, so it absorbs extra width and the two buttons stay at
    // the right-hand edge.
    GridBagConstrainer.constrain(this.bottomPanel,
                                 this.statusText,
                                 0, nextRow,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL,
                                 GridBagConstraints.WEST,
                                 1.0, 0.0,
                                 0, 0,
                                 0, 0);
    GridBagConstrainer.constrain(this.bottomPanel,
                                 this.doItButton,
                                 GridBagConstraints.RELATIVE, nextRow,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.EAST,
                                 0.0, 0.0,
                                 0, 0,
                                 0, 0);
    GridBagConstrainer.constrain(this.bottomPanel,
                                 this.doneButton,
                                 GridBagConstraints.RELATIVE, nextRow,
                                 1, 1,
                                 GridBagConstraints.NONE,
                                 GridBagConstraints.EAST,
                                 0.0, 0.0,
                                 0, 0,
                                 0, 2);
  } // initComponents()

  /**
   * Get the scrollable content pane.
   *
   * @return the scrollable content pane
   */
  public JScrollPane getScrollPane()
  {
    return scrollableContentsPane;
  } // getScrollPane()

  /**
   * Set the scrollable contents panel.
   *
   * @param scrollableContents the new content panel
   */
  public void setScrollableContent(final Component scrollableContents)
  {
    this.scrollableContentsPane.setViewportView(scrollableContents);
  } // setScrollableContent()

  /**
   * Perform the action specified in the frame.
   *
   * @param e event passed in by Swing dispatcher.
   */
  final void doItButtonActionPerformed(final ActionEvent e)
  {
    // Only InvalidArgumentException is turned into an error dialog. Any other exception from
    // doIt() goes to the Swing event dispatcher.
    try
    {
      this.doIt();
    } // try
    catch (InvalidArgumentException iae)
    {
      this.showError(iae.getMessage());
    } // catch
  } // doItButtonActionPerformed()

  /**
   * Perform the action specified in the frame.
   * This is defined by a sub-class.
   */
  public abstract void doIt() throws InvalidArgumentException;

  /**
   * Finish with the GUI.
   *
   * @param e ActionEvent passed in by Swing dispatcher.
   */
  final void doneButtonActionPerformed(final ActionEvent e)
  {
    // This goes through the overridden setVisible, so the frame stays open if an action worker is
    // still running.
    this.setVisible(false);
  } // doneButtonActionPerformed()

  /**
   * If the frame is about to be hidden, check that no action workers are still busy.
   *
   * @param val set to <code>true</code> to show the frame, <code>false</code> to hide it.
   */
  @Override
  public void setVisible(final boolean val)
  {
    // Hiding is refused while any worker is unfinished. Finished workers and null entries met
    // along the way are removed from the list.
    if (!val)
    {
      // check if there are any background workers running
      synchronized (this.actionWorkers)
      {
        for (Iterator iter = this.actionWorkers.iterator(); iter.hasNext() ; )
        {
          final SwingWorker worker = (SwingWorker)iter.next();
          if (worker != null)
          {
            if (!worker.isDone())
            {
              JOptionPane.showMessageDialog(this,
                                            new String[]{"Attention: " + this.actionDescription + " is in progress.",
                                                         "Cancel or wait for completion."},
                                            this.actionDescription + " is busy",
                                            JOptionPane.WARNING_MESSAGE);
              // Returning here leaves the frame visible and quitMe unchanged. Entries after the
              // busy worker are not examined.
              return;
            } // if
            else
              iter.remove(); // remove finished worker
          } // if
          else
            iter.remove(); // remove empty entry
        } // for
      } // synchronized

      // This is reached only when every worker has finished. It signals background threads on each
      // successful hide.
      this.quitMe = true;
    } // if

    super.setVisible(val);

    // setDefaults is queued on the event thread so it runs after the frame has been made visible,
    // not during this call.
    if (val)
    {
      // start ourselves up
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          ImageOrganiserFrame.this.setDefaults();
        } // run()
      });
    } // if
  } // setVisible()

  /**
   * Add an action worker.
   * @param worker the SwingWorker to add.
   */
  public void addActionWorker(final SwingWorker worker)
  {
    // The LinkedList is not thread-safe. Every read or change of it locks on the list itself,
    // because workers may be added or removed off the event thread.
    synchronized (this.actionWorkers)
    {
      this.actionWorkers.add(worker);
    } // synchronized
  } // addActionWorker()

  /**
   * Remove an action worker.
   * @param worker the SwingWorker to remove.
   */
  public void removeActionWorker(final SwingWorker worker)
  {
    synchronized (this.actionWorkers)
    {
      for (Iterator iter = this.actionWorkers.iterator(); iter.hasNext() ; )
      {
        // Only the first entry equal to the worker is removed; any duplicates stay.
        if (((SwingWorker)iter.next()).equals(worker))
        {
          iter.remove();
          return;
        } // if
      } // for
    } // synchronized
  } // removeActionWorker()

  /**
   * See if any action workers are not done.
   * @return true if any action workers are not done, false otherwise.
   */
  public boolean hasActionWorkers()
  {
    if (this.actionWorkers != null)
    {
      synchronized (this.actionWorkers)
      {
        for (Iterator iter = this.actionWorkers.iterator(); iter.hasNext() ; )
        {
          final SwingWorker worker = (SwingWorker)iter.next();
          if (worker != null)
          {
            // This returns at the first busy worker, so finished entries after it are not pruned
            // on this pass.
            if (!worker.isDone())
              return true;
            else
              iter.remove(); // worker has been done
          } // if
          else
            iter.remove(); // empty entry
        } // for
        return false;
      } // synchronized
    } // if
    else return false;
  } // hasActionWorkers()

  /**
   * Stop action workers.
   */
  public void stopActionWorkers()
  {
    if (this.actionWorkers != null)
    {
      synchronized (this.actionWorkers)
      {
        for (Iterator iter = this.actionWorkers.iterator(); iter.hasNext() ; )
        {
          final SwingWorker worker = (SwingWorker)iter.next();
          if (worker != null)
          {
            if (!worker.isDone())
              worker.cancel(false);
          } // if
          // Every entry is removed, busy or not, so the list is always empty when this method
          // returns.
          iter.remove();
        } // for
      } // synchronized
    } // if
  } // stopActionWorkers()


  /**
   * Show the default status message.
   *
   * @see #showStatus(String)
   */
  public void showStatus()
  {
    this.showStatus("");
  } // showStatus()

  /**
   * Show the supplied status message at the left-hand side of the status bar at the bottom of the window.
   * @param status the status message.
   */
  public abstract void showStatus(final String status);

 /**
  * Set the description of the action.
  * @param action the action description.
  */
 public void setActionDescription(final String action)
 {
   this.actionDescription = action;
 } // setActionDescription()

  /**
   * Show an error message in a dialog. Also display it in the image organiser status bar.
   *
   * @param message the message to display.
   */
  public void showError(final String message)
  {
    // The status bar is updated before the modal dialog opens, so the message is visible there
    // while the dialog blocks.
    Beep.boop();
    this.showStatus("ERROR: " + message);
    JOptionPane.showMessageDialog(this,
                                  "Error: " + message + ".",
                                  "Error!",
                                  JOptionPane.ERROR_MESSAGE);
  } // showError()

  /**
   * Show an error message in a dialog. Also display it in the image organiser status bar.
   *
   * @param messages the messages to display.
   */
  public void showError(final String[] messages)
  {
    Beep.boop();
    // This changes the caller's array in place and needs at least one element. With a single
    // element, both the prefix and the full stop land on it: {"bad value"} becomes "Error: bad
    // value.".
    messages[0] = "Error: " + messages[0];
    messages[messages.length - 1] += ".";
    // Only the first line reaches the status bar; " ..." marks that more lines follow.
    this.showStatus("ERROR: " + messages[0] + " ...");
    JOptionPane.showMessageDialog(this,
                                  messages,
                                  "Error!",
                                  JOptionPane.ERROR_MESSAGE);
  } // showError()

  /**
   * Show an error message in a dialog, which includes an option to show no more dialogs.
   *
   * @param message the message to display.
   * @return true if suppression has been requested, false otherwise.
   */
  public boolean showSuppressibleError(final String message)
  {
    return ImageOrganiserFrame.showSuppressibleError(this, message);
  } // showSuppressibleError()

  /**
   * Show an error message in a dialog, which includes an option to show no more dialogs.
   * This is a static version that takes a Component as an argument.
   *
   * @param parent the parent component, may be <code>null</code>.
   * @param message the message to display.
   * @return true if suppression has been requested, false otherwise.
   */
  public static boolean showSuppressibleError(final Component parent,
                                              final String message)
  {
    Beep.boop();

    // This is a new checkbox on every call, so suppression is not remembered here. The caller has
    // to keep the returned flag.
    final JCheckBox toggler = new JCheckBox("Do not show this message again");
    toggler.setToolTipText("<html>Select if you do not want this message to be shown again in this session");
    ImageOrganiserFrame.TogglerActionListener listener = new ImageOrganiserFrame.TogglerActionListener(toggler);
    toggler.addActionListener(listener);
    final String fullMessage = "Error: " + message + ".";
    JOptionPane.showMessageDialog(parent,
                                  new Object[]{fullMessage, toggler},
                                  "Error!",
                                  JOptionPane.ERROR_MESSAGE);

    // showMessageDialog is modal, so this reads the checkbox state left when the dialog was
    // dismissed.
    return listener.selected;
  } // showSuppressibleError() (static)

  /**
   * Inner class for implementing the checkbox in a suppressible error dialog.
   */
  static class TogglerActionListener implements ActionListener
  {
    /**
     * Has the checkbox been selected?
     */
    boolean selected = false;

    /**
     * The checkbox.
     */
    JCheckBox toggler;

    /**
     * The constructor.
     *
     * @param toggler the checkbox.
     */
    TogglerActionListener(final JCheckBox toggler)
    {
      super();
      this.toggler = toggler;
    } // TogglerActionListener()

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // This tracks the latest state, so ticking and then unticking the box returns false.
      this.selected = this.toggler.isSelected();
    }
  } // TogglerActionListener

  /**
   * Show a warning message in a dialog. Also display it in the image organiser status bar.
   *
   * @param message the message to display.
   */
  public void showWarning(final String message)
  {
    Beep.boop();
    this.showStatus("WARNING: " + message);
    JOptionPane.showMessageDialog(this,
                                  "Warning: " + message + ".",
                                  "Warning!",
                                  JOptionPane.WARNING_MESSAGE);
  } // showWarning()

  /**
   * Get the ImageViewer indicated in our constructor.
   *
   * @return the input image displayer
   */
  public ImageViewer getDisplayer()
  {
    return this.imageDisplayer;
  } // getDisplayer()

  public void busyCursors()
  {
    // Disabling the frame blocks user input while busy. The overridden setEnabled also disables
    // the preferences panel.
    this.setEnabled(false);
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (this.imageDisplayer != null)
      this.imageDisplayer.busyCursors();
  } // busyCursors()

  public void readyCursors()
  {
    // This must pair with busyCursors(), or the frame and viewer stay disabled with a wait cursor.
    this.setEnabled(true);
    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    if (this.imageDisplayer != null)
      this.imageDisplayer.readyCursors();
  } // readyCursors()

  /**
   * Get the parent window for use as the parent frame for dialogs.
   *
   * @return this frame.
   */
  public Window getParentWindow()
  {
    return this;
  } // getParentWindow()

  /**
   * Get the parent JFrame for use as the parent frame for dialogs.
   *
   * @return the parent JFrame.
   */
  public JFrame getJFrame()
  {
    return this;
  } // getJFrame()

  @Override
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    // The preferences panel is null when no preferences key was given.
    if (preferencesPanel != null)
    {
      preferencesPanel.setEnabled(enabled);
    } // if
  } // setEnabled()


  /**
   * Sub-classes may override this; does nothing here.
   */
  public void setDefaults()
  {

  } // setDefaults()

  /**
   * Sub-classes may override this; does nothing here.
   * @param preferences the Preferences object.
   */
  public void savePreferences(final Preferences preferences) throws InvalidArgumentException
  {

  } // savePreferences()

} // ImageOrganiserFrame
