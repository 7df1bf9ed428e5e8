package com.velsavia.geom3d.scenegraph;

import com.velsavia.geom3d.vrml.VrmlParser;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * An X3D field that holds a text string.
 */
public class SFStringValue extends com.velsavia.geom3d.scenegraph.VrmlField {

  /**
   * Holds the value of this field.
   */
  private String value;

  /**
   * Get the type of this field.
   */
  @Override
  public String getType() {
    return "SFString";
  }

  /**
   * Make a new field that is a copy of this field.
   */
  @Override
  com.velsavia.geom3d.scenegraph.VrmlField copy() {
    return new SFStringValue(this.value);
  }

  /**
   * An X3D field that holds a text string.
   * @param v the value to assign to the field  
   */
  SFStringValue(String v) {
    this.value = v;
  }

  /**
   * Returns the text value of this field.
   */
  public final String getValue() {
    return (this.value);
  }

  /**
   * Sets the text value of this field.
   * @param v the value to assign to the field  
   */
  public final void setValue(String v) {
    this.value = v;
  }
  
  @Override
  void copyFrom(com.velsavia.geom3d.scenegraph.VrmlField other) {
    // The String reference is shared. A field that is not an SFStringValue throws
    // ClassCastException.
    this.value = ((SFStringValue)other).value;
  }
      
  @Override
  void parse(VrmlParser parser)
        throws IOException {
    this.value = readString(parser.tokenizer);
  }

  /**
   * Print this field to a print stream.
   * The result should be a string parseable by VRML. 
   */
  @Override
  void print(PrintStream stream, Hashtable hashtable) { 
    writeString(stream, this.value);
  }

  /**
   * Writes a string to an output stream in formatted form.
   * All speech marks and backslashes are escaped.
   * @param stream    the stream to write to.
   * @param s     the string to write.
   */
  public static void writeString(PrintStream stream, String s) { 
    stream.write('"');
    // A null string is written as an empty quoted string, so it reads back as "" rather than null.
    final int length = (s == null ? 0 : s.length());
    for (int c = 0; c < length; c++) {
      final char ch = s.charAt(c);
      // Backslashes and quotes are escaped. For example, a"b\c is written as "a\"b\\c".
      if (ch == '\\' || ch == '"')
        stream.write('\\');
      stream.print(ch);
    }
    stream.write('"');
  }

}
