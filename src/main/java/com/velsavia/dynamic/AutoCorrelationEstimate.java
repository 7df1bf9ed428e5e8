package com.velsavia.dynamic;

import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.math.Correlation;
import com.velsavia.math.MatrixUtils;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.List;

/**
 * Basic class to help estimate auto-correlation for time-varying models.
 */
public class AutoCorrelationEstimate
{
	/**
	 * The maximum lag to use for the Tukey window.
	 */
	private static final int TUKEY_MAX_M = 15;

	/**
	 * The number of dots to write across the screen during calculations.
	 */
	private static final int N_DOTS = 30;

	/**
	 * columns in the image.
	 */
	private final int nCols;

	/**
	 * rows in the image.
	 */
	private final int nRows;

	/**
	 * slices in the image.
	 */
	private final int nSlices;

	/**
	 * the x pixel dimension, in mm.
	 */
	private final float pixelXSize;

	/**
	 * the y pixel dimension, in mm.
	 */
	private final float pixelYSize;

	/**
	 * the z pixel dimension, in mm.
	 */
	private final float pixelZSize;

	/**
	 * The auto-correlation estimates.
	 * <P>
	 * autoCorrel[i] is a float array of auto-correlations which start with lag=0 and proceed for
	 * progressively higher lags.
	 * <P>
	 * autoCorrel[i][0] = variance
	 * autoCorrel[i][1] = r1 = Cov(i, i+1)
	 * autoCorrel[i][2] = r2 = Cov(i, i+2)
	 * ...
	 * <p>
	 * Each pixel is indexed as:
	 * <pre>
	 *   index = slice * nCols * nRows + row * nCols + col
	 * </pre>
	 */
	private final float[][] autoCorrel;

	/**
	 * the Tukey Window.
	 */
	private final double[] tukeyWindow;

	/**
	 * A constructor.
	 *
	 * @param timeSeries  the time-series data.
	 * @param nCols       number of columns in the image.
	 * @param nRows       number of rows in the images.
	 * @param nSlices     number of slices in the images.
	 * @param pixelXSize  the x pixel dimension, in mm.
	 * @param pixelYSize  the y pixel dimension, in mm.
	 * @param pixelZSize  the z pixel dimension, in mm.
	 * @param worker      a MonitorWorker to monitor progress.
	 * @param verbose     set to true to get some information on progress written to stdout.
	 * @throws CancelledException if cancelled from the ProgressMonitor.
	 */
	public AutoCorrelationEstimate( final float[][] timeSeries,
									final int nCols,
									final int nRows,
									final int nSlices,
									final float pixelXSize,
									final float pixelYSize,
									final float pixelZSize,
									final MonitorWorker worker,
									final boolean verbose )
		throws CancelledException
	{
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.pixelXSize = pixelXSize;
		this.pixelYSize = pixelYSize;
		this.pixelZSize = pixelZSize;
		// There is one row per pixel, indexed as slice*nCols*nRows + row*nCols + col. timeSeries
		// must hold at least one pixel, since timeSeries[0] gives the series length.
		final int nPixels = timeSeries.length;
		this.autoCorrel = new float[nPixels][];

		// first construct the Tukey Window
		int modelLength = TUKEY_MAX_M;
		// The window is at most TUKEY_MAX_M long and never longer than the series. For example,
		// 100 time points give 15 and 10 time points give 10.
		if (modelLength > timeSeries[0].length)
			modelLength = timeSeries[0].length;
		this.tukeyWindow = new double[modelLength];
		// The weights fall from 1 at lag 0 towards 0. With 15 entries, lag 5 gets
		// 0.5*(1+cos(pi/3)) = 0.75.
		for (int i = 0; i < modelLength; i++)
			this.tukeyWindow[i] = 0.5 * ( 1.0 + StrictMath.cos( Math.PI * i / modelLength ) );

		// now calculate the auto-correlations
		int maxLag = modelLength - 1;
		// Lags are also capped at half the series length. For example, 100 time points give maxLag
		// 14, and 10 time points give min(9, 5) = 5.
		if (maxLag > timeSeries[0].length/2)
			maxLag = timeSeries[0].length/2;
		int pcComplete = 0;
		try
		{
			for (int i = 0; i < nPixels; i++)
			{
				// The per-pixel loop reports 0 to 49 percent, and spatial smoothing reports from
				// 50 upwards.
				int newPc = (int)( 100.0F * i / nPixels / 2.0F ); 
				if (newPc != pcComplete)
				{
					// we have jumped a percentage point
					pcComplete = newPc;
					if (worker != null)
						worker.checkCancelled(Integer.valueOf(pcComplete));
					if (verbose)
					{
						// A dot is printed only when pcComplete*N_DOTS is a multiple of 100. With
						// 30 dots, that is every 10 percent.
						if ((pcComplete * N_DOTS) % 100 == 0 )
							System.out.print( "." );
					}
				}

				this.autoCorrel[i] = Correlation.autoCorrelation(timeSeries[i], maxLag, true);
						
				// apply Tukey window
				this.tukeyWindow(this.autoCorrel[i]);
			}
					
			// apply a spatial filter to the auto-correlations
			this.spatiallySmooth(worker, verbose);
		}
		finally
		{
			if (verbose)
				System.out.println( " done." );
		}
	} // end constructor

