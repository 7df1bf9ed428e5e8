package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that contains a rotation as four values.
 */
public class SFRotationValue extends com.velsavia.geom3d.scenegraph.VrmlField {

  /**
   * The values of this field.
   */
  private float[] values = new float[4];

  /**
   * Get the type of this field.
   */
  @Override
  public String getType() {
    return "SFRotation";
  }

  /**
   * Make a new field that is a copy of this field.
   */
  @Override
  com.velsavia.geom3d.scenegraph.VrmlField copy() {
    // The copy gets its own four-element array, so later edits to either field do not affect the
    // other.
    return new SFRotationValue(this.values[0], this.values[1], this.values[2], this.values[3]);
  }

  /**
   * An X3D field that contains a rotation as four values.
   * @param v0    the first value
   * @param v1    the second value
   * @param v2    the third value
   * @param v3    the fourth value
   */
  SFRotationValue(float v0, float v1, float v2, float v3) {
    this.values[0] = v0;
    this.values[1] = v1;
    this.values[2] = v2;
    this.values[3] = v3;
  }

  
  /**
   * Returns the four values of this field.
   */
  public final float[] getValues() {
    // This returns the internal array itself; writing into it changes this field directly.
    return (this.values);
  }

  /**
   * Sets the four values of this field.
   * @param v0    the value to assign to the first value
   * @param v1    the value to assign to the second value
   * @param v2    the value to assign to the third value
   * @param v3    the value to assign to the fourth value
   */
  public final void setValues(float v0, float v1, float v2, float v3) {
    this.values[0] = v0;
    this.values[1] = v1;
    this.values[2] = v2;
    this.values[3] = v3;
  }
  
  @Override
  void copyFrom(com.velsavia.geom3d.scenegraph.VrmlField other) {
    // Copies element by element into the existing array, so references already taken from
    // getValues see the new values. A field that is not an SFRotationValue throws
    // ClassCastException.
    final float[] otherValues = ((SFRotationValue)other).values;
    this.values[0] = otherValues[0];
    this.values[1] = otherValues[1];
    this.values[2] = otherValues[2];
    this.values[3] = otherValues[3];
  }
      
  @Override
  void parse(VrmlParser parser)
        throws IOException {
    // Reading stops at the first failed number. Earlier slots keep the new values and later slots
    // keep their old ones.
    for (int c = 0; c < 4; c++) {
        this.values[c] = (float)readDouble(parser.tokenizer);
        if (this.parseFailed)
          return;
    }
  }
      
  /**
   * Print this field to a print stream.
   * The result should be a string parseable by VRML. 
   */
  @Override
  void print(PrintStream stream, Hashtable hashtable) {     
    // The values are written space-separated in index order, which is the order parse reads them
    // back.
    stream.print(this.values[0] + " " + this.values[1] + " " + this.values[2] + "  " + this.values[3]);
  }
}
