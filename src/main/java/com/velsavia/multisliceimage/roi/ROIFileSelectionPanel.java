package com.velsavia.multisliceimage.roi;

import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.MessageShower;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * A panel for selecting an ROI file.
 *
 */
public class ROIFileSelectionPanel extends FileSelectionPanel
{
  /**
   * Constructor.
   *
   * @param messageShower the object used to show messages to the user.
   * @param message       the text to appear in the GUI component.
   */
  public ROIFileSelectionPanel ( final MessageShower messageShower,
                                 final String message )
  {
    // By default a file must be chosen.
    this ( messageShower, message, true );
  } // ROIFileSelectionPanel() constructor

  /**
   * Constructor.
   *
   * @param messageShower  the object used to show messages to the user.
   * @param message        the text to appear in the GUI component.
   * @param notAllowedNone whether choosing no file is disallowed.
   */
  public ROIFileSelectionPanel ( final MessageShower messageShower,
                                 final String message,
                                 final boolean notAllowedNone )
  {
    super ( messageShower,
            new String[]{ "roi" },
            ROIFileChooser.ROI_ICON,
            "Region-of-Interest (ROI)",
            message,
            notAllowedNone );
  } // ROIFileSelectionPanel

  /**
   * Gets a list of ROIs from the selected ROI file.
   *
   * @return the list of ROIs selected.
   * @throws UnsetFileException if no file has been selected.
   * @throws IOException        if an I/O error occured reading the ROI file.
   */
  public List<ROI> getROIs()
    throws UnsetFileException, IOException
  {
    // Throws UnsetFileException if no file has been selected.
    final File file = this.getFile();

    // Try-with-resources closes the stream even if reading the ROIs throws.
    try ( FileInputStream in = new FileInputStream ( file ) )
    {
      return ROI.getROIs ( in );
    }
  } // getROIs()

} // ROIFileSelectionPanel
