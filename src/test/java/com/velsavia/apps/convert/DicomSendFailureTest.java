package com.velsavia.apps.convert;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.services.RetrieveImageHandler;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sender that DicomSend creates reports a failed send (an error message and a status other than
 * NORMAL, the status DicomSend exits with) instead of hanging or claiming success.
 */
class DicomSendFailureTest
{
	private static int freePort() throws Exception
	{
		try (ServerSocket probe = new ServerSocket(0))
		{
			return probe.getLocalPort();
		}
	}

	/** Sends one object to the node as DicomSend does (start, then join) and checks that it failed. */
	private static String assertSendFails(final DicomNode node) throws Exception
	{
		final DCMObject object = new DCMObject();
		object.setPatientName("Test^Patient");
		object.setPatientID("TP001");
		object.setModality(Modality.MAGNETIC_RESONANCE);
		object.replaceElement(new DicomElement(DicomTag.TAG_0008_0016, Uid.mrStorage));
		object.replaceElement(new DicomElement(DicomTag.TAG_0008_0018, new Uid("SOP Instance UID")));
		final ImageSender sender = new ImageSender(object, "test.dcm", null, null, null, null, null,
												   node, "TEST_SCU", null, null, 5000, false);
		sender.start();
		sender.join(30000);
		assertFalse(sender.isAlive());
		assertNotNull(sender.getErrorMessage());
		assertNotEquals(ExitStatus.NORMAL, sender.getExitStatus());
		return sender.getErrorMessage();
	}

	@Test
	void sendToAPortWhereNothingListensFails() throws Exception
	{
		assertSendFails(new DicomNode("NOBODY", InetAddress.getLoopbackAddress(), freePort(), "NOBODY"));
	}

	@Test
	void sendToAServerUnderAnotherAeTitleIsRejected(@TempDir final Path dataDir) throws Exception
	{
		final int port = freePort();
		// the worker stores its data directory in the preferences; the user's setting is put back
		final File savedDataDirectory = StorageServer.getDataDirectory();
		final ConvertThread server = new ConvertThread("TEST_SCP", port, 1000, dataDir.toFile(),
													   false, (String) null, (File) null, (Integer) null,
													   (RetrieveImageHandler) null, (JTextArea) null, false);
		server.start();
		try
		{
			final String error = assertSendFails(new DicomNode("TEST_NODE", InetAddress.getLoopbackAddress(), port, "OTHER_SCP"));
			assertTrue(error.contains("rejected"), error);
		}
		finally
		{
			server.stopRequested = true;
			server.join(10000);
			StorageServer.setDataDirectory(savedDataDirectory);
		}
	}
}
