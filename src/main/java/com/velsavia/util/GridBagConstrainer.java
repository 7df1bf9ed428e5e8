package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Adds components to a container laid out by a GridBagLayout, with the constraints given in a
 * single call.
 */
public class GridBagConstrainer
{
	/**
	 * adds a component to a container with the given GridBagLayout constraints.
	 *
	 * @param container  the container, which has a GridBagLayout.
	 * @param component  the component to add.
	 * @param gridx      the grid column (or GridBagConstraints.RELATIVE).
	 * @param gridy      the grid row (or GridBagConstraints.RELATIVE).
	 * @param gridwidth  the number of columns spanned (or REMAINDER/RELATIVE).
	 * @param gridheight the number of rows spanned (or REMAINDER/RELATIVE).
	 * @param fill       the fill mode.
	 * @param anchor     the anchor.
	 * @param weightx    the horizontal weight.
	 * @param weighty    the vertical weight.
	 * @param top        the top inset.
	 * @param left       the left inset.
	 * @param bottom     the bottom inset.
	 * @param right      the right inset.
	 */
	public static void constrain(Container container, Component component,
	                             int gridx, int gridy, int gridwidth, int gridheight,
	                             int fill, int anchor, double weightx, double weighty,
	                             int top, int left, int bottom, int right)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = gridwidth;
		c.gridheight = gridheight;
		c.fill = fill;
		c.anchor = anchor;
		c.weightx = weightx;
		c.weighty = weighty;
		c.insets = new Insets(top, left, bottom, right);
		container.add(component, c);
	}
}
