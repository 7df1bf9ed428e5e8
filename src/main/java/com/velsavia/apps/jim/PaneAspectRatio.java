package com.velsavia.apps.jim;

/**
 * The shape of the panes that the slices of an image are laid out in.
 * <p>
 * Each shape gives the width-to-height ratio that ImageLayout uses for its panes: the natural
 * shape of the image, or a fixed ratio.
 */
final class PaneAspectRatio
{
  /** Panes take the shape of the image. */
  private static final PaneAspectRatio IMAGE = new PaneAspectRatio("Image Shape", 0.0f);
  /** Square panes. */
  private static final PaneAspectRatio SQUARE = new PaneAspectRatio("Square", 1.0f);
  /** Landscape panes, 4 wide by 3 high. */
  private static final PaneAspectRatio LANDSCAPE = new PaneAspectRatio("Landscape (4:3)", 4.0f / 3.0f);
  /** Portrait panes, 3 wide by 4 high. */
  private static final PaneAspectRatio PORTRAIT = new PaneAspectRatio("Portrait (3:4)", 3.0f / 4.0f);

  /**
   * The shape used by a top-level frame until the user picks another.
   */
  static final PaneAspectRatio defaultRatio = IMAGE;

  /**
   * All the pane shapes, in menu order.
   */
  private static final PaneAspectRatio[] ratios = {IMAGE, SQUARE, LANDSCAPE, PORTRAIT};

  /** The name shown in the menu. */
  private final String name;

  /** The fixed width-to-height ratio, or 0 to follow the image. */
  private final float ratio;

  private PaneAspectRatio(final String name, final float ratio)
  {
    this.name = name;
    this.ratio = ratio;
  }

  /**
   * Gets all the pane shapes.
   *
   * @return the pane shapes, in menu order.
   */
  static PaneAspectRatio[] getRatios()
  {
    return ratios.clone();
  }

  /**
   * Gets the width-to-height ratio of a pane.
   *
   * @param imageWidth  the width of the image (used only by the image shape).
   * @param imageHeight the height of the image (used only by the image shape).
   * @return the pane width divided by the pane height.
   */
  float getRatio(final float imageWidth, final float imageHeight)
  {
    if (this.ratio > 0.0f)
      return this.ratio;
    // An image with no extent gets square panes.
    if (imageWidth <= 0.0f || imageHeight <= 0.0f)
      return 1.0f;
    return imageWidth / imageHeight;
  }

  /**
   * Gets the name of this pane shape, as shown in the menu.
   */
  @Override
  public String toString()
  {
    return this.name;
  }
} // class PaneAspectRatio
