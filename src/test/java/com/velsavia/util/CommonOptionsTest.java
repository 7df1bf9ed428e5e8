package com.velsavia.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;

/**
 * The programs' check for options that share a short name.
 */
class CommonOptionsTest
{
	/** The base-name and brain-finder options share "b"; the check finds them though Options keeps one. */
	@Test
	void sharedShortNameIsFound()
	{
		final Options options = new Options();
		options.addOption(CommonOptions.BASENAME);
		options.addOption(CommonOptions.BRAINFINDER);
		assertThrows(InternalError.class, () -> CommonOptions.checkForDuplicateOptions(options));
	}
}
