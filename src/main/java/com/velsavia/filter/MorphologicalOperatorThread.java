package com.velsavia.filter;

import com.velsavia.image.PixelDataType;
import com.velsavia.util.MonitorWorker;

/**
 * A Thread that runs a MorphologicalOperator on a part of an image.
 */
class MorphologicalOperatorThread extends Thread
{
	final int start;            // index of start pixel in image
	final int end;              // index of end pixel in image
	final int nCols;            // number of pixels in one row of the image
	final int pixelsPerSlice;   // number of pixels in one slice of the image
	final MonitorWorker worker; // for checking if we should stop
	final boolean verbose;
	final int pixelsPerDot;
	final int kSliceMax;        // slice half size of operator structuring element
	final int nSlices;          // image number of slices
	final int kRowMax;          // row half size of operator structuring element
	final int nRows;            // image number of rows
	final int kColMax;          // column half size of operator structuring element
	final PixelDataType dataType;
	final Object pixels;
	final Object filteredPixels;
	final MorphologicalOperator owner;

	MorphologicalOperatorThread(MorphologicalOperator owner,
					 int start,
					 int end,
					 int nCols,
					 int pixelsPerSlice,
					 MonitorWorker worker,
					 boolean verbose,
					 int pixelsPerDot,
					 int kSliceMax,
					 int nSlices,
					 int kRowMax,
					 int nRows,
					 int kColMax,
					 PixelDataType dataType,
					 Object pixels,
					 Object filteredPixels)
	{
		super();
		this.owner = owner;
		this.start = start;
		this.end = end;
		this.nCols = nCols;
		this.pixelsPerSlice = pixelsPerSlice;
		this.worker = worker;
		this.verbose = verbose;
		this.pixelsPerDot = pixelsPerDot;
		this.kSliceMax = kSliceMax;
		this.nSlices = nSlices;
		this.kRowMax = kRowMax;
		this.nRows = nRows;
		this.kColMax = kColMax;
		this.dataType = dataType;
		this.pixels = pixels;
		this.filteredPixels = filteredPixels;
	}

	public void run()
	{
		int col, row, slice;    // image row and column and slice
		int calls = 0; 	// number of calls to checkCancelled()

		try
		{
			for (int i = start; i < end; i++)  // for all pixels assigned to this thread
			{
				// Splits the flat index into column, row and slice. For example, nCols 4,
				// pixelsPerSlice 12 and i 17 give col 1, row 1, slice 1.
				col = i % nCols;
				row = (i % pixelsPerSlice) / nCols;
				slice = i / pixelsPerSlice;

				// Only the thread whose range begins at pixel 0 polls for cancellation; the other
				// threads run to the end of their range.
				if (start == 0 && this.worker != null) // only thread 0 checks to see if we should cancel
				{
					this.worker.checkCancelled(Integer.valueOf(calls));
					calls++;
				}

				if (verbose)
				{
					// When verbose, pixelsPerDot must be non-zero, because a modulus by zero
					// throws and the handler below then ends the program.
					if (i % pixelsPerDot == 0)
						System.out.print(".");
				}

				// now loop through the image
				// performing operation on the neighbourhood minus edge terms

				double result;         // the result of the processing
				switch (owner.operator)
				{
					case ERODE:
						// Erosion starts above every possible value so that the first neighbour
						// used replaces it. If no neighbour is used, this extreme value is written
						// as the result.
						result = Double.MAX_VALUE;
						break;

					case DILATE:
						// This is -MAX_VALUE rather than Double.MIN_VALUE, because MIN_VALUE is
						// the smallest positive double.
						result = -Double.MAX_VALUE;
						break;

					default:
						// Only erosion and dilation are done per pixel here. Any other operator
						// throws, and the handler below ends the program.
						throw new InternalError("unimplemented morphological operator: " + owner.operator);
				}

				// sliceIndex, rowIndex and colIndex each run from 0 to twice the half size, so the
				// structuring element needs 2k+1 entries in each dimension.
				for (int kSlice = -kSliceMax, sliceIndex = 0;
				     kSlice <= kSliceMax;
				     kSlice++, sliceIndex++)
				{
					// sort out slices
					int sl = slice + kSlice;
					// Indices that the boundary condition leaves outside the image are skipped
					// rather than read.
					int slCorrected = owner.bc.getIndex(sl, nSlices); // correct for boundary condition
					if (slCorrected < 0 || slCorrected >= nSlices)
						continue;

					final int sliceOffset = slCorrected * this.pixelsPerSlice;
					for (int kRow = -kRowMax, rowIndex = 0;
					     kRow <= kRowMax;
					     kRow++, rowIndex++)
					{
						// sort out rows
						int r = row + kRow;
						int rowCorrected = owner.bc.getIndex(r, nRows);
						if (rowCorrected < 0 || rowCorrected >= nRows)
							continue;

						final int sliceRowOffset = sliceOffset + rowCorrected * this.nCols;
						for (int kCol = -kColMax, colIndex = 0;
						     kCol <= kColMax;
						     kCol++, colIndex++)
						{
							// sort out columns
							int c = col + kCol;            // index of neighbour column
							int colCorrected = owner.bc.getIndex(c, nCols); // column index with boundary conditions
							if (colCorrected < 0 || colCorrected >= nCols)
								continue;

							// Only neighbours marked in the structuring element take part in the
							// minimum or maximum.
							if (owner.structuringElement[sliceIndex][rowIndex][colIndex])
							{
								final double pixelValue = this.dataType.getDoubleValue(pixels,
								                                                       sliceRowOffset + colCorrected);
								switch (owner.operator)
								{
									case ERODE:
										if (pixelValue < result)
											result = pixelValue;
										break;

									case DILATE:
										if (pixelValue > result)
											result = pixelValue;
										break;

									default:
										throw new InternalError("unimplemented morphological operator: " + owner.operator);
								}
							}
						}
					}
				}

				// Results go to a separate array, so every neighbour read above is an unfiltered
				// value whatever other threads have written.
				this.dataType.setValue(this.filteredPixels, i, result);
			}
		}
		catch (com.velsavia.util.CancelledException e)
		{
			// cancelled
			return;
		}
		catch (Throwable e)
		{
			// A cancel returns and leaves the rest of this range unwritten. Any other failure ends
			// the whole program.
			e.printStackTrace();
			System.exit(com.velsavia.platform.ExitStatus.INTERNAL_ERROR.getStatus());
		}
	}
}
