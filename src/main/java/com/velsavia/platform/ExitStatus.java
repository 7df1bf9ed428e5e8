package com.velsavia.platform;

/**
 * The statuses with which the programs exit. Each has its own distinct code, passed to
 * {@link System#exit(int)} via {@link #getStatus()}: zero for normal completion, and a positive
 * value for each kind of failure.
 */
public enum ExitStatus
{
    /**
     * Normal completion.
     */
    NORMAL(0),

    /**
     * The user asked for help (usage) rather than processing.
     */
    HELP_REQUESTED(1),

    /**
     * An argument was not valid.
     */
    INVALID_ARGUMENT(2),

    /**
     * An argument was not recognized.
     */
    UNRECOGNIZED_ARGUMENT(3),

    /**
     * Too few arguments were given.
     */
    NOT_ENOUGH_ARGUMENTS(4),

    /**
     * Too many arguments were given.
     */
    TOO_MANY_ARGUMENTS(5),

    /**
     * A required argument was missing.
     */
    MISSING_ARGUMENT(6),

    /**
     * Arguments were given that conflict with each other.
     */
    CONFLICTING_ARGUMENTS(7),

    /**
     * The operation was cancelled by the user.
     */
    CANCELLED_BY_USER(8),

    /**
     * No valid licence to run the program.
     */
    NO_LICENSE(9),

    /**
     * An input/output error.
     */
    IO_ERROR(10),

    /**
     * An image could not be opened.
     */
    IMAGE_OPEN_ERROR(11),

    /**
     * An image was not valid for the operation.
     */
    INVALID_IMAGE_ERROR(12),

    /**
     * An image could not be created.
     */
    IMAGE_CREATE_ERROR(13),

    /**
     * An image could not be written.
     */
    IMAGE_WRITE_ERROR(14),

    /**
     * An error with regions of interest.
     */
    ROI_ERROR(15),

    /**
     * A DICOM format error.
     */
    DICOM_FORMAT_ERROR(16),

    /**
     * A database error.
     */
    DATABASE_ERROR(17),

    /**
     * A host could not be found.
     */
    UNKNOWN_HOST(18),

    /**
     * A numerical error, e.g. a fit or computation that failed.
     */
    NUMERICAL_ERROR(19),

    /**
     * Not enough memory.
     */
    OUT_OF_MEMORY(20),

    /**
     * Not enough resources (other than memory) for the operation.
     */
    INSUFFICIENT_RESOURCES(21),

    /**
     * A unit test failed.
     */
    UNIT_TEST_FAIL(22),

    /**
     * An internal error.
     */
    INTERNAL_ERROR(23),

    /**
     * An error of no specific kind.
     */
    NON_SPECIFIC_ERROR(24);

    /**
     * The code passed to System.exit().
     */
    private final int status;

    /**
     * Constructor.
     *
     * @param status the exit code.
     */
    ExitStatus(final int status)
    {
        this.status = status;
    }

    /**
     * Returns the exit code for this status.
     *
     * @return the code to pass to System.exit().
     */
    public int getStatus()
    {
        return this.status;
    }
}
