package com.velsavia.apps.jim;

import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.BodyPart;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.PixelOp;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.IrregularROIInProgress;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.UIScaling;
import com.velsavia.image.Histogram.BinSpec;
import com.velsavia.imagedisplay.NoSliceSelectedException;
import com.velsavia.multisliceimage.roi.DuplicateROIException;
import com.velsavia.multisliceimage.roi.Handle;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.MonitorWorker;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.multisliceimage.roi.CentreHandle;
import com.velsavia.multisliceimage.roi.EastHandle;
import com.velsavia.multisliceimage.roi.EditableOutlineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.EndHandle;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.NorthEastHandle;
import com.velsavia.multisliceimage.roi.NorthHandle;
import com.velsavia.multisliceimage.roi.NorthWestHandle;
import com.velsavia.multisliceimage.roi.ROIPreferencesDialog;
import com.velsavia.multisliceimage.roi.RotatableROI;
import com.velsavia.multisliceimage.roi.SouthEastHandle;
import com.velsavia.multisliceimage.roi.SouthHandle;
import com.velsavia.multisliceimage.roi.SouthWestHandle;
import com.velsavia.multisliceimage.roi.StretchableROI;
import com.velsavia.multisliceimage.roi.WestHandle;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.multisliceimage.roi.ANegativeHandle;
import com.velsavia.multisliceimage.roi.APositiveHandle;
import com.velsavia.multisliceimage.roi.AxisHandle;
import com.velsavia.multisliceimage.roi.BPositiveHandle;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.multisliceimage.roi.VertexHandle;
import com.velsavia.platform.Platform;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.multisliceimage.roi.HollowROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.geom3d.Cuboid;
import com.velsavia.graph.TableSeparator;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.CoordinateSystem;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.StatsComparator;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;
import com.velsavia.dicom.DCMImage;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.DisplayableImageException;
import com.velsavia.util.BitSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * An ImageDisplayFrame image with its corresponding display properties.
 */
