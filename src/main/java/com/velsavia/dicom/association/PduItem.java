package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class defines the ancestor object for Application Context, Presentation Context,
 * User Information, and User Information Sub-Items.
 */
public abstract class PduItem
{
   /**
    * The type of an Application Context item.
    */
   static final byte ITEM_TYPE_APPLICATION_CONTEXT = 0x10;

   /**
    * The type of a Presentation Context Request item.
    */
   static final byte ITEM_TYPE_PRESENTATION_RQ = 0x20;

   /**
    * The type of a Presentation Context Response item.
    */
   static final byte ITEM_TYPE_PRESENTATION_AC = 0x21;

   /**
    * The type of User Information item.
    */
   static final byte ITEM_TYPE_USER_INFO = 0x50;

   /**
    * The item length, not counting the 4-byte type and length header.
    */
   int length = 0;

   /**
    * DICOM protocol version.
    */
   short version;

   /**
    * Zero-length constructor.
    */
   PduItem()
   {
   }

   /**
    * Constructor, sets length.
    *
    * @param length the length in bytes of the PDU item, excluding the 4-bytes used to store the type and length fields.
    */
   PduItem(int length)
   {
      this.length = length;
   }

   /**
    * Reads the next PDU Item from the given association.
    * The next item can be an Application Context, a Presentation Context Request,
    * a Presentation Context Response, or User Information. The first byte specifies
    * the item type, followed by 1 reserved byte, then a two-byte length.
    *
    * @param a the association that input should be read from.
    * @return the item, of the correct type
    * @throws DicomDataException if the type was invalid, there was a problem reading
    *                            the input, or it was the end of input.
    */
   static PduItem readItem(Association a)
           throws DicomDataException
   {
      try
      {
         // read() returns -1 at end of stream. After the cast to byte, a type byte of 0xFF also
         // reads as -1.
         byte type = (byte) a.input.read();
         if (type == -1)
            throw new DicomDataException("End-of-Input");

         // The reserved byte must be consumed so that the length is read from the right offset.
         a.input.read(); // discard reserved (and unused) byte
         // The mask reads the length as unsigned, 0 to 65535; for example, a raw short of -1
         // becomes 65535.
         int length = (int) a.input.readShort() & 0xFFFF;
         switch (type)
         {
            case ITEM_TYPE_APPLICATION_CONTEXT:
               return new ApplicationContext(a.input, length);
            case ITEM_TYPE_PRESENTATION_AC:
               return new PresentationContextResponse(a.input, length);
            case ITEM_TYPE_PRESENTATION_RQ:
               // Unlike the other item types, this one is given the whole association, not just
               // its input stream.
               return new PresentationContext(a, length);
            case ITEM_TYPE_USER_INFO:
               return new UserInformation(a.input, length);
            default:
               throw new DicomDataException("invalid PDU Context type: " + type);
         }
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " reading context type");
      }
   }

   /**
    * Returns the version.
    *
    * @return the version.
    */
   public short getVersion()
   {
      return this.version;
   }

   /**
    * Writes the contents of this PDU item to an output stream.
    *
    * @param out the output stream to write to
    * @throws DicomDataException on I/O error
    */
   abstract void write(DataOutputStream out) throws DicomDataException;

   /**
    * Get the encoded length of this PDU item, including the 4-bytes used to store the type and length fields.
    *
    * @return the encoded length of this PDU item.
    */
   int getEncodedLength()
   {
      // For example, a length of 25 gives an encoded length of 29.
      return this.length + 4;
   }

} // class PduItem
