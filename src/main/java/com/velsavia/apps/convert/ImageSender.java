package com.velsavia.apps.convert;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.DicomSocket;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.JTextAreaOutputStream;
import com.velsavia.util.MessageShower;

import java.awt.Component;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.JTextArea;

/**
 * Thread that sends a DICOM image to a remote node as a background task.
 */
public class ImageSender extends CancellableThread
{
	private DicomNode remoteNode;
	private String remoteName;
	private final String moveDestination;
	private final Integer moveDestinationPort;	
	private int timeout;
	
	private Uid sopClassUid;
	private DCMObject dataSet;
	private final String fileName;	
	private PrintStream logStream;
	private final MessageShower messageShower; // for showing the results of the send
	/**
	 * Stays null unless run() catches a failure; read it only after the thread has finished.
	 */
	private String errorMessage = null; // will be non-null if an error occurred
	/**
	 * Stays NORMAL unless run() catches one of the handled failures.
	 */
	private ExitStatus exitStatus = ExitStatus.NORMAL;

	/**
	 * Constructor for sending a readable image.
	 *
	 * @param	image	the image to send.
	 * @param	remoteNode			the remote host to send the image to.
	 * @param	remoteName			the application entity title of the remote host.
	 * @param	timeout				the timeout for the local DicomService.
	 * @param	mainFrameTextArea	the text area when log output is to go, or null
	 *								if no logging is required.
	 * @param	logEnabled			true if logging to the text area is enabled
	 * @param	messageShower		the object which will receive status and error messages.
	 * @param	studyUid		passed on to the DCMImage; may be null.
	 */
	ImageSender(ReadableImage image,
				DicomNode remoteNode,
				String remoteName,
				int timeout,
				JTextArea mainFrameTextArea,
				boolean logEnabled,
				MessageShower messageShower,
				byte[] studyUid)
		throws InvalidArgumentException
	{
		this.setName(this.getClass().getSimpleName());
		try
		{
			// No tag overrides are applied here; the text area and study UID are passed on to the
			// DCMImage.
			this.dataSet = new DCMImage(image, true,
										mainFrameTextArea,
										(Modality)null,
										(BodyPart)null,
										(Laterality)null,
										(String)null,
										(String)null,
										(Date)null,
										(String)null,
										(Integer)null,
										(PatientPosition)null,
										(MostLikePlane)null,
										studyUid); 
			// logToConsole is false, so output goes to the text area only when one is given and
			// logEnabled is true; otherwise nothing is logged.
			this.prepare(remoteNode,
                         remoteName,
                         timeout,
                         mainFrameTextArea,
					     logEnabled,
						 studyUid,
                         false);
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		this.fileName = image.getSuggestedFileName();
		this.moveDestination = null;
		this.moveDestinationPort = null;
		// Only this constructor sets a message shower, so only sends built here report their
		// outcome through it.
		this.messageShower = messageShower;
	} // constructor

	/**
	 * Constructor for sending an image file.
	 *
	 * @param	fileName				the image file to send.
	 * @param	remoteNode				the remote host to send the image to.
	 * @param	remoteName				the application entity title of the remote host.
	 * @param	timeout					the timeout for the client DicomService.
	 * @param	modality				the image modality - override what's already in the image, or null if the modality 
	 *                                  should not be changed.
	 * @param	bodyPart				the body part - override what's already in the image, or null if the body part 
	 *                                  should not be changed.
	 * @param	laterality				the laterality - override what's already in the image, or null if the laterality
	 *                                   should not be changed.
	 * @param	patientName				the patient name - override what's already in the image, or null if the name 
	 *                                   should not be changed.
	 * @param	patientId				the patient ID - override what's already in the image, or null if the ID 
	 *                                   should not be changed.
	 * @param	patientBirthDate		the patient birth date - override what's already in the image, or null if the date  
	 *                                   should not be changed.
	 * @param	patientSex				the patient Sex - override what's already in the image, or null if the sex 
	 *                                   should not be changed.
	 * @param	instanceNumber			the instance number, or null if the instance number should not be changed.
	 * @param	patientPosition			the patient position, or null if the patient position should not be changed.
	 * @param	sliceOrientation		the most-like plane, or null if the slice orientation
	 *                                  should not be changed.
	 * @param	logEnabled				true if log output should go to the console
	 * @throws	InvalidImageException		if the file cannot be read as an image.
	 * @throws	InvalidArgumentException	if the file is not a valid image, or
	 *										if there is anything else wrong with the arguments.
	 */
	ImageSender(final String fileName,
				final DicomNode remoteNode,
				final String remoteName,
				final int timeout,
				final Modality modality,
				final BodyPart bodyPart,
				final Laterality laterality,
				final String patientName,
				final String patientId,
				final Date patientBirthDate,
				final String patientSex,
				final Integer instanceNumber,
				final PatientPosition patientPosition,
				final MostLikePlane sliceOrientation,
				final boolean logEnabled)
		throws InvalidArgumentException, InvalidImageException
	{
		this.setName(this.getClass().getSimpleName());

		// get the DICOM dataset and instance UID from the file
		ReadableImage image = null;
		// A file that cannot be read as an image goes back to the caller as such, and DicomSend
		// then tries it in the other formats.
		image = ImageUtils.getReadableImage(fileName);
		
		if (image != null)
		{
			try
			{
				// The overrides are applied while the DICOM image is built; null leaves the
				// existing value unchanged.
				this.dataSet = new DCMImage(image,
											true,
											(Component)null,
											modality,
											bodyPart,
											laterality,
											patientName,
											patientId,
											patientBirthDate,
											patientSex,
											instanceNumber,
											patientPosition,
											sliceOrientation,
											(byte[])null);
			}
			catch (InvalidImageException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}
			catch (IOException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}
		}

		// Reached with a null dataSet only when no image was returned for the file.
		if (this.dataSet == null)
			throw new InvalidArgumentException(fileName + " is not a valid image");
		
		// logEnabled is passed as logToConsole, so when true the output goes to System.out.
		this.prepare(remoteNode,
                     remoteName,
                     timeout,
                     null,
			    	 false,
                     null,
                     logEnabled);
		this.moveDestination = null;
		this.moveDestinationPort = null;
		this.fileName = fileName;
		// With no message shower, callers must read getErrorMessage() and getExitStatus() after
		// the thread ends.
		this.messageShower = null;
	} // constructor

	/**
	 * Constructor which is called only where the DicomDataSet has been created.
	 *
	 * @param   dataSet        the data set to send.
	 * @param	fileName	   the filename for error messages.
	 * @param	patientName	   the patient name to override existing, or null.
	 * @param	patientId	   the patient ID to override existing, or null.
	 * @param	modality	   the modality name to override existing, or null.
	 * @param	bodyPart	   the body part to override existing, or null.
	 * @param	laterality	   the laterality part to override existing, or null.
	 * @param	remoteNode	   the remote host to send the image to.
	 * @param	remoteName	   the application entity title of the remote host.
	 * @param	moveDestination
	 *							if not null, a MOVE destination for images that we send,
	 *							which may or may not have the same name as us.
	 * @param	moveDestinationPort
	 *							if moveDestination is to be set, this is used as the port
	 *							associated with it.
	 * @param   timeout        the timeout for the local DicomService.
	 * @param	logEnabled	   true if log output should go to the console
	 * @throws	InvalidArgumentException	if there is anything wrong with the arguments.
	 */
	public ImageSender(final DCMObject dataSet,
				final String fileName,
				final String patientName,
				final String patientId,
				final Modality modality,
				final BodyPart bodyPart,
				final Laterality laterality,
				final DicomNode remoteNode,
				final String remoteName,
				final String moveDestination,
				final Integer moveDestinationPort,
				final int timeout,
				final boolean logEnabled)
		throws InvalidArgumentException
	{
		this.setName(this.getClass().getSimpleName());

		// set the DICOM dataset
		this.dataSet = dataSet;

		// The overrides change the caller's dataSet object directly.
		if (patientName != null)
			this.dataSet.setPatientName(patientName);

		if (patientId != null)
			this.dataSet.setPatientID(patientId);

		if (modality != null)
			this.dataSet.setModality(modality);
			
		// Body part and laterality are applied only to a DCMImage; for other data sets they are
		// ignored without warning.
		try
		{
		if (bodyPart != null && this.dataSet instanceof DCMImage)
			((DCMImage)this.dataSet).setBodyPart(bodyPart);
				
		if (laterality != null && this.dataSet instanceof DCMImage)
			((DCMImage)this.dataSet).setLaterality(laterality);
		}
		catch (IOException e)
		{
			throw new InvalidArgumentException("could not set the body part or laterality: " + e.getMessage(), e);
		}

        // These checks run after the overrides, so an override can supply a missing name or ID; a
        // value that is only whitespace counts as missing.
        String localPatientName = this.dataSet.getPatientName();
        if (localPatientName == null || localPatientName.trim().length() == 0)
			throw new InvalidArgumentException("image does not have patient name set; cannot send");
		String localPatientId = this.dataSet.getPatientID();
        if (localPatientId == null || localPatientId.trim().length() == 0)
			throw new InvalidArgumentException("image does not have patient ID set; cannot send");
		if (this.dataSet.getModality() == null)
			throw new InvalidArgumentException("image does not have modality set; cannot send");

        // logEnabled is passed as logToConsole, so when true the output goes to System.out.
        this.prepare(remoteNode,
                     remoteName,
                     timeout,
                     null,
			    	 false,
                     null,
                     logEnabled);
		this.moveDestination = moveDestination;
		this.moveDestinationPort = moveDestinationPort;
		this.fileName = fileName;
		this.messageShower = null;
	} // constructor

	/**
	 * Prepare for sending.
	 * @param	remoteNode			the remote host to send the image to.
	 * @param	remoteName			the application entity title of the remote host.
	 * @param	timeout				the timeout for the local DicomService.
	 * @param	mainFrameTextArea	the text area when log output is to go, or null
	 *								if no logging to a text area is required.
	 * @param	logEnabled			true if logging to the text area is enabled
	 * @param	studyUid			not used here.
	 * @param	logToConsole		if true log to the console even if no logging to the mainFrame.
	 * @throws	InvalidArgumentException	if any problem with given parameters.
	 */
	private void prepare(final DicomNode remoteNode,
						final String remoteName,
						final int timeout,
						final JTextArea mainFrameTextArea,
						final boolean logEnabled,
						final byte[] studyUid,
						final boolean logToConsole)
			throws InvalidArgumentException
	{
		this.remoteNode = remoteNode;
		this.remoteName = remoteName;
		this.timeout = timeout;

		// A text area takes precedence over the console; if neither applies, logStream stays null
		// and all logging below is skipped.
		if (mainFrameTextArea != null && logEnabled)
			this.logStream = new PrintStream(new JTextAreaOutputStream(mainFrameTextArea));
		else if (logToConsole)
			this.logStream = System.out;

		// An explicit SOP Class UID in the data set takes precedence over one derived from the
		// modality.
		DicomElement sopClassElement = this.dataSet.lookupElement(DicomTag.TAG_0008_0016);
		if (sopClassElement != null)
		{
			try
			{
				this.sopClassUid = sopClassElement.getUid();
			}
			catch (DCMDecodeException ex)
			{
				this.sopClassUid = Uid.mrStorage;
				if (this.logStream != null)
					this.logStream.println("ERROR: could not get SOP Class UID (" +
										ex.getMessage() + ").");
				// A SOP Class UID that is present but cannot be decoded aborts construction
				// instead of falling back to the modality.
				throw new InvalidArgumentException(
										"invalid SOP class: " +
										sopClassElement.formatValue((DicomCharacterSet[])null));
			}
		}
		else
		{
			// no SOP Class UID present
			Modality modality = this.dataSet.getModality();
			// With no SOP class element and no modality, sopClassUid stays null and construction
			// fails below.
			if (modality != null)
				this.sopClassUid = modality.getPrimaryStorageUid();
		}
		
		if (this.sopClassUid == null)
			throw new InvalidArgumentException("could not determine SOP Class UID");

		// check that we have a SOP Instance UID
		DicomElement sopInstanceElement = this.dataSet.lookupElement(DicomTag.TAG_0008_0018);
		// A missing SOP Instance UID is generated and added to the data set, so the object being
		// sent is changed.
		if (sopInstanceElement == null)
		{
			// no SOP Instance UID present
			Uid uid = new Uid("SOP Instance UID");
			if (this.logStream != null)
				this.logStream.println("WARNING: SOP Instance UID not present; adding generated UID " + uid);
			try 
			{
				sopInstanceElement = new DicomElement(DicomTag.TAG_0008_0018, uid);
				this.dataSet.addElement(sopInstanceElement);
			}
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("could not generate UID: " + ex.getMessage());
			}
			catch (DCMValueException ex)
			{
				throw new InvalidArgumentException("could not generate UID: " + ex.getMessage());
			}
		}
		else
		{
			// check that we can retrieve the UID
			try 
			{
				// Decoded only to prove it is readable; the value itself is not used.
				sopInstanceElement.getUid();			
			}
			catch (DCMDecodeException ex)
			{
				throw new InvalidArgumentException("could not get SOP Instance UID from file: " +
												ex.getMessage(), ex);
			}
		}
	} // end of prepare();

