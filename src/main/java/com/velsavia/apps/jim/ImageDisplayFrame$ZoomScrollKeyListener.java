/*
 * Turns typed characters into scroll and zoom actions on the owning frame, ignoring text fields,
 * menu items, Alt/Meta/Ctrl chords and main frames with interactive mode active. Each character is
 * first passed through AcceleratorMapping.remapKey; upper-case L, R, U and D step the scrollable
 * display by 0.8 and lower-case ones by 0.1, with left and up negative. '=' recentres and sets
 * zoom to 1, while '+' and '-' zoom by the frame's step.
 */
package com.velsavia.apps.jim;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

/**
 * Key listener for zooming and scrolling with the keyboard.
 */
final class ImageDisplayFrame$ZoomScrollKeyListener implements KeyListener
{

	@Override
	public void keyTyped(KeyEvent e)
	{
		// filter out text fields
		if (!(e.getComponent() instanceof JTextComponent) &&
			!(e.getComponent() instanceof JMenuItem))
		{
			// Returning before remapping leaves modified keys to their menu accelerators.
			if (e.isAltDown() || e.isMetaDown() || e.isControlDown())
			{
				return; // don't want to filter Meta and Alt accelerators
			}

			if (frame instanceof MainDisplayFrame && ((MainDisplayFrame) frame).isInteractiveActive())
			{
				return;
			}

			switch (AcceleratorMapping.remapKey(e.getKeyChar()))
			{
				case 'L':
					frame.setHorizontalZoom(-0.8f);
					break;
				case 'R':
					frame.setHorizontalZoom(0.8f);
					break;
				case 'U':
					frame.setVerticalZoom(-0.8f);
					break;
				case 'D':
					frame.setVerticalZoom(0.8f);
					break;
				case 'l':
					frame.setHorizontalZoom(-0.1f);
					break;
				case 'r':
					frame.setHorizontalZoom(0.1f);
					break;
				case 'u':
					frame.setVerticalZoom(-0.1f);
					break;
				case 'd':
					frame.setVerticalZoom(0.1f);
					break;
				case '=':
					ViewableImage theImage = frame.viewableImage;
					if (theImage != null)
					{
						// The range is reset before setZoom so that setZoom's redraw already uses
						// the recentred view.
						theImage.setDisplayRange(0.0, 0.0, frame.isSlaveView());
					}
					frame.setZoom(1.0f, frame.isSlaveView());
					break;
				case '+':
					frame.zoomIn();
					break;
				case '-':
					frame.zoomOut();
					break;
				default:
					break;
			}
			// Runs even for unmapped keys; false refreshes the labels without sending a shared
			// point to linked frames.
			frame.updateMouseInfo(false);
		}
	}

	final ImageDisplayFrame frame;

	ImageDisplayFrame$ZoomScrollKeyListener(ImageDisplayFrame theFrame)
	{
		this.frame = theFrame;
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

}
