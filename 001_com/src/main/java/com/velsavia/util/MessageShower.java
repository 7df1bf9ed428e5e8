package com.velsavia.util;

import java.awt.Window;

/**
 * An interface for reporting
 * objects that add messages to a GUI.
 */
public interface MessageShower
{
    /**
     * Get the parent of this object, or null if this object does not have a parent.
     *
     * @return the parent window of this object, or null if this object does not have a parent.
     */
    public Window getParentWindow();

	/**
	 * Sets cursors of all relevant components to the busy cursor.
	 */
	public void busyCursors();
	
    /**
     * Sets cursors of all relevant components to the default cursor.
     */
    public void readyCursors();
        
	/**
	 * Shows the given status String in the application.
	 * @param status the status string to show.
	 */
	public void showStatus(String status);
	
	/**
	 * Shows the given error String in the application.
	 * @param error the error String to show.
	 */
	public void showError(String error);
	
	/**
	 * Shows the given error Strings in the application.
	 * @param errors the error Strings to show.
	 */
	public void showError(String[] errors);

    /**
     * Shows the given suppressible error String in the application. 
     * @param e the suppressible error message to show.
     * @return true if the message should be suppressed in future.
     */
    public boolean showSuppressibleError(String e);
}
