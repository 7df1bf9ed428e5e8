package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;

/**
 * Utility GUI functions.
 *
 */
public class ComponentUtils
{
	/**
	 * Shared instance. Callers must not modify its public fields, or every user of NULL_INSETS
	 * changes.
	 */
	public static final Insets NULL_INSETS = new Insets(0, 0, 0, 0);
	/**
	 * Scaled once when the class loads, e.g. 2 design pixels per side become more on a
	 * high-resolution screen.
	 */
	public static final Insets SMALL_INSETS = UIScaling.scaleInsets(new Insets(2, 2, 2, 2));

	/**
	 * Sets the enabled property of a component, and all its subcomponents.
	 *
	 * @param component the component.
	 * @param enabled   true if the component is to be enabled, or false if not.
	 */
	public static void setEnabledRecursively(Component component,
																					 boolean enabled)
	{
		// Sets the parent before its children, depth first, down to leaf components.
		component.setEnabled(enabled);
		if (component instanceof Container)
		{
			for (Component subComponent : ((Container)component).getComponents())
				setEnabledRecursively(subComponent, enabled);
		}
	}
}
