/*
 * Runs one C-FIND, C-GET or C-MOVE request from a DICOM client on its own thread. The constructor
 * decodes the request's data set from the received buffer and attaches it to the peer's command
 * message; if that decoding fails, it sends an UNABLE_TO_PROCESS response at once. run() decodes
 * the same buffer again as the query, asks a database for a list of prepared responses, and writes
 * them one by one with sub-operation counts, checking for cancellation before each one. It ends
 * with a final summary response, and any exception that ends the run is only printed when
 * debugging is on.
 */
package com.velsavia.dicom.association;

import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.services.DCMStatus;
import com.velsavia.dicom.services.FindResponse;
import com.velsavia.dicom.services.GetResponse;
import com.velsavia.dicom.services.MoveResponse;
import com.velsavia.dicom.services.ResponseMessage;
import com.velsavia.util.CancellableThread;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * A class for handling Find/Move/Get requests coming from a DICOM client.
 */
class QueryRetrieveThread extends CancellableThread
{
   /**
    * Supplies the received data buffer, the log and, for C-GET and C-MOVE, the database and
    * command message used to build the responses.
    */
   final Association association;

   /**
    * The message ID, command type and presentation context ID are copied into every response, so
    * the client can match each one to its request.
    */
   private final int messageId;
   private final CommandField commandType;
   /**
    * Every response, including error and cancellation responses, is written to this association,
    * and C-FIND also queries its database and command message.
    */
   private final Association peerAssociation;
   private final short presentationContextId;

   /**
    * Creates the thread and initializes the variables used to respond to the request.
    * @param ourAssociation our association
    * @param commandType one of C_FIND_RQ, C_MOVE_RQ, or C_GET_RQ
    * @param peerAssociation the association to which the responses are written.
    * @param presentationContextId the ID to send back to the client.
    * @param messageId the messageID of the request, to enable us to respond it properly.
    * @throws DicomDataException if an error response could not be sent.
    */
   QueryRetrieveThread(final Association ourAssociation,
                       final CommandField commandType,
                       final Association peerAssociation,
                       final short presentationContextId,
                       final int messageId)
           throws DCMValueException, DCMDecodeException, DicomDataException
   {
      super();
      this.association = ourAssociation;
      // The thread is named after the simple class name, so every instance has the same name.
      this.setName(this.getClass().getSimpleName());
      this.commandType = commandType;

      this.peerAssociation = peerAssociation;
      this.presentationContextId = presentationContextId;
      this.messageId = messageId;

      try
      {
         // The buffer is decoded as implicit VR little endian. Only FileMetaException is handled
         // below, so DCMValueException and DCMDecodeException from this decode pass straight to
         // the caller.
         peerAssociation.commandMessage.setDataSet(new DCMObject(new ByteArrayInputStream(ourAssociation.dataBuffer.toByteArray()),
                                                                 Uid.implicitVrLittleEndian));
      }
      catch (FileMetaException e)
      {
         // The log is optional, so a null log just skips this message.
         if (ourAssociation.log != null)
            ourAssociation.log.println("response to request failed: " +
                                          e.getMessage() + ". ");
         if (DicomDebug.servicesDebug)
            DicomDebug.printDebug("DUL",
                                  e.getMessage() + " in Find/Get/Move Thread constructor");
         // The error response has the type that matches the request. After it is written, the
         // constructor still returns normally, so the thread object is built even though the
         // client already has its reply.
         ResponseMessage response = null;
         switch (commandType)
         {
            case C_FIND_RQ:
               response = new FindResponse(peerAssociation,
                                           presentationContextId,
                                           messageId,
                                           null,
                                           DCMStatus.UNABLE_TO_PROCESS,
                                           e.getMessage());
               break;
            case C_GET_RQ:
               response = new GetResponse(peerAssociation,
                                          presentationContextId,
                                          messageId,
                                          null,
                                          DCMStatus.UNABLE_TO_PROCESS,
                                          e.getMessage());
               break;
            case C_MOVE_RQ:
               response = new MoveResponse(peerAssociation,
                                           presentationContextId,
                                           messageId,
                                           null,
                                           (DicomNode)null,
                                           DCMStatus.UNABLE_TO_PROCESS,
                                           e.getMessage());
               break;
            default:
               // Only the three retrieve or query command types are accepted here, and any other
               // value ends construction with an InternalError.
               throw new InternalError("invalid case in switch: " + commandType);

         }

         try
         {
            response.writeTo(peerAssociation);
         }
         catch (DicomDataException e2)
         {
            // Only the message is carried over into the new exception, which reaches the caller as
            // a construction failure.
            throw new DicomDataException(e2.getMessage());
         }
      }
   } // constructor

