package com.velsavia.apps.mip;

import com.velsavia.image.ColourMapping;
import com.velsavia.util.GridBagConstrainer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A {@link JPanel JPanel} to display one image with optional selectability and
 * particle data.  There are two display options:
 * <ol>
 * <li>The image can be displayed without an associated button for selection and displaying data.
 * <li>The image can be displayed with an associated button for selection and displaying data.
 * </ol>
 */
class SelectablePanel extends JPanel
{
	/**
	 * The MipFrame that owns this SelectablePanel.
	 */
	final MipFrame owner;

	/**
	 * Present for every panel. selectBox and annotations are null unless the panel is selectable.
	 */
	final ImagePanel imagePanel;          // displays the image
	final JCheckBox selectBox;            // the select checkbox
	final ShutterPanel annotations;       // particle data tab

	/**
	 * This constructor creates a non-selectable panel to display a single image.
	 *
	 * @param owner       The MipFrame that owns the panel.
	 * @param caption     The caption to appear in a box round the image.
	 * @param imageSize   The initial preferred size of the image component.
	 */
	SelectablePanel(MipFrame owner,
					String caption,
					Dimension imageSize)
	{
		// Non-selectable panels have no checkbox, so setSelected and isSelected must not be called
		// on them.
		this(owner, caption, imageSize, false, false);
	}

	/**
	 * This constructor creates a selectable panel to display a single image.
	 *
	 * @param owner       The MipFrame that owns the panel.
	 * @param caption     The caption to appear in a box round the image.
	 * @param imageSize   The initial preferred size of the image component.
	 * @param selectable  Whether the image panel has a select button or not.
	 * @param isSelected  If the image panel has a select button, whether it is initially selected.
	 */
	SelectablePanel(MipFrame owner,
					String caption,
					Dimension imageSize,
					boolean selectable,
					boolean isSelected)
	{
		super(new GridBagLayout());

		this.owner = owner;

		this.setBorder(new TitledBorder(caption));

		// We're going to use a nested layout so let's start with the containing panel:
		int row = 0;

		// Next, add a panel to hold the select button and the annotations tab:
		JPanel selectAndAnnotate = null;
		// Both branches assign selectBox and annotations, as required for final fields.
		if (selectable)
		{
			selectAndAnnotate = new JPanel();
			selectAndAnnotate.setLayout(new GridBagLayout());

			// Start by adding the select checkbox at top left:
			this.selectBox = new JCheckBox("Select");
			this.selectBox.setSelected(isSelected);
			// The listener is created before imagePanel is assigned. It reads imagePanel only when
			// clicked, by which time the constructor has finished.
			this.selectBox.addActionListener(new SelectListener(this, owner));

			// Next, add the annotations panel:
			this.annotations = new ShutterPanel(this);
			// The checkbox keeps its natural size at top left. Its zero weight gives all spare
			// width to the annotations.
			GridBagConstrainer.constrain(selectAndAnnotate,
					this.selectBox,
					0, 0,  // x, y
					1, 1,  // width, height
					GridBagConstraints.NONE,
					GridBagConstraints.NORTHWEST,
					0.0, 0.0, 0, 0, 0, 0);
			// A RELATIVE x places the annotations just right of the checkbox, stretched
			// horizontally.
			GridBagConstrainer.constrain(selectAndAnnotate,
					this.annotations,
					GridBagConstraints.RELATIVE,
					0,  // x, y
					1, 1,  // width, height
					GridBagConstraints.HORIZONTAL,
					GridBagConstraints.NORTHWEST,
					1.0, 0.0, 0, 0, 0, 0);
		} else
		{
			this.selectBox = null;
			this.annotations = null;
		}

		// Add the panel to display the image, with or without associated buttons.
		this.imagePanel = new ImagePanel(this, imageSize, selectable);
		// The select row, when present, takes row 0 and has no vertical weight, so it keeps its
		// own height.
		if (selectable)
			// only add the select-and-annotate panel if selectable
			GridBagConstrainer.constrain(this,
					selectAndAnnotate,
					0, row++,  // x, y
					1, 1,  // width, height
					GridBagConstraints.HORIZONTAL,
					GridBagConstraints.CENTER,
					1.0, 0.0, 0, 0, 0, 0);
		// A RELATIVE y puts the image under the select row when there is one, and at the top
		// otherwise. Weights of 1.0 let it take all spare space in both directions.
		GridBagConstrainer.constrain(this,
				imagePanel,
				0, GridBagConstraints.RELATIVE,  // x, y
				1, 1,  // width, height
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0, 1.0, 0, 0, 0, 0);

	} // constructor


	/**
	 * Show a new image in the panel, with a shutter and
	 * a given colour mapping parameter.
	 *
	 * @param renderer      the renderer.
	 * @param depthCued     flag that indicates if the image is to be depth cued.
	 * @param reversed      flag that indicates if the image is to be inverted in the projection.
	 * @param colourMapping the colour mapping for the image.
	 * @param colourInverted whether the colour mapping is inverted.
	 * @param view          the projection view.
	 */
	void showImage(MipRenderer renderer,
				   boolean depthCued,
				   boolean reversed,
				   ColourMapping colourMapping,
				   boolean colourInverted,
				   Projection view)
	{
		this.imagePanel.showImage(renderer, depthCued, reversed, colourMapping, colourInverted, view);
	}

