package com.velsavia.apps.cord;

import com.velsavia.graph.DataTable;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

/**
 * A worker that refines the cord ROIs found on the combined aligned images, separately for each
 * aligned image, and measures the cross-sectional area of the cord in each image.
 */
class CordRefineWorker extends MonitorWorker
{
    /** The frame for progress and errors, or null for none. */
    private final ImageOrganiserFrame frame;

    /** The aligned images, one for each time point. */
    private final ReadableImage[] images;

    /** The cord ROIs from which the refinement starts. */
    private final List<ROI> rois;

    /** The maximum number of cross-section shape coefficients. */
    private final int shapeCoefficients;

    /** The longitudinal order. */
    private final int longitudinalOrder;

    /** The nominal radius of the cord. */
    private final float nominalRadius;

    /** Whether the cord is hypointense to CSF. */
    private final boolean cordHypointense;

    /** The worker that owns this one, for cancellation. */
    private final MonitorWorker parentWorker;

    /** The refined ROIs, indexed [image][ROI]. */
    private ROI[][] refinedRois = null;

    /** The cord areas, indexed [image][ROI] in the order of the refined ROIs (sq. mm). */
    private float[][] areas = null;

    /**
     * Constructor.
     *
     * @param frame             the frame for progress and errors, or null for none.
     * @param progName          the program name.
     * @param images            the aligned images, one for each time point.
     * @param rois              the cord ROIs from which the refinement starts.
     * @param shapeCoefficients the maximum number of cross-section shape coefficients.
     * @param longitudinalOrder the longitudinal order.
     * @param nominalRadius     the nominal radius of the cord.
     * @param cordHypointense   whether the cord is hypointense to CSF.
     * @param parentWorker      the worker that owns this one, or null.
     */
    CordRefineWorker(final ImageOrganiserFrame frame,
                     final String progName,
                     final ReadableImage[] images,
                     final List<ROI> rois,
                     final int shapeCoefficients,
                     final int longitudinalOrder,
                     final float nominalRadius,
                     final boolean cordHypointense,
                     final MonitorWorker parentWorker)
    {
        super(frame, progName);
        this.frame = frame;
        this.images = images;
        this.rois = rois;
        this.shapeCoefficients = shapeCoefficients;
        this.longitudinalOrder = longitudinalOrder;
        this.nominalRadius = nominalRadius;
        this.cordHypointense = cordHypointense;
        this.parentWorker = parentWorker;
    }

    @Override
    public ExitStatus doInBackground()
    {
        final ROI[][] refined = new ROI[this.images.length][];
        final float[][] cordAreas = new float[this.images.length][];
        try
        {
            for (int i = 0; i < this.images.length; i++)
            {
                if (this.parentWorker != null)
                    this.parentWorker.checkCancelled("refining cord ROIs for time point " + (i + 1) + " ...");
                final CordRefiner refiner = new CordRefiner(this.frame,
                                                            this.images[i],
                                                            this.rois,
                                                            this.shapeCoefficients,
                                                            this.longitudinalOrder,
                                                            this.nominalRadius,
                                                            this.cordHypointense,
                                                            this);
                refiner.execute();
                final ExitStatus status = refiner.get();
                if (status != ExitStatus.NORMAL)
                {
                    this.errorMessage = refiner.errorMessage;
                    return status;
                }
                final List<ROI> output = refiner.getOutputROIs();
                refined[i] = output.toArray(new ROI[0]);
                cordAreas[i] = this.measureAreas(this.images[i], refined[i]);
            }
        }
        catch (InvalidArgumentException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_ARGUMENT;
        }
        catch (InterruptedException e)
        {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (ExecutionException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (com.velsavia.util.CancelledException e)
        {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        }
        this.refinedRois = refined;
        this.areas = cordAreas;
        return ExitStatus.NORMAL;
    }

    /**
     * Measures the area of each ROI.
     *
     * @param image the image on which the ROIs lie.
     * @param rois  the ROIs.
     * @return the area of each ROI, in sq. mm.
     */
    private float[] measureAreas(final ReadableImage image, final ROI[] rois)
    {
        float pixelWidth = 1.0f;
        float pixelHeight = 1.0f;
        try
        {
            pixelWidth = image.getPixelXSize();
            pixelHeight = image.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
            // pixel units
        }
        final float[] result = new float[rois.length];
        for (int r = 0; r < rois.length; r++)
        {
            final ROIStats stats = rois[r].getStats(null, (PixelDataType) null,
                                                    image.getNCols(), image.getNRows(), 0,
                                                    pixelWidth, pixelHeight, (ComplexMode) null);
            result[r] = (float) stats.area;
        }
        return result;
    }

    /**
     * Gets the mean cord area in each image.
     *
     * @return the mean area for each image (sq. mm), or NaN for an image without ROIs.
     */
    float[] getMeanAreas()
    {
        final float[] means = new float[this.areas.length];
        for (int i = 0; i < this.areas.length; i++)
        {
            double sum = 0.0;
            for (float a : this.areas[i])
                sum += a;
            means[i] = (float) (sum / this.areas[i].length);
        }
        return means;
    }

    /**
     * Gets the refined ROIs.
     *
     * @return the refined ROIs, indexed [image][ROI].
     */
    ROI[][] getRefinedRois()
    {
        return this.refinedRois;
    }

    /**
     * Builds a table of the cord area in each slice, with one row for each time point.
     *
     * @return the area table.
     */
    DataTable buildAreaTable()
    {
        // the slices that have an ROI in any image, in order
        final TreeSet<Integer> sliceSet = new TreeSet<Integer>();
        for (ROI[] imageRois : this.refinedRois)
            for (ROI roi : imageRois)
                sliceSet.add(roi.getSlice());
        final Integer[] slices = sliceSet.toArray(new Integer[0]);
        final String[] columnNames = new String[slices.length];
        for (int s = 0; s < slices.length; s++)
            columnNames[s] = Integer.toString(slices[s] + 1);

        final DataTable table = new DataTable("Cord cross-sectional area (sq. mm)",
                                              "Slice",
                                              columnNames,
                                              LocaleIndependentFormats.FOUR_DP_FORMAT);
        for (int i = 0; i < this.refinedRois.length; i++)
        {
            final double[] values = new double[slices.length];
            java.util.Arrays.fill(values, Double.NaN);
            for (int r = 0; r < this.refinedRois[i].length; r++)
                values[java.util.Arrays.binarySearch(slices, this.refinedRois[i][r].getSlice())] = this.areas[i][r];
            table.addRow("Time point " + (i + 1), values);
        }
        return table;
    }
}
