package com.velsavia.segmentation;

import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.util.BitSet;

/**
 * A graph-cut segmenter.
 */
public class GraphCutSegmenter
{
	private final float[] priors;

	private final float[] intensities;

	private final int nCols;
	private final int nRows;
	private final int nSlices;
	private final int sliceSize;
	private final int nVoxels;
	private final float xSpacingSq;
	private final float ySpacingSq;
	private final float zSpacingSq;
	private final float dataWeight;
	private final float smoothWeight;
	private final float sigmaSq;

	private final static boolean DEBUG = false;
	private final static float DEFAULT_SCALE = 20.0F;
	/**
	 * Constructor for 3D (or single slice 2D) images.
	 *
	 * @param priors       the prior probabilities of each bright voxel being foreground, in the range [0, 1].
	 * @param intensities  the intensities of each voxel, any scale will do.
	 * @param nCols        the number of columns in the image.
	 * @param nRows        the number of rows in the image
	 * @param nSlices      the number of slices being segmented.
	 * @param xSize        the voxel width in mm.
	 * @param ySize        the voxel height in mm.
	 * @param zSize        the inter-slice distance in mm.
	 * @param dataWeight   weight
	 * @param smoothWeight weight to give to smoothing term (bigger = more smooth result)
	 * @throws InvalidImageException if the intensities are invalid.
	 */
	public GraphCutSegmenter(final float[] priors,
							 final float[] intensities,
							 final int nCols,
							 final int nRows,
							 final int nSlices,
							 final float xSize,
							 final float ySize,
							 final float zSize,
							 final float dataWeight,
							 final float smoothWeight)
			throws InvalidImageException
	{
		// Both arrays are indexed as slice * sliceSize + row * nCols + col and must hold at least
		// nVoxels entries.
		this.priors = priors;
		this.intensities = intensities;
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.sliceSize = nCols * nRows;
		this.nVoxels = this.sliceSize * nSlices;
		// Only squared spacings are kept, because pairwiseWeight needs just the squared distance
		// components.
		this.xSpacingSq = xSize * xSize;
		this.ySpacingSq = ySize * ySize;
		this.zSpacingSq = zSize * zSize;
		this.dataWeight = dataWeight;
		this.smoothWeight = smoothWeight;

		// normalise the intensities by the 98th percentile intensity
		float scale = (float)new Histogram(intensities, PixelDataType.FLOAT).getCumulativeIntensity(0.98F, true);
		//noinspection ForLoopWithMissingComponent
		for (int i = 0; i < this.nVoxels; intensities[i++] /= scale) ;

		// Rebuilt from the normalised values so that sigmaSq is in the same units as the
		// intensities used by pairwiseWeight. Normalising divides the caller's array in place: a
		// voxel of 250 with a 98th percentile of 500 becomes 0.5.
		final Histogram histogram = new Histogram(intensities, PixelDataType.FLOAT);

		this.sigmaSq = (float)(histogram.getSD() * histogram.getSD());
	} // end constructor

