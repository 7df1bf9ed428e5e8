package com.velsavia.apps.jim;

import com.velsavia.util.WindowGeometry;

/**
 * Builds the info viewer frame for the main display frame.
 */
class BuildFrame implements Runnable
{
	final WindowGeometry geometry;
	final MainDisplayFrame frame;
	
	BuildFrame(MainDisplayFrame frame, WindowGeometry geometry)
	{
		this.frame = frame;
		this.geometry = geometry;
	}
	
	/**
	 * Overwrites the frame's info viewer with a new one built from the stored geometry.
	 */
	public void run()
	{
		// build the info viewer frame
		frame.infoViewerFrame = new MainInfoViewerFrame(frame, geometry);
	}	
}
