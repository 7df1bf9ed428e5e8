package com.velsavia.apps.jim;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.graph.TableSeparator;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.CoordinateSystem;
import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.PixelOp;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.StatsComparator;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Vector3f;

/**
 * A 3D or 4D image that is handled and viewed as a set of 2D slices.
 */
public class ViewableImage implements DisplayableImage, ReadableImage, InfoStorer {
    /**
     * The background colour.
     */
    protected final static Color backgroundColour = Color.BLACK;
    /**
     * Default stroke.
     */
    public static BasicStroke defaultStroke = new BasicStroke(1f);
    final ViewableSlice blankSlice;

    final PixelDataType pixelDataType;
    private PixArray pixArray;
    protected final Object lock = new Object(); // for synchronization
    protected Histogram histogram2 = null;
    protected final ImageDisplayFrame displayFrame;
    private final int[] dimensions;
    private final int imageWidth, imageHeight, depth;
    private final float pixelSpacingX,
            pixelSpacingY,
            sliceSpacing,
            fitWidth,
            fitHeight;
    /**
     * null means no slice is selected.
     */
    protected Integer selectedSlice = null;
    final ViewableSlice[] slices;
    boolean visible = true;
    ImageLayout layout;
    String htmlDescription = "";
    private String[] htmlDescriptions;
    List<ROI> rois = null;
    private Point2D farPrecedingPoint = null;
    // reference views
    private ReferenceView[][] referenceViews = null;
    /**
     * Guards referenceViews and referenceLoaded. Reads and writes of both go through this lock.
     */
    private final Object referenceLock = new Object();
    private boolean referenceLoaded = false;

    /**
     * Draw the cuboid for the selected sub-volume.
     *
     * @param g         The graphics object to draw on.
     * @param dispSlice The slice to draw the cuboid on.
     */
    void drawCuboid(final Graphics g, final int dispSlice) {
        if (this.displayFrame instanceof MainDisplayFrame mainDisplayFrame) {
            final MPRFrame mprFrame = mainDisplayFrame.mprFrame;
            if (mprFrame != null) {
                final Cuboid cb = mprFrame.getResamplingVolume();
                if (cb != null) {
                    final Graphics2D g2d = (Graphics2D) g;
                    g2d.setColor(MPRPanel.fovColour);

                    // draw the edges of the cuboid that are not obscured
                    Stroke originalStroke = g2d.getStroke();
                    g2d.setStroke(new BasicStroke(UIScaling.getScaledLineThickness(),
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_BEVEL,
                            1));
                    // Both angles are the float value of pi/2. Together they give a projection
                    // along Z, so the cuboid is drawn as seen face-on in the slice plane. The last
                    // argument places the slice relative to the volume centre. For example, depth
                    // 5 and slice 0 give -2 * sliceSpacing, and slice 2 gives 0.
                    final List<Line2D> visibleLines =
                            cb.getProjectedEdgesWRTZ(1.5707964F,
                                    1.5707964F,
                                    (dispSlice - (depth - 1.0f) / 2.0f) * sliceSpacing,
                                    false);
                    for (final Line2D l : visibleLines) {
                        // The order of these conversions matters. Each step expects the output of
                        // the one before: normalized to pixel, then pixel to image point for this
                        // slice, then to pane coordinates.
                        Point2D p1 = ViewableImage.this.normalizedToPixel(l.getP1());
                        Point2D p2 = ViewableImage.this.normalizedToPixel(l.getP2());
                        p1 = ViewableImage.this.screenToImagePoint(p1, dispSlice);
                        p2 = ViewableImage.this.screenToImagePoint(p2, dispSlice);
                        p1 = ViewableImage.this.pixelToPaneOf(p1, dispSlice);
                        p2 = ViewableImage.this.pixelToPaneOf(p2, dispSlice);
                        final Line2D l2 = new Line2D.Float(p1, p2);
                        g2d.draw(l2);
                    }

                    // draw the edges of the cuboid that are obscured
                    final List<Line2D> invisibleLines =
                            cb.getProjectedEdgesWRTZ(1.5707964F,
                                    1.5707964F,
                                    (dispSlice - (depth - 1.0f) / 2.0f) * sliceSpacing,
                                    true);
                    final float ss = UIScaling.getUIScale();
                    // A dashed stroke, 4 on and 2 off, scaled by the UI scale, marks the obscured
                    // edges. The original stroke is restored once both sets of edges are drawn.
                    g2d.setStroke(new BasicStroke(UIScaling.getScaledLineThickness(),
                            BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_BEVEL,
                            1,
                            new float[]{ss * 4, ss * 2},
                            0));
                    for (final Line2D l : invisibleLines) {
                        Point2D p1 = ViewableImage.this.normalizedToPixel(l.getP1());
                        Point2D p2 = ViewableImage.this.normalizedToPixel(l.getP2());
                        p1 = ViewableImage.this.screenToImagePoint(p1, dispSlice);
                        p2 = ViewableImage.this.screenToImagePoint(p2, dispSlice);
                        p1 = ViewableImage.this.pixelToPaneOf(p1, dispSlice);
                        p2 = ViewableImage.this.pixelToPaneOf(p2, dispSlice);
                        // Only the dashed edges are checked for null. A null here means the point
                        // has no place in this pane, so that edge is skipped.
                        if (p1 != null && p2 != null) {
                            final Line2D l2 = new Line2D.Float(p1, p2);
                            g2d.draw(l2);
                        }
                    }
                    g2d.setStroke(originalStroke);

                    // draw the origin dots
                    final org.jogamp.vecmath.Point3f[] vertices = cb.getCorners();
                    for (int axis = 0; axis < 3; axis++) {
                        // Each dot is the midpoint of corner 0 and one neighbouring corner: 4 for
                        // axis 0 (red), 1 for axis 1 (green), 2 for axis 2 (blue). The point is
                        // added and then scaled by 0.5 to get the midpoint.
                        org.jogamp.vecmath.Point3d origin = new org.jogamp.vecmath.Point3d(vertices[0]);
                        switch (axis) {
                            case 0:
                                origin.add(new org.jogamp.vecmath.Point3d(vertices[4]));
                                g2d.setColor(MPRPanel.redColour);
                                break;
                            case 1:
                                origin.add(new org.jogamp.vecmath.Point3d(vertices[1]));
                                g2d.setColor(MPRPanel.greenColour);
                                break;
                            case 2:
                                origin.add(new org.jogamp.vecmath.Point3d(vertices[2]));
                                g2d.setColor(MPRPanel.blueColour);
                                break;
                            default:
                        }
                        origin.scale(0.5);
                        Point2D p = ViewableImage.this.normalizedToPixel(Cuboid.projectToView(1.5707964F,
                                1.5707964F,
                                origin));
                        p = ViewableImage.this.screenToImagePoint(p, dispSlice);
                        p = ViewableImage.this.pixelToPaneOf(p, dispSlice);
                        if (p != null) {
                            // The dot is 6 pixels across at unit UI scale. It is offset by half
                            // its size so that it is centred on the projected point.
                            float size = 6f * UIScaling.getUIScale();
                            g2d.fill(new Ellipse2D.Float((float) p.getX() - size / 2.0f,
                                    (float) p.getY() - size / 2.0f,
                                    size,
                                    size));
                        }
                    }
                }
            }
        }
    }

