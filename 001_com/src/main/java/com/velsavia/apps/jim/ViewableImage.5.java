package com.velsavia.apps.jim;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ANegativeHandle;
import com.velsavia.multisliceimage.roi.APositiveHandle;
import com.velsavia.multisliceimage.roi.AxisHandle;
import com.velsavia.multisliceimage.roi.BPositiveHandle;
import com.velsavia.multisliceimage.roi.CentreHandle;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.IrregularROIInProgress;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.multisliceimage.roi.VertexHandle;
import com.velsavia.platform.FilePermissions;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A class for holding all the Objects to view an image.
 */
public class ViewableImage
       implements DisplayableImage, ReadableImage, InfoStorer
{
    protected static final Color backgroundColour = Color.BLACK;

    public static BasicStroke defaultStroke = new BasicStroke(1.0f);

    protected final Object lock = new Object();

    protected Histogram histogram = null;

    // image dimensions
    private final int imageWidth;
    private final int imageHeight;

    // pixel dimensions
    private final float pixelSpacingX, pixelSpacingY;

    final PixelDataType pixelDataType;

    // the frame in which the image is displayed
    protected final ImageDisplayFrame displayFrame;

    // below here is the ROI stuff
    List<ROI> rois = null;
    /**
     * Non-null only while an irregular outline is being drawn or edited.
     */
    private IrregularROIInProgress irregularROIInProgress = null;
    /**
     * Non-null only while a spline is being drawn. The first knot creates it, and finishing,
     * cancelling or undoing every knot sets it back to null.
     */
    private SplineROI splineROI = null;
    private IrregularROI editedIrregularROI = null; // if we are editing an IrregularROI, we hang on to the one being edited.

    /**
     * Drag an axis handle of an elliptical ROI.
     * @param g the graphics instance
     * @param dragPoint the selected point
     * @param ellipseROI container for the ellipse
     * @param axisHandle the handle being dragged
     */
    void dragEllipseAxisHandle(Graphics g, Point2D dragPoint, EllipticalROI ellipseROI, Handle axisHandle)
    {
      // The ellipse passed in is never changed. A new SELECTED copy with the dragged axes is only
      // drawn as a preview. NoSliceSelectedException and ROIException leave nothing drawn.
      try
      {
        if (axisHandle instanceof AxisHandle)
        {
          int slice = ellipseROI.getSlice();
          double theta = ellipseROI.getTheta();

          // get centre of ellipse
          Point2D centrePix = ellipseROI.getCentrePix(this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY);
          Point2D centreImage = this.screenToImagePoint(centrePix, slice);

          // the centre of the handle represents the a/b position with angle theta
          double deltaX = axisHandle.getX() - centreImage.getX();
          double deltaY = axisHandle.getY() - centreImage.getY();

          // get the opposite axis handle
          Point2D.Double oppositeHandle = new Point2D.Double(centreImage.getX() - deltaX, centreImage.getY() - deltaY);

          // the line through the a/b position and opposite axis makes an angle of phi with respect to the X axis
          double phi = Math.atan2(centreImage.getY() - oppositeHandle.getY(), centreImage.getX() - oppositeHandle.getX());

          // get the angle seg of the line from the opposite axis handle to the drag point
          double seg = Math.atan2(dragPoint.getY() - oppositeHandle.getY(), dragPoint.getX() - oppositeHandle.getX());

          // get the angle between the drag point line and the line of the opposing axis
          double segPhi = seg - phi;

          // work out the distance between the drag point and the opposing axis handle, in plane coordinates
          double distInPlane =
                  Math.sqrt((dragPoint.getX() - oppositeHandle.getX()) * (dragPoint.getX() - oppositeHandle.getX()) +
                            (dragPoint.getY() - oppositeHandle.getY()) * (dragPoint.getY() - oppositeHandle.getY()));

          // work out the length of the mid line of the ellipse
          double midLine = distInPlane * Math.cos(segPhi);

          // The handle opposite the dragged one stays fixed. It is the dragged handle reflected
          // through the centre, and both the new centre and the new axis length are measured from
          // it.
          Point2D.Double oppositeHandlePix = this.slicePaneToPixelOf(oppositeHandle, slice);
          double newA;  // new length of the a axis
          double newB;  // new length of the b axis
          Point2D.Double newCentre; // new centre in plane coordinates
          Point2D.Double newCentrePix; // new centre in pixel coordinates
          // midLine is the drag distance projected onto the axis through the fixed handle (the
          // cosine of the angle between drag direction and axis), so sideways motion is ignored.
          // Halving it gives the distance from the fixed handle to the new centre. E.g. fixed
          // handle at (0,0), theta 0, drag to (10,3): midLine is 10 and the new centre is (5,0).
          if (axisHandle instanceof APositiveHandle || axisHandle instanceof ANegativeHandle)
          {
            midLine = midLine / 2.0;
            newB = ellipseROI.getB();

            // new centre lies half way along the a axis
            if (axisHandle instanceof APositiveHandle)
              newCentre = new Point2D.Double(oppositeHandle.getX() + (midLine * Math.cos(theta)),
                                             oppositeHandle.getY() + (midLine * Math.sin(theta)));
            else
              newCentre = new Point2D.Double(oppositeHandle.getX() - (midLine * Math.cos(theta)),
                                             oppositeHandle.getY() - (midLine * Math.sin(theta)));

            newCentrePix = this.slicePaneToPixelOf(newCentre, slice);
            // The new semi-axis is the distance from the fixed handle to the new centre, scaled by
            // each pixel spacing so unequal X and Y spacings are allowed for. The b axis keeps its
            // length.
            double deltaXpix = (newCentrePix.getX() - oppositeHandlePix.getX()) * this.pixelSpacingX;
            double deltaYpix = (newCentrePix.getY() - oppositeHandlePix.getY()) * this.pixelSpacingY;
            newA = Math.sqrt((deltaXpix * deltaXpix) + (deltaYpix * deltaYpix));
          }
          else // b axis handle
          {
            // For the b axis the centre moves perpendicular to theta, along (-sin theta, cos
            // theta), rather than along theta.
            newA = ellipseROI.getA();
            midLine = midLine / 2.0;

            // new centre lies half way along the b axis
            if (axisHandle instanceof BPositiveHandle)
              newCentre = new Point2D.Double(oppositeHandle.getX() - (midLine * Math.sin(theta)),
                                             oppositeHandle.getY() + (midLine * Math.cos(theta)));
            else
              newCentre = new Point2D.Double(oppositeHandle.getX() + (midLine * Math.sin(theta)),
                                             oppositeHandle.getY() - (midLine * Math.cos(theta)));

            newCentrePix = this.slicePaneToPixelOf(newCentre, slice);
            double deltaXpix = (newCentrePix.getX() - oppositeHandlePix.getX()) * pixelSpacingX;
            double deltaYpix = (newCentrePix.getY() - oppositeHandlePix.getY()) * pixelSpacingY;
            newB = Math.sqrt((deltaXpix * deltaXpix) + (deltaYpix * deltaYpix));
          }
          // The centre shift is measured in pixels and scaled by pixel spacing so it can be added
          // to the ROI's own centre coordinates.
          double centreShiftX = (newCentrePix.getX() - centrePix.getX()) * this.pixelSpacingX;
          double centreShiftY = (newCentrePix.getY() - centrePix.getY()) * this.pixelSpacingY;


          List<ROI> dragList = new ArrayList<ROI>(1);
          EllipticalROI newROI = new EllipticalROI(ellipseROI.getCentre().getX() + centreShiftX, ellipseROI.getCentre().getY() + centreShiftY, newA, newB, theta, ellipseROI.getUserColour(), ROIState.SELECTED);
          newROI.setSlice(ellipseROI.getSlice());
          dragList.add((ROI)newROI);
          this.drawROIs(g, dragList);
        }
        else // not an axis handle
        {
          // Only AxisHandle types are expected here. With assertions disabled, any other handle is
          // ignored.
          assert(false) : "unexpected handle type: " + axisHandle;
        }
      }
      catch (NoSliceSelectedException e)
      {
      }
      catch (ROIException e)
      {
      }
    }

    /**
     * Redraws the ROIs, with no ROI being defined.
     * @param g the graphics instance
     */
    void repaintOverlay(Graphics g)
    {
      this.drawROIs(g, (List<ROI>)null);
    }

    /**
     * Rotate a RotatableROI.
     * @param g the graphics instance
     * @param point the selected point
     * @param roi the ROI to rotate
     * @param handle the drag handle
     * @return the new value of theta
     */
    double rotateROI(Graphics g, Point point, RotatableROI roi, Handle handle)
    {
      int slice = ((ROI)roi).getSlice();

      // get centre of ROI
      Point2D centre = this.normalizedRoundTrip(this.normalizedToPixel(roi.getCentre()), slice);
      double centreX = centre.getX();
      double centreY = centre.getY();

      // the centre of the handle represents the angle theta
      Point2D roiPoint = handle.getLocation();
      Point2D paneHandle = this.sliceToPane(roiPoint.getX(), roiPoint.getY(), slice);
      if (paneHandle != null)
      {
        double rotateAngle = 0.0; // total angle of rotation.
        // A CentreHandle gives no rotation. Otherwise the rotation is the change in angle, about
        // the ROI centre, from the handle to the mouse point.
        if (handle instanceof CentreHandle)
        {
          rotateAngle = 0.0;
        }
        else
        {
          double angle1 = Math.atan2(paneHandle.getY() - centreY, paneHandle.getX() - centreX);
          double angle2 = Math.atan2(point.getY() - centreY, point.getX() - centreX);
          rotateAngle = angle2 - angle1;
        }


        // update the new angle
        double newAngle = roi.getTheta() + rotateAngle;
        // Brings the angle back toward [-pi, pi] with a single 2 pi correction, e.g. theta 3.0
        // plus 0.5 gives 3.5, stored as -2.783.
        if (newAngle > Math.PI)
          newAngle -= (Math.PI * 2d);
        if (newAngle < -Math.PI)
          newAngle += (Math.PI * 2d);

        // Set angle in a clone
        RotatableROI clone = (RotatableROI)((ROI)roi).clone();
        // The rotation is applied to a clone so the original ROI is untouched. The clone becomes
        // the only entry in rois for the repaint.
        clone.setTheta(newAngle);

        // Now draw the rotated ROI
        this.rois = new LinkedList<>();
        this.rois.add((ROI)clone);
        this.displayFrame.repaintSlice(slice, true);
        return newAngle;
      }

      // Reached when sliceToPane returns null for the handle. Nothing is drawn, and 0.0 is
      // returned rather than the ROI's current angle.
      return 0.0;
    }

    /**
     * Type text to annotate the image.
     * @param frame the frame in which the image is displayed.
     * @param g the graphics instance
     * @param point the location of the click on the image, or null if a key was pressed.
     * @param snap if true, round the mouse point to the nearest pixel
     * @param key the pressed key
     * @return the text ROI that has been added to the displayed image.
     * @throws NoSliceSelectedException if the point falls outside the image, or the typing of text is cancelled.
     */

    Text typeText(MainDisplayFrame frame, Graphics g, Point point, boolean snap,
             Character key)
      throws NoSliceSelectedException
    {
      // text stays null on every path that commits or cancels, so the finally block then draws
      // with a null list.
      Text text = null;
      try
      {
        if (point != null)
        { // first click != null
          // A non-null rois means a Text is pending from an earlier click, held as its first
          // element.
          if (this.rois != null)
          { // user has clicked again
            Text pendingText = (Text)this.rois.get(0);

            // A second click commits non-empty text. rois is cleared even if addROI throws, so the
            // next click starts a new Text.
            if (pendingText.getAnnotation().length() > 0)
            {
              try
              {
                frame.addROI(pendingText);
                return pendingText;
              }
              finally
              {
                this.rois = null;
              }
            }
            else // no text entered
            {
              this.rois = null;
              throw new NoSliceSelectedException("cancelled");
            }
          } // finished clicking on image
          else
          { // user has first clicked on image
            try
            {
              int slice = getSliceAt(point); // the slice number the ROI is drawn on
              Point2D.Double pointPane = this.slicePaneToPixelOf(this.getPaneCoordsInSlice(point, slice), slice);
              Point2D.Double centre = pointPane;
              // Text snaps by rounding to the nearest whole pixel coordinate, without the
              // snap-to-centre preference that the line and outline tools use.
              if (snap)
                centre = new Point2D.Double((double)Math.round(pointPane.getX()), (double)Math.round(pointPane.getY()));
              text = (Text)Text.getInstance(centre, snap, this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, frame.roiControls.getROIColour(), ROIState.EDITABLE);
              text.setSlice(slice);
            }
            catch (SliceOutOfRangeException e)
            {
              this.rois = null;
              throw new NoSliceSelectedException("clicked outside the image");
            }
            catch (NoSliceSelectedException e)
            {
              this.rois = null;
              throw new NoSliceSelectedException("clicked outside the image");
            }
          }
        } // finished first click != null
        else
        { // first click == null
          // A null point with a null key ends typing without committing.
          if (key == null)
          {
            this.rois = null;
            throw new NoSliceSelectedException("cancelled");
          }
          else
          {
            // if we have clicked on the image then run through this code
            if (this.rois != null && this.rois.size() > 0)
            {
              // Carriage return (0xD) or line feed (0xA) commits non-empty text and cancels empty
              // text.
              Text pendingText = (Text)this.rois.get(0);

              // Check for return events etc.
              if (key == 0xD || key == 0xA)
              { // enter key pressed
                // If text has value commit, otherwise cancel.
                if (pendingText.getAnnotation().length() > 0)
                {
                    try
                    {
                        frame.addROI(pendingText);
                        return pendingText;
                    }
                    finally
                    {
                        this.rois = null;
                     }
                }
                else // no text entered
                {
                  this.rois = null;
                  throw new NoSliceSelectedException("no text entered");
                }
              }
              else
              {
                // Edits are made to a clone, and the clone is what the finally block draws. The
                // pending Text in rois is not changed here.
                text = pendingText.clone();
                String txt = text.getAnnotation();
                // Process backspace if there is text in the string.
                if (key == '\b' && txt.length() > 0)
                { // backspace key pressed
                  text.setAnnotation(txt.substring(0, txt.length() - 1));
                }
                else
                { // Accept only characters.
                  // Backspace on empty text falls through to here and, being a control character,
                  // is ignored along with every other control key.
                  if (!Character.isISOControl(key))
                    text.setAnnotation(txt + key);
                }
                frame.showStatus("text entered: " + "\"" + text.getAnnotation() + "\"");
              } // finished key pressed
            }
            else // click on image before typing text
              throw new NoSliceSelectedException("click on image before typing text");
          }
        } // finished first click == null
      }
      finally
      {
        // Runs on every exit, including exceptions, so the overlay is always redrawn. A null list
        // redraws without any pending text.
        List<ROI> roiList = null;
        if (text != null)
        {
          roiList = new ArrayList<ROI>(1);
          roiList.add(text);
        }
        this.drawROIs(g, roiList);
      }

      // Null means typing is still in progress. A Text is returned only when it is committed.
      return (Text)null;
    }

    /**
     * Define a line ROI.
     * @param frame the frame in which the image is displayed.
     * @param g the graphics instance in which to draw.
     * @param point the location of the click on the image.
     * @param snap if true, round the mouse point to the nearest pixel
     * @param forceClose if true, add the line that has been defined to the image.
     * @throws CancelledException if the line definition is cancelled.
     */
    void defineLine(MainDisplayFrame frame, Graphics g, Point point, boolean snap,
                    boolean forceClose)
      throws CancelledException
    {
      // A null point cancels, discarding any line in progress.
      if (point == null)
      {
        this.rois = null;
        frame.cancelROIDrawing();
        throw new CancelledException("cancelled");
      }
      else if (forceClose)
      {
        // A commit is made only when exactly one LineROI is pending. The copy is EDITABLE and
        // takes the current ROI colour rather than the pending one's.
        if (this.rois != null && this.rois.size() == 1 && this.rois.get(0) instanceof LineROI)
        {
          LineROI roi = (LineROI)this.rois.get(0);
          try
          {
            // create an editable copy
            LineROI newROI =
              new LineROI(roi.getX1(), roi.getY1(),
                roi.getX2(), roi.getY2(), frame.roiControls.getROIColour(), ROIState.EDITABLE);
            newROI.setSlice(roi.getSlice());
            frame.addROI(newROI);
          }
          finally
          {
            this.rois = null;
          }
        }
        else
          frame.showStatus("line ROI not defined");
      }
      else
      {
        int slice = 0;
        Point2D.Double endPoint;
        try
        {
          slice = getSliceAt(point); // the slice number the ROI is drawn on
          endPoint = this.paneToPixelInSlice((Point2D)point, slice);
        }
        catch (SliceOutOfRangeException e)
        {
          frame.showStatus("move mouse inside the slice");
          return;
        }
        catch (NoSliceSelectedException e)
        {
          frame.showStatus("move mouse inside the slice");
          return;
        }
        // With snap-to-centre, a coordinate goes to the middle of its pixel (3.7 becomes 3.5).
        // Otherwise it rounds to the nearest pixel corner (3.7 becomes 4.0).
        if (snap)
        {
          if (ROIPreferencesDialog.getPreferredSnapCentre())
            endPoint = new Point2D.Double(Math.floor(endPoint.getX()) + 0.5d,
                                          Math.floor(endPoint.getY()) + 0.5d);
          else
            endPoint = new Point2D.Double((double)Math.round(endPoint.getX()),
                                          (double)Math.round(endPoint.getY()));
        }
        LineROI roi;
        // With nothing pending, this click becomes the start point: a zero-length line at the
        // click supplies X1, Y1 and the slice.
        if (this.rois == null)
        {
          roi = (LineROI)LineROI.getInstance(endPoint, endPoint,
                                          this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, frame.roiControls.getROIColour(), ROIState.NORMAL);
          roi.setSlice(slice);
        }
        else
        {
          roi = (LineROI)this.rois.get(0);
          // A line cannot span slices. Moving the mouse onto another slice only shows a message.
          if (roi.getSlice() != slice)
          {
            frame.showStatus("move mouse inside the slice");
            return;
          }
        }
        // getX1 and getY1 are normalized coordinates, so they are converted back to pixels before
        // the rubber-band line is rebuilt.
        Point2D.Double startPoint = this.normalizedToPixel(new Point2D.Double(roi.getX1(), roi.getY1()));
        List<ROI> roiList = new ArrayList<ROI>(1);
        ROI drawROI = LineROI.getInstance(startPoint, endPoint,
                                       this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, frame.roiControls.getROIColour(), ROIState.SELECTED);
        drawROI.setSlice(slice);
        roiList.add(drawROI);
        frame.showStatus("defining line, length=" +
                         LocaleIndependentFormats.THREE_DP_FORMAT.format(((LineROI)drawROI).getLength()) +
                         " mm");
        this.drawROIs(g, roiList);
      }
    }

    /**
     * Start editing an IrregularROI.
     *
     * @param irrROI    The IrregularROI to edit.
     * @param vh        The vertex handle.
     * @param frame     The MainDisplayFrame in which the ROI lives.
     * @return true if the vertex was successfully selected, false otherwise.
     */

    boolean startVertexEdit(IrregularROI irrROI, VertexHandle vh, MainDisplayFrame frame)
    {
      Handle[] handles = irrROI.getHandles();
      if (handles != null)
      {
        int i = 0;
        int index = -1;
        // The handle is found by identity, not equals, so vh must be one of the objects returned
        // by getHandles.
        for (Handle h : handles)
        {
          if (vh == h)
          {
            index = i;
            break;
          }
          ++i;
        }
        if (index >= 0)
        {
          // build the outline in progress from the vertices that follow the selected one
          Point2D[] vertices = irrROI.getVertices();
          // The outline keeps every vertex except the selected one, starting just after it and
          // wrapping round, so its open ends are the selected vertex's neighbours. E.g. five
          // vertices with index 2 give the order 3, 4, 0, 1.
          double[] newx = new double[vertices.length - 1];
          double[] newy = new double[vertices.length - 1];
          i = 0;
          for (int j = index + 1; j < vertices.length; j++)
          {
            newx[i] = vertices[j].getX();
            newy[i++] = vertices[j].getY();
          }
          for (int j = 0; j < index; j++)
          {
            newx[i] = vertices[j].getX();
            newy[i++] = vertices[j].getY();
          }
          try
          {
            this.irregularROIInProgress =
                 new IrregularROIInProgress(newx, newy,
                                            irrROI.getUserColour());
            this.irregularROIInProgress.setSlice(irrROI.getSlice());
          }
          catch (ROIException roEx)
          {
            throw new InternalError(roEx.getMessage());
          }
          frame.repaintSlice(irrROI.getSlice(), true);
          // Now hang onto the ROI being edited.
          this.editedIrregularROI = irrROI;
          return true;
        }
        else
          return false;
      }
      else
        return false;

    }
    
    /**
     * Add a new point to an IrregularROI.
     * @param roiClass the class of ROI to create.
     * @param frame the MainDisplayFrame for which this ViewableImage contains the image.
     * @param g the graphics instance in which to draw.
     * @param point the location of the click on the image.
     * @param editing if true, remove points close to the click instead of adding a point.
     * @param snap if true, snap any new point to the nearest pixel.
     */
    void addIrregularPoint(Class roiClass,
                           MainDisplayFrame frame,
                           Graphics g,
                           Point point,
                           boolean editing,
                           boolean snap)
    {
      try
      {
        this.addIrregularPointInternal(roiClass, frame, g, point, editing, snap, false);
      }
      catch (ROIException ex)
      {
      }
      catch (NoSliceSelectedException ex)
      {
      }
      catch (CancelledException ex)
      {
      }
    }

    /**
     * Internal routine to add a new point to an IrregularROI.
     * @param roiClass the class of ROI to create.
     * @param frame the MainDisplayFrame for which this ViewableImage contains the image.
     * @param g the graphics instance in which to draw.
     * @param point the location of the click on the image, or null to cancel.
     * @param editing if true, remove points close to the click instead of adding a point.
     * @param snap if true, snap any new point to the nearest pixel.
     * @param forceClose if true, complete the ROI.
     */
    void addIrregularPointInternal(Class roiClass,
                                   MainDisplayFrame frame,
                                   Graphics g,
                                   Point point,
                                   boolean editing,
                                   boolean snap,
                                   boolean forceClose)
      throws NoSliceSelectedException, ROIException, CancelledException
    {
      if (point == null)
      {
        this.irregularROIInProgress = null;
        // A cancelled edit puts the original ROI back in EDIT_OUTLINE state. A
        // DuplicateROIException means it is already present and is ignored.
        if (this.editedIrregularROI != null)
        { // editing was cancelled. We need to put the original ROI
          // back on the slice.
          this.editedIrregularROI.setState(ROIState.EDIT_OUTLINE);
          try
          {
            this.addROI(this.editedIrregularROI, false);
          }
          catch (DuplicateROIException dupEx)
          {
          }
          this.editedIrregularROI = null;
        }
        frame.cancelROIDrawing();
        throw new CancelledException("cancelled");
      }
      else
      {
        // Closing takes precedence over deleting points.
        if (forceClose && editing)
          editing = false; // can't do both

        int slice = 0;
        Point2D.Double pointInImage;
        Point2D anchorPoint; // anchor point in image pixels
        try
        {
          slice = getSliceAt(point); // the slice number the ROI is drawn on
          pointInImage = this.paneToPixelInSlice((Point2D)point, slice);
        }
        catch (SliceOutOfRangeException e)
        {
          // A close click outside the image discards the whole outline rather than leaving it half
          // finished.
          if (forceClose)
          {
            frame.cancelROIDrawing();
            this.irregularROIInProgress = null;
          }
          throw new NoSliceSelectedException("clicked outside the image");
        }
        catch (NoSliceSelectedException e)
        {
          if (forceClose)
          {
            frame.cancelROIDrawing();
            this.irregularROIInProgress = null;
          }
          throw new NoSliceSelectedException("clicked outside the image");
        }
        // Snapping applies only when adding, so a deletion click is compared with the unsnapped
        // point.
        if (snap && !editing)
        {
          if (ROIPreferencesDialog.getPreferredSnapCentre())
            pointInImage = new Point2D.Double(Math.floor(pointInImage.getX()) + 0.5d,
                                              Math.floor(pointInImage.getY()) +
                                              0.5d);
          else
            pointInImage = new Point2D.Double((double)Math.round(pointInImage.getX()),
                                              (double)
                                              Math.round(pointInImage.getY()));
        }
        Point2D pointPixelCentre = this.pixelToNormalized(pointInImage);
        if (this.irregularROIInProgress == null)
        {
          // A single point cannot be closed into an ROI. With editing on and no outline, the click
          // does nothing.
          if (forceClose) // don't permit this
            throw new NoSliceSelectedException("finished on first point");

          if (!editing)
          {
            // first point
            this.irregularROIInProgress =
                 new IrregularROIInProgress(new double[]
                                            {pointPixelCentre.getX()},
                                            new double[]
                                            {pointPixelCentre.getY()},
                                            frame.roiControls.getROIColour());
            this.irregularROIInProgress.setSlice(slice);
            anchorPoint = pointPixelCentre;
            this.repaintLine(anchorPoint, pointPixelCentre, slice);
          }
        }
        else
        {
          if (slice != this.irregularROIInProgress.getSlice())
            throw new NoSliceSelectedException("click inside the slice");

          // work out if new point is added to head or tail
          int head;
          Point2D headPoint =
               this.irregularROIInProgress.getVertex(0);
          Point2D tailPoint =
               this.irregularROIInProgress.getVertex(this.irregularROIInProgress.getNPoints() - 1);
          // The head is chosen only when it is clearly nearer: its distance must be under two
          // thirds of the tail distance. E.g. with the tail 9 away, the head must be under 6 away;
          // otherwise the point goes on the tail.
          if (headPoint.distance(pointPixelCentre) <
              tailPoint.distance(pointPixelCentre) / 1.5)
          {
            head = 1;
            anchorPoint = headPoint;
          }
          else
          {
            head = 0;
            anchorPoint = tailPoint;
          }
          // The anchor is converted back to pane coordinates so it can be compared with the raw
          // mouse point against the pick distance.
          Point2D anchorPointRnd =
               this.roundTripPoint(anchorPoint, slice);

          if (editing)
          {
            // Vertices are removed from the chosen end for as long as the new end stays within
            // pick distance of the click, so one click can delete several close vertices. The line
            // to each vertex is repainted before that vertex is removed.
            while ((anchorPointRnd.distance(point) < FilePermissions.PICK_DISTANCE) && this.irregularROIInProgress.getNPoints() > 0)
            {
              if (this.irregularROIInProgress.getNPoints() > 1)
              {
                if (head != 0)
                {
                  this.repaintLine(anchorPoint,
                                   this.irregularROIInProgress.
                                   getVertex(1), slice);
                  anchorPoint = this.irregularROIInProgress.
                                    getVertex(1);
                }
                else
                {
                  this.repaintLine(anchorPoint,
                                   this.irregularROIInProgress.
                                   getVertex(this.irregularROIInProgress.
                                             getNPoints() - 2), slice);
                  anchorPoint = this.irregularROIInProgress.
                                getVertex(this.irregularROIInProgress.
                                          getNPoints() - 2);
                }
                anchorPointRnd = this.roundTripPoint(anchorPoint, slice);
              }
              else // a single point remains, so the anchor is the point itself.
              {
                this.repaintLine(anchorPoint, anchorPoint, slice);
              }
              if (head != 0)
                this.irregularROIInProgress.removeFirstVertex();
              else
                this.irregularROIInProgress.removeLastVertex();
            }
            // Deleting every vertex discards the outline, so the next click starts a new one.
            if (this.irregularROIInProgress.getNPoints() == 0)
              this.irregularROIInProgress = null;
          }
          else if ( (anchorPoint.distance(pointPixelCentre) >= 0.5 * (this.pixelSpacingX + this.pixelSpacingY)/2.0) || forceClose)
          {
            // A new point must be at least half the mean pixel spacing from the anchor, e.g.
            // spacings 0.8 and 1.2 give 0.5. Closing skips this test.
            if (!forceClose)
            {
              if (head != 0)
              {
                this.irregularROIInProgress.insertVertex(pointPixelCentre);
              }
              else
              {
                this.irregularROIInProgress.appendVertex(pointPixelCentre);
              }
            }
            else // forceClose
            { // complete the outline
              try
              {
                Point2D[] vertices =
                     irregularROIInProgress.getVertices();

                // The vertices are copied into new points so the finished ROI shares none with the
                // outline in progress.
                List<Point2D> ptList = new ArrayList<Point2D>(vertices.length);
                for (Point2D pt : vertices)
                {
                  ptList.add(new Point2D.Double(pt.getX(), pt.getY()));
                }
                ROI newROI;
                // CurvedLineROI is tested first by exact class. Any other IrregularROI subtype is
                // built as a plain IrregularROI.
                if (roiClass == CurvedLineROI.class)
                  newROI = new CurvedLineROI(ptList, ROIState.EDIT_OUTLINE);
                else if (IrregularROI.class.isAssignableFrom(roiClass))
                  newROI = new IrregularROI(ptList, ROIState.EDIT_OUTLINE);
                else
                  throw new InternalError("couldn't create ROI of class "
                                          + roiClass.getSimpleName());
                newROI.setSlice(this.irregularROIInProgress.getSlice());
                newROI.setUserColour(frame.roiControls.getROIColour());
                // editedIrregularROI is null when a new outline was drawn rather than an existing
                // one edited.
                frame.replaceROI(newROI, this.editedIrregularROI);
              }
              finally
              {
                // Drawing state is cleared even if creating or replacing the ROI fails.
                this.irregularROIInProgress = null;
                this.editedIrregularROI = null;
              }

            }
            this.repaintLine(anchorPoint, pointPixelCentre, slice);
          }
        }
      }
    }

    /**
     * Called when a mouse click is received which is interpreted as a click on a spline ROI.
     *
     * @param frame   the frame in which the image is displayed.
     * @param g       the graphics instance in which to draw.
     * @param point   the point at which the mouse was clicked, in pane coordinates. If null, any
     *                open spline will be cancelled.
     * @param undo    if true, remove the last point.
     * @param snap    if true, snap any new point to the nearest pixel.
     */
    void clickSpline(MainDisplayFrame frame,
                             Graphics g,
                             Point point,
                             boolean undo,
                             boolean snap)
     {
       try
       {
         // Called with forceClose and finish both false, so a click here only adds or removes
         // knots.
         this.handleSplineClick(frame, g, point, undo, snap, false, false);
       }
       catch (ROIException rEx)
       {
         frame.showStatus(rEx.getMessage());
       }
       catch (CancelledException ce)
       {
         frame.showStatus(ce.getMessage());
       }
     }

    /**
     * Handles a mouse click that is interpreted as a click on a spline ROI.
     *
     * @param frame   the frame in which the image is displayed.
     * @param g       the graphics instance in which to draw.
     * @param point   the point at which the mouse was clicked, in pane coordinates. If null, any
     *                open spline will be cancelled.
     * @param undo    if true, remove the last point.
     * @param snap    if true, snap any new point to the nearest pixel.
     * @param forceClose If true, make a closed spline.
     * @param finish  If true, finish the spline.
     * @throws ROIException if a problem occurs creating the spline.
     * @throws CancelledException if drawing a SplineROI was cancelled.
     */
    void handleSplineClick(MainDisplayFrame frame,
                             Graphics g,
                             Point point,
                             boolean undo,
                             boolean snap,
                             boolean forceClose,
                             boolean finish)
      throws ROIException, CancelledException
    {
      if (point == null)
      {
        this.splineROI = null;
        frame.cancelROIDrawing();
        throw new CancelledException("cancelled");
      }
      int slice = 0;
      Point2D.Double pointInImage;
      try
      {
        slice = getSliceAt(point); // the slice number the ROI is drawn on
        pointInImage = this.paneToPixelInSlice((Point2D)point, slice);
      }
      catch (SliceOutOfRangeException e)
      {
        // Clicks outside the image are ignored without a message. The finally block is not
        // reached, so no repaint happens.
        return;
      }
      catch (NoSliceSelectedException e)
      {
        return;
      }
      // Finishing takes precedence over undo.
      if (finish)
        undo = false;
      try
      {
        if (snap && !undo)
        { // snap to the nearest pixel
          if (ROIPreferencesDialog.getPreferredSnapCentre())
            pointInImage = new Point2D.Double(Math.floor(pointInImage.getX()) + 0.5d,
                                              Math.floor(pointInImage.getY()) +
                                              0.5d);
          else
            pointInImage = new Point2D.Double((double)Math.round(pointInImage.getX()),
                                              (double)
                                              Math.round(pointInImage.getY()));
        }
        Point2D pointPixelCentre = this.pixelToNormalized(pointInImage);
        if (this.splineROI == null)
        {
          // A spline cannot be finished before its first knot. With undo on and no spline, the
          // click does nothing.
          if (finish) // don't permit this
            throw new CancelledException("cancelled");

          if (!undo)
          {
            // first point
            this.splineROI =
                 new SplineROI(new double[]
                                            {pointPixelCentre.getX()},
                                            new double[]
                                            {pointPixelCentre.getY()},
                                            false,
                                            frame.roiControls.getROIColour(), ROIState.EDIT_OUTLINE, false);
            this.splineROI.setSlice(slice);
          }
        }
        else
        {
          // A click on another slice only shows a message, and the spline stays as it is.
          if (slice != this.splineROI.getSlice())
            frame.showStatus("click inside the slice");
          else
          {
            // work out if new point is added to head or tail
            int head;
            Point2D anchorPoint; // anchor point in image pixels
            Point2D headPoint =
                 this.splineROI.getKnotPoint(0);

            Point2D tailPoint =
                 this.splineROI.getKnotPoint(this.splineROI.getNPoints() - 1);
            // This is the same two-thirds rule as for irregular outlines: the head is used only
            // when clearly nearer than the tail.
            if (headPoint.distance(pointPixelCentre) <
                tailPoint.distance(pointPixelCentre) / 1.5)
            {
              head = 1;
              anchorPoint = headPoint;
            }
            else
            {
              head = 0;
              anchorPoint = tailPoint;
            }
            Point2D anchorPointRnd =
                 this.roundTripPoint(anchorPoint, slice);

            if (undo) // remove selected point
            {
              // Knots are removed from the chosen end while the new end stays within pick distance
              // of the click. A spline emptied this way is discarded.
              while ( (anchorPointRnd.distance(point) < FilePermissions.PICK_DISTANCE) &&
                     this.splineROI.getNPoints() > 0)
              {
                if (this.splineROI.getNPoints() > 1)
                {
                  if (head != 0)
                  {
                    this.repaintLine(anchorPoint, this.splineROI.getKnotPoint(1),
                                     slice);
                    anchorPoint = this.splineROI.getKnotPoint(1);
                  }
                  else
                  {
                    this.repaintLine(anchorPoint,
                                     this.splineROI.getKnotPoint(this.splineROI.getNPoints() -
                        2), slice);
                    anchorPoint = this.splineROI.getKnotPoint(this.splineROI.getNPoints() -
                        2);
                  }
                  anchorPointRnd = this.roundTripPoint(anchorPoint, slice);
                }
                else // a single point remains
                {
                  this.repaintLine(anchorPoint, anchorPoint, slice);
                }
                if (head != 0)
                  this.splineROI.removeFirstKnotPoint();
                else
                  this.splineROI.removeLastKnotPoint();
              }
              if (this.splineROI.getNPoints() == 0)
                this.splineROI = null;
            }
            else if ( (anchorPoint.distance(pointPixelCentre) >= 1.0 * (this.pixelSpacingX + this.pixelSpacingY)/2.0) || finish)
            { // don't add points too close to each other, unless we're finishing
              // Unlike irregular outlines, the minimum knot spacing is a whole mean pixel spacing,
              // e.g. 1.0 for spacings 0.8 and 1.2. Finishing skips this test.
              if (!finish)
              {
                // The spline is rebuilt with the new knot at the front or back. E.g. knots A, B, C
                // with the head chosen give P, A, B, C; with the tail, A, B, C, P.
                Point2D[] knots = this.splineROI.getKnotPoints();
                double[] xKnots = new double[knots.length+1];
                double[] yKnots = new double[knots.length+1];
                int skip = 0;
                if (head != 0)
                {
                  xKnots[0] = pointPixelCentre.getX();
                  yKnots[0] = pointPixelCentre.getY();
                  skip = 1;
                }
                else
                {
                  xKnots[knots.length] = pointPixelCentre.getX();
                  yKnots[knots.length] = pointPixelCentre.getY();
                }
                for (int i = 0; i < knots.length; ++i)
                {
                  xKnots[i+skip] = knots[i].getX();
                  yKnots[i+skip] = knots[i].getY();
                }
                this.splineROI =
                  new SplineROI(xKnots,
                      yKnots,
                      false,
                      frame.roiControls.getROIColour(), ROIState.EDIT_OUTLINE, false);
                this.splineROI.setSlice(slice);
              }
              else // finishing spline
              {
                try
                {
                  // put on the screen
                  if (forceClose)
                  {
                    // A closed spline is added as this same instance. An open one is wrapped in a
                    // new OpenSplineROI.
                    this.splineROI.close();
                    frame.addROI(this.splineROI);
                  }
                  else
                  {
                    OpenSplineROI open = new OpenSplineROI(this.splineROI);
                    open.setSlice(this.splineROI.getSlice());
                    frame.addROI(open);
                  }
                }
                finally
                {
                  this.splineROI = null;
                }
              }
            }
          }
        }
      }
      finally
      {
        // Repaints the slice after every click that got past the slice lookup, including ones that
        // throw.
        if (frame != null)
          frame.repaintSlice(slice, true);
      }
    }



}
