package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;

import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * A ViewableImage class to display an animated movie.
 */
final class ViewableMovie extends ViewableImage {

    /**
     * The zoom factor.
     */
    private float zoom = 1.0F;

    /**
     * The window centre.
     */
    private double panX = 0.0D;

    /**
     * The window width.
     */
    private double panY = 0.0D;

    /**
     * The only constructor.
     *
     * @param inputImage    the input ReadableImage to view.
     * @param imageLoader   the worker that loads the image.
     * @param colourMapping the initial colour mapping.
     * @param showROIs      whether to show ROIs.
     * @param displayFrame  the MovieFrame that this ViewableMovie is associated with.
     *
     * @throws com.velsavia.image.InvalidImageException               if the image cannot be displayed in Jim.
     * @throws com.velsavia.util.CancelledException if cancelled.
     */
    ViewableMovie(ReadableImage inputImage,
                  ImageLoaderWorker imageLoader,
                  ColourMapping colourMapping,
                  boolean showROIs,
                  MovieFrame displayFrame) throws InvalidImageException, CancelledException {

        super(inputImage, imageLoader, colourMapping, showROIs, false, displayFrame);
        // A movie always opens on its first frame, whatever the superclass constructor selected.
        this.selectedSlice = 0;
    }

    /**
     * Sets the selected slice.
     *
     * @param selectedSlice the number of the slice to select.
     */
    @Override
    void setSelectedSlice(final Integer selectedSlice) {
        // A null or out-of-range slice number is ignored silently and the current selection is
        // kept.
        if (selectedSlice != null) {
            if (selectedSlice >= 0 && selectedSlice < this.getTotalNSlices())
                this.selectedSlice = selectedSlice;
        }
    }

    /**
     * Get the display value that corresponds to the given actual pixel value.
     *
     * @param pixelValue the pixel fraction (in the range 0-1).
     *
     * @return the display value
     */
    @Override
    double getDisplayValue(final double pixelValue) {

        try {
            // The histogram is built lazily under the lock, so concurrent callers compute it once
            // and later calls reuse it.
            synchronized (this.lock) {
                if (this.cumulativeHistogram == null) {
                    super.computeHistogram();
                }
            }
            // This lookup runs outside the lock and reads cumulativeHistogram after the lock is released.
            return this.valueAtFraction(pixelValue, this.cumulativeHistogram, this.pixelDataType);
        } catch (InvalidImageException ex) {
            // An image whose histogram cannot be computed maps every pixel fraction to a display
            // value of 0.
            return 0.0D;
        }
    }

    /**
     * Gets the zoom factor in the x and y directions of the selected slice.
     *
     * @return the zoom factor.
     */
    @Override
    float getZoom() {
        return this.zoom;
    }

    /**
     * Gets the zoom factor for the given slice.
     *
     * @param sliceNumber Not used.
     *
     * @return the zoom factor.
     */
    @Override
    float getZoom(int sliceNumber) {
        return this.zoom;
    }

    /**
     * Sets the zoom factor.
     *
     * @param zoom            the zoom factor.
     * @param alsoSetDisplays NOT USED.
     */
    @Override
    void setZoom(final float zoom, final boolean alsoSetDisplays) { // alsoSetDisplays is not used
        this.zoom = zoom;
    }

    /**
     * Gets whether the zoom factors are uniform across slices.
     *
     * @return TRUE always for a ViewableMovie.
     */
    @Override
    boolean isZoomUniform() {
        // Zoom is one field shared by every frame, so it is always uniform.
        return true;
    }

    /**
     * Gets the display window centre.
     *
     * @return always returns panX.
     */
    @Override
    double getWindowCentre() {
        return this.panX;
    }

    /**
     * Gets the display window centre.
     *
     * @return always returns panX.
     */
    @Override
    double getWindowCentre(int sliceNumber) {
        return this.panX;
    }

    /**
     * Gets the display window width.
     *
     * @return always returns panY.
     */
    @Override
    double getWindowWidth() {
        return this.panY;
    }

    /**
     * Gets the display window width.
     *
     * @return always returns panY.
     */
    @Override
    double getWindowWidth(int sliceNumber) {
        return this.panY;
    }

    /**
     * Gets whether the window centres and window widths are uniform across slices.
     *
     * @return TRUE always for a ViewableMovie.
     */
    @Override
    boolean isWindowUniform() {
        // The window values come from single fields, so they are the same for every slice.
        return true;
    }

    /**
     * Gets a label to display in a corner of the viewPanel.
     * Always returns an empty string for a ViewableMovie.
     *
     * @return the label to display.
     */
    @Override
    String getSliceLabel() {
        return "";
    }

