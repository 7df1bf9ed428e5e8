package com.velsavia.multisliceimage.roi;

import com.velsavia.dicom.Uid;
import com.velsavia.graph.TableSeparator;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.CoordinateSystem;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.zip.Adler32;
import java.util.zip.ZipException;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract superclass for Region of Interest (ROI) classes.
 * <br><br>
 * An ROI has an associated state and user colour. The user colour is used to colour code ROIs as per the user's choice. A zero
 * value for the colour means use the default colour depending on the ROI state.
 * The number of user colours is determined by ROIState.getNChoosableColors().
 * <br><br>A
 * {@link java.awt.geom.Area}
 * roiArea is maintained, which is the last calculated shape in image coordinate space.
 * <br><br>A
 * {@link java.awt.geom.Area}
 * displayedRoiArea is maintained, which is the last calculated shape in screen coordinate space.
 */
public abstract class ROI
{
    /**
     * Format to use for writing out lengths, areas etc.
     */
    static final DecimalFormat LENGTH_FORMAT = LocaleIndependentFormats.FIVE_DP_FORMAT;
    /**
     * The path name for the user preferences node for this class.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage/roi";
    /**
     * The preferences name for the ROI text colour.
     */
    private static final String TEXT_COLOR_PREFERENCE_NAME = "textColour";
    /**
     * The preferences name for the ROI caption text size.
     */
    private static final String TEXT_SIZE_PREFERENCE_NAME = "textFontSize";
    /**
     * The default text colour.
     */
    static final Color DEFAULT_TEXT_COLOR = Color.white;
    /**
     * The default text font size, used in the design of the UI, in points.
     */
    static final int DESIGN_DEFAULT_TEXT_SIZE = 12;
    /**
     * Maximum text font size, used in the design of the UI, in points.
     */
    static final int DESIGN_MAX_FONT_SIZE = 60;
    /**
     * Minimum text font size, used in the design of the UI, in points.
     */
    static final int DESIGN_MIN_FONT_SIZE = 6;
    /**
     * Size of icons on buttons, in pixels.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int BUTTON_ICON_SIZE = 20;
    /**
     * The smallest float, used to step just inside pixel boundaries in the getStats methods.
     */
    static final double SLIVER = Float.MIN_VALUE;
    /**
     * The size of a shaved pixel, in pixels.
     */
    static final double SHAVED_PIXEL_SIZE = 1.0;
    /**
     * The selection tolerance, used in the design of the UI, in points.
     */
    static final int DESIGN_SELECT_TOLERANCE = 3;
    /**
     * Tolerance for selecting the outline of an ROI, scaled for the UI.
     * Units are user points.
     */
    static final int SELECT_TOLERANCE = UIScaling.scaleInt(DESIGN_SELECT_TOLERANCE);

    /**
     * Tokens for x and y coordinates.
     */
    @SuppressWarnings("SpellCheckingInspection") public static final String XTOKEN = "X", YTOKEN = "Y";
    /**
     * The indent for lines written to ROI files.
     */
    private static final String INDENT = "  ";
    /**
     * The step size to use in radians.
     */
    static final double ANGULAR_STEP = Math.PI / 180.0;
    /**
     * The number of steps to use in loops.
     */
    static final int N_STEPS = 90; // must have N_STEPS * ANGULAR_STEP = 0.5*PI
    /**
     * Tables of sine and cosine values to speed up calculations.
     */
    @SuppressWarnings("WeakerAccess")
    static final double[] SIN = new double[N_STEPS], COS = new double[N_STEPS];

    /**
     * The tables cover 0 to 89 degrees in 1-degree steps; N_STEPS times ANGULAR_STEP must equal
     * PI/2. getFeret uses both the rotated width and the rotated height at each angle, which
     * together cover 180 degrees of caliper directions.
     */
    static
    {
        for (int i = 0; i < SIN.length; i++)
        {
            // The angle for index i is i degrees in radians, for example index 45 gives PI/4.
            double theta = ANGULAR_STEP * i;
            SIN[i] = Math.sin(theta);
            COS[i] = Math.cos(theta);
        }
    }

    /**
     * The state of this ROI.
     */
    private ROIState state = ROIState.NORMAL;
    /**
     * User selected colour. 0 means none, up to ROIState.getNChoosableColors().
     */
    byte userColour = 0;
    /**
     * The roiArea.
     */
    private ROIArea roiArea = null;
    /**
     * The displayed roiArea.
     */
    private Area displayedRoiArea = null;
    /**
     * The build version with which this ROI was saved.
     * Null if this ROI has never been saved.
     */
    private String savedBuildVersion = null;
    /**
     * Source information for the image that this ROI came from, when it was last saved.
     * Null if the ROI was not loaded from disk.
     */
    private String savedImageSource = null;
    /**
     * The stats that were saved with this ROI.
     * Null if the ROI was not loaded from disk.
     */
    private ROIStats savedStats = null;
    /**
     * Details of ROI creation.
     */
    private HistoryItem creationHistory = null;
    /**
     * History of the modification of the ROI. Could be set to null.
     */
    private List<HistoryItem> modificationHistory = null;
    /**
     * Details of the last ROI modification.
     */
    private HistoryItem latestModificationHistoryItem = null;
    /**
     * History of the deletion of this ROI by the user. Could be set to null.
     */
    private HistoryItem deletionHistory = null;
    /**
     * The unique identifier for this ROI as part of a group of ROIs.
     * If null, then the ROI does not belong to a group.
     */
    private Uid groupUid = null;
    /**
     * Handles for operating on this ROI.
     */
    protected Handle[] handles = null;
    /**
     * The annotation for this ROI.
     * This is an optional string to attach further information to an ROI.
     */
    private String annotation = null;
    /**
     * The slice for this ROI, zero indexed.
     */
    private int slice = -1;

    /**
     * List of classes for ROIs for reading from files.
     */
    private static final List<Class<? extends ROI>> ROI_CLASSES;

    /**
     * getClasses reports the ROI classes in this order.
     */
    static
    {
        ROI_CLASSES = new LinkedList<>();
        ROI_CLASSES.add(Text.class);
        ROI_CLASSES.add(Marker.class);
        ROI_CLASSES.add(LineROI.class);
        ROI_CLASSES.add(RectangularROI.class);
        ROI_CLASSES.add(EllipticalROI.class);
        ROI_CLASSES.add(CurvedLineROI.class);
        ROI_CLASSES.add(IrregularROI.class);
        ROI_CLASSES.add(OpenSplineROI.class);
        ROI_CLASSES.add(SplineROI.class);
        ROI_CLASSES.add(ContourROI.class);
        ROI_CLASSES.add(HollowROI.class);
        ROI_CLASSES.add(RadialDivider.class);
    }

    /**
     * The text color for annotations.
     */
    private static Color textColor = DEFAULT_TEXT_COLOR;

    /**
     * Get the text colour.
     *
     * @return the text colour.
     */
    @SuppressWarnings("WeakerAccess")
    public static Color getTextColor()
    {
        return ROI.textColor;
    }

    /**
     * The text size used for designing the UI, in user points.
     */
    @SuppressWarnings("WeakerAccess")
    private static int designTextSize =
            UIScaling.scaleInt(DESIGN_DEFAULT_TEXT_SIZE);

    /**
     * Static initializers run in textual order. This block therefore runs after the declaration of
     * designTextSize and replaces its UI-scaled initial value with the stored preference, or with
     * the unscaled default of 12 if none is stored.
     */
    static
    {
        // read the user preferences for the annotation text
        Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
        // The colour is stored as a packed RGB int. The single-argument Color constructor takes
        // only the RGB bits, so any alpha in the stored value is dropped.
        textColor = new Color(prefs.getInt(TEXT_COLOR_PREFERENCE_NAME, DEFAULT_TEXT_COLOR.getRGB()));
        designTextSize = prefs.getInt(TEXT_SIZE_PREFERENCE_NAME, DESIGN_DEFAULT_TEXT_SIZE);
        // A stored size outside 6 to 60 is clamped rather than rejected. For example, a stored 100
        // becomes 60 and a stored 2 becomes 6.
        if (designTextSize < DESIGN_MIN_FONT_SIZE)
            designTextSize = DESIGN_MIN_FONT_SIZE;
        if (designTextSize > DESIGN_MAX_FONT_SIZE)
            designTextSize = DESIGN_MAX_FONT_SIZE;
    }

    /**
     * Get the text font size, used in the design of the UI, in user points.
     *
     * @return the text font size, in user points.
     */
    @SuppressWarnings("WeakerAccess")
    public static int getDesignTextFontSize()
    {
        return ROI.designTextSize;
    }

    /**
     * Relative tolerance on areas in the self-tests.
     */
    private static final double TOLERANCE = 1e-4;

    /**
     * Relative tolerance on lengths in the self-tests.
     */
    private static final double LENGTH_TOLERANCE = 1e-10;

    /**
     * Tolerance on mean intensity values in the self-tests.
     */
    private static final double INTENSITY_TOLERANCE = 1e-6;

    /**
     * The number of iterations of the statistics self-tests.
     */
    private static final int N_LOOPS = 20;

    /**
     * Empty constructor for inheriting classes that can't set the attributes until after creation.
     */
    ROI()
    {
    } // ROI

    /**
     * Constructs a ROI from intended colour and state.
     *
     * @param colour The colour that the user has intended.
     * @param state  The initial state for the ROI.
     */
    ROI(byte colour,
        ROIState state)
    {
        // The creation time is recorded before the colour and state are set. Note that
        // setUserColour replaces an out-of-range colour with 0.
        this.creationHistory = new HistoryItem(HistoryType.CREATE);
        this.setUserColour(colour);
        this.setState(state);
    } // ROI

    /**
     * Get the creation history for this ROI.
     *
     * @return the history item for this ROI creation.
     */
    @SuppressWarnings("WeakerAccess")
    HistoryItem getCreationHistory()
    {
        return this.creationHistory;
    } // getCreationHistory()

    /**
     * Sets this ROI to have the given creation history.
     *
     * @param hist The new creation history item.
     */
    @SuppressWarnings("WeakerAccess")
    protected void setCreationHistory(HistoryItem hist)
    {
        this.creationHistory = hist;
    } // setCreationHistory()

    /**
     * Get the modification history for this ROI.
     *
     * @return the history of modifications as a list (the oldest event will be at the head),
     * or null if no modification history exists.
     */
    @SuppressWarnings("WeakerAccess")
    List<HistoryItem> getModificationHistory()
    {
        return this.modificationHistory;
    } // getModificationHistory()

    /**
     * Add this history item to the end of the modification list.
     *
     * @param hist The history item to add.
     */
    @SuppressWarnings("WeakerAccess")
    void addModificationHistoryItem(HistoryItem hist)
    {
        // The list is created on first use, so getModificationHistory returns null until an item
        // is added.
        if (this.modificationHistory == null)
            this.modificationHistory = new LinkedList<>();
        this.modificationHistory.add(hist);
    } // addModificationHistoryItem()

    /**
     * Get the latest modification history for this ROI.
     *
     * @return the latest modification history item for this ROI, or null if none exists.
     */
    @SuppressWarnings("WeakerAccess")
    HistoryItem getLatestModificationHistory()
    {
        return this.latestModificationHistoryItem;
    } // getLatestModificationHistory()

    /**
     * Get the deletion history for this ROI.
     *
     * @return the deletion history for this ROI, or null if none is set.
     */
    @SuppressWarnings("WeakerAccess")
    HistoryItem getDeletionHistory()
    {
        return this.deletionHistory;
    } // getDeletionHistory()

    /**
     * Sets the deletion history for this ROI.
     * Replaces any existing deletion history.
     *
     * @param hist the history item to set as the deletion history.
     */
    void setDeletionHistory(HistoryItem hist)
    {
        this.deletionHistory = hist;
    } // setDeletionHistory()

    /**
     * Clears the deletion history for this ROI.
     */
    @SuppressWarnings("WeakerAccess")
    public void clearDeletionHistory()
    {
        this.deletionHistory = null;

    } // clearDeletionHistory()

    /**
     * Get a short description of this ROI.
     *
     * @return a short description.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract String getDescription();

    /**
     * Sets the shape parameters from a
     * {@link com.velsavia.multisliceimage.roi.ROIStreamTokenizer}.
     *
     * @param st the tokenizer to read from.
     * @return the result of setting the shape.
     * @throws IOException if an I/O error occurred when reading shape parameters.
     */
    abstract boolean setShape(ROIStreamTokenizer st)
            throws IOException;

    /**
     * Check the integrity of this ROI.
     *
     * @throws ROIException if the integrity check failed.
     */
    @SuppressWarnings("WeakerAccess")
    abstract void checkIntegrity()
            throws ROIException;

    /**
     * Gets a description of this ROI shape, suitable for saving to file.
     *
     * @param indent the indent to use for each line.
     * @param adler  a checksum to update with the saved ROI contents; can be null, in which case it is ignored.
     * @return a description as required for saving the ROI to file.
     */
    abstract String getSaveDescription(String indent,
                                       Adler32 adler);

    /**
     * Called when the ROI has moved. The cached shapes are cleared and, if the ROI was loaded from file,
     * a modification history item is recorded.
     */
    @SuppressWarnings("WeakerAccess")
    synchronized void move()
    {
        // Both cached shapes are discarded, so the next getShape or draw rebuilds them from the
        // moved geometry.
        this.roiArea = null;
        this.displayedRoiArea = null;

        // Only a ROI loaded from file records a modification. Repeated moves replace the latest
        // item rather than adding to the list.
        if (this.savedImageSource != null)
        { // then the ROI has been loaded from file, and has been modified
            this.latestModificationHistoryItem = new HistoryItem(HistoryType.MODIFY);
        }

    } // move method

    /**
     * Move the entire ROI by an offset.
     *
     * @param dx the horizontal offset.
     * @param dy the vertical offset.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract void move(double dx,
                              double dy);

    /**
     * Flips the ROI vertically.
     *
     * @param point the point about which to flip.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract void flipVertical(Point2D point);

    /**
     * Flips the ROI horizontally.
     *
     * @param point the point about which to flip.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract void flipHorizontal(Point2D point);

    /**
     * Gets the shape associated with this ROI in image pixel coordinate space.
     * If this is not already available, it will be calculated from the image parameters.
     *
     * @param width       image width in pixels.
     * @param height      image height in pixels.
     * @param pixelWidth  the size of the pixels in the horizontal (x) direction, in mm/pixel.
     * @param pixelHeight the size of the pixels in the vertical (y) direction, in mm/pixel.
     * @return the image shape.
     */
    @SuppressWarnings("WeakerAccess")
    ROIArea getShape(int width,
                     int height,
                     float pixelWidth,
                     float pixelHeight)
    {
        // Once cached, the shape is returned whatever image size and pixel size are passed.
        // Callers that need the shape for other image parameters must clear roiArea first, as the
        // getStats methods do.
        if (this.roiArea == null)
        {
            this.roiArea = this.recalculateShape(width, height, pixelWidth, pixelHeight);
        }

        return this.roiArea;
    } // getShape

    /**
     * Recalculates the shape associated with this ROI in image pixel coordinate space.
     *
     * @param width       image width in pixels.
     * @param height      image height in pixels.
     * @param pixelWidth  the size of the pixels in the horizontal (x) direction, in mm/pixel.
     * @param pixelHeight the size of the pixels in the vertical (y) direction, in mm/pixel.
     * @return the image shape.
     */
    @SuppressWarnings("WeakerAccess")
    abstract ROIArea recalculateShape(int width,
                                      int height,
                                      float pixelWidth,
                                      float pixelHeight);

    /**
     * Get the roiArea shape of this object.
     *
     * @return the roiArea.
     */
    @SuppressWarnings("WeakerAccess")
    abstract ROIArea getShape();

    /**
     * Get the result of creating the union of this ROI and another.
     * The result is a list of ROIs; this may be one ROI, or two ROIs for non-intersecting shapes.
     * <br><br>
     * The resulting ROIs will have the same state and slice as this ROI.
     *
     * @param other    the other ROI.
     * @param progress if not null, a progress monitor to manage the process.
     * @return the union of this ROI and the other, as a list.
     * @throws CancelledException if the user cancelled the process with the progress monitor.
     */
    public List<ROI> union(ROI other,
                           IndeterminateProgressMonitor progress)
            throws CancelledException
    {
        // The state is captured before any ROI in the result has its state changed.
        ROIState stateToCopy = this.getState();
        List<ROI> result = new LinkedList<>();
        // A Marker or a LinearROI has no area to combine with, so this ROI is returned unchanged.
        if ((other instanceof Marker) || (other instanceof LinearROI))
        { // can't combine with Marker or LinearROI
            result.add(this);
        }
        else
        {
            ROIArea thisArea = this.getShape();
            if (progress != null && progress.isCanceled())
                throw new CancelledException();
            ROIArea otherArea = other.getShape();
            if (progress != null && progress.isCanceled())
                throw new CancelledException();
            // Area.contains(Rectangle2D) is true only when the whole bounding box lies inside the
            // shape. If so, the containing ROI alone is the union and no path arithmetic is
            // needed.
            if (thisArea.contains(otherArea.getBounds2D()))
                result.add(this);
            else if (otherArea.contains(thisArea.getBounds2D()))
                result.add(other);
            else
            {
                // intersect changes thisArea in place. From here on it holds only the overlap,
                // used to tell disjoint shapes apart.
                thisArea.intersect(otherArea);
                if (thisArea.isEmpty())  // disjoint
                {
                    result.add(this);
                    result.add(other);
                }
                else
                {
                    // thisArea now holds the intersection, so the union is built from a fresh
                    // getShape() result.
                    ROIArea thisPath = this.getShape();
                    thisPath.add(otherArea);
                    result.addAll(IrregularGeneralPath.getROIs(thisPath));
                }
            }
        }
        // Every ROI in the result takes this ROI's slice and state, including other when it is
        // returned as it is.
        for (ROI roi : result)
        {
            roi.setSlice(this.getSlice());
            roi.setState(stateToCopy);
        }

        return result;
    } // union

    /**
     * Get logical union of ROIs obtained as a list.
     *
     * @param targets  the ROIs as a list.
     * @param progress if not null, a progress monitor to manage the process.
     * @return the result as a list.
     * @throws CancelledException if the user cancelled the process with the progress monitor.
     */
    public static List<ROI> logicalUnion(List<ROI> targets,
                                         IndeterminateProgressMonitor progress)
            throws CancelledException
    {
        if (targets == null || targets.size() == 0)
            return new LinkedList<>();

        int nTargets = targets.size();
        // A single target is returned as the same list instance, not a copy.
        if (nTargets == 1)
            return targets;

        // Two targets go straight to the pairwise union, which may return one merged ROI or both
        // ROIs unchanged.
        if (nTargets == 2)
            return targets.get(0).union(targets.get(1), progress);

        // Now work down the triangular matrix.
        for (int i = 0; i < nTargets; i++)
            for (int j = 0; j < i; j++)
            {
                // j < i visits each unordered pair exactly once. For 4 targets that is the 6 pairs
                // (1,0), (2,0), (2,1), (3,0), (3,1) and (3,2).
                List<ROI> rois = targets.get(i).union(targets.get(j), progress);
                if (progress != null && progress.isCanceled())
                    throw new CancelledException();
                if (rois.size() == 1)
                { // two ROIs combined into one
                    // subList over the full range is a view, not a copy. The removals and the add
                    // below therefore change the targets list the caller passed in.
                    List<ROI> newTargets = targets.subList(0, targets.size());
                    // Index i is removed before index j. Because j < i, removing i first leaves
                    // j's position unchanged; the opposite order would shift i down by one and
                    // remove the wrong ROI.
                    newTargets.remove(i);
                    newTargets.remove(j);
                    newTargets.add(rois.get(0));
                    // Each merge replaces two ROIs with one, so the list shrinks by one per
                    // recursion. Recursion ends when no pair merges into a single ROI. For n
                    // targets this is at most n - 1 merges, each rescanning the pairs.
                    return ROI.logicalUnion(newTargets, progress);
                }
            }

        return targets;
    } // logicalUnion

    /**
     * Get the union of a list of ROIs with this one.
     *
     * @param rois     a list of ROIs to add.
     * @param progress if not null, a progress monitor to manage the process.
     * @return a list of ROIs.
     * @throws CancelledException if the user cancelled the process with the progress monitor.
     */
    public List<ROI> union(List<ROI> rois,
                           IndeterminateProgressMonitor progress)
            throws CancelledException
    {
        // Construct an initial list including this object.
        List<ROI> newRois = new LinkedList<>();
        newRois.add(this);
        newRois.addAll(rois);

        return ROI.logicalUnion(newRois, progress);
    } // union

    /**
     * Get the ROI resulting from the subtraction of some other ROI.
     *
     * @param subtraction the ROI to be subtracted.
     * @return a list of new ROIs from this minus the subtraction.
     */
    public List<ROI> andNot(ROI subtraction)
    {
        try
        { return this.andNot(subtraction, null); }
        catch (CancelledException e)
        { return null; }
    } // andNot

    /**
     * Get the ROI resulting from the subtraction of some other ROI.
     *
     * @param subtraction the ROI to be subtracted.
     * @param progress    if not null, a progress monitor to manage the process.
     * @return a list of new ROIs from this minus the subtraction.
     * @throws CancelledException if the user cancelled the process with the progress monitor.
     */
    public List<ROI> andNot(ROI subtraction,
                            IndeterminateProgressMonitor progress)
            throws CancelledException
    {
        List<ROI> result = new LinkedList<>();
        // A Marker or a LinearROI cannot cut anything out of an area, so this ROI is returned
        // unchanged.
        if ((subtraction instanceof Marker) || (subtraction instanceof LinearROI))
        { // can't subtract Markers or LineROIs
            result.add(this);
        }
        else
        {
            // The first shape is reduced to the overlap by intersect. A second getShape() below
            // supplies the shape to subtract from.
            ROIArea thisRoiArea = this.getShape();
            ROIArea fromRoiArea = subtraction.getShape();

            // If there is no intersection, return this ROI.
            thisRoiArea.intersect(fromRoiArea);
            if (progress != null && progress.isCanceled())
                throw new CancelledException();
            // With no overlap, this ROI is returned itself, not a copy.
            if (thisRoiArea.isEmpty())
                result.add(this);
            else
            {
                ROIArea newRoiArea = this.getShape();
                newRoiArea.subtract(fromRoiArea);
                if (progress != null && progress.isCanceled())
                    throw new CancelledException();
                result.addAll(IrregularGeneralPath.getROIs(newRoiArea));
            }
        }

        /* If we have more than one shape then group them together.
         */
        if (result.size() > 1)
            try
            {
                // Several pieces are grouped into one HollowROI with this ROI's state. If the
                // HollowROI cannot be built, the pieces are returned separately.
                HollowROI hollow = new HollowROI(result, this.getState());
                result.clear();
                result.add(hollow);
            }
            catch (ROIException e)
            {
                // Leave result with all separate ROIs.
            }

        // Set other ROI parameters.
        int slice = this.getSlice();
        ROIState state = this.getState();
        byte colour = this.getUserColour();
        // Each result, including this ROI when it is returned unchanged, takes this ROI's slice,
        // state and user colour.
        for (ROI roi : result)
        {
            roi.setSlice(slice);
            roi.setState(state);
            roi.setUserColour(colour);
        }

        return result;
    } // andNot

