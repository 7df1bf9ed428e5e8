package com.velsavia.math;

import com.velsavia.platform.ExitStatus;

/**
 * Basis function class.
 */
abstract class BasisFunction
{
   /**
    * The value of the basis function.
    */
   protected float value;

   /**
    * The offset of the basis function.
    */
   protected final float offset;

   /**
    * The scale of the basis function.
    */
   protected final float scale;

   /**
    * Constructor.
    *
    * @param value specify the value of the function.
    * @param offset offset parameter (x value always has this value subtracted).
    * @param scale scale parameter (x value always divided by this value).
    */
   protected BasisFunction(float value, float offset, float scale)
   {
      // value is the multiplier on the basis shape and may change through setValue; offset and
      // scale stay fixed.
      this.value = value;
      this.offset = offset;
      this.scale = scale;
   }

   /**
    * Set the new value of the spline.
    *
    * @param value the new value of the spline.
    */
   void setValue(float value)
   {
      this.value = value;
   }

   /**
    * Get the current value.
    *
    * @return the current value of this basis function.
    */
   float getValue()
   {
      return this.value;
   }

   /**
    * Get the current offset.
    *
    * @return the offset.
    */
   float getOffset()
   {
      return this.offset;
   }


   /**
    * Return the value of the function, compensating for scale.
    *
    * @param x the argument to the function.
    * @return the function value.
    */
   float evaluateScaled(float x)
   {
      // Maps x into the unit basis domain. With offset 50 and scale 25, x = 100 gives u = 2.
      float uscaled = (x - this.offset) / this.scale;
      return this.basisValue(uscaled) * this.value;
   }

   /**
    * Return the derivative of the function, compensating for scale.
    *
    * @param x the argument to the function.
    * @return the function derivative.
    */
   float derivativeScaled(float x)
   {
      float uscaled = (x - this.offset) / this.scale;
      // The derivative is taken in u and multiplied by value, with no 1/scale factor. With scale
      // 1, as in main, it equals the derivative in x.
      return this.basisDerivative(uscaled) * this.value;
   }

   /**
    * Evaluate the basis function, unscaled.
    *
    * @param u value of domain argument.
    * @return the basis function value.
    */
   abstract float basisValue(float u);

   /**
    * Evaluate the first derivative of the basis function, unscaled.
    *
    * @param u value of domain argument.
    * @return the basis function derivative.
    */
   abstract float basisDerivative(float u);

   /**
    * 27 test points, spaced 5 apart except for the last two, used by main to exercise fitting.
    */
   private static final float SAMPLE_X[] =
      new float[]{25.0f, 30.0f, 35.0f, 40.0f, 45.0f, 50.0f, 55.0f, 60.0f, 65.0f, 70.0f,
         75.0f, 80.0f, 85.0f, 90.0f, 95.0f, 100.0f, 105.0f, 110.0f, 115.0f, 120.0f, 125.0f, 130.0f, 135.0f,
         140.0f, 145.0f, 149.0f, 152.0f};   // sample x-values
   private static final float SAMPLE_Y[] =
      new float[]{25.450186f, 27.602896f, 28.5616f, 30.37443f, 36.199856f, 34.6589f, 41.37377f,
         41.77561f, 40.572723f, 39.592033f, 42.2687f, 37.42704f, 39.409313f, 31.604136f, 30.65393f, 23.215496f,
         2.422836f, 9.996273f, 3.906977f, -3.898203f, -3.46039f, -4.243669f, -10.879905f, -11.251532f, 6.180271f,
         -8.766789f, -16.163986f};   // sample y-values

   public static void main(final String[] args)
   {
      // Value 1, offset 0 and scale 1, so evaluateScaled prints the raw basis shape.
      BasisFunction uSpline = new ConstantBSpline(1f, 0f, 1f);
      // x advances by a float 0.01, so rounding accumulates and the last x printed may differ
      // slightly from 3.
      for (float x = -3f; x <= 3f; x += 0.01f)
         System.out.println(Float.toString(x) + " " + uSpline.evaluateScaled(x));
      // "&" separates the printed data sets.
      System.out.println("&");
      // and for a linear spline
      uSpline = new LinearBSpline(1f, 0f, 1f);
      for (float x = -3f; x <= 3f; x += 0.01f)
         System.out.println(Float.toString(x) + " " + uSpline.evaluateScaled(x));
      System.out.println("&");
      // and for a quadratic spline
      uSpline = new QuadraticBSpline(1f, 0f, 1f);
      for (float x = -3f; x <= 3f; x += 0.01f)
         System.out.println(Float.toString(x) + " " + uSpline.evaluateScaled(x));
      System.out.println("&");
      // and output its derivative
      for (float x = -3f; x <= 3f; x += 0.01f)
         System.out.println(Float.toString(x) + " " + uSpline.derivativeScaled(x));
      System.out.println("&");
      // and for a cubic spline
      uSpline = new CubicBSpline(1f, 0f, 1f);
      for (float x = -3f; x <= 3f; x += 0.01f)
         System.out.println(Float.toString(x) + " " + uSpline.evaluateScaled(x));
      System.out.println("&");
      // and output its derivative
      for (float x = -3f; x <= 3f; x += 0.01f)
         System.out.println(Float.toString(x) + " " + uSpline.derivativeScaled(x));
      System.out.println("&");

      for (int i = 0; i < SAMPLE_X.length; i++)
         System.out.println(Float.toString(SAMPLE_X[i]) + " " + Float.toString(SAMPLE_Y[i]));
      System.out.println("&");

      try
      {
         // Fit splines of orders 0 to 3 to the samples
         for (final int order : new int[]{0, 1, 2, 3})
         {
            // The range runs from the first to the last sample x, 25 to 152. SAMPLE_X.length / 2
            // is 13 by integer division.
            CardinalSplineFunction spline = CardinalSplineFunction.create(order,
                                                                          SAMPLE_X[0],
                                                                          SAMPLE_X[SAMPLE_X.length - 1],
                                                                          SAMPLE_X.length / 2);
            spline.fit(SAMPLE_X, SAMPLE_Y);
            for (float x = SAMPLE_X[0]; x <= SAMPLE_X[SAMPLE_X.length - 1]; x += 1f)
               System.out.println(Float.toString(x) + " " + Float.toString(spline.eval(new float[]{x}, false)));
            System.out.println(("&"));
         }
      }
      catch (NotFittedException e)
      {
         e.printStackTrace();
         // A failed fit ends the process with the unit-test failure status.
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
   } // main
}
