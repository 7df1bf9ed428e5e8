package com.velsavia.apps.particle;

import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.InvalidArgumentException;

import java.util.List;

/**
 * Describes an analysis done by the Particle application, which can be run from the
 * command line or graphically.
 */
public class ParticleSettings
{
	// the intensity expression used to select pixels
	final IntensityExpression intensityExpression;

	// which mode to use on complex images
	final ComplexMode complexMode;

	final boolean connect3D;
	final boolean fillHoles;
	final boolean deleteIfEdgeContact;
	final boolean selectBiggest;
	final boolean selectSmallest;
	final boolean selectBiggerThan;
	final boolean selectSmallerThan;
	/**
	 * One pixel count serves both the bigger-than and the smaller-than selections, and one
	 * particle count serves both the biggest and smallest selections. Settings built from the
	 * frame hold zero in each when no selection needs it.
	 */
	final int pixelCount;
	final int numParticles;
	final List<SpatialFilter> filters;

	// selected slice of the displayed image, if any
	Integer imageCount;

	// image dimensions
	int nSlices, nCols, nRows;

	/**
	 * Creates an analysis to do a particle analysis.
	 *
	 * @param inputImage              image to perform segmentation on.
	 * @param intensityExpression     expression used to select pixels.
	 * @param complexMode             the complex mode.
	 * @param connect3D               whether to connect pixels in three dimensions.
	 * @param fillHoles               whether to fill holes in the particles.
	 * @param deleteIfEdgeContact     whether to delete particles that contact the field-of-view edge.
	 * @param selectBiggest           whether to select the largest numParticles particles.
	 * @param selectSmallest          whether to select the smallest numParticles particles.
	 * @param selectBiggerThan        whether to select particles having at least pixelCount pixels in them.
	 * @param selectSmallerThan       whether to select particles having at most pixelCount pixels in them.
	 * @param pixelCount              particle size for bigger or smaller than selections.
	 * @param numParticles            number of particles to select for biggest or smallest selections.
	 * @param morphologicalOperations list of morphological operations to apply.
	 * @throws InvalidArgumentException if the inputImage is null.
	 */
	public ParticleSettings(ReadableImage inputImage,
							IntensityExpression intensityExpression,
							ComplexMode complexMode,
							boolean connect3D,
							boolean fillHoles,
							boolean deleteIfEdgeContact,
							boolean selectBiggest,
							boolean selectSmallest,
							boolean selectBiggerThan,
							boolean selectSmallerThan,
							int pixelCount,
							int numParticles,
							final List<SpatialFilter> morphologicalOperations)
		throws InvalidArgumentException
	{
		this.intensityExpression = intensityExpression;
		this.complexMode = complexMode;
		this.connect3D = connect3D;
		this.fillHoles = fillHoles;
		this.deleteIfEdgeContact = deleteIfEdgeContact;
		this.selectBiggest = selectBiggest;
		this.selectSmallest = selectSmallest;
		this.selectBiggerThan = selectBiggerThan;
		this.selectSmallerThan = selectSmallerThan;
		this.pixelCount = pixelCount;
		this.numParticles = numParticles;
		this.filters = morphologicalOperations;
		// The check comes after the field assignments. On failure the exception discards the
		// object, so this order has no effect.
		if (inputImage == null)
		{
			throw new InvalidArgumentException("no input image");
		}
		// This constructor never sets imageCount, which stays null.
		this.nSlices = inputImage.getTotalNSlices();
		this.nCols = inputImage.getNCols();
		this.nRows = inputImage.getNRows();
	} // constructor

	/**
	 * Creates an analysis object from the user input in the frame, for the given input image.
	 *
	 * @param analysisFrame         the Particle Analysis frame containing the user input.
	 * @param multiComponentImage   the input image to segment
	 * @throws InvalidArgumentException if a setting in the frame is invalid, or if the image is null.
	 */
	ParticleSettings(final ParticleAnalysisFrame analysisFrame,
					 final ReadableImage multiComponentImage)
		throws InvalidArgumentException
	{
		// The frame settings are read and validated first, so an invalid setting is reported
		// before a missing image.
		this(analysisFrame);
		if (multiComponentImage == null)
		{
			throw new InvalidArgumentException("no input image");
		}
		this.nSlices = multiComponentImage.getTotalNSlices();
		this.nCols = multiComponentImage.getNCols();
		this.nRows = multiComponentImage.getNRows();
	} // constructor

	/**
	 * Creates an analysis object from the user input in the frame, taking the image
	 * dimensions and the selected slice from the image loaded in the viewer.
	 *
	 * @param analysisFrame the Particle Analysis frame containing the user input.
	 * @param mipr          the viewer holding the loaded image.
	 * @throws InvalidArgumentException if a setting in the frame is invalid, or if no image has been loaded.
	 */
	ParticleSettings(final ParticleAnalysisFrame analysisFrame,
					 final ImageViewer mipr)
		throws InvalidArgumentException
	{
		this(analysisFrame);
		final DisplayableImage displayableImage = mipr.getDisplayableImage();
		if (displayableImage == null)
		{
			throw new InvalidArgumentException("no image is loaded");
		}

		this.nSlices = displayableImage.getTotalNSlices();
		this.nCols = displayableImage.getNCols();
		this.nRows = displayableImage.getNRows();

		// Only this constructor records a selected slice. Because equals compares imageCount,
		// settings for different selected slices are unequal until clearImageCount is called.
		this.imageCount = displayableImage.getSelectedSlice();
	} // constructor

