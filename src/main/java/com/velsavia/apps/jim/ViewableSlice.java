package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.imagedisplay.DisplayableImageException;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.util.BitSet;
import com.velsavia.util.UIScaling;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents one slice of a ViewableImage.
 */
abstract class ViewableSlice implements Cloneable
{
  /** Parent image reference. */
  final ViewableImage image;
  
  /** Raw pixel data array holding this slice. */
  final Object pixels;
  
  /** Pixel data type. */
  protected PixelDataType pixelType = null;
  
  /** Flag indicating this slice is displayed with transparency. */
  boolean hasAlpha = false;
  
  /** Optional binary mask. */
  BitSet mask = null;
  
  /** Current window/level minimum. */
  private double displayMin;
  
  /** Current window/level maximum. */
  private double displayMax;
  
  /** Flag for inverted colour scale. */
  boolean inverted = false;
  
  /** Opacity for overlay slices (0.0 = transparent, 1.0 = opaque). */
  float opacity = 1.0F;
  
  /** Flag for treating zero as transparent in overlay. */
  boolean zeroTransparent = false;
  
  /** Flag for double-size display. */
  boolean doubleSize = false;
  
  /** Complex display mode. */
  ComplexMode complexMode = null;
  
  /** Flag indicating displayed image needs redraw. */
  private boolean needsRedraw = true;
  
  /** Lock for thread-safe access. */
  private final Object lock = new Object();
  
  /** Cached min/max values. */
  private double[] minMax = null;
  
  /** Cached histogram. */
  private Histogram histogram = null;
  
  /** Cached cumulative histogram. */
  private Histogram cumulativeHistogram = null;

  /** Complex mode of the cached statistics. */
  private ComplexMode statisticsMode = null;
  
  /** Slice width in voxels. */
  int width;
  
  /** Slice height in voxels. */
  int height;
  
  /** Slice number within 3-D volume. */
  int slice;
  
  /** Offset of this slice's pixels within the pixel array. */
  int size;
  
  /** Display colour mapping. */
  ColourMapping colourMapping;
  
  /** Cached display image. */
  private BufferedImage cachedImage = null;

  /**
   * ROIs for this slice. Preserves order as ROIs are added to it.
   */
  private final java.util.List<ROI> activeROIs = new java.util.LinkedList<ROI>();

  /**
   * ROIs which have been deleted from this slice. Preserves order as ROIs are added to it.
   */
  private final java.util.List<ROI> deletedROIs = new java.util.LinkedList<ROI>();

  /**
   * Reference to main display frame for cross-slice ROI linking.
   */
  private final MasterMainDisplayFrame mainFrame;
  
  /** Current zoom factor. */
  private float zoomFactor = DEFAULT_ZOOM;
  
  /** Current pan offset in X. */
  private double offsetX = 0.0;
  
  /** Current pan offset in Y. */
  private double offsetY = 0.0;
  
  /**
   * ROI overlay with display-sized coordinates.
   */
  private Overlay overlay = null;
  
  /** Default zoom factor. */
  private static final float DEFAULT_ZOOM = 1.0F;
  
  /**
   * Create a ViewableSlice for the given pixel data.
   * 
   * @param pixels pixel data array
   * @param pixelType pixel data type
   * @param cm colour mapping for display
   * @param width slice width
   * @param height slice height
   * @param slice slice number
   * @param hasAlpha true if the slice is displayed with transparency
   * @param mode complex display mode
   * @return new ViewableSlice
   * @throws InvalidImageException if pixel type is not supported
   */
  static ViewableSlice create(final Object pixels, final PixelDataType pixelType, final ColourMapping cm,
                              final int width, final int height, final int slice, 
                              final boolean hasAlpha, final ComplexMode mode)
    throws InvalidImageException
  {
    // No parent image and no frame, so cross-slice ROI linking is never drawn on such a slice.
    return ViewableSlice.createForImage(null, pixels, pixelType, cm, width, height, slice, 
                                        hasAlpha, mode, null);
  }
  
  /**
   * Create a ViewableSlice with a parent frame.
   *
   * @param pixels pixel data array
   * @param pixelType pixel data type
   * @param cm colour mapping for display
   * @param width slice width
   * @param height slice height
   * @param slice slice number
   * @param mode complex display mode
   * @param frame parent main display frame
   * @return new ViewableSlice
   * @throws InvalidImageException if pixel type is not supported
   */
  static ViewableSlice createWithFrame(final Object pixels, final PixelDataType pixelType, final ColourMapping cm,
                                       final int width, final int height, final int slice,
                                       final ComplexMode mode, final MasterMainDisplayFrame frame)
    throws InvalidImageException
  {
    // Always built without transparency.
    return ViewableSlice.createForImage(null, pixels, pixelType, cm, width, height, slice,
                                        false, mode, frame);
  }

  /**
   * Create a ViewableSlice with a specified complex mode.
   *
   * @param pixels pixel data array
   * @param pixelType pixel data type
   * @param cm colour mapping for display
   * @param width slice width
   * @param height slice height
   * @param slice slice number
   * @param mode complex display mode
   * @return new ViewableSlice
   * @throws InvalidImageException if pixel type is not supported
   */
  static ViewableSlice createWithMode(final Object pixels, final PixelDataType pixelType, final ColourMapping cm,
                                      final int width, final int height, final int slice,
                                      final ComplexMode mode)
    throws InvalidImageException
  {
    // No frame and no transparency.
    return ViewableSlice.createForImage(null, pixels, pixelType, cm, width, height, slice,
                                        false, mode, null);
  }

