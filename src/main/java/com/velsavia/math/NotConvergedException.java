package com.velsavia.math;

/**
 * A numerical minimisation routine did not converge
 */
public class NotConvergedException extends NotFittedException
{
    /**
     * Construct a NotConvergedException.
     */
    public NotConvergedException()
    {
        super("failed to converge");
    }

    /**
     * Construct a NotConvergedException.
     *
     * @param nIterations the number of iterations
     */
    public NotConvergedException(final int nIterations)
    {
        // E.g. 50 gives "failed to converge after 50 iterations". It is still catchable as a
        // NotFittedException.
        super("failed to converge after " + nIterations + " iterations");
    }

    /**
     * Construct a NotConvergedException.
     *
     * @param message the error message
     */
    public NotConvergedException(final String message)
    {
        super(message);
    }
}
