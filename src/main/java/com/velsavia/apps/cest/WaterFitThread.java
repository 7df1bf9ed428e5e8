package com.velsavia.apps.cest;

import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;
import com.velsavia.math.NumericalPreferences;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;

import java.util.List;

/**
 * A thread that operates on a part of a row of data, and fits a water line
 * and Lorentzians to the spectra.
 */
class WaterFitThread extends Thread {
  /**
   * The fitting object.
   */
  final CestFitter fitter;

  /**
   * The image data row.
   */
  final float[][] spectra;

  /**
   * The name of the data subset, for messages.
   */
  final String name;

  /**
   * The offset row index at which to start fitting.
   */
  final int startIndex;

  /**
   * The offset row index at which to stop fitting.
   */
  final int endIndex;

  /**
   * The stride of the fit.
   */
  final int stride;

  /**
   * The 2D rows of B0 inhomogeneity values.
   */
  final float[] b0Map;

  /**
   * The 2D rows of S0 values.
   */
  final float[] s0Map;

  /**
   * The results of the fit.
   */
  final float[][] results;

  /**
   * Cancellation exception, if it occurs.
   */
  CancelledException cancellation = null;

  /**
   * Constructor.
   *
   * @param fitter     the object being fitted.
   * @param spectra    the spectra row to be fitted.
   * @param name       the name of the thread, for display purposes.
   * @param startIndex The offset row index at which to start fitting.
   * @param endIndex   The offset row index at which to stop fitting.
   * @param stride     The stride of the fit.
   * @param b0Map      rows of B0 frequency offset values.
   * @param s0Map      rows of S0 values.
   * @param results    the results of the fit.
   */
  WaterFitThread(final CestFitter fitter,
                 final float[][] spectra,
                 final String name,
                 final int startIndex,
                 final int endIndex,
                 final int stride,
                 final float[] b0Map,
                 final float[] s0Map,
                 final float[][] results) {
    this.fitter = fitter;
    this.spectra = spectra;
    this.name = name;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.stride = stride;
    this.b0Map = b0Map;
    this.s0Map = s0Map;
    this.results = results;
  }

  @Override
  public void run() {

    int nOffsets = this.fitter.offsets.length;
    int nLorentzians = this.fitter.model.getCount();

    // print out messages
    if (this.fitter.verbose && this.startIndex == 0) {
      System.out.println(this.fitter.monitor.getProgName() + ": fitting direct water saturation, MT and " + nLorentzians + " Lorentzians.");
      System.out.print(this.fitter.monitor.getProgName() + ": ");
    }

    // now fit the row
    int progCount = 0;
    // Aims for about 30 progress dots per row. For example, start 0, end 600 and stride 2 give 300
    // pixels and an interval of 10, so a dot is printed every 11th pixel. With fewer than 30
    // pixels the interval is 0 and every pixel prints a dot.
    int progInterval = (this.endIndex - this.startIndex) / stride / 30;
    try {
      // Each thread starts at its own index and steps by stride, so threads sharing a row can
      // cover disjoint pixels.
      for (int ii = this.startIndex; ii < this.endIndex; ii += this.stride) {
        progCount++;
        if (this.fitter.verbose && this.startIndex == 0 && progCount > progInterval) {
          System.out.print(".");
          progCount = 0;
        }
        fitter.monitor.checkCancelled();

        // skip pixels that are outside the mask
        if (this.fitter.mask != null && !this.fitter.mask.get(ii)) {
          continue;
        }

        float[] spec = new float[nOffsets];
        for (int r = 0; r < nOffsets; r++) {
          // spectra is indexed [offset][pixel]; this gathers one pixel's values across all
          // offsets.
          spec[r] = spectra[r][ii];
        }

        FitResult result = this.fitter.fitSpectrum(spec, this.b0Map[ii], this.s0Map[ii]);
        Expression fit = result.fit;
        List<NamedVariable> parameters = result.parameters;

        // save results in output rows;
        for (NamedVariable parameter : parameters) {
          if (parameter.getName().equals("aWater")) {
            // A negative water amplitude is treated as a failed fit. Then every result row for the
            // pixel is set to NaN, but only when that preference is on; otherwise it is left
            // unchanged.
            if (parameter.getValue() >= 0.0) {
              for (int k = 0; k < nLorentzians; k++) {
                double lorentzianFWHM = 0.0;
                double lorentzianAmplitude = 0.0;
                for (NamedVariable param : parameters) {
                  if (param.getName().equals("a" + Integer.toString(k))) {
                    lorentzianAmplitude = param.getValue();
                  } else if (param.getName().equals("fwhm" + Integer.toString(k))) {
                    // The width is taken as absolute, so a fit with a negative width sign still
                    // gives a positive area.
                    lorentzianFWHM = Math.abs(param.getValue());
                  }
                }
                // Area of a Lorentzian is amplitude × FWHM × π/2. For example, amplitude 0.1 and
                // FWHM 2 give about 0.314.
                this.results[k][ii] = (float) (lorentzianAmplitude * lorentzianFWHM * Math.PI / 2.0);
              }
            } else {
              int r = 0;
              while (r < this.results.length) {
                if (NumericalPreferences.isNanOnFitFailure()) {
                  this.results[r][ii] = Float.NaN;
                }
                r++;
              }
            }
          }
        }
      }
    } catch (CancelledException e) {
      // The cancellation is kept for the caller to inspect after the thread ends. Remaining pixels
      // are not fitted.
      this.cancellation = e;
      return;
    } catch (Throwable t) {
      // Any other error is reported, and the rest of this thread's range is left unfitted.
      ErrorConsole.report(t);
      return;
    } finally {
      // Ends the progress line even when fitting was cancelled or failed.
      if (this.fitter.verbose && this.startIndex == 0) {
        System.out.println(" done.");
      }
    }
  }
}
