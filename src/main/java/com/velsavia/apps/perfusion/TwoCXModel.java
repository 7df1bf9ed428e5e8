/*
 * Fits the two-compartment exchange model to one tissue concentration curve by fitting a
 * bi-exponential convolution with the superclass's arterial input function. Fixed starting
 * physiological values are turned once, in static fields, into bi-exponential exponents alpha and
 * beta and an amplitude, which seed the fit after scaling by dt. After the fit, the four fitted
 * variables are mapped back through the inverse of that mapping to Fp, PS, ve, vp and MTT. main
 * builds a curve from known values with the same expression and checks that the fit reproduces it.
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
 * A DCE-MRI model that fits the two-compartment exchange model (2CXM) to a tissue concentration time course.
 */
class TwoCXModel extends DCEMRIModel
{

   /**
    * Maximum number of iterations for the Marquardt fit.
    */
   protected final static int maxIterations = 10000;

   /**
    * The character specifier for this model, used when saving settings.
    */
   private static final String optionSpecifier = "x";

   /**
    * Static initialisers run in declaration order, so each derived field below must stay after the
    * fields it uses.
    */
   private static final double initialFp = 0.010833333333333334;
   private static final double initialPs = 0.0023333333333333335;
   private static final double initialVe = 0.2D;
   private static final double initialVp = 0.22D;
   /**
    * R = PS/ve, S = PS/vp and T = Fp/vp; U and V are the coefficients of x² + U·x + V = 0, with U
    * = -(R+S+T) and V = R·T.
    */
   private static final double ratioR = initialPs / initialVe;
   private static final double ratioS = initialPs / initialVp;
   private static final double ratioT = initialFp / initialVp;
   private static final double ratioU = -(ratioS + ratioT + ratioR);
   private static final double ratioV = ratioR * ratioT;
   /**
    * alpha and beta are the smaller and larger roots of that quadratic. With R ≈ 0.01167, S ≈
    * 0.01061 and T ≈ 0.04924, this gives alpha ≈ 0.00922, beta ≈ 0.06229 and amplitude = (beta −
    * T)/(beta − alpha) ≈ 0.246.
    */
   private static final double alpha = (-ratioU - Math.sqrt(ratioU * ratioU - 4.0D * ratioV)) / 2.0D;
   private static final double beta = (-ratioU + Math.sqrt(ratioU * ratioU - 4.0D * ratioV)) / 2.0D;
   private static final double amplitude = (beta - ratioT) / (beta - alpha);

   /**
    * Constructor.
    */
   TwoCXModel()
   {
      super("2CXM",
            "two-compartment exchange model",
            new String[]{"Fp", "PS", "ve", "vp", "MTT"},
            new String[]{"ml/ml/min", "ml/ml/min", "%", "%", "s"});
   }

   /**
    * Create a new instance of this DCE-MRI model.
    *
    * @return a new instance.
    */
   public static TwoCXModel newInstance()
   {
      return new TwoCXModel();
   }


   @Override
   public String getOptionSpecifier()
   {
      return TwoCXModel.optionSpecifier;
   }