public class ViewableImage
    implements DisplayableImage, ReadableImage, InfoStorer {
    public static BasicStroke defaultStroke = new BasicStroke(1.0f);
    protected static final Color backgroundColour = Color.BLACK;
    private static final Color eraseColour = Color.WHITE;
    private static final Color highlightColour = Color.WHITE;
    private static final Color highlightColour2 = Color.RED;
    /**
     * The colour to use for Contour lines being dragged.
     */
    private static final Color dragColour = Color.RED;
    /**
     * The size of the square selection handle.
     */
    private static final int handleSize = 11;
    private static final int scaledHandleSize = UIScaling.scaleOddInt(handleSize);
    /**
     * The value of 0.5.
     */
    private static final double halfFraction = 0.5;
    private static final double unitScale = 1.0;
    private static final byte[] zeroBytes = {(byte)0};
    /**
     * The image in a "blank" state.
     */
    final ViewableSlice blankSlice;
    /**
     * The original class of image (Analyze, NifTI, Interfile, etc.)
     */
    private final Class<? extends ReadableImage> imageClass;
    /**
     * The original pixel data type.
     */
    final PixelDataType pixelDataType;
    private PixArray pixArray;
    private final ColourMapping colourMapping;
    private AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * A lock for the histogram for the image.
     */
    protected final Object lock = new Object();
    /**
     * The cached minimum and maximum pixel values in this image.
     */
    private double[] cachedValues = null;
    /**
     * The histogram for this image (if it exists).
     */
    private Histogram histogram = null;

    protected Histogram cumulativeHistogram = null;

    /**
     * The DisplayFrame that contains this image.
     */
    protected final ImageDisplayFrame displayFrame;

    /**
     * The number of image dimensions.
     */
    private final int nDim;
    /**
     * The image dimensions.
     */
    private final int[] dimensions;
    /**
     * The image width.
     */
    private final int imageWidth;
    /**
     * The image height.
     */
    private final int imageHeight;
    /**
     * The image depth.
     */
    private final int depth;
    /**
     * The number of frames.
     */
    private final int layoutCount;
    /**
     * The image pixel x-size (mm).
     */
    private final float pixelSpacingX;
    /**
     * The image pixel y-size (mm).
     */
    private final float pixelSpacingY;
    /**
     * The image slice-to-slice distance (mm).
     */
    private final float pixelSpacingZ;
    /**
     * The time between frames.
     */
    private final Float sliceOffset;
    /**
     * The image slice thickness (mm).
     */
    private final Float sliceThickness;
    /**
     * The image fit width (mm).
     */
    private final float fitWidth;
    /**
     * The image fit height (mm).
     */
    private final float fitHeight;
    /**
     * The title of the image.
     */
    private final String title;
    /**
     * The patient name.
     */
    private final String patientName;
    /**
     * The patient ID.
     */
    private final String patientID;
    /**
     * The date of birth of the patient.
     */
    private final Date patientDoB;
    /**
     * The patient sex.
     */
    private final PatientSex patientSex;
    /**
     * The study ID for the image.
     */
    private final String studyID;
    /**
     * The study date.
     */
    private final Date scanDate;
    /**
     * The approximate orientation of the slices within this image.
     */
    private final MostLikePlane mostLikePlane;
    /**
     * The patient position for this image.
     */
    private final PatientPosition patientPosition;
    /**
     * The imaging modality.
     */
    private final Modality modality;
    /**
     * The body part imaged (e.g. HEAD, NECK, etc).
     */
    private final BodyPart bodyPart;
    /**
     * The laterality of the body part imaged (e.g. LEFT, RIGHT, etc).
     */
    private final Laterality laterality;
    /**
     * The pulse sequence used to acquire this image.
     */
    private final String pulseSequence;
    /**
     * The scanning (acquisition) sequences.
     */
    private final ScanningSequence scanningSequence;
    /**
     * The sequence variant for the scan.
     */
    private final SequenceVariant sequenceVariant;
    /**
     * The series number.
     */
    private final Integer seriesNumber;
    /**
     * The series description.
     */
    private final String seriesDescription;
    /**
     * The MRI scan repetition time (ms).
     */
    private final Float scanTR;
    /**
     * The MRI scan echo time (ms).
     */
    private final Float scanTE;
    /**
     * The MRI scan echo times (ms).
     */
    private final Float[] contrastLimits;
    /**
     * The MRI scan saturation frequency.
     */
    private final Float saturationFreqOffsetPPM;
    private final Float[] saturationFreqOffsetPPMs;
    /**
     * The echo train length.
     */
    private final Integer echoTrainLength;
    /**
     * The MRI scan inversion time (ms).
     */
    private final Float scanTI;
    /**
     * The MRI scan flip angle (degrees).
     */
    private final Float flipAngle;
    /**
     * The diffusion weighting b-value (s/mm<sup>2</sup>).
     */
    private final Float[] dwbValues;
    private final Vector3f[] dwGradientVectors;
    private final float[][] coordinates;
    private final Float[] levels;
    private final RescaleUnits controlPanel;
    private final float[] intensityRescale;
    /**
     * The Frame of Reference UID.
     */
    private final Uid frameOfReferenceUID;

    /**
     * Null means no slice is selected; getDisplayValue then uses whole-image statistics.
     */
    protected Integer selectedSlice = null; // the currently selected slice
    /**
     * The Slice Index.
     */
    private int sliceIndex = 0;
    /**
     * The slices of the image.
     */
    final ViewableSlice[] slices;
    /**
     * The minimum display value.
     */
    double minValue;
    double displayZoom;
    boolean visible = true;

    /**
     * Shared by every ViewableImage. Once a dialog returns true, no later image loaded in this
     * process shows these pixel-size warnings.
     */
    private static boolean suppressErrorDialogs = false;
    ImageLayout layout;

    private final Point3f imagePositionPatient;
    private final Vector3f[] imageOrientationPatient;
    private final Point3f[] imagePositionPatients;
    private final Vector3f[][] imageOrientationPatients;
    private final String suggestedFileName;

    String description = "";
    private String[] descriptions;
    private String[] sliceLabels;
    String htmlDescription = "";
    private String[] htmlDescriptions;
    private String[] sliceTitles;

    List<ROI> rois = null;
    private Point2D farPrecedingPoint = null;
    private Point2D dragStartPoint = null;
    private Point2D dragEndPoint = null;
    private Point3d pointerPosition = null;
    private Point2D followingPoint = null;
    private Point2D anchorPoint = null;

    private Point2D farFollowingPoint = null;

    /**
     * Flag to register if we are in the middle of a drag operation.
     */
    private boolean dragging;

    /**
     * The ROI in progress (if any).
     */
    private IrregularROIInProgress irregularROIInProgress = null;

    /**
     * The ROI in progress (if any).
     */
    private SplineROI splineROI = null;

    /**
     * The IrregularROI being edited.
     */
    private IrregularROI editedIrregularROI = null;

    /**
     * The ROI in erasing.
     */
    private ROIErasePoints erasePoints = null;

    /**
     * The current frame for this image.
     */
    int currentFrame;

    /**
     * For drawing the drag rectangle.
     */
    private DragRectangle dragRectangle = null;

    /**
     * The load count.
     */
    final AtomicInteger loadCount = new AtomicInteger();

    /**
     * The number of ROI tasks running on this image, counted by the MainDisplayFrame that shows it.
     */
    final AtomicInteger roiTaskCount = new AtomicInteger();

    private boolean dirty = false;
    private boolean drawFlag = false;

    /**
     * The position of the user drag.
     */
    private Point2D.Double dragPoint = null;

    /**
     * The value of the image at the cursor position.
     */
    Double cursorValue = null;
    private Point2D.Double cursorPosition = null;

    private ReferenceView[][] referenceViews = null;
    private final Object referenceLock = new Object();
    private boolean referenceLoaded = false;
    int refreshState;
    private boolean roiDirty = false;    // true if the ROIs are dirty from last save

    /**
     * Construct an image from the given image.
     *
     * @param image       the read-only image to use
     * @param colourMapping the colour map to use
     * @param inverted    true if the LUT should be inverted
     */
    ViewableImage(ReadableImage image,
                  ImageLoaderWorker worker,
                  ColourMapping colourMapping,
                  boolean inverted,
                  boolean zeroTransparent,
                  ImageDisplayFrame displayFrame)
        throws InvalidImageException, CancelledException {
        this.displayFrame = displayFrame;
        this.imageClass = image.getClass();
        this.suggestedFileName = image.getSuggestedFileName();
        // try to get the colour mapping that the image was loaded in with
        ColourMapping nativeMapping = null;
        try {
            nativeMapping = image.getNativeColourMapping();
        }
        catch (InvalidColourMappingException ex) {
            // nothing to do
        }
        this.colourMapping = nativeMapping;
        String message;

        this.nDim = image.getNDim();
        this.dimensions = image.getDims();
        this.imageWidth = image.getNCols();
        this.imageHeight = image.getNRows();
        this.depth = image.getNSlices();
        this.layoutCount = image.getNFrames();

        float pixelSize = 1.0f;
        float pixelXSize;
        try {
            pixelXSize = image.getPixelXSize();
        }
        catch (ParameterNotSetException ex) {
            // The image is still loaded with a 1.0 mm x-size, but it is marked not visible.
            if (!suppressErrorDialogs && this.displayFrame != null) {
                suppressErrorDialogs = this.displayFrame.showSuppressibleError("pixel x-size is not set; resetting to 1.0 mm");
            }
            pixelXSize = 1.0f;
            visible = false;
        }

        // A negative size is made positive (-0.8 becomes 0.8). A -0.0f is not below 0.0, so it
        // falls through to the zero check that follows.
        if (pixelXSize < 0.0) {
            if (!suppressErrorDialogs && this.displayFrame != null) {
                suppressErrorDialogs = this.displayFrame.showSuppressibleError("invalid negative pixel x-size: " + pixelXSize + "; assuming " + -pixelXSize);
            }
            pixelXSize *= -1.0f;
            visible = false;
        }

        if (pixelXSize == 0.0f) {
            if (!suppressErrorDialogs && this.displayFrame != null) {
                suppressErrorDialogs = this.displayFrame.showSuppressibleError("invalid zero pixel x-size; assuming 1.0 mm");
            }
            pixelXSize = 1.0f;
            visible = false;
        }

        this.pixelSpacingX = pixelXSize;
        // Starts at 1.0 so that size survives when getPixelYSize throws. The x-size instead sets
        // 1.0 in its catch block.
        float pixelYSize = 1.0f;
        try {
            pixelYSize = image.getPixelYSize();
        }
        catch (ParameterNotSetException ex) {
            if (!suppressErrorDialogs && this.displayFrame != null) {
                suppressErrorDialogs = this.displayFrame.showSuppressibleError("pixel y-size is not set; resetting to 1.0 mm");
            }
            visible = false;
        }
        if (pixelYSize < 0.0) {
            if (!suppressErrorDialogs && this.displayFrame != null) {
                suppressErrorDialogs = this.displayFrame.showSuppressibleError("invalid negative pixel y-size: " + pixelYSize + "; assuming " + -pixelYSize);
            }
            pixelYSize *= -1.0f;
            visible = false;
        }
        if (pixelYSize == 0.0f) {
            if (!suppressErrorDialogs && this.displayFrame != null) {
                suppressErrorDialogs = this.displayFrame.showSuppressibleError("invalid zero pixel y-size; assuming 1.0 mm");
            }
            pixelYSize = 1.0f;
            visible = false;
        }
        this.pixelSpacingY = pixelYSize;
        Float pixelZSize = null;
        try {
            pixelZSize = image.getPixelZSize();
        }
        catch (ParameterNotSetException ex) {
            // nothing to do
        }
        // Falls back to the slice thickness when the z-size is missing, zero or negative. If that
        // is also null or non-positive, the z-size becomes 1.0 mm below.
        if (pixelZSize == null || pixelZSize <= 0.0f) {
            pixelZSize = image.getSliceThickness();
        }
        if (pixelZSize == null || pixelZSize <= 0.0) {
            if (!suppressErrorDialogs && this.displayFrame != null) {
                if (pixelZSize == null) {
                    message = "unknown slice thickness; resetting to 1.0 mm";
                } else {
                    message = "invalid slice thickness: " + pixelZSize + "; resetting to 1.0 mm";
                }
                suppressErrorDialogs = this.displayFrame.showSuppressibleError(message);
            }
            pixelZSize = 1.0f;
            visible = false;
        }
        this.pixelSpacingZ = pixelZSize;
        // Physical extent in mm. For example, 0.5 mm spacing times 256 columns gives 128 mm.
        this.fitWidth = this.pixelSpacingX * imageWidth;
        this.fitHeight = this.pixelSpacingY * imageHeight;

        Float timeBetweenFrames = null;
        try {
            timeBetweenFrames = image.getTimeBetweenFrames();
        }
        catch (ParameterNotSetException e) {
            timeBetweenFrames = null;
        }
        this.sliceOffset = timeBetweenFrames;

        this.sliceThickness = image.getSliceThickness();
        // Needs nDim and dimensions to be assigned first, because getTotalNSlices reads them
        // through the getters.
        int totalNSlices = this.getTotalNSlices();
        this.slices = new ViewableSlice[totalNSlices];
        this.htmlDescription = image.getHTMLDescription();
        this.description = image.getDescription();

        try { // get the pixel array
            MasterMainDisplayFrame frame = null;
            // Only a MainDisplayFrame that is not the master passes Jim.mainFrame to its slices;
            // every other frame passes null.
            if (this.displayFrame instanceof MainDisplayFrame && !(this.displayFrame instanceof MasterMainDisplayFrame)) {
                frame = Jim.mainFrame;
            }
            this.pixelDataType = image.getPresentationPixelDataType();
            this.pixArray = PixArray.getInstance(this.pixelDataType,
                image.getNDim(),
                image.getDims());

            // The buffer returned by each getSlice call is passed back in on the next iteration,
            // so it is reused rather than reallocated.
            Object slice = null;

            ComplexMode mode = ComplexMode.DEFAULT_COMPLEX_MODE;
            if (this.displayFrame != null)
                mode = this.displayFrame.complexMode;

            // get the data slice by slice
            for (int i = 0; i < totalNSlices; i++) {
                if (worker != null)
                    worker.setSlice(i);

                slice = image.getSlice(slice, i);
                this.pixArray.getPutSlice(slice, i, PixelOp.PUT);
                // now make the slice
                this.slices[i] = ViewableSlice.createForImage(this,
                    this.pixArray.__getPix(),
                    this.pixelDataType,
                    colourMapping,
                    this.imageWidth,
                    this.imageHeight,
                    i,
                    zeroTransparent,
                    mode,
                    frame);
            }


            // get the diffusion weighting b-values and gradient vectors
            if (this.layoutCount > 1) {
                this.dwbValues = new Float[this.layoutCount];
                this.dwGradientVectors = new Vector3f[this.layoutCount];
                this.coordinates = new float[this.layoutCount][];
                this.levels = new Float[this.layoutCount];
                for (int i = 0; i < this.layoutCount; i++) {
                    this.dwbValues[i] = image.getFrameDWbValue(i);
                    this.dwGradientVectors[i] = image.getFrameDWGradientVector(i);
                    this.coordinates[i] = image.getFrameDWBMatrix(i);
                    this.levels[i] = image.getFrameTriggerDelayMS(i);
                }
            } else {
                this.dwbValues = new Float[totalNSlices];
                this.dwGradientVectors = new Vector3f[totalNSlices];
                this.coordinates = new float[totalNSlices][];
                this.levels = new Float[totalNSlices];
                for (int i = 0; i < totalNSlices; i++) {
                    this.dwbValues[i] = image.getSliceDWbValue(i);
                    this.dwGradientVectors[i] = image.getSliceDWGradientVector(i);
                    this.coordinates[i] = image.getSliceDWBMatrix(i);
                    this.levels[i] = image.getSliceTriggerDelayMS(i);
                }
            }

            // Positions, orientations and descriptions hold one entry per slice of a single volume
            // (depth), not one per total slice.
            this.imagePositionPatients = new Point3f[depth];
            this.imageOrientationPatients = new Vector3f[depth][];
            this.descriptions = new String[depth];
            this.htmlDescriptions = new String[depth];

            // get the slice positions
            for (int i = 0; i < depth; i++) {
                this.imagePositionPatients[i] = image.getImagePositionPatient(i);
                this.imageOrientationPatients[i] = image.getImageOrientationPatient(i);
                // The per-slice geometry is passed on only when both the position and the
                // orientation are known.
                if (this.imagePositionPatients[i] != null && this.imageOrientationPatients[i] != null) {
                    ImageUtils.setOrientationPositionRadiological(this.imageOrientationPatients[i],
                        this.imagePositionPatients[i],
                        imageWidth,
                        imageHeight,
                        this.pixelSpacingX,
                        this.pixelSpacingY);
                }
                this.descriptions[i] = image.getDescription(i);
                this.htmlDescriptions[i] = image.getHTMLDescription(i);
            }

            this.imagePositionPatient = image.getImagePositionPatient();
            this.imageOrientationPatient = image.getImageOrientationPatient();
            if (this.imagePositionPatient != null && this.imageOrientationPatient != null)
                ImageUtils.setOrientationPositionRadiological(this.imageOrientationPatient,
                    this.imagePositionPatient,
                    imageWidth,
                    imageHeight,
                    this.pixelSpacingX,
                    this.pixelSpacingY);
        } catch (OutOfMemoryError ex) {
            throw new InvalidImageException("not enough memory to load this image");
        }

        // A 1x1 byte image with one zero pixel and a display range of 0 to 1, honouring the
        // inverted flag.
        this.blankSlice = ViewableSlice.createWithMode(zeroBytes,
            PixelDataType.BYTE,
            colourMapping,
            1,
            1,
            0,
            (ComplexMode)null);
        this.blankSlice.setDisplayRangeInverted(0.0, 1.0, inverted);

        // finally, initialise the default display
        this.computeHistogram();

        this.autoWindow(true);

        this.resetProfileLocation();

        if (this.displayFrame != null) {
            this.initCursor();
            if (this.displayFrame.orthogonalViewsDialog != null)
                this.displayFrame.orthogonalViewsDialog.setSelectedPlane(image.getMostLikePlane());
            this.updateMPRCuboid();
            if (this.displayFrame instanceof MainDisplayFrame)
                ((MainDisplayFrame)this.displayFrame).refreshRoiToolkitState();
        }

        // Picks the starting slice. With 7 total slices, MIDDLE gives 3 and LAST gives 6. Any
        // other setting leaves no slice selected.
        switch (MainDisplayFrame.getInitialSlice()) {
            case FIRST:
                this.selectedSlice = 0;
                break;
            case MIDDLE:
                this.selectedSlice = this.getTotalNSlices() / 2;
                break;
            case LAST:
                this.selectedSlice = this.getTotalNSlices() - 1;
                break;
            default:
                this.selectedSlice = null;
                break;
        }

        // These final fields, and the ones that follow, are still null while the earlier calls in
        // this constructor run.
        this.title = image.getTitle();
        this.patientName = image.getPatientName();
        this.patientID = image.getPatientID();
        this.patientDoB = image.getPatientDoB();
        this.patientSex = image.getPatientSex();
        this.patientPosition = image.getPatientPosition();
        this.bodyPart = image.getBodyPart();
        this.laterality = image.getLaterality();
        this.modality = image.getModality();
        this.studyID = image.getStudyID();
        this.scanDate = image.getScanDate();
        this.seriesNumber = image.getSeriesNumber();
        this.seriesDescription = image.getSeriesDescription();
        this.mostLikePlane = image.getMostLikePlane();
        this.pulseSequence = image.getPulseSequence();
        this.scanningSequence = image.getScanningSequence();
        this.sequenceVariant = image.getSequenceVariant();
        this.scanTR = image.getScanTR();
        this.scanTE = image.getScanTE();
        this.saturationFreqOffsetPPM = image.getSaturationFreqOffsetPPM();
        // Per-index echo times are read only when no single TE is known. They are sized by frames
        // if there are several, else by slices if there are several, else left null.
        if (this.scanTE == null) {
            if (this.layoutCount > 1) {
                contrastLimits = new Float[this.layoutCount];
                for (int i = 0; i < this.layoutCount; i++)
                    contrastLimits[i] = image.getScanTE(i);
            } else if (this.depth > 1) {
                contrastLimits = new Float[this.depth];
                for (int i = 0; i < this.depth; i++)
                    contrastLimits[i] = image.getScanTE(i);
            } else {
                contrastLimits = null;
            }
        } else {
            contrastLimits = null;
        }
        // Same rule as the echo times: a per-index array only when no single value is known.
        if (this.saturationFreqOffsetPPM == null) {
            if (this.layoutCount > 1) {
                this.saturationFreqOffsetPPMs = new Float[this.layoutCount];
                for (int i = 0; i < this.layoutCount; i++)
                    this.saturationFreqOffsetPPMs[i] = image.getSaturationFreqOffsetPPM(i);
            } else if (this.depth > 1) {
                this.saturationFreqOffsetPPMs = new Float[this.depth];
                for (int i = 0; i < this.depth; i++)
                    this.saturationFreqOffsetPPMs[i] = image.getSaturationFreqOffsetPPM(i);
            } else {
                this.saturationFreqOffsetPPMs = null;
            }
        } else {
            this.saturationFreqOffsetPPMs = null;
        }
        this.scanTI = image.getScanTI();
        this.echoTrainLength = image.getEchoTrainLength();
        this.flipAngle = image.getFlipAngle();

        this.frameOfReferenceUID = image.getFrameOfReferenceUID();
        this.controlPanel = image.getRescaleUnits();
        this.intensityRescale = image.getIntensityRescale();
    }

    /**
     * Computed lazily under the lock. A failure to compute surfaces as an InternalError.
     */
    Histogram getHistogram() {
        try {
            synchronized (this.lock) {
                if (this.histogram == null)
                    this.computeHistogram();
                return this.histogram;
            }
        } catch (InvalidImageException ex) {
            throw new InternalError(ex.getMessage(), ex);
        }
    }

    @Override
    public Double getMin() {
        return this.getHistogram().getHistoMin();
    }

    @Override
    public Double getMax() {
        // Returns the largest value the histogram can bin for this data type, which may differ
        // from the largest pixel value.
        return this.getHistogram().getMaxBinnableValue(this.pixelDataType);
    }

    // ReadableImage interface methods

    @Override
    public Object getPix(boolean applyInversion) {
        // The flag has no effect here; the same stored pixels are returned.
        return this.getPix();
    }

    /**
     * Returns the stored pixels.
     */
    @Override
    public Object getStoredPix() {
        return this.getPix();
    }

    /**
     * Gets the entire stored data object.
     */
    @Override
    public Object getPix() {
        return this.pixArray.__getPix();
    }

    /**
     * Gets a sub-region of the stored data object.
     *
     * @param offsets array the same size as the image dimension, specifying offsets
     * @param sizes   array the same size as the image dimension, specifying sizes
     */
    @Override
    public Object getPix(int[] offsets, int[] sizes) {
        return this.pixArray.getPutPix(null, offsets, sizes, PixelOp.GET);
    }

    @Override
    public Object getPix(Object buffer, int[] offsets, int[] sizes) {
        return this.pixArray.getPutPix(buffer,
            offsets,
            sizes,
            PixelOp.GET);
    }

    @Override
    public Object getPix(int[] offsets) {
        return this.pixArray.getPutPix(null, offsets, PixelOp.GET);
    }

    @Override
    public PixelDataType getPresentationPixelDataType() {
        return this.getStoredPixelDataType();
    }

    @Override
    public PixelDataType getStoredPixelDataType() {
        return this.pixelDataType;
    }

    @Override
    public int getNDim() {
        return this.nDim;
    }

    @Override
    public int[] getDims() {
        // Returns a copy, so callers cannot alter the stored dimensions.
        return Arrays.copyOf(dimensions, dimensions.length);
    }

    @Override
    public int getNCols() {
        return this.imageWidth;
    }

    @Override
    public int getNRows() {
        return this.imageHeight;
    }

    @Override
    public int getNSlices() {
        return this.depth;
    }

    @Override
    public int getNFrames() {
        return this.layoutCount;
    }

    @Override
    public int getTotalNSlices() {
        // Multiplies every dimension except the last two (rows, columns). For example, dims {3,
        // 20, 256, 256} give 60.
        int nDim = this.getNDim();
        int[] dims = this.getDims();
        int count = 1;
        for (int i = 0; i < nDim - 2; i++)
            count *= dims[i];
        return count;
    }

    @Override
    public float getPixelXSize() {
        return this.pixelSpacingX;
    }

    @Override
    public float getPixelYSize() {
        return this.pixelSpacingY;
    }

    @Override
    public float getPixelZSize() throws ParameterNotSetException {
        return this.pixelSpacingZ;
    }

    /**
     * Transforms a point in image pixel coordinates to the coordinates of ROIs, in mm from the
     * image centre.
     *
     * @param point the point in pixels.
     * @return the point in mm.
     */
    Point2D.Double transformPoint(final Point2D.Double point) {
        return new Point2D.Double(ROI.pixPosToMm(point.getX(), this.imageWidth, this.pixelSpacingX),
                                  ROI.pixPosToMm(point.getY(), this.imageHeight, this.pixelSpacingY));
    }

    /**
     * Throws rather than guessing when the time between frames was not available at load.
     */
    @Override
    public float getTimeBetweenFrames() throws ParameterNotSetException {
        if (this.sliceOffset != null)
            return this.sliceOffset.floatValue();
        else
            throw new ParameterNotSetException("time between frames is not known");
    }

    @Override
    public Float getSliceThickness() {
        return this.sliceThickness;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getPatientName() {
        return this.patientName;
    }

    @Override
    public String getPatientID() {
        return this.patientID;
    }

    @Override
    public Date getPatientDoB() {
        return this.patientDoB;
    }

    @Override
    public PatientSex getPatientSex() {
        return this.patientSex;
    }

    @Override
    public String getStudyID() {
        return this.studyID;
    }

    @Override
    public Date getScanDate() {
        return this.scanDate;
    }

    @Override
    public MostLikePlane getMostLikePlane() {
        return this.mostLikePlane;
    }

    @Override
    public Point3f getImagePositionPatient() {
        // Returns a new point, or null when the position is unknown.
        if (this.imagePositionPatient != null)
            return new Point3f(this.imagePositionPatient);
        else
            return (Point3f)null;
    }

    @Override
    public Point3f getImagePositionPatient(int index) {
        // When there are more total slices than depth, the index wraps onto the volume. With depth
        // 20 and index 45, slice 5 is used.
        if (this.getTotalNSlices() > this.depth)
            index = index % this.depth;

        if (this.imagePositionPatients[index] != null)
            return new Point3f(this.imagePositionPatients[index]);
        else
            return (Point3f)null;
    }

    @Override
    public Vector3f[] getImageOrientationPatient() {
        if (this.imageOrientationPatient != null) {
            Vector3f[] vectors = new Vector3f[this.imageOrientationPatient.length];
            for (int i = 0; i < this.imageOrientationPatient.length; i++) {
                if (this.imageOrientationPatient[i] != null)
                    vectors[i] = new Vector3f(this.imageOrientationPatient[i]);
            }
            return vectors;
        } else
            return (Vector3f[])null;
    }

    @Override
    public Vector3f[] getImageOrientationPatient(int index) {
        // Wraps the index onto the volume, as for the slice positions.
        if (this.getTotalNSlices() > this.depth)
            index = index % this.depth;

        if (this.imageOrientationPatients[index] != null) {
            Vector3f[] vectors = new Vector3f[this.imageOrientationPatients[index].length];
            for (int j = 0; j < this.imageOrientationPatients[index].length; j++) {
                if (this.imageOrientationPatients[index][j] != null)
                    vectors[j] = new Vector3f(this.imageOrientationPatients[index][j]);
            }
            return vectors;
        } else
            return (Vector3f[])null;
    }

    @Override
    public PatientPosition getPatientPosition() {
        return this.patientPosition;
    }

    @Override
    public Modality getModality() {
        return this.modality;
    }

    @Override
    public BodyPart getBodyPart() {
        return this.bodyPart;
    }

    @Override
    public Laterality getLaterality() {
        return this.laterality;
    }

    @Override
    public String getPulseSequence() {
        return this.pulseSequence;
    }

    @Override
    public ScanningSequence getScanningSequence() {
        return this.scanningSequence;
    }

    @Override
    public SequenceVariant getSequenceVariant() {
        return this.sequenceVariant;
    }

    @Override
    public Integer getSeriesNumber() {
        return this.seriesNumber;
    }

    @Override
    public String getSeriesDescription() {
        return this.seriesDescription;
    }

    @Override
    public Float getScanTR() {
        return this.scanTR;
    }

    @Override
    public Float getScanTE() {
        return this.scanTE;
    }

    @Override
    public Float getScanTE(int index) {
        // Returns null when there is no per-index array or no value at that index. An index past
        // the array length throws.
        if (this.contrastLimits != null && this.contrastLimits[index] != null)
            return this.contrastLimits[index];
        else
            return (Float)null;
    }

    @Override
    public Float getSaturationFreqOffsetPPM() {
        return this.saturationFreqOffsetPPM;
    }

    @Override
    public Float getSaturationFreqOffsetPPM(int index) {
        if (this.saturationFreqOffsetPPMs != null && this.saturationFreqOffsetPPMs[index] != null)
            return this.saturationFreqOffsetPPMs[index];
        else
            return (Float)null;
    }

    @Override
    public Float getScanTI() {
        return this.scanTI;
    }

    @Override
    public Integer getEchoTrainLength() {
        return this.echoTrainLength;
    }

    @Override
    public Float getFlipAngle() {
        return this.flipAngle;
    }

    @Override
    public Float getSliceDWbValue(int index) {
        if (this.dwbValues != null && this.dwbValues[index] != null)
            return this.dwbValues[index];
        else
            return (Float)null;
    }

    /**
     * Reads the same array as getSliceDWbValue.
     */
    @Override
    public Float getFrameDWbValue(int index) {
        if (this.dwbValues != null && this.dwbValues[index] != null)
            return this.dwbValues[index];
        else
            return (Float)null;
    }

    @Override
    public Vector3f getSliceDWGradientVector(int index) {
        if (this.dwGradientVectors != null && this.dwGradientVectors[index] != null)
            return new Vector3f(this.dwGradientVectors[index]);
        else
            return (Vector3f)null;
    }

    @Override
    public Vector3f getFrameDWGradientVector(int index) {
        if (this.dwGradientVectors != null && this.dwGradientVectors[index] != null)
            return new Vector3f(this.dwGradientVectors[index]);
        else
            return (Vector3f)null;
    }

    @Override
    public float[] getSliceDWBMatrix(int index) {
        if (this.coordinates != null && this.coordinates[index] != null)
            return Arrays.copyOf(this.coordinates[index], this.coordinates[index].length);
        else
            return (float[])null;
    }

    /**
     * Returns a copy of the stored matrix, or null.
     */
    @Override
    public float[] getFrameDWBMatrix(int index) {
        if (this.coordinates != null && this.coordinates[index] != null)
            return Arrays.copyOf(this.coordinates[index], this.coordinates[index].length);
        else
            return (float[])null;
    }

    @Override
    public Float getSliceTriggerDelayMS(int index) {
        if (this.levels != null && this.levels[index] != null)
            return this.levels[index];
        else
            return (Float)null;
    }

    @Override
    public Float getFrameTriggerDelayMS(int index) {
        if (this.levels != null && this.levels[index] != null)
            return this.levels[index];
        else
            return (Float)null;
    }

    @Override
    public RescaleUnits getRescaleUnits() {
        return this.controlPanel;
    }

    @Override
    public float[] getIntensityRescale() {
        if (this.intensityRescale != null)
            return Arrays.copyOf(this.intensityRescale, this.intensityRescale.length);
        else
            return (float[])null;
    }

    @Override
    public Uid getFrameOfReferenceUID() {
        return this.frameOfReferenceUID;
    }

    /**
     * Gets a slice of the data.
     *
     * @param sliceNumber number in the range 0..totalNSlices-1
     * @return a byte[], short[], etc., depending on the data type
     */
    @Override
    public Object getSlice(int sliceNumber) {
        return this.pixArray.getPutSlice(null, sliceNumber, PixelOp.GET);
    }

    /**
     * Gets a slice of the data.
     *
     * @param buffer the buffer to use for the requested slice, or null
     * @return a byte[], short[], etc., depending on the data type
     */
    @Override
    public Object getSlice(Object buffer, int sliceNumber) {
        return this.pixArray.getPutSlice(buffer, sliceNumber, PixelOp.GET);
    }

    /**
     * The stored pixels are replaced first, then the slice caches are dropped, and only then is
     * the slice redrawn, so the redraw sees the new data.
     */
    @Override
    public void setPixels(Object pixels, int sliceNumber, boolean findContrast) {
        this.pixArray.getPutSlice(pixels, sliceNumber, PixelOp.PUT);
        this.slices[sliceNumber].invalidateCaches();
        this.refreshSlice(sliceNumber, findContrast, findContrast);
    }

    /**
     * Gets the minimum pixel value.
     *
     * @param mode the complex presentation mode (e.g. PHASE).
     */
    double getMinPixelValue(ComplexMode mode) {
        // Phase is always shown over -pi to pi, and UBYTE over 0 to 255, without computing a
        // histogram.
        if (this.pixelDataType.isComplex() && mode == ComplexMode.PHASE)
            return -Math.PI;
        else if (this.pixelDataType == PixelDataType.UBYTE)
            return 0.0;

        try {
            synchronized (this.lock) {
                // computeHistogram fills cachedValues with the minimum at index 0 and the maximum
                // at index 1.
                if (this.cachedValues == null)
                    this.computeHistogram();

                return this.cachedValues[0];
            }
        } catch (InvalidImageException ex) {
            throw new InternalError(ex.getMessage(), ex);
        }
    }

    /**
     * Gets the maximum pixel value.
     *
     * @param mode the complex presentation mode (e.g. PHASE).
     */
    double getMaxPixelValue(ComplexMode mode) {
        if (this.pixelDataType.isComplex() && mode == ComplexMode.PHASE)
            return Math.PI;
        else if (this.pixelDataType == PixelDataType.UBYTE)
            return 255.0;

        try {
            synchronized (this.lock) {
                if (this.cachedValues == null)
                    this.computeHistogram();

                return this.cachedValues[1];
            }
        } catch (InvalidImageException ex) {
            throw new InternalError(ex.getMessage(), ex);
        }
    }

    /**
     * Gives the value at a fraction of the distribution. The selected slice is used if there is
     * one, otherwise the whole-image cumulative histogram.
     */
    double getDisplayValue(double fraction) {
        if (this.hasSelectedSlice()) {
            ComplexMode mode = ComplexMode.DEFAULT_COMPLEX_MODE;
            if (this.displayFrame != null)
                mode = this.displayFrame.complexMode;
            return this.slices[this.selectedSlice].getPercentile(fraction, mode);
        } else {
            try {
                synchronized (this.lock) {
                    if (this.cumulativeHistogram == null)
                        this.computeHistogram();
                }
                return ViewableImage.valueAtFraction(fraction, this.cumulativeHistogram, this.pixelDataType);
            } catch (InvalidImageException ex) {
                throw new InternalError(ex.getMessage(), ex);
            }
        }
    }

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
            this.displayFrame.controlPanel.resetContrast(this.cachedValues[0], this.cachedValues[1], this.pixelDataType);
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
        this.cumulativeHistogram = this.histogram.getCumulativeHistogram();
        // After this step the cumulative counts run up to exactly 1, which valueAtFraction relies
        // on when it compares counts with a fraction.
        this.cumulativeHistogram.scale(1.0 / cumulativeHistogram.getCount(cumulativeHistogram.getNBins() - 1)); // normalise to 1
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
        Rectangle clipRect = graphics.getClipBounds();
        try {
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
                        ((MainDisplayFrame) this.displayFrame).controlPanel.updateButtonStates();
                        ((MainDisplayFrame) this.displayFrame).refreshSliceSelection();
                    }
                    if ((this.displayFrame.profilesDialog != null) && (this.displayFrame.profilesDialog.isVisible())) {
                        ViewableImage viewableImage = this.displayFrame.getViewableImage();
                        if (viewableImage != null) {
                            viewableImage.updateProfileData(this.displayFrame.profilesDialog);
                        }
                    }
                    if ((this.displayFrame.imageStatsDialog != null) && this.displayFrame.imageStatsDialog.isVisible()) {
                        this.displayFrame.imageStatsDialog.refreshStats();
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
                        int layerCount = this.displayFrame.imageOverlayDialog.getPanelCount();
                        for (int layer = 0; layer < layerCount; layer++) {
                            try {
                                ViewableSlice slice2 = this.displayFrame.imageOverlayDialog.getPanel(layer).getOverlayImage(this.imageWidth,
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
                    // The deleted-ROI and ROI overlay flags stay false unless the frame is a
                    // MainDisplayFrame.
                    boolean drawDeletedROIs = false;
                    boolean showROIs = false;
                    if (this.displayFrame != null) {
                        if (this.displayFrame instanceof MainDisplayFrame) {

                            drawDeletedROIs = ((MainDisplayFrame) this.displayFrame).isShowingDeleted();
                            showROIs = ((MainDisplayFrame) this.displayFrame).roiToolkit != null && ((MainDisplayFrame) this.displayFrame).roiToolkit.isEditMode();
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
                                drawDeletedROIs,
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
                                LinkState$LinkStateButton$Main.getSharedState().isLinked() &&
                                ROILockButton.isLocked()) {
                            for (MainDisplayFrame frame : ((MasterMainDisplayFrame) this.displayFrame).frames) {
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
                                    } else if (frame.isRoiLinkEnabled()) {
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
                                    frame.refreshSlice(sliceNumber, true);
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
            // The clip in force on entry is restored and the message is shown in the status line;
            // the rest of the paint is skipped.
            graphics.setClip(clipRect);
            if (displayFrame != null) {
                this.displayFrame.showStatus(e.getMessage());
            }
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
                        ((MainDisplayFrame)this.displayFrame).applySlice(slice);
                    } else {
                        ((MainDisplayFrame)this.displayFrame).applySlice((Integer) null);
                    }
                }

                if (clearOther) { // clear anything else selected
                    if (displayFrame instanceof MainDisplayFrame) {
                        ((MainDisplayFrame)displayFrame).controlPanel.updateMagLinkState();
                        // ROIs are unselected on every slice except the newly selected one. This
                        // is skipped when no slice is selected.
                        if (this.selectedSlice != null) {
                            for (int i = 0; i < this.selectedSlice; i++)
                                this.slices[i].setROIsSelected(false, true);
                            for (int i = this.selectedSlice + 1; i < this.getTotalNSlices(); i++)
                                this.slices[i].setROIsSelected(false, true);
                        }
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
            ((MainDisplayFrame)this.displayFrame).applySlice(slice);
        } else {
            this.repaintSelectedSlice();
        }
    }

    /**
     * Selects a slice, as a DisplayableImage. A slice number out of range leaves the selection
     * unchanged.
     *
     * @param sliceNumber the slice to select, counted from 0.
     */
    @Override
    public void setSelectedSlice(int sliceNumber) {
        try {
            this.setSelectedSlice(Integer.valueOf(sliceNumber));
        } catch (com.velsavia.imagedisplay.NoSliceSelectedException e) {
            // out of range: nothing is selected anew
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
                this.displayFrame.updateDisplay();
            }
        }

        if (this.displayFrame != null) {
            if ((this.displayFrame.profilesDialog != null) && (this.displayFrame.profilesDialog.isVisible())) {
                updateProfileData(this.displayFrame.profilesDialog);
            }
            refreshOrthogonalViews(false);

            if (this.displayFrame instanceof MainDisplayFrame) {
                ((MainDisplayFrame) this.displayFrame).refreshSliceSelection();
                if (this.displayFrame.infoViewerFrame instanceof MainInfoViewerFrame && this.selectedSlice != null) {
                    ((MainInfoViewerFrame) this.displayFrame.infoViewerFrame).showSliceInfo(this.selectedSlice, this.getDescription(this.selectedSlice));
                }
            }
            if ((this.displayFrame.imageStatsDialog != null) && this.displayFrame.imageStatsDialog.isVisible()) {
                this.displayFrame.imageStatsDialog.refreshStats();
            }
            if (this.selectedSlice != null) {
                // Slices are shown to the user numbered from 1.
                this.displayFrame.showStatus("slice " + Integer.toString(this.selectedSlice.intValue() + 1) + " selected");
            } else {
                this.displayFrame.showStatus("no slice selected");
            }
        }
    }

  /**
   * Repaints the area of the display occupied by the selected slice.
   */
  void repaintSelectedSlice() {
    Integer selectedSlice = this.getSelectedSlice();
    if (selectedSlice != null) {
      // When sliceRectangle gives null, nothing is repainted.
      Rectangle rectangle = this.sliceRectangle(selectedSlice);
      if (rectangle != null) {
        this.displayFrame.scrollableDisplay.getLayoutPanel().repaint(rectangle);
      }
    }
  }

  /**
   * Gets the selected slice.
   *
   * @return a null Integer object if no slice has been selected, else the slice number, zero-offset.
   */
  @Override
  public Integer getSelectedSlice() {
      /* check selectedSlice is valid */
    if (this.selectedSlice != null) {
      // A stored selection outside [0, totalNSlices) is reported as no selection.
      if (this.selectedSlice >= 0 && this.selectedSlice < this.getTotalNSlices()) {
        return this.selectedSlice;
      }
    }

    return null;
  }

  /**
   * Gets the display range.
   *
   * @return array of doubles with the [0] entry minValue, and the [1] entry maxValue,
   * or null if min and max are not uniform across all slices.
   */
  double[] getDisplayRange() {
    double[] returnArray = null;
    if (this.hasSelectedSlice()) {
      int s = this.selectedSlice;
      if (s < this.getTotalNSlices() && s >= 0) {
        returnArray = new double[]{this.slices[s].getDisplayMin(), this.slices[s].getDisplayMax()};
      }
    }
    else {  // no selected slice
      // With no selection, a range is returned only if every slice shares it, and slice 0 stands
      // for all of them.
      if (this.hasUniformRange()) {   // all slices have the same min and max range
        returnArray = new double[]{this.slices[0].getDisplayMin(), this.slices[0].getDisplayMax()};
      }
    }

    return returnArray;
  }

  /**
   * Calculates an optimal display range for the images.
   *
   * @param allSlices if true, set the same window for all slices; if false, set window from selected slice if selected.
   */
  void autoWindow(boolean allSlices) {
    double minValue, maxValue;
    // Colour images always get 0 to 255 and binary images 0 to 1, with no histogram lookup.
    if (this.pixelDataType.isColourType()) {
      minValue = 0D;
      maxValue = 255D;
    } else if (this.pixelDataType == PixelDataType.BINARY) {
      minValue = 0D;
      maxValue = 1D;
    }
    else {  // not a colour image or binary
      // Phase mode is only honoured when a display frame exists.
      if (this.pixelDataType.isComplex() && this.displayFrame != null && this.displayFrame.complexMode == ComplexMode.PHASE) {  // phase mode
        minValue = -Math.PI;
        maxValue = Math.PI;
      } else {  // not phase mode
        /*
         * The window spans the 2% to 98% points of the pixel value distribution.
         *
         * If the median is zero, extend the window at the higher end.
         */
        minValue = this.getDisplayValue(0.02D);
        maxValue = this.getDisplayValue(0.98D);
        // If at least half the pixels give a display value of zero, the upper limit moves to the
        // 99.9% point. Otherwise the 98% point could leave the window too narrow.
        if (this.getDisplayValue(0.5D) == 0D) {
          maxValue = this.getDisplayValue(0.999D);
        }

        // round the min and max values for integer type images
        if (this.pixelDataType.isIntegerType() || this.pixelDataType == PixelDataType.UINT || this.pixelDataType == PixelDataType.LONG ||
            this.pixelDataType == PixelDataType.ULONG) {
          // Math.round rounds halves upward: 12.5 gives 13 and −2.5 gives −2. The long result is
          // widened back to double.
          minValue = Math.round(minValue);
          maxValue = Math.round(maxValue);
        }

        // If rounding collapses the window to one value, max is raised by 1 so the range is not
        // zero-width. This happens only while max is still below the largest binnable value. With
        // no histogram, the window stays zero-width.
        if (maxValue == minValue) {
          Histogram hist = this.getHistogram();
          if (hist != null) {
            if (maxValue < hist.getMaxBinnableValue(this.pixelDataType)) {
              maxValue = maxValue + 1D;
            }
          }
        }
      }
    }
    /* now set the window in the slices */
    this.setRangeInSlices(minValue, maxValue, allSlices);
  }

  /**
   * Sets minimum and maximum display values for the image data.
   *
   * @param min minimum value.
   * @param max maximum value.
   */
  void setRange(double min, double max) {
    this.setRangeInSlices(min, max, false);   // single slice, if there is one

    return;
  }

  /**
   * Sets minimum and maximum display values for one or more slices.
   * If no slice is selected, minValue and maxValue are set in all slices.
   *
   * @param min       minimum value.
   * @param max       maximum value.
   * @param allSlices if true, set the same window for all slices; if false, set window from selected slice if selected.
   */
  void setRangeInSlices(double min, double max, boolean allSlices) {
    // These fields keep the last requested range, whichever slices actually received it.
    this.minValue = min;
    this.displayZoom = max;
    int totalNSlices = this.getTotalNSlices();
    // A stored selection beyond the last slice is treated as no selection, so every slice gets the
    // range.
    if (this.selectedSlice == null || allSlices || this.selectedSlice >= totalNSlices) {  // no slice selected, or all slices should be set
      for (int i = 0; i < totalNSlices; i++) {   // set minValue and maxValue for each slice
        this.slices[i].setDisplayRange(min, max);
      }
    }
    else {   // set min and max range for single selected slice
      if (this.selectedSlice < totalNSlices) {   // actually have a slice
        this.slices[this.selectedSlice].setDisplayRange(min, max);
      }
    }
  }

  /**
   * Sets the x and y offsets of the display values.
   * Both values are rounded to a multiple of 1/131072 before they are applied.
   *
   * @param halfX     the x offset.
   * @param zoom      the y offset.
   * @param allSlices if true set the offsets for every viewable slice in the image.
   *                  Otherwise just set the offsets for the selected slice.
   */
  void setDisplayRange(double halfX, double zoom, boolean allSlices) {
    // Offsets are snapped to multiples of 1/131072 (2^-17), so requests within about 1/262144 of
    // each other store the same value. For example, 0.3 × 131072 = 39321.6, which rounds to 39322,
    // giving 39322/131072 ≈ 0.3000031.
    halfX = Math.round(halfX * 131072D) / 131072D;
    zoom = Math.round(zoom * 131072D) / 131072D;

    if (this.hasSelectedSlice() && !allSlices) {   // just set the currently selected slice
      this.slices[this.selectedSlice].setOffsetX(halfX);
      this.slices[this.selectedSlice].setOffsetY(zoom);
    }
    else {   // set all slices
      int totalNSlices = this.getTotalNSlices();
      for (int i = 0; i < totalNSlices; i++) {
        this.slices[i].setOffsetX(halfX);
        this.slices[i].setOffsetY(zoom);
      }
    }
    this.refreshOrthogonalViews(false);
  }

  /**
   * Determines if there is a selected slice in this ViewableImage.
   *
   * @return true if a slice has been selected, otherwise false.
   */
  boolean hasSelectedSlice() {
      /* check selectedSlice is valid */
    if (this.selectedSlice != null) {
      if (this.selectedSlice >= 0 && this.selectedSlice < this.getTotalNSlices()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Investigates whether the currently active slice index can be shifted by a certain interval.
   *
   * @param n The net number of slices the displayed image should be shifted by.
   * @return true if the interval for shifting the active slice number is acceptable.
   */
  boolean canShiftSlice(int n) {
    // Only the new window start must lie in [0, totalNSlices − 1]. The rest of the window may run
    // past the last slice. With 10 slices, a start of 8 can still shift by 1 to 9.
    if (this.sliceIndex + n < 0) {
      return false;
    }
    else if (this.sliceIndex + n >= this.getTotalNSlices()) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Shifts the displayed image slice by a certain interval.
   *
   * @param n The net number of slices the displayed image should be shifted by.
   * @return true if active slice shift has been performed successfully.
   */
  boolean shiftSlice(int n) {
    // The window start moves even when there is no layout. The selection and ROI deselection below
    // are updated only when a layout exists.
    if (this.canShiftSlice(n)) {
      int deltaN = n;   // keep original n for use later

        /* shift slice index */
      this.sliceIndex += deltaN;

        /* shift selected slice, if it exists */
      if (this.layout != null) {
        int nPanes = this.layout.getPaneCount();
        // In single-pane mode the selection follows the window start.
        if (nPanes == 1) {  // if single pane mode, selected slice = sliceIndex
          this.selectedSlice = this.sliceIndex;
        }
        else {
          if (this.selectedSlice != null) {
            // In multi-pane mode the selection moves by the same amount, clamped to [0,
            // totalNSlices − 1].
            if (this.selectedSlice + deltaN < 0) {
              this.selectedSlice = 0;
            }
            else if (this.selectedSlice + deltaN >= this.getTotalNSlices()) {
              this.selectedSlice = this.getTotalNSlices() - 1;
            }
            else {
              this.selectedSlice += deltaN;
            }
          }
        }

        /* deselect ROIs in slices that have left the window */
        if (deltaN > 0) {  // shifting to a higher slice number
          // When shifting up, the deltaN slices before the new window start have left the window.
          // For example, if sliceIndex goes from 4 to 6, slices 4 and 5 are deselected.
          for (int i = this.sliceIndex - deltaN; i < this.sliceIndex; i++)
          {
            this.slices[i].setROIsSelected(false, true);
          }
        }
        else {  // shifting to a lower slice number
          // When shifting down by |deltaN|, the slices that leave are the |deltaN| slices just
          // past the new window end. With 4 panes and sliceIndex going from 6 to 4, slices 8 and 9
          // are deselected. The bound check is needed because the window can run past the last
          // slice.
          for (int i = this.sliceIndex + nPanes; i < this.sliceIndex + nPanes - deltaN; i++)
          {
            if (i < this.slices.length) {
              this.slices[i].setROIsSelected(false, true);

            }
          }
        }

      }
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Gets the index of the slice at a Point in the display.
   *
   * @param p the point in the image display.
   * @return the index of the slice at p, zero-offset.
   * @throws SliceOutOfRangeException if the point is outside a slice
   */
  int getSliceAt(Point p) throws SliceOutOfRangeException {
      /* the layout may not exist yet */
    if (this.layout != null) {
      // A zero pane width or height would make the division below fail, so such a layout maps no
      // point to a slice.
      if (this.layout.getPaneWidth() != 0 && this.layout.getPaneHeight() != 0) {
        int rows = this.layout.getRows();
        int cols = this.layout.getCols();
        int x = 0;
        int y = 0;

        x = (int) p.getX();
        int col = 0;
        if (this.layout.getPaneWidth() > 0) {
          col = (x - this.layout.getInsetLeft()) / this.layout.getPaneWidth();
        }
        // The sign test is needed because Java integer division truncates toward zero. With inset
        // 10 and pane width 100, x = 5 gives (5 − 10)/100 = 0, which would wrongly land in column
        // 0 without this check.
        if (x - this.layout.getInsetLeft() < 0 || col >= cols) {
          throw new SliceOutOfRangeException();
        }
        y = (int) p.getY();
        int row = 0;
        if (this.layout.getPaneHeight() > 0) {
          row = (y - this.layout.getInsetTop()) / this.layout.getPaneHeight();
        }
        if (y - this.layout.getInsetTop() < 0 || row >= rows) {
          throw new SliceOutOfRangeException();
        }
          /* convert row and col to the slice number */
        int sliceNumber = row * cols + col + this.sliceIndex;
          /* check the slice number is valid */
        if (sliceNumber < this.getTotalNSlices()) {
          // Panes are numbered row by row from the window start. With 3 columns, row 1, column 2
          // and sliceIndex 6, the result is 1 × 3 + 2 + 6 = 11. A pane past the last slice falls
          // through to the exception below.
          return sliceNumber;
        }
      }
    }

    throw new SliceOutOfRangeException();
  }

  /**
   * Gets the value of a pixel.
   *
   * @param p The pixel, in image coordinates.
   * @param sliceNumber The number of the slice, zero-offset.
   * @param complexMode The complex mode (if the pixel is complex).
   */
  double getValueAt(Point2D p, int sliceNumber, ComplexMode complexMode) throws SliceOutOfRangeException {
    if (sliceNumber >= 0 && sliceNumber < this.getTotalNSlices()) {
      // Casting truncates toward zero, so a coordinate in (−1, 0) is read as column or row 0.
      int x = (int) p.getX();
      int y = (int) p.getY();
      if (x >= 0 && x < this.imageWidth && y >= 0 && y < this.imageHeight) {
        return this.slices[sliceNumber].getPixelValue(x, y, complexMode);
      }
    }

    throw new SliceOutOfRangeException();
  }

  /**
   * Gets the raw pixel value at a Point2D in the ViewableImage.
   *
   * @param p the Point2D
   * @param sliceNumber the slice number, zero offset
   * @return the raw pixel value.
   * @throws SliceOutOfRangeException if the slice number or the point is out of range
   */
  Object getPixelAt(Point2D p, int sliceNumber) throws SliceOutOfRangeException {
    if (sliceNumber >= 0 && sliceNumber < this.getTotalNSlices()) {
      int x = (int) p.getX();
      int y = (int) p.getY();
      if (x >= 0 && x < this.imageWidth && y >= 0 && y < this.imageHeight) {
        return this.slices[sliceNumber].getRawPixel(x, y);
      }
    }

    throw new SliceOutOfRangeException();
  }

  /**
   * Sets the pixels at the specified slice and co-ordinates.
   * A set of new pixel values for a slice are applied to the image data.
   *
   * @param pts     the points at which the pixel values must be changed.
   * @param refresh if true, refresh the display
   * @throws SliceOutOfRangeException if the slice is invalid
   */
  void setPixels(TreeSet<Pixel> pts, boolean refresh)
          throws SliceOutOfRangeException {
    final int totalNSlices = this.getTotalNSlices();
    // Pixels are grouped by slice. Each pass takes the slice of the first remaining entry, moves
    // every entry of that slice into a list and nulls it out, then applies the list in a single
    // call. Because of this, entries for one slice need not be adjacent in the set's order. An
    // empty set does nothing.
    final Pixel[] pointArray = pts.toArray(new Pixel[0]);
    int i = 0;
    while (i < pointArray.length) {
      int slice = pointArray[i].slice;
      if (slice < 0 || slice >= totalNSlices) {
        // The exception stops processing at the first bad slice. Slices already handled keep their
        // edits.
        throw new SliceOutOfRangeException(slice);
      }
      /* transfer pixels from this slice into new list */
      List<Pixel> pixels = new LinkedList<Pixel>();
      for (int j = i; j < pointArray.length; j++) {
        if (pointArray[j].slice == slice) {
          pixels.add(pointArray[j]);
          pointArray[j] = null;
        }
      }

      /* apply the pixel edits to the slice */
      this.slices[slice].applyPixelEdits(pixels, refresh);

      /* move i to the next non-empty entry */
      i++;
      // Skip the entries nulled by earlier passes, so the next pass starts on a slice not yet
      // handled.
      while (i < pointArray.length && pointArray[i] == null) {
        i++;
      }
    }
  }

  /**
   * Gets all the values in a rectangular region in a slice.
   *
   * @param slice The number of the slice, zero-offset.
   * @param x1 The x-coordinate of point 1, zero-offset.
   * @param y1 The y-coordinate of point 1, zero-offset.
   * @param x2 The x-coordinate of point 2, zero-offset.
   * @param y2 The y-coordinate of point 2, zero-offset.
   * @param complexMode The complex mode necessary to interpret complex data.
   * @return An array of doubles with the pixel values.
   */
  private double[] getValues(int slice, int x1, int y1, int x2, int y2, ComplexMode complexMode) throws SliceOutOfRangeException {
    if (slice >= 0 && slice < this.getTotalNSlices()) {
      return this.slices[slice].getValuesInRegion(x1, y1, x2, y2, complexMode);
    }
    else {
      throw new SliceOutOfRangeException();
    }
  }

  /**
   * Determines if the current selected slice lies within the current window.
   *
   * @return true if yes, false if no.
   */
  boolean isSelectedInWindow() {
    // The window is [sliceIndex, sliceIndex + groupSize). With no layout the group size is 0, so
    // this is always false.
    if (this.hasSelectedSlice() &&
            this.selectedSlice >= this.sliceIndex && this.selectedSlice < this.sliceIndex + this.getGroupSize()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Gets the start of the current window.
   *
   * @return the start of the window, zero-offset.
   */
  int getWindowStart() {
    return this.sliceIndex;
  }

  /**
   * Gets the end of the current window.
   *
   * @return the end of the window, zero-offset.
   */
  int getWindowEnd() {
    // The window end is clamped to the last slice. With sliceIndex 8, 4 panes and 10 slices, 11
    // becomes 9.
    int windowEnd = this.sliceIndex + this.getGroupSize() - 1;
    int totalnSlices = this.getTotalNSlices();
    if (windowEnd >= totalnSlices) windowEnd = totalnSlices - 1;

    return windowEnd;
  }

  /**
   * Attempt to make an ROI selection based on a mouse click
   *
   * @param p          Point in display window
   * @param toggle     toggle selection setting for ROI which was clicked on
   * @param deepSearch passed on to the slices when selecting and deselecting
   * @param shift      true if this is a shift-select, otherwise a normal select
   * @return true if an ROI selection was made
   */
  boolean selectAt(Point p, boolean toggle, boolean deepSearch, boolean shift) {
    Point2D pixelPoint;
    boolean anyChanges = false;
    List<ROI> selected;

    // Only slices in the current window are searched. The loop is bounded both by the pane count
    // and by the number of slices.
    for (int sliceNumber = this.sliceIndex; sliceNumber < this.sliceIndex + this.getGroupSize() && sliceNumber < this.getTotalNSlices(); sliceNumber++) {
      try {
          /* convert p to the pixel frame of reference in the slice at sliceNumber */
        pixelPoint = this.pointToPixel(p, sliceNumber);
      } catch (NoSliceSelectedException nsse) {
        // If the point cannot be mapped, a point far outside any image is used. No ROI is hit
        // there, but the slice is still asked to select.
        pixelPoint = new Point2D.Double(Integer.MAX_VALUE, Integer.MAX_VALUE);
      }

        /* select ROI at clicked point in slice at sliceNumber */
      selected = this.slices[sliceNumber].selectROIs(new Point((int) pixelPoint.getX(), (int) pixelPoint.getY()), toggle, deepSearch, shift);
      if (selected.size() > 0)  // something has been selected
      {
        // A non-toggle selection clears ROIs in the other slices of the window only. Slices
        // outside the window keep their state.
        if (!toggle)   // should deselect ROIs in other slices
        {
          for (int j = this.sliceIndex; j < this.sliceIndex + this.getGroupSize() && j < this.getTotalNSlices(); j++) {
            if (j != sliceNumber)   // don't deselect ROIs in the same slice as (p.x,p.y)
            {
              this.slices[j].setROIsSelected(false, deepSearch);
            }
          }
        }

        this.syncGroupStates(selected);
      }

      // The result is true if any slice in the window reported a change.
      anyChanges |= selected.size() > 0;
    }

    return anyChanges;
  }

  /**
   * Select or deselect all ROIs in the ViewableImage.
   *
   * @param select  if true, select all ROIs; if false, deselect all ROIs.
   * @param deepLoc passed on to each slice when changing the selection.
   * @return true if the selected state changed for any ROI.
   */
  boolean selectAll(boolean select, boolean deepLoc) {
    List<ROI> changedROIs;
    boolean selectionChanged = false;

    // With a slice selected and select true, only that slice ends up selected and every other
    // slice is deselected. Deselecting always applies to all slices.
    if (this.selectedSlice != null && select) {  // slice selected: only select ROIs in selectedSlice
      for (int i = 0; i < this.getTotalNSlices(); i++) {
        if (i != this.selectedSlice) {
          changedROIs = this.slices[i].setROIsSelected(false, deepLoc);
        }
        else {
          changedROIs = this.slices[i].setROIsSelected(true, deepLoc);
        }
        selectionChanged = selectionChanged || (changedROIs.size() > 0);

        this.syncGroupStates(changedROIs);
      }
    }
    else {  // no slice selected: select or deselect all ROIs
      for (int i = 0; i < this.getTotalNSlices(); i++) {
        changedROIs = this.slices[i].setROIsSelected(select, deepLoc);
        selectionChanged = selectionChanged || (changedROIs.size() > 0);

        this.syncGroupStates(changedROIs);
      }
    }
    // Here the display frame must be non-null.
    this.displayFrame.refreshDisplay();

    return selectionChanged;
  }

  /**
   * Selects an ROI in the selected slice. Has no effect if no slice is selected.
   *
   * @param n            identifies the ROI to select in the selected slice.
   * @param shiftPressed true if the shift key is pressed.
   * @return true if an ROI was selected.
   */
  boolean selectROIsInSlice(int n, boolean shiftPressed) {
    if (this.hasSelectedSlice()) {
      // The selected slice has already been checked as valid here.
      List<ROI> changedROIs = this.slices[this.selectedSlice].selectNextROI(n, shiftPressed);
      this.syncGroupStates(changedROIs);

      return changedROIs.size() > 0;
    }
    return false;
  }

  /**
   * Match the state of the given ROI to all other viewable slices.
   * If there are more than one ROI with the same group uid, their state is set to that of the given ROI.
   *
   * @param roi the ROI.
   */
  void propagateROIState(ROI roi) {
    List<ROI> changedROIs = new LinkedList<ROI>();
    changedROIs.add(roi);
    this.syncGroupStates(changedROIs);
  }

  /**
   * Sync the state between ROIs in the display that have identical groupUid's.
   *
   * @param changedROIs a list of changed ROIs.
   */
  private void syncGroupStates(List<ROI> changedROIs) {
    // Every ROI sharing a group uid, including the changed ROI itself, takes its state and has its
    // slice repainted. ROIs without a group uid are left alone. The cost is the number of changed
    // ROIs times the number of active ROIs.
    for (ROI changedROI : changedROIs) {
      Uid groupUid = changedROI.getGroupUid();
      if (groupUid != null) {
        ROIState state = changedROI.getState();
        for (ROI roi : this.getROIs()) {
          Uid thisUid = roi.getGroupUid();
          if (groupUid.equals(thisUid)) {
            roi.setState(state);
            int sliceNumber = roi.getSlice();
            this.displayFrame.refreshSlice(sliceNumber, true);
          }
        }
      }
    }
  }

  /**
   * Selects all ROIs that intersect with a given ROI.
   * This method looks in the slice to the left, and then to the right. It traverses outwards from the initial
   * ROI in both directions, adding any ROIs found to the list, and then searching from the newly added ROIs.
   *
   * @param theROI     the starting ROI.
   * @param changedROI the list of changed ROIs
   * @param worker     a MonitorWorker object to handle cancellation. May be null.
   * @return the total list of changed ROIs.
   */
  List<ROI> selectConnectedROIs(ROI theROI, List<ROI> changedROI, MonitorWorker worker) {
    List<ROI> newlyChangedROIs = new LinkedList<ROI>();   // list of newly selected ROIS
    /*
     * Process slice to the left.
     */
    int theSlice = theROI.getSlice();
    int sliceNumber = theSlice - 1;
    ROI checkROI;
    if (sliceNumber >= 0)  // there is a slice to the left
    {
      for (Object o : this.slices[sliceNumber].getActiveROIs())  // loop through ROIs in the slice to the left
      {
        checkROI = (ROI) o;
        if (!checkROI.isSelected()) {
          if (!changedROI.contains(checkROI))  // ROI hasn't been selected
          {
            if (theROI.intersects(checkROI))  // ROIs intersect
            {
              checkROI.setState(ROIState.SELECTED);
              newlyChangedROIs.add(checkROI);
            }
          }
        }
      }
      // The message uses a one-based slice number. The check happens once per neighbouring slice,
      // not once per ROI.
      if (worker != null) worker.checkCancelled("Selecting in slice " + Integer.toString(sliceNumber + 1));
    }
    /*
     * Process slice to the right
     */
    sliceNumber = theSlice + 1;  // the slice to the right
    if (sliceNumber < this.getTotalNSlices())  // there is a slice to the right
    {
      for (Object o : this.slices[sliceNumber].getActiveROIs())  // loop through ROIs in the slice to the right
      {
        checkROI = (ROI) o;
        if (!checkROI.isSelected()) {
          if (!changedROI.contains(checkROI))  // ROI hasn't been selected
          {
            if (theROI.intersects(checkROI))  // ROIs intersect
            {
              checkROI.setState(ROIState.SELECTED);
              newlyChangedROIs.add(checkROI);
            }
          }
        }
      }
      if (worker != null) worker.checkCancelled("Selecting in slice " + Integer.toString(sliceNumber + 1));
    }
    // the intersecting ROIs in the slices to the left and right have been selected and added to the changed ROIs list;
    // now search recursively from each of the newly selected ROIs
    changedROI.addAll(newlyChangedROIs);
    // The new ROIs were added to changedROI before recursing, so the contains test in deeper calls
    // skips them. This is what ends the traversal. Recursion depth grows with the length of the
    // connected chain of slices.
    for (ROI roi : newlyChangedROIs) {
      // The same list object is passed down and returned, so reassigning it keeps accumulating
      // into one list.
      changedROI = this.selectConnectedROIs(roi, changedROI, worker);
    }
    // This runs at every level of recursion, on the whole accumulated list.
    this.syncGroupStates(changedROI);
    return changedROI;
  }

  /**
   * Gets the active ROIs of this image in all slices.
   *
   * @return a List of ROIs, possibly empty.
   */
  @Override
  public List<ROI> getROIs() {
    List<ROI> ROIs = new LinkedList<ROI>();
    int totalNSlices = this.getTotalNSlices();
    for (int i = 0; i < totalNSlices; i++) {
      ROIs.addAll(this.slices[i].getActiveROIs());
    }

    return ROIs;
  }

  /**
   * Gets the active ROIs in the given slice.
   *
   * @param sliceNumber the zero-offset slice number from which to get ROIs.
   * @return a List of the active ROIs in the given slice.
   */
  List<ROI> getROIsInSlice(int sliceNumber) {
    return this.slices[sliceNumber].getActiveROIs();
  }

  /**
   * Gets the deleted ROIs of this image in all slices.
   *
   * @return a List of ROIs, possibly empty.
   */
  public List<ROI> getAllSliceROIs() {
    List<ROI> ROIs = new LinkedList<ROI>();
    int totalNSlices = this.getTotalNSlices();
    for (int i = 0; i < totalNSlices; i++) {
      ROIs.addAll(this.slices[i].getDeletedROIs());
    }

    return ROIs;
  }

  /**
   * Gets the selected line ROIs, along which profiles are shown.
   *
   * @return a List of ROIs, possibly empty.
   */
  List<ROI> getProfileROIs() {
    List<ROI> profileROIs = new LinkedList<ROI>();
    for (ROI roi : this.getAllSelectedROIs()) {
      if (roi instanceof LinearROI) {
        profileROIs.add(roi);
      }
    }

    return profileROIs;
  }

  /**
   * Gets all the visible ROIs of this image in all slices.
   *
   * @return a List of ROIs, possibly empty.
   */
  List<ROI> getAllVisibleROIs() {
    List<ROI> ROIs = new LinkedList<ROI>();
    for (int i = 0; i < this.getTotalNSlices(); i++) {
      ROIs.addAll(this.getVisibleROIsInSlice(i));
    }

    return ROIs;
  }

  /**
   * Gets a List of the visible ROIs in the given slice.
   *
   * @param slice the zero-offset slice number to look in.
   * @return a List of visible ROIs in the slice.
   */
  List<ROI> getVisibleROIsInSlice(int slice) {
    return this.slices[slice].getSelectedActiveROIs();
  }

  /**
   * Gets a List of the active ROIs in the currently selected slice.
   *
   * @return a list of ROIs, or null if no slice is selected.
   */
  List<ROI> getSelectedSliceROIs() {
    if (this.hasSelectedSlice()) {
      return this.getROIsInSlice(this.selectedSlice);
    }

    return null;
  }

  /**
   * Gets all the selected ROIs of this image in all slices.
   *
   * @return a List of ROIs, possibly empty.
   */
  List<ROI> getAllSelectedROIs() {
    List<ROI> selectedROIs = new LinkedList<ROI>();
    for (int sliceNumber = 0; sliceNumber < this.getTotalNSlices(); sliceNumber++) {
      selectedROIs.addAll(this.slices[sliceNumber].getSelectedActiveROIs());
    }

    return selectedROIs;
  }

  /**
   * Checks if this ViewableImage contains any ROIs in any of its slices.
   *
   * @return true if this image contains any ROIs, else false.
   */
  boolean hasSelectedROIs() {
    int totalNSlices = this.getTotalNSlices();
    for (int i = 0; i < totalNSlices; i++) {
      if (this.slices[i].hasROIs()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Confirms if this ViewableImage has any ROIs that have changed.
   *
   * @return true if this image contains any changed ROIs, else false.
   */
  boolean hasChangedROIs() {
    int totalNSlices = this.getTotalNSlices();
    for (int i = 0; i < totalNSlices; i++) {
      if (this.slices[i].hasActiveROIs()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Finds the handle at a Point
   *
   * @param p the point
   * @return the Handle that was found, or null if none
   */
  Handle getHandleAt(Point p) {
    try {
      // Both a point outside every slice and a failed pixel mapping give null.
      int sliceNumber = this.getSliceAt(p);
      Point2D pointInPixelFrame = this.pointToPixel(p, sliceNumber);
      return this.slices[sliceNumber].findHandle(new Point((int) pointInPixelFrame.getX(), (int) pointInPixelFrame.getY()));
    } catch (NoSliceSelectedException nsse) {
      return null;
    } catch (SliceOutOfRangeException e) {
      return null;
    }
  }

  /**
   * Get the size of a group of viewable slices
   *
   * @return the number of panes in the layout, or 0 if there is no layout
   */
  int getGroupSize() {
    // With no layout there are no panes, so the window is empty.
    if (this.layout != null) {
      return this.layout.getPaneCount();
    }
    return 0;
  }

  /**
   * Checks if the contrast of this image is locked against the contrast slider.
   *
   * @return true if no slice is selected and the slice ranges differ, else false
   */
  boolean isContrastLocked() {
    // With no slice selected, one contrast slider cannot stand for slices whose ranges differ.
    return !this.hasSelectedSlice() && !this.hasUniformRange();
  }

  /**
   * Checks if each slice has the same range
   *
   * @return true if slice ranges are the same, else false
   */
  boolean hasUniformRange() {
    // Slice 0 is read unconditionally, so at least one slice must exist. A single slice is always
    // uniform.
    double minValue = this.slices[0].getDisplayMin();
    double maxValue = this.slices[0].getDisplayMax();
    int totalNSlices = this.getTotalNSlices();
    for (int i = 1; i < totalNSlices; i++)  // for each slice apart from the first
    {
      if (this.slices[i].getDisplayMin() != minValue || this.slices[i].getDisplayMax() != maxValue) {
        return false;
      }
    }

    return true;
  }

  /**
   * Sets the colour mapping for all the slices in the given ViewableImage.
   *
   * @param transform The new colour mapping.
   * @param refresh   If true, then update the display.
   */
  void setColourMapping(ColourMapping transform, boolean refresh) {
    this.blankSlice.setColourMapping(transform, refresh);
    // The blank slice always gets the range 0 to 1. Each real slice reapplies its own current
    // window under the new mapping.
    this.blankSlice.setDisplayRangeInverted(0D, 1D, refresh);  // set to default range from 0.0 -> 1.0

    int nSlices = this.getTotalNSlices();
    for (int slice = 0; slice < nSlices; slice++) {
      this.slices[slice].setColourMapping(transform, refresh);
      this.slices[slice].setDisplayRangeInverted(this.slices[slice].getDisplayMin(), this.slices[slice].getDisplayMax(), refresh);
    }
  }

  /**
   * Updates the range for each slice based on the given complexMode.
   *
   * @param refresh     if true refresh the display.
   * @param complexMode the complex mode.
   */
  void updateRangeForMode(boolean refresh, ComplexMode complexMode) {
    int nSlices = this.getTotalNSlices();
    for (int sliceNumber = 0; sliceNumber < nSlices; sliceNumber++) {
      // For complex data in phase mode the range is fixed at −π to π. In any other case each
      // slice's stored window is reapplied.
      if (this.pixelDataType.isComplex() && complexMode == ComplexMode.PHASE) {
        this.slices[sliceNumber].setDisplayRangeInverted(-Math.PI, Math.PI, refresh);
      }
      else {
        this.slices[sliceNumber].setDisplayRangeInverted(this.slices[sliceNumber].getDisplayMin(), this.slices[sliceNumber].getDisplayMax(), refresh);
      }
    }
  }

  /**
   * Provide a tooltip description for the ViewableImage.
   *
   * @return a short html description of the image.
   */
  String getTooltip() {
    // The stored description has no opening tag, so one is prefixed.
    return ("<html>" + this.htmlDescription);
  }

  /**
   * Gets the label used to describe this ViewableImage.
   *
   * @return a String describing the image for labelling purposes.
   */
  String getLabel() {
    return this.description;
  }

  /**
   * Gets the slice label, which includes details about the selected slice.
   */
  String getSliceLabel() {
    if (this.hasSelectedSlice()) {
      // When there are more slices than depth, descriptions repeat every depth slices. For
      // example, with depth 20, slice 45 uses description 5.
      if (this.getTotalNSlices() > this.depth)
      {
        return "<html>" + this.htmlDescriptions[this.selectedSlice % this.depth];
      }
      else {
        return "<html>" + this.htmlDescriptions[this.selectedSlice];
      }
    }
    else {
      return "<html>No slice selected.";
    }
  }

  /**
   * Adds an ROI to a slice in this image.
   * The slice into which the ROI is placed is specified in the ROI object.
   * If it contains a negative slice number, then the current selected slice in the ViewableImage is used.
   * If this ROI is deleted, it is quietly ignored if it already exists in the appropriate slice.
   *
   * @param newROI  the ROI to be added.
   * @param refresh if true, mark this image as changed.
   * @throws DuplicateROIException if an identical ROI is already present in the slice.
   * @throws ROIException          if the new ROI has an invalid slice number.
   */
  void addROI(ROI newROI, boolean refresh)
          throws DuplicateROIException, ROIException {
    int sliceNumber = newROI.getSlice();

    // A negative slice number means the selected slice is used. With no selection, the ROI is
    // rejected.
    if (sliceNumber < 0)  // no valid slice specified, so should have a slice selected
    {
      if (this.selectedSlice != null) {
        sliceNumber = this.selectedSlice;
      }
      else {
        throw new ROIException("you must select a slice first");
      }
    }

    if (sliceNumber >= this.getTotalNSlices()) {
      throw new ROIException("slice number for ROI is outside the range for this image");
    }

    this.refreshSlice(sliceNumber);

      /*
       * Check for duplicates.
       */
    if (this.slices[sliceNumber].containsActiveROI(newROI) && (!newROI.isDeleted())) {
      // A non-deleted ROI equal to an active ROI in the slice counts as a duplicate.
      throw new DuplicateROIException();
    }
    // A deleted ROI that is already present, either active or deleted, is ignored without error.
    if (newROI.isDeleted() && (this.slices[sliceNumber].containsActiveROI(newROI) || this.slices[sliceNumber].containsDeletedROI(newROI))) {
      return;
    }

    // The resolved slice number is written back, so an ROI given a negative slice ends up holding
    // a real slice number.
    newROI.setSlice(sliceNumber);
    boolean pixelSnap = false;
    boolean linkROI = false;
    // Pixel snapping and ROI linking come only from a MainDisplayFrame. In any other frame both
    // are off.
    if (this.displayFrame instanceof MainDisplayFrame) {
      pixelSnap = ((MainDisplayFrame) this.displayFrame).isPixelSnapEnabled();
      linkROI = ((MainDisplayFrame) this.displayFrame).isRoiLinkEnabled();
    }
    this.slices[sliceNumber].addROI(newROI,
            this.pixelSpacingX,
            this.pixelSpacingY,
            pixelSnap,
            linkROI);

    // The change flag is set only when refresh is requested. addROIs passes false.
    if (refresh) {
      this.drawFlag = true;
    }
  }

  /**
   * Pastes ROIs from the clipboard.
   *
   * @param clipboardROIs The list of ROIs to paste to the requested slice. Can be null.
   * @param toSliceNum    The slice number to which the ROIs must be pasted, zero offset.
   * @return a list of the newly added ROIs.
   * @throws com.velsavia.multisliceimage.roi.ROIException if ROIs could not be added because of invalid position.
   * @throws com.velsavia.util.CancelledException          if paste cancelled.
   */
  List<ROI> pasteROIsToSlice(List<ROI> clipboardROIs, int toSliceNum) throws ROIException, CancelledException {
    List<ROI> addedROIs = new LinkedList<ROI>();
    if (clipboardROIs != null) {
      for (ROI roi : clipboardROIs) {
        try {
          // A copy is pasted, so the clipboard ROI keeps its own slice number.
          ROI roi2 = roi.getCopy();
          roi2.setSlice(toSliceNum);
          this.addROI(roi2, true);
          addedROIs.add(roi2);
        } catch (DuplicateROIException dre) {
          String[] options = {"OK", "Cancel further pastes"};
          int answer = JOptionPane.showOptionDialog(this.displayFrame,
                  "Slice " + (toSliceNum + 1) + " already contains an identical ROI. An ROI has not been added.",
                  "Note!",
                  JOptionPane.OK_CANCEL_OPTION,
                  JOptionPane.WARNING_MESSAGE,
                  null,
                  options,
                  options[0]);
          // Answer 1 is "Cancel further pastes". Closing the dialog returns −1 and continues like
          // "OK". The exception carries the ROIs added so far in this call.
          if (answer == 1) {
            throw new CancelledException("paste cancelled", addedROIs);
          }
        }
      }
    }
    return addedROIs;
  }

  /**
   * Pastes a list of ROIs to a contiguous range of slices in this ViewableImage.
   *
   * @param clipboardROIs The list of ROIs to paste to the requested slices. Can be null if none are to be pasted.
   * @param firstSlice    The first slice to which the ROIs must be pasted, zero offset.
   * @param lastSlice     The last slice to which the ROIs must be pasted, zero offset.
   * @return a list of the newly added ROIs.
   * @throws com.velsavia.multisliceimage.roi.ROIException if ROIs could not be added because of invalid position.
   * @throws com.velsavia.util.CancelledException          if paste cancelled.
   */
  List<ROI> pasteROIsToSlices(List<ROI> clipboardROIs, int firstSlice, int lastSlice) throws ROIException, CancelledException {
    List<ROI> addedROIs = new LinkedList<ROI>();
    for (int toSliceNum = firstSlice; toSliceNum <= lastSlice; toSliceNum++) {
      if (clipboardROIs != null) {
        for (ROI roi : clipboardROIs) {
          try {
            ROI roi2 = roi.getCopy();
            roi2.setSlice(toSliceNum);
            this.addROI(roi2, true);
            addedROIs.add(roi2);
          } catch (DuplicateROIException dre) {
            String[] options = {"OK", "Cancel further pastes"};
            int answer = JOptionPane.showOptionDialog(this.displayFrame,
                    "Slice " + (toSliceNum + 1) + " already contains an identical ROI. An ROI has not been added.",
                    "Note!",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
            // The ROIs carried by the exception span every slice pasted so far in this call.
            if (answer == 1) {
              throw new CancelledException("paste cancelled", addedROIs);
            }
          }
        }
      }
    }
    return addedROIs;
  }

  /**
   * Pastes a list of ROIs to all slices in this ViewableImage.
   *
   * @param clipboardROIs the list of ROIs to paste to the slices. Can be null.
   * @return a list of the newly added ROIs.
   * @throws com.velsavia.multisliceimage.roi.ROIException if ROIs could not be added because of invalid position.
   */
  List<ROI> pasteROIs(List<ROI> clipboardROIs)
          throws ROIException {
    List<ROI> addedROIs = new LinkedList<ROI>();
    int totalnSlices = this.getTotalNSlices();
    try {
      for (int sliceNumber = 0; sliceNumber < totalnSlices; sliceNumber++) {
        addedROIs.addAll(this.pasteROIsToSlice(clipboardROIs, sliceNumber));
      }
    } catch (CancelledException ce) {
      // On cancel, the ROIs from the cancelled slice are appended. Slices after it are not pasted,
      // and the method returns normally instead of throwing.
      addedROIs.addAll((List<ROI>) ce.getUserObject());  // return partially pasted ROIs
    }
    return addedROIs;
  }

  /**
   * Adds a List of ROIs to this ViewableImage.
   *
   * @param newROIs a List of ROIs to be added.
   * @return the number of ROIs that were actually added.
   * @throws ROIException        if a new ROI has an invalid slice number.
   * @throws java.io.IOException if any of the ROIs are in slices out of range, or not in the image field of view.
   */
  int addROIs(List<ROI> newROIs) throws ROIException, IOException {
    int nROIs = newROIs.size();
    boolean anyBadROIPositions = false;
    boolean otherException = false;
    Rectangle2D.Double fieldOfView = new Rectangle2D.Double(0D, 0D, this.imageWidth, this.imageHeight);
    boolean addAll = false;

    int totalnSlices = this.getTotalNSlices();
    Rectangle2D boundingRect;
    for (ROI roi : newROIs) {
      int slice = roi.getSlice();
      // An ROI in an invalid slice is skipped and uncounted. It is reported only after all the
      // others have been processed.
      if ((slice < 0) || (slice >= totalnSlices))  // invalid slice number
      {
        otherException = true;
        --nROIs;
      }
      else  // valid slice number
      {
        // RadialDivider objects are not added as ROIs. They are shown only when a MainDisplayFrame
        // has a visible cardiac frame, and they still count toward the returned total.
        if (roi instanceof RadialDivider) {
          if (this.displayFrame != null && this.displayFrame instanceof MainDisplayFrame) {
            MainDisplayFrame mdf = (MainDisplayFrame) this.displayFrame;
            if (mdf.cardiacFrame != null && mdf.cardiacFrame.isVisible()) {
              mdf.cardiacFrame.setRadialDivider((RadialDivider) roi, slice);
            }
          }
        }
        else {
          try {
            this.addROI(roi, false);
            // A deleted ROI is not counted in the returned total.
            if (roi.isDeleted()) {
              nROIs--;
            }
            boundingRect = roi.getBoundingRectangle(this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY);
            // A zero-width or zero-height box, such as from a line or a point ROI, is given a tiny
            // positive extent. Rectangle2D.intersects always returns false for an empty rectangle,
            // so without this such an ROI would be reported as outside the field of view.
            if (boundingRect.getWidth() == 0D) {
              boundingRect.setRect(boundingRect.getX(), boundingRect.getY(), Float.MIN_VALUE, boundingRect.getHeight());
            }
            if (boundingRect.getHeight() == 0D) {
              boundingRect.setRect(boundingRect.getX(), boundingRect.getY(), boundingRect.getWidth(), Float.MIN_VALUE);
            }
            if (!fieldOfView.intersects(boundingRect)) anyBadROIPositions = true;
          } catch (DuplicateROIException dre) {
            --nROIs;
            if (!addAll) {
              String[] options = new String[]{"OK", "OK to All"};
              // Answer 1 is "OK to All", which suppresses later duplicate dialogs in this call. A
              // closed dialog counts as "OK".
              int answer = JOptionPane.showOptionDialog(this.displayFrame,
                      "Duplicate ROI not added to slice " + (slice + 1),
                      "ROI not added",
                      JOptionPane.YES_NO_OPTION,
                      JOptionPane.INFORMATION_MESSAGE,
                      null,
                      options,
                      options[0]);
              if (answer == 1) addAll = true;
            }
          }
        }
      }
    }
    String message = null;
    if (otherException) {
      message = "one or more ROIs were in slices outside the range for this image, and was not added";
    }

    if (anyBadROIPositions) {
      if (message != null) message += "\n";
      else message = "";
      message += "one or more ROIs is entirely outside the field of view and will not be visible";
    }

    // ROIs in valid slices have already been added even when this throws. The message joins both
    // problems with a newline.
    if (!otherException && !anyBadROIPositions) {
      return nROIs;
    }
    else  // bad slice numbers, or ROIs outside field of view
    {
      throw new IOException(message);
    }
  }

  /**
   * Removes all ROIs from this image.
   */
  void removeAllROIs() {
    for (int sliceNumber = 0; sliceNumber < this.getTotalNSlices(); sliceNumber++) {
      this.slices[sliceNumber].deleteSelectedROIs();
      this.refreshSlice(sliceNumber);
    }
    this.drawFlag = true;
  }

  /**
   * Removes the specified ROI from this image.
   *
   * @param ROI the ROI to be removed.
   */
  void removeROI(ROI ROI) {
    // The ROI's slice must be a valid index into slices.
    this.slices[ROI.getSlice()].deleteROI(ROI);
    this.refreshSlice(ROI.getSlice());
    this.drawFlag = true;
  }

  /**
   * Clears the ROIs of every slice of this ViewableImage.
   */
  void clearAllROIs() {
    int totalnSlices = this.getTotalNSlices();
    for (int sliceNumber = 0; sliceNumber < totalnSlices; sliceNumber++) {
      this.clearSliceROIs(sliceNumber);
    }
  }

  /**
   * Clears the ROIs of a particular slice of this ViewableImage.
   *
   * @param slice the slice number, zero-offset.
   */
  void clearSliceROIs(int slice) {
    this.slices[slice].clearROIs();
    this.refreshSlice(slice);
    this.drawFlag = true;
  }

  /**
   * Unlink a specific ROI from its slice
   *
   * @param roi the ROI to unlink
   */
  void unlinkROI(ROI roi) {
    int slIndex = roi.getSlice();
    if (slIndex >= 0 && slIndex < this.slices.length) this.slices[slIndex].removeROI(roi);
    this.refreshSlice(slIndex);
  }

  /**
   * Clears the overlay of every slice of this ViewableImage.
   */
  void deselectAllROIs() {
    int totalnSlices = this.getTotalNSlices();
    for (int sliceNumber = 0; sliceNumber < totalnSlices; sliceNumber++) {
      this.slices[sliceNumber].clearOverlay();
    }
  }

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

            Point layoutPosition = layoutPositionOf(layout, sliceNo);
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
                    } catch (IllegalArgumentException se) {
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

                // When the shared Main link state is linked and ROIs are locked, the
                // drag geometry is mirrored into each linked frame. Frames showing a different
                // slice have theirs cleared.
                if (displayFrame instanceof MasterMainDisplayFrame) {
                    // link slices?
                    if (LinkState$LinkStateButton$Main.getSharedState().isLinked()) {
                        MasterMainDisplayFrame masterMainDisplayFrame = (MasterMainDisplayFrame) displayFrame;
                        if (ROILockButton.isLocked()) {
                            for (MainDisplayFrame f : masterMainDisplayFrame.frames) {
                                ViewableImage vi = f.getViewableImage();
                                if (vi != null) {
                                    final int otherSliceIndex = vi.sliceIndex;
                                    // With a single-column layout, the linked frame's current
                                    // slice is always taken as the matching one.
                                    if (f.controlPanel.layoutButtons.getSelectedLayout().getNColumns() == 1)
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
                                    f.refreshSlice(otherSliceIndex, false);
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
            if (LinkState$LinkStateButton$Main.getSharedState().isLinked()) {
                MasterMainDisplayFrame masterMainDisplayFrame = (MasterMainDisplayFrame) displayFrame;
                if (ROILockButton.isLocked()) {
                    for (MainDisplayFrame f : masterMainDisplayFrame.frames) {
                        ViewableImage vi = f.getViewableImage();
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
                            f.refreshSlice(sliceNo, false);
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
                displayFrame.refreshSlice((roi).getSlice(), true);
            }
        } else {
            displayFrame.refreshDisplay();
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

    /**
     * Drag an axis handle of an elliptical ROI.
     * @param g the graphics instance
     * @param dragPoint the selected point
     * @param ellipseROI container for the ellipse
     * @param axisHandle the handle being dragged
     */
    void dragEllipseAxisHandle(Graphics g, Point2D dragPoint, EllipticalROI ellipseROI, Handle axisHandle)
    {
      // The ellipse passed in is never changed. A new SELECTED copy with the dragged axes is only
      // drawn as a preview. NoSliceSelectedException and ROIException leave nothing drawn.
      try
      {
        if (axisHandle instanceof AxisHandle)
        {
          int slice = ellipseROI.getSlice();
          double theta = ellipseROI.getTheta();

          // get centre of ellipse
          Point2D centrePix = ellipseROI.getCentrePix(this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY);
          Point2D centreImage = this.screenToImagePoint(centrePix, slice);

          // the centre of the handle represents the a/b position with angle theta
          double deltaX = axisHandle.getX() - centreImage.getX();
          double deltaY = axisHandle.getY() - centreImage.getY();

          // get the opposite axis handle
          Point2D.Double oppositeHandle = new Point2D.Double(centreImage.getX() - deltaX, centreImage.getY() - deltaY);

          // the line through the a/b position and opposite axis makes an angle of phi with respect to the X axis
          double phi = Math.atan2(centreImage.getY() - oppositeHandle.getY(), centreImage.getX() - oppositeHandle.getX());

          // get the angle seg of the line from the opposite axis handle to the drag point
          double seg = Math.atan2(dragPoint.getY() - oppositeHandle.getY(), dragPoint.getX() - oppositeHandle.getX());

          // get the angle between the drag point line and the line of the opposing axis
          double segPhi = seg - phi;

          // work out the distance between the drag point and the opposing axis handle, in plane coordinates
          double distInPlane =
                  Math.sqrt((dragPoint.getX() - oppositeHandle.getX()) * (dragPoint.getX() - oppositeHandle.getX()) +
                            (dragPoint.getY() - oppositeHandle.getY()) * (dragPoint.getY() - oppositeHandle.getY()));

          // work out the length of the mid line of the ellipse
          double midLine = distInPlane * Math.cos(segPhi);

          // The handle opposite the dragged one stays fixed. It is the dragged handle reflected
          // through the centre, and both the new centre and the new axis length are measured from
          // it.
          Point2D.Double oppositeHandlePix = this.slicePaneToPixelOf(oppositeHandle, slice);
          double newA;  // new length of the a axis
          double newB;  // new length of the b axis
          Point2D.Double newCentre; // new centre in plane coordinates
          Point2D.Double newCentrePix; // new centre in pixel coordinates
          // midLine is the drag distance projected onto the axis through the fixed handle (the
          // cosine of the angle between drag direction and axis), so sideways motion is ignored.
          // Halving it gives the distance from the fixed handle to the new centre. E.g. fixed
          // handle at (0,0), theta 0, drag to (10,3): midLine is 10 and the new centre is (5,0).
          if (axisHandle instanceof APositiveHandle || axisHandle instanceof ANegativeHandle)
          {
            midLine = midLine / 2.0;
            newB = ellipseROI.getB();

            // new centre lies half way along the a axis
            if (axisHandle instanceof APositiveHandle)
              newCentre = new Point2D.Double(oppositeHandle.getX() + (midLine * Math.cos(theta)),
                                             oppositeHandle.getY() + (midLine * Math.sin(theta)));
            else
              newCentre = new Point2D.Double(oppositeHandle.getX() - (midLine * Math.cos(theta)),
                                             oppositeHandle.getY() - (midLine * Math.sin(theta)));

            newCentrePix = this.slicePaneToPixelOf(newCentre, slice);
            // The new semi-axis is the distance from the fixed handle to the new centre, scaled by
            // each pixel spacing so unequal X and Y spacings are allowed for. The b axis keeps its
            // length.
            double deltaXpix = (newCentrePix.getX() - oppositeHandlePix.getX()) * this.pixelSpacingX;
            double deltaYpix = (newCentrePix.getY() - oppositeHandlePix.getY()) * this.pixelSpacingY;
            newA = Math.sqrt((deltaXpix * deltaXpix) + (deltaYpix * deltaYpix));
          }
          else // b axis handle
          {
            // For the b axis the centre moves perpendicular to theta, along (-sin theta, cos
            // theta), rather than along theta.
            newA = ellipseROI.getA();
            midLine = midLine / 2.0;

            // new centre lies half way along the b axis
            if (axisHandle instanceof BPositiveHandle)
              newCentre = new Point2D.Double(oppositeHandle.getX() - (midLine * Math.sin(theta)),
                                             oppositeHandle.getY() + (midLine * Math.cos(theta)));
            else
              newCentre = new Point2D.Double(oppositeHandle.getX() + (midLine * Math.sin(theta)),
                                             oppositeHandle.getY() - (midLine * Math.cos(theta)));

            newCentrePix = this.slicePaneToPixelOf(newCentre, slice);
            double deltaXpix = (newCentrePix.getX() - oppositeHandlePix.getX()) * pixelSpacingX;
            double deltaYpix = (newCentrePix.getY() - oppositeHandlePix.getY()) * pixelSpacingY;
            newB = Math.sqrt((deltaXpix * deltaXpix) + (deltaYpix * deltaYpix));
          }
          // The centre shift is measured in pixels and scaled by pixel spacing so it can be added
          // to the ROI's own centre coordinates.
          double centreShiftX = (newCentrePix.getX() - centrePix.getX()) * this.pixelSpacingX;
          double centreShiftY = (newCentrePix.getY() - centrePix.getY()) * this.pixelSpacingY;


          List<ROI> dragList = new ArrayList<ROI>(1);
          EllipticalROI newROI = new EllipticalROI(ellipseROI.getCentre().getX() + centreShiftX, ellipseROI.getCentre().getY() + centreShiftY, newA, newB, theta, ellipseROI.getUserColour(), ROIState.SELECTED);
          newROI.setSlice(ellipseROI.getSlice());
          dragList.add((ROI)newROI);
          this.drawROIs(g, dragList);
        }
        else // not an axis handle
        {
          // Only AxisHandle types are expected here. With assertions disabled, any other handle is
          // ignored.
          assert(false) : "unexpected handle type: " + axisHandle;
        }
      }
      catch (NoSliceSelectedException e)
      {
      }
      catch (ROIException e)
      {
      }
    }

    /**
     * Redraws the ROIs, with no ROI being defined.
     * @param g the graphics instance
     */
    void repaintOverlay(Graphics g)
    {
      this.drawROIs(g, (List<ROI>)null);
    }

    /**
     * Clears any ROI definition in progress without telling the frame: the outline or spline being
     * drawn is dropped, an outline being edited is put back on its slice, and the ROIs are redrawn
     * with no ROI being defined.
     * @param g the graphics instance
     */
    void clearInteraction(Graphics g)
    {
      this.irregularROIInProgress = null;
      this.splineROI = null;
      if (this.editedIrregularROI != null)
      {
        this.editedIrregularROI.setState(ROIState.EDIT_OUTLINE);
        try
        {
          this.addROI(this.editedIrregularROI, false);
        }
        catch (DuplicateROIException dupEx)
        {
          // already back on its slice
        }
        catch (ROIException roiEx)
        {
          this.displayFrame.showStatus(roiEx.getMessage());
        }
        this.editedIrregularROI = null;
      }
      this.repaintOverlay(g);
    }

    /**
     * Rotate a RotatableROI.
     * @param g the graphics instance
     * @param point the selected point
     * @param roi the ROI to rotate
     * @param handle the drag handle
     * @return the new value of theta
     */
    double rotateROI(Graphics g, Point point, RotatableROI roi, Handle handle)
    {
      int slice = ((ROI)roi).getSlice();

      // get centre of ROI
      Point2D centre = this.normalizedRoundTrip(this.normalizedToPixel(roi.getCentre()), slice);
      double centreX = centre.getX();
      double centreY = centre.getY();

      // the centre of the handle represents the angle theta
      Point2D roiPoint = handle.getLocation();
      Point2D paneHandle = this.sliceToPane(roiPoint.getX(), roiPoint.getY(), slice);
      if (paneHandle != null)
      {
        double rotateAngle = 0.0; // total angle of rotation.
        // A CentreHandle gives no rotation. Otherwise the rotation is the change in angle, about
        // the ROI centre, from the handle to the mouse point.
        if (handle instanceof CentreHandle)
        {
          rotateAngle = 0.0;
        }
        else
        {
          double angle1 = Math.atan2(paneHandle.getY() - centreY, paneHandle.getX() - centreX);
          double angle2 = Math.atan2(point.getY() - centreY, point.getX() - centreX);
          rotateAngle = angle2 - angle1;
        }


        // update the new angle
        double newAngle = roi.getTheta() + rotateAngle;
        // Brings the angle back toward [-pi, pi] with a single 2 pi correction, e.g. theta 3.0
        // plus 0.5 gives 3.5, stored as -2.783.
        if (newAngle > Math.PI)
          newAngle -= (Math.PI * 2d);
        if (newAngle < -Math.PI)
          newAngle += (Math.PI * 2d);

        // Set angle in a clone
        RotatableROI clone = (RotatableROI)((ROI)roi).clone();
        // The rotation is applied to a clone so the original ROI is untouched. The clone becomes
        // the only entry in rois for the repaint.
        clone.setTheta(newAngle);

        // Now draw the rotated ROI
        this.rois = new LinkedList<>();
        this.rois.add((ROI)clone);
        this.displayFrame.refreshSlice(slice, true);
        return newAngle;
      }

      // Reached when sliceToPane returns null for the handle. Nothing is drawn, and 0.0 is
      // returned rather than the ROI's current angle.
      return 0.0;
    }

    /**
     * Type text to annotate the image.
     * @param frame the frame in which the image is displayed.
     * @param g the graphics instance
     * @param point the location of the click on the image, or null if a key was pressed.
     * @param snap if true, round the mouse point to the nearest pixel
     * @param key the pressed key
     * @return the text ROI that has been added to the displayed image.
     * @throws NoSliceSelectedException if the point falls outside the image, or the typing of text is cancelled.
     */

    Text typeText(MainDisplayFrame frame, Graphics g, Point point, boolean snap,
             Character key)
      throws NoSliceSelectedException
    {
      // text stays null on every path that commits or cancels, so the finally block then draws
      // with a null list.
      Text text = null;
      try
      {
        if (point != null)
        { // first click != null
          // A non-null rois means a Text is pending from an earlier click, held as its first
          // element.
          if (this.rois != null)
          { // user has clicked again
            Text pendingText = (Text)this.rois.get(0);

            // A second click commits non-empty text. rois is cleared even if addROI throws, so the
            // next click starts a new Text.
            if (pendingText.getAnnotation().length() > 0)
            {
              try
              {
                frame.addROI(pendingText);
                return pendingText;
              }
              finally
              {
                this.rois = null;
              }
            }
            else // no text entered
            {
              this.rois = null;
              throw new NoSliceSelectedException("cancelled");
            }
          } // finished clicking on image
          else
          { // user has first clicked on image
            try
            {
              int slice = getSliceAt(point); // the slice number the ROI is drawn on
              Point2D.Double pointPane = this.paneToPixelInSlice(point, slice);
              Point2D.Double centre = pointPane;
              // Text snaps by rounding to the nearest whole pixel coordinate, without the
              // snap-to-centre preference that the line and outline tools use.
              if (snap)
                centre = new Point2D.Double((double)Math.round(pointPane.getX()), (double)Math.round(pointPane.getY()));
              text = (Text)Text.getInstance(centre, snap, this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, frame.roiToolkit.getROIColour(), ROIState.EDITABLE);
              text.setSlice(slice);
            }
            catch (SliceOutOfRangeException e)
            {
              this.rois = null;
              throw new NoSliceSelectedException("clicked outside the image");
            }
            catch (NoSliceSelectedException e)
            {
              this.rois = null;
              throw new NoSliceSelectedException("clicked outside the image");
            }
          }
        } // finished first click != null
        else
        { // first click == null
          // A null point with a null key ends typing without committing.
          if (key == null)
          {
            this.rois = null;
            throw new NoSliceSelectedException("cancelled");
          }
          else
          {
            // if we have clicked on the image then run through this code
            if (this.rois != null && this.rois.size() > 0)
            {
              // Carriage return (0xD) or line feed (0xA) commits non-empty text and cancels empty
              // text.
              Text pendingText = (Text)this.rois.get(0);

              // Check for return events etc.
              if (key == 0xD || key == 0xA)
              { // enter key pressed
                // If text has value commit, otherwise cancel.
                if (pendingText.getAnnotation().length() > 0)
                {
                    try
                    {
                        frame.addROI(pendingText);
                        return pendingText;
                    }
                    finally
                    {
                        this.rois = null;
                     }
                }
                else // no text entered
                {
                  this.rois = null;
                  throw new NoSliceSelectedException("no text entered");
                }
              }
              else
              {
                // Edits are made to a clone, and the clone is what the finally block draws. The
                // pending Text in rois is not changed here.
                text = pendingText.clone();
                String txt = text.getAnnotation();
                // Process backspace if there is text in the string.
                if (key == '\b' && txt.length() > 0)
                { // backspace key pressed
                  text.setAnnotation(txt.substring(0, txt.length() - 1));
                }
                else
                { // Accept only characters.
                  // Backspace on empty text falls through to here and, being a control character,
                  // is ignored along with every other control key.
                  if (!Character.isISOControl(key))
                    text.setAnnotation(txt + key);
                }
                frame.showStatus("text entered: " + "\"" + text.getAnnotation() + "\"");
              } // finished key pressed
            }
            else // click on image before typing text
              throw new NoSliceSelectedException("click on image before typing text");
          }
        } // finished first click == null
      }
      finally
      {
        // Runs on every exit, including exceptions, so the overlay is always redrawn. A null list
        // redraws without any pending text.
        List<ROI> roiList = null;
        if (text != null)
        {
          roiList = new ArrayList<ROI>(1);
          roiList.add(text);
        }
        this.drawROIs(g, roiList);
      }

      // Null means typing is still in progress. A Text is returned only when it is committed.
      return (Text)null;
    }

    /**
     * Define a line ROI.
     * @param frame the frame in which the image is displayed.
     * @param g the graphics instance in which to draw.
     * @param point the location of the click on the image.
     * @param snap if true, round the mouse point to the nearest pixel
     * @param forceClose if true, add the line that has been defined to the image.
     * @throws CancelledException if the line definition is cancelled.
     */
    void defineLine(MainDisplayFrame frame, Graphics g, Point point, boolean snap,
                    boolean forceClose)
      throws CancelledException
    {
      // A null point cancels, discarding any line in progress.
      if (point == null)
      {
        this.rois = null;
        frame.cancelInteraction();
        throw new CancelledException("cancelled");
      }
      else if (forceClose)
      {
        // A commit is made only when exactly one LineROI is pending. The copy is EDITABLE and
        // takes the current ROI colour rather than the pending one's.
        if (this.rois != null && this.rois.size() == 1 && this.rois.get(0) instanceof LineROI)
        {
          LineROI roi = (LineROI)this.rois.get(0);
          try
          {
            // create an editable copy
            LineROI newROI =
              new LineROI(roi.getX1(), roi.getY1(),
                roi.getX2(), roi.getY2(), frame.roiToolkit.getROIColour(), ROIState.EDITABLE);
            newROI.setSlice(roi.getSlice());
            frame.addROI(newROI);
          }
          finally
          {
            this.rois = null;
          }
        }
        else
          frame.showStatus("line ROI not defined");
      }
      else
      {
        int slice = 0;
        Point2D.Double endPoint;
        try
        {
          slice = getSliceAt(point); // the slice number the ROI is drawn on
          endPoint = this.paneToPixelInSlice((Point2D)point, slice);
        }
        catch (SliceOutOfRangeException e)
        {
          frame.showStatus("move mouse inside the slice");
          return;
        }
        catch (NoSliceSelectedException e)
        {
          frame.showStatus("move mouse inside the slice");
          return;
        }
        // With snap-to-centre, a coordinate goes to the middle of its pixel (3.7 becomes 3.5).
        // Otherwise it rounds to the nearest pixel corner (3.7 becomes 4.0).
        if (snap)
        {
          if (ROIPreferencesDialog.getPreferredSnapCentre())
            endPoint = new Point2D.Double(Math.floor(endPoint.getX()) + 0.5d,
                                          Math.floor(endPoint.getY()) + 0.5d);
          else
            endPoint = new Point2D.Double((double)Math.round(endPoint.getX()),
                                          (double)Math.round(endPoint.getY()));
        }
        LineROI roi;
        // With nothing pending, this click becomes the start point: a zero-length line at the
        // click supplies X1, Y1 and the slice.
        if (this.rois == null)
        {
          roi = (LineROI)LineROI.getInstance(endPoint, endPoint,
                                          this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, frame.roiToolkit.getROIColour(), ROIState.NORMAL);
          roi.setSlice(slice);
        }
        else
        {
          roi = (LineROI)this.rois.get(0);
          // A line cannot span slices. Moving the mouse onto another slice only shows a message.
          if (roi.getSlice() != slice)
          {
            frame.showStatus("move mouse inside the slice");
            return;
          }
        }
        // getX1 and getY1 are normalized coordinates, so they are converted back to pixels before
        // the rubber-band line is rebuilt.
        Point2D.Double startPoint = this.normalizedToPixel(new Point2D.Double(roi.getX1(), roi.getY1()));
        List<ROI> roiList = new ArrayList<ROI>(1);
        ROI drawROI = LineROI.getInstance(startPoint, endPoint,
                                       this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, frame.roiToolkit.getROIColour(), ROIState.SELECTED);
        drawROI.setSlice(slice);
        roiList.add(drawROI);
        frame.showStatus("defining line, length=" +
                         LocaleIndependentFormats.THREE_DP_FORMAT.format(((LineROI)drawROI).getLength()) +
                         " mm");
        this.drawROIs(g, roiList);
      }
    }

    /**
     * Start editing an IrregularROI.
     *
     * @param irrROI    The IrregularROI to edit.
     * @param vh        The vertex handle.
     * @param frame     The MainDisplayFrame in which the ROI lives.
     * @return true if the vertex was successfully selected, false otherwise.
     */

    boolean startVertexEdit(IrregularROI irrROI, VertexHandle vh, MainDisplayFrame frame)
    {
      Handle[] handles = irrROI.getHandles();
      if (handles != null)
      {
        int i = 0;
        int index = -1;
        // The handle is found by identity, not equals, so vh must be one of the objects returned
        // by getHandles.
        for (Handle h : handles)
        {
          if (vh == h)
          {
            index = i;
            break;
          }
          ++i;
        }
        if (index >= 0)
        {
          // build the outline in progress from the vertices that follow the selected one
          Point2D[] vertices = irrROI.getVertices();
          // The outline keeps every vertex except the selected one, starting just after it and
          // wrapping round, so its open ends are the selected vertex's neighbours. E.g. five
          // vertices with index 2 give the order 3, 4, 0, 1.
          double[] newx = new double[vertices.length - 1];
          double[] newy = new double[vertices.length - 1];
          i = 0;
          for (int j = index + 1; j < vertices.length; j++)
          {
            newx[i] = vertices[j].getX();
            newy[i++] = vertices[j].getY();
          }
          for (int j = 0; j < index; j++)
          {
            newx[i] = vertices[j].getX();
            newy[i++] = vertices[j].getY();
          }
          try
          {
            this.irregularROIInProgress =
                 new IrregularROIInProgress(newx, newy,
                                            irrROI.getUserColour());
            this.irregularROIInProgress.setSlice(irrROI.getSlice());
          }
          catch (ROIException roEx)
          {
            throw new InternalError(roEx.getMessage());
          }
          frame.refreshSlice(irrROI.getSlice(), true);
          // Now hang onto the ROI being edited.
          this.editedIrregularROI = irrROI;
          return true;
        }
        else
          return false;
      }
      else
        return false;

    }
    
    /**
     * Add a new point to an IrregularROI.
     * @param roiClass the class of ROI to create.
     * @param frame the MainDisplayFrame for which this ViewableImage contains the image.
     * @param g the graphics instance in which to draw.
     * @param point the location of the click on the image.
     * @param editing if true, remove points close to the click instead of adding a point.
     * @param snap if true, snap any new point to the nearest pixel.
     */
    void addIrregularPoint(Class roiClass,
                           MainDisplayFrame frame,
                           Graphics g,
                           Point point,
                           boolean editing,
                           boolean snap)
    {
      try
      {
        this.addIrregularPointInternal(roiClass, frame, g, point, editing, snap, false);
      }
      catch (ROIException ex)
      {
      }
      catch (NoSliceSelectedException ex)
      {
      }
      catch (CancelledException ex)
      {
      }
    }

    /**
     * Internal routine to add a new point to an IrregularROI.
     * @param roiClass the class of ROI to create.
     * @param frame the MainDisplayFrame for which this ViewableImage contains the image.
     * @param g the graphics instance in which to draw.
     * @param point the location of the click on the image, or null to cancel.
     * @param editing if true, remove points close to the click instead of adding a point.
     * @param snap if true, snap any new point to the nearest pixel.
     * @param forceClose if true, complete the ROI.
     */
    void addIrregularPointInternal(Class roiClass,
                                   MainDisplayFrame frame,
                                   Graphics g,
                                   Point point,
                                   boolean editing,
                                   boolean snap,
                                   boolean forceClose)
      throws NoSliceSelectedException, ROIException, CancelledException
    {
      if (point == null)
      {
        this.irregularROIInProgress = null;
        // A cancelled edit puts the original ROI back in EDIT_OUTLINE state. A
        // DuplicateROIException means it is already present and is ignored.
        if (this.editedIrregularROI != null)
        { // editing was cancelled. We need to put the original ROI
          // back on the slice.
          this.editedIrregularROI.setState(ROIState.EDIT_OUTLINE);
          try
          {
            this.addROI(this.editedIrregularROI, false);
          }
          catch (DuplicateROIException dupEx)
          {
          }
          this.editedIrregularROI = null;
        }
        frame.cancelInteraction();
        throw new CancelledException("cancelled");
      }
      else
      {
        // Closing takes precedence over deleting points.
        if (forceClose && editing)
          editing = false; // can't do both

        int slice = 0;
        Point2D.Double pointInImage;
        Point2D anchorPoint; // anchor point in image pixels
        try
        {
          slice = getSliceAt(point); // the slice number the ROI is drawn on
          pointInImage = this.paneToPixelInSlice((Point2D)point, slice);
        }
        catch (SliceOutOfRangeException e)
        {
          // A close click outside the image discards the whole outline rather than leaving it half
          // finished.
          if (forceClose)
          {
            frame.cancelInteraction();
            this.irregularROIInProgress = null;
          }
          throw new NoSliceSelectedException("clicked outside the image");
        }
        catch (NoSliceSelectedException e)
        {
          if (forceClose)
          {
            frame.cancelInteraction();
            this.irregularROIInProgress = null;
          }
          throw new NoSliceSelectedException("clicked outside the image");
        }
        // Snapping applies only when adding, so a deletion click is compared with the unsnapped
        // point.
        if (snap && !editing)
        {
          if (ROIPreferencesDialog.getPreferredSnapCentre())
            pointInImage = new Point2D.Double(Math.floor(pointInImage.getX()) + 0.5d,
                                              Math.floor(pointInImage.getY()) +
                                              0.5d);
          else
            pointInImage = new Point2D.Double((double)Math.round(pointInImage.getX()),
                                              (double)
                                              Math.round(pointInImage.getY()));
        }
        Point2D pointPixelCentre = this.pixelToNormalized(pointInImage);
        if (this.irregularROIInProgress == null)
        {
          // A single point cannot be closed into an ROI. With editing on and no outline, the click
          // does nothing.
          if (forceClose) // don't permit this
            throw new NoSliceSelectedException("finished on first point");

          if (!editing)
          {
            // first point
            this.irregularROIInProgress =
                 new IrregularROIInProgress(new double[]
                                            {pointPixelCentre.getX()},
                                            new double[]
                                            {pointPixelCentre.getY()},
                                            frame.roiToolkit.getROIColour());
            this.irregularROIInProgress.setSlice(slice);
            anchorPoint = pointPixelCentre;
            this.repaintLine(anchorPoint, pointPixelCentre, slice);
          }
        }
        else
        {
          if (slice != this.irregularROIInProgress.getSlice())
            throw new NoSliceSelectedException("click inside the slice");

          // work out if new point is added to head or tail
          int head;
          Point2D headPoint =
               this.irregularROIInProgress.getVertex(0);
          Point2D tailPoint =
               this.irregularROIInProgress.getVertex(this.irregularROIInProgress.getNPoints() - 1);
          // The head is chosen only when it is clearly nearer: its distance must be under two
          // thirds of the tail distance. E.g. with the tail 9 away, the head must be under 6 away;
          // otherwise the point goes on the tail.
          if (headPoint.distance(pointPixelCentre) <
              tailPoint.distance(pointPixelCentre) / 1.5)
          {
            head = 1;
            anchorPoint = headPoint;
          }
          else
          {
            head = 0;
            anchorPoint = tailPoint;
          }
          // The anchor is converted back to pane coordinates so it can be compared with the raw
          // mouse point against the pick distance.
          Point2D anchorPointRnd =
               this.roundTripPoint(anchorPoint, slice);

          if (editing)
          {
            // Vertices are removed from the chosen end for as long as the new end stays within
            // pick distance of the click, so one click can delete several close vertices. The line
            // to each vertex is repainted before that vertex is removed.
            while ((anchorPointRnd.distance(point) < Platform.PICK_DISTANCE) && this.irregularROIInProgress.getNPoints() > 0)
            {
              if (this.irregularROIInProgress.getNPoints() > 1)
              {
                if (head != 0)
                {
                  this.repaintLine(anchorPoint,
                                   this.irregularROIInProgress.
                                   getVertex(1), slice);
                  anchorPoint = this.irregularROIInProgress.
                                    getVertex(1);
                }
                else
                {
                  this.repaintLine(anchorPoint,
                                   this.irregularROIInProgress.
                                   getVertex(this.irregularROIInProgress.
                                             getNPoints() - 2), slice);
                  anchorPoint = this.irregularROIInProgress.
                                getVertex(this.irregularROIInProgress.
                                          getNPoints() - 2);
                }
                anchorPointRnd = this.roundTripPoint(anchorPoint, slice);
              }
              else // a single point remains, so the anchor is the point itself.
              {
                this.repaintLine(anchorPoint, anchorPoint, slice);
              }
              if (head != 0)
                this.irregularROIInProgress.removeFirstVertex();
              else
                this.irregularROIInProgress.removeLastVertex();
            }
            // Deleting every vertex discards the outline, so the next click starts a new one.
            if (this.irregularROIInProgress.getNPoints() == 0)
              this.irregularROIInProgress = null;
          }
          else if ( (anchorPoint.distance(pointPixelCentre) >= 0.5 * (this.pixelSpacingX + this.pixelSpacingY)/2.0) || forceClose)
          {
            // A new point must be at least half the mean pixel spacing from the anchor, e.g.
            // spacings 0.8 and 1.2 give 0.5. Closing skips this test.
            if (!forceClose)
            {
              if (head != 0)
              {
                this.irregularROIInProgress.insertVertex(pointPixelCentre);
              }
              else
              {
                this.irregularROIInProgress.appendVertex(pointPixelCentre);
              }
            }
            else // forceClose
            { // complete the outline
              try
              {
                Point2D[] vertices =
                     irregularROIInProgress.getVertices();

                // The vertices are copied into new points so the finished ROI shares none with the
                // outline in progress.
                List<Point2D.Double> ptList = new ArrayList<Point2D.Double>(vertices.length);
                for (Point2D pt : vertices)
                {
                  ptList.add(new Point2D.Double(pt.getX(), pt.getY()));
                }
                ROI newROI;
                // CurvedLineROI is tested first by exact class. Any other IrregularROI subtype is
                // built as a plain IrregularROI.
                if (roiClass == CurvedLineROI.class)
                  newROI = new CurvedLineROI(ptList, ROIState.EDIT_OUTLINE);
                else if (IrregularROI.class.isAssignableFrom(roiClass))
                  newROI = new IrregularROI(ptList, ROIState.EDIT_OUTLINE);
                else
                  throw new InternalError("couldn't create ROI of class "
                                          + roiClass.getSimpleName());
                newROI.setSlice(this.irregularROIInProgress.getSlice());
                newROI.setUserColour(frame.roiToolkit.getROIColour());
                // editedIrregularROI is null when a new outline was drawn rather than an existing
                // one edited.
                frame.addRoiInternal(newROI, this.editedIrregularROI);
              }
              finally
              {
                // Drawing state is cleared even if creating or replacing the ROI fails.
                this.irregularROIInProgress = null;
                this.editedIrregularROI = null;
              }

            }
            this.repaintLine(anchorPoint, pointPixelCentre, slice);
          }
        }
      }
    }

    /**
     * Called when a mouse click is received which is interpreted as a click on a spline ROI.
     *
     * @param frame   the frame in which the image is displayed.
     * @param g       the graphics instance in which to draw.
     * @param point   the point at which the mouse was clicked, in pane coordinates. If null, any
     *                open spline will be cancelled.
     * @param undo    if true, remove the last point.
     * @param snap    if true, snap any new point to the nearest pixel.
     */
    void clickSpline(MainDisplayFrame frame,
                             Graphics g,
                             Point point,
                             boolean undo,
                             boolean snap)
     {
       try
       {
         // Called with forceClose and finish both false, so a click here only adds or removes
         // knots.
         this.handleSplineClick(frame, g, point, undo, snap, false, false);
       }
       catch (ROIException rEx)
       {
         frame.showStatus(rEx.getMessage());
       }
       catch (CancelledException ce)
       {
         frame.showStatus(ce.getMessage());
       }
     }

    /**
     * Handles a mouse click that is interpreted as a click on a spline ROI.
     *
     * @param frame   the frame in which the image is displayed.
     * @param g       the graphics instance in which to draw.
     * @param point   the point at which the mouse was clicked, in pane coordinates. If null, any
     *                open spline will be cancelled.
     * @param undo    if true, remove the last point.
     * @param snap    if true, snap any new point to the nearest pixel.
     * @param forceClose If true, make a closed spline.
     * @param finish  If true, finish the spline.
     * @throws ROIException if a problem occurs creating the spline.
     * @throws CancelledException if drawing a SplineROI was cancelled.
     */
    void handleSplineClick(MainDisplayFrame frame,
                             Graphics g,
                             Point point,
                             boolean undo,
                             boolean snap,
                             boolean forceClose,
                             boolean finish)
      throws ROIException, CancelledException
    {
      if (point == null)
      {
        this.splineROI = null;
        frame.cancelInteraction();
        throw new CancelledException("cancelled");
      }
      int slice = 0;
      Point2D.Double pointInImage;
      try
      {
        slice = getSliceAt(point); // the slice number the ROI is drawn on
        pointInImage = this.paneToPixelInSlice((Point2D)point, slice);
      }
      catch (SliceOutOfRangeException e)
      {
        // Clicks outside the image are ignored without a message. The finally block is not
        // reached, so no repaint happens.
        return;
      }
      catch (NoSliceSelectedException e)
      {
        return;
      }
      // Finishing takes precedence over undo.
      if (finish)
        undo = false;
      try
      {
        if (snap && !undo)
        { // snap to the nearest pixel
          if (ROIPreferencesDialog.getPreferredSnapCentre())
            pointInImage = new Point2D.Double(Math.floor(pointInImage.getX()) + 0.5d,
                                              Math.floor(pointInImage.getY()) +
                                              0.5d);
          else
            pointInImage = new Point2D.Double((double)Math.round(pointInImage.getX()),
                                              (double)
                                              Math.round(pointInImage.getY()));
        }
        Point2D pointPixelCentre = this.pixelToNormalized(pointInImage);
        if (this.splineROI == null)
        {
          // A spline cannot be finished before its first knot. With undo on and no spline, the
          // click does nothing.
          if (finish) // don't permit this
            throw new CancelledException("cancelled");

          if (!undo)
          {
            // first point
            this.splineROI =
                 new SplineROI(new double[]
                                            {pointPixelCentre.getX()},
                                            new double[]
                                            {pointPixelCentre.getY()},
                                            false,
                                            frame.roiToolkit.getROIColour(), ROIState.EDIT_OUTLINE, false);
            this.splineROI.setSlice(slice);
          }
        }
        else
        {
          // A click on another slice only shows a message, and the spline stays as it is.
          if (slice != this.splineROI.getSlice())
            frame.showStatus("click inside the slice");
          else
          {
            // work out if new point is added to head or tail
            int head;
            Point2D anchorPoint; // anchor point in image pixels
            Point2D headPoint =
                 this.splineROI.getKnotPoint(0);

            Point2D tailPoint =
                 this.splineROI.getKnotPoint(this.splineROI.getNPoints() - 1);
            // This is the same two-thirds rule as for irregular outlines: the head is used only
            // when clearly nearer than the tail.
            if (headPoint.distance(pointPixelCentre) <
                tailPoint.distance(pointPixelCentre) / 1.5)
            {
              head = 1;
              anchorPoint = headPoint;
            }
            else
            {
              head = 0;
              anchorPoint = tailPoint;
            }
            Point2D anchorPointRnd =
                 this.roundTripPoint(anchorPoint, slice);

            if (undo) // remove selected point
            {
              // Knots are removed from the chosen end while the new end stays within pick distance
              // of the click. A spline emptied this way is discarded.
              while ( (anchorPointRnd.distance(point) < Platform.PICK_DISTANCE) &&
                     this.splineROI.getNPoints() > 0)
              {
                if (this.splineROI.getNPoints() > 1)
                {
                  if (head != 0)
                  {
                    this.repaintLine(anchorPoint, this.splineROI.getKnotPoint(1),
                                     slice);
                    anchorPoint = this.splineROI.getKnotPoint(1);
                  }
                  else
                  {
                    this.repaintLine(anchorPoint,
                                     this.splineROI.getKnotPoint(this.splineROI.getNPoints() -
                        2), slice);
                    anchorPoint = this.splineROI.getKnotPoint(this.splineROI.getNPoints() -
                        2);
                  }
                  anchorPointRnd = this.roundTripPoint(anchorPoint, slice);
                }
                else // a single point remains
                {
                  this.repaintLine(anchorPoint, anchorPoint, slice);
                }
                if (head != 0)
                  this.splineROI.removeFirstKnotPoint();
                else
                  this.splineROI.removeLastKnotPoint();
              }
              if (this.splineROI.getNPoints() == 0)
                this.splineROI = null;
            }
            else if ( (anchorPoint.distance(pointPixelCentre) >= 1.0 * (this.pixelSpacingX + this.pixelSpacingY)/2.0) || finish)
            { // don't add points too close to each other, unless we're finishing
              // Unlike irregular outlines, the minimum knot spacing is a whole mean pixel spacing,
              // e.g. 1.0 for spacings 0.8 and 1.2. Finishing skips this test.
              if (!finish)
              {
                // The spline is rebuilt with the new knot at the front or back. E.g. knots A, B, C
                // with the head chosen give P, A, B, C; with the tail, A, B, C, P.
                Point2D[] knots = this.splineROI.getKnotPoints();
                double[] xKnots = new double[knots.length+1];
                double[] yKnots = new double[knots.length+1];
                int skip = 0;
                if (head != 0)
                {
                  xKnots[0] = pointPixelCentre.getX();
                  yKnots[0] = pointPixelCentre.getY();
                  skip = 1;
                }
                else
                {
                  xKnots[knots.length] = pointPixelCentre.getX();
                  yKnots[knots.length] = pointPixelCentre.getY();
                }
                for (int i = 0; i < knots.length; ++i)
                {
                  xKnots[i+skip] = knots[i].getX();
                  yKnots[i+skip] = knots[i].getY();
                }
                this.splineROI =
                  new SplineROI(xKnots,
                      yKnots,
                      false,
                      frame.roiToolkit.getROIColour(), ROIState.EDIT_OUTLINE, false);
                this.splineROI.setSlice(slice);
              }
              else // finishing spline
              {
                try
                {
                  // put on the screen
                  if (forceClose)
                  {
                    // A closed spline is added as this same instance. An open one is wrapped in a
                    // new OpenSplineROI.
                    this.splineROI.close();
                    frame.addROI(this.splineROI);
                  }
                  else
                  {
                    OpenSplineROI open = new OpenSplineROI(this.splineROI);
                    open.setSlice(this.splineROI.getSlice());
                    frame.addROI(open);
                  }
                }
                finally
                {
                  this.splineROI = null;
                }
              }
            }
          }
        }
      }
      finally
      {
        // Repaints the slice after every click that got past the slice lookup, including ones that
        // throw.
        if (frame != null)
          frame.refreshSlice(slice, true);
      }
    }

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
        this.displayFrame.scrollableDisplay.getLayoutPanel().repaint(rectangle);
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
            ((MainDisplayFrame) this.displayFrame).endErase();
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
                        roiToolkitDialog = ((MainDisplayFrame) this.displayFrame).roiToolkit;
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
                        this.displayFrame.scrollableDisplay.getLayoutPanel().repaint(rectangle);
                    }

                    // if this is a MasterMainDisplayFrame, replicate change in linked images
                    if (this.displayFrame instanceof MasterMainDisplayFrame) {
                        final MasterMainDisplayFrame masterMainDisplayFrame =
                                (MasterMainDisplayFrame) this.displayFrame;
                        // The change is copied to linked frames only when both the link state and
                        // the ROI lock allow it.
                        if (LinkState$LinkStateButton$Main.getSharedState().isLinked() && ROILockButton.isLocked()) {
                            // all linked images move together and ROI lock is on
                            for (MainDisplayFrame frame : masterMainDisplayFrame.frames) {
                                frame.refreshSlice(this.dragRectangle.slice, true);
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
            {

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
            {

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
        this.displayFrame.syncProfiles();
    }

    /**
     * Draws a cursor at <code>this.cursorPosition</code>.
     *
     * @param g the graphics object to be used for the drawing.
     */
    void drawCursor(final Graphics g) {

        if (this.cursorPosition != null) {
            {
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
                        g.drawLine(x - 1, y - CursorType.CROSS_HAIR_SIZE / 2, x - 1, y - 2);
                        g.drawLine(x - 1, y + 2, x - 1, y + CursorType.CROSS_HAIR_SIZE / 2);
                        g.drawLine(x + 1, y - CursorType.CROSS_HAIR_SIZE / 2, x + 1, y - 2);
                        g.drawLine(x + 1, y + 2, x + 1, y + CursorType.CROSS_HAIR_SIZE / 2);
                        g.drawLine(x - CursorType.CROSS_HAIR_SIZE / 2, y - 1, x - 2, y - 1);
                        g.drawLine(x + 2, y - 1, x + CursorType.CROSS_HAIR_SIZE / 2, y - 1);
                        g.drawLine(x - CursorType.CROSS_HAIR_SIZE / 2, y + 1, x - 2, y + 1);
                        g.drawLine(x + 2, y + 1, x + CursorType.CROSS_HAIR_SIZE / 2, y + 1);
                        break;
                    default:
                        g.drawLine((int) p1.getX(), y, (int) p3.getX(), y);
                        g.drawLine(x, (int) p1.getY(), x, (int) p3.getY());
                        break;
                }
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
                    this.displayFrame.syncLinkedImages();
                }
            } catch (com.velsavia.imagedisplay.NoSliceSelectedException ignored) {
            }
        }
    }

	/**
	 * Refresh the orthogonal views.
	 *
	 * @param repaint flag to indicate repaint.
	 */
	void refreshOrthogonalViews(boolean repaint)
	{
		// The orthogonal views are rebuilt only while the dialog is visible and a cursor has been
		// set.
		OrthogonalViewsDialog orthogonalViewsDialog = this.displayFrame.orthogonalViewsDialog;
        if (orthogonalViewsDialog != null &&
                orthogonalViewsDialog.isVisible() && cursorPosition != null) {
            int frameCount = this.displayFrame.getSliceCount();
            int movieFrameCount = this.displayFrame.getFrameCount();
            int movieFrameIndex = this.displayFrame.getCurrentFrame();
            boolean sliceNavigable = this.displayFrame.isSliceNavigable();

            try {
                int totalNSlices = this.getTotalNSlices();
                ImageOverlayDialog imageOverlayDialog = this.displayFrame.imageOverlayDialog;
                ColourMapping cm = this.displayFrame.colourScalesMenu.getSelectedColourMapping();
                int overlayCount = 0;
                int frameSize = this.imageWidth * this.imageHeight;
                // basePixels holds one image row per frame and basePixels2 one image column per
                // frame; both are filled frame by frame below.
                Object basePixels = this.pixelDataType.getPixels(null, this.imageWidth * frameCount);
                Object basePixels2 = this.pixelDataType.getPixels(null, this.imageHeight * frameCount);
                Object[] overlayPixels = null;
                Object[] overlayPixels2 = null;
                PixelDataType[] overlayPixelDataTypes = null;
                ColourMapping[] overlayColourMappings = null;
                boolean[] overlayColourMappingInverts = null;
                float[] overlayOpacities = null;
                boolean[] overlayZeroTransparent = null;
                if (imageOverlayDialog != null) {
                    overlayCount = this.displayFrame.imageOverlayDialog.getPanelCount();
                    overlayPixels = new Object[overlayCount];
                    overlayPixels2 = new Object[overlayCount];
                    overlayPixelDataTypes = new PixelDataType[overlayCount];
                    overlayColourMappings = new ColourMapping[overlayCount];
                    overlayColourMappingInverts = new boolean[overlayCount];
                    overlayOpacities = new float[overlayCount];
                    overlayZeroTransparent = new boolean[overlayCount];

                    for (int imageIndex = 0; imageIndex < overlayCount; ++imageIndex) {
                        try {
                            ImageOverlayDialog$OverlayImagePanel imagePanel = imageOverlayDialog.getPanel(imageIndex);
                            // An overlay that yields no image, or throws InvalidImageException,
                            // keeps null entries in these arrays, and every later loop skips those
                            // entries.
                            if (imagePanel.getOverlayImage(this.imageWidth, this.imageHeight, totalNSlices, this.pixelSpacingX, this.pixelSpacingY, totalNSlices - 1) != null) {
                                overlayPixelDataTypes[imageIndex] = imagePanel.getPixelDataType();
                                overlayColourMappings[imageIndex] = imagePanel.getColourMapping();
                                overlayColourMappingInverts[imageIndex] = imagePanel.isInverted();
                                overlayOpacities[imageIndex] = imagePanel.getOpacity();
                                overlayZeroTransparent[imageIndex] = imagePanel.isZeroTransparent();
                                overlayPixels[imageIndex] = overlayPixelDataTypes[imageIndex].getPixels(null, this.imageWidth * frameCount);
	                            overlayPixels2[imageIndex] = overlayPixelDataTypes[imageIndex].getPixels(null, this.imageHeight * frameCount);
                            }
                        } catch (InvalidImageException iie) {
                        }
                    }
                }

                MostLikePlane newPlane = orthogonalViewsDialog.getSelectedPlane();
                boolean flip = orthogonalViewsDialog.isFlipped();
                ViewableSlice[] overlaySlices = null;
	            ViewableSlice[] overlaySlices2 = null;
                Object[] tmpOverlays = null;
                int overlayImageCount = 0;
                if (overlayPixelDataTypes != null) {
                    overlayImageCount = overlayPixelDataTypes.length;
                    overlaySlices = new ViewableSlice[overlayImageCount];
	                overlaySlices2 = new ViewableSlice[overlayImageCount];
                    tmpOverlays = new Object[overlayImageCount];
                }

            	// The cursor is stored in normalized form, so it is converted to pixel coordinates
            	// before it picks the row and column to sample.
            	Point2D cursorPoint = normalizedToPixel(cursorPosition);
            	ViewableSlice tmpSlice1;
                if (newPlane == MostLikePlane.SAGITTAL) {
	                // view is in x-z plane
	                Object tmpBase = this.pixelDataType.getPixels(null, 1);
	                for (int imageIndex = 0; imageIndex < overlayImageCount; ++imageIndex) {
		                if (overlayPixelDataTypes[imageIndex] != null) {
			                tmpOverlays[imageIndex] = overlayPixelDataTypes[imageIndex].getPixels(null, 1);
		                }
	                }
	                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
		                int displaySliceNumber = 0;
		                // With navigable slices the frames of one movie frame sit together, so the
		                // index is movieFrameIndex * frameCount + frameIndex; with 10 slices per
		                // frame, movie frame 2 and slice 4 this gives 24.
		                if (sliceNavigable) {  // if frame are original base
			                displaySliceNumber = movieFrameIndex * frameCount + frameIndex;
		                }
		                else
		                {                  // frames are additional
			                // Otherwise the movie frames of one slice sit together, so the index
			                // is frameIndex * movieFrameCount + movieFrameIndex; with 3 movie
			                // frames, slice 4 and movie frame 2 this gives 14.
			                displaySliceNumber = frameIndex * movieFrameCount + movieFrameIndex;
		                }
		                int y = (int) cursorPoint.getY();
		                // Frames whose slice number or cursor row fall outside the image are
		                // skipped, and their slots in the new buffer are left untouched.
		                if (displaySliceNumber >= 0 && displaySliceNumber < totalNSlices && y >= 0 && y < this.imageHeight) {
			                int offset = displaySliceNumber * frameSize + y * this.imageWidth;

			                // then write out the slices
			                for (int xy = 0; xy < this.imageWidth; ++xy) {
				                // copy slice to contiguous array
				                this.pixelDataType.copyPixels(this.getPix(), offset, tmpBase);
				                for (int i = 0; i < overlayImageCount; ++i) {
					                if (overlayPixelDataTypes[i] != null) {
						                overlayPixelDataTypes[i].copyPixels(imageOverlayDialog.getPanel(i).getPix(), offset, tmpOverlays[i]);
					                }
				                }

				                if (flip) {
					                // The row is stored transposed: each image column becomes a
					                // row of frameCount pixels, so the frame index picks the
					                // column, and flip reverses the frame order within each row.
					                this.pixelDataType.copyPixels(tmpBase, basePixels, xy * frameCount + (frameCount - 1 - frameIndex));
					                for (int i = 0; i < overlayImageCount; ++i) {
						                if (overlayPixels[i] != null) {
							                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], xy * frameCount + (frameCount - 1 - frameIndex));
						                }
					                }
				                }
				                else {
					                this.pixelDataType.copyPixels(tmpBase, basePixels, xy * frameCount + frameIndex);
					                for (int i = 0; i < overlayImageCount; ++i) {
						                if (overlayPixels[i] != null) {
							                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], xy * frameCount + frameIndex);
						                }
					                }

				                }

				                offset++;
			                }
		                }
	                } // end for
	                // Width and height are frameCount and imageWidth, matching the transposed
	                // layout filled above.
	                tmpSlice1 = ViewableSlice.createWithMode(basePixels, this.pixelDataType, cm, frameCount, this.imageWidth, 0, this.displayFrame.complexMode);
	                if (overlayPixels != null) {
		                for (int i = 0; i < overlayImageCount; ++i) {
			                if (overlayPixels[i] != null) {
				                overlaySlices[i] = ViewableSlice.create(overlayPixels[i], overlayPixelDataTypes[i], overlayColourMappings[i], frameCount, this.imageWidth, 0, true,
						                ComplexMode.DEFAULT_COMPLEX_MODE);
			                }
		                }
	                }
                } // end if
                else {
	                Object tmpBase = this.pixelDataType.getPixels(null, this.imageWidth);
	                if (overlayPixelDataTypes != null) {
		                for (int i = 0; i < overlayImageCount; ++i) {
			                if (overlayPixelDataTypes[i] != null) {
				                tmpOverlays[i] = overlayPixelDataTypes[i].getPixels(null, this.imageWidth);
			                }
		                }
	                }
	                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
		                int displaySliceNumber = 0;
		                if (sliceNavigable) {  // if frame are original base
			                displaySliceNumber = movieFrameIndex * frameCount + frameIndex;
		                }
		                else
		                {                  // frames are additional
			                displaySliceNumber = frameIndex * movieFrameCount + movieFrameIndex;
		                }
		                int y = (int) cursorPoint.getY();
		                // The offset is computed before the range check, but it is only used once
		                // the check passes.
		                int offset = frameSize * displaySliceNumber + y * this.imageWidth;

		                if (displaySliceNumber >= 0 && displaySliceNumber < totalNSlices && y >= 0 && y < this.imageHeight) {
			                this.pixelDataType.copyPixels(this.getPix(), offset, tmpBase);
			                if (overlayPixelDataTypes != null) {
				                for (int i = 0; i < overlayImageCount; ++i) {
					                if (overlayPixelDataTypes[i] != null) {
						                overlayPixelDataTypes[i].copyPixels(imageOverlayDialog.getPanel(i).getPix(), offset, tmpOverlays[i]);
					                }
				                }
			                }
			                // Coronal and the other plane use opposite senses of flip: coronal
			                // reverses the frame order only when flipped, the other plane reverses
			                // it only when not flipped.
			                if (newPlane == MostLikePlane.CORONAL) {
				                if (flip) {
					                // A whole image row of imageWidth pixels is copied in one
					                // step, one output row per frame.
					                this.pixelDataType.copyPixels(tmpBase, basePixels, (frameCount - 1 - frameIndex) * this.imageWidth);

					                if (overlayPixels != null) {
						                for (int i = 0; i < overlayImageCount; ++i) {
							                if (overlayPixelDataTypes[i] != null) {
								                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], (frameCount - 1 - frameIndex) * this.imageWidth);
							                }
						                }
					                }
				                }
				                else {
					                this.pixelDataType.copyPixels(tmpBase, basePixels, frameIndex * this.imageWidth);

					                if (overlayPixels != null) {
						                for (int i = 0; i < overlayImageCount; ++i) {
							                if (overlayPixelDataTypes[i] != null) {
								                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], frameIndex * this.imageWidth);
							                }
						                }
					                }
				                }
			                }
			                else
			                {
				                if (flip) {
					                this.pixelDataType.copyPixels(tmpBase, basePixels, frameIndex * this.imageWidth);

					                if (overlayPixels != null) {
						                for (int i = 0; i < overlayImageCount; ++i) {
							                if (overlayPixelDataTypes[i] != null) {
								                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], frameIndex * this.imageWidth);
							                }
						                }
					                }
				                }
				                else {
					                this.pixelDataType.copyPixels(tmpBase, basePixels, (frameCount - 1 - frameIndex) * this.imageWidth);

					                if (overlayPixels != null) {
						                for (int i = 0; i < overlayImageCount; ++i) {
							                if (overlayPixelDataTypes[i] != null) {
								                overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels[i], (frameCount - 1 - frameIndex) * this.imageWidth);
							                }
						                }
					                }
				                }
			                }
		                }
	                }
	                // This slice is imageWidth wide and frameCount high, the opposite orientation
	                // of the sagittal slice.
	                tmpSlice1 = ViewableSlice.createWithMode(basePixels, this.pixelDataType, cm, this.imageWidth, frameCount, 0, this.displayFrame.complexMode);
	                if (overlayPixels != null) {
		                for (int i = 0; i < overlayImageCount; ++i) {
			                if (overlayPixelDataTypes[i] != null) {
				                overlaySlices[i] = ViewableSlice.create(overlayPixels[i], overlayPixelDataTypes[i], overlayColourMappings[i], this.imageWidth, frameCount, 0, true,
						                ComplexMode.DEFAULT_COMPLEX_MODE);
			                }
		                }
	                }
                }
	            // now set the slice parameters
                tmpSlice1.setDisplayRangeInverted(this.displayFrame.controlPanel.contrastPanel.contrastMinAdj.getValue(),
		                this.displayFrame.controlPanel.contrastPanel.contrastMaxAdj.getValue(), this.displayFrame.colourScalesMenu.getInverted());

	            if (overlaySlices != null)
	            {
		            for (int i = 0; i < overlayImageCount; ++i)
		            {
			            if (overlaySlices[i] != null)
			            {
				            ImageOverlayDialog$OverlayImagePanel overlayImagePanel = imageOverlayDialog.getPanel(i);
				            overlaySlices[i].setDisplayParams(overlayImagePanel.contrastPanel.contrastMinAdj.getValue(),
						            overlayImagePanel.contrastPanel.contrastMaxAdj.getValue(), overlayColourMappingInverts[i],
						            overlayOpacities[i], overlayZeroTransparent[i]);
			            }
		            }
	            }

	            ViewableSlice tmpSlice;
	            // One-pixel buffers again, because the column is gathered one pixel at a time.
	            Object tmpBase = this.pixelDataType.getPixels(null, 1);
	            if (overlayPixelDataTypes != null) {
		            for (int i = 0; i < overlayImageCount; ++i)
		            {
			            if (overlayPixelDataTypes[i] != null)
		                {
				            tmpOverlays[i] = overlayPixelDataTypes[i].getPixels(null, 1);
		                }
	                }
	            }

	            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
					int displaySliceNumber = 0;
					if (sliceNavigable) {  // if frame are original base
						displaySliceNumber = movieFrameIndex * frameCount + frameIndex;
					}
					else
					{                  // frames are additional
						displaySliceNumber = frameIndex * movieFrameCount + movieFrameIndex;
					}
					int x = (int) cursorPoint.getX();
		            int offset = frameSize * displaySliceNumber + x;

		            if (displaySliceNumber >= 0 && displaySliceNumber < totalNSlices && x >= 0 && x < this.imageWidth) {
			            for (int xy = 0; xy < this.imageHeight; ++xy) {
							// copy slice to contiguous array
							this.pixelDataType.copyPixels(this.getPix(), offset, tmpBase);
							if (overlayPixelDataTypes != null) {
								for (int i = 0; i < overlayImageCount; ++i) {
									if (overlayPixelDataTypes[i] != null) {
										overlayPixelDataTypes[i].copyPixels(imageOverlayDialog.getPanel(i).getPix(), offset, tmpOverlays[i]);
									}
								}
							}
							// Axial stores each column as one output row of imageHeight pixels;
							// other planes store it transposed, one output row per image row.
							if (newPlane == MostLikePlane.AXIAL) {
								if (flip) {
									// Here flip keeps the frame order and the unflipped case
									// reverses it, as in the axial case of the first slice.
									this.pixelDataType.copyPixels(tmpBase, basePixels2, frameIndex * this.imageHeight + xy);
									if (overlayPixels2 != null) {
										for (int i = 0; i < overlayImageCount; ++i) {
											if (overlayPixelDataTypes[i] != null) {
												overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels2[i], frameIndex * this.imageHeight + xy);
											}
										}
									}
								}
								else {
									this.pixelDataType.copyPixels(tmpBase, basePixels2, (frameCount - 1 - frameIndex) * this.imageHeight + xy);
									if (overlayPixels2 != null) {
										for (int i = 0; i < overlayImageCount; ++i) {
											if (overlayPixelDataTypes[i] != null) {
												overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels2[i], (frameCount - 1 - frameIndex) * this.imageHeight + xy);
											}
										}
									}
								}
							}
							else {
								if (flip) {
									this.pixelDataType.copyPixels(tmpBase, basePixels2, xy * frameCount + (frameCount - 1 - frameIndex));
									if (overlayPixels2 != null) {
										for (int i = 0; i < overlayImageCount; ++i) {
											if (overlayPixelDataTypes[i] != null) {
												overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels2[i], xy * frameCount + (frameCount - 1 - frameIndex));
											}
										}
									}
								}
								else {
									this.pixelDataType.copyPixels(tmpBase, basePixels2, xy * frameCount + frameIndex);
									if (overlayPixels2 != null) {
										for (int i = 0; i < overlayImageCount; ++i) {
											if (overlayPixelDataTypes[i] != null) {
												overlayPixelDataTypes[i].copyPixels(tmpOverlays[i], overlayPixels2[i], xy * frameCount + frameIndex);
											}
										}
									}

								}
							}

							// Stepping by imageWidth walks down one image column, one pixel per
							// row.
							offset += this.imageWidth;
						}
					}
	            }

	            if (newPlane == MostLikePlane.AXIAL) {
		            // The slice dimensions must match the layout chosen for basePixels2 above:
		            // imageHeight by frameCount for axial, frameCount by imageHeight otherwise.
		            tmpSlice = ViewableSlice.createWithMode(basePixels2, this.pixelDataType, cm, this.imageHeight, frameCount, 0, this.displayFrame.complexMode);
					if (overlayPixels2 != null) {
			            for (int i = 0; i < overlayImageCount; ++i)
			            {
				            if (overlayPixelDataTypes[i] != null) {
					            overlaySlices2[i] = ViewableSlice.create(overlayPixels2[i], overlayPixelDataTypes[i], overlayColourMappings[i], this.imageHeight, frameCount, 0, true,
							            ComplexMode.DEFAULT_COMPLEX_MODE);
				            }
			            }
		            }
	            }
	            else {
		            tmpSlice = ViewableSlice.createWithMode(basePixels2, this.pixelDataType, cm, frameCount, this.imageHeight, 0, this.displayFrame.complexMode);
		            if (overlayPixels2 != null) {
			            for (int i = 0; i < overlayImageCount; ++i)
			            {
				            if (overlayPixelDataTypes[i] != null) {
					            overlaySlices2[i] = ViewableSlice.create(overlayPixels2[i], overlayPixelDataTypes[i], overlayColourMappings[i], frameCount, this.imageHeight, 0, true,
							            ComplexMode.DEFAULT_COMPLEX_MODE);
				            }
			            }
		            }
	            }
                // now set the slice parameters
                tmpSlice.setDisplayRangeInverted(this.displayFrame.controlPanel.contrastPanel.contrastMinAdj.getValue(),
		                this.displayFrame.controlPanel.contrastPanel.contrastMaxAdj.getValue(), this.displayFrame.colourScalesMenu.getInverted());

	            if (overlaySlices2 != null)
	            {
		            for (int i = 0; i < overlayImageCount; ++i)
		            {
			            ImageOverlayDialog$OverlayImagePanel overlayImagePanel = imageOverlayDialog.getPanel(i);
			            if (overlaySlices2[i] != null)
			            {
				            overlaySlices2[i].setDisplayParams(overlayImagePanel.contrastPanel.contrastMinAdj.getValue(),
						            overlayImagePanel.contrastPanel.contrastMaxAdj.getValue(), overlayColourMappingInverts[i],
						            overlayOpacities[i], overlayZeroTransparent[i]);
			            }
		            }
	            }

                // The view is only updated if every step above succeeded; the selected plane is
                // stored after the views are updated.
                orthogonalViewsDialog.updateOrthoViews(tmpSlice1, tmpSlice, overlaySlices, overlaySlices2, this.pixelSpacingX, this.pixelSpacingY, this.pixelSpacingZ,
                    (float) cursorPoint.getX(), (float) cursorPoint.getY(),
                    this.displayFrame.getCurrentSlice(), backgroundColour, repaint);
                orthogonalViewsDialog.setSelectedPlane(newPlane);
            } catch (InvalidImageException e) {
                // A failure here is treated as unexpected; with assertions off it is dropped and
                // the views are just repainted.
                assert false : e.getMessage();
            }
            // The views are repainted even when building the new slices failed.
            orthogonalViewsDialog.repaintViews();
        }
	}

	/** initialize the cursor Position. */
	void initCursor()
	{
    	// An existing cursor position is kept; a new one starts at the normalized origin.
    	if (cursorPosition == null) cursorPosition = new Point2D.Double(0.0, 0.0);
	}

	/** Set the cursor position. */
	void setCursorPosition(Point2D.Double position)
	{
		// The given point is stored as is, and a null position disables the orthogonal view
		// updates.
		this.cursorPosition = position;
	}

	/** Reset the x coordinate of cursor position. */
	void setCursorX(int xpos)
	{
		if (this.cursorPosition != null) {
			// Only x changes: the stored position is converted to pixels, given the new x, and
			// converted back, so y is kept.
			Point2D oldPos = normalizedToPixel(this.cursorPosition);
			this.cursorPosition = pixelToNormalized(new Point2D.Double(xpos, oldPos.getY()));
			refreshOrthogonalViews(true);
			// Only the rectangle of the selected slice is repainted, and nothing is repainted when
			// it has no rectangle.
			Rectangle rect = this.sliceRectangle(this.selectedSlice);
			if (rect != null)
				this.displayFrame.scrollableDisplay.getLayoutPanel().repaint(rect);
		}
	}

	/** Reset the y coordinate of cursor position. */
	void setCursorY(int yPos)
	{
		if (this.cursorPosition != null) {

			Point2D oldPos = normalizedToPixel(this.cursorPosition);
			// Only y changes; x is kept by the same pixel round trip as in setCursorX.
			this.cursorPosition = pixelToNormalized(new Point2D.Double(oldPos.getX(), yPos));
			refreshOrthogonalViews(true);
			Rectangle rect = this.sliceRectangle(this.selectedSlice);
			if (rect != null)
				this.displayFrame.scrollableDisplay.getLayoutPanel().repaint(rect);
		}
	}

	/** Get an X Y location of the cursor relative to unzoomed pixels.
	 * @return point representing cursor x y coords or null if not set.
	 */
	Point2D getCursorPoint()
	{
		Point2D retval = null;
		if (this.cursorPosition != null)
			retval = normalizedToPixel(this.cursorPosition);
		return retval;
	}

	/** Get a copy of the location of the cursor, or null if not set. */
	Point2D.Double getCursorPosition()
	{
		Point2D.Double retval = null;
		if (this.cursorPosition != null)
			retval = new Point2D.Double(this.cursorPosition.getX(), this.cursorPosition.getY());

		return retval;
	}

	/** Draw the linked cursor.
	 * @param p3d the location of the linked cursor, or null if no linked cursor
	 * @param g the graphics context for the linked cursor
	 */
	void drawLinkedCursor(Point3d p3d, Graphics g)
	{
		if (p3d != null)
		{
			if (this.layout == null)
			{
				return;
			}
			int link_slice = (int) p3d.z;
			LinkState linkState;
			if (this.displayFrame instanceof MovieFrame)
			{
				linkState = LinkState$LinkStateButton$Movie.getSharedState();
			}
			else
			{
				linkState = LinkState$LinkStateButton$Main.getSharedState();
			}
			if (!linkState.isLinked())
				return;
			// With a single pane the linked position's slice is ignored and the slice currently in
			// view is used.
			if (this.layout.getPaneCount() == 1)
				link_slice = this.sliceIndex;

			if (this.displayFrame instanceof MainDisplayFrame)
			{
				// In the main display the linked cursor is drawn only if its slice is one of the
				// panes in view, from sliceIndex up to sliceIndex + paneCount - 1, and exists in
				// the image.
				if (link_slice < 0 || link_slice < this.sliceIndex)
					return;
				if (link_slice >= this.getTotalNSlices() || link_slice >= this.sliceIndex + this.layout.getPaneCount())
					return;
			}
			else if (this.displayFrame instanceof MovieFrame)
			{
				// A movie frame always draws the linked cursor on the slice currently shown.
				link_slice = this.sliceIndex;
			}
			Rectangle sliceRect = visibleSliceRectangle(link_slice);
			Point2D.Double pixel_pos = new Point2D.Double(p3d.x, p3d.y);
			Point2D zero_pos = ViewableImage.this.normalizedToPixel(pixel_pos);

			Point2D linkedCursorPt = roundTripPoint(pixel_pos, link_slice);
			int x = (int) Math.round(linkedCursorPt.getX());
			int y = (int) Math.round(linkedCursorPt.getY());
			g.setColor(Color.GRAY);
			// XOR mode makes the lines show up on any pixel colour, and drawing the same lines a
			// second time restores the pixels underneath.
			g.setXORMode(ImageDisplayFrame.overlayColour);

			CursorType cursorType;
			if (this.displayFrame instanceof MovieFrame)
			{
				cursorType = CursorType$LinkedCursorButton.getMovieCursorType();
			}
			else
			{
				cursorType = CursorType$LinkedCursorButton.getImageCursorType();
			}
			switch (cursorType)
			{
				case NONE:
					break;
				case CROSS_HAIR:
					// The cross hair is drawn as pairs of lines one pixel either side of the
					// centre, leaving a gap from y - 1 to y + 1 and from x - 1 to x + 1 so the
					// centre pixel stays visible.
					g.drawLine(x - 1, y - CursorType.CROSS_HAIR_SIZE / 2, x - 1, y - 2);
					g.drawLine(x - 1, y + 2, x - 1, y + CursorType.CROSS_HAIR_SIZE / 2);
					g.drawLine(x + 1, y - CursorType.CROSS_HAIR_SIZE / 2, x + 1, y - 2);
					g.drawLine(x + 1, y + 2, x + 1, y + CursorType.CROSS_HAIR_SIZE / 2);
					g.drawLine(x - CursorType.CROSS_HAIR_SIZE / 2, y - 1, x - 2, y - 1);
					g.drawLine(x + 2, y - 1, x + CursorType.CROSS_HAIR_SIZE / 2, y - 1);
					g.drawLine(x - CursorType.CROSS_HAIR_SIZE / 2, y + 1, x - 2, y + 1);
					g.drawLine(x + 2, y + 1, x + CursorType.CROSS_HAIR_SIZE / 2, y + 1);
					break;
				default:
					// Any other cursor type is drawn as full lines across the slice rectangle.
					g.drawLine((int) sliceRect.getX(), y, (int) (sliceRect.getX() + sliceRect.getWidth()), y); // horizontal
					g.drawLine(x, (int) sliceRect.getY(), x, (int) (sliceRect.getY() + sliceRect.getHeight())); // vertical
					break;
			}
			try
			{
				// The value is read at the pixel position; real units report the linked
				// coordinates as given, pixel units report the floored pixel indices.
				double outval = this.getValueAt(zero_pos, link_slice, this.displayFrame.complexMode);
				if (this.displayFrame.isRealUnits())
					this.displayFrame.setRealPointInfo(link_slice, p3d.x, p3d.y, outval, this.pixelDataType);
				else
					this.displayFrame.setPointInfo(link_slice, (int) Math.floor(zero_pos.getX()), (int) Math.floor(zero_pos.getY()), outval, this.pixelDataType);
			}
			catch (SliceOutOfRangeException soore)
			{
				// ignore
			}
		}
	}

	/** Update the values in the MPR Frame. */
	void updateMPRCuboid()
	{
		if (this.displayFrame instanceof MainDisplayFrame) {
			MainDisplayFrame mdf = (MainDisplayFrame) this.displayFrame;
			MPRFrame mprFrame = mdf.mprFrame;
			if (mprFrame != null) {
				Cuboid cuboid = null;
				if (this.getNDim() == 3) {
					// A resampling volume is made only for 3D images with more than one slice;
					// otherwise null is passed to the MPR frame. The centre indices use integer
					// division, so 256 x 256 x 25 gives 128, 128, 12.
					if (this.depth > 1)
						cuboid = new Cuboid(0.0f, 0.0f, 0.0f,
								new Vector3f(this.pixelSpacingX, 0.0f, 0.0f),
								new Vector3f(0.0f, this.pixelSpacingY, 0.0f),
								new Vector3f(0.0f, 0.0f, this.pixelSpacingZ),
								this.imageWidth / 2, this.imageHeight / 2, this.depth / 2);
				}
				mprFrame.setResamplingVolume(cuboid);
			}
		}
	}

	/** Draw a radial divider on this Viewable Image.
	 * @param g the graphics context to draw on.
	 * @param modelSliceNumber the model slice number to draw it on
	 * @param imageRect the rectangle representing the image to draw on
	 * @param offsetTop the offset from the top of the space to draw...
	 * @param offsetLeft the offset from the left of the space to draw...
	 * @param offsetRight the offset from the right of the space to draw...
	 * @param offsetBot the offset from the bottom of the space to draw...
	 */
	void drawRadialDivider(Graphics g, int modelSliceNumber, Rectangle imageRect, int offsetTop, int offsetLeft, int offsetRight, int offsetBot)
	{
		if (this.displayFrame instanceof MainDisplayFrame) {
			MainDisplayFrame mdf = (MainDisplayFrame) this.displayFrame;
			// The divider is drawn only while the cardiac frame is shown, a divider is set
			// for this slice and the slice holds more than one ROI.
			if (mdf.cardiacFrame != null && mdf.cardiacFrame.isVisible()) {
				RadialDivider radialDivider = mdf.getRadialDivider(modelSliceNumber);
				if (radialDivider != null)   // is there a radial divider set?
				{
		    	    int dogleg = mdf.cardiacFrame.getLocalSliceIndex(modelSliceNumber, this.getTotalNSlices());
		            List rois = this.getROIsInSlice(modelSliceNumber);
					if (rois != null && rois.size() > 1)  // do we have more than one ROI?
					{
						try
						{
							radialDivider.draw(g, modelSliceNumber, dogleg, imageRect, offsetTop, offsetLeft,
					            offsetRight, offsetBot,
					            this.imageWidth, this.imageHeight, this.pixelSpacingX, this.pixelSpacingY, rois);
						}
						catch (ROIException e)
						{
							// A drawing failure is shown as a status message instead of being
							// thrown, so the rest of the painting goes on.
							this.displayFrame.showStatus(e.getMessage());
						}
					}
				}
			}
		}
	}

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
                    // 5 and slice 0 give -2 * pixelSpacingZ, and slice 2 gives 0.
                    final List<Line2D> visibleLines =
                            cb.getProjectedEdgesWRTZ(1.5707964F,
                                    1.5707964F,
                                    (dispSlice - (depth - 1.0f) / 2.0f) * pixelSpacingZ,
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
                                    (dispSlice - (depth - 1.0f) / 2.0f) * pixelSpacingZ,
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
                this.displayFrame.refreshDisplay();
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
                this.pixelSpacingZ,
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
     * @throws InvalidImageException if the position or orientation of the image is not known.
     */
    void writeCoordinates(final PrintStream dest,
                          final String message,
                          final MonitorWorker worker) throws InvalidImageException {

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
                                this.pixelSpacingZ,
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
                            this.pixArray.__getPix(),
                            this.imageWidth, this.imageHeight,
                            this.pixelSpacingX, this.pixelSpacingY,
                            this.pixelDataType,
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
     * @throws InvalidImageException if the image cannot be written in the requested format.
     */
    public synchronized void writeImage(final Class<? extends WritableImage> imageSubClass,
                                        final String filename,
                                        final PixelDataType pixelDataType,
                                        final ImageDisplayFrame saver)
            throws IOException, InvalidImageException {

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
     * Converts a point on the image panel to the pane of a slice: the frame in which the ROIs of
     * that slice are drawn, with their displayed outlines and handles.
     *
     * @param p     the point on the panel.
     * @param slice the slice.
     * @return the point in the pane of the slice.
     * @throws NoSliceSelectedException if the slice is not shown.
     */
    Point2D pointToPixel(final Point2D p, final int slice)
            throws NoSliceSelectedException {
        return this.paneToSliceCoords(p.getX(), p.getY(), slice, true);
    } // pointToPixel()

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

        if (this.layout == null)
            throw new NoSliceSelectedException("image layout not yet set");

        Point2D slicePoint = this.paneToSliceCoords(x, y, slice, true);
        // Rejects points outside the slice pane here. The pixel bounds are checked again in
        // slicePaneToPixelOf.
        if (slicePoint.getX() < 0.0 || slicePoint.getX() >= this.layout.getPaneWidth() ||
                slicePoint.getY() < 0.0 || slicePoint.getY() >= this.layout.getPaneHeight()) {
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
    Point2D.Double paneToPixelCore(final double paneXCoord, final double paneYCoord, final Integer slice, boolean allowOutsideImage)
            throws NoSliceSelectedException {
        if (slice == null)
            throw new NoSliceSelectedException("no image slice selected");

        Rectangle paneBounds = this.getSliceRectangle(slice);
        if (paneBounds == null)
            throw new NoSliceSelectedException("slice " + slice.toString() + " is not visible");

        Insets border = this.getSliceInsets(slice.intValue(), paneBounds);

        // scale from the pane to the pixels, allowing for the insets around the slice
        double xScale = paneBounds.getWidth() / (double) (this.layout.getPaneWidth() - border.left - border.right);
        double yScale = paneBounds.getHeight() / (double) (this.layout.getPaneHeight() - border.top - border.bottom);
        double px = paneBounds.getX() + xScale * (paneXCoord - border.left);
        double py = paneBounds.getY() + yScale * (paneYCoord - border.top);

        // Pixels must satisfy 0 <= px < baseCols and 0 <= py < baseRows unless allowOutsideImage
        // is set; slicePaneToPixelOf always passes false, so out-of-slice points throw there.
        if (allowOutsideImage || (px >= 0. && px < this.imageWidth && py >= 0. && py < this.imageHeight)) {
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

        if (this.layout == null)
            throw new NoSliceSelectedException("image layout not yet set");

        // Null here means the layout is unset or the slice is off the layout; both are reported as
        // not on screen.
        Point layoutPosition = this.layoutPositionOf(this.layout, slice);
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
        if (x < sliceOffsetX || x >= sliceOffsetX + this.layout.getPaneWidth()) {
            throw new NoSliceSelectedException("point outside selected column");
        }
        int sliceOffsetY = this.getSliceY(panelRow);
        int y = (int) point.getY();
        if (y < sliceOffsetY || y >= sliceOffsetY + this.layout.getPaneHeight()) {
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

        if (this.layout == null)
            throw new NoSliceSelectedException("image layout not set");

        int nImageCols = this.layout.getCols();
        int nImageRows = this.layout.getRows();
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

        double zoomedPaneX = zoomedLimitedPaneX - this.layout.getInsetLeft();
        double zoomedPaneY = zoomedLimitedPaneY - this.layout.getInsetTop();

        // now wrap the zoomedPaneX and Y wrt the layout
        while (zoomedPaneX >= this.layout.getPaneWidth())
            zoomedPaneX -= this.layout.getPaneWidth();
        while (zoomedPaneY >= this.layout.getPaneHeight())
            zoomedPaneY -= this.layout.getPaneHeight();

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
            Point layoutPosition = this.layoutPositionOf(this.layout, frameNo);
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
            double xScale = (this.layout.getPaneWidth() - border.left - border.right) / paneBounds.getWidth();
            double yScale = (this.layout.getPaneHeight() - border.top - border.bottom) / paneBounds.getHeight();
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
        normalizedImageX = (imagePoint.getX() / this.imageWidth) - 0.5;
        normalizedImageY = (imagePoint.getY() / this.imageHeight) - 0.5;

        // scale
        normalizedImageX *= this.fitWidth;
        normalizedImageY *= this.fitHeight;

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
        x = (0.5 + (proposedImagePoint.getX() / this.fitWidth)) * this.imageWidth;
        y = (0.5 + (proposedImagePoint.getY() / this.fitHeight)) * this.imageHeight;

        return new Point2D.Double(x, y);
    } // normalizedToPixel

    @Override
    public String getSuggestedFileName() {
        return this.suggestedFileName;
    } // getSuggestedFileName

    @Override
    public ColourMapping getNativeColourMapping() {
        return this.colourMapping;
    } // getNativeColourMapping()

    /**
     * Returns the slice visibility flag.
     *
     * @return <code>true</code> if visible, otherwise false.
     */
    boolean isSliceVisible() {
        return this.visible;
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
        if (this.getTotalNSlices() > this.depth) {
            return this.descriptions[fIndex % this.depth];
        } else {
            return this.descriptions[fIndex];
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
        if (this.getTotalNSlices() > this.depth) {
            return this.htmlDescriptions[fIndex % this.depth];
        } else {
            return this.htmlDescriptions[fIndex];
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
     * Sets the dirty flag state of the ROIs.
     *
     * @param changed <code>true</code> if the ROIs now differ from the ones saved.
     */
    void setROIsChanged(boolean changed) {
        this.roiDirty = changed;
    } // setROIsChanged()

    /**
     * Clears the pixel mask of a slice.
     *
     * @param frameNo the slice number.
     */
    @Override
    public void clearPixelMask(int frameNo) {
        this.slices[frameNo].clearMask();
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
        this.slices[frameNo].setMask(bitSet);
    } // loadPixelMask()

    /**
     * Invalidates the stored display of a slice and refreshes it.
     *
     * @param frameNo the slice number to refresh.
     */
    @Override
    public void setDisplayMode(int frameNo) {
        // Changing the display mode also discards statistics and marks the image dirty.
        this.slices[frameNo].invalidate();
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
        this.slices[frameNo].invalidateCaches();
        if (markDirty)
            this.dirty = true;

        if (statsChanged) {
            // Cleared under imageMonitor, which guards these caches. This happens before the
            // dialogs below are refreshed.
            synchronized (this.lock) {
                this.cachedValues = null;
                this.histogram = null;
                this.cumulativeHistogram = null;
            }
        }

        // and repaint the panel
        this.displayFrame.refreshSlice(frameNo, false);

        // if this is the active slice, update the various displays which may be live
        this.displayFrame.controlPanel.contrastPanel.autoContrastButton.setEnabled(true);
        // Profiles are updated only for the selected slice and only while the profiles dialog is
        // showing, even when statistics are unchanged.
        if (this.selectedSlice != null &&
                this.selectedSlice.intValue() == frameNo &&
                this.displayFrame.profilesDialog != null &&
                this.displayFrame.profilesDialog.isVisible()) {
            this.updateProfileData(this.displayFrame.profilesDialog);
        }

        // The statistics, orthogonal views and main-frame notifications are refreshed only when
        // the statistics changed.
        if (statsChanged) {
            if (this.displayFrame.imageStatsDialog != null &&
                    this.displayFrame.imageStatsDialog.isVisible()) {
                this.displayFrame.imageStatsDialog.refreshStats();
            }

            if (this.displayFrame.orthogonalViewsDialog != null &&
                    this.displayFrame.orthogonalViewsDialog.isVisible()) {
                this.refreshOrthogonalViews(false);
            }

            if (this.displayFrame instanceof MainDisplayFrame) {
                ((MainDisplayFrame) this.displayFrame).refreshAll();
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
        if (this.layout == null) {
            return null; // no image layout
        } else if (frameNo != null) {
            return this.visibleSliceRectangle(frameNo);
        } else {
            // With no slice given, the rectangle covers the whole grid of panes, starting at the
            // top-left insets.
            return new Rectangle(this.layout.getInsetLeft(),
                    this.layout.getInsetTop(),
                    this.layout.getCols() * this.layout.getPaneWidth(),
                    this.layout.getRows() * this.layout.getPaneHeight());
        }
    } // sliceRectangle()

    Rectangle visibleSliceRectangle(Integer frameNo) {

        if (frameNo != null) {
            int i = frameNo;
            // Only slices in [sliceIndex, sliceIndex + pane count) are visible. imageLayout must
            // be set; sliceRectangle checks this before calling.
            if (i < this.sliceIndex || i >= this.sliceIndex + this.layout.getPaneCount()) {
                return null; // not visible
            }
            Point layoutPosition = this.layoutPositionOf(this.layout, i);
            if (layoutPosition != null) {
                int displayImageX = this.getSliceX((int) layoutPosition.getX());
                int displayImageY = this.getSliceY((int) layoutPosition.getY());
                return new Rectangle(displayImageX, displayImageY,
                        this.layout.getPaneWidth(),
                        this.layout.getPaneHeight());

            }
        }
        return null;

    } // visibleSliceRectangle()

    @Override
    public void disposeImageData() {
        // After this, isOpen returns false.
        this.pixArray = null;
    } // disposeImageData()

    @Override
    public void close() {
        this.disposeImageData();
    } // close()

    @Override
    public boolean isOpen() {
        return this.pixArray != null;

    } // isOpen()

    @Override
    public ReadableImage getCopy()
            throws IOException {
        try {
            // Shallow copy: the copy shares frame stores, layout, histograms and descriptions with
            // this image, and gets only its own pixArray. A CloneNotSupportedException is reported
            // as an IOException.
            ViewableImage copy = (ViewableImage) super.clone();
            copy.pixArray = this.pixArray.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IOException(e.getMessage());
        } // try

    } // getCopy()

    @Override
    public String getNativeHeader() {
        return "<none>";

    } // getNativeHeader()

}
