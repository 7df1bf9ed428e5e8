/*
 * Registers two 2D float images of the same size, then moves a set of points through the
 * deformation that the registration finds. The raw pixel arrays become two single-slice NIFTI2
 * images, which go to a DiffeoRegisterWorker. The worker runs and is waited on, and its vector
 * fields are read back as two diffeomorphisms. Each point is then carried through both of them.
 * The points array is updated in place, and the per-point displacements are also returned.
 */
package com.velsavia.apps.cardiac;

import com.velsavia.apps.diffeoregister.CostFunction;
import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.diffeoregister.Diffeomorphism;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2f;

/**
 * Class to register 2D points.
 * <p>
 * Uses the DiffeoRegister tool to register two 2D images of the same dimensions, then uses
 * the diffeomorphism resulting from this image registration to warp the set of points.
 */
class PointRegistration
{
	static private final int HISTOGRAM_BINS = 128;

	static private final int SAMPLING_ORDER = 2;

	static private final int MAX_ITERATIONS = 512;

	static private final float MIN_OFFSET = 0.0f;

	static private final float MAX_SCALE = 1.0f;


	/**
	 * Each data array fills one nCols by nRows slice. Cancellation, whether through the status or
	 * an interrupted wait, surfaces as CancelledException; other failures surface as
	 * InternalError.
	 */
	static Vector2f[] registerPoints(final Point2f[] points,
									 final float[] i1Data,
									 final float[] i2Data,
									 final int nCols,
									 final int nRows,
									 final float xPixSize,
									 final float yPixSize,
									 final MonitorWorker monitorWorker
									 )
	{
		try {
			// create NIFTI2Image from the data
			try (NIFTI2Image i1 = new NIFTI2Image(nCols,
										 nRows,
										 1L,
										 1L,
										 ANZPixFormat.FLOAT
								   );
				 NIFTI2Image i2 = new NIFTI2Image(nCols,
											nRows,
											1L,
											1L,
											ANZPixFormat.FLOAT
								   )) {
				// The image built from i2Data is passed as the registration's first argument, and
				// the one built from i1Data is passed in the array.
				i1.putSlice(i2Data, 0);
				i1.setPixelSpacing(new Float[]{xPixSize, yPixSize});
				i2.putSlice(i1Data, 0);
				i2.setPixelSpacing(new Float[]{xPixSize, yPixSize});

				// do the registration
				DiffeoRegisterWorker registration = new DiffeoRegisterWorker(i1,
																			 new ReadableImage[]{i2},
																			 false,
																			 null,
																			 null,
																			 false,
																			 null,
																			 null,
																			 true,
																			 HISTOGRAM_BINS,
																			 null,
																			 SAMPLING_ORDER,
																			 1.0,
																			 1.0,
																			 MIN_OFFSET,
																			 MAX_SCALE,
																			 0.001f,
																			 InterpolationType.LINEAR,
																			 false,
																			 null,
																			 false,
																			 false,
																			 null,
																			 monitorWorker,
																			 false,
																			 null,
																			 false,
																			 false,
																			 false,
																			 CostFunction.NORMALISED_CORRELATION,
																			 MAX_ITERATIONS,
																			 false,
																			 false
							);

				// execute the registration
				registration.execute();
				// execute starts the worker thread, and get waits for its status; a failure inside
				// the worker arrives here as an ExecutionException.
				ExitStatus status = registration.get(); // blocks until registration completes
				if (status != ExitStatus.NORMAL) {
					// A cancelled run is reported as cancellation; any other status other than
					// NORMAL becomes an InternalError that carries the worker's message.
					if (status == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException("cancelled");
					else
						throw new InternalError(registration.errorMessage);
				}
				try (ReadableImage vField = registration.getVectorFields()) {
					// extract the diffeomorphisms from the vector field image
					Diffeomorphism[] diffeos = Diffeomorphism.readVectorFields(vField, new int[1], false);

					// now warp the points
					Vector2f[] offsets = new Vector2f[points.length];
					for (int i = 0; i < points.length; i++) {
						Point3f pt = new Point3f(points[i].x, points[i].y, 0.0f);
						// Each point is lifted to z = 0 and integrated through diffeos[1] from 0
						// to 0.5, then through diffeos[0] from 0.5 back to 0.
						Point3f pt2 = diffeos[1].integratePoint(0.0f, 0.5f, 1, pt);
						pt2 = diffeos[0].integratePoint(0.5f, 0.0f, 1, pt2);
						// The offset is taken before points[i] is overwritten. For example,
						// (10,20) ending at (11.5,19) gives offset (1.5,-1), and the point becomes
						// (11.5,19).
						offsets[i] = new Vector2f(pt2.x - points[i].x, pt2.y - points[i].y);
						points[i].set(pt2.x, pt2.y);
					}
					return offsets;
				} // auto-close vField
			} // auto-close i1 and i2
			catch (InvalidArgumentException |
				   InvalidImageException |
				   IOException |
				   ExecutionException e)
			{
				// Checked failures are rethrown as InternalError, with the original kept as the
				// cause.
				throw new InternalError(e.getMessage(), e);
			}
		}
		catch (InterruptedException ie) {
			// An interrupted wait on get is treated as a cancellation.
			throw new CancelledException("interrupted");
		}
	} // registerPoints()

} // class PointRegistration