	/**
	 * Apply Tukey window to an auto-correlation vector.
	 *
	 * @param correl the auto-correlation vector.
	 */
	private void tukeyWindow(float[] correl)
	{
		for (int t = 0; t < correl.length; t++)
		{
			// Entries past the window length are set to zero, so only lags below the window length
			// carry weight.
			if (t < this.tukeyWindow.length)
				correl[t] = (float)(correl[t] * this.tukeyWindow[t]);
			else
				correl[t] = 0.0F;
		}
	} // end tukeyWindow()

	/**
	 * Applies a Gaussian smoothing filter to the auto-correlation image at each lag.
	 * <p>
	 * The filter FWHM is the smallest of the pixel dimensions.
	 *
	 *@param worker a MonitorWorker to monitor progress.
	 *@param verbose set to true to write progress to stdout.
	 *@throws CancelledException if cancelled from the MonitorWorker.
	 */
	private void spatiallySmooth( final MonitorWorker worker,
								  final boolean verbose )
		throws CancelledException
	{
		int pcComplete = 50;
		final int nPixels = this.autoCorrel.length;
		try( final MultiSliceImage mCovarianceImages = new UNCImage( UNCPixFormat.REAL,
					  3,
					  new int[]{ this.nSlices, this.nRows, this.nCols } ) )
		{
			mCovarianceImages.setPixelXSize( this.pixelXSize );
			mCovarianceImages.setPixelYSize( this.pixelYSize );
			mCovarianceImages.setPixelZSize( this.pixelZSize );

			// get a smoothing filter
			float FWHM = this.pixelXSize;
			if (this.pixelYSize < FWHM)
				FWHM = this.pixelYSize;
			if (this.pixelZSize < FWHM)
				FWHM = this.pixelZSize;
			GaussianBlurFilter filter = GaussianBlurFilter.newInstance(mCovarianceImages,
																	   new float[]{FWHM, FWHM, FWHM});

			// populate the covariance images
			for (int m = 0; m < this.autoCorrel[0].length; m++)
			{
				for (int slice = 0; slice < this.nSlices; slice++)
				{
					int ofsAtSlice = slice * this.nCols * this.nRows;
					for (int row = 0; row < this.nRows; row++)
					{
						int ofsAtRow = ofsAtSlice + row * this.nCols;
						// Progress continues upwards from 50.
						int newPc = 50 + (int) (100.0F * (m * nPixels + ofsAtRow) / nPixels / this.tukeyWindow.length / 2.0F);
						if (newPc != pcComplete)
						{
							// we have jumped a percentage point
							pcComplete = newPc;
							if (worker != null)
								worker.checkCancelled(Integer.valueOf(pcComplete));
							if (verbose)
							{
								if ((pcComplete * N_DOTS) % 100 == 0)
									System.out.print(".");
							}
						}
						for (int col = 0; col < this.nCols; col++)
							mCovarianceImages.putPix(Float.valueOf(this.autoCorrel[ofsAtRow + col][m]), new int[]{slice, row, col});
					}
				}

				// apply the smoothing kernel to the covariance images
				filter.filterInPlace(mCovarianceImages, (MonitorWorker) null, false);

				// read in results
				for (int slice = 0; slice < this.nSlices; slice++)
				{
					int ofsAtSlice = slice * this.nCols * this.nRows;
					for (int row = 0; row < this.nRows; row++)
					{
						int ofsAtRow = ofsAtSlice + row * this.nCols;
						for (int col = 0; col < this.nCols; col++)
						{
							this.autoCorrel[ofsAtRow + col][m] = ((Float)mCovarianceImages.getPix(new int[]{slice, row, col})).floatValue();
						}
					}
				}
			} // for each covariance image
		}
		catch (InvalidImageException e)
		{
			// These checked exceptions are rethrown as InternalError, an unchecked Error, so the
			// constructor declares only CancelledException.
			throw new InternalError( e.getMessage() );
		}
		catch (InvalidArgumentException e)
		{
			throw new InternalError( e.getMessage() );
		}
		catch (IOException e)
		{
			throw new InternalError( e.getMessage() );
		}
	} // end spatiallySmooth() method

