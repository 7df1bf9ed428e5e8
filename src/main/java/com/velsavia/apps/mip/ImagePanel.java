package com.velsavia.apps.mip;

import com.velsavia.geom3d.OrientationGlyph;
import com.velsavia.image.ColourMapping;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.jogamp.vecmath.Point2i;

/**
 * A JPanel to hold a MIP image.
 * Not to be constructed outside of the {@link SelectablePanel} class.
 */
class ImagePanel extends JPanel
{
	/**
	 * Rotation increment per step.
	 */
	private final static float uiScale = 0.01f * UIScaling.getUIScale();

	private final static int glyphMaxSize = UIScaling.scaleInt(40); // maximum size of the orientation glyph in pixels
	private final static int glyphMargin = UIScaling.scaleInt(5); // orientation glyph margin in pixels
	final SelectablePanel owner;                // the containing SelectablePanel

	private MipRenderer renderer = null;             // the Mip renderer
	BufferedImage image = null;                     // the rendered image
	/**
	 * Size of the image as last painted. The mouse handler uses these to scale shutter drags.
	 */
	int drawnWidth = 0;
	int drawnHeight = 0;
	private ColourMapping colourMapping = null;		// the colour mapping for the image
	private boolean colourInverted;

	/**
	 * rotate keeps this in the range -pi to pi.
	 */
	private float angle = 0; // angle of rotation for the image in radians
	private boolean depthCued;
	private boolean reversed;
	private final boolean interactive;
	/**
	 * When a shutter and an image are both set, shutterImage is made at the image's size.
	 */
	Shutter shutter = null;
	BufferedImage shutterImage = null;
	Projection view;
	private final Dimension preferredSize;
	private boolean glyphVisible;
	ShutterHandle grabbedHandle = null;
	Point2i dragPoint = null;

	/**
	 * The constructor is set to package-protected as a new ImagePanel
	 * should never be constructed outside of the SelectablePanel class.
	 *
	 * @param owner           the owning SelectablePanel.
	 * @param imageSize       the preferred image panel size.
	 * @param interactiveMode true if it is possible to interact with the image (drawing shutters with the mouse)
	 *                        or false if the image is static.
	 */
	ImagePanel(SelectablePanel owner, Dimension imageSize, boolean interactiveMode)
	{
		super(new GridBagLayout());
		this.owner = owner;
		this.preferredSize = imageSize;
		this.interactive = interactiveMode;
		this.setBackground(Color.black);

		// Only interactive panels respond to the mouse for shutter editing.
		if (interactiveMode)
		{ // add mouse capability
			ShutterMouseHandler handler = new ShutterMouseHandler(this);
			this.addMouseListener(handler);
			this.addMouseMotionListener(handler);
		}
	} // constructor


	// return the preferred size of this component
	@Override
	public Dimension getPreferredSize()
	{
		// The same size is also returned as the minimum, so layouts never squeeze the panel below
		// its initial size.
		return this.preferredSize;
	}


	// return the minimum size of this component
	@Override
	public Dimension getMinimumSize()
	{
		return this.preferredSize;
	}


	/**
	 * Show a new image in the panel, with any current shutter image.
	 *
	 * @param renderer      the Renderer for the image.
	 * @param depthCued     flag that indicates if the image is to be depth cued.
	 * @param reversed      flag that indicates if the image is to be inverted in the projection.
	 * @param colourMapping the colour mapping for the image.
	 * @param colourInverted whether the colour mapping is inverted.
	 * @param view          the view of the image.
	 */
	void showImage(MipRenderer renderer,
			boolean depthCued, boolean reversed,
			ColourMapping colourMapping, boolean colourInverted,
			Projection view)
	{
		this.renderer = renderer;
		// A newly shown image always starts unrotated.
		this.angle = 0.0f;

		this.depthCued = depthCued;
		this.reversed = reversed;
		this.colourMapping = colourMapping;
		this.colourInverted = colourInverted;

		this.view = view;

		// The current image, which is null before the first render, is passed to the renderer with
		// the settings.
		renderer.startRender(this,
				this.view,
				this.angle,
				this.depthCued, this.reversed, this.interactive,
				false,
				this.colourMapping, this.colourInverted,
				this.image);
	} // showImage

	/**
	 * Get the image displayed in this panel.
	 *
	 * @return the image displayed, or null if there is no image.
	 */
	BufferedImage getImage()
	{
		return this.image;
	}


	/**
	 * Set the image held by the panel to display.
	 *
	 * @param image the new image to display.
	 */
	void setImage(BufferedImage image)
	{
		this.image = image;
		// Regenerates the shutter overlay at the new image's size, so image must not be null while
		// a shutter is set.
		if (this.shutter != null)
			// then create the new shutter image
			this.shutterImage = this.shutter.createImage(image.getWidth(), image.getHeight());
		this.repaint();
	}

