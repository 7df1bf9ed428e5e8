package com.velsavia.dicomdir;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;

/**
 * Gives the cursor feedback while records are dragged from a tree of records: the copy cursor
 * where they can be dropped, the no-drop cursor elsewhere.
 *
 */
class DragSourceHandler extends DragSourceAdapter
{
	@Override
	public void dragEnter(final DragSourceDragEvent event)
	{
		this.setCursor(event);
	}

	@Override
	public void dragOver(final DragSourceDragEvent event)
	{
		this.setCursor(event);
	}

	@Override
	public void dropActionChanged(final DragSourceDragEvent event)
	{
		this.setCursor(event);
	}

	/**
	 * Sets the cursor for the current drop action.
	 */
	private void setCursor(final DragSourceDragEvent event)
	{
		if ((event.getDropAction() & DnDConstants.ACTION_COPY) != 0)
			event.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
		else
			event.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
	}
} // class DragSourceHandler
