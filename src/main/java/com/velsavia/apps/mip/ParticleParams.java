package com.velsavia.apps.mip;

/**
 * The particle measurements that a selectable panel shows as its annotation: a line of text for
 * each particle.
 */
class ParticleParams
{
	/** The description of each particle. */
	private final String[] particles;

	/**
	 * @param particles the description of each particle.
	 */
	ParticleParams(final String... particles)
	{
		this.particles = particles.clone();
	}

	@Override
	public String toString()
	{
		return String.join("\n", this.particles);
	}
}
