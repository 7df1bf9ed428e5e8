package com.velsavia.util;

import com.velsavia.multisliceimage.ImageName;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;

/**
 * A JFileChooser pre-configured for selecting a PDF file from the file system.
 */
public class PDFFileChooser extends JFileChooser {
    /**
     * Shared with PDFFileView, which uses this filter to pick the files that get the PDF
     * description and icon.
     */
    final static PDFFileFilter PDF_FILE_FILTER = new PDFFileFilter();

    /**
     * Filename extension for PDF files.
     */
    private static final String FILE_EXTENSION = "pdf";

    /**
     * Name of resource for PDF icon.
     */
    private static final String PDF_RESOURCE_NAME = "svg/Pdf.svg";

    /**
     * A PDF file icon.
     */
    final static Icon PDF_ICON = SVG.getIcon(PDFFileFilter.class,
                                             PDF_RESOURCE_NAME, 16, 16);

    /**
     * Constructor.
     *
     * @param overriddenFileName the file name to select initially (the PDF extension is added), or
     *                           <code>null</code> for no initial selection.
     */
    public PDFFileChooser(final String overriddenFileName)
    {
        // Opens in the current working directory, taken from the user.dir system property.
        super(new File(System.getProperty("user.dir")),
              new VelsaviaFileSystemView());
        this.setDialogTitle("Save PDF file to disk");
        this.setApproveButtonText("Save");
        // With a null name nothing is preselected; otherwise the PDF extension is appended first.
        if (overriddenFileName != null)
            this.setSelectedFile(new File(ImageName.addExtension(overriddenFileName, FILE_EXTENSION)));
        this.addChoosableFileFilter(PDF_FILE_FILTER);
        this.setFileView(new PDFFileView());
        // Adding the filter only makes it choosable; this call also makes it the active one.
        this.setFileFilter(PDF_FILE_FILTER);
    } // constructor


    /**
     * Shows the dialog with "Save" as the approve text; returns null on cancel or error.
     */
    public File getFile(Component parent)
    {
        if (this.showDialog(parent, "Save") == JFileChooser.APPROVE_OPTION)
            return this.getSelectedFile();
        else
            return (File)null;
    } // getFile(Component)


    /**
     * Opens a chooser and returns a PDF file chosen by the user.
     *
     * @param parent the parent component.
     * @return the file chosen by the user, or <code>null</code> if the user did not approve a selection.
     */
    public static File chooseFile(Component parent)
    {
        PDFFileChooser fileChooser = new PDFFileChooser(null);
        int returnVal = fileChooser.showSaveDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION)
            return fileChooser.getSelectedFile();
        else
            return (File)null;
    } // chooseFile()

} // class PDFFileChooser
