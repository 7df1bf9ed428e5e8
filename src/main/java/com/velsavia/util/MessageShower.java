package com.velsavia.util;

import java.awt.Window;

/**
 * An interface to show status and error messages, and manipulate the cursors to show work in progress.
 */
public interface MessageShower
{
	/**
	 * Gets the parent window.
	 *
	 * If the component hasn't got an associated parent window, returns null.
	 *
	 * @return The parent {@link java.awt.Window} object.
	 */
	public Window getParentWindow();

	/**
	 * Sets the cursors of this component to "busy".
	 *
	 * The appearance of the cursors will be that of the platform-specific watch or hourglass cursors.
	 * @see #readyCursors
	 */
	public void busyCursors();

	/**
	 * Sets the cursors of this component to "normal".
	 *
	 * The appearance of the cursors will be that specified by the platform-specific L&amp;F.
	 */
	public void readyCursors();

	/**
	 * Shows a status message, along with the name of the component showing it.
	 *
	 * @param status The message to set the status to.
	 */
	public void showStatus(String status);

	/**
	 * Shows an error message, along with the name of the component showing it.
	 *
	 * @param error The message to show as an error
	 */
	public void showError(String error);

	/**
	 * Shows an error messages, along with the name of the component showing it.
	 *
	 * @param errors The messages to show as an error
	 */
	public void showError(String[] errors);

	/**
	 * Shows a suppressible error message, along with the name of the component showing it.
	 *
	 * @param message The suppressible error message to show.
	 * @return true if the message was shown, false if it had been suppressed
	 */
	public boolean showSuppressibleError(String message);

} // MessageShower interface