	/**
	 * Get the filtered variance estimate for each contrast, for pixel (x, y, slice)
	 * <P>
	 * The filtered variance estimates for each contrast line vector c compute as:
	 * <p>
	 * Var(c) = c^t.X.V(r).C.c * sigma2 / trace(P.V(r))
	 * <p>
	 * where X is the design matrix, C is the covariance matrix, P is the precision matrix
	 * and V(r) is the auto-covariance matrix built from the auto-correlations of this pixel.
	 *
	 * @param contrasts     the contrasts to process.
	 * @param x             column number.
	 * @param y             row number.
	 * @param slice         slice number.
	 * @param designMatrix  the design matrix for the data.
	 * @param covariance    the covariance matrix.
	 * @param precision     the precision matrix.
	 * @param sigma2        the noise sample variance estimate from the model fit for this pixel.
	 * @return an array of variance estimates for each contrast.
	 */
	public float[] getVarContrasts( final List<GLMContrastVector> contrasts,
							 final int x,
							 final int y,
							 final int slice,
							 final float[][] designMatrix,
							 final float[][] covariance,
							 final float[][] precision,
							 final double sigma2)
	{
		// This uses the same pixel index as the constructor's rows. For example, with 64x64
		// slices, slice 2, y 3 and x 5 give 8192 + 192 + 5 = 8389.
		final float[] correl = this.autoCorrel[slice*this.nCols*this.nRows + y*this.nCols + x];
		int nTimePoints = designMatrix[0].length;
		// Vr is Toeplitz: entry (i, j) is the smoothed auto-correlation at lag |i-j|, and lags
		// beyond the stored ones stay 0.
		float[][] Vr = new float[nTimePoints][nTimePoints];
		for (int i = 0; i < nTimePoints; i++)
			for (int j = 0; j < nTimePoints; j++)
			{
				int rIndex = i-j; // lag between the two time points
				if (rIndex < 0)
					rIndex *= -1;
				if (rIndex < correl.length)
					Vr[i][j] = correl[rIndex];
			}

		// now, we calculate the variance estimates
		int nContrasts = contrasts.size();
		// designMatrix has one row per regressor and one column per time point. rightMat and
		// contrast hold one contrast as a column vector and as a row vector.
		float[][] rightMat = new float[designMatrix.length][1];
		float[][] contrast = new float[1][designMatrix.length];
		// X.(Vr.C) depends only on the pixel, not on the contrast, so it is formed once outside
		// the loop.
		float[][] resultJ = MatrixUtils.multiply(Vr, covariance);
		resultJ = MatrixUtils.multiply(designMatrix, resultJ);

		float[] varEstimates = new float[nContrasts];
		for (int c = 0; c < nContrasts; c++)
		{
			float[] contrastVec = contrasts.get(c).getWeights();
			for (int cIndex = 0; cIndex < contrastVec.length; cIndex++)
			{
				rightMat[cIndex][0] = contrastVec[cIndex];
				contrast[0][cIndex] = contrastVec[cIndex];
			}
			float[][] rightResult = MatrixUtils.multiply(resultJ, rightMat);
			float[][] resultVar = MatrixUtils.multiply(contrast, rightResult);
			varEstimates[c] = resultVar[0][0];
		}

		// A zero trace makes this double division give an infinite or NaN scale factor.
		float scaleFactor = (float)(sigma2 /
							 MatrixUtils.trace( MatrixUtils.multiply(precision, Vr) ));
		float[] filteredVarEstimates = new float[nContrasts];
		for (int c = 0; c < nContrasts; c++)
			filteredVarEstimates[c] = varEstimates[c] * scaleFactor;

		return filteredVarEstimates;
	} // end getVarContrast()

} // end class
