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
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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

    protected Histogram histogram2 = null;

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
                this.displayFrame.orthogonalViewsDialog.setMostLikePlane(image.getMostLikePlane());
            this.updateMPRCuboid();
            if (this.displayFrame instanceof MainDisplayFrame)
                ((MainDisplayFrame)this.displayFrame).imageLoaded();
        }

        // Picks the starting slice. With 7 total slices, MIDDLE gives 3 and LAST gives 6. Any
        // other setting leaves no slice selected.
        switch (MainDisplayFrame.getInitialSliceSelection()) {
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
    public float getPixelZSize() {
        return this.pixelSpacingZ;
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
     * one, otherwise the whole-image histogram2.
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
                    if (this.histogram2 == null)
                        this.computeHistogram();
                }
                return ViewableImage.valueAtFraction(fraction, this.histogram2, this.pixelDataType);
            } catch (InvalidImageException ex) {
                throw new InternalError(ex.getMessage(), ex);
            }
        }
    }

}