    /**
     * Get the resulting ROI from the subtraction of a list of other ROIs.
     *
     * @param subtractions a list of ROIs to be subtracted.
     * @param progress     if not null, a progress monitor to manage the process.
     * @return a list of new ROIs from this minus
     * the subtractions.
     * @throws CancelledException if the user cancelled the process with the progress monitor.
     */
    public List<ROI> andNot(List<ROI> subtractions,
                            IndeterminateProgressMonitor progress)
            throws CancelledException
    {
        List<ROI> result = new LinkedList<>();
        ROIState state = this.getState();

        // A null or empty list subtracts nothing, and this ROI is returned on its own.
        if (subtractions == null || subtractions.size() == 0)
        {
            result.add(this);
        }
        else
        {
            // The first subtraction may split this ROI into pieces, and the remaining subtractions
            // are then applied to each piece recursively.
            List<ROI> intermedResult = this.andNot(subtractions.get(0), progress);
            if (progress != null && progress.isCanceled())
                throw new CancelledException();

            if (subtractions.size() > 1)
            {
                // subList(1, size) is a view, so each recursion level works through one fewer
                // subtraction without copying the list.
                for (ROI roi : intermedResult)
                    result.addAll(roi.andNot(subtractions.subList(1, subtractions.size()), progress));
            }
            else
                result = intermedResult;
        }

        // The pieces from all recursion levels are grouped into one HollowROI with the state
        // captured at the start.
        if (result.size() > 1)
        {
            HollowROI hollow;
            try
            {
                hollow = new HollowROI(result, state);
                result.clear();
                result.add(hollow);
            }
            catch (ROIException e)
            {
                // Do nothing here. Leave result with all separate ROIs.
            }
        }

        // Set other ROI parameters.
        int slice = this.getSlice();
        byte colour = this.getUserColour();
        for (ROI roi : result)
        {
            roi.setSlice(slice);
            roi.setState(state);
            roi.setUserColour(colour);
        }

        return result;
    } // andNot

    /**
     * Determine whether this ROI intersects with another ROI.
     *
     * @param other the other ROI.
     * @return true if the two ROIs intersect; false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean intersects(ROI other)
    {
        try
        {
            List<ROI> rois = this.intersect(other, null);
            // Any failure, including cancellation, counts as no intersection.
            return rois != null && rois.size() > 0;
        }
        catch (ROIException | CancelledException e)
        { return false; }
    } // intersects

    /**
     * Get the intersection of this ROI with another.
     *
     * @param other the other ROI.
     * @return a list of new ROIs representing
     * the intersection (AND).
     */
    public List<ROI> intersect(ROI other)
    {
        // With no progress monitor, cancellation cannot happen, so a CancelledException here is an
        // internal error.
        try
        { return this.intersect(other, null); }
        catch (CancelledException e)
        { throw new InternalError("unexpected cancellation"); }
    } // intersect

    /**
     * Get the intersection of this ROI with another.
     *
     * @param other    the other ROI.
     * @param progress if not null, a progress monitor to manage the process.
     * @return a list of new ROIs representing
     * the intersection (AND).
     * @throws CancelledException if the user cancelled the process with the progress monitor.
     */
    public List<ROI> intersect(ROI other,
                               IndeterminateProgressMonitor progress)
            throws CancelledException
    {
        List<ROI> result = new LinkedList<>();
        // Intersecting with a Marker or a LinearROI yields an empty list.
        if ((other instanceof Marker) || (other instanceof LinearROI))
        { // can't intersect with Marker or LineROI
            // leave result empty
        }
        else
        {
            ROIArea thisGeneralPath = this.getShape();
            ROIArea fromGeneralPath = other.getShape();

            thisGeneralPath.intersect(fromGeneralPath);
            if (progress != null && progress.isCanceled())
                throw new CancelledException();
            if (!thisGeneralPath.isEmpty())
                result.addAll(IrregularGeneralPath.getROIs(thisGeneralPath));
        }

        /* If we have more than one shape then group them together.
         */
        if (result.size() > 1)
            try
            {
                HollowROI hollow = new HollowROI(result, this.getState());
                result.clear();
                result.add(hollow);
            }
            catch (ROIException e)
            {
                // Leave result with all separate ROIs.
            }

        for (ROI roi : result)
        {
            roi.setSlice(this.getSlice());
            roi.setState(this.getState());
        }

        return result;
    } // intersect

    /**
     * Get the intersection of this ROI with a list of other ROIs.
     *
     * @param others   a list of ROIs to intersect.
     * @param progress if not null, a progress monitor to manage the process.
     * @return a list of new ROIs representing
     * the intersection (AND).
     * @throws CancelledException if the user cancelled the process with the progress monitor.
     */
    public List<ROI> intersect(List<ROI> others,
                               IndeterminateProgressMonitor progress)
            throws CancelledException
    {
        List<ROI> result = new LinkedList<>();

        // Each ROI in others is intersected with this one separately and the pieces are pooled.
        // The result covers the parts of this ROI inside any of them, not the part inside all of
        // them. An empty list gives an empty result.
        for (ROI roi : others)
            result.addAll(this.intersect(roi, progress));


        /* If we have more than one shape then group them together.
         */
        if (result.size() > 1)
            try
            {
                HollowROI hollow = new HollowROI(result, this.getState());
                result.clear();
                result.add(hollow);
            }
            catch (ROIException e)
            {
                // Leave result with all separate ROIs.
            }

        for (ROI roi : result)
        {
            roi.setSlice(this.getSlice());
            roi.setState(this.getState());
        }

        return result;
    } // intersect

    /**
     * Get the exclusive OR of this ROI with another.
     *
     * @param other    the other ROI.
     * @param progress if not null, a progress monitor to manage the process.
     * @return a list of new ROIs representing the symmetric result (XOR).
     * @throws CancelledException if the user cancelled the process with the progress monitor.
     */
    public List<ROI> exclusiveOr(ROI other,
                                 IndeterminateProgressMonitor progress)
            throws CancelledException
    {
        List<ROI> result = new LinkedList<>();
        if ((other instanceof Marker) || (other instanceof LinearROI))
        { // can't combine with Marker or LineROI
            result.add(this);
        }
        else
        {
            ROIArea thisRoiArea = this.getShape();
            ROIArea fromRoiArea = other.getShape();

            // If there is no intersection, return both ROIs.
            thisRoiArea.intersect(fromRoiArea);
            if (progress != null && progress.isCanceled())
                throw new CancelledException();
            // The exclusive OR of disjoint shapes is their union, so both ROIs are returned
            // unchanged.
            if (thisRoiArea.isEmpty())
            {
                result.add(this);
                result.add(other);
            }
            else
            {
                ROIArea newRoiArea = this.getShape();
                newRoiArea.exclusiveOr(fromRoiArea);
                if (progress != null && progress.isCanceled())
                    throw new CancelledException();
                result.addAll(IrregularGeneralPath.getROIs(newRoiArea));
            }
        }

        /* If we have more than one shape then group them together.
         */
        if (result.size() > 1)
            try
            {
                HollowROI hollow = new HollowROI(result, this.getState());
                result.clear();
                result.add(hollow);
            }
            catch (ROIException e)
            {
                // Leave result with all separate ROIs.
            }

        for (ROI roi : result)
        {
            roi.setSlice(this.getSlice());
            roi.setState(this.getState());
        }

        return result;
    } // exclusiveOr

    /**
     * Get the exclusive OR of this ROI with a list of other ROIs.
     *
     * @param others   a list of ROIs.
     * @param progress if not null, a progress monitor to manage the process.
     * @return a list of new ROIs representing the exclusive OR.
     * @throws CancelledException if the user cancelled the process with the progress monitor.
     */
    public List<ROI> exclusiveOr(List<ROI> others,
                                 IndeterminateProgressMonitor progress)
            throws CancelledException
    {
        List<ROI> result = new LinkedList<>();

        // An empty list leaves this ROI as the only result.
        if (others.size() == 0)
        {
            result.add(this);
        }
        else
        {
            // XOR is applied in list order, so a point ends up inside the result when it lies in
            // an odd number of the shapes, counting this one.
            ROIArea newRoiArea = this.getShape();
            for (ROI roi : others)
            {
                if (progress != null && progress.isCanceled())
                    throw new CancelledException();
                ROIArea otherRoiArea = roi.getShape();
                newRoiArea.exclusiveOr(otherRoiArea);
            }

            result.addAll(IrregularGeneralPath.getROIs(newRoiArea));
        }

        /* If we have more than one shape then group them together.
         */
        if (result.size() > 1)
            try
            {
                HollowROI hollow = new HollowROI(result, this.getState());
                result.clear();
                result.add(hollow);
            }
            catch (ROIException e)
            {
                // Leave result with all separate ROIs.
            }

        for (ROI roi : result)
        {
            roi.setSlice(this.getSlice());
            roi.setState(this.getState());
        }

        return result;

    } // exclusiveOr

    /**
     * Dilate the ROI isotropically with a given margin.
     *
     * @param margin the margin, in mm.
     * @return a list of new ROIs representing the dilated shape.
     */
    public List<ROI> dilate(double margin)
    {
        // With no counter and no cancel flag, the dilation cannot be cancelled.
        try
        { return this.dilate(margin, null, null); }
        catch (CancelledException e)
        { // should never get here
            throw new InternalError("unexpected cancellation");
        }
    } // dilate

    /**
     * Dilate the shape isotropically with a given margin.
     *
     * @param margin      the margin, in mm.
     * @param polyCount   an optional counter; may be null.
     * @param cancellable if non-null, a flag with which the user can stop the operation.
     * @return a list of new ROIs representing the dilated shapes.
     * @throws CancelledException if the user cancelled the operation.
     */
    @SuppressWarnings("WeakerAccess")
    abstract List<ROI> dilate(double margin,
                              AtomicInteger polyCount,
                              CancellableThread.Flag cancellable)
            throws CancelledException;

    /**
     * Marks a ROI as deleted. A deletion history is added.
     */
    public synchronized void markDeleted()
    {
        // The state becomes DELETED even if the ROI was selected, so marking a ROI deleted also
        // de-selects it.
        this.deletionHistory = new HistoryItem(HistoryType.DELETE);
        this.state = ROIState.DELETED;
    } // markDeleted

    /**
     * Marks a list of ROIs as forming a group.
     * A unique group identifier will be created for all ROIs.
     *
     * @param rois the list of ROIs to group.
     */
    public static void group(List<ROI> rois)
    {
        // One new Uid is shared by every ROI in the list, and any group each ROI was in before is
        // replaced.
        Uid groupUid = new Uid("ROI Group UID");
        for (ROI roi : rois)
            roi.groupUid = groupUid;

    } // group

    /**
     * Ungroups those ROIs in a list that have the given group Uid.
     *
     * @param rois     the list of ROIs to ungroup.
     * @param groupUid the group Uid to ungroup.
     */
    public static void ungroup(List<ROI> rois,
                               Uid groupUid)
    {
        // ROIs in other groups, or in no group, are left as they are.
        for (ROI roi : rois)
            if (roi.groupUid != null && roi.groupUid.equals(groupUid))
                roi.groupUid = null;
    } // ungroup

    /**
     * Removes the group Uid from all ROIs in a list.
     *
     * @param rois the list of ROIs to ungroup.
     * @return the number of distinct groups that were ungrouped.
     */
    public static int ungroup(List<ROI> rois)
    {
        // Each distinct group is counted once, so three ROIs from one group and one from another
        // return 2.
        TreeSet<Uid> groupUids = new TreeSet<>();

        for (ROI roi : rois)
        {
            if (roi.groupUid != null)
                groupUids.add(roi.groupUid);
            roi.groupUid = null;
        }

        return groupUids.size();
    } // ungroup

    /**
     * Get the group UID of this ROI.
     *
     * @return the group UID, or null if no group UID is set.
     */
    public Uid getGroupUid()
    {
        return this.groupUid;
    } // getGroupUid

    /**
     * Set the group UID of this ROI.
     *
     * @param groupUid the new group UID, or null to un-group this ROI.
     */
    @SuppressWarnings("WeakerAccess")
    public void setGroupUid(Uid groupUid)
    {
        this.groupUid = groupUid;
    } // setGroupUid

    /**
     * Tests whether a list of ROIs are all in a group.
     *
     * @param rois the list of ROIs.
     * @return true if all the ROIs in the list have the same non-null group UID; otherwise false.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isGroup(List<ROI> rois)
    {
        if (rois == null || rois.size() <= 0)
            return false;

        int nROIs = rois.size();
        // A single ROI with a non-null group Uid counts as a group.
        Uid groupUid = rois.get(0).getGroupUid();
        if (groupUid == null)
            return false;

        // The first ROI's Uid is compared with each of the others, so one ungrouped or differently
        // grouped ROI makes the result false.
        for (int i = 1; i < nROIs; i++)
            if (!groupUid.equals(rois.get(i).getGroupUid()))
                return false;

        return true;
    } // isGroup

    /**
     * Gets the common group UID for a list of ROIs.
     *
     * @param rois the list of ROIs.
     * @return the common group UID, or null if the list of ROIs don't have the same group UID or if the list
     * is empty.
     */
    public static Uid getGroupUid(List<ROI> rois)
    {
        if (rois == null || rois.size() <= 0)
            return null;

        int nROIs = rois.size();
        // A list in which every ROI has no group also returns null, the same as a mixed list.
        Uid groupUid = rois.get(0).getGroupUid();
        if (groupUid == null)
            return null;

        for (int i = 1; i < nROIs; i++)
            if (!groupUid.equals(rois.get(i).getGroupUid()))
                return null;

        return groupUid;
    } // getGroupUid

    /**
     * Tests whether a list of ROIs all have the same annotation.
     *
     * @param rois the list of ROIs.
     * @return true if the list is not empty and all the ROIs in the list have the same annotation
     * (or all have none); otherwise false.
     */
    public static boolean isSameAnnotation(List<ROI> rois)
    {
        if (rois == null || rois.size() <= 0)
            return false;

        int nROIs = rois.size();
        String annotation = rois.get(0).getAnnotation();

        for (int i = 1; i < nROIs; i++)
        {
            String otherAnnotation = rois.get(i).getAnnotation();
            // Two null annotations count as equal, but a null and an empty string do not.
            if (annotation == null)
            {
                if (otherAnnotation != null)
                    return false;
            }
            else
            {
                if (!annotation.equals(otherAnnotation))
                    return false;
            }
        }

        return true;
    } // isSameAnnotation

    /**
     * Tests whether a list of ROIs all have the same colour.
     *
     * @param rois the list of ROIs.
     * @return true if the list is not empty and all the ROIs in the list have the same user colour; otherwise false.
     */
    public static boolean isSameColour(List<ROI> rois)
    {
        if (rois == null || rois.size() <= 0)
            return false;

        int nROIs = rois.size();
        // A single-ROI list always counts as having the same colour.
        byte colour = rois.get(0).getUserColour();

        for (int i = 1; i < nROIs; i++)
        {
            if (colour != rois.get(i).getUserColour())
                return false;
        }

        return true;
    } // isSameColour

    /**
     * Checks whether this ROI contains another ROI.
     *
     * @param other the other ROI
     * @return true if this ROI contains the other.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract boolean contains(ROI other);

    /**
     * Equals method.
     *
     * @param object a reference object with which to compare.
     * @return true iff this object is the same as the reference object.
     */
    @Override
    public abstract boolean equals(Object object);

    /**
     * The hashCode. All ROIs return the same value.
     *
     * @return a hashcode.
     */
    @Override
    public int hashCode()
    {
        // A constant hash code is consistent with any equals a subclass defines. The cost is that
        // ROIs in a hashed collection all share one bucket and are told apart only by equals.
        return 42;
    } // hashCode