   /**
    * Run method for the thread that performs the Find/Move/Get.
    */
   @Override
   public void run()
   {
      // initialize counters of number of sub-operations of each type that have been performed.
      int instancesRemaining = 1;
      // Each handled branch overwrites the remaining count with the size of the result list. The
      // default branch passes 0 for the remaining count directly.
      int instancesCompleted = 0;
      int instancesFailed = 0;
      int instancesWarning = 0;

      try
      {
         DCMObject queryObject = null;
         try
         {
            // The buffer is decoded a second time into a separate object, which is passed to the
            // database as the query.
            queryObject = new DCMObject(new ByteArrayInputStream(association.dataBuffer.toByteArray()),
                                        Uid.implicitVrLittleEndian);
         }
         catch (FileMetaException e)
         {
            throw new DicomDataException("while creating query object: " + e.getMessage());
         }

         if (DicomDebug.upperLayerDebug)
         {
            DicomDebug.printDebug("SRV", "Query Object is : ");
            DicomDebug.printDebug("SRV", queryObject.toString());
         }

         // Status stays SUCCESS unless a sub-operation fails. errMsg keeps only the message of the
         // last failure, so earlier messages are lost.
         ResponseMessage response = null;
         DCMStatus status = DCMStatus.SUCCESS;
         String errMsg = null;
         switch (commandType)
         {
            case C_FIND_RQ:
            {
               // The database returns ready-made responses, and this thread's only job is to send
               // them in order with counts filled in.
               List<FindResponse> searchResults = this.peerAssociation.database.findObjects(this.peerAssociation,
                                                                                            presentationContextId,
                                                                                            messageId,
                                                                                            this.peerAssociation.commandMessage,
                                                                                            queryObject);
               int size = searchResults.size();
               instancesRemaining = size;
               // A single response that is not CONTINUING is a complete answer in itself, such as
               // a lone success or error status. It is sent as is, with no counts set. An empty
               // list takes the else branch, skips the loop and sends SUCCESS with all counts at
               // 0.
               if (size == 1 &&
                   DCMStatus.fromDataset(searchResults.get(0)) != DCMStatus.CONTINUING)
               {
                  response = searchResults.get(0);
               }
               else
               {
                  for (FindResponse find : searchResults)
                  {
                     // first, check for cancellation
                     if (this.isCancelled())
                     {
                        // On cancellation, a CANCELLED response without counts is written and
                        // run() returns, so no summary response follows and the rest of the
                        // results are never sent.
                        response = new FindResponse(this.peerAssociation,
                                                    presentationContextId,
                                                    messageId,
                                                    null,
                                                    DCMStatus.CANCELLED,
                                                    "C-CANCEL-FIND-RQ was received");
                        response.writeTo(this.peerAssociation);
                        return;
                     }

                     // now try to write the response object(s)
                     instancesCompleted++;
                     // Counts are set before the write, so each response already counts itself as
                     // completed. With 3 results, the first one carries remaining 2 and completed
                     // 1.
                     instancesRemaining--;
                     find.setSubOperationCounts(instancesRemaining,
                                                instancesCompleted,
                                                instancesFailed,
                                                instancesWarning);

                     try
                     {
                        find.writeTo(this.peerAssociation);
                     }
                     catch (DicomDataException e)
                     {
                        // A failed write is moved from completed to failed, but the failed
                        // response itself had already been given the old counts. With 3 results
                        // and the second write failing, the loop ends with remaining 0, completed
                        // 2, failed 1, and the status becomes COMPLETE_WITH_FAILURES_OR_WARNINGS.
                        instancesCompleted--;
                        instancesFailed++;
                        errMsg = e.getMessage();
                     }
                     catch (OutOfMemoryError e)
                     {
                        // Running out of memory on one response is counted as a failure, so the
                        // loop goes on with the next result.
                        instancesCompleted--;
                        instancesFailed++;
                        errMsg = "out of memory";
                     }
                  }

                  // set the overall status
                  if (instancesFailed > 0)
                     status = DCMStatus.COMPLETE_WITH_FAILURES_OR_WARNINGS;

                  // The summary response carries no data set, only the overall status, the last
                  // error message and the final counts.
                  response = new FindResponse(this.peerAssociation,
                                              presentationContextId,
                                              messageId,
                                              null,
                                              status,
                                              errMsg);
                  response.setSubOperationCounts(instancesRemaining,
                                                 instancesCompleted,
                                                 instancesFailed,
                                                 instancesWarning);
               }
            }
            break;
            case C_GET_RQ:
            {
               // Unlike C-FIND, the results come from this thread's own association's database and
               // command message, while responses still go to the peer.
               List<GetResponse> searchResults = this.association.database.getObjects(this.peerAssociation,
                                                                                      presentationContextId,
                                                                                      messageId,
                                                                                      association.commandMessage,
                                                                                      queryObject);
               int size = searchResults.size();
               instancesRemaining = size;
               // As with C-FIND, a single non-CONTINUING response is sent unchanged, and an empty
               // list gives a SUCCESS summary with zero counts.
               if (searchResults.size() == 1 &&
                   DCMStatus.fromDataset(searchResults.get(0)) != DCMStatus.CONTINUING)
                  response = searchResults.get(0);
               else
               {
                  for (GetResponse get : searchResults)
                  {
                     // first, check for cancellation
                     if (this.isCancelled())
                     {
                        // Cancellation sends a CANCELLED response and stops without a summary,
                        // leaving the remaining results unsent.
                        response = new GetResponse(this.peerAssociation,
                                                   presentationContextId,
                                                   messageId,
                                                   null,
                                                   DCMStatus.CANCELLED,
                                                   "C-CANCEL-GET-RQ was received");
                        response.writeTo(this.peerAssociation);
                        return;
                     }

                     // now try to write the response object(s)
                     instancesCompleted++;
                     instancesRemaining--;
                     get.setSubOperationCounts(instancesRemaining,
                                               instancesCompleted,
                                               instancesFailed,
                                               instancesWarning);

                     try
                     {
                        // Write failures are counted exactly as in the C-FIND branch, by moving
                        // one from completed to failed.
                        get.writeTo(this.peerAssociation);
                     }
                     catch (DicomDataException e)
                     {
                        instancesCompleted--;
                        instancesFailed++;
                        errMsg = e.getMessage();
                     }
                     catch (OutOfMemoryError e)
                     {
                        instancesCompleted--;
                        instancesFailed++;
                        errMsg = "out of memory";
                     }
                  }

                  // set the overall status
                  if (instancesFailed > 0)
                     status = DCMStatus.COMPLETE_WITH_FAILURES_OR_WARNINGS;

                  response = new GetResponse(this.peerAssociation,
                                             presentationContextId,
                                             messageId,
                                             null,
                                             status,
                                             errMsg);
                  response.setSubOperationCounts(instancesRemaining,
                                                 instancesCompleted,
                                                 instancesFailed,
                                                 instancesWarning);
               }
            }
            break;
            case C_MOVE_RQ:
            {
               // Each MoveResponse here also carries the work of the move itself, which is started
               // by executeMove() below.
               List<MoveResponse> searchResults = this.association.database.moveObjects(this.peerAssociation,
                                                                                        presentationContextId,
                                                                                        messageId,
                                                                                        association.commandMessage,
                                                                                        queryObject);
               int size = searchResults.size();
               instancesRemaining = size;
               // A single non-CONTINUING result is sent as the whole reply, without running any
               // move.
               if (searchResults.size() == 1 &&
                   DCMStatus.fromDataset(searchResults.get(0)) != DCMStatus.CONTINUING)
                  response = searchResults.get(0);
               else
               {
                  for (MoveResponse move : searchResults)
                  {
                     // first, check for cancellation
                     if (this.isCancelled())
                     {
                        // The cancelled response has no destination node, just as the
                        // constructor's error response has none.
                        response = new MoveResponse(this.peerAssociation,
                                                    presentationContextId,
                                                    messageId,
                                                    null,
                                                    (DicomNode) null,
                                                    DCMStatus.CANCELLED,
                                                    "C-CANCEL-MOVE-RQ was received");
                        response.writeTo(this.peerAssociation);
                        return;
                     }

                     instancesCompleted++;
                     instancesRemaining--;
                     try
                     {
                        // The move runs before the counts are set. So unlike C-FIND and C-GET,
                        // each pending response already shows whether its own sub-operation
                        // failed.
                        move.executeMove(this.peerAssociation);
                     }
                     catch (AbstractDicomException e)
                     {
                        // A failed move is counted as failed but its response is still written, so
                        // the client sees every sub-operation.
                        instancesCompleted--;
                        instancesFailed++;
                        errMsg = e.getMessage();
                     }
                     move.setSubOperationCounts(instancesRemaining,
                                                instancesCompleted,
                                                instancesFailed,
                                                instancesWarning);

                     // A DicomDataException from this write is not caught in the loop: it leaves the
                     // switch and ends the run without a final response.
                     move.writeTo(this.peerAssociation);
                  }

                  // check for success:
                  if (instancesFailed > 0)
                     status = DCMStatus.COMPLETE_WITH_FAILURES_OR_WARNINGS;
                  // The summary is a MoveResponse with no data set and no destination, carrying
                  // the final counts.
                  response = new MoveResponse(this.peerAssociation,
                                              presentationContextId,
                                              messageId,
                                              null,
                                              (DicomNode) null,
                                              status,
                                              errMsg);
                  response.setSubOperationCounts(instancesRemaining,
                                                 instancesCompleted,
                                                 instancesFailed,
                                                 instancesWarning);
               }
            }
            break;
            default:
               // This branch is reached only for a command type other than the three handled
               // above. It still answers with a MoveResponse, whatever the request was.
               if (DicomDebug.servicesDebug)
                  DicomDebug.printDebug("DUL",
                                        "unexpected case in switch: " + commandType);

               // set the overall status
               if (instancesFailed > 0)
                  status = DCMStatus.COMPLETE_WITH_FAILURES_OR_WARNINGS;

               response = new MoveResponse(this.peerAssociation,
                                           presentationContextId,
                                           messageId,
                                           null,
                                           (DicomNode) null,
                                           status,
                                           "unexpected command: " + commandType);
               // The remaining count is 0 here because no results were fetched for an unknown
               // command.
               response.setSubOperationCounts(0,
                                              instancesCompleted,
                                              instancesFailed,
                                              instancesWarning);
               break;
         }

         // The summary is written only if one was built. A single prepared response that was
         // chosen above is sent here as well.
         if (response != null)
            response.writeTo(this.peerAssociation);
      }
      catch (DicomDataException e)
      {
         // A failed decode or write ends the run silently outside debug mode, and the client gets
         // no summary response.
         if (DicomDebug.servicesDebug)
            DicomDebug.printDebug("DUL", "ERROR: " + e.getMessage());
      }
      catch (AbstractDicomException e)
      {
         if (DicomDebug.servicesDebug)
            DicomDebug.printDebug("DUL", "ERROR: " + e.getMessage());
      }
   } // run method

} // class QueryRetrieveThread
