package com.velsavia.apps.organise;

import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.FourierTransform;
import com.velsavia.math.ForwardFft;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Represents the layout of a mosaic of image slices.
 * A MosaicLayout comprises the number of columns and rows of cells in a mosaic and the
 * index of which cells in the mosaic are 'included' (i.e. contain slices of the original volume).
 */
class MosaicLayout
{
	/**
	 * The "cols" Option.
	 */
	static final Option colsOption;

	/**
	 * The "rows" Option.
	 */
	static final Option rowsOption;

	/**
	 * The "slices" Option.
	 */
	static final Option slicesOption;

	/**
	 * Creates a MosaicLayout from a specified number of columns and rows.
	 * The slices included are specified by a separate argument.
	 *
	 * @param nCols number of columns in the mosaic.
	 * @param nRows number of rows in the mosaic.
	 * @param sliceSelection the list of slice indices that need to be included in the mosaic or null to include them all.
	 * @return a new MosaicLayout with the specified attributes.
	 * @throws InvalidArgumentException if any of the above are incorrect.
	 */
	static MosaicLayout create(int nCols,
														 int nRows,
														 int[] sliceSelection)
					throws InvalidArgumentException
	{
		// With a null selection every cell from 0 to nCols*nRows-1 is included, e.g. 3x2 gives
		// 0..5. A non-positive size adds nothing here and is then rejected by the constructor.
		List<Integer> mosaicSelection = new LinkedList<Integer>();

		if (sliceSelection == null)
		{
			// add all slices
			for (int i = 0; i < nCols * nRows; i++)
			{
				mosaicSelection.add(i);
			}
		}
		else
			for (int i : sliceSelection)
			{
				if (i >= 0 &&
								i < nCols * nRows)
					mosaicSelection.add(i);
				else
					throw new InvalidArgumentException("specified slice is outside range for this mosaic");
			}

		return new MosaicLayout(nCols, nRows, mosaicSelection);
	}

	/**
	 * The number of mosaic cols.
	 */
	private final int cols;

	/**
	 * The number of mosaic rows.
	 */
	private final int rows;

	/**
	 * A list of the cells in the mosaic that contain image slices that should be extracted.
	 */
	private final List<Integer> selectedSlices = new LinkedList<Integer>();

	/**
	 * Constructs a MosaicLayout from a number of columns and rows and a list of included cells.
	 *
	 * @param nCols          number of cell columns in the mosaic (> 0).
	 * @param nRows          number of cell rows in the mosaic (> 0).
	 * @param sliceSelection the index of which cells in the mosaic contain slices to include. Cells are indexed from 0 at top left in a left-to-right, top-to-bottom ordering.
	 * @throws InvalidArgumentException if the nCols, nRows or selectedSlices arguments are out of range.
	 */
	MosaicLayout(int nCols, int nRows, List<Integer> sliceSelection)
					throws InvalidArgumentException
	{
		if (nCols < 1)
			throw new InvalidArgumentException("number of mosaic columns must be at least 1");
		this.cols = nCols;

		if (nRows < 1)
			throw new InvalidArgumentException("number of mosaic rows must be at least 1");
		this.rows = nRows;

		for (Integer i : sliceSelection)
		{
			// Duplicates and order are kept as given. The message reports the index 1-based, as
			// the user sees the cells.
			if (i < nCols * nRows && i >= 0)
				this.selectedSlices.add(i);
			else
				throw new InvalidArgumentException("invalid mosaic slice to include: " + (i + 1));
		}
	}


