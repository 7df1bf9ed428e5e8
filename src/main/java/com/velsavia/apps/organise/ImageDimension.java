package com.velsavia.apps.organise;

import com.velsavia.util.InvalidArgumentException;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * The dimensionality of the output images of the de-mosaic tool.
 */
enum ImageDimension
{
	/** One 3-D image holding the slices of every mosaic, one after the other. */
	THREE_D("3D", "a single 3D image"),

	/** One 3-D image for each mosaic (time point). */
	THREE_D_ONE_PER_TIMEPOINT("3Ds", "one 3D image per time point"),

	/** One 4-D image, each mosaic being one time point. */
	FOUR_D("4D", "a single 4D image");

	/** The output dimensionality used when none is specified. */
	static final ImageDimension defaultOrder = THREE_D;

	/** The command-line option to specify the output dimensionality. */
	static final Option orderOption;

	/** The name given on the command line. */
	private final String optionName;

	/** The description shown to the user. */
	private final String description;

	/**
	 * OptionBuilder keeps its settings in static state until create() uses them and resets them,
	 * so the settings directly precede the create() call.
	 */
	static
	{
		StringBuilder names = new StringBuilder();
		for (ImageDimension dimension : ImageDimension.values())
		{
			if (names.length() > 0)
				names.append(", ");
			names.append(dimension.optionName + " for " + dimension.description);
		}
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the dimensionality of the output image(s): " + names +
									  ". Default is " + defaultOrder.optionName + ".");
		OptionBuilder.withLongOpt("dimensions");
		OptionBuilder.withArgName("dims");
		orderOption = OptionBuilder.create("d");
	}

	ImageDimension(final String optionName, final String description)
	{
		this.optionName = optionName;
		this.description = description;
	}

	/**
	 * Gets the output dimensionality named on the command line.
	 *
	 * @param name the name: 3D, 3Ds or 4D (case is ignored).
	 * @return the output dimensionality.
	 * @throws InvalidArgumentException if the name is not known.
	 */
	static ImageDimension parse(final String name) throws InvalidArgumentException
	{
		for (ImageDimension dimension : ImageDimension.values())
			if (dimension.optionName.equalsIgnoreCase(name.trim()))
				return dimension;
		throw new InvalidArgumentException("unknown output image dimensions: " + name);
	}

	/**
	 * Gets the description shown to the user.
	 */
	@Override
	public String toString()
	{
		return this.description;
	}

} // enum ImageDimension