    /**
     * Sets this ROI object to have exactly the same shape, properties etc. as a given ROI object.
     *
     * @param other the ROI to set.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract void set(ROI other);

    /**
     * Gets a copy of this ROI object.
     *
     * @return a copy of this object.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract ROI getCopy();

    /**
     * Gets a copy of this ROI object. The handles, saved statistics and history items are copied;
     * the cached shapes are cleared.
     *
     * @return a copy of this object.
     */
    @Override
    public ROI clone()
    {
        try
        {
            // super.clone copies every field shallowly, including annotation and groupUid. The
            // mutable parts are then replaced below.
            ROI copy = (ROI) super.clone();

            // Handles are cloned one by one so that dragging a handle on the copy cannot move the
            // original. Null entries stay null.
            if (this.handles != null)
            {
                copy.handles = new Handle[this.handles.length];
                for (int i = 0; i < this.handles.length; i++)
                {
                    if (this.handles[i] != null)
                        copy.handles[i] = this.handles[i].clone();
                }
            }

            if (this.savedStats != null)
                copy.savedStats = new ROIStats(this.savedStats);

            if (this.creationHistory != null)
                copy.creationHistory = this.creationHistory.clone();

            if (this.modificationHistory != null)
            {
                copy.modificationHistory = new LinkedList<>();
                for (int i = 0; i < this.modificationHistory.size(); i++)
                    copy.modificationHistory.add(this.modificationHistory.get(i).clone());
            }

            if (this.latestModificationHistoryItem != null)
                copy.latestModificationHistoryItem = this.latestModificationHistoryItem.clone();

            if (this.deletionHistory != null)
                copy.deletionHistory = this.deletionHistory.clone();

            // The cached shapes are dropped so the copy builds its own and never shares an Area
            // with the original.
            copy.roiArea = null;

            copy.displayedRoiArea = null;

            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.getMessage());
        }

    } // clone

    /**
     * Gets a string describing this ROI.
     *
     * @return a description of the ROI.
     */
    @Override
    public abstract String toString();

    /**
     * Changes the ROI selection.
     *
     * @param shiftedClick true if the user shifted clicked to cause this change, else false.
     * @param clickCount   the number of consecutive clicks for this object.
     */
    void changeSelection(boolean shiftedClick,
                         int clickCount)
    {
        // Deleted ROIs are handled first. DELETED_SELECTED also counts as selected, so the
        // selected branch below must not see it. A click toggles between DELETED and
        // DELETED_SELECTED.
        if (this.isDeleted())
        { // deleted ROIs
            if (this.isSelected())
                this.setState(ROIState.DELETED);
            else
                this.setState(ROIState.DELETED_SELECTED);
        }

        else if (this.isSelected())
        { // selected ROIs
            // A shifted click on a selected ROI moves it into editing. An EditableOutlineROI has
            // an extra outline-editing step.
            if (shiftedClick)
            { // various strategies depending on the ROI type
                if (this instanceof EditableOutlineROI)
                    switch (this.state)
                    {
                        case SELECTED:
                            this.setState(ROIState.EDITABLE);
                            break;
                        case EDITABLE:
                        case EDIT_OUTLINE:
                            // A single click moves on to outline editing. A double or later click
                            // returns the ROI to NORMAL.
                            if (clickCount == 1)
                                this.setState(ROIState.EDIT_OUTLINE);
                            else
                                this.setState(ROIState.NORMAL);
                            break;
                        default:
                            this.setState(ROIState.EDITABLE);
                    }
                else
                    this.setState(ROIState.EDITABLE);
            }
            else
                this.setState(ROIState.NORMAL);
        }

        else
        { // unselected ROIs
            // A shifted click on an unselected ROI goes straight to EDITABLE, skipping SELECTED.
            if (shiftedClick)
                this.setState(ROIState.EDITABLE);
            else
                this.setState(ROIState.SELECTED);
        }

    } // changeSelection()

    /**
     * Draws handles of an ROI on screen. The supplied Area is used
     * to determine the handle positions. In the EDITABLE state, nine handles are placed around the bounds;
     * in the EDIT_OUTLINE state, the vertex handles are used; otherwise no handles are drawn.
     *
     * @param g    the graphics on which to draw.
     * @param area the area to use for the handle positions.
     */
    @SuppressWarnings("WeakerAccess")
    void drawHandles(Graphics g,
                     Area area)
    {
        if (this.state == ROIState.EDITABLE && area != null)
        {
            Rectangle2D bounds2D = area.getBounds2D();
            int x = (int) StrictMath.round(bounds2D.getX());
            int y = (int) StrictMath.round(bounds2D.getY());
            int w = (int) StrictMath.round(bounds2D.getWidth());
            int h = (int) StrictMath.round(bounds2D.getHeight());
            // The handle size depends on the rounded bounds, so a small ROI gets smaller handles.
            int handleSize = Handle.getSize(w, h);

            // The nine handles are created once and then moved on later draws. The order is:
            // centre at index 0, corners NW, NE, SE, SW at 1 to 4, and edge midpoints N, E, S, W
            // at 5 to 8.
            if (this.handles == null || this.handles.length != 9)
            { // need to create for the first time
                this.handles = new Handle[9];
                // Integer division rounds midpoints down. For x 10 and w 5, the centre handle sits
                // at x 12.
                this.handles[0] = new CentreHandle(x + w / 2, y + h / 2, handleSize);
                this.handles[1] = new NorthWestHandle(x, y, handleSize);
                this.handles[2] = new NorthEastHandle(x + w, y, handleSize);
                this.handles[3] = new SouthEastHandle(x + w, y + h, handleSize);
                this.handles[4] = new SouthWestHandle(x, y + h, handleSize);
                this.handles[5] = new NorthHandle(x + w / 2, y, handleSize);
                this.handles[6] = new EastHandle(x + w, y + h / 2, handleSize);
                this.handles[7] = new SouthHandle(x + w / 2, y + h, handleSize);
                this.handles[8] = new WestHandle(x, y + h / 2, handleSize);
            }

            else
            { // just move the existing handles
                this.handles[0].setLocation(x + w / 2, y + h / 2);
                this.handles[1].setLocation(x, y);
                this.handles[2].setLocation(x + w, y);
                this.handles[3].setLocation(x + w, y + h);
                this.handles[4].setLocation(x, y + h);
                this.handles[5].setLocation(x + w / 2, y);
                this.handles[6].setLocation(x + w, y + h / 2);
                this.handles[7].setLocation(x + w / 2, y + h);
                this.handles[8].setLocation(x, y + h / 2);
                // Handle 0 stands for all nine. If its size differs from the new size, all nine
                // are resized together.
                if (this.handles[0].getSize() != handleSize)
                    for (int i = 0; i < this.handles.length; i++)
                        this.handles[i].setSize(handleSize);
            }
        }

        else if (this instanceof EditableOutlineROI &&
                this.state == ROIState.EDIT_OUTLINE)
        {
            // In outline-editing mode the ROI's own vertex handles replace the nine bounding-box
            // handles.
            this.handles = ((EditableOutlineROI) this).getVertexHandles();
        }

        else
            this.handles = null;

        this.drawHandles(g);
    } // drawHandles()

    /**
     * Draws the current handles of this ROI, if any.
     *
     * @param g the graphics on which to draw the handles.
     */
    @SuppressWarnings("WeakerAccess")
    void drawHandles(Graphics g)
    {
        if (this.handles != null)
        {
            Graphics2D g2 = (Graphics2D) g;
            for (int i = 0; i < this.handles.length; i++)
                this.handles[i].draw(g);
        }
    } // drawHandles()

    /**
     * Draw the annotation, if it is not blank.
     *
     * @param g         the graphics object on which to draw.
     * @param centroidX the x coordinate of the ROI centroid.
     * @param centroidY the y coordinate of the ROI centroid.
     */
    void drawAnnotation(Graphics g,
                        int centroidX,
                        int centroidY)
    {
        String annotation = this.getAnnotation();
        if (annotation == null || annotation.trim().length() <= 0) return;

        // The design size is multiplied by the UI scale, so a 12-point design size at a scale of 2
        // is drawn at 24 points.
        g.setFont(g.getFont().deriveFont(ROI.getDesignTextFontSize() * UIScaling.getUIScale()));
        FontMetrics fontMetrics = g.getFontMetrics();
        Rectangle2D fontBounds = fontMetrics.getStringBounds(annotation, g);
        int x = centroidX;
        int y = centroidY;
        Insets margins = this.getAnnotationMargins();

        // drawString places text by its baseline. North anchors add the text height to place the
        // whole string below the reference point. South anchors subtract only the bottom margin,
        // so the text sits above it.
        switch (this.getAnnotationAnchor())
        {
            case NORTHWEST:
                x = x + margins.left;
                y = (int) (y + (fontBounds.getHeight() + margins.top));
                break;
            case NORTH:
                x = (int) (x - fontBounds.getWidth() / 2.0);
                y = (int) (y + (fontBounds.getHeight() + margins.top));
                break;
            case NORTHEAST:
                x = (int) (x - (fontBounds.getWidth() + margins.right));
                y = (int) (y + (fontBounds.getHeight() + margins.top));
                break;
            case EAST:
                x = (int) (x - (fontBounds.getWidth() + margins.right));
                y = (int) (y + fontBounds.getHeight() / 2.0);
                break;
            case SOUTHEAST:
                x = (int) (x - (fontBounds.getWidth() + margins.right));
                y = y - margins.bottom;
                break;
            case SOUTH:
                x = (int) (x - fontBounds.getWidth() / 2.0);
                y = y - margins.bottom;
                break;
            case SOUTHWEST:
                x = x + margins.left;
                y = y - margins.bottom;
                break;
            case WEST:
                x = x + margins.left;
                y = (int) (y + fontBounds.getHeight() / 2.0);
                break;
            case CENTRE:
                x = (int) (x - (fontBounds.getWidth() / 2.0 - 1.0));
                // CENTRE centres the glyphs rather than the baseline by taking away leading and
                // descent. For a string 40 wide and 14 high at (100, 100), x becomes 100 - 19 =
                // 81.
                y = (int) (y + (fontBounds.getHeight() / 2.0 - (fontMetrics.getLeading() + fontMetrics.getDescent())));
                break;
            default:
                break;
        }

        // A deleted ROI's annotation uses the deleted draw colour with no user colour. A Text ROI
        // uses its own colour, and every other ROI uses the shared annotation text colour.
        if (this.isDeleted())  // text is always in the deleted colour for a deleted ROI
            g.setColor(ROIState.DELETED.getDrawColor((byte) 0));
        else if (this instanceof Text)
            g.setColor(this.getColor());
        else
            g.setColor(ROI.getTextColor());
        g.drawString(this.getAnnotation(), x, y);
    } // drawAnnotation()

    /**
     * Gets a handle under a point (if any).
     * Only deals with the EDITABLE or EDIT_OUTLINE states.
     *
     * @param point the point to find a handle under.
     * @return the handle or null if none is under the point.
     */
    public Handle getHandleUnderPoint(Point point)
    {
        // Handles are only hit-tested while editing. The first handle in array order that covers
        // the point wins, so for the nine box handles the centre handle takes priority.
        if ((this.state == ROIState.EDITABLE || this.state == ROIState.EDIT_OUTLINE) && this.handles != null)
            for (Handle handle : this.handles)
                if (handle.pointOver(point))
                    return handle;
        return null;
    } // getHandleUnderPoint

    /**
     * Gets the handles associated with this ROI, if any.
     *
     * @return the handles of this ROI, if any, otherwise null.
     */
    @SuppressWarnings("WeakerAccess")
    public Handle[] getHandles()
    {
        return this.handles;
    } // getHandles()

    /**
     * Get the state.
     *
     * @return the state of this ROI.
     */
    public ROIState getState()
    {
        return this.state;
    } // getState()

    /**
     * Sets the state of this ROI. Does not plot the new state.
     *
     * @param state The new state for the ROI.
     */
    public void setState(ROIState state)
    {
        this.state = state;
    } // setState()

    /**
     * Tests if this ROI is selected. Could be deleted and selected.
     *
     * @return true if this ROI is selected, false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isSelected()
    {
        return this.state == ROIState.DELETED_SELECTED ||
                this.state == ROIState.SELECTED ||
                this.state == ROIState.EDITABLE ||
                this.state == ROIState.EDIT_OUTLINE;
    } // isSelected()

    /**
     * Tests if this ROI is editable. This is true in EDITABLE or
     * EDIT_OUTLINE states.
     *
     * @return true if this ROI is editable, false otherwise.
     */
    public boolean isEditable()
    {
        return this.state == ROIState.EDITABLE ||
                this.state == ROIState.EDIT_OUTLINE;
    } // isEditable()

    /**
     * Tests if this ROI is deleted.
     *
     * @return true if this ROI is deleted, false otherwise.
     */
    public boolean isDeleted()
    {
        return this.state == ROIState.DELETED ||
                this.state == ROIState.DELETED_SELECTED;
    } // deleted()

    /**
     * Gets the image source for this ROI, as saved to file.
     *
     * @return the image source, or null if the association is not known (e.g. the ROI was not loaded from file).
     */
    @SuppressWarnings("WeakerAccess")
    public String getImageSource()
    {
        return this.savedImageSource;
    } // getImageSource()

    /**
     * Sets the image source for this ROI.
     *
     * @param imageSource a plain string describing the source of the image.
     */
    void setSavedImageSource(String imageSource)
    {
        this.savedImageSource = imageSource;
    } // setSavedImageSource()

    /**
     * Sets the build version for this ROI.
     *
     * @param buildVersion the build version with which this ROI was saved.
     */
    void setSavedBuildVersion(String buildVersion)
    {
        this.savedBuildVersion = buildVersion;
    } // setSavedBuildVersion()

    /**
     * Tests if this ROI was re-loaded from an ROIs file.
     *
     * @return true if this ROI has a saved image source or saved statistics.
     */
    public boolean isReloaded()
    {
        return this.savedImageSource != null ||
                this.savedStats != null;
    } // isReloaded()

    /**
     * Calculate statistics for a list of ROIs. If none of the ROIs has a non-zero area, the statistics
     * are combined from those of each ROI; otherwise the ROI shapes are combined using the given logical operation
     * and the statistics are calculated within the combined shape.
     *
     * @param rois        the list of ROIs.
     * @param data        the pixel values.
     * @param type        the data type of the pixel data.
     * @param width       The image width.
     * @param height      The image height.
     * @param slice       the slice offset into the pixel data.
     * @param pixelWidth  The width of the pixels, in mm.
     * @param pixelHeight The Height of the pixels, in mm.
     * @param logic       operation for combining ROIs: one of UNION, INTERSECTION or XOR.
     * @param action      The masking action to use.
     * @param maskMode    method for determining whether a pixel should be included in the mask
     * @param maskValue   Value to set masked pixels to.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     *                    Ignored if pixel type is not complex.
     * @return the statistics, or null if the list is empty or the combined shape is empty.
     */
    public static ROIStats getStats(List<? extends ROI> rois,
                                    Object data,
                                    PixelDataType type,
                                    int width,
                                    int height,
                                    int slice,
                                    float pixelWidth,
                                    float pixelHeight,
                                    CombineMode logic,
                                    MaskAction action,
                                    MaskMode maskMode,
                                    double maskValue,
                                    ComplexMode complexMode)
    {
        if (rois == null || rois.size() <= 0) return null;

        // The first ROI with non-zero area decides which branch is taken, so one area ROI among
        // markers switches to combining shapes.
        boolean zeroArea = true;
        for (ROI roi : rois)
        {
            ROIStats stats = roi.getStats(data, type, width, height, slice, pixelWidth, pixelHeight, complexMode);
            if (stats != null && stats.area != 0.0)
            {
                zeroArea = false;
                break;
            }
        }

        // When every ROI has zero area, as with markers and lines, there is no shape to combine.
        // The per-ROI results are merged instead, using each ROI's mean as one sample.
        if (zeroArea)
        { // no ROI has any area: combine the individual statistics
            double total = 0.0;
            double totSq = 0.0;
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;

            Histogram cumulHisto = null;
            for (ROI inROI : rois)
            {
                ROIStats stats = inROI.getStats(data, type, width, height, slice, pixelWidth, pixelHeight,
                        action, maskMode, maskValue,
                        null, false, complexMode);
                if (cumulHisto == null)
                    cumulHisto = stats.histo;
                else
                    cumulHisto = cumulHisto.add(stats.histo, type);
                total += stats.mean;
                totSq += stats.mean * stats.mean;
                if (stats.min < min)
                    min = stats.min;
                if (stats.max > max)
                    max = stats.max;

            }
            double mean = total / (double) rois.size();
            double stdDev = Math.sqrt((totSq - mean * mean * rois.size()) / rois.size());
            return new ROIStats(0.0, mean, stdDev, min, max, cumulHisto);
        }

        else
        {
            // Produce the composite.
            Area roiArea = new Area();
            // Each ROI's cached shape is cleared as soon as it has been used. This keeps a shape
            // built for these image parameters from being reused later with other ones.
            ROI inROI = rois.get(0);
            roiArea.add(inROI.getShape(width, height, pixelWidth, pixelHeight));
            inROI.roiArea = null;
            for (int loop = 1; loop < rois.size(); loop++)
            {
                inROI = rois.get(loop);
                if (logic == CombineMode.UNION)
                    roiArea.add(inROI.getShape(width, height, pixelWidth, pixelHeight));
                else if (logic == CombineMode.INTERSECTION)
                    roiArea.intersect(inROI.getShape(width, height, pixelWidth, pixelHeight));
                else if (logic == CombineMode.XOR) // XOR
                    roiArea.exclusiveOr(inROI.getShape(width, height, pixelWidth, pixelHeight));
                else
                    throw new InternalError("combination of ROIs with operation " + logic.toString() +
                            " is not implemented in ROI.java");
                inROI.roiArea = null;
            }

            // An empty combined shape, such as the intersection of disjoint ROIs, gives null
            // statistics.
            if (roiArea.isEmpty())
            {
                // With outside masking and no combined shape, a zero-area Marker at the origin is
                // run through the same masking settings. Its statistics are discarded.
                if (action == MaskAction.MASK_OUTSIDE)
                    new Marker(0.0, 0.0).getStats(data, type, width, height, slice, pixelWidth, pixelHeight,
                            action, maskMode, maskValue, null, false, complexMode);
                return null;  // no intersection
            }
            else
                return ROI.getStats(roiArea, data, type, width, height, slice, pixelWidth, pixelHeight,
                        action, maskMode, maskValue, null, false, complexMode);
        }

    } // static getStats()

    /**
     * Get statistics for an image within an ROI.
     *
     * @param data        the pixel values.
     * @param type        the data type of the pixel data.
     * @param width       The image width.
     * @param height      The image height.
     * @param slice       the slice offset into the pixel data.
     * @param pixelWidth  The width of the pixels, in mm.
     * @param pixelHeight The height of the pixels, in mm.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     *                    Ignored if pixel type is not complex.
     * @return the statistics.
     */
    @SuppressWarnings("WeakerAccess")
    public synchronized ROIStats getStats(Object data,
                                          PixelDataType type,
                                          int width,
                                          int height,
                                          int slice,
                                          float pixelWidth,
                                          float pixelHeight,
                                          ComplexMode complexMode)
    {
        // The defaults are no masking, the HALF mask mode, no pixel printing and slice offset as
        // given.
        return this.getStats(data, type, width, height, slice, pixelWidth, pixelHeight, MaskAction.NONE, MaskMode.HALF, 0.0,
                null, false, complexMode);
    } // getStats()

    /**
     * Get statistics for an image within an ROI, optionally masking the image and printing the pixel values.
     * If this ROI is deleted and has saved statistics, the saved statistics are returned.
     *
     * @param data        the pixel values.
     * @param type        the data type of the pixel data.
     * @param width       The image width.
     * @param height      The image height.
     * @param slice       the slice offset into the pixel data.
     * @param pixelWidth  The width of the pixels, in mm.
     * @param pixelHeight The height of the pixels, in mm.
     * @param action      The masking action to use.
     * @param maskMode    method for determining whether a pixel should be included in the mask
     * @param maskValue   Value to set masked pixels to.
     * @param statsOut    if non-null, the stream to print pixel values to, one line per pixel.
     * @param verbose     true to print X Y coordinates in mm, false to print 1-based pixel indices.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     * @return the statistics.
     */
    public synchronized ROIStats getStats(Object data,
                                          PixelDataType type,
                                          int width,
                                          int height,
                                          int slice,
                                          float pixelWidth,
                                          float pixelHeight,
                                          MaskAction action,
                                          MaskMode maskMode,
                                          double maskValue,
                                          PrintStream statsOut,
                                          boolean verbose,
                                          ComplexMode complexMode)
    {
        // A deleted ROI that was loaded with saved statistics reports those, whatever image data
        // is passed.
        if (this.isDeleted() && this.savedStats != null)
            return this.savedStats;

        ROIArea shape = this.getShape(width, height, pixelWidth, pixelHeight);
        // The shape cache is cleared straight away, so the next call builds a new shape for its
        // own image size and pixel size.
        this.roiArea = null;
        ROIStats stats = ROI.getStats(shape, data, type, width, height, slice, pixelWidth, pixelHeight,
                action, maskMode, maskValue, statsOut, verbose, complexMode);
        // A RegularROI's area is replaced by its getSquareArea value, while the other statistics
        // still come from the pixel sums. An empty shape has no statistics, and gives null.
        if (this instanceof RegularROI && stats != null)
            stats = new ROIStats(stats, ((RegularROI) this).getSquareArea());
        return stats;
    } // getStats()

    /**
     * Writes the coordinates of the centres of all pixels inside this ROI.
     *
     * @param transform   the transform from pixel to patient coordinates; may be null for X_Y_Z coordinates.
     * @param width       the image width in pixels.
     * @param height      the image height in pixels.
     * @param nSlices     the number of slices.
     * @param pixelWidth  the pixel width, in mm.
     * @param pixelHeight the pixel height, in mm.
     * @param pixelDepth  the pixel depth, in mm.
     * @param slice       the slice index.
     * @param system      the coordinate system to use.
     * @param stream      the stream to write the coordinates to.
     */
    public void writeCoordinates(AffineTransform3D transform,
                                 int width,
                                 int height,
                                 int nSlices,
                                 float pixelWidth,
                                 float pixelHeight,
                                 float pixelDepth,
                                 int slice,
                                 CoordinateSystem system,
                                 PrintStream stream)
    {
        // The bounds are in pixel coordinates, widened to whole pixels, and both end columns and
        // rows are included in the loops.
        Rectangle2D bounds = this.getBoundingRectangle(width, height, pixelWidth, pixelHeight);
        int minX = (int) Math.floor(bounds.getX());
        int maxX = (int) Math.ceil(bounds.getX() + bounds.getWidth());
        int minY = (int) Math.floor(bounds.getY());
        int maxY = (int) Math.ceil(bounds.getY() + bounds.getHeight());
        for (int y = minY; y <= maxY; y++)
        {
            // Each pixel is tested at its centre. With 100 pixels of 1 mm, pixel 49's centre at
            // 49.5 maps to -0.5 mm.
            double yMm = ROI.pixPosToMm(y + 0.5, height, pixelHeight);
            for (int x = minX; x <= maxX; x++)
            {
                double xMm = ROI.pixPosToMm(x + 0.5, width, pixelWidth);
                // Containment is tested with a Marker at the pixel centre, so a pixel counts only
                // if its centre is inside this ROI.
                if (this.contains(new Marker(xMm, yMm)))
                    this.writeCoord(x + 0.5, y + 0.5, slice + 0.5, width, height, nSlices,
                            pixelWidth, pixelHeight, pixelDepth, transform, system, stream);
            }
        }
    } // writeCoordinates()

    /**
     * Writes one coordinate, converted from pixel position to the requested coordinate system.
     *
     * @param x           the x pixel position.
     * @param y           the y pixel position.
     * @param z           the slice position.
     * @param width       the image width in pixels.
     * @param height      the image height in pixels.
     * @param nSlices     the number of slices.
     * @param pixelWidth  the pixel width, in mm.
     * @param pixelHeight the pixel height, in mm.
     * @param pixelDepth  the pixel depth, in mm.
     * @param transform   the transform from pixel to patient coordinates.
     * @param system      the coordinate system to use.
     * @param stream      the stream to write the coordinate to.
     */
    void writeCoord(double x,
                    double y,
                    double z,
                    int width,
                    int height,
                    int nSlices,
                    float pixelWidth,
                    float pixelHeight,
                    float pixelDepth,
                    AffineTransform3D transform,
                    CoordinateSystem system,
                    PrintStream stream)
    {
        try
        {
            // Patient coordinates need the image's pixel-to-patient transform. Without one, only
            // X_Y_Z can be written.
            if (transform == null && (system == CoordinateSystem.L_P_S || system == CoordinateSystem.R_A_S))
                throw new InvalidImageException("cannot write coordinates: transform to " + system
                        + " coordinates is not recorded in image header");
            // The slice position wraps by the number of slices, so 12.5 with 10 slices gives 2.5.
            double slicePos = z % nSlices;
            double xOut;
            double yOut;
            double zOut;
            switch (system)
            {
                case X_Y_Z:
                    xOut = ROI.pixPosToMm(x, width, pixelWidth);
                    yOut = ROI.pixPosToMm(y, height, pixelHeight);
                    // X_Y_Z places the origin at the volume centre, in the same way as the
                    // in-plane axes.
                    zOut = ROI.pixPosToMm(slicePos, nSlices, pixelDepth);
                    break;
                case L_P_S:
                {
                    Point3d point = new Point3d(x, y, slicePos);
                    transform.transform(point);
                    xOut = point.x;
                    yOut = point.y;
                    zOut = point.z;
                    break;
                }
                case R_A_S:
                {
                    Point3d point = new Point3d(x, y, slicePos);
                    transform.transform(point);
                    // R_A_S is L_P_S with the first two axes negated.
                    xOut = -point.x;
                    yOut = -point.y;
                    zOut = point.z;
                    break;
                }
                default:
                    throw new InternalError("coordinate system " + system + " is not implemented");
            }
            stream.println(LocaleIndependentFormats.SIX_DP_FORMAT.format(xOut) + " "
                    + LocaleIndependentFormats.SIX_DP_FORMAT.format(yOut) + " "
                    + LocaleIndependentFormats.SIX_DP_FORMAT.format(zOut));
        }
        catch (Throwable t)
        {
            // The checked InvalidImageException leaves this method without a throws clause,
            // through sneakyThrow.
            throw ROI.sneakyThrow(t);
        }
    } // writeCoord()

    /**
     * Get the slice for this ROI.
     *
     * @return the zero-based slice.
     */
    public int getSlice()
    {
        return this.slice;
    } // getSlice()

    /**
     * Set the slice for this ROI.
     *
     * @param slice the zero-based slice.
     */
    public void setSlice(int slice)
    {
        this.slice = slice;
    } // setSlice()

    /**
     * Get statistics for an image within a shape. Each pixel is weighted by its fractional overlap with the shape.
     * Pixels are masked according to the masking action, and if a stream is supplied the value of each pixel
     * whose overlap reaches the mask mode threshold is printed.
     *
     * @param shape       the shape to use.
     * @param data        the pixel values.
     * @param type        the data type of the pixel data.
     * @param width       The image width.
     * @param height      The image height.
     * @param slice       the slice offset into the pixel data.
     * @param pixelWidth  The width of the pixels, in mm.
     * @param pixelHeight The height of the pixels, in mm.
     * @param action      The masking action to use.
     * @param maskMode    method for determining whether a pixel should be included in the mask
     * @param maskValue   Value to set masked pixels to.
     * @param statsOut    if non-null, the stream to print pixel values to, one line per pixel.
     * @param verbose     true to print X Y coordinates in mm, false to print 1-based pixel indices.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     * @return the statistics, or null if the shape is empty.
     */
    private static synchronized ROIStats getStats(Area shape,
                                                  Object data,
                                                  PixelDataType type,
                                                  int width,
                                                  int height,
                                                  int slice,
                                                  float pixelWidth,
                                                  float pixelHeight,
                                                  MaskAction action,
                                                  MaskMode maskMode,
                                                  double maskValue,
                                                  PrintStream statsOut,
                                                  boolean verbose,
                                                  ComplexMode complexMode)
    {
        if (shape.isEmpty()) return null;

        // The shape, data and masking settings are given to ROI$Cumulants. From it this method
        // uses area, sum, sumsq, min, max and, when allocated, the histogram count, histoMin and
        // binWidth.
        ROI$Cumulants cumulants = new ROI$Cumulants(shape, data, type, width, height, slice, action, maskValue, complexMode);

        // An axis-aligned rectangle can be weighted from its bounds alone. This avoids building an
        // Area intersection for every pixel.
        if (shape.isRectangular())
        {
            ROI.accumulate(shape.getBounds2D(), data, type, width, height, slice, pixelWidth, pixelHeight,
                    action, maskMode, maskValue, statsOut, verbose, complexMode, cumulants);
        }
        else
            ROI.accumulate(shape, data, type, width, height, slice, pixelWidth, pixelHeight,
                    action, maskMode, maskValue, statsOut, verbose, complexMode, cumulants);

        // calculate the mean and the standard deviation (using sums of squares)
        double mean = 0.0;
        double stdDev = 0.0;
        if (cumulants.area > 0.0)
        {
            // Worked example: two whole pixels with values 1 and 3 give area 2, sum 4 and sumsq
            // 10. The mean is 2 and var = 10 - 4*2 = 2, so stdDev = sqrt(2/2) = 1, a population
            // standard deviation weighted by overlap.
            mean = (cumulants.sum / (cumulants.area));
            double var = cumulants.sumsq - mean * mean * cumulants.area;
            // Rounding can make the sum-of-squares difference slightly negative for a uniform
            // region. It is treated as zero rather than taking the square root of a negative
            // number.
            if (var > 0.0)
                stdDev = StrictMath.sqrt(var / (cumulants.area));
            else
                stdDev = 0.0;
        }

        // Areas are summed in pixel units and converted to mm² here. Two whole pixels of 0.5 mm by
        // 0.5 mm give 0.5 mm². With no pixel data only the area is returned.
        if (data == null)
            return new ROIStats(cumulants.area * pixelWidth * pixelHeight);
        else
        {
            Histogram hist = null;
            // A histogram is built only when the accumulators allocated one. Otherwise the stats
            // carry a null histogram.
            if (cumulants.count != null)
                hist = new Histogram(cumulants.count, cumulants.histoMin, cumulants.binWidth);

            return new ROIStats(cumulants.area * pixelWidth * pixelHeight, mean, stdDev, cumulants.min, cumulants.max,
                    hist);
        }

    } // static getStats()

    /**
     * Accumulates the statistics for a rectangular shape.
     *
     * @param shapeBounds the bounds of the shape.
     * @param data        the pixel values.
     * @param type        the data type of the pixel data.
     * @param width       The image width.
     * @param height      The image height.
     * @param slice       the slice offset into the pixel data.
     * @param pixelWidth  The width of the pixels, in mm.
     * @param pixelHeight The height of the pixels, in mm.
     * @param action      The masking action to use.
     * @param maskMode    method for determining whether a pixel should be included in the mask
     * @param maskValue   Value to set masked pixels to.
     * @param statsOut    if non-null, the stream to print pixel values to.
     * @param verbose     true to print X Y coordinates in mm, false to print 1-based pixel indices.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     * @param cumulants   where to accumulate the results.
     */
    private static void accumulate(Rectangle2D shapeBounds,
                                   Object data,
                                   PixelDataType type,
                                   int width,
                                   int height,
                                   int slice,
                                   float pixelWidth,
                                   float pixelHeight,
                                   MaskAction action,
                                   MaskMode maskMode,
                                   double maskValue,
                                   PrintStream statsOut,
                                   boolean verbose,
                                   ComplexMode complexMode,
                                   ROI$Cumulants cumulants)
    {
        // The default separator is used unless pixel values are actually printed, so the preferred
        // separator is only looked up when needed.
        String fieldSeparator = TableSeparator.DEFAULT.separator;
        if (statsOut != null)
            fieldSeparator = TableSeparator.getPreferred().separator;

        double activeWidth = shapeBounds.getWidth();
        double activeHeight = shapeBounds.getHeight();
        double horizontalMin = shapeBounds.getX();
        double horizontalMax = horizontalMin + activeWidth;
        double verticalMin = shapeBounds.getY();
        double verticalMax = verticalMin + activeHeight;

        // bounds of all pixels that at least partially overlap this shape
        int pixelHorizontalMin = (int) StrictMath.floor(horizontalMin);
        // Bounds are widened to whole pixels. For a rectangle from x 2.3 to 5.6,
        // pixelHorizontalMin is 2 and the exclusive maximum is 6, so columns 2 to 5 are visited.
        int pixelHorizontalMax = (int) StrictMath.ceil(horizontalMax);
        int pixelVerticalMin = (int) StrictMath.floor(verticalMin);
        int pixelVerticalMax = (int) StrictMath.ceil(verticalMax);

        Object pixelValue = null;

        // mask outside pixels, if required
        if (action == MaskAction.MASK_OUTSIDE || action == MaskAction.MASK_OUTSIDE_SOFT)
        {
            // Outside masking first sets every row above and below the rectangle's pixel range
            // across the full image width. The row loop only masks left and right of the range.
            for (int x = 0; x < width; x++)
            {
                for (int y = 0; y < pixelVerticalMin; y++)
                    ROI.setPixelValue(data, type, x, y, width, height, slice, maskValue);
                for (int y = pixelVerticalMax; y < height; y++)
                    ROI.setPixelValue(data, type, x, y, width, height, slice, maskValue);
            }
        }

        for (int y = pixelVerticalMin; y < pixelVerticalMax; y++)
        {
            // Each side that cuts into this row reduces the pixel's weight by its shortfall. With
            // verticalMin 2.3, row 2 loses 0.3 and gets 0.7. With verticalMax 5.6, row 5 loses 5 -
            // 5.6 + 1 = 0.4 and gets 0.6.
            double fractionInYRange = 1.0;
            if (verticalMin > y)
                fractionInYRange -= verticalMin - y;
            if (y + 1 > verticalMax)
                fractionInYRange -= y - verticalMax + 1.0;

            // mask pixels outside the horizontal range
            if (action == MaskAction.MASK_OUTSIDE || action == MaskAction.MASK_OUTSIDE_SOFT)
            {
                // Columns that are wholly left or right of the rectangle are masked without a
                // fraction test.
                for (int x = 0; x < pixelHorizontalMin; x++)
                    ROI.setPixelValue(data, type, x, y, width, height, slice, maskValue);
                for (int x = pixelHorizontalMax; x < width; x++)
                    ROI.setPixelValue(data, type, x, y, width, height, slice, maskValue);
            }

            for (int x = pixelHorizontalMin; x < pixelHorizontalMax; x++)
            {
                // fractional overlap of this pixel with the shape
                double fractionInBounds = fractionInYRange;
                // The horizontal shortfall at the left and right columns is subtracted from the
                // row's fraction in the same way. For example, with horizontalMin 2.3 an interior
                // row pixel in column 2 gets 1.0 - 0.3 = 0.7.
                if (x < horizontalMin)
                    fractionInBounds -= horizontalMin - x;
                if (x + 1 > horizontalMax)
                    fractionInBounds -= x - horizontalMax + 1.0;

                pixelValue = null;

                // Only pixels inside the image are read or masked. Pixels outside it keep a null
                // value and so add their fraction to the area with a value of 0.0.
                if (x >= 0 && x < width && y >= 0 && y < height)
                {
                    // A hard mask uses the mask mode's threshold on the overlap fraction. Outside
                    // masking sets pixels below the threshold, and inside masking sets pixels at
                    // or above it.
                    if (action == MaskAction.MASK_OUTSIDE && fractionInBounds < maskMode.threshold())
                        ROI.setPixelValue(data, type, x, y, width, height, slice, maskValue);

                    else if (action == MaskAction.MASK_INSIDE && fractionInBounds >= maskMode.threshold())
                        ROI.setPixelValue(data, type, x, y, width, height, slice, maskValue);

                    else if (action == MaskAction.MASK_OUTSIDE_SOFT)
                    {
                        pixelValue = type.getPixelValue(data, x, y, width, height, slice);
                        type.setPixelValue(data, x, y, width, height, slice, type.interpolate(pixelValue, maskValue,
                                        (1.0 - fractionInBounds)));
                    }
                    else if (action == MaskAction.MASK_INSIDE_SOFT)
                    {
                        pixelValue = type.getPixelValue(data, x, y, width, height, slice);
                        type.setPixelValue(data, x, y, width, height, slice, type.interpolate(pixelValue, maskValue,
                                fractionInBounds));
                    }

                    // re-read, in case the pixel has been masked
                    if (type != null) pixelValue = type.getPixelValue(data, x, y, width, height, slice);
                }

                // Only pixels whose overlap reaches the threshold are printed, but every pixel
                // with a positive overlap is accumulated. The printed list can therefore be
                // shorter than the set that contributes to the statistics.
                if (statsOut != null && fractionInBounds >= maskMode.threshold())
                {
                    if (verbose)
                        statsOut.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                ROI.pixPosToMm(x, width, pixelWidth) + 0.5 * pixelWidth) +
                                fieldSeparator +
                                LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                        ROI.pixPosToMm(y, height, pixelHeight) + 0.5 * pixelHeight) +
                                fieldSeparator);
                    else
                        statsOut.print(LocaleIndependentFormats.NO_DP_FORMAT.format(x + 1) +
                                fieldSeparator +
                                LocaleIndependentFormats.NO_DP_FORMAT.format(y + 1) +
                                fieldSeparator);
                    statsOut.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type, complexMode));
                }

                // accumulate the pixel value, weighted by its fractional overlap
                double pixelFloatValue = 0.0;
                // A pixel with no value, such as one outside the image or any pixel when data is
                // null, accumulates as 0.0.
                if (type != null && pixelValue != null)
                    pixelFloatValue = type.getDoubleValue(pixelValue, complexMode);
                // NaN pixels add nothing, neither area nor sums. Infinite values still count
                // toward area, min, max and the sums, but are kept out of the histogram below.
                if (fractionInBounds > 0.0 && !Double.isNaN(pixelFloatValue))
                {
                    cumulants.area += fractionInBounds;
                    if (pixelFloatValue < cumulants.min)
                        cumulants.min = pixelFloatValue;
                    if (pixelFloatValue > cumulants.max)
                        cumulants.max = pixelFloatValue;
                    if (cumulants.count != null && !Double.isInfinite(pixelFloatValue))
                    {
                        // Bin example: with histoMin 0 and binWidth 10, a value of 25 falls in bin
                        // 2. A value at the very top of the range computes to count.length and is
                        // moved into the last bin.
                        int bin = (int) StrictMath.floor((pixelFloatValue - cumulants.histoMin) / cumulants.binWidth);
                        if (bin >= cumulants.count.length)
                            bin = cumulants.count.length - 1;
                        cumulants.count[bin] += fractionInBounds;
                    }
                    cumulants.sum += fractionInBounds * pixelFloatValue;
                    cumulants.sumsq += fractionInBounds * pixelFloatValue * pixelFloatValue;
                }

            } // for x pixels
        } // for y pixels

    } // accumulate()

    /**
     * Accumulates the statistics for a general shape.
     * <br><br>
     * The shape is processed one pixel row at a time. Pixels at the left and right edges of each row that are not
     * wholly inside the shape are weighted by their fractional overlap with the shape; the remaining interior pixels
     * are counted whole if the interior of the row lies entirely inside the shape.
     *
     * @param shape       the shape to use.
     * @param data        the pixel values.
     * @param type        the data type of the pixel data.
     * @param width       The image width.
     * @param height      The image height.
     * @param slice       the slice offset into the pixel data.
     * @param pixelWidth  The width of the pixels, in mm.
     * @param pixelHeight The height of the pixels, in mm.
     * @param action      The masking action to use.
     * @param maskMode    method for determining whether a pixel should be included in the mask
     * @param maskValue   Value to set masked pixels to.
     * @param statsOut    if non-null, the stream to print pixel values to, one line per pixel.
     * @param verbose     true to print X Y coordinates in mm, false to print 1-based pixel indices.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     * @param cumulants   where to accumulate the results.
     */
    private static void accumulate(Area shape,
                                   Object data,
                                   PixelDataType type,
                                   int width,
                                   int height,
                                   int slice,
                                   float pixelWidth,
                                   float pixelHeight,
                                   MaskAction action,
                                   MaskMode maskMode,
                                   double maskValue,
                                   PrintStream statsOut,
                                   boolean verbose,
                                   ComplexMode complexMode,
                                   ROI$Cumulants cumulants)
    {
        String fieldSeparator = TableSeparator.DEFAULT.separator;
        if (statsOut != null)
            fieldSeparator = TableSeparator.getPreferred().separator;

        RectangularPolygon rectPixel;
        ROIArea intersection;

        Object pixelValue = null;

        // get the bounds of the shape
        Rectangle2D shapeBounds = shape.getBounds2D();
        // The strip edges are widened to whole pixel boundaries, so every column the shape touches
        // falls inside the strip. A shape spanning x from 2.3 to 5.6 gives a strip from 2.0 to
        // 6.0.
        double shapeLeft = StrictMath.floor(shapeBounds.getX());
        double shapeRight = StrictMath.ceil(shapeBounds.getX() + shapeBounds.getWidth());
        int pixelMinY = (int) StrictMath.floor(shapeBounds.getY());
        int pixelMaxY = (int) StrictMath.ceil(shapeBounds.getY() + shapeBounds.getHeight());

        // mask outside pixels, if required
        if (action == MaskAction.MASK_OUTSIDE || action == MaskAction.MASK_OUTSIDE_SOFT)
        {
            // For outside masking, whole rows above and below the shape's pixel range are set to
            // maskValue here. The row loop below only masks the parts of each row that lie left
            // and right of the shape.
            for (int y = 0; y < pixelMinY; y++)
                for (int x = 0; x < width; x++)
                    ROI.setPixelValue(data, type, x, y, width, height, slice, maskValue);
            for (int y = pixelMaxY; y < height; y++)
                for (int x = 0; x < width; x++)
                    ROI.setPixelValue(data, type, x, y, width, height, slice, maskValue);
        }

        // run through the pixel rows
        for (double y = pixelMinY; y < pixelMaxY; y++)
        {
            // A strip one pixel high, spanning the shape's whole-pixel width and clipped to the
            // shape, gives this row's horizontal extent. For example, if the shape covers x from
            // 3.2 to 7.6 in this row, then minX is 3 and maxX is 8 (exclusive). Per-pixel areas
            // are then measured against this strip rather than against the whole shape, which
            // keeps each intersection small.
            rectPixel = new RectangularPolygon(shapeLeft, y, shapeRight - shapeLeft, 1.0);
            intersection = new ROIArea(rectPixel);
            intersection.intersect(shape);
            Rectangle2D intersectionBounds = intersection.getBounds2D();
            int minX = (int) StrictMath.floor(intersectionBounds.getX());
            int maxX = (int) StrictMath.ceil(intersectionBounds.getX() + intersectionBounds.getWidth());

            // Columns left of minX and right of the exclusive maxX in this row are entirely
            // outside the shape, so outside masking sets them without any area test.
            if (action == MaskAction.MASK_OUTSIDE || action == MaskAction.MASK_OUTSIDE_SOFT)
            {
                for (int x = 0; x < minX; x++)
                    ROI.setPixelValue(data, type, x, (int) y, width, height, slice, maskValue);
                for (int x = maxX; x < width; x++)
                    ROI.setPixelValue(data, type, x, (int) y, width, height, slice, maskValue);
            }

            // Do the pixels on the left edge of the shape, moving minX to the first wholly-inside pixel.
            for (; minX < maxX && !intersection.quickContains(minX + SLIVER, y + SLIVER, 1.0, 1.0); minX++)
            {
                // Each pass handles one partly covered pixel at the left end of the row, weighted
                // by its exact overlap. The loop condition stops at the first pixel the strip
                // wholly contains, which leaves minX there as the start of the interior run. If no
                // pixel is wholly inside, minX climbs all the way to maxX and the right-edge and
                // interior passes do nothing.
                int x = minX;
                double pixelArea = ROI.getPixelIntersectionArea(x, (int) y, intersection);
                pixelValue = null;

                if (x >= 0 && x < width && y >= 0 && y < height)
                { // if necessary, change the pixel value

                    if (action == MaskAction.MASK_OUTSIDE && pixelArea < maskMode.threshold())
                        ROI.setPixelValue(data, type, x, (int) y, width, height, slice, maskValue);

                    else if (action == MaskAction.MASK_INSIDE && pixelArea >= maskMode.threshold())
                        ROI.setPixelValue(data, type, x, (int) y, width, height, slice, maskValue);

                    else if (action == MaskAction.MASK_OUTSIDE_SOFT)
                    {
                        pixelValue = type.getPixelValue(data, x, (int) y, width, height, slice);
                        type.setPixelValue(data, x, (int) y, width, height, slice, type.interpolate(pixelValue, maskValue,
                                        (1.0 - pixelArea)));
                    }

                    else if (action == MaskAction.MASK_INSIDE_SOFT)
                    {
                        pixelValue = type.getPixelValue(data, x, (int) y, width, height, slice);
                        type.setPixelValue(data, x, (int) y, width, height, slice, type.interpolate(pixelValue, maskValue,
                                pixelArea));
                    }

                    // re-read, in case the pixel has been masked
                    if (type != null) pixelValue = type.getPixelValue(data, x, (int) y, width, height, slice);
                }

                if (statsOut != null && pixelArea >= maskMode.threshold())
                {
                    if (verbose)
                        statsOut.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                ROI.pixPosToMm(x, width, pixelWidth) + 0.5 * pixelWidth) +
                                fieldSeparator +
                                LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                        ROI.pixPosToMm((int) y, height, pixelHeight) + 0.5 * pixelHeight) +
                                fieldSeparator);
                    else
                        statsOut.print(LocaleIndependentFormats.NO_DP_FORMAT.format(x + 1) + fieldSeparator +
                                LocaleIndependentFormats.NO_DP_FORMAT.format((y + 1)) + fieldSeparator);
                    statsOut.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type, complexMode));
                }

                double pixelDoubleValue = 0.0;
                if (type != null && pixelValue != null)
                    pixelDoubleValue = type.getDoubleValue(pixelValue, complexMode);
                if (pixelArea > 0.0 && !Double.isNaN(pixelDoubleValue))
                {
                    cumulants.area += pixelArea;
                    if (pixelDoubleValue < cumulants.min)
                        cumulants.min = pixelDoubleValue;
                    if (pixelDoubleValue > cumulants.max)
                        cumulants.max = pixelDoubleValue;
                    if (cumulants.count != null && !Double.isInfinite(pixelDoubleValue))
                    {
                        int bin = (int) StrictMath.floor((pixelDoubleValue - cumulants.histoMin) / cumulants.binWidth);
                        if (bin >= cumulants.count.length)
                            bin = cumulants.count.length - 1;
                        cumulants.count[bin] += pixelArea;
                    }
                    cumulants.sum += pixelArea * pixelDoubleValue;
                    cumulants.sumsq += pixelArea * pixelDoubleValue * pixelDoubleValue;
                }
            } // for pixels on left edge of shape

            // Do the pixels on the right edge of the shape, moving maxX to just past the last wholly-inside pixel.
            for (; maxX > minX && !intersection.quickContains(maxX - 1.0 + SLIVER, y + SLIVER, 1.0, 1.0); maxX--)
            {
                // maxX is an exclusive bound here, so the pixel handled on each pass is column x -
                // 1. That is why the bounds test below uses x > 0 && x <= width, why every read
                // and write uses x - 1, and why the 1-based column printed is plain x rather than
                // x + 1.
                int x = maxX;
                double pixelArea = getPixelIntersectionArea(x - 1, (int) y, intersection);

                pixelValue = null;

                if (x > 0 && x <= width && y >= 0 && y < height)
                { // if necessary, change the pixel value
                    if (action == MaskAction.MASK_OUTSIDE && pixelArea < maskMode.threshold())
                        ROI.setPixelValue(data, type, x - 1, (int) y, width, height, slice, maskValue);
                    else if (action == MaskAction.MASK_INSIDE && pixelArea >= maskMode.threshold())
                        ROI.setPixelValue(data, type, x - 1, (int) y, width, height, slice, maskValue);

                    else if (action == MaskAction.MASK_OUTSIDE_SOFT)
                    {
                        pixelValue = type.getPixelValue(data, x - 1, (int) y, width, height, slice);
                        type.setPixelValue(data, x - 1, (int) y, width, height, slice, type.interpolate(pixelValue, maskValue,
                                        (1.0 - pixelArea)));
                    }

                    else if (action == MaskAction.MASK_INSIDE_SOFT)
                    {
                        pixelValue = type.getPixelValue(data, x - 1, (int) y, width, height, slice);
                        type.setPixelValue(data, x - 1, (int) y, width, height, slice, type.interpolate(pixelValue, maskValue,
                                pixelArea));
                    }

                    // re-read, in case the pixel has been masked
                    if (type != null) pixelValue = type.getPixelValue(data, x - 1, (int) y, width, height, slice);
                }

                if (statsOut != null && pixelArea >= maskMode.threshold())
                {
                    if (verbose)
                        statsOut.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                ROI.pixPosToMm(x - 1, width, pixelWidth) + 0.5 * pixelWidth) +
                                fieldSeparator +
                                LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                        ROI.pixPosToMm((int) y, height, pixelHeight) + 0.5 * pixelHeight) +
                                fieldSeparator);
                    else
                        statsOut.print(LocaleIndependentFormats.NO_DP_FORMAT.format(x) + fieldSeparator +
                                LocaleIndependentFormats.NO_DP_FORMAT.format(y + 1) + fieldSeparator);
                    statsOut.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type, complexMode));
                }

                double pixelDoubleValue = 0.0;
                if (type != null && pixelValue != null)
                    pixelDoubleValue = type.getDoubleValue(pixelValue, complexMode);
                if (pixelArea > 0.0 && !Double.isNaN(pixelDoubleValue))
                {
                    cumulants.area += pixelArea;
                    if (pixelDoubleValue < cumulants.min)
                        cumulants.min = pixelDoubleValue;
                    if (pixelDoubleValue > cumulants.max)
                        cumulants.max = pixelDoubleValue;
                    if (cumulants.count != null && !Double.isInfinite(pixelDoubleValue))
                    {
                        int bin = (int) StrictMath.floor((pixelDoubleValue - cumulants.histoMin) / cumulants.binWidth);
                        if (bin >= cumulants.count.length)
                            bin = cumulants.count.length - 1;
                        cumulants.count[bin] += pixelArea;
                    }
                    cumulants.sum += pixelArea * pixelDoubleValue;
                    cumulants.sumsq += pixelArea * pixelDoubleValue * pixelDoubleValue;
                }
            } // for pixels on right edge of shape

            // Do the remaining pixels between the edges.
            if (maxX > minX)
                if (intersection.contains(minX + SLIVER, y + SLIVER, maxX - minX - SLIVER - SLIVER, 1.0))
                { // the whole run is inside the shape: can avoid the area check
                    // Every pixel in this run is wholly inside the shape. It is counted with
                    // weight 1.0 and no intersection area is computed. Both inside-masking actions
                    // overwrite the pixel with maskValue, and the outside actions leave it alone.
                    // As in the edge paths, only pixels inside the image are read.
                    for (double x = minX; x < maxX; x++)
                    {
                        if (action == MaskAction.MASK_INSIDE || action == MaskAction.MASK_INSIDE_SOFT)
                            ROI.setPixelValue(data, type, (int) x, (int) y, width, height, slice, maskValue);
                        pixelValue = null;
                        if (type != null && x >= 0 && x < width && y >= 0 && y < height)
                            pixelValue = type.getPixelValue(data, (int) x, (int) y, width, height, slice);
                        if (statsOut != null)
                        {
                            if (verbose)
                                statsOut.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                        ROI.pixPosToMm((int) x, width, pixelWidth) + 0.5 * pixelWidth) +
                                        fieldSeparator +
                                        LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                                ROI.pixPosToMm((int) y, height, pixelHeight) + 0.5 * pixelHeight) +
                                        fieldSeparator);
                            else
                                statsOut.print(LocaleIndependentFormats.NO_DP_FORMAT.format(x + 1) +
                                        fieldSeparator +
                                        LocaleIndependentFormats.NO_DP_FORMAT.format(y + 1) +
                                        fieldSeparator);
                            statsOut.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type,
                                    complexMode));
                        }

                        // This interior pixel is wholly inside the shape so its full value is accumulated.
                        double pixelDoubleValue = 0.0;
                        if (type != null && pixelValue != null)
                            pixelDoubleValue = type.getDoubleValue(pixelValue, complexMode);
                        if (!Double.isNaN(pixelDoubleValue))
                        {
                            cumulants.area += 1.0;
                            if (pixelDoubleValue < cumulants.min)
                                cumulants.min = pixelDoubleValue;
                            if (pixelDoubleValue > cumulants.max)
                                cumulants.max = pixelDoubleValue;
                            if (cumulants.count != null && !Double.isInfinite(pixelDoubleValue))
                            {
                                int bin = (int) StrictMath.floor((pixelDoubleValue - cumulants.histoMin) / cumulants.binWidth);
                                if (bin >= cumulants.count.length)
                                    bin = cumulants.count.length - 1;
                                cumulants.count[bin] += 1.0;
                            }
                            cumulants.sum += pixelDoubleValue;
                            cumulants.sumsq += pixelDoubleValue * pixelDoubleValue;
                        }
                    }
                }

                else
                { // have to do the area check for each pixel
                    // The run between the edges is not wholly inside the shape, for example where
                    // a concave part dips into this row. Each pixel therefore gets its own
                    // intersection area, and the masking and weighting follow the same rules as
                    // the edge pixels.
                    for (int x = minX; x < maxX; x++)
                    {
                        double pixelArea = ROI.getPixelIntersectionArea(x, (int) y, intersection);

                        pixelValue = null;

                        if (x >= 0 && x < width && y >= 0 && y < height)
                        { // if necessary, change the pixel value
                            if (action == MaskAction.MASK_OUTSIDE && pixelArea < maskMode.threshold())
                                ROI.setPixelValue(data, type, x, (int) y, width, height, slice, maskValue);
                            else if (action == MaskAction.MASK_INSIDE && pixelArea >= maskMode.threshold())
                                ROI.setPixelValue(data, type, x, (int) y, width, height, slice, maskValue);

                            else if (action == MaskAction.MASK_OUTSIDE_SOFT)
                            {
                                pixelValue = type.getPixelValue(data, x, (int) y, width, height, slice);
                                type.setPixelValue(data, x, (int) y, width, height, slice, type.interpolate(pixelValue, maskValue,
                                                (1.0 - pixelArea)));
                            }

                            else if (action == MaskAction.MASK_INSIDE_SOFT)
                            {
                                pixelValue = type.getPixelValue(data, x, (int) y, width, height, slice);
                                type.setPixelValue(data, x, (int) y, width, height, slice, type.interpolate(pixelValue, maskValue,
                                        pixelArea));
                            }

                            // re-read, in case the pixel has been masked
                            if (type != null) pixelValue = type.getPixelValue(data, x, (int) y, width, height, slice);
                        }

                        if (statsOut != null && pixelArea >= maskMode.threshold())
                        {
                            if (verbose)
                                statsOut.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                        ROI.pixPosToMm(x, width, pixelWidth) + 0.5 * pixelWidth) +
                                        fieldSeparator +
                                        LocaleIndependentFormats.SIX_DP_FORMAT.format(
                                                ROI.pixPosToMm((int) y, height, pixelHeight) + 0.5 * pixelHeight) +
                                        fieldSeparator);
                            else
                                statsOut.print(LocaleIndependentFormats.NO_DP_FORMAT.format(x + 1) +
                                        fieldSeparator +
                                        LocaleIndependentFormats.NO_DP_FORMAT.format(y + 1) +
                                        fieldSeparator);
                            statsOut.println(LocaleIndependentFormats.getPixelValueString(pixelValue, type,
                                    complexMode));
                        }

                        // accumulate the pixel value, weighted by its fractional overlap
                        double pixelDoubleValue = 0.0;
                        if (type != null && pixelValue != null)
                            pixelDoubleValue = type.getDoubleValue(pixelValue, complexMode);
                        if (pixelArea > 0.0 && !Double.isNaN(pixelDoubleValue))
                        {
                            cumulants.area += pixelArea;
                            if (pixelDoubleValue < cumulants.min)
                                cumulants.min = pixelDoubleValue;
                            if (pixelDoubleValue > cumulants.max)
                                cumulants.max = pixelDoubleValue;
                            if (cumulants.count != null && !Double.isInfinite(pixelDoubleValue))
                            {
                                int bin = (int) StrictMath.floor((pixelDoubleValue - cumulants.histoMin) / cumulants.binWidth);
                                if (bin >= cumulants.count.length)
                                    bin = cumulants.count.length - 1;
                                cumulants.count[bin] += pixelArea;
                            }
                            cumulants.sum += pixelArea * pixelDoubleValue;
                            cumulants.sumsq += pixelArea * pixelDoubleValue * pixelDoubleValue;
                        }

                    }
                } // if maxX > minX

        } // for y pixels

    } // accumulate()

    /**
     * Gets the statistics that were saved with this ROI.
     *
     * @return the saved stats, or null if this ROI was not re-loaded with saved statistics.
     */
    ROIStats getSavedStats()
    {
        return this.savedStats;
    } // getSavedStats()

    /**
     * Sets the statistics that were saved with this ROI.
     *
     * @param stats the saved stats.
     */
    @SuppressWarnings("WeakerAccess")
    void setSavedStats(ROIStats stats)
    {
        this.savedStats = stats;
    } // setSavedStats()

    /**
     * Get the Feret for an individual ROI.
     *
     * @return the Feret.
     */
    public abstract Feret getFeret();

    /**
     * Get the Feret for a list of ROIs.
     * <br><br>
     * For a single ROI, just return its Feret.
     * <br><br>
     * Otherwise, return the Feret based on the perimeter points of all the ROIs.
     *
     * @param rois the list of ROIs.
     * @return the Feret.
     */
    public static Feret getFeret(List<ROI> rois)
    {
        // A single ROI uses its own Feret.
        if (rois.size() == 1) // special case
            return rois.get(0).getFeret();

        double minRoiRadius = Double.MAX_VALUE;
        double maxRoiRadius = 0.0;

        List<Point2d> perimeterPoints = new ArrayList<>();

        // collect the perimeter points for each individual ROI
        for (ROI roi : rois)
            perimeterPoints.addAll(roi.getPerimeterPoints());
        int nPoints = perimeterPoints.size();

        // compute the maximum Feret from all pairwise distances
        double maxFeretSquared = 0.0;
        // The maximum Feret compares every pair of perimeter points from all the ROIs. 1000 points
        // means about 500,000 distance checks.
        for (int o1 = 0; o1 < nPoints; o1++)
            for (int o2 = o1 + 1; o2 < nPoints; o2++)
            {
                double dx = perimeterPoints.get(o2).x - perimeterPoints.get(o1).x;
                double dy = perimeterPoints.get(o2).y - perimeterPoints.get(o1).y;
                double feretSquared = perimeterPoints.get(o2).distanceSquared(perimeterPoints.get(o1));
                if (feretSquared > maxFeretSquared)
                    maxFeretSquared = feretSquared;
            }
        // The maximum is the largest point-to-point distance, so the square root is taken once,
        // after the loop.
        maxRoiRadius = Math.sqrt(maxFeretSquared);

        // rotate through the orientations to get the narrowest diameter
        for (int o = 0; o < SIN.length; o++)
        {
            // At each angle the points are rotated and their extents in x and y measured. The
            // narrower of the two extents is a caliper width across that direction.
            double minOrientedX = Double.MAX_VALUE;
            double maxOrientedX = -Double.MAX_VALUE;
            double minOrientedY = Double.MAX_VALUE;
            double maxOrientedY = -Double.MAX_VALUE;
            for (int p = 0; p < nPoints; p++)
            {
                Point2d origPoint = perimeterPoints.get(p);
                double origX = origPoint.x;
                double origY = origPoint.y;
                // This is a standard 2D rotation by o degrees using the tables, for example at o =
                // 0 the point is unchanged.
                double newX = origX * COS[o] - origY * SIN[o];
                double newY = origX * SIN[o] + origY * COS[o];
                if (newX < minOrientedX)
                    minOrientedX = newX;
                if (newX > maxOrientedX)
                    maxOrientedX = newX;
                if (newY < minOrientedY)
                    minOrientedY = newY;
                if (newY > maxOrientedY)
                    maxOrientedY = newY;
            }

            double roiWidth = maxOrientedX - minOrientedX;
            double roiHeight = maxOrientedY - minOrientedY;
            // Widths and heights over 0 to 89 degrees together cover 180 directions at 1-degree
            // steps, so the minimum is accurate to that angular step.
            if (roiWidth < minRoiRadius)
                minRoiRadius = roiWidth;
            if (roiHeight < minRoiRadius)
                minRoiRadius = roiHeight;
        } // for

        return new Feret(minRoiRadius, maxRoiRadius);
    } // getFeret

    /**
     * Obtain the perimeter of a ROI.
     *
     * @return the perimeter.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract double getPerimeter();

    /**
     * Obtain the centroid of a ROI.
     *
     * @return the centroid.
     */
    @SuppressWarnings("WeakerAccess")
    public abstract Point2d getCentroid();

    /**
     * Get the area weighted mean centroid of an array of ROIs.
     *
     * @param rois an array of ROIs.
     * @return the mean centroid.
     */
    @SuppressWarnings("WeakerAccess")
    public static Point2d getCentroid(ROI[] rois)
    {
        double area;
        double sumArea = 0.0;
        double xcom = 0.0;
        double ycom = 0.0;

        for (ROI roi : rois)
        {
            // Null data on a 256 by 256 grid of 1 mm pixels gives an area-only result. Only the
            // area is used as a weight here.
            ROIStats stats = roi.getStats(null, PixelDataType.SHORT, 256, 256, 0, 1.0f, 1.0f, null);
            area = stats.area;
            // Markers and lines have zero area, so they get the smallest positive weight. A list
            // of only such ROIs then gets an unweighted mean centroid rather than 0/0.
            if (area == 0.0)
                area = Double.MIN_VALUE;
            Point2d centroid = roi.getCentroid();
            xcom += centroid.x * area;
            ycom += centroid.y * area;
            sumArea += area;
        }

        // An empty array leaves sumArea at 0, which gives NaN coordinates.
        xcom /= sumArea;
        ycom /= sumArea;

        return new Point2d(xcom, ycom);

    } // getCentroid

    /**
     * Gets a List of all the perimeter points.
     *
     * @return a list of 2D points.
     */
    @SuppressWarnings("WeakerAccess")
    abstract List<Point2d> getPerimeterPoints();

    /**
     * Gets the suggested anchor for the ROI annotation.
     *
     * @return the suggested annotation anchor.
     */
    abstract Anchor getAnnotationAnchor();

    /**
     * Gets the margins to use when drawing the ROI annotation.
     *
     * @return the margins to use.
     */
    @SuppressWarnings("WeakerAccess")
    abstract Insets getAnnotationMargins();

    /**
     * Writes a set of ROIs to a character stream. ROIs that fail their integrity check are not written.
     * A checksum is appended if required by the platform.
     *
     * @param rois        a list of ROIs to write to the given character stream.
     * @param writer      the Writer to write them to.
     * @param imageSource information about the image source, e.g. filename.
     * @param data        the image pixel data, used for ROIStats
     * @param width       image width in pixels.
     * @param height      image height in pixels.
     * @param pixelWidth  mm/pixel in x direction.
     * @param pixelHeight mm/pixel in y direction.
     * @param type        pixel data type.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     *                    Ignored if pixel type is not complex.
     * @throws IOException if an I/O error has occurred.
     */
    @SuppressWarnings("WeakerAccess")
    public static void write(List<? extends ROI> rois,
                             Writer writer,
                             String imageSource,
                             Object data,
                             int width,
                             int height,
                             float pixelWidth,
                             float pixelHeight,
                             PixelDataType type,
                             ComplexMode complexMode)
            throws IOException
    {
        ROI.writeBySlice(rois, writer, imageSource, slice -> data, width, height, pixelWidth, pixelHeight, type, complexMode);
    } // write( rois, writer )

    /**
     * Writes a set of ROIs to a character stream as {@link #write(List, Writer, String, Object, int, int, float, float,
     * PixelDataType, ComplexMode)} does, each ROI's statistics taken from the pixel data of its own slice.
     *
     * @param sliceData   gives the image pixel data of a slice (from 0), used for ROIStats.
     * @see #write(List, Writer, String, Object, int, int, float, float, PixelDataType, ComplexMode)
     */
    @SuppressWarnings("WeakerAccess")
    public static void writeBySlice(List<? extends ROI> rois,
                                    Writer writer,
                                    String imageSource,
                                    IntFunction<Object> sliceData,
                                    int width,
                                    int height,
                                    float pixelWidth,
                                    float pixelHeight,
                                    PixelDataType type,
                                    ComplexMode complexMode)
            throws IOException
    {
        // A checksum is kept only in GCP mode. Otherwise adler stays null and the per-ROI writes
        // skip checksum updates.
        Adler32 adler = null;
        if (Platform.isGCPMode())
            adler = new Adler32();
        // The image source is escaped once and the same escaped form is written for every ROI.
        imageSource = ROIStreamTokenizer.getEscapedPath(imageSource);
        for (ROI roi : rois)
        {
            try
            {
                // A ROI that fails its integrity check is skipped without any message, and the
                // remaining ROIs are still written.
                roi.checkIntegrity();
                roi.write(writer, imageSource, sliceData.apply(roi.getSlice()), width, height, pixelWidth, pixelHeight, type, complexMode, adler);
            }
            catch (ROIException e)
            {
                // don't write ROIs that are not OK
            }
        }
        /* write a checksum if required */
        if (Platform.isGCPMode())
        {
            // The checksum block follows the last ROI and covers the values written for all of
            // them.
            writer.write("Begin Checksum" + Platform.LINE_SEPARATOR);
            writer.write("  " + Long.toString(adler.getValue()) + Platform.LINE_SEPARATOR);
            writer.write("End Checksum" + Platform.LINE_SEPARATOR);
        }
    } // writeBySlice( rois, writer )

    /**
     * Writes this ROI to a character stream.
     *
     * @param writer      the Writer to write to.
     * @param imageSource information about the image source, e.g. filename.
     * @param data        the pixel data
     * @param width       image width in pixels.
     * @param height      image height in pixels.
     * @param pixelWidth  mm/pixel in x direction.
     * @param pixelHeight mm/pixel in y direction.
     * @param type        pixel data type.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     *                    Ignored if pixel type is not complex.
     * @throws IOException if an I/O error has occurred.
     */
    @SuppressWarnings("WeakerAccess")
    public void write(Writer writer,
                      String imageSource,
                      Object data,
                      int width,
                      int height,
                      float pixelWidth,
                      float pixelHeight,
                      PixelDataType type,
                      ComplexMode complexMode)
            throws IOException
    {
        this.write(writer, imageSource, data, width, height, pixelWidth, pixelHeight, type, complexMode, null);
    } // write( (Writer) )

    /**
     * Writes this ROI to a character stream and optionally updates a checksum with the contents that have been written.
     *
     * @param writer      the Writer to write to.
     * @param imageSource information about the image source, e.g. filename.
     * @param data        the pixel data.
     * @param width       image width in pixels.
     * @param height      image height in pixels.
     * @param pixelWidth  mm/pixel in x direction.
     * @param pixelHeight mm/pixel in y direction.
     * @param type        pixel data type.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     *                    Ignored if pixel type is not complex.
     * @param adler       if non-null, the given checksum will be updated with the contents that have been written.
     * @throws IOException if an I/O error has occurred.
     */
    @SuppressWarnings("WeakerAccess")
    void write(Writer writer,
               String imageSource,
               Object data,
               int width,
               int height,
               float pixelWidth,
               float pixelHeight,
               PixelDataType type,
               ComplexMode complexMode,
               Adler32 adler)
            throws IOException
    {
        String descriptor = this.getDescription();
        writer.write("Begin " + descriptor + " ROI" + Platform.LINE_SEPARATOR);

        // A ROI loaded from file keeps the build version it was saved with. Only a ROI never saved
        // gets the current build version.
        if (this.savedBuildVersion != null)
        {
            writer.write(INDENT + "Build version=\"" + this.savedBuildVersion + "\"" + Platform.LINE_SEPARATOR);
            if (adler != null)
                adler.update(this.savedBuildVersion.getBytes("UTF-8"));
        }
        else
        {
            writer.write(INDENT + "Build version=\"" + Build.getVersion() + "\"" + Platform.LINE_SEPARATOR);
            if (adler != null)
                adler.update(Build.getVersion().getBytes("UTF-8"));
        }

        // The checksum covers field values rather than whole lines, so a null annotation writes an
        // empty field but adds nothing to the checksum.
        if (this.annotation != null)
        {
            writer.write(INDENT + "Annotation=\"" + this.annotation + "\"" + Platform.LINE_SEPARATOR);
            if (adler != null)
                adler.update(this.annotation.getBytes("UTF-8"));
        }
        else
            writer.write(INDENT + "Annotation=\"\"" + Platform.LINE_SEPARATOR);

        // a deleted ROI keeps its saved image source
        String updatedImageSource;
        // A deleted ROI keeps the image source it was first saved against, rather than taking the
        // current image source.
        if (this.isDeleted() && this.savedImageSource != null)
            updatedImageSource = this.savedImageSource;
        else
            updatedImageSource = imageSource;

        writer.write(INDENT + "Colour=" + Byte.toString(this.userColour) + Platform.LINE_SEPARATOR);
        if (adler != null)
            adler.update(Byte.toString(this.userColour).getBytes("UTF-8"));

        if (this.groupUid != null)
        {
            // The checksum uses the trimmed Uid string, while the line written holds the untrimmed
            // one.
            writer.write(INDENT + "GroupUID=\"" + this.groupUid.toString() + "\"" + Platform.LINE_SEPARATOR);
            if (adler != null)
                adler.update(this.groupUid.toString().trim().getBytes("UTF-8"));
        }

        if (updatedImageSource != null)
        {
            writer.write(INDENT + "Image source=\"" + updatedImageSource + "\"" + Platform.LINE_SEPARATOR);
            if (adler != null)
                adler.update(updatedImageSource.getBytes("UTF-8"));
        }
        else
        {
            writer.write(INDENT + "Image source=\"unknown\"" + Platform.LINE_SEPARATOR);
            if (adler != null)
                adler.update("unknown".getBytes("UTF-8"));
        }

        // write slice - a 1-based index
        writer.write(INDENT + "Slice=" + (this.slice + 1) + Platform.LINE_SEPARATOR);
        // The checksum uses the 1-based slice, to match the text written. An unset slice of -1 is
        // written as 0.
        if (adler != null)
            adler.update(Integer.toString(this.slice + 1).getBytes("UTF-8"));

        if (this.creationHistory != null)
        {  // write the creation History item
            writer.write(INDENT + this.creationHistory.toString() + Platform.LINE_SEPARATOR);
            if (adler != null)
                adler.update(this.creationHistory.toString().getBytes("UTF-8"));
        }

        if (this.modificationHistory != null)
        {  // write the modification History items, if there are any
            for (int i = 0; i < this.modificationHistory.size(); i++)
            {
                writer.write(INDENT + this.modificationHistory.get(i).toString() + Platform.LINE_SEPARATOR);
                if (adler != null)
                    adler.update(this.modificationHistory.get(i).toString().getBytes("UTF-8"));
            }
        }

        if (this.latestModificationHistoryItem != null)
        {  // write the latest modification History item
            writer.write(INDENT + this.latestModificationHistoryItem.toString() + Platform.LINE_SEPARATOR);
            if (adler != null)
                adler.update(this.latestModificationHistoryItem.toString().getBytes("UTF-8"));
        }

        if (this.isDeleted() && this.deletionHistory != null)
        {  // write the deletion history, if we have some
            writer.write(INDENT + this.deletionHistory.toString() + Platform.LINE_SEPARATOR);
            if (adler != null)
                adler.update(this.deletionHistory.toString().getBytes("UTF-8"));
        }

        // Statistics are taken with offset 0, so data must hold this ROI's slice at its start.
        ROIStats stats = this.getStats(data, type, width, height, 0, pixelWidth, pixelHeight, complexMode);
        // RadialDividers write no statistics line at all, not even the error marker.
        if (!(this instanceof RadialDivider))
        {   // RadialDividers don't have statistics written
            if (stats != null)
            { // write out the ROI statistics
                writer.write(INDENT + "Statistics: " + stats.getSaveDescription(type, complexMode));
                if (adler != null)
                    stats.updateChecksum(adler, type, complexMode);
                // A LinearROI appends its length to the same statistics line before the line
                // separator.
                if (this instanceof LinearROI)
                {
                    writer.write("; Length=" + ROI.LENGTH_FORMAT.format(((LinearROI) this).getLength()) +
                            Platform.LINE_SEPARATOR);
                    if (adler != null)
                        adler.update(ROI.LENGTH_FORMAT.format(((LinearROI) this).getLength()).getBytes("UTF-8"));
                }
                else
                    writer.write(Platform.LINE_SEPARATOR);
            }
            else
                writer.write(INDENT + "Statistics: " + ROIStreamTokenizer.STATS_ERROR_STRING + Platform.LINE_SEPARATOR);
        }

        writer.write(INDENT + "Begin Shape" + Platform.LINE_SEPARATOR);
        // The shape body is indented two levels and updates the same checksum.
        writer.write(this.getSaveDescription(INDENT + INDENT, adler));
        writer.write(INDENT + "End Shape" + Platform.LINE_SEPARATOR);

        writer.write("End " + descriptor + " ROI" + Platform.LINE_SEPARATOR);

    } // write()

    /**
     * Prints descriptive statistics for this ROI as one line to a stream.
     *
     * @param stream         the PrintStream to write to (e.g. <code>System.out</code>).
     * @param data           the image pixel data.
     * @param width          image width in pixels.
     * @param height         image height in pixels.
     * @param pixelWidth     mm/pixel in x direction.
     * @param pixelHeight    mm/pixel in y direction.
     * @param type           pixel data type.
     * @param complexMode    if the image is complex, which component (or magnitude) to convert to real floating point pixel values.
     *                       Ignored if pixel type is not complex.
     * @param markerIndex    include the user colour.
     * @param roiId          include the annotation, with white space replaced by underscores.
     * @param sliceNumber    include the 1-based slice number.
     * @param area           statistics selection flag passed to the statistics description.
     * @param mean           statistics selection flag passed to the statistics description.
     * @param stddev         statistics selection flag passed to the statistics description.
     * @param min            statistics selection flag passed to the statistics description.
     * @param max            statistics selection flag passed to the statistics description.
     * @param dominant       statistics selection flag passed to the statistics description.
     * @param length         include length.
     * @param perimeter      include perimeter.
     * @param feretMin       include min Feret.
     * @param feretMax       include max Feret.
     * @param fieldSeparator the field separator to use.
     */
    @SuppressWarnings("WeakerAccess")
    public void printStats(PrintStream stream,
                           Object data,
                           int width,
                           int height,
                           float pixelWidth,
                           float pixelHeight,
                           PixelDataType type,
                           ComplexMode complexMode,
                           boolean markerIndex,
                           boolean roiId,
                           boolean sliceNumber,
                           boolean area,
                           boolean mean,
                           boolean stddev,
                           boolean min,
                           boolean max,
                           boolean dominant,
                           boolean length,
                           boolean perimeter,
                           boolean feretMin,
                           boolean feretMax,
                           String fieldSeparator)
    {
        List<String> line = new LinkedList<>();
        if (markerIndex)
            line.add(Byte.toString(this.userColour));
        if (roiId)
        {
            // Whitespace in the annotation becomes underscores, so a whitespace field separator
            // cannot split the annotation into several fields. A null or empty annotation prints
            // as none.
            if (this.annotation != null && !this.annotation.isEmpty())
            { // replace any white space with underscores
                StringBuilder annotationWithoutWhiteSpace = new StringBuilder();
                for (int i = 0; i < this.annotation.length(); i++)
                    if (Character.isWhitespace(this.annotation.charAt(i)))
                        annotationWithoutWhiteSpace.append("_");
                    else
                        annotationWithoutWhiteSpace.append(this.annotation.charAt(i));
                line.add(annotationWithoutWhiteSpace.toString());
            }
            else
                line.add("none");
        }
        if (sliceNumber)
            line.add(Integer.toString(this.slice + 1));


        // add stats
        ROIStats stats = this.getStats(data, type, width, height, width * height * this.slice,
                pixelWidth, pixelHeight, complexMode);
        // The statistics above are read at offset width*height*slice, so data holds the whole
        // volume. With a 256 by 256 image on slice 2, the offset is 131072.
        if (stats != null)
            line.addAll(stats.getWriteDescription(area, mean, stddev, min, max, dominant,
                    type, complexMode));
        else
            line.add("Error getting ROI Stats");

        // length
        if (length)
            if (this instanceof LinearROI)
                line.add(LENGTH_FORMAT.format(((LinearROI) this).getLength()));
            else
                line.add("N/A");

        // perimeter
        if (perimeter)
            line.add(LENGTH_FORMAT.format(this.getPerimeter()));

        // Feret minimum and maximum
        if (feretMin || feretMax)
        {
            // The Feret is computed once even when both the minimum and the maximum are requested.
            Feret feret = this.getFeret();
            if (feretMin)
                line.add(LENGTH_FORMAT.format(feret.getMin()));
            if (feretMax)
                line.add(LENGTH_FORMAT.format(feret.getMax()));
        }

        stream.println(String.join(fieldSeparator, line));
    } // printStats

    /**
     * Reads ROIs from a file, optionally linking them to an image.
     *
     * @param file        the file to read.
     * @param pixelWidth  if non-null, the pixel size in the x direction, in mm/pixel.
     * @param pixelHeight if non-null, the pixel size in the y direction, in mm/pixel.
     * @param imageWidth  if non-null, the image width in pixels.
     * @param imageHeight if non-null, the image height in pixels.
     * @return the ROIs that were read, as a list.
     * @throws IOException if the file could not be read.
     */
    public static List<ROI> getROIs(File file,
                                    Float pixelWidth,
                                    Float pixelHeight,
                                    Integer imageWidth,
                                    Integer imageHeight)
            throws IOException
    {
        try
        {
            return getROIs(file, pixelWidth, pixelHeight, imageWidth, imageHeight, null);
        }
        catch (CancelledException c)
        {
            // A cancelled read returns an empty list rather than the ROIs read so far.
            return new LinkedList<>();
        }
    } // getROIs( from file)

    /**
     * Reads ROIs from a file, optionally linking them to an image. If the file cannot be read as an ROIs file and
     * all the image parameters are given, it is read as ImageJ ROIs (either a zip file or a single ROI file).
     * If all attempts fail, the original I/O exception is thrown.
     *
     * @param file          the file to read.
     * @param pixelWidth    if non-null, the pixel size in the x direction, in mm/pixel.
     * @param pixelHeight   if non-null, the pixel size in the y direction, in mm/pixel.
     * @param imageWidth    if non-null, the image width in pixels.
     * @param imageHeight   if non-null, the image height in pixels.
     * @param monitorWorker if non-null, a monitor worker with which the user can cancel the operation.
     * @return the ROIs that were read, as a list.
     * @throws IOException if the file could not be read in any of the formats.
     */
    public static List<ROI> getROIs(File file,
                                    Float pixelWidth,
                                    Float pixelHeight,
                                    Integer imageWidth,
                                    Integer imageHeight,
                                    MonitorWorker monitorWorker)
            throws IOException
    {
        try
        {
            // The file is first read as an ROIs file, using the platform default character set.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file))))
            {
                return ROI.getROIs(reader, pixelWidth, pixelHeight, imageWidth, imageHeight, monitorWorker);
            }
            catch (IOException e)
            {
                // The ImageJ formats are only tried when all four image parameters are known.
                // First a zip of ROIs is tried, then a single ROI file.
                if (pixelWidth != null && pixelHeight != null && imageWidth != null && imageHeight != null)
                {
                    try
                    { return ImageJROI.getFromZip(file, pixelWidth, pixelHeight, imageWidth, imageHeight, monitorWorker); }
                    catch (ZipException ze)
                    { // probably not a zip file
                    }
                    catch (IOException ze)
                    { // could not read the zip file entries
                    }

                    try
                    { // try and read as a single ImageJ ROI file
                        return ImageJROI.getROIs(file, pixelWidth, pixelHeight, imageWidth, imageHeight, monitorWorker);
                    }
                    catch (IOException | ROIException ie)
                    { // fall through to rethrow the original exception
                    }
                }
                // If every fallback fails, the caller sees the exception from the first read, not
                // the errors from the ImageJ attempts.
                throw e;
            }
        }
        catch (Throwable t)
        {
            // sneakyThrow rethrows what was thrown unchanged; the IOException reaches the caller
            // as declared.
            throw ROI.sneakyThrow(t);
        }

    } // getROIs ( from file)

    /**
     * Reads ROIs from an input stream.
     *
     * @param inputStream the input stream to read from.
     * @return the ROIs that were read, as a list.
     * @throws IOException if an I/O error occurred.
     */
    public static List<ROI> getROIs(InputStream inputStream)
            throws IOException
    {
        return getROIs(inputStream, null, null, null, null);
    } // getROIs( from stream)

    /**
     * Reads ROIs from an input stream, optionally linking them to an image.
     * The parsed ROIs are checked for correctness, and incorrect ROIs are not returned in the list.
     *
     * @param inputStream the input stream to read from.
     * @param pixelWidth  if non-null, the pixel size in the x direction, in mm/pixel.
     * @param pixelHeight if non-null, the pixel size in the y direction, in mm/pixel.
     * @param imageWidth  if non-null, the image width in pixels.
     * @param imageHeight if non-null, the image height in pixels.
     * @return the ROIs that were read, as a list.
     * @throws IOException if an I/O error occurred.
     */
    @SuppressWarnings("WeakerAccess")
    public static List<ROI> getROIs(InputStream inputStream,
                                    Float pixelWidth,
                                    Float pixelHeight,
                                    Integer imageWidth,
                                    Integer imageHeight)
            throws IOException
    {
        try
        {
            return getROIs(inputStream, pixelWidth, pixelHeight, imageWidth, imageHeight, null);
        }
        catch (CancelledException c)
        { // shouldn't get here
            return new LinkedList<>();
        }

    } // getROIs( from stream)

    /**
     * Reads ROIs from an input stream, optionally linking them to an image.
     * The parsed ROIs are checked for correctness, and incorrect ROIs are not returned in the list.
     *
     * @param inputStream   the input stream to read from.
     * @param pixelWidth    if non-null, the pixel size in the x direction, in mm/pixel.
     * @param pixelHeight   if non-null, the pixel size in the y direction, in mm/pixel.
     * @param imageWidth    if non-null, the image width in pixels.
     * @param imageHeight   if non-null, the image height in pixels.
     * @param monitorWorker if non-null, a monitor worker with which the user can cancel the operation.
     * @return the ROIs that were read, as a list.
     * @throws IOException if an I/O error occurred.
     */
    @SuppressWarnings("WeakerAccess")
    public static List<ROI> getROIs(InputStream inputStream,
                                    Float pixelWidth,
                                    Float pixelHeight,
                                    Integer imageWidth,
                                    Integer imageHeight,
                                    MonitorWorker monitorWorker)
            throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
        {
            return getROIs(reader, pixelWidth, pixelHeight, imageWidth, imageHeight, monitorWorker);
        }

    } // getROIs( from stream)

    /**
     * Reads ROIs from a Reader until the end of the input, optionally linking them to an image.
     * ROIs that fail their integrity check are not returned.
     *
     * @param reader        the reader to read from.
     * @param pixelWidth    if non-null, the pixel size in the x direction, in mm/pixel.
     * @param pixelHeight   if non-null, the pixel size in the y direction, in mm/pixel.
     * @param imageWidth    if non-null, the image width in pixels.
     * @param imageHeight   if non-null, the image height in pixels.
     * @param monitorWorker if non-null, a monitor worker with which the user can cancel the operation.
     * @return the ROIs that were read, as a list.
     * @throws IOException if an I/O error occurred when reading.
     */
    static List<ROI> getROIs(final Reader reader,
                             final Float pixelWidth,
                             final Float pixelHeight,
                             final Integer imageWidth,
                             final Integer imageHeight,
                             final MonitorWorker monitorWorker)
            throws IOException
    {
        ROI newROI;
        // The pixel and image sizes are passed to the tokenizer, which may need them to turn ROIs
        // from other formats into mm.
        ROIStreamTokenizer st = new ROIStreamTokenizer(reader, pixelWidth, pixelHeight, imageWidth, imageHeight);
        List<ROI> readROIs = new LinkedList<>();
        try
        {
            // The tokenizer signals the end of input with EOFException. A null result means
            // nothing was read for that entry, and the loop carries on.
            while (true)
            {
                // Cancellation is checked before each ROI, so a long file can be stopped part way.
                if (monitorWorker != null)
                    monitorWorker.checkCancelled();
                newROI = st.getROI();

                if (newROI != null)
                    readROIs.add(newROI);
            }
        }
        catch (EOFException e)
        { // end of input
        }

        // now check the ROIs obtained
        List<ROI> rois = readROIs.parallelStream().filter(roi ->
        {
            try
            {
                // Integrity checks run in parallel. Collecting an ordered stream keeps the
                // surviving ROIs in file order.
                roi.checkIntegrity();
                return true;
            }
            catch (ROIException e)
            {
                return false;
            }
        }).collect(Collectors.toList());

        return rois;
    } // getROIs( from reader)

    /**
     * Moves a list of ROIs by a displacement.
     * A null list is coped with.
     *
     * @param rois the list of ROIs to move.
     * @param dx   the horizontal displacement.
     * @param dy   the vertical displacement.
     */
    @SuppressWarnings("WeakerAccess")
    public static void moveROIs(List<ROI> rois,
                                double dx,
                                double dy)
    {
        if (rois != null)
            for (ROI roi : rois)
                roi.move(dx, dy);
    } // moveROIs

    /**
     * Joins together all IrregularROIs in a list into a copy of the first IrregularROI.
     *
     * @param rois the ROIs to join.
     * @return the other ROIs, followed by the joined IrregularROI if there was one.
     * @throws ROIException if the IrregularROIs could not be joined.
     */
    @SuppressWarnings("WeakerAccess")
    public static List<ROI> join(List<ROI> rois)
            throws ROIException
    {
        List<ROI> joinedROIs = new LinkedList<>();

        // A null or empty list yields an empty list.
        if (rois == null || rois.size() <= 0) return joinedROIs;

        // step through the ROIs until we have our first IrregularROI
        Iterator<ROI> roiIter = rois.iterator();
        // Non-irregular ROIs found before the first IrregularROI are passed through in order.
        ROI firstIrregularROI = roiIter.next();
        while (!(firstIrregularROI instanceof IrregularROI))
        {
            joinedROIs.add(firstIrregularROI);  // other ROIs get added on to final list
            if (roiIter.hasNext()) // try the next one
                firstIrregularROI = roiIter.next();
            else
                return joinedROIs; // no IrregularROIs here
        }
        // The first IrregularROI is cloned, so the caller's first IrregularROI is left unchanged.
        // The later IrregularROIs are joined into the clone.
        firstIrregularROI = firstIrregularROI.clone();  // don't want to change the originals

        while (roiIter.hasNext())
        {
            ROI roi = roiIter.next();
            if (roi instanceof IrregularROI)
            { // join it to the first one
                ((IrregularROI) firstIrregularROI).join((IrregularROI) roi);
            }
            else
                joinedROIs.add(roi);

        }
        // The joined ROI always comes last, after every non-irregular ROI in its original order.
        joinedROIs.add(firstIrregularROI);  // finally add the joined one

        return joinedROIs;
    } // join()

    /**
     * Gets the annotation for this ROI.
     *
     * @return the annotation, if it exists, or null otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public synchronized String getAnnotation()
    {
        return this.annotation;
    } // getAnnotation()

    /**
     * Sets the annotation for this ROI.
     *
     * @param newAnnotation the new annotation for this ROI, or null for none.
     *                      Any double quotes and backslashes are removed.
     */
    @SuppressWarnings("WeakerAccess")
    public synchronized void setAnnotation(String newAnnotation)
    {
        if (newAnnotation != null)
        {
            StringBuilder sb = new StringBuilder(newAnnotation);
            int index = 0;
            // Double quotes and backslashes are removed because write places the annotation
            // between double quotes. For example, He said "hi" is stored as He said hi.
            while (index < sb.length())
            {
                // index is only advanced when nothing is deleted, so adjacent characters to remove
                // are all caught.
                if (sb.charAt(index) == '"' || sb.charAt(index) == '\\')
                    sb.deleteCharAt(index);
                else
                    index++;
            }
            this.annotation = sb.toString();
        }

        else
            this.annotation = null;
    } // setAnnotation()

    /**
     * Gets the list of the classes of ROIs.
     *
     * @return an unmodifiable list of the ROI classes.
     */
    public static List<Class<? extends ROI>> getClasses()
    {
        // The caller gets an unmodifiable copy, so the class list itself cannot be changed from
        // outside.
        return List.copyOf(ROI.ROI_CLASSES);
    } // getClasses()

