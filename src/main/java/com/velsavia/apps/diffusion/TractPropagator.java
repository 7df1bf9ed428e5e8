package com.velsavia.apps.diffusion;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import org.jogamp.vecmath.Point3f;

/**
 * A thread to perform tract propagation.
 */
class TractPropagator extends CancellableThread {

    // Private data

    /**
     * The seed point for this tract.
     */
    private final Point3f seedPoint;

    /**
     * The owner of this thread.
     * Used for cancellation checks and to synchronize adding tracts.
     */
    private final FibreTracker owner;

    /**
     * The FibreTracker
     */
    final FibreTracker tracker;

    // Constructors

    /**
     * Sole constructor.
     *
     * @param tracker      the FibreTracker whose settings are used.
     * @param seedX        x position of the seed point in millimetres.
     * @param seedY        y position of the seed point in millimetres.
     * @param seedZ        z position of the seed point in millimetres.
     * @param tractIndex   the index of the tract to be propagated.
     * @param owner        the "owning" FibreTracker.
     * @throws com.velsavia.util.CancelledException if we were cancelled while creating the thread.
     */
    TractPropagator(final FibreTracker tracker,
                    final float seedX,
                    final float seedY,
                    final float seedZ,
                    final int tractIndex,
                    final FibreTracker owner)
            throws CancelledException {
        super();
        this.tracker = tracker;
        // Naming the thread by its class makes propagators identifiable in thread dumps.
        this.setName(this.getClass().getSimpleName());
        this.seedPoint = new Point3f(seedX, seedY, seedZ);
        this.owner = owner;
        // Checking here lets a cancel stop seeding before the thread starts. The message also
        // reports progress with the tract index.
        owner.checkCancelled("Propagating tract " + tractIndex + " ...");
    } // constructor

    // Public methods

    /**
     * Runs this thread.
     */
    @Override
    public void run() {
        Tract tract = null;
        try {
            // Tracing runs without a lock. It reads tracker settings and seedPoints, which
            // doInBackground sets before any thread starts.
            tract = this.tracker.volume.traceTract(this.seedPoint,
                    this.tracker.seedPoints,
                    this.tracker.faThreshold,
                    this.tracker.minCurvatureRadius,
                    this.tracker.accuracy,
                    this.tracker.flipX,
                    this.tracker.flipY,
                    this.tracker.flipZ,
                    this.owner);
            // A null tract did not pass through the target area. Spacing is set before the tract
            // is added, so no other thread sees it without one.
            if (tract != null) { // set the tract spacing before adding
                tract.setSpacing(this.tracker.tractSpacing);
                // The owner's monitor guards the shared LinkedList, which is not thread-safe.
                // FibreTracker holds the same lock when it reads the list for output.
                synchronized (this.owner) { // add the tract to the list
                    this.tracker.tracts.add(tract);
                }
            }
            if (this.tracker.verbose) { // echo the result
                // Holding the tracker's lock keeps each seed's report lines together when several
                // threads print.
                synchronized (this.tracker) {
                    System.out.println(this.tracker.getProgName() + ": for seed point at " + this.seedPoint + ":");
                    if (tract != null) {
                        // part 0 is the -ve part, part 1 the +ve part
                        System.out.println(this.tracker.getProgName() + ": -ve part of tract terminated because " + tract.getTerminationReason(0) + '.');
                        System.out.println(this.tracker.getProgName() + ": +ve part of tract terminated because " + tract.getTerminationReason(1) + '.');
                        System.out.println(this.tracker.getProgName() + ": tract length=" + tract.getLength() + " mm.");
                        System.out.println(this.tracker.getProgName() + ": mean tract Trace=" + tract.getMeanTrace() + '.');
                        System.out.println(this.tracker.getProgName() + ": mean tract FA=" + tract.getMeanFA() + '.');
                        System.out.println(this.tracker.getProgName() + ": mean tract RA=" + tract.getMeanRA() + '.');
                    } else {
                        System.out.println(this.tracker.getProgName() + ": tract does not pass through target area; discarded.");
                    }
                    System.out.println(this.tracker.getProgName() + ':');
                }
            }
        } catch (TractException te) { // the tract was terminated; report it if verbose
            if (this.tracker.verbose) {
                System.out.println(this.tracker.getProgName() + ": from seed point at " + this.seedPoint + " tract terminated unexpectedly: " + te.getMessage() + '.');
            }
        } catch (CancelledException ce) { // the thread was cancelled
        } catch (InstantiationException ie) { // not expected here
            assert false : ie.getMessage();
        }
    } // run()

} // class
