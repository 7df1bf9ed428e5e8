package com.velsavia.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file filter that lets you filter by file extension and also lets you select folders.
 */
class FolderOrFileFilter extends FileFilter
{

    private final FileNameExtensionFilter fileNameExtensionFilter;

    /**
     * Constructs the file filter.
     *
     * @param description description of this filter, e.g. "Image".
     * @param fileFilter  list of file extensions, without any leading ".".
     */
    FolderOrFileFilter(final String description,
                       final String[] fileFilter)
    {
        // The description gets " file" appended, so "Image" is shown as "Image file".
        this.fileNameExtensionFilter = new FileNameExtensionFilter(description + " file", fileFilter);
    }

    @Override
    public String getDescription()
    {
        return this.fileNameExtensionFilter.getDescription();
    }

    @Override
    public boolean accept(final File file)
    {
        // Folders are always accepted, whatever their name, so they stay listed and can be opened
        // to browse.
        if (file.isDirectory())
            return true;
        return this.fileNameExtensionFilter.accept(file);
    }

}