  /**
   * Create a ViewableSlice for a parent image.
   * 
   * @param image parent ViewableImage
   * @param pixels pixel data array
   * @param pixelType pixel data type
   * @param cm colour mapping for display
   * @param width slice width
   * @param height slice height
   * @param slice slice number
   * @param hasAlpha true if the slice is displayed with transparency
   * @param mode complex display mode
   * @param frame parent main display frame
   * @return new ViewableSlice
   * @throws InvalidImageException if pixel type is not supported
   */
  static ViewableSlice createForImage(final ViewableImage image, final Object pixels, 
                                      final PixelDataType pixelType, final ColourMapping cm,
                                      final int width, final int height, final int slice,
                                      final boolean hasAlpha, final ComplexMode mode,
                                      final MasterMainDisplayFrame frame)
    throws InvalidImageException
  {
    // The pixels object must be the array type cast in its branch, otherwise a ClassCastException
    // is thrown. Colour types take no colour mapping, and only the complex types take a mode. Any
    // type not listed throws InvalidImageException.
    switch(pixelType)
    {
      case BINARY:
        return new ViewableSlice$Binary(image, (BitSet)pixels, cm, width, height, slice, hasAlpha, frame);
      case UBYTE:
        return new ViewableSlice$UnsignedByte(image, (byte[])pixels, cm, width, height, slice, hasAlpha, frame);
      case BYTE:
        return new ViewableSlice$SignedByte(image, (byte[])pixels, cm, width, height, slice, hasAlpha, frame);
      case RGB_INTERLACED:
        return new ViewableSlice$RGBInterlaced(image, (byte[])pixels, width, height, slice, hasAlpha, frame);
      case RGB_BY_PLANE:
        return new ViewableSlice$RGBByPlane(image, (byte[])pixels, width, height, slice, hasAlpha, frame);
      case COLOURPACKED:
        return new ViewableSlice$ColourPacked(image, (byte[])pixels, width, height, slice, hasAlpha, frame);
      case SHORT:
        return new ViewableSlice$SignedShort(image, (short[])pixels, cm, width, height, slice, hasAlpha, frame);
      case USHORT:
        return new ViewableSlice$UnsignedShort(image, (short[])pixels, cm, width, height, slice, hasAlpha, frame);
      case INT:
        return new ViewableSlice$SignedInt(image, (int[])pixels, cm, width, height, slice, hasAlpha, frame);
      case UINT:
        return new ViewableSlice$UnsignedInt(image, (int[])pixels, cm, width, height, slice, hasAlpha, frame);
      case LONG:
        return new ViewableSlice$SignedLong(image, (long[])pixels, cm, width, height, slice, hasAlpha, frame);
      case FLOAT:
        return new ViewableSlice$Float(image, (float[])pixels, cm, width, height, slice, hasAlpha, frame);
      case DOUBLE:
        return new ViewableSlice$Double(image, (double[])pixels, cm, width, height, slice, hasAlpha, frame);
      case COMPLEX:
        return new ViewableSlice$Complex(image, (float[])pixels, cm, width, height, slice, mode, hasAlpha, frame);
      case DOUBLECOMPLEX:
        return new ViewableSlice$DoubleComplex(image, (double[])pixels, cm, width, height, slice, mode, hasAlpha, frame);
      default:
        throw new InvalidImageException(
          "cannot display images of type "
            + pixelType);
    }
  } // createForImage()

  /**
   * Create a new ViewableSlice.
   *
   * @param image the ViewableImage this slice belongs to (may be null for standalone slices).
   * @param pixels the raw pixel data.
   * @param pixelType pixel data type.
   * @param width the slice width.
   * @param height the slice height.
   * @param slice the slice number within the parent frame.
   * @param cm colour mapping to use on this slice.
   * @param hasAlpha true if this slice is displayed with transparency.
   * @param frame the MainDisplayFrame this slice is part of (may be null).
   */
  ViewableSlice(final ViewableImage image, final Object pixels, final PixelDataType pixelType,
		final int width, final int height, final int slice, 
                final ColourMapping cm, final boolean hasAlpha, final MasterMainDisplayFrame frame)
  {
    this(image, pixels, pixelType, width, height, slice, cm, hasAlpha, (ComplexMode)null, frame);
  } // constructor

  /**
   * Create a new ViewableSlice with a specified complex mode.
   *
   * @param image the ViewableImage this slice belongs to (may be null).
   * @param pixels the raw pixel data.
   * @param pixelType pixel data type.
   * @param width the slice width.
   * @param height the slice height.
   * @param slice the slice number.
   * @param cm colour mapping to use on this slice.
   * @param hasAlpha true if this slice is displayed with transparency.
   * @param complexMode complex display mode.
   * @param frame the MainDisplayFrame this slice is part of (may be null).
   */
  ViewableSlice(final ViewableImage image, final Object pixels, final PixelDataType pixelType,
		final int width, final int height, final int slice, final ColourMapping cm,
                final boolean hasAlpha, final ComplexMode complexMode,
		final MasterMainDisplayFrame frame)
  {
    this.image = image;
    this.pixels = pixels;
    this.pixelType = pixelType;
    this.width = width;
    this.height = height;
    this.slice = slice;
    // Offset of this slice's first value in the shared pixel array. Each slice holds width*height
    // values, so slice 2 of a 256x256 volume starts at 2*65536 = 131072, and slice 0 starts at 0.
    // Every copy, lookup and statistic below reads width*height values from this offset.
    this.size = width * height * slice;
    this.colourMapping = cm;
    this.hasAlpha = hasAlpha;
    this.mainFrame = frame;
    this.complexMode = complexMode;
  } // constructor

  /**
   * Get a copy of the pixel data.
   *
   * @return a new array containing the pixel data.
   */
  Object getPixelData()
  {
    return copyPixelData(null);
  }

  /**
   * Copy pixel data into the given array.
   *
   * @param buffer target buffer (if null, a new array is created).
   * @return the buffer containing the pixel data.
   */
  Object copyPixelData(Object buffer)
  {
    // A null buffer is replaced by a new array, sized for one slice, from the pixel type.
    if (buffer == null)
      buffer = this.pixelType.getPixels(null, this.width * this.height);
    // Copies the width*height values starting at offset size, so the buffer receives this slice
    // only, not the whole volume.
    return this.pixelType.copyPixels(this.pixels, this.size, buffer);
  }

  /**
   * Replace pixel data in this slice.
   *
   * @param pixelData new pixel data.
   */
  void setPixelData(Object pixelData)
  {
    // Copies the new data in at this slice's offset in the shared array.
    this.pixelType.copyPixels(pixelData, this.pixels, this.size);
    // Without this, min/max, histograms and the displayed image would keep reflecting the old
    // pixels.
    this.invalidateCaches();
  }

