package com.velsavia.apps.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.ExitStatus;

import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tracks a fibre from a seed marker through a diffusion-tensor image whose principal direction is
 * x everywhere, as the Tractography program does past its licence check with -W (write the tract
 * statistics): the one tract runs along x through the seed, with the tensor's FA along it; with a
 * target area (-t) only tracts that pass through it are kept.
 */
class FibreTrackerTest
{
	private static final short N_COLS = 11, N_ROWS = 7, N_SLICES = 3;

	@Test
	void tractFollowsThePrincipalDirectionFromTheSeed(@TempDir Path dir) throws Exception
	{
		final List<String> lines = this.track(dir, null);
		assertEquals(1, lines.stream().filter(l -> l.startsWith("# Tract length")).count(), String.join("\n", lines));
		// FA of eigenvalues 1.5, 0.3, 0.3
		final String meanFa = lines.get(0).replaceAll(".*mean FA=(\\S+).*", "$1");
		assertEquals(0.7698, Double.parseDouble(meanFa), 0.005, lines.get(0));
		final List<float[]> points = lines.stream().filter(l -> !l.startsWith("#") && !l.equals("&"))
			.map(l -> l.split(" ")).map(f -> new float[] {Float.parseFloat(f[0]), Float.parseFloat(f[1]), Float.parseFloat(f[2])})
			.collect(Collectors.toList());
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		for (float[] p : points)
		{
			assertEquals(0f, p[1], 0.01f);
			minX = Math.min(minX, p[0]);
			maxX = Math.max(maxX, p[0]);
		}
		assertTrue(minX < -3f && maxX > 3f, "tract spans x from " + minX + " to " + maxX);
	}

	@Test
	void onlyTractsThroughTheTargetAreaAreKept(@TempDir Path dir) throws Exception
	{
		// -t: a target on the tract's path keeps it; one beside the path discards it
		assertEquals(1, this.track(dir.resolve("on"), new RectangularROI(2.0, -1.0, 2.0, 2.0)).stream()
			.filter(l -> l.startsWith("# Tract length")).count());
		assertEquals(0, this.track(dir.resolve("off"), new RectangularROI(-2.0, 2.0, 4.0, 1.4)).stream()
			.filter(l -> l.startsWith("# Tract length")).count());
	}

	/**
	 * Tracking again with the tracts written to XML and appended (-w without -o) keeps the tract
	 * already in the file: the file then holds both runs' tracts.
	 */
	@Test
	void appendingKeepsTheTractsAlreadyInTheFile(@TempDir Path dir) throws Exception
	{
		this.track(dir, null, true);
		this.track(dir, null, true);
		try (InputStream xml = Files.newInputStream(dir.resolve("tracts.xml")))
		{
			assertEquals(2, FibreTractIo.readTracts(xml, null).size());
		}
	}

	/** Tracks from a marker at the centre of the middle slice; gives the lines of the statistics file. */
	private List<String> track(final Path dir, final ROI target) throws Exception
	{
		return this.track(dir, target, false);
	}

	/** As above; appendXml also writes the tracts to XML, appended to those already there. */
	private List<String> track(final Path dir, final ROI target, final boolean appendXml) throws Exception
	{
		Files.createDirectories(dir);
		final int n = N_COLS * N_ROWS * N_SLICES;
		// tensor components, volume after volume, in the order xx, xy, xz, yy, yz, zz
		final float[] components = {1.5e-3f, 0f, 0f, 0.3e-3f, 0f, 0.3e-3f};
		final float[] pixels = new float[6 * n];
		for (int k = 0; k < 6; k++)
			java.util.Arrays.fill(pixels, k * n, (k + 1) * n, components[k]);
		final NIFTIImage dt = new NIFTIImage(N_COLS, N_ROWS, N_SLICES, (short)6, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		dt.putPix(pixels);
		dt.setPixelXSize(1f);
		dt.setPixelYSize(1f);
		dt.setPixelZSize(1f);
		final String dtName = dt.write(dir.resolve("dt").toString());
		dt.close();

		// the seed ROI file: a marker at the centre (0 mm, 0 mm) of the middle slice
		final String seedFile = this.writeRoi(dir.resolve("seed.roi"), new Marker(0.0, 0.0), dtName);
		final String targetFile = target == null ? null : this.writeRoi(dir.resolve("target.roi"), target, dtName);

		final FibreTracker tracker = new FibreTracker(null, ImageUtils.getReadableImage(dtName), seedFile, targetFile,
													  0f, SeedReplicationFactor.DEFAULT, 0.15f, null,
													  PropagationAccuracy.DEFAULT, false, null, null, 0f,
													  false, false, false,     // no axis flips
													  appendXml, appendXml,    // tract XML, appended (or none)
													  true, true,              // write the tract statistics, afresh
													  1.0f, "tracts", false);
		assertEquals(ExitStatus.NORMAL, tracker.doInBackground(), tracker.errorMessage);
		return Files.readAllLines(dir.resolve("tracts.txt"));
	}

	private String writeRoi(final Path file, final ROI roi, final String imageName) throws Exception
	{
		roi.setSlice(1);
		try (Writer writer = new FileWriter(file.toFile()))
		{
			ROI.write(Collections.singletonList(roi), writer, imageName, null, N_COLS, N_ROWS, 1f, 1f, PixelDataType.FLOAT, null);
		}
		return file.toString();
	}
}