	/**
	 * Get the renderer for the panel.
	 */
	MipRenderer getRenderer()
	{
		return this.imagePanel.getRenderer();
	}

	/**
	 * Get the image displayed in this panel.
	 *
	 * @return the image displayed.
	 */
	BufferedImage getImage()
	{
		return this.imagePanel.getImage();
	}

	/**
	 * Clear the panel - remove the image and any shutter glyphs.
	 */
	void clear()
	{
		this.imagePanel.clear();
	} // clear()

	/**
	 * Set the selected state of the panel if it is selectable.
	 *
	 * @param isSelected whether the particle displayed by this panel is selected or not.
	 */
	void setSelected(boolean isSelected)
	{
		// Throws NullPointerException on a non-selectable panel, where selectBox is null.
		this.selectBox.setSelected(isSelected);
	}

	/**
	 * Return whether the image displayed by this panel is selected.
	 *
	 * @return boolean, true if this panel has been selected, false otherwise
	 */
	boolean isSelected()
	{
		// Same precondition as setSelected: only valid for a selectable panel.
		return this.selectBox.isSelected();
	}

	/**
	 * Set the shutter used by this SelectablePanel.
	 *
	 * @param shutter the shutter to set for the image displayed.
	 */
	void setShutter(Shutter shutter)
	{
		this.imagePanel.setShutter(shutter);
	}

	/**
	 * Tell the associated MIP renderer that its front shutter image has changed, or clear it of all shutters.
	 *
	 * @param shutter the new shutter image.
	 */
	void applyTransform(Shutter shutter) throws InstantiationException
	{
		this.imagePanel.applyTransform(shutter);
	}

	/**
	 * Tell the associated MIP renderer that its side shutter image has changed.
	 *
	 * @param shutter the new shutter image.
	 */
	void applyInverseTransform(Shutter shutter) throws InstantiationException
	{
		this.imagePanel.applyInverseTransform(shutter);
	}

	/**
	 * Get the shutter used by this SelectablePanel.
	 *
	 * @return the shutter.
	 */
	Shutter getShutter()
	{
		return this.imagePanel.getShutter();
	}

	/**
	 * Update the tab for this SelectablePanel to display the given annotations.
	 *
	 * @param results the particle data to display.
	 */
	void updateAnnotation(ParticleParams results)
	{
		// Non-selectable panels have no annotations tab, but they still repaint.
		if (this.annotations != null)
		{
			this.annotations.setResults(results);
		}
		this.repaint();
	}


	/**
	 * Rotate the image by a number of small steps clockwise or anticlockwise.
	 * Rotation is done in the plane of the viewer components.
	 *
	 * @param steps     The number of steps to rotate by.
	 * @param showAngle Whether to show the rotation angle in the viewer.
	 */
	void rotate(int steps,
				boolean showAngle)
	{
		this.imagePanel.rotate(steps, showAngle);
	} // rotate()


	/**
	 * Get the current angle the image has been rotated by.
	 *
	 * @return the current angle of rotation in radians.
	 */
	float getAngle()
	{
		return this.imagePanel.getAngle();
	}


	/**
	 * Set the {@link Projection standard view} to be presented.
	 *
	 * @param view the {@link Projection standard view} to be presented.
	 */
	void setView(Projection view)
	{
		this.imagePanel.setView(view);
	}

	/**
	 * Get the current {@link Projection standard view} for the image in the panel.
	 * Don't call this unless hasImage() returns true.
	 *
	 * @return the {@link Projection standard view} for the image in the panel.
	 */
	Projection getView()
	{
		return this.imagePanel.getView();
	}

	/**
	 * Set whether the image is to be rendered depth cued.
	 *
	 * @param depthCued whether to depth cue the image.
	 */
	void setDepthCued(boolean depthCued)
	{
		this.imagePanel.setDepthCued(depthCued);
	}

	/**
	 * Set whether to invert the image.
	 *
	 * @param reversed whether to invert the image.
	 */
	void setReversed(boolean reversed)
	{
		this.imagePanel.setReversed(reversed);
	}

	/**
	 * Set whether to show the orientation glyph as an overlay.
	 *
	 * @param showOrientationGlyph whether to show the orientation glyph overlay.
	 */
	void setGlyphVisible(boolean showOrientationGlyph)
	{
		this.imagePanel.setGlyphVisible(showOrientationGlyph);
	}

	/**
	 * Set the colour mapping.
	 *
	 * @param colourMapping the new colour mapping.
	 * @param colourInverted whether the colour mapping is inverted.
	 */
	void setColourMapping(ColourMapping colourMapping, boolean colourInverted)
	{
		this.imagePanel.setColourMapping(colourMapping, colourInverted);
	}

	/**
	 * Determine if the image panel has an image ready to display.
	 *
	 * @return true if it has an image ready, false otherwise.
	 */
	boolean hasImage()
	{
		return this.imagePanel.hasImage();
	}

} // class SelectablePanel
