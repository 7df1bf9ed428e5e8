package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.HollowROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Point3d;

/**
 * Image shown in a display frame, holding its slices, layout, ROIs and the state for the current
 * erase, drag-select, intensity profile and orthogonal-view cursor. Temporary marks (drag
 * rectangle, profile line and markers, cursor) are drawn in XOR mode, so drawing the same shape
 * twice in the same place erases it again.
 */
public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer {

    /**
     * The background colour to use for pixels outside the image.
     */
    protected static final Color backgroundColour = Color.BLACK;

    /**
     * The color to use for drawing eraser points.
     */
    private final static Color eraseColour = Color.WHITE;

    /**
     * The XOR colour used when drawing the profile line and its markers.
     */
    private final static Color highlightColour2 = Color.RED;

    /**
     * The color to use for highlighting parts of the image.
     */
    private final static Color dragColour = Color.RED;

    /**
     * Default stroke used for drawing.
     */
    public static BasicStroke defaultStroke = new BasicStroke(1f);

    /**
     * The size of the handles, in screen pixels; an odd integer.
     */
    private final static int handleSize = 11;

    /**
     * The size of the handles with UI scaling applied.
     */
    private final static int scaledHandleSize = UIScaling.scaleOddInt(handleSize);

    /**
     * Kept separately from the slices array; its use is not shown here.
     */
    final ViewableSlice blankSlice;

    // -----------------------------------------------------------------
    // Data members
    // -----------------------------------------------------------------

    final PixelDataType pixelDataType;      // the data type of the image pixels
    private final ColourMapping colourMapping;

    /**
     * Monitor used for synchronisation.
     */
    protected final Object lock = new Object();

    /**
     * Histogram for the image.
     */
    protected Histogram histogram2 = null;

    /**
     * The parent display frame.
     */
    protected final ImageDisplayFrame displayFrame;

    private final int imageWidth;      // the width of the image
    private final int imageHeight;     // the height of the image
    private final float pixelSpacingX; // the x pixel spacing
    private final float pixelSpacingY; // the y pixel spacing
    /**
     * Boxed, so it may be null.
     */
    private final Float sliceOffset;

    /**
     * Methods that use this in coordinate conversions catch NoSliceSelectedException for the case
     * where no slice is selected.
     */
    protected Integer selectedSlice = null;     // the selected image slice number, or null if one is not set

    final ViewableSlice[] slices;       // the slices

    ImageLayout layout;    // the current image layout

    /**
     * startProfileDrag and updateCursorPosition do nothing while this is non-null.
     */
    List<ROI> rois = null;

    /**
     * startProfileDrag and updateCursorPosition do nothing while this is non-null.
     */
    private Point3d pointerPosition = null;

    /**
     * Non-null only while an erase is in progress. It holds the path in image pixels and the slice
     * it started in. It is reset to null when the erase ends or is applied.
     */
    private ROIErasePoints erasePoints = null;

    int currentFrame;

    /**
     * The rectangle being used for drag operations.
     */
    private DragRectangle dragRectangle = null;

    // variables used for profiles
    private Point2D.Double dragPoint = null; // the location of the profile line as normalized coordinates

    /**
     * Set by setProfilePosition. It is cleared by updateProfile, and by getProfileScreenPoint when
     * the cursor cannot be placed on screen.
     */
    Double cursorValue = null;  // the position of the profile cursor along the line

    /**
     * Stored in normalized coordinates, so it stays valid when the layout or zoom changes.
     */
    private Point2D.Double cursorPosition = null; // the location of the cursor for use in OrthogonalViews

    /**
     * Repaints the line between two points in the image coordinates.
     *
     * @param start The first point in image coordinates.
     * @param end   The second point in image coordinates.
     * @param slice The slice number for which the coordinates are valid.
     */
    private void repaintLine(final Point2D start, final Point2D end, final int slice) {
        // Both ends are mapped to pane coordinates before the repaint area is worked out.
        final Point2D startPane = roundTripPoint(start, slice);
        final Point2D endPane = roundTripPoint(end, slice);

        int x1 = (int) startPane.getX();
        int y1 = (int) startPane.getY();
        int x2 = (int) endPane.getX();
        int y2 = (int) endPane.getY();

        // The rectangle is anchored at the smaller coordinate on each axis so its width and height
        // are never negative. For example, start (10,20) and end (4,30) give dx=6, x1=4, dy=10,
        // y1=20.
        int dx = x2 - x1;
        if (dx < 0) {
            dx *= -1;
            x1 = x2;
        }
        int dy = y2 - y1;
        if (dy < 0) {
            dy *= -1;
            y1 = y2;
        }

        final int margin = UIScaling.scaleInt(3); // to redraw bits of line outside box
        final int size = UIScaling.scaleInt(6); // screen pixels

        // Pads the box by the margin on every side so the stroke width and end caps are redrawn.
        // At UI scale 1 the example above gives the rectangle (1,17,12,16).
        final Rectangle rectangle = new Rectangle(x1 - margin, y1 - margin, dx + size, dy + size);
        this.displayFrame.scrollableDisplay.getDisplayComponent().repaint(rectangle);
    }


    /**
     * Erases parts of an irregular ROI using an eraser tool of radius <code>eraseRadius</code>.
     *
     * @param irregularROI the ROI to erase.
     * @param eraseRadius  radius of the eraser.
     * @return a List of new IrregularROIs
     */
    List<ROI> eraseIrregularROI(final IrregularROI irregularROI, final int eraseRadius) {

        final Rectangle rectangle = this.getSliceRectangle(irregularROI.getSlice());
        // Converts the eraser radius in screen pixels to the units passed to erasePoints. It uses
        // only the x spacing and the ratio of the slice's on-screen width to the pane width. For
        // example, radius 5, spacing 0.5, slice width 256 and pane width 512 give 5*2*0.5*256/512
        // = 2.5.
        final float pixelRadius =
                (float) (eraseRadius *
                         2 * this.pixelSpacingX *
                         rectangle.getWidth() / this.layout.getPaneWidth()
                        );

        // The finally block restores the cursors and discards the erase path even if erasing
        // throws. A failed erase therefore cannot be retried with the same path.
        try {
            this.displayFrame.busyCursors();
            List<IrregularROI> newIrregularROIs = irregularROI.erasePoints(this.erasePoints,
                                                                           pixelRadius,
                                                                           this.imageWidth,
                                                                           this.imageHeight,
                                                                           this.pixelSpacingX,
                                                                           this.pixelSpacingY
                                                                          );
            // copy into a list of ROIs
            final List<ROI> newROIs = new LinkedList<>();
            for (final IrregularROI newIrregularROI : newIrregularROIs) {
                newROIs.add(newIrregularROI);
            }
            return newROIs;
        } finally {
            this.displayFrame.readyCursors();
            this.erasePoints = null;
        }
    }

    /**
     * Erase across the image from a starting point.
     *
     * @param g         the graphics object to draw onto.
     * @param pane      the pane point, e.g. from a mouse event.
     * @param eraseSize the size of the eraser.
     * @throws com.velsavia.imagedisplay.NoSliceSelectedException if the point moves outside the slice or the image
     */
    void eraseAlongPath(final Graphics g, final Point pane, final int eraseSize)
            throws com.velsavia.imagedisplay.NoSliceSelectedException {

        // A null pane marks the end of the erase. The path is dropped and the frame is told to
        // finish.
        this.currentFrame = eraseSize;

        if (pane == null) {

            this.erasePoints = null;
            this.displayFrame.endErase();
            return;

        } else { // erase this point

            final Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(ViewableImage.eraseColour);
            // Stroke width is twice eraseSize, so eraseSize acts as the radius. Round caps and
            // joins give a smooth swept band.
            final BasicStroke lineStroke = new BasicStroke(eraseSize * 2,
                                                           BasicStroke.CAP_ROUND,
                                                           BasicStroke.JOIN_ROUND
            );
            g2d.setStroke(lineStroke);

            try {

                final int sliceNumber = this.getSliceAt(pane);
                // The eraser path is stored in image pixel coordinates, so it stays correct
                // whatever the pane scaling.
                final Point2D.Double imagePixel = this.slicePaneToPixelOf(this.pixelToPane(pane, sliceNumber), sliceNumber);

                // A zero-length line with a round cap paints a filled dot at the start point.
                if (this.erasePoints == null) { // we've just started erasing
                    this.erasePoints = new ROIErasePoints(imagePixel, sliceNumber);
                    // erase a dot at the start point
                    g2d.drawLine((int) Math.round(pane.getX()), (int) Math.round(pane.getY()),
                                 (int) Math.round(pane.getX()), (int) Math.round(pane.getY())
                                );

                } else { // we've just moved the mouse while erasing

                    // An erase path must stay in one slice. Leaving the slice aborts with an
                    // exception rather than joining points across slices.
                    if (sliceNumber != this.erasePoints.slice) {
                        throw new com.velsavia.imagedisplay.NoSliceSelectedException("mouse moved outside slice");
                    }
                    final Point2D lastImagePixel = this.erasePoints.get(this.erasePoints.size() - 1);
                    final Point2D lastPixel = this.screenToImagePoint(lastImagePixel, this.erasePoints.slice);
                    // Points closer than a quarter of the summed pixel spacings are skipped. This
                    // keeps the path from filling with near-duplicate points. With both spacings
                    // 1.0 the threshold is (0.5*2)/2 = 0.5.
                    if (lastImagePixel.distance(imagePixel) < (0.5 * (this.pixelSpacingX + this.pixelSpacingY)) / 2d) {
                        return; // not moved enough
                    }

                    // now work out where on pane the last point was
                    final Point2D lastScreen = this.sliceToPane((int) lastPixel.getX(),
                                                                (int) lastPixel.getY(),
                                                                this.erasePoints.slice
                    );

                    // If the last point cannot be mapped back onto the pane, nothing is drawn and
                    // the new point is not recorded.
                    if (lastScreen == null) {
                        return; // can't get the last point on screen
                    }

                    // draw eraser line
                    g2d.drawLine((int) lastScreen.getX(), (int) lastScreen.getY(), (int) pane.getX(), (int) pane.getY());

                    // The point is added only after the line is drawn, so the next move draws from
                    // this point.
                    this.erasePoints.add(imagePixel);

                }
            } catch (SliceOutOfRangeException e) {
                // A point outside every slice is reported as NoSliceSelectedException, so callers
                // handle one exception type.
                throw new com.velsavia.imagedisplay.NoSliceSelectedException("erase outside image");
            }
        }
    }

    /**
     * Updates the dragging rectangle.
     * If the point given is null, then the <code>dragRectangle</code> instance variable is set to null.
     *
     * @param pane the point to update the rectangle to.
     * @param g    the graphics object to use for drawing.
     */
    void updateDragRectangle(final Point pane, final Graphics g) {

        // clear the existing dragRectangle
        this.drawDragRectangle(g);

        // The old rectangle is drawn again first. In XOR mode this erases it before the update
        // below changes its geometry. The same XOR draw at the end paints the new one.
        if (pane != null) {  // we have a new point

            // now update the dragRectangle
            try {
                final int sliceNumber = this.getSliceAt(pane);

                // The rectangle is kept in image pixels of the slice where the drag started.
                final Point2D pixel = this.paneToPixelInSlice(pane, sliceNumber);
                if (this.dragRectangle == null) {
                    // we've just started dragging
                    this.dragRectangle = new DragRectangle(
                            this,
                            pixel.getX(),
                            pixel.getY(),
                            0.0,
                            0.0,
                            sliceNumber
                    );
                } else { // we are continuing to drag
                    // Moves into another slice are ignored, so the rectangle keeps its last extent
                    // in the original slice.
                    if (sliceNumber == this.dragRectangle.slice) { // drag rectangle is in same slice
                        // Width and height may become negative when dragging up or left. They are
                        // normalized on release and when drawing.
                        this.dragRectangle.setRect(this.dragRectangle.getX(),
                                                   this.dragRectangle.getY(),
                                                   pixel.getX() - this.dragRectangle.getX(),
                                                   pixel.getY() - this.dragRectangle.getY()
                                                  );
                    }
                }
            } catch (com.velsavia.imagedisplay.NoSliceSelectedException ignored) {
            } catch (SliceOutOfRangeException ignored) {
            }

        } else { // mouse button has been released; select parts of ROIs in rectangle

            // On release the rectangle is normalized first, because Rectangle2D.contains returns
            // false for a rectangle with negative width or height.
            if (this.dragRectangle != null) {

                // ensure the rectangle is the right way up
                double x1 = this.dragRectangle.getX();
                double y1 = this.dragRectangle.getY();
                double width = this.dragRectangle.getWidth();
                double height = this.dragRectangle.getHeight();
                if (width < 0d) {
                    x1 += width;
                    width *= -1d;
                }
                if (height < 0d) {
                    y1 += height;
                    height *= -1d;
                }
                this.dragRectangle.setRect(x1, y1, width, height);

                final List<ROI> rois = this.slices[this.dragRectangle.slice].getActiveROIs();
                if (rois != null) {

                    // see if we're in edit mode
                    ROIToolkitDialog roiToolkitDialog = null;
                    if (this.displayFrame instanceof MainDisplayFrame) {
                        roiToolkitDialog = ((MainDisplayFrame) this.displayFrame).roiToolkitDialog;
                    }

                    for (final ROI roi : rois) {

                        boolean inside = false;
                        if (roi instanceof Marker) {
                            final Marker marker = (Marker) roi;
                            // Marker positions are in mm and are converted to pixels before the
                            // containment test.
                            if (this.dragRectangle.contains(new Point2D.Double(ROI.mmPosToPix(marker.getX(), this.pixelSpacingX, this.imageWidth),
                                                                               ROI.mmPosToPix(marker.getY(), this.pixelSpacingY, this.imageHeight)
                                                                              )
                                                           )
                            ) {
                                inside = true;
                            }
                        } else if (roi instanceof LineROI) {
                            final LineROI lineROI = (LineROI) roi;
                            // A line ROI counts as inside only when both of its endpoints lie in
                            // the rectangle.
                            if (this.dragRectangle.contains(new Point2D.Double(ROI.mmPosToPix(lineROI.getX1(),
                                                                                              this.pixelSpacingX,
                                                                                              this.imageWidth
                                                                                             ),
                                                                               ROI.mmPosToPix(lineROI.getY1(),
                                                                                              this.pixelSpacingY,
                                                                                              this.imageHeight
                                                                                             )
                                                                              )
                                                           ) &&
                                this.dragRectangle.contains(new Point2D.Double(ROI.mmPosToPix(lineROI.getX2(),
                                                                                              this.pixelSpacingX,
                                                                                              this.imageWidth
                                                                                             ),
                                                                               ROI.mmPosToPix(lineROI.getY2(),
                                                                                              this.pixelSpacingY,
                                                                                              this.imageHeight
                                                                                             )
                                                                              )
                                                           )
                            ) {
                                inside = true;
                            }
                        } else { // use a simple bounding rectangle
                            // Any other ROI counts as inside only when its whole bounding
                            // rectangle lies in the rectangle.
                            if (this.dragRectangle.contains(roi.getBoundingRectangle(this.imageWidth,
                                                                                     this.imageHeight,
                                                                                     this.pixelSpacingX,
                                                                                     this.pixelSpacingY
                                                                                    )
                                                           )
                            ) {
                                inside = true;
                            }
                        }
                        if (inside) {
                            // In edit mode, enclosed ROIs become editable rather than merely
                            // selected.
                            if (roiToolkitDialog != null && roiToolkitDialog.isEditMode()) {
                                roi.setState(ROIState.EDITABLE);
                            } else {
                                roi.setState(ROIState.SELECTED);
                            }
                            // Each changed ROI has its new state propagated individually.
                            this.propagateROIState(roi);
                        }
                    }
                    // flush any cached ROI data and redisplay the ROIs
                    this.slices[this.dragRectangle.slice].clearOverlay();
                    final Rectangle rectangle = this.sliceRectangle(this.dragRectangle.slice);
                    if (rectangle != null) {
                        this.displayFrame.scrollableDisplay.getDisplayComponent().repaint(rectangle);
                    }

                    // if this is a MasterMainDisplayFrame, replicate change in linked images
                    if (this.displayFrame instanceof MasterMainDisplayFrame) {
                        final MasterMainDisplayFrame masterMainDisplayFrame =
                                (MasterMainDisplayFrame) this.displayFrame;
                        // The change is copied to linked frames only when both the link state and
                        // the ROI lock allow it.
                        if (LinkState.LinkStateButton.Main.getSharedState().cycleState() && ROILockButton.isLocked()) {
                            // all linked images move together and ROI lock is on
                            for (MainDisplayFrame frame : masterMainDisplayFrame.getFrames()) {
                                frame.refreshSliceROIs(this.dragRectangle.slice, true);
                            }
                        }
                    }
                } // if ROIs found
            } // if drag rectangle found
            // Cleared for both a completed and an empty drag, so the final draw below paints
            // nothing after release.
            this.dragRectangle = null;
        }

        // draw new rectangle
        this.drawDragRectangle(g);

    } // updateDragRectangle()

    /**
     * Ends a drag; clears up the drag rectangle.
     *
     * @param g the graphics object to be used for drawing.
     */
    void endDragRectangle(final Graphics g) {
        try {
            this.drawDragRectangle(g);
        } finally {
            // Cleared in a finally block so a failed erase draw cannot leave a stale rectangle
            // behind.
            this.dragRectangle = null;
        }
    }

    /**
     * Draws the drag rectangle in any current pane.
     *
     * @param g the graphics object to be used for the drawing.
     */
    private void drawDragRectangle(final Graphics g) {

        if (this.dragRectangle != null) {
            final Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(dragColour);
            // XOR mode makes each call toggle the rectangle on and off. Callers pair the calls to
            // erase and redraw it.
            g2d.setXORMode(Color.GRAY);
            final Stroke oldStroke = g2d.getStroke();
            // Dash lengths of 5 and 4 are scaled with the UI so the pattern looks the same at any
            // scale.
            final BasicStroke stroke = new BasicStroke(UIScaling.getScaledLineThickness(),
                                                       BasicStroke.CAP_SQUARE,
                                                       BasicStroke.JOIN_BEVEL,
                                                       1.0f,
                                                       new float[]{5.0f * UIScaling.UI_SCALE,
                                                                   4.0f * UIScaling.UI_SCALE},
                                                       0.0f);
            g2d.setStroke(stroke);
            double x1 = this.dragRectangle.getX();
            double y1 = this.dragRectangle.getY();
            double width = this.dragRectangle.getWidth();
            double height = this.dragRectangle.getHeight();
            // Negative extents from dragging up or left are flipped so the two corners map to the
            // top-left and bottom-right points.
            if (width < 0d) {
                x1 += width;
                width *= -1d;
            }
            if (height < 0d) {
                y1 += height;
                height *= -1d;
            }
            final Point2D p1 = this.normalizedRoundTrip(new Point2D.Double(x1, y1),
                                                        this.dragRectangle.slice
                                                       );
            final Point2D p2 = this.normalizedRoundTrip(new Point2D.Double(x1 + width, y1 + height),
                                                        this.dragRectangle.slice
                                                       );
            // Nothing is drawn if either corner cannot be mapped to the pane.
            if (p1 != null && p2 != null) {
                final Shape shape = new Rectangle2D.Double(p1.getX(),
                                                           p1.getY(),
                                                           p2.getX() - p1.getX(),
                                                           p2.getY() - p1.getY()
                                                          );
                g2d.draw(shape);
            }
            // The caller's stroke is restored. The colour and XOR mode are left as set.
            g2d.setStroke(oldStroke);
        }
    }

    /**
     * Joins ROIs.
     *
     * @param selectedROIs A List of ROIs to join.
     * @return a List of joined ROIs.
     * @throws ROIException if the ROIs are not in the same slice.
     */
    List<ROI> joinROIs(List<ROI> selectedROIs) throws ROIException {

        // first check that we can join them
        final int slice = selectedROIs.get(0).getSlice();
        // All ROIs must lie in the slice of the first one. An empty list fails at get(0) before
        // this check.
        for (int i = 1; i < selectedROIs.size(); i++) {
            if (selectedROIs.get(i).getSlice() != slice) {
                throw new ROIException("cannot join ROIs in that are in different image slices");
            }
        }
        try {
            this.displayFrame.busyCursors();

            final List<ROI> joinedROIs = ROI.join(selectedROIs);
            if (joinedROIs.size() > 0) {
                // Only the first joined ROI is marked selected.
                joinedROIs.get(0).setState(ROIState.SELECTED); // set the first one to selected
                // set all the new ROIs to the correct slice
                for (ROI roi : joinedROIs) {
                    roi.setSlice(slice);
                }
            } // if we joined anything
            return joinedROIs;
        } finally {
            this.displayFrame.readyCursors();
        }
    }

    /**
     * Converts ROIs to a hollow ROI.
     *
     * @param selectedROIs List of ROIs to make into into a hollow ROI.
     * @return a List holding the hollow ROI.
     * @throws ROIException if the ROIs are not in the same slice;
     *                      or if fewer than two ROIs are specified.
     */
    List<ROI> makeHollowROI(final List<ROI> selectedROIs) throws ROIException {

        // At least two ROIs are needed, since one encloses the others.
        if (selectedROIs.size() < 2) {
            throw new ROIException("cannot make a hollow ROI from one ROI");
        }

        // first check that we can make a hollow
        final int slice = selectedROIs.get(0).getSlice();
        for (int i = 1; i < selectedROIs.size(); i++) {
            if (slice != selectedROIs.get(i).getSlice()) {
                throw new ROIException("can only make a hollow from ROIs that are in the same slice");
            }
        }
        try {
            this.displayFrame.busyCursors();
            final List<ROI> hollowROIs = new LinkedList<>();
            // The hollow ROI starts editable and is placed in the shared slice.
            final HollowROI hollow = new HollowROI(selectedROIs, ROIState.EDITABLE);
            hollow.setSlice(slice);
            hollowROIs.add(hollow);
            return hollowROIs;
        } finally {
            this.displayFrame.readyCursors();
        }

    }

    /**
     * Starts a profile drag (if the mouse is in a pane).
     *
     * @param x     the x pane coordinate.
     * @param y     the y pane coordinate.
     * @param panel the panel to repaint if a pane is found.
     * @param dialog the profile dialog the drag belongs to.
     */
    void startProfileDrag(final int x, final int y, LayoutPanel panel, final ProfilesDialog dialog) {
        final Point pane = new Point(x, y);
        // A profile drag starts only when no handle is under the pointer, the ROI list is null,
        // and no pointer position is set.
        if (this.getHandleAt(pane) == null && this.rois == null && this.pointerPosition == null) {

            try { // is the mouse moving over a pane?
                final Point2D.Double pixel = this.paneToPixel(pane);

                // The drag point is stored only when the selected slice has an on-screen
                // rectangle.
                final Rectangle rectangle = this.sliceRectangle(this.selectedSlice); // rectangle for selected slice
                if (rectangle != null) { // we are ready to draw the line
                    panel.repaint(rectangle);
                    this.dragPoint = this.pixelToNormalized(pixel);
                }
                // Profiles are synchronised even when no drag point was set.
                this.displayFrame.syncProfiles();
            } catch (com.velsavia.imagedisplay.NoSliceSelectedException ignored) {
            }
        }
    }

    /**
     * Reset the location of the profile drag to 0,0 in normalized coords.
     */
    private void resetProfileLocation() {
        this.dragPoint = new Point2D.Double(0, 0);
    }

    /**
     * Draws the line for updating profiles.  This method erases the line previously drawn and draws one at the position of the event.
     *
     * @param g2     the graphics object to use for drawing.
     * @param dialog Profiles dialog to which the line belongs.
     */
    private void drawProfileLine(final Graphics2D g2, final ProfilesDialog dialog) {

        if (this.dragPoint != null) {
            try {

                // Gray in XOR mode against red, so drawing the same line again removes it.
                g2.setColor(Color.GRAY);
                g2.setXORMode(ViewableImage.highlightColour2);
                g2.setStroke(UIScaling.SCALED_BASIC_STROKE);
                // clear the clipping region
                g2.setClip(null);

                // work out what part of the image is in the pane
                final Point2D origin = this.screenToImagePointAt(0, 0, this.selectedSlice);
                final Point2D max = this.screenToImagePointAt(this.imageWidth, this.imageHeight, this.selectedSlice);

                // The line's extent starts as the whole pane and is reduced to the part covered by
                // the image.
                int x1 = 0;
                int y1 = 0;
                int x2 = this.layout.getPaneWidth() - 1;
                int y2 = this.layout.getPaneHeight() - 1;

                // reduce extent to the image
                if (origin.getX() > x1) {
                    x1 = (int) origin.getX();
                }
                if (origin.getY() > y1) {
                    y1 = (int) origin.getY();
                }
                if (max.getX() < x2) {
                    x2 = (int) max.getX();
                }
                if (max.getY() < y2) {
                    y2 = (int) max.getY();
                }

                final Point2D p1 = this.pixelToPaneSelectedAt(x1, y1);
                final Point2D p2 = this.pixelToPaneSelectedAt(x2, y2);

                if (p1 == null || p2 == null) {
                    return;
                } // safety check

                final Point2D dragPixel = this.screenToImagePoint(this.normalizedToPixel(this.dragPoint), this.selectedSlice);

                Line2D.Double line = null;
                // Orientation 0 draws a horizontal line through the drag row. Orientation 1 draws
                // a vertical line through the drag column. Any other value draws nothing.
                switch (dialog.getOrientation()) {
                    case 0: // line along a row
                        final int y = (int) dragPixel.getY();
                        // No line is drawn when the drag row falls outside the pane height.
                        if (y >= 0 && y < this.layout.getPaneHeight()) {
                            line = new Line2D.Double(p1.getX(),
                                                     p1.getY() + y - y1,
                                                     p2.getX(),
                                                     p1.getY() + y - y1
                            );
                        }
                        break;
                    case 1: // line along a column
                        final int x = (int) dragPixel.getX();
                        if (x >= 0 && x < this.layout.getPaneWidth()) {
                            line = new Line2D.Double(p1.getX() + x - x1,
                                                     p1.getY(),
                                                     p1.getX() + x - x1,
                                                     p2.getY()
                            );
                        }
                        break;
                    default:
                        break;
                }
                if (line != null) {
                    g2.draw(line);
                    // Markers are drawn only when a line was drawn, so both stay paired for XOR
                    // erasure.
                    this.drawProfileMarkers(g2, dialog);
                }
            } catch (com.velsavia.imagedisplay.NoSliceSelectedException ignored) {
            }
        }
    }

    /**
     * Gets the position of the drag line in normalized coords.
     *
     * @return a point with the x and y locations of the line.
     */
    Point2D.Double getProfileLocation() {

        // May be null when no profile drag is active.
        return this.dragPoint;
    }


    /**
     * Sets the drag point of the profile.
     *
     * @param point the normalized point to set it to.
     */
    void setDragPoint(final Point2D.Double point) {

        this.dragPoint = point;
    }

    /**
     * Redraw the profile.
     *
     * @param panel  the LayoutPanel to repaint.
     * @param dialog the Profiles dialog to redraw for.
     */
    void updateProfile(final LayoutPanel panel, final ProfilesDialog dialog) {
        // The region around the old cursor is repainted before cursorValue is cleared.
        this.repaintProfile(this.getProfileScreenPoint(dialog), panel, dialog);
        this.cursorValue = null;
    }

    /**
     * Erases the old marker for the profile cursor on the line and draws a new one at the new position.
     *
     * @param panel    the ViewPanel which holds the image.
     * @param position the new position of the cursor.
     * @param dialog   the Profiles dialog to redraw for.
     */
    void setProfilePosition(final LayoutPanel panel, double position, final ProfilesDialog dialog) {

        // The old cursor position is repainted first, which also clears cursorValue.
        this.updateProfile(panel, dialog); // update the existing profile

        // With real units the position is taken as normalized and converted to pixels along the
        // profile axis. Otherwise it is used as given.
        if (this.displayFrame.isRealUnits()) {
            Point2D position2D = null;
            switch (dialog.getOrientation()) {
                case 0:
                    position2D = new Point2D.Double(position, 0d);
                    position = this.normalizedToPixel(position2D).getX();
                    break;
                case 1:
                    position2D = new Point2D.Double(0d, position);
                    position = this.normalizedToPixel(position2D).getY();
                    break;
                default:
                    break;
            }
        }

        // Set only after the old position has been repainted.
        this.cursorValue = position;
        this.repaintProfile(this.getProfileScreenPoint(dialog), panel, dialog);
    }

    /**
     * Redraw the profile in a region around a point.
     *
     * @param point  the point to redraw the profile around.
     * @param panel  the LayoutPanel to repaint.
     * @param dialog the Profiles dialog to redraw for.
     */
    private void repaintProfile(final Point point, final LayoutPanel panel, final ProfilesDialog dialog) {

        if (point != null) {
            final Rectangle rectangle = this.sliceRectangle(this.selectedSlice); // rectangle for selected slice
            if (rectangle != null) {
                panel.repaint(rectangle);
            }
        }
    }

    /**
     * Draws a marker on the profile line where the profile cursor currently is.
     *
     * @param g2     the graphics object to draw with.
     * @param dialog the Profiles dialog to redraw for.
     */
    private void drawProfileMarkers(final Graphics2D g2, final ProfilesDialog dialog) {

        final Point pane = this.getProfileScreenPoint(dialog);
        if (pane != null) {
            g2.setColor(Color.GRAY);
            g2.setXORMode(ViewableImage.highlightColour2);
            g2.setStroke(UIScaling.SCALED_BASIC_STROKE);

            final float uiScale = UIScaling.getUIScale();
            // Two parallel ticks are drawn 2*uiScale apart, each scaledHandleSize/2 to either side
            // (11/2 = 5 at scale 1). The ticks are vertical for a row profile and horizontal for a
            // column profile.
            switch (dialog.getOrientation()) {
                case 0:
                    g2.draw(new Line2D.Double(pane.getX() - uiScale,
                                              pane.getY() - ViewableImage.scaledHandleSize / 2,
                                              pane.getX() - uiScale,
                                              pane.getY() + ViewableImage.scaledHandleSize / 2
                    ));
                    g2.draw(new Line2D.Double(pane.getX() + uiScale,
                                              pane.getY() - ViewableImage.scaledHandleSize / 2,
                                              pane.getX() + uiScale,
                                              pane.getY() + ViewableImage.scaledHandleSize / 2
                    ));
                    break;
                case 1:
                    g2.draw(new Line2D.Double(pane.getX() - ViewableImage.scaledHandleSize / 2,
                                              pane.getY() - uiScale,
                                              pane.getX() + ViewableImage.scaledHandleSize / 2,
                                              pane.getY() - uiScale
                    ));
                    g2.draw(new Line2D.Double(pane.getX() - ViewableImage.scaledHandleSize / 2,
                                              pane.getY() + uiScale,
                                              pane.getX() + ViewableImage.scaledHandleSize / 2,
                                              pane.getY() + uiScale
                    ));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gets the screen coordinates of the position of a profile cursor.
     *
     * @param dialog the Profiles dialog to redraw for.
     * @return the point in pane coordinates.
     */
    private Point getProfileScreenPoint(final ProfilesDialog dialog) {

        // Returns null, and resets cursorValue, whenever there is no cursor, no drag point, or the
        // result falls off the pane.
        if (this.cursorValue != null) {
            try {

                // Pane position of pixel (0,0) in the selected slice. It is used as the offset for
                // the result.
                Point2D origin = this.pixelToPaneSelectedAt(0, 0);
                if (origin != null) {

                    Point2D pane = null;
                    if (this.dragPoint != null) {
                        final Point2D pixel = this.normalizedToPixel(this.dragPoint);
                        switch (dialog.getOrientation()) {
                            case 0:
                                // add 0.49 in order to make sure cursor and profile are on the same pixel
                                pane = this.screenToImagePointAt(this.cursorValue + 0.49, pixel.getY(), this.selectedSlice);
                                break;
                            case 1:
                                // add 0.49 in order to make sure cursor and profile are on the same pixel
                                pane = this.screenToImagePointAt(pixel.getX(), this.cursorValue + 0.49, this.selectedSlice);
                                break;
                            default:
                                assert false : "bad ProfilesDialog orientation";
                        }
                        // Floor rather than a cast, so small negative values are rejected by the
                        // range test below instead of rounding to 0.
                        final int x = (int) Math.floor(pane.getX());
                        final int y = (int) Math.floor(pane.getY());
                        if (x >= 0 && x < this.layout.getPaneWidth() && y >= 0 && y < this.layout.getPaneHeight()) {
                            return new Point((int) (origin.getX() + x), (int) (origin.getY() + y));
                        }
                    }
                }
            } catch (com.velsavia.imagedisplay.NoSliceSelectedException ignored) {
            }
        }
        this.cursorValue = null; // reset
        return null;
    }

    /**
     * Updates the profile data.
     *
     * @param dialog the Profiles dialog to redraw for.
     */
    void updateProfileData(final ProfilesDialog dialog) {

        // Needs both a drag point and a dialog. In every branch below, the graph is repainted at
        // the end.
        if (this.dragPoint != null && dialog != null) {
            final int orientation = dialog.getOrientation();
            if (this.hasSelectedSlice()) {
                final int slice = this.selectedSlice;

                final Rectangle rectangle = this.getCurrentRectangle();
                if (rectangle != null) {
                    // first clip the rectangle to the image extent
                    int x = (int) rectangle.getX();
                    int y = (int) rectangle.getY();
                    int w = (int) rectangle.getWidth();
                    int h = (int) rectangle.getHeight();
                    if (x < 0) {
                        w += x;
                        x = 0;
                    }
                    if (y < 0) {
                        h += y;
                        y = 0;
                    }
                    if (x + w > this.imageWidth) {
                        w = this.imageWidth - x;
                    }
                    if (y + h > this.imageHeight) {
                        h = this.imageHeight - y;
                    }
                    final Rectangle clipped = new Rectangle(x, y, w, h);

                    if (clipped != null) {
                        final boolean zeroBased = dialog.isZeroBased(); // true if we're using zero-based indexing
                        // get positions of the two ends of the extent
                        Point2D.Double pixelPoint1;
                        Point2D.Double pixelPoint2;
                        Point2D.Double pixelPoint = this.normalizedToPixel(this.dragPoint);
                        Point2D.Double normalizedPoint = new Point2D.Double(this.dragPoint.getX(), this.dragPoint.getY());

                        // With zero-based indexing the two ends are the centres of the first and
                        // last pixels, in normalized coordinates. Otherwise they are the integer
                        // indices of the first and last pixels. For example, x=0, w=10 gives 0 and
                        // 9.
                        if (zeroBased) {
                            final Point2D.Double startPixelPoint = new Point2D.Double(clipped.getX() + 0.5, clipped.getY() + 0.5);
                            final Point2D.Double endPixelPoint = new Point2D.Double(clipped.getX() + clipped.getWidth() - 0.5,
                                                                                    clipped.getY() + clipped.getHeight() - 0.5
                            );
                            pixelPoint1 = this.pixelToNormalized(startPixelPoint);
                            pixelPoint2 = this.pixelToNormalized(endPixelPoint);
                        } else {
                            pixelPoint1 = new Point2D.Double(clipped.getX(), clipped.getY());
                            pixelPoint2 = new Point2D.Double(clipped.getX() + clipped.getWidth() - 1d,
                                                             clipped.getY() + clipped.getHeight() - 1d
                            );
                            // In the one-based case the line position is converted to pixels so it
                            // matches the pixel-index ends.
                            normalizedPoint = this.normalizedToPixel(normalizedPoint);
                        }

                        try {
                            switch (orientation) {
                                // A row profile samples along x at the drag row. A column profile
                                // samples along y at the drag column.
                                case 0:
                                    final double[] xValues = this.getValues(slice, orientation, (int) pixelPoint.getY(),
                                                                            (int) clipped.getX(),
                                                                            (int) clipped.getWidth(),
                                                                            this.displayFrame.complexMode
                                                                           );
                                    dialog.setProfileData((float) normalizedPoint.getY(),
                                                          pixelPoint1.getX(),
                                                          pixelPoint2.getX(),
                                                          xValues,
                                                          this.slices[slice].getDisplayMin(),
                                                          this.slices[slice].getDisplayMax(),
                                                          this.pixelDataType,
                                                          this.displayFrame.complexMode
                                                         );
                                    break;
                                case 1:
                                    final double[] yValues = this.getValues(slice, orientation, (int) pixelPoint.getX(),
                                                                            (int) clipped.getY(),
                                                                            (int) clipped.getHeight(),
                                                                            this.displayFrame.complexMode
                                                                           );
                                    dialog.setProfileData((float) normalizedPoint.getX(),
                                                          pixelPoint1.getY(),
                                                          pixelPoint2.getY(),
                                                          yValues,
                                                          this.slices[slice].getDisplayMin(),
                                                          this.slices[slice].getDisplayMax(),
                                                          this.pixelDataType,
                                                          this.displayFrame.complexMode
                                                         );
                                    break;
                                default:
                                    break;
                            } // switch
                        } catch (SliceOutOfRangeException e) {
                            // A slice that cannot be read leaves the dialog with an empty profile.
                            dialog.clearProfile();
                        }
                    } // valid rectangle
                } // rectangle exists
            } else { // no selected slice
                dialog.clearProfile();
            }
            dialog.repaintGraph();
        }
    }

    /**
     * Ends profiling.
     *
     * @param panel  the LayoutPanel on which to stop the drawing of the profile line.
     * @param dialog the Profiles dialog to redraw for.
     */
    void endProfile(final LayoutPanel panel, final ProfilesDialog dialog) {

        // update profile dialog
        if (dialog != null) {
            dialog.clearProfile();
            dialog.repaintGraph();
        }
        // The frame is told that profiling has ended even when there is no dialog.
        this.displayFrame.profileEnded();
    }

    /**
     * Draws a cursor at <code>this.cursorPosition</code>.
     *
     * @param g the graphics object to be used for the drawing.
     */
    void drawCursor(final Graphics g) {

        if (this.cursorPosition != null) {
            try {
                final Point2D p1 = this.pixelToPaneSelectedAt(0, 0);
                final Point2D p3 = this.pixelToPaneSelectedAt(this.layout.getPaneWidth() - 1, this.layout.getPaneHeight() - 1);
                // The cursor is kept normalized and is converted to pixels, then to pane
                // coordinates, each time it is drawn.
                final Point2D pixel = this.screenToImagePoint(this.normalizedToPixel(this.cursorPosition), this.selectedSlice);

                if (p1 == null || p3 == null || pixel == null) {
                    return;
                } // safety check
                g.setColor(Color.GRAY);
                g.setXORMode(OrthoViewPanel.xorColor);
                final int x = (int) (pixel.getX() + p1.getX());
                final int y = (int) (pixel.getY() + p1.getY());

                // A cross hair is made of double lines with a gap around the centre, so the pixel
                // under the cursor stays visible. Other cursor types draw full-length lines across
                // the pane. NONE draws nothing.
                switch (this.displayFrame.orthogonalViewsDialog.getCursorType()) {
                    case NONE:
                        break;
                    case CROSS_HAIR:
                        g.drawLine(x - 1, y - CursorType.SIZE / 2, x - 1, y - 2);
                        g.drawLine(x - 1, y + 2, x - 1, y + CursorType.SIZE / 2);
                        g.drawLine(x + 1, y - CursorType.SIZE / 2, x + 1, y - 2);
                        g.drawLine(x + 1, y + 2, x + 1, y + CursorType.SIZE / 2);
                        g.drawLine(x - CursorType.SIZE / 2, y - 1, x - 1, y - 1);
                        g.drawLine(x + 1, y - 1, x + CursorType.SIZE / 2, y - 1);
                        g.drawLine(x - CursorType.SIZE / 2, y + 1, x - 1, y + 1);
                        g.drawLine(x + 1, y + 1, x + CursorType.SIZE / 2, y + 1);
                        break;
                    default:
                        g.drawLine((int) p1.getX(), y, (int) p3.getX(), y);
                        g.drawLine(x, (int) p1.getY(), x, (int) p3.getY());
                        break;
                }
            } catch (com.velsavia.imagedisplay.NoSliceSelectedException ignored) {
            }
        }
    }

    /**
     * Updates the position of the cursor for the OrthogonalViews dialog.
     *
     * @param pane   the pane point for the mouse pointer.
     * @param panel  the ViewPanel which holds the image.
     * @param dialog the OrthogonalView dialog to redraw for.
     */
    void updateCursorPosition(final Point pane, final LayoutPanel panel, final OrthogonalViewsDialog dialog) {
        // The cursor moves only under the same conditions as startProfileDrag.
        if (this.getHandleAt(pane) == null && this.rois == null && this.pointerPosition == null) {
            try {
                final Point2D pixel = this.paneToPixel(pane);
                final Rectangle rectangle = this.sliceRectangle(this.selectedSlice); // rectangle for selected slice
                if (rectangle != null) {
                    final Rectangle extent = this.getCurrentRectangle(); // extent of current rectangle

                    // must check to see if we've gone out of bounds
                    final double minX = extent.getX();
                    final double maxX = minX + extent.getWidth();
                    final double minY = extent.getY();
                    final double maxY = minY + extent.getHeight();
                    if (pixel.getX() < minX) {
                        pixel.setLocation(minX, pixel.getY());
                    }
                    if (pixel.getX() > maxX) {
                        pixel.setLocation(maxX, pixel.getY());
                    }
                    if (pixel.getY() < minY) {
                        pixel.setLocation(pixel.getX(), minY);
                    }
                    if (pixel.getY() > maxY) {
                        pixel.setLocation(pixel.getX(), maxY);
                    }
                    // Stored normalized, then the selected slice is repainted and the frame is
                    // told the cursor moved.
                    this.cursorPosition = this.pixelToNormalized(pixel);
                    panel.repaint(rectangle); // repaint selected part of image
                    this.displayFrame.cursorMoved();
                }
            } catch (com.velsavia.imagedisplay.NoSliceSelectedException ignored) {
            }
        }
    }

}
