/*
 * Tests the query window's C-FIND against a real storage server started in-process on a free
 * loopback port, backed by a database on a second free port. One MR object is sent to it
 * synchronously with ImageSender. The window is then pointed at that server, and its find task is
 * awaited. The test thread reads the tree only inside invokeAndWait, so every Swing read happens
 * on the event thread. Two double-clicks on the study row expand it and then collapse it. The
 * preference and database settings that the server and window change are saved first and restored
 * in finally, whether the test passes or not.
 */
package com.velsavia.apps.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.dicom.services.RetrieveImageHandler;
import com.velsavia.imagedisplay.ImageViewer;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryRetrieveFindTest
{
	/**
	 * Port 0 makes the OS pick an unused port. The probe socket is closed by try-with-resources,
	 * which frees the port for the server to bind.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket probe = new ServerSocket(0))
		{
			return probe.getLocalPort();
		}
	}

	private static void doubleClickTheStudy(final QueryRetrieveFrame frame) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// Row 0 is the study, and the point one pixel inside its bounds lands on that row.
			final Rectangle study = frame.tree.getRowBounds(0);
			// Only a press is dispatched, with a click count of 2, so it stands for a double-click
			// without separate release or click events.
			frame.tree.dispatchEvent(new MouseEvent(frame.tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
													study.x + 1, study.y + 1, 2, false));
		});
	}

	/** Waits until the results tree shows the rows that the query's end shows. */
	private static void waitForRows(final QueryRetrieveFrame frame, final int expected) throws Exception
	{
		final int[] rows = new int[1];
		// Polls up to 200 times at 50 ms, about 10 s, and stops early once the count equals
		// expected. The assertion then reports the last count read.
		for (int wait = 0; wait < 200 && rows[0] != expected; wait++)
		{
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> rows[0] = frame.tree.getRowCount());
		}
		assertEquals(expected, rows[0]);
	}

	/**
	 * The query/retrieve window, querying (C-FIND) a storage server on this machine that holds
	 * one stored study, shows that study in its results tree.
	 */
	@Test
	void findsStudyHeldByStorageServer(@TempDir final Path dataDir, @TempDir final Path dbDir) throws Exception
	{
		final int port = freePort();
		// The second free port is for the database that the server is started with.
		final int dbPort = freePort();
		// the programs store these settings in the preferences; the user's settings are put back
		final Preferences queryRetrievePrefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/QueryRetrieve");
		// A missing preference comes back as null, so the finally block can remove the key instead
		// of writing back a value.
		final String savedRemoteNode = queryRetrievePrefs.get("remoteNode", null);
		final File savedDataDirectory = StorageServer.getDataDirectory();
		final String savedDbName = DbManager.getDbName();
		final File savedDbDirectory = DbManager.getDbDirectory();
		final int savedDbPort = DbManager.getPort();
		final ConvertThread server = new ConvertThread("TEST_SCP", port, 1000, dataDir.toFile(),
													   true, "QRTESTDB", dbDir.toFile(), Integer.valueOf(dbPort),
													   (RetrieveImageHandler) null, (JTextArea) null, false);
		server.start();
		try
		{
			final DicomNode node = new DicomNode("TEST_NODE", InetAddress.getLoopbackAddress(), port, "TEST_SCP");
			final DCMObject object = new DCMObject();
			object.setPatientName("Test^Patient");
			object.setPatientID("TP001");
			object.setModality(Modality.MAGNETIC_RESONANCE);
			// The four elements set the SOP Class, SOP Instance, Study Instance and Series
			// Instance UIDs, the identifiers a query at study and series level matches on.
			object.replaceElement(new DicomElement(DicomTag.TAG_0008_0016, Uid.mrStorage));
			object.replaceElement(new DicomElement(DicomTag.TAG_0008_0018, new Uid("SOP Instance UID")));
			object.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, new Uid("Study Instance UID")));
			object.replaceElement(new DicomElement(DicomTag.TAG_0020_000E, new Uid("Series Instance UID")));
			final ImageSender sender = new ImageSender(object, "test.dcm", null, null, null, null, null,
													   node, "TEST_SCU", null, null, 10000, false);
			// run is called directly, so the send completes on this thread before the window
			// queries.
			sender.run();
			assertNull(sender.getErrorMessage());

			final QueryRetrieveFrame[] frame = new QueryRetrieveFrame[1];
			SwingUtilities.invokeAndWait(() -> {
				frame[0] = QueryRetrieveFrame.getInstance((ImageViewer) null);
				frame[0].setAeTitle("TEST_SCU");
				frame[0].setRemoteNode(node);
				frame[0].doIt();
			});
			// Waits up to 30 s for the query started by doIt, so the tree can be read afterwards.
			frame[0].findTask.get(30, TimeUnit.SECONDS);
			final int[] studies = new int[1];
			SwingUtilities.invokeAndWait(() -> studies[0] = frame[0].rootNode.getChildCount());
			assertEquals(1, studies[0]);

			// a double-click on the study lists its series under it; a second one folds them away
			waitForRows(frame[0], 1);
			doubleClickTheStudy(frame[0]);
			// findTask is read only after the press has been dispatched, and get waits up to 30 s.
			frame[0].findTask.get(30, TimeUnit.SECONDS);
			waitForRows(frame[0], 2);    // the study and its series
			// No task wait follows the second double-click, because the row count is read straight
			// after it.
			doubleClickTheStudy(frame[0]);
			final int[] rows = new int[1];
			SwingUtilities.invokeAndWait(() -> rows[0] = frame[0].tree.getRowCount());
			assertEquals(1, rows[0]);    // the study alone
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
		finally
		{
			// Asks the server thread to stop, then waits at most 10 s for it to end.
			server.stopRequested = true;
			server.join(10000);
			if (savedRemoteNode != null)
				queryRetrievePrefs.put("remoteNode", savedRemoteNode);
			else
				queryRetrievePrefs.remove("remoteNode");
			StorageServer.setDataDirectory(savedDataDirectory);
			DbManager.setDbName(savedDbName);
			DbManager.setDbDirectory(savedDbDirectory);
			DbManager.setPort(savedDbPort);
		}
	}
}
