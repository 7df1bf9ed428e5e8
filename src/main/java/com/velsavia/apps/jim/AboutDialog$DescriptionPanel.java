/*
 * Paints a fixed-size white panel of centred text lines: build version, OS, JVM, Java home and
 * vendor, memory use, then license details when a license exists and a mode line in clinical
 * trials mode. The constructor captures the size, license and version string once. Each repaint
 * sizes the font from the line budget, rebuilds the lines, shrinks the font if the widest line
 * overflows, and spaces the lines evenly down the panel.
 */
package com.velsavia.apps.jim;

import com.velsavia.license.FloatingLicense;
import com.velsavia.license.License;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * The description panel of the {@link AboutDialog}.
 */
class AboutDialog$DescriptionPanel extends JPanel
{
    final String versionString;
    final int width, height;
    final License license;

    /**
     * Constructs a DescriptionPanel, with the required size.
     *
     * @param width   the width of the panel, in GUI pixels.
     * @param height  the height of the panel, in GUI pixels.
     * @param license the current license, which may be <code>null</code>
     */
    AboutDialog$DescriptionPanel(final int width,
                     final int height,
                     final License license)
    {
        this.license = license;

        // get the version string
        this.versionString = Build.getVersionString();

        this.width = width;
        this.height = height;
        this.setBackground(Color.WHITE);
    }

    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(this.width, this.height);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // try and draw the text to fit the panel
        Dimension dim = this.getSize();
        // Six lines are always shown, a license adds two more and GCP mode adds one, so this
        // budget matches the most lines that can be drawn.
        int nLines = 8; // default
        if (Platform.isGCPMode())
            nLines++;

        // AboutDialog passes scaledWidth as this panel's height, so the font tracks the height;
        // with scaledWidth 180 and 8 lines this gives 180/10 - 1 = 17.
        int fontSize = AboutDialog.scaledWidth / (nLines + 2) - 1;
        Font font = new Font(g.getFont().getName(), g.getFont().getStyle(), fontSize);
        g.setFont(font);
        FontMetrics fontMetrics = this.getFontMetrics(font);

        g.setColor(Color.BLACK);
        List<String> infoStrings = new LinkedList<String>();
        infoStrings.add(this.versionString);
        infoStrings.add("OS=" + System.getProperty("os.name") +
            ", version " + System.getProperty("os.version") +
            ", arch=" + System.getProperty("os.arch"));
        infoStrings.add("JVM version " + Platform.getJavaVersion() + " " +
                        ((Platform.is64Bit()) ? "(64-bit)" : "(32-bit)"));
        infoStrings.add("Java home=" + System.getProperty("java.home"));
        infoStrings.add("Java vendor=" + System.getProperty("java.vendor"));
        // Integer division truncates to whole megabytes, so anything under 1 MB shows as 0.
        infoStrings.add("Max. memory=" + (java.lang.Runtime.getRuntime().maxMemory() / 1024) / 1024 +
            " MB; in use=" + (java.lang.Runtime.getRuntime().totalMemory() / 1024) / 1024 + " MB");
        if (license != null)
        {
            if (license instanceof FloatingLicense)
            {
                FloatingLicense floatingLicense = (FloatingLicense)this.license;
                infoStrings.add("Floating license, server=" + floatingLicense.getServerHostName());
            }
            else {
                infoStrings.add("Licensed ID: " + this.license.getHostId());
            }
            infoStrings.add("Expiry date: " +
                            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(this.license.getExpiryDate()));
        }
        if (Platform.isGCPMode())
            infoStrings.add("Clinical Trials Mode");

        int maxWidth = 0;
        for (String s : infoStrings)
        {
            if (fontMetrics.stringWidth(s) > maxWidth)
                maxWidth = fontMetrics.stringWidth(s);
        }
        if (maxWidth > this.width)
        {
            int newFontSize = (int) ((float) (fontSize * this.width) / maxWidth);
            Font newFont = new Font(g.getFont().getName(), g.getFont().getStyle(), newFontSize);
            g.setFont(newFont);
            fontMetrics = this.getFontMetrics(newFont);
        }

        int versionWidth = fontMetrics.stringWidth(this.versionString);
        // paint description information
        int iLine = 1;
        for (String s : infoStrings)
        {
            int xpos = (dim.width - fontMetrics.stringWidth(s)) / 2;
            // Line i is drawn at height*i/(nLines+1), giving even gaps; with height 180 and 8
            // lines, the baselines fall at 20, 40 and so on up to 160.
            int ypos = dim.height * iLine++ / (nLines + 1);
            g.drawString(s, xpos, ypos);
        }
    } // end of paintComponent()


}
