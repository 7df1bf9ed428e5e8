package com.velsavia.apps.diffusion;

import com.velsavia.multisliceimage.Analyze.ANZImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.util.CancelledException;

import java.awt.Color;

/**
 * Fits the diffusion model to one row of voxel data.
 */
class VoxelFitThread
	extends Thread
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// member variables
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * The worker owning the thread.
	 */
	final DiffusionFitterWorker worker;

	/**
	 * The row of the data to process.
	 */
	private final int voxelOffset;
	
	/**
	 * The data.
	 */
	private final float[][] voxelData;
	
	/**
	 * The model used for the fit.
	 */
	private final DiffusionModel model;
	
	/**
	 * Diffusion tensor fit inputs.
	 */
	private final float[][] fitInputs;
	
	/**
	 * Parameter for the isotropic fit.
	 */
	private final float[] fitParamA;
	
	/**
	 * Isotropic diffusion image slice.
	 */
	private final float[] outputA;
	
	/**
	 * Anisotropy image slice.
	 */
	private final float[] outputB;
	
	/**
	 * Fractional anisotropy image slice.
	 */
	private final float[] outputC;
	
	/**
	 * Relative anisotropy image slice.
	 */
	private final float[] outputD;
	
	/**
	 * Volume ratio image slice.
	 */
	private final float[] outputE;
	
	/**
	 * Linearity image slice.
	 */
	private final float[] outputF;
	
	/**
	 * Planarity image slice.
	 */
	private final float[] outputG;
	

	/**
	 * Colour-coded image slice.
	 */
	private final byte[] colourBytes;
	
	/**
	 * The output number-of-volumes image.
	 */
	private final float[] numVolumes;
	
	/**
	 * Diffusion tensor Dxx component.
	 */
	private final float[] outputH;

	/**
	 * Diffusion tensor Dyy component.
	 */
	private final float[] outputI;

	/**
	 * Diffusion tensor Dzz component.
	 */
	private final float[] outputJ;
	
	/**
	 * The output sigma image.
	 */
	private final float[] outputK;
	

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// constructor
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Construct the thread.
	 * 
	 * @param worker the worker owning the thread.
	 * @param voxelOffset the row to process.
	 * @param voxelData the voxel data to use in the fit.
	 * @param model the model to use for the fit.
	 * @param fitInputs the inputs to the linear fit.
	 * @param fitParamA the isotropic fit parameter.
	 * @param outputA the image slice to write the fitted unweighted signal (M0) to.
	 * @param outputB the image slice to write the trace to.
	 * @param outputC the image slice to write the fractional anisotropy to.
	 * @param outputD the image slice to write the relative anisotropy to.
	 * @param outputE the image slice to write the axial diffusivity to.
	 * @param outputF the image slice to write the radial diffusivity to.
	 * @param colourBytes the image slice to write the colour (RGB) output to.
	 * @param outputG the image slice to write the diffusion tensor Dxx component to.
	 * @param numVolumes the image slice to write the diffusion tensor Dxy component to.
	 * @param outputH the image slice to write the diffusion tensor Dxz component to.
	 * @param outputI the image slice to write the diffusion tensor Dyy component to.
	 * @param outputJ the image slice to write the diffusion tensor Dyz component to.
	 * @param outputK the image slice to write the diffusion tensor Dzz component to.
	 */
	VoxelFitThread(final DiffusionFitterWorker worker,
		       final int voxelOffset,
		       final float[][] voxelData,
		       final DiffusionModel model,
		       final float[][] fitInputs,
		       final float[] fitParamA,
		       final float[] outputA,
		       final float[] outputB,
		       final float[] outputC,
		       final float[] outputD,
		       final float[] outputE,
		       final float[] outputF,
		       final byte[] colourBytes,
		       final float[] outputG,
		       final float[] numVolumes,
		       final float[] outputH,
		       final float[] outputI,
		       final float[] outputJ,
		       final float[] outputK)
	{
		super();
		this.worker = worker;
		this.setName(this.getClass().getSimpleName());
		this.voxelOffset = voxelOffset;
		this.voxelData = voxelData;
		this.model = model;
		this.fitInputs = fitInputs;
		this.fitParamA = fitParamA;
		this.outputA = outputA;
		this.outputB = outputB;
		this.outputC = outputC;
		this.outputD = outputD;
		this.outputE = outputE;
		this.outputF = outputF;
		this.colourBytes = colourBytes;
		this.outputG = outputG;
		this.numVolumes = numVolumes;
		this.outputH = outputH;
		this.outputI = outputI;
		this.outputJ = outputJ;
		this.outputK = outputK;
	}
	
	
	/**
	 * Process part of the data.
	 */
	@Override
	public void run()
	{
		
		// One buffer, sized to the number of valid matrices, is refilled for every voxel in the
		// row and passed to each fit.
		float[] data = new float[this.worker.nValidMatrices];
		// voxelData is indexed [volume][voxel], with voxels stored row by row. Row r starts at r *
		// nCols; for example, nCols 128 and row 3 cover voxels 384 to 511. Each thread writes only
		// its own row's voxels, so rows do not overlap.
		int voxel = voxelOffset * this.worker.nCols;
		try
		{
			for (int i = 0; i < this.worker.nCols; i++)
			{
				// is there any non-zero data?
				boolean haveData = false;
				// A voxel whose signals are all zero is not fitted and gets NullFit's values
				// instead.
				for (int j = 0; j < this.worker.nValidMatrices; j++)
				{
					data[j] = voxelData[j][voxel];
					if (data[j] != 0.0F)
						haveData = true;
				}
				
				DiffusionMetrics diffusion;
				if (haveData)
				{
					switch (this.worker.fitType)
					{
					case ISOTROPIC:
						diffusion = new IsotropicFit(this.fitParamA, data);
						break;
					case LINEAR:
						diffusion = new DiffusionTensor2(this.fitInputs, data);
						break;
					case NON_LINEAR:
						// The model's runtime type must match fitType, or these casts throw
						// ClassCastException.
						diffusion = new DiffusionTensor2(this.worker.validMatrices, data, (FittingModel)model);
						break;
					case AXI_SYMMETRIC:
						diffusion = new DiffusionTensor(this.worker.validMatrices, data, (AxiSymmetricModel)model);
						break;
					default:
						throw new InternalError("cannot fit using " + this.worker.fitType + " fitting");
				}
				}
				else
				{
					diffusion = NullFit.INSTANCE;
				}
				
				// write the diffusion metrics to the output array slices
				if (this.outputA != null)
					this.outputA[voxel] = diffusion.getAmplitude();
				if (this.outputB != null)
					this.outputB[voxel] = diffusion.getTrace();
				
				// FA is written to outputC before the clamp below, so outputC keeps the unclamped
				// value and only the colour uses the value capped at 1.
				float anisotropy = diffusion.getFractionalAnisotropy();
				if (this.outputC != null)
					this.outputC[voxel] = anisotropy;
				if (this.outputD != null)
					this.outputD[voxel] = diffusion.getRelativeDeviation();
				if (this.outputE != null)
					this.outputE[voxel] = diffusion.getLargestEigenvalue();
				if (this.outputF != null)
					this.outputF[voxel] = diffusion.getMeanMinorEigenvalue();
				if (this.colourBytes != null)
				{
					if (anisotropy > 1.0F)
						anisotropy = 1.0F;
					Color colour = diffusion.getEigenvectorColor(anisotropy);
					// ANZImage colour is planar: the green plane starts nCols * nRows after red,
					// and blue twice that. For a 128x128 slice, green sits at voxel + 16384.
					// UNCImage is interleaved at 4 bytes per voxel, and only the first three are
					// written here.
					if (this.worker.directionImage instanceof ANZImage)
					{
						this.colourBytes[voxel] = (byte)(colour.getRed() & 0xFF);
						this.colourBytes[voxel + this.worker.nCols * this.worker.nRows] = (byte)(colour.getGreen() & 0xFF);
						this.colourBytes[voxel + 2 * this.worker.nCols * this.worker.nRows] = (byte)(colour.getBlue() & 0xFF);
					}
					else if (this.worker.directionImage instanceof UNCImage)
					{
						this.colourBytes[4 * voxel] = (byte)(colour.getRed() & 0xFF);
						this.colourBytes[4 * voxel + 1] = (byte)(colour.getGreen() & 0xFF);
						this.colourBytes[4 * voxel + 2] = (byte)(colour.getBlue() & 0xFF);
					}
					else
						throw new InternalError("could not create colour image for " + this.worker.directionImage.getClass());
				}
				// A non-null outputG is taken to mean numVolumes and outputH to outputK are
				// allocated too.
				if (this.outputG != null)
				{
					this.outputG[voxel] = diffusion.getXX();
					this.numVolumes[voxel] = diffusion.getXY();
					this.outputH[voxel] = diffusion.getXZ();
					this.outputI[voxel] = diffusion.getYY();
					this.outputJ[voxel] = diffusion.getYZ();
					this.outputK[voxel] = diffusion.getZZ();
				}
				voxel++;
			}
		}
		catch (CancelledException e)
		{
			// Cancellation ends the row early. The remaining voxels of the row are not written.
			return;
		}
	} // run()
	
} // class VoxelFitThread
