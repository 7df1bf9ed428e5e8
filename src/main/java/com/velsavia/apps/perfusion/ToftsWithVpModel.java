/*
 * Fits a Tofts model with an added plasma volume term to one tissue concentration curve, sampled
 * on the time step of the arterial input function held by the superclass. fit seeds KtransPrime
 * and k from ToftsModel.estimateInitialGuess and starts vp at a fixed 5%. It then runs a Marquardt
 * fit of a SingleExponentialWithVpConvolutionExpression over sample indices and converts the
 * fitted variables into Ktrans, ve and vp. main sets the input function before fitting, since fit
 * reads this.inputFunction, inputFunctionSamples and dt.
 */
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
 * A class that fits the Tofts model with a vp (plasma volume) parameter.
 */
class ToftsWithVpModel extends DCEMRIModel
{
   /**
    * The character specifier for this model, used when saving settings.
    */
   private static final String optionSpecifier = "p";

   /**
    * Default value for vp at the start of the fit (5%).
    */
   protected final static float defaultVp = 0.05F;

   /**
    * Constructor.
    */
   ToftsWithVpModel()
   {
      // The third name and unit pair adds vp to Ktrans and ve; names and units are matched by
      // position, and vp is reported as a percentage like ve.
      super("Tofts with vp term",
            "Tofts model including a plasma volume term",
            new String[]{"Ktrans", "ve", "vp"},
            new String[]{"ml/ml/min", "%", "%"});
   }

   /**
    * Create a new instance of this DCE-MRI model.
    *
    * @return a new instance.
    */
   public static ToftsWithVpModel newInstance()
   {
      return new ToftsWithVpModel();
   }

   @Override
   public String getOptionSpecifier()
   {
      return ToftsWithVpModel.optionSpecifier;
   }

   @Override
   public ToftsVpModelResult fit(float[] ct,
                                 int t0,
                                 int t1,
                                 int options,
                                 AutoCorrelationEstimate estimate,
                                 MonitorWorker worker)
      throws CancelledException
   {
      int nSamples = ct.length;
      // Samples past the input function's length are dropped and the start is kept, so the data,
      // weight and time arrays share one length; a shorter ct is used as it is.
      if (nSamples > this.inputFunctionSamples)
      {
         nSamples = this.inputFunctionSamples;
         ct = Arrays.copyOf(ct, nSamples);
      }

      float[] weights = new float[nSamples];
      float[] timeArray = new float[nSamples];
      // Every point gets weight 1, and the abscissa is the sample index rather than a time, so dt
      // enters only through the expression and the unit conversions below.
      for (int i = 0; i < weights.length; i++)
      {
         weights[i] = 1.0F;
         timeArray[i] = i;
      }

      float dt = this.getDt();

      // The plain Tofts guess is reused for KtransPrime and tau without regard to vp; k starts as
      // KtransPrime / tau, so with the fallback tau of 0.25, k starts at four times KtransPrime.
      float[] initialEstimate = ToftsModel.estimateInitialGuess(ct, this.inputFunction, dt);
      NamedVariable KtransPrimeVar = new NamedVariable("KtransPrime", initialEstimate[0]);
      NamedVariable kVar = new NamedVariable("k", KtransPrimeVar.getValue() / initialEstimate[1]);
      NamedVariable vpVar = new NamedVariable("vp", ToftsWithVpModel.defaultVp);
      NamedVariable iVar = new NamedVariable("i", 0.0D);

      NamedVariable[] variables =
         {
            KtransPrimeVar, kVar, vpVar
         };

      // Each scale factor is its starting value divided by 10000; for example, vp starting at 0.05
      // gives 5e-6.
      float[] scaleFactors =
         {
            (float)(KtransPrimeVar.getValue() / 10000.0D),
            (float)(kVar.getValue() / 10000.0D),
            (float)(vpVar.getValue() / 10000.0D),
         };

      Expression expression =
         new SingleExponentialWithVpConvolutionExpression(iVar, this.inputFunction, dt, KtransPrimeVar, kVar, vpVar);

      float[] fCt = new float[nSamples];

      // After the fit, the results are read back from KtransPrimeVar, kVar and vpVar, and iVar is
      // the index the expression is evaluated over.
      Marquardt marquardt = new Marquardt(timeArray, ct, weights, scaleFactors, expression, variables, iVar, 1.0f);

      try
      {
         marquardt.fit(ToftsModel.maxIterations, worker);
      }
      catch (NotConvergedException e)
      {
         // Non-convergence returns a result instead of throwing: depending on the numerical
         // preference, all four values and the curve are NaN, or they are zeros, the zero curve
         // being the freshly allocated array.
         if (NumericalPreferences.isNanOnFitFailure())
         {
            Arrays.fill(fCt, Float.NaN);
            return new ToftsVpModelResult(Float.NaN, Float.NaN, Float.NaN, Float.NaN, fCt);
         }
         return new ToftsVpModelResult(0.0f, 0.0f, 0.0f, 0.0f, fCt);
      }
      // KtransPrime is per sample interval, so ×60/dt gives ml/ml/min; in main, KtransPrime 0.0025
      // with dt 6 gives 0.025. ve is KtransPrime / k in percent, and k = 0.0025 / 0.0625 gives
      // 6.25%.
      float fKtrans = ((float)KtransPrimeVar.getValue() * 60.0F) / this.getDt();
      float fve = (float)(KtransPrimeVar.getValue() / kVar.getValue()) * 100.0F;
      if ((fKtrans < 0.0F) || Float.isInfinite(fKtrans) || Float.isNaN(fKtrans))
         throw new ArithmeticException("physically non-meaningful negative Ktrans: " + fKtrans);
      if ((fve < 0.0F) || Float.isInfinite(fve) || Float.isNaN(fve))
         throw new ArithmeticException("physically non-meaningful ve: " + fve);
      // vp must lie between 0 and 100% after scaling; the test value 0.075 becomes 7.5%.
      float fvp = (float)vpVar.getValue() * 100.0F;
      if ((fvp < 0.0F) || (fvp > 100.0F) || Float.isInfinite(fvp) || Float.isNaN(fvp))
         throw new ArithmeticException("physically non-meaningful vp: " + vpVar.getValue() + "%");
      // The fitted curve is built only after all three checks pass, by evaluating the expression
      // at each index while the fitted values are still in the variables.
      for (int i = 0; i < nSamples; i++)
      {
         iVar.setValue(i);
         fCt[i] = (float)expression.evaluate();
      }

      try
      {
         // Reaching this point means fit returned normally, so a NotFittedException from getRms is
         // turned into an InternalError rather than treated as a fit outcome.
         return new ToftsVpModelResult(fKtrans, fve, fvp, marquardt.getRms(), fCt);
      }
      catch (NotFittedException e)
      {
         throw new InternalError("couldn't calculate RMS error: " + e.getMessage());
      }
   }

