package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * A class to read and write AFNI extended data blocks in Analyze format (.hdr/.img) headers.
 */
public class AFNIExtendedData extends ExtendedData
{
   public final static int CODE = 4;

   private final static String AFNI_DESCR = "AFNI";

   /**
    * Data block, which is a variable-length byte array.
    */
   byte[] data;

   /**
    * Constructs an AFNIExtendedData object.
    *
    * @param size the number of bytes.
    * @param data the data, sized according to size.
    */
   private AFNIExtendedData(int size, byte[] data)
   {
      // The recorded size is the whole section length passed in, not the length of the data array.
      super(size, CODE);
      this.data = data;
   } // constructor

   /**
    * Construct from a Random Access File.
    *
    * @param src    the RandomAccessFile to read these bytes from.
    * @param length number of bytes in this extended header section.
    *
    * @throws IOException if an I/O error occurs.
    */
   AFNIExtendedData(RandomAccessFile src, int length)
           throws IOException
   {
      // Only length - 8 bytes are read as the data block; the other 8 bytes of the section length
      // are not stored in data. For example, a 24-byte section keeps 16 data bytes.
      this(length, Input.ByteArray(src, length - 8));
   } // constructor

   /**
    * Construct from an InputStream.
    *
    * @param src    Input Stream containing the data.
    * @param length number of bytes in this extended header section.
    */
   AFNIExtendedData(InputStream src, int length)
           throws IOException
   {
      // Same split as the RandomAccessFile constructor: the data block holds length - 8 bytes.
      this(length, Input.ByteArray(src, length - 8));
   } // constructor

   /**
    * Write this ExtendedData into a RandomAccessFile.
    *
    * @param dst The RandomAccessFile that constitutes the file/stream.
    * @param bo  The byte order.
    *
    * @throws IOException if an I/O error occurred.
    */
   @Override
   void write(RandomAccessFile dst, ByteOrder bo)
           throws IOException
   {
      // The base header must be written before the raw data so that the data follows it in the
      // file.
      super.write(dst, bo, false);

      dst.write(this.data);
   } // write()

   /**
    * Write this ExtendedData into an OutputStream.
    *
    * @param dst The OutputStream that constitutes the file/stream.
    * @param bo  The byte order.
    *
    * @throws IOException if an I/O error occurred.
    */
   @Override
   void write(OutputStream dst, ByteOrder bo)
           throws IOException
   {
      super.write(dst, bo, false);

      dst.write(this.data);
   } // write()

   /**
    * Return a deep copy of this AFNIExtendedData object.
    */
   @Override
   public AFNIExtendedData clone()
   {
      AFNIExtendedData retVal;

      retVal = (AFNIExtendedData)super.clone();
      // The data array is copied so that the clone and the original never share bytes.
      retVal.data = this.data.clone();

      return retVal;
   } // clone()

   /**
    * Returns a string describing this extended data.
    *
    * @return A <code>String</code> making up of lines describing the object suitable for printing or display on a screen.
    */
   @Override
   public String toString()
   {
      return this.toString(false);
   } // toString()

   /**
    * Returns a string describing this extended data, optionally in HTML format.
    *
    * @param html true if this string is to be rendered in HTML
    *
    * @return A <code>String</code> making up of lines describing the object suitable for display on a screen.
    */
   @Override
   String toString(boolean html)
   {
      // The html flag only changes the line ending; the description text is the same either way.
      String newLine = html ? "<br>" : "";
      newLine += System.getProperty("line.separator");

      StringBuilder retVal = new StringBuilder();

      retVal.append(AFNI_DESCR + " " + super.toString() + newLine);

      return retVal.toString();
   } // toString()


} // class AFNIExtendedData