	/**
	 * Constructs a MosaicLayout from a ReadableImage.
	 * Attempts to decipher the layout automatically, but if this is not possible, it throws
	 * an InvalidArgumentException.
	 *
	 * @param image the ReadableImage.
	 * @param sliceSelection the index of which cells in the mosaic contain slices to include. Cells are indexed from 0 at top left in a left-to-right, top-to-bottom ordering.
	 * @throws InvalidArgumentException if the nCols, nRows or selectedSlices arguments are out of range.
	 * @throws InvalidImageException if the pixels of the image cannot be read.
	 */
	MosaicLayout(ReadableImage image, int[] sliceSelection) throws InvalidArgumentException, InvalidImageException
	{
		// Only slice 0 is examined. Summing pixels down columns and along rows gives two profiles
		// whose periodicity reveals the cell grid.
		int imcols = image.getNCols();
		int imrows = image.getNRows();

		// get the pixels of the first slice of the image
		float[] pixels = image.getPresentationPixelDataType().getPixelsAsFloat(image.getSlice(0));

		// locate the periodicity in both rows and cols

		// first columns
		double[] colSums = new double[imcols];
		double[] rowSums = new double[imrows];

		for (int row = 0; row < imrows; row++)
			for (int col = 0; col < imcols; col++)
			{
				colSums[col] += (double)pixels[row * imcols + col];
				rowSums[row] += (double)pixels[row * imcols + col];
			}

		FourierTransform fft = new ForwardFft(colSums);
		fft.transform(false);
		DoubleComplex[] cfft = fft.getComplexResult();
		int m = 1;
		double mmax = 0.0;
		int freq = 0;
		// Skip the falling low-frequency tail from bin 0, so the peak search starts at the first
		// bin whose magnitude stops decreasing. Otherwise the overall mean level would win.
		while (cfft[m].getMod() < cfft[m - 1].getMod())
			m++;
		// Only the lower half of the spectrum is searched; for real input the upper half mirrors
		// it.
		for (; m < cfft.length / 2; m++)
		{
			if (cfft[m].getMod() > mmax)
			{
				mmax = cfft[m].getMod();
				freq = m;
			}
		}
		// Converts the peak bin to a cell count. For example, 6 cells across 384 columns in a
		// transform of length 512 peak at bin 8, and round(8 * 384 / 512) = 6. A result of 0 fails
		// the check below.
		this.cols = Math.round((float)freq * colSums.length / cfft.length);

		fft = new ForwardFft(rowSums);
		fft.transform(false);
		cfft = fft.getComplexResult();
		m = 1;
		mmax = 0.0;
		freq = 0;
		while (cfft[m].getMod() < cfft[m - 1].getMod())
			m++;
		for (; m < cfft.length / 2; m++)
		{
			if (cfft[m].getMod() > mmax)
			{
				mmax = cfft[m].getMod();
				freq = m;
			}
		}
		this.rows = Math.round((float)freq * rowSums.length / cfft.length);

		// The layout is accepted only if both counts are positive and divide the image size
		// exactly, e.g. 384 / 6 gives 64-pixel cells.
		if (this.cols > 0 && this.rows > 0 &&
			imcols % this.cols == 0 &&
			imrows % this.rows == 0)
		{
			int cellColSize = imcols / this.cols;	// how many cols per cell?
			int cellRowSize = imrows / this.rows;	// how many rows per cell?
			int cellSize = cellColSize * cellRowSize;
			boolean isEmpty;

			if (sliceSelection == null)
			{
				int cellIndex = 0;
				for (int j = 0; j < this.rows; j++)
					for (int i = 0; i < this.cols; i++)
					{
						// check the empty flag for this cell
						isEmpty = true;
						// This is the offset of the cell's top-left pixel: j * cellRowSize image
						// rows of imcols pixels each, which equals j * cellSize * cols, plus i *
						// cellColSize.
						int cellStart = j * cellSize * this.cols + i * cellColSize;
						check_empty:
						{
							for (int jj = 0; jj < cellRowSize; jj++)
								for (int ii = 0; ii < cellColSize; ii++)
								{
									// jj * cols * cellColSize equals jj * imcols, one image row. A
									// cell is non-empty at its first non-zero pixel.
									if (pixels[cellStart + jj * this.cols * cellColSize + ii] != 0.0f)
									{
										isEmpty = false;
										break check_empty;
									}
								}
						}

						// Cells are scanned in index order, left-to-right then top-to-bottom. The
						// first all-zero cell ends the scan, so later cells are never included. An
						// all-zero first cell leaves no selection, while cols and rows are still
						// set.
						if (isEmpty)
							return;			// assume that no more slices follow in the mosaic
						else
							this.selectedSlices.add(cellIndex);	// add this as a valid slice

						cellIndex++;
					}
			}
			else
			{
				for (int i : sliceSelection)
				{
					if (i >= 0 &&
									i < this.cols * this.rows)
						this.selectedSlices.add(i);
					else
						throw new InvalidArgumentException("specified slice is outside range for this mosaic");
				}
			}

		}
		else
			throw new InvalidArgumentException("couldn't automatically determine the mosaic layout - set manually");
	}

