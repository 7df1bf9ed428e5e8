package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;
import com.velsavia.math.Marquardt;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.NumericalPreferences;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * A class that fits the standard Tofts tracer kinetic model.
 */
class ToftsModel extends DCEMRIModel
{
   /**
    * Maximum number of iterations for the Marquardt fit.
    */
   protected final static int maxIterations = 10000;

   /**
    * Scale factor used in the absence of good information to construct an estimate of Ktrans.
    */
   protected final static float fallbackKtransScale = 8.333333e-05F;

   /**
    * Provide a default value for tau, in case we can't fit this to the data.
    */
   protected final static float defaultTau = 0.25F;

   /**
    * The character specifier for this model, used when saving settings.
    */
   private static final String optionSpecifier = "t";

   /**
    * Constructor.
    */
   ToftsModel()
   {
      super("Tofts",
            "standard Tofts model",
            new String[]{"Ktrans", "ve"},
            new String[]{"ml/ml/min", "%"});
   }

   /**
    * Create a new instance of this DCE-MRI model.
    *
    * @return a new instance.
    */
   public static ToftsModel newInstance()
   {
      return new ToftsModel();
   }


   @Override
   public String getOptionSpecifier() { return ToftsModel.optionSpecifier; }


   @Override
   public ToftsModelResult fit(float[] ct,
                               int t0,
                               int t1,
                               int options,
                               AutoCorrelationEstimate estimate,
                               MonitorWorker worker)
      throws CancelledException
   {
      int nSamples = ct.length;
      // Truncate Ct to the input function's length and keep the start. Arrays.copyOf makes a new
      // array, so the caller's array is not changed.
      if (nSamples > this.inputFunctionSamples)
      {
         nSamples = this.inputFunctionSamples;
         ct = Arrays.copyOf(ct, nSamples);
      }
      float[] weights = new float[nSamples];
      float[] timeArray = new float[nSamples];
      for (int i = 0; i < weights.length; i++)
      {
         weights[i] = 1.0f;
         // Time runs in sample indices, not seconds. The fitted KtransPrime is therefore per
         // sample and is rescaled by dt below.
         timeArray[i] = i;
      }

      float dt = this.getDt();

      // The estimate returns KtransPrime and tau, and k is set to KtransPrime / tau. With the
      // default tau of 0.25, k starts at 4 × KtransPrime.
      float[] initialEstimate = ToftsModel.estimateInitialGuess(ct, this.inputFunction, dt);
      NamedVariable KtransPrimeVar = new NamedVariable("KtransPrime", initialEstimate[0]);
      NamedVariable kVar = new NamedVariable("k", KtransPrimeVar.getValue() / initialEstimate[1]);

      NamedVariable iVar = new NamedVariable("i", 0.0D);
      float[] scaleFactors = new float[2];
      // Each Marquardt scale factor is one ten-thousandth of the parameter's starting value.
      scaleFactors[0] = (float)(KtransPrimeVar.getValue() / 10000.0D);
      scaleFactors[1] = (float)(kVar.getValue() / 10000.0D);

      NamedVariable[] variables = new NamedVariable[2];
      variables[0] = KtransPrimeVar;
      variables[1] = kVar;

      Expression expression = new SingleExponentialConvolutionExpression(iVar, this.inputFunction, dt, KtransPrimeVar, kVar);

      float[] fCt = new float[nSamples];

      Marquardt marquardt = new Marquardt(timeArray, ct, weights, scaleFactors, expression, variables, iVar, 1.0F);
      try
      {
         marquardt.fit(ToftsModel.maxIterations, worker);
      }
      catch (NotConvergedException e)
      {
         // Non-convergence does not throw. It returns NaN or zero parameters depending on the
         // preference, with a fitted curve of all NaN or all zeros.
         if (NumericalPreferences.isNanOnFitFailure())
         {
            Arrays.fill(fCt, Float.NaN);
            return new ToftsModelResult(Float.NaN, Float.NaN, Float.NaN, fCt);
         }
         return new ToftsModelResult(0.0F, 0.0F, 0.0F, fCt);
      }
      // Converts per-sample KtransPrime to per-minute Ktrans, taking dt in seconds. In the test,
      // KtransPrime 0.0025 with dt 6 gives 0.0025 × 60 / 6 = 0.025 ml/ml/min.
      float fKtrans = ((float)KtransPrimeVar.getValue() * 60.0F) / this.getDt();
      // ve = KtransPrime / k, as a percentage. For example, 0.0625 gives 6.25 %.
      float fve = (float)(KtransPrimeVar.getValue() / kVar.getValue()) * 100.0F;
      // Unlike non-convergence, a negative or non-finite result throws an unchecked
      // ArithmeticException that the caller must handle.
      if (fKtrans < 0.0F || Float.isInfinite(fKtrans) || Float.isNaN(fKtrans))
         throw new ArithmeticException("physically non-meaningful negative Ktrans: " + fKtrans);
      if (fve < 0.0F || Float.isInfinite(fve) || Float.isNaN(fve))
         throw new ArithmeticException("physically non-meaningful ve: " + fve);

      // The fitted curve is evaluated at the converged variable values, one sample index at a
      // time.
      for (int i = 0; i < nSamples; i++)
      {
         iVar.setValue(i);
         fCt[i] = (float)expression.evaluate();
      }

      try
      {
         return new ToftsModelResult(fKtrans, fve, marquardt.getRms(), fCt);
      }
      catch (NotFittedException e)
      {
         // The fit has already succeeded at this point, so a missing RMS is treated as an internal
         // error.
         throw new InternalError("couldn't calculate RMS error: " + e.getMessage());
      }
   }

