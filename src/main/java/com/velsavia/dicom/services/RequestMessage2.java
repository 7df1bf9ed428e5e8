package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DicomValueException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.Association;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.PresentationContext;

import java.util.Iterator;

/**
 * The default class for C-STORE, C-FIND, C-GET, C-MOVE and C-ECHO request messages.
 *
 */
public abstract class RequestMessage2 extends RequestMessage
{
  /**
   * Default value for the commandDataSetType element.
   */
  protected static final DicomElement commandDataSetType;

  /**
   * Priority element (MEDIUM, 0x0000) for the command set of C-FIND, C-GET and C-MOVE requests.
   */
  protected static final DicomElement priority;

  /**
   * Built once at class load and shared by every request; a failure here is turned into an
   * InternalError because the class cannot be used without this element.
   */
  static
  {
    try
    {
      commandDataSetType = new DicomElement(DicomTag.TAG_0000_0800, 0);
      priority = new DicomElement(DicomTag.TAG_0000_0700, 0);
    }
    catch (DicomException ex)
    {
      throw new InternalError("in RequestMessage<init>: " + ex.getMessage());
    }
  };

  /**
   * Static message ID counter.
   */
  private static int msg_counter = 0;

  /**
   * Protected constructor for use by sub-classes.
   *
   * @param association   the Association to which the opened channel belongs.
   * @param affectedUID   the UID of the affected Abstract Syntax.
   * @param commandDefn   the type of command, e.g. C-STORE_RQ.
   */
  RequestMessage2(Association association, Uid affectedUID, DicomElement commandDefn)
          throws DCMValueException, DCMDecodeException, DicomValueException
  {
    // The context ID starts at 0, and the check below relies on it staying 0 when no presentation
    // context matches.
    super((short)0);

    // find the presentation context ID for the affected UID:
    if (association.presentationContexts != null)
    {
      // The first presentation context whose abstract syntax matches the affected UID wins; later
      // matches are ignored.
      for (Iterator i = association.presentationContexts.iterator(); i.hasNext(); )
      {
        PresentationContext pc = (PresentationContext)i.next();
        if (pc.getAbstractSyntax().getUid().equals(affectedUID))
        {
          this.setContextId(pc.getVersion());
          break;
        }
      }
    }

    // Still 0 when the association has no presentation contexts or none matches, so the request is
    // refused before any command element is set.
    if (this.getContextId() == 0)
      throw new DicomValueException("request is not supported on local node");

    this.replaceElement(new DicomElement(DicomTag.TAG_0000_0002, affectedUID));
    this.replaceElement(commandDefn);

    // Message IDs come from one counter shared by all requests. After ID 65535 is issued the
    // counter reaches 65536 and is reset, so the next ID is 0 and IDs stay within 0..65535.
    int msgId;
    synchronized (RequestMessage2.class)
    {
      msgId = msg_counter++;
      if (msg_counter > 65535)
        msg_counter = 0;
    }
    this.replaceElement(new DicomElement(DicomTag.TAG_0000_0110, msgId));

    // no data set unless overridden in sub-class:
    this.setDataSet((DCMObject)null);

    return;
  }

  /**
   * Constructor for a RequestMessage2 already made from binary data.
   *
   * @param object the DCMObject from which the Request Message is to be constructed.
   */
  public RequestMessage2(DCMObject object)
  {
    super(object);
  }

  /**
   * Constructs a request message for the given UID.
   * As there is a dependency on the type of UID, the other parameters have to be passed in.
   */
  public static RequestMessage2 createRequest(Association association, Uid requestUID, String originatorAETitle, Integer msgID, DicomNode moveDestNode, DCMObject dataSet)
          throws DCMValueException, DCMDecodeException, DicomDataException, DicomValueException
  {
    // The query/retrieve UIDs are checked before isPrivateStorage(), and any UID not listed ends in a
    // DicomDataException. Each branch uses only some arguments: originatorAETitle and msgID go
    // only to C-STORE, moveDestNode only to C-MOVE, and dataSet is not used for C-ECHO.
    if (requestUID.equals(Uid.patientRootQrFind) ||
            requestUID.equals(Uid.studyRootQrFind) ||
            requestUID.equals(Uid.patientStudyOnlyQrFind))
      return new FindRequest(association, requestUID, dataSet);
    else if (requestUID.equals(Uid.patientRootQrGet) ||
            requestUID.equals(Uid.studyRootQrGet) ||
            requestUID.equals(Uid.patientStudyOnlyQrGet))
      return new GetRequest(association, requestUID, dataSet);
    else if (requestUID.equals(Uid.patientRootQrMove) ||
            requestUID.equals(Uid.studyRootQrMove) ||
            requestUID.equals(Uid.patientStudyOnlyQrMove))
      return new MoveRequest(association, requestUID, dataSet, moveDestNode);
    else if (requestUID.isPrivateStorage())
    {
      return new StoreRequest(association, requestUID, originatorAETitle, msgID, dataSet);
    }
    else if (requestUID.equals(Uid.verificationSopClass))
      return new EchoRequest(association);
    else
      throw new DicomDataException("could not construct message for request "
              + requestUID.toString() + " (" + requestUID.getDescription() + ")");
  }

}

// end of class RequestMessage2
