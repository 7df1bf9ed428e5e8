package com.velsavia.apps.jim;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.CentreHandle;
import com.velsavia.multisliceimage.roi.EastHandle;
import com.velsavia.multisliceimage.roi.EditableOutlineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.EndHandle;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.NorthEastHandle;
import com.velsavia.multisliceimage.roi.NorthHandle;
import com.velsavia.multisliceimage.roi.NorthWestHandle;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.SouthEastHandle;
import com.velsavia.multisliceimage.roi.SouthHandle;
import com.velsavia.multisliceimage.roi.SouthWestHandle;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.StretchableROI;
import com.velsavia.multisliceimage.roi.WestHandle;
import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Point3d;

public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer {
    protected static final Color backgroundColour = Color.BLACK;
    public static BasicStroke defaultStroke = new BasicStroke(1.0F);
    private static final int handleSize = 11;
    private static final int scaledHandleSize = UIScaling.scaleOddInt(handleSize);
    final ViewableSlice blankSlice;
    final PixelDataType pixelDataType;
    private PixArray pixArray;
    protected final Object lock = new Object();
    protected final ImageDisplayFrame displayFrame;
    private final int imageWidth;
    private final int imageHeight;
    private final float pixelSpacingX;
    private final float pixelSpacingY;
    protected Integer selectedSlice = null;
    private int sliceIndex = 0;
    final ViewableSlice[] slices;
    boolean visible = true;
    ImageLayout layout;
    List<ROI> rois = null;
    private Point2D farPrecedingPoint = null;
    private Point2D dragStartPoint = null;
    private Point2D dragEndPoint = null;
    private Point3d pointerPosition = null;
    private Point2D followingPoint = null;
    private Point2D anchorPoint = null;
    private Point2D farFollowingPoint = null;
    private boolean dragging;
    private boolean drawFlag = false;

    void refreshSlice(int sliceNo) {
        // Slice numbers past the last slice are ignored.
        if (sliceNo < slices.length) {
            slices[sliceNo].clearOverlay();
        }
    }

    void refreshSelectedSlice() {
        int totalSlices = getTotalNSlices();
        // Nothing is cleared when no slice is selected.
        if (selectedSlice != null && selectedSlice < totalSlices) {
            slices[selectedSlice].clearOverlay();
        }
    }

    /**
     * The saved preview ROIs are copied into the given ROIs by index, so the given list must not
     * be longer than the pending one. The pending list is then discarded. This returns true only
     * when a pending list existed.
     */
    boolean restoreROIs(final List<ROI> rois) {
        boolean restored = false;
        if (this.rois != null) {
            int n = 0;
            for (ROI roi : rois) {
                roi.set(this.rois.get(n++));
            }
            this.rois = null;
            drawFlag = true;
            restored = true;
            return restored;
        }
        return restored;
    }

    /**
     * This applies only when exactly one rotatable ROI is pending. Its angle is taken and the
     * pending list is discarded.
     */
    boolean applyPendingTheta(final RotatableROI roi) {
        if (rois != null && rois.size() == 1) {
            ROI pending = rois.get(0);
            if (pending instanceof RotatableROI) {
                roi.setTheta(((RotatableROI) pending).getTheta());
                rois = null;
                drawFlag = true;
                return true;
            }
        }
        return false;
    }

    void captureHandlePoints(final Graphics graphics,
                             final Point point,
                             final ROI roi,
                             final Handle handle) {
        final int clickedSliceNo = roi.getSlice();
        // The first draw erases the previously XOR-drawn outline before the neighbour points
        // change. The draw at the end paints the new one. If the point is on another slice,
        // nothing is changed, so the second draw restores the old outline.
        drawSelectedROI(graphics, clickedSliceNo);
        try {
            int sliceNo = getSliceAt(point);
            if (sliceNo == roi.getSlice()) {
                EditableOutlineROI roiCopy = (EditableOutlineROI) roi;
                Handle previousHandle = roiCopy.getPrecedingVisibleHandle(handle);
                Handle followingHandle = roiCopy.getFollowingVisibleHandle(handle);
                Point2D previousPoint = null, cursorPoint = null, nextPoint = null;
                // All neighbours are cleared first, so points from an earlier drag are never drawn
                // against this handle.
                dragEndPoint = null;
                this.dragStartPoint = null;
                farPrecedingPoint = null;
                followingPoint = null;
                this.anchorPoint = null;
                farFollowingPoint = null;
                // A spline needs up to three neighbours on each side to shape the curve. Straight
                // outlines need only the adjacent vertices.
                dragging = roiCopy instanceof SplineROI;
                try {
                    if (previousHandle != null) {
                        previousPoint = pixelToNormalized(slicePaneToPixelOf(previousHandle.getLocation(), sliceNo));
                        // dragEndPoint holds the immediately preceding handle, dragStartPoint the
                        // one before it, and farPrecedingPoint the third one back. On the other
                        // side, followingPoint, anchorPoint and farFollowingPoint hold the next
                        // three handles.
                        dragEndPoint = previousPoint;
                        if (dragging) {
                            Handle farPreviousHandle = roiCopy.getPrecedingVisibleHandle(previousHandle);
                            if (farPreviousHandle != null) {
                                this.dragStartPoint = pixelToNormalized(slicePaneToPixelOf(farPreviousHandle.getLocation(), sliceNo));
                                Handle farFarPreviousHandle = roiCopy.getPrecedingVisibleHandle(farPreviousHandle);
                                if (farFarPreviousHandle != null) {
                                    farPrecedingPoint = pixelToNormalized(slicePaneToPixelOf(farFarPreviousHandle.getLocation(), sliceNo));
                                }
                            }
                        }
                    }
                } catch (NoSliceSelectedException nsse) {
                }
                try {
                    cursorPoint = pointToNormalizedInSlice(point, sliceNo);
                    // z holds the slice number, and drawSelectedROI draws only when this matches
                    // the slice being drawn.
                    pointerPosition = new Point3d(cursorPoint.getX(), cursorPoint.getY(), sliceNo);
                } catch (NoSliceSelectedException nsse) {
                }
                try {
                    if (followingHandle != null) {
                        nextPoint = pixelToNormalized(slicePaneToPixelOf(followingHandle.getLocation(), sliceNo));
                        followingPoint = nextPoint;
                        if (dragging) {
                            Handle farFollowingHandle = roiCopy.getFollowingVisibleHandle(followingHandle);
                            if (farFollowingHandle != null) {
                                this.anchorPoint = pixelToNormalized(slicePaneToPixelOf(farFollowingHandle.getLocation(), sliceNo));
                                Handle farNextHandle = roiCopy.getFollowingVisibleHandle(farFollowingHandle);
                                if (farNextHandle != null) {
                                    farFollowingPoint = pixelToNormalized(slicePaneToPixelOf(farNextHandle.getLocation(), sliceNo));
                                }
                            }
                        }
                    }
                } catch (NoSliceSelectedException nsse) {
                }
            }
        } catch (SliceOutOfRangeException soore) {
        }
        drawSelectedROI(graphics, clickedSliceNo);
    }

    void drawSelectedROI(final Graphics graphics,
                         int sliceNo) {
        if (pointerPosition != null && sliceNo == (int) pointerPosition.z) {
            // XOR-draw the outline segments either side of the dragged vertex
            Graphics2D g2 = (Graphics2D) graphics;
            g2.setColor(ROIState.SELECTED.getDrawColor((byte) 0));
            g2.setXORMode(Color.GRAY);
            g2.setStroke(UIScaling.SCALED_BASIC_STROKE);

            Point layoutPosition = getPanePosition(layout, sliceNo);
            if (layoutPosition != null) {
                int paneX = (int) layoutPosition.getX();
                int paneY = (int) layoutPosition.getY();
                Shape savedClip = graphics.getClip();
                // Clipping keeps the segments inside this slice's pane. The previous clip is put
                // back afterwards.
                graphics.setClip(getSliceX(paneX), getSliceY(paneY),
                        layout.getPaneWidth(), layout.getPaneHeight());
                Point2D cursorPoint = roundTripPoint(new Point2D.Double(pointerPosition.x, pointerPosition.y), sliceNo);
                // pIndex is the position of the cursor knot in points. It starts at 3 for three
                // preceding knots, and each absent preceding point lowers it. This is right only
                // while the nulls nest as captureHandlePoints sets them: a farther point is set
                // only when the nearer one is. For example, with farPrecedingPoint null and the
                // other two set, the knots are dragStart, dragEnd, cursor, … and pIndex is 2.
                int pIndex = 3;
                if (dragging) {
                    List<Point2D> points = new LinkedList<>();
                    if (farPrecedingPoint != null) {
                        points.add(roundTripPoint(farPrecedingPoint, sliceNo));
                    } else {
                        pIndex = 2;
                    }
                    if (dragStartPoint != null) {
                        points.add(roundTripPoint(dragStartPoint, sliceNo));
                    } else {
                        pIndex = 1;
                    }
                    if (dragEndPoint != null) {
                        points.add(roundTripPoint(dragEndPoint, sliceNo));
                    } else {
                        pIndex = 0;
                    }
                    points.add(cursorPoint);
                    if (followingPoint != null) {
                        points.add(roundTripPoint(followingPoint, sliceNo));
                    }
                    if (anchorPoint != null) {
                        points.add(roundTripPoint(anchorPoint, sliceNo));
                    }
                    if (farFollowingPoint != null) {
                        points.add(roundTripPoint(farFollowingPoint, sliceNo));
                    }
                    try {
                        // Knots are parametrised by cumulative chord length. For example, knots
                        // (0,0), (3,4), (3,10) give tCoord 0, 5, 11.
                        int nKnots = points.size();
                        double[] xKnots = new double[nKnots];
                        double[] yKnots = new double[nKnots];
                        double[] tCoord = new double[nKnots];
                        tCoord[0] = 0;  // dummy
                        for (int i = 0; i < nKnots; i++) {
                            xKnots[i] = (points.get(i)).getX();
                            yKnots[i] = (points.get(i)).getY();
                            if (i != 0) {
                                double xd = xKnots[i] - xKnots[i - 1];
                                double yd = yKnots[i] - yKnots[i - 1];
                                tCoord[i] = tCoord[i - 1] + Math.sqrt(xd * xd + yd * yd); // determine a rough estimate of the t coordinate
                            }
                        }
                        NaturalCubicSpline xSpline = NaturalCubicSpline.create(tCoord, xKnots);
                        NaturalCubicSpline ySpline = NaturalCubicSpline.create(tCoord, yKnots);

                        if (tCoord[nKnots - 1] > 0.0) { // guard against zero length
                            // Only the two spans touching the cursor knot are drawn. The farther
                            // knots only shape the curve. Each span is stepped in 100 pieces, so a
                            // span of length 5 uses deltat 0.05.
                            if (pIndex > 0) {
                                double x0 = xKnots[pIndex];
                                double y0 = yKnots[pIndex];
                                double t = tCoord[pIndex];
                                double deltat = (tCoord[pIndex] - tCoord[pIndex - 1]) / (double) 100;
                                // Two coincident knots give a zero step, and this loop would then
                                // never end.
                                if (deltat > 0.0) {
                                    for (t -= deltat; t >= tCoord[pIndex - 1]; t -= deltat) {
                                        double x = xSpline.evaluate(t);
                                        double y = ySpline.evaluate(t);
                                        g2.draw(new Line2D.Double(x0, y0, x, y));
                                        x0 = x;
                                        y0 = y;
                                    }
                                }
                            }
                            if (pIndex < tCoord.length - 1) {
                                double x0 = xKnots[pIndex];
                                double y0 = yKnots[pIndex];
                                double t = tCoord[pIndex];
                                double deltat = (tCoord[pIndex + 1] - tCoord[pIndex]) / (double) 100;
                                if (deltat > 0.0) {
                                    for (t += deltat; t <= tCoord[pIndex + 1]; t += deltat) {
                                        double x = xSpline.evaluate(t);
                                        double y = ySpline.evaluate(t);
                                        g2.draw(new Line2D.Double(x0, y0, x, y));
                                        x0 = x;
                                        y0 = y;
                                    }
                                }
                            }
                        }
                    } catch (IllegalArgumentException | InvalidArgumentException se) {
                    }
                } else { // draw the line from the dragEndPoint to the cursorPoint, and from the cursorPoint to the followingPoint as required...
                    if (dragEndPoint != null) {
                        Point2D previousPoint = roundTripPoint(dragEndPoint, sliceNo);
                        g2.drawLine((int) previousPoint.getX(), (int) previousPoint.getY(), (int) cursorPoint.getX(), (int) cursorPoint.getY());
                    }
                    if (followingPoint != null) {
                        Point2D nextPoint = roundTripPoint(followingPoint, sliceNo);
                        g2.drawLine((int) cursorPoint.getX(), (int) cursorPoint.getY(), (int) nextPoint.getX(), (int) nextPoint.getY());
                    }
                }
                graphics.setClip(savedClip);

                // When the shared Main link state's cycleState() holds and ROIs are locked, the
                // drag geometry is mirrored into each linked frame. Frames showing a different
                // slice have theirs cleared.
                if (displayFrame instanceof MasterMainDisplayFrame) {
                    // link slices?
                    if (LinkState.LinkStateButton.Main.getSharedState().cycleState()) {
                        MasterMainDisplayFrame masterMainDisplayFrame = (MasterMainDisplayFrame) displayFrame;
                        if (ROILockButton.isLocked()) {
                            for (MainDisplayFrame f : masterMainDisplayFrame.getLinkedFrames()) {
                                ViewableImage vi = f.getImage();
                                if (vi != null) {
                                    final int otherSliceIndex = vi.sliceIndex;
                                    // With a single-column layout, the linked frame's current
                                    // slice is always taken as the matching one.
                                    if (f.getControlPanel().getLayoutPanel().getSelectedLayout().getNColumns() == 1)
                                        sliceNo = otherSliceIndex;

                                    if (otherSliceIndex == sliceNo) {
                                        vi.dragEndPoint = dragEndPoint;
                                        vi.dragStartPoint = dragStartPoint;
                                        vi.farPrecedingPoint = farPrecedingPoint;
                                        // The pointer is copied so that setting z for the other
                                        // frame leaves this frame's pointer unchanged.
                                        vi.pointerPosition = new Point3d(pointerPosition);
                                        vi.pointerPosition.z = sliceNo;
                                        vi.followingPoint = followingPoint;
                                        vi.anchorPoint = anchorPoint;
                                        vi.farFollowingPoint = farFollowingPoint;
                                    } else {
                                        vi.dragEndPoint = null;
                                        vi.dragStartPoint = null;
                                        vi.farPrecedingPoint = null;
                                        vi.pointerPosition = null;
                                        vi.followingPoint = null;
                                        vi.anchorPoint = null;
                                        vi.farFollowingPoint = null;
                                    }

                                    /* and repaint... */
                                    f.repaintSlice(otherSliceIndex, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    void commitMove(final EditableOutlineROI roi,
                    final Handle handle,
                    final boolean snapToCentre) {
        // The drag state is cleared whether or not the move succeeds, so the next drag starts with
        // no stale neighbours.
        if (pointerPosition != null) {
            // move the ROI to the new position
            try {
                roi.moveVertex(new Point2D.Double(pointerPosition.x, pointerPosition.y), handle,
                        imageWidth, imageHeight, pixelSpacingX, pixelSpacingY, snapToCentre);
                drawFlag = true;
            } catch (ROIException re) {
                displayFrame.showError(re.getMessage());
            }
        }
        farFollowingPoint = null;
        anchorPoint = null;
        followingPoint = null;
        farPrecedingPoint = null;
        dragStartPoint = null;
        dragEndPoint = null;
        pointerPosition = null;

        if (displayFrame instanceof MasterMainDisplayFrame) {
            // link slices?
            if (LinkState.LinkStateButton.Main.getSharedState().cycleState()) {
                MasterMainDisplayFrame masterMainDisplayFrame = (MasterMainDisplayFrame) displayFrame;
                if (ROILockButton.isLocked()) {
                    for (MainDisplayFrame f : masterMainDisplayFrame.getLinkedFrames()) {
                        ViewableImage vi = f.getImage();
                        if (vi != null && vi.pointerPosition != null) {
                            // The slice is read before the pointer is cleared, because it is
                            // needed to repaint the pane where the linked outline was drawn.
                            int sliceNo = (int) vi.pointerPosition.z;
                            vi.dragEndPoint = null;
                            vi.dragStartPoint = null;
                            vi.farPrecedingPoint = null;
                            vi.pointerPosition = null;
                            vi.followingPoint = null;
                            vi.anchorPoint = null;
                            vi.farFollowingPoint = null;
                            f.repaintSlice(sliceNo, false);
                        }
                    }
                }
            }
        }
    }

    public void setModified(boolean drawFlag) {
        this.drawFlag = drawFlag;
    }

    // draw the ROIs, moving the roi at startPoint to the newPosition
    void drawMovingROIs(final Graphics graphics,
                        final Point newPosition,
                        final List<ROI> rois,
                        final Handle startHandle,
                        final int clickedSliceNo,
                        final boolean snapToPixel) {

        if (rois.size() > 0) {
            try {
                // translate the point from the cursor location back onto the slice
                Point2D tmp = paneToSliceCoords(newPosition.getX(), newPosition.getY(),
                        clickedSliceNo, false);
                // ensure it's sensible
                int screenX = (int) tmp.getX();
                int screenY = (int) tmp.getY();
                // The cursor is clamped to the pane, so a drag outside the slice pins to its edge.
                if (screenX < 0)
                    screenX = 0;
                if (screenY < 0)
                    screenY = 0;
                if (screenX >= layout.getPaneWidth())
                    screenX = layout.getPaneWidth() - 1;
                if (screenY >= layout.getPaneHeight())
                    screenY = layout.getPaneHeight() - 1;
                tmp.setLocation(screenX, screenY);
                if (snapToPixel) {
                    Point2D pixelPoint = paneToPixelCore(screenX, screenY, clickedSliceNo, true);
                    double pixelX = pixelPoint.getX();
                    double pixelY = pixelPoint.getY();
                    if (pixelX < 0.0)
                        pixelX = 0.0;
                    if (pixelY < 0.0)
                        pixelY = 0.0;
                    // This clamps to the last pixel index. For example, a width of 256 limits x to
                    // 255.
                    if (pixelX >= imageWidth)
                        pixelX = imageWidth - 1;
                    if (pixelY >= imageHeight)
                        pixelY = imageHeight - 1;
                    pixelPoint.setLocation(pixelX, pixelY);
                    // Centre handles, or the snap-centre preference, snap to pixel centres: 3.7
                    // becomes 3.5. Otherwise the point snaps to the nearest pixel corner: 3.7
                    // becomes 4.
                    if (startHandle instanceof CentreHandle || ROIPreferencesDialog.getPreferredSnapCentre()) {
                        pixelPoint.setLocation(Math.floor(pixelPoint.getX()) + 0.5, Math.floor(pixelPoint.getY()) + 0.5);
                    } else {
                        pixelPoint.setLocation(Math.round(pixelPoint.getX()), Math.round(pixelPoint.getY()));
                    }
                    // convert back into current zoom
                    tmp.setLocation(screenToImagePoint(pixelPoint, clickedSliceNo));
                }
                // Several ROIs, or a centre handle, always move as a rigid shift. Only a single
                // ROI dragged by another handle is reshaped by type.
                if (rois.size() > 1 || startHandle instanceof CentreHandle) {
                    drawROIs(graphics, cloneAndShiftROIs(rois, tmp, startHandle));
                } else {
                    ROI roi = rois.get(0);
                    if (roi instanceof EllipticalROI) {
                        dragEllipseAxisHandle(graphics, tmp,
                                (EllipticalROI) roi,
                                startHandle);
                    } else if (roi instanceof LineROI) {
                        drawMovingLine(graphics, tmp,
                                (LineROI) roi,
                                startHandle);
                    } else if (roi instanceof StretchableROI) {
                        drawMovingStretchable(graphics, tmp,
                                (StretchableROI) roi,
                                startHandle,
                                snapToPixel);
                    } else { // just do a shift
                        drawROIs(graphics, cloneAndShiftROIs(rois, tmp, startHandle));
                    }
                }
            } catch (NoSliceSelectedException nsse) {
                // Every caller passes a slice that is shown, so this is not expected to fail.
                assert (false) : nsse.getMessage();
            }
        }
    }

    private List<ROI> cloneAndShiftROIs(final List<ROI> rois,
                                        final Point2D newTopLeft,
                                        final Handle startHandle) {
        // Copies are moved so that the original ROIs stay unchanged until the drag is committed.
        List<ROI> roiCopies = new ArrayList<>(rois.size());
        for (ROI roi : rois) {
            roiCopies.add(roi.clone());
        }
        for (ROI roiCopy : roiCopies) {
            int sliceNo = roiCopy.getSlice();
            // get image pixel coords
            Point2D topLeftPoint = screenToImagePoint(new Point2D.Double(0.0, 0.0), sliceNo);
            Point2D bottomRightPoint = screenToImagePoint(new Point2D.Double(imageWidth, imageHeight), sliceNo);
            int minX = (int) topLeftPoint.getX();
            int minY = (int) topLeftPoint.getY();
            int maxX = (int) bottomRightPoint.getX() - 1;
            int maxY = (int) bottomRightPoint.getY() - 1;
            // The offset is truncated to whole display units.
            int dx = (int) (newTopLeft.getX() - startHandle.getX());
            int dy = (int) (newTopLeft.getY() - startHandle.getY());
            // The bounds of the whole group are used for every copy. This way all copies shift by
            // the same amount, and the clamping keeps the entire group inside the image.
            Rectangle2D rect = ROI.getBoundingRectangle(rois, imageWidth, imageHeight, pixelSpacingX, pixelSpacingY);
            // convert back to screen pixels
            Point2D tl = screenToImagePointAt(rect.getX(), rect.getY(), sliceNo);
            Point2D br = screenToImagePointAt(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight(), sliceNo);
            rect = new Rectangle2D.Double(tl.getX(), tl.getY(), br.getX() - tl.getX(), br.getY() - tl.getY());

            double roiX = rect.getX();
            double roiY = rect.getY();
            double roiWidth = rect.getWidth();
            double roiHeight = rect.getHeight();
            roiX += dx;
            roiY += dy;
            if (roiX < minX)
                roiX = minX;
            if (roiY < minY)
                roiY = minY;
            if (roiX + roiWidth > maxX)
                roiX = maxX - roiWidth;
            if (roiY + roiHeight > maxY)
                roiY = maxY - roiHeight;
            double scale = getSliceScale(sliceNo);
            // Dividing by the slice scale turns the display offset back into the ROI's own units.
            roiCopy.move((roiX - rect.getX()) / scale, (roiY - rect.getY()) / scale);
        }
        return roiCopies;
    }

    void drawMovingStretchable(final Graphics graphics,
                               final Point2D newPosition,
                               final StretchableROI roi,
                               final Handle startHandle,
                               final boolean snapToPixel) {
        // work out the new bounding rectangle
        Rectangle2D bounds = roi.getDisplayedBounds2D();
        // With no displayed bounds, nothing is drawn.
        if (bounds == null) return;
        int sliceNo = ((ROI) roi).getSlice();
        // get image pixel coords
        Point2D topLeftPoint = screenToImagePoint(new Point2D.Double(0.0, 0.0), sliceNo);
        Point2D bottomRightPoint = screenToImagePoint(new Point2D.Double(imageWidth, imageHeight), sliceNo);
        int minX = (int) topLeftPoint.getX();
        int minY = (int) topLeftPoint.getY();
        int maxX = (int) bottomRightPoint.getX() - 1;
        int maxY = (int) bottomRightPoint.getY() - 1;
        double oldX = bounds.getX();
        double oldY = bounds.getY();
        double oldWidth = bounds.getWidth();
        double oldHeight = bounds.getHeight();
        double roiX = oldX;
        double roiY = oldY;
        double roiWidth = oldWidth;
        double roiHeight = oldHeight;
        double x = newPosition.getX();
        double y = newPosition.getY();
        // work out what to do
        if (startHandle instanceof CentreHandle) {
            double dx = x - (oldX + roiWidth / 2.0);
            double dy = y - (oldY + roiHeight / 2.0);
            roiX = oldX + dx;
            roiY = oldY + dy;
            if (roiX < minX)
                roiX = minX;
            if (roiY < minY)
                roiY = minY;
            if (roiX + roiWidth > maxX)
                roiX = maxX - roiWidth;
            if (roiY + roiHeight > maxY)
                roiY = maxY - roiHeight;
        } else if (startHandle instanceof NorthWestHandle) {
            roiX = x;
            roiY = y;
            roiWidth = oldX + oldWidth - roiX;
            roiHeight = oldY + oldHeight - roiY;
        } else if (startHandle instanceof NorthEastHandle) {
            roiY = y;
            roiWidth = x - roiX;
            roiHeight = oldY + oldHeight - roiY;
        } else if (startHandle instanceof SouthEastHandle) {
            roiWidth = x - roiX;
            roiHeight = y - oldY;
        } else if (startHandle instanceof SouthWestHandle) {
            roiX = x;
            roiWidth = oldX + oldWidth - roiX;
            roiHeight = y - oldY;
            // This equals oldY, so the top edge stays fixed.
            roiY = y - roiHeight;
        } else if (startHandle instanceof NorthHandle) {
            roiY = y;
            roiHeight = oldY + oldHeight - roiY;
        } else if (startHandle instanceof EastHandle) {
            roiWidth = x - roiX;
        } else if (startHandle instanceof SouthHandle) {
            roiHeight = y - roiY;
        } else if (startHandle instanceof WestHandle) {
            roiX = x;
            roiWidth = oldX + oldWidth - roiX;
        } else {
            assert (false) : "don't know how to move handle " +
                    startHandle.toString() + " in drawMovingROI() method.";
            return;
        }
        // check within limits
        if (roiX < minX) {
            roiWidth -= minX - roiX;
            roiX = minX;
        }
        if (roiX + roiWidth < minX) {
            roiWidth = minX - roiX;
        }
        if (roiX > maxX) {
            roiWidth -= maxX - roiX;
            roiX = maxX;
        }
        if (roiX + roiWidth > maxX) {
            if (roiWidth == 0)
                roiX = maxX;
            else roiWidth = maxX - roiX;
        }
        if (roiY < minY) {
            roiHeight -= minY - roiY;
            roiY = minY;
        }
        if (roiY + roiHeight < minY) {
            roiHeight = minY - roiY;
        }
        if (roiY > maxY) {
            roiHeight -= maxY - roiY;
            roiY = maxY;
        }
        if (roiY + roiHeight > maxY) {
            if (roiHeight == 0) {
                roiY = maxY;
            } else {
                roiHeight = maxY - roiY;
            }
        }
        // maybe round to nearest pixel
        double scale = getSliceScale(sliceNo);
        // This snaps only sizes that are already within 0.0001 of a whole pixel count. For
        // example, 9.99995 pixels becomes exactly 10, which removes rounding noise without forcing
        // sizes onto the grid.
        if (snapToPixel) {
            double roiWidthInPixels = roiWidth / scale / pixelSpacingX;
            if (Math.abs(Math.round(roiWidthInPixels) - roiWidthInPixels) < 0.0001)
                roiWidth = Math.round(roiWidthInPixels) * scale * pixelSpacingX;
            double roiHeightInPixels = roiHeight / scale / pixelSpacingY;
            if (Math.abs(Math.round(roiHeightInPixels) - roiHeightInPixels) < 0.0001)
                roiHeight = Math.round(roiHeightInPixels) * scale * pixelSpacingY;
        }
        // work out the scaled and translated ROI (in pixel coords)
        double centreXTrans = (roiX + roiWidth / 2.0) - (oldX + oldWidth / 2.0);
        centreXTrans /= scale;
        double centreYTrans = (roiY + roiHeight / 2.0) - (oldY + oldHeight / 2.0);
        centreYTrans /= scale;
        // copy the ROI to a new object, and then translate and resize it
        List<ROI> newROIs = new ArrayList<>(1);
        StretchableROI newROI = (StretchableROI) ((ROI) roi).clone();
        newROI.move(centreXTrans, centreYTrans, roiWidth / oldWidth, roiHeight / oldHeight);
        ((ROI) newROI).setSlice(sliceNo);
        newROIs.add((ROI) newROI);
        // draw the new ROI
        drawROIs(graphics, newROIs);
    }

    /**
     * The preview list is kept as the pending ROIs that restoreROIs and applyPendingTheta later
     * consume. A null list repaints every slice.
     */
    void drawROIs(final Graphics graphics,
                  final List<ROI> rois) {
        this.rois = rois;
        // redraw whole ensemble of slices....
        if (rois != null) {
            for (ROI roi : rois) {
                displayFrame.repaintSlice((roi).getSlice(), true);
            }
        } else {
            displayFrame.repaintAllSlices();
        }
    }

    /**
     * Only end handles are handled. The line is rebuilt from the dragged end to the unchanged
     * opposite end. If the position cannot be converted, the preview is skipped.
     */
    void drawMovingLine(final Graphics graphics,
                        final Point2D newPosition,
                        final LineROI l,
                        final Handle startHandle) {
        try {
            Point2D newImagePosition;
            if (startHandle instanceof EndHandle) {
                EndHandle handle = (EndHandle) startHandle;
                Point2D other = l.getOppositeEnd(handle);
                newImagePosition = slicePaneToPixelOf(newPosition, l.getSlice());
                Point2D.Double np = pixelToNormalized(newImagePosition);
                if (np != null) {
                    List<ROI> roiList = new ArrayList<>(1);
                    LineROI line = new LineROI(np.getX(), np.getY(), other.getX(), other.getY(),
                            l.getUserColour(), ROIState.SELECTED);
                    line.setSlice(l.getSlice());
                    roiList.add(line);
                    drawROIs(graphics, roiList);
                }
            } else {
                assert (false) : "unexpected handle type: " + startHandle;
            }
        } catch (NoSliceSelectedException ex1) {
        } catch (ROIException ex2) {
        }
    }
}
