package com.velsavia.multisliceimage.roi;

/**
 * A specialised JFileChooser class which is used for selection of a data file for writing ROI pixel coordinates.
 */
public class ROICoordinatesFileChooser extends ROIStatsFileChooser
{
  /**
   * Creates a JFileChooser for writing ROI pixel coordinates to files.
   * @param currentDirectoryPath the path name of the current directory to set.
   */
  public ROICoordinatesFileChooser ( final String currentDirectoryPath )
  {
    super ( currentDirectoryPath );
    // Must follow super(), which would otherwise leave its own title.
    this.setDialogTitle ( "Write ROI pixel coordinates to file" );
  } // ROICoordinatesFileChooser() constructor

} // ROICoordinatesFileChooser class
