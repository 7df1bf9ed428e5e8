package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays a time series in the movie window, as the movie program does past its licence check: the
 * main movie frame loads the image named on the command line and, once started, steps through its
 * time frames, showing each one.
 */
class MovieFrameTest
{
	@Test
	void playsTheTimeFramesOfTheNamedImage(@TempDir Path dir) throws Exception
	{
		// one slice of 2x1 pixels at three times
		final NIFTIImage image = new NIFTIImage((short)2, (short)1, (short)1, (short)3, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(new short[] {1, 2, 3, 4, 5, 6});
		final String fileName = image.write(dir.resolve("movie").toString());
		image.close();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MovieFrame[] made = new MovieFrame[1];
			SwingUtilities.invokeAndWait(() ->
				made[0] = new MovieFrame((ImageDisplayFrame)null, null, false, null, new LinkedList<String>()));
			final MovieFrame frame = made[0];
			try
			{
				frame.loadFromPath(fileName, true, true, null);
				frame.setVisible(true);
				while (frame.isLoadInProgress())
					Thread.sleep(20);
				final ViewableImage movie = frame.getViewableImage();
				assertNotNull(movie, "no movie is shown");
				assertEquals(3, frame.getFrameCount());

				// once started, the movie moves on from its first frame, showing each frame's pixels
				SwingUtilities.invokeAndWait(frame.startButton::doClick);
				while (movie.getSelectedSlice() == 0)
					Thread.sleep(20);
				SwingUtilities.invokeAndWait(frame.stopButton::doClick);
				final int shown = movie.getSelectedSlice();
				assertEquals(frame.getCurrentFrame(), shown);
				final short[][] frames = {{2, 1}, {4, 3}, {6, 5}};   // radiological: left-right swapped
				assertArrayEquals(frames[shown], (short[])movie.getSlice(shown));
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}
}
