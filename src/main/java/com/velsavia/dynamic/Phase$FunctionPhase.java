package com.velsavia.dynamic;

import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.NamedVariable;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A phase defined by a mathematical function.
 * <p>
 * The function may be specified in terms of the variable t, which specifies time.
 * Thus the definition may be t or t * t, etc.
 *
 */
class Phase$FunctionPhase extends Phase
{
   /**
    * The mathematical function that describes the phase.
    */
   final Expression function;

   /**
    * The time variable in the expression for the function.
    */
   private final NamedVariable tVariable;

   /**
    * Constructs a phase which is defined by a mathematical function.
    * <p>
    * The function may be specified in terms of the variable t, which specifies time.
    * Thus the definition may be t or t * t, etc.
    *
    * @param onset   the number of scans or volumes before the start of the paradigm that this stimulus starts.
    * @param formula the variable definition of the phase.
    * @throws InvalidArgumentException if the formula is invalid.
    * @see ExpressionParser
    */
   Phase$FunctionPhase(float onset, String formula)
      throws InvalidArgumentException
   {
      // The time variable is bound to the parsed expression, so getDesign sets its value and then
      // evaluates the function at each sample.
      super(onset);

      ExpressionParser parser = new ExpressionParser();
      List variables = new LinkedList<>();
      NamedVariable tVar = new NamedVariable("t", 0.0D);
      variables.add(tVar);
      // t must be registered before parsing so that a formula that uses it parses rather than
      // failing as an unknown name.
      parser.setVariables(variables);
      try
      {
         this.function = parser.parse(formula);
      }
      catch (ExpressionException ee)
      {
         throw new InvalidArgumentException("invalid formula \"" + formula + "\": " + ee.getMessage());
      }

      // This is the same object the parser was given, so setValue on it changes what the parsed
      // function evaluates.
      this.tVariable = tVar;
   }

   @Override
   Element getElement(Document doc)
   {
      Element phaseElement = doc.createElement("Phase");
      Element functionPhaseElement = doc.createElement("FunctionPhase");
      phaseElement.appendChild(functionPhaseElement);
      functionPhaseElement.setAttribute("Onset", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.onset));
      functionPhaseElement.setAttribute("Formula", this.function.toString());
      return phaseElement;
   }

   /**
    * Calls on one instance must not overlap, because t is held in one shared variable that each
    * sample sets before evaluating.
    */
   @Override
   float[] getDesign(Integer designLength, Float scanPeriod, GLMCorrelates.TUnits designUnits, float[] hrf)
      throws InvalidArgumentException
   {
      float design[] = super.getDesign(designLength, scanPeriod, designUnits);
      int i;
      float t;
      if (designUnits == GLMCorrelates.TUnits.SCAN)
      {
         for (i = 0; i < design.length; i++)
         {
            // Scan units: the phase starts one scan after onset. With onset 2, samples 0 to 2 are
            // zero and sample 3 is evaluated at t = 0.
            t = (float)i - this.onset - 1.0f;
            if (t >= 0.0f)
            {
               this.tVariable.setValue(t);
               design[i] = (float)this.function.evaluate();
            }
            else
               design[i] = 0.0f; // zero before the phase starts.
         }
      }
      else
      {
         for (i = 0; i < design.length; i++)
         {
            // Time units: with scanPeriod 2.0 and onset 3.0, sample 1 (t = -1) is zero and sample
            // 2 is evaluated at t = 1.
            t = (float)i * scanPeriod - this.onset;
            if (t >= 0.0f)
            {
               this.tVariable.setValue(t);
               design[i] = (float)this.function.evaluate();
            }
            else
               design[i] = 0.0f; // zero before the phase starts.
         }
      }

      // Each input sample spreads forward over the HRF, and anything past the end is dropped.
      // Design [1, 0, 0] with hrf [0.5, 0.3] gives [0.5, 0.3, 0].
      if (hrf != null) // do the convolution.
      {
         float[] convolution = new float[designLength];
         for (i = 0; i < design.length; i++)
         {
            for (int j = 0; j < hrf.length; j++)
               if (i + j < design.length)
                  convolution[i + j] += design[i] * hrf[j];
         }
         return convolution;
      }

      return design;
   } // getDesign() method

}
