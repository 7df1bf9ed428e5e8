package com.velsavia.image;

import com.velsavia.util.ImageOrganiserFrame;

/**
 * A test frame for the ImageGrid class.
 */
class TestFrame
extends ImageOrganiserFrame
{
	/**
	 * The constructor.
	 */
	TestFrame()
	{
		super("Image Grid Test", "com/velsavia/image/ImageGrid");
		// The frame shows its scroll pane; main later sets the grid as its scrollable content.
		this.add(this.getScrollPane());
	}

	/**
	 * Does nothing.
	 */
	public synchronized void showStatus()
	{
	}

	public void showStatus(String m)
	{
	}

	public void doIt()
	{
	}

}