	/**
	 * The thread run method, which we must implement.
     */
	@Override
	public void run()
	{
		if (this.logStream != null)
			this.logStream.println("Sending " + this.fileName + " ...");
		
		try
		{
			// Create a DICOM socket
			new DicomSocket(this.remoteNode,
							this.timeout,
							this.remoteName,
							this.moveDestination,
							this.moveDestinationPort,
							null,
							null,
							this.sopClassUid,
							this.dataSet,
							null,
							null,
							this.logStream);		
		} 
		catch (AbstractDicomException dicomException)
		{
			// Association failures are recorded as DICOM_FORMAT_ERROR.
			if (this.logStream != null)
				this.logStream.println("ERROR: " + dicomException.getMessage() + ".");
			this.errorMessage = dicomException.getMessage();
			this.exitStatus = ExitStatus.DICOM_FORMAT_ERROR;
		} 
		catch (IOException e)
		{
			if (this.logStream != null)
				this.logStream.println("ERROR: " + e.getMessage() + ".");
			this.errorMessage = e.getMessage();
			this.exitStatus = ExitStatus.IO_ERROR;
		}
		catch (OutOfMemoryError error)
		{
			if (this.logStream != null)
			{
				logStream.println("ERROR: not enough memory available to send this image.");
				logStream.println("ERROR: use option -Xmx to increase the memory available to the Java Virtual Machine.");
			}
			this.errorMessage = error.getMessage();
			this.exitStatus = ExitStatus.OUT_OF_MEMORY;
		}
		// Reports either the recorded error or success; the message shower is null except for
		// sends built from a ReadableImage.
		if (this.messageShower != null)
			if (this.exitStatus != ExitStatus.NORMAL)
				this.messageShower.showStatus(this.errorMessage != null ? this.errorMessage : "send failed");
			else
				this.messageShower.showStatus("send successful");
	} // run()

	public String getErrorMessage()
	{
		return this.errorMessage;
	}

	public ExitStatus getExitStatus()
	{
		return this.exitStatus;
	}

} // ImageSender class
