package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.association.Association;
import com.velsavia.dicom.association.PDataTfPdu;

/**
 * Base for DIMSE command messages. The command elements live in this object, and the optional data
 * set is held apart in dataSet.
 */
public abstract class RequestMessage
   extends DCMObject
{
   /**
    * Element for tag (0000,0000) with a zero value.
    */
   public static final DicomElement noDataSetTypeElement;

   /**
    * DICOM data set present element.
    */
   public static final DicomElement dataSetPresentElement;

   /**
    * DICOM data set absent element.
    */
   public static final DicomElement dataSetAbsentElement;

   /**
    * The data set associated with this request.
    */
   private DCMObject dataSet;

   /**
    * Presentation context ID of this exchange.
    */
   short contextId = 0;

   /**
    * These shared elements are built once. The constructor's DicomException cannot leave a static
    * initializer, so it becomes InternalError and the class fails to load.
    */
   static
   {
      try
      {
         noDataSetTypeElement = new DicomElement(DicomTag.TAG_0000_0000, 0);
         // 258 marks a data set as present and 257 as absent. ImageWriterHandler rejects a command
         // carrying 257.
         dataSetPresentElement = new DicomElement(DicomTag.TAG_0000_0800, 258);
         dataSetAbsentElement = new DicomElement(DicomTag.TAG_0000_0800, 257);
      }
      catch (DicomException e)
      {
         throw new InternalError("in RequestMessage<init>: " + e.getMessage());
      }
   }

   /**
    * A simple static factory method for constructing next RequestMessage from the command data set.
    *
    * @param command the command data set object.
    * @return the message for the command.
    * @throws DicomDataException if the command type is not implemented.
    */
   public static RequestMessage create(final DCMObject command)
      throws DicomDataException
   {
      // Both request and response codes are mapped here, so the same factory serves either side of
      // an exchange. Any code without a case throws.
      CommandField cc = CommandField.fromDataset(command);
      switch (cc)
      {
         case C_STORE_RQ:
            return new StoreRequest(command);
         case C_STORE_RSP:
            return new StoreResponse(command);
         case C_GET_RQ:
            return new GetRequest(command);
         case C_GET_RSP:
            return new GetResponse(command);
         case C_FIND_RQ:
            return new FindRequest(command);
         case C_FIND_RSP:
            return new FindResponse(command);
         case C_MOVE_RQ:
            return new MoveRequest(command);
         case C_MOVE_RSP:
            return new MoveResponse(command);
         case C_ECHO_RQ:
            return new EchoRequest(command);
         case C_ECHO_RSP:
            return new EchoResponse(command);
         case C_CANCEL_RQ:
            return new CancelRequest(command);
         default:
            if (DicomDebug.servicesDebug)
               DicomDebug.printDebug("DUL", "Command " + cc + " is not implemented");
            throw new DicomDataException("Command " + cc + " is not implemented");
      }
   }

   /**
    * Construct a RequestMessage with no data set.
    *
    * @param contextId the exchange ID.
    */
   protected RequestMessage(final short contextId)
   {
      // A new message starts with element (0000,0000) set to 0. setDataSet later adds the Data Set
      // Type element.
      super();
      this.contextId = contextId;
      replaceElement(noDataSetTypeElement);
   }

   /**
    * Construct a RequestMessage object from a command.
    *
    * @param command the command data set object, which is not copied.
    */
   public RequestMessage(final DCMObject command)
   {
      // contextId stays 0 until setContextId is called.
      super(command);
   }

   /**
    * Set the context ID (presentation context ID) for this exchange.
    *
    * @param contextId the exchange ID.
    * @see #getContextId
    */
   public void setContextId(final short contextId)
   {
      this.contextId = contextId;
   }

   /**
    * Get the context ID (presentation context ID) for this exchange.
    *
    * @return the exchange ID.
    * @see #setContextId
    */
   public short getContextId()
   {
      return this.contextId;
   }

   /**
    * Get message identifier associated with this request.
    *
    * @return the message identifier.
    */
   public Integer getMessageId()
   {
      // When both Message ID and Message ID Being Responded To decode, the second one wins because
      // it is read last. Returns null when neither element is present or decodable.
      Integer messageId = null;
      DicomElement messageIdElement = lookupElement(DicomTag.TAG_0000_0110);
      if (messageIdElement != null)
         try
         {
            messageId = messageIdElement.getLong().intValue();
         }
         catch (DCMDecodeException e)
         {
            if (DicomDebug.servicesDebug)
               DicomDebug.printDebug("DUL", "while getting message ID from Message:" + e.getMessage());
         }
      messageIdElement = lookupElement(DicomTag.TAG_0000_0120);
      if (messageIdElement != null)
         try
         {
            messageId = messageIdElement.getLong().intValue();
         }
         catch (DCMDecodeException e)
         {
            if (DicomDebug.servicesDebug)
               DicomDebug.printDebug("DUL", "while getting message ID being responded to from Message:" + e.getMessage());
         }
      return messageId;
   }

   /**
    * Get data set associated with this request.
    *
    * @return the data set associated with this request.
    */
   public DCMObject getDataSet()
   {
      return this.dataSet;
   }

   /**
    * Set data set associated with this request.
    *
    * @param dataSet the data set associated with this request.
    */
   public void setDataSet(final DCMObject dataSet)
   {
      // The Data Set Type element always follows the data set: 258 when one is set, and 257 when
      // it is cleared with null.
      this.dataSet = dataSet;
      if (dataSet != null)
         replaceElement(dataSetPresentElement);
      else
         replaceElement(dataSetAbsentElement);
   }

   /**
    * Writes a request message and its associated data to the given association.
    *
    * @param association the association to write to.
    * @throws DicomDataException if the command or data could not be written to the association.
    */
   public void writeTo(final Association association)
      throws DicomDataException
   {
      // commandMessage is set first, so it is in place on the association when the PDU is built
      // and written. The transfer syntax used is the one for this message's contextId.
      association.commandMessage = this;
      PDataTfPdu pDataTfPdu = new PDataTfPdu(association,
                                             association.getTransferSyntax(this.contextId),
                                             this.contextId);
      pDataTfPdu.write(association);
   }
}