  /**
   * Update an ROI overlay for display.
   *
   * If the resulting ROI overlay is empty, null pointer is returned, to save memory.
   *
   * @param frame screen display frame.
   * @param baseImageWidth the width of the base image (i.e. the width of the image without any zooming).
   * @param baseImageHeight the height of the base image (i.e. the height of the image without any zooming).
   * @param cropRect the zoom rectangle (may be null if there is no zooming)
   * @param viewPortWidth the width of the viewport
   * @param viewPortHeight the height of the viewport
   * @param displayWidth width of the displayed image
   * @param displayHeight height of the displayed image
   * @param sliceWidth width of the slice.
   * @param sliceHeight height of the slice.
   * @param zoomx zoom factor for the displayed image in X.
   * @param zoomy zoom factor for the displayed image in Y.
   * @param drawDeletedROIs draw the deleted ROIs also?
   * @param drawHandles draw the handles, for editable ROIs, also?
   * @return the ROI overlay.
   */
  public synchronized Overlay updateOverlay(ImageDisplayFrame frame, int baseImageWidth,
                                            int baseImageHeight, Rectangle cropRect,
                                            int viewPortWidth, int viewPortHeight,
                                            int displayWidth, int displayHeight,
                                            int sliceWidth, int sliceHeight,
                                            float zoomx, float zoomy,
                                            boolean drawDeletedROIs, boolean drawHandles)
  {
    if (this.overlay != null)
    {
      // check whether the existing overlay can be reused
      Dimension baseSize = this.overlay.getBaseSize();
      Rectangle bounds = this.overlay.bounds;
      Dimension displaySize = this.overlay.getDisplaySize();

      if (baseSize.equals(new Dimension(baseImageWidth, baseImageHeight)))
      {
        // Redraws onto the existing overlay when there is no crop, no stored bounds, a different
        // crop, or a new display size. Only an unchanged crop and display size return the old
        // overlay untouched. After this redraw, control still continues below, where this.overlay
        // is replaced or set to null.
        if (cropRect == null                                                                 // not showing a crop at the moment
            || bounds == null                                                                // bounds are not defined
            || !bounds.equals(cropRect)                                                      // crop bounds have changed
            || displayWidth != displaySize.width                                             // display size X has changed
            || displayHeight != displaySize.height                                           // display size Y has changed
            )
        {
          this.overlay.clear();                                                              // clear underlying image
          this.overlay.setDisplaySize(displayWidth, displayHeight);                          // set new display dimensions
          Graphics g = this.overlay.getImage().getGraphics();                                // get graphics context for image
          this.drawROIs(g,                                                                   // draw the ROIs
                        frame,
                        cropRect,
                        viewPortWidth,
                        viewPortHeight,
                        displayWidth,
                        displayHeight,
                        sliceWidth,
                        sliceHeight,
                        zoomx, 
                        zoomy,
                        drawDeletedROIs,
                        drawHandles);       
        }
        else // we can just use the old overlay, since nothing has changed
          return this.overlay;
      }
    }

    LinkState linkButtonState = LinkState$LinkStateButton$Main.getSharedState();

    // Holds no overlay image when there is nothing to paint: no active ROIs, no deleted ROIs that
    // would be drawn, and no cross-slice linking. With linking on, an overlay is kept because
    // selected-slice ROIs may be painted here.
    if (this.activeROIs.isEmpty() &&                                                 // there are no active ROIs that we need to paint
        (!drawDeletedROIs || this.deletedROIs.isEmpty())                             // AND, if we are drawing deleted ROIs, there are no deleted ROIs that we need to paint
        &&                                                                           // AND
        !(linkButtonState.isLinked() &&                                              // the link state is linked AND
          ROILockButton.isLocked() &&                                                // the link ROIs button is locked AND
          this.mainFrame != null)                                                    // we are a MainDisplayFrame - i.e. cross-slice ROI linking is in operation
       )
    {                                                                                // there's nothing to paint at all
      this.overlay = null;
    }
    else                                                                             // there *is* something to paint
    {
      // Antialiasing and the scaled stroke are set before drawing, so outlines follow the UI
      // scale.
      this.overlay = new Overlay(baseImageWidth,
                                 baseImageHeight,
                                 cropRect, 
                                 viewPortWidth,
                                 viewPortHeight,
                                 displayWidth,
                                 displayHeight,
                                 false);
      // draw shapes
      Graphics2D g = (Graphics2D) this.overlay.getImage().getGraphics();                 // get graphics context for image
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);
      g.setStroke(UIScaling.SCALED_BASIC_STROKE);

      // The lists checked above can be non-empty while nothing is drawn, e.g. linking is on but no
      // ROIs come from the selected slice. The overlay is then dropped, so null always means an
      // empty overlay.
      if (!this.drawROIs(g,                                                              // draw the ROIs
                         frame,
                         cropRect,
                         viewPortWidth,
                         viewPortHeight,
                         displayWidth,
                         displayHeight,
                         sliceWidth,
                         sliceHeight,
                         zoomx, 
                         zoomy,
                         drawDeletedROIs,
                         drawHandles))
        // no actual ROIs were drawn
        this.overlay = null;
    }

