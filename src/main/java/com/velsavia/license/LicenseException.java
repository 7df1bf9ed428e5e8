package com.velsavia.license;

/**
 * Exception used by the licensing classes.
 */
public class LicenseException extends Exception {
    /**
     * Constructor taking a message string.
     *
     * @param msg Exception message.
     */
    public LicenseException(String msg) {
        super(msg);
    }

    /**
     * Constructor taking a throwable.
     *
     * @param t Throwable.
     */
    public LicenseException(Throwable t) {
        super(t);
    }
}
