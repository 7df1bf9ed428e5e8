package com.velsavia.imagedisplay;

/**
 * Exception thrown by {@link DisplayableImage}s if there is a problem.
 */
@SuppressWarnings("serial")
public class DisplayableImageException extends Exception {
    public DisplayableImageException() {
        // Supplies a default message, so getMessage() is never null.
        super("Error in DisplayableImage");
    }

    public DisplayableImageException(String message) {
        super(message);
    }
}
