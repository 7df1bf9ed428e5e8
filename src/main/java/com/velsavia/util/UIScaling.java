package com.velsavia.util;

import com.velsavia.platform.Platform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

/**
 * User interface scaling for high resolution displays.
 */
public class UIScaling
{
    /**
     * The preference key to scale the UI to screen resolution.
     */
    private static final String SCALE_UI_TO_SCREEN_SIZE_PREFERENCE_NAME = "scaleUIToScreenSize";

    /**
     * The default preference for scaling the user interface.
     */
    public static final boolean DEFAULT_SCALE_UI_TO_SCREEN_SIZE = true;

    /**
     * The height at which no scaling should take place.
     */
    private static final int HEIGHT_FOR_UNITY_SCALING = 1080;

    /**
     * The design DPI.
     */
    private static final int DESIGN_DPI = 96;

    /**
     * The UI scale, which is hopefully > 1.0 for HiDPI screens.
     */
    public static final float UI_SCALE;

    /**
     * Not final, but assigned only once, in the static initializer, as a stroke whose width equals
     * UI_SCALE.
     */
    public static BasicStroke SCALED_BASIC_STROKE; // basic stroke at the UI scale

    /**
     * The scale starts at 1.0. It stays there if the preference is off, if the environment is
     * headless, or if any Throwable is thrown before the height factor is found.
     */
    static
    {
        float scale = 1.0f;

        if (UIScaling.getPreferredScaleUIToScreenSize())
        {
            try
            {
                GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                if (!GraphicsEnvironment.isHeadless())
                {
                    // The tallest display mode across all screens sets the scale, so a mixed setup
                    // is scaled for its highest-resolution screen.
                    GraphicsDevice[] screenDevices = localGraphicsEnvironment.getScreenDevices();
                    int maxHeight = 0;
                    for (GraphicsDevice device : screenDevices)
                    {
                        DisplayMode displayMode = device.getDisplayMode();
                        if (displayMode.getHeight() > maxHeight)
                            maxHeight = displayMode.getHeight();
                    }

                    // With no screen devices maxHeight stays 0, and the height factor is skipped.
                    if (maxHeight != 0)
                    {
                        // Height ratio raised to 0.85, so scaling grows more slowly than height.
                        // For example, 2160/1080 = 2 gives about 1.80, and 1440/1080 gives about
                        // 1.28.
                        scale = ((float)Math.pow(((float)maxHeight / (float)HEIGHT_FOR_UNITY_SCALING), 0.85));
                        // This floor applies only to the height factor. For example, 600/1080
                        // would give about 0.61 and is raised to 0.7. The Windows DPI factor below
                        // can still take the scale lower.
                        if (scale < 0.7) scale = 0.7f;
                    }

                    if (Platform.CURRENT.isWindows())
                    {
                        // adjust for the screen resolution relative to the design DPI
                        int dpi = Toolkit.getDefaultToolkit().getScreenResolution();

                        // The float casts keep the ratio fractional. At 144 dpi the factor is
                        // 0.667, so a 2160-line screen ends near 1.80 * 0.667 = 1.20.
                        scale *= (float)DESIGN_DPI / (float)dpi;
                    }
                }
            }
            // ignore any errors and keep the scale found so far
            catch (Throwable t)
            {
            }
        }

        // Assigned after the try block so that the final field gets exactly one definite
        // assignment on every path.
        UI_SCALE = scale;
        SCALED_BASIC_STROKE = new BasicStroke(UIScaling.UI_SCALE); // basic stroke for this scaling
    } // static initializer

    /**
     * Get a basic stroke at a scaled line thickness factor.
     *
     * @param lineThickness the line thickness.
     * @return a BasicStroke instance with a thickness scaled for the screen.
     */
    public static BasicStroke getScaledBasicStroke(float lineThickness)
    {
        // A new stroke on each call. For example, thickness 2 at scale 1.5 gives width 3.0.
        return new BasicStroke(lineThickness * UIScaling.UI_SCALE);
    } // getScaledBasicStroke() method


    /**
     * Get the UI scale.
     *
     * @return the UI scale.
     */
    public static float getUIScale()
    {
        return UI_SCALE;
    } // getUIScale() method


    /**
     * Get the scaled line thickness.
     *
     * @return the UI scale.
     */
    public static float getScaledLineThickness()
    {
        // A line of unit thickness scales to the UI scale itself, so this is the same value as
        // getUIScale().
        return UI_SCALE;
    } // getScaledLineThickness() method


    /**
     * Get the scaled length of an integer length.
     *
     * @param length the length in unscaled pixels.
     * @return the scaled length in pixels.
     */
    public static int scaleInt(int length)
    {
        // Rounds to nearest. For example, 10 at scale 1.28 gives 13.
        int scaledLength = Math.round(length * UI_SCALE);

        // if an input was zero, and something is displayed, then it must be 1
        if (length != 0 && scaledLength == 0)
            scaledLength = 1;

        return scaledLength;
    }


