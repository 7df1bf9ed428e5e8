package com.velsavia.util;

import java.util.Date;

/**
 * A console progress widget for showing that Jim is working on something.
 *
 */
public class Twiddler
{
	private int count = 0;
	private long timeStamp;

	/**
	 * Default constructor.
	 */
	public Twiddler()
	{
		this("");
	} // Twiddler()


	/**
	 * Constructor, that allows another message to be displayed before the twiddler.
	 *
	 * @param message an optional message to display before the twiddler.
	 */
	public Twiddler(String message)
	{
		this.timeStamp = new Date().getTime();
		// The two trailing spaces reserve the slot that each twiddle and done() backs over with
		// "\b\b".
		System.out.print(message + "  ");
	} // Twiddler()


	/**
	 * Twiddle the twiddler.
	 * This will only twiddle the twiddler if enough time has elapsed since the last twiddling.
	 */
	public void twiddle()
	{
		long now = new Date().getTime();
		long deltaTime = now - this.timeStamp;
		// The glyph changes only when more than 62 ms have passed since the last change. Calls in
		// between do nothing and leave timeStamp unchanged.
		if (deltaTime > 62) // only update if it's worth it
		{
			// The four glyphs | / - \ repeat, so every count value maps to the same glyph as count
			// % 4.
			switch (this.count++ % 8)
			{
				case 0:
				case 4:
					// The two backspaces overwrite the previous glyph and its space, so the cursor
					// stays in place.
					System.out.print("\b\b| ");
					break;
				case 1:
				case 5:
					System.out.print("\b\b/ ");
					break;
				case 2:
				case 6:
					System.out.print("\b\b- ");
					break;
				case 3:
				case 7:
					System.out.print("\b\b\\ ");
					break;
			}

			this.timeStamp = now;
		}
	} // twiddle()


	/**
	 * Finish off the progress twiddler.
	 * This terminates the twiddling, and adds "done." on the output line.
	 */
	public void done()
	{
		// The last glyph is replaced and the line is ended. No further twiddle output belongs on
		// this line.
		System.out.println("\b\bdone.");
	} // done()


	/**
	 * Finish off the progress twiddler - replacing the "twiddle" characters with an arbitrary string.
	 *
	 * @param text the text to show instead of the twiddler.
	 */
	public void done(String text)
	{
		System.out.println("\b\b" + text);
	} // done()

} // class Twiddler
