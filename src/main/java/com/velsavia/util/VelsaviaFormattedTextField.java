package com.velsavia.util;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.text.Format;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

/**
 * A formatted text field whose action listeners are told when an edit is committed (its value
 * changes, e.g. on Enter or when the field loses focus with a valid entry), with the command
 * "EditCommitted".
 */
public class VelsaviaFormattedTextField extends JFormattedTextField
{
	/**
	 * The listeners told when an edit is committed.
	 */
	final List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();

	/**
	 * Creates an empty field.
	 */
	public VelsaviaFormattedTextField()
	{
		super();
		this.listenForCommits();
	}

	/**
	 * Creates a field holding a value, formatted according to its type.
	 *
	 * @param value the initial value.
	 */
	public VelsaviaFormattedTextField(Object value)
	{
		super(value);
		this.listenForCommits();
	}

	/**
	 * Creates an empty field with a format.
	 *
	 * @param format the format of the value.
	 */
	public VelsaviaFormattedTextField(Format format)
	{
		super(format);
		this.listenForCommits();
	}

	/**
	 * Creates a field holding a value, with a given number of columns.
	 *
	 * @param value   the initial value.
	 * @param columns the number of columns.
	 */
	public VelsaviaFormattedTextField(Object value, int columns)
	{
		super(value);
		this.setColumns(columns);
		this.listenForCommits();
	}

	/**
	 * Notifies the action listeners, after the current event, whenever the value is committed.
	 */
	private void listenForCommits()
	{
		this.addPropertyChangeListener("value", e -> SwingUtilities.invokeLater(new CommitNotifier(this)));
	}

	/**
	 * Adds a listener to be told when an edit is committed.
	 *
	 * @param listener the listener.
	 */
	@Override
	public void addActionListener(ActionListener listener)
	{
		if (listener != null)
			this.actionListeners.add(listener);
	}

	/**
	 * Removes a listener.
	 *
	 * @param listener the listener.
	 */
	@Override
	public void removeActionListener(ActionListener listener)
	{
		this.actionListeners.remove(listener);
	}

	/**
	 * Sets the preferred width of the field.
	 *
	 * @param width the width, in unscaled pixels.
	 */
	public void setPreferredWidth(int width)
	{
		Dimension size = this.getPreferredSize();
		this.setPreferredSize(new Dimension(UIScaling.scaleInt(width), size.height));
	}
}
