package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.InteractionType;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.util.Beep;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

/**
 * Key listener for the ROI and slice keys of a MainDisplayFrame: the keys that start the creation
 * of an ROI, paint, delete or colour the selected ROIs, step through the slices, and Esc to cancel
 * what is being done. Keys are remapped as the user has chosen (see AcceleratorMapping); zooming and
 * scrolling keys are left to the frame's zoom and scroll key listener.
 */
final class ImageKeyListener implements KeyListener
{
	/**
	 * The frame whose image the keys act on.
	 */
	private final MainDisplayFrame frame;

	ImageKeyListener(final MainDisplayFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void keyTyped(final KeyEvent e)
	{
		// Text fields and menu items keep their own keys, and Alt, Meta and Ctrl combinations are
		// left for menu accelerators.
		if (e.getComponent() instanceof JTextComponent || e.getComponent() instanceof JMenuItem)
			return;
		if (e.isAltDown() || e.isMetaDown() || e.isControlDown())
			return;
		// While a text ROI is being typed, the keys go to its text.
		if (this.frame.interactionType == InteractionType.CLICK_TYPE && this.frame.isInteractiveActive())
		{
			final ViewableImage textImage = this.frame.getViewableImage();
			if (textImage != null)
				try
				{
					if (textImage.typeText(this.frame, this.frame.scrollableDisplay.getLayoutPanel().getGraphics(),
					                       (Point) null, this.frame.isPixelSnapEnabled(),
					                       Character.valueOf(e.getKeyChar())) != null)
					{
						this.frame.cancelInteraction();
						this.frame.showStatus("text added");
					}
				}
				catch (NoSliceSelectedException ex)
				{
					this.frame.showStatus(ex.getMessage());
				}
			return;
		}
		// While an interaction takes the keys (such as typing a text ROI), no shortcut applies.
		if (this.frame.isInteractiveActive())
			return;

		final char key = AcceleratorMapping.remapKey(e.getKeyChar());
		final ViewableImage image = this.frame.getViewableImage();
		if (image == null)
			return;

		// The digits 0 to 8 are the user colours of ROIs.
		if (key >= AcceleratorMapping.zeroKey && key <= (char) 0x38)
		{
			this.frame.setColourOfSelected((byte) (key - AcceleratorMapping.zeroKey));
			return;
		}

		switch (key)
		{
			case AcceleratorMapping.deleteKey:
				this.frame.deleteRois();
				break;
			case AcceleratorMapping.contourChar:
				this.frame.createRoiInteractive(ContourROI.class);
				break;
			case AcceleratorMapping.irregularChar:
				this.frame.createRoiInteractive(IrregularROI.class);
				break;
			case AcceleratorMapping.curvedLineChar:
				this.frame.createRoiInteractive(CurvedLineROI.class);
				break;
			case AcceleratorMapping.markerChar:
				this.frame.createRoiInteractive(Marker.class);
				break;
			case AcceleratorMapping.splineChar:
				this.frame.createRoiInteractive(SplineROI.class);
				break;
			case AcceleratorMapping.openSplineChar:
				this.frame.createRoiInteractive(OpenSplineROI.class);
				break;
			case AcceleratorMapping.textChar:
				this.frame.createRoiInteractive(Text.class);
				break;
			case AcceleratorMapping.pixelPaintChar:
				this.frame.startPaint();
				break;
			case AcceleratorMapping.nextSliceChar:
				this.stepSlice(image, 1);
				break;
			case AcceleratorMapping.previousSliceChar:
				this.stepSlice(image, -1);
				break;
			case AcceleratorMapping.nextPageChar:
				this.stepSlice(image, Math.max(1, image.getGroupSize()));
				break;
			case AcceleratorMapping.previousPageChar:
				this.stepSlice(image, -Math.max(1, image.getGroupSize()));
				break;
			default:
				break;
		}
	}

	/**
	 * Selects the slice a number of slices on from the selected one (from the first slice if none is
	 * selected), or beeps if that slice is outside the image.
	 */
	private void stepSlice(final ViewableImage image, final int step)
	{
		final Integer selected = image.getSelectedSlice();
		final int next = (selected != null) ? selected.intValue() + step : 0;
		if (next < 0 || next >= image.getTotalNSlices())
		{
			Beep.boop();
			return;
		}
		this.frame.applySlice(Integer.valueOf(next));
	}

	/**
	 * Esc cancels the interaction in progress, such as the creation of an ROI or painting.
	 */
	@Override
	public void keyPressed(final KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			this.frame.cancelInteraction();
	}

	@Override
	public void keyReleased(final KeyEvent e)
	{
	}
} // class ImageKeyListener
