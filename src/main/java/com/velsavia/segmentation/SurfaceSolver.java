package com.velsavia.segmentation;

import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

/**
 * A class to solve the Multi-column Minimum Cut Problem.
 */
public class SurfaceSolver
{
	/* An estimated number of millions of nodes in the graph. */
	public static final String NODES_MILLIONS_KEY = "nNodesMillions";
	/* The default number of levels. */
	public static final int DEFAULT_LEVELS = 5;
	/* The minimum number of levels. */
	public static final int MIN_LEVEL = 1;
	/* The default number of neighbours for regularization. */
	public static final int DEFAULT_NEIGHBOURS = 20;
	private final float[][] surfaceCosts;
	private final int nX;
	private final int nY;
	private final int nZ;
	private final int nLevels;
	private final MaxFlowGrid maxFlowGraph;
	/**
	 * Constructor.
	 *
	 * @param costs       the initial costs array. Indexing of this array must be
	 *                    z * nX * nY + y * nX + x.
	 * @param nX          the number of columns in the image.
	 * @param nY          the number of rows in the image.
	 * @param nZ          the number of slices to process.
	 * @param nLevels     the number of levels. The default is DEFAULT_LEVELS, with MIN_LEVEL the minimum.
	 * @param twiddler    an optional Twiddler to set algorithm parameters.
	 * @param worker      an optional MonitorWorker.
	 */
	public SurfaceSolver(final float[][] costs,
						 final int nX,
						 final int nY,
						 final int nZ,
						 final int nLevels,
						 final Twiddler twiddler,
						 final MonitorWorker worker)
	{
		this.surfaceCosts = costs;
		this.nX = nX;
		this.nY = nY;
		this.nZ = nZ;
		this.nLevels = nLevels;
		// Caps the graph at 20 million nodes; 256 x 256 x 30 x 10 = 19,660,800 is accepted.
		if ((long) nX * nY * nZ * nLevels > 20000000)
			throw new IllegalArgumentException("too many graph nodes: " + ((long) nX * nY * nZ * nLevels) +
					" (max: 20000000)");
		this.maxFlowGraph = new MaxFlowGrid(nX, nY, nZ, nLevels, twiddler, worker);

	} // end constructor

	/**
	 * Set the level edges in the flow graph for the voxel specified.
	 *
	 * @param x the column of the surface element to set.
	 * @param y the row of the surface element to set.
	 * @param z the slice of the surface element to set.
	 */
	public void addLevelEdge(final int x,
							 final int y,
							 final int z)
	{
		this.maxFlowGraph.addLevelEdge(x, y, z);
	}

	/**
	 * Solve the Multi-column Minimum Cut Problem.
	 *
	 * @param surface the array to write the solution in, in indexed as z * nX * nY + y * nX + x.
	 * @return the value of the minimum cut.
	 */
	public float solve(final int[] surface)
	{
		// The output must hold one entry per column, indexed as z * nX * nY + y * nX + x.
		if (surface.length != this.nY * this.nX * this.nZ)
			throw new IllegalArgumentException("the output surface size (" + surface.length +
					") must match the graph size (" + (this.nY * this.nX * this.nZ) + ")");

		this.buildGraph();

		// now do the graph cut
		final float minCost = this.maxFlowGraph.maxFlow();

		// get the minimum cost surfaces off the bottom of the graph
		int level;
		for (int z = 0; z < this.maxFlowGraph.nZ; z++)
		{
			final int zOffset = z * this.nX * this.nY;
			for (int y = 0; y < this.maxFlowGraph.nY; y++)
				for (int x = 0; x < this.maxFlowGraph.nX; x++)
				{

					// Scans up each column for the first level not on the source side; the surface
					// is the level below it. With levels 0 to 2 on the source side and 3 on the
					// sink side, the surface is 2. If every level is on the source side the
					// surface is nLevels - 1; if level 0 is not, it is -1.
					for (level = 0; level < this.maxFlowGraph.nLevels; level++)
						if (!this.maxFlowGraph.isSourceSide(x, y, z, level))
							break;
					if (level != 0)
						surface[zOffset + y * this.nX + x] = level - 1;
					else
						surface[zOffset + y * this.nX + x] = -1;   // no level assigned in this column
				} // for x

		} // for z

		return minCost;

	} // solve

	/**
	 * Build the flow graph. Edge weights are set here.
	 */
	private void buildGraph()
	{
		// add the level edges
		this.maxFlowGraph.addBottomEdges(0);   // bottom edge
		// Starts at 1 because each weight is a difference with the level below.
		for (int level = 1; level < this.nLevels; level++)
		{
			for (int z = 0; z < this.nZ; z++)
			{
				final int zOffset = z * this.nX * this.nY;
				for (int y = 0; y < this.nY; y++)
					for (int x = 0; x < this.nX; x++)
					{
						float weight;
						// A column with no cost array gets zero weight at every level.
						if (this.surfaceCosts[zOffset + y * this.nX + x] != null)
							weight = this.surfaceCosts[zOffset + y * this.nX + x][level] -
									this.surfaceCosts[zOffset + y * this.nX + x][level - 1];
						else
							weight = 0.0F;

						// The weight is the cost rise from the level below. A rise goes into the
						// second terminal weight and a fall, negated, into the first, so neither
						// is ever negative. Costs 3 then 5 give 0 and 2; costs 5 then 2 give 3 and
						// 0.
						if (weight >= 0.0F)
						{
							this.maxFlowGraph.setTerminalWeights(0.0F, weight, x, y, z, level);
						}
						else
						{
							this.maxFlowGraph.setTerminalWeights(-weight, 0.0F, x, y, z, level);
						}

					} // for each voxel

			} // for z

		} // for levels

		// set the bottom-level weights to 1
		for (int z = 0; z < this.nZ; z++)
			for (int y = 0; y < this.nY; y++)
				for (y = 0; y < this.nY; y++)
					for (int x = 0; x < this.nX; x++)
						this.maxFlowGraph.setTerminalWeights(1.0F, 0.0F, x, y, z, 0);

	} // buildGraph()

} // end class SurfaceSolver
