package com.velsavia.geom3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jogamp.opengl.GL;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;

import com.velsavia.util.FileSelectionPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 3-D window, as the 3-D program opens it past its licence check: its OpenGL canvas is made,
 * a volume loaded through File > Load Orthogonal Planes is drawn in it, and File > Record cine
 * records what it shows to a movie file.
 */
class ImageDisplayFrame3DTest
{
	@Test
	void showsTheOrthogonalPlanesOfALoadedVolume(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)4, (short)4, (short)4, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		final short[] pix = new short[64];
		for (int i = 0; i < pix.length; i++)
			pix[i] = (short)(10 * i);
		image.putPix(pix);
		final String fileName = image.write(dir.resolve("volume").toString());
		image.close();

		assertTimeoutPreemptively(Duration.ofSeconds(50), () -> {
			final ImageDisplayFrame3D[] made = new ImageDisplayFrame3D[1];
			SwingUtilities.invokeAndWait(() -> {
				made[0] = new ImageDisplayFrame3D();
				made[0].setVisible(true);
			});
			final ImageDisplayFrame3D frame = made[0];
			try
			{
				final ImageDisplayCanvas3D canvas = frame.getCanvas3D();
				assertNotNull(canvas, "no OpenGL canvas");
				while (centrePixel(canvas) != 0)
					Thread.sleep(50);   // until the empty display is drawn, in black

				SwingUtilities.invokeAndWait(((JMenuItem)frame.getJMenuBar().getMenu(0).getMenuComponent(0))::doClick);
				final OrthoPlanesSelectionDialog dialog = (OrthoPlanesSelectionDialog)frame.imageSelectionDialogs.get(0);
				SwingUtilities.invokeAndWait(() -> dialog.inputImageSelectionPanel.setFile(new File(fileName)));
				while (canvas.geometryGenerators.isEmpty() || centrePixel(canvas) <= 0)
					Thread.sleep(50);   // until the volume is drawn (the timeout fails the test if never)
				SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
				assertEquals(0, canvas.geometryGenerators.size());
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	@Test
	void recordsACineOfTheDisplay(@TempDir Path dir) throws Exception
	{
		final File avi = dir.resolve("cine.avi").toFile();
		assertTimeoutPreemptively(Duration.ofSeconds(50), () -> {
			final ImageDisplayFrame3D[] made = new ImageDisplayFrame3D[1];
			SwingUtilities.invokeAndWait(() -> {
				made[0] = new ImageDisplayFrame3D();
				made[0].setVisible(true);
			});
			final ImageDisplayFrame3D frame = made[0];
			try
			{
				final ImageDisplayCanvas3D canvas = frame.getCanvas3D();
				assertNotNull(canvas, "no OpenGL canvas");
				// File > Record cine ..., AVI, a file name, then Record and, a little later, Save
				SwingUtilities.invokeAndWait(() -> {
					find(frame.getJMenuBar(), AbstractButton.class, "Record cine ...").doClick();
					final AbstractButton aviBox = find(frame.cineDialog, JCheckBox.class, "AVI");
					if (!aviBox.isSelected())
						aviBox.doClick();
					for (FileSelectionPanel panel : findAll(frame.cineDialog, FileSelectionPanel.class))
						if (panel.isVisible())
							panel.setFile(avi);
					find(frame.cineDialog, JToggleButton.class, "Record").doClick();
				});
				Thread.sleep(500);
				SwingUtilities.invokeAndWait(find(frame.cineDialog, JButton.class, "Save")::doClick);

				ByteBuffer header = ByteBuffer.allocate(0);
				while (header.limit() < 0x44 || header.getInt(4) + 8 != header.limit())   // the RIFF size is set last
				{
					Thread.sleep(100);
					if (avi.exists())
						header = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
				}
				assertTrue(header.getInt(0x30) > 0, "no frames recorded");
				assertEquals(canvas.getWidth(), header.getInt(0x40), "width");
				assertEquals(canvas.getHeight(), header.getInt(0x44), "height");
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	/** The surface of ROIs drawn on two adjacent slices (File > Load from ROIs) is not empty. */
	@Test
	void roiSurfaceOfTwoAdjacentSlices() throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)12, (short)12, (short)12, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelSpacing(new Float[]{1f, 1f, 1f});
		image.putPix(new float[12 * 12 * 12]);
		final List<ROI> rois = new ArrayList<>();
		for (int slice = 5; slice <= 6; slice++)
		{
			final RectangularROI roi = new RectangularROI(-3.0, -3.0, 6.0, 6.0);
			roi.setSlice(slice);
			rois.add(roi);
		}
		assertNotNull(IsoSurfaceGenerator.newInstance(null, image, rois, null, null, new Point3i(1, 1, 1), null).getIsoSurface());
	}

	/** A surface with fewer triangles than vertices (here a strip across a thin volume) is smoothed. */
	@Test
	void smoothsASurfaceOfFewerTrianglesThanVertices() throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)6, (short)2, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelSpacing(new Float[]{1f, 1f, 1f});
		final float[] pix = new float[24];
		for (int i = 0; i < pix.length; i++)
			pix[i] = i % 6;   // rises along x
		image.putPix(pix);
		final IsoSurfaceGenerator generator = new IsoSurfaceGenerator(image, null);
		generator.setLevel(2.5f, 1, null);
		assertTrue(generator.getIsoSurface().getIndexCount() / 3 < generator.getIsoSurface().getVertexCount());
	}

	/** Lines have no normals, so their OBJ faces name vertices only. */
	@Test
	void objOfLinesNamesNoNormals() throws Exception
	{
		final ByteArrayOutputStream obj = new ByteArrayOutputStream();
		try (IndexedLineArray lines = new IndexedLineArray(new Point3f[] {new Point3f(0f, 0f, 0f), new Point3f(1f, 1f, 1f)}, new int[] {0, 1}, Color.RED, 1f))
		{
			lines.writeModel(ThreeDModelType.OBJ, new PrintStream(obj, true));
		}
		assertEquals("f 1 2", obj.toString().lines().filter(line -> line.startsWith("f ")).findFirst().orElse("").trim());
	}

	/** The first component of a type in a container whose text is the given one (any, if null). */
	private static <T extends Component> T find(Container c, Class<T> type, String text)
	{
		for (T found : findAll(c, type))
			if (text == null || (found instanceof AbstractButton && text.equals(((AbstractButton)found).getText())))
				return found;
		return null;
	}

	private static <T extends Component> List<T> findAll(Container c, Class<T> type)
	{
		final List<T> all = new ArrayList<>();
		final Component[] children = c instanceof JMenu ? ((JMenu)c).getMenuComponents() : c.getComponents();
		for (Component child : children)
		{
			if (type.isInstance(child))
				all.add(type.cast(child));
			if (child instanceof Container)
				all.addAll(findAll((Container)child, type));
		}
		return all;
	}

	/**
	 * The colour that the canvas draws at its middle, where the three planes cross, read from its
	 * frame just drawn (-1 while it draws none). Not read from the screen: with no window manager
	 * (Xvfb) AWT may keep the frame at (0, 0) while X shows it centred, and a screen read there
	 * sees only the black around the planes.
	 */
	private static int centrePixel(ImageDisplayCanvas3D canvas)
	{
		final ByteBuffer rgb = ByteBuffer.allocateDirect(4);
		if (!canvas.invoke(true, drawable -> {
			drawable.getGL().glReadPixels(drawable.getSurfaceWidth() / 2, drawable.getSurfaceHeight() / 2, 1, 1, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, rgb);
			return true;
		}))
			return -1;
		return (rgb.get(0) & 0xff) << 16 | (rgb.get(1) & 0xff) << 8 | rgb.get(2) & 0xff;
	}
}