    // Null means there is nothing to paint, and callers must allow for it.
    return this.overlay;
  } // updateOverlay()

  /**
   * Clear the ROI overlay.
   */
  public synchronized void clearOverlay()
  {
    this.overlay = null;
  } // clearOverlay()


  /**
   * Draw the ROIs onto a graphics context.
   *
   * @param g graphics context.
   * @param frame screen display frame.
   * @param cropRect the zoom rectangle (may be null if there is no zooming)
   * @param viewPortWidth width of the viewport in the ImageDisplayFrame
   * @param viewPortHeight height of the viewport in the ImageDisplayFrame
   * @param displayWidth width of the displayed image
   * @param displayHeight height of the displayed image
   * @param sliceWidth width of this slice.
   * @param sliceHeight height of this slice.
   * @param zoomx zoom factor for the displayed image in X.
   * @param zoomy zoom factor for the displayed image in Y.
   * @param drawDeletedROIs draw the deleted ROIs also?
   * @param drawHandles draw the handles, for editable ROIs, also?
   * @return true if at least one ROI was drawn
   */
  public boolean drawROIs(Graphics g, ImageDisplayFrame frame, Rectangle cropRect,
                          int viewPortWidth, int viewPortHeight,
                          int displayWidth, int displayHeight,
                          int sliceWidth, int sliceHeight, 
                          float zoomx, float zoomy,
                          boolean drawDeletedROIs, boolean drawHandles)
  {
    // Paint order, from bottom to top: deleted ROIs, linked copies from the selected slice,
    // unselected active ROIs, then selected active ROIs.
    boolean roiDrawn = false;

    if (drawDeletedROIs)
    {
      // draw the deleted ROIs
      synchronized (this.deletedROIs)
      {
        for (ROI roi : this.deletedROIs)
        {
          // draw the ROI
          roi.draw(g, cropRect, viewPortWidth, viewPortHeight, displayWidth, displayHeight, sliceWidth, sliceHeight, zoomx, zoomy, drawHandles);
          roiDrawn = true;
        } // for
      } // synchronized
    } // if

    LinkState linkButtonState = LinkState$LinkStateButton$Main.getSharedState();

    // Linked drawing needs all three conditions: a main frame, the shared link state linked, and
    // the ROI lock set. A slice created without a frame never draws linked ROIs.
    if (this.mainFrame != null
        && linkButtonState.isLinked()
        && ROILockButton.isLocked())
    {
      // cross-slice ROI linking is in operation and we're a MainDisplayFrame
      Integer selectedSlice = this.mainFrame.getSelectedSlice();
      if (selectedSlice != null)
      {
        // Fetched before the single-pane override below. The list always holds the ROIs of the
        // frame's selected slice, even when they are then drawn on a different slice.
        java.util.List<ROI> selectedSliceROIs = this.mainFrame.getROIs(selectedSlice);
        int currentSlice = this.slice;
        ImageLayout layout = null;
        if (frame != null)
          layout = frame.getScrollableDisplay().getLayoutPanel().getLayout();

        if (layout != null)
        {
          // With only one pane, the selected slice is treated as this slice. The selected-slice
          // ROIs then appear on whichever slice that pane shows.
          if (layout.getPaneCount() == 1)
            selectedSlice = currentSlice;   // makes the ROI list active in all panes
          if (currentSlice == selectedSlice
              &&
              selectedSliceROIs != null && selectedSliceROIs.size() > 0)
          {
            // draw the (active) ROIs for the selected slice onto this slice
            synchronized (selectedSliceROIs)
            {
              for (ROI roi : selectedSliceROIs)
              {
                // Draws a clone moved to this slice, so drawing never changes the original ROI's
                // slice or state.
                ROI copy = roi.clone();
                copy.setSlice(this.slice);

                // don't draw handles for ROIs on other slices
                if (roi.getState() == ROIState.NORMAL)                              // if the ROI is in the NORMAL state...
                  copy.setState(ROIState.NORMAL);                                   // ... make sure we draw it in that state, otherwise...
                else
                  copy.setState(ROIState.SELECTED);                                 // ... we draw the ROI in the selected state

                copy.draw(g, cropRect, viewPortWidth, viewPortHeight, displayWidth, displayHeight, sliceWidth, sliceHeight, zoomx, zoomy, drawHandles);
                roiDrawn = true;
              } // for
            } // synchronized on the selectedSliceROIs list
          } // if
        } // if
      } // if
    } // if

    // draw the active ROIs that we already have on this slice
    synchronized (this.activeROIs)
    {
      // pass 1 - draw unselected ROIs
      for (ROI roi : this.activeROIs)
        if (!roi.isSelected())          // draw unselected ROIs first
        {
          // draw the ROI
          roi.draw(g, cropRect, viewPortWidth, viewPortHeight, displayWidth, displayHeight, sliceWidth, sliceHeight, zoomx, zoomy, drawHandles);
          roiDrawn = true;
        }
      // pass 2 - draw the selected ones
      for (ROI roi : this.activeROIs)
        if (roi.isSelected())          // last so these are on top
        {
          // draw the ROI
          roi.draw(g, cropRect, viewPortWidth, viewPortHeight, displayWidth, displayHeight, sliceWidth, sliceHeight, zoomx, zoomy, drawHandles);
          roiDrawn = true;
        }
    } // synchronized

    return roiDrawn;
  } // drawROIs()


  /**
   * Add an ROI to this slice.
   * <p>
   * The ROI is added: to either the activeROIs or the deletedROIs list, depending on its state; and to the overlay.
   *
   * @param roi        the ROI to add.
   * @param zoomx      zoom factor for the displayed image in X.
   * @param zoomy      zoom factor for the displayed image in Y.
   * @param drawDeleted should we draw the ROI if deleted?
   * @param drawHandles should we draw the handles on the ROI?
   */
  public synchronized void addROI(final ROI roi, final float zoomx, final float zoomy,
                                  final boolean drawDeleted, final boolean drawHandles)
  {
    // add the ROI to the appropriate list
    if (roi.isDeleted())
    {
      // ROI is a deleted one
      synchronized (this.deletedROIs)                                     // prevent changes to this list while we're drawing it
      {
        this.deletedROIs.add(roi);
      } // synchronized
    } // if
    else
    {
      // ROI is an active one

      synchronized (this.activeROIs)                                      // prevent changes to this list while we're drawing it
      {
        // Active ROIs are inserted at the front, so the newest is first. That order decides which
        // ROI wins a click in selectROIs and findHandle, and the indices used by selectNextROI.
        // Deleted ROIs are appended at the end.
        this.activeROIs.add(0, roi);
      } // synchronized
    } // else

    // Paints onto the current overlay only if one exists. Otherwise the ROI shows up when
    // updateOverlay next builds one. The overlay's stored bounds and sizes are used, not the
    // caller's, together with this slice's width and height.
    if ((!roi.isDeleted() || drawDeleted) &&
        this.overlay != null)                                             // draw on current overlay
    {
      Dimension viewSize = this.overlay.getViewSize();                    // get view dimensions (they may have changed)
      Dimension displaySize = this.overlay.getDisplaySize();              // get display dimensions (they may have changed)
      Graphics2D g = (Graphics2D) this.overlay.getImage().getGraphics();  // get graphics context for image
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);
      g.setStroke(UIScaling.SCALED_BASIC_STROKE);

      // draw the ROI
      roi.draw(g, this.overlay.bounds, viewSize.width, viewSize.height, displaySize.width, displaySize.height, this.width, this.height, zoomx, zoomy, drawHandles);
    } // if

  } // addROI()

  /**
   * Removes a (deleted) ROI from this slice.
   *
   * @param roi The ROI to remove.
   */
  void removeDeletedROI(final ROI roi)
  {
    // The deletion history is cleared even if the ROI was not in the list.
    synchronized (this.deletedROIs)                                     // prevent changes to this list while we're drawing it
    {
      this.deletedROIs.remove(roi);
      roi.clearDeletionHistory();
    } // synchronized
  } // removeDeletedROI

  /**
   * Selects or deselects ROIs at a given point on this slice.
   * <p>
   * Tries the active ROIs list first, then the deleted ROIs list.
   */
  public java.util.List<ROI> selectROIs(final java.awt.Point p,
                                                   final boolean ctrlPushed,
                                                   final boolean makeEditable,
                                                   final boolean shiftPushed)
  {
    // At most one ROI is taken from each list, because the first hit breaks its loop. The result
    // holds 0, 1 or 2 ROIs.
    java.util.List<ROI> selectedROIs = new ArrayList<ROI>(1);

    // first pass: try to select ROIs from the visible list
    synchronized (this.activeROIs)
    {
      java.util.List<ROI> selectedActiveROIs = this.getSelectedActiveROIs();
      int nSelectedActiveROIs = 0;
      if (selectedActiveROIs != null)
      {
        nSelectedActiveROIs = selectedActiveROIs.size();
      } // if

      for (ROI roi : this.activeROIs)
      {
        if (roi.selectDeselect(p, makeEditable, shiftPushed, nSelectedActiveROIs))
        {
          if (!ctrlPushed)
          {
            // setROIsSelected(false) resets every active ROI to NORMAL, including the one just
            // clicked, so its new state is saved and restored. Without Ctrl, a click replaces the
            // selection; with Ctrl it adds to it.
            ROIState rawState = roi.getState();
            // Calls back into setROIsSelected while holding the activeROIs lock. Java monitors are
            // re-entrant, so the same thread can take it again.
            this.setROIsSelected(false, makeEditable);      // deselect all ROIs first

            // reset the state of the ROI we clicked on
            roi.setState(rawState);
          } // if

          selectedROIs.add(roi);
          break;
        } // if
      } // for
    } // sync block

    // second pass: try to select ROIs from the deleted list
    synchronized (this.deletedROIs)
    {
      java.util.List<ROI> selectedDeletedROIs = this.getSelectedDeletedROIs();
      int nSelectedDeletedROIs = 0;
      if (selectedDeletedROIs != null)
      {
        nSelectedDeletedROIs = selectedDeletedROIs.size();
      } // if

      for (ROI roi : this.deletedROIs)
      {
        if (roi.selectDeselect(p, makeEditable, shiftPushed, nSelectedDeletedROIs))
        {
          if (!ctrlPushed)
          {
            ROIState rawState = roi.getState();
            // Without Ctrl, this also resets to NORMAL any active ROI picked in the first pass,
            // but that ROI stays in the returned list.
            this.setROIsSelected(false, makeEditable);  // deselect all ROIs first

            // reset the state of the ROI we clicked on
            roi.setState(rawState);
          } // if

          selectedROIs.add(roi);
          break;
        } // if
      } // for
    } // sync block

    return selectedROIs;
  } // selectROIs


  /**
   * Select the next ROI in the active list.
   * <p>
   * If the active list is empty then nothing happens (no deleted ROIs are selected).
   * If there is no currently-selected ROI then the first one in the list is selected.
   *
   * @param offset offset to apply to one of the currently-selected ROIs to get the next ROI to select.
   * @param makeEditable make ROIs editable when selected?
   * @return List containing the previously-selected ROI (if any) and the newly-selected ROI.
   * Returns the empty list if the ROI list is empty.
   */
  public java.util.List<ROI> selectNextROI(final int offset,
                                                      final boolean makeEditable)
  {
    java.util.List<ROI> selectedROIs = new java.util.ArrayList<ROI>();
    
    // Checked before locking; the size is read again inside the lock.
    if (this.activeROIs.size() > 0)
    {
      // This loop keeps overwriting the index, so it ends holding the last selected ROI in list
      // order. The loop below ends holding the first one. Forward steps start from the former and
      // backward steps from the latter.
      int lowestSelectedROI = -1;
      int highestSelectedROI = -1;

      synchronized (this.activeROIs)
      {
        int nActiveROIs = this.activeROIs.size();

        // first get the selected ROIs out
        for (int i = 0; i < nActiveROIs; i++)
          if (this.activeROIs.get(i).isSelected())
            lowestSelectedROI = i;

        for (int i = (nActiveROIs - 1); i >= 0; i--)
          if (this.activeROIs.get(i).isSelected())
            highestSelectedROI = i;

        // now we have an index, we can get the one to highlight..
        int indexNewROI = 0; // default

        // Forward step with wrap. With 5 ROIs, selected index 4 and offset 1, index 5 >= 5 wraps
        // to 0. Any overshoot goes to 0, not modulo: offset 3 from index 3 gives 6, which becomes
        // 0.
        if (lowestSelectedROI >= 0 && (offset > 0))
        {
          indexNewROI = lowestSelectedROI + offset;
          ROI oldROI = this.activeROIs.get(lowestSelectedROI);
          selectedROIs.add(oldROI);
          if (indexNewROI >= nActiveROIs)
            indexNewROI = 0;
        } // if
        // Backward step with wrap. Index 0 with offset -1 gives -1, which becomes nActiveROIs - 1.
        // With no selection or an offset of 0, index 0 is chosen.
        if (highestSelectedROI >= 0 && (offset < 0))
        {
          indexNewROI = highestSelectedROI + offset;
          ROI oldROI = this.activeROIs.get(highestSelectedROI);
          selectedROIs.add(oldROI);
          if (indexNewROI < 0)
            indexNewROI = nActiveROIs - 1;
        } // if

        // deselect others
        this.setROIsSelected(false, makeEditable);

        ROI roi = this.activeROIs.get(indexNewROI);
        if (makeEditable)
          roi.setState(ROIState.EDITABLE);
        else
          roi.setState(ROIState.SELECTED);

        // The previously selected ROI, if any, comes first. With a single ROI that is already
        // selected, the same ROI appears twice in the returned list.
        selectedROIs.add(roi);
      } // synchronized block
    } // if

    return selectedROIs;
  } // selectNextROI()


  /**
   * Clears all ROIs from this slice (from both the active and the deleted lists).
   */
  public void clearROIs()
  {
    // The overlay is left as it is.
    synchronized (this.activeROIs)
    {
      this.activeROIs.clear();
    } // sync block

    synchronized (this.deletedROIs)
    {
      this.deletedROIs.clear();
    } // sync block
  } // clearROIs()

  /**
   * Removes an ROI from this slice - from both the active and the deleted lists if it's in both.
   */
  public void removeROI(final ROI roi)
  {
    synchronized (this.activeROIs)
    {
      this.activeROIs.remove(roi);
    } // sync block

    synchronized (this.deletedROIs)
    {
      this.deletedROIs.remove(roi);
    } // sync block
  } // removeROI()

  /**
   * Deletes a given ROI (which must be in the active ROI list for this slice).
   */
  public void deleteROI(final ROI roi)
  {
    // The deleted list is locked before the active one, in the order selectROIs takes them.
    synchronized (this.deletedROIs)
    {
      synchronized (this.activeROIs)
      {
        int nROIs = this.activeROIs.size();
        ROI activeROI;
        for (int i = 0; i < nROIs; i++)
        {
          activeROI = this.activeROIs.get(i);
          // Matches with equals() and removes only the first match. A non-reloaded ROI is simply
          // dropped; an ROI not in the active list leaves the slice unchanged.
          if (roi.equals(activeROI))
          {
            // we've found the ROI, so we can now delete it
            if (roi.isReloaded())
            {
              // ROI was re-loaded, so need to establish it as deleted
              roi.markDeleted();
              this.deletedROIs.add(roi);
            } // if
            this.activeROIs.remove(i);
            return;
          } // if
        } // for
      } // sync block
    } // sync block
  } // deleteROI()

  /**
   * Deletes all selected ROIs.
   * <p>
   * Selected ROIs are removed from the active ROIs list; re-loaded ones are moved to the deleted ROIs list.
   */
  public void deleteSelectedROIs()
  {
    // The deleted list is locked before the active one, in the order selectROIs takes them.
    synchronized (this.deletedROIs)
    {
      synchronized (this.activeROIs)
      {
        // Walks backwards, so removing index i does not shift the ROIs not yet visited.
        for (int i = (this.activeROIs.size() - 1); i >= 0; i--)
        {
          ROI roi = this.activeROIs.get(i);
          if (roi.isSelected())
          {
            // we need to delete this one
            if (roi.isReloaded())
            {
              // ROI was re-loaded, so need to establish it as deleted
              roi.markDeleted();
              this.deletedROIs.add(roi);
            } // if
            this.activeROIs.remove(i);
          } // if
        } // for
      } // sync block
    } // sync block
  } // deleteSelectedROIs()


  /**
   * Sets selection state of all ROIs on this slice.
   *
   * @param selected make them selected?
   * @param makeEditable make selected ROIs editable?
   * @return a list of the newly-(de)selected ROIs
   */
  public java.util.List<ROI> setROIsSelected(final boolean selected, final boolean makeEditable)
  {
    java.util.List<ROI> alteredROIs = new java.util.ArrayList<ROI>();

    synchronized (this.activeROIs)
    {
      for (ROI roi : this.activeROIs)
      {
        boolean wasSelected = roi.isSelected();
        if (selected)
          if (makeEditable)
            roi.setState(ROIState.EDITABLE);
          else
            roi.setState(ROIState.SELECTED);
        else
          roi.setState(ROIState.NORMAL);

        // Reports only changes in isSelected(). A state change that leaves isSelected() the same
        // is not included.
        if (selected != wasSelected) // add to the list of ROIs which have changed
          alteredROIs.add(roi);
      } // for
    } // sync block

    // Deleted ROIs are only touched when deselecting. Selecting all never selects a deleted ROI.
    if (!selected)
    {
      // selected is false, so make sure the deleted ROIs are in the DELETED state
      for (ROI roi : this.deletedROIs)
      {
        if (roi.getState() != ROIState.DELETED)
        {
          roi.setState(ROIState.DELETED);
          alteredROIs.add(roi);
        } // if
      } // for
    } // if

    return alteredROIs;
  } // setROIsSelected()


  /**
   * Get all the active ROIs on this slice.
   *
   * @return a List containing the active ROIs.
   */
  public java.util.List<ROI> getActiveROIs()
  {
    // Returns a snapshot, so callers can iterate without the list lock, and changes to it do not
    // affect this slice.
    return new java.util.ArrayList<ROI>(this.activeROIs);
  } // getActiveROIs()


  /**
   * Get all the deleted ROIs on this slice.
   *
   * @return a List containing the deleted ROIs.
   */
  public java.util.List<ROI> getDeletedROIs()
  {
    return new java.util.ArrayList<ROI>(this.deletedROIs);
  } // getDeletedROIs()


  /**
   * Returns the number of active ROIs on this slice.
   */
  public int getActiveROICount()
  {
    return this.activeROIs.size();
  } // getActiveROICount()


  /**
   * Returns a List of all the selected active ROIs on this slice.
   *
   * @return a List which may be empty, but not null.
   */
  public java.util.List<ROI> getSelectedActiveROIs()
  {
    // Always a new list, possibly empty, never null.
    return this.filterSelected(this.activeROIs);
  } // getSelectedActiveROIs()


  /**
   * Returns a List of all the selected deleted ROIs on this slice.
   *
   * @return a List which may be empty, but not null.
   */
  public java.util.List<ROI> getSelectedDeletedROIs()
  {
    return this.filterSelected(this.deletedROIs);
  } // getSelectedDeletedROIs()


  /**
   * Filter the passed-in list of ROIs for selected ones.
   *
   * @param allROIs a List of ROIs.
   * @return a new List with only the selected ROIs in it.
   */
  public java.util.List<ROI> filterSelected(final java.util.List<ROI> allROIs)
  {
    java.util.List<ROI> selectedROIs = new LinkedList<ROI>();

    if (allROIs != null)
    {
      for (ROI roi : allROIs)
      {
        if (roi.isSelected())
          selectedROIs.add(roi);
      } // for
    } // if

    return selectedROIs;
  } // filterSelected()


  /**
   * Checks whether we contain a given ROI in the active list.
   * <p>
   * NB, uses the equals() method of the ROIs in the list to do the check.
   */
  public boolean containsActiveROI(final ROI anROI)
  {
    for (ROI roi : this.activeROIs)
    {
      if (roi.equals(anROI))
        return true;
    }

    return false;
  } // containsActiveROI()


  /**
   * Checks whether we contain a given ROI in the deleted ROI list.
   * <p>
   * NB, uses the equals() method of the ROIs in the list to do the check.
   */
  public boolean containsDeletedROI(final ROI theROI)
  {
    for (ROI roi : this.deletedROIs)
    {
      if (roi.equals(theROI))
        return true;
    }

    return false;
  } // containsDeletedROI()


  /**
   * Does this slice contain any active ROIs?
   */
  public boolean hasActiveROIs()
  {
    return this.activeROIs.size() > 0;
  } // hasActiveROIs()


  /**
   * Does this slice contain any ROIs at all?
   */
  public boolean hasROIs()
  {
    return this.hasActiveROIs() || this.deletedROIs.size() > 0;
  } // hasROIs()


  /**
   * Returns the first handle of an editable ROI found under the given point, or null if there is none.
   */
  public Handle findHandle(final Point p)
  {
    // Only editable active ROIs are searched. Because of the newest-first order, the handle of the
    // newest ROI wins.
    for (ROI roi : this.activeROIs)
      if (roi.isEditable())
      {
        Handle h = roi.getHandleUnderPoint(p);
        if (h != null)
          return h;
      }

    return (Handle) null;
  } // findHandle()

  /**
   * Returns the total area of all ROIs associated with this slice.
   *
   * @param zoomx zoom factor for the displayed image in X.
   * @param zoomy zoom factor for the displayed image in Y
   * @return the total area, or 0.0 if there are no areas on this slice
   */
  public synchronized double getROIArea(float zoomx, float zoomy)
  {
    ROIStats stats;
    double roiArea = 0.0D;

    synchronized (this.activeROIs)
    {
      for (ROI roi : this.activeROIs)
      {
        synchronized (this)
        {
          // No pixel array is passed, so only the area from the statistics is used. An ROI with
          // null statistics adds nothing.
          stats = roi.getStats((short[]) null, PixelDataType.SHORT,
                               this.width, this.height, this.size, zoomx, zoomy, this.complexMode);
        }
        if (stats != null)
          roiArea += stats.area;
      } // for
    } // synchronized

    return roiArea;
  } // getROIArea()

  /**
   * Return the total perimeter over all ROIs on this slice.
   */
  public synchronized double getROIPerimeter()
  {
    double totalPerimeter = 0.0D;

    synchronized (this.activeROIs)
    {
      for (ROI roi : this.activeROIs)
      {
        synchronized (this)
        {
          totalPerimeter += roi.getPerimeter();
        }
      } // for
    }

    return totalPerimeter;
  } // getROIPerimeter()


  /**
   * Get the pixel value at a given position.
   *
   * @param x column number
   * @param y row number
   * @param mode complex display mode
   * @return the pixel value
   */
  public abstract double getPixelValue(final int x, final int y, final ComplexMode mode);
  
  /**
   * Get the raw pixel value at a given position.
   *
   * @param x column number
   * @param y row number
   * @return the raw pixel value
   */
  public abstract Object getRawPixel(final int x, final int y);
  
  /**
   * Put pixel values into this slice.
   *
   * @param pixelValues pixel values to put
   * @param offset offset in the pixel data array
   * @param length number of values to copy
   */
  public abstract void putPixels(Object pixelValues, int offset, int length);

  /**
   * Apply multiple pixel edits.
   *
   * @param pixelEdits the pixels to edit
   * @param calledAsPartOfUndo true if called from an undo operation
   */
  public abstract void applyPixelEdits(List<Pixel> pixelEdits, boolean calledAsPartOfUndo);
  
  /**
   * Get the values in a region of the slice.
   *
   * @param x1 left column (inclusive)
   * @param y1 top row (inclusive)
   * @param width region width
   * @param height region height
   * @param mode complex display mode
   * @return array of pixel values
   */
  public abstract double[] getValuesInRegion(final int x1, final int y1, final int width,
					     final int height, final ComplexMode mode);

  /**
   * Restore pixels from a previous undo operation.
   *
   * @param oldPixels the old pixel values
   */
  public abstract void restorePixels(Object oldPixels);

  /**
   * Clear the mask.
   */
  public synchronized void clearMask()
  {
    if (this.mask != null)
    {
      this.mask = null;
      invalidateCaches();
    }
  } // clearMask()
  
  /**
   * Set a binary mask.
   *
   * @param maskArray the mask to set
   * @throws DisplayableImageException if the mask is of the wrong size
   */
  public synchronized void setMask(BitSet maskArray)
    throws DisplayableImageException
  {
    // The mask needs one bit per pixel of this slice, e.g. 65536 for 256x256. A null mask throws
    // NullPointerException here; clearMask removes a mask.
    if (maskArray.size() != (this.width * this.height))
      throw new DisplayableImageException("mask is incorrect size for this image slice");
    this.mask = maskArray;
    // The image and statistics depend on the mask, so all caches are rebuilt.
    invalidateCaches();
  } // setMask()

  /**
   * Invalidate cached data.
   */
  public void invalidate()
  {
    invalidateCaches();
  }
  
  /**
   * Get the minimum and maximum pixel values.
   *
   * @param mode complex display mode
   * @return array containing [min, max]
   */
  double[] getMinMax(final ComplexMode mode)
  {
    try
    {
      synchronized(lock)
      {
	// The cached statistics belong to one complex mode. Asking with another mode recomputes them
	// and records it in statisticsMode, not in the complexMode that getBufferedImage compares to
	// decide on a redraw. A copy is returned so callers cannot alter the cache.
	if (this.minMax == null || mode != this.statisticsMode)
	  computeStatistics(mode);
	
	return new double[]{minMax[0], minMax[1]};
      }
    }
    catch(InvalidImageException ex)
    {
      // The checked InvalidImageException is rethrown as an Error, so callers need not catch it.
      throw new InternalError(ex.getMessage(), ex);
    }
  } // getMinMax()
  
  /**
   * Get the histogram of pixel values.
   *
   * @param mode complex display mode
   * @return the histogram
   */
  Histogram getHistogram(final ComplexMode mode)
  {
    try
    {
      synchronized(lock)
      {
	if (histogram == null || mode != this.statisticsMode)
	  computeStatistics(mode);

	// Returns the cached histogram itself, not a copy.
	return this.histogram;
      }
    }
    catch(InvalidImageException ex)
    {
      throw new InternalError(ex.getMessage(), ex);
    }
  } // getHistogram()
  
  /**
   * Get the pixel value at a given percentile.
   *
   * @param centile percentile (0.0 to 1.0)
   * @param mode complex display mode
   * @return the pixel value at the percentile
   */
  public double getPercentile(final double centile, final ComplexMode mode)
  {
    try
    {
      synchronized(lock)
      {
	if (this.cumulativeHistogram == null || mode != this.statisticsMode)
	  computeStatistics(mode);
      }
      // Reads the cumulative histogram after leaving the lock.
      return ViewableImage.valueAtFraction(centile, this.cumulativeHistogram, this.pixelType);
    }
    catch(InvalidImageException ex)
    {
      throw new InternalError(ex.getMessage(), ex);
    }
  } // getPercentile()
  
  /**
   * Compute minimum, maximum, and histogram statistics.
   *
   * @param mode complex display mode
   * @throws InvalidImageException if statistics cannot be computed
   */
  private void computeStatistics(final ComplexMode mode)
    throws InvalidImageException
  {
    // Set first, so it records which mode the cached statistics were computed for.
    this.statisticsMode = mode;
    // Binary and colour types get fixed ranges (0..1 and 0..255) without scanning the pixels.
    if (this.pixelType == PixelDataType.BINARY)
      this.minMax = new double[]{0.0, 1.0}; // makes life easy for binary images!
    else if (this.pixelType.isColourType())
      this.minMax = new double[]{0.0, 255.0}; // makes life easy for colour images
    else
      this.minMax =
	this.pixelType.getMinMax(this.pixels, this.size, this.width * this.height, mode);

    // Histogram over this slice's width*height values from offset size, with bins spanning the
    // min..max just found.
    this.histogram = new Histogram(this.pixels, size, this.width * this.height,  pixelType, minMax[0], minMax[1], mode);
    // The last cumulative bin holds the total count, e.g. 65536 for a 256x256 slice. Scaling by
    // 1/65536 turns each bin into the fraction of pixels at or below it, which getPercentile
    // relies on.
    this.cumulativeHistogram = histogram.getCumulativeHistogram();
    // normalise so that the last bin holds 1.0
    this.cumulativeHistogram.scale(1.0D / cumulativeHistogram.getCount(cumulativeHistogram.getNBins() - 1));
  } // computeStatistics()
  
  /** Clear the cached image. */
  public synchronized void clearImageCache()
  {
    this.cachedImage = null;
  } // clearImageCache()
  
  /**
   * Mark this slice as needing redraw.
   */
  public void markDirty()
  {
    this.needsRedraw = true;
  } // markDirty()
  
  /** Invalidate all cached data. */
  public synchronized void invalidateCaches()
  {
    // Clears the image and all statistics but leaves complexMode as it is.
    this.cachedImage = null;
    this.minMax = null;
    this.histogram = null;
    this.cumulativeHistogram = null;
    this.markDirty();
  } // invalidateCaches()
  
  /**
   * Set the colour mapping for this slice.
   *
   * @param cm the new colour mapping
   * @param inverted true for inverted colour scale
   */
  public void setColourMapping(ColourMapping cm, boolean inverted)
  {
    // Colour-type slices silently ignore the new mapping and inversion.
    if (!this.pixelType.isColourType()) // colour mapping makes no sense for colour types
    {
      synchronized(this)
      {
        this.colourMapping = cm;
        this.inverted = inverted;
        this.cachedImage = null;
        markDirty();
      }
    }
  } // setColourMapping()
  
  /**
   * Get the displayable BufferedImage for this slice.
   *
   * @param doubleSize if true, return a double-size image
   * @param mode complex display mode
   * @return the BufferedImage for display
   * @throws InvalidColourMappingException if the colour mapping cannot be applied.
   */
  public synchronized BufferedImage getBufferedImage(boolean doubleSize, ComplexMode mode)
    throws InvalidColourMappingException
  {
    // Double size doubles each side, e.g. 256x256 becomes 512x512, four times the pixels.
    int w = this.width;
    int h = this.height;
    
    if (doubleSize)
    {
      w *= 2;
      h *= 2;
    }
    
    boolean needMainColourLookup = false;
    // The image is rebuilt when missing or when the size mode changes. Rebuilding always forces a
    // full colour lookup below.
    if (this.cachedImage == null || this.doubleSize != doubleSize)
    {
      // need to create a new cached image
      needMainColourLookup = true;
      // Colour types write packed int pixels, with ARGB when the slice has alpha. Scalar types
      // write one byte index per pixel through the mapping's colour model.
      if (this.pixelType.isColourType())
      { // create a typeless BufferedImage of the same size
        if (this.hasAlpha)
        {
          this.cachedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        else
        {
          this.cachedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB); 
        }
      }
      else
      { //create a BufferedImage of the same size, using the current colour map
        // Opacity to alpha byte. 1.0 or more gives 0xFF. Otherwise the value is truncated: 0.5
        // gives 127.5, then 127 (0x7F). 0.9 gives 229, stored as the signed byte -27.
        byte alpha = (byte)0;
        if (this.opacity >= 1.0F)
          alpha = (byte)0xFF;
        else
          //(byte) will cast to 2's-complement
          alpha = (byte)(((int)(this.opacity * 255.0F)) & 0xFF);
        
        // For indexed images, transparency is fixed into the colour model only here, when the
        // image is created. A later redraw reuses this model.
        this.cachedImage =
          new BufferedImage(w,h,BufferedImage.TYPE_BYTE_INDEXED,
                            this.hasAlpha ? 
                            this.colourMapping.makeTransparent(alpha, this.zeroTransparent).cm : 
                            this.colourMapping.cm);
      } // else
    } // if
    
    // A lookup runs when the image is new, when the slice is marked dirty, or when a complex slice
    // is asked for a mode other than the one last drawn.
    if (needMainColourLookup
	||
	this.needsRedraw
	||
	((this.complexMode != mode) && this.pixelType.isComplex()))
    { // need to do a lookup to update the cached image
      {
        // This alpha is used only by the three colour-type lookups. The table lookup gets
        // transparency from the colour model instead.
        byte alpha = (byte)0;
        if (this.opacity >= 1.0F)
          alpha = (byte)0xFF;
        else
          //(byte) will cast to 2's-complement
          alpha = (byte)(((int)(this.opacity * 255.0F)) & 0xFF);
	
        // Colour-type lookups take the display range cast to short.
        if (this.pixelType == PixelDataType.RGB_INTERLACED)
        { // RGB data
          ColourMapping.colourLookupRGBInterlaced(this.width, this.height, (byte[])this.pixels,
						  this.size, 
						  ((DataBufferInt)this.cachedImage.getRaster().
						   getDataBuffer()).getData(), 
						  (short)this.displayMin, (short)this.displayMax, this.inverted,
						  this.mask, doubleSize, alpha, this.zeroTransparent);
        }
        else if (this.pixelType == PixelDataType.RGB_BY_PLANE)
        { // PLANAR RGB
          ColourMapping.colourLookupRGBByPlane(this.width, this.height, (byte[])this.pixels,
					     this.size, 
					     ((DataBufferInt)this.cachedImage.getRaster().getDataBuffer()).
					     getData(), 
					     (short)this.displayMin, (short)this.displayMax, this.inverted,
					     this.mask, doubleSize, alpha, this.zeroTransparent);
        }
        else if (this.pixelType == PixelDataType.COLOURPACKED)
        { // colour-packed data
          ColourMapping.colourLookupColourPacked(this.width, this.height, (byte[])this.pixels,
					     this.size, 
					     ((DataBufferInt)this.cachedImage.getRaster().getDataBuffer()).
					     getData(), 
					     (short)this.displayMin, (short)this.displayMax, this.inverted,
					     this.mask, doubleSize, alpha, this.zeroTransparent);
        }
        else // we're using some kind of table-lookup colour mapping
        {
          this.colourMapping.colourLookup(this.width, this.height, this.pixels, this.size, 
                                          this.pixelType, 
                                          ((DataBufferByte)
                                           cachedImage.getRaster().getDataBuffer()).getData(), 
                                          this.displayMin, this.displayMax, this.inverted, 
                                          this.mask, doubleSize, mode);
        }
      } // block
      
      // Records what the cached image now shows, so an unchanged next call returns it without a
      // lookup.
      this.doubleSize = doubleSize;
      this.complexMode = mode;
      this.needsRedraw = false;
      
    } // if
    
    return this.cachedImage;
  } // getBufferedImage

  /**
   * Get the current window minimum.
   *
   * @return the minimum display value
   */
  double getDisplayMin()
  {
    return this.displayMin;
  }
  
  /**
   * Set the window minimum.
   *
   * @param displayMin the new minimum
   */
  void setDisplayMin(double displayMin)
  {
    this.displayMin = displayMin;
  }

  /**
   * Get the current window maximum.
   *
   * @return the maximum display value
   */
  double getDisplayMax()
  {
    return this.displayMax;
  }

  /**
   * Set the window maximum.
   *
   * @param displayMax the new maximum
   */
  void setDisplayMax(double displayMax)
  {
    this.displayMax = displayMax;
  }

  /**
   * Set the display range.
   *
   * @param min the minimum display value
   * @param max the maximum display value
   */
  public void setDisplayRange(final double min, final double max)
  {
    // Also resets opacity to 1.0 and turns zero-transparency off.
    setDisplayParams(min, max, this.inverted, 1.0F, false);
  } // setDisplayRange()
  
  /**
   * Set the display range and optional inversion.
   *
   * @param min the minimum display value
   * @param max the maximum display value
   * @param inverted true to invert the colour map
   */
  public void setDisplayRangeInverted(final double min, final double max, boolean inverted)
  {
    setDisplayParams(min, max, inverted, 1.0F, false);
  } // setDisplayRangeInverted()
  
  /**
   * Set all display parameters.
   *
   * @param min the minimum display value
   * @param max the maximum display value
   * @param inverted true to use an inverted colour scale
   * @param opacity opacity for overlay slices (0.0 = transparent, 1.0 = opaque)
   * @param zeroTransparent if true, then zero values will be transparent
   */
  public synchronized void setDisplayParams(final double min, final double max,
                                            final boolean inverted, 
                                            final float opacity, final boolean zeroTransparent)
  {
    // A new opacity or zero-transparency on a slice with alpha discards the cached image, as an
    // indexed image fixes them into its colour model when it is built. Otherwise needsRedraw only
    // makes the next getBufferedImage re-run the lookup into it.
    if (this.hasAlpha && (opacity != this.opacity || zeroTransparent != this.zeroTransparent))
      this.cachedImage = null;
    this.displayMin = min;
    this.displayMax = max;
    this.inverted = inverted;
    this.opacity = opacity;
    this.zeroTransparent = zeroTransparent;
    this.needsRedraw = true;
  } // setDisplayParams()

  /** Get the current zoom factor. */
  float getZoomFactor()
  {
    return this.zoomFactor;
  }
  
  /**
   * Set the zoom factor.
   *
   * @param zoomFactor new zoom factor
   */
  void setZoomFactor(float zoomFactor)
  {
    this.zoomFactor = zoomFactor;
  }
  
  /** Get the current X pan offset. */
  double getOffsetX()
  {
    return this.offsetX;
  }
  
  /**
   * Set the X pan offset.
   *
   * @param offsetX new X offset
   */
  void setOffsetX(double offsetX)
  {
    this.offsetX = offsetX;
  }
  
  /**
   * Get the current Y pan offset.
   *
   * @return the Y pan offset
   */
  double getOffsetY()
  {
    return this.offsetY;
  }
  
  /**
   * Set the Y pan offset.
   *
   * @param offsetY new Y offset
   */
  void setOffsetY(double offsetY)
  {
    this.offsetY = offsetY;
  }
  
}