    /**
     * Gets the current display range of the image values.
     *
     * @return an array containing the minimum and maximum display value of the image.
     */
    @Override
    double[] getDisplayRange() {
        // Slice 0 stands for the whole movie because setRangeInSlices gives every slice the same
        // range. This needs at least one slice.
        ViewableSlice slice = slices[0];
        return new double[]{slice.getDisplayMin(), slice.getDisplayMax()};
    }

    /**
     * Sets the display range for all the image sliceCanvas.
     *
     * @param displayRangeMin the new minimum display value.
     * @param displayRangeMax the new maximum display value.
     * @param still           not used.
     */
    @Override
    void setRangeInSlices(final double displayRangeMin, final double displayRangeMax, final boolean still) {

        this.minValue = displayRangeMin;
        this.displayZoom = displayRangeMax;

        int nSlices = this.getTotalNSlices();
        // The inversion flag is read once and applied to every slice, so all frames share one
        // mapping.
        boolean inverted = this.displayFrame.colourScalesMenu.getInverted();
        // Every frame gets the range, not just the one on show, so switching frames keeps the same
        // contrast.
        for (int i = 0; i < nSlices; i++) {
            this.slices[i].setDisplayRangeInverted(displayRangeMin, displayRangeMax, inverted);
        }
    }

    /**
     * Set the image centre.
     *
     * @param centreX       the image centre in the x direction.
     * @param centreY       the image centre in the y direction.
     * @param displayFactor not used.
     */
    @Override
    void setDisplayRange(final double centreX,
                         final double centreY,
                         final boolean displayFactor) { // displayFactor is not used

        // Round to a multiple of 1/131072.
        this.panX = Math.round(centreX * 131072.0);
        // Each pan value is rounded to the nearest multiple of 1/131072 (2^-17), so it is an exact
        // binary fraction. For example, 0.3 becomes 39322/131072 = 0.30000305..., and nearby
        // inputs land on the same stored value.
        this.panX /= 131072.0;
        this.panY = Math.round(centreY * 131072.0);
        this.panY /= 131072.0;
    }

    /**
     * Gets whether a slice is 'selected'. Currently always returns true.
     *
     * @return always TRUE.
     */
    @Override
    boolean hasSelectedSlice() {
        return true;
    }

    /**
     * Gets the index of the selected slice. The given point is not used.
     *
     * @param point the point to test.
     *
     * @return the index of the selected slice, or 0 if no slice is selected.
     */
    @Override
    int getSliceAt(Point point) {
        // The point is ignored. The answer is always the selected frame, or 0 when none is set.
        if (this.selectedSlice != null)
            return this.selectedSlice.intValue();
        else
            return 0;
    }

    /**
     * Gets the image coordinates corresponding to the specified panel coords.
     *
     * @param panelX        x-location in the panel (zero is at the left of the panel).
     * @param panelY        y-location in the panel (zero is at the top of the panel).
     * @param slice2Use     the slice number, which must be valid.
     * @param applyMaskFlip NOT USED
     *
     * @return the image coordinates, relative to the origin of the first slice.
     *
     * @throws NoSliceSelectedException if the slice is invalid.
     */
    @Override
    protected Point2D paneToSliceCoords(double panelX,
                                        double panelY,
                                        Integer slice2Use, boolean applyMaskFlip)  // applyMaskFlip is not used
            throws NoSliceSelectedException {
        int slice;

        // The slice number is only checked here. It does not change the result, but a null or
        // out-of-range number still throws.
        if (slice2Use == null)
            throw new NoSliceSelectedException("invalid slice");
        slice = slice2Use.intValue();
        if (slice < 0 || slice >= this.getTotalNSlices())
            throw new NoSliceSelectedException("invalid slice");

        // All frames share one on-screen position, so the origin of slice 0 serves for every
        // frame.
        int sliceX = this.getSliceX(0);
        int sliceY = this.getSliceY(0);
        // For example, panel point (120, 80) with a slice origin of (20, 10) gives image
        // coordinates (100, 70).
        return new Point2D.Double(panelX - sliceX, panelY - sliceY);
    }

    /**
     * Gets the selectedInWindow field. Currently always returns TRUE.
     *
     * @return TRUE always.
     */
    @Override
    boolean isSelectedInWindow() {
        return true;
    }

    /**
     * Gets whether the ROIs have been changed.
     *
     * @return FALSE always.
     */
    @Override
    boolean hasChangedROIs() {
        return false;
    }

    /**
     * Returns group size.
     *
     * @return 1
     */
    @Override
    int getGroupSize() {
        return 1;
    }

    /**
     * Returns a boolean specifying whether or not this image has a uniform image value range.
     * Returns TRUE for a ViewableMovie.
     *
     * @return TRUE always.
     */
    @Override
    boolean hasUniformRange() {
        return true;
    }

} // ViewableMovie
