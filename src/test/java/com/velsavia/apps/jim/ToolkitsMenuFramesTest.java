package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.fail;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.Component;
import java.awt.Window;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With an image shown, each item of the viewer's Toolkits and Process menus (the tools menus) opens
 * its tool window. The ROI toolkit, ROI propagation, cardiac analysis, 3-D viewer and DTI analysis
 * items have tests of their own. The Movie item first asks (modally) whether to view the current
 * image as a movie, and Preferences is a modal dialog: the test answers and closes them.
 */
class ToolkitsMenuFramesTest
{
	/** Menu item text and the simple class name of the window it opens. */
	private static final String[][] ITEMS = {
		{MainDisplayFrame.BRAIN_FINDER_TEXT, "BrainFinderFrame"},
		{MainDisplayFrame.BRAIN_FOLLOW_UP_TEXT, "BrainFollowUpFrame"},
		{MainDisplayFrame.BRAIN_ATROPHY_TEXT, "BrainAtrophyFrame"},
		{MainDisplayFrame.CORD_FINDER_TEXT, "CordFinderFrame"},
		{MainDisplayFrame.CORD_FOLLOW_UP_TEXT, "CordFollowUpFrame"},
		{MainDisplayFrame.PERFUSION_TEXT, "PerfusionAnalysisFrame"},
		{MainDisplayFrame.DCE_TEXT, "DCEMRIFrame"},
		{MainDisplayFrame.QFAT_TEXT, "QFatFrame"},
		{MainDisplayFrame.MOVIE_TEXT, "MovieFrame"},
		{"Preferences ...", "PreferencesDialog"},
		{MainDisplayFrame.PARTICLE_TEXT, "ParticleAnalysisFrame"},
		{MainDisplayFrame.FUZZY_TEXT, "FuzzyConnectorFrame"},
		{MainDisplayFrame.MASKER_TEXT, "ImageMaskingFrame"},
		{MainDisplayFrame.ALGEBRA_TEXT, "AlgebraFrame"},
		{MainDisplayFrame.FITTER_TEXT, "ImageFitterFrame"},
		{MainDisplayFrame.SYNTHESISER_TEXT, "ImageSynthesisFrame"},
		{MainDisplayFrame.UNIFORMITY_TEXT, "BiasFieldCorrectionFrame"},
		{MainDisplayFrame.REGISTRATION_TEXT, "ImageRegistrationFrame"},
		{MainDisplayFrame.TIME_SERIES_TEXT, "TimeSeriesRegisterFrame"},
		{MainDisplayFrame.DYNAMIC_TEXT, "DynamicAnalysisFrame"},
		{MainDisplayFrame.CEST_TEXT, "CestAnalysisFrame"},
		{MainDisplayFrame.MIP_TEXT, "MipFrame"},
	};

	@Test
	void eachItemOpensItsToolWindow(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)4, (short)4, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		final short[] pix = new short[32];
		for (int i = 0; i < pix.length; i++)
			pix[i] = (short)i;
		image.putPix(pix);
		final String fileName = image.write(dir.resolve("image").toString());
		image.close();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
			try
			{
				for (String[] item : ITEMS)
				{
					final JMenuItem menuItem = find(frame, item[0]);
					// clicked later, so that a modal window it opens does not block the test
					SwingUtilities.invokeLater(menuItem::doClick);
					if (item[0].equals(MainDisplayFrame.MOVIE_TEXT))
					{
						final JDialog question = waitFor(JDialog.class.getSimpleName(), item[0]);
						SwingUtilities.invokeAndWait(() ->
							ROIPropagationFrameTest.find(question, AbstractButton.class, "Yes").doClick());
					}
					final Window opened = waitFor(item[1], item[0]);
					SwingUtilities.invokeAndWait(opened::dispose);
				}
			}
			finally
			{
				SwingUtilities.invokeAndWait(() -> {
					for (Window window : Window.getWindows())
						window.dispose();
				});
			}
		});
	}

	/** Finds a menu item by its text in the Toolkits and Process menus. */
	private static JMenuItem find(final MainDisplayFrame frame, final String text)
	{
		for (JMenu menu : new JMenu[] {frame.toolkitsMenu, frame.processMenu})
			for (Component item : menu.getMenuComponents())
				if (item instanceof JMenuItem && ((JMenuItem)item).getText().equals(text))
					return (JMenuItem)item;
		return fail("no menu item " + text);
	}

	/**
	 * Waits for a window of a class to show; fails on an error message shown instead (a question
	 * dialog is taken when a JDialog is asked for).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Window> T waitFor(final String className, final String item) throws InterruptedException
	{
		while (true)
		{
			for (Window window : Window.getWindows())
			{
				if (!window.isShowing())
					continue;
				if (window.getClass().getSimpleName().equals(className))
					return (T)window;
				if (window instanceof JDialog && ROIPropagationFrameTest.find((JDialog)window, JOptionPane.class, null) != null)
				{
					final Object message = ROIPropagationFrameTest.find((JDialog)window, JOptionPane.class, null).getMessage();
					SwingUtilities.invokeLater(window::dispose);
					fail(item + " showed a message instead of its window: " + message);
				}
			}
			Thread.sleep(20);
		}
	}
}
