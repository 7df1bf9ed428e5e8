package com.velsavia.util;

import com.velsavia.platform.ExitStatus;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import lombok.SneakyThrows;

/**
 * A Worker that is used by a background utility, in charge of actually doing the work in a background thread.
 */
public abstract class MonitorWorker extends SwingWorker<ExitStatus, Integer>
{
    private final Component component; // the component that invoked the worker thread
    private final String progName; // the program name, for display purposes
    /**
     * Either monitor may be null; every use checks for null first, so a worker can run with one,
     * both or neither attached.
     */
    public ProgressMonitor monitor;
    public IndeterminateProgressMonitor indeterminateMonitor;
    public String errorMessage = null;
    private int lastProgress = 0;

    /**
     * Constructor.
     *
     * @param component the component that invoked the worker.
     * @param progName  the name of the background program.
     */
    protected MonitorWorker(final Component component,
                            final String progName)
    {
        super();
        this.component = component;
        this.progName = progName;
    } // constructor

    /**
     * Get the component that is associated with the background program.
     *
     * @return the {@link Component}.
     */
    public Component getComponent()
    {
        return this.component;
    } // getComponent()

    /**
     * Get the name of the background program.
     *
     * @return the name of the program.
     */
    public String getProgName()
    {
        return this.progName;
    } // getProgName()

    /**
     * Set the action note on the progress monitor, and reset the minimum and maximum values.
     *
     * @param action  the note.
     * @param minimum the minimum progress value.
     * @param maximum the maximum progress value.
     */
    public void setAction(final String action,
                          final int minimum,
                          final int maximum)
    {
        if (monitor != null)
        {
            // Unlike checkCancelled(action), this appends " ..." to the note. It also changes only
            // the determinate monitor, not indeterminateMonitor.
            monitor.setNote(action + " ...");
            monitor.setMinimum(minimum);
            monitor.setMaximum(maximum);
        }
    } // setAction()

    /**
     * Set the action note on the progress monitor.
     *
     * @param action  the note.
     */
    public void setAction(final String action)
    {
        if (monitor != null)
        {
            monitor.setNote(action + " ...");
        }
        if (indeterminateMonitor != null)
        {
            indeterminateMonitor.setMessage(action + " ...");
        }
    } // setAction()

    /**
     * Checks whether the monitoring of this worker has been cancelled.
     * <p>
     * If it has, the worker is stopped and a {@link CancelledException} thrown.
     * In this case, the calling method should trap {@link CancelledException},
     * and abandon the background task.
     *
     * @throws CancelledException if the background program has been cancelled.
     */
    public void checkCancelled()
    {
        this.checkCancelled((Integer) null);
    } // checkCancelled()

    /**
     * Checks whether the monitoring of this worker has been cancelled, and updates the monitor's note if not.
     *
     * @param action the note to show on the monitor.
     * @throws CancelledException if the background program has been cancelled.
     */
    public void checkCancelled(final String action)
    {
        this.checkCancelled(action, (Integer) null);
    } // checkCancelled()

    /**
     * Checks whether the monitoring of this worker has been cancelled, and updates the monitor's progress bar.
     *
     * @param progress the progress to show on the progress bar.
     * @throws CancelledException if the background program has been cancelled.
     */
    public void checkCancelled(final Integer progress)
    {
        this.checkCancelled((String) null, progress);
    } // checkCancelled()

    /**
     * Checks whether the monitoring or the background program has been cancelled, and updates the monitor.
     * <p>
     * If it has, the background program worker is stopped and a {@link CancelledException} thrown.
     * In this case, the calling method should trap {@link CancelledException},
     * and abandon the background program.
     * <p>
     * The monitored message is taken from the supplied action string, and progress from the supplied progress value.
     * If either are null, then only the progress value or action note will be changed.
     *
     * @param action   the note to use on the progress monitor, as well as showing progress.
     * @param progress the progress value for the progress monitor.
     * @throws CancelledException if the background program has been cancelled.
     */
    @SneakyThrows
    public void checkCancelled(final String action,
                               final Integer progress)
    {
        if (this.isCancelled())
        {
            // cancel(false) marks the worker cancelled without interrupting its thread, so done()
            // sees isCancelled() and reports it. Cancellation is always checked before any display
            // update.
            this.cancel(false);
            throw new CancelledException();
        }

        if (this.monitor != null)
        {
            if (this.monitor.isCanceled())
            {
                this.cancel(false);
                throw new CancelledException();
            }
            if (action != null)
                this.monitor.setNote(action);
            if (progress != null)
            {
                this.monitor.setProgress(progress);
                this.lastProgress = progress;
            }
            else  // progress not specified: keep at last progress value
                this.monitor.setProgress(this.lastProgress);
        }

        if (this.indeterminateMonitor != null)
        {
            if (this.indeterminateMonitor.isCanceled())
            {
                this.cancel(false);
                throw new CancelledException();
            }
            if (action != null)
            {
                // The message change is made while holding the monitor's own lock; any other code
                // touching it must lock the same object to be excluded.
                synchronized (this.indeterminateMonitor)
                {
                    this.indeterminateMonitor.setMessage(action);
                }
            }
        }
    } // checkCancelled()


    @Override
    public abstract ExitStatus doInBackground();

    @Override
    public void done()
    {
        // A monitor the user has cancelled is left alone, and only monitors still active are
        // closed here.
        if (this.monitor != null && !this.monitor.isCanceled())
        {
            this.monitor.close();
        }

        if (this.indeterminateMonitor != null && !this.indeterminateMonitor.isCanceled())
        {
            this.indeterminateMonitor.close();
        }

        // The "cancelled" status is shown only when the invoking component is a MessageShower;
        // otherwise cancellation produces no message.
        if (this.isCancelled() && this.component != null && this.component instanceof MessageShower)
            ((MessageShower) this.component).showStatus("cancelled");
    } // done

} // MonitorWorker
