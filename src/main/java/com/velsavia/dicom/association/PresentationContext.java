package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.Uid;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The Presentation Context represents the Abstract Syntax of an object,
 * and one or more Transfer Syntaxes that can be used to encode it.
 * Each PresentationContext corresponds to a Presentation-Context-Item in a PDU.
 *
 */
public class PresentationContext
   extends PduItem
{
////////////////////////////////////////////////////////////////////////////////////////////////////////
   // STATIC FIELDS AND STATIC METHODS
   ////////////////////////////////////////////////////////////////////////////////////////////////////////
   /**
    * The list of Presentation Contexts for Verification.
    */
   private static final PresentationContext verificationContext = new PresentationContext((short) 1,
      new AbstractSyntax(Uid.verificationSopClass, true, true),
      new TransferSyntaxItem(Uid.implicitVrLittleEndian));
   private static final List<PresentationContext> verificationContexts = new ArrayList<PresentationContext>(1);
   static
   {
      verificationContexts.add(verificationContext);
   }

   /**
    * The list of Presentation Contexts for Q/R Find SCP support.
    */
   private static final List<PresentationContext> findContexts = new ArrayList<PresentationContext>(4);
   static
   {
      findContexts.add(verificationContext);
      findContexts.add(new PresentationContext((short) 3,
         new AbstractSyntax(Uid.patientRootQrFind, true, true),
         new TransferSyntaxItem(Uid.implicitVrLittleEndian)));
      findContexts.add(new PresentationContext((short) 5,
         new AbstractSyntax(Uid.studyRootQrFind, true, true),
         new TransferSyntaxItem(Uid.implicitVrLittleEndian)));
      findContexts.add(new PresentationContext((short) 7,
         new AbstractSyntax(Uid.patientStudyOnlyQrFind, true, true),
         new TransferSyntaxItem(Uid.implicitVrLittleEndian)));
   }

   /**
    * The list of the Presentation Contexts for Q/R Move SCP support.
    */
   private static final List<PresentationContext> moveContexts = new ArrayList<PresentationContext>(4);
   static
   {
      moveContexts.add(verificationContext);
      moveContexts.add(new PresentationContext((short) 3,
         new AbstractSyntax(Uid.patientRootQrGet, true, true),
         new TransferSyntaxItem(Uid.implicitVrLittleEndian)));
      moveContexts.add(new PresentationContext((short) 5,
         new AbstractSyntax(Uid.studyRootQrGet, true, true),
         new TransferSyntaxItem(Uid.implicitVrLittleEndian)));
      moveContexts.add(new PresentationContext((short) 7,
         new AbstractSyntax(Uid.patientStudyOnlyQrGet, true, true),
         new TransferSyntaxItem(Uid.implicitVrLittleEndian)));
   }

   /**
    * The list of the Presentation Contexts for Q/R Get SCP support.
    */
   private static final List<PresentationContext> getContexts = new ArrayList<PresentationContext>(4);
   static
   {
      getContexts.add(verificationContext);
      getContexts.add(new PresentationContext((short) 3,
         new AbstractSyntax(Uid.patientRootQrMove, true, true),
         new TransferSyntaxItem(Uid.explicitVrLittleEndian)));
      getContexts.add(new PresentationContext((short) 5,
         new AbstractSyntax(Uid.studyRootQrMove, true, true),
         new TransferSyntaxItem(Uid.implicitVrLittleEndian)));
      getContexts.add(new PresentationContext((short) 7,
         new AbstractSyntax(Uid.patientStudyOnlyQrMove, true, true),
         new TransferSyntaxItem(Uid.implicitVrLittleEndian)));
   }

   /**
    * The list of all Presentation Contexts that are supported.
    */
   private static final List<PresentationContext> allContexts = new ArrayList<PresentationContext>(4);
   static
   {
      allContexts.add(verificationContext);

      // add the storage entries
      short uid = 9; // start at 9 because 1, 3, 5, 7 already used for verification and Q/R
      List<TransferSyntaxItem> transferSyntaxes;
      for (Uid uidi : Uid.getStorageUids())
      {
         transferSyntaxes = new ArrayList<TransferSyntaxItem>();
         transferSyntaxes.add(new TransferSyntaxItem(Uid.explicitVrLittleEndian));
         transferSyntaxes.add(new TransferSyntaxItem(Uid.explicitVrBigEndian));
         transferSyntaxes.add(new TransferSyntaxItem(Uid.implicitVrLittleEndian));
         moveContexts.add(new PresentationContext(uid, new AbstractSyntax(uidi, true, true), transferSyntaxes));
         getContexts.add(new PresentationContext(uid, new AbstractSyntax(uidi, true, true), transferSyntaxes));
         allContexts.add(new PresentationContext(uid, new AbstractSyntax(uidi, true, true), transferSyntaxes));
         uid += 2; // go in twos, so they are not even
         if (uid > 0xff) // maximum Presentation Context ID is 0xff
            break;
      }
   }

   /**
    * Gets the Presentation Contexts that are needed for the given Abstract Syntax UID.
    * This method converts the UID into the Abstract Syntax and Transfer Syntax name that are used
    * when negotiating Presentation Contexts.
    *
    * @param abstractSyntaxUid the UID of the Abstract Syntax.
    * @param transferSyntaxUid UID of the preferred Transfer Syntax, or <code>null</code> if no preference.
    *
    * @return a list of the Presentation Contexts which should be used for the given Abstract Syntax UID.
    *         Each Presentation Context _must_ be used for all its Transfer Syntaxes.
    */
   static List<PresentationContext> contextsFor(Uid abstractSyntaxUid, Uid transferSyntaxUid)
   {
      if (abstractSyntaxUid.equals(Uid.verificationSopClass))
         return verificationContexts;
      else if (abstractSyntaxUid.equals(Uid.patientRootQrFind) ||
               abstractSyntaxUid.equals(Uid.studyRootQrFind) ||
               abstractSyntaxUid.equals(Uid.patientStudyOnlyQrFind))
         return findContexts;
      else if (abstractSyntaxUid.equals(Uid.patientRootQrGet) ||
               abstractSyntaxUid.equals(Uid.studyRootQrGet) ||
               abstractSyntaxUid.equals(Uid.patientStudyOnlyQrGet))
         return moveContexts;
      else if (abstractSyntaxUid.equals(Uid.patientRootQrMove) ||
               abstractSyntaxUid.equals(Uid.studyRootQrMove) ||
               abstractSyntaxUid.equals(Uid.patientStudyOnlyQrMove))
         return getContexts;
      else if (abstractSyntaxUid.isPrivateStorage())
      {
         // construct the Transfer Syntax item if it exists
         TransferSyntaxItem preferredSyntax = null;
         if (transferSyntaxUid != null)
            preferredSyntax = new TransferSyntaxItem(transferSyntaxUid);

         // create all the contexts
         List<PresentationContext> result = new ArrayList<PresentationContext>(4);
         for (Iterator<PresentationContext> it = allContexts.iterator(); it.hasNext(); )
         {
            PresentationContext contextI = it.next();
            List<TransferSyntaxItem> transferSyntaxList = new LinkedList<TransferSyntaxItem>();
            if (preferredSyntax != null && !contextI.transferSyntaxes.contains(preferredSyntax))
               transferSyntaxList.add(preferredSyntax); // add the requested Transfer Syntax at the start
            transferSyntaxList.addAll(contextI.transferSyntaxes);
            PresentationContext privateAssignedContext = new PresentationContext(contextI.version,
               contextI.abstractSyntax,
               transferSyntaxList);
            result.add(privateAssignedContext);
         }
         return result;
      }
      else
      {
         PresentationContext publicAssignedContext = new PresentationContext((short) 3,
            new AbstractSyntax(abstractSyntaxUid, false, false),
            new TransferSyntaxItem(Uid.implicitVrLittleEndian));
         List<PresentationContext> result = new ArrayList<PresentationContext>(1);
         List<TransferSyntaxItem> transferSyntaxList = new LinkedList<TransferSyntaxItem>();
         transferSyntaxList.addAll(publicAssignedContext.transferSyntaxes);
         result.add(new PresentationContext(publicAssignedContext.version,
            publicAssignedContext.abstractSyntax,
            transferSyntaxList));
         return result;
      }
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////////////
   // INSTANCE FIELDS AND INSTANCE METHODS
   ////////////////////////////////////////////////////////////////////////////////////////////////////////

   /**
    * the name of the Abstract Syntax;
    * This must be accepted by the SCP for the request to be meaningful.
    * This mainly pertains to SCU's
    */
   final AbstractSyntax abstractSyntax;

   /**
    * the name(s) of the Transfer Syntax(es).
    * The SCP should pick one that it supports.
    */
   final List<TransferSyntaxItem> transferSyntaxes = new LinkedList<TransferSyntaxItem>();

   /**
    * Constructor.
    *
    * @param version        the Presentation Context ID (odd).
    * @param abstractSyntax the Abstract Syntax for the Presentation Context.
    * @param transferSyntax the Transfer Syntax to use.
    */
   private PresentationContext(short version, AbstractSyntax abstractSyntax, TransferSyntaxItem transferSyntax)
   {
      this.version = version;
      this.abstractSyntax = abstractSyntax;
      transferSyntaxes.add(transferSyntax);
      updateLength();
   } // constructor

   /**
    * Constructor.
    *
    * @param version        the Presentation Context ID (odd).
    * @param abstractSyntax the Abstract Syntax for the Presentation Context.
    * @param transferSyntax the Transfer Syntax(es) to use.
    */
   private PresentationContext(short version, AbstractSyntax abstractSyntax, List<TransferSyntaxItem> transferSyntax)
   {
      this.version = version;
      this.abstractSyntax = abstractSyntax;
      transferSyntaxes.addAll(transferSyntax);
      updateLength();
   } // constructor

   /**
    * Constructor used to read a <code>PresentationContext</code> from the Association input stream.
    *
    * @param a          the Association from which to read.
    * @param pduRemains the number of bytes remaining in the enclosing Pdu.
    *
    * @throws DicomDataException if the data cannot be read.
    */
   PresentationContext(Association a, int pduRemains)
      throws DicomDataException
   {
      super(pduRemains);
      int tempLength = pduRemains;
      try
      {
         int contextId = a.input.read();
         if (contextId == -1)
            throw new DicomDataException("End-of-Input");
         this.version = (short) (contextId & 0xff);
         a.input.read();
         a.input.read();
         a.input.read();
         tempLength -= 4;
         this.abstractSyntax = new AbstractSyntax(a.input, a);
         tempLength -= this.abstractSyntax.getEncodedLength();
         TransferSyntaxItem item;
         while (tempLength > 0)
         {
            item = new TransferSyntaxItem(a.input);
            this.transferSyntaxes.add(item);
            tempLength -= item.getEncodedLength();
         }
         if (tempLength != 0)
            throw new DicomDataException("length remaining=" + tempLength + " in PresentationContext<init>");
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " reading context name");
      }
   }

   /**
    * Updates the encoded length of the Presentation Context.
    */
   private void updateLength()
   {
      this.length = 4; // the 4 bytes before AbstractSyntax
      this.length += this.abstractSyntax.getEncodedLength();
      TransferSyntaxItem item;
      for (int i = 0; i < this.transferSyntaxes.size(); ++i)
      {
         item = this.transferSyntaxes.get(i);
         this.length += item.getEncodedLength();
      }
   } // updateLength()

   /**
    * Gets the Abstract Syntax for the Presentation Context.
    */
   public AbstractSyntax getAbstractSyntax() { return this.abstractSyntax; }

   /**
    * Gets the Transfer Syntax for the Presentation Context.
    */
   public List<TransferSyntaxItem> getTransferSyntaxes() { return this.transferSyntaxes; }

   // Write this <code>PresentationContext</code> to the output stream
   @Override
   void write(DataOutputStream output)
      throws DicomDataException
   {
      try
      {
         output.write(0x20);
         output.write(0x00);
         output.writeShort((short) this.length); // 2 bytes for length
         output.write((byte) this.version); // 1 bytes for context ID
         output.write(0x00);
         output.write(0x00);
         output.write(0x00);

         abstractSyntax.write(output);

         TransferSyntaxItem item;
         for (int i = 0; i < this.transferSyntaxes.size(); ++i)
         {
            item = this.transferSyntaxes.get(i);
            item.write(output);
         }
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " while writing App. Ctx.");
      }
   }

   // debugging information
   @Override
   public String toString()
   {
      StringBuilder result = new StringBuilder("Req Prs Ctx: length=" + this.length +
                                               " CTX ID=" + this.version +
                                               " " + this.abstractSyntax.toString() +
                                               " (" + this.abstractSyntax.uid.getDescription() + ")");
      for (int i = 0; i < transferSyntaxes.size(); ++i)
      {
         result.append(" " + transferSyntaxes.get(i).toString());
      }
      return result.toString();
   }
}