	/**
	 * Returns the number of columns in the input mosaic.
	 *
	 * @return number of columns in input mosaic.
	 */
	int getCols()
	{
		return this.cols;
	}

	/**
	 * Returns the number of rows in the input mosaic.
	 *
	 * @return number of rows in input mosaic.
	 */
	int getRows()
	{
		return this.rows;
	}

	/**
	 * Returns the number of slice images that should be extracted from the mosaic image.
	 *
	 * @return number of slice images that should be extracted from the mosaic image.
	 */
	short getNumSelected()
	{
		// Capped at Short.MAX_VALUE (32767) because the count is returned as a short.
		if (this.selectedSlices.size() > Short.MAX_VALUE)
			throw new InternalError("too many selected slices");
		else
			return (short)this.selectedSlices.size();
	}

	/**
	 * Returns the slice numbers that need to be extracted from the mosaic image.
	 *
	 * @return a List of slice numbers for those that need extracting from the input mosaic image. A copy.
	 */
	List<Integer> getSelectedSlices()
	{
		// A copy, so callers cannot alter this layout's selection.
		List<Integer> copy = new LinkedList<Integer>();
		copy.addAll(this.selectedSlices);
		return copy;
	}

	/**
	 * Returns a one-line summary of the mosaic layout.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Mosaic is " + this.cols + "x" + this.rows + "; included cells: ");
		for (int i : this.selectedSlices)
		{
			// Printed 1-based, matching the numbers shown on the slice toggles.
			sb.append(Integer.toString(i + 1) + " ");
		}
		return sb.toString();
	}

	/**
	 * Unit testing.
	 *
	 * @param args expects three arguments: the image file name and the true number of columns and rows in the image.
	 */
	public static void main(String[] args)
	{
		System.out.println("Testing " + MosaicLayout.class.toString());

		if (args.length != 3)
		{
			System.err.println(MosaicLayout.class.toString() + ": invalid number of program arguments (must be 3).");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		try (ReadableImage im = ImageUtils.getReadableImage(args[0]))
		{
			int trueCols = Integer.parseInt(args[1]);
			int trueRows = Integer.parseInt(args[2]);
			// Auto-detection with no slice selection; a mismatch is reported but does not change
			// the exit status.
			MosaicLayout ml = new MosaicLayout(im, null);
			if (trueCols != ml.getCols())
				System.err.println("badly found number of mosaic cols " + ml.getCols() + "; true value=" + trueCols);
			if (trueRows != ml.getRows())
				System.err.println("badly found number of mosaic rows " + ml.getRows() + "; true value=" + trueRows);
			System.out.println(ml.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		System.exit(ExitStatus.NORMAL.getStatus());
	}

	/**
	 * OptionBuilder keeps its settings in static state until create() uses them and resets them.
	 * Each group of calls must therefore directly precede its create() call. This block runs once,
	 * at class load.
	 */
	static
	{
		// the cols option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the number of columns of slices in the mosaic.");
		OptionBuilder.withLongOpt("cols");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(0);
		colsOption = OptionBuilder.create("c");

		// the rows option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the number of rows of slices in the mosaic.");
		OptionBuilder.withLongOpt("rows");
		OptionBuilder.withArgName("integer");
		OptionBuilder.withType(0);
		rowsOption = OptionBuilder.create("r");

		// the slices option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies a list <int-list> of slices to extract from mosaic (comma-separated, and with ranges denoted by a hyphen). Examples: 3,7,9-12,15 or 6-11,1-5,10. Default is to extract all slices.");
		OptionBuilder.withLongOpt("slices");
		OptionBuilder.withArgName("int-list");
		slicesOption = OptionBuilder.create("s");
	}
}
