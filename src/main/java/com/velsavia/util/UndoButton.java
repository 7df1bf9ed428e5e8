package com.velsavia.util;

/**
 * A Button with an undo-arrow icon.
 * <p>
 * By default the button's tool tip is set to "Undo the last action".
 * <p>
 * You can set a textual label on the button.
 */
public final class UndoButton extends SVG$Button
{
	/**
	 * SVG file name containing Undo icon resource.
	 */
	private static final String ERASER_RESOURCE_NAME = "svg/Undo.svg";

	/**
	 * The action command for this button.
	 */
	public static final String ACTION_COMMAND = "Undo";

	/**
	 * Construct a new Undo button without any textual label.
	 */
	public UndoButton()
	{
		// The cast selects the String constructor. A null label leaves the button text unset.
		this((String)null);
	} // UndoButton() constructor


	/**
	 * Construct a new Undo button with an optional textual label.
	 *
	 * @param label an optional label.
	 */
	public UndoButton(final String label)
	{
		// The icon comes from the SVG resource next to this class, at 16 by 16, with the default
		// tool tip.
		super(UndoButton.class, ERASER_RESOURCE_NAME, 16, 16, "Undo the last action");

		if (label != null)
			this.setText(label);

		// The command is set whether or not there is a label, so listeners can recognise the
		// button by "Undo" alone.
		this.setActionCommand(ACTION_COMMAND);
	} // UndoButton constructor

} // class UndoButton
