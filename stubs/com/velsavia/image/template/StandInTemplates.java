package com.velsavia.image.template;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.jogamp.vecmath.Point3f;

/**
 * A stand-in for the brain template set, templates.jar, that TemplateImages and IcbmLabel load
 * from the class path. The maker's set (the ICBM 2009c images, the CerebrA atlas and the ICC mesh)
 * can't be had, so this writes a plain head in its place: nested ellipsoids of scalp, skull, CSF,
 * grey and white matter, with two lateral ventricles, putamens and pallidums, on one grid of
 * 48 x 56 x 48 voxels of 4 mm whose origin is at the image centre. Each entry has the name and
 * the form that the code reads: UNC float images, the atlas's label details as CSV, and the ICC
 * surface as a VRML IndexedFaceSet of a subdivided icosahedron.
 * <p>
 * Usage: StandInTemplates jarFileName
 */
public final class StandInTemplates
{
	/** The grid of every image: columns, rows and slices, and the voxel size in mm. */
	public static final int NC = 48, NR = 56, NS = 48;
	public static final float VOXEL = 4.0f;

	/** The tissues of the head. */
	public static final int OUTSIDE = 0, SCALP = 1, SKULL = 2, CSF = 3, GREY = 4, WHITE = 5,
							VENTRICLE = 6, PUTAMEN = 7, PALLIDUM = 8;

	/** The semi-axes of the intracranial cavity in mm (x, y, z). */
	public static final double ICC_X = 64, ICC_Y = 80, ICC_Z = 60;

	/** The intensity of each tissue in the T1-, T2- and PD-weighted images. */
	public static final float[] T1 = {0, 600, 60, 150, 450, 750, 150, 500, 600};
	private static final float[] T2 = {0, 400, 40, 1000, 600, 400, 1000, 550, 450};
	private static final float[] PD = {0, 600, 60, 900, 800, 650, 900, 780, 700};

	/** The atlas's regions: region k has the right label 2k + 1 (x &lt; 0) and the left label 2k + 2. */
	private static final String[] REGIONS = {"Lateral Ventricle", "Putamen", "Pallidum",
											 "Cerebral White Matter", "Superior Frontal", "Superior Parietal"};

	private StandInTemplates()
	{
	}

	/**
	 * Gets the tissue at a point of the head.
	 *
	 * @param x the position in mm from the centre, left to right.
	 * @param y the position in mm from the centre, front to back.
	 * @param z the position in mm from the centre, foot to head.
	 * @return the tissue.
	 */
	public static int tissueAt(final double x, final double y, final double z)
	{
		final double r = Math.sqrt(sq(x / ICC_X) + sq(y / ICC_Y) + sq(z / ICC_Z));  // 1 on the ICC surface
		if (r > 1.2)
			return OUTSIDE;
		if (r > 1.08)
			return SCALP;
		if (r > 1.0)
			return SKULL;
		if (r > 0.92)
			return CSF;
		if (r > 0.68)
			return GREY;
		final double ax = Math.abs(x);
		if (sq((ax - 12) / 7) + sq(y / 22) + sq((z - 8) / 9) <= 1.0)
			return VENTRICLE;
		if (sq((ax - 24) / 5) + sq((y + 4) / 11) + sq(z / 8) <= 1.0)
			return PUTAMEN;
		if (sq((ax - 17) / 4) + sq(y / 6) + sq((z + 2) / 5) <= 1.0)
			return PALLIDUM;
		return WHITE;
	}

