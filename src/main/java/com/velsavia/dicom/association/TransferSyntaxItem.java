package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.Uid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * TransferSyntaxItem describes normal Transfer Syntaxes.
 *
 */
public class TransferSyntaxItem
   extends SyntaxItem
{
   /**
    * Constructor: sets the Uid of the Transfer Syntax.
    */
   TransferSyntaxItem(Uid uid) { super(uid.toString()); }

   /**
    * Constructor: sets the Uid of the Transfer Syntax from its String value.
    * @param value the UID of the Transfer Syntax.
    */
   TransferSyntaxItem(String value) { super(value); }

   /**
    * Constructor reads a Transfer Syntax from the input stream at the type byte.
    */
   TransferSyntaxItem(DataInputStream input)
      throws DicomDataException
   { super(input); }

   // write this item to the output stream, for later transmission
   @Override
   void write(DataOutputStream output)
      throws DicomDataException
   {
      try
      {
         output.write(SyntaxItem.TRANSFER_SYNTAX_TYPE);
         output.write(0x00);
         output.writeShort((short) (this.nameLength & 0xffff));
         output.write(this.uid.toString().getBytes("UTF-8"));
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " writing Transfer Stx.");
      }
   }

   /** Get the UID of the Transfer Syntax */
   @Override
   public Uid getUid() { return this.uid; }

   // debugging information
   @Override
   public String toString()
   {
      return "Tx Stx: length=" + this.nameLength +
             " name=" + this.uid.toString() +
             " (" + this.uid.getDescription() + ")";
   }
}
