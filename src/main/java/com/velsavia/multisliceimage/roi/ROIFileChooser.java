package com.velsavia.multisliceimage.roi;

import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.SVG;
import com.velsavia.util.VelsaviaFileSystemView;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

/**
 * A specialised JFileChooser class which is aware of ROI files. All ROI files have the suffix .roi
 *
 */
public class ROIFileChooser extends JFileChooser
{
  /**
   * The resource name of the SVG file holding the ROI file icon.
   */
  private static final String ROI_FILE_RESOURCE_NAME = "svg/ROIFile.svg";

  /**
   * The ROI file icon
   */
  final static Icon ROI_ICON = SVG.getIcon ( ROIFileChooser.class,
                                             ROI_FILE_RESOURCE_NAME,
                                             16, 16 );

  /**
   * A filter to recognize ROI files
   */
  final static ROIFileFilter ROI_FILE_FILTER = new ROIFileFilter();

  /**
   * A filter to recognize ImageJ-compatible ROI files.
   */
  final static ImageJROIFileFilter IMAGEJ_ROI_FILE_FILTER = new ImageJROIFileFilter();

  /**
   * Creates a JFileChooser for reading or writing ROI files, based on the file name given.
   * @param forWriting  set to true if the FileChooser is for writing data, false if it's for reading it.
   * @param fileName        a name for the file.
   */
  public ROIFileChooser ( final boolean forWriting, final String fileName )
  {
    // The chooser always starts in the JVM's working directory.
    super ( new File ( System.getProperty ( "user.dir" ) ), new VelsaviaFileSystemView() );

    if ( forWriting )
      this.setDialogTitle ( "Save ROIs to disk" );
    else
      this.setDialogTitle ( "Load ROIs from disk" );

    this.addChoosableFileFilter ( ROI_FILE_FILTER );

    if ( forWriting )
      this.setApproveButtonText ( "Save" );
    else
    {
      this.setApproveButtonText ( "Load" );
      // The ImageJ filter is offered only when loading, so this chooser never offers saving in
      // that format.
      this.addChoosableFileFilter ( IMAGEJ_ROI_FILE_FILTER );
    }

    // A null name leaves no file selected. The overload below would throw on null.
    if ( fileName != null )
      this.setSelectedFile ( fileName );
    // The native ROI filter is selected by default, even when the ImageJ filter is also offered.
    this.setFileFilter ( ROI_FILE_FILTER );
    this.setFileView ( new ROIFileView() );
  } // ROIFileChooser() constructor

  public void setSelectedFile ( String fileName )
  {
    // The suffix test ignores case, so "a.ROI" is kept unchanged.
    if ( !fileName.toLowerCase().endsWith ( ".roi" ) )
      fileName = ImageName.addExtension ( fileName, "roi" );

    this.setSelectedFile ( new File ( fileName ) );
  } // setSelectedFile()

  /**
   * A specialised class which shows ROI files in the appropriate way.
   */
  static class ROIFileView extends FileView
  {
    @Override
    public String getTypeDescription ( final File file )
    {
      // Returning null lets the look and feel supply the description.
      if ( file.isDirectory() )
        return ( null ); // use built-in description

      if ( ROIFileChooser.ROI_FILE_FILTER.accept ( file ) )
        return "Region-of-Interest (ROI) File";

      if ( ROIFileChooser.IMAGEJ_ROI_FILE_FILTER.accept ( file ) )
        return "ImageJ Region-of-Interest (ROI) File ZIP archive";

      return ( null );
    } // getTypeDescription()

    @Override
    public Icon getIcon ( final File file )
    {
      if ( file.isDirectory() )
        return ( null ); // use built-in file icon

      if ( ROIFileChooser.ROI_FILE_FILTER.accept ( file ) )
        return ROIFileChooser.ROI_ICON;

      // ImageJ ROI archives are shown with the same icon as native ROI files.
      if ( ROIFileChooser.IMAGEJ_ROI_FILE_FILTER.accept ( file ) )
        return ROIFileChooser.ROI_ICON;

      return ( null ); // use built-in file icon
    } // getIcon()

  } // class ROIFileView

} // ROIFileChooser class