   @Override
   public TwoCompartmentExchangeResult fit(float[] ct,
                                           int t0,
                                           int t1,
                                           int options,
                                           AutoCorrelationEstimate estimate,
                                           MonitorWorker worker) throws CancelledException
   {
      // truncate the Ct array if it is longer than the input function, keeping the start
      int nSamples = ct.length;
      if (nSamples > this.inputFunctionSamples)
      {
         nSamples = this.inputFunctionSamples;
         ct = Arrays.copyOf(ct, nSamples);
      }

      // set up weights and sample times for the Marquardt fit
      float[] weights = new float[nSamples];
      float[] timeArray = new float[nSamples];
      for (int i = 0; i < weights.length; i++)
      {
         weights[i] = 1.0F;
         timeArray[i] = i;
      }

      float dt = this.getDt();

      // Starting values are the static ones scaled by dt and offset: Fp ×2, A /2, alpha ×1.5 and
      // beta /1.5. With dt 6 this gives FpPrime 0.13, A ≈ 0.123, alphaPrime ≈ 0.083 and betaPrime
      // ≈ 0.249.
      NamedVariable FpPrimeVar = new NamedVariable("FpPrime", initialFp * dt * 2.0D);
      NamedVariable AVar = new NamedVariable("A", amplitude / 2.0D);
      NamedVariable alphaPrimeVar = new NamedVariable("alphaPrime", alpha * getDt() * 1.5D);
      NamedVariable betaPrimeVar = new NamedVariable("betaPrime", beta * getDt() / 1.5D);
      NamedVariable iVar = new NamedVariable("i", 0.0D);

      NamedVariable[] variables =
         {
            FpPrimeVar, AVar, alphaPrimeVar, betaPrimeVar
         };

      // Each scale factor is its starting value divided by 1e10; for example, FpPrime 0.13 gives
      // 1.3e-11.
      float[] scaleFactors =
         {
            (float)(FpPrimeVar.getValue() / 10000000000.0D),
            (float)(AVar.getValue() / 10000000000.0D),
            (float)(alphaPrimeVar.getValue() / 10000000000.0D),
            (float)(betaPrimeVar.getValue() / 10000000000.0D)
         };

      Expression expression = new BiExponentialConvolution(iVar, this.inputFunction, dt, FpPrimeVar, AVar, alphaPrimeVar, betaPrimeVar);

      float[] fCt = new float[nSamples];

      // As in the Tofts fits, the abscissa is the sample index, every weight is 1, and the results
      // are read back from the four variables afterwards.
      Marquardt marquardt = new Marquardt(timeArray, ct, weights, scaleFactors, expression, variables, iVar, 1.0F);
      try
      {
         marquardt.fit(TwoCXModel.maxIterations, worker);
      }
      catch (NotConvergedException e)
      {
         if (NumericalPreferences.isNanOnFitFailure())
         {
            Arrays.fill(fCt, Float.NaN);
            return new TwoCompartmentExchangeResult(Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, fCt);
         }
         return new TwoCompartmentExchangeResult(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, fCt);
      }
      // The curve is built before the parameter checks, so if a check throws, the curve is
      // discarded along with the rest.
      for (int i = 0; i < nSamples; i++)
      {
         iVar.setValue(i);
         fCt[i] = (float)expression.evaluate();
      }
      // Dividing by dt undoes the per-sample scaling. With E = beta + A(alpha − beta): vp = Fp/E,
      // ampterm = alpha·beta/E, averterm = alpha + beta − ampterm − E, PS = averterm·vp and ve =
      // PS/ampterm. When A equals the static amplitude, E reduces to T, ampterm to R and averterm
      // to S, so the starting values come back; for example, vp = 0.010833/0.04924 ≈ 0.22.
      float fFp = (float)FpPrimeVar.getValue() / dt;
      double alpha = (float)alphaPrimeVar.getValue() / dt;
      double beta = (float)betaPrimeVar.getValue() / dt;
      double ampterm = alpha * beta / (beta + AVar.getValue() * (alpha - beta));
      double averterm = alpha + beta - ampterm - (beta + AVar.getValue() * (alpha - beta));
      float fvp = (float)(fFp / (beta + AVar.getValue() * (alpha - beta)));
      float fPS = (float)(averterm * fvp);
      float fve = (float)(fPS / ampterm);
      // MTT is taken before the ×60 and ×100 conversions, so it uses the unconverted flows and
      // fractional vp. Fp is rejected when negative or non-finite; MTT, ve and vp only when
      // infinite or NaN.
      float fMTT = fvp / (fFp + fPS);
      if (Float.isInfinite(fMTT) || Float.isNaN(fMTT))
         throw new ArithmeticException("physically non-meaningful MTT: " + fMTT);
      if ((fFp < 0.0F) || Float.isInfinite(fFp) || Float.isNaN(fFp))
         throw new ArithmeticException("physically non-meaningful Fp: " + fFp);
      if ((Float.isInfinite(fve)) || Float.isNaN(fve))
         throw new ArithmeticException("physically non-meaningful ve: " + fve);
      if ((Float.isInfinite(fvp)) || Float.isNaN(fvp))
         throw new ArithmeticException("physically non-meaningful vp: " + fvp);

      // Flows ×60 give ml/ml/min and fractions ×100 give percentages, matching the unit labels
      // given to the superclass; MTT is left unscaled.
      fFp *= 60.0F;
      fPS *= 60.0F;
      fve *= 100.0F;
      fvp *= 100.0F;

      try
      {
         return new TwoCompartmentExchangeResult(fFp, fPS, fve, fvp, fMTT, marquardt.getRms(), fCt);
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

      System.out.println("Testing " + TwoCXModel.class.getSimpleName());

      // create arrays of test values for Ct
      final int nSamples = DCEMRIModel.TEMPLATE_AIF_VALUES.length;

      // construct test values for Ctissue
      final double actualFp = 0.010833333333333334;
      final double actualPS = 0.0023333333333333335;
      final double actualVe = 0.2D; // ml/ml
      final double actualVp = 0.22D; // ml/ml

      // calculate the bi-exponential parameters from the given parameters
      double ve2Ps = actualPS / actualVe;
      double vp2Fp = actualFp / actualVp;
      double u = -(actualPS / actualVp + vp2Fp + ve2Ps);
      double v = ve2Ps * vp2Fp;
      double alpha2 = (-u - Math.sqrt(u * u - 4.0D * v)) / 2.0D;
      double beta2 = (-u + Math.sqrt(u * u - 4.0D * v)) / 2.0D;
      double a2 = (beta2 - vp2Fp) / (beta2 - alpha2);
      // These asserts run only when assertions are enabled; they check that the static roots are
      // real numbers, which needs U² ≥ 4V.
      assert !Double.isNaN(initialFp) : "bad initial guess for Fp: " + initialFp;
      assert !Double.isNaN(amplitude) : "bad initial guess for A: " + amplitude;
      assert !Double.isNaN(alpha) : "bad initial guess for alpha: " + alpha;
      assert !Double.isNaN(beta) : "bad initial guess for beta: " + beta;

      // Each rate is multiplied by dt 6 to match setInputFunction below, while A is used as it is;
      // the fit should then report Fp = 0.65 and PS = 0.14 ml/ml/min.
      NamedVariable FpPrimeVar = new NamedVariable("FpPrime", actualFp * 6.0);
      NamedVariable AVar = new NamedVariable("A", a2);
      NamedVariable alphaPrimeVar = new NamedVariable("alphaPrime", alpha2 * 6.0);
      NamedVariable betaPrimeVar = new NamedVariable("betaPrime", beta2 * 6.0);
      NamedVariable iVar = new NamedVariable("i", 0.0D);

      Expression expression =
            new BiExponentialConvolution(iVar,
                                         TEMPLATE_INPUT_FUNCTION,
                                         6.0F,
                                         FpPrimeVar,
                                         AVar,
                                         alphaPrimeVar,
                                         betaPrimeVar);

      for (int i = 0; i < nSamples; i++)
         if (verbose)
            System.out.println(Integer.toString(i) + " " + DCEMRIModel.TEMPLATE_AIF_VALUES[i]);
      if (verbose)
         System.out.println("&");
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

      TwoCXModel twoColtModel = new TwoCXModel();
      {
         twoColtModel.setInputFunction(DCEMRIModel.TEMPLATE_INPUT_FUNCTION, 6.0F);
      }

      try
      {
         TwoCompartmentExchangeResult result = twoColtModel.fit(ctTest, 0, 0, 0, null, null);
         float[] fittedCt = result.getFittedCurve();
         for (int i = 0; i < nSamples; i++)
         {
            iVar.setValue(i);
            if (verbose)
               System.out.println(Integer.toString(i) + " " + fittedCt[i]);
         }
         if (verbose)
            System.out.println("&");

         System.out.println("Actual Fp=" + actualFp * 60.0);
         System.out.println("Actual PS=" + actualPS * 60.0);
         System.out.println("Actual ve=" + actualVe * 100.0D + " %");
         System.out.println("Actual vp=" + actualVp * 100.0D + " %");
         result.printSummary("Fitted");
         // Points at or below 0.001 are skipped; any other point off by more than 0.1% relative
         // exits with the unit-test failure status.
         for (int i = 0; i < ctTest.length; i++)
            if ((ctTest[i] > 0.001D) && (Math.abs((ctTest[i] - fittedCt[i]) / ctTest[i]) > 1.0E-3D))
            {
               System.err.println("Difference between fitted Ct and input exceeds tolerance (Ct=" +
                                  ctTest[i] + " fitted Ct=" + fittedCt[i] + ") at time point " + (i + 1) + ".");
               System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
         System.out.println(TwoCXModel.class.getSimpleName() + " *** PASSED ***");
      }
      catch (CancelledException e)
      {
         System.err.println("Error: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
   }
}
