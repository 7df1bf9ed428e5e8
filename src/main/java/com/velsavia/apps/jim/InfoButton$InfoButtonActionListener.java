package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles an action on the InfoButton.
 */
final class InfoButton$InfoButtonActionListener implements ActionListener
{
  /**
   * The display frame to which this belongs.
   */
  private final ImageDisplayFrame displayFrame;

  /**
   * Creates a listener for the specified display frame.
   *
   * @param displayFrame the display frame to which this belongs.
   */
  InfoButton$InfoButtonActionListener(ImageDisplayFrame displayFrame)
  {
    this.displayFrame = displayFrame;
  } // constructor

  /**
   * Show information about the displayed image.
   *
   * @param e the <code>ActionEvent</code> that has been fired.
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Nothing happens when the frame has no info viewer.
    if (this.displayFrame != null && this.displayFrame.infoViewerFrame != null)
    {
      ViewableImage viewableImage = this.displayFrame.getViewableImage();
      if (viewableImage != null)
      {
        // Cursors are restored in the finally block, including after the early return below.
        this.displayFrame.busyCursors();
        try
        {
          String tooltip = viewableImage.getTooltip();
          String label = viewableImage.getLabel();

          if (this.displayFrame.infoViewerFrame instanceof MainInfoViewerFrame)
          {
            MainInfoViewerFrame mainInfoViewerFrame = (MainInfoViewerFrame)this.displayFrame.infoViewerFrame;
            String sliceInfo = null, sliceLabel = null;
            // Slice details are shown only by a MainInfoViewerFrame, and only for a selected
            // slice; otherwise the general showInfo is used.
            if (viewableImage.isSelectedInWindow()) // show slice information if a slice is selected
            {
              Integer sliceNum = viewableImage.getSelectedSlice();
              if (sliceNum != null)
              {
                sliceLabel = viewableImage.getSliceLabel();
                mainInfoViewerFrame.showInfo(tooltip, label, sliceLabel, sliceNum);
                // Skips the general showInfo call below.
                return;
              }
            }
          } // if it's the MainInfoViewerFrame
          this.displayFrame.infoViewerFrame.showInfo(tooltip, label);
        }
        finally
        {
          this.displayFrame.readyCursors();
        }
      }
      else
      {
        // With no image loaded, the viewer shows its default information.
        this.displayFrame.infoViewerFrame.showDefaultInfo();
      }
    }
  } // actionPerformed()

} // InfoButton$InfoButtonActionListener
