package com.velsavia.segmentation;

import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

/**
 * The graph used to find an optimal surface in a grid of columns of nodes: one column for each (x, y, z)
 * position, and one node for each level of the column.
 * <p>
 * A node on the source side of the minimum cut is in the chosen set; the edges keep that set closed: if a node is in
 * the set, so is the node below it in its column and (with {@link #addLevelEdge(int, int, int)}) the node a given
 * number of levels lower in each neighbouring column. The top of the set in each column is then a surface whose
 * level changes by no more than the given number of levels between neighbouring columns.
 */
public class MaxFlowGrid
{
	/**
	 * The numbers of columns along x, y and z, and the number of levels in each column.
	 */
	final int nX, nY, nZ, nLevels;

	/**
	 * Shows progress, or null.
	 */
	private final Twiddler twiddler;

	/**
	 * The worker that the solution is done for, or null.
	 */
	final MonitorWorker worker;

	/**
	 * The graph.
	 */
	private final FlowGraph graph;

	/**
	 * Constructs a grid graph, with the edges that join each node to the one below it in its column.
	 *
	 * @param nX          the number of columns along x.
	 * @param nY          the number of columns along y.
	 * @param nZ          the number of columns along z.
	 * @param nLevels     the number of levels in each column.
	 * @param twiddler    shows progress, or null.
	 * @param worker      the worker that the solution is done for, or null.
	 */
	public MaxFlowGrid(final int nX, final int nY, final int nZ, final int nLevels,
	                   final Twiddler twiddler, final MonitorWorker worker)
	{
		this.nX = nX;
		this.nY = nY;
		this.nZ = nZ;
		this.nLevels = nLevels;
		this.twiddler = twiddler;
		this.worker = worker;
		final int nNodes = nX * nY * nZ * nLevels;
		this.graph = new FlowGraph(nNodes, 2 * nNodes);
		for (int z = 0; z < nZ; z++)
			for (int y = 0; y < nY; y++)
				for (int x = 0; x < nX; x++)
					for (int level = 1; level < nLevels; level++)
						this.graph.addDirectedEdge(this.node(x, y, z, level), this.node(x, y, z, level - 1), FlowGraph.INFINITE);
	}

	/**
	 * Gets the index of a node.
	 */
	private int node(final int x, final int y, final int z, final int level)
	{
		return ((z * this.nY + y) * this.nX + x) * this.nLevels + level;
	}

	/**
	 * Adds the edges that limit how much the surface level may change between neighbouring columns.
	 *
	 * @param dx the greatest change in level between neighbouring columns along x.
	 * @param dy the greatest change in level between neighbouring columns along y.
	 * @param dz the greatest change in level between neighbouring columns along z.
	 */
	public void addLevelEdge(final int dx, final int dy, final int dz)
	{
		final int[][] steps = { { 1, 0, 0, dx }, { 0, 1, 0, dy }, { 0, 0, 1, dz } };
		for (final int[] step : steps)
		{
			final int delta = Math.max(step[3], 0);
			for (int z = 0; z + step[2] < this.nZ; z++)
				for (int y = 0; y + step[1] < this.nY; y++)
					for (int x = 0; x + step[0] < this.nX; x++)
						for (int level = delta; level < this.nLevels; level++)
						{
							final int p = this.node(x, y, z, level);
							final int q = this.node(x + step[0], y + step[1], z + step[2], level);
							// the node delta levels lower in the neighbouring column, both ways round
							this.graph.addDirectedEdge(p, q - delta, FlowGraph.INFINITE);
							this.graph.addDirectedEdge(q, p - delta, FlowGraph.INFINITE);
						}
			if (this.twiddler != null)
				this.twiddler.twiddle();
		}
	}

	/**
	 * Joins the nodes at one level of neighbouring columns, so that they are all in the chosen set or all out of it.
	 *
	 * @param level the level.
	 */
	public void addBottomEdges(final int level)
	{
		for (int z = 0; z < this.nZ; z++)
			for (int y = 0; y < this.nY; y++)
				for (int x = 0; x < this.nX; x++)
				{
					final int p = this.node(x, y, z, level);
					if (x + 1 < this.nX)
						this.graph.addEdge(p, this.node(x + 1, y, z, level), FlowGraph.INFINITE);
					if (y + 1 < this.nY)
						this.graph.addEdge(p, this.node(x, y + 1, z, level), FlowGraph.INFINITE);
					if (z + 1 < this.nZ)
						this.graph.addEdge(p, this.node(x, y, z + 1, level), FlowGraph.INFINITE);
				}
	}

	/**
	 * Adds to the capacities of the edges joining a node to the terminals.
	 *
	 * @param sourceWeight the capacity of the edge from the source.
	 * @param sinkWeight   the capacity of the edge to the sink.
	 * @param x            the x position of the column.
	 * @param y            the y position of the column.
	 * @param z            the z position of the column.
	 * @param level        the level of the node.
	 */
	public void setTerminalWeights(final float sourceWeight, final float sinkWeight,
	                               final int x, final int y, final int z, final int level)
	{
		this.graph.addTerminalCapacities(this.node(x, y, z, level), sourceWeight, sinkWeight);
	}

	/**
	 * Finds the maximum flow, which leaves the minimum cut.
	 *
	 * @return the maximum flow (the cost of the minimum cut).
	 */
	public float maxFlow()
	{
		final float flow = this.graph.maxFlow(false, null);
		if (this.twiddler != null)
			this.twiddler.twiddle();
		return flow;
	}

	/**
	 * Tells whether a node is on the source side of the minimum cut (in the chosen set). Call after
	 * {@link #maxFlow()}.
	 *
	 * @param x     the x position of the column.
	 * @param y     the y position of the column.
	 * @param z     the z position of the column.
	 * @param level the level of the node.
	 * @return true if the node is on the source side.
	 */
	public boolean isSourceSide(final int x, final int y, final int z, final int level)
	{
		return this.graph.getLabel(this.node(x, y, z, level)) == NodeLabel.FOREGROUND;
	}
}
