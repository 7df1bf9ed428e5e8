package com.velsavia.geom3d;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RecursiveAction;

/**
 * Sorts an array into ascending order in place, splitting the work between the threads of a fork-join pool.
 * <p>
 * The sort runs when {@link #invoke()} is called. It can be cancelled from another thread with
 * {@link #cancel(boolean)}, in which case invoke() throws a CancellationException and the array is left partly
 * sorted.
 *
 * @param <T> the type of the array elements.
 */
@SuppressWarnings("serial")
public class CancellableParallelSorter<T extends Comparable<? super T>> extends RecursiveAction
{
	/**
	 * Parts of the array no longer than this are sorted in one thread.
	 */
	private static final int SEQUENTIAL_THRESHOLD = 8192;

	/**
	 * The array to sort.
	 */
	private final T[] array;

	/**
	 * The first index of the part to sort.
	 */
	private final int from;

	/**
	 * One after the last index of the part to sort.
	 */
	private final int to;

	/**
	 * The sorter of the whole array, which is the one that is cancelled; null for that sorter itself.
	 */
	private final CancellableParallelSorter<T> root;

	/**
	 * Constructs a sorter for a whole array.
	 *
	 * @param array the array to sort.
	 */
	public CancellableParallelSorter(final T[] array)
	{
		this(array, 0, array.length, null);
	}

	private CancellableParallelSorter(final T[] array, final int from, final int to, final CancellableParallelSorter<T> root)
	{
		this.array = array;
		this.from = from;
		this.to = to;
		this.root = root;
	}

	@Override
	protected void compute()
	{
		final CancellableParallelSorter<T> whole = this.root == null ? this : this.root;
		if (whole.isCancelled())
			throw new CancellationException();
		if (this.to - this.from <= SEQUENTIAL_THRESHOLD)
		{
			Arrays.sort(this.array, this.from, this.to);
			return;
		}
		final int mid = (this.from + this.to) >>> 1;
		invokeAll(new CancellableParallelSorter<>(this.array, this.from, mid, whole),
		          new CancellableParallelSorter<>(this.array, mid, this.to, whole));
		if (whole.isCancelled())
			throw new CancellationException();

		// merge the two sorted halves
		final T[] left = Arrays.copyOfRange(this.array, this.from, mid);
		int i = 0;
		int j = mid;
		int k = this.from;
		while (i < left.length && j < this.to)
			this.array[k++] = (this.array[j].compareTo(left[i]) < 0) ? this.array[j++] : left[i++];
		while (i < left.length)
			this.array[k++] = left[i++];
	}
}
