package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.Uid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The SCU/SCP Role Selection item is referred to within the User-Information Section of the Associate Rq./Rsp. Pdus.
 */
public class ScuScpRole
   extends UserItem
{
   private int uidLength = 0; // length of uid String

   private boolean scu; // the Service Class SCU role
   private boolean scp; // the Service Class SCP role

   /**
    * Constructor specifies the SCU/SCP negotiation for a particular Abstract Syntax (SOP class).
    */
   ScuScpRole(Uid uid, boolean scu, boolean scp)
   {
      super((short) 84, uid.toString());
      this.scu = scu;
      this.scp = scp;
      this.uidLength = uid.toString().length();
   }

   /**
    * Constructor reads from the Association Input stream, starting after the type byte.
    *
    * @param input input stream, starting after the type byte
    */
   ScuScpRole(DataInputStream input)
      throws DicomDataException
   {
      super((short) 84);
      try
      {
         if (this.type != 84)
            throw new DicomDataException("type is not TYPE_SCU_SCU_ROLE in ScuScpRole" + " (" + this.type + ")");
         input.read(); // reserved, skips a byte
         input.readShort(); // item length, skips two bytes

         this.uidLength = input.readShort() & 0xffff;
         try
         {
            byte[] stringBytes = new byte[this.uidLength];
            input.readFully(stringBytes);
            this.value = new String(stringBytes);
         }
         catch (IOException e)
         {
            throw new DicomDataException(e.getMessage() + " reading SOP class UID");
         }

         this.scu = (input.read() == 0x01);
         this.scp = (input.read() == 0x01);
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " reading SCU/SCP role");
      }
   }

   // Write the role to the output stream
   @Override
   void write(DataOutputStream output)
      throws DicomDataException
   {
      try
      {
         output.write(84); // type, SCU SCP Role
         output.write(0x00); // reserved
         output.writeShort((short) ((2 + this.uidLength + 2) & 0xffff)); // item length
         output.writeShort((short) (this.uidLength & 0xffff)); // UID length in bytes
         output.write(this.value.getBytes("UTF-8")); // UID
         output.write(this.scu ? 0x01 : 0x00); // SCU bit
         output.write(this.scp ? 0x01 : 0x00); // SCP bit
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " writing Max Item Len");
      }
   }

   /**
    * Returns the UID of the Service Class Application.
    * @return the UID
    */
   public Uid getSopClassUid() { return Uid.getInstance(this.value, "SOP class UID", true); }

   /** Gets the SCU value */
   public boolean getScu() { return this.scu; }

   /** Gets the SCP value */
   public boolean getScp() { return this.scp; }

   /** Sets the SCU value */
   public void setScu(boolean scu)
   {
      this.scu = scu;
   }

   /** Sets the SCP value */
   public void setScp(boolean scp)
   {
      this.scp = scp;
   }

   /** Gets the length of the item (including the type, reserved byte and length bytes) */
   @Override
   public int getItemLength() { return (6 + uidLength + 2); } // 4 for type, reserved and length; 2 for UID length; 2 for the role bytes

   /** Debugging information */
   @Override
   public String toString()
   {
      return "User item type 84"
             + " (SCU/SCP role) length=" + (4 + uidLength)
             + " UID " + this.value
             + " SCU=" + (this.scu ? "yes" : "no")
             + " SCP=" + (this.scp ? "yes" : "no");
   }
}
