package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that holds a triple of single-precision floating point numbers.
 */
public class SFVec3fValue extends com.velsavia.geom3d.scenegraph.VrmlField {

  /**
   * The values of this field.
   */
  private float[] values = new float[3];

  /**
   * Get the type of this field.
   */
  @Override
  public String getType() {
    return "SFVec3f";
  }

  /**
   * Make a new field that is a copy of this field.
   */
  @Override
  com.velsavia.geom3d.scenegraph.VrmlField copy() {
    // The copy gets its own three-element array, independent of this one.
    return new SFVec3fValue(this.values[0], this.values[1], this.values[2]);
  }

  /**
   * An X3D field that holds a triple of single-precision floating point numbers.
   * @param v0    the first value
   * @param v1    the second value
   * @param v2     the third value
   */
  public SFVec3fValue(float v0, float v1, float v2) {
    // The values are stored in order; BoxNode passes this array on as X, Y and Z sizes.
    this.values[0] = v0;
    this.values[1] = v1;
    this.values[2] = v2;
  }

  /**
   * Returns the three values of this field.
   */
  public final float[] getValues() {
    // This returns the internal array itself; writing into it changes this field directly.
    return (this.values);
  }

  /**
   * Sets the three values of this field.
   * @param v0    the value to assign to the first value
   * @param v1    the value to assign to the second value
   * @param v2     the value to assign to the third value
   */
  public final void setValues(float v0, float v1, float v2) {
    this.values[0] = v0;
    this.values[1] = v1;
    this.values[2] = v2;
  }
  
  @Override
  void copyFrom(com.velsavia.geom3d.scenegraph.VrmlField other) {
    // Copies into the existing array, so references already taken from getValues see the new
    // values. A field that is not an SFVec3fValue throws ClassCastException.
    final float[] otherValues = ((SFVec3fValue)other).values;
    this.values[0] = otherValues[0];
    this.values[1] = otherValues[1];
    this.values[2] = otherValues[2];
  }
      
  @Override
  void parse(VrmlParser parser)
        throws IOException {
    // Reading stops at the first failed number. Slots not yet read keep their old values.
    for (int c = 0; c < 3; c++) {
        this.values[c] = (float)readDouble(parser.tokenizer);
        if (this.parseFailed)
          return;
    }
  }

  /**
   * Print this field to a print stream.
   * The result is a string parseable by VRML. 
   */
  @Override
  void print(PrintStream stream, Hashtable hashtable) { 
     
    stream.print(this.values[0] + " " + this.values[1] + " " + this.values[2]);
  }
}
