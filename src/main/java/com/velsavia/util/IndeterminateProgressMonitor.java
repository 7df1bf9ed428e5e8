package com.velsavia.util;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * A progress monitor with an indeterminate progress bar, used when the progress is indeterminate.
 */
public final class IndeterminateProgressMonitor
{
  /**
   * This is a single option holding the look-and-feel's Cancel text. The pane's value equals this
   * element only after Cancel has been pressed.
   */
  static final Object[] CANCEL_OPTION = new Object[]{UIManager.getString("OptionPane.cancelButtonText")};

  volatile JDialog dialog;
  volatile JOptionPane pane;
  JProgressBar myBar;
  /**
   * Work that calls close() within 2000 ms never shows the dialog at all.
   */
  private int millisToPopup = 2000;

  /**
   * Constructor. A typical usage pattern is as follows:
   * <code><pre>
   * private static IndeterminateProgressMonitor pm = null;
   *
   * ...
   * pm = new IndeterminateProgressMonitor(this.getFrame(),
   *                                       "A message",
   *                                       "A title");
   * ... do some computation and test pm.isCanceled() periodically ...
   *
   * if (pm.isCanceled())
   * {
   *   ... clean up ...
   * } // if
   * else
   * {
   *   pm.close();
   *   pm = null;
   * } // else
   * </pre></code>
   *
   * @param parentComponent the parent component for the dialog
   * @param message         a descriptive message that will be shown to the user to indicate
   *                        what kind of progress is being monitored.
   * @param title           the title of the dialog box.
   */
  public IndeterminateProgressMonitor(Component parentComponent,
                                      Object message,
                                      String title)
  {
    this.myBar = new JProgressBar();
    this.myBar.setIndeterminate(true);
    this.pane = new IndeterminateProgressMonitor.ProgressOptionPane(new Object[]{message, this.myBar});
    this.dialog = this.pane.createDialog(parentComponent, title);
    // The dialog is built here but not shown; PopperUpperThread decides whether it ever appears.
    this.dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    // pop up if the dlg has not been closed within millisToPopup milliseconds
    IndeterminateProgressMonitor.PopperUpperThread mt = new PopperUpperThread(this, System.currentTimeMillis() + this.millisToPopup);
    mt.setPriority(Thread.NORM_PRIORITY);
    // The thread holds a reference to this monitor until it either pops up the dialog or sees
    // close().
    mt.start();
  } // constructor()

  /**
   * Changes the message of the progress monitor.
   */
  public void setMessage(final Object message)
  {
    // Changes to the pane are queued on the event thread, so this may be called from the thread
    // doing the computation.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        JOptionPane p = IndeterminateProgressMonitor.this.pane;
        if (p != null)
          p.setMessage(message);
      } // run()
    });
  } // setMessage()

  /**
   * Tells the frame to lay out its components. This is useful because after the message has
   * been changed with setMessage(), some of it may be hidden.
   */
  public void pack()
  {
    // setMessage only queues its change, so a pack() made straight after it may still size the
    // dialog for the old message.
    this.dialog.pack();
  } // pack()

  /**
   * Call this from your code when the progress monitor is not required any more.
   */
  public void close()
  {
    // Repeated calls do nothing. Nulling the dialog also stops the popper thread's wait loop and
    // prevents a late pop-up.
    if (this.dialog != null)
    {
      this.dialog.setVisible(false);
      this.dialog.dispose();
      this.dialog = null;
      this.pane = null;
      this.myBar = null;
    } // if
  } // close()

  /**
   * Test to see whether the monitor has been canceled.
   */
  public boolean isCanceled()
  {
    // After close() the monitor always reports not canceled.
    JOptionPane p = this.pane;
    if (p == null)
      return false;
    Object v = p.getValue();
    // The pane's value stays unset until a button is pressed, and the only option is Cancel.
    return ((v != null) &&
            (CANCEL_OPTION.length == 1) &&
            (v.equals(CANCEL_OPTION[0])));
  } // isCanceled()

  private static class PopperUpperThread extends Thread
  {
    private IndeterminateProgressMonitor pm;
    private long whenToPopUp;

    PopperUpperThread(IndeterminateProgressMonitor pm, long whenToPopUp)
    {
      this.pm = pm;
      this.whenToPopUp = whenToPopUp;
    } // constructor

    public void run()
    {
      // The thread polls every 100 ms and stops waiting early once close() has nulled the dialog.
      while (pm.dialog != null &&
             System.currentTimeMillis() < whenToPopUp)
      {
        try
        {
          // Interrupts are ignored; the loop condition is simply re-checked.
          Thread.sleep(100);
        } // try
        catch (InterruptedException e)
        {
        } // catch
      } // while

      // See if we've been canceled in the meantime.
      JDialog d = pm.dialog;
      if (d != null && !pm.isCanceled())
      {
        // The dialog is packed just before showing so it fits any message set meanwhile.
        d.pack();
        d.setVisible(true);
      } // if
    } // run()
  } // inner class PopperUpperThread

  /**
   * ProgressOptionPane is a JOptionPane that displays the animated progress bar,
   * text message and a cancel button.
   */
  private static class ProgressOptionPane extends JOptionPane
  {
    /**
     * The Cancel entry is both the only option and the initial value. isCanceled() tests against
     * that same object's text.
     */
    ProgressOptionPane(Object messageList)
    {
      super(messageList,
            JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.DEFAULT_OPTION,
            null,
            IndeterminateProgressMonitor.CANCEL_OPTION,
            IndeterminateProgressMonitor.CANCEL_OPTION[0]);
    } // constructor
  } // inner class ProgressOptionPane
} // IndeterminateProgressMonitor
