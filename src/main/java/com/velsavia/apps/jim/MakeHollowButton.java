package com.velsavia.apps.jim;

import com.velsavia.util.SVG$Button;

/**
 * Class to create a button which makes a hollow ROI from the selected ROIs: the outer ROI with the
 * inner ones cut out of it.
 */
final class MakeHollowButton extends SVG$Button
{
  /** Icon path in the JAR file. */
  private static final String ICON_PATH = "svg/MakeHollow.svg";

  /** Action command associated with this button. */
  public static final String ACTION_COMMAND = "MakeHollow";

  /**
   * Creates a button which makes a hollow ROI from the selected ROIs.
   *
   * @param mainDisplayFrame the main display window in which to add this button.
   */
  public MakeHollowButton(final MainDisplayFrame mainDisplayFrame)
  {
    super(MakeHollowButton.class,
          ICON_PATH,
          20,
          20,
          "Make a hollow ROI from the selected ROIs");

    // The edit listener passes this command on to the frame, which makes the hollow ROI.
    this.setActionCommand(ACTION_COMMAND);

    this.addActionListener(new ROIEditActionListener(mainDisplayFrame));
  } // constructor
} // class MakeHollowButton
