package com.velsavia.apps.diffusion;

/**
 * Settings shared by the tractography command line and window.
 */
final class TractographySettings
{
	/**
	 * The default minimum radius of curvature: null means no radius is given, and the tracker
	 * then uses its own default, twice the smallest voxel size (as the Tractography command line
	 * does when no radius is given).
	 */
	static final Float NULL_FLOAT = null;

	private TractographySettings()
	{
	}

} // class TractographySettings
