package com.velsavia.apps.jim;

import com.velsavia.util.Build;
import com.velsavia.util.UIScaling;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The splash window shown while Jim starts: the Jim banner, centred on the screen.
 */
class SplashWindowWorker$SplashWindow extends JWindow
{
	/**
	 * Unscaled banner size, in pixels.
	 */
	private static final int BANNER_WIDTH = 400;
	private static final int BANNER_HEIGHT = 150;

	/**
	 * The banner shown in the splash window and in the About dialog.
	 */
	static final Icon bannerIcon = makeBanner();

	/**
	 * Constructor: a window holding the banner, centred on the screen.
	 */
	SplashWindowWorker$SplashWindow()
	{
		JLabel label = new JLabel(bannerIcon);
		label.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		this.getContentPane().add(label, BorderLayout.CENTER);
		this.pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation((screen.width - this.getWidth()) / 2,
										 (screen.height - this.getHeight()) / 2);
	} // constructor

	/**
	 * Draws the banner: the application name and its version, white on black.
	 *
	 * @return the banner icon, scaled for the user interface.
	 */
	private static Icon makeBanner()
	{
		int width = UIScaling.scaleInt(BANNER_WIDTH);
		int height = UIScaling.scaleInt(BANNER_HEIGHT);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);

		Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, height / 3);
		g.setFont(titleFont);
		FontMetrics fm = g.getFontMetrics();
		g.drawString(Jim.APP_NAME, (width - fm.stringWidth(Jim.APP_NAME)) / 2, height / 2);

		String version = "Version " + Build.getVersion();
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, height / 10));
		fm = g.getFontMetrics();
		g.drawString(version, (width - fm.stringWidth(version)) / 2, (3 * height) / 4);
		g.dispose();
		return new ImageIcon(image);
	} // makeBanner()
} // class SplashWindowWorker$SplashWindow
