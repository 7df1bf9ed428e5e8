package com.velsavia.apps.mip;

import com.velsavia.image.ColourMapping;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.stream.IntStream;

import org.jogamp.vecmath.Vector3f;

/**
 * A thread to render a projection of the image volume.
 * <p>
 * Used by <code>MipRenderer</code>.
 * </p>
 *
 */
final class ProjectionThread extends Thread
{
	/**
	 * the ImagePanel for which the image is to be rendered.
	 */
	final ImagePanel callback;

	/**
	 * the projection view to render.
	 */
	final Projection projection;

	/**
	 * angular rotation of render (in radians) about the vertical axis.
	 */
	final float angle;

	/**
	 * true if slices beyond the point of maximum intensity are to have their intensity scaled down.
	 */
	final boolean clipSlices;

	/**
	 * true if front/posterior directions are to be flipped for the top
	 * projection
	 */
	final boolean flipTop;

	/**
	 * true if the shutters are not to be applied.
	 */
	final boolean noInterpolation;

	/**
	 * true if resolution is to be limited to reduce memory usage
	 */
	final boolean limitResolution;

	/**
	 * the colour mapping for the projection
	 */
	final ColourMapping colourMapping;

	/**
	 * true if voxel intensity is to be inverted
	 */
	final boolean invertIntensity;

	/**
	 * Image to use for storing the rendering.
	 */
	BufferedImage image;

	/**
	 * true if the calling thread has cancelled this one.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The MipRenderer being run in this thread
	 */
	final MipRenderer renderer;

	ProjectionThread(MipRenderer renderer,
					 final ImagePanel callback,
					 final Projection projection,
					 final float angle,
					 final boolean clipSlices,
					 final boolean flipTop,
					 final boolean noInterpolation,
					 final boolean limitResolution,
					 final ColourMapping colourMapping,
					 final boolean invertIntensity,
					 final BufferedImage image)
	{
		super();
		this.renderer = renderer;
		this.callback = callback;
		this.projection = projection;
		this.angle = angle;
		this.clipSlices = clipSlices;
		this.flipTop = flipTop;
		this.noInterpolation = noInterpolation;
		this.limitResolution = limitResolution;
		this.colourMapping = colourMapping;
		this.invertIntensity = invertIntensity;
		this.image = image;
	}

	/**
	 * To cancel a rendering thread.
	 */
	void cancel()
	{
		this.cancelled = true;
	} // end of cancel() method

