package com.velsavia.apps.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.DicomSocket;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.dicom.services.RetrieveImageHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryRetrieveMoveTest
{
	/**
	 * With C-MOVE chosen in the settings and the window's own storage listener saved as the internal
	 * storage node (a node the server knows), the query/retrieve window moves a selected series from
	 * a storage server on this machine into its storage folder when Retrieve is pressed.
	 */
	@Test
	void movesSelectedSeriesToOwnStorageListener(@TempDir final Path dataDir, @TempDir final Path dbDir,
												 @TempDir final Path outDir) throws Exception
	{
		QueryRetrieveGetTest.retrieveOneSeries(true, dataDir, dbDir, outDir, null);
	}

	/** Set when the socket below is closed. */
	private static final AtomicBoolean socketClosed = new AtomicBoolean();

	/**
	 * A C-MOVE of a series, made as CMoveWorker makes it, to a destination that the server knows but
	 * that is not listening: the move's sub-operation fails, which is reported, and the socket of
	 * the move is closed all the same.
	 */
	@Test
	void moveWithFailedSubOperationClosesItsSocket(@TempDir final Path dataDir, @TempDir final Path dbDir)
			throws Exception
	{
		final int port = freePort();
		final int dbPort = freePort();
		// the programs store these settings in the preferences; the user's settings are put back
		final Preferences dicomPrefs = Preferences.userRoot().node("/com/velsavia/dicom");
		final String savedUseCMove = dicomPrefs.get("useCMove", null);
		final String savedInternalNode = dicomPrefs.get("internalStorageServerNode", null);
		final File savedDataDirectory = StorageServer.getDataDirectory();
		final String savedDbName = DbManager.getDbName();
		final File savedDbDirectory = DbManager.getDbDirectory();
		final int savedDbPort = DbManager.getPort();
		final DicomNode absent = new DicomNode("TEST_ABSENT", InetAddress.getLoopbackAddress(), freePort(), "TEST_ABSENT");
		DicomSettings.setUseCMove(true);
		DicomSettings.setInternalStorageServerNode(absent);
		final ConvertThread server = new ConvertThread("TEST_SCP", port, 1000, dataDir.toFile(),
													   true, "MOVETESTDB", dbDir.toFile(), Integer.valueOf(dbPort),
													   (RetrieveImageHandler) null, (JTextArea) null, false);
		server.start();
		try
		{
			final DicomNode node = new DicomNode("TEST_NODE", InetAddress.getLoopbackAddress(), port, "TEST_SCP");
			final DCMObject object = new DCMObject();
			object.setPatientName("Test^Patient");
			object.setPatientID("TP001");
			object.setModality(Modality.MAGNETIC_RESONANCE);
			object.replaceElement(new DicomElement(DicomTag.TAG_0008_0016, Uid.mrStorage));
			object.replaceElement(new DicomElement(DicomTag.TAG_0008_0018, new Uid("SOP Instance UID")));
			object.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, new Uid("Study Instance UID")));
			object.replaceElement(new DicomElement(DicomTag.TAG_0020_000E, new Uid("Series Instance UID")));
			final ImageSender sender = new ImageSender(object, "test.dcm", null, null, null, null, null,
													   node, "TEST_SCU", null, null, 10000, false);
			sender.run();
			assertNull(sender.getErrorMessage());

			// the series query of CMoveWorker
			final DCMObject query = new DCMObject();
			query.replaceElement(new DicomElement(DicomTag.TAG_0008_0052, "SERIES", (DicomCharacterSet[]) null));
			query.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, object.lookupElement(DicomTag.TAG_0020_000D).getUid()));
			query.replaceElement(new DicomElement(DicomTag.TAG_0020_000E, object.lookupElement(DicomTag.TAG_0020_000E).getUid()));
			socketClosed.set(false);
			final DicomDataException failure = assertThrows(DicomDataException.class, () ->
					new DicomSocket(node, 30000, "TEST_SCU", (String) null, (Integer) null, (File) null,
									(com.velsavia.dicom.services.RequestOwner) null, Uid.studyRootQrMove, query,
									absent, null, (PrintStream) null)
					{
						@Override
						public synchronized void close() throws IOException
						{
							socketClosed.set(true);
							super.close();
						}
					});
			assertEquals("1 sub-operations failed", failure.getMessage());
			assertTrue(socketClosed.get());
		}
		finally
		{
			server.stopRequested = true;
			server.join(10000);
			for (final String[] saved : new String[][] {{"useCMove", savedUseCMove}, {"internalStorageServerNode", savedInternalNode}})
				if (saved[1] != null)
					dicomPrefs.put(saved[0], saved[1]);
				else
					dicomPrefs.remove(saved[0]);
			StorageServer.setDataDirectory(savedDataDirectory);
			DbManager.setDbName(savedDbName);
			DbManager.setDbDirectory(savedDbDirectory);
			DbManager.setPort(savedDbPort);
		}
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket probe = new ServerSocket(0))
		{
			return probe.getLocalPort();
		}
	}
}
