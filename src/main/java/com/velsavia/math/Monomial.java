package com.velsavia.math;

/**
 * A class to represent a monomial, used in {@link PolynomialSurface}.
 */
class Monomial
   implements Comparable
{
   /**
    * The x, y and z exponents.
    */
   final int exponentX, exponentY, exponentZ;

   /**
    * Constructor.
    *
    * @param x the x-exponent.
    * @param y the y-exponent.
    * @param z the z-exponent.
    */
   Monomial(final int x, final int y, final int z)
   {
      this.exponentX = x;
      this.exponentY = y;
      this.exponentZ = z;
   }

   /**
    * Return an increment-x monomial.
    *
    * @return the increment-x monomial.
    */
   Monomial incrementX()
   {
      return new Monomial(this.exponentX + 1, this.exponentY, this.exponentZ);
   }

   /**
    * Return an increment-y monomial.
    *
    * @return the increment-y monomial.
    */
   Monomial incrementY()
   {
      return new Monomial(this.exponentX, this.exponentY + 1, this.exponentZ);
   }

   /**
    * Return an increment-z monomial.
    *
    * @return the increment-z monomial.
    */
   Monomial incrementZ()
   {
      return new Monomial(this.exponentX, this.exponentY, this.exponentZ + 1);
   }

   /**
    * Evaluate this monomial at the given point.
    *
    * @param x the x co-ordinate.
    * @param y the y co-ordinate.
    * @param z the z co-ordinate.
    * @return the value of this monomial at the point (x, y, z).
    */
   float evaluate(final float x, final float y, final float z)
   {
      // A zero exponent contributes a factor of 1 without reading the coordinate. So a NaN
      // coordinate on an unused axis never reaches the result.
      float result = 1.0f;
      for (int i = 0; i < this.exponentX; i++)
         result *= x;
      for (int i = 0; i < this.exponentY; i++)
         result *= y;
      for (int i = 0; i < this.exponentZ; i++)
         result *= z;
      return result;
   }

   /**
    * Compare this monomial with another.
    *
    * @param o1 the monomial to compare with.
    * @return 0 if the monomials are the same, &lt; 0 if this monomial compares less than
    * the given monomial, or &gt; 0 if this monomial compares greater than the given monomial.
    */
   public int compareMonomials(final Monomial o1)
   {
      // Lower total degree sorts first, then higher x power, then higher y, then higher z. Degree
      // 2 therefore reads x^2, xy, xz, y^2, yz, z^2.
      int o0 = this.exponentX + this.exponentY + this.exponentZ;
      int o1n = o1.exponentX + o1.exponentY + o1.exponentZ;

      // first compare on order
      if (o0 != o1n)
         return o0 - o1n;

      // and then on exponents
      if (this.exponentX != o1.exponentX)
         return o1.exponentX - this.exponentX;

      if (this.exponentY != o1.exponentY)
         return o1.exponentY - this.exponentY;

      if (this.exponentZ != o1.exponentZ)
         return o1.exponentZ - this.exponentZ;

      // Zero is returned only for identical exponents, which is what lets a TreeSet treat repeats
      // as duplicates.
      return 0;
   }

   @Override
   public String toString()
   {
      // The constant term prints as "1"; other terms list each used power, e.g. xy prints as
      // "x^1y^1".
      if (this.exponentX + this.exponentY + this.exponentZ == 0)
         return "1";

      return
         (this.exponentX > 0 ? "x^" + this.exponentX : "")
         + (this.exponentY > 0 ? "y^" + this.exponentY : "")
         + (this.exponentZ > 0 ? "z^" + this.exponentZ : "");
   }

   /**
    * Satisfy the Comparable interface.
    */
   @Override
   public int compareTo(final Object o)
   {
      // Passing anything other than a Monomial makes the cast throw ClassCastException.
      return this.compareMonomials((Monomial) o);
   }
}
