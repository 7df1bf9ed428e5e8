package com.velsavia.dicom.association;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Manufacturer;
import com.velsavia.dicom.Uid;
import com.velsavia.platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The Presentation-Data-Value (PDV) class represents the PDV items that are stored in the PDV list
 * within a P-DATA-TF PDU .
 * A PDV is an identifiable chunk of presentation information.
 *
 */
class PresentationDataValue
{
   final int length; // length after length field

   // the Presentation Context ID
   final short contextId;

   final MessageControlHeader controlHeader;

   final byte[] data;

   /**
    * Constructor that reads a PDV from the input stream.
    *
    * @param input DataInputStream to read the data from.
    *
    * @throws DicomDataException if the PDV cannot be read
    */
   PresentationDataValue(DataInputStream input)
      throws DicomDataException
   {
      try
      {
         this.length = input.readInt();
         if (this.length < 0)
         {
            if (DicomDebug.servicesDebug)
               DicomDebug.printDebug("DUL", "Presentation-Data-Value too long; length cannot fit in signed int");
            throw new DicomDataException("Presentation-Data-Value too long; length cannot fit in signed int");
         }
         if (this.length < 2)
         {
            if (DicomDebug.servicesDebug)
               DicomDebug.printDebug("DUL", "invalid Presentation-Data-Value length: " + this.length);
            throw new DicomDataException("invalid Presentation-Data-Value length: " + this.length);
         }
         this.contextId = (short) (input.read() & 0xff);
         this.controlHeader = new MessageControlHeader(input);
         if (Runtime.getRuntime().freeMemory() < 2L * this.length)
         {
            throw new DicomDataException("not enough memory to read PDV");
         }
         if (this.length > 2)
         {
            this.data = new byte[this.length - 2]; // take off Presentation Context ID byte and message control header byte
            input.readFully(this.data);
         }
         else
         {
            this.data = null;
         }
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " reading Presentation-Data-Value");
      }
   } // constructor

   /**
    * Splits the given data object into several Presentation Data Values,
    * depending on the value of the Association's
    * maxPduLength.
    */
   static List<PresentationDataValue> split(Association a, DCMObject dcmObject,
                                            Uid transferSyntax, short contextId,
                                            boolean isCommand)
      throws DicomDataException
   {
      // convert the Data Set to a byte array
      ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
      try
      {
         dcmObject.write(dataBuffer, transferSyntax);
      }
      catch (IOException e)
      {
         if (DicomDebug.servicesDebug)
            DicomDebug.printDebug("DUL", "couldn't create data buffer");
         throw new DicomDataException("couldn't create data buffer");
      }
      byte[] dataArray = dataBuffer.toByteArray();
      // so the data buffer is split up into maxPduLength sized pieces
      int startPos = 0;
      int endPos = dataArray.length;
      if (endPos > a.maxPduLength) endPos = (int) a.maxPduLength;
      boolean lastPDV = false;
      List<PresentationDataValue> result = new LinkedList<PresentationDataValue>();
      while (!lastPDV)
      {
         lastPDV = endPos == dataArray.length;
         PresentationDataValue newPDV = new PresentationDataValue(dataArray, startPos, endPos, contextId, isCommand, lastPDV);
         result.add(newPDV);
         startPos += a.maxPduLength;
         endPos += a.maxPduLength;
         if (endPos > dataArray.length) endPos = dataArray.length;
      }
      return result;
   } // split()

   /**
    * Constructor to create a PDV containing the designated contents of the byte array.
    *
    * @param dataArray     array of bytes containing the data to create the PDV from.
    * @param startPosition start position in the byte array
    * @param endPosition   end position in the byte array
    * @param contextId     the ID of the Presentation Context the PDV is associated with.
    * @param isCommand     true if PDV contains command information.
    * @param isLast        true if this is the last PDV that contains the command/data.
    */
   private PresentationDataValue(byte[] dataArray, int startPosition, int endPosition,
                                 short contextId, boolean isCommand, boolean isLast)
      throws DicomDataException
   {
      this.length = endPosition - startPosition + 2; // 2 is for presentation context id + message control header
      this.contextId = contextId;
      this.controlHeader = new MessageControlHeader(isCommand, isLast);
      if ((endPosition - startPosition) <= 0)
      {
         throw new DicomDataException("invalid array limits while creating Presentation-Data-Value: start=" + startPosition +
                                      "; end=" + endPosition);
      }
      this.data = new byte[(endPosition - startPosition)];
      for (int i = 0; i < this.data.length; ++i)
      {
         this.data[i] = dataArray[i + startPosition];
      }
   } // constructor

   /**
    * Writes the PresentationDataValue to a DataOutputStream.
    */
   void write(DataOutputStream output)
      throws DicomDataException
   {
      try
      {
         output.writeInt(this.length);
         output.write((byte) (this.contextId & 0xff));
         this.controlHeader.write(output);
         if ((this.data != null) && (this.data.length != 0))
            output.write(this.data);
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " writing Presentation-Data-Value");
      }
   } // write()

   /**
    * Get the size of the PresentationDataValue, including the (4 byte) length field.
    */
   public int getSize() { return this.length + 4; }

   /**
    * Gets the byte array containing the data of the PresentationDataValue.
    *
    * @return may be <code>null</code> if the PDV has no other content other than a message control header.
    */
   byte[] getData() { return this.data; }

   /**
    * Query if the PDV contains the last presentation data value.
    *
    * @return true if this object contains the last presentation data value; false if there are more.
    */
   boolean isLast() { return this.controlHeader.isLastFragment(); }

   /**
    * Query if the PDV contains command information.
    *
    * @return true if it contains command information; false otherwise.
    */
   boolean isCommand() { return this.controlHeader.isCommand(); }

   /**
    * Query if the PDV contains data set information.
    *
    * @return true if it contains data set information; false otherwise.
    */
   boolean isData() { return this.controlHeader.isDataSet(); }

   /** Debugging text */
   public String toString()
   {
      String result = "Presentation-Data-Value Ctx ID = " + (this.contextId & 0xff) +
                      " length = " + this.length +
                      " " + this.controlHeader.toString() +
                      " (data array len=" + (this.data == null ? 0 : this.data.length) + " bytes)";

      // see if we can decode the command
      if (this.controlHeader.isCommand())
      {
         try
         {
            ByteArrayInputStream inStream = new ByteArrayInputStream(this.data);
            DCMObject commandObj = new DCMObject(inStream, Uid.implicitVrLittleEndian, Manufacturer.DICOM,
                                                 null, this.data.length, Boolean.TRUE);
            result += Platform.LINE_SEPARATOR + "Command: " + commandObj.toString();
         }
         catch (FileMetaException e)
         {
            if (DicomDebug.servicesDebug)
               DicomDebug.printDebug("DUL", "invalid input in transferred data: " + e.getMessage());
         }
      }

      return result;
   } // toString()
}
