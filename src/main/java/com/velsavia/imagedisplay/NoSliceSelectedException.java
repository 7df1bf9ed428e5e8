package com.velsavia.imagedisplay;

/**
 * Exception thrown if no slice is selected.
 */
@SuppressWarnings("serial")
public class NoSliceSelectedException extends Exception {
    public NoSliceSelectedException() {
        // Supplies a default message, so getMessage() is never null.
        super("No slice selected");
    }

    public NoSliceSelectedException(String message) {
        super(message);
    }
}
