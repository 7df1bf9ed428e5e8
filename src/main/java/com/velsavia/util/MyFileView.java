package com.velsavia.util;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

/**
 * File view that shows the panel's type description and icon for accepted files.
 */
class MyFileView extends FileView

{
    /**
     * The panel's fileFilter and icon are read on every call, so changes to them show up the next
     * time the chooser asks.
     */
    final FileSelectionPanel fileSelectionPanel;
/**
     * Constructor.
     * @param fileSelectionPanel The file selection panel that owns the file view.
     */
    MyFileView(FileSelectionPanel fileSelectionPanel)
    {
        this.fileSelectionPanel = fileSelectionPanel;
    }

    /**
     * Gets a description of the type of this file.
     * @param file The file
     * @return a description of the file type, or null if the file doesn't have the right extension
     */
    @Override
    public String getTypeDescription(File file)
    {
        // Returning null for directories and rejected files leaves the chooser's default
        // description and icon in place.
        if (file.isDirectory())
            return null;

        else if (this.fileSelectionPanel.fileFilter.accept(file))
            return this.fileSelectionPanel.fileTypeDescription;

        else
            return null;
    } // getTypeDescription


    /**
     * Gets the file icon.
     * @param file the file
     * @return an icon, or null if there is no icon set, or if the file doesn't have the right extension
     */
    @Override
    public Icon getIcon(File file)
    {
        // An icon is returned only when one was given and the filter accepts the file.
        if (file.isDirectory())
            return null;
        else if (this.fileSelectionPanel.icon != null && this.fileSelectionPanel.fileFilter.accept(file))
            return this.fileSelectionPanel.icon;
        else
            return null;
    } // getIcon
} // MyFileView class
