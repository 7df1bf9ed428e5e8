package com.velsavia.multisliceimage.roi;

/**
 * A specialised JFileChooser class which is used for selection of a data file for writing ROI pixel intensities.
 */
public class ROIIntensitiesFileChooser extends ROIStatsFileChooser
{
  /**
   * Creates a JFileChooser for writing ROI pixel intensities to files.
   * @param currentDirectoryPath the path name of the current directory to set.
   */
  public ROIIntensitiesFileChooser ( final String currentDirectoryPath )
  {
    super ( currentDirectoryPath );
    this.setDialogTitle ( "Write ROI pixel intensities to file" );
  } // ROIIntensitiesFileChooser() constructor

} // ROIIntensitiesFileChooser class
