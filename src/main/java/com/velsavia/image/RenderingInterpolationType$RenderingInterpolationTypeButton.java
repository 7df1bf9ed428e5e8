package com.velsavia.image;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button that shows the interpolation type used to render an image on the screen; each click
 * selects the next type and redraws the image display.
 * <p>
 * The button starts with the preferred type from the user preferences.
 */
public class RenderingInterpolationType$RenderingInterpolationTypeButton extends JButton
{
	/**
	 * The interpolation type selected.
	 */
	private RenderingInterpolationType renderingInterpolationType =
		RenderingInterpolationType.getPreferredRenderingInterpolationType();

	/**
	 * Creates the button.
	 *
	 * @param display the component that displays the image, which is redrawn when the type changes.
	 */
	public RenderingInterpolationType$RenderingInterpolationTypeButton(final Component display)
	{
		super();
		this.showType();
		this.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final RenderingInterpolationType[] types = RenderingInterpolationType.values();
				RenderingInterpolationType$RenderingInterpolationTypeButton.this.renderingInterpolationType =
					types[(RenderingInterpolationType$RenderingInterpolationTypeButton.this.renderingInterpolationType.ordinal() + 1) % types.length];
				RenderingInterpolationType$RenderingInterpolationTypeButton.this.showType();
				if (display != null)
					display.repaint();
			}
		});
	} // constructor

	/**
	 * Gets the interpolation type selected.
	 */
	public RenderingInterpolationType getRenderingInterpolationType()
	{
		return this.renderingInterpolationType;
	}

	/**
	 * Shows the selected type on the button.
	 */
	private void showType()
	{
		this.setText(this.renderingInterpolationType.toString());
		this.setToolTipText("<html>Image interpolation: " + this.renderingInterpolationType +
							"<br>Click to select the next interpolation type");
	}

} // class RenderingInterpolationType$RenderingInterpolationTypeButton
