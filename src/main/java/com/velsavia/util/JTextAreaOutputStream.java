package com.velsavia.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An output stream that appends what is written to it to a text area, e.g. to show a log in a
 * window. Text is appended on the event dispatch thread, a line at a time (and on flush).
 */
public class JTextAreaOutputStream extends OutputStream
{
	/**
	 * The text area written to.
	 */
	private final JTextArea textArea;

	/**
	 * The bytes of the current line, not yet appended.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Creates a stream that writes to a text area.
	 *
	 * @param textArea the text area.
	 */
	public JTextAreaOutputStream(JTextArea textArea)
	{
		this.textArea = textArea;
	}

	@Override
	public synchronized void write(int b)
	{
		this.buffer.write(b);
		if (b == '\n')
			this.flush();
	}

	@Override
	public synchronized void write(byte[] b, int off, int len)
	{
		for (int i = off; i < off + len; i++)
			this.write(b[i]);
	}

	/**
	 * Appends the text written so far to the text area.
	 */
	@Override
	public synchronized void flush()
	{
		if (this.buffer.size() == 0)
			return;
		final String text = new String(this.buffer.toByteArray(), Charset.defaultCharset());
		this.buffer.reset();
		if (SwingUtilities.isEventDispatchThread())
			this.textArea.append(text);
		else
			SwingUtilities.invokeLater(() -> this.textArea.append(text));
	}

	@Override
	public void close()
	{
		this.flush();
	}
}
