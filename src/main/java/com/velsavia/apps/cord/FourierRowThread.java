package com.velsavia.apps.cord;

import com.velsavia.image.DoubleComplex;
import com.velsavia.math.FourierTransform;
import com.velsavia.math.ForwardFft;

/**
 * A Thread for calculation of a row spectrum.
 */
class FourierRowThread extends Thread
{

    final double[][] rows;
    final int rowIndex;
    final DoubleComplex[][] spectra;
    final int transformLength;
    final boolean[] bandFlags;

    /**
     * Constructor.
     * <p>
     * See {@link #run()} method.
     *
     * @param rows            the array of rows.
     * @param rowIndex        which row to calculate the Fourier Transform for.
     * @param spectra         the complex array that will hold the results
     * @param transformLength sets the width of the band of points that is zeroed.
     * @param bandFlags       array for the return of flags; points in the zeroed band are set to true
     *                        (only for the first row).
     */
    FourierRowThread(double[][] rows,
                     int rowIndex,
                     DoubleComplex[][] spectra,
                     int transformLength,
                     boolean[] bandFlags)
    {
        this.rows = rows;
        this.rowIndex = rowIndex;
        this.spectra = spectra;
        this.transformLength = transformLength;
        this.bandFlags = bandFlags;

    } // constructor


    /**
     * Calculates the spectrum of the row and zeroes the band.
     */
    @Override
    public void run()
    {
        // do Fourier Transform of this row
        FourierTransform ft = new ForwardFft(this.rows[this.rowIndex]);
        ft.transform(false);
        this.spectra[this.rowIndex] = ft.getComplexResult();

        // zero the band
        for (int j = (this.transformLength / 2) + 1;
             j < this.spectra[this.rowIndex].length - (this.transformLength / 2);
             j++)
        {
            this.spectra[this.rowIndex][j] = new DoubleComplex();

            // bandFlags must be as long as the spectrum whenever rowIndex is 0.
            if (this.rowIndex == 0) // only do for first row
                this.bandFlags[j] = true;
        }

    } // run() method

} // FourierRowThread class
