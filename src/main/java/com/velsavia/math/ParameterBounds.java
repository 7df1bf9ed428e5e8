package com.velsavia.math;

import com.velsavia.expression.NamedVariable;

/**
 * Utility class to hold optional lower and upper parameter bounds.
 * These are used to clamp the parameter to the given range.
 */
public class ParameterBounds
{
   /** The optional lower bound. */
   final Double lower;

   /** The optional upper bound. */
   final Double upper;

   /**
    * Constructor.
    *
    * @param lower the optional lower parameter bound.
    * @param upper the optional upper parameter bound.
    */
   public ParameterBounds(final Double lower, final Double upper)
   {
      // Either bound may be null, which leaves that side open.
      this.lower = lower;
      this.upper = upper;
   } // ParameterBounds constructor

   /**
    * Clamp a named variable to the parameter bounds, if necessary.
    *
    * @param var the variable to clamp.
    */
   void clamp(final NamedVariable var)
   {
      // Both tests use the value read here, not the value after a lower-bound clamp.
      double value = var.getValue();

      if (this.lower != null)
         if (value < this.lower)
            var.setValue(this.lower);

      if (this.upper != null)
      {
         if (value > this.upper)
            var.setValue(this.upper);
      }
   } // clamp()

} // ParameterBounds
