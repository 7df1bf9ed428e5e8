package com.velsavia.apps.jim;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.dicom.Uid;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

/**
 * Encapsulates a viewable image.
 * This is a single image consisting of one or more viewable slices.
 */
public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer {
  /*
     * Class variables.
     */
  /* the background colour */
  protected static final Color backgroundColour = Color.BLACK;

  /**
   * The highlight colour.
   */
  private static final Color highlightColour = Color.WHITE;

  /**
   * The erase colour.
   */
  private static final Color eraseColour = Color.WHITE;

  /**
   * The second highlight colour.
   */
  private static final Color highlightColour2 = Color.RED;

  /**
   * Default stroke.
   */
  public static BasicStroke defaultStroke = new BasicStroke(1f);

  /**
   * The handle size, unscaled.
   */
  private static final int handleSize = 11;

  /**
   * The handle size, scaled for the user interface.
   */
  private static final int scaledHandleSize = UIScaling.scaleOddInt(handleSize);

  /**
   * One half (0.5), in floating point notation.
   */
  private static final double halfFraction = 0.5D;

  /**
   * The value 1 in floating point.
   */
  private static final double one = 1.0D;

  /**
   * A byte array containing a zero.
   */
  private static final byte[] zeroBytes = {0};

  /*
   * Protected variables.
   */
  /**
   * The blank slice used to pad an image in a display.
   */
  final ViewableSlice blankSlice;

  /**
   * The class of image.
   */
  private final Class<? extends ReadableImage> imageClass;

  /**
   * The pixel data type for this image.
   */
  final PixelDataType pixelDataType;

  /**
   * Lock for thread safety.
   */
  protected final Object lock = new Object();

  /**
   * A histogram for this image.
   */
  protected Histogram histogram2 = null;

  /**
   * The display frame in which this image is displayed.
   */
  protected final ImageDisplayFrame displayFrame;

  /*
     * Properties of an image.
     */
  /**
   * The width of the image.
   */
  private final int imageWidth;

  /**
   * The height of the image.
   */
  private final int imageHeight;

  /**
   * The depth of the image, i.e. the number of slices.
   */
  private final int depth;

  /**
   * The pixel spacing in the x-direction.
   */
  private final float pixelSpacingX;

  /**
   * The pixel spacing in the y-direction.
   */
  private final float pixelSpacingY;

  /**
   * The slice selected in this ViewableImage. Zero-offset.
   * If null, no slice has been selected.
   */
  protected Integer selectedSlice = null;

  /**
   * The index of the first slice in the current window. Zero-offset.
   */
  private int sliceIndex = 0;

  /**
   * An array of ViewableSlices.
   */
  final ViewableSlice[] slices;

  /**
   * Minimum value to display.
   */
  double minValue;

  /**
   * Maximum value to display.
   */
  double displayZoom;

  boolean visible = true;

  /**
   * The layout for this image.
   */
  ImageLayout layout;

  /*
     * Strings describing the image.
     */
  /**
   * The image description.
   */
  String description = "";   // the description of the image

  /**
   * The formatted image description, in html.
   */
  String htmlDescription = "";   // for use in tool tips etc.

  /**
   * A description for each slice.
   */
  private String[] htmlDescriptions;

  /*
     * Miscellaneous objects.
     */
  /**
   * List of regions of Interest.
   */
  List<ROI> rois = null;

  /**
   * Zero-offset index of the current frame.
   */
  int currentFrame;

  /**
   * A thread-safe counter.
   */
  final AtomicInteger loadCount = new AtomicInteger();

  /**
   * Set when the ROIs of this image have been changed.
   */
  private boolean drawFlag = false;

  /**
   * The cursor value
   */
  Double cursorValue = null;

  /**
   * Repaints the area of the display occupied by the selected slice.
   */
  void repaintSelectedSlice() {
    Integer selectedSlice = this.getSelectedSlice();
    if (selectedSlice != null) {
      // When sliceRectangle gives null, nothing is repainted.
      Rectangle rectangle = this.sliceRectangle(selectedSlice);
      if (rectangle != null) {
        this.displayFrame.scrollableDisplay.getDisplayComponent().repaint(rectangle);
      }
    }
  }

  /**
   * Gets the selected slice.
   *
   * @return a null Integer object if no slice has been selected, else the slice number, zero-offset.
   */
  @Override
  public Integer getSelectedSlice() {
      /* check selectedSlice is valid */
    if (this.selectedSlice != null) {
      // A stored selection outside [0, totalNSlices) is reported as no selection.
      if (this.selectedSlice >= 0 && this.selectedSlice < this.getTotalNSlices()) {
        return this.selectedSlice;
      }
    }

    return null;
  }

  /**
   * Gets the display range.
   *
   * @return array of doubles with the [0] entry minValue, and the [1] entry maxValue,
   * or null if min and max are not uniform across all slices.
   */
  double[] getDisplayRange() {
    double[] returnArray = null;
    if (this.hasSelectedSlice()) {
      int s = this.selectedSlice;
      if (s < this.getTotalNSlices() && s >= 0) {
        returnArray = new double[]{this.slices[s].getDisplayMin(), this.slices[s].getDisplayMax()};
      }
    }
    else {  // no selected slice
      // With no selection, a range is returned only if every slice shares it, and slice 0 stands
      // for all of them.
      if (this.hasUniformRange()) {   // all slices have the same min and max range
        returnArray = new double[]{this.slices[0].getDisplayMin(), this.slices[0].getDisplayMax()};
      }
    }

    return returnArray;
  }

  /**
   * Calculates an optimal display range for the images.
   *
   * @param allSlices if true, set the same window for all slices; if false, set window from selected slice if selected.
   */
  void autoWindow(boolean allSlices) {
    double minValue, maxValue;
    // Colour images always get 0 to 255 and binary images 0 to 1, with no histogram lookup.
    if (this.pixelDataType.isColourType()) {
      minValue = 0D;
      maxValue = 255D;
    } else if (this.pixelDataType == PixelDataType.BINARY) {
      minValue = 0D;
      maxValue = 1D;
    }
    else {  // not a colour image or binary
      // Phase mode is only honoured when a display frame exists.
      if (this.pixelDataType.isComplex() && this.displayFrame != null && this.displayFrame.complexMode == ComplexMode.PHASE) {  // phase mode
        minValue = -Math.PI;
        maxValue = Math.PI;
      } else {  // not phase mode
        /*
         * The window spans the 2% to 98% points of the pixel value distribution.
         *
         * If the median is zero, extend the window at the higher end.
         */
        minValue = this.getDisplayValue(0.02D);
        maxValue = this.getDisplayValue(0.98D);
        // If at least half the pixels give a display value of zero, the upper limit moves to the
        // 99.9% point. Otherwise the 98% point could leave the window too narrow.
        if (this.getDisplayValue(0.5D) == 0D) {
          maxValue = this.getDisplayValue(0.999D);
        }

        // round the min and max values for integer type images
        if (this.pixelDataType.isIntegerType() || this.pixelDataType == PixelDataType.UINT || this.pixelDataType == PixelDataType.LONG ||
            this.pixelDataType == PixelDataType.ULONG) {
          // Math.round rounds halves upward: 12.5 gives 13 and −2.5 gives −2. The long result is
          // widened back to double.
          minValue = Math.round(minValue);
          maxValue = Math.round(maxValue);
        }

        // If rounding collapses the window to one value, max is raised by 1 so the range is not
        // zero-width. This happens only while max is still below the largest binnable value. With
        // no histogram, the window stays zero-width.
        if (maxValue == minValue) {
          Histogram hist = this.getHistogram();
          if (hist != null) {
            if (maxValue < hist.getMaxBinnableValue(this.pixelDataType)) {
              maxValue = maxValue + 1D;
            }
          }
        }
      }
    }
    /* now set the window in the slices */
    this.setRangeInSlices(minValue, maxValue, allSlices);
  }

  /**
   * Sets minimum and maximum display values for the image data.
   *
   * @param min minimum value.
   * @param max maximum value.
   */
  void setRange(double min, double max) {
    this.setRangeInSlices(min, max, false);   // single slice, if there is one

    return;
  }

  /**
   * Sets minimum and maximum display values for one or more slices.
   * If no slice is selected, minValue and maxValue are set in all slices.
   *
   * @param min       minimum value.
   * @param max       maximum value.
   * @param allSlices if true, set the same window for all slices; if false, set window from selected slice if selected.
   */
  void setRangeInSlices(double min, double max, boolean allSlices) {
    // These fields keep the last requested range, whichever slices actually received it.
    this.minValue = min;
    this.displayZoom = max;
    int totalNSlices = this.getTotalNSlices();
    // A stored selection beyond the last slice is treated as no selection, so every slice gets the
    // range.
    if (this.selectedSlice == null || allSlices || this.selectedSlice >= totalNSlices) {  // no slice selected, or all slices should be set
      for (int i = 0; i < totalNSlices; i++) {   // set minValue and maxValue for each slice
        this.slices[i].setDisplayRange(min, max);
      }
    }
    else {   // set min and max range for single selected slice
      if (this.selectedSlice < totalNSlices) {   // actually have a slice
        this.slices[this.selectedSlice].setDisplayRange(min, max);
      }
    }
  }

  /**
   * Sets the x and y offsets of the display values.
   * Both values are rounded to a multiple of 1/131072 before they are applied.
   *
   * @param halfX     the x offset.
   * @param zoom      the y offset.
   * @param allSlices if true set the offsets for every viewable slice in the image.
   *                  Otherwise just set the offsets for the selected slice.
   */
  void setDisplayRange(double halfX, double zoom, boolean allSlices) {
    // Offsets are snapped to multiples of 1/131072 (2^-17), so requests within about 1/262144 of
    // each other store the same value. For example, 0.3 × 131072 = 39321.6, which rounds to 39322,
    // giving 39322/131072 ≈ 0.3000031.
    halfX = Math.round(halfX * 131072D) / 131072D;
    zoom = Math.round(zoom * 131072D) / 131072D;

    if (this.hasSelectedSlice() && !allSlices) {   // just set the currently selected slice
      this.slices[this.selectedSlice].setOffsetX(halfX);
      this.slices[this.selectedSlice].setOffsetY(zoom);
    }
    else {   // set all slices
      int totalNSlices = this.getTotalNSlices();
      for (int i = 0; i < totalNSlices; i++) {
        this.slices[i].setOffsetX(halfX);
        this.slices[i].setOffsetY(zoom);
      }
    }
    this.refreshOrthogonalViews(false);
  }

  /**
   * Determines if there is a selected slice in this ViewableImage.
   *
   * @return true if a slice has been selected, otherwise false.
   */
  boolean hasSelectedSlice() {
      /* check selectedSlice is valid */
    if (this.selectedSlice != null) {
      if (this.selectedSlice >= 0 && this.selectedSlice < this.getTotalNSlices()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Investigates whether the currently active slice index can be shifted by a certain interval.
   *
   * @param n The net number of slices the displayed image should be shifted by.
   * @return true if the interval for shifting the active slice number is acceptable.
   */
  boolean canShiftSlice(int n) {
    // Only the new window start must lie in [0, totalNSlices − 1]. The rest of the window may run
    // past the last slice. With 10 slices, a start of 8 can still shift by 1 to 9.
    if (this.sliceIndex + n < 0) {
      return false;
    }
    else if (this.sliceIndex + n >= this.getTotalNSlices()) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Shifts the displayed image slice by a certain interval.
   *
   * @param n The net number of slices the displayed image should be shifted by.
   * @return true if active slice shift has been performed successfully.
   */
  boolean shiftSlice(int n) {
    // The window start moves even when there is no layout. The selection and ROI deselection below
    // are updated only when a layout exists.
    if (this.canShiftSlice(n)) {
      int deltaN = n;   // keep original n for use later

        /* shift slice index */
      this.sliceIndex += deltaN;

        /* shift selected slice, if it exists */
      if (this.layout != null) {
        int nPanes = this.layout.getPaneCount();
        // In single-pane mode the selection follows the window start.
        if (nPanes == 1) {  // if single pane mode, selected slice = sliceIndex
          this.selectedSlice = this.sliceIndex;
        }
        else {
          if (this.selectedSlice != null) {
            // In multi-pane mode the selection moves by the same amount, clamped to [0,
            // totalNSlices − 1].
            if (this.selectedSlice + deltaN < 0) {
              this.selectedSlice = 0;
            }
            else if (this.selectedSlice + deltaN >= this.getTotalNSlices()) {
              this.selectedSlice = this.getTotalNSlices() - 1;
            }
            else {
              this.selectedSlice += deltaN;
            }
          }
        }

        /* deselect ROIs in slices that have left the window */
        if (deltaN > 0) {  // shifting to a higher slice number
          // When shifting up, the deltaN slices before the new window start have left the window.
          // For example, if sliceIndex goes from 4 to 6, slices 4 and 5 are deselected.
          for (int i = this.sliceIndex - deltaN; i < this.sliceIndex; i++)
          {
            this.slices[i].setROIsSelected(false, true);
          }
        }
        else {  // shifting to a lower slice number
          // When shifting down by |deltaN|, the slices that leave are the |deltaN| slices just
          // past the new window end. With 4 panes and sliceIndex going from 6 to 4, slices 8 and 9
          // are deselected. The bound check is needed because the window can run past the last
          // slice.
          for (int i = this.sliceIndex + nPanes; i < this.sliceIndex + nPanes - deltaN; i++)
          {
            if (i < this.slices.length) {
              this.slices[i].setROIsSelected(false, true);

            }
          }
        }

      }
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Gets the index of the slice at a Point in the display.
   *
   * @param p the point in the image display.
   * @return the index of the slice at p, zero-offset.
   * @throws SliceOutOfRangeException if the point is outside a slice
   */
  int getSliceAt(Point p) throws SliceOutOfRangeException {
      /* the layout may not exist yet */
    if (this.layout != null) {
      // A zero pane width or height would make the division below fail, so such a layout maps no
      // point to a slice.
      if (this.layout.getPaneWidth() != 0 && this.layout.getPaneHeight() != 0) {
        int rows = this.layout.getRows();
        int cols = this.layout.getCols();
        int x = 0;
        int y = 0;

        x = (int) p.getX();
        int col = 0;
        if (this.layout.getPaneWidth() > 0) {
          col = (x - this.layout.getInsetLeft()) / this.layout.getPaneWidth();
        }
        // The sign test is needed because Java integer division truncates toward zero. With inset
        // 10 and pane width 100, x = 5 gives (5 − 10)/100 = 0, which would wrongly land in column
        // 0 without this check.
        if (x - this.layout.getInsetLeft() < 0 || col >= cols) {
          throw new SliceOutOfRangeException();
        }
        y = (int) p.getY();
        int row = 0;
        if (this.layout.getPaneHeight() > 0) {
          row = (y - this.layout.getInsetTop()) / this.layout.getPaneHeight();
        }
        if (y - this.layout.getInsetTop() < 0 || row >= rows) {
          throw new SliceOutOfRangeException();
        }
          /* convert row and col to the slice number */
        int sliceNumber = row * cols + col + this.sliceIndex;
          /* check the slice number is valid */
        if (sliceNumber < this.getTotalNSlices()) {
          // Panes are numbered row by row from the window start. With 3 columns, row 1, column 2
          // and sliceIndex 6, the result is 1 × 3 + 2 + 6 = 11. A pane past the last slice falls
          // through to the exception below.
          return sliceNumber;
        }
      }
    }

    throw new SliceOutOfRangeException();
  }

  /**
   * Gets the value of a pixel.
   *
   * @param p The pixel, in image coordinates.
   * @param sliceNumber The number of the slice, zero-offset.
   * @param complexMode The complex mode (if the pixel is complex).
   */
  double getValueAt(Point2D p, int sliceNumber, ComplexMode complexMode) throws SliceOutOfRangeException {
    if (sliceNumber >= 0 && sliceNumber < this.getTotalNSlices()) {
      // Casting truncates toward zero, so a coordinate in (−1, 0) is read as column or row 0.
      int x = (int) p.getX();
      int y = (int) p.getY();
      if (x >= 0 && x < this.imageWidth && y >= 0 && y < this.imageHeight) {
        return this.slices[sliceNumber].getPixelValue(x, y, complexMode);
      }
    }

    throw new SliceOutOfRangeException();
  }

  /**
   * Gets the raw pixel value at a Point2D in the ViewableImage.
   *
   * @param p the Point2D
   * @param sliceNumber the slice number, zero offset
   * @return the raw pixel value.
   * @throws SliceOutOfRangeException if the slice number or the point is out of range
   */
  Object getPixelAt(Point2D p, int sliceNumber) throws SliceOutOfRangeException {
    if (sliceNumber >= 0 && sliceNumber < this.getTotalNSlices()) {
      int x = (int) p.getX();
      int y = (int) p.getY();
      if (x >= 0 && x < this.imageWidth && y >= 0 && y < this.imageHeight) {
        return this.slices[sliceNumber].getRawPixel(x, y);
      }
    }

    throw new SliceOutOfRangeException();
  }

  /**
   * Sets the pixels at the specified slice and co-ordinates.
   * A set of new pixel values for a slice are applied to the image data.
   *
   * @param pts     the points at which the pixel values must be changed.
   * @param refresh if true, refresh the display
   * @throws SliceOutOfRangeException if the slice is invalid
   */
  void setPixels(TreeSet<Pixel> pts, boolean refresh)
          throws SliceOutOfRangeException {
    final int totalNSlices = this.getTotalNSlices();
    // Pixels are grouped by slice. Each pass takes the slice of the first remaining entry, moves
    // every entry of that slice into a list and nulls it out, then applies the list in a single
    // call. Because of this, entries for one slice need not be adjacent in the set's order. An
    // empty set does nothing.
    final Pixel[] pointArray = pts.toArray(new Pixel[0]);
    int i = 0;
    while (i < pointArray.length) {
      int slice = pointArray[i].slice;
      if (slice < 0 || slice >= totalNSlices) {
        // The exception stops processing at the first bad slice. Slices already handled keep their
        // edits.
        throw new SliceOutOfRangeException(slice);
      }
      /* transfer pixels from this slice into new list */
      List<Pixel> pixels = new LinkedList<Pixel>();
      for (int j = i; j < pointArray.length; j++) {
        if (pointArray[j].slice == slice) {
          pixels.add(pointArray[j]);
          pointArray[j] = null;
        }
      }

      /* apply the pixel edits to the slice */
      this.slices[slice].applyPixelEdits(pixels, refresh);

      /* move i to the next non-empty entry */
      i++;
      // Skip the entries nulled by earlier passes, so the next pass starts on a slice not yet
      // handled.
      while (i < pointArray.length && pointArray[i] == null) {
        i++;
      }
    }
  }

  /**
   * Gets all the values in a rectangular region in a slice.
   *
   * @param slice The number of the slice, zero-offset.
   * @param x1 The x-coordinate of point 1, zero-offset.
   * @param y1 The y-coordinate of point 1, zero-offset.
   * @param x2 The x-coordinate of point 2, zero-offset.
   * @param y2 The y-coordinate of point 2, zero-offset.
   * @param complexMode The complex mode necessary to interpret complex data.
   * @return An array of doubles with the pixel values.
   */
  private double[] getValues(int slice, int x1, int y1, int x2, int y2, ComplexMode complexMode) throws SliceOutOfRangeException {
    if (slice >= 0 && slice < this.getTotalNSlices()) {
      return this.slices[slice].getValuesInRegion(x1, y1, x2, y2, complexMode);
    }
    else {
      throw new SliceOutOfRangeException();
    }
  }

  /**
   * Determines if the current selected slice lies within the current window.
   *
   * @return true if yes, false if no.
   */
  boolean isSelectedInWindow() {
    // The window is [sliceIndex, sliceIndex + groupSize). With no layout the group size is 0, so
    // this is always false.
    if (this.hasSelectedSlice() &&
            this.selectedSlice >= this.sliceIndex && this.selectedSlice < this.sliceIndex + this.getGroupSize()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Gets the start of the current window.
   *
   * @return the start of the window, zero-offset.
   */
  int getWindowStart() {
    return this.sliceIndex;
  }

  /**
   * Gets the end of the current window.
   *
   * @return the end of the window, zero-offset.
   */
  int getWindowEnd() {
    // The window end is clamped to the last slice. With sliceIndex 8, 4 panes and 10 slices, 11
    // becomes 9.
    int windowEnd = this.sliceIndex + this.getGroupSize() - 1;
    int totalnSlices = this.getTotalNSlices();
    if (windowEnd >= totalnSlices) windowEnd = totalnSlices - 1;

    return windowEnd;
  }

  /**
   * Attempt to make an ROI selection based on a mouse click
   *
   * @param p          Point in display window
   * @param toggle     toggle selection setting for ROI which was clicked on
   * @param deepSearch passed on to the slices when selecting and deselecting
   * @param shift      true if this is a shift-select, otherwise a normal select
   * @return true if an ROI selection was made
   */
  boolean selectAt(Point p, boolean toggle, boolean deepSearch, boolean shift) {
    Point2D pixelPoint;
    boolean anyChanges = false;
    List<ROI> selected;

    // Only slices in the current window are searched. The loop is bounded both by the pane count
    // and by the number of slices.
    for (int sliceNumber = this.sliceIndex; sliceNumber < this.sliceIndex + this.getGroupSize() && sliceNumber < this.getTotalNSlices(); sliceNumber++) {
      try {
          /* convert p to the pixel frame of reference in the slice at sliceNumber */
        pixelPoint = this.pointToPixel(p, sliceNumber);
      } catch (NoSliceSelectedException nsse) {
        // If the point cannot be mapped, a point far outside any image is used. No ROI is hit
        // there, but the slice is still asked to select.
        pixelPoint = new Point2D.Double(Integer.MAX_VALUE, Integer.MAX_VALUE);
      }

        /* select ROI at clicked point in slice at sliceNumber */
      selected = this.slices[sliceNumber].selectROIs(new Point((int) pixelPoint.getX(), (int) pixelPoint.getY()), toggle, deepSearch, shift);
      if (selected.size() > 0)  // something has been selected
      {
        // A non-toggle selection clears ROIs in the other slices of the window only. Slices
        // outside the window keep their state.
        if (!toggle)   // should deselect ROIs in other slices
        {
          for (int j = this.sliceIndex; j < this.sliceIndex + this.getGroupSize() && j < this.getTotalNSlices(); j++) {
            if (j != sliceNumber)   // don't deselect ROIs in the same slice as (p.x,p.y)
            {
              this.slices[j].setROIsSelected(false, deepSearch);
            }
          }
        }

        this.syncGroupStates(selected);
      }

      // The result is true if any slice in the window reported a change.
      anyChanges |= selected.size() > 0;
    }

    return anyChanges;
  }

  /**
   * Select or deselect all ROIs in the ViewableImage.
   *
   * @param select  if true, select all ROIs; if false, deselect all ROIs.
   * @param deepLoc passed on to each slice when changing the selection.
   * @return true if the selected state changed for any ROI.
   */
  boolean selectAll(boolean select, boolean deepLoc) {
    List<ROI> changedROIs;
    boolean selectionChanged = false;

    // With a slice selected and select true, only that slice ends up selected and every other
    // slice is deselected. Deselecting always applies to all slices.
    if (this.selectedSlice != null && select) {  // slice selected: only select ROIs in selectedSlice
      for (int i = 0; i < this.getTotalNSlices(); i++) {
        if (i != this.selectedSlice) {
          changedROIs = this.slices[i].setROIsSelected(false, deepLoc);
        }
        else {
          changedROIs = this.slices[i].setROIsSelected(true, deepLoc);
        }
        selectionChanged = selectionChanged || (changedROIs.size() > 0);

        this.syncGroupStates(changedROIs);
      }
    }
    else {  // no slice selected: select or deselect all ROIs
      for (int i = 0; i < this.getTotalNSlices(); i++) {
        changedROIs = this.slices[i].setROIsSelected(select, deepLoc);
        selectionChanged = selectionChanged || (changedROIs.size() > 0);

        this.syncGroupStates(changedROIs);
      }
    }
    // Here the display frame must be non-null.
    this.displayFrame.updateROIDisplay(true);

    return selectionChanged;
  }

  /**
   * Selects an ROI in the selected slice. Has no effect if no slice is selected.
   *
   * @param n            identifies the ROI to select in the selected slice.
   * @param shiftPressed true if the shift key is pressed.
   * @return true if an ROI was selected.
   */
  boolean selectROIsInSlice(int n, boolean shiftPressed) {
    if (this.hasSelectedSlice()) {
      // The selected slice has already been checked as valid here.
      List<ROI> changedROIs = this.slices[this.selectedSlice].selectNextROI(n, shiftPressed);
      this.syncGroupStates(changedROIs);

      return changedROIs.size() > 0;
    }
    return false;
  }

  /**
   * Match the state of the given ROI to all other viewable slices.
   * If there are more than one ROI with the same group uid, their state is set to that of the given ROI.
   *
   * @param roi the ROI.
   */
  void propagateROIState(ROI roi) {
    List<ROI> changedROIs = new LinkedList<ROI>();
    changedROIs.add(roi);
    this.syncGroupStates(changedROIs);
  }

  /**
   * Sync the state between ROIs in the display that have identical groupUid's.
   *
   * @param changedROIs a list of changed ROIs.
   */
  private void syncGroupStates(List<ROI> changedROIs) {
    // Every ROI sharing a group uid, including the changed ROI itself, takes its state and has its
    // slice repainted. ROIs without a group uid are left alone. The cost is the number of changed
    // ROIs times the number of active ROIs.
    for (ROI changedROI : changedROIs) {
      Uid groupUid = changedROI.getGroupUid();
      if (groupUid != null) {
        ROIState state = changedROI.getState();
        for (ROI roi : this.getROIs()) {
          Uid thisUid = roi.getGroupUid();
          if (groupUid.equals(thisUid)) {
            roi.setState(state);
            int sliceNumber = roi.getSlice();
            this.displayFrame.repaintSlice(sliceNumber, true);
          }
        }
      }
    }
  }

  /**
   * Selects all ROIs that intersect with a given ROI.
   * This method looks in the slice to the left, and then to the right. It traverses outwards from the initial
   * ROI in both directions, adding any ROIs found to the list, and then searching from the newly added ROIs.
   *
   * @param theROI     the starting ROI.
   * @param changedROI the list of changed ROIs
   * @param worker     a MonitorWorker object to handle cancellation. May be null.
   * @return the total list of changed ROIs.
   */
  List<ROI> selectConnectedROIs(ROI theROI, List<ROI> changedROI, MonitorWorker worker) {
    List<ROI> newlyChangedROIs = new LinkedList<ROI>();   // list of newly selected ROIS
    /*
     * Process slice to the left.
     */
    int theSlice = theROI.getSlice();
    int sliceNumber = theSlice - 1;
    ROI checkROI;
    if (sliceNumber >= 0)  // there is a slice to the left
    {
      for (Object o : this.slices[sliceNumber].getActiveROIs())  // loop through ROIs in the slice to the left
      {
        checkROI = (ROI) o;
        if (!checkROI.isSelected()) {
          if (!changedROI.contains(checkROI))  // ROI hasn't been selected
          {
            if (theROI.intersects(checkROI))  // ROIs intersect
            {
              checkROI.setState(ROIState.SELECTED);
              newlyChangedROIs.add(checkROI);
            }
          }
        }
      }
      // The message uses a one-based slice number. The check happens once per neighbouring slice,
      // not once per ROI.
      if (worker != null) worker.checkCancelled("Selecting in slice " + Integer.toString(sliceNumber + 1));
    }
    /*
     * Process slice to the right
     */
    sliceNumber = theSlice + 1;  // the slice to the right
    if (sliceNumber < this.getTotalNSlices())  // there is a slice to the right
    {
      for (Object o : this.slices[sliceNumber].getActiveROIs())  // loop through ROIs in the slice to the right
      {
        checkROI = (ROI) o;
        if (!checkROI.isSelected()) {
          if (!changedROI.contains(checkROI))  // ROI hasn't been selected
          {
            if (theROI.intersects(checkROI))  // ROIs intersect
            {
              checkROI.setState(ROIState.SELECTED);
              newlyChangedROIs.add(checkROI);
            }
          }
        }
      }
      if (worker != null) worker.checkCancelled("Selecting in slice " + Integer.toString(sliceNumber + 1));
    }
    // the intersecting ROIs in the slices to the left and right have been selected and added to the changed ROIs list;
    // now search recursively from each of the newly selected ROIs
    changedROI.addAll(newlyChangedROIs);
    // The new ROIs were added to changedROI before recursing, so the contains test in deeper calls
    // skips them. This is what ends the traversal. Recursion depth grows with the length of the
    // connected chain of slices.
    for (ROI roi : newlyChangedROIs) {
      // The same list object is passed down and returned, so reassigning it keeps accumulating
      // into one list.
      changedROI = this.selectConnectedROIs(roi, changedROI, worker);
    }
    // This runs at every level of recursion, on the whole accumulated list.
    this.syncGroupStates(changedROI);
    return changedROI;
  }

  /**
   * Gets the active ROIs of this image in all slices.
   *
   * @return a List of ROIs, possibly empty.
   */
  @Override
  public List<ROI> getROIs() {
    List<ROI> ROIs = new LinkedList<ROI>();
    int totalNSlices = this.getTotalNSlices();
    for (int i = 0; i < totalNSlices; i++) {
      ROIs.addAll(this.slices[i].getActiveROIs());
    }

    return ROIs;
  }

  /**
   * Gets the active ROIs in the given slice.
   *
   * @param sliceNumber the zero-offset slice number from which to get ROIs.
   * @return a List of the active ROIs in the given slice.
   */
  List<ROI> getROIsInSlice(int sliceNumber) {
    return this.slices[sliceNumber].getActiveROIs();
  }

  /**
   * Gets the deleted ROIs of this image in all slices.
   *
   * @return a List of ROIs, possibly empty.
   */
  public List<ROI> getAllSliceROIs() {
    List<ROI> ROIs = new LinkedList<ROI>();
    int totalNSlices = this.getTotalNSlices();
    for (int i = 0; i < totalNSlices; i++) {
      ROIs.addAll(this.slices[i].getDeletedROIs());
    }

    return ROIs;
  }

  /**
   * Gets all the visible ROIs of this image in all slices.
   *
   * @return a List of ROIs, possibly empty.
   */
  List<ROI> getAllVisibleROIs() {
    List<ROI> ROIs = new LinkedList<ROI>();
    for (int i = 0; i < this.getTotalNSlices(); i++) {
      ROIs.addAll(this.getVisibleROIsInSlice(i));
    }

    return ROIs;
  }

  /**
   * Gets a List of the visible ROIs in the given slice.
   *
   * @param slice the zero-offset slice number to look in.
   * @return a List of visible ROIs in the slice.
   */
  List<ROI> getVisibleROIsInSlice(int slice) {
    return this.slices[slice].getSelectedActiveROIs();
  }

  /**
   * Gets a List of the active ROIs in the currently selected slice.
   *
   * @return a list of ROIs, or null if no slice is selected.
   */
  List<ROI> getSelectedSliceROIs() {
    if (this.hasSelectedSlice()) {
      return this.getROIsInSlice(this.selectedSlice);
    }

    return null;
  }

  /**
   * Gets all the selected ROIs of this image in all slices.
   *
   * @return a List of ROIs, possibly empty.
   */
  List<ROI> getAllSelectedROIs() {
    List<ROI> selectedROIs = new LinkedList<ROI>();
    for (int sliceNumber = 0; sliceNumber < this.getTotalNSlices(); sliceNumber++) {
      selectedROIs.addAll(this.slices[sliceNumber].getSelectedDeletedROIs());
    }

    return selectedROIs;
  }

  /**
   * Checks if this ViewableImage contains any ROIs in any of its slices.
   *
   * @return true if this image contains any ROIs, else false.
   */
  boolean hasSelectedROIs() {
    int totalNSlices = this.getTotalNSlices();
    for (int i = 0; i < totalNSlices; i++) {
      if (this.slices[i].hasROIs()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Confirms if this ViewableImage has any ROIs that have changed.
   *
   * @return true if this image contains any changed ROIs, else false.
   */
  boolean hasChangedROIs() {
    int totalNSlices = this.getTotalNSlices();
    for (int i = 0; i < totalNSlices; i++) {
      if (this.slices[i].hasActiveROIs()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Finds the handle at a Point
   *
   * @param p the point
   * @return the Handle that was found, or null if none
   */
  Handle getHandleAt(Point p) {
    try {
      // Both a point outside every slice and a failed pixel mapping give null.
      int sliceNumber = this.getSliceAt(p);
      Point2D pointInPixelFrame = this.pointToPixel(p, sliceNumber);
      return this.slices[sliceNumber].findHandle(new Point((int) pointInPixelFrame.getX(), (int) pointInPixelFrame.getY()));
    } catch (NoSliceSelectedException nsse) {
      return null;
    } catch (SliceOutOfRangeException e) {
      return null;
    }
  }

  /**
   * Get the size of a group of viewable slices
   *
   * @return the number of panes in the layout, or 0 if there is no layout
   */
  int getGroupSize() {
    // With no layout there are no panes, so the window is empty.
    if (this.layout != null) {
      return this.layout.getPaneCount();
    }
    return 0;
  }

  /**
   * Checks if each slice has the same range
   *
   * @return true if slice ranges are the same, else false
   */
  boolean hasUniformRange() {
    // Slice 0 is read unconditionally, so at least one slice must exist. A single slice is always
    // uniform.
    double minValue = this.slices[0].getDisplayMin();
    double maxValue = this.slices[0].getDisplayMax();
    int totalNSlices = this.getTotalNSlices();
    for (int i = 1; i < totalNSlices; i++)  // for each slice apart from the first
    {
      if (this.slices[i].getDisplayMin() != minValue || this.slices[i].getDisplayMax() != maxValue) {
        return false;
      }
    }

    return true;
  }

  /**
   * Sets the colour mapping for all the slices in the given ViewableImage.
   *
   * @param transform The new colour mapping.
   * @param refresh   If true, then update the display.
   */
  void setColourMapping(ColourMapping transform, boolean refresh) {
    this.blankSlice.setColourMapping(transform, refresh);
    // The blank slice always gets the range 0 to 1. Each real slice reapplies its own current
    // window under the new mapping.
    this.blankSlice.setDisplayRangeInverted(0D, 1D, refresh);  // set to default range from 0.0 -> 1.0

    int nSlices = this.getTotalNSlices();
    for (int slice = 0; slice < nSlices; slice++) {
      this.slices[slice].setColourMapping(transform, refresh);
      this.slices[slice].setDisplayRangeInverted(this.slices[slice].getDisplayMin(), this.slices[slice].getDisplayMax(), refresh);
    }
  }

  /**
   * Updates the range for each slice based on the given complexMode.
   *
   * @param refresh     if true refresh the display.
   * @param complexMode the complex mode.
   */
  void updateRangeForMode(boolean refresh, ComplexMode complexMode) {
    int nSlices = this.getTotalNSlices();
    for (int sliceNumber = 0; sliceNumber < nSlices; sliceNumber++) {
      // For complex data in phase mode the range is fixed at −π to π. In any other case each
      // slice's stored window is reapplied.
      if (this.pixelDataType.isComplex() && complexMode == ComplexMode.PHASE) {
        this.slices[sliceNumber].setDisplayRangeInverted(-Math.PI, Math.PI, refresh);
      }
      else {
        this.slices[sliceNumber].setDisplayRangeInverted(this.slices[sliceNumber].getDisplayMin(), this.slices[sliceNumber].getDisplayMax(), refresh);
      }
    }
  }

  /**
   * Provide a tooltip description for the ViewableImage.
   *
   * @return a short html description of the image.
   */
  String getTooltip() {
    // The stored description has no opening tag, so one is prefixed.
    return ("<html>" + this.htmlDescription);
  }

  /**
   * Gets the label used to describe this ViewableImage.
   *
   * @return a String describing the image for labelling purposes.
   */
  String getLabel() {
    return this.description;
  }

  /**
   * Gets the slice label, which includes details about the selected slice.
   */
  String getSliceLabel() {
    if (this.hasSelectedSlice()) {
      // When there are more slices than depth, descriptions repeat every depth slices. For
      // example, with depth 20, slice 45 uses description 5.
      if (this.getTotalNSlices() > this.depth)
      {
        return "<html>" + this.htmlDescriptions[this.selectedSlice % this.depth];
      }
      else {
        return "<html>" + this.htmlDescriptions[this.selectedSlice];
      }
    }
    else {
      return "<html>No slice selected.";
    }
  }

  /**
   * Adds an ROI to a slice in this image.
   * The slice into which the ROI is placed is specified in the ROI object.
   * If it contains a negative slice number, then the current selected slice in the ViewableImage is used.
   * If this ROI is deleted, it is quietly ignored if it already exists in the appropriate slice.
   *
   * @param newROI  the ROI to be added.
   * @param refresh if true, mark this image as changed.
   * @throws DuplicateROIException if an identical ROI is already present in the slice.
   * @throws ROIException          if the new ROI has an invalid slice number.
   */
  void addROI(ROI newROI, boolean refresh)
          throws DuplicateROIException, ROIException {
    int sliceNumber = newROI.getSlice();

    // A negative slice number means the selected slice is used. With no selection, the ROI is
    // rejected.
    if (sliceNumber < 0)  // no valid slice specified, so should have a slice selected
    {
      if (this.selectedSlice != null) {
        sliceNumber = this.selectedSlice;
      }
      else {
        throw new ROIException("you must select a slice first");
      }
    }

    if (sliceNumber >= this.getTotalNSlices()) {
      throw new ROIException("slice number for ROI is outside the range for this image");
    }

    this.refreshSlice(sliceNumber);

      /*
       * Check for duplicates.
       */
    if (this.slices[sliceNumber].containsActiveROI(newROI) && (!newROI.isDeleted())) {
      // A non-deleted ROI equal to an active ROI in the slice counts as a duplicate.
      throw new DuplicateROIException();
    }
    // A deleted ROI that is already present, either active or deleted, is ignored without error.
    if (newROI.isDeleted() && (this.slices[sliceNumber].containsActiveROI(newROI) || this.slices[sliceNumber].containsDeletedROI(newROI))) {
      return;
    }

    // The resolved slice number is written back, so an ROI given a negative slice ends up holding
    // a real slice number.
    newROI.setSlice(sliceNumber);
    boolean pixelSnap = false;
    boolean linkROI = false;
    // Pixel snapping and ROI linking come only from a MainDisplayFrame. In any other frame both
    // are off.
    if (this.displayFrame instanceof MainDisplayFrame) {
      pixelSnap = ((MainDisplayFrame) this.displayFrame).isPixelSnapEnabled();
      linkROI = ((MainDisplayFrame) this.displayFrame).isRoiLinkEnabled();
    }
    this.slices[sliceNumber].addROI(newROI,
            this.pixelSpacingX,
            this.pixelSpacingY,
            pixelSnap,
            linkROI);

    // The change flag is set only when refresh is requested. addROIs passes false.
    if (refresh) {
      this.drawFlag = true;
    }
  }

  /**
   * Pastes ROIs from the clipboard.
   *
   * @param clipboardROIs The list of ROIs to paste to the requested slice. Can be null.
   * @param toSliceNum    The slice number to which the ROIs must be pasted, zero offset.
   * @return a list of the newly added ROIs.
   * @throws com.velsavia.multisliceimage.roi.ROIException if ROIs could not be added because of invalid position.
   * @throws com.velsavia.util.CancelledException          if paste cancelled.
   */
  List<ROI> pasteROIsToSlice(List<ROI> clipboardROIs, int toSliceNum) throws ROIException, CancelledException {
    List<ROI> addedROIs = new LinkedList<ROI>();
    if (clipboardROIs != null) {
      for (ROI roi : clipboardROIs) {
        try {
          // A copy is pasted, so the clipboard ROI keeps its own slice number.
          ROI roi2 = roi.getCopy();
          roi2.setSlice(toSliceNum);
          this.addROI(roi2, true);
          addedROIs.add(roi2);
        } catch (DuplicateROIException dre) {
          String[] options = {"OK", "Cancel further pastes"};
          int answer = JOptionPane.showOptionDialog(this.displayFrame,
                  "Slice " + (toSliceNum + 1) + " already contains an identical ROI. An ROI has not been added.",
                  "Note!",
                  JOptionPane.OK_CANCEL_OPTION,
                  JOptionPane.WARNING_MESSAGE,
                  null,
                  options,
                  options[0]);
          // Answer 1 is "Cancel further pastes". Closing the dialog returns −1 and continues like
          // "OK". The exception carries the ROIs added so far in this call.
          if (answer == 1) {
            throw new CancelledException("paste cancelled", addedROIs);
          }
        }
      }
    }
    return addedROIs;
  }

  /**
   * Pastes a list of ROIs to a contiguous range of slices in this ViewableImage.
   *
   * @param clipboardROIs The list of ROIs to paste to the requested slices. Can be null if none are to be pasted.
   * @param firstSlice    The first slice to which the ROIs must be pasted, zero offset.
   * @param lastSlice     The last slice to which the ROIs must be pasted, zero offset.
   * @return a list of the newly added ROIs.
   * @throws com.velsavia.multisliceimage.roi.ROIException if ROIs could not be added because of invalid position.
   * @throws com.velsavia.util.CancelledException          if paste cancelled.
   */
  List<ROI> pasteROIsToSlices(List<ROI> clipboardROIs, int firstSlice, int lastSlice) throws ROIException, CancelledException {
    List<ROI> addedROIs = new LinkedList<ROI>();
    for (int toSliceNum = firstSlice; toSliceNum <= lastSlice; toSliceNum++) {
      if (clipboardROIs != null) {
        for (ROI roi : clipboardROIs) {
          try {
            ROI roi2 = roi.getCopy();
            roi2.setSlice(toSliceNum);
            this.addROI(roi2, true);
            addedROIs.add(roi2);
          } catch (DuplicateROIException dre) {
            String[] options = {"OK", "Cancel further pastes"};
            int answer = JOptionPane.showOptionDialog(this.displayFrame,
                    "Slice " + (toSliceNum + 1) + " already contains an identical ROI. An ROI has not been added.",
                    "Note!",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
            // The ROIs carried by the exception span every slice pasted so far in this call.
            if (answer == 1) {
              throw new CancelledException("paste cancelled", addedROIs);
            }
          }
        }
      }
    }
    return addedROIs;
  }

  /**
   * Pastes a list of ROIs to all slices in this ViewableImage.
   *
   * @param clipboardROIs the list of ROIs to paste to the slices. Can be null.
   * @return a list of the newly added ROIs.
   * @throws com.velsavia.multisliceimage.roi.ROIException if ROIs could not be added because of invalid position.
   */
  List<ROI> pasteROIs(List<ROI> clipboardROIs)
          throws ROIException {
    List<ROI> addedROIs = new LinkedList<ROI>();
    int totalnSlices = this.getTotalNSlices();
    try {
      for (int sliceNumber = 0; sliceNumber < totalnSlices; sliceNumber++) {
        addedROIs.addAll(this.pasteROIsToSlice(clipboardROIs, sliceNumber));
      }
    } catch (CancelledException ce) {
      // On cancel, the ROIs from the cancelled slice are appended. Slices after it are not pasted,
      // and the method returns normally instead of throwing.
      addedROIs.addAll((List<ROI>) ce.getUserObject());  // return partially pasted ROIs
    }
    return addedROIs;
  }

  /**
   * Adds a List of ROIs to this ViewableImage.
   *
   * @param newROIs a List of ROIs to be added.
   * @return the number of ROIs that were actually added.
   * @throws ROIException        if a new ROI has an invalid slice number.
   * @throws java.io.IOException if any of the ROIs are in slices out of range, or not in the image field of view.
   */
  int addROIs(List<ROI> newROIs) throws ROIException, IOException {
    int nROIs = newROIs.size();
    boolean anyBadROIPositions = false;
    boolean otherException = false;
    Rectangle2D.Double fieldOfView = new Rectangle2D.Double(0D, 0D, this.imageWidth, this.imageHeight);
    boolean addAll = false;

    int totalnSlices = this.getTotalNSlices();
    Rectangle2D boundingRect;
    for (ROI roi : newROIs) {
      int slice = roi.getSlice();
      // An ROI in an invalid slice is skipped and uncounted. It is reported only after all the
      // others have been processed.
      if ((slice < 0) || (slice >= totalnSlices))  // invalid slice number
      {
        otherException = true;
        --nROIs;
      }
      else  // valid slice number
      {
        // RadialDivider objects are not added as ROIs. They are shown only when a MainDisplayFrame
        // has a visible selection panel, and they still count toward the returned total.
        if (roi instanceof RadialDivider) {
          if (this.displayFrame != null && this.displayFrame instanceof MainDisplayFrame) {
            MainDisplayFrame mdf = (MainDisplayFrame) this.displayFrame;
            if (mdf.imageSelectionPanel != null && mdf.imageSelectionPanel.isVisible()) {
              mdf.imageSelectionPanel.showRadialDivider((RadialDivider) roi, slice);
            }
          }
        }
        else {
          try {
            this.addROI(roi, false);
            // A deleted ROI is not counted in the returned total.
            if (roi.isDeleted()) {
              nROIs--;
            }
            boundingRect = roi.getBoundingRectangle(this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY);
            // A zero-width or zero-height box, such as from a line or a point ROI, is given a tiny
            // positive extent. Rectangle2D.intersects always returns false for an empty rectangle,
            // so without this such an ROI would be reported as outside the field of view.
            if (boundingRect.getWidth() == 0D) {
              boundingRect.setRect(boundingRect.getX(), boundingRect.getY(), Float.MIN_VALUE, boundingRect.getHeight());
            }
            if (boundingRect.getHeight() == 0D) {
              boundingRect.setRect(boundingRect.getX(), boundingRect.getY(), boundingRect.getWidth(), Float.MIN_VALUE);
            }
            if (!fieldOfView.intersects(boundingRect)) anyBadROIPositions = true;
          } catch (DuplicateROIException dre) {
            if (!addAll) {
              String[] options = new String[]{"OK", "OK to All"};
              // Answer 1 is "OK to All", which suppresses later duplicate dialogs in this call. A
              // closed dialog counts as "OK".
              int answer = JOptionPane.showOptionDialog(this.displayFrame,
                      "Duplicate ROI not added to slice " + (slice + 1),
                      "ROI not added",
                      JOptionPane.YES_NO_OPTION,
                      JOptionPane.INFORMATION_MESSAGE,
                      null,
                      options,
                      options[0]);
              if (answer == 1) addAll = true;
            }
          }
        }
      }
    }
    String message = null;
    if (otherException) {
      message = "one or more ROIs were in slices outside the range for this image, and was not added";
    }

    if (anyBadROIPositions) {
      if (message != null) message += "\n";
      else message = "";
      message += "one or more ROIs is entirely outside the field of view and will not be visible";
    }

    // ROIs in valid slices have already been added even when this throws. The message joins both
    // problems with a newline.
    if (!otherException && !anyBadROIPositions) {
      return nROIs;
    }
    else  // bad slice numbers, or ROIs outside field of view
    {
      throw new IOException(message);
    }
  }

  /**
   * Removes all ROIs from this image.
   */
  void removeAllROIs() {
    for (int sliceNumber = 0; sliceNumber < this.getTotalNSlices(); sliceNumber++) {
      this.slices[sliceNumber].deleteSelectedROIs();
      this.refreshSlice(sliceNumber);
    }
    this.drawFlag = true;
  }

  /**
   * Removes the specified ROI from this image.
   *
   * @param ROI the ROI to be removed.
   */
  void removeROI(ROI ROI) {
    // The ROI's slice must be a valid index into slices.
    this.slices[ROI.getSlice()].deleteROI(ROI);
    this.refreshSlice(ROI.getSlice());
    this.drawFlag = true;
  }

  /**
   * Clears the ROIs of every slice of this ViewableImage.
   */
  void clearAllROIs() {
    int totalnSlices = this.getTotalNSlices();
    for (int sliceNumber = 0; sliceNumber < totalnSlices; sliceNumber++) {
      this.clearSliceROIs(sliceNumber);
    }
  }

  /**
   * Clears the ROIs of a particular slice of this ViewableImage.
   *
   * @param slice the slice number, zero-offset.
   */
  void clearSliceROIs(int slice) {
    this.slices[slice].clearROIs();
    this.refreshSlice(slice);
    this.drawFlag = true;
  }

  /**
   * Unlink a specific ROI from its slice
   *
   * @param roi the ROI to unlink
   */
  void unlinkROI(ROI roi) {
    int slIndex = roi.getSlice();
    if (slIndex >= 0 && slIndex < this.slices.length) this.slices[slIndex].removeROI(roi);
    this.refreshSlice(slIndex);
  }

  /**
   * Clears the overlay of every slice of this ViewableImage.
   */
  void deselectAllROIs() {
    int totalnSlices = this.getTotalNSlices();
    for (int sliceNumber = 0; sliceNumber < totalnSlices; sliceNumber++) {
      this.slices[sliceNumber].clearOverlay();
    }
  }
}