	/**
	 * Get the renderer for the panel.
	 */
	MipRenderer getRenderer()
	{
		return this.renderer;
	}

	/**
	 * Clear the panel - remove the image and any shutter glyphs.
	 */
	void clear()
	{
		this.renderer = null;
		this.image = null;
		this.shutter = null;
		this.shutterImage = null;
		this.repaint();
	} // clear()


	/**
	 * Set whether to depth cue the image.
	 *
	 * @param depthCued whether to depth cue the image or not.
	 */
	void setDepthCued(boolean depthCued)
	{
		this.depthCued = depthCued;
		if (this.renderer != null)
			this.renderer.startRender(this,
					this.view,
					this.angle,
					this.depthCued, this.reversed, this.interactive,
					false,
					this.colourMapping, this.colourInverted,
					this.image);
	}

	/**
	 * Set whether to invert the original image within the projection.
	 *
	 * @param reversed whether to invert the image or not.
	 */
	void setReversed(boolean reversed)
	{
		this.reversed = reversed;
		if (this.renderer != null)
			this.renderer.startRender(this,
					this.view,
					this.angle,
					this.depthCued, this.reversed, this.interactive,
					false,
					this.colourMapping, this.colourInverted,
					this.image);
	}

	void setColourMapping(ColourMapping colourMapping, boolean colourInverted)
	{
		this.colourMapping = colourMapping;
		this.colourInverted = colourInverted;

		if (this.renderer != null)
			this.renderer.startRender(this,
					this.view,
					this.angle,
					this.depthCued, this.reversed, this.interactive,
					false,
					this.colourMapping, this.colourInverted,
					this.image);
	}

	/**
	 * Set or change the shutter to apply to the MIP image.
	 * This method does not update the {@link MipRenderer}.
	 * To update the {@link MipRenderer} and rerender, call {@link #applyTransform(Shutter)}.
	 *
	 * @param shutter the shutter to set, or null to clear the shutter.
	 */
	void setShutter(Shutter shutter)
	{
		// The owning frame is notified on every call, including when the shutter is cleared.
		this.shutter = shutter;
		if (shutter != null)
		{ // replace the shutter image
			// Without an image, no overlay is made yet. setImage creates it once an image arrives.
			if (this.image != null)
				this.shutterImage = shutter.createImage(this.image.getWidth(),
						this.image.getHeight());
		} else
		{ // clear the shutter
			this.shutterImage = null;
		}

		// tell viewer that selection has changed:
		this.owner.owner.viewPanelChanged(this.owner);

		this.repaint();
	}

	/**
	 * Get the current shutter for this panel.
	 *
	 * @return the shutter for this panel, or null of there isn't one.
	 */
	Shutter getShutter()
	{
		return this.shutter;
	}

	/**
	 * Tell the associated MIP renderer that its front shutter image has changed,
	 * or clear it of any transforms.
	 *
	 * @param shutter the new shutter image to apply to the renderer, or null to clear any transforms.
	 */
	void applyTransform(Shutter shutter) throws InstantiationException
	{
		if (this.renderer != null)
		{
			// When reversed, the renderer gets the complement of the shutter. The panel's own
			// shutter field stays as set by setShutter.
			if (this.reversed && shutter != null)
			{ // invert the complex image
				shutter = shutter.complement();
			}
			this.renderer.setFrontShutter(shutter);

			this.renderer.startRender(this,
					this.view,
					this.angle,
					this.depthCued, this.reversed, this.interactive,
					false,
					this.colourMapping, this.colourInverted,
					this.image);
		}
	}

	/**
	 * Tell the associated MIP renderer that its side shutter image has changed.
	 *
	 * @param shutter the new shutter image to apply to the renderer, or null to clear any transforms.
	 */
	void applyInverseTransform(Shutter shutter) throws InstantiationException
	{
		if (this.renderer != null)
		{
			// The side shutter is passed as given, without the complement used for a reversed
			// front shutter.
			this.renderer.setSideShutter(shutter);
			this.renderer.startRender(this,
					this.view,
					this.angle,
					this.depthCued, this.reversed, this.interactive,
					false,
					this.colourMapping, this.colourInverted,
					this.image);
		}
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
		if (renderer != null)
		{
			// Each step is 0.01 rad times the UI scale, about 0.57 degrees at a scale of 1.
			// Negative steps turn the other way.
			this.angle += steps * uiScale;
			// Wraps into -pi to pi: 3.15 becomes about -3.133.
			while (this.angle > Math.PI)
				this.angle -= 2 * Math.PI;
			while (this.angle < -Math.PI)
				this.angle += 2 * Math.PI;
			// Shown in whole degrees, from -180 to 180.
			if (showAngle)
				this.owner.owner.showStatus("angle=" + (int) Math.round(this.angle * 180.0f / Math.PI) + " deg");
			else
				this.owner.owner.showStatus("");
			this.renderer.startRender(this,
					this.view,
					this.angle,
					this.depthCued, this.reversed, this.interactive,
					showAngle,
					this.colourMapping, this.colourInverted,
					this.image);
		}
	} // rotate()


