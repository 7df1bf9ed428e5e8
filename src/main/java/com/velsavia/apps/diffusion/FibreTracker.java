package com.velsavia.apps.diffusion;

import com.jogamp.opengl.GL2;
import com.velsavia.geom3d.CoordinateHandedness;
import com.velsavia.geom3d.CutOutType;
import com.velsavia.geom3d.GeometryGenerator;
import com.velsavia.geom3d.Renderable;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PixelComparator;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;

/**
 * A class through which to do simple streamline tractography.
 */
class FibreTracker extends MonitorWorker implements GeometryGenerator {
	// Constants

    static final String TRACTOGRAPHY_PATH = "/com/velsavia/apps/diffusion/tractography";

	// Private data

	/**
	 * The calling Diffusion frame.
	 * This is needed so that we can add the tracts to the display.
	 */
	final private DiffusionAnalysisFrame viewer;

	/**
	 * The input image. Is null for tracts loaded from file.
	 */
    final private ReadableImage image;

	/**
	 * The volume through which we are tracking.
	 */
	Tractographer volume;

	/**
	 * The list of ROIs defining our seed regions (or paths).
	 */
	private List<ROI> rois;

	/**
	 * The list of masking ROIs which, if defined, constrain the seed regions.
	 */
	private List<ROI> maskRois;

    /**
     * The points inside the mask ROIs, or null if there are no mask ROIs.
     */
    TreeSet<Point3i> seedPoints;

	/**
	 * The seed replication factor to use.
	 */
	final private int seedsPerAxis;

	/**
	 * The FA threshold below which tracts stop.
	 */
	final float faThreshold;

	/**
	 * The minimum radius of curvature allowed in a tract.
	 * It is <code>null</code> if twice the smallest voxel size is to be used.
	 */
	final Float minCurvatureRadius;

	/**
	 * The accuracy in adaptive step size control, taken from the propagation accuracy.
	 */
	final float accuracy;

	/**
	 * Whether we should display the results when done.
	 */
	private final boolean displayResults;

	/**
	 * Whether the x-dimension of the tensors is flipped.
	 */
	final boolean flipX;

	/**
	 * Whether the y-dimension of the tensors is flipped.
	 */
	final boolean flipY;

	/**
	 * Whether the z-dimension of the tensors is flipped.
	 */
	final boolean flipZ;

	/**
     * Whether to output more messages.
     */
    final boolean verbose;

	/**
	 * The tracts we have created.
	 * This is set to null once the worker has finished.
	 */
	List<Tract> tracts = new LinkedList<Tract>();

	/**
	 * The colour that the tracts are to be displayed in.
	 */
	private final Color colour;

	/**
	 * The colour mapping that the tracts are to be displayed in.
	 */
	private final ColourMapping colourMapping;

	/**
	 * The width of the line.
	 * Only relevant if we are displaying the results.
	 */
	private final float lineWidth;

	/**
	 * Whether we are writing the tracts to an XML file.
	 */
	private final boolean writeXml;

	/**
	 * Whether we are appending new tracts to any already in the XML file,
	 * or overwriting it.
	 */
	private final boolean appendExisting;

	/**
	 * Whether we are writing tract statistics.
	 */
	private final boolean writeStats;

	/**
	 * Whether to overwrite the tract stats file, or append the new stats to any that exist.
	 */
	private final boolean overwriteStats;

	/**
	 * The spacing set on each tract that is created.
	 */
	final float tractSpacing;

	/**
	 * The base name for the tracts and stats files.
	 */
	private final String outputBase;

	/**
	 * The input stream, if loading tracts.
	 */
	private final InputStream inputStream;

    /**
     * The renderable tract geometries that have been traced.
     */
    private List<Renderable> renderables = new LinkedList<Renderable>();

	// Constructors

