package com.velsavia.expression;

/**
 * An ExpressionException to be thrown when there is a problem with an Expression.
 */
public class ExpressionException extends Exception {
    /**
     * Default constructor.
     */
    public ExpressionException() {
        super();
    } // Default constructor

    /**
     * Constructor.
     *
     * @param message String message that provides information about the exception.
     */
    public ExpressionException(String message) {
        // This is a checked exception, so callers must catch or declare it. The message is passed
        // unchanged to Exception.
        super(message);
    } // ExpressionException constructor
} // class ExpressionException
