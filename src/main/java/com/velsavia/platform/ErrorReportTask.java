package com.velsavia.platform;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Task to report an error
 */
class ErrorReportTask
    implements Runnable
{
    final Throwable error; // the error that occurred
    final ErrorConsole console; // console that will report the error;

    /**
     * Constructor.
     *
     * @param console the object that will report the error.
     * @param error the error that occurred.
     */
    ErrorReportTask(final ErrorConsole console, final Throwable error)
    {
        this.console = console;
        this.error = error;
    }
    
    /**
     * Run the Error Reporting task:
     * <ol>
     *     <li>Show the error information window.</li>
     *     <li>Update the error log.</li>
     * </ol>
     */    
    @Override
    public void run()
    {
        // With no console, the error goes to standard error and the process ends.
        if (ErrorConsole.frame != null)
        {
            synchronized (ErrorConsole.frame)
            {
                // Brings the console to the front on every reported error.
                ErrorConsole.showConsole();

                // StringWriter.close declares IOException, hence the catch below, although closing
                // it has no effect.
                try (final StringWriter traceWriter = new StringWriter();
                     final PrintWriter pw = new PrintWriter(traceWriter))
                {
                    pw.println("Error occurred on: " +
                            ErrorConsole.TIMESTAMP_FORMAT.format(new Date()));
                    error.printStackTrace(pw);
                    ErrorConsole.logArea.append(traceWriter.toString());
                    // For example, 70000 characters keep the last 65535, dropping 4465. A "..."
                    // line is put in front, so the text ends slightly over the limit.
                    final String currentText = ErrorConsole.logArea.getText();
                    // keep only the most recent 65535 characters of the log
                    if (currentText.length() > 65535)
                        ErrorConsole.logArea.setText("..." + Platform.LINE_SEPARATOR +
                                currentText.substring(currentText.length() - 65535));
                }
                catch (IOException e)
                {
                    // do nothing
                }
            }
        }
        else
        {
            // Locked so this trace does not interleave with other writers that also lock
            // System.err.
            synchronized (System.err)
            {
                error.printStackTrace(System.err);
            }
            // Any error reported without a console ends the process; out-of-memory has its own
            // exit status.
            if (error instanceof OutOfMemoryError)
                System.exit(ExitStatus.OUT_OF_MEMORY.getStatus());
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
        }
    }
}
