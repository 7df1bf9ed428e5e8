package com.velsavia.util;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

/**
 * File view for PDF files, used by the PDFFileChooser.
 */
class PDFFileView extends FileView
{
    /**
     * Returns the file type description.
     *
     * @param f The file to be described.
     * @return a file type description for the file if it is a PDF file, or null otherwise.
     */
    @Override
    public String getTypeDescription(final File f)
    {
        // Directories and non-PDF files return null, so the chooser falls back to its default
        // description.
        if (!f.isDirectory())
        {
            if (PDFFileChooser.PDF_FILE_FILTER.accept(f))
                return "Adobe Portable Document Format (PDF) File";
        }

        return null;
    }

    /**
     * Returns the icon associated with the file.
     *
     * @param f The file in question.
     * @return an appropriate icon for the file if it is a PDF file, or null otherwise.
     */
    @Override
    public Icon getIcon(final File f)
    {
        // Only PDF files get the PDF icon; anything else returns null and keeps the chooser's
        // default icon.
        if (!f.isDirectory())
        {
            if (PDFFileChooser.PDF_FILE_FILTER.accept(f))
                return PDFFileChooser.PDF_ICON;
        }
        else
        {
            return null;
        }

        return null;
    }

}