    void setReferenceViews(ReferenceView[][] rvs,
                           final boolean lineLoaded) {
        if (rvs != null)
            for (ReferenceView[] rvsSub : rvs)
                if (rvsSub != null) {
                    ReferenceView highlightedView = null;
                    // Only the first highlighted view is swapped to the end of its row. The
                    // caller's array is reordered in place before it is stored.
                    for (int j = 0; j < rvsSub.length; j++)
                        if (rvsSub[j] != null && rvsSub[j].isHighlighted()) {
                            // put the highlighted view last, so it appears topmost
                            ReferenceView tmp = rvsSub[rvsSub.length - 1];
                            rvsSub[rvsSub.length - 1] = rvsSub[j];
                            rvsSub[j] = tmp;
                            break;
                        }
                }
        // referenceLock guards referenceViews and referenceLoaded together, so a repaint never
        // sees a new set of views with an old loaded flag.
        synchronized (this.referenceLock) {
            this.referenceViews = rvs;
            this.referenceLoaded = lineLoaded;
            if (this.displayFrame != null)
                this.displayFrame.refreshDisplay(false);
        }
    }

    private void drawReferenceViews(final Graphics g,
                                    final int dispSlice,
                                    final LayoutPanel layoutPanel) {
        // draw all the reference views for this slice
        synchronized (this.referenceLock) {
            if (this.referenceViews != null) {
                // Display slices wrap around onto the reference-view slices. For example, with 20
                // entries, display slice 25 uses entry 5.
                int imageSlice = dispSlice % this.referenceViews.length;
                if (this.referenceViews[imageSlice] != null) {
                    Graphics2D g2d = (Graphics2D) g;
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    for (final ReferenceView view : this.referenceViews[imageSlice]) {
                        if (view != null) {
                            g2d.setColor(view.getColour());
                            g2d.setPaintMode();
                            Point2D start = view.getStart();
                            Point2D end = view.getEnd();
                            switch (view.getDisplayMode()) {
                                case LINE:
                                    Point2D startPixel = this.roundTripPoint(start, dispSlice);
                                    Point2D endPixel = this.roundTripPoint(end, dispSlice);
                                    if (startPixel != null && endPixel != null) {
                                        Shape line = new Line2D.Float(startPixel, endPixel);
                                        g2d.draw(line);
                                    }
                                    break;
                                case BOX:
                                    Vector3f normal = view.getNormal();
                                    if (normal != null &&
                                            start != null &&
                                            end != null) {
                                        // get first extreme points
                                        start.setLocation(start.getX() + normal.x, start.getY() + normal.y);
                                        end.setLocation(end.getX() + normal.x, end.getY() + normal.y);
                                        Point2D start1 = this.roundTripPoint(start, dispSlice);
                                        Point2D end1 = this.roundTripPoint(end, dispSlice);

                                        // get other extreme points
                                        start.setLocation(start.getX() - 2f * normal.x, start.getY() - 2f * normal.y);
                                        end.setLocation(end.getX() - 2f * normal.x, end.getY() - 2f * normal.y);
                                        Point2D start2 = this.roundTripPoint(start, dispSlice);
                                        Point2D end2 = this.roundTripPoint(end, dispSlice);
                                        if (start2 != null && end2 != null) {
                                            // draw lines
                                            Shape line1 = new Line2D.Float(start1, end1);
                                            g2d.draw(line1);
                                            Shape line2 = new Line2D.Float(start2, end2);
                                            g2d.draw(line2);
                                            Shape line3 = new Line2D.Float(start1, start2);
                                            g2d.draw(line3);
                                            Shape line4 = new Line2D.Float(end1, end2);
                                            g2d.draw(line4);
                                        }
                                    }
                                    break;
                                case PLANE:
                                    // draw plane boundary lines
                                    IrregularROI roi = view.getRoi();
                                    if (roi != null)
                                        for (int i = 0; i < 4; i++) {
                                            Point2D p1 = roi.getVertex(i);
                                            Point2D p2;
                                            // A plane ROI is treated as exactly four vertices. The
                                            // fourth edge closes the outline from vertex 3 back to
                                            // vertex 0.
                                            if (i == 3)
                                                p2 = roi.getVertex(0);
                                            else
                                                p2 = roi.getVertex(i + 1);
                                            p1 = this.roundTripPoint(p1, dispSlice);
                                            p2 = this.roundTripPoint(p2, dispSlice);
                                            if (p1 != null && p2 != null) {
                                                Shape line = new Line2D.Float(p1, p2);
                                                g2d.draw(line);
                                            }
                                        } // next side of plane boundary
                                    // A highlighted plane also gets its start-to-end line on top
                                    // of the outline.
                                    if (view.isHighlighted() && start != null && end != null) {
                                        Point2D startPoint = this.roundTripPoint(start, dispSlice);
                                        Point2D endPoint = this.roundTripPoint(end, dispSlice);
                                        if (startPoint != null && endPoint != null) {
                                            Shape line = new Line2D.Float(startPoint, endPoint);
                                            g2d.draw(line);
                                        }
                                    }
                                    break;
                                default:
                                    assert false : "unimplemented reference line type";
                            }
                        }

                        // The mark appears whenever reference views exist but are not loaded. Its
                        // size is one-eighth of the pane height, and it is centred horizontally
                        // one-sixteenth of the pane height from the left. The clip is cleared so
                        // the mark is never cut off, then the font and clip are put back.
                        if (!this.referenceLoaded) {
                            // draw a red exclamation mark near the top left corner of the pane
                            Font originalFont = g2d.getFont();
                            Shape originalClip = g2d.getClip();
                            Dimension paneSize = layoutPanel.getSize();
                            int fontSize = paneSize.height / 8;
                            Font bigFont = new Font((String) null, Font.BOLD, fontSize);
                            FontMetrics bigFontMetrics = layoutPanel.getFontMetrics(bigFont);
                            int xPixel = paneSize.height / 16 - bigFontMetrics.charsWidth(new char[]{'!'}, 0, 1) / 2;
                            int yPixel = fontSize;
                            g2d.setFont(bigFont);
                            g2d.setClip(null);
                            g2d.setColor(Color.RED);
                            g2d.drawString("!", xPixel, yPixel);
                            g2d.setFont(originalFont);
                            g2d.setClip(originalClip);
                        }
                    } // next reference view
                }
            }
        }
    } // drawReferenceViews()

