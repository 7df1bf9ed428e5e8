package com.velsavia.apps.jim;

import com.velsavia.util.WindowGeometry;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The panel on which the slices of a ViewableImage are painted, laid out in a grid of panes.
 * <p>
 * The layout follows the size of the panel, the number of panes chosen with the layout buttons of
 * the frame (one pane where there are none), the physical shape of the image and the pane shape
 * chosen in the frame.
 * <p>
 * It is a Canvas rather than a Swing container, so that its getLayout() gives the layout of the
 * panes; the image is drawn on it directly, also through getGraphics() for marks drawn in XOR mode.
 */
class LayoutPanel extends Canvas
{
  /**
   * The frame whose image is shown, or null if the panel belongs to a dialog.
   */
  private final ImageDisplayFrame frame;

  /**
   * The dialog whose image is shown, or null if the panel belongs to a frame.
   */
  private final MinimalImageDisplayDialog dialog;

  /**
   * Makes the panel that shows the image of a display frame.
   *
   * @param frame    the frame.
   * @param geometry the preferred size of the panel, or null.
   */
  LayoutPanel(final ImageDisplayFrame frame, final WindowGeometry geometry)
  {
    this.frame = frame;
    this.dialog = null;
    this.setUp(geometry);
  }

  /**
   * Makes the panel that shows the image of a minimal display dialog, in a single pane.
   *
   * @param dialog   the dialog.
   * @param geometry the preferred size of the panel, or null.
   */
  LayoutPanel(final MinimalImageDisplayDialog dialog, final WindowGeometry geometry)
  {
    this.frame = null;
    this.dialog = dialog;
    this.setUp(geometry);
  }

  private void setUp(final WindowGeometry geometry)
  {
    this.setBackground(ViewableImage.backgroundColour);
    if (geometry != null)
      this.setPreferredSize(new Dimension(geometry.getWidth(), geometry.getHeight()));
  }

  /**
   * Gets the image shown.
   */
  private ViewableImage getImage()
  {
    if (this.frame != null)
      return this.frame.getViewableImage();
    return this.dialog.getViewableImage();
  }

  /**
   * Gets the layout of the panes for the image now shown and the present size of the panel.
   *
   * @return the layout, or null if no image is shown.
   */
  ImageLayout getLayout()
  {
    final ViewableImage image = this.getImage();
    if (image == null)
      return null;

    final int nSlices = image.getTotalNSlices();
    int paneCount = 1;
    PaneAspectRatio aspect = PaneAspectRatio.defaultRatio;
    if (this.frame != null)
    {
      if (this.frame.controlPanel != null && this.frame.controlPanel.layoutButtons != null)
        paneCount = this.frame.controlPanel.layoutButtons.getSelectedLayout().getCount(nSlices);
      if (this.frame.getPaneAspectRatio() != null)
        aspect = this.frame.getPaneAspectRatio();
    }

    // The panes take the physical shape of the image, so pixels that are not square are shown
    // with their true proportions.
    final float width = image.getNCols() * image.getPixelXSize();
    final float height = image.getNRows() * image.getPixelYSize();
    Dimension size = this.getSize();
    if (size.width <= 0 || size.height <= 0)
      size = this.getPreferredSize();
    return new ImageLayout(size, paneCount, width, height, aspect);
  }

  /**
   * Repaints a part of the panel, such as the pane of one slice.
   *
   * @param rectangle the part to repaint, in panel coordinates.
   */
  void repaint(final Rectangle rectangle)
  {
    this.repaint(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
  }

  /**
   * Paints the slices of the image, with their ROIs and marks, on the background.
   */
  @Override
  public void paint(final Graphics g)
  {
    g.setColor(this.getBackground());
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    final ViewableImage image = this.getImage();
    if (image != null)
      image.paintSlices(g, this);
  }
} // class LayoutPanel
