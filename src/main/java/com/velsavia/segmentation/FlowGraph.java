package com.velsavia.segmentation;

import java.util.Arrays;

/**
 * A graph of nodes joined to each other and to two terminals (the source and the sink) by weighted edges, in which
 * the maximum flow, and so the minimum cut, is found.
 * <p>
 * The maximum flow is found with Dinic's algorithm (breadth-first levelling, then blocking flows found by
 * depth-first search, without recursion). After {@link #maxFlow(boolean, int[])}, a node is labelled
 * {@link NodeLabel#FOREGROUND} if it is on the source side of the minimum cut, and {@link NodeLabel#BACKGROUND}
 * otherwise.
 */
public class FlowGraph
{
	/**
	 * A capacity that is never cut.
	 */
	static final float INFINITE = Float.MAX_VALUE / 4.0f;

	/**
	 * The number of nodes, not counting the terminals.
	 */
	private final int nNodes;

	/**
	 * The index of the source terminal.
	 */
	private final int source;

	/**
	 * The index of the sink terminal.
	 */
	private final int sink;

	/**
	 * The first arc out of each node, or -1.
	 */
	private final int[] head;

	/**
	 * The next arc out of the same node, or -1.
	 */
	private int[] next;

	/**
	 * The node each arc goes to.
	 */
	private int[] to;

	/**
	 * The residual capacity of each arc. Arc a ^ 1 is the reverse of arc a.
	 */
	private float[] capacity;

	/**
	 * The number of arcs.
	 */
	private int nArcs = 0;

	/**
	 * The breadth-first level of each node, or -1 if it cannot be reached from the source.
	 */
	private int[] level = null;

	/**
	 * Constructs an empty graph.
	 *
	 * @param nNodes the number of nodes (not counting the terminals).
	 * @param nEdges the expected number of edges between the nodes.
	 */
	public FlowGraph(final int nNodes, final int nEdges)
	{
		this.nNodes = nNodes;
		this.source = nNodes;
		this.sink = nNodes + 1;
		this.head = new int[nNodes + 2];
		Arrays.fill(this.head, -1);
		final int expectedArcs = 2 * (Math.max(nEdges, 0) + nNodes);
		this.next = new int[expectedArcs];
		this.to = new int[expectedArcs];
		this.capacity = new float[expectedArcs];
	}

	/**
	 * Gets the number of nodes (not counting the terminals).
	 */
	public int getNNodes()
	{
		return this.nNodes;
	}

	/**
	 * Sets the costs of putting a node on the source (foreground) side or on the sink (background) side of the cut.
	 * <p>
	 * Only the difference between the two costs matters. An infinite cost forbids that side.
	 *
	 * @param node       the node.
	 * @param sourceCost the cost of the node being on the source side.
	 * @param sinkCost   the cost of the node being on the sink side.
	 */
	public void setTerminalWeights(final int node, final float sourceCost, final float sinkCost)
	{
		float costSource = sourceCost;
		float costSink = sinkCost;
		if (Float.isInfinite(costSource) && Float.isInfinite(costSink))
		{
			costSource = 0.0f;
			costSink = 0.0f;
		}
		else if (Float.isInfinite(costSource))
		{
			costSource = costSource > 0 ? INFINITE : 0.0f;
			costSink = costSource > 0 ? 0.0f : INFINITE;
		}
		else if (Float.isInfinite(costSink))
		{
			costSink = costSink > 0 ? INFINITE : 0.0f;
			costSource = costSink > 0 ? 0.0f : INFINITE;
		}
		else
		{
			// shift both costs so that neither is negative
			final float least = Math.min(costSource, costSink);
			costSource -= least;
			costSink -= least;
		}
		// a node on the source side cuts its edge to the sink, and vice versa
		this.addTerminalCapacities(node, costSink, costSource);
	}

	/**
	 * Adds capacity to the edges joining a node to the terminals.
	 *
	 * @param node             the node.
	 * @param sourceCapacity   the capacity of the edge from the source to the node.
	 * @param sinkCapacity     the capacity of the edge from the node to the sink.
	 */
	void addTerminalCapacities(final int node, final float sourceCapacity, final float sinkCapacity)
	{
		if (sourceCapacity > 0.0f)
			this.addArcPair(this.source, node, sourceCapacity, 0.0f);
		if (sinkCapacity > 0.0f)
			this.addArcPair(node, this.sink, sinkCapacity, 0.0f);
	}

	/**
	 * Adds an edge between two nodes, with the same capacity in both directions.
	 *
	 * @param node1    one node.
	 * @param node2    the other node.
	 * @param weight   the capacity of the edge (the cost of cutting it).
	 */
	public void addEdge(final int node1, final int node2, final float weight)
	{
		if (weight > 0.0f)
			this.addArcPair(node1, node2, weight, weight);
	}