    /**
     * Get the total number of ROIs by summing over all slices.
     *
     * @return the number of ROIs for slices of this image.
     */
    int getROICount() {
        // Counts active ROIs only, summed over every slice including all frames.
        int nROIs = 0;
        final int nSlices = this.getTotalNSlices();
        for (int slice = 0; slice < nSlices; slice++) {
            nROIs += this.slices[slice].getActiveROICount();
        }
        return nROIs;
    }

    /**
     * Print out the statistics for all ROIs for all slices, sorted on the given statistic type.
     *
     * @param stream                         the stream to write to.
     * @param selection                      not used.
     * @param typeToPrint                    the type of statistic on which the ROIs are sorted.
     * @param includeColour                  if true include column for the colour in the output
     * @param includeAnnotation              if true include column for annotation in the output
     * @param includeSlice                   if true include column for slice index in output
     * @param includeArea                    if true include a column for the area (mm^2) in the output
     * @param includeMean                    if true include column for the mean of values within ROI in the output
     * @param includeStdDev                  if true include column for the standard deviation of values within ROI in output
     * @param includeMin                     if true include column for minimum value within ROI in the output
     * @param includeMax                     if true include column for maximum value within ROI in the output
     * @param includeMedian                  if true include column for the median of values within ROI in the output
     * @param includeLength                  if true include column for length of ROI boundary in output
     * @param includePerimeter               if true include column for perimeter of ROI in output
     * @param includeMinFeret                if true include column for minimum Feret diameter of ROI in output
     * @param includeMaxFeret                if true include column for maximum Feret diameter of ROI in output
     * @param complexMode                    the complex display mode.
     * @param worker                         a worker to which progress/cancellation information can be passed.
     */
    void writeStatistics(final PrintStream stream,
                         final String selection,
                         final StatsType typeToPrint,
                         final boolean includeColour,
                         final boolean includeAnnotation,
                         final boolean includeSlice,
                         final boolean includeArea,
                         final boolean includeMean,
                         final boolean includeStdDev,
                         final boolean includeMin,
                         final boolean includeMax,
                         final boolean includeMedian,
                         final boolean includeLength,
                         final boolean includePerimeter,
                         final boolean includeMinFeret,
                         final boolean includeMaxFeret,
                         final ComplexMode complexMode,
                         final MonitorWorker worker) {

        final int nSlices = this.getTotalNSlices();

        // make up a big list of active ROIs so we can sort and print them all together
        final List<ROI> rois = new ArrayList<>();
        for (int slice = 0; slice < nSlices; slice++) {
            final List<ROI> slicesROIs = this.slices[slice].getActiveROIs();
            if (slicesROIs != null)
                rois.addAll(slicesROIs);
        }

        // The whole-volume pixel array is passed both to the comparator and to the writer. The
        // writer offsets each ROI to its own slice.
        final Object pix = this.pixArray.__getPix();

        // sort ROIs on the type of statistic
        Collections.sort(rois, new StatsComparator(typeToPrint,
                pix,
                this.pixelDataType,
                this.imageWidth, this.imageHeight,
                this.pixelSpacingX, this.pixelSpacingY,
                complexMode));

        writeROIStatistics(rois,
                stream,
                pix,
                this.pixelDataType,
                this.imageWidth, this.imageHeight,
                this.pixelSpacingX, this.pixelSpacingY,
                this.sliceSpacing,
                includeColour, includeAnnotation, includeSlice, includeArea, includeMean, includeStdDev,
                includeMin,
                includeMax, includeMedian, includeLength, includePerimeter, includeMinFeret, includeMaxFeret,
                complexMode,
                worker);
    }