	/**
	 * Get the current angle the image has been rotated by.
	 *
	 * @return the current angle of rotation in radians, stored in this.angle
	 */
	float getAngle()
	{
		return this.angle;
	}


	/**
	 * Set the {@link Projection standard view} to be presented.
	 *
	 * @param view the {@link Projection standard view} to be presented.
	 */
	void setView(Projection view)
	{
		// Views are compared by identity. Setting the same view keeps the current rotation and
		// skips the rerender.
		if (view != this.view)
		{
			this.view = view;
			this.angle = 0.0f;
			if (this.renderer != null)
			{
				this.renderer.startRender(this,
						this.view,
						this.angle,
						this.depthCued, this.reversed, this.interactive,
						false,
						this.colourMapping, this.colourInverted,
						this.image);
			}
		}
	} // setView()


	/**
	 * Get the current {@link Projection standard view} for the image in the panel.
	 * Don't call this unless hasImage() returns true.
	 *
	 * @return the {@link Projection standard view} for the image in the panel.
	 */
	Projection getView()
	{
		return this.view;
	} // getView()

	void setGlyphVisible(boolean visible)
	{
		this.glyphVisible = visible;
		this.repaint();
	}

	/**
	 * This is the JPanel paintComponent() override.
	 * Paint the image, any shutter and the optional orientation glyph.
	 *
	 * @param g the relevant Graphics context.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		// Fills with the black background, which shows in the bars around a fitted image.
		super.paintComponent(g);

		if (this.image != null)
		{ // there is an image to display

			// draw the MIP image in the panel - don't change the aspect ratio
			int panelWidth = this.getWidth();
			int panelHeight = this.getHeight();
			float imageAR = (float) this.image.getWidth() / (float) this.image.getHeight(); // image aspect ratio
			float panelAR = (float) panelWidth / (float) panelHeight;  // panel aspect ratio
			int x, y;
			x = y = 0;
			// Fits the image without distortion and centres it. A 256x128 image (ratio 2.0) in a
			// 400x400 panel is drawn at 400x200 with y=100.
			if (panelAR > imageAR)
			{ // panel is too wide
				// drawnWidth and drawnHeight are stored for the mouse handler as well as used for
				// drawing.
				this.drawnWidth = (int) (Math.floor(imageAR * panelHeight));
				x = (panelWidth - this.drawnWidth) / 2;
				this.drawnHeight = panelHeight;
			} else
			{ // image is too tall
				this.drawnHeight = (int) (Math.floor(panelWidth / imageAR));
				y = (panelHeight - this.drawnHeight) / 2;
				this.drawnWidth = panelWidth;
			}
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// Bilinear interpolation smooths the image when it is scaled to the drawn size.
			g.drawImage(this.image,
					x, y,
					this.drawnWidth, this.drawnHeight,
					null);

			if (this.shutter != null)
			{ // there is a shutter - draw it transparently over the image:
				// The shutter is painted after the image so it lies over it: first its image, then
				// the shutter draws itself at the same place and size.
				g.drawImage(this.shutterImage,
						x, y,
						this.drawnWidth, this.drawnHeight,
						null);
				this.shutter.draw(g, x, y, this.drawnWidth, this.drawnHeight);
			}

			if (this.glyphVisible && panelWidth > 0 && panelHeight > 0)
			{ // draw the orientation glyph
				// The glyph is 1/12 of the longer side, capped by the panel height and
				// glyphMaxSize. For example, a 600x300 panel gives 50, which is then cut to
				// glyphMaxSize (40 at UI scale 1).
				int maxGlyphWidth = panelHeight / 12; // width is 1/12 of the panel size
				if (panelWidth > panelHeight)
				{
					maxGlyphWidth = panelWidth / 12;
					if (maxGlyphWidth > panelHeight)
						// limit to panel height
						maxGlyphWidth = panelHeight;
				}
				if (maxGlyphWidth > glyphMaxSize)
					 // limit to the maximum glyph size
					maxGlyphWidth = glyphMaxSize;
				OrientationGlyph glyph = new OrientationGlyph(maxGlyphWidth);

				// The glyph follows the current view, rotation angle and reversal.
				BufferedImage glyphImage = glyph.getGlyph(this.renderer.rotatedOrientation(this.view,
								this.angle,
								this.reversed));
				// Placed at top right, glyphMargin in from the right and top edges.
				int glyphX = panelWidth - glyphMargin - glyphImage.getWidth();
				g.drawImage(glyphImage, glyphX, glyphMargin, null);
			}
		}
	} // paintComponent()

	boolean hasImage()
	{
		return this.image != null;
	}


} // class ImagePanel