	/**
	 * Constructor for loading tracts.
	 *
	 * @param viewer         reference to the input image viewer.
	 * @param fileStream     the file from which the tracts are loaded.
	 * @param colour         the colour to display the tracts in.
	 * @param colourMapping  the colour mapping to display the tracts in.
	 * @param lineWidth      the line width.
	 */
	FibreTracker(final DiffusionAnalysisFrame viewer,
		final File fileStream,
		final Color colour,
		final ColourMapping colourMapping,
		final float lineWidth)
		throws FileNotFoundException {
		// Opening the stream here makes a missing file fail at construction with
		// FileNotFoundException, before the worker is started.
		super(viewer, "Tractography");
		this.inputStream = new FileInputStream(fileStream);
		this.viewer = viewer;
		this.colour = colour;
		this.colourMapping = colourMapping;
		this.lineWidth = lineWidth;
		// set the nulls
        this.image = null;
        // A null volume is what sends doInBackground down the loading branch, so it must stay null
        // in this constructor.
        this.volume = null;
        this.rois = null;
		this.maskRois = null;
		// The tracking settings get placeholder values here; the loading branch of doInBackground
		// never reads them.
		this.seedsPerAxis = 0;
		this.faThreshold = 0f;
		this.minCurvatureRadius = null;
		this.accuracy = 0f;
		this.displayResults = false;
		this.flipZ = false;
		this.flipY = false;
		this.flipX = false;
		this.overwriteStats = false;
		this.writeStats = false;
		this.appendExisting = false;
		this.writeXml = false;
		this.tractSpacing = 0f;
		this.outputBase = null;
		this.verbose = false;
	} // FibreTracker(...)

	/**
	 * Constructor for tracking.
	 *
	 * @param viewer              reference to the input image viewer.
	 * @param image               the input image.
	 * @param roisFilename        the name of an ROI file including the seed ROIs.
	 * @param maskFilename        the name of an ROI file including the mask ROIs, if any. May be <code>null</code>.
	 * @param filterWidth         filter width, if any.
	 * @param seedReplicationFactor the number of seeds per voxel axis, which determines the density of the tracking.
	 * @param faThreshold         the FA threshold below which tracts stop.
	 * @param minCurvatureRadius  the minimum radius of curvature allowed in a tract, or null for twice the smallest voxel size.
	 * @param accuracy            the propagation accuracy.
	 * @param displayResults      whether we should display the results when done.
	 * @param colour              the colour to display the tracts in.
	 * @param colourMapping       the colour mapping to display the tracts in.
	 * @param lineWidth           the line width.
	 * @param flipX               true if the x-dimension should be flipped.
	 * @param flipY               true if the y-dimension should be flipped.
	 * @param flipZ               true if the z-dimension should be flipped.
	 * @param writeXml            set to write the tracts to an XML file.
	 * @param appendExisting      controls whether tracts already in the tracts file are kept.
	 * @param writeStats          set to write statistics on the tracts to a text file.
	 * @param overwriteStats      set to not append to any statistics file that exists.
	 * @param tractSpacing        the spacing set on each tract.
	 * @param outputBaseName      base name for the tracts and/or statistics output files, relative to the
	 *                            directory of the image. A <tt>.xml</tt> or <tt>.txt</tt> extension is removed.
	 * @param verbose             set to indicate that each tracking result is to be echoed to stdout.
	 * @throws InvalidArgumentException if the tracking volume could not be created.
	 * @throws IOException              if there was a problem reading the ROI files or resolving the output name.
	 */
	FibreTracker(final DiffusionAnalysisFrame viewer,
		final ReadableImage image,
		final String roisFilename,
		final String maskFilename,
		final float filterWidth,
		final SeedReplicationFactor seedReplicationFactor,
		final float faThreshold,
		final Float minCurvatureRadius,
		final PropagationAccuracy accuracy,
		final boolean displayResults,
		final Color colour,
		final ColourMapping colourMapping,
		final float lineWidth,
		final boolean flipX,
		final boolean flipY,
		final boolean flipZ,
		final boolean writeXml,
		final boolean appendExisting,
		final boolean writeStats,
		final boolean overwriteStats,
		final float tractSpacing,
		String outputBaseName,
        final boolean verbose)
		throws InvalidArgumentException, IOException {
		super(viewer, "Tractography");
		this.viewer = viewer;
		this.image = image;
		// The Tractographer is built before the ROI files are read, so a problem with the image is
		// reported before any ROI file is opened.
		this.volume = new Tractographer(image, filterWidth);
		// try-with-resources closes each ROI stream even if parsing throws.
		try (FileInputStream rs = new FileInputStream(roisFilename)) {
			this.rois = ROI.getROIs(rs);
		}
		if (maskFilename != null) {
			try (FileInputStream ms = new FileInputStream(maskFilename)) {
				this.maskRois = ROI.getROIs(ms);
			}
		} else {
			// A null mask list makes findSeedPoints return null, which is how seedPoints signals
			// that there are no mask ROIs.
			this.maskRois = null;
		}
		// seedsPerAxis later divides the pixel sizes to give the sub-voxel seed spacing, so it
		// needs to be at least 1.
		this.seedsPerAxis = seedReplicationFactor.getValue();
		this.faThreshold = faThreshold;
		this.minCurvatureRadius = minCurvatureRadius;
		this.accuracy = accuracy.getValue();
		this.displayResults = displayResults;
		this.colour = colour;
		this.colourMapping = colourMapping;
		this.lineWidth = lineWidth;
		this.flipX = flipX;
		this.flipY = flipY;
		this.flipZ = flipZ;
		this.writeXml = writeXml;
		this.appendExisting = appendExisting;
		this.writeStats = writeStats;
		this.overwriteStats = overwriteStats;
		this.tractSpacing = tractSpacing;
		this.inputStream = null;

		// make sure the file names are OK
        if (outputBaseName.toUpperCase().endsWith(".XML") || outputBaseName.toUpperCase().endsWith(".TXT")) { // strip the extension
            // The match ignores case, and both extensions are four characters, so a fixed 4 is
            // removed. For example "tracts.XML" becomes "tracts". Only one extension is stripped,
            // so "a.txt.xml" becomes "a.txt".
            outputBaseName = outputBaseName.substring(0, outputBaseName.length() - 4);
        }
		String suggestedFileName = image.getSuggestedFileName();
		File suggestedFile = new File(suggestedFileName);
		// getParentFile returns null for a bare file name. File(null, name) then behaves like
		// File(name), and the canonical path resolves against the working directory.
		File suggestedDir = suggestedFile.getParentFile();
        // getCanonicalPath may throw IOException; this is the output-name case in the throws
        // clause.
        outputBase = (new File(suggestedDir, outputBaseName)).getCanonicalPath();

		this.verbose = verbose;

		// The viewer may be null, so every user-interface call is guarded.
		if (viewer != null) {
			viewer.showStatus("tracking ...");
		}
	} // constructor

