/*
 * Runs the anonymiser three ways and checks only what lands on disk or on screen. The first two
 * tests write a small image into a temporary folder, call AnonymiseWorker.doInBackground directly
 * on the test thread, then read the output back and compare the patient fields and pixels. The
 * third opens AnonymiserFrame and drives it through the Windows helpers, posting clicks to the
 * Swing event thread. It then checks the error message and that no file was added.
 */
package com.velsavia.apps.anonymise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.Windows;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Anonymises an image as the Anonymise program does past its licence check: the copy written to
 * the output folder carries the new patient name and the same pixels.
 */
class AnonymiseWorkerTest
{
	@Test
	void writesACopyWithTheNewPatientName(@TempDir Path dir) throws Exception
	{
		final File input = dir.resolve("in").toFile();
		input.mkdir();
		final short[] pixels = {1, 2, 3, 4};
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)1, (short)1,
												ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(pixels);
		// A name other than the one requested, so the check on the output shows the worker
		// replaced it.
		image.setPatientName("Smith^John");
		final String name = new File(input, "scan").toString();
		image.write(name);
		image.close();

		// The out folder is not created here, so the worker has to make it for listFiles below to
		// return an array.
		final File output = dir.resolve("out").toFile();
		// The worker gets the folder holding scan, not the file itself.
		final AnonymiseWorker worker = new AnonymiseWorker(new String[] {input.toString()},
														   "Anonymous", null, null, false,
														   null, null, null, false,
														   null, null, null, null, null, null, null,
														   null,      // no frame
														   false,     // keep private data
														   output.toString(),
														   false);    // not verbose
		// The worker's errorMessage becomes the failure text, so a non-NORMAL status shows why.
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		final File[] written = output.listFiles();
		// listFiles returns null if the worker never made the folder; the null check reports that
		// as this failure instead of an exception.
		assertTrue(written != null && written.length == 1, "one anonymised image expected");
		try (ReadableImage anonymised = ImageUtils.getReadableImage(written[0]))
		{
			assertEquals("Anonymous", anonymised.getPatientName());
			// The cast holds because the input was written as SHORT and the pixels are expected to
			// come back in that type.
			assertArrayEquals(pixels, (short[])anonymised.getPix());
		}
	}

	/**
	 * A DICOM file anonymised with the values that Anonymise passes on its command line is written,
	 * with the given patient name and ID; the other values go to their own fields, not to the
	 * descriptions or a UID.
	 */
	@Test
	void anonymisesADicomFile(@TempDir Path dir) throws Exception
	{
		final DCMImage image = DCMImage.newInstance(2, 2, 1, 1, PixelDataType.SHORT, Modality.MAGNETIC_RESONANCE,
													BodyPart.HEAD, Laterality.LEFT, "Smith^John", "ID-1",
													PatientPosition.HFS, null, "S1", 7, null, null);
		image.putSlice(new short[] {1, 2, 3, 4}, 0);
		image.setSeriesDescription("T1 axial");
		final String input = dir.resolve("a.dcm").toString();
		image.write(input);

		final File output = dir.resolve("out").toFile();
		final AnonymiseWorker worker = new AnonymiseWorker(new String[] {input}, "Anon^Person", "ANON-42", null, true,
														   "Anonymous address", "Anonymous ID", "Anonymous Acession No", true,
														   "Anonymous", "Anonymous address", "Anonymous institution",
														   "Anonymous address", "Anonymous department", "Anon Station",
														   "000-000-000-000", null, false, output.toString(), false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		// The anonymised copy keeps the input's file name inside the output folder.
		final File written = new File(output, "a.dcm");
		assertTrue(written.isFile(), "the anonymised image is written");
		try (DCMImage anonymised = DCMImage.getInstance(written))
		{
			assertEquals("Anon^Person", anonymised.getPatientName());
			assertEquals("ANON-42", anonymised.getPatientID());
			// The description is expected unchanged: none of the strings passed to the worker
			// replaces it.
			assertEquals("T1 axial", anonymised.getSeriesDescription());
		}
	}

	/**
	 * The window that Anonymise's main opens with no arguments, with "Specify the folder" ticked and
	 * the folder left empty, says so and writes nothing.
	 */
	@Test
	void theWindowAsksForTheFolderThatItIsToldToUse(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)1, (short)1,
												ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(new short[] {1, 2, 3, 4});
		// The path returned by write is the one handed to the file chooser, so it names the file
		// actually on disk.
		final String name = image.write(dir.resolve("scan").toString());
		image.close();

		// The body runs on a separate thread, so a dialog left waiting fails the test after 30 s
		// instead of hanging the build.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			final AtomicReference<AnonymiserFrame> frame = new AtomicReference<>();
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.set(new AnonymiserFrame());
					frame.get().setVisible(true);
				});
				// invokeLater, not invokeAndWait, so this thread is not held while the click is
				// handled and can go on to answer the chooser.
				SwingUtilities.invokeLater(() -> Windows.find(frame.get(), JButton.class, "Select File(s)").doClick());
				Windows.choose(new File(name));
				SwingUtilities.invokeAndWait(() -> {
					final JCheckBox specify = Windows.find(frame.get(), JCheckBox.class, "Specify the folder for the anonymised images");
					// doClick toggles the box, so clicking when it is already ticked would untick
					// it.
					if (!specify.isSelected())
						specify.doClick();
				});
				SwingUtilities.invokeLater(() -> Windows.find(frame.get(), JButton.class, "Anonymise").doClick());
				assertEquals("Error: folder for anonymised images: the folder is not set.", Windows.message());
				// The folder should still hold only the one file written at the top.
				assertEquals(1, dir.toFile().list().length, "nothing is written beside the input");
			}
			finally
			{
				// Closing in finally stops a window from a failed run staying open into later
				// tests.
				Windows.closeAll();
			}
		});
	}
}
