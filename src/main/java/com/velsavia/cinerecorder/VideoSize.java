package com.velsavia.cinerecorder;

/**
 * Defines the relationship between aspect ratio and recording window size.
 * <p>
 * This comprises: width (pixels), height (pixels), and a label of the aspect ratio.
 * <p>
 * Some standard preset values are provided for 240p, 360p, 480p and 720p, though you can make custom sized screen recordings.
 */
class VideoSize
{
	private static final String WIDTH_KEY = "videoWidth";
	private static final String HEIGHT_KEY = "videoHeight";
	private static final String SIZE_KEY = "videoSize";
	/**
	 * Widths give a 16:9 ratio, rounded: 240 × 16/9 = 426.7 becomes 426, and 480 × 16/9 = 853.3
	 * becomes 854.
	 */
	private static final int WIDTH_240P = 426;
	private static final int WIDTH_1440P = 2560;
	private static final int HEIGHT_240P = 240;
	private static final int HEIGHT_1440P = 1440;
	private static final int WIDTH_480P = 854;
	private static final int HEIGHT_480P = 480;
	/**
	 * 240p video size configuration.
	 */
	final static VideoSize SIZE_240P = new VideoSize( VideoSize.WIDTH_240P, HEIGHT_240P, "240p" );

	/**
	 * 360p video size configuration.
	 */
	final static VideoSize SIZE_360P = new VideoSize( 640, 360, "360p" );

	/**
	 * 480p video size configuration.
	 */
	final static VideoSize SIZE_480P = new VideoSize( VideoSize.WIDTH_480P, VideoSize.HEIGHT_480P, "480p" );

	/**
	 * 720p video size configuration.
	 */
	final static VideoSize SIZE_720P = new VideoSize( 1280, 720, "720p" );

	/**
	 * The default video to record.
	 */
	final static VideoSize DEFAULT_SIZE = VideoSize.SIZE_480P;

	/**
	 * The only sizes findByLabel can return; custom sizes are never in this array.
	 */
	private static final VideoSize[] ALL_SIZES = new VideoSize[]
	{
		VideoSize.SIZE_240P, SIZE_360P, SIZE_480P, SIZE_720P
	};

	// the width and height in pixels.
	final int width;
	final int height;

	// the label
	final String label;


	/**
	 * Constructor for custom size.
	 * <p>
	 * Constructs a custom sized screen recording.
	 *
	 * @param width  the width in pixels.
	 * @param height the height in pixels.
	 */
	VideoSize( final int width, final int height )
	{
		// Every custom size is labelled "Custom", which findByLabel never matches, so a custom
		// size cannot be found again by its label.
		this( width, height, "Custom" );
	} // custom size constructor.


	/**
	 * Normal constructor.
	 *
	 * @param width  the width in pixels.
	 * @param height the height in pixels.
	 * @param label  the name label of this video size.
	 */
	private VideoSize( final int width, final int height, final String label )
	{
		this.width = width;
		this.height = height;
		this.label = label;
	} // constructor


	/**
	 * Looks for a VideoSize with the specified label.
	 *
	 * @param searchLabel the label to search for.
	 * @return the VideoSize with the specified label, or a zero-sized custom VideoSize if the label could not be found.
	 */
	static VideoSize findByLabel( final String searchLabel )
	{
		for ( final VideoSize aspectRatio : VideoSize.ALL_SIZES )
		{
			// The match ignores case, so "720P" finds the 720p size; a null label matches nothing.
			if ( aspectRatio.label.equalsIgnoreCase( searchLabel ) )
			{
				return aspectRatio;
			}
		}

		// Returns a fresh 0×0 size each time, so callers must test the dimensions, not the
		// identity, to detect a miss.
		return new VideoSize( 0, 0 );
	} // Find By Label

} // VideoSize class
