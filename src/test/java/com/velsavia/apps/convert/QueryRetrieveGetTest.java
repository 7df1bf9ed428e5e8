package com.velsavia.apps.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.dicom.services.RetrieveImageHandler;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.platform.ExitStatus;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryRetrieveGetTest
{
	private static int freePort() throws Exception
	{
		try (ServerSocket probe = new ServerSocket(0))
		{
			return probe.getLocalPort();
		}
	}

	private static void press(final JTree tree, final int row, final int clicks)
	{
		final Rectangle bounds = tree.getRowBounds(row);
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
										  bounds.x + 1, bounds.y + 1, clicks, false, MouseEvent.BUTTON1));
	}

	/** Waits until the window's query has ended and its result tree shows the given number of rows. */
	private static void awaitRows(final QueryRetrieveFrame frame, final int rows) throws Exception
	{
		frame.findTask.get(30, TimeUnit.SECONDS);
		final int[] shown = new int[1];
		for (int i = 0; i < 100 && shown[0] < rows; i++)
		{
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> shown[0] = frame.tree.getRowCount());
		}
		assertEquals(rows, shown[0], frame.statusText.getText());
	}

	/**
	 * The query/retrieve window, with a series that it found on a storage server on this machine
	 * selected, retrieves it (C-GET, the default) into its storage folder when Retrieve is pressed.
	 */
	@Test
	void retrievesSelectedSeriesIntoStorageFolder(@TempDir final Path dataDir, @TempDir final Path dbDir,
												 @TempDir final Path outDir) throws Exception
	{
		retrieveOneSeries(false, dataDir, dbDir, outDir, null);
	}

	/**
	 * With a log file chosen, the window's retrieve to its storage folder logs to it and leaves it
	 * closed: no handle on the log file stays open for the images received.
	 */
	@Test
	void retrieveWithLogFileLeavesNoLogFileOpen(@TempDir final Path dataDir, @TempDir final Path dbDir,
												 @TempDir final Path outDir, @TempDir final Path logDir) throws Exception
	{
		retrieveOneSeries(false, dataDir, dbDir, outDir, logDir.resolve("retrieve.log").toFile());
	}

	/**
	 * Stores one image on a storage server on this machine and retrieves its series through the
	 * query/retrieve window as a user does: by C-GET, or by C-MOVE to the window's own storage
	 * listener, saved as the internal storage node (a node the server knows). With a log file given,
	 * the window logs to it, and no handle on it is left open.
	 */
	static void retrieveOneSeries(final boolean move, final Path dataDir, final Path dbDir, final Path outDir,
								  final File logFile) throws Exception
	{
		final int port = freePort();
		final int dbPort = freePort();
		// the programs store these settings in the preferences; the user's settings are put back
		final Preferences queryRetrievePrefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/QueryRetrieve");
		final String savedRemoteNode = queryRetrievePrefs.get("remoteNode", null);
		final Preferences dicomPrefs = Preferences.userRoot().node("/com/velsavia/dicom");
		final String savedUseCMove = dicomPrefs.get("useCMove", null);
		final String savedUseExternal = dicomPrefs.get("useExternalStorageServer", null);
		final String savedInternalNode = dicomPrefs.get("internalStorageServerNode", null);
		final File savedDataDirectory = StorageServer.getDataDirectory();
		final String savedDbName = DbManager.getDbName();
		final File savedDbDirectory = DbManager.getDbDirectory();
		final int savedDbPort = DbManager.getPort();
		DicomSettings.setUseCMove(move);
		DicomSettings.setUseExternalStorageServer(false);
		DicomSettings.setInternalStorageServerNode(new DicomNode("TEST_LISTENER", InetAddress.getLoopbackAddress(),
																 freePort(), "TEST_MOVE_SCU"));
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
			object.replaceElement(new DicomElement(DicomTag.TAG_0008_0016, Uid.mrStorage));
			object.replaceElement(new DicomElement(DicomTag.TAG_0008_0018, new Uid("SOP Instance UID")));
			object.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, new Uid("Study Instance UID")));
			object.replaceElement(new DicomElement(DicomTag.TAG_0020_000E, new Uid("Series Instance UID")));
			final ImageSender sender = new ImageSender(object, "test.dcm", null, null, null, null, null,
													   node, "TEST_SCU", null, null, 10000, false);
			sender.run();
			assertNull(sender.getErrorMessage());

			final QueryRetrieveFrame[] frame = new QueryRetrieveFrame[1];
			SwingUtilities.invokeAndWait(() -> {
				frame[0] = QueryRetrieveFrame.getInstance((ImageViewer) null);
				frame[0].setAeTitle("TEST_SCU");
				frame[0].setRemoteNode(node);
				frame[0].setStorageDirectory(outDir.toFile());
				frame[0].logFile = logFile;
				frame[0].doIt();
			});
			awaitRows(frame[0], 1);
			// the user double-clicks the study (its series are queried), clicks the series, presses Retrieve
			SwingUtilities.invokeAndWait(() -> press(frame[0].tree, 0, 2));
			awaitRows(frame[0], 2);
			SwingUtilities.invokeAndWait(() -> {
				press(frame[0].tree, 1, 1);
				frame[0].retrieveButton.doClick();
			});
			assertEquals(ExitStatus.NORMAL, (move ? frame[0].retrieveTask : frame[0].singleRetrieveTask).get(30, TimeUnit.SECONDS));
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());

			final List<Path> files;
			try (Stream<Path> walk = Files.walk(outDir))
			{
				files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			}
			assertEquals(1, files.size(), files.toString());
			assertEquals("TP001", DCMObject.getInstance(files.get(0).toFile()).getPatientID());
			if (logFile != null)
			{
				final Path log = logFile.toPath().toRealPath();
				assertTrue(new String(Files.readAllBytes(log)).contains("Created image file"));
				try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd")))
				{
					assertEquals(0, handles.filter(handle -> {
						try
						{
							return Files.readSymbolicLink(handle).equals(log);
						}
						catch (IOException e)
						{
							return false;
						}
					}).count());
				}
			}
		}
		finally
		{
			CMoveWorker.stopStorageServer();
			server.stopRequested = true;
			server.join(10000);
			if (savedRemoteNode != null)
				queryRetrievePrefs.put("remoteNode", savedRemoteNode);
			else
				queryRetrievePrefs.remove("remoteNode");
			for (final String[] saved : new String[][] {{"useCMove", savedUseCMove},
					{"useExternalStorageServer", savedUseExternal}, {"internalStorageServerNode", savedInternalNode}})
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
}
