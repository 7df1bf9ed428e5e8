package com.velsavia.util;

import javax.swing.JEditorPane;

/**
 * An editor pane for showing formatted (e.g. HTML) text to the user; it is not editable unless
 * made so.
 */
public class VelsaviaEditorPane extends JEditorPane
{
	/**
	 * Creates a pane showing a text of a given content type.
	 *
	 * @param type the content type, e.g. "text/html".
	 * @param text the text.
	 */
	public VelsaviaEditorPane(String type, String text)
	{
		super(type, text);
		this.setEditable(false);
	}
}