   /**
    * Estimate the initial guess for the KtransPrime and tau parameters of the standard Tofts fit, using a weighted
    * linear regression on the data divided by the input function.
    *
    * @param ct  values of contrast agent concentration, in time order, expressed in arbitrary units.
    * @param inputFunction the arterial input function.
    * @param dt  the time resolution.
    * @return a 2-element float array, where the first element is the initial estimate of KtransPrime and the second
    * element the initial estimate of tau.
    */
   protected static float[] estimateInitialGuess(final float[] ct, final ArterialInputFunction inputFunction, final float dt)
   {
      double[] inputFunctionArray = inputFunction.sample(dt);

      // Each data pair uses a sample and its predecessor, so there is one fewer pair than samples.
      // ct must be no longer than the sampled input function, because sample i indexes
      // inputFunctionArray.
      int nSamples = ct.length - 1;
      double[] y1i = new double[nSamples];
      double[] y2i = new double[nSamples];
      double[] wi = new double[nSamples];
      double SumW = 0.0D;
      double SumWY1i = 0.0D;
      double SumWY2i = 0.0D;
      double SumWY1iY2i = 0.0D;
      double SumWY1iY1i = 0.0D;

      // set up arrays of data for the fit, skipping points where the input function is zero
      int errors = 1;
      // Pairs are written at i - errors. errors starts at 1, so the first pair lands at index 0,
      // and each skipped zero-AIF point shifts later pairs down by one.
      for (int i = 1; i < ct.length; i++)
      {
         if (inputFunctionArray[i] != 0.0D)
         {
            y1i[i - errors] = ((double)ct[i - 1] / inputFunctionArray[i]);
            y2i[i - errors] = ((double)ct[i] / inputFunctionArray[i]);
            // wi is 1/AIF², and the regression below weights each pair by 1/wi², which is AIF⁴.
            // For example, AIF = 2 gives wi = 0.25 and weight 16.
            wi[i - errors] = Math.abs(1.0D / inputFunctionArray[i] / inputFunctionArray[i]);
         }
         else
            errors++;
      }

      // do a linear regression on the AIF weighted data
      int n = ct.length - errors;
      // n counts only the pairs actually stored: ct.length - 1 minus the number of skipped
      // zero-AIF points.
      for (int i = 0; i < n; i++)
      {
         double Wi2 = wi[i] * wi[i];
         SumW += 1.0D / Wi2;
         SumWY1i += y1i[i] / Wi2;
         SumWY2i += y2i[i] / Wi2;
         SumWY1iY2i += y1i[i] * y2i[i] / Wi2;
         SumWY1iY1i += y1i[i] * y1i[i] / Wi2;
      }
      // Closed-form weighted least squares for y2 = A + B·y1, giving intercept A and slope B.
      double denominatorA = SumW * SumWY1iY1i - SumWY1i * SumWY1i;
      float A = (float)((SumWY1iY1i * SumWY2i - SumWY1i * SumWY1iY2i) / denominatorA);
      float B = (float)((SumW * SumWY1iY2i - SumWY1i * SumWY2i) / denominatorA);

      // calculate initial params
      float fKtransPrime = A, ftau;
      // The fallback scales with dt. For example, dt = 6 gives a starting KtransPrime of 5e-4.
      if (A <= 0.0F)
         // no positive estimate for Ktrans; make a guess as fallback
         fKtransPrime = ToftsModel.fallbackKtransScale * dt;

      // tau = -KtransPrime / ln B, so k = KtransPrime / tau = -ln B. For example, B = 0.9 gives k
      // ≈ 0.105.
      if (B > 0.0F)
         ftau = (float)(-fKtransPrime / StrictMath.log(B));
      else
         // no positive estimate for B; use the default tau
         ftau = ToftsModel.defaultTau;
      return new float[]{fKtransPrime, ftau};
   }

