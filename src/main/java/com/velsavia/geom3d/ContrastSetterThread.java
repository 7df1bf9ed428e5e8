package com.velsavia.geom3d;

import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

/**
 * A thread that sets the contrast and background threshold of the orthogonal planes geometry.
 */
class ContrastSetterThread extends CancellableThread
{
    /** The specimen image min intensity. */
    private final double min;

    /** The specimen image max intensity. */
    private final double max;

    /** The background intensity threshold */
    private final Double threshold;

    /** The dialog that this thread works on. */
    final OrthoPlanesSelectionDialog dialog;

    /**
     * Constructs an contrast setter with the parameters given.
     *
     * @param dialog              the parent dialog.
     * @param inputMin            the minimum image intensity.
     * @param inputMax            the maximum image intensity.
     * @param backgroundThreshold the background intensity threshold, or null if no background is to be suppressed.
     */
    ContrastSetterThread(final OrthoPlanesSelectionDialog dialog,
                         final double inputMin,
                         final double inputMax,
                         final Double backgroundThreshold)
    {
        super();
        this.dialog = dialog;
        // Names the thread after its class, "ContrastSetterThread".
        this.setName(getClass().getSimpleName());
        this.min = inputMin;
        this.max = inputMax;
        this.threshold = backgroundThreshold;
    }

    public void run()
    {
        // With no generator loaded the thread does nothing and leaves the cursors alone.
        if (this.dialog.orthoPlanesGenerator != null)
        {
            try
            {
                this.dialog.busyCursors();
                // A cancel() from setMinMax ends this early with a CancelledException, which is
                // swallowed; the cursors are restored either way.
                this.dialog.orthoPlanesGenerator.setMinMaxThreshold(this.min, this.max, this.threshold, this.flag);
            }
            catch (CancelledException ignore)
            {
            }
            finally
            {
                this.dialog.readyCursors();
            }
        }
    }
}