    /**
     * Get the scaled length of an integer length, such that a different answer is always returned if the input is even.
     * This method is useful when creating icons or drawing lines - where the destination width or height should always be odd.
     *
     * @param length the length in unscaled pixels.
     * @return the scaled length in pixels.
     */
    public static int scaleOddInt(int length)
    {
        int scaledLength = Math.round(length * UI_SCALE);
        // An even result moves one pixel back toward the unscaled size. For example, 15 at scale
        // 2.0 gives 30, which becomes 29. At a scale of exactly 1.0, an even input goes up, so 16
        // becomes 17.
        if (scaledLength % 2 == 0)
        {
            if (UI_SCALE > 1.0f)
                scaledLength--;
            else
                scaledLength++;
        }

        return scaledLength;
    }


    /**
     * Get the UI scale of a Dimension.
     *
     * @param d the Dimension.
     * @return the scaled Dimension.
     */
    public static Dimension scaleDimension(Dimension d)
    {
        // The scaled product is truncated rather than rounded, and unlike scaleInt there is no
        // minimum of 1. For example, width 100 at 1.277 gives 127.
        return new Dimension((int)(UI_SCALE * Math.round(d.width)), (int)(UI_SCALE * Math.round(d.height)));
    } // scaleDimension() method


    /**
     * Get the UI scale of an Insets object.
     *
     * @param insets the insets.
     * @return the scaled insets.
     */
    public static Insets scaleInsets(Insets insets)
    {
        // Each inset is truncated the same way as in scaleDimension.
        return new Insets((int)(UI_SCALE * Math.round(insets.top)), (int)(UI_SCALE * Math.round(insets.left)), (int)(UI_SCALE * Math.round(insets.bottom)), (int)(UI_SCALE * Math.round(insets.right)));
    }


    /**
     * Get a scaled instance of a BufferdImage.
     *
     * @param image the image to scale.
     * @return the scaled  image.
     */
    public static BufferedImage scaleImage(BufferedImage image)
    {
        int originalWidth = image.getWidth();
        int originalHeight = image.getHeight();

        // At a scale of exactly 1.0 the same instance is returned, not a copy.
        if (UI_SCALE != 1.0f)
        {
            int newWidth = Math.round(originalWidth * UI_SCALE);
            int newHeight = Math.round(originalHeight * UI_SCALE);

            // The result is always ARGB, whatever type the source image has.
            BufferedImage scaledImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics g = scaledImage.getGraphics();
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, newWidth, newHeight); // set new image transparent
            // With no background colour, transparent source pixels stay transparent inside the
            // scaled area.
            g.drawImage(image, 0, 0, newWidth, newHeight, null);
            g.dispose();
            image = scaledImage;
        }

        return image;
    }


    /**
     * Get a scaled instance of an ImageIcon.
     *
     * @param icon the icon to scale.
     * @return the scaled icon.
     */
    public static ImageIcon scaleImage(ImageIcon icon)
    {
        int originalWidth = icon.getIconWidth();
        int originalHeight = icon.getIconHeight();

        if (UI_SCALE != 1.0f)
        {
            int newWidth = Math.round(originalWidth * UI_SCALE);
            int newHeight = Math.round(originalHeight * UI_SCALE);

            BufferedImage scaledImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            // Same drawing as the BufferedImage overload, keeping transparent pixels
            // transparent.
            Graphics g = scaledImage.getGraphics();
            g.drawImage(icon.getImage(), 0, 0, newWidth, newHeight, null);
            g.dispose();
            // When scaling happens, the caller gets a new icon and the original is left as it was.
            icon = new ImageIcon(scaledImage);
        }

        return icon;
    }


    /**
     * Get a scaled instance of an Font.
     *
     * @param font the font to scale.
     * @return the scaled font.
     */
    public static Font getScaledFont(Font font)
    {
        // getSize() is the integer point size, so any fractional size is dropped before scaling.
        // For example, 12 at 1.277 gives 15.32 pt.
        return font.deriveFont(font.getSize() * getUIScale());
    } // getScaledFont() method()


    /**
     * Get preference for whether to scale the user interface.
     *
     * @return the preference. If it is not yet set, returns
     * the value of the <code>DEFAULT_SCALE_UI_TO_SCREEN_SIZE</code> constant.
     */
    public static boolean getPreferredScaleUIToScreenSize()
    {
        // The node path must match the one in savePreferredScaleUIToScreenSize.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/util");
        return prefs.getBoolean(SCALE_UI_TO_SCREEN_SIZE_PREFERENCE_NAME, DEFAULT_SCALE_UI_TO_SCREEN_SIZE);
    }


    /**
     * Sets the preference for whether to scale the user interface.
     *
     * @param newValue the new value for the preference.
     */
    public static void savePreferredScaleUIToScreenSize(boolean newValue)
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/util");
        // UI_SCALE is computed once at class load, so a new value is only used after the class is
        // next loaded.
        prefs.putBoolean(SCALE_UI_TO_SCREEN_SIZE_PREFERENCE_NAME, newValue);
    }


    /**
     * Main method, only used in testing.
     */
    public static void main(String[] args)
    {
        System.out.println("UI Scale=" + UI_SCALE);
    } // main() method

} // class UIScaling
