package com.velsavia.apps.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.VerifyWorker;
import com.velsavia.dicom.services.RetrieveImageHandler;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageServerEchoTest
{
	/**
	 * The storage server's worker, as StorageServer starts it on the command line (without a
	 * database), answers a DICOM Verify (C-ECHO) from a node on this machine.
	 */
	@Test
	void answersEchoFromLocalNode(@TempDir final Path dataDir) throws Exception
	{
		final int port;
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
		// the worker stores its data directory in the preferences; the user's setting is put back
		final File savedDataDirectory = StorageServer.getDataDirectory();
		final ConvertThread server = new ConvertThread("TEST_SCP", port, 1000, dataDir.toFile(),
													   false, (String) null, (File) null, (Integer) null,
													   (RetrieveImageHandler) null, (JTextArea) null, false);
		server.start();
		try
		{
			final DicomNode node = new DicomNode("TEST_NODE", InetAddress.getLoopbackAddress(), port, "TEST_SCP");
			final VerifyWorker verify = new VerifyWorker(null, node, "TEST_SCU");
			assertEquals(ExitStatus.NORMAL, verify.doInBackground());
		}
		finally
		{
			server.stopRequested = true;
			server.join(10000);
			StorageServer.setDataDirectory(savedDataDirectory);
		}
		assertFalse(server.isAlive());
	}
}
