package com.velsavia.apps.cardiac;

import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.diffeoregister.CostFunction;
import com.velsavia.apps.diffeoregister.Diffeomorphism;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector2f;

/**
 * Registers a single-slice source image to a single-slice target image using a diffeomorphic registration,
 * and moves 2D (x,y) points using the resulting warp.
 */
class CardiacPointRegistrar
{
	/**
	 * Resample size for the registration (in x,y).
	 */
	private final static int RESAMPLE_SIZE = 128;

	/**
	 * Default scale passed to the registration.
	 */
	private final static float DEFAULT_SCALE = 1.0f;

	/**
	 * Unit pixel spacing (after resampling).
	 */
	private final static Float[] UNIT_PIXEL_SPACING =
	{
		1.0f,
		1.0f
	};

	/**
	 * Number of registration levels.
	 */
	private final static int REGISTRATION_LEVELS = 4;

	/**
	 * Maximum number of registration iterations.
	 */
	private final static int MAX_ITERATIONS = 512;

	/**
	 * Zero offset.
	 */
	private final static float ZERO_OFFSET = 0.0f;

	/**
	 * Unit scale.
	 */
	private final static float UNIT_SCALE = 1.0f;

	/**
	 * Perform a diffeomorphic registration between the two data sets, and move the 2D (x,y) points
	 * using the resulting warp.
	 *
	 * @param alignedEndoCentroid       the points to be moved; they are updated in place.
	 * @param intensityTarget           the intensity data of the target image for the registration.
	 * @param intensitySource           the intensity data of the source image for the registration.
	 * @param nCols                     the number of columns in both images
	 * @param nRows                     the number of rows in both images
	 * @param xPixelSize                the pixel size in the x direction.
	 * @param yPixelSize                the pixel size in the y direction.
	 * @param registrationWorker        a {@link MonitorWorker}, in order to check if the worker has been cancelled, during the method execution.
	 * @return the 2D displacements of each point, to allow transforming of other point-like data.
	 */
	@SneakyThrows
	static Vector2f[] registerPoints(final Point2f[] alignedEndoCentroid,
									 final float[] intensityTarget,
									 final float[] intensitySource,
									 final int nCols,
									 final int nRows,
									 final float xPixelSize,
									 final float yPixelSize,
									 final MonitorWorker registrationWorker)
	{
		// Both images are single-slice float images of nCols x nRows. Each intensity array must
		// therefore hold nCols*nRows values.
		try (final NIFTI2Image source = new NIFTI2Image(nCols, nRows, 1L, 1L, ANZPixFormat.FLOAT);
			 final NIFTI2Image target = new NIFTI2Image(nCols, nRows, 1L, 1L, ANZPixFormat.FLOAT))
		{
			target.putSlice(intensityTarget, 0);
			source.putSlice(intensitySource, 0);

			int[] resampleSize =
			{
				RESAMPLE_SIZE,
				RESAMPLE_SIZE
			};
			// Both images are resampled to a fixed 128 x 128 grid, so the registration cost does
			// not depend on the input matrix size.
			try (final WritableImage sourceRS = ImageUtils.reSample(source,
																	resampleSize,
																	InterpolationType.LINEAR,
																	SubSampleType.BY_AVERAGING,
																	(MonitorWorker)null,
																	false);
				 final WritableImage targetRS = ImageUtils.reSample(target,
																	resampleSize,
																	InterpolationType.LINEAR,
																	SubSampleType.BY_AVERAGING,
																	(MonitorWorker)null,
																	false))
			{
				// Unit spacing makes the deformation field come out in resampled-pixel units. The
				// scaling below relies on this.
				targetRS.setPixelSpacing(UNIT_PIXEL_SPACING);
				sourceRS.setPixelSpacing(UNIT_PIXEL_SPACING);
				final DiffeoRegisterWorker registrar =
						new DiffeoRegisterWorker(
												  sourceRS,
												  new ReadableImage[]
												  {
														  targetRS
												  },
												  false,
												  null,
												  null,
												  false,
												  null,
												  null,
												  true,
												  RESAMPLE_SIZE,
												  (Double)null,
												  REGISTRATION_LEVELS,
												  DEFAULT_SCALE,
												  UNIT_SCALE,
												  ZERO_OFFSET,
												  UNIT_PIXEL_SPACING[0],
												  0.001F,
												  InterpolationType.LINEAR,
												  false,
												  null,
												  false,
												  false,
												  null,
												  registrationWorker,
												  false,
												  (Integer)null,
												  false,
												  false,
												  false,
												  CostFunction.NORMALISED_CORRELATION,
												  MAX_ITERATIONS,
												  false,
												  false);
				// get() blocks until the registration finishes. A cancelled status becomes
				// CancelledException, and any other non-normal status becomes InternalError.
				registrar.execute();
				ExitStatus status = registrar.get();
				if (status != ExitStatus.NORMAL)
				{
					if (status == ExitStatus.CANCELLED_BY_USER)
						throw new CancelledException("cancelled");
					else
						throw new InternalError(registrar.errorMessage);
				}

				// get the deformation field
				try (WritableImage vectorFields = ImageUtils.getWritableImage(registrar.getVectorFields()))
				{

					// compensate for the resampling ...
					float xPixelSizeRS = (nCols * xPixelSize) / (float)resampleSize[0];
					// This gives the physical size of one resampled pixel. For example, 256 rows
					// of 1.2 mm pixels resampled to 128 gives 256*1.2/128 = 2.4 mm.
					float yPixelSizeRS = (nRows * yPixelSize) / (float)resampleSize[1];
					// now to correct the transform slices to take into account the difference in pixel size ...
					// for 2D, we have a 4-component per-pixel transform, in the order x1, y1, x2, y2 ...
					for (int component = 0; component < 2; component++)
					{
						// x component
						float[] transformxs = (float[])vectorFields.getSlice(component * 2);
						// Slices 0 and 2 hold x displacements and are scaled by the x size. Slices
						// 1 and 3 hold y displacements and are scaled by the y size.
						PixelDataType.FLOAT.scale(transformxs, xPixelSizeRS);
						vectorFields.putSlice(transformxs, component * 2);
						// y component
						float[] transformys = (float[])vectorFields.getSlice(component * 2 + 1);
						PixelDataType.FLOAT.scale(transformys, yPixelSizeRS);
						vectorFields.putSlice(transformys, component * 2 + 1);
					}
					// The multiply and divide by the resample size cancel, so the spacing equals
					// xPixelSizeRS and yPixelSizeRS.
					Float[] pixSpacing = new Float[]
					{
							(xPixelSizeRS * (float)resampleSize[0]) / resampleSize[0],
							(yPixelSizeRS * (float)resampleSize[1]) / resampleSize[1]
					};
					vectorFields.setPixelSpacing(pixSpacing);
					// now create the transformer
					int[] slices =
					{
						0
					};
					// readVectorFields yields at least two transformers here, and both are used
					// below.
					Diffeomorphism[] transformers = Diffeomorphism.readVectorFields(vectorFields, slices, false);

					Vector2f[] translations = new Vector2f[alignedEndoCentroid.length];

					for (int i = 0; i < alignedEndoCentroid.length; i++)
					{
						Point3f point = new Point3f(alignedEndoCentroid[i].x, alignedEndoCentroid[i].y, ZERO_OFFSET);
						// The point goes through transformer 1, then transformer 0 applied to that
						// result. Swapping the order or the argument pairs changes the composed
						// movement.
						Point3f pointx1 = transformers[1].integratePoint(0.0f, 0.5f, 2, point);
						Point3f pointx2 = transformers[0].integratePoint(0.5f, 0.0f, 2, pointx1);

						// The displacement must be taken before the point is overwritten on the
						// next line.
						translations[i] = new Vector2f(pointx2.x - alignedEndoCentroid[i].x,
													   pointx2.y - alignedEndoCentroid[i].y);
						alignedEndoCentroid[i].set(pointx2.x, pointx2.y);
					}

					return translations;
				} // vectorFields
			} // source and target (resampled)
		} catch (InvalidArgumentException | InvalidImageException | IOException | ExecutionException e)
		{
			// Checked failures are rethrown as InternalError. @SneakyThrows lets
			// CancelledException escape without a throws clause.
			throw new InternalError(e.getMessage(), e);
		}
		catch (CancellationException e)
		{
			// Cancellation or interruption of the registration worker is reported as a user
			// cancel.
			throw new CancelledException();
		} catch (InterruptedException e)
		{
			throw new CancelledException("interrupted");
		} // source and target
	} // registerPoints()
}
