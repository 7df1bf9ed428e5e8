/*
 * Edits the panel's shutter with the mouse through the ImagePanel's shared fields: a press records
 * the handle under the pointer and the drag point, each drag moves that handle, and release clears
 * it and notifies the viewer.
 */
package com.velsavia.apps.mip;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

import org.jogamp.vecmath.Point2i;

class ShutterMouseHandler extends MouseInputAdapter
{
	final ImagePanel panel;

	ShutterMouseHandler(ImagePanel panel)
	{
		super();
		this.panel = panel;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (this.panel.shutter != null)
		{ // there is a shutter - check whether we have grabbed a handle
			this.panel.grabbedHandle = this.panel.shutter.handleAt(e.getX(), e.getY());
			this.panel.dragPoint = new Point2i(e.getX(), e.getY());
			if (this.panel.grabbedHandle != null)
			{ // display a status for the UI
				this.panel.owner.owner.showStatus("shutter grabbed handle");
			} else
				this.panel.owner.owner.showStatus("");
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{ // release any grabbed handle and notify the viewer
		// This runs on every release, even when there is no shutter or no grabbed handle.
		this.panel.grabbedHandle = null;
		this.panel.owner.owner.viewPanelChanged(this.panel.owner);
		this.panel.owner.owner.showStatus("shutter set");
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (this.panel.grabbedHandle != null && this.panel.shutter != null)
		{
			// Offsets are taken from the last recorded point, which is reset after each move; e.g.
			// a press at x=10 followed by drags to 13 and 15 gives dx of 3 then 2.
			int dx = e.getX() - this.panel.dragPoint.x;
			int dy = e.getY() - this.panel.dragPoint.y;
			this.panel.shutter.dragHandle(this.panel.grabbedHandle,
					dx, dy,
					this.panel.drawnWidth, this.panel.drawnHeight);
			// regenerate the shutter image
			this.panel.shutterImage = this.panel.shutter.createImage(this.panel.image.getWidth(),
					this.panel.image.getHeight());
			this.panel.dragPoint = new Point2i(e.getX(), e.getY());

			this.panel.repaint();
		}
	}
}
