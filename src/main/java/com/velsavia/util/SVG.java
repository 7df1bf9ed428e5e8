package com.velsavia.util;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Utility class that can extract Icon objects from SVG files.
 *
 */
public class SVG
{
	/**
	 * Get an Icon of the required width and height.
	 * The icon is generated from an SVG resource located relative to the given class.
	 *
	 * @param iconClass       the class relative to which the SVG resource is located.
	 * @param svgFileName     the SVG file name.
	 * @param requiredWidth   the required icon width in pixels.
	 * @param requiredHeight  the required icon height in pixels.
	 *
	 * @return the new Icon.
	 */
	public static Icon getIcon(Class iconClass, String svgFileName, int requiredWidth, int requiredHeight)
	{
		return getIcon(iconClass, svgFileName, requiredWidth, requiredHeight, false);
	} // getIcon()


	/**
	 * Get an Icon of the required width and height.
	 * The icon is generated from an SVG resource located relative to the given class.
	 *
	 * @param iconClass       the class relative to which the SVG resource is located.
	 * @param svgFileName     the SVG file name.
	 * @param requiredWidth   the required icon width in pixels.
	 * @param requiredHeight  the required icon height in pixels.
	 * @param darken          whether to darken the icon, to make a "disabled" icon.
	 *
	 * @return the new Icon.
	 */
	public static Icon getIcon(Class iconClass, String svgFileName, int requiredWidth, int requiredHeight, boolean darken)
	{
		// Sizes are scaled for the UI first, so on scaled displays the icon is larger than the
		// values passed in.
		requiredWidth = UIScaling.scaleInt(requiredWidth);
		requiredHeight = UIScaling.scaleInt(requiredHeight);

		ImageIcon icon;

		// A fresh SVGUniverse per call keeps diagrams from different calls apart. The URI built
		// from svgFileName is the key that loadSVG registers the stream under, so getDiagram finds
		// it.
		SVGUniverse svgUniverse = new SVGUniverse();
		URI svgURI = svgUniverse.getStreamBuiltURI(svgFileName);
		try (InputStream is = iconClass.getResourceAsStream(svgFileName))
		{
			// A missing resource is treated as an internal error and thrown unchecked.
			if (is == null)
				throw new InternalError("resource " + svgFileName +
					" not found for class " + iconClass.getCanonicalName());
			SVGDiagram svgDiagram;
			svgUniverse.loadSVG(is, svgFileName);
			svgDiagram = svgUniverse.getDiagram(svgURI);
			int svgWidth = (int) svgDiagram.getWidth();   // assume the SVG file is declared in pixels
			int svgHeight = (int) svgDiagram.getHeight();
			// Uniform scale to fit inside the required box, keeping the aspect ratio. For example,
			// a 32x16 SVG into 14x14 gives scale 14/32 = 0.4375; the height becomes 7, so the
			// width is the limit.
			float scaleX = (float) requiredWidth / (float) svgWidth;
			if (scaleX * svgHeight > requiredHeight)
				scaleX = (float) requiredHeight / (float) svgHeight; // width is not limiting factor
			// Centres the drawing. In the 32x16 example, xOffset = 0 and yOffset = (14 - 7) / 2 =
			// 3.5, truncated to 3.
			int xOffset = (int) (((float) requiredWidth - (scaleX * svgWidth)) / 2.0f);
			int yOffset = (int) (((float) requiredHeight - (scaleX * svgHeight)) / 2.0f);

			// An alpha channel keeps the area around the drawing transparent.
			BufferedImage iconImage = new BufferedImage(requiredWidth, requiredHeight, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g2d = iconImage.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			AffineTransform transform = new AffineTransform();
			transform.translate(xOffset, yOffset);
			// Translate is applied before scale, so the offsets are in device pixels rather than
			// scaled units.
			transform.scale(scaleX, scaleX);
			g2d.setTransform(transform);

			svgDiagram.render(g2d);
			g2d.dispose();

			// make it darker if required
			if (darken)
			{
				for (int y = 0; y < requiredHeight; y++)
				{
					for (int x = 0; x < requiredWidth; x++)
					{
						Color color = new Color(iconImage.getRGB(x, y), true);
						// Color.darker() scales each RGB component by 0.7.
						Color darkerColour = color.darker();
						iconImage.setRGB(x, y, darkerColour.getRGB());
					}
				}
			}
			icon = new ImageIcon(iconImage);
		}
		catch (SVGException | IOException ex)
		{
			// SVG parse and I/O failures are rethrown as InternalError with the cause kept.
			throw new InternalError("could not load SVG image from " + svgFileName + ": " + ex.getMessage(), ex);
		}

		return icon;
	} // getIcon()

} // class SVG