   /**
    * Standard testing of the class.
    *
    * @param args the command line arguments: not used.
    */
   public static void main(String[] args)
   {
      final boolean verbose = false;

      System.out.println("Testing " + ToftsModel.class.getSimpleName());

      // create arrays of test values for Ct
      final int nSamples = DCEMRIModel.TEMPLATE_AIF_VALUES.length;

      // construct test values for Ctissue
      final double actualKtrans = 0.00041666667675599456;
      final double actualVe = 0.0625; // ml/ml
      // Test data is built at dt = 6 s, so KtransPrime is per-second Ktrans × 6, and k =
      // KtransPrime / ve.
      NamedVariable KtransPrimeVar = new NamedVariable("KtransPrime", actualKtrans * 6.0);
      NamedVariable kVar = new NamedVariable("k",  KtransPrimeVar.getValue() / actualVe);
      NamedVariable iVar = new NamedVariable("i", 0.0D);

      Expression expression =
            new SingleExponentialConvolutionExpression(iVar,
                                                       DCEMRIModel.TEMPLATE_INPUT_FUNCTION,
                                                       6.0F,
                                                       KtransPrimeVar,
                                                       kVar);

      float[] ctTest = new float[nSamples];
      for (int i = 0; i < nSamples; i++)
      {
         iVar.setValue(i);
         ctTest[i] = (float)expression.evaluate();
         if (verbose)
            System.out.println(Integer.toString(i) + " " + ctTest[i]);
      }
      if (verbose)
         System.out.println("&");

      ToftsModel toftsModel = new ToftsModel();
      {
         // The model must use the same input function and dt that generated the test data.
         toftsModel.setInputFunction(DCEMRIModel.TEMPLATE_INPUT_FUNCTION, 6.0F);
      }

      try
      {
         // The test fit passes no autocorrelation estimate and no monitor worker.
         ToftsModelResult result = toftsModel.fit(ctTest, 0, 0, 0, null, null);
         float[] fittedCt = result.getFittedCurve();
         for (int j = 0; j < nSamples; j++)
         {
            iVar.setValue(j);
            if (verbose)
               System.out.println(Integer.toString(j) + " " + fittedCt[j]);
         }
         if (verbose)
            System.out.println("&");

         System.out.println("Actual Ktrans=" + actualKtrans * 60.0);
         System.out.println("Actual ve=" + actualVe * 100.0D + " %");
         result.printSummary("Fitted");
         // Only samples above 0.001 are compared, because relative error near zero Ct is unstable.
         // Each compared sample must match within a relative 1e-5.
         for (int j = 0; j < ctTest.length; j++)
            if ((ctTest[j] > 0.001D)
                  && (Math.abs((ctTest[j] - fittedCt[j]) / ctTest[j]) > 1.0E-5D))
            {
               System.err.println("Difference between fitted Ct and input exceeds tolerance (Ct=" +
                                  ctTest[j] + " fitted Ct=" + fittedCt[j] + ") at time point " + (j + 1) + ".");
               System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
         System.out.println(ToftsModel.class.getSimpleName() + " *** PASSED ***");
      }
      catch (CancelledException e)
      {
         System.err.println("Error: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
   } // main()

} // ToftsModel