	/**
	 * Creates an analysis object for a particle analysis.
	 *
	 * @param analysisFrame the ParticleAnalysisFrame from which to extract the analysis settings.
	 * @throws InvalidArgumentException if a setting in the frame is invalid, or if a needed number of
	 *                                  particles or particle pixels is not positive.
	 */
	ParticleSettings(final ParticleAnalysisFrame analysisFrame)
		throws InvalidArgumentException
	{
		super();

		this.intensityExpression = analysisFrame.getIntensityExpression();
		this.complexMode = analysisFrame.getComplexMode();
		this.connect3D = analysisFrame.is3D();
		this.fillHoles = analysisFrame.isFillHoles();
		this.deleteIfEdgeContact = analysisFrame.isDeleteEdgeContact();
		this.selectBiggest = analysisFrame.isSelectBiggest();
		this.selectSmallest = analysisFrame.isSelectSmallest();
		this.selectBiggerThan = analysisFrame.isSelectBiggerThan();
		this.selectSmallerThan = analysisFrame.isSelectSmallerThan();
		// The frame's particle count is read only when a biggest or smallest selection needs it.
		// Otherwise zero is stored, so an unused value left in the frame never makes two settings
		// unequal.
		if (this.selectBiggest || this.selectSmallest)
		{
			this.numParticles = analysisFrame.getParticleCount();
			if (this.numParticles <= 0)
			{
				throw new InvalidArgumentException("number of particles must be positive");
			}
		}
		else
		{
			this.numParticles = 0;
		}

		// The same rule applies to the pixel threshold used by bigger-than and smaller-than
		// selections.
		if (this.selectBiggerThan || this.selectSmallerThan)
		{
			this.pixelCount = analysisFrame.getPixelThreshold();
			if (this.pixelCount <= 0)
			{
				throw new InvalidArgumentException("number of particle pixels must be positive");
			}
		}
		else
		{
			this.pixelCount = 0;
		}

		this.filters = analysisFrame.getSpatialFilters();
	} // constructor

	/**
	 * Resets the image count.
	 */
	void clearImageCount()
	{
		// A cleared object equals only another cleared object, never one that still has a selected
		// slice.
		this.imageCount = null;
	} // clearImageCount()

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof ParticleSettings))
			return false;

		ParticleSettings otherAnalysis = (ParticleSettings) o;

		// check the things that matter
		if ((this.imageCount == null && otherAnalysis.imageCount != null) ||
			(this.imageCount != null && otherAnalysis.imageCount == null))
		{
			return false;
		}
		if (this.imageCount != null && otherAnalysis.imageCount != null)
		{
			if (this.imageCount.intValue() != otherAnalysis.imageCount.intValue())
				return false;
		}

		// Filters are compared pairwise in list order, so the same operations in a different order
		// count as different settings.
		if (this.filters.size() != otherAnalysis.filters.size())
		{
			return false;
		}
		for (int i = 0; i < this.filters.size(); i++)
		{
			if (!this.filters.get(i).equals(otherAnalysis.filters.get(i)))
			{
				return false;
			}
		}

		// Image dimensions are part of equality: identical options applied to images of different
		// size are different analyses.
		return this.intensityExpression.equals(otherAnalysis.intensityExpression) &&
			this.complexMode == otherAnalysis.complexMode &&
			this.connect3D == otherAnalysis.connect3D &&
			this.fillHoles == otherAnalysis.fillHoles &&
			this.deleteIfEdgeContact == otherAnalysis.deleteIfEdgeContact &&
			this.selectBiggest == otherAnalysis.selectBiggest &&
			this.selectSmallest == otherAnalysis.selectSmallest &&
			this.selectBiggerThan == otherAnalysis.selectBiggerThan &&
			this.selectSmallerThan == otherAnalysis.selectSmallerThan &&
			this.pixelCount == otherAnalysis.pixelCount &&
			this.numParticles == otherAnalysis.numParticles &&
			this.nSlices == otherAnalysis.nSlices &&
			this.nCols == otherAnalysis.nCols &&
			this.nRows == otherAnalysis.nRows;
	} // equals()

	@Override
	public int hashCode()
	{
		// hashCode has not been designed
		assert false : "hashCode not designed";
		// Every instance hashes to the same value. Equal objects therefore always have equal
		// hashes, but hash-based collections search linearly. The assert above fails whenever
		// assertions are enabled.
		return 42; // any arbitrary constant will do
	} // hashCode()

	@Override
	public String toString()
	{
		// pixelCount, filters, image dimensions and imageCount are left out, so unequal settings
		// can print identically.
		return "Intensity Expression: " +
			this.intensityExpression.toString() +
			"; Complex Mode:" +
			this.complexMode +
			"; Connect 3D:" +
			this.connect3D +
			"; Fill Holes: " +
			this.fillHoles +
			"; Delete if EdgeContact: " +
			this.deleteIfEdgeContact +
			"; Select Biggest: " +
			this.selectBiggest +
			"; Select Smallest: " +
			this.selectSmallest +
			"; Select Bigger than: " +
			this.selectBiggerThan +
			"; Select Smaller than: " +
			this.selectSmallerThan +
			"; Number of Particles: " +
			this.numParticles;
	} // toString()

} // class ParticleSettings
