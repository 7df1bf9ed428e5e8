package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

/**
 * The type of fit of the diffusion model to the diffusion-weighted signals of each voxel.
 */
enum DiffusionFitType
{
	/** Isotropic (mono-exponential) fit: b=0 signal and mean diffusivity. */
	ISOTROPIC("isotropic", "isotropic diffusion, log-linear fit", 2),

	/** Log-linear least-squares fit of the diffusion tensor. */
	LINEAR("linear", "diffusion tensor, log-linear fit", 7),

	/** Non-linear least-squares fit of the diffusion tensor. */
	NON_LINEAR("non-linear", "diffusion tensor, non-linear fit", 7),

	/** Non-linear fit of an axi-symmetric diffusion tensor. */
	AXI_SYMMETRIC("axi-symmetric", "axi-symmetric diffusion tensor, non-linear fit", 5);

	/** The fit type used when none is specified. */
	static final DiffusionFitType DEFAULT = LINEAR;

	/** The name of the fit type, as given on the command line. */
	private final String name;

	/** A description of the fit type. */
	private final String description;

	/** The number of fitted parameters: the fewest diffusion weightings that the fit needs. */
	private final int minWeightings;

	DiffusionFitType(final String name, final String description, final int minWeightings)
	{
		this.name = name;
		this.description = description;
		this.minWeightings = minWeightings;
	}

	/**
	 * Gets the fit type with a given name.
	 *
	 * @param name the name of the fit type (e.g. linear), or its constant name; case is ignored.
	 * @return the fit type.
	 * @throws InvalidArgumentException if no fit type has this name.
	 */
	static DiffusionFitType getInstance(final String name) throws InvalidArgumentException
	{
		for (DiffusionFitType fitType : DiffusionFitType.values())
			if (fitType.name.equalsIgnoreCase(name) || fitType.name().equalsIgnoreCase(name))
				return fitType;
		throw new InvalidArgumentException("unknown diffusion fit type: " + name);
	}

	/**
	 * Gets a description of the fit type.
	 */
	String getDescription()
	{
		return this.description;
	}

	/**
	 * Gets the fewest diffusion weightings that this fit needs.
	 */
	int getMinWeightings()
	{
		return this.minWeightings;
	}

	/**
	 * Gets the name of the fit type, as given on the command line.
	 */
	@Override
	public String toString()
	{
		return this.name;
	}

} // enum DiffusionFitType
