/*
 * Background thread that resamples the current cuboid into three orthogonal planes and hands them
 * to the frame's panels and volume view. It disables the frame while it runs and uses the override
 * cuboid in place of the base cuboid when one is set. For each plane it builds a main slice, a
 * double-resolution background slice and, when a background interpolator exists, an overlay slice.
 * A cancel flag is polled after each costly step, so an abandoned run returns before installing
 * slices. On every exit the finally block clears the frame's drawThread reference, re-enables the
 * frame and restores default cursors.
 */
package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.ColourVolumeInterpolator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;

import java.awt.Cursor;

final class MPRFrame$DrawViewThread extends Thread {
    /**
     * Volatile so that a cancel() call from another thread is seen at the next poll in run().
     */
    private volatile boolean cancelled = false;
    final MPRFrame mprFrame;

    MPRFrame$DrawViewThread(MPRFrame mprFrame) {
        this.mprFrame = mprFrame;
    }

    /**
     * Only sets the flag; run() notices it at its next check and returns, leaving panels and
     * volume view unchanged.
     */
    void cancel() {
        this.cancelled = true;
    }

    public void run() {
        // The frame stays disabled until the finally block re-enables it, whichever way run()
        // exits.
        this.mprFrame.setEnabled(false);
        // Cuboid and interpolators are read once into locals, so the whole run works from one
        // consistent set of references even if the frame's fields are reassigned meanwhile.
        Cuboid cuboid = this.mprFrame.overrideCuboid != null ? this.mprFrame.overrideCuboid : this.mprFrame.baseCuboid;
        VolumeInterpolator volumeInterpolator = this.mprFrame.volumeInterpolator;
        ColourVolumeInterpolator colourVolumeInterpolator = this.mprFrame.colourVolumeInterpolator;
        VolumeInterpolator backgroundVolumeInterpolator = this.mprFrame.backgroundVolumeInterpolator;
        ColourVolumeInterpolator backgroundColourVolumeInterpolator = this.mprFrame.backgroundColourVolumeInterpolator;

        try {
            // Resampling needs a cuboid and at least one main interpolator; when both
            // interpolators exist the grey one wins, as the branches below show.
            if ((volumeInterpolator != null || colourVolumeInterpolator != null) && cuboid != null) {
                ViewableImage vi = this.mprFrame.imageViewer.getViewableImage();
                // With no viewable image, control falls through to the finally block without
                // updating panels or setting a status.
                if (vi != null) {
                    PixelDataType imageType = vi.getPresentationPixelDataType();
                    PixelDataType backgroundImageType = null;
                    // Background pixel type comes from the first image in the viewer's list and
                    // stays null when that list is null or empty.
                    if (this.mprFrame.imageViewer.imageList != null && this.mprFrame.imageViewer.imageList.size() > 0) {
                        backgroundImageType = this.mprFrame.imageViewer.imageList.get(0).getPixelDataType();
                    }

                    try {
                        float[] pixelData = null;
                        float[] background = null;
                        // Index 0 is the XY plane, 1 the YZ plane and 2 the XZ plane, in these
                        // arrays and in the panels array.
                        ViewableSlice[] newSlices = new ViewableSlice[3];
                        ViewableSlice[] backgroundSlices = new ViewableSlice[3];
                        ViewableSlice[] overlaySlices = new ViewableSlice[3];
                        int nCols = cuboid.getNCols();
                        int nRows = cuboid.getNRows();
                        int nSlices = cuboid.getNSlices();
                        int sliceWidth = 0;
                        int sliceHeight = 0;

                        // Each pass picks the plane's raw samples and size: XY is nCols by nRows,
                        // YZ is nSlices by nRows, XZ is nCols by nSlices; e.g. a 256x256x40 cuboid
                        // gives 256x256, 40x256 and 256x40 slices.
                        for (int k = 0; k < 3; ++k) {
                            switch (k) {
                                case 0:
                                    pixelData = cuboid.getXYPlane();
                                    background = cuboid.getBackgroundXYPlane();
                                    sliceWidth = nCols;
                                    sliceHeight = nRows;
                                    break;
                                case 1:
                                    pixelData = cuboid.getYZPlane();
                                    background = cuboid.getBackgroundYZPlane();
                                    sliceWidth = nSlices;
                                    sliceHeight = nRows;
                                    break;
                                case 2:
                                    pixelData = cuboid.getXZPlane();
                                    background = cuboid.getBackgroundXZPlane();
                                    sliceWidth = nCols;
                                    sliceHeight = nSlices;
                                    break;
                                default:
                                    assert false : "invalid switch in case: " + k;
                                    break;
                            }

                            // Background planes are sampled at twice the resolution of the main planes.
                            if (volumeInterpolator != null) {
                                float[] resampledPixelData = volumeInterpolator.interpolate(pixelData, (float[]) null);
                                float[] resampledBackground = volumeInterpolator.interpolate(background, (float[]) null);
                                // Each cancel check returns at once; the finally block still runs,
                                // so the frame is re-enabled but no new slices are installed.
                                if (this.cancelled) {
                                    return;
                                }

                                // Grey data is always shown as FLOAT, or as COMPLEX when the
                                // source image is complex, whatever its stored type.
                                PixelDataType newType = PixelDataType.FLOAT;
                                if (imageType.isComplex()) {
                                    newType = PixelDataType.COMPLEX;
                                }

                                // Main slices keep the plane size and go to the volume view;
                                // background slices are double width and height and go to the 2D
                                // panels, e.g. 512x512 for a 256x256 XY plane.
                                newSlices[k] = ViewableSlice.create(resampledPixelData, newType, this.mprFrame.mainScale, sliceWidth, sliceHeight, 0, false, this.mprFrame.complexMode);
                                backgroundSlices[k] = ViewableSlice.create(resampledBackground, newType, this.mprFrame.mainScale, sliceWidth * 2, sliceHeight * 2, 0, false, this.mprFrame.complexMode);
                            } else if (colourVolumeInterpolator != null) {
                                byte[] resampledPixelData = colourVolumeInterpolator.interpolate(pixelData, (byte[]) null);
                                byte[] resampledBackground = colourVolumeInterpolator.interpolate(background, (byte[]) null);
                                if (this.cancelled) {
                                    return;
                                }

                                // Colour data keeps the image's own pixel type and carries no
                                // complex mode.
                                newSlices[k] = ViewableSlice.create(resampledPixelData, imageType, this.mprFrame.mainScale, sliceWidth, sliceHeight, 0, false, (ComplexMode) null);
                                backgroundSlices[k] = ViewableSlice.create(resampledBackground, imageType, this.mprFrame.mainScale, sliceWidth * 2, sliceHeight * 2, 0, false, (ComplexMode) null);
                            }

                            if (this.cancelled) {
                                return;
                            }

                            if (newSlices[k] != null) {
                                // Main and background slices share the frame's main window centre,
                                // width and interpolation setting.
                                newSlices[k].setWindow(this.mprFrame.windowCentre, this.mprFrame.windowWidth, this.mprFrame.interpolation);
                            }

                            if (backgroundSlices[k] != null) {
                                backgroundSlices[k].setWindow(this.mprFrame.windowCentre, this.mprFrame.windowWidth, this.mprFrame.interpolation);
                            }

                            if (this.cancelled) {
                                return;
                            }

                            // The overlay is resampled from the same double-resolution background
                            // samples but with the background interpolator, scale, complex mode
                            // and window settings.
                            if (backgroundVolumeInterpolator != null || backgroundColourVolumeInterpolator != null) {
                                if (backgroundVolumeInterpolator != null) {
                                    float[] resampledPixelData = backgroundVolumeInterpolator.interpolate(background, (float[]) null);
                                    if (this.cancelled) {
                                        return;
                                    }

                                    PixelDataType newType = PixelDataType.FLOAT;
                                    // Precondition: the viewer's image list holds at least one
                                    // image whenever a background grey interpolator is set,
                                    // because backgroundImageType is read from that list.
                                    if (backgroundImageType.isComplex()) {
                                        newType = PixelDataType.COMPLEX;
                                    }

                                    overlaySlices[k] = ViewableSlice.create(resampledPixelData, newType, this.mprFrame.backgroundScale, sliceWidth * 2, sliceHeight * 2, 0, true, this.mprFrame.backgroundComplexMode);
                                } else if (backgroundColourVolumeInterpolator != null) {
                                    byte[] resampledPixelData = backgroundColourVolumeInterpolator.interpolate(background, (byte[]) null);
                                    if (this.cancelled) {
                                        return;
                                    }

                                    overlaySlices[k] = ViewableSlice.create(resampledPixelData, backgroundImageType, this.mprFrame.backgroundScale, sliceWidth * 2, sliceHeight * 2, 0, true, (ComplexMode) null);
                                }

                                if (this.cancelled) {
                                    return;
                                }

                                if (overlaySlices[k] != null) {
                                    // Overlay windowing uses the background centre and width plus
                                    // the frame's background X and Y offsets.
                                    overlaySlices[k].setWindow(this.mprFrame.backgroundWindowCentre, this.mprFrame.backgroundWindowWidth, this.mprFrame.interpolation, this.mprFrame.backgroundOffsetX, this.mprFrame.backgroundOffsetY);
                                }
                            }

                            if (this.cancelled) {
                                return;
                            }
                        }

                        // Physical pixel sizes per panel follow the same axis pairs as the slice
                        // sizes: XY uses x by y, YZ uses z by y, XZ uses x by z.
                        float pixelXSize = cuboid.getPixelXSize();
                        float pixelYSize = cuboid.getPixelYSize();
                        float pixelZSize = cuboid.getPixelZSize();
                        float pixelWidth = 0.0F;
                        float pixelHeight = 0.0F;

                        for (int k = 0; k < 3; ++k) {
                            // Locked panels keep their current slices; only unlocked panels
                            // receive the new background and overlay slices.
                            if (!this.mprFrame.panels[k].isLocked()) {
                                switch (k) {
                                    case 0:
                                        pixelWidth = pixelXSize;
                                        pixelHeight = pixelYSize;
                                        break;
                                    case 1:
                                        pixelWidth = pixelZSize;
                                        pixelHeight = pixelYSize;
                                        break;
                                    case 2:
                                        pixelWidth = pixelXSize;
                                        pixelHeight = pixelZSize;
                                        break;
                                    default:
                                        break;
                                }

                                this.mprFrame.panels[k].setSlices(backgroundSlices[k], overlaySlices[k], pixelWidth, pixelHeight);
                            }
                        }

                        // The volume view always gets all three main slices, including those for
                        // locked panels.
                        this.mprFrame.volumeView.setSlices(cuboid, newSlices);
                    } catch (InvalidImageException e) {
                        this.mprFrame.showError(e.getMessage());
                        this.mprFrame.showStatus(e.getMessage());
                        return;
                    } catch (OutOfMemoryError e) {
                        this.mprFrame.showError("not enough memory - too many pixels");
                        this.mprFrame.showStatus("not enough memory");
                        return;
                    }

                    // Status becomes "ready" only after a complete, uncancelled run.
                    this.mprFrame.showStatus("ready");
                    return;
                }
            } else {
                // With no cuboid or no main interpolator, every panel and the volume view are
                // cleared.
                for (MPRPanel panel : this.mprFrame.panels) {
                    panel.clear();
                }

                this.mprFrame.volumeView.clear();
                this.mprFrame.showStatus("no resampling volume defined");
                return;
            }
        } finally {
            // Resets the frame's drawThread reference on every exit path, including cancellation
            // and errors.
            this.mprFrame.drawThread = null;
            this.mprFrame.setEnabled(true);
            this.mprFrame.repaint();
            // Cursor type 0 is the default cursor, restored on the frame and on every panel.
            this.mprFrame.setCursor(Cursor.getPredefinedCursor(0));
            for (MPRPanel p : this.mprFrame.panels) {
                p.setCursor(Cursor.getPredefinedCursor(0));
            }
        }
    }
}