	/**
	 * Now runs the tracking, or loads the tracts.
	 *
	 * @return the exit status.
	 */
	@Override
	public ExitStatus doInBackground() {

		// The worker runs one below normal priority. Propagator threads are lowered further to
		// MIN_PRIORITY.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		List<TractPropagator> activeTracts = new LinkedList<TractPropagator>();

		try {

            if (volume != null) { // tracking from seed points

                int nCols = volume.getNCols();
                int nRows = volume.getNRows();
                int nSlices = volume.getNSlices();
                float pixelXSize = volume.getPixelXSize();
                float pixelYSize = volume.getPixelYSize();
                float pixelZSize = volume.getPixelZSize();
                // 1. convert the mask ROIs into a set of points in the image space
                try {
                    // seedPoints must be set before any TractPropagator starts, because every
                    // thread reads tracker.seedPoints while tracing.
                    seedPoints = findSeedPoints(maskRois, nCols, nRows, pixelXSize, pixelYSize);
                    maskRois = null;  // allow GC
                } catch (ROIException e) {
                    errorMessage = e.getMessage();
                    return ExitStatus.ROI_ERROR;
                }

                // At most this many propagator threads are alive at once. Each new seed waits for
                // a free slot.
                final int NTO_CORES = Runtime.getRuntime().availableProcessors();

                // 2. start tracts from seed points within each ROI
                {
                    if (viewer != null) {
                        indeterminateMonitor = new IndeterminateProgressMonitor(viewer, "Tracking ...", "Fibre Tracker");
                    }
                    // Each voxel axis is split into seedsPerAxis equal parts. For example, a 2 mm
                    // pixel with 4 seeds per axis gives 0.5 mm spacing.
                    float seedSpacingX = pixelXSize / (float) seedsPerAxis;
                    float seedSpacingY = pixelYSize / (float) seedsPerAxis;
                    float seedSpacingZ = pixelZSize / (float) seedsPerAxis;
                    // Indices start at 1 and keep counting across all ROIs. They only appear in
                    // the progress message.
                    int tractIndex = 1;
                    for (ROI roi : rois) {
                        if (!roi.isDeleted()) {
                            // The z position is the centre of the ROI's slice in mm.
                            float seedZPos = (float) ROI.pixPosToMm(roi.getSlice() + 0.5f, nSlices, pixelZSize);
                            // Linear ROIs enclose no area to seed from. They are skipped, with a
                            // message only in verbose mode.
                            if (roi instanceof LinearROI) {
                                if (verbose) {
                                    System.out.println(getProgName() + ": cannot track using " + roi.getDescription() + ". Skipping.");
                                }
                            } else if (roi instanceof Marker) { // track from the marker position
                                float roiX = (float) ((Marker) roi).getX();
                                float roiY = (float) ((Marker) roi).getY();
                                try {
                                    checkCancelled();
                                } catch (CancelledException e) {
                                    return ExitStatus.CANCELLED_BY_USER;
                                }
                                // wait until we have a free core
                                while (activeTracts.size() >= NTO_CORES) {
                                    try {
                                        // The oldest thread is joined first, so slots are freed in
                                        // start order rather than completion order.
                                        activeTracts.get(0).join();  // wait for the first to complete
                                    } catch (InterruptedException e) {
                                        System.err.println(getProgName() + ": interrupted!");
                                    }
                                    activeTracts.remove(0);   // remove from the activeTracts list
                                }
                                try {
                                    // The tracker is passed both as the settings source and as the
                                    // owner. The constructor checks for cancellation, so a cancel
                                    // here stops before the thread starts.
                                    TractPropagator tp = new TractPropagator(this, roiX, roiY, seedZPos, tractIndex++, this);
                                    tp.setPriority(Thread.MIN_PRIORITY);
                                    tp.start();
                                    activeTracts.add(tp);
                                } catch (CancelledException e) {
                                    return ExitStatus.CANCELLED_BY_USER;
                                }
                            } else { // seed tracts on a sub-voxel grid inside the ROI
                                // scan through all the voxels of the slice
                                Marker marker = new Marker(0.0, 0.0);
                                // Every voxel of the slice is visited; the ROI's contains test
                                // decides which sub-voxel seeds are used.
                                for (int voxelYIndex = 0; voxelYIndex < nRows; voxelYIndex++) {
                                    float voxelYPos = (float) ROI.pixPosToMm((float) voxelYIndex + 0.5f, nRows, pixelYSize);
                                    for (int voxelXIndex = 0; voxelXIndex < nCols; voxelXIndex++) {
                                        // The first seed is offset from the voxel centre by half a
                                        // pixel minus half a spacing. For example, with a 2 mm
                                        // pixel and 0.5 mm spacing the offset is 0.75 mm, giving
                                        // seeds at -0.75, -0.25, +0.25 and +0.75 mm.
                                        float seedVoxelXPos = (float) ROI.pixPosToMm((float) voxelXIndex + 0.5f, nCols, pixelXSize)
                                                - (pixelXSize - seedSpacingX) / 2f;
                                        for (int xBlock = 0; xBlock < seedsPerAxis; xBlock++) {
                                            // seedYPos restarts for every x column of seeds, while
                                            // seedVoxelXPos carries on across the x blocks of this
                                            // voxel.
                                            float seedYPos = voxelYPos - (pixelYSize - seedSpacingY) / 2f;
                                            for (int yBlock = 0; yBlock < seedsPerAxis; yBlock++) {
                                                marker.set(seedVoxelXPos, seedYPos);
                                                // Containment is tested in-plane only. When the
                                                // point is inside, all seedsPerAxis z positions
                                                // within the slice thickness are seeded.
                                                if (roi.contains(marker)) { // create tract and add to the tractography
                                                    // The z seeds are spread about the slice centre in
                                                    // the same way as the x and y seeds.
                                                    float seedPointZPos = seedZPos - (pixelZSize - seedSpacingZ) / 2f;
                                                    for (int zBlock = 0; zBlock < seedsPerAxis; zBlock++) {
                                                        try {
                                                            checkCancelled();
                                                        } catch (CancelledException e) {
                                                            return ExitStatus.CANCELLED_BY_USER;
                                                        }
                                                        // wait until we have a free core
                                                        while (activeTracts.size() >= NTO_CORES) {
                                                            try {
                                                                activeTracts.get(0).join();  // wait for the first to complete
                                                            } catch (InterruptedException e) {
                                                                System.err.println(getProgName() + ": interrupted!");
                                                            }
                                                            activeTracts.remove(0);   // remove from the activeTracts list
                                                        }

                                                        // create the TractPropagator to propagate in both directions
                                                        try {
                                                            TractPropagator tp = new TractPropagator(this, seedVoxelXPos, seedYPos, seedPointZPos, tractIndex++, this);
                                                            tp.setPriority(Thread.MIN_PRIORITY);
                                                            tp.start();
                                                            activeTracts.add(tp);
                                                        } catch (CancelledException e) {
                                                            return ExitStatus.CANCELLED_BY_USER;
                                                        }

                                                        seedPointZPos += seedSpacingZ;
                                                    } // for, z block
                                                }
                                                // The y step happens whether or not the point was
                                                // inside, which keeps the grid regular.
                                                seedYPos += seedSpacingY;
                                            } // for, y block
                                            seedVoxelXPos += seedSpacingX;
                                        } // for, x block
                                    } // for, xVoxel
                                } // for, yVoxel
                            } // if, roi
                        } // if not deleted
                    } // for, roi

                    // wait for all the tracts to be finished
                    while (activeTracts.size() > 0) {
                        // Every thread must finish before tracts is written, since the threads add
                        // to it.
                        try {
                            activeTracts.get(0).join();  // wait for the first to complete
                        } catch (InterruptedException e) {
                            System.err.println(getProgName() + ": interrupted!");
                        }
                        activeTracts.remove(0);   // remove from the activeTracts list
                    }

                    if (writeXml) { // write tracts to an XML file
                        // This locks the same monitor that the propagators hold when adding to
                        // tracts.
                        synchronized (this) {
                            // The output list is a separate list, so tracts keeps only this run's
                            // tracts.
                            List<Tract> bothSets = new LinkedList<Tract>();
                            bothSets.addAll(tracts);  // start off with the tracts

                            try {
                                File xmlFile = new File(outputBase + ".xml");

                                try {
                                    checkCancelled("Writing tracts to " + xmlFile);
                                } catch (CancelledException e) {
                                    return ExitStatus.CANCELLED_BY_USER;
                                }

                                if (viewer != null) {
                                    viewer.showStatus("writing tracts to " + xmlFile);
                                }

                                if (appendExisting) {
                                    // add in the tracts (if any) which already exist in the file
                                    try {
                                        if (xmlFile.exists()) {
                                            try (FileInputStream ts = new FileInputStream(xmlFile)) {
                                                List<Tract> fileTracts = FibreTractIo.readTracts(ts, this);
                                                if (fileTracts != null) {
                                                    // Tracts read from the file are placed first, ahead
                                                    // of the newly traced ones.
                                                    bothSets.addAll(0, fileTracts);
                                                }
                                            }
                                        }
                                    } catch (IOException e) {
                                        // an unreadable existing file is ignored
                                    }
                                }

                                if (xmlFile.exists()) {
                                    // Deleting first means a failed write leaves no earlier file
                                    // behind.
                                    xmlFile.delete();
                                }
                                try (OutputStream os = new FileOutputStream(xmlFile)) {
                                    FibreTractIo.writeTracts(bothSets, os);
                                    try {
                                        // Permissions are set after the write on a best-effort
                                        // basis. File systems without POSIX attributes throw here,
                                        // and that is ignored.
                                        Files.setPosixFilePermissions(xmlFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                                    } catch (Exception e) {
                                        // not much we can do if changing permissions fails
                                    }
                                }
                            } catch (IOException ioe) {
                                errorMessage = ioe.getMessage();
                                return ExitStatus.IO_ERROR;
                            } catch (CancelledException e) {
                                return ExitStatus.CANCELLED_BY_USER;
                            }
                        }
                    } // if, output XML

                    if (writeStats) { // write stats on tracts to a text file
                        // write out the stats
                        try {
                            File statsFile = new File(outputBase + ".txt");

                            try {
                                checkCancelled("Writing tract stats to " + statsFile);
                            } catch (CancelledException e) {
                                return ExitStatus.CANCELLED_BY_USER;
                            }

                            if (viewer != null) {
                                viewer.showStatus("writing tract stats to " + statsFile);
                            }
                            // The stats stream always appends, so deleting the file first is the
                            // only way overwriteStats takes effect.
                            if (overwriteStats && statsFile.exists()) {
                                statsFile.delete();
                            }

                            try (PrintStream os = new PrintStream(new FileOutputStream(statsFile, true))) {
                                // Only this run's tracts are summarised, never those merged in
                                // from an existing XML file.
                                FibreTractIo.writeTractStatistics(tracts, os);
                                try {
                                    Files.setPosixFilePermissions(statsFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                                } catch (Exception e) {
                                    // not much we can do if changing permissions fails
                                }
                            }
                        } catch (IOException ioe) {
                            errorMessage = ioe.getMessage();
                            return ExitStatus.IO_ERROR;
                        }
                    }

                }
            } 
            else { // load from stored tracts

                try {
                    if (viewer != null) {
                        indeterminateMonitor = new IndeterminateProgressMonitor(viewer, "Reading tracts ...", "Loading tracts from file");
                        viewer.showStatus("reading ...");
                    }
                    List<Tract> fileTracts = FibreTractIo.readTracts(inputStream, this);
                    // A null result means the file held no tracts. Only a status message follows,
                    // and the exit status stays NORMAL.
                    if (fileTracts != null) {
                        synchronized (this) {
                            this.tracts.addAll(fileTracts);
                        }
                    } else {
                        if (viewer != null) {
                            viewer.showStatus("no tracts defined in file");
                        }
                    }
                } catch (IOException e) {
                    errorMessage = "could not load tracts: " + e.getMessage();
                    return ExitStatus.IO_ERROR;
                } catch (CancelledException e) {
                    return ExitStatus.CANCELLED_BY_USER;
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // nothing more can be done if closing fails
                    }
                }
            } // if, load or calculate
		} // try

		catch (OutOfMemoryError e) {
			// OutOfMemoryError is caught before Throwable so it gets its own exit status.
			errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		} catch (Throwable e) {
			ErrorConsole.report(e);
			errorMessage = e.toString();
			return ExitStatus.INTERNAL_ERROR;
		} finally {
			// The finally block runs on every exit, including error and cancel returns, so tracts
			// traced before a failure are still displayed.
			if (this.tracts != null && this.tracts.size() > 0 && viewer != null) { // can now render tracts onto the viewer
				try {
					checkCancelled("Adding tracts to display ...");
                    // Renderables are built here, before tracts is cleared; from then on rendering
                    // uses renderables only.
                    for (Tract tract : tracts) {
                        renderables.add(tract.toRenderable(this.colour, this.colourMapping, this.lineWidth));
                    }
                    this.viewer.addTractGeometry(this, this.displayResults);
				} catch (CancelledException ce) {
                    // cancelled: the tracts are not added to the display
                }
            }
            // Releasing these leaves tracts null, as the field's documentation states.
            volume = null;   // allow gc
            rois = null;
            maskRois = null;
            seedPoints = null;
            tracts = null;
        } // finally

        return ExitStatus.NORMAL;

    } // doInBackground()

    /**
     * Tidy up on finishing.
     */
    @Override
    public void done() {
        if (viewer != null) {
            // Re-enabling the run button and clearing tractographyWorker lets the viewer start
            // another run.
            viewer.tractPanel.trackFibresButton.setEnabled(true);
            viewer.readyCursors();
            viewer.tractographyWorker = null;
            // inputStream is non-null only after the loading constructor, so it tells which kind
            // of run has finished.
            if (inputStream != null) {
                viewer.showStatus("tracts loaded");
            } else {
                viewer.showStatus("tractography complete");
            }
        }
        super.done();
        // The error is shown after super.done(), and not for a cancelled run. Its status message
        // replaces the completion message.
        if (!this.isCancelled() && errorMessage != null) {
            if (viewer != null) {
                viewer.showStatus(errorMessage);
                viewer.showError(errorMessage);
            }
        }
    } // done()

    // Implementations of the GeometryGenerator methods
    @Override
    public void setCutOut(Point3f centre, CutOutType type, CancellableThread.Flag cancelledFlag) {
        // cut-outs are not supported for tracts: the method has to be implemented according to the GeometryGenerator interface
    }

    @Override
    public void setFlip(Point3i flip) {
        // This is the same monitor that render holds, so a flip is never applied while the
        // renderables are being drawn.
        synchronized (this) {
            try {
                for (Renderable renderable : this.renderables) {
                    // A null flag gives nothing to cancel, so no CancelledException is expected.
                    renderable.setFlip(flip, (CancellableThread.Flag) null);
                }
            } catch (CancelledException e) {
                // shouldn't happen!
            }
        }
    }

    @Override
    public synchronized void render(GL2 gl, FloatBuffer modelViewMatrix) {
        // The method is already synchronized, so this block re-enters the same monitor.
        synchronized (this) {
            for (Renderable renderable : this.renderables) {
                renderable.render(gl, modelViewMatrix);
            }
        }
    }

    @Override
    public float getFoVX() {
        // During tracking the field of view is the volume extent in mm. For example, 256 columns
        // of 0.9375 mm give 240 mm.
        if (volume != null) {
            return volume.getNCols() * volume.getPixelXSize();
        }
        // Otherwise it is the largest per-tract value, never below 1.0, and 1.0 once tracts has
        // been released.
        float fov = 1.0f;
        if (this.tracts != null) {
            for (Tract tract : this.tracts) {
                float f = tract.getFoVX();
                if (f > fov) {
                    fov = f;
                }
            }
        }
        return fov;

    } // getFoVX()

    @Override
    public float getFoVY() {
        if (volume != null) {
            return volume.getNRows() * volume.getPixelYSize();
        }
        float fov = 1.0f;
        if (this.tracts != null) {
            for (Tract tract : this.tracts) {
                float f = tract.getFoVY();
                if (f > fov) {
                    fov = f;
                }
            }
        }
        return fov;
    } // getFoVY()

    @Override
    public float getFoVZ() {
        if (volume != null) {
            return volume.getNSlices() * volume.getPixelZSize();
        }
        float fov = 1.0f;
        if (this.tracts != null) {
            for (Tract tract : this.tracts) {
                float f = tract.getFoVZ();
                if (f > fov) {
                    fov = f;
                }
            }
        }
        return fov;
    } // getFoVZ()

    @Override
    public CoordinateHandedness getCoordinateHandedness() {
        return CoordinateHandedness.UNKNOWN;
    }

    @Override
    public void setGeometryOpacity(float opacity) {
        // opacity is not supported for tracts: the method has to be implemented according to the GeometryGenerator interface
    }

    @Override
    public float getGeometryOpacity() {
        return 1.0f;
    }

    @Override
    public synchronized void close() throws Exception {
        // Renderables are closed under the same lock as render.
        for (Renderable renderable : this.renderables) {
            renderable.close();
        }
    }

    /**
     * Creates a set of points from a list of mask ROIs.
     * @param rois the mask ROIs, or null.
     * @param nBlockCols the number of columns in the image.
     * @param nBlockRows the number of rows in the image.
     * @param pixelXSize the pixel size in the X direction.
     * @param pixelYSize the pixel size in the Y direction.
     * @return a TreeSet of the Point3i objects inside the ROIs, or null if <code>rois</code> is null.
     */
    static private TreeSet<Point3i> findSeedPoints(final List<ROI> rois,
                                                final int nBlockCols,
                                                final int nBlockRows,
                                                final float pixelXSize,
                                                final float pixelYSize) {

        // A null ROI list gives null rather than an empty set; the caller stores the result
        // directly as seedPoints.
        TreeSet<Point3i> seedPoints = null;
        if (rois != null) {
            // The TreeSet keeps a single copy of any points the PixelComparator ranks as equal.
            seedPoints = new TreeSet<Point3i>(new PixelComparator(nBlockCols, nBlockRows));
            // One slice-sized mask is reused for every ROI.
            BitSet mask = new BitSet(nBlockCols * nBlockRows);
            for (ROI maskROI : rois) {
                if (!maskROI.isDeleted()) {
                    int currentSlice = maskROI.getSlice();
                    // Clearing is needed because the mask is shared; otherwise bits left by
                    // earlier ROIs would be added on this ROI's slice.
                    mask.clear();
                    // create a binary mask here
                    maskROI.getStats(mask, // the results
                            PixelDataType.BINARY,
                            nBlockCols, nBlockRows, 0,
                            pixelXSize, pixelYSize,
                            MaskAction.MASK_INSIDE,
                            MaskMode.HALF,
                            1.0, // no scale factor
                            (PrintStream) null, // no need to log mask points
                            true,
                            (ComplexMode) null // complex mode - not relevant
                    );
                    // The mask is row-major, with index = row * nBlockCols + col. For example,
                    // with 256 columns, row 2 and column 5 give 517.
                    int linearIndex = 0;
                    for (int iRow = 0; iRow < nBlockRows; iRow++) {
                        for (int iCol = 0; iCol < nBlockCols; iCol++) {
                            if (mask.get(linearIndex + iCol)) {
                                seedPoints.add(new Point3i(iCol, iRow, currentSlice));
                            }
                        }
                        linearIndex += nBlockCols;
                    }
                } // if not deleted
            } // for, maskROI
        }
        return seedPoints;
    } // findSeedPoints()


} // class