   /**
    * Standard testing of the class.
    *
    * @param args the command line arguments: not used.
    */
   public static void main(String[] args)
   {
      final boolean verbose = false;

      System.out.println("Testing " + ToftsWithVpModel.class.getSimpleName());

      // create arrays of test values for Ct
      final int nSamples = DCEMRIModel.TEMPLATE_AIF_VALUES.length;

      // construct test values for Ctissue
      final double actualKtrans = 0.00041666667675599456;
      final double actualVe = 0.0625; // ml/ml
      // KtransPrime is built as Ktrans times dt 6, matching setInputFunction below, so the fit
      // should report Ktrans × 60 = 0.025.
      final double actualVp = 0.07500000111758709; // ml/ml
      NamedVariable KtransPrimeVar = new NamedVariable("KtransPrime", actualKtrans * 6.0);
      NamedVariable kVar = new NamedVariable("k", KtransPrimeVar.getValue() / actualVe);
      NamedVariable vpVar = new NamedVariable("vp", actualVp);
      NamedVariable iVar = new NamedVariable("i", 0.0D);

      Expression expression =
         new SingleExponentialWithVpConvolutionExpression(iVar,
                                                          DCEMRIModel.TEMPLATE_INPUT_FUNCTION,
                                                          6.0F,
                                                          KtransPrimeVar,
                                                          kVar,
                                                          vpVar);

      float[] ctTest = new float[nSamples];
      // The synthetic curve comes from the same expression class the fit uses, so the fit can
      // reproduce it closely.
      for (int i = 0; i < nSamples; i++)
      {
         iVar.setValue(i);
         ctTest[i] = (float)expression.evaluate();
         if (verbose)
            System.out.println(Integer.toString(i) + " " + ctTest[i]);
      }
      if (verbose)
         System.out.println("&");

      ToftsWithVpModel toftsWithVpModel = new ToftsWithVpModel();
      {
         toftsWithVpModel.setInputFunction(DCEMRIModel.TEMPLATE_INPUT_FUNCTION, 6.0F);
      }

      try
      {
         ToftsVpModelResult result = toftsWithVpModel.fit(ctTest, 0, 0, 0, null, null);
         float[] fittedCt = result.getFittedCurve();
         for (int i = 0; i < nSamples; i++)
         {
            iVar.setValue(i);
            if (verbose)
               System.out.println(Integer.toString(i) + " " + fittedCt[i]);
         }
         if (verbose)
            System.out.println("&");

         System.out.println("Actual Ktrans=" + actualKtrans * 60.0);
         System.out.println("Actual ve=" + actualVe * 100.0D + " %");
         System.out.println("Actual vp=" + actualVp * 100.0D + " %");
         result.printSummary("Fitted");
         // Points at or below 0.001 are skipped to avoid dividing by near-zero values; any other
         // point off by more than 0.5% relative exits with the unit-test failure status.
         for (int i = 0; i < ctTest.length; i++)
            if ((ctTest[i] > 0.001D)
                  && (Math.abs((ctTest[i] - fittedCt[i]) / ctTest[i]) > 5.0E-3D))
            {
               System.err.println("Difference between fitted Ct and input exceeds tolerance (Ct=" +
                                  ctTest[i] + " fitted Ct=" + fittedCt[i] + ") at time point " + (i + 1) + ".");
               System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
         System.out.println(ToftsWithVpModel.class.getSimpleName() + " *** PASSED ***");
      }
      catch (CancelledException e)
      {
         System.err.println("Error: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
   } // main()

}
