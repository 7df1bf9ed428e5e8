package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that holds a double-precision time value.
 */
public class SFTimeValue extends VrmlField {

  /**
   * Holds the value of this field.
   */
  private double value;

  /**
   * Get the type of this field.
   */
  @Override
  public String getType() {
    return "SFTime";
  }

  /**
   * Make a new field that is a copy of this field.
   */
  @Override
  com.velsavia.geom3d.scenegraph.VrmlField copy() {
    return new SFTimeValue(this.value);
  }

  /**
   * An X3D field that holds a double-precision time value.
   * @param v the value to assign to the field  
   */
  SFTimeValue(double v) {
    this.value = v;
  }

  /**
   * Returns the value of this field.
   */
  public final double getValue() {
    return (this.value);
  }

  /**
   * Sets the value of this field.
   * @param v the value to assign to the field  
   */
  public final void setValue(double v) {
    this.value = v;
  }
  
  @Override
  void copyFrom(com.velsavia.geom3d.scenegraph.VrmlField other) {
    // A field that is not an SFTimeValue throws ClassCastException.
    this.value = ((SFTimeValue)other).value;
  }
      
  @Override
  void parse(VrmlParser parser)
        throws IOException {
    this.value = readDouble(parser.tokenizer);
  }

  /**
   * Print this field to a print stream.
   * The result is a string parseable by VRML. 
   */
  @Override
  void print(PrintStream stream, Hashtable hashtable) { 
    // This prints the full double value so that parse can read it back.
    stream.print(this.value);
  }
}
