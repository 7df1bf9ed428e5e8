package com.velsavia.apps.jim;

import com.velsavia.util.WindowGeometry;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * The image display of an ImageDisplayFrame: the LayoutPanel on which the slices are painted, with
 * a horizontal and a vertical scroll bar for moving a zoomed image.
 * <p>
 * The scroll position is the centre of the visible part of the image, as a fraction of the image
 * size measured from the centre of the image: 0 is centred, and -0.5 and 0.5 are the edges. When the
 * user moves a scroll bar, the frame is told to follow the new position.
 */
class ScrollableDisplay extends JPanel
{
  /**
   * The number of scroll bar units across the whole image.
   */
  private static final int SCALE = 10000;

  /**
   * The frame that shows the image.
   */
  private final ImageDisplayFrame frame;

  /**
   * The panel on which the slices are painted.
   */
  private final LayoutPanel layoutPanel;

  private final JScrollBar horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, SCALE, 0, SCALE);
  private final JScrollBar verticalBar = new JScrollBar(JScrollBar.VERTICAL, 0, SCALE, 0, SCALE);

  /**
   * The scroll position, as fractions of the image from its centre.
   */
  private double scrollX = 0.0;
  private double scrollY = 0.0;

  /**
   * The fractions of the image width and height that are visible.
   */
  private double visibleX = 1.0;
  private double visibleY = 1.0;

  /**
   * False while the scroll bars are being set by the program, so that the frame is not told.
   */
  private boolean listening = true;

  /**
   * Constructor.
   *
   * @param frame    the frame that shows the image.
   * @param geometry the preferred size of the image panel, or null.
   */
  ScrollableDisplay(final ImageDisplayFrame frame, final WindowGeometry geometry)
  {
    super(new BorderLayout());
    this.frame = frame;
    this.layoutPanel = new LayoutPanel(frame, geometry);
    this.add(this.layoutPanel, BorderLayout.CENTER);
    this.add(this.horizontalBar, BorderLayout.SOUTH);
    this.add(this.verticalBar, BorderLayout.EAST);

    final AdjustmentListener listener = new AdjustmentListener()
    {
      @Override
      public void adjustmentValueChanged(final AdjustmentEvent e)
      {
        ScrollableDisplay.this.barMoved();
      }
    };
    this.horizontalBar.addAdjustmentListener(listener);
    this.verticalBar.addAdjustmentListener(listener);
    this.setScrollEnabled(false);
  } // constructor

  /**
   * Gets the panel on which the slices are painted.
   *
   * @return the layout panel.
   */
  LayoutPanel getLayoutPanel()
  {
    return this.layoutPanel;
  }

  /**
   * Gets the horizontal scroll position.
   *
   * @return the centre of the visible part, as a fraction of the width from the image centre.
   */
  double getScrollX()
  {
    return this.scrollX;
  }

  /**
   * Gets the vertical scroll position.
   *
   * @return the centre of the visible part, as a fraction of the height from the image centre.
   */
  double getScrollY()
  {
    return this.scrollY;
  }

  /**
   * Sets the horizontal scroll position, without telling the frame.
   *
   * @param x the centre of the visible part, as a fraction of the width from the image centre.
   */
  void setScrollX(final double x)
  {
    this.scrollX = clamp(x, this.visibleX);
    this.updateBars();
  }

  /**
   * Sets the vertical scroll position, without telling the frame.
   *
   * @param y the centre of the visible part, as a fraction of the height from the image centre.
   */
  void setScrollY(final double y)
  {
    this.scrollY = clamp(y, this.visibleY);
    this.updateBars();
  }

  /**
   * Sets the part of the image that is visible, and the scroll position.
   *
   * @param nCols         the width of the image, in pixels.
   * @param nRows         the height of the image, in pixels.
   * @param visibleWidth  the width of the visible part of the image, in pixels.
   * @param visibleHeight the height of the visible part of the image, in pixels.
   * @param x             the horizontal scroll position.
   * @param y             the vertical scroll position.
   * @param notify        if true, the frame is told to follow the new position.
   */
  void setViewport(final int nCols, final int nRows,
                   final int visibleWidth, final int visibleHeight,
                   final double x, final double y,
                   final boolean notify)
  {
    this.visibleX = (nCols > 0) ? Math.min(1.0, Math.max(0.0, (double) visibleWidth / nCols)) : 1.0;
    this.visibleY = (nRows > 0) ? Math.min(1.0, Math.max(0.0, (double) visibleHeight / nRows)) : 1.0;
    this.scrollX = clamp(x, this.visibleX);
    this.scrollY = clamp(y, this.visibleY);
    this.updateBars();
    if (notify)
      this.frame.syncScrollPosition(this.frame.isSlaveView());
  }

  /**
   * Shows the whole image, centred.
   */
  void resetScroll()
  {
    this.visibleX = 1.0;
    this.visibleY = 1.0;
    this.scrollX = 0.0;
    this.scrollY = 0.0;
    this.updateBars();
  }

  /**
   * Enables or disables scrolling.
   *
   * @param enabled if true, the scroll bars can be used.
   */
  void setScrollEnabled(final boolean enabled)
  {
    this.horizontalBar.setEnabled(enabled);
    this.verticalBar.setEnabled(enabled);
  }

  /**
   * Scrolls horizontally by a step.
   *
   * @param step the step, as a fraction of the visible width; negative steps go left.
   */
  void setHorizontalZoom(final float step)
  {
    if (this.horizontalBar.isEnabled())
    {
      this.scrollX = clamp(this.scrollX + step * this.visibleX, this.visibleX);
      this.updateBars();
      this.frame.syncScrollPosition(this.frame.isSlaveView());
    }
  }

  /**
   * Scrolls vertically by a step.
   *
   * @param step the step, as a fraction of the visible height; negative steps go up.
   */
  void setVerticalZoom(final float step)
  {
    if (this.verticalBar.isEnabled())
    {
      this.scrollY = clamp(this.scrollY + step * this.visibleY, this.visibleY);
      this.updateBars();
      this.frame.syncScrollPosition(this.frame.isSlaveView());
    }
  }

  /**
   * Turns on or off the telling of the frame when the scroll bars move.
   *
   * @param listening if false, moves of the scroll bars are not passed on.
   */
  void setListening(final boolean listening)
  {
    this.listening = listening;
  }

  /**
   * Keeps a scroll position within the image, for the visible fraction given: the centre may go no
   * nearer an edge than half the visible part.
   */
  private static double clamp(final double position, final double visible)
  {
    final double limit = Math.max(0.0, (1.0 - visible) / 2.0);
    return Math.max(-limit, Math.min(limit, position));
  }

  /**
   * Sets the scroll bars to the scroll position and the visible fractions.
   */
  private void updateBars()
  {
    final boolean wasListening = this.listening;
    this.listening = false;
    try
    {
      setBar(this.horizontalBar, this.scrollX, this.visibleX);
      setBar(this.verticalBar, this.scrollY, this.visibleY);
    }
    finally
    {
      this.listening = wasListening;
    }
  }

  private static void setBar(final JScrollBar bar, final double position, final double visible)
  {
    final int extent = Math.max(1, (int) Math.round(visible * SCALE));
    // The bar value is the start of the visible part, from the start of the image.
    final int value = (int) Math.round((position + 0.5 - visible / 2.0) * SCALE);
    bar.setValues(Math.max(0, Math.min(SCALE - extent, value)), extent, 0, SCALE);
  }

  /**
   * Follows a move of a scroll bar by the user.
   */
  private void barMoved()
  {
    if (!this.listening)
      return;
    final double extentX = this.horizontalBar.getVisibleAmount() / (double) SCALE;
    final double extentY = this.verticalBar.getVisibleAmount() / (double) SCALE;
    this.scrollX = this.horizontalBar.getValue() / (double) SCALE + extentX / 2.0 - 0.5;
    this.scrollY = this.verticalBar.getValue() / (double) SCALE + extentY / 2.0 - 0.5;
    if (this.frame.getViewableImage() != null)
      this.frame.syncScrollPosition(this.frame.isSlaveView());
  }
} // class ScrollableDisplay
