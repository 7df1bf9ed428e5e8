/*
 * Collects reported errors into one error-log window and can save that log to a file. Errors
 * arrive through report, showError, the uncaught-exception hook, the threads made by newThread, or
 * the three SAX callbacks. showError queues an ErrorReportTask on the Swing event queue, which
 * appends a timestamped stack trace to logArea and brings the frame forward. The frame and log
 * area are static, built once in the static initialiser, and stay null with no display; in that
 * case ErrorReportTask prints to standard error and exits. showConsole, saveLog and
 * ErrorReportTask synchronize on the frame object.
 */
package com.velsavia.platform;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.concurrent.ThreadFactory;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Displays errors and saves an error log.
 */
public class ErrorConsole
    implements Thread.UncaughtExceptionHandler, ErrorHandler, ThreadFactory
{
    /**
     * The unscaled sizes go through UIScaling.scaleInt once, when the class loads, and the console
     * is sized from the results.
     */
    private static final int CONSOLE_BASE_WIDTH = 512; // unscaled width of console, in pixels
    private static final int CONSOLE_BASE_HEIGHT = 256; // unscaled height of console, in pixels
    private static final int CONSOLE_WIDTH = UIScaling.scaleInt(CONSOLE_BASE_WIDTH); // width of console, in pixels
    private static final int CONSOLE_HEIGHT = UIScaling.scaleInt(CONSOLE_BASE_HEIGHT); // height of console, in pixels

    /**
     * ErrorReportTask writes the same limit, 65535 characters, as a literal of its own. It keeps
     * the most recent text of that length and puts "..." and a line break before it.
     */
    private static final int MAX_LOG_LENGTH = 65535; // maximum length of the log - older text is dropped
    private static final String WRITE_LOG_LABEL = "Write Log ...";

    /**
     * Uses medium date and medium time in the default locale. ErrorReportTask puts it on the first
     * line of each entry, after "Error occurred on: ".
     */
    static final DateFormat TIMESTAMP_FORMAT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.MEDIUM);

    /**
     * Both stay null when there is no display. The methods here that use them test frame for null
     * first, and saveLog exits the program in that case.
     */
    static JFrame frame; // the UI to display the error console;
    static JTextArea logArea; // the area that contains the error log;

    /**
     * Static initialisers run in source order, so this block finishes before INSTANCE is created
     * and the frame exists by the time a report can reach the singleton.
     */
    static
    {
        if (Platform.isHeadless())
        {
            frame = null;
            logArea = null;
        }
        else
        {
            frame = new JFrame("Error Console");
            frame.setSize(CONSOLE_WIDTH, CONSOLE_HEIGHT);
            frame.setLayout(new GridBagLayout());

            logArea = new JTextArea();
            JScrollPane sp = new JScrollPane(logArea);

            // Read-only, so the log holds only appended reports. Clearing goes through
            // ClearLogListener, whose setText(null) leaves the area empty.
            logArea.setEditable(false);

            final JMenuItem writeLogItem = new JMenuItem(WRITE_LOG_LABEL);
            writeLogItem.addActionListener(new WriteLogListener());

            JMenuBar menuBar = new JMenuBar();
            JMenu fileMenu = new JMenu("File");
            fileMenu.add(writeLogItem);
            menuBar.add(fileMenu);
            frame.setJMenuBar(menuBar);

            JButton clearLogButton = new JButton("Clear Log");
            clearLogButton.setMargin(ComponentUtils.NULL_INSETS);
            clearLogButton.setToolTipText("Clear the error log");
            clearLogButton.addActionListener(new ClearLogListener());

            // button to close the console
            DoneButton doneButton = new DoneButton(frame);
            doneButton.setToolTipText("Close the error log");

            // lay out the two buttons:
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            // The empty spacer panel in column 0 takes all extra width (weightx 1.0). This pushes
            // Clear Log and Done, in columns 1 and 2, to the right edge.
            GridBagConstrainer.constrain(buttonPanel,
                    new JPanel(), // empty panel for spacer
                    0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel,
                    clearLogButton,
                    1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel,
                    doneButton,
                    2, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0,
                    0, 0, 0, 2);

            Container contentPane = frame.getContentPane();
            contentPane.setLayout(new GridBagLayout());
            // The scroll pane is the only component with vertical weight. When the frame grows,
            // the log takes all extra height, while the button row keeps its natural height and
            // stretches across.
            GridBagConstrainer.constrain(contentPane,
                    sp,
                    0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0,
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(contentPane,
                    buttonPanel,
                    0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0,
                    0, 0, 0, 0);
        }
    }

    /**
     * The singleton instance of this class.
     */

    public static final ErrorConsole INSTANCE = new ErrorConsole();

    /**
     * Ensure that the Error Console is in shown.
     */
    public static void showConsole()
    {
        // Does nothing with no display. The frame lock is reentrant, so ErrorReportTask can call
        // this while it already holds the lock.
        if (frame != null)
        {
            synchronized (frame)
            {
                frame.setVisible(true);
                frame.toFront();
            }
        }
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e)
    {
        showError(e);
    }

    /**
     * Makes a pool thread that reports what it throws to this console.
     */
    @Override
    public Thread newThread(final Runnable r)
    {
        final Thread thread = new Thread(r);
        // An exception that escapes the Runnable of any thread made here goes to uncaughtException
        // and is shown in the console, instead of being printed by the default handling to
        // standard error.
        thread.setUncaughtExceptionHandler(this);
        return thread;
    }

    /**
     * Report a serious error to the console.
     *
     * @param e the exception which the error has generated.
     */
    public static void report(Throwable e)
    {
        // Goes through the singleton, so callers need no console reference. The report has only
        // been queued, not shown, when this returns.
        ErrorConsole.INSTANCE.showError(e);
    }

    /**
     * Report a serious error to the console.
     *
     * @param e the exception which the error has generated.
     */
    public void showError(Throwable e)
    {
        // Only an IllegalArgumentException whose message starts with exactly that text, case
        // included, is dropped; any other is reported. invokeLater runs the report on the Swing
        // event thread, so the caller, on whatever thread, never waits for it to be shown.
        if (e instanceof java.lang.IllegalArgumentException && e.getMessage() != null &&
                e.getMessage().startsWith("Width and height must be >= 0"))
            return; // swallow these problems
        EventQueue.invokeLater(new ErrorReportTask(this, e));
    }

    // The methods which implement the ErrorHandler interface.

    @Override
    public void error(SAXParseException exception)
    {
        // All three SAX levels, warnings included, are shown as errors. None rethrows, so the
        // handler itself never stops the parse.
        showError(exception);
    }

    @Override
    public void fatalError(SAXParseException exception)
    {
        showError(exception);
    }

    @Override
    public void warning(SAXParseException exception)
    {
        showError(exception);
    }

    /**
     * Save the current log to a file.
     */
    static void saveLog()
    {
        // With no display there is no log to save, and the program exits with the non-specific
        // error status instead.
        if (frame != null)
        {
            synchronized (frame)
            {
                try
                {
                    JFileChooser fc = new JFileChooser(new VelsaviaFileSystemView());
                    // The filter only limits which files are listed. The chosen name is used as
                    // given, with no .log added.
                    fc.setFileFilter(new FileNameExtensionFilter("Log Files", "log"));
                    int returnVal = fc.showSaveDialog(frame);
                    if (returnVal == JFileChooser.APPROVE_OPTION)
                    {
                        File file = fc.getSelectedFile();
                        // FileOutputStream creates the file or truncates it. The writer uses the
                        // platform default charset, and try-with-resources closes it even when the
                        // write fails.
                        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file)))
                        {
                            try
                            {
                                // Limits the file to owner read and write where POSIX permissions
                                // exist. On other file systems this call throws, and the catch
                                // lets the log be written anyway.
                                Files.setPosixFilePermissions(file.toPath(),
                                        Platform.DEFAULT_FILE_PERMISSIONS);
                            }
                            catch (Exception e)
                            {
                                // ignore
                            }
                            out.write(logArea.getText());
                        }
                    }
                }
                catch (IOException e)
                {
                    // Covers failure to open, write or close the file. The user sees the message,
                    // and the log stays in the window.
                    JOptionPane.showMessageDialog(frame, "Could not write the log file: " + e.getMessage(),
                            "Write Log", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        else
            System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
    }
}
