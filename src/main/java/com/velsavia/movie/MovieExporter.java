package com.velsavia.movie;

import com.velsavia.util.CancelledException;
import com.velsavia.util.MessageShower;

import java.io.IOException;

import javax.media.protocol.FileTypeDescriptor;

/**
 * Interface to create movies
 */
public interface MovieExporter extends MessageShower
{
	/**
	 * Called to export a movie.
	 *
	 * @param movieType         movie type interface.
	 * @param loopContinuously  if true, loop the movie continuously.
	 * @param timeBetweenFrames time between frames in milliseconds.
	 * @param nFrames           number of frames to export.
	 * @param scale             scale to export.
	 * @throws CancelledException if the user cancels the export.
	 * @throws IOException        if there is an error writing the movie.
	 */
	void export(final FileTypeDescriptor movieType,
				final boolean loopContinuously,
				final int timeBetweenFrames,
				final Integer nFrames,
				final float scale)
		throws CancelledException, IOException;
}