	/**
	 * Execute the segmentation.
	 *
	 * @param verbose if true, print verbose output.
	 * @return a bitset with bits set for all foreground voxels.
	 */
	public BitSet segment(final boolean verbose)
	{
		// create the graph structure
		final int nNeighbours = this.nSlices == 1 ? 2 : 3;
		// Counts each undirected neighbour pair once, matching the edges the loop below adds.
		// Every row has nCols - 1 column edges, every column of a slice has nRows - 1 row edges,
		// and every in-plane position has nSlices - 1 slice edges. For 4 columns, 3 rows and 2
		// slices (24 voxels) this gives 24 - 6 + 24 - 8 + 24 - 12 = 46 edges.
		int edgeCount = this.nVoxels - this.nVoxels / this.nCols +
				(this.nVoxels - this.nVoxels / this.nRows);
		if (nNeighbours == 3)
		{
			edgeCount += this.nVoxels - this.nVoxels / this.nSlices;
		}
		if (verbose)
		{
			System.out.println("Creating graph structure of " + this.nVoxels + " nodes and " + edgeCount + " edges...");
		}
		final FlowGraph graph = new FlowGraph(this.nVoxels, edgeCount);

		/* set the terminal weights */
		if (verbose)
		{
			System.out.println("Setting terminal weights with data prior weight " + this.dataWeight +".");
		}

		// A prior p gives costs -dataWeight * ln(p) and -dataWeight * ln(1 - p). For example, p
		// = 0.8 with dataWeight 1 gives about 0.22 and 1.61. A prior of exactly 0 or 1 makes one
		// cost infinite.
		for (int voxel = 0; voxel < this.nVoxels; voxel++)
		{
			// set terminal weight to source (foreground) and sink (background)
			graph.setTerminalWeights(voxel,
					-this.dataWeight * (float)Math.log(this.priors[voxel]),
					-this.dataWeight * (float)Math.log(1.0 - this.priors[voxel]));

		} // for each voxel

		// set up the pairs of voxel neighbours
		int neighbourOffsets[][];
		if (nNeighbours == 2)
		{
			neighbourOffsets = new int[2][];
			neighbourOffsets[0] = new int[]{-1, 0, 0};    // column offset
			neighbourOffsets[1] = new int[]{0, -1, 0};    // row offset
		}
		else
		{
			// Offsets only look back by one, so each pair is added once, from the voxel with the
			// higher index.
			neighbourOffsets = new int[3][];
			neighbourOffsets[0] = new int[]{-1, 0, 0};    // column offset
			neighbourOffsets[1] = new int[]{0, -1, 0};    // row offset
			neighbourOffsets[2] = new int[]{0, 0, -1};    // slice offset
		}

		/* set the inter-node weights */
		if (verbose)
		{
			System.out.println("Setting edges with weight " + this.smoothWeight +".");
		}

		for (int voxel = 0; voxel < this.nVoxels; voxel++)
		{
			// Inverts voxel = slice * sliceSize + row * nCols + col. With 4 columns and 3 rows,
			// voxel 17 gives slice 1, row 1, column 1.
			final int slice = voxel / this.sliceSize;
			final int row = (voxel - slice * this.sliceSize) / this.nCols;
			final int col = voxel - slice * this.sliceSize - row * this.nCols;
			final float intensity = this.intensities[voxel];
			for (int k = 0; k < neighbourOffsets.length; k++)
			{
				final int col2 = col + neighbourOffsets[k][0];
				if (col2 < 0 || col2 >= this.nCols) continue;    // neighbour column out of range
				final int row2 = row + neighbourOffsets[k][1];
				if (row2 < 0 || row2 >= this.nRows) continue;    // neighbour row out of range
				final int slice2 = slice + neighbourOffsets[k][2];
				if (slice2 < 0 || slice2 >= this.nSlices) continue;  // neighbour slice out of range

				// they both exist
				final int neighbour = slice2 * this.sliceSize + row2 * this.nCols + col2;
				final float intensity2 = this.intensities[neighbour];
				final float weight = this.pairwiseWeight(intensity, intensity2,
						col, row, slice, col2, row2, slice2);
				graph.addEdge(voxel, neighbour, this.smoothWeight * weight);
			} // for each neighbour
		} // for each voxel

		// compute the maximum flow / minimum cut
		graph.maxFlow(false, null);

		// get the labels
		final BitSet result = new BitSet(this.nCols * this.nRows * this.nSlices);
		for (int voxel = 0; voxel < this.nVoxels; voxel++)
		{
			// Voxels with any other label stay clear in the result.
			if (graph.getLabel(voxel) == NodeLabel.FOREGROUND)
			{
				result.set(voxel);
			}
		}

		return result;

	} // of method segment

	/**
	 * Calculate the prior weight for a pair of voxels.
	 *
	 * @param intensity1 the first intensity
	 * @param intensity2 the second intensity.
	 * @return the prior weight
	 */
	private float pairwiseWeight(final float intensity1, final float intensity2,
								 final int col1, final int row1, final int slice1,
								 final int col2, final int row2, final int slice2)
	{
		// distance
		final float dist = (float)Math.sqrt(
				(col1 - col2) * (col1 - col2) * this.xSpacingSq +
						(row1 - row2) * (row1 - row2) * this.ySpacingSq +
						(slice1 - slice2) * (slice1 - slice2) * this.zSpacingSq);

		// Similar intensities and close voxels give a strong link, which is costly to cut. Equal
		// intensities give 1 / dist, and a difference of one standard deviation scales that by
		// exp(-0.5), about 0.61. With 0.5 mm columns, a column pair of equal intensity gets weight
		// 2.
		return (float)Math.exp(-(intensity1 - intensity2) * (intensity1 - intensity2) / (2.0F * this.sigmaSq)) / dist;

	} // of method pairwiseWeight

	/**
	 * Driver application.
	 *
	 * @param args the command line
	 */
	public static void main(String[] args)
	{
		try
		{
			final ReadableImage image = ImageUtils.getReadableImage(args[0]);
			final ReadableImage priorImage = ImageUtils.getReadableImage(args[1]);
			final float[] intensities = image.getPresentationPixelDataType().
					getPixelsAsFloat(image.getPix(true));
			final int nCols = image.getNCols();
			final int nRows = image.getNRows();
			final int nSlices = image.getNSlices();
			// Sizes that are not set in the image default to 1 mm.
			float pixelXSize = 1.0F;
			try
			{
				pixelXSize = image.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}
			float pixelYSize = 1.0F;
			try
			{
				pixelYSize = image.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}
			float pixelZSize = 1.0F;
			try
			{
				pixelZSize = image.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}
			// The prior image must hold float pixels. Any failure in main prints a stack trace and
			// exits with -1.
			final float[] priors = (float[])priorImage.getPix(true);

			final GraphCutSegmenter segmenter = new GraphCutSegmenter(priors,
					intensities,
					nCols,
					nRows,
					nSlices,
					pixelXSize, pixelYSize, pixelZSize,
					1.0F, 1.0F);
			final BitSet result = segmenter.segment(true);
			try (WritableImage writableImage = ImageUtils.getWritableImage(image, NIFTIImage.class, nSlices,
					PixelDataType.BINARY))
			{
				writableImage.putPix(result, true);
				writableImage.write("Segmentation");
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			System.exit(-1);
		}
		System.exit(0);

	} // of main

} // end of class GraphCutSegmenter
