package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.dicom.PatientSex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Patient sex enumeration.
 */
enum Sex
  {
   /**
    * The first argument is the int stored in the file and matched by fromCode. Codes must stay
    * unique, or the constant declared first with a code wins. UNDEFINED is an ordinary member, so
    * -19222 reads without error.
    */
   F(1, "Female", "F"),
   M(2, "Male", "M"),
   O(3, "Other", "O"),
   UNDEFINED(-19222, "Undefined", "?");

  /**
   * The code associated with this Sex object.
   */
  private final int code;

  /**
   * The label associated with this Sex object.
   */
  private final String label;

  /**
   * The short code associated with this Sex object.
   */
  private final String shortCode;

  /**
   * Constructor.
   * @param code the code associated with this Sex object.
   * @param label the label associated with this Sex object.
   * @param shortCode the short code associated with this Sex object.
   */
  Sex(final int code, final String label, final String shortCode)
    {
    this.code = code;
    this.label = label;
    this.shortCode = shortCode;
    } // end constructor

  /**
   * Getter for Sex object from an input stream.
   *
   * @param  inputStream   input stream storing the Sex code.
   * @return the Sex object.
   * @throws IOException if an I/O error occurs
   * @throws SiemensFormatException if the code cannot be found in the data
   */
  static Sex read(final DataInputStream inputStream)
    throws SiemensFormatException, IOException
    {
    return Sex.fromCode(inputStream.readInt());
    } // end read()

  /**
   * Getter for Sex object from a RandomAccessFile.
   *
   * @param  file   file storing the Sex code.
   * @return the Sex object.
   * @throws IOException if an I/O error occurs
   * @throws SiemensFormatException if the code cannot be found in the data
   */
  static Sex read(final RandomAccessFile file)
    throws SiemensFormatException, IOException
    {
    return Sex.fromCode(file.readInt());
    } // end read()

  /**
   * Getter for Sex object from a code.
   *
   * @param  code   the Sex object code
   * @return the Sex object
   * @throws SiemensFormatException if the code cannot be found in the data
   */
  private static Sex fromCode(final int code) throws SiemensFormatException
    {
    // This is a linear scan over all constants. Any other code, 0 included, throws rather than
    // falling back to UNDEFINED.
    for (Sex sex : Sex.values())
      if (sex.code == code)
        return sex;

    throw new SiemensFormatException("illegal Sex code: " + code);

    } // end fromCode()

  /**
   * Writes the code to an output stream.
   *
   * @param  outputStream   DataOutputStream to be used to write the code
   * @throws IOException if an I/O error occurs
   */
  void write(DataOutputStream outputStream) throws IOException
    {
    // Writes the same 4-byte big-endian int that read() consumes, so a write followed by a read
    // returns the same constant.
    outputStream.writeInt(this.code);
    } // end write()

  /**
   * Return the label for this Sex object.
   *
   * @return the label as a String
   */
  @Override
  public String toString()
    {
    // Returns the label, for example "Female" for F, not the constant name.
    return this.label;
    } // end toString()

  /**
   * Convert this Sex object to the DICOM patient sex.
   *
   * @return the Sex as a com.velsavia.dicom.PatientSex object
   */
  public PatientSex toDicomSex()
    {
    switch(this)
      {
      case F:
        return PatientSex.FEMALE;

      case M:
        return PatientSex.MALE;

      // O and UNDEFINED both map to OTHER, so the DICOM value cannot tell them apart.
      default:
        return PatientSex.OTHER;
      } // end switch

    } // end toDicomSex()

  } // end enum Sex