    /**
     * Write ROI statistics to a stream.
     *
     * @param rois                the ROIs to print.
     * @param stream              the output stream.
     * @param pix                 the image pixel array used for statistical calculations of mean etc.
     * @param pixelType           the pixel data type.
     * @param width               the width of the image in pixels
     * @param height              the height of the image in pixels
     * @param pixelSpacingX       the pixel spacing in the X direction, in mm.
     * @param pixelSpacingY       the pixel spacing in the Y direction, in mm.
     * @param sliceSpacing        the slice separation, in mm.
     * @param includeColour       if true include column for the colour in the output
     * @param includeAnnotation   if true include column for annotation in the output
     * @param includeSlice        if true include column for slice index in output
     * @param includeArea         if true include a column for the area (mm^2) in the output
     * @param includeMean         if true include column for the mean of values within ROI in the output
     * @param includeStdDev       if true include column for the standard deviation of values within ROI in output
     * @param includeMin          if true include column for minimum value within ROI in the output
     * @param includeMax          if true include column for maximum value within ROI in the output
     * @param includeMedian       if true include column for the median of values within ROI in the output
     * @param includeLength       if true include column for length of ROI boundary in output
     * @param includePerimeter    if true include column for perimeter of ROI in output
     * @param includeMinFeret     if true include column for minimum Feret diameter of ROI in output
     * @param includeMaxFeret     if true include column for maximum Feret diameter of ROI in output
     * @param cm                  the complex display mode.
     * @param worker              a worker to which progress/cancellation information can be passed.
     *                            This can be null, in which case no cancellation checks are done.
     */
    public static void writeROIStatistics(final List<ROI> rois,
                                          final PrintStream stream,
                                          final Object pix,
                                          final PixelDataType pixelType,
                                          final int width,
                                          final int height,
                                          final float pixelSpacingX,
                                          final float pixelSpacingY,
                                          final float sliceSpacing,
                                          final boolean includeColour,
                                          final boolean includeAnnotation,
                                          final boolean includeSlice,
                                          final boolean includeArea,
                                          final boolean includeMean,
                                          final boolean includeStdDev,
                                          final boolean includeMin,
                                          final boolean includeMax,
                                          final boolean includeMedian,
                                          final boolean includeLength,
                                          final boolean includePerimeter,
                                          final boolean includeMinFeret,
                                          final boolean includeMaxFeret,
                                          final ComplexMode cm,
                                          final MonitorWorker worker) {


        // Progress runs over two passes, one computing stats and one printing rows, so the range
        // is twice the ROI count. When no intensity or area column is requested, the first pass is
        // skipped and progress only reaches half way.
        final int maxProgressValue = rois.size() * 2;
        if (worker != null)
            worker.setAction("Writing statistics ...",
                    0,
                    maxProgressValue - 1);

        int progressValue = 0;

        // report ROI area, mean intensity, etc, for all ROIs
        if (includeArea ||
                includeMean ||
                includeStdDev ||
                includeMin ||
                includeMax ||
                includeMedian) {
            final List<ROIStats> allStats = new LinkedList<>();
            for (final ROI roi : rois) {
                if (worker != null)
                    worker.checkCancelled("Writing statistics ...",
                            progressValue++);

                // pix holds the whole volume, so each ROI is pointed at its own slice by an
                // offset. For example, a 256x256 image at slice 3 starts at 3 * 65536 = 196608.
                allStats.add(roi.getStats(pix,
                        pixelType,
                        width,
                        height,
                        roi.getSlice() * width * height,
                        pixelSpacingX,
                        pixelSpacingY,
                        cm));
            }

            // write cumulative stats
            final ROIStats cumulativeStats = ROIStats.getCumulativeStats(allStats, pixelType);
            stream.println("# Cumulative totals for all ROIs");
            stream.print("# ");
            if (includeArea) {
                stream.print("Area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(cumulativeStats.area));
                // Volume is the total area multiplied by the slice spacing. For example, 120 mm^2
                // at 2 mm spacing gives 240 mm^3.
                stream.print(" Volume=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(cumulativeStats.area * sliceSpacing));
            }
            // Intensity totals are printed only when the stats say they are valid and pixel data
            // was supplied. Area and volume do not depend on pixel data.
            if (cumulativeStats.validIntensityStats) {
                if (includeMean && pix != null)
                    stream.print(" Mean=" + LocaleIndependentFormats.getPixelValueString(cumulativeStats.mean, pixelType, cm));
                if (includeStdDev && pix != null)
                    stream.print(" StdDev=" + LocaleIndependentFormats.getPixelValueString(cumulativeStats.stddev, pixelType, cm));
                if (includeMin && pix != null)
                    stream.print(" Min=" + LocaleIndependentFormats.getPixelValueString(cumulativeStats.min, pixelType, cm));
                if (includeMax && pix != null)
                    stream.print(" Max=" + LocaleIndependentFormats.getPixelValueString(cumulativeStats.max, pixelType, cm));
                if (includeMedian && pix != null) {
                    // A median that cannot be computed is shown as N/A instead of ending the
                    // report.
                    try {
                        stream.print(" Median=" + LocaleIndependentFormats.getPixelValueString(cumulativeStats.getMedian(),
                                pixelType,
                                cm));
                    } catch (ROIException e) {
                        stream.print(" Median=N/A");
                    }
                }
            }

            stream.println();
        } // printstats requested

        // write headings to data
        final String tableSeparator = TableSeparator.getPreferred().separator;
        // The heading follows the same flag order, and the same pix check, as the flags passed to
        // printStats below. The two must stay aligned for the columns to match.
        final List<String> heading = new LinkedList<>();
        stream.print("# ");
        if (includeColour)
            heading.add("Colour");
        if (includeAnnotation)
            heading.add("Annotation");
        if (includeSlice)
            heading.add("Slice");
        if (includeArea)
            heading.add("Area");
        if (includeMean && pix != null)
            heading.add("Mean");
        if (includeStdDev && pix != null)
            heading.add("StdDev");
        if (includeMin && pix != null)
            heading.add("Min");
        if (includeMax && pix != null)
            heading.add("Max");
        if (includeMedian && pix != null)
            heading.add("Median");
        if (includeLength)
            heading.add("Length");
        if (includePerimeter)
            heading.add("Perimeter");
        if (includeMinFeret)
            heading.add("MinFeret");
        if (includeMaxFeret)
            heading.add("MaxFeret");
        // The heading line starts with "# ", then the column names joined by the preferred table
        // separator.
        stream.println(String.join(tableSeparator, heading));

        for (final ROI roi : rois) {
            if (worker != null)
                worker.checkCancelled("Writing statistics ...", progressValue++);

            roi.printStats(stream,
                    pix,
                    width,
                    height,
                    pixelSpacingX,
                    pixelSpacingY,
                    pixelType,
                    cm,
                    includeColour,
                    includeAnnotation,
                    includeSlice,
                    includeArea,
                    includeMean,
                    includeStdDev,
                    includeMin,
                    includeMax,
                    includeMedian,
                    includeLength,
                    includePerimeter,
                    includeMinFeret,
                    includeMaxFeret,
                    tableSeparator);
        }

        if (worker != null)
            worker.done();
    } // writeROIStatistics()

    /**
     * Write intensity values in ROIs for all slices to a stream.
     *
     * @param dest               the stream to write to.
     * @param message            not used.
     * @param includeAnnotations if true, include annotations in the output
     * @param includeSliceNumber if true, include slice number information in output
     * @param worker             a worker to which progress/cancellation information can be passed.
     */
    void writeIntensities(final PrintStream dest,
                          final String message,
                          final boolean includeAnnotations,
                          final boolean includeSliceNumber,
                          final MonitorWorker worker) {

        final int nslices = this.getTotalNSlices();
        int nrois = 0;
        Object slicePix = null;

        dest.println("# x y intensity");
        for (int slice = 0; slice < nslices; slice++) {
            final List<ROI> sliceROIs = this.slices[slice].getActiveROIs();
            // Here pix is a single slice, so the ROI stats below use offset 0 into it.
            slicePix = this.pixArray.getPutSlice(null, slice, PixelOp.GET);
            if (sliceROIs != null) {
                if (includeSliceNumber)
                    dest.println("# Slice " + (slice + 1));
                for (int r = 0; r < sliceROIs.size(); r++) {
                    final ROI roi = sliceROIs.get(r);
                    if (includeAnnotations) {
                        String annotation = roi.getAnnotation();
                        if (annotation != null)
                            dest.println("# " + annotation);
                        else
                            dest.println("# <No Annotation>");
                    }
                    // Mask action NONE and mode HALF with value 0 are passed along, and the
                    // per-pixel x y intensity lines are written to dest.
                    roi.getStats(slicePix,
                            this.pixelDataType,
                            this.imageWidth, this.imageHeight,
                            0,
                            this.pixelSpacingX, this.pixelSpacingY,
                            MaskAction.NONE,
                            MaskMode.HALF,
                            0.0D,
                            dest,
                            this.displayFrame.isRealUnits(),
                            this.displayFrame.complexMode);
                    // A line with "&" closes each ROI's block of values, so blocks can be split
                    // apart when read back.
                    dest.println("&");
                }
            }
            nrois += this.slices[slice].getActiveROICount();
            // Progress is the running total of active ROIs written so far.
            worker.checkCancelled("Intensities for " + nrois + " ROIs written",
                    nrois);                            // and progress notification
        }
    }

    /**
     * Write coordinates of ROI image points for all slices to a stream.
     *
     * @param dest    the stream to write to.
     * @param message not used.
     * @param worker  a worker to which progress/cancellation information can be passed.
     */
    void writeCoordinates(final PrintStream dest,
                          final String message,
                          final MonitorWorker worker) {

        final int nslices = this.getTotalNSlices();
        int nrois = 0;
        Object slicePix = null;

        final CoordinateSystem coordinateSystem = CoordinateSystem.getPreferredCoordinateSystem();
        // The header follows the preferred coordinate system. A value not listed here stops the
        // export with InternalError before anything else is written.
        switch (coordinateSystem) {
            case R_A_S:
                dest.println("# R A S");
                break;
            case L_P_S:
                dest.println("# L P S");
                break;
            case X_Y_Z:
                dest.println("# x y z");
                break;
            default:
                throw new InternalError("unimplemented coordinate system: " + coordinateSystem);
        }

        // get the transform
        AffineTransform3D transform = this.getAffineTransform();

        for (int slice = 0; slice < nslices; slice++) {
            final List<ROI> sliceROIs = this.slices[slice].getActiveROIs();
            if (sliceROIs != null) {
                // When the image has no overall transform, a per-slice transform is looked up.
                // slice % depth maps a slice in a later frame back to its spatial slice. Once a
                // transform has been found, it is used for all later slices.
                if (transform == null) // check whether there's a transform for this slice
                    transform = this.getAffineTransform(Integer.valueOf(slice % this.depth));
                for (final ROI roi : sliceROIs) {
                    // Deleted ROIs produce no output, not even a header line.
                    if (!roi.isDeleted()) {
                        worker.checkCancelled();
                        String annotation = roi.getAnnotation();
                        if (annotation != null && annotation.trim().length() > 0) {
                            dest.println("# " + annotation);
                        } else {
                            // A blank annotation still gets a bare "#" line, so every ROI block
                            // starts with a header.
                            dest.println("#");
                        }
                        roi.writeCoordinates(transform,
                                this.imageWidth, this.imageHeight, this.depth,
                                this.pixelSpacingX, this.pixelSpacingY,
                                this.sliceSpacing,
                                slice,
                                coordinateSystem,
                                dest);
                    }
                } // next ROI
            }
            nrois += this.slices[slice].getActiveROICount();
            worker.checkCancelled("Coordinates for " + nrois + " ROIs written",
                    nrois);                            // and progress notification
        }
    }


    /**
     * Get the Insets for the specified slice, assuming it is being shown within the pane at the current zoom level.
     *
     * @param slice     the 0-based slice index.
     * @param sliceRect a rectangle which specified the rectangular crop within the slice.
     * @return an Insets object which specifies the number of pixels between the edge of the pane and the edge of the slice.
     */
    Insets getSliceInsets(final int slice,
                          final Rectangle sliceRect) {
        int insetLeft = 0;
        int insetRight = 0;
        int insetTop = 0;
        int insetBottom = 0;

        // get size of the slice, as it will be drawn at the zoom level
        final double scaleFactor = this.getSliceScale(slice);
        // The slice size on screen is pixels times spacing times scale, which the scale being in
        // pixels per mm makes consistent.
        final int sliceW = (int) Math.round((float) sliceRect.getWidth() * this.pixelSpacingX * scaleFactor);
        final int sliceH = (int) Math.round((float) sliceRect.getHeight() * this.pixelSpacingY * scaleFactor);

        int extraW = this.layout.getPaneWidth() - sliceW;
        int extraH = this.layout.getPaneHeight() - sliceH;
        // Centres the slice in the pane. An odd remainder goes to the right or bottom: pane 500
        // with slice 301 gives 99 left and 100 right. When the slice is larger than the pane, the
        // insets stay 0 and the slice is cropped.
        if (extraW > 0) { // pane is wider than slice
            insetLeft = extraW / 2;
            insetRight = this.layout.getPaneWidth() - insetLeft - sliceW;
        }

        if (extraH > 0) { // pane is taller than slice
            insetTop = extraH / 2;
            insetBottom = this.layout.getPaneHeight() - insetTop - sliceH;
        }

        return new Insets(insetTop, insetLeft, insetBottom, insetRight);

    } // getSliceInsets()

    /**
     * Get the pixel coordinates in the pane of the left hand edge of the specified slice index.
     *
     * @param slice the 0-based slice index.
     * @return the corresponding X coordinate, in pixels.
     */
    int getSliceX(final int slice) {
        // Panes are laid out side by side, so slice n starts n pane widths from the layout inset.
        return this.layout.getInsetLeft() + (slice * this.layout.getPaneWidth());
    }

    /**
     * Get the pixel coordinates in the pane of the top edge of the specified slice index.
     *
     * @param slice the 0-based slice index.
     * @return the corresponding Y coordinate, in pixels.
     */
    int getSliceY(final int slice) {
        // Same rule as getSliceX, but vertically: slice n starts n pane heights down.
        return this.layout.getInsetTop() + (slice * this.layout.getPaneHeight());
    }

    /**
     * Get a rectangle specifying the current crop of the image.
     * <p>This will be null if the zoom or window width is slice dependent.
     *
     * @return the current image rectangle, in pixels.
     */
    Rectangle getCurrentRectangle() {
        // Returns null when no slice is selected and zoom or window differs between slices,
        // because no single rectangle describes them all.
        if (this.hasSelectedSlice()) // is a particular slice selected?
            return this.getSliceRectangle(this.selectedSlice);
        else {
            // a particular slice is not selected ... no point getting the the rectangle if zoom is not uniform
            if (this.isZoomUniform() && this.isWindowUniform()) { // if zoom is uniform, then just return the first rectangle
                return this.getSliceRectangle(0);
            } else // zoom is slice dependent
                return null;
        }
    }

    /**
     * Get a rectangle specifying the crop in pixels of the specified slice.
     *
     * @param displaySlice the display slice of interest.
     * @return a rectangle specifying the cropped part of the slice, in pixels.
     */
    Rectangle getSliceRectangle(final Integer displaySlice) {
        // Returns null when there is no layout yet, no slice given, or the slice is out of range.
        if (this.layout != null && displaySlice != null) {
            final int dispSlice = displaySlice;
            if (dispSlice >= 0 && dispSlice < getTotalNSlices()) {
                int sliceX, sliceY, sliceW, sliceH;
                double scale = this.getSliceScale(dispSlice);
                final double dx = scale * this.pixelSpacingX;
                final double dy = scale * this.pixelSpacingY;
                // The crop is as many source pixels as fit in the pane, clamped to 1 to
                // imageWidth. For example, pane 512 at 5 px/mm and 0.8 mm spacing gives dx 4 and
                // 128 pixels.
                sliceW = (int) Math.round(this.layout.getPaneWidth() / dx);
                if (sliceW > this.imageWidth)
                    sliceW = this.imageWidth;
                if (sliceW < 1)
                    sliceW = 1;
                sliceH = (int) Math.round(this.layout.getPaneHeight() / dy);
                if (sliceH > this.imageHeight)
                    sliceH = this.imageHeight;
                if (sliceH < 1)
                    sliceH = 1;
                sliceX = 0;
                sliceY = 0;
                // At zoom 1 or less, the crop always starts at (0, 0). Above that, the crop is
                // centred and then shifted, and a negative origin is clamped to 0.
                if (this.getZoom(dispSlice) > 1.0F) {
                    final double centreX = this.getWindowCentre(dispSlice) * this.imageWidth;
                    final double centreY = this.getWindowWidth(dispSlice) * this.imageHeight;
                    sliceX = (int) Math.round((this.imageWidth - sliceW) / 2.0D + centreX);
                    if (sliceX < 0)
                        sliceX = 0;
                    sliceY = (int) Math.round((this.imageHeight - sliceH) / 2.0D + centreY);
                    if (sliceY < 0)
                        sliceY = 0;
                }
                return new Rectangle(sliceX, sliceY, sliceW, sliceH);
            } else
                return null;
        } else
            return null;
    } // getSliceRectangle()

    /**
     * Get the scaling factor for the specified slice, relative to the raw data.
     *
     * @param slice the slice index, 0-based.
     * @return the corresponding scaling factor.
     */
    private double getSliceScale(final int slice) {
        // get the scale factors to enlarge the data to screen size
        final double zoom = this.getZoom(slice);
        double scaleX = zoom * this.layout.getPaneWidth() / this.imageWidth;
        double scaleY = zoom * this.layout.getPaneHeight() / this.imageHeight;
        if (zoom < 1.0F) {
            // Returns screen pixels per millimetre, not a plain zoom factor. Below 1x it rounds
            // the drawn size of the limiting dimension to whole screen pixels. For example, width
            // 256, pane 512, zoom 0.5 gives scaleX 1.0, and 256 / (256 * 0.8 mm) gives 1.25 px/mm.
            // Which dimension limits is decided by comparing the pane against fitWidth and
            // fitHeight, so neither may be zero.
            if (this.layout.getPaneWidth() / this.fitWidth < this.layout.getPaneHeight() / this.fitHeight)
                scaleX = (double) (int) Math.round(this.imageWidth * scaleX) / (this.imageWidth * this.pixelSpacingX);
            else
                scaleX = (double) (int) Math.round(this.imageHeight * scaleY) / (this.imageHeight * this.pixelSpacingY);
        } else { // zoom >= 1x
            // At 1x or more, the scale is chosen so that a whole number of source pixels spans the
            // pane exactly. For example, pane 512, width 256, zoom 2 gives scaleX 4 and timesX
            // ceil(512 / 4) = 128. With 0.8 mm spacing the result is 512 / (128 * 0.8) = 5 px/mm.
            // The height branch also writes into scaleX, because only scaleX is returned and is
            // used for both axes.
            if (this.layout.getPaneWidth() / this.fitWidth < this.layout.getPaneHeight() / this.fitHeight) {
                int timesX = (int) Math.ceil(this.layout.getPaneWidth() / scaleX);
                scaleX = (double) this.layout.getPaneWidth() / (timesX * this.pixelSpacingX);
            } else {
                int timesY = (int) Math.ceil(this.layout.getPaneHeight() / scaleY);
                scaleX = (double) this.layout.getPaneHeight() / (timesY * this.pixelSpacingY);
            }
        }
        return scaleX;
    }

    /* ************************* implement InfoStorer methods ********************* */

    /**
     * Get the InfoList for the image.
     *
     * @return the InfoList for the image.
     */
    @Override
    public InfoList getInfoList() {
        try {
            // A description that cannot be parsed yields an empty list instead of an exception.
            return new InfoList(this.htmlDescription);
        } catch (InfoListException e) {
            return new InfoList();
        }
    }

    /**
     * Get the InfoList for the specified frame and slice of the image.
     * This method just returns an empty InfoList.
     *
     * @return an empty InfoList.
     */
    @Override
    public InfoList getInfoList(final int frame, final int slice) {
        return new InfoList();
    }

    /**
     * Appends the current InfoList with the pairs (name, parameter) list in list.
     * This method does actually nothing.
     *
     * @param list the InfoList to append to the existing InfoList.
     */
    @Override
    public void appendInfoList(final InfoList list) {
    }

    /**
     * Does nothing, like the other append and set methods here.
     */
    @Override
    public void appendInfoList(final InfoList list,
                               final int frame,
                               final int slice) {
    }

    /**
     * Sets the InfoList for this image.
     * This method does actually nothing.
     *
     * @param list the InfoList to set.
     */
    @Override
    public void setInfoList(final InfoList list) {
    }

    /**
     * Does nothing. Note the parameter order is slice then frame.
     */
    @Override
    public void setInfoList(final InfoList list,
                            final int slice,
                            final int frame) {
    }

    /**
     * Get the InfoList for the selected slice of the image.
     *
     * @param slice the slice for which the InfoList is to be obtained (0-based).
     * @return the InfoList for the slice.
     */
    @Override
    public InfoList getSliceInfoList(final int slice) {
        try {
            // The slice index is used directly into htmlDescriptions. A description that cannot be
            // parsed yields an empty list.
            return new InfoList(this.htmlDescriptions[slice]);
        } catch (InfoListException e) {
            return new InfoList();
        }
    }

    /**
     * Sets the InfoList for the current slice.
     * This method does actually nothing.
     *
     * @param list  the InfoList to set.
     * @param slice the slice to which the InfoList should be appended (0-based).
     */
    @Override
    public void setSliceInfoList(final InfoList list, final int slice) {
    }

    /**
     * Get the InfoList for the selected frame of the image.
     * This method just returns an empty InfoList.
     *
     * @return an empty InfoList.
     */
    @Override
    public InfoList getFrameInfoList(final int frame) {
        return new InfoList();
    }

    /**
     * Sets the InfoList for the current frame.
     * This method does actually nothing.
     *
     * @param list  the InfoList to set.
     * @param frame the frame to which the InfoList should be appended (0-based).
     */
    @Override
    public void setFrameInfoList(final InfoList list,
                                 final int frame) {
    }

    /**
     * Put a parameter into the current InfoList.
     * This method does actually nothing.
     *
     * @param infoName  The name of the parameter
     * @param parameter The parameter itself
     */
    @Override
    public void putInfo(final String infoName,
                        final String parameter) {
    }

    /**
     * Put an integer parameter into the current InfoList.
     * This method does actually nothing.
     *
     * @param infoName  the name of the parameter to set.
     * @param parameter the parameter itself, an integer.
     */
    @Override
    public void putInfo(final String infoName,
                        final int parameter) {
    }

    /**
     * Put a floating point parameter into the current InfoList.
     * This method does actually nothing.
     *
     * @param infoName  the name of the parameter to set.
     * @param parameter the parameter, a float.
     */
    @Override
    public void putInfo(final String infoName,
                        final float parameter) {
    }

    /**
     * Get a parameter from the current InfoList.
     *
     * @param infoName the name of the parameter to get.
     * @return the parameter
     */
    @Override
    public String getInfo(final String infoName) throws InfoNotFoundException {
        // Reads from a list freshly parsed from htmlDescription. Values passed to putInfo are
        // never stored, so they cannot be read back here.
        return this.getInfoList().getInfo(infoName);
    }

    /**
     * Get a parameter from the InfoList for a specified slice and frame.
     * The InfoList for a slice and frame is always empty.
     *
     * @param parameter the name of the parameter to get.
     * @param slice     the notional slice from which parameter is extracted (0-based).
     * @param frame     the notional frame from which parameter is extracted (0-based).
     * @return the parameter
     * @throws InfoNotFoundException if the information name cannot be found in the specified InfoList.
     */
    @Override
    public String getInfo(final String parameter,
                          final int slice,
                          final int frame) throws InfoNotFoundException {
        // The slice and frame list is always a new empty InfoList, so this looks the name up in an
        // empty list.
        return this.getInfoList(slice, frame).getInfo(parameter);
    }

    /**
     * Put a parameter into the InfoList of a specific slice and frame.
     * This method does actually nothing.
     *
     * @param parameter the name of the parameter to set.
     * @param value     the parameter itself.
     * @param slice     the notional slice to which the parameter should be set (0-based).
     * @param frame     the notional frame to which the parameter should be set (0-based).
     */
    @Override
    public void putInfo(final String parameter,
                        final String value,
                        final int slice,
                        final int frame) {
    }

    /**
     * Put an integer parameter into the InfoList of a specific slice and frame.
     * This method does actually nothing.
     *
     * @param parameter the name of the parameter to set.
     * @param value     the parameter itself, an integer.
     * @param slice     the notional slice to which the parameter should be set (0-based).
     * @param frame     the notional frame to which the parameter should be set (0-based).
     */
    @Override
    public void putInfo(final String parameter,
                        final int value,
                        final int slice,
                        final int frame) {
    }

    /**
     * Put a floating point parameter into the InfoList of a specific slice and frame.
     * This method does actually nothing.
     *
     * @param parameter the name of the parameter to set.
     * @param value     the parameter itself, a float.
     * @param slice     the notional slice to which the parameter should be set (0-based).
     * @param frame     the notional frame to which the parameter should be set (0-based).
     */
    @Override
    public void putInfo(final String parameter,
                        final float value,
                        final int slice,
                        final int frame) {
    }
}
