package com.velsavia.image;

import com.velsavia.dicom.DicomFileFilter;
import com.velsavia.multisliceimage.Analyze.AnalyzeFileFilter;
import com.velsavia.multisliceimage.Analyze.NIFTIFileFilter;
import com.velsavia.multisliceimage.UNC.UNCFileFilter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that filters for all supported image types.
 */
public class ImageFileFilter extends FileFilter
{
    /**
     * The description of the filter.
     */
    private static final String DESCRIPTION = "All Images";

    /**
     * The single reusable instance of this class.
     */
    public static final ImageFileFilter INSTANCE = new ImageFileFilter();

    /**
     * Get the description of the file filter.
     *
     * @return the description of the filter.
     */
    @Override
    public String getDescription()
    {
        return ImageFileFilter.DESCRIPTION;
    }


    /**
     * Test if a File can be accepted by this filter.
     * <p>
     * @return true if the file is an Analyze, NIFTI, UNC or DICOM image.
     */
    @Override
    public boolean accept(final File f)
    {
        // A file is accepted if any one format filter accepts it. Because || stops at the first
        // true, the order only decides which filters are consulted.
        return AnalyzeFileFilter.INSTANCE.accept(f) ||
               NIFTIFileFilter.INSTANCE.accept(f) ||
               UNCFileFilter.INSTANCE.accept(f) ||
               DicomFileFilter.instance.accept(f);
    }

    /**
     * Private constructor - implements singleton pattern.
     */
    private ImageFileFilter()
    {
    }
}
