package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import org.jogamp.vecmath.Vector2f;

/**
 * A panel containing a single slice from a 3D MPR view of an image, with handles for manipulating the
 * field of view by dragging, etc.
 */
@SuppressWarnings("serial")
class MPRPanel extends JPanel
    implements HasHandles
{
    /**
     * Base panel size in unscaled pixels; the one-argument-set constructor passes it through
     * UIScaling via defaultScaledWidth() and defaultScaledHeight().
     */
    static final int defaultWidth = 256;
    static final int defaultHeight = 256;
    static final Color backgroundColour = Color.black;
    static final Color fovColour = Color.yellow;
    static final Color axisColour = Color.blue;

    /**
     * Unscaled diameter of the centre circle; paintComponent multiplies it by the UI scale factor.
     */
    static final int handleSize = 6;
    static final Color redColour = Color.red;
    static final Color greenColour = Color.green;
    static final Color blueColour = Color.blue;
    private static final int defaultMargin = 20;

    /**
     * The image frame that this panel belongs to.
     */
    private final ImageDisplayFrame imageFrame;

    /**
     * The outer frame (containing the components) that this panel belongs to.
     */
    final MPRFrame mprFrame;

    /**
     * The preferred width of this panel.
     */
    private final int preferredWidth;

    /**
     * The preferred height of this panel.
     */
    private final int preferredHeight;

    /**
     * The colour of the little circle at the centre of this panel.
     */
    private final Color centreColour;

    /**
     * To set the size of the FoV.
     */
    private final MPRFrame$FoVSetter horizontalFoVSetter;

    /**
     * To set the size of the FoV.
     */
    private final MPRFrame$FoVSetter verticalFoVSetter;

    /**
     * To change the rotation of the FoV.
     */
    private final MPRFrame$Rotator rotator;

    /**
     * To move the centre of the FoV.
     */
    private final MPRFrame$CentreMover centreMover;

    /**
     * The slice to display.
     */
    ViewableSlice slice = null;

    /**
     * The slice to display as an overlay.
     */
     private ViewableSlice overlaySlice = null;

    /**
     * The pixel scale in the x direction.
     */
    float pixelScaleX;

    /**
     * The pixel scale in the y direction.
     */
    float pixelScaleY;

    /**
     * The bounds of the field of view, in pixel coords.
     */
    Rectangle2D fovBounds = null;

    /**
     * If the FoV is being dragged, what the bounds are currently being changed to.
     * Otherwise null.
     */
    Rectangle2D draggedBounds = null;

    /**
     * If the FoV is being rotated, what it is currently being changed to.
     * Otherwise null.
     */
    Float rotationAngle = null;

    /**
     * The handles used to manipulate the field of view.
     */
    MPRHandle[] handles = null;
    /**
     * Guards the building and resetting of handles, which happen in paintComponent and in
     * setSlices/clearSlices.
     */
    private final Object handlesLock = new Object();

    /**
     * The current active handle, being used to manipulate (drag) the field of view.
     */
    MPRHandle activeHandle = null;

    /**
     * Constructs a new MPRPanel with the default width and height.
     *
     * @param imageFrame        the image frame that the MPRPanel belongs to.
     * @param mprFrame          the MPR frame that the MPRPanel belongs to.
     * @param centreColour      colour of the little circle at the centre of the panel.
     * @param horizontalFoVSetter  to set the size of the FoV in the horizontal direction.
     * @param verticalFoVSetter to set the size of the FoV in the vertical direction.
     * @param rotator           to change the rotation of the FoV.
     * @param centreMover       to move the centre of the FoV.
     */
    MPRPanel(final ImageDisplayFrame imageFrame,
             final MPRFrame mprFrame,
             final Color centreColour,
             final MPRFrame$FoVSetter horizontalFoVSetter,
             final MPRFrame$FoVSetter verticalFoVSetter,
             final MPRFrame$Rotator rotator,
             final MPRFrame$CentreMover centreMover)
    {
        // Delegates with the UI-scaled default size, so a scale factor of 1.5 gives a 384 x 384
        // preferred size.
        this(imageFrame,
             mprFrame,
             centreColour,
             defaultScaledWidth(),
             defaultScaledHeight(),
             horizontalFoVSetter,
             verticalFoVSetter,
             rotator,
             centreMover);
    } // end of MPRPanel constructor


    /**
     * Constructs a new MPRPanel.
     *
     * @param imageFrame        the image frame that the MPRPanel belongs to.
     * @param mprFrame          the MPR frame that the MPRPanel belongs to.
     * @param centreColour      colour of the little circle at the centre of the panel.
     * @param width             the preferred width of this panel.
     * @param height            the preferred height of this panel.
     * @param horizontalFoVSetter  to set the size of the FoV in the x direction.
     * @param verticalFoVSetter to set the size of the FoV in the y direction.
     * @param rotator           to change the rotation of the FoV.
     * @param centreMover       to move the centre of the FoV.
     */
    MPRPanel(final ImageDisplayFrame imageFrame,
             final MPRFrame mprFrame,
             final Color centreColour,
             final int width,
             final int height,
             final MPRFrame$FoVSetter horizontalFoVSetter,
             final MPRFrame$FoVSetter verticalFoVSetter,
             final MPRFrame$Rotator rotator,
             final MPRFrame$CentreMover centreMover)
    {
        super();
        this.imageFrame = imageFrame;
        this.mprFrame = mprFrame;
        this.centreColour = centreColour;
        this.preferredWidth = width;
        this.preferredHeight = height;
        this.horizontalFoVSetter = horizontalFoVSetter;
        this.verticalFoVSetter = verticalFoVSetter;
        this.rotator = rotator;
        this.centreMover = centreMover;
        this.setBackground(MPRPanel.backgroundColour);
        this.setOpaque(true);
        // add the handle listener to grab the FoV
        final MPRHandleGrabListener grabListener = new MPRHandleGrabListener(this);
        // The grab listener and the drag listener share this panel. The drag listener receives the
        // same object as both its panel and its view.
        this.addMouseListener(grabListener);
        final MPRPanel$MPRHandleDragListener dragManager = new MPRPanel$MPRHandleDragListener(this, this);
        this.addMouseMotionListener(dragManager);
    } // end of MPRPanel constructor


    /**
     * Get the what the default width of the MPR panel should be, scaled according to the UI scaling.
     *
     * @return the default width.
     */
    static int defaultScaledWidth()
    {
        return UIScaling.scaleInt(defaultWidth);

    } // end of defaultScaledWidth() method


    /**
     * Get the what the default height of the MPR panel should be, scaled according to the UI scaling.
     *
     * @return the default height.
     */
    static int defaultScaledHeight()
    {
        return UIScaling.scaleInt(defaultHeight);

    } // end of defaultScaledHeight() method


    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(this.preferredWidth,
                             this.preferredHeight);
        
    } // end of getPreferredSize() method


    boolean hasActiveHandle()
    {
        return this.activeHandle != null;

    } // end of hasActiveHandle() method


    @Override
    public void paintComponent(final Graphics g)
    {
        // Must run first so the opaque black background is filled before the image and overlays
        // are drawn.
        super.paintComponent(g); // clears the background before calling this method

        // draw the panel onto the canvas
        final Dimension dim = this.getSize();
        final int width = (int) dim.getWidth();
        final int height = (int) dim.getHeight();

        // draw the FoV as a yellow rectangle
        if (this.slice != null)
        {
            // image size in pixels
            final int nx = this.slice.width;
            final int ny = this.slice.height;
            // The yellow FoV rectangle covers half the slice extent in each direction. For
            // example, 256 pixels at 1 mm gives 128 mm.
            final float fovWidthMM = this.pixelScaleX * nx / 2F;  // half the width in mm
            final float fovHeightMM = this.pixelScaleY * ny / 2F; // half the height in mm
            // Precondition: slice is non-null here, because getScale dereferences it.
            final float scale = this.getScale(); // pixels per mm
            final int fovWidth = Math.round(scale * fovWidthMM);
            final int fovHeight = Math.round(scale * fovHeightMM);
            // Centres the FoV rectangle in the panel. In a 256-wide panel at scale 1.667, fovWidth
            // = 213, so fovX = 21.
            final int fovX = (width-fovWidth)/2;
            final int fovY = (height-fovHeight)/2;

            // The image is drawn at twice the FoV size, so it overflows the panel and is clipped.
            // In the example above, imageWidth = 427 and imageX = (256-427)/2 = -85.
            final int imageWidth = Math.round(scale * fovWidthMM * 2F);
            final int imageHeight = Math.round(scale * fovHeightMM * 2F);
            final int imageX = (width-imageWidth)/2;
            final int imageY = (height-imageHeight)/2;

            try
            {
                // The main slice uses the frame's complex mode and is drawn first, so the overlay
                // lands on top of it.
                g.drawImage(this.slice.getBufferedImage(false, this.imageFrame.complexMode),
                            imageX, imageY, // the x,y in the panel to paint in
                            imageX + imageWidth, imageY + imageHeight, // limit of image to be displayed.
                            0, 0, nx, ny,   // region of image to be displayed
                            this);

                if (this.overlaySlice != null) {
                    // The overlay always uses the default complex mode. It shares the main slice's
                    // destination rectangle so the two stay in register.
                    g.drawImage(this.overlaySlice.getBufferedImage(false, ComplexMode.DEFAULT_COMPLEX_MODE),
                                imageX, imageY, // the x,y in the panel to paint in
                                imageX + imageWidth, imageY + imageHeight, // limit of image to be displayed.
                                0, 0, nx, ny,   // region of image to be displayed
                                this);
                }
            }
            catch (final InvalidColourMappingException e)
            {
                // With assertions disabled the exception is swallowed, and the FoV, axes and
                // handles are still drawn.
                assert false : e.getMessage();
            }

            final Graphics2D g2 = (Graphics2D) g;
            g2.setColor(MPRPanel.fovColour);
            final Rectangle2D fovRect = new Rectangle2D.Float(fovX, fovY, fovWidth, fovHeight);
            g2.draw(fovRect);

            // draw axes
            g2.setColor(MPRPanel.axisColour);
            g2.draw(new Line2D.Float(1, fovY + fovHeight / 2, width - 1, fovY + fovHeight / 2));
            g2.draw(new Line2D.Float(fovX + fovWidth / 2, 1, fovX + fovWidth / 2, height - 1));

            // draw a little circle at the corner of the FoV
            g2.setColor(this.centreColour);
            // Circle of the scaled handle size, centred on the FoV's top-left corner (fovX, fovY).
            // For example, a UI scale of 1.5 gives 9 pixels.
            final float scaledHandleSize = MPRPanel.handleSize * UIScaling.getUIScale();
            g2.fill(new Ellipse2D.Float(fovX-scaledHandleSize/2,
                                        fovY-scaledHandleSize/2,
                                        scaledHandleSize,
                                        scaledHandleSize));

            // draw handles used for manipulating the field of view
            synchronized(this.handlesLock)
            {
                // Handles are rebuilt on the first paint after setSlices or clearSlices. Until
                // then, handles stays null.
                if (this.handles == null) // first time painting panel
                {
                    // construct the handles
                    this.handles = new MPRHandle[9];
                    // Index order matters: setActiveHandle reads indices 0-3 as the right, bottom,
                    // left and top edges.
                    this.handles[0] = new MPRHandle$Equatorial$PlusX();
                    this.handles[1] = new MPRHandle$Equatorial$PlusY();
                    this.handles[2] = new MPRHandle$Equatorial$MinusX();
                    this.handles[3] = new MPRHandle$Equatorial$MinusY();
                    this.handles[4] = new MPRHandle$Rotation$PlusX();
                    this.handles[5] = new MPRHandle$Rotation$PlusY();
                    this.handles[6] = new MPRHandle$Rotation$MinusX();
                    this.handles[7] = new MPRHandle$Rotation$MinusY();
                    this.handles[8] = new MPRHandle$Centre();
                }

                // set the handle positions to given locations
                this.handles[0].setLocation(fovX + fovWidth, fovY + (float) fovHeight / 2F); // right edge
                this.handles[1].setLocation(fovX + (float) fovWidth / 2F, fovY + fovHeight); // bottom
                this.handles[2].setLocation(fovX, fovY + (float) fovHeight / 2F); // left
                this.handles[3].setLocation(fovX + (float) fovWidth / 2F, fovY); // top
                // Rotation handles sit halfway between the FoV edge and the panel edge. With fovX
                // = 21 and fovWidth = 213, the right one is at x = 244.5.
                this.handles[4].setLocation(fovX + fovWidth + (float) fovX / 2F, fovY + (float) fovHeight / 2F) ; // right centre
                this.handles[5].setLocation(fovX + (float) fovWidth / 2F, fovY + fovHeight + (float) fovY / 2F) ; // bottom
                this.handles[6].setLocation((float) fovX / 2F, fovY + (float) fovHeight / 2F) ; // left
                this.handles[7].setLocation(fovX + (float) fovWidth / 2F, (float) fovY / 2F) ; // top
                this.handles[8].setLocation(fovX + (float)fovWidth / 2F, fovY + (float) fovHeight / 2F) ; // centre

                // Positions are recomputed on every paint, so the handles follow panel resizes.
                for (final MPRHandle handle : this.handles) {
                    handle.draw(g);
                }
            }

            // Drag and rotation previews are painted last, on top of the handles.
            this.drawDraggedBounds(g);
            this.drawRotationAngle(g);
        }
    } // end of paintComponent() method


    /**
     * Set the MPR slices to display.
     *
     * @param slice                the main slice to display.
     * @param overlaySlice         an optional overlay slice to display.
     * @param pixelScaleX          the scale in mm of each pixel in the x direction.
     * @param pixelScaleY          the scale in mm of each pixel in the y direction.
     */
    synchronized void setSlices(final ViewableSlice slice,
                                final ViewableSlice overlaySlice,
                                final float pixelScaleX,
                                final float pixelScaleY)
    {
        this.slice = slice;
        this.overlaySlice = overlaySlice;
        this.pixelScaleX = pixelScaleX;
        this.pixelScaleY = pixelScaleY;

        synchronized(this.handlesLock) {
            // Until the next paint rebuilds the handles, setActiveHandle has nothing to measure
            // and ignores grabs.
            this.handles = null; // reset, so we recalibrate in next paint
        }
        // Discards any preview left from a drag on the previous slices.
        this.rotationAngle = null; // remove any rotation handle
        this.draggedBounds = null; // ditto
    } // end of setSlices() method


    /**
     * Clears the slices (e.g. after the displayed image has been closed).
     */
    synchronized void clearSlices()
    {
        this.slice = null;
        this.overlaySlice = null;
        synchronized(this.handlesLock) {
            this.handles = null; // remove any handles
        }
        this.rotationAngle = null; // remove any rotation handle
        this.draggedBounds = null; // ditto
    } // end of clearSlices() method


    /**
     * Update the display parameters of the displayed slices and repaint.
     *
     * @param fovRange     the new range to assign for the displayed image in this panel.
     * @param fovScaleType the new scale type to assign for the displayed image in this panel.
     * @param fovInverted  whether the displayed image is inverted.
     * @param overlayRange the new range to assign for the displayed overlay.
     * @param overlayScaleType the new scale type to assign for the displayed overlay.
     * @param overlayInverted whether the displayed overlay is inverted.
     * @param overlayOpacity the new overlay opacity.
     * @param zeroTransparent so that zero overlay values will be transparent.
     */
    synchronized void updateFoV(final double fovRange,
                                final double fovScaleType,
                                final boolean fovInverted,
                                final double overlayRange,
                                final double overlayScaleType,
                                final boolean overlayInverted,
                                final float overlayOpacity,
                                final boolean zeroTransparent)
    {
        // Each slice is updated only if present. The repaint at the end happens even when both are
        // null.
        if (this.slice != null)
            this.slice.setDisplayRangeInverted(fovRange, fovScaleType, fovInverted);
        if (this.overlaySlice != null) {
            this.overlaySlice.setDisplayParams(overlayRange,
                                               overlayScaleType,
                                               overlayInverted,
                                               overlayOpacity,
                                               zeroTransparent);
        }
        this.repaint();
    } // end of updateFoV() method


    /**
     * Sets the colour map for the displayed slice. It is up to the caller to call repaint() so that
     * the change is applied to the display.
     *
     * @param colourMap the colour map to use.
     * @param inverted  true if we are to use an inverse LUT.
     */
    synchronized void setColourMapping(final ColourMapping colourMap,
                                       final boolean inverted)
    {
        if (this.slice != null)
        {
            this.slice.setColourMapping(colourMap, inverted);
            // note that the paintComponent() method calls getBufferedImage()
        }
    } // end of setColourMapping() method


    /**
     * Gets the scale in pixels per unit (mm).
     *
     * @return the scale in the selected view in pixels per unit distance (probably mm).
     */
    float getScale()
    {
        // Precondition: slice must be non-null.
        final int nx = this.slice.width;
        final int ny = this.slice.height;
        final float fovWidthMM = this.pixelScaleX * nx;  // the width in mm
        final float fovHeightMM = this.pixelScaleY * ny; // the height in mm
        // Twice the panel size over the full extent, because paintComponent draws the image at
        // twice the FoV. For example, 256 * 2 / 256 mm = 2 px/mm.
        final float scaleX = (this.getWidth())*2 / fovWidthMM;
        final float scaleY = (this.getHeight())*2 / fovHeightMM;

        // The smaller factor is taken so the FoV fits in both directions.
        if (scaleX < scaleY)
        {
            // Multiplying by 100/120 shrinks the FoV to about 83% of the panel. For example, 2
            // becomes 1.667.
            return (scaleX * 100 / 120); // leave a little margin for handle dragging
        }
        else
        {
            return (scaleY * 100 / 120); // leave a little margin for handle dragging
        }
    } // end of getScale() method


    @Override
    public void showStatus(final String statusText)
    {
        this.mprFrame.showStatus(statusText);
        
    } // end of showStatus() method


    @Override
    public void clearStatus()
    {
        this.mprFrame.showStatus();
        
    } // end of clearStatus() method


    public MPRHandle getActiveHandle()
    {
        return this.activeHandle;

    } // end of getActiveHandle() method


    @Override
    public void setActiveHandle(final MPRHandle activeHandle)
    {
        // A null handle, or a grab before the first paint (handles == null), leaves the state
        // unchanged.
        if (activeHandle != null && this.handles != null)
        {
            this.activeHandle = activeHandle;

            // set up the FoV Rectangle for dragging
            final float left = this.handles[2].x;
            // Snapshots the FoV from the edge handles at grab time. Every drag event measures
            // against this snapshot, not against the previous event.
            final float width = this.handles[0].x - left;
            final float top = this.handles[3].y;
            final float height = this.handles[1].y - top;
            this.fovBounds = new Rectangle2D.Float(left, top, width, height);
        }
    } // end of setActiveHandle() method


    @Override
    public void applyDrag(final boolean drop)
    {
        if (this.activeHandle != null) {
            // While dragging, updates are dropped if the frame is still drawing. A drop is never
            // dropped; it waits for drawing to finish instead.
            if (drop || !this.mprFrame.isDrawing()) { // while dragging, skip this update if the frame is still drawing
                // on a drop, wait until all drawing is finished before proceeding
                if (drop && this.mprFrame.isDrawing()) this.mprFrame.waitForDrawing();
                try {
                    if (this.activeHandle instanceof MPRHandle$Equatorial) {
                        // if we are dragging a handle about the edge of the array,
                        // then we set the field of view parameters
                        if (this.draggedBounds != null) {
                            // calculate the new field of view relative to the old centre
                            final float oldLeft = (float) this.fovBounds.getX();
                            final float oldRight = oldLeft + (float) this.fovBounds.getWidth();
                            final float oldTop = (float) this.fovBounds.getY();
                            final float oldBottom = oldTop + (float) this.fovBounds.getHeight();
                            // New edges are expressed relative to the centre at grab time, so a
                            // moved edge leaves the opposite one unchanged.
                            final Point2D oldCentre = new Point2D.Float((oldLeft + oldRight) / 2F,
                                                                        (oldTop + oldBottom) / 2F);
                            final float newLeft = (float) this.draggedBounds.getX();
                            final float newRight = newLeft + (float) this.draggedBounds.getWidth();
                            final float newTop = (float) this.draggedBounds.getY();
                            final float newBottom = newTop + (float) this.draggedBounds.getHeight();
                            final float scale = this.getScale();

                            // Each setter is called only for the axis whose edges changed.
                            if (newLeft != oldLeft ||
                                newRight != oldRight) {
                                // Converts pixels to mm by dividing by pixels per mm. For example,
                                // centre 127.5, new left 0 and scale 1.667 give about -76.5 mm.
                                final float leftRad = (newLeft - (float) oldCentre.getX()) / scale;
                                final float rightRad = (newRight - (float) oldCentre.getX()) / scale;
                                this.horizontalFoVSetter.setFieldOfView(leftRad, rightRad, drop);
                                if (drop) this.showStatus("FoV moved");
                            }
                            if (newTop != oldTop || newBottom != oldBottom) {
                                final float topRad = (newTop - (float) oldCentre.getY()) / scale;  // mm
                                final float bottomRad = (newBottom - (float) oldCentre.getY()) / scale; // mm
                                this.verticalFoVSetter.setFieldOfView(topRad, bottomRad, drop);
                                if (drop) this.showStatus("FoV moved");
                            }
                        }
                    }
                    else if (this.activeHandle instanceof MPRHandle$Centre) {
                        // we are moving the centre of the displayed rectangle
                        if (this.draggedBounds != null) {
                            // The pixel offset of the dragged rectangle's corner, converted to mm
                            // before moving the centre.
                            final Vector2f shift = new Vector2f((float) (draggedBounds.getX()-fovBounds.getX()),
                                                                (float) (draggedBounds.getY()-fovBounds.getY()));
                            shift.scale(1F/this.getScale());
                            this.centreMover.moveCentre(shift, drop);
                            if (drop) {
                                this.showStatus("FoV moved");
                            }
                        }
                    }
                    else if (this.activeHandle instanceof MPRHandle$Rotation) {
                        // we are rotating the displayed rectangle
                        if (this.rotationAngle != null) {
                            // rotationAngle is in radians; the status text converts it to degrees.
                            this.rotator.rotate(this.rotationAngle, drop);
                            if (drop)
                                this.showStatus("FoV rotated by " +
                                    LocaleIndependentFormats.ONE_DP_FORMAT.format(this.rotationAngle * 180F / Math.PI) +
                                    " degrees");
                        }
                    }
                }
                finally {
                    // Drag state is cleared only on a drop, even if a setter throws. Intermediate
                    // calls keep it for the next event.
                    if (drop) { // we are dropping the FoV
                        // remove the flag to indicate we are in a drag, to allow the FoV
                        // to be updated
                        this.activeHandle = null;
                        this.rotationAngle = null;
                        this.draggedBounds = null;
                    }
                }
            }
        }
    }



    /**
     * Draw the dragged bounds rectangle onto the canvas.
     *
     * @param g a Graphics object to draw upon.
     */
    private void drawDraggedBounds(final Graphics g)
    {
        if (this.draggedBounds != null)
        {
            final Graphics2D g2 = (Graphics2D) g;
            g2.setColor(MPRPanel.fovColour);
            g2.draw(this.draggedBounds);
            // draw axes
            g2.setColor(MPRPanel.axisColour);
            // Horizontal and vertical axes through the centre of the dragged rectangle.
            final Point2D.Float centre = new Point2D.Float((float) (draggedBounds.getX() + draggedBounds.getWidth() / 2F),
                                                           (float) (draggedBounds.getY() + draggedBounds.getHeight() / 2F));
            drawLineThrough(g2, centre, 0F);
            drawLineThrough(g2, centre, (float) (Math.PI/2D));
        }

    } // end of drawDraggedBounds() method


    /**
     * Draw the rotated axes onto the canvas.
     *
     * @param g a Graphics object to draw upon.
     */
    private void drawRotationAngle(final Graphics g)
    {
        if (this.rotationAngle != null)
        {
            final Graphics2D g2 = (Graphics2D) g;
            // draw axes
            g2.setColor(MPRPanel.axisColour);
            // Rotated axes pass through the centre of the FoV as it was at grab time.
            final Point2D.Float centre = new Point2D.Float((float) (fovBounds.getX() + fovBounds.getWidth() / 2F),
                                                           (float) (fovBounds.getY() + fovBounds.getHeight() / 2F));
            drawLineThrough(g2, centre, this.rotationAngle);
            drawLineThrough(g2, centre, this.rotationAngle + (float) (Math.PI/2D));
        }

    } // end of drawRotationAngle() method


    /**
     * Draws a line through a point.
     *
     * @param g2       graphics context.
     * @param centre   the point.
     * @param gradient the angle of the line, in radians.
     */
    private void drawLineThrough(final Graphics2D g2,
                                 final Point2D centre,
                                 final float gradient)
    {
        // Exact float comparison. drawDraggedBounds passes exactly (float)(PI/2) and so takes the
        // vertical branch, where tan would be unusable.
        if (Math.abs(gradient) != (float) (Math.PI/2D))
        {
            final int xmax = this.getWidth();
            // Screen y grows downward, so a positive angle slopes down to the right.
            final float dy = (float) Math.tan((float) gradient) * ((float) xmax - (float) centre.getX());
            g2.draw(new Line2D.Float(0, (float) centre.getY() - dy, xmax, (float) centre.getY() + dy));
        }
        else
        {
            // gradient is vertical
            final int ymax = this.getHeight();
            g2.draw(new Line2D.Float((float) centre.getX(), 0, (float) centre.getX(), ymax));
        }
    } // end of drawLineThrough() method


    @Override
    public MPRHandle[] getHandles()
    {
        // May be null before the first paint, or after setSlices/clearSlices.
        return this.handles;
    }

} // end of class MPRPanel
