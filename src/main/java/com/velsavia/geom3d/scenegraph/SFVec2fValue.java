package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that holds a pair of single-precision floating point numbers.
 */
public class SFVec2fValue extends com.velsavia.geom3d.scenegraph.VrmlField {

  /**
   * The values of this field.
   */
  private float[] values = new float[2];

  /**
   * Get the type of this field.
   */
  @Override
  public String getType() {
    return "SFVec2f";
  }

  /**
   * Make a new field that is a copy of this field.
   */
  @Override
  com.velsavia.geom3d.scenegraph.VrmlField copy() {
    // The copy gets its own two-element array, independent of this one.
    return new SFVec2fValue(this.values[0], this.values[1]);
  }

  /**
   * An X3D field that holds a pair of single-precision floating point numbers.
   * @param v0    the first value
   * @param v1    the second value
   */
  SFVec2fValue(float v0, float v1) {
    this.values[0] = v0;
    this.values[1] = v1;
  }

  /**
   * Returns the two values of this field.
   */
  public final float[] getValues() {
    // This returns the internal array itself; writing into it changes this field directly.
    return (this.values);
  }

  /**
   * Sets the two values of this field.
   * @param v0    the value to assign to the first value
   * @param v1    the value to assign to the second value
   */
  public final void setValues(float v0, float v1) {
    this.values[0] = v0;
    this.values[1] = v1;
  }
  
  @Override
  void copyFrom(com.velsavia.geom3d.scenegraph.VrmlField other) {
    // Copies into the existing array, so references already taken from getValues see the new
    // values.
    final float[] otherValues = ((SFVec2fValue)other).values;
    this.values[0] = otherValues[0];
    this.values[1] = otherValues[1];
  }
      
  @Override
  void parse(VrmlParser parser)
        throws IOException {
    // Reading stops at the first failed number, leaving the later slot unchanged.
    for (int c = 0; c < 2; c++) {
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
    
    // The order here must match the read order in parse.
    stream.print(this.values[0] + " " + this.values[1]);
  }
}