	/**
	 * Adds a directed edge between two nodes.
	 *
	 * @param from     the node the edge starts at.
	 * @param dest     the node the edge ends at.
	 * @param weight   the capacity of the edge.
	 */
	void addDirectedEdge(final int from, final int dest, final float weight)
	{
		if (weight > 0.0f)
			this.addArcPair(from, dest, weight, 0.0f);
	}

	/**
	 * Adds an arc and its reverse.
	 */
	private void addArcPair(final int u, final int v, final float capUV, final float capVU)
	{
		if (this.nArcs + 2 > this.to.length)
		{
			final int newLength = Math.max(16, this.to.length * 2);
			this.next = Arrays.copyOf(this.next, newLength);
			this.to = Arrays.copyOf(this.to, newLength);
			this.capacity = Arrays.copyOf(this.capacity, newLength);
		}
		this.to[this.nArcs] = v;
		this.capacity[this.nArcs] = capUV;
		this.next[this.nArcs] = this.head[u];
		this.head[u] = this.nArcs++;
		this.to[this.nArcs] = u;
		this.capacity[this.nArcs] = capVU;
		this.next[this.nArcs] = this.head[v];
		this.head[v] = this.nArcs++;
		this.level = null;
	}

	/**
	 * Finds the maximum flow from the source to the sink, which leaves the minimum cut.
	 *
	 * @param reuseTrees   not used: the flow is always worked out on the graph as it stands.
	 * @param changedNodes not used.
	 * @return the maximum flow, which is the cost of the minimum cut.
	 */
	public float maxFlow(final boolean reuseTrees, final int[] changedNodes)
	{
		final int nAll = this.nNodes + 2;
		final int[] queue = new int[nAll];
		final int[] currentArc = new int[nAll];
		final int[] pathArcs = new int[nAll];
		double totalFlow = 0.0;
		this.level = new int[nAll];
		while (this.buildLevels(queue))
		{
			System.arraycopy(this.head, 0, currentArc, 0, nAll);
			float pushed;
			while ((pushed = this.augment(currentArc, pathArcs)) > 0.0f)
				totalFlow += pushed;
		}
		// the last levelling marks the nodes reachable from the source
		return (float) totalFlow;
	}

	/**
	 * Levels the nodes by breadth-first search from the source over arcs with capacity left.
	 *
	 * @return true if the sink can be reached.
	 */
	private boolean buildLevels(final int[] queue)
	{
		Arrays.fill(this.level, -1);
		int first = 0;
		int last = 0;
		queue[last++] = this.source;
		this.level[this.source] = 0;
		while (first < last)
		{
			final int u = queue[first++];
			for (int a = this.head[u]; a >= 0; a = this.next[a])
			{
				final int v = this.to[a];
				if (this.capacity[a] > 0.0f && this.level[v] < 0)
				{
					this.level[v] = this.level[u] + 1;
					queue[last++] = v;
				}
			}
		}
		return this.level[this.sink] >= 0;
	}

	/**
	 * Finds one path from the source to the sink along increasing levels, and pushes as much flow as it can take.
	 *
	 * @return the flow pushed, or 0 if there is no such path left.
	 */
	private float augment(final int[] currentArc, final int[] pathArcs)
	{
		int depth = 0;
		int u = this.source;
		while (true)
		{
			if (u == this.sink)
			{
				// push the bottleneck flow along the path
				float bottleneck = Float.MAX_VALUE;
				for (int d = 0; d < depth; d++)
					bottleneck = Math.min(bottleneck, this.capacity[pathArcs[d]]);
				for (int d = 0; d < depth; d++)
				{
					final int a = pathArcs[d];
					// an unbreakable edge keeps its capacity, unless the whole path is unbreakable
					if (this.capacity[a] < INFINITE || bottleneck >= INFINITE)
						this.capacity[a] -= bottleneck;
					if (this.capacity[a ^ 1] < INFINITE)
						this.capacity[a ^ 1] += bottleneck;
				}
				return bottleneck;
			}
			// advance along the first usable arc
			int a = currentArc[u];
			while (a >= 0 && !(this.capacity[a] > 0.0f && this.level[this.to[a]] == this.level[u] + 1))
				a = this.next[a];
			currentArc[u] = a;
			if (a >= 0)
			{
				pathArcs[depth++] = a;
				u = this.to[a];
			}
			else
			{
				// dead end: retreat, and never try this node again in this phase
				if (u == this.source)
					return 0.0f;
				this.level[u] = -1;
				final int back = pathArcs[--depth];
				u = this.to[back ^ 1];
				currentArc[u] = this.next[currentArc[u]];
			}
		}
	}

	/**
	 * Gets the side of the minimum cut on which a node lies. Call after {@link #maxFlow(boolean, int[])}.
	 *
	 * @param node the node.
	 * @return FOREGROUND for the source side, BACKGROUND for the sink side.
	 */
	public NodeLabel getLabel(final int node)
	{
		if (this.level == null)
			throw new IllegalStateException("the maximum flow has not been found");
		return this.level[node] >= 0 ? NodeLabel.FOREGROUND : NodeLabel.BACKGROUND;
	}
}
