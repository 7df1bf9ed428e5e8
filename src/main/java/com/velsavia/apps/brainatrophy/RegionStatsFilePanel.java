package com.velsavia.apps.brainatrophy;

import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A GUI Panel for selecting the region stats file, either to load it or to save it.
 */
class RegionStatsFilePanel extends JPanel
{
    /**
     * Icon width and height in the units SVG.getIcon takes.
     */
    private static final int ICON_SIZE = 16;


    /**
     * How to store the preferences.
     */
    private static final String preferenceKey = "regionStatsFileName";

    private final JLabel label = new JLabel("Region stats file:");

    /** The panel for selecting the region stats file. */
    private final FileSelectionPanel fileSelector;

    /**
     * The RegionStatsFilePanel constructor.
     *
     * @param messageShower  the MessageShower to use to display any warning messages.
     * @param loadFromFile   true to load the stats file, false to save it.
     * @param preferenceNode the preference node to use to store persistent preferences for this panel.
     */
    RegionStatsFilePanel(final MessageShower messageShower,
                         final boolean loadFromFile,
                         final Preferences preferenceNode)
    {
        super();
        this.setLayout(new GridBagLayout());

        // create the FileSelectionPanel:
        this.fileSelector = new FileSelectionPanel(messageShower,
                new String[]{"ser"},
                SVG.getIcon(RegionStatsTrainingFrame.class,
                        "svg/RegionTrain.svg",
                        ICON_SIZE,
                        ICON_SIZE),
                "region stats",
                loadFromFile ? "contains the trained region stats" : "is for storing the region stats",
                loadFromFile);

        if (preferenceNode != null)
        {
            // A stored path is restored only if it exists, is readable and is not a directory.
            // Otherwise the selector starts empty.
            final String fileName = preferenceNode.get(preferenceKey, null);
            if (fileName != null)
            {
                final File region = new File(fileName);
                if (region.exists() && region.canRead() && !region.isDirectory())
                    this.fileSelector.setFile(region);
            }
        } // if we have preferences

        // The label sits in column 0 with zero weight and a scaled right inset of 2. The selector
        // after it takes all extra width.
        GridBagConstrainer.constrain(this,
                this.label,
                0, 0,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, UIScaling.scaleInt(2));

        GridBagConstrainer.constrain(this,
                this.fileSelector,
                GridBagConstraints.RELATIVE, 0,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
    } // RegionStatsFilePanel constructor

    /**
     * Set enabled or disabled.
     *
     * @param isEnabled true to make enabled.
     */
    @Override
    public void setEnabled(final boolean isEnabled)
    {
        // Enabling affects the label and selector together, so they never disagree.
        this.label.setEnabled(isEnabled);
        this.fileSelector.setEnabled(isEnabled);
    } // method setEnabled

    /**
     * Gets the selected file.
     *
     * @return the absolute path of the selected file.
     * @throws UnsetFileException if no file has been selected.
     * @throws IOException        if the selected file cannot be accessed.
     */
    String getFilePath() throws UnsetFileException, IOException
    {
        final File file = this.fileSelector.getFile();
        if (file != null)
            return file.getAbsolutePath();
        // Reaching here means no file has been chosen.
        throw new UnsetFileException("region stats file is not set");
    } // method getFilePath

    void clearFile()
    {
        // Setting null leaves no file selected, so getFilePath throws until a new file is chosen.
        this.fileSelector.setFile(null);
    } // method clearFile

    /**
     * Saves the file selected by the panel in the preferences.
     *
     * @param preferenceNode the preference node to use to store persistent preferences for this panel.
     */
    void savePreferences(final Preferences preferenceNode)
    {
        // save the selected stats name:
        String fileName = null;
        // Failing to read the path counts as no selection and is not reported.
        try
        {
            fileName = this.getFilePath();
        }
        catch (UnsetFileException | IOException e)
        {
            // ignore exceptions: just don't save the preference
        }
        // With no selection the key is removed, so an old path is not restored next time.
        if (fileName == null)
            preferenceNode.remove(preferenceKey);
        else
            preferenceNode.put(preferenceKey, fileName);
    } // savePreferences()

} // class RegionStatsFilePanel
