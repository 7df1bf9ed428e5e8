package com.velsavia.apps.jim;

import com.velsavia.util.SVG$Button;

/**
 * Class to create a button which switches on waisted join for irregular ROIs mode.
 */
final class WaistedJoinButton extends SVG$Button
{
  /** Icon path in the JAR file. */
  private static final String ICON_PATH = "svg/WaistedJoin.svg";

  /** Action command associated with this button. */
  public static final String ACTION_COMMAND = "WaistedJoin";

  /**
   * Creates a button which selects the "Waisted Join" working mode.
   *
   * @param mainDisplayFrame the main display window in which to add this button.
   */
  public WaistedJoinButton(final MainDisplayFrame mainDisplayFrame)
  {
    super(WaistedJoinButton.class,
          ICON_PATH,
          20,
          20,
          "Join Irregular ROIs at their closest point");

    // Action events from this button carry ACTION_COMMAND, which lets a listener shared by several
    // buttons tell them apart.
    this.setActionCommand(ACTION_COMMAND);

    // Each button gets its own listener, bound to the given display frame.
    this.addActionListener(new ROIEditActionListener(mainDisplayFrame));

  } // constructor

} // class WaistedJoinButton
