package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;

/**
 * Class containing static utility methods that relate to Swing GUI components.
 */
public class ComponentUtils
{
  /**
   * Static: no insets at all. Use for margins in JButtons.
   *
   */
  public static final Insets NULL_INSETS = new Insets(0, 0, 0, 0);

  /**
   * Static: small insets.
   *
   */
  public static final Insets SMALL_INSETS = UIScaling.scaleInsets(new Insets(2, 2, 2, 2));

  /**
   * Recursively enables or disables itself and all of its child components.
   *
   * @param comp    the component.
   * @param enabled true if the component is to be enabled; false if it is not.
   * @see java.awt.Component#setEnabled(boolean)
   */
  public static void setEnabledRecursively(final Component comp,
                                           final boolean enabled)
  {
    // The parent is set first, then each child. The recursion walks the whole component tree and
    // stops at components that are not Containers.
    comp.setEnabled(enabled);

    // if the component has child components, recursively enable or disable them
    if (comp instanceof Container)
    {
      final Component[] children = ((Container)comp).getComponents();
      for (final Component child : children)
        ComponentUtils.setEnabledRecursively(child, enabled);
    } // if
  } // setEnabledRecursively()
} // class ComponentUtils
