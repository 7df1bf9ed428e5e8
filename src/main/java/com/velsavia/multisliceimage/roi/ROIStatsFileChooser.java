package com.velsavia.multisliceimage.roi;

import com.velsavia.util.VelsaviaFileSystemView;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A specialised JFileChooser class which is used for selection of a data file for writing ROI statistics.
 */
public class ROIStatsFileChooser extends JFileChooser
{
  /**
   * Creates a JFileChooser for writing ROI statistics to files.
   * @param currentDirectoryPath the path name of the current directory to set (if it names a file, the directory
   *                             holding the file is used). If null, the working directory is used.
   */
  public ROIStatsFileChooser ( final String currentDirectoryPath )
  {
    super ( new File ( currentDirectoryPath != null ? currentDirectoryPath : System.getProperty ( "user.dir" ) ),
            new VelsaviaFileSystemView() );
    this.setDialogTitle ( "Write ROI statistics to file" );
  } // ROIStatsFileChooser() constructor

} // ROIStatsFileChooser class
