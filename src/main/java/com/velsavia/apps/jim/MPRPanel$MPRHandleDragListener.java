package com.velsavia.apps.jim;

import com.velsavia.platform.Platform;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Listens for mouse motion events, updating the field of view appropriately.
 */
class MPRPanel$MPRHandleDragListener implements MouseMotionListener
{
    /**
     * The mouse may go 20% beyond each panel edge. For a 256-pixel width, x is held in -51..307.
     */
    private static final float MARGIN_FRACTION = 0.2F; // allow a margin around the MPRPanel
    
    /**
     * The component that we are listening to.
     */
    final MPRPanel view;

    /**
     * The panel that this class listens to.
     */
    final MPRPanel panel;

    /**
     * Creates a new MPRHandleDragListener to listen to a given MPRPanel.
     *
     * @param panel     the panel that this class listens to.
     * @param view      the component to listen to.
     */
    MPRPanel$MPRHandleDragListener(final MPRPanel panel,
                                   final MPRPanel view)
    {
        // MPRPanel passes itself for both arguments.
        this.panel = panel;
        this.view = view;
    } // end of MPRHandleDragListener constructor


    /**
     * Called when the mouse is dragged. If we are dragging a handle, updates the field of view accordingly.
     *
     * @param event the event triggered by the dragging of the mouse.
     */
    @Override
    public void mouseDragged(final MouseEvent event)
    {
        // don't do anything on dragging if we are in the middle of drawing the panel
        if (!this.panel.mprFrame.isDrawing()) {
            if (this.panel.activeHandle != null) {
                int x = event.getX();
                int y = event.getY();
                // Only edge and centre drags are clamped; rotation uses the raw mouse position.
                if (this.panel.activeHandle instanceof MPRHandle$Equatorial || this.panel.activeHandle instanceof MPRHandle$Centre) {
                    final int width = this.view.getWidth();
                    final int height = this.view.getHeight();
                    // set limits on how far the mouse can go
                    if (x < -width * MARGIN_FRACTION) {
                        x = (int) (-width * MARGIN_FRACTION);
                    }
                    if (y < -height * MARGIN_FRACTION) {
                        y = (int) (-height * MARGIN_FRACTION);
                    }
                    if (x >= width * (1 + MARGIN_FRACTION)) {
                        x = (int) (width * (1 + MARGIN_FRACTION));
                    }
                    if (y >= height * (1 + MARGIN_FRACTION)) {
                        y = (int) (height * (1 + MARGIN_FRACTION));
                    }

                    // get the panel coordinates
                    final float panelLeft = (float) this.panel.fovBounds.getX();
                    final float panelTop = (float) this.panel.fovBounds.getY();
                    final float panelWidth = (float) this.panel.fovBounds.getWidth();
                    final float panelHeight = (float) this.panel.fovBounds.getHeight();
                    
                    // create a new rectangle
                    Rectangle2D newRect = null;
                    // Each edge handle moves one edge to the mouse and keeps the rest of the
                    // grab-time bounds.
                    if (this.panel.activeHandle instanceof MPRHandle$Equatorial$PlusX) {
                        newRect = new Rectangle2D.Float(panelLeft, panelTop, x - panelLeft, panelHeight);
                    }
                    else if (this.panel.activeHandle instanceof MPRHandle$Equatorial$PlusY) {
                        newRect = new Rectangle2D.Float(panelLeft, panelTop, panelWidth, y - panelTop);
                    }
                    else if (this.panel.activeHandle instanceof MPRHandle$Equatorial$MinusX) {
                        newRect = new Rectangle2D.Float(x,
                                                        panelTop,
                                                        panelLeft - x + panelWidth,
                                                        panelHeight);
                    }
                    else if (this.panel.activeHandle instanceof MPRHandle$Equatorial$MinusY) {
                        newRect = new Rectangle2D.Float(panelLeft,
                                                        y,
                                                        panelWidth,
                                                        panelTop - y + panelHeight);
                    }
                    else if (this.panel.activeHandle instanceof MPRHandle$Centre) {
                        // The centre handle keeps the size and centres the rectangle on the mouse.
                        newRect = new Rectangle2D.Float(x - panelWidth / 2F,
                                                        y - panelHeight / 2F,
                                                        panelWidth,
                                                        panelHeight);
                    }
                    else {
                        assert false : "unknown handle type";
                        // Returns without applyDrag, leaving draggedBounds as it was.
                        return;
                    }
                    // flip the rectangle if its width is negative
                    if (newRect.getWidth() < 0) {
                        // Keeps width and height non-negative, so getX()/getY() stay the left/top
                        // that applyDrag reads. For example, left 21 with a PlusX drag to x = 0
                        // gives x = 0, width 21.
                        newRect.setRect(newRect.getX() + newRect.getWidth(),
                                        newRect.getY(),
                                        -newRect.getWidth(),
                                        newRect.getHeight());
                    }
                    // flip the rectangle if its height is negative
                    if (newRect.getHeight() < 0) {
                        newRect.setRect(newRect.getX(),
                                        newRect.getY() + newRect.getHeight(),
                                        newRect.getWidth(),
                                        -newRect.getHeight());
                    }
                    // Read by paintComponent for the preview and by applyDrag for the new FoV.
                    this.panel.draggedBounds = newRect;
                    
                } else if (this.panel.activeHandle instanceof MPRHandle$Rotation) {
                    final int nx = this.panel.slice.width;
                    final int ny = this.panel.slice.height;
                    final float fovWidthMM = this.panel.pixelScaleX * (nx / 2);  // half the width in mm
                    final float fovHeightMM = this.panel.pixelScaleY * (ny / 2); // half the height in mm
                    final float scale = this.view.getScale(); // pixels per mm
                    final int fovWidth = (int) (scale * fovWidthMM);
                    final int fovHeight = (int) (scale * fovHeightMM);
                    final int fovX = (this.view.getWidth() - fovWidth) / 2;
                    final int fovY = (this.view.getHeight() - fovHeight) / 2;
                    
                    // A rotation drag sets only rotationAngle. draggedBounds stays null, so
                    // applyDrag ignores it for this handle.
                    final float angle = ((MPRHandle$Rotation) this.panel.activeHandle).angleAt(this.view, x, y);
                    final Point2D centre = new Point2D.Float(fovX+fovWidth/2, fovY+fovHeight/2);
                    this.view.rotationAngle = angle;
                }

                // Non-drop update: a preview that setters receive with drop == false. The state is
                // kept until applyDrag(true).
                this.panel.applyDrag(false);

            } // end of if (this.activeHandle != null)
        }
        
    } // end of mouseDragged() method