/* ======================= static utility methods ==========================*/

    /**
     * Converts from a position in mm to a position in pixels.
     * For a mm value between -nPixels*pixelSize/2 and nPixels*pixelSize/2 it returns a value between 0 and nPixels.
     *
     * @param mm        the mm position.
     * @param pixelSize the pixel size in the same direction.
     * @param nPixels   the number of pixels in the same direction.
     * @return a pixel position.
     */
    public static double mmPosToPix(double mm,
                                    float pixelSize,
                                    int nPixels)
    {
        // The origin is at the image centre. With 256 pixels of 0.5 mm, 0 mm maps to pixel
        // position 128 and -64 mm maps to 0. This is the same as mm/pixelSize + nPixels/2.
        return (0.5 + mm / pixelSize / nPixels) * nPixels;
    } // mmPosToPix()

    /**
     * Converts from a pixel coordinate position to the equivalent position in mm.
     *
     * @param x         the position in pixels.
     * @param nPixels   the number of pixels in the direction.
     * @param pixelSize the pixel size, in mm.
     * @return a position in mm.
     */
    public static double pixPosToMm(double x,
                                    int nPixels,
                                    float pixelSize)
    {
        // This is the inverse of mmPosToPix. With 256 pixels of 0.5 mm, position 128 maps to 0 mm
        // and 0 maps to -64 mm.
        return ((x / nPixels) - 0.5) * (nPixels * pixelSize);

    } // pixPosToMm

    /**
     * Converts a distance in mm to pixels.
     *
     * @param mmDist    the distance, in mm.
     * @param pixelSize the pixel size along the direction of the distance.
     * @return the distance in pixels in the same direction.
     */
    static double mmToPix(double mmDist,
                          float pixelSize)
    {
        return mmDist / pixelSize;
    } // mmToPix()

    /**
     * Converts a distance in pixels to millimetres.
     *
     * @param pixDist   the distance, in pixels.
     * @param pixelSize the pixel size along the direction of the distance.
     * @return the distance in mm in the same direction.
     */
    @SuppressWarnings("unused")
    static double pixToMm(double pixDist,
                          float pixelSize)
    {
        return pixDist * pixelSize;
    } // pixToMm

    /**
     * Gets the value of a pixel at a pixel coordinate position within an image.
     *
     * @param data        the image pixel data.
     * @param type        the image pixel type.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to a real floating point pixel value.
     *                    Ignored if pixel type is not complex.
     * @param x           the x ordinate position.
     * @param y           the y ordinate position.
     * @param width       the image width in pixels.
     * @param height      the image height in pixels.
     * @param offset      an index offset into the array of data.
     * @return the pixel value at the position, or 0 if the position is not within the image boundaries.
     */
    public static double getPixelValue(final Object data,
                                       final PixelDataType type,
                                       final ComplexMode complexMode,
                                       final int x,
                                       final int y,
                                       final int width,
                                       final int height,
                                       final int offset)
    {
        double pixelValue;

        if (data != null && x >= 0 && x < width && y >= 0 && y < height)
        {
            // Pixels are stored row by row after the slice offset. With a width of 100, pixel (3,
            // 2) of the slice is at offset + 203.
            final int index = offset + y * width + x;

            // Colour types are reduced to luminance. RGB_BY_PLANE holds three planes splitting the
            // whole array, RGB_INTERLACED holds 3 bytes per pixel and COLOURPACKED holds 4 bytes
            // per pixel, of which the first three are used.
            if (type == PixelDataType.BINARY)
                pixelValue = ((BitSet) data).get(index) ? 1.0 : 0.0;
            else if (type == PixelDataType.UBYTE)
                pixelValue = (double) (((byte[]) data)[index] & 0xFF);
            else if (type == PixelDataType.BYTE)
                pixelValue = (double) ((byte[]) data)[index];
            else if (type == PixelDataType.RGB_BY_PLANE)
            {
                final byte[] byteData = (byte[]) data;
                // The plane length is a third of the whole array, so this layout assumes the array
                // holds just the three planes of this data.
                final int plane = byteData.length / 3;
                pixelValue = PixelDataType.toLuminance(byteData[index], byteData[index + plane], byteData[index + 2 * plane]);
            }
            else if (type == PixelDataType.RGB_INTERLACED)
                pixelValue = PixelDataType.toLuminance(((byte[]) data)[3 * index],
                        ((byte[]) data)[3 * index + 1],
                        ((byte[]) data)[3 * index + 2]);
            else if (type == PixelDataType.COLOURPACKED)
                pixelValue = PixelDataType.toLuminance(((byte[]) data)[4 * index],
                        ((byte[]) data)[4 * index + 1],
                        ((byte[]) data)[4 * index + 2]);
            else if (type == PixelDataType.SHORT)
                pixelValue = (double) ((short[]) data)[index];
            else if (type == PixelDataType.USHORT)
                pixelValue = (double) (((short[]) data)[index] & 0xFFFF);
            else if (type == PixelDataType.INT)
                pixelValue = (double) ((int[]) data)[index];
            else if (type == PixelDataType.UINT)
                pixelValue = (double) (((int[]) data)[index] & 0xFFFFFFFFL);
            else if (type == PixelDataType.LONG)
                pixelValue = (double) ((long[]) data)[index];
            else if (type == PixelDataType.FLOAT)
                pixelValue = (double) ((float[]) data)[index];
            else if (type == PixelDataType.DOUBLE)
                pixelValue = ((double[]) data)[index];
            else if (type == PixelDataType.COMPLEX)
            {
                // Complex pixels are interleaved as real and imaginary parts, so pixel k uses
                // elements 2k and 2k+1.
                if (complexMode == ComplexMode.REAL)
                    pixelValue = (double) ((float[]) data)[2 * index];
                else if (complexMode == ComplexMode.IMAGINARY)
                    pixelValue = (double) ((float[]) data)[2 * index + 1];
                else
                {
                    final float re = ((float[]) data)[2 * index];
                    final float im = ((float[]) data)[2 * index + 1];
                    // Any complex mode other than REAL, IMAGINARY or MAGNITUDE gives the phase, in
                    // radians from -PI to PI.
                    if (complexMode == ComplexMode.MAGNITUDE)
                        pixelValue = StrictMath.sqrt(re * re + im * im);
                    else
                        pixelValue = StrictMath.atan2(im, re);
                }
            }
            else if (type == PixelDataType.DOUBLECOMPLEX)
            {
                if (complexMode == ComplexMode.REAL)
                    pixelValue = ((double[]) data)[2 * index];
                else if (complexMode == ComplexMode.IMAGINARY)
                    pixelValue = ((double[]) data)[2 * index + 1];
                else
                {
                    final double re = ((double[]) data)[2 * index];
                    final double im = ((double[]) data)[2 * index + 1];
                    if (complexMode == ComplexMode.MAGNITUDE)
                        pixelValue = StrictMath.sqrt(re * re + im * im);
                    else
                        pixelValue = StrictMath.atan2(im, re);
                }
            }
            else
                pixelValue = 0.0;
        }
        else  // zero outside bounds
            pixelValue = 0.0;

        return pixelValue;
    } // getPixelValue() method

    /**
     * Gets the value of a pixel at a given position within an image.
     *
     * @param data        the image pixel data.
     * @param type        the image pixel type.
     * @param complexMode if the image is complex, which component (or magnitude) to convert to a real floating point pixel value.
     *                    Ignored if pixel type is not complex.
     * @param x           the x ordinate position in mm.
     * @param y           the y ordinate position in mm.
     * @param width       the image width in pixels.
     * @param height      the image height in pixels.
     * @param offset      an index offset into the array of data.
     * @param pixelWidth  the horizontal pixel size, in mm/pixel.
     * @param pixelHeight the vertical pixel size, in mm/pixel.
     * @return the pixel value at the position, or 0 if the position is not within the image boundaries.
     */
    private static double getPixelValue(final Object data,
                                        final PixelDataType type,
                                        final ComplexMode complexMode,
                                        final double x,
                                        final double y,
                                        final int width,
                                        final int height,
                                        final int offset,
                                        final float pixelWidth,
                                        final float pixelHeight)
    {
        // The mm position is floored to the pixel that contains it, so -0.1 mm near the centre of
        // a 256-pixel axis of 1 mm maps to pixel 127.
        return ROI.getPixelValue(data, type, complexMode,
                (int) StrictMath.floor(ROI.mmPosToPix(x, pixelWidth, width)),
                (int) StrictMath.floor(ROI.mmPosToPix(y, pixelHeight, height)),
                width, height, offset);
    } // getPixelValue() method

    /**
     * Sets the value of a pixel at a pixel coordinate position within an image.
     * Values are clamped to the range of the pixel data type.
     *
     * @param data   the image pixel data.
     * @param type   the image pixel data type.
     * @param x      the x ordinate position.
     * @param y      the y ordinate position.
     * @param width  the image width in pixels.
     * @param height the image height in pixels.
     * @param offset an index offset into the array of data.
     * @param value  if the position is within the image boundaries, the pixel is set to this value, else there is no effect.
     */
    static void setPixelValue(final Object data,
                              final PixelDataType type,
                              final int x,
                              final int y,
                              final int width,
                              final int height,
                              final int offset,
                              double value)
    {
        final int index;
        // Positions outside the image are ignored silently, with no exception. This lets the
        // masking loops pass columns or rows that run past the image edge. A null data array is
        // also ignored.
        if (data != null && x >= 0 && x < width && y >= 0 && y < height)
        {
            index = offset + y * width + x;
            // BINARY pixels are set when value >= 0.5, so a mask value of 0.4 clears the bit and
            // 0.5 sets it.
            if (type == PixelDataType.BINARY)
                ((BitSet) data).set(index, value >= 0.5);
            else if (type == PixelDataType.UBYTE || type == PixelDataType.RGB_BY_PLANE || type == PixelDataType.RGB_INTERLACED || type == PixelDataType.COLOURPACKED)
            {
                // The value is rounded to a long before clamping. A direct cast of a large double
                // to int or byte would saturate or wrap first, for example (byte) 300.0 gives 44,
                // whereas here 300 clamps to 255.
                long v = StrictMath.round(value);  // long, so that large values are clamped correctly
                if (v < 0) v = 0;
                if (v > 255) v = 255;

                final byte pixelValue = (byte) v;
                // The colour types store a grey level: the same clamped byte goes into each of the
                // three colour channels. For COLOURPACKED, the fourth byte of each pixel is not
                // touched.
                if (type == PixelDataType.UBYTE)
                    ((byte[]) data)[index] = pixelValue;
                else if (type == PixelDataType.RGB_INTERLACED)
                {
                    ((byte[]) data)[3 * index] = pixelValue;
                    ((byte[]) data)[3 * index + 1] = pixelValue;
                    ((byte[]) data)[3 * index + 2] = pixelValue;
                }
                else if (type == PixelDataType.RGB_BY_PLANE)
                {
                    byte[] byteData = (byte[]) data;
                    final int plane = byteData.length / 3;
                    byteData[index] = pixelValue;
                    byteData[index + plane] = pixelValue;
                    byteData[index + 2 * plane] = pixelValue;
                }
                else if (type == PixelDataType.COLOURPACKED)
                {
                    ((byte[]) data)[4 * index] = pixelValue;
                    ((byte[]) data)[4 * index + 1] = pixelValue;
                    ((byte[]) data)[4 * index + 2] = pixelValue;
                }
            }

            else if (type == PixelDataType.BYTE)
            {
                // Clamping must come before the narrowing cast. (byte) 200.0 converts through int
                // and gives -56, while the clamp turns it into 127. The cast also truncates toward
                // zero, so -3.7 is stored as -3.
                if (value < Byte.MIN_VALUE) value = Byte.MIN_VALUE;
                if (value > Byte.MAX_VALUE) value = Byte.MAX_VALUE;
                ((byte[]) data)[index] = (byte) value;
            }
            else if (type == PixelDataType.SHORT)
            {
                if (value < Short.MIN_VALUE) value = Short.MIN_VALUE;
                if (value > Short.MAX_VALUE) value = Short.MAX_VALUE;
                ((short[]) data)[index] = (short) value;
            }
            else if (type == PixelDataType.USHORT)
            {
                // USHORT values are held in a signed short array. 65535 is clamped, then stored as
                // its low 16 bits, which reads back as (short) -1, and getPixelValue masks with
                // 0xFFFF to recover 65535.
                if (value < 0) value = 0;
                if (value > 65535) value = 65535;
                ((short[]) data)[index] = (short) ((int) value & 0xffff);
            }
            else if (type == PixelDataType.INT)
            {
                if (value < Integer.MIN_VALUE) value = Integer.MIN_VALUE;
                if (value > Integer.MAX_VALUE) value = Integer.MAX_VALUE;
                ((int[]) data)[index] = (int) value;
            }
            else if (type == PixelDataType.UINT)
            {
                // UINT values are held in a signed int array. 4294967295.0 is converted through
                // long and masked, so it is stored as -1, and getPixelValue masks with 0xFFFFFFFFL
                // to read it back as 4294967295.
                if (value < 0) value = 0;
                if (value > 4294967295.0) value = 4294967295.0;
                ((int[]) data)[index] = (int) ((long) value & 0xffffffffL);
            }
            else if (type == PixelDataType.LONG)
            {
                if (value < Long.MIN_VALUE) value = Long.MIN_VALUE;
                if (value > Long.MAX_VALUE) value = Long.MAX_VALUE;
                ((long[]) data)[index] = (long) value;
            }
            else if (type == PixelDataType.FLOAT)
                ((float[]) data)[index] = (float) value;
            else if (type == PixelDataType.DOUBLE)
                ((double[]) data)[index] = value;
            else if (type == PixelDataType.COMPLEX)
            {
                ((float[]) data)[2 * index] = (float) value; // real part
                ((float[]) data)[2 * index + 1] = 0.0f;      // imaginary part
            }
            else if (type == PixelDataType.DOUBLECOMPLEX)
            {
                ((double[]) data)[2 * index] = value; // real part
                ((double[]) data)[2 * index + 1] = 0.0; // imaginary part
            }
            else
                throw new InternalError("can't set pixel value for images of type " + type);
        }

    } // setPixelValue() method

    /**
     * Gets the area of the intersection of a unit pixel with an area.
     *
     * @param x    the x ordinate position in pixels.
     * @param y    the y ordinate position in pixels.
     * @param area the area to intersect with.
     * @return the area of the pixel that lies within the given area.
     */
    static double getPixelIntersectionArea(int x,
                                           int y,
                                           Area area)
    {
        // Construct a pixel area and find its intersection.
        Rectangle2D.Double rectPixel = new Rectangle2D.Double(x, y, 1.0, 1.0);
        // The pixel is the unit square with its corner at (x, y), so its overlap area lies between
        // 0 and 1.
        ROIArea intersection = new ROIArea(rectPixel);
        intersection.intersect(area);
        try
        { return intersection.getSquareArea(); }
        catch (ROIException e)
        {
            // A failure to measure the area fails an assertion when assertions are on, and
            // otherwise counts the pixel as not covered.
            assert false : e.getMessage();
            return 0.0;
        }

    } // getPixelIntersectionArea()

    /**
     * Get the rectangle encompassing the displayed bounds of a list of ROIs.
     *
     * @param rois the list of ROIs.
     * @return the rectangle in screen space.
     */
    @SuppressWarnings("WeakerAccess")
    public static Rectangle2D getDisplayedBounds2D(List<ROI> rois)
    {
        // A ROI with no displayed shape is skipped. If the first ROI has none, the next ROI's
        // bounds become the start. A null or empty list gives null.
        Rectangle2D bounds = null;
        if (rois != null)
            for (ROI roi : rois)
                if (bounds != null)
                {
                    Rectangle2D roiBounds = roi.getDisplayedBounds2D();
                    if (roiBounds != null)
                        Rectangle2D.union(bounds, roiBounds, bounds);
                }
                else
                    bounds = roi.getDisplayedBounds2D();
        return bounds;
    } // getDisplayedBounds2D()

    /**
     * Get the displayed roi area.
     *
     * @return the displayed roiArea
     */
    @SuppressWarnings("WeakerAccess")
    protected Area getDisplayedRoiArea()
    {
        return this.displayedRoiArea;
    } // getDisplayedRoiArea()

    /**
     * Sets the displayed roi area.
     *
     * @param area the displayedRoiArea to set
     */
    @SuppressWarnings("WeakerAccess")
    void setDisplayedRoiArea(Area area)
    {
        this.displayedRoiArea = area;
    } // setDisplayedRoiArea()

    /**
     * Get the rectangle encompassing the displayed bounds of this ROI.
     *
     * @return the rectangle in screen space, or null if none exists.
     * @see #getDisplayedRoiArea()
     */
    @SuppressWarnings("WeakerAccess")
    public Rectangle2D getDisplayedBounds2D()
    {
        if (this.displayedRoiArea != null)
            return this.displayedRoiArea.getBounds2D();
        return null;
    } // getDisplayedBounds2D()

    /**
     * Gets the rectangle encompassing a list of ROIs.
     *
     * @param rois        The list of ROIs.
     * @param imageWidth  the image width.
     * @param imageHeight the image height.
     * @param pixelWidth  the width of pixels.
     * @param pixelHeight the height of pixels.
     * @return the image space bounding rectangle, or null if no bounding rectangle could be found.
     */
    @SuppressWarnings("WeakerAccess")
    public static Rectangle2D getBoundingRectangle(List<ROI> rois,
                                                   int imageWidth,
                                                   int imageHeight,
                                                   float pixelWidth,
                                                   float pixelHeight)
    {
        Rectangle2D bounds = null;
        if (rois != null)
            for (ROI roi : rois)
                if (bounds != null)
                {
                    Rectangle2D roiBounds = roi.getBoundingRectangle(imageWidth, imageHeight, pixelWidth, pixelHeight);
                    if (roiBounds != null)
                        Rectangle2D.union(bounds, roiBounds, bounds);
                }
                else
                    bounds = roi.getBoundingRectangle(imageWidth, imageHeight, pixelWidth, pixelHeight);
        return bounds;
    } // getBoundingRectangle()

    /**
     * Get the rectangle encompassing the bounds of the ROI.
     *
     * @param imageWidth  the image width.
     * @param imageHeight the image height.
     * @param pixelWidth  the width of pixels.
     * @param pixelHeight the height of pixels.
     * @return the bounding rectangle.
     */
    @SuppressWarnings("WeakerAccess")
    public Rectangle2D getBoundingRectangle(int imageWidth,
                                            int imageHeight,
                                            float pixelWidth,
                                            float pixelHeight)
    {
        return this.getShape(imageWidth, imageHeight, pixelWidth, pixelHeight).getBounds2D();
    } // getBoundingRectangle()

    /**
     * Selects or deselects this ROI if a point is on its displayed outline.
     *
     * @param point            the point to use for checking.
     * @param extend           extend selection.
     * @param shiftedClickOnly if true, deleted ROIs are tested in the same way as other ROIs;
     *                         otherwise a selected deleted ROI is just de-selected.
     * @param clickCount       the number of consecutive clicks for this object.
     * @return true if the selection of this ROI changed; false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean selectDeselect(Point point,
                                  boolean extend,
                                  boolean shiftedClickOnly,
                                  int clickCount)
    {
        // A deleted ROI is only ever de-selected here unless shiftedClickOnly is true. A click
        // anywhere, not just on its outline, moves DELETED_SELECTED to DELETED; a plain DELETED
        // ROI reports no change.
        if ((this.state == ROIState.DELETED || this.state == ROIState.DELETED_SELECTED) && !shiftedClickOnly)
        { // only de-select selected deleted ROIs
            if (this.state == ROIState.DELETED_SELECTED)
            {
                this.setState(ROIState.DELETED);
                return true;
            }
            else
                return false;
        }

        // If no area to consider, return.
        if (point == null) return false;

        // displayedRoiArea is null until draw has placed this ROI on screen, and draw sets it back
        // to null when the ROI falls outside the view. Either way there is no outline to hit.
        if (this.displayedRoiArea == null) return false;

        int px = (int) point.getX();
        int py = (int) point.getY();
        double distanceSquared;
        // The click point is truncated to whole points before testing, so the tolerance applies
        // from the integer position.
        double toleranceSquared = SELECT_TOLERANCE * SELECT_TOLERANCE;

        // Now run round the path of the outline.
        PathIterator iter = this.displayedRoiArea.getPathIterator(null, 0.0);
        // The six-element buffer is required by currentSegment. The iterator is flattened, so only
        // MOVETO, LINETO and CLOSE occur, and only coords[0] and coords[1] are ever read.
        double[] coords = new double[6];
        int type = iter.currentSegment(coords);
        iter.next();
        // The outline walk relies on the first segment setting both the current point and the
        // subpath start. Any other first segment type is treated as an internal error.
        if (type != PathIterator.SEG_MOVETO) // something wrong
            throw new InternalError("Expected SEG_MOVETO as first PathIterator segment, got "
                    + ROIArea.segTypeString(type, coords));
        double x1 = coords[0];
        double y1 = coords[1];
        double moveX = x1;
        double moveY = y1;
        while (!iter.isDone())
        {
            type = iter.currentSegment(coords);
            iter.next();
            // currentSegment writes no coordinates for SEG_CLOSE, so coords still hold the last
            // vertex. With x1 reset to the subpath start, the segment tested below is the closing
            // edge from the last vertex back to the start.
            if (type == PathIterator.SEG_CLOSE)
            { // close segment, reset coordinates
                x1 = moveX;
                y1 = moveY;
            }
            double x2 = coords[0];
            double y2 = coords[1];
            // A MOVETO starts a new subpath, for example the inner outline of a hollow shape. It
            // records the point that a later SEG_CLOSE returns to. No distance is tested for the
            // jump itself.
            if (type == PathIterator.SEG_MOVETO)
            { // sets the `move-to' position
                moveX = coords[0];
                moveY = coords[1];
            }
            else
            {
                // Distances are compared squared to avoid a square root per segment. With
                // SELECT_TOLERANCE at 3 points, a click within 3 points of any outline segment (9
                // squared) changes the selection, and the first such segment found wins.
                distanceSquared = Line2D.ptSegDistSq(x1, y1, x2, y2, px, py);
                if (distanceSquared < toleranceSquared)
                { // on the ROI - change its selection
                    this.changeSelection(extend, clickCount);
                    return true;
                }
            }
            x1 = x2;
            y1 = y2;
        }

        return false;
    } // selectDeselect()

    /**
     * Draw an ROI in the XY plane.
     *
     * @param g             the graphics on which to draw the ROI.
     * @param selection     horizontal and vertical range to plot, in image coordinates.
     * @param panelWidth    the width of the panel to draw into, in user points.
     * @param panelHeight   the height of the panel to draw into, in user points.
     * @param xOffset       horizontal offset to draw into the panel at, in user points.
     * @param yOffset       vertical offset to draw into the panel at, in user points.
     * @param imageWidth    the horizontal dimension in pixels.
     * @param imageHeight   the vertical dimension in pixels.
     * @param pixelWidth    the horizontal pixel size, in mm/pixel
     * @param pixelHeight   the vertical pixel size, in mm/pixel.
     * @param advancedGraph true if the annotation is to be drawn.
     * @return true if the ROI was drawn (i.e. it was in the selection); false otherwise.
     */
    public boolean draw(Graphics g,
                        Rectangle selection,
                        int panelWidth,
                        int panelHeight,
                        int xOffset,
                        int yOffset,
                        int imageWidth,
                        int imageHeight,
                        float pixelWidth,
                        float pixelHeight,
                        boolean advancedGraph)
    {
        // Check if ROI is in the selection.
        if (selection.intersects(this.getShape(imageWidth, imageHeight, pixelWidth, pixelHeight).getBounds2D()))
        {
            g.setColor(this.getColor());

            // The selection is stretched to fill the panel. A 64 by 64 selection at (32, 32) drawn
            // in a 512-point panel gives a scale of 8, so image point (40, 40) lands at (64, 64).
            double scaleX = ((double) panelWidth) / selection.getWidth();
            double scaleY = ((double) panelHeight) / selection.getHeight();
            AffineTransform xform = AffineTransform.getTranslateInstance(-selection.getX() * scaleX, -selection.getY() * scaleY);
            xform.scale(scaleX, scaleY);

            // getShape above has just filled roiArea, so the screen outline is rebuilt on every
            // draw from the current image shape.
            if (this.roiArea != null)
            {
                this.displayedRoiArea = this.roiArea.createTransformedArea(xform);
                // apply offset if required
                if (xOffset != 0 || yOffset != 0)
                    this.displayedRoiArea = this.displayedRoiArea.createTransformedArea(AffineTransform.getTranslateInstance(xOffset, yOffset));
                // A CurvedLineROI is not stroked here, though it still gets a displayed outline
                // for selection and annotation.
                if (!(this instanceof CurvedLineROI))
                {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
                    g2.setStroke(UIScaling.SCALED_BASIC_STROKE);
                    g2.draw(this.displayedRoiArea);
                }

                // The annotation is anchored at the centre of the displayed outline's bounds.
                if (advancedGraph)
                {
                    Rectangle2D bounds = this.displayedRoiArea.getBounds2D();
                    this.drawAnnotation(g,
                            (int) (bounds.getX() + bounds.getWidth() / 2.0),
                            (int) (bounds.getY() + bounds.getHeight() / 2.0));
                }
            }
            return true;
        }
        else
        {  // not drawing the ROI
            // An ROI outside the view keeps no screen outline, so clicks on the panel cannot
            // select it.
            this.displayedRoiArea = null;
            return false;
        }

    } // draw()

    /**
     * Draws this ROI on an orthogonal view.
     *
     * @param image            the image on which to draw.
     * @param imagePlanePoint  a point in the image plane.
     * @param viewTransform    the transform for the current view.
     * @param imageWidth       the image width in pixels.
     * @param imageHeight      the image height in pixels.
     * @param imageDepth       the image depth.
     * @param horizontalZoom   the horizontal zoom factor.
     * @param verticalZoom     the vertical zoom factor.
     * @param advancedGraphics whether advanced graphics should be drawn.
     */
    public abstract void drawInOrthoView(Image image,
                                         Point3f imagePlanePoint,
                                         Transform3D viewTransform,
                                         int imageWidth,
                                         int imageHeight,
                                         int imageDepth,
                                         float horizontalZoom,
                                         float verticalZoom,
                                         boolean advancedGraphics);

    /**
     * Gets the colour to use for drawing the ROI, using its colour and state.
     *
     * @return the colour to use for drawing the ROI.
     */
    @SuppressWarnings("WeakerAccess")
    public Color getColor()
    {
        return this.state.getDrawColor(this.userColour);
    } // getColor()

    /**
     * Get the user set colour for this ROI.
     *
     * @return the user-set colour.
     * @see ROIState#getDrawColor(byte)
     */
    @SuppressWarnings("WeakerAccess")
    public byte getUserColour()
    {
        return this.userColour;
    } // getUserColour()

    /**
     * Set the user colour this ROI. Out-of-range colours are replaced by 0.
     *
     * @param newColour the new colour to use.
     */
    @SuppressWarnings("WeakerAccess")
    public void setUserColour(byte newColour)
    {
        // Valid colours run from 1 to the number of choosable colours. Zero, negative bytes and
        // larger values all become 0, the state's default colour.
        if ((newColour > 0) && (newColour <= ROIState.getNChoosableColors()))
            this.userColour = newColour;
        else
            this.userColour = 0;

    } // setUserColour()

    /**
     * Updates a checksum with the string form of an integer.
     *
     * @param adler a checksum to update; if null, no action is taken.
     * @param value the integer value to use to update
     */
    static void updateChecksum(Adler32 adler,
                               int value)
    {
        if (adler != null)
            try
            {
                // The value goes through its string form, so the checksum covers exactly the
                // decimal text a reader sees.
                adler.update(Integer.toString(Integer.parseInt(Integer.toString(value))).getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            { // shouldn't ever get here
                throw new InternalError(e.getMessage());
            }
    } // updateChecksum

    /**
     * Updates a checksum with a double value, as it would be formatted and then parsed back.
     *
     * @param adler        a checksum to update; if null, no action is taken.
     * @param f            the value to use to update
     * @param outputFormat the format to use for output to string.
     */
    static void updateChecksum(Adler32 adler,
                               double f,
                               DecimalFormat outputFormat)
    {
        if (adler != null)
            try
            {
                // The value is formatted as it will be written, parsed back and printed again. The
                // checksum then matches what a reader computes from the text: 2.0000001 and 2.0
                // both become "2.0" with a five-decimal format.
                adler.update(Double.toString(Double.parseDouble(outputFormat.format(f))).getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            { // shouldn't ever get here
                throw new InternalError(e.getMessage());
            }
    } // updateChecksum

    /**
     * Sets the text colour to use.
     *
     * @param color the text colour to use.
     */
    @SuppressWarnings("WeakerAccess")
    public static void setTextColor(Color color)
    {
        // The new colour is not persisted until savePreferences is called.
        ROI.textColor = color;
    } // setTextColor()

    /**
     * Sets the text size used for designing the UI.
     *
     * @param fontSize the font size to use, clamped to allowed range.
     */
    @SuppressWarnings("WeakerAccess")
    public static void setTextSize(int fontSize)
    {
        // clamp text size to reasonable values
        if (fontSize < DESIGN_MIN_FONT_SIZE)
            fontSize = DESIGN_MIN_FONT_SIZE;
        if (fontSize > DESIGN_MAX_FONT_SIZE)
            fontSize = DESIGN_MAX_FONT_SIZE;

        ROI.designTextSize = fontSize;
    } // setTextSize()

    /**
     * Saves the text preferences to persistent storage.
     */
    static void savePreferences()
    {
        Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
        // The colour is stored as a packed RGB int, which the static block reads back.
        prefs.putInt(TEXT_COLOR_PREFERENCE_NAME, textColor.getRGB());
        prefs.putInt(TEXT_SIZE_PREFERENCE_NAME, designTextSize);
    } // savePreferences()

    /**
     * Returns an XML element declaration for the ROI contents.
     *
     * @param rootToken The tag name of the element.
     * @return an XML declaration string for the ROI contents.
     */
    public static String getXMLDeclaration(String rootToken)
    {
        return "<!ELEMENT " + rootToken + " (#PCDATA)>" + Platform.LINE_SEPARATOR;
    } // getXMLDeclaration()

    /**
     * Creates an XML element to represent ROIs.
     *
     * @param document    the Document to create the element in.
     * @param elementName the name of the new XML element.
     * @param rois        the ROIs.
     * @return an XML element encoding the ROIs.
     */
    public static Element createXMLElement(Document document,
                                           String elementName,
                                           ROI[] rois)
    {
        // change the ROI array to a list
        List<ROI> roiList = new ArrayList<>(rois.length);
        for (ROI roi : rois)
            roiList.add(roi);

        Element elem = null;
        try (Writer writer = new StringWriter())
        {
            // The XML copy is written with no pixel data, on a 256 by 256 grid of 1 mm pixels with
            // an empty image source. The statistics it records therefore do not come from any
            // image.
            ROI.write(roiList, writer, "", null, 256, 256, 1.0f, 1.0f, null, null);

            // replace < with &lt; and > with &gt;
            StringBuilder sb = new StringBuilder(writer.toString());
            int index = 0;
            while ((index = sb.indexOf("<", index)) >= 0)
                sb.replace(index, index + 1, "&lt;");

            index = 0;
            while ((index = sb.indexOf(">", index)) >= 0)
                sb.replace(index, index + 1, "&gt;");

            // replace & with &amp;
            index = 0;
            while ((index = sb.indexOf("&", index)) >= 0)
            {
                sb.replace(index, index + 1, "&amp;");
                // Moving past the inserted ampersand stops the next search from finding it again,
                // which would otherwise repeat without end.
                index++;
            }

            // create a new element containing the encoded ROIs
            elem = document.createElement(elementName);
            elem.setTextContent(sb.toString());
        }
        catch (IOException e)
        { // shouldn't ever happen
            throw new InternalError(e.getMessage(), e);
        }

        return elem;
    } // createXMLElement()

    /**
     * Get the ROIs from the content of a XML element.
     *
     * @param elem the XML node.
     * @return the ROIs
     * @throws ParseException if the element contents could not be read.
     */
    public static ROI[] getROIs(Element elem)
            throws ParseException
    {
        List<ROI> rois;

        // The text content is read back as UTF-8 bytes and parsed as an ROIs stream.
        try (InputStream inputStream = new ByteArrayInputStream(elem.getTextContent().getBytes(StandardCharsets.UTF_8)))
        {
            rois = ROI.getROIs(inputStream);
        }
        catch (IOException | DOMException | NullPointerException e)
        {
            // All read failures, including a missing text content, become a ParseException at
            // offset 0.
            throw new ParseException("could not read ROIs from XML file: " + e.getMessage(), 0);
        }

        return rois.toArray(new ROI[0]);
    } // getROIs()

    /**
     * Rethrows a throwable without the compiler requiring it to be declared.
     *
     * @param thrown the throwable to rethrow.
     * @param <T>    the type to throw as.
     * @return never returns.
     * @throws T always.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
            throws T
    {
        // The type parameter is inferred as RuntimeException at each call site, so checked
        // exceptions pass through without a throws clause. The RuntimeException return type lets
        // callers write throw sneakyThrow(t), which the compiler accepts as a method exit.
        throw (T) thrown;
    } // sneakyThrow()

/*----------------------- test suite ------------------------------------*/

    /**
     * Runs self-tests of ROI writing, reading and statistics calculation.
     *
     * @param args ignored.
     */
    public static void main(String[] args)
    {
        // The tests switch this property between writing and reading to cover each combination of
        // writing with or without a checksum and reading in either mode.
        System.setProperty("Platform.GCP", "false");
        float pixelWidth = 0.993F;
        float pixelHeight = 1.059F;
        int width = 100;
        int height = 100;
        double[] xs = {0.12, 0.34, 0.56, 0.78};
        double[] ys = {-0.12, -0.34, -0.56, -0.88};
        List<ROI> rois = new LinkedList<>();
        try
        {
            rois.add(new Marker(10.0, -12.449999809265137));
            rois.add(new LineROI(10.0, -12.449999809265137, -10.0, 12.449999809265137, ROIState.NORMAL));
            RectangularROI rectangle = new RectangularROI(-2.0, -2.450000047683716, 20.0, 12.449999809265137, ROIState.NORMAL);
            rois.add(rectangle);
            rois.add(new EllipticalROI(10.0, -12.449999809265137, 20.0, 12.449999809265137, 0.4535712537,
                    ROIState.NORMAL));
            rois.add(new CurvedLineROI(xs, ys, xs.length, ROIState.NORMAL));
            IrregularROI irregular = new IrregularROI(xs, ys, xs.length, ROIState.NORMAL);
            rois.add(irregular);
            List<ROI> hollowParts = new LinkedList<>();
            hollowParts.add(rectangle);
            hollowParts.add(irregular);
            rois.add(new HollowROI(hollowParts, ROIState.NORMAL));
            rois.add(new SplineROI(xs, ys, true, ROIState.NORMAL));
            rois.add(new OpenSplineROI(xs, ys, ROIState.NORMAL));
        }
        catch (ROIException e)
        {
            System.err.println("ROI: ERROR: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.print("ROI: writing ROIs without checksum and reading in non-GCP mode: ");
        try (Writer writer = new StringWriter())
        {
            write(rois, writer, "C:\\home\\tester\\test1", null, width, height, pixelWidth, pixelHeight,
                    PixelDataType.DOUBLE, (ComplexMode) null);
            try (InputStream stream = new ByteArrayInputStream(writer.toString().getBytes()))
            {
                getROIs(stream, Float.valueOf(pixelWidth), Float.valueOf(pixelHeight), Integer.valueOf(width),
                        Integer.valueOf(height));
            }
            catch (IOException e)
            {
                System.err.println("ERROR reading ROIs: " + e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        catch (IOException e)
        {
            System.err.println("ERROR writing ROIs: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println("PASSED");

        System.out.print("ROI: writing ROIs with checksum and reading in non-GCP mode: ");
        // Written in GCP mode and read outside it, so the checksum block is present but not
        // required.
        System.setProperty("Platform.GCP", "true");
        try (Writer writer = new StringWriter())
        {
            write(rois, writer, "/home/tester/test1", null, width, height, pixelWidth, pixelHeight,
                    PixelDataType.DOUBLE, (ComplexMode) null);
            System.setProperty("Platform.GCP", "false");
            try (InputStream stream = new ByteArrayInputStream(writer.toString().getBytes()))
            {
                getROIs(stream, Float.valueOf(pixelWidth), Float.valueOf(pixelHeight), Integer.valueOf(width),
                        Integer.valueOf(height));
            }
            catch (IOException e)
            {
                System.err.println("ERROR reading ROIs: " + e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        catch (IOException e)
        {
            System.err.println("ERROR writing ROIs: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println("PASSED");

        System.out.print("ROI: writing ROIs without checksum and reading in GCP mode: ");
        System.setProperty("Platform.GCP", "false");
        try (Writer writer = new StringWriter())
        {
            write(rois, writer, "/home/tester/test1", null, width, height, pixelWidth, pixelHeight,
                    PixelDataType.DOUBLE, (ComplexMode) null);
            // Written without a checksum and read in GCP mode. The read must fail with an
            // IOException for the test to pass.
            System.setProperty("Platform.GCP", "true");
            try (InputStream stream = new ByteArrayInputStream(writer.toString().getBytes()))
            {
                getROIs(stream, Float.valueOf(pixelWidth), Float.valueOf(pixelHeight), Integer.valueOf(width),
                        Integer.valueOf(height));
                System.out.println("ERROR: should not be able to read the ROIs without a valid checksum.");
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            catch (IOException e)
            {
                System.out.print("(IOException thrown): ");
            }
        }
        catch (IOException e)
        {
            System.err.println("ERROR writing ROIs: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println("PASSED");

        System.out.print("ROI: writing ROIs with checksum and reading in GCP mode: ");
        System.setProperty("Platform.GCP", "true");
        try (Writer writer = new StringWriter())
        {
            write(rois, writer, "/home/tester/test1", null, width, height, pixelWidth, pixelHeight,
                    PixelDataType.DOUBLE, (ComplexMode) null);
            try (InputStream stream = new ByteArrayInputStream(writer.toString().getBytes()))
            {
                getROIs(stream, Float.valueOf(pixelWidth), Float.valueOf(pixelHeight), Integer.valueOf(width),
                        Integer.valueOf(height));
            }
            catch (IOException e)
            {
                System.err.println("ERROR reading ROIs: " + e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        catch (IOException e)
        {
            System.err.println("ERROR writing ROIs: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println("PASSED");

        System.out.print("ROI: stress testing writing/reading in GCP mode: ");
        for (int iter = 0; iter < 100; iter++)
        {
            if (iter % 10 == 0)
                System.out.print(".");
            short[] shortData = new short[width * height];
            for (int i = 0; i < width * height; i++)
                shortData[i] = (short) (int) ((Math.random() - 0.5) * 65535.0);
            // Each pass computes statistics with random pixel sizes, which leaves each ROI's
            // cached shape cleared, before the list is written.
            for (int i = 0; i < rois.size(); i++)
                rois.get(i).getStats(shortData, PixelDataType.SHORT, width, height, 0,
                        (float) (pixelWidth * Math.random()), (float) (pixelHeight * Math.random()), (ComplexMode) null);
            try (Writer writer = new StringWriter())
            {
                write(rois, writer, "/home/tester/test1", null, width, height, pixelWidth, pixelHeight,
                        PixelDataType.DOUBLE, (ComplexMode) null);
                try (InputStream stream = new ByteArrayInputStream(writer.toString().getBytes()))
                {
                    // rois is replaced by the list just read, so each of the 100 iterations writes
                    // what the previous iteration read back.
                    rois = getROIs(stream, Float.valueOf(pixelWidth), Float.valueOf(pixelHeight),
                            Integer.valueOf(width), Integer.valueOf(height));
                }
                catch (IOException e)
                {
                    System.err.println("ERROR reading ROIs: " + e.getMessage());
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
            }
            catch (IOException e)
            {
                System.err.println("ERROR writing ROIs: " + e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        System.out.println("PASSED");

        System.out.println("ROI: testing ROI statistics calculation.");
        System.out.println("ROI: tolerance on area is better than 1 part in 10000.0");
        int slice = 0;
        float unitWidth = 1.0F;
        float unitHeight = 1.0F;
        // pixel values that vary linearly with position, so the mean over a symmetric shape is its centre
        double[] data = new double[width * height];
        // With unit pixels, pixel i's centre lies at i - 49.5 mm, so each value equals the x plus
        // y position of its pixel centre. The mean over any shape symmetric about the origin is
        // therefore 0.
        for (int j = 0; j < height; j++)
            for (int i = 0; i < width; i++)
                data[j * width + i] = i - (width - 1) / 2.0 + (j - (height - 1) / 2.0);
        double sqrt2 = StrictMath.sqrt(2.0);
        Random random = new Random(1L);
        try
        {
            for (int iter = 0; iter < N_LOOPS; iter++)
            {
                double w = random.nextDouble() * 10.0;
                double h = random.nextDouble() * 10.0;
                System.out.println("Iteration " + iter + "; width=" + w + ", height=" + h);

                System.out.print("Testing MarkerROI: ");
                int markerX = (int) (10.0 * random.nextDouble() - 5.0);
                int markerY = (int) (10.0 * random.nextDouble() - 5.0);
                double markerArea = 0.0;
                // A marker at integer mm position mx lies in the pixel whose centre is at mx +
                // 0.5, so the expected value is mx + 0.5 plus my + 0.5.
                double markerMean = markerX + 0.5 + (markerY + 0.5);
                ROI marker = new Marker(markerX, markerY, ROIState.SELECTED);
                ROIStats markerStats = marker.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (markerStats.area != markerArea)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: MarkerROI computed area (" + markerStats.area
                            + ") does not equal true area (" + markerArea + ")");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (StrictMath.abs(markerStats.mean - markerMean) > INTENSITY_TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: MarkerROI " + marker.toString() + " computed mean ("
                            + markerStats.mean + ") and true mean (" + markerMean + ") exceeds tolerance.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (marker.getPerimeter() != 0.0)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: " + marker.toString() + " computed perimeter ("
                            + marker.getPerimeter() + ") is non-zero.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                Feret markerFeret = marker.getFeret();
                if (markerFeret.getMin() != 0.0 || markerFeret.getMax() != 0.0)
                {
                    System.err.println("ROI: ERROR: " + marker.toString() + " computed feret ("
                            + markerFeret.toString() + ") is non-zero.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED");

                System.out.print("Testing LineROI: ");
                double lineLength = StrictMath.sqrt(w * w + h * h);
                double lineMean = 0.0;
                ROI line = new LineROI(-w / 2.0, -h / 2.0, w / 2.0, h / 2.0, ROIState.SELECTED);
                ROIStats lineStats = line.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (((LineROI) line).getLength() != lineLength)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: LineROI computed length (" + ((LineROI) line).getLength()
                            + ") does not equal true length (" + lineLength + ")");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (StrictMath.abs(lineStats.mean - lineMean) > INTENSITY_TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: LineROI computed mean (" + lineStats.mean + ") and true mean ("
                            + lineMean + ") exceeds tolerance.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                // A line's perimeter is taken as the path out and back, twice its length.
                if (line.getPerimeter() != lineLength * 2.0)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: " + line.toString() + " computed perimeter (" + line.getPerimeter()
                            + ") is not equal to the true perimeter (" + lineLength * 2.0 + ").");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                Feret lineFeret = line.getFeret();
                if (lineFeret.getMin() != 0.0 || lineFeret.getMax() != lineLength)
                {
                    System.err.println("ROI: ERROR: " + line.toString() + " computed feret (" + lineFeret.toString()
                            + ") is incorrect.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED");

                System.out.print("Testing CurvedLineROI: ");
                double[] curveX = {0.0, 1.0, 0.0, -1.0, 0.0, 1.0, 0.0, -1.0, 0.0};
                double[] curveY = {0.0, 1.0, 2.0, 1.0, 0.0, -1.0, -2.0, -1.0, 0.0};
                for (int i = 0; i < curveX.length; i++)
                {
                    curveX[i] *= w;
                    curveY[i] *= h;
                }
                // The path has 8 segments, each spanning w across and h up or down, so each is
                // sqrt(w² + h²) long.
                double curveLength = StrictMath.sqrt(w * w + h * h) * 8.0;
                double curveMean = 0.0;
                ROI curve = new CurvedLineROI(curveX, curveY, curveX.length, ROIState.SELECTED);
                ROIStats curveStats = curve.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if ((((CurvedLineROI) curve).getLength() - curveLength) / curveLength > LENGTH_TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: CurvedLineROI computed length ("
                            + ((CurvedLineROI) curve).getLength() + ") does not equal true length (" + curveLength + ")");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (StrictMath.abs(curveStats.mean - curveMean) > INTENSITY_TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: CurvedLineROI computed mean (" + curveStats.mean
                            + ") and true mean (" + curveMean + ") exceeds tolerance.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if ((curve.getPerimeter() - curveLength * 2.0) / (curveLength * 2.0) > LENGTH_TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: " + curve.toString() + " computed perimeter ("
                            + curve.getPerimeter() + ") is not equal to the true perimeter (" + curveLength * 2.0 + ").");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED");

                System.out.print("Testing RectangularROI: ");
                double rectArea = w * h;
                double rectMean = 0.0;
                ROI rect = new RectangularROI(new Rectangle2D.Double(-w / 2.0, -h / 2.0, w, h), ROIState.SELECTED);
                ROIStats rectStats = rect.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (rectStats.area != rectArea)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: RectangularROI computed area (" + rectStats.area
                            + ") does not equal true area (" + rectArea + ")");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (StrictMath.abs(rectStats.mean - rectMean) > INTENSITY_TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: RectangularROI computed mean (" + rectStats.mean
                            + ") and true mean (" + rectMean + ") exceeds tolerance.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (rect.getPerimeter() != 2.0 * (w + h))
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: " + rect.toString() + " computed perimeter (" + rect.getPerimeter()
                            + ") is not equal to the true perimeter (" + 2.0 * (w + h) + ").");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                Feret rectFeret = rect.getFeret();
                double rectDiagonal = Math.sqrt(w * w + h * h);
                if (rectFeret.getMax() != rectDiagonal)
                {
                    System.err.println("ROI: ERROR: " + rect.toString() + " computed max feret (" + rectFeret.getMax()
                            + ") is not equal to the true max Feret (" + rectDiagonal + ").");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED");

                System.out.print("Testing EllipticalROI: ");
                double centreX = 0.0;
                double centreY = 0.0;
                double semiAxisA = random.nextDouble() * 10.0;
                double semiAxisB = random.nextDouble() * 10.0;
                double theta = random.nextDouble() * 2.0 * Math.PI;
                double ellipseMean = centreX + centreY;
                ROI ellipse = new EllipticalROI(centreX, centreY, semiAxisA, semiAxisB, theta, ROIState.SELECTED);
                double ellipseArea = Math.PI * semiAxisA * semiAxisB;
                ROIStats ellipseStats = ellipse.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (ellipseStats.area != ellipseArea)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: EllipticalROI computed area (" + ellipseStats.area
                            + ") does not equal true area (" + ellipseArea + ")");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (StrictMath.abs(ellipseStats.mean - ellipseMean) > INTENSITY_TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: EllipticalROI computed mean (" + ellipseStats.mean
                            + ") and true mean (" + ellipseMean + ") exceeds tolerance.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                Feret ellipseFeret = ellipse.getFeret();
                // An ellipse's narrowest and widest calipers are its minor and major axes, twice
                // the semi-axes.
                double minFeret = 2.0 * (semiAxisA > semiAxisB ? semiAxisB : semiAxisA);
                double maxFeret = 2.0 * (semiAxisA > semiAxisB ? semiAxisA : semiAxisB);
                if (ellipseFeret.getMin() != minFeret)
                {
                    System.err.println("ROI: ERROR: " + ellipse.toString() + " computed min feret ("
                            + ellipseFeret.getMin() + ") is not equal to the true min Feret (" + minFeret + ").");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (ellipseFeret.getMax() != maxFeret)
                {
                    System.err.println("ROI: ERROR: " + ellipse.toString() + " computed max feret ("
                            + ellipseFeret.getMax() + ") is not equal to the true max Feret (" + maxFeret + ").");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED");

                System.out.print("Testing IrregularROI (diamond): ");
                // The diagonals are w√2 and h√2, so the rhombus area is their product over 2,
                // which is w*h.
                double[] diamondX = {-w / 2.0 * sqrt2, 0.0, w / 2.0 * sqrt2, 0.0};
                double[] diamondY = {0.0, -h / 2.0 * sqrt2, 0.0, h / 2.0 * sqrt2};
                double diamondArea = w * h;
                double irregularMean = 0.0;
                ROI diamond = new IrregularROI(diamondX, diamondY, 4, ROIState.SELECTED);
                ROIStats diamondStats = diamond.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (StrictMath.abs(diamondStats.area - diamondArea) / diamondArea > TOLERANCE)
                {
                    System.err.println("ROI: ERROR: IrregularROI diffference between computed area ("
                            + diamondStats.area + ") and true area (" + diamondArea + ") exceeds tolerance for ROI "
                            + diamond.toString() + " (error="
                            + StrictMath.abs(diamondStats.area - diamondArea) / diamondArea * 100.0 + "%)");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (StrictMath.abs(diamondStats.mean - irregularMean) > INTENSITY_TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: IrregularROI computed mean (" + diamondStats.mean
                            + ") and true mean (" + irregularMean + ") exceeds tolerance.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED (error=" + StrictMath.abs(diamondStats.area - diamondArea) / diamondArea * 100.0
                        + "%)");

                System.out.print("Testing IrregularROI (hour-glass): ");
                double[] hourGlassX = {-1.0, 1.0, -1.0, 1.0};
                double[] hourGlassY = {-1.0, -1.0, 1.0, 1.0};
                for (int i = 0; i < hourGlassX.length; i++)
                {
                    hourGlassX[i] *= w;
                    hourGlassY[i] *= h;
                }
                ROI hourGlass = new IrregularROI(hourGlassX, hourGlassY, hourGlassX.length, ROIState.SELECTED);
                // The edges cross at the origin, making two triangles each with base 2w and height
                // h, so the total area is 2wh.
                double hourGlassArea = 2.0 * w * h;
                ROIStats hourGlassStats = hourGlass.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (StrictMath.abs(hourGlassStats.area - hourGlassArea) / hourGlassArea > TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: IrregularROI diffference between computed area ("
                            + hourGlassStats.area + ") and true area (" + hourGlassArea + ") exceeds tolerance for ROI "
                            + hourGlass.toString());
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                if (StrictMath.abs(hourGlassStats.mean - irregularMean) > INTENSITY_TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: IrregularROI computed mean (" + hourGlassStats.mean
                            + ") and true mean (" + irregularMean + ") exceeds tolerance.");
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED (error="
                        + StrictMath.abs(hourGlassStats.area - hourGlassArea) / hourGlassArea * 100.0 + "%)");

                System.out.print("Testing IrregularROI (crook): ");
                double[] crookX = {0.0, 4.0, 4.0, 2.0, 3.0, 3.0, 1.0, 1.0, 0.0};
                double[] crookY = {0.0, 0.0, 3.0, 3.0, 2.0, 1.0, 1.0, 3.0, 3.0};
                for (int i = 0; i < crookX.length; i++)
                {
                    crookX[i] *= w;
                    crookY[i] *= h;
                }
                ROI crook = new IrregularROI(crookX, crookY, crookX.length, ROIState.SELECTED);
                // The shoelace sum of the unscaled vertices is 17, giving an area of 8.5, which
                // scales by w*h.
                double crookArea = 8.5 * w * h;
                ROIStats crookStats = crook.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (StrictMath.abs(crookStats.area - crookArea) / crookArea > TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: IrregularROI diffference between computed area ("
                            + crookStats.area + ") and true area (" + crookArea + ") exceeds tolerance for ROI "
                            + crook.toString());
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED (error=" + StrictMath.abs(crookStats.area - crookArea) / crookArea * 100.0
                        + "%)");

                System.out.print("Testing IrregularROI (L-shape): ");
                double[] lShapeX = {0.0, 1.0, 1.0, 3.0, 3.0, 0.0};
                double[] lShapeY = {0.0, 0.0, 0.6666666666666666, 0.6666666666666666, 1.0, 1.0};
                for (int i = 0; i < lShapeX.length; i++)
                {
                    lShapeX[i] *= w;
                    lShapeY[i] *= h;
                }
                ROI lShape = new IrregularROI(lShapeX, lShapeY, lShapeX.length, ROIState.SELECTED);
                // The unscaled L-shape is a unit square plus a 2 by 1/3 strip, giving 1 + 2/3,
                // which scales by w*h.
                double lShapeArea = 1.6666666666666665 * w * h;
                ROIStats lShapeStats = lShape.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (StrictMath.abs(lShapeStats.area - lShapeArea) / lShapeArea > TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: IrregularROI diffference between computed area ("
                            + lShapeStats.area + ") and true area (" + lShapeArea + ") exceeds tolerance for ROI "
                            + lShape.toString());
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED (error=" + StrictMath.abs(lShapeStats.area - lShapeArea) / lShapeArea * 100.0
                        + "%)");

                System.out.print("Testing IrregularROI (self-intersecting figure): ");
                double[] figureX = {0.0, 1.0, 1.0, 2.0, 2.0, 1.0, -1.0, 1.0, 3.0, 3.0, 0.0};
                double[] figureY = {0.0, 0.0, 3.0, 3.0, 2.0, 2.0, 1.5, 1.0, 1.0, 4.0, 4.0};
                for (int i = 0; i < figureX.length; i++)
                {
                    figureX[i] *= w;
                    figureY[i] *= h;
                }
                ROI figure = new IrregularROI(figureX, figureY, figureX.length, ROIState.SELECTED);
                double figureArea = 8.5 * w * h;
                ROIStats figureStats = figure.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (StrictMath.abs(figureStats.area - figureArea) / figureArea > TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: IrregularROI diffference between computed area ("
                            + figureStats.area + ") and true area (" + figureArea + ") exceeds tolerance for ROI "
                            + figure.toString());
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED (error=" + StrictMath.abs(figureStats.area - figureArea) / figureArea * 100.0
                        + "%)");

                System.out.print("Testing HollowROI (circle outer and square inner)): ");
                double outerA = 10.0 + StrictMath.random() * 5.0;
                double outerB = 20.0 + StrictMath.random() * 10.0;
                double outerTheta = StrictMath.random() * Math.PI * 2.0;
                double innerWidth = StrictMath.random() * 4.99;
                double innerHeight = StrictMath.random() * 9.99;
                EllipticalROI outer = new EllipticalROI(centreX, centreY, outerA, outerB, outerTheta, ROIState.SELECTED);
                RectangularROI inner = new RectangularROI(centreX - innerWidth / 2.0, centreY - innerHeight / 2.0,
                        innerWidth, innerHeight, ROIState.SELECTED);
                // The outer area is measured from the ellipse's irregular form, so the expected
                // hollow area uses the same outline as the HollowROI.
                double outerArea = outer.toIrregular()
                        .getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth, unitHeight,
                                MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null).area;
                List<ROI> parts = new LinkedList<>();
                parts.add(outer);
                parts.add(inner);
                ROI hollow = new HollowROI(parts, ROIState.SELECTED);
                double hollowArea = outerArea - innerWidth * innerHeight;
                ROIStats hollowStats = hollow.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (StrictMath.abs(hollowStats.area - hollowArea) / hollowArea > TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: for " + hollow + " diffference between computed area ("
                            + hollowStats.area + ") and true area (" + hollowArea + ") exceeds tolerance for ROI "
                            + hollow.toString());
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }

                System.out.print("Testing SplineROI (circular-shape): ");
                int nPoints = 64;
                double[] splineX = new double[nPoints];
                double[] splineY = new double[nPoints];
                for (int i = 0; i < splineX.length; i++)
                {
                    splineX[i] = StrictMath.cos(2.0 * Math.PI * i / splineX.length);
                    splineY[i] = StrictMath.sin(2.0 * Math.PI * i / splineX.length);
                    splineX[i] *= innerWidth;
                    splineY[i] *= innerHeight;
                }
                ROI spline = new SplineROI(splineX, splineY, true, ROIState.SELECTED);
                // The spline samples an ellipse with semi-axes innerWidth and innerHeight, so its
                // expected area is PI times their product.
                double splineArea = Math.PI * innerWidth * innerHeight;
                ROIStats splineStats = spline.getStats(data, PixelDataType.DOUBLE, width, height, slice, unitWidth,
                        unitHeight, MaskAction.NONE, MaskMode.HALF, 0.0, (PrintStream) null, false, (ComplexMode) null);
                if (StrictMath.abs(splineStats.area - splineArea) / splineArea > TOLERANCE)
                {
                    System.out.println();
                    System.err.println("ROI: ERROR: SplineROI diffference between computed area ("
                            + splineStats.area + ") and true area (" + splineArea + ") exceeds tolerance for ROI "
                            + spline.toString());
                    System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
                }
                System.out.println("PASSED (error=" + StrictMath.abs(splineStats.area - splineArea) / splineArea * 100.0
                        + "%)");
            }
        }
        catch (ROIException e)
        {
            System.err.println("ROI: ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        try
        {
            float[] floatData = new float[100];
            for (int i = 0; i < floatData.length; i++)
                floatData[i] = i * 1e-12F;

            System.out.print("Testing intersection of irregular ROIs: ");
            double[] square1X = {0.0, 1.0, 1.0, 0.0};
            double[] square1Y = {0.0, 0.0, 1.0, 1.0};
            IrregularROI square1 = new IrregularROI(square1X, square1Y, 4, ROIState.NORMAL);
            double[] square2X = {3.0, 4.0, 4.0, 3.0};
            double[] square2Y = {0.0, 0.0, 1.0, 1.0};
            IrregularROI square2 = new IrregularROI(square2X, square2Y, 4, ROIState.NORMAL);
            List<ROI> squares = new LinkedList<>();
            squares.add(square1);
            squares.add(square2);
            // The squares span x 0 to 1 and 3 to 4 and do not overlap, so null statistics are
            // expected even with inside masking.
            ROIStats squaresStats = getStats(squares, floatData, PixelDataType.FLOAT, 10, 10, 0, 0.99F, 0.99F,
                    CombineMode.INTERSECTION, MaskAction.MASK_INSIDE, MaskMode.HALF, 0.0, ComplexMode.MAGNITUDE);
            if (squaresStats != null)
            {
                System.err.println("ROI: ERROR: non-null stats found after null intersection: " + squaresStats);
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            System.out.println("PASSED");

            System.out.print("Testing intersection of elliptical ROIs: ");
            EllipticalROI ellipse1 = new EllipticalROI(4.0, 4.0, 1.5, 0.8, 0.0, ROIState.NORMAL);
            EllipticalROI ellipse2 = new EllipticalROI(2.0, 2.0, 0.6, 1.2, 0.0, ROIState.NORMAL);
            List<ROI> ellipses = new LinkedList<>();
            ellipses.add(ellipse1);
            ellipses.add(ellipse2);
            // The two ellipses do not overlap, so their intersection is empty and null statistics
            // are expected.
            ROIStats ellipsesStats = getStats(ellipses, floatData, PixelDataType.FLOAT, 10, 10, 0, 0.99F, 0.99F,
                    CombineMode.INTERSECTION, MaskAction.NONE, MaskMode.HALF, 0.0, ComplexMode.MAGNITUDE);
            if (ellipsesStats != null)
            {
                System.err.println("ROI: ERROR: non-null stats found after null intersection: " + ellipsesStats);
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            System.out.println("PASSED");

            System.out.print("Testing contains() for IrregularROIs: ");
            double scaleX = random.nextDouble();
            double scaleY = random.nextDouble();
            double[] lShapeX = {0.0, 1.0, 1.0, 3.0, 3.0, 0.0};
            double[] lShapeY = {0.0, 0.0, 0.6666666666666666, 0.6666666666666666, 1.0, 1.0};
            for (int i = 0; i < lShapeX.length; i++)
            {
                lShapeX[i] *= scaleX;
                lShapeY[i] *= scaleY;
            }
            ROI lShape = new IrregularROI(lShapeX, lShapeY, lShapeX.length, ROIState.SELECTED);
            Marker insideMarker = new Marker(0.5 * scaleX, 0.5 * scaleY, ROIState.SELECTED);
            // The inside marker lies in the lower-left square part of the scaled L-shape. The
            // outside marker lies left of x = 0 and must not be contained.
            if (!lShape.contains(insideMarker))
            {
                System.err.println("ROI: ERROR: " + lShape + " does not contain " + (ROI) insideMarker);
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            Marker outsideMarker = new Marker(-0.5 * scaleX, 0.5 * scaleY, ROIState.SELECTED);
            if (lShape.contains(outsideMarker))
            {
                System.err.println("ROI: ERROR: " + lShape + " does contains " + (ROI) outsideMarker);
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            System.out.println("PASSED");
        }
        catch (ROIException e)
        {
            System.err.println("ROI: ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println("ROI: PASSED");
    } // main()

} // ROI class
