package com.velsavia.apps.jim;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.DisplayableImageException;
import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.InfoList;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Displays an image as a grid of slice panes. The coordinate systems are: the image pane (the
 * whole display), a single slice pane, slice pixels, and slice-normalized coordinates centred on
 * the slice.
 */
public class ViewableImage
        implements DisplayableImage, ReadableImage, InfoStorer {

    protected static final Color bgColor = Color.BLACK; // background colour for displayed images
    public static BasicStroke defaultStroke = new BasicStroke(1.0F);
    final ViewableSlice viewableSlice;
    private final Class<? extends ReadableImage> imageClass; // the class of the image
    final PixelDataType type;   // the type of the original image data
    private PixArray origPix;   // pixel data from the source image
    private final ColourMapping nativeColourMapping;   // the native colour mapping for loaded RGB images
    protected final Object imageMonitor = new Object(); // monitor guarding the cached statistics and histograms
    private double[] imageStats = null;
    private Histogram cachedHistogram = null;
    protected Histogram histogram = null;    // the displayed image histogram
    protected final ImageDisplayFrame parent; // the parent frame displaying the image
    private final int baseCols; // the number of pixel columns in the source image data
    private final int baseRows; // the number of pixel rows in the source image data
    private final int frames;        // the number of frames displayed
    private final int sourceNFrames;
    private final float pixelWidthSource;    // the pixel width (mm) for the source image data
    private final float pixelHeightSource;    // the pixel height (mm) for the source image data
    private final float sliceThickness;
    private final float xVoxelSize;
    private final float yVoxelSize;
    /**
     * Null means no slice is selected.
     */
    protected Integer selectedSlice = null; // the selected slice
    /**
     * Layout positions are counted from this slice, so slices before it are not shown.
     */
    private int sliceIndex = 0; // the first slice shown in the layout
    final ViewableSlice[] frameStores;
    double scale;
    boolean sliceVisible = true;
    ImageLayout imageLayout;    // the layout of the image in the pane
    private final String suggestedFileName; // a suggested file name to save this image to
    String description = ""; // short description of the originally loaded image
    private String[] smallDescriptions; // short descriptions of each slice
    String htmlDescription = ""; // more verbose HTML description of the originally loaded image
    private String[] smallHTMLDescriptions; // more verbose HTML descriptions of each slice
    int refreshState;
    private boolean dirty = false;  // true if this ViewableImage is dirty
    private boolean roiDirty = false;    // true if the ROIs are dirty from last save

    /**
     * Slice information is not stored by this class; the put and remove calls are ignored.
     */
    @Override
    public void putSliceInfo(InfoList theLog, int frameNo) {
    } // putSliceInfo()

    @Override
    public void putSliceInfo(String key, String info, int frameNo) {
    } // putSliceInfo()

    @Override
    public String getSliceInfo(String key, int frameNo) throws InfoNotFoundException {
        return this.getSliceInfoList(frameNo).getInfo(key);
    } // getSliceInfo

    @Override
    public void putFrameInfo(InfoList theLog, int frameNo) {
    } // putFrameInfo()

    @Override
    public void putFrameInfo(String key, String info, int frameNo) {
    } // putFrameInfo()

    @Override
    public String getFrameInfo(String key, int frameNo) throws InfoNotFoundException {
        // No frame information is held, so every key is reported as not found.
        throw new InfoNotFoundException(key + " not found for frame" + frameNo);
    } // getFrameInfo()

    @Override
    public void removeInfo(String key) {
    } // removeInfo

    @Override
    public void removeInfo(String key, int start, int end) {
    } // removeInfo

    /**
     * Encodes the ROIs for this image as an array of bytes.
     *
     * @return the bytes, or <code>null</code> if there are no ROIs in this image.
     * @throws IOException if problems encoding ROI bytes.
     */
    public byte[] encodeROIs() throws IOException {

        List<ROI> roiList = this.getROIs();
        List<ROI> displayableROIs = this.getAllSliceROIs();
        // The slice ROIs are added into the list from getROIs when there is one; with neither
        // list, roiBytes stays null.
        if (roiList != null) {
            roiList.addAll(displayableROIs);
        } else {
            roiList = displayableROIs;
        }

        byte[] roiBytes = null;
        if (roiList != null && roiList.size() > 0) { // some ROIs to save
            try (ByteArrayOutputStream osr = new ByteArrayOutputStream()) {
                // Closing this inner writer flushes its buffered characters into osr; toByteArray
                // below must run only after that, or the ROI bytes come out truncated or empty.
                // Characters are encoded with the platform default charset, since no charset is
                // given.
                try (Writer roiWriter = new OutputStreamWriter(osr)) {
                    // Pixel values are always taken in magnitude mode, whatever complex mode the
                    // saver uses.
                    ROI.write(roiList, roiWriter, this.getSuggestedFileName(),
                            this.origPix.__getPix(),
                            this.baseCols, this.baseRows,
                            this.pixelWidthSource, this.pixelHeightSource,
                            this.type,
                            ComplexMode.MAGNITUDE);
                }
                roiBytes = osr.toByteArray();
            }
        }
        return roiBytes;

    } // encodeROIs()

    /**
     * Writes this Image to an image file of the sub-class specified in the WritableImage class.
     *
     * @param imageSubClass  the requested sub-class of WritableImage.
     * @param filename       pathname for the image file to write.
     * @param pixelDataType  the requested number type for the image pixel values.
     * @param saver          the frame writing this image.
     * @throws IOException if problems encountered.
     */
    public synchronized void writeImage(final Class<? extends WritableImage> imageSubClass,
                                        final String filename,
                                        final PixelDataType pixelDataType,
                                        final ImageDisplayFrame saver)
            throws IOException {

        byte[] roiBytes = null;
        // ROIs are encoded into the written file only for DICOM output; other formats get no ROI
        // bytes.
        if (imageSubClass == DCMImage.class) {
            roiBytes = this.encodeROIs();
        }

        // If the write throws, both dirty flags keep their values.
        ImageWriter.write(this, filename, imageSubClass, pixelDataType, saver.complexMode, true, false, saver, roiBytes);
        this.dirty = false;
        // The ROI dirty flag is cleared only when ROIs were actually written with the image.
        if (roiBytes != null) {
            this.roiDirty = false;
        }

    } // writeImage()

    @Override
    public Class<? extends ReadableImage> getImageClass() {
        return this.imageClass;
    } // getImageClass

    /**
     * Converts the coordinates of a point in the image pane coordinate system to a point in the coordinate system of the selected slice, taking into
     * account the zoom and current displayed image position.
     *
     * @param p the coordinates of a point in pane coordinates.
     * @return the coordinates of the point in the coordinate system of the slice.
     * @throws NoSliceSelectedException if there is no slice selected for this ViewableImage.
     */
    Point2D.Double paneToPixel(Point2D p)
            throws NoSliceSelectedException {

        // First goes to slice-pane coordinates, then to pixels, with both steps bounds-checked.
        Point2D clip = this.paneToSliceCoords(p.getX(), p.getY(), this.getSelectedSlice(), true);
        return this.slicePaneToPixel(clip);

    } // paneToPixel()

    /**
     * Converts the coordinates of a point in the image pane coordinate system to a point in the coordinate system of a specified image slice.
     *
     * @param p     the coordinates of a point in the pane coordinate system.
     * @param slice the slice to which the specified point refers.
     * @return the coordinates of the point in the coordinate system of the slice.
     * @throws NoSliceSelectedException if the point cannot be converted for the slice.
     */
    Point2D.Double paneToPixelInSlice(final Point2D p, final Integer slice)
            throws NoSliceSelectedException {
        // Unlike paneToPixel, this uses the given slice rather than the selected one.
        Point2D clip = this.paneToSliceCoords(p.getX(), p.getY(), slice, true);
        return this.slicePaneToPixelOf(clip, slice);
    } // paneToPixelInSlice()

    /**
     * Converts the coordinates of a point in pane coordinates to a point in the coordinate system of the selected slice.
     *
     * @param x the x coordinate of the point in pane coordinates.
     * @param y the y coordinate of the point in pane coordinates.
     * @return the coordinates of the point in the coordinate system of the slice.
     * @throws NoSliceSelectedException if there is no slice selected for this ViewableImage.
     */
    Point2D.Double paneCoordsToPixel(double x, double y)
            throws NoSliceSelectedException {
        Point2D clip = this.paneToSliceCoords(x, y, this.getSelectedSlice(), true);
        return this.slicePaneToPixel(clip);
    }

    /**
     * Converts the coordinates of a point in pane coordinates to a point in the coordinate system of a specified image slice. Unlike
     * {@link #paneToPixel(Point2D)}, this method throws a NoSliceSelectedException if the point lies outside the pane of the slice.
     *
     * @param x     the x coordinate of the point, in pane coordinates.
     * @param y     the y coordinate of the point, in pane coordinates.
     * @param slice the slice to which the specified point refers.
     * @return the coordinates of the point in the coordinate system of the slice.
     * @throws NoSliceSelectedException if the layout is not set, or the point lies outside the pane of the slice.
     */
    Point2D.Double checkedPaneToPixel(double x, double y, final Integer slice)
            throws NoSliceSelectedException {

        if (this.imageLayout == null)
            throw new NoSliceSelectedException("image layout not yet set");

        Point2D slicePoint = this.paneToSliceCoords(x, y, slice, true);
        // Rejects points outside the slice pane here. The pixel bounds are checked again in
        // slicePaneToPixelOf.
        if (slicePoint.getX() < 0.0 || slicePoint.getX() >= this.imageLayout.getPaneWidth() ||
                slicePoint.getY() < 0.0 || slicePoint.getY() >= this.imageLayout.getPaneHeight()) {
            throw new NoSliceSelectedException("point (" + slicePoint.getX() + "," + slicePoint.getY() + ") is outside the pane");
        }
        return this.slicePaneToPixelOf(slicePoint, slice);

    } // checkedPaneToPixel()

    /**
     * Converts the coordinates of a point in the slice pane coordinate system to a point in the coordinate system of this viewable image's selected slice.
     *
     * @param p the coordinates of a point in the slice pane coordinate system.
     * @return the coordinates of the point in the coordinate system of the selected slice.
     * @throws NoSliceSelectedException if there is no slice selected for this ViewableImage.
     */
    Point2D.Double slicePaneToPixel(Point2D p)
            throws NoSliceSelectedException {
        return this.slicePaneToPixelOf(p, this.getSelectedSlice());
    } // slicePaneToPixel()

    /**
     * Converts the coordinates of a point in the slice pane coordinate system to a point in the coordinate system of a specified image slice.
     *
     * @param p     the coordinates of a point in the slice pane coordinate system.
     * @param slice the slice to which the specified point refers.
     * @return the coordinates of the point in the coordinate system of the slice.
     * @throws NoSliceSelectedException if the point cannot be converted for the slice.
     */
    Point2D.Double slicePaneToPixelOf(final Point2D p, final Integer slice)
            throws NoSliceSelectedException {

        return this.paneToPixelCore(p.getX(), p.getY(), slice, false);

    } // slicePaneToPixelOf()

    /**
     * Converts the coordinates of a point in slice pane coordinates to a point in the coordinate system of a specified image slice.
     *
     * @param paneXCoord        the x coordinate of the point in slice pane coordinates.
     * @param paneYCoord        the y coordinate of the point in slice pane coordinates.
     * @param slice             the slice to which the specified point refers.
     * @param allowOutsideImage if <code>false</code>, throw if the resulting pixel lies outside the slice.
     * @return the coordinates of the point in the coordinate system of the slice.
     * @throws NoSliceSelectedException if no slice is given, the slice is not visible, or the pixel lies outside the slice boundary when that is
     *                                  not allowed.
     */
    private Point2D.Double paneToPixelCore(final double paneXCoord, final double paneYCoord, final Integer slice, boolean allowOutsideImage)
            throws NoSliceSelectedException {
        if (slice == null)
            throw new NoSliceSelectedException("no image slice selected");

        Rectangle paneBounds = this.getSliceRectangle(slice);
        if (paneBounds == null)
            throw new NoSliceSelectedException("slice " + slice.toString() + " is not visible");

        Insets border = this.getSliceInsets(slice.intValue(), paneBounds);

        // scale from the pane to the pixels, allowing for the insets around the slice
        double xScale = paneBounds.getWidth() / (double) (this.imageLayout.getPaneWidth() - border.left - border.right);
        double yScale = paneBounds.getHeight() / (double) (this.imageLayout.getPaneHeight() - border.top - border.bottom);
        double px = paneBounds.getX() + xScale * (paneXCoord - border.left);
        double py = paneBounds.getY() + yScale * (paneYCoord - border.top);

        // Pixels must satisfy 0 <= px < baseCols and 0 <= py < baseRows unless allowOutsideImage
        // is set; slicePaneToPixelOf always passes false, so out-of-slice points throw there.
        if (allowOutsideImage || (px >= 0. && px < this.baseCols && py >= 0. && py < this.baseRows)) {
            return new Point2D.Double(px, py);
        } else {
            throw new NoSliceSelectedException("pixel (" + LocaleIndependentFormats.TWO_DP_FORMAT.format(px) + "," +
                    LocaleIndependentFormats.TWO_DP_FORMAT.format(py) + ") is outside slice boundary");
        }

    } // paneToPixelCore()

    /**
     * Converts the coordinates of a point in the coordinate system of the selected slice to a point of the image pane, taking
     * into account the zoom and current slice position.
     *
     * @param p the coordinates of a point in pixel coordinates.
     * @return the coordinates of the position in the image pane.
     * @throws NoSliceSelectedException if no slice is selected for this ViewableImage, or the point cannot be converted.
     */
    protected Point2D pixelToPaneChecked(final Point2D p)
            throws NoSliceSelectedException {
        // Checked first so that a missing selection is reported as NoSliceSelectedException before
        // the selected slice is needed.
        if (!this.hasSelectedSlice())
            throw new NoSliceSelectedException("no slice is selected");
        return this.pixelToPane(p, this.getSelectedSlice());
    } // pixelToPaneChecked()

    /**
     * Converts the coordinates of a point in the pane coordinate system to a point relative to the pane of a specified slice.
     *
     * @param point the coordinates of a point in the pane coordinate system.
     * @param slice the index of the slice to which the specified point refers.
     * @return the coordinates of the position relative to the pane of the slice.
     * @throws NoSliceSelectedException if the layout is not set, the slice is not on screen, or the point lies outside the pane of the slice.
     */
    protected Point2D pixelToPane(final Point2D point, final int slice)
            throws NoSliceSelectedException {

        if (this.imageLayout == null)
            throw new NoSliceSelectedException("image layout not yet set");

        // Null here means the layout is unset or the slice is off the layout; both are reported as
        // not on screen.
        Point layoutPosition = this.layoutPositionOf(this.imageLayout, slice);
        if (layoutPosition == null) {
            throw new NoSliceSelectedException("slice is not on screen");
        }
        int panelCol = (int) layoutPosition.getX();
        int panelRow = (int) layoutPosition.getY();

        int sliceOffsetX = this.getSliceX(panelCol);
        // Coordinates are truncated to whole pixels before the bounds test, and the result is an
        // integer Point relative to the slice pane.
        int x = (int) point.getX();
        // The point must fall inside the pane of the given slice, in x and then in y.
        if (x < sliceOffsetX || x >= sliceOffsetX + this.imageLayout.getPaneWidth()) {
            throw new NoSliceSelectedException("point outside selected column");
        }
        int sliceOffsetY = this.getSliceY(panelRow);
        int y = (int) point.getY();
        if (y < sliceOffsetY || y >= sliceOffsetY + this.imageLayout.getPaneHeight()) {
            throw new NoSliceSelectedException("point outside selected row");
        }
        return new Point(x - sliceOffsetX, y - sliceOffsetY);

    } // pixelToPane

    /**
     * Converts the coordinates of a point in pane coordinates to a point relative to the pane of a specified image slice.
     *
     * @param paneX        the zoomed pane X-coordinate of the point.
     * @param paneY        the zoomed pane Y-coordinate of the point.
     * @param fromSliceNo  the number of the slice whose pane the specified point is relative to.
     * @param checkOnImage if <code>true</code> throw a NoSliceSelectedException if the slice lies beyond the displayed slice range.
     * @return the coordinates of the point relative to the pane of the specified slice.
     * @throws NoSliceSelectedException if the slice number is invalid, the layout is not set, or the slice is outside the displayed range.
     */
    protected Point2D paneToSliceCoords(double paneX, double paneY, Integer fromSliceNo, boolean checkOnImage)
            throws NoSliceSelectedException {

        if (fromSliceNo == null)
            throw new NoSliceSelectedException("invalid slice");
        int sliceNo = fromSliceNo;
        if (sliceNo < 0 || sliceNo >= this.getTotalNSlices())
            throw new NoSliceSelectedException("invalid slice");

        if (this.imageLayout == null)
            throw new NoSliceSelectedException("image layout not set");

        int nImageCols = this.imageLayout.getCols();
        int nImageRows = this.imageLayout.getRows();
        int col = 0, row = 0;
        // Walks the panes row by row from the first shown slice. For example, with 3 columns,
        // sliceIndex 2 and sliceNo 7, five steps give col 2, row 1. If sliceNo is below sliceIndex
        // the loop never runs and the point is taken relative to the first pane.
        for (int i = this.sliceIndex; i < sliceNo; i++) {
            col++;
            if (col >= nImageCols) {
                col = 0;
                row++;
            }
            // Only when checkOnImage is true is a slice past the last layout row rejected;
            // otherwise the offsets below lie beyond the visible grid.
            if (row >= nImageRows && checkOnImage) {
                throw new NoSliceSelectedException("point outside displayed slice range");
            }
        }
        int sliceX = this.getSliceX(col);
        int sliceY = this.getSliceY(row);

        return new Point2D.Double((paneX - sliceX),
                (paneY - sliceY));

    } // paneToSliceCoords()

    /**
     * Wraps a point in zoomed pane coordinates into the coordinate system of a single slice pane of the layout.
     *
     * @param zoomedLimitedPaneX zoomed pane X-coord
     * @param zoomedLimitedPaneY zoomed pane Y-coord
     * @return the wrapped point.
     */
    protected Point2D wrapToLayout(double zoomedLimitedPaneX, double zoomedLimitedPaneY) { // convert the points into the pane coordinate system

        double zoomedPaneX = zoomedLimitedPaneX - this.imageLayout.getInsetLeft();
        double zoomedPaneY = zoomedLimitedPaneY - this.imageLayout.getInsetTop();

        // now wrap the zoomedPaneX and Y wrt the layout
        while (zoomedPaneX >= this.imageLayout.getPaneWidth())
            zoomedPaneX -= this.imageLayout.getPaneWidth();
        while (zoomedPaneY >= this.imageLayout.getPaneHeight())
            zoomedPaneY -= this.imageLayout.getPaneHeight();

        return new Point2D.Double(zoomedPaneX, zoomedPaneY);

    } // wrapToLayout

    /**
     * Converts the coordinates of a point relative to the pane of the selected slice to a point of the image pane.
     *
     * @param point the coordinates of a point relative to the pane of the selected slice.
     * @return the coordinates of the position in the image pane, or <code>null</code> if this slice is not being displayed.
     */
    protected Point2D pixelToPaneSelected(final Point2D point) {

        return this.pixelToPaneSelectedAt(point.getX(), point.getY());

    } // pixelToPaneSelected()

    /**
     * Converts the coordinates of a point relative to the pane of a specified slice to a point in the image pane coordinate system.
     *
     * @param point the coordinates of a point relative to the pane of the slice.
     * @param slice the slice to which the specified point refers.
     * @return the coordinates of the point in the image pane coordinate system, or <code>null</code> if this slice is not being displayed.
     */
    protected Point2D pixelToPaneOf(Point2D point, Integer slice) {

        return this.sliceToPane(point.getX(), point.getY(), slice);

    } // pixelToPaneOf()

    protected Point2D pixelToPaneSelectedAt(double x, double y) {

        return this.sliceToPane(x, y, this.getSelectedSlice());

    }

    /**
     * Converts the coordinates of a point relative to the pane of a specified slice to a point of the image pane.
     *
     * @param x     the x coordinate of the point relative to the pane of the slice.
     * @param y     the y coordinate of the point relative to the pane of the slice.
     * @param slice the slice to which the specified point refers.
     * @return the coordinates of the point in the image pane coordinate system, or <code>null</code> if this slice is not being displayed.
     */
    protected Point2D sliceToPane(double x, double y, Integer slice) {

        Point2D rval = null;
        // Null is returned for a null slice, or when the slice is off the layout or the layout is
        // unset; x and y are not bounds-checked.
        if (slice != null) {

            int frameNo = slice;
            Point layoutPosition = this.layoutPositionOf(this.imageLayout, frameNo);
            if (layoutPosition != null) {
                // Offsets of the slice pane within the image pane.
                int displayImageX = this.getSliceX((int) layoutPosition.getX()); // finds the x position of the slice within the pane
                int displayImageY = this.getSliceY((int) layoutPosition.getY()); // finds the y position of the slice within the pane

                rval = new Point2D.Double(x + displayImageX, y + displayImageY);
            }
        }

        return rval;

    } // sliceToPane()

    /**
     * Converts pixel coordinates of the specified slice to coordinates relative to the pane of that slice.
     *
     * @param point the point in pixel coordinates.
     * @param slice the slice referred to by the specified point
     * @return the point relative to the pane of the slice, or <code>null</code> if the slice is not visible.
     */
    private Point2D screenToImagePoint(final Point2D point, final Integer slice) {
        return ViewableImage.this.screenToImagePointAt(
                point.getX(), point.getY(),
                slice);

    } // screenToImagePoint()

    private Point2D screenToImagePointAt(final double screenX, final double screenY, final Integer slice) {
        // A slice with no rectangle yields null rather than an exception.
        Rectangle paneBounds = this.getSliceRectangle(slice);
        if (paneBounds != null) {
            Insets border = this.getSliceInsets(slice.intValue(), paneBounds);

            // scale from the pixels to the pane, allowing for the insets around the slice
            double xScale = (this.imageLayout.getPaneWidth() - border.left - border.right) / paneBounds.getWidth();
            double yScale = (this.imageLayout.getPaneHeight() - border.top - border.bottom) / paneBounds.getHeight();
            double imageX = border.left + (screenX - paneBounds.getX()) * xScale;
            double imageY = border.top + (screenY - paneBounds.getY()) * yScale;

            return new Point2D.Double(imageX, imageY);
        } else return null;
    } // screenToImagePointAt()

    private Point2D normalizedRoundTrip(final Point2D point, final Integer slice) {
        Point2D imagePoint = this.screenToImagePointAt(point.getX(), point.getY(), slice);
        return this.pixelToPaneOf(imagePoint, slice);
    } // normalizedRoundTrip()

    /**
     * Gets a point in normalized coordinates, from a point in pane coordinates of the selected slice.
     *
     * @param threePoint the point in pane coordinates.
     * @return the equivalent point in slice-normalized coordinates.
     */
    Point2D.Double pointToNormalized(final Point threePoint) throws NoSliceSelectedException {
        Point2D.Double imagePoint = this.paneToPixel(threePoint);
        return this.pixelToNormalized(imagePoint);

    } // pointToNormalized

    Point2D.Double pointToNormalizedInSlice(final Point point, final Integer slice) throws NoSliceSelectedException {
        Point2D.Double slicePoint = this.paneToPixelInSlice(point, slice);
        return this.pixelToNormalized(slicePoint);
    } // pointToNormalizedInSlice()

    Point2D roundTripPoint(final Point2D pixelPoint, final Integer slice) {
        // The argument is treated as normalized coordinates, taken to pixels, then through
        // screenToImagePointAt and pixelToPaneOf into image pane coordinates.
        Point2D normalized = this.normalizedToPixel(pixelPoint);
        return this.normalizedRoundTrip(normalized, slice);
    } // roundTripPoint()

    /**
     * Gets a point in slice-normalized coordinates, centred on the slice and scaled by its size, from a point in pixel coordinates.
     *
     * @param imagePoint the point in pixel coordinates.
     * @return the equivalent normalized point.
     */
    Point2D.Double pixelToNormalized(final Point2D imagePoint) {
        double normalizedImageX = 0.;
        double normalizedImageY = 0.;

        // Centres the slice on 0 and then scales by voxel size. For example, with 256 columns and
        // xVoxelSize 2, pixel x 192 gives 192/256 - 0.5 = 0.25, then 0.5.
        normalizedImageX = (imagePoint.getX() / this.baseCols) - 0.5;
        normalizedImageY = (imagePoint.getY() / this.baseRows) - 0.5;

        // scale
        normalizedImageX *= this.xVoxelSize;
        normalizedImageY *= this.yVoxelSize;

        return new Point2D.Double(normalizedImageX, normalizedImageY);

    } // pixelToNormalized

    /**
     * Gets a point in pixel coordinates from a point in slice-normalized coordinates.
     *
     * @param proposedImagePoint the point in normalized coordinates.
     * @return the equivalent point in pixel coordinates.
     */
    Point2D.Double normalizedToPixel(final Point2D proposedImagePoint) {
        double x = 0., y = 0.;

        // Inverse of pixelToNormalized: 0.5 / 2 = 0.25, plus 0.5 gives 0.75, times 256 gives 192.
        // The voxel sizes must be nonzero.
        x = (0.5 + (proposedImagePoint.getX() / this.xVoxelSize)) * this.baseCols;
        y = (0.5 + (proposedImagePoint.getY() / this.yVoxelSize)) * this.baseRows;

        return new Point2D.Double(x, y);
    } // normalizedToPixel

    @Override
    public String getSuggestedFileName() {
        return this.suggestedFileName;
    } // getSuggestedFileName

    @Override
    public ColourMapping getNativeColourMapping() {
        return this.nativeColourMapping;
    } // getNativeColourMapping()

    /**
     * Returns the slice visibility flag.
     *
     * @return <code>true</code> if visible, otherwise false.
     */
    boolean isSliceVisible() {
        return this.sliceVisible;
    } // isSliceVisible

    /**
     * Gets a short textual description of this image.
     */
    @Override
    public String getDescription() {
        return this.description;

    } // getDescription()

    /**
     * Gets a short textual description of a slice of this image.
     *
     * @param fIndex the slice to describe
     */
    @Override
    public String getDescription(int fIndex) {
        // When there are more slices than frames, the index wraps. For example, with 10 frames and
        // 30 slices, index 23 uses description 3.
        if (this.getTotalNSlices() > this.frames) {
            return this.smallDescriptions[fIndex % this.frames];
        } else {
            return this.smallDescriptions[fIndex];
        }

    } // getDescription(int)

    /**
     * Gets a short textual description of this image, formatted in HTML.
     *
     * @return the description string.
     */
    @Override
    public String getHTMLDescription() {
        return this.htmlDescription;

    } // getHTMLDescription()

    /**
     * Gets a short textual description of a slice of this image, formatted in HTML.
     *
     * @return the description string.
     */
    @Override
    public String getHTMLDescription(int fIndex) {
        // Same wrapping as getDescription(int).
        if (this.getTotalNSlices() > this.frames) {
            return this.smallHTMLDescriptions[fIndex % this.frames];
        } else {
            return this.smallHTMLDescriptions[fIndex];
        }

    } // getHTMLDescription(int)

    /**
     * Gets the dirty flag state of the ROIs.
     *
     * @return <code>true</code> if this image has ROIs which are different to the ones saved.
     */
    boolean isRoiDirty() {
        return this.roiDirty;
    } // isRoiDirty()

    /**
     * Clears the pixel mask of a slice.
     *
     * @param frameNo the slice number.
     */
    @Override
    public void clearPixelMask(int frameNo) {
        this.frameStores[frameNo].clearMask();
    } // clearPixelMask()

    /**
     * Loads a mask of pixels for a slice.
     *
     * @param frameNo the slice number.
     * @param bitSet  a BitSet indicating which pixels of the slice to mask.
     * @throws DisplayableImageException if the mask cannot be loaded.
     */
    @Override
    public void loadPixelMask(int frameNo, BitSet bitSet)
            throws DisplayableImageException {
        this.frameStores[frameNo].setMask(bitSet);
    } // loadPixelMask()

    /**
     * Invalidates the stored display of a slice and refreshes it.
     *
     * @param frameNo the slice number to refresh.
     */
    @Override
    public void setDisplayMode(int frameNo) {
        // Changing the display mode also discards statistics and marks the image dirty.
        this.frameStores[frameNo].invalidate();
        this.refreshSlice(frameNo, true, true);
    } // setDisplayMode()

    /**
     * Refreshes the display of a slice and any open dialogs that depend on it.
     *
     * @param frameNo      the slice number.
     * @param statsChanged if <code>true</code>, discard the cached statistics and histograms.
     * @param markDirty    if <code>true</code>, mark this image as dirty.
     */
    void refreshSlice(int frameNo, boolean statsChanged, boolean markDirty) {

        // Per-slice caches are dropped on every refresh, whether or not the statistics changed.
        this.frameStores[frameNo].invalidateCaches();
        if (markDirty)
            this.dirty = true;

        if (statsChanged) {
            // Cleared under imageMonitor, which guards these caches. This happens before the
            // dialogs below are refreshed.
            synchronized (this.imageMonitor) {
                this.imageStats = null;
                this.cachedHistogram = null;
                this.histogram = null;
            }
        }

        // and repaint the panel
        this.parent.repaintSlice(frameNo, false);

        // if this is the active slice, update the various displays which may be live
        this.parent.controlPanel.displayControls.autoContrastButton.setEnabled(true);
        // Profiles are updated only for the selected slice and only while the profiles dialog is
        // showing, even when statistics are unchanged.
        if (this.selectedSlice != null &&
                this.selectedSlice.intValue() == frameNo &&
                this.parent.profilesDialog != null &&
                this.parent.profilesDialog.isVisible()) {
            this.updateProfileData(this.parent.profilesDialog);
        }

        // The statistics, orthogonal views and main-frame notifications are refreshed only when
        // the statistics changed.
        if (statsChanged) {
            if (this.parent.imageStatsDialog != null &&
                    this.parent.imageStatsDialog.isVisible()) {
                this.parent.imageStatsDialog.refresh();
            }

            if (this.parent.orthogonalViewsDialog != null &&
                    this.parent.orthogonalViewsDialog.isVisible()) {
                this.refreshOrthogonalViews(false);
            }

            if (this.parent instanceof MainDisplayFrame) {
                ((MainDisplayFrame) this.parent).sliceDataChanged();
            } // if
        }

    } // refreshSlice()

    /**
     * Get the bulk image data dirty flag.
     *
     * @return <code>true</code> if this image is dirty.
     */
    boolean isDirty() {
        return this.dirty;

    } // isDirty()

    /**
     * Clear the bulk image data dirty flag, possibly after saving to an image file.
     */
    void clearDirty() {
        this.dirty = false;

    } // clearDirty()

    /**
     * Computes the position of the selected slice in the specified layout.
     *
     * @param layout the layout to use.
     * @return the position of the selected slice within the layout, or <code>null</code> if none.
     */
    Point layoutPositionOfSelected(final ImageLayout layout) {

        return this.selectedSlice == null ? null : this.layoutPositionOf(layout, this.selectedSlice.intValue());

    } // layoutPositionOfSelected()

    /**
     * Computes the position of the specified slice in the specified layout.
     *
     * @param layout  the layout to use.
     * @param frameNo the number of the slice we want in the layout.
     * @return the position of the slice within the layout, or <code>null</code> if it is not in the layout.
     */
    Point layoutPositionOf(final ImageLayout layout, final int frameNo) {

        if (layout == null)
            return null;

        int nImageRows = layout.getRows();
        int nImageCols = layout.getCols();

        int sliceIndexFrame = frameNo - this.sliceIndex;
        // Slices before the first one shown are never in the layout.
        if (sliceIndexFrame < 0)
            return null;

        int row = 0;
        int col = 0;
        // Same row-by-row walk as paneToSliceCoords, equivalent to col = n % cols and row = n /
        // cols. For example, with 4 columns, 2 rows and n = 9, row 2 is past the last row, so the
        // slice is off the layout.
        for (int i = 0; i < sliceIndexFrame; i++) {
            col++;
            if (col >= nImageCols) {
                col = 0;
                row++;
            }
        }
        // Slices after the last pane are not in the layout either.
        if (row >= nImageRows)
            return null;

        // return the position
        return new Point(col, row);

    } // layoutPositionOf()

    Rectangle sliceRectangle(final Integer frameNo) {
        if (this.imageLayout == null) {
            return null; // no image layout
        } else if (frameNo != null) {
            return this.visibleSliceRectangle(frameNo);
        } else {
            // With no slice given, the rectangle covers the whole grid of panes, starting at the
            // top-left insets.
            return new Rectangle(this.imageLayout.getInsetLeft(),
                    this.imageLayout.getInsetTop(),
                    this.imageLayout.getCols() * this.imageLayout.getPaneWidth(),
                    this.imageLayout.getRows() * this.imageLayout.getPaneHeight());
        }
    } // sliceRectangle()

    Rectangle visibleSliceRectangle(Integer frameNo) {

        if (frameNo != null) {
            int i = frameNo;
            // Only slices in [sliceIndex, sliceIndex + pane count) are visible. imageLayout must
            // be set; sliceRectangle checks this before calling.
            if (i < this.sliceIndex || i >= this.sliceIndex + this.imageLayout.getPaneCount()) {
                return null; // not visible
            }
            Point layoutPosition = this.layoutPositionOf(this.imageLayout, i);
            if (layoutPosition != null) {
                int displayImageX = this.getSliceX((int) layoutPosition.getX());
                int displayImageY = this.getSliceY((int) layoutPosition.getY());
                return new Rectangle(displayImageX, displayImageY,
                        this.imageLayout.getPaneWidth(),
                        this.imageLayout.getPaneHeight());

            }
        }
        return null;

    } // visibleSliceRectangle()

    @Override
    public void disposeImageData() {
        // After this, isOpen returns false.
        this.origPix = null;
    } // disposeImageData()

    @Override
    public void close() {
        this.disposeImageData();
    } // close()

    @Override
    public boolean isOpen() {
        return this.origPix != null;

    } // isOpen()

    @Override
    public ReadableImage getCopy()
            throws IOException {
        try {
            // Shallow copy: the copy shares frame stores, layout, histograms and descriptions with
            // this image, and gets only its own origPix. A CloneNotSupportedException is reported
            // as an IOException.
            ViewableImage copy = (ViewableImage) super.clone();
            copy.origPix = this.origPix.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IOException(e.getMessage());
        } // try

    } // getCopy()

    @Override
    public String getNativeHeader() {
        return "<none>";

    } // getNativeHeader()

} // ViewableImage