	/**
	 * Run the thread - renders the image.
	 */
	@Override
	public void run()
	{
		float cosAngle = (float)Math.cos((double)this.angle);
		float sinAngle = (float)Math.sin((double)this.angle);
		int nSlices;
		Vector3f sliceStep;
		Vector3f rowStep;
		Vector3f columnStep;
		int nRows;
		int nCols;
		float length;
		switch (this.projection)
		{
			case FRONT:
				// in-plane pixel size set according to smaller of pixelXSize and pixelYSize
				length = this.renderer.pixelXSize < this.renderer.pixelYSize ? this.renderer.pixelXSize : this.renderer.pixelYSize;
				// The width uses the larger of width and depth so the volume still fits as it
				// turns about the vertical axis. For example, width 256, depth 128 and height 200
				// at length 1 give 256 by 200 pixels.
				nCols = Math.round(Math.max(this.renderer.physicalWidth, this.renderer.physicalDepth) / length);
				nRows = Math.round(this.renderer.physicalHeight / length);
				if (this.limitResolution)
				{
					// Each doubling of the pixel length roughly quarters the pixel count, until
					// the count is at most maxPixelCount. For example, 512 by 512 at 0.5 becomes
					// 256 by 256 at 1.
					while (nCols * nRows > MipRenderer.maxPixelCount)
					{
						length *= 2.0f;
						nCols = Math.round(Math.max(this.renderer.physicalWidth, this.renderer.physicalDepth) / length);
						nRows = Math.round(this.renderer.physicalHeight / length);
					}
				}
				nSlices = this.renderer.nSlices;
				columnStep = new Vector3f(length * cosAngle,
												  0.0f,
												  -length * sinAngle);
				rowStep = new Vector3f(0.0f,
											   length,
											   0.0f);
				sliceStep = new Vector3f(this.renderer.pixelZSize * sinAngle,
												 0.0f,
												 this.renderer.pixelZSize * cosAngle);
				break;

			case TOP:
				// vertical pixel size set according to smaller of pixelXSize and pixelZSize
				length = this.renderer.pixelXSize < this.renderer.pixelZSize ? this.renderer.pixelXSize : this.renderer.pixelZSize;
				nCols = Math.round(Math.max(this.renderer.physicalWidth, this.renderer.physicalHeight) / length);
				nRows = Math.round(this.renderer.physicalDepth / length);
				if (this.limitResolution)
				{
					while (nCols * nRows > MipRenderer.maxPixelCount)
					{
						length *= 2.0f;
						nCols = Math.round(Math.max(this.renderer.physicalWidth, this.renderer.physicalHeight) / length);
						nRows = Math.round(this.renderer.physicalDepth / length);
					}
				}
				// In the top view, rays run through the image rows.
				nSlices = this.renderer.nRows;
				columnStep = new Vector3f(length * cosAngle,
												  -length * sinAngle,
												  0.0f);
				rowStep = new Vector3f(0.0f,
											   0.0f,
											   -length);
				if (this.flipTop)
				{
					rowStep.scale(-1.0f);
				}
				sliceStep = new Vector3f(this.renderer.pixelYSize * sinAngle,
												 this.renderer.pixelYSize * cosAngle,
												 0.0f);
				break;

			default:
				throw new InternalError("invalid projection: " + this.projection);
		}

		// create the bitmap, if necessary
		if (this.image == null ||                                  // no bitmap set up
			this.colourMapping.cm != this.image.getColorModel() || // colour model is not as we want
			this.image.getWidth() != nCols ||                    // width wrong
			this.image.getHeight() != nRows)                     // height wrong
		{
			this.image = new BufferedImage(nCols, nRows, BufferedImage.TYPE_BYTE_INDEXED, this.colourMapping.cm);
		}

		// when limiting resolution, sample fewer points along the ray
		if (this.limitResolution)
			while (nSlices > MipRenderer.maxDepth)
			{
				// Halving the sample count while scaling the step by nSlices/half keeps the ray
				// length about the same. For example, 300 samples become 150 and then 75, at four
				// times the step.
				int half = nSlices / 2;
				sliceStep.scale((float)nSlices / (float)half);
				nSlices = half;
			}
		final int depth = nSlices;

		// offset vectors are components in 3D image space that are added to a start point to get to the 0,0 pixel of the image
		final Vector3f columnOffset = new Vector3f(columnStep);
		columnOffset.scale(-(float)(nCols - 1) / 2.0f);
		final Vector3f rowOffset = new Vector3f(rowStep);
		rowOffset.scale(-(float)(nRows - 1) / 2.0f);
		final Vector3f sliceOffset = new Vector3f(sliceStep);
		sliceOffset.scale(-(float)(depth - 1) / 2.0f);
		final int nSlots = this.colourMapping.getNSlots();
		final MipRenderer theRenderer = this.renderer;
		final int width = nCols;
		final int height = nRows;

		// Rows render in parallel, each writing only its own image line. Cancellation is checked
		// once per row, so rows already started still finish.
		IntStream.range(0, height).parallel()
				.forEach(
						row -> {
							if (this.cancelled)
								return;
							Vector3f colStart = new Vector3f(rowStep);
							colStart.scale(row);
							colStart.add(rowOffset);
							colStart.add(columnOffset);
							int[] rowPixels = new int[width];
							for (int col = 0; col < width; col++)
							{
								short px = theRenderer.sampleRay(colStart,
																		   sliceOffset,
																		   sliceStep,
																		   depth,
																		   this.noInterpolation,
																		   this.clipSlices,
																		   nSlots,
																		   this.invertIntensity);
								Color c = this.colourMapping.getColour(px);
								// The indexed image maps each packed RGB value back onto an entry
								// of its colour model.
								rowPixels[col] = (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
								colStart.add(columnStep);
							}
							this.image.setRGB(0, row, width, 1,
											  rowPixels, 0, 1);
						});

		// change the actual image if we've not been cancelled
		if (!this.cancelled && this.callback != null)
			this.callback.setImage(this.image);

	}

} // end of ProjectionThread class
