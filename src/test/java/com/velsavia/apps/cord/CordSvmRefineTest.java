package com.velsavia.apps.cord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The refining path of the cord finder (its -refine option; the follow-up program's default): the
 * trainer, run in its own JVM with the working folder set to a temporary folder, learns the cord
 * centre from a cylinder image with centre markers on every slice and writes cord.svm; packed as
 * cord.jar on the class path of a second JVM, as the finder looks for it, the model moves markers
 * placed 2 pixels off the centre back onto the cylinder, so that every outline is centred on it; the
 * follow-up program, which refines by default, measures no change between two scans of the cylinder.
 */
class CordSvmRefineTest
{
	/** Runs this class's main in its own JVM in the given folder, with extra class-path entries. */
	private static String run(final Path dir, final String extraClassPath, final String... args) throws Exception
	{
		final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final List<String> command = new ArrayList<>(List.of(java, "-Djava.awt.headless=true", "-cp",
			System.getProperty("java.class.path") + extraClassPath, CordSvmRefineTest.class.getName()));
		command.addAll(List.of(args));
		final File output = dir.resolve("output.txt").toFile();
		final Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(output).start();
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		final String printed = Files.readString(output.toPath());
		assertEquals(0, process.exitValue(), printed);
		return printed;
	}

	/** train FOLDER, as the trainer's runTraining with another folder; or refine IMAGE MARKERS OUTPUT, as CordFinder -r. */
	public static void main(final String[] args) throws Exception
	{
		if (args[0].equals("train"))
		{
			new CordSvmTrainer2(new String[] {args[1]}, new String[] {".nii"}, true).train();
			return;
		}
		if (args[0].equals("followup"))
			try (ReadableImage image1 = ImageUtils.getReadableImage(args[1]);
				 ReadableImage image2 = ImageUtils.getReadableImage(args[2]))
			{
				// as CordFU's main by default (it refines): 8 mm diameter halved, 24 coefficients, order 8
				final CordFollowUpWorker worker = new CordFollowUpWorker(null, image1, image2, 8.0f / 2.0f, false, 24, 8,
																		 true, false, false, false, false, null, false, false);
				final ExitStatus status = worker.doInBackground();
				System.out.println(status + " " + worker.errorMessage);
				System.exit(status == ExitStatus.NORMAL ? 0 : 1);
			}
		try (ReadableImage input = ImageUtils.getReadableImage(args[1]))
		{
			final CordFinder3 finder = new CordFinder3(input, args[2], null, null, args[3], 8.0f / 2.0f, false,
													   24, 8, true, true, null, true);
			final ExitStatus status = finder.doInBackground();
			System.out.println(status + " " + finder.errorMessage);
			System.exit(status == ExitStatus.NORMAL ? 0 : 1);
		}
	}

	static final short n = 20, nSlices = 6;
	static final double centre = 10.0;                                   // pixels, on both axes

	/** Writes a bright cylinder, 8 mm across with a 2 mm edge, centred on the image, and markers at (x, y) on every slice. */
	private static String writeCord(final Path dir, final double x, final double y, final String roiSuffix) throws Exception
	{
		final short[] pix = new short[n * n * nSlices];
		for (int s = 0, i = 0; s < nSlices; s++)
			for (int r = 0; r < n; r++)
				for (int c = 0; c < n; c++, i++)
					pix[i] = (short)(300 + 700 * Math.min(1.0, Math.max(0.0, (5.0 - Math.hypot(c + 0.5 - centre, r + 0.5 - centre)) / 2.0)));
		final NIFTIImage image = new NIFTIImage(n, n, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelSpacing(new Float[] {1.0f, 1.0f, 3.0f});
		image.putPix(pix);
		final String name = dir.resolve("cord").toString();
		image.write(name);
		image.close();
		final List<ROI> markers = new ArrayList<>();
		for (int slice = 0; slice < nSlices; slice++)
		{
			final Marker marker = new Marker(ROI.pixPosToMm(x, n, 1.0f), ROI.pixPosToMm(y, n, 1.0f));
			marker.setSlice(slice);
			markers.add(marker);
		}
		try (FileWriter writer = new FileWriter(name + roiSuffix))
		{
			ROI.write(markers, writer, name, null, n, n, 1.0f, 1.0f, PixelDataType.SHORT, null);
		}
		return name;
	}

	/** Trains the model in its own JVM and returns the jar that holds it. */
	private static Path trainModel(final Path dir) throws Exception
	{
		// training data: the cylinder image and, beside it, its centre on every slice as <name>_cord.roi
		final Path trainDir = Files.createDirectory(dir.resolve("training"));
		writeCord(trainDir, centre, centre, "_cord.roi");
		run(dir, "", "train", trainDir.toString());

		// pack the model as the finder loads it: entry cord.svm in a class-path jar named *cord.jar
		final Path jar = dir.resolve("cord.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile())))
		{
			out.putNextEntry(new ZipEntry("cord.svm"));
			out.write(Files.readAllBytes(dir.resolve("cord.svm")));
			out.closeEntry();
		}
		return jar;
	}

	@Test
	void theTrainedModelRefinesTheMarkers(@TempDir Path dir) throws Exception
	{
		final Path jar = trainModel(dir);

		// markers 2 pixels off the centre on both axes: unrefined, the outlines would follow them
		final Path caseDir = Files.createDirectory(dir.resolve("case"));
		final String name = writeCord(caseDir, centre + 2.0, centre - 2.0, ".roi");
		final String outputFile = caseDir.resolve("cordOutline.roi").toString();
		run(caseDir, File.pathSeparator + jar, "refine", name, name + ".roi", outputFile);

		assertTrue(new File(name + "_refined.roi").exists());
		final List<ROI> outlines;
		try (FileInputStream in = new FileInputStream(outputFile))
		{
			outlines = ROI.getROIs(in);
		}
		assertEquals(nSlices, outlines.size());
		for (ROI outline : outlines)
		{
			final Rectangle2D bounds = outline.getBoundingRectangle(n, n, 1.0f, 1.0f);
			assertEquals(centre, bounds.getCenterX(), 1.0, "slice " + outline.getSlice());
			assertEquals(centre, bounds.getCenterY(), 1.0, "slice " + outline.getSlice());
		}
	}

	@Test
	void theFollowUpRefinesByDefault(@TempDir Path dir) throws Exception
	{
		final Path jar = trainModel(dir);
		final String first = writeCord(Files.createDirectory(dir.resolve("baseline")), centre + 2.0, centre - 2.0, ".roi");
		final String second = writeCord(Files.createDirectory(dir.resolve("followup")), centre + 2.0, centre - 2.0, ".roi");
		final String printed = run(dir, File.pathSeparator + jar, "followup", first, second);
		final Matcher change = Pattern.compile("Cord volume change=(\\S+)%").matcher(printed);
		assertTrue(change.find(), printed);
		assertEquals(0.0, Double.parseDouble(change.group(1)), 1.0);
	}
}
