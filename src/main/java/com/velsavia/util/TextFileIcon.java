package com.velsavia.util;

import javax.swing.Icon;

/**
 * An Icon showing a text file in a tab.
 *
 */
public class TextFileIcon
{
	/**
	 * The resource is looked up relative to ButtonTabComponent. The icon is built during class
	 * initialisation, so a missing resource makes that initialisation fail.
	 */
	public static final Icon INSTANCE = SVG.getIcon(ButtonTabComponent.class, "svg/TextFile.svg", 14, 14);
} // class TextFileIcon
