package com.velsavia.apps.convert;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryRetrieveMoveTest
{
	/**
	 * With C-MOVE chosen in the settings and the window's own storage listener saved as the internal
	 * storage node (a node the server knows), the query/retrieve window moves a selected series from
	 * a storage server on this machine into its storage folder when Retrieve is pressed.
	 */
	@Test
	void movesSelectedSeriesToOwnStorageListener(@TempDir final Path dataDir, @TempDir final Path dbDir,
												 @TempDir final Path outDir) throws Exception
	{
		QueryRetrieveGetTest.retrieveOneSeries(true, dataDir, dbDir, outDir);
	}
}
