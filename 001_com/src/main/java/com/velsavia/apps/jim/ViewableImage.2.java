package com.velsavia.apps.jim;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.Histogram.BinSpec;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.IrregularROIInProgress;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.jogamp.vecmath.Vector3f;

/**
 * An image that can be displayed, together with its slices, histogram and ROIs.
 */
public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer {
    /**
     * The background colour for image slices.
     */
    protected static final Color backgroundColour = Color.BLACK;

    /**
     * The XOR colour used to highlight the selected slice.
     */
    private static final Color highlightColour = Color.WHITE;

    /**
     * The colour used to erase ROI points.
     */
    private static final Color eraseColour = Color.WHITE;

    private static final Color highlightColour2 = Color.RED;

    /**
     * The default stroke.
     */
    public static BasicStroke defaultStroke=new BasicStroke(1.0f);


    /**
     * The handle size.
     */
    private static final int scaledHandleSize = UIScaling.scaleOddInt(11);

    /**
     * This fills the parts of the panel beyond the last pane.
     */
    final ViewableSlice blankSlice;



    final PixelDataType pixelDataType;

    private AtomicBoolean busy = new AtomicBoolean(false);

    protected final Object lock = new Object();

    /**
     * Cached values from the image
     */
    private double[] cachedValues = null; // min and max values

    /**
     * The histogram.
     */
    private Histogram histogram = null;

    /**
     * The cumulative histogram (normalised so that its last count is 1).
     */
    protected Histogram histogram2 = null;

    /**
     * The display frame that is associated with this ViewableImage.
     */
    protected final ImageDisplayFrame displayFrame;

    /**
     * The image width.
     */
    private final int imageWidth;

    /**
     * The image height.
     */
    private final int imageHeight;

    /**
     * The X pixel spacing.
     */
    private final float pixelSpacingX;

    /**
     * The Y pixel spacing.
     */
    private final float pixelSpacingY;

    private final String patientID;

    private final Float saturationFreqOffsetPPM;

    private final Vector3f[] dwGradientVectors;

    private final float[][] coordinates;

    private final Float[] levels;

    private final RescaleUnits controlPanel;

    /**
     * The selected slice.
     */
    protected Integer selectedSlice = null;

    /**
     * The index of the first slice that is displayed on the LayoutPanel.
     */
    private int sliceIndex = 0;

    /**
     * The Slices.
     */
    final ViewableSlice[] slices;

    double minValue;

    /**
     * This is the layout seen at the last paint or setLayout. paintSlices compares its pane count
     * with the new one to detect layout changes.
     */
    ImageLayout layout;

    /**
     * The ROIs for this image, if any.
     */
    List<ROI> rois = null;

    /**
     * Any irregular ROI in progress for this ViewableImage.
     */
    private IrregularROIInProgress irregularROIInProgress = null;

    /**
     * Any spline ROI in progress for this ViewableImage.
     */
    private SplineROI splineROI = null;

    /**
     * The points along which ROIs are being erased.
     */
    private ViewableImage.ROIErasePoints erasePoints = null;

    /**
     * Half the width of the stroke used to draw the erase points.
     */
    int currentFrame;

    /**
     * This stores the drag rectangle (if any).
     */
    private ViewableImage.DragRectangle dragRectangle = null;

    private boolean drawFlag = false;

    private Point2D.Double dragPoint = null;

    /**
     * The reference views, if any.
     */
    private ReferenceView[][] referenceViews = null;

    /**
     * Get the value at which a cumulative Histogram reaches a fraction.
     *
     * @param fraction  the fraction [0.0, 1.0].
     * @param histogram the cumulative Histogram
     * @param pixelType the type of pixel contained in the Image.
     * @return the start of the first bin whose count is not below the fraction.
     */
    static double valueAtFraction(final double fraction,
                                  final Histogram histogram,
                                  final PixelDataType pixelType) {
        // Fractions at or outside the ends return the histogram limits directly, so the scan only
        // runs for fractions strictly between 0 and 1.
        if (fraction <= 0.0) {
            return histogram.getHistoMin();
        } else if (fraction >= 1.0) {
            return histogram.getHistoMax();
        } else {
            int nBins = histogram.getNBins();
            int bin = 0;
            // This scan assumes the histogram is cumulative and so never decreasing. For example,
            // with min 0, width 10 and counts {0.2, 0.5, 0.9, 1.0}, a fraction of 0.6 stops at bin
            // 2 and returns 20. If no bin reaches the fraction, bin ends at nBins and the result
            // is the upper edge of the last bin.
            while ((bin < nBins) && (histogram.getCount(bin) < fraction)) {
                bin++;
            }
            return histogram.getHistoMin() + bin * histogram.getBinWidth();
        }
    }

    protected void computeHistogram() throws com.velsavia.image.InvalidImageException {

        // The start values are inverted, so the first slice always replaces both. If there are no
        // slices they stay at Double.MAX_VALUE and -Double.MAX_VALUE.
        this.cachedValues = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE}; // init values
        // The same complex mode is used for the min/max and for the slice histograms, so the slice
        // bins line up with the global range.
        ComplexMode complexMode = ComplexMode.DEFAULT_COMPLEX_MODE;
        if (this.displayFrame != null) {
            complexMode = this.displayFrame.complexMode;
        }

        // calculate min and max values in complete image
        int nSlices = this.getTotalNSlices();
        for (int i = 0; i < nSlices; i++) {
            double[] values = this.slices[i].getMinMax(complexMode);
            if (values[0] < this.cachedValues[0]) {
                this.cachedValues[0] = values[0];
            }
            if (values[1] > this.cachedValues[1]) {
                this.cachedValues[1] = values[1];
            }
        }

        if (this.displayFrame != null) {
            // The control panel receives the data range before the histogram is built from it.
            this.displayFrame.controlPanel.setDataRange(this.cachedValues[0], this.cachedValues[1], this.pixelDataType);
        }

        // calculate overall histogram
        BinSpec binSpec = Histogram.calcBins(this.cachedValues[0], this.cachedValues[1], this.pixelDataType, complexMode);

        double binMin = binSpec.min;
        double binWidth = binSpec.binWidth;
        double[] newCounts = new double[binSpec.nBins];
        for (int i = 0; i < nSlices; i++) {
            Histogram localHistogram = this.slices[i].getHistogram(complexMode);
            if (localHistogram != null) {
                double sliceBinMin = localHistogram.getHistoMin();
                double sliceBinWidth = localHistogram.getBinWidth();
                int sliceNBins = localHistogram.getNBins();
                for (int bin = 0; bin < sliceNBins; bin++) {
                    double currentSliceBinMin = sliceBinMin + bin * sliceBinWidth;
                    try {
                        // Each slice bin is placed into the global bin that holds its start value.
                        // For example, with binMin 0 and binWidth 4, a slice bin starting at 10
                        // lands in bin 2. The int cast truncates toward zero, so a start just
                        // below binMin still lands in bin 0. Indices past either end throw, and
                        // the catch drops those counts.
                        newCounts[(int) ((currentSliceBinMin - binMin) / binWidth)] += localHistogram.getCount(bin);
                    } catch (ArrayIndexOutOfBoundsException e) { // might get rounding errors at edge of array
                        // do nothing
                    }
                }
            }
        }
        this.histogram = new Histogram(newCounts, binMin, binWidth);
        this.histogram2 = this.histogram.getCumulativeHistogram();
        // After this step the cumulative counts run up to exactly 1, which valueAtFraction relies
        // on when it compares counts with a fraction.
        this.histogram2.scale(1.0 / histogram2.getCount(histogram2.getNBins() - 1)); // normalise to 1
    }

    /**
     * Get the zoom factor.
     *
     * @return the current zoom factor.
     */
    float getZoom() {
        if (this.hasSelectedSlice()) {
            return this.slices[this.selectedSlice].getZoomFactor();
        }
        // With no selection, slice 0 is used, so there must be at least one slice.
        return this.slices[0].getZoomFactor();
    }

    /**
     * Get the zoom factor for the specified slice.
     *
     * @return the current zoom factor.
     */
    float getZoom(final int slice) {
        return this.slices[slice].getZoomFactor();
    }

    /**
     * Set the zoom factor.
     *
     * @param factor    the zoom factor.
     * @param allSlices if true, apply to all slices in the ViewableImage. If false, only apply to a single selected slice.
     */
    void setZoom(final float factor,
                 final boolean allSlices) {
        if (this.hasSelectedSlice() && (!allSlices)) {
            this.slices[this.selectedSlice].setZoomFactor(factor);
        } else {
            int nSlices = this.getTotalNSlices();
            for (int slice = 0; slice < nSlices; slice++) {
                this.slices[slice].setZoomFactor(factor);
            }
        }

        // Zooming to 1 or below resets the display range to (0, 0) for the same set of slices.
        if (factor <= 1.0f) { // reset if we've zoomed all the way out
            this.setDisplayRange(0.0d, 0.0d, allSlices);
        }

        // The orthogonal views are refreshed after every zoom change.
        this.refreshOrthogonalViews(false);
    }

    /**
     * Set all slices to the same zoom factor as the currently selected slice.
     */
    void syncZoom() {
        if (this.hasSelectedSlice()) {
            int nSlices = this.getTotalNSlices();
            float factor = this.slices[this.selectedSlice].getZoomFactor();
            for (int slice = 0; slice < nSlices; slice++) {
                this.slices[slice].setZoomFactor(factor);
            }
        }
    }

    /**
     * check that all slices have the same zoom factor.
     *
     * @return true if zoom is uniform (i.e. the same) for all slices.
     */
    boolean isZoomUniform() {
        // Exact float equality is used. syncZoom copies the identical value to every slice, so
        // this is true right after syncZoom.
        float factor = this.slices[0].getZoomFactor();
        int nSlices = this.getTotalNSlices();
        for (int slice = 1; slice < nSlices; slice++) {
            if (this.slices[slice].getZoomFactor() != factor) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the X offset.
     *
     * @return the X offset of the selected slice, or of the first slice if none is selected.
     */
    double getWindowCentre() {
        if (this.hasSelectedSlice()) {
            return this.slices[this.selectedSlice].getOffsetX();
        }
        return this.slices[0].getOffsetX();
    }

    /**
     * Get the X offset for the specified slice.
     *
     * @param slice the slice number, starting at zero.
     * @return the current X offset.
     */
    double getWindowCentre(final int slice) {
        return this.slices[slice].getOffsetX();
    }

    /**
     * Get the Y offset.
     *
     * @return the Y offset of the selected slice, or of the first slice if none is selected.
     */
    double getWindowWidth() {
        if (this.hasSelectedSlice()) {
            return this.slices[this.selectedSlice].getOffsetY();
        }
        return this.slices[0].getOffsetY();
    }

    /**
     * Get the Y offset for the specified slice.
     *
     * @param slice the slice number, starting at zero.
     * @return the current Y offset.
     */
    double getWindowWidth(final int slice) {
        return this.slices[slice].getOffsetY();
    }

    /**
     * Set all slices to the same X and Y offsets as the currently selected slice.
     */
    void syncWindow() {
        if (this.hasSelectedSlice()) {
            double centre = this.slices[this.selectedSlice].getOffsetX();
            double width = this.slices[this.selectedSlice].getOffsetY();
            int nSlices = this.getTotalNSlices();
            for (int slice = 0; slice < nSlices; slice++) {
                this.slices[slice].setOffsetX(centre);
                this.slices[slice].setOffsetY(width);
            }
        }
    }

    /**
     * Check that all slices have the same X and Y offsets.
     *
     * @return true if the offsets are uniform for all slices.
     */
    boolean isWindowUniform() {
        double centre = this.slices[0].getOffsetX();
        double width = this.slices[0].getOffsetY();
        int nSlices = this.getTotalNSlices();
        for (int slice = 1; slice < nSlices; slice++) {
            if ((this.slices[slice].getOffsetX() != centre) || (this.slices[slice].getOffsetY() != width)) {
                return false;
            }
        }
        return true;
    }

    /**
     * paints all of the slices of the ViewableImage onto the supplied graphics context.
     * <p>
     * This method draws the Slices directly into the graphics context. Includes drawing any ROIs and highlighting.
     *
     * @param graphics the graphics context into which the Slices should be drawn.
     * @param panel    the LayoutPanel, used for coordinates and transforms.
     */
    void paintSlices(final Graphics graphics,
                     final LayoutPanel panel) {
        try {
            Rectangle clipRect = graphics.getClipBounds();
            // The pane count is read before layout is replaced, so a change can be detected. With
            // no earlier layout it is 0, so the first paint is always treated as a layout change.
            int previousImagesPerPage;
            if (this.layout != null) {
                previousImagesPerPage = this.layout.getPaneCount();
            } else {
                previousImagesPerPage = 0;
            }
            this.layout = panel.getLayout();
            if (this.layout == null) {
                return;
            }

            final int nCols = this.layout.getCols();
            final int nRows = this.layout.getRows();
            final int nSlices = this.getTotalNSlices();

            // A single pane always shows the selected slice, and it selects slice 0 if none was
            // selected.
            if ((nRows == 1) && (nCols == 1)) {
                if (this.hasSelectedSlice()) { // single panel - display currently selected slice
                    this.sliceIndex = this.selectedSlice;
                } else { // no slice currently selected - select the first one
                    this.sliceIndex = 0;
                    this.selectedSlice = new Integer(0);
                }
            }

            final int imagesPerPage = this.layout.getPaneCount();
            if (previousImagesPerPage != imagesPerPage) { // the layout has changed
                if (this.hasSelectedSlice()) {
                    this.sliceIndex = this.selectedSlice; // try to keep the current slice
                    // If every slice fits on one page, or the kept index is past the end, the page
                    // starts at slice 0 instead.
                    if (imagesPerPage >= nSlices || this.sliceIndex >= nSlices) {
                        this.sliceIndex = 0;
                    }
                } else {
                    this.sliceIndex = 0;
                }

                // update display accordingly
                if (this.displayFrame != null) {
                    if (this.displayFrame instanceof MainDisplayFrame) {
                        ((MainDisplayFrame) this.displayFrame).controlPanel.refresh();
                        ((MainDisplayFrame) this.displayFrame).updateSliceControls();
                    }
                    if ((this.displayFrame.profilesDialog != null) && (this.displayFrame.profilesDialog.isVisible())) {
                        ViewableImage viewableImage = this.displayFrame.getViewableImage();
                        if (viewableImage != null) {
                            viewableImage.updateProfileData(this.displayFrame.profilesDialog);
                        }
                    }
                    if ((this.displayFrame.imageStatsDialog != null) && this.displayFrame.imageStatsDialog.isVisible()) {
                        this.displayFrame.imageStatsDialog.update();
                    }
                }
            }

            // round the zoom factors so that each slice shows a whole number of image columns
            for (int index = 0; index < nSlices; index++) {
                float zoom = this.slices[index].getZoomFactor();
                // A zoom is kept only if it shows a whole number of columns. For example, with
                // width 256 and zoom 3.0, 256 / 3 = 85.33 rounds to 85 columns, so the zoom
                // becomes 256 / 85 = 3.0118. This runs for every slice on every paint.
                int scaledCols = (int) Math.round((double) ((float) this.imageWidth / zoom));
                float scaledZoom = (float) this.imageWidth / (float) scaledCols;
                this.slices[index].setZoomFactor(scaledZoom);
            }

            for (int idx = 0; idx < this.sliceIndex; idx++) {
                this.slices[idx].clearOverlay();
            }

            int x = 0, y = 0;
            Rectangle visibleRect = null;
            Rectangle sliceRect;
            boolean interpolatedDisplayQ = false;
            ComplexMode complexMode = ComplexMode.DEFAULT_COMPLEX_MODE;
            if (this.displayFrame != null) {
                interpolatedDisplayQ = this.displayFrame.isInterpolatedSelected();
                complexMode = this.displayFrame.complexMode;
            }

            // clear the slices before and after the displayed group
            for (int idx = 0; idx < this.sliceIndex; idx++) {
                this.slices[idx].clearOverlay();
            }
            for (int idx = this.sliceIndex + imagesPerPage; idx < nSlices; idx++) {
                this.slices[idx].clearOverlay();
            }
            // Only the slices from sliceIndex up to sliceIndex + imagesPerPage - 1 are drawn,
            // capped at the last slice.
            for (int slice = this.sliceIndex; (slice < (this.sliceIndex + imagesPerPage)) && (slice < nSlices); slice++) {
                // draw each slice in the appropriate position on the page

                // if the whole slice isn't visible then skip it
                visibleRect = this.visibleSliceRectangle(Integer.valueOf(slice));
                // Panes that do not meet the clip rectangle are skipped. A null clip means
                // everything is repainted.
                if ((visibleRect != null) && ((clipRect == null) || visibleRect.intersects(clipRect))) {
                    // now do the drawing
                    x = (int) visibleRect.getX();
                    y = (int) visibleRect.getY();

                    sliceRect = this.getSliceRectangle(Integer.valueOf(slice));
                    Insets insets = this.getSliceInsets(slice, sliceRect);
                    // The inset margins around the image are filled with the panel background.
                    // Left and right span the full pane height; top and bottom span only the width
                    // between them.
                    graphics.setPaintMode();
                    graphics.setColor(panel.getBackground());
                    if (insets.left > 0) {
                        graphics.fillRect(x, y, insets.left, this.layout.getPaneHeight());
                    }
                    if (insets.right > 0) {
                        graphics.fillRect(x + this.layout.getPaneWidth() - insets.right, y, insets.right, this.layout.getPaneHeight());
                    }
                    if (insets.top > 0) {
                        graphics.fillRect(x + insets.left, y, this.layout.getPaneWidth() - insets.left - insets.right, insets.top);
                    }
                    if (insets.bottom > 0) {
                        graphics.fillRect(x + insets.left, y + this.layout.getPaneHeight() - insets.bottom, this.layout.getPaneWidth() - insets.left - insets.right, insets.bottom);
                    }
                    int insetX = x + insets.left;
                    int insetY = y + insets.top;
                    int insetWidth = this.layout.getPaneWidth() - insets.left - insets.right;
                    int insetHeight = this.layout.getPaneHeight() - insets.top - insets.bottom;
                    // The arguments go as insetY then insetX because drawSlice takes y before x;
                    // swapping them here would transpose every pane's position.
                    this.drawSlice(graphics, panel, this.slices[slice], interpolatedDisplayQ, complexMode, sliceRect, insetY, insetX, insetWidth, insetHeight);
                    if (this.displayFrame != null && (this.displayFrame.imageOverlayDialog != null) && this.displayFrame.imageOverlayDialog.isVisible()) { // draw any overlays
                        int layerCount = this.displayFrame.imageOverlayDialog.getNOverlays();
                        for (int layer = 0; layer < layerCount; layer++) {
                            try {
                                ViewableSlice slice2 = this.displayFrame.imageOverlayDialog.getOverlay(layer).getViewableSlice(this.imageWidth,
                                        this.imageHeight,
                                        nSlices,
                                        this.pixelSpacingX,
                                        this.pixelSpacingY,
                                        slice);
                                // Overlays are drawn on top of the base slice in layer order. A
                                // layer that throws InvalidImageException is not drawn for this
                                // slice.
                                if (slice2 != null) {
                                    this.drawSlice(graphics, panel, slice2, interpolatedDisplayQ, complexMode, sliceRect, insetY, insetX, insetWidth, insetHeight);
                                }
                            } catch (InvalidImageException ex) {
                                // do nothing - just don't show
                            }
                        }
                    }
                    // The zoom/pan and ROI overlay flags stay false unless the frame is a
                    // MainDisplayFrame.
                    boolean zoomAndPanQ = false;
                    boolean showROIs = false;
                    if (this.displayFrame != null) {
                        if (this.displayFrame instanceof MainDisplayFrame) {

                            zoomAndPanQ = ((MainDisplayFrame) this.displayFrame).isZoomAndPanShown();
                            showROIs = ((MainDisplayFrame) this.displayFrame).isROIsShown();
                        }

                        // add any text overlay
                        Overlay overlay = this.slices[slice].updateOverlay(this.displayFrame,
                                this.layout.getPaneWidth(),
                                this.layout.getPaneHeight(),
                                sliceRect,
                                insetWidth,
                                insetHeight,
                                insets.left,
                                insets.top,
                                this.imageWidth,
                                this.imageHeight,
                                this.pixelSpacingX,
                                this.pixelSpacingY,
                                zoomAndPanQ,
                                showROIs);
                        if (overlay != null) {
                            graphics.drawImage(overlay.getImage(),
                                    x,
                                    y,
                                    this.layout.getPaneWidth(),
                                    this.layout.getPaneHeight(),
                                    panel);
                        }
                    }


                    // restrict drawing to this pane
                    Rectangle newClip = new Rectangle(x, y, this.layout.getPaneWidth(), this.layout.getPaneHeight());
                    // Drawing is limited to this pane so dividers, cuboids and ROIs do not spill
                    // into neighbouring panes. The caller's clip is put back after the ROIs are
                    // painted.
                    if (clipRect != null) {
                        graphics.setClip(clipRect.intersection(newClip));
                    } else {
                        graphics.setClip(new Rectangle(newClip));
                    }
                    this.drawRadialDivider(graphics, slice, sliceRect, insetWidth, insetHeight, insetX, insetY);
                    this.drawCuboid(graphics, slice);

                    if (this.referenceViews != null) {
                        this.drawReferenceViews(graphics, slice, panel);
                    }

                    // paint ROIs
                    if (this.displayFrame != null) {

                        // paint any irregular ROI in progress on its slice
                        if (this.irregularROIInProgress != null && (slice == this.irregularROIInProgress.getSlice())) {
                            this.irregularROIInProgress.draw(graphics, sliceRect, insetWidth, insetHeight, insetX, insetY, this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, false);
                        }

                        // paint any spline ROI on its slice
                        if (this.splineROI != null && (slice == this.splineROI.getSlice())) {
                            this.splineROI.draw(graphics, sliceRect, insetWidth, insetHeight, insetX, insetY, this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, false);
                        }

                        this.drawSelectedROI(graphics, slice);

                        graphics.setPaintMode();

                        if (this.rois != null) {
                            for (ROI roi : this.rois) {
                                if (slice == roi.getSlice()) {  // only paint if this ROI is on the current slice
                                    roi.draw(graphics, sliceRect, insetWidth, insetHeight, insetX, insetY, this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, false);
                                }
                            }
                        }

                        // If we are a Master MainDisplayFrame with linked, locked ROIs, copy the ROIs to the linked datasets.
                        if (this.displayFrame instanceof MasterMainDisplayFrame &&
                                LinkState.LinkStateButton.Main.getSharedState().cycleState() &&
                                ROILockButton.isLocked()) {
                            for (MainDisplayFrame frame : ((MasterMainDisplayFrame) this.displayFrame).getFrames()) {
                                ViewableImage viewableImage = frame.getViewableImage();
                                if (viewableImage != null) {
                                    int sliceNumber = slice;
                                    // A linked frame showing a single pane gets the ROIs on its
                                    // own sliceIndex instead of on this slice's number.
                                    if (frame.getScrollableDisplay().getLayoutPanel().getLayout().getPaneCount() == 1) {
                                        sliceNumber = viewableImage.sliceIndex;
                                    }
                                    if (this.rois != null) {
                                        // clone the ROIs but set the slice number to the required
                                        List<ROI> newROIs = new LinkedList<ROI>();
                                        for (ROI roi : this.rois) {
                                            ROI clone = roi.clone();
                                            clone.setSlice(sliceNumber);
                                            newROIs.add(clone);
                                        }
                                        // The linked image's ROI list is replaced outright by the
                                        // clones, so any ROIs it held before are discarded.
                                        viewableImage.rois = newROIs;
                                    } else if (!frame.keepsOwnROIs()) {
                                        // we don't have any ROIs on the master image, so erase any on the other Images
                                        viewableImage.rois = null;
                                    }

                                    // The in-progress ROI is also mirrored as a clone, or cleared
                                    // on the linked image when there is none here.
                                    if (this.irregularROIInProgress != null) {
                                        viewableImage.irregularROIInProgress = this.irregularROIInProgress.clone();
                                        viewableImage.irregularROIInProgress.setSlice(sliceNumber);
                                    } else {
                                        viewableImage.irregularROIInProgress = null;
                                    }
                                    frame.repaintSlice(sliceNumber, true);
                                }
                            }
                        }

                        // erase ROI if required
                        graphics.setPaintMode();
                        if (this.erasePoints != null && (slice == erasePoints.slice)) {
                            // There is one segment fewer than points, so a single erase point
                            // draws nothing.
                            int nSegments = erasePoints.size() - 1;
                            for (int segment = 0; segment < nSegments; segment++) { // for each line segment
                                Point2D.Double comp1 = (Point2D.Double) erasePoints.get(segment);
                                Point2D.Double comp2 = (Point2D.Double) erasePoints.get(segment + 1);
                                Point2D panePos1 = this.normalizedRoundTrip(comp1, Integer.valueOf(slice));
                                Point2D panePos2 = this.normalizedRoundTrip(comp2, Integer.valueOf(slice));
                                Graphics2D g2d = (Graphics2D) graphics;
                                g2d.setColor(eraseColour);
                                // currentFrame is used as half the stroke width. Round caps and
                                // joins make consecutive segments meet without gaps.
                                g2d.setStroke(new BasicStroke(2 * this.currentFrame, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                                g2d.drawLine((int) panePos1.getX(), (int) panePos1.getY(), (int) panePos2.getX(), (int) panePos2.getY());
                            }
                        }
                        // Paint any drag rectangle
                        if (dragRectangle != null && (slice == dragRectangle.slice)) {
                            this.drawDragRectangle(graphics);
                        }

                        // Paint the currently selected slice with a rectangle
                        if ((this.selectedSlice != null) && (slice == this.selectedSlice)) {
                            Graphics2D g2d = (Graphics2D) graphics;

                            // draw profile line
                            if ((this.displayFrame.profilesDialog != null) && (this.displayFrame.profilesDialog.isVisible())) {
                                drawProfileLine(g2d, this.displayFrame.profilesDialog);
                            }
                            // draw cursor
                            if ((this.displayFrame.orthogonalViewsDialog != null) &&
                                    (this.displayFrame.orthogonalViewsDialog.isVisible())) {
                                drawCursor(g2d);
                            }

                            // draw bounding box
                            if (!(this.displayFrame instanceof MovieFrame)) {
                                g2d.setColor(panel.getBackground());
                                g2d.setStroke(defaultStroke);
                                // XOR mode means drawing the same rectangle twice restores the
                                // pixels. One is taken off the width and height so the outline
                                // stays inside the pane.
                                g2d.setXORMode(highlightColour);
                                g2d.drawRect((int) x, (int) y, this.layout.getPaneWidth() - 1, this.layout.getPaneHeight() - 1);
                            }
                        }
                    }
                    // This restores the clip that was in force on entry, which may be null.
                    graphics.setClip(clipRect);
                }
            }
            if (this.displayFrame != null)
                drawLinkedCursor(this.displayFrame.getPoint3d(), graphics);

            graphics.setPaintMode();
            // fill in on the right
            x = x + this.layout.getPaneWidth();
            int width = this.layout.getPaneWidth() * nCols - x + this.layout.getInsetLeft();
            if ((clipRect == null) || clipRect.intersects(new Rectangle(x, y, width, this.layout.getPaneHeight()))) {
                graphics.drawImage(this.blankSlice.getBufferedImage(false, (com.velsavia.image.ComplexMode) null),
                        x, y, width, this.layout.getPaneHeight(), panel);
            }
            // and at the bottom
            y = y + this.layout.getPaneHeight();
            int height = this.layout.getPaneHeight() * nRows - y + this.layout.getInsetTop();
            width = this.layout.getPaneWidth() * nCols;
            if ((clipRect == null) || clipRect.intersects(new Rectangle(this.layout.getInsetLeft(), y, width, height))) {
                graphics.drawImage(this.blankSlice.getBufferedImage(false, (com.velsavia.image.ComplexMode) null),
                        this.layout.getInsetLeft(), y, width, height, panel);
            }
        } catch (com.velsavia.image.InvalidColourMappingException e) {
            // With assertions disabled, this exception is swallowed and the rest of the paint is
            // skipped.
            assert false : e.getMessage(); // won't happen
        } catch (OutOfMemoryError e) {
            // Running out of memory ends this paint and shows a status message instead of
            // propagating.
            if (displayFrame != null) {
                this.displayFrame.showStatus("out of memory");
            }
        }
    }

    /**
     * Draw a slice into the graphics context.
     *
     * @param graphics              the graphics context in which to draw the slice.
     * @param panel                 the parent component.
     * @param slice                 the slice to draw.
     * @param interpolatedDisplayQ  if true, the display is interpolated; the interpolated image is twice the size.
     * @param complexMode           the way that complex data will be converted to real values for display.
     * @param sliceRect             the rectangle in the original image that is being displayed.
     * @param y         the y pixel offset at which to draw the slice, from the top left.
     * @param x         the x pixel offset at which to draw the slice, from the top left.
     * @param width                 the width of the displayed image.
     * @param height                the height of the displayed image.
     */
    void drawSlice(final Graphics graphics,
                   final LayoutPanel panel,
                   ViewableSlice slice,
                   boolean interpolatedDisplayQ,
                   final com.velsavia.image.ComplexMode complexMode,
                   final Rectangle sliceRect,
                   final int y,
                   final int x,
                   final int width,
                   final int height) {
        try {
            // save the previous hint
            Graphics2D g2d = (Graphics2D) graphics;
            Object previousHint = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            Object hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            if (interpolatedDisplayQ) {
                // displayFrame is read without a null check, so callers must pass
                // interpolatedDisplayQ true only when displayFrame is set; paintSlices does so.
                hint = this.displayFrame.interpolationButton.getRenderingInterpolationType().getRenderingHint();
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
                // The interpolated image is twice the size in each direction, so the source
                // rectangle is doubled. For example, a sliceRect of (10, 20, 100, 50) reads source
                // pixels (20, 40) to (220, 140). Each coordinate is cast to int before it is
                // doubled.
                graphics.drawImage(slice.getBufferedImage(interpolatedDisplayQ, complexMode),
                        x,
                        y,
                        x + width,             // destination rectangle in graphics co-ordinate space
                        y + height,
                        (int) sliceRect.getX() * 2,
                        (int) sliceRect.getY() * 2,
                        (int) (sliceRect.getX() + sliceRect.getWidth()) * 2,
                        (int) (sliceRect.getY() + sliceRect.getHeight()) * 2,   // source rectangle in Image pixel co-ordinate space
                        panel); // the parent component
            } else {
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                graphics.drawImage(slice.getBufferedImage(interpolatedDisplayQ, complexMode),
                        x,
                        y,
                        x + width,             // destination rectangle in graphics co-ordinate space
                        y + height,
                        (int) sliceRect.getX(),
                        (int) sliceRect.getY(),
                        (int) (sliceRect.getX() + sliceRect.getWidth()),
                        (int) (sliceRect.getY() + sliceRect.getHeight()),   // source rectangle in Image pixel co-ordinate space
                        panel); // the parent component
            }
            // The previous interpolation hint is restored only when one was set. Otherwise the
            // hint chosen here stays on the graphics context.
            if (previousHint != null) {
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, previousHint);
            }
        } catch (InvalidColourMappingException ex) {
            assert false : ex.getMessage(); // won't happen
        }
    }

    /**
     * Update the saved ImageLayout from the LayoutPanel.
     *
     * @param panel the LayoutPanel to take the layout from.
     */
    void setLayout(final LayoutPanel panel) {
        this.layout = panel.getLayout();
    }

    /**
     * Select a slice.
     * <p>
     * If the ViewableImage is displayed in single pane mode, then this will select the slice to display.
     * In multi-pane display mode, it will use the coordinates of the supplied point to work out which slice to select.
     *
     * @param point     the mouse selection point, in AWT coordinate space.
     * @param panel     the LayoutPanel.
     * @param clearOther if true, unselect other slices.
     */
    void selectSlice(final java.awt.Point point,
                     final LayoutPanel panel,
                     final boolean clearOther) {
        if (this.layout != null) {
            // work out the column and row of the current point
            int nCols = this.layout.getCols();
            int nRows = this.layout.getRows();

            // A single pane has nothing to choose between; it only makes sure some slice is
            // selected.
            if ((nRows == 1) && (nCols == 1)) {
                if (this.selectedSlice == null) {
                    this.selectedSlice = 0;
                }
                return;
            }

            // prevent divide by zero
            if ((this.layout.getPaneWidth() == 0) || (this.layout.getPaneHeight() == 0)) {
                return;
            }

            // Integer division truncates toward zero. For example, with insetLeft 5 and paneWidth
            // 100, a point at x = 3 gives col 0, so the separate >= 0 check is needed to reject
            // points left of the inset.
            int col = (int)(point.getX() - this.layout.getInsetLeft()) / this.layout.getPaneWidth();
            if (((int)point.getX() - this.layout.getInsetLeft() >= 0) &&
                    (col < nCols)) {

                int row = (int)(point.getY() - this.layout.getInsetTop()) / this.layout.getPaneHeight();
                if (((int)point.getY() - this.layout.getInsetTop() >= 0) &&
                        (row < nRows)) {

                    int selRow = -1;
                    int selCol = -1;
                    Point position = this.layoutPositionOfSelected(this.layout);
                    if (position != null) {
                        selCol = (int) position.getX();
                        selRow = (int) position.getY();
                        this.displayFrame.refreshSlice(true);
                    }

                    // Clicking the pane that is already selected, without clearOther, deselects
                    // it; any other pane becomes the selection.
                    if (clearOther || (row != selRow) || (col != selCol)) {
                        // Panes are numbered row by row from sliceIndex. For example, with nCols
                        // 3, row 1, col 2 and sliceIndex 6, the result is slice 11.
                        Integer slice = new Integer(row * nCols + col + this.sliceIndex);
                        ((MainDisplayFrame)this.displayFrame).setSelectedSlice(slice);
                    } else {
                        ((MainDisplayFrame)this.displayFrame).setSelectedSlice((Integer) null);
                    }
                }

                if (clearOther) { // clear anything else selected
                    if (displayFrame instanceof MainDisplayFrame) {
                        ((MainDisplayFrame)displayFrame).setSelectedSliceCount(1);
                        // ROIs are unselected on every slice except the newly selected one. This
                        // unboxes selectedSlice, so it must be non-null here.
                        for (int i = 0; i < this.selectedSlice; i++)
                            this.slices[i].setROIsSelected(false, true);
                        for (int i = this.selectedSlice + 1; i < this.getTotalNSlices(); i++)
                            this.slices[i].setROIsSelected(false, true);
                    }
                }
            }
        }
    }

    /**
     * Deal with an arrow key press.
     *
     * @param event the arrow key event.
     */
    void handleArrowKey(KeyEvent event) {
        int dx = 0, dy = 0;

        switch (event.getKeyCode()) {
            case KeyEvent.VK_DOWN:
                dy = 1;
                break;
            case KeyEvent.VK_RIGHT:
                dx = 1;
                break;
            case KeyEvent.VK_UP:
                dy = -1;
                break;
            case KeyEvent.VK_LEFT:
                dx = -1;
                break;
        }

        if (this.layout == null)
            return;

        int nCols = this.layout.getCols();
        int nRows = this.layout.getRows();

        int row = -1;
        int col = -1;

        Point position = this.layoutPositionOfSelected(this.layout);
        if (position != null) { // we found a selected slice
            col = (int) position.getX() + dx;
            row = (int) position.getY() + dy;
            // Moving right past the end of a row wraps to the start of the next row. On the last
            // row it stays at the last column.
            if (col >= nCols) {
                if (row < nRows - 1) {
                    col = 0;
                    row++;
                } else
                    col = nCols - 1;
            }
            // Moving left past the start of a row wraps to the end of the previous row. On the
            // first row it stays at column 0.
            if (col < 0) {
                if (row > 0) {
                    col = nCols - 1;
                    row--;
                } else
                    col = 0;
            }
            if (row < 0)
                row = 0;
            if (row >= nRows)
                row = nRows - 1;
        } else { // need to set a slice selected anyway
            // With nothing selected, up or left picks the last pane and right or down picks the
            // first. For example, with 10 slices, sliceIndex 8 and a 2 by 3 layout, the last pane
            // gives slice 13, so col becomes -2, giving slice 9.
            switch (event.getKeyCode()) {
                case KeyEvent.VK_UP:
                case KeyEvent.VK_LEFT:
                    row = nRows - 1;
                    col = nCols - 1;
                    if (row * nCols + col + this.sliceIndex >= this.getTotalNSlices()) {
                        col = this.getTotalNSlices() - this.sliceIndex - row * nCols - 1;
                    }
                    break;
                case KeyEvent.VK_DOWN:
                case KeyEvent.VK_RIGHT:
                    row = col = 0;
                    break;
                default:
                    break;
            }
        }

        Integer slice = new Integer(row * nCols + col + this.sliceIndex);
        // A target outside the image changes nothing and only repaints the current selection.
        if ((slice.intValue() >= 0) && (slice.intValue() < this.getTotalNSlices())) {
            ((MainDisplayFrame)this.displayFrame).setSelectedSlice(slice);
        } else {
            this.repaintSelectedSlice();
        }
    }

    /**
     * Set the selected slice.
     *
     * @param whichSlice the slice to select. May be null.
     * @throws com.velsavia.imagedisplay.NoSliceSelectedException if the slice is out of range.
     */
    void setSelectedSlice(final java.lang.Integer whichSlice) throws com.velsavia.imagedisplay.NoSliceSelectedException {
        // null is accepted and means no slice is selected; any other value must lie in [0, total
        // slices - 1].
        if (whichSlice != null && (whichSlice < 0 || whichSlice >= this.getTotalNSlices()))
            throw new com.velsavia.imagedisplay.NoSliceSelectedException("slice "+whichSlice+" is out of range [0:"+(this.getTotalNSlices()-1)+"]");

        java.lang.Integer oldSlice = this.selectedSlice; // copy current selected slice

        // first refresh the previously selected slice, if it is shown in the panel
        if (this.layoutPositionOfSelected(this.layout) != null) {
            this.refreshSlice(this.selectedSlice);
            this.displayFrame.refreshSlice(true);
        }

        this.selectedSlice = whichSlice;

        // now refresh the newly selected slice only if it's showing in the panel
        if (this.layoutPositionOfSelected(this.layout) != null) {
            this.displayFrame.refreshSlice(true);
        } else {   // need to repaint whole screen anyway
            if (this.selectedSlice != null) { // currently a slice is selected
                // When moving back, the selected slice becomes the last pane of the group. For
                // example, with group size 4, selecting slice 5 starts the page at 2.
                if ((oldSlice != null) && (this.selectedSlice <= oldSlice)) { // moving back: show the selected slice last in the group
                    this.sliceIndex = this.selectedSlice - this.getGroupSize() + 1;
                } else {
                    // When moving forward, the selected slice starts the group, clamped so the
                    // group does not run past the end. For example, with 10 slices and group size
                    // 4, selecting 8 starts the page at 6.
                    this.sliceIndex = this.selectedSlice.intValue();
                    if (this.sliceIndex + this.getGroupSize() > this.getTotalNSlices()) {
                        this.sliceIndex = this.getTotalNSlices() - this.getGroupSize();
                    }
                }

                // The page start is never negative, even when there are fewer slices than panes.
                if (this.sliceIndex < 0) {
                    this.sliceIndex = 0;
                }
                // ROIs on slices outside the new page are unselected.
                for (int i = 0; i < this.sliceIndex; i++) {
                    this.slices[i].setROIsSelected(false, true);
                }
                for (int i = this.sliceIndex + this.getGroupSize(); i < this.getTotalNSlices(); i++) {
                    this.slices[i].setROIsSelected(false, true);
                }
            }
            if (this.displayFrame != null) {
                this.displayFrame.updateSliceState(true);
            }
        }

        if (this.displayFrame != null) {
            if ((this.displayFrame.profilesDialog != null) && (this.displayFrame.profilesDialog.isVisible())) {
                updateProfileData(this.displayFrame.profilesDialog);
            }
            refreshOrthogonalViews(false);

            if (this.displayFrame instanceof MainDisplayFrame) {
                ((MainDisplayFrame) this.displayFrame).updateSliceControls();
                if (((MainDisplayFrame) this.displayFrame).sliceInfoDialog != null) {
                    ((MainDisplayFrame) this.displayFrame).sliceInfoDialog.update();
                }
            }
            if ((this.displayFrame.imageStatsDialog != null) && this.displayFrame.imageStatsDialog.isVisible()) {
                this.displayFrame.imageStatsDialog.update();
            }
            if (this.selectedSlice != null) {
                // Slices are shown to the user numbered from 1.
                this.displayFrame.showStatus("slice " + Integer.toString(this.selectedSlice.intValue() + 1) + " selected");
            } else {
                this.displayFrame.showStatus("no slice selected");
            }
        }
    }
}