	/**
	 * Gets the fraction of a cube about a point that each tissue fills, from 4 x 4 x 4 samples.
	 *
	 * @param x    the centre of the cube in mm, as for tissueAt.
	 * @param y    the centre of the cube in mm.
	 * @param z    the centre of the cube in mm.
	 * @param side the side of the cube in mm.
	 * @return the fraction of each tissue.
	 */
	public static float[] fractionsAt(final double x, final double y, final double z, final double side)
	{
		final float[] fractions = new float[PALLIDUM + 1];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++)
					fractions[tissueAt(x + (i - 1.5) * side / 4, y + (j - 1.5) * side / 4, z + (k - 1.5) * side / 4)] += 1 / 64.0f;
		return fractions;
	}

	public static void main(final String[] args) throws Exception
	{
		final int n = NC * NR * NS;
		final float[][] images = new float[8][n];  // T1, T2, PD, grey, white, CSF, LV and the atlas's labels
		for (int s = 0, i = 0; s < NS; s++)
			for (int r = 0; r < NR; r++)
				for (int c = 0; c < NC; c++, i++)
				{
					final double x = (c + 0.5 - NC / 2.0) * VOXEL, y = (r + 0.5 - NR / 2.0) * VOXEL, z = (s + 0.5 - NS / 2.0) * VOXEL;
					final float[] voxel = fractionsAt(x, y, z, VOXEL);
					for (int t = 0; t <= PALLIDUM; t++)
					{
						images[0][i] += voxel[t] * T1[t];
						images[1][i] += voxel[t] * T2[t];
						images[2][i] += voxel[t] * PD[t];
					}
					// the probability maps are spread over two voxels, as an average of many heads is
					final float[] wide = fractionsAt(x, y, z, 2 * VOXEL);
					images[3][i] = wide[GREY] + wide[PUTAMEN] + wide[PALLIDUM];
					images[4][i] = wide[WHITE];
					images[5][i] = wide[CSF] + wide[VENTRICLE];
					images[6][i] = wide[VENTRICLE];
					final int tissue = tissueAt(x, y, z);
					final int region = (tissue == VENTRICLE) ? 0 : (tissue == PUTAMEN) ? 1 : (tissue == PALLIDUM) ? 2 :
									   (tissue == WHITE) ? 3 : (tissue == GREY) ? ((y > 0) ? 4 : 5) : -1;
					images[7][i] = (region < 0) ? 0 : 2 * region + ((x < 0) ? 1 : 2);
				}

		final String icbm = "ICBM2009c/mni_icbm152_";
		try (JarOutputStream jar = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(args[0]))))
		{
			final String[][] names = {{"T1", icbm + "t1_tal_nlin_asym_09c"}, {"T2"}, {"PD", "MSPD", icbm + "pd_tal_nlin_asym_09c"},
									  {"grey", icbm + "gm_tal_nlin_asym_09c"}, {"white", icbm + "wm_tal_nlin_asym_09c"},
									  {"csf", icbm + "csf_tal_nlin_asym_09c"}, {"lv", icbm + "lv_tal_nlin_asym_09c"},
									  {icbm + "CerebrA_tal_nlin_sym_09c"}};
			for (int image = 0; image < names.length; image++)
				for (String name : names[image])
				{
					jar.putNextEntry(new ZipEntry(name));
					writeImage(images[image], jar);
				}

			final StringBuilder labels = new StringBuilder("Mindboggle ID,Label Name,RH Label,LH Label,Notes,Dice Kappa\n");
			for (int region = 0; region < REGIONS.length; region++)
				labels.append(region + 1).append(',').append(REGIONS[region]).append(',').append(2 * region + 1).append(',')
					  .append(2 * region + 2).append(",stand-in,1.0\n");
			jar.putNextEntry(new ZipEntry("ICBM2009c/CerebrA_LabelDetails.csv"));
			jar.write(labels.toString().getBytes(StandardCharsets.US_ASCII));

			// the ICC surface, written directly: the VRML reader takes only this form
			final TessellatedSphere icc = TessellatedSphere.newInstance((float)ICC_X, (float)ICC_Y, (float)ICC_Z, new Point3f(), 1280);
			final Point3f[] points = new Point3f[icc.getVertexCount()];
			for (int i = 0; i < points.length; i++)
				points[i] = new Point3f();
			icc.getCoordinates(points);
			final StringBuilder mesh = new StringBuilder("Shape {\n geometry IndexedFaceSet {\n  coord Coordinate {\n   point [\n");
			for (Point3f p : points)
				mesh.append(String.format(Locale.US, "    %.3f %.3f %.3f,\n", p.x, p.y, p.z));
			mesh.append("   ]\n  }\n  coordIndex [\n");
			for (int i = 0; i < icc.getIndexCount(); i += 3)
				mesh.append("   ").append(icc.getCoordinateIndex(i)).append(' ').append(icc.getCoordinateIndex(i + 1)).append(' ')
					.append(icc.getCoordinateIndex(i + 2)).append(" -1\n");
			mesh.append("  ]\n }\n}\n");
			jar.putNextEntry(new ZipEntry("ICCMesh.wrl"));
			jar.write(mesh.toString().getBytes(StandardCharsets.US_ASCII));
		}
	}

	/**
	 * Writes a float image on the template grid as a UNC image.
	 */
	private static void writeImage(final float[] pixels, final OutputStream os) throws IOException, InvalidImageException
	{
		final UNCImage image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.FLOAT), 3, new int[]{NS, NR, NC});
		image.setPixelXSize(VOXEL);
		image.setPixelYSize(VOXEL);
		image.setPixelZSize(VOXEL);
		image.putPix(pixels, true);
		final BufferedOutputStream bos = new BufferedOutputStream(os);
		image.write(bos);
		bos.flush();
	}

	private static double sq(final double v)
	{
		return v * v;
	}
}
