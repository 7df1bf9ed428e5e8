package com.velsavia.math;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A class to do a pivot search for a region of a matrix, for use in fitting with
 * Gauss-Jordan elimination.
 */

class FloatPivotSearch extends Thread
{
	/**
	 * The top row to start the search from.
	 */
	final int start;

	/**
	 * The row to end the search at (excluded).
	 */
	final int end;

    /**
     * Flag to indicate the row has been already pivoted.
     */
    final int[] pivotFlags; 
    
	/**
	 * The dimension of the matrix.
	 */
	final int size;
    
	/**
	 * The matrix to be searched.
	 */
	final float [][] matrix;

	/**
	 * Object to hold the lock.
	 */
	final Object lock;    
    
	/**
	 * The maximum absolute value of all the searched elements, shared among the threads.
	 */
    final AtomicReference maxAbs;
    
 	/**
 	 * The row at which the pivot occurs, shared among the threads.
 	 */
    final AtomicInteger pivotRow;
    
 	/**
 	 * The column at which the pivot occurs, shared between the threads.
 	 */
    final AtomicInteger pivotCol;

    /**
     * Set when a pivot search finds a column pivoted more than once, which marks the matrix
     * singular.
     */
    final AtomicBoolean singularFlag;
    
    /**
     * @param start the block row to start searching at. 
     * @param end the block row to stop searching at (the block row at 'last' is not searched).
     * @param pivotFlags which rows have been pivoted.
     * @param size the size of the matrix.
     * @param matrix the matrix to be searched.
     * @param maxAbs the shared destination for the maximum element.
     * @param pivotRow the shared destination for the row containing the maximum element.
     * @param pivotCol the shared destination for the column containing the maximum element.
     * @param singularFlag indicates whether the matrix is singular.
     */
    FloatPivotSearch(int start, int end, int[] pivotFlags, int size, float[][] matrix, Object lock,
    		AtomicReference maxAbs, AtomicInteger pivotRow, AtomicInteger pivotCol, AtomicBoolean singularFlag)
    {
    	super();
    	this.start = start;
    	this.end = end;
    	this.pivotFlags = pivotFlags;
    	this.size = size;
    	this.matrix = matrix;
    	this.lock = lock;
    	this.maxAbs = maxAbs;
    	this.pivotRow = pivotRow;
    	this.pivotCol = pivotCol;
    	this.singularFlag = singularFlag;
    }
    
    /**
     * Do the search.
     */
    @Override
    public void run()
    {
		float maxAbs = 0;
		int pivotRow = 0; 
		int pivotCol = 0; 
		
		try
		{
			for(int rowIndex = this.start; rowIndex < this.end; rowIndex++)
			{
				// Rows flagged 1 are already pivots and are skipped. Only columns flagged 0 are
				// candidates, and any flag above 1 means singular.
				if(this.pivotFlags[rowIndex] != 1)
					for(int colIndex = 0; colIndex < this.size; colIndex++)
					{
						if(this.pivotFlags[colIndex] == 0)
						{
							// With >=, a later equal element replaces an earlier one. NaN never
							// compares true, so it is never chosen.
							if(Math.abs(this.matrix[rowIndex][colIndex]) >= maxAbs)
							{
								maxAbs = Math.abs(this.matrix[rowIndex][colIndex]);
								pivotRow = rowIndex;
								pivotCol = colIndex;
							}
						}
						else if (this.pivotFlags[colIndex] > 1)
							throw new NotFittedException("singular matrix in Gauss-Jordan");
					}
			}
			// The lock keeps value, row and column consistent. maxAbs must already hold a Float,
			// which the cast unboxes. A tie keeps the earlier thread's pivot, and an all-zero
			// region publishes nothing.
			synchronized(this.lock)
			{
				if (maxAbs > (float)this.maxAbs.get())
				{
					this.maxAbs.set(maxAbs);
					this.pivotRow.set(pivotRow);
					this.pivotCol.set(pivotCol);
			}
		}

		}
		catch(NotFittedException ex)
		{
			// lazySet gives no immediate ordering. A thread that has joined this one will see the
			// value.
			this.singularFlag.lazySet(true);
		}
    }
}
