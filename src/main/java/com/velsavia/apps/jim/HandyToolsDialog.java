package com.velsavia.apps.jim;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A small, non-modal palette with the ROI editing tools of the ROI Toolkit, to keep near the image
 * while editing: the eraser, the waisted join, making a hollow ROI and selecting across slices.
 */
final class HandyToolsDialog extends JDialog
{
  /**
   * The eraser button; the ROI Toolkit enables it only when one irregular ROI is selected.
   */
  final EraserButton eraserButton;

  /**
   * The buttons of the palette.
   */
  private final Component[] buttons;

  /**
   * Constructor.
   *
   * @param frame   the frame whose ROIs are edited.
   * @param toolkit the ROI Toolkit that owns this palette.
   */
  HandyToolsDialog(final MainDisplayFrame frame, final ROIToolkitDialog toolkit)
  {
    super(toolkit, "Handy Tools", false);
    this.eraserButton = new EraserButton(frame);
    // Like the toolkit's own eraser, this one starts disabled until a single irregular ROI is
    // selected.
    this.eraserButton.setEnabled(false);
    this.buttons = new Component[] {
      this.eraserButton,
      new WaistedJoinButton(frame),
      new MakeHollowButton(frame),
      new SelectAcrossSlicesButton(frame)
    };
    final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    for (Component button : this.buttons)
      panel.add(button);
    this.getContentPane().add(panel);
    this.pack();
    this.setLocationRelativeTo(toolkit);
  } // constructor

  /**
   * Enables or disables the tools, as the toolkit does while the display is busy.
   */
  @Override
  public void setEnabled(final boolean enabled)
  {
    super.setEnabled(enabled);
    for (Component button : this.buttons)
    {
      // The eraser keeps its own rule when the tools are enabled again.
      if (button != this.eraserButton || !enabled)
        button.setEnabled(enabled);
    }
  }
} // class HandyToolsDialog