    /**
     * Called when the mouse is moved after being released. We call applyDrag() with drop == true if
     * we currently have an active handle, to make sure, in case no "drop" mouse event has been generated. Also
     * gives a visual "hot spot" indication by changing the cursor when near a handle.
     *
     * @param event the event triggered by the moving of the mouse.
     */
    @Override
    public void mouseMoved(final MouseEvent event)
    {
        if (this.panel.activeHandle != null) {
            // A plain move while a handle is still active is treated as the drop, committing the
            // drag and clearing its state.
            this.panel.applyDrag(true);
        }
        else if (!this.panel.mprFrame.isDrawing()) {  // don't change cursor until we have finished drawing
            boolean foundHandle = false;
            if (panel.handles != null) {
                final int x = event.getX();
                final int y = event.getY();
                for (final MPRHandle handle : this.panel.handles) {
                    if (handle != null) {
                        // Handle positions are truncated to ints before the distance test.
                        final int xdiff = x - (int) handle.x;
                        final int ydiff = y - (int) handle.y;
                        // Uses the grab listener's radius, so the cursor changes exactly where a
                        // press would grab.
                        if (xdiff * xdiff + ydiff * ydiff <= MPRHandleGrabListener.grabRadiusSquared()) {
                            foundHandle = true;
                            if (handle instanceof MPRHandle$Centre) {
                                this.view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                            }
                            else if (handle instanceof MPRHandle$Equatorial$PlusX) {
                                this.view.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                            }
                            else if (handle instanceof MPRHandle$Equatorial$PlusY) {
                                this.view.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                            }
                            else if (handle instanceof MPRHandle$Equatorial$MinusX) {
                                this.view.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                            }
                            else if (handle instanceof MPRHandle$Equatorial$MinusY) {
                                this.view.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                            }
                            else if (handle instanceof MPRHandle$Rotation) {
                                this.view.setCursor(Platform.rotationCursor);
                            }
                            // The first handle within range decides the cursor.
                            break;
                        }
                    }
                }
            }
            // Nothing in range, or no handles yet: restore the default cursor.
            if (!foundHandle) {
                this.view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
        
    } // end of mouseMoved() method
    
} // end of class MPRHandleDragListener
