/*
 * The frame is built and searched on the Swing event thread through invokeAndWait. find walks its
 * component tree depth first to reach the filter panel, then the tabbed pane inside it.
 */
package com.velsavia.apps.organise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.filter.FilterSelection;
import com.velsavia.filter.MedianFilter;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The resampler's window, as Resample opens it without command-line arguments, offers one filter
 * tab per known filter, built by reflection from each class's getName/getSpecifierPanel.
 */
class ImageResamplerFrameFilterTest
{
	@Test
	void filterPanelOffersEveryKnownFilter() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			final ImageResamplerFrame frame = new ImageResamplerFrame();
			try
			{
				final JTabbedPane tabs = find(find(frame.getContentPane(), FilterSelection.Panel.class), JTabbedPane.class);
				assertEquals(FilterSelection.getKnownClasses().size(), tabs.getTabCount());
				assertTrue(tabs.indexOfTab(MedianFilter.getName()) >= 0);
			}
			finally
			{
				// Disposing in finally releases the window even when an assertion fails;
				// invokeAndWait rethrows that failure wrapped in an InvocationTargetException.
				frame.dispose();
			}
		});
	}

	/**
	 * Returns the first component of the given type in depth-first order, or null. A null from the
	 * inner call makes the outer call throw NullPointerException.
	 */
	private static <T> T find(Container container, Class<T> type)
	{
		for (Component c : container.getComponents())
		{
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container)
			{
				final T found = find((Container)c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
