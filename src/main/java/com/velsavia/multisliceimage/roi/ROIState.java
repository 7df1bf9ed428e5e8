package com.velsavia.multisliceimage.roi;

import java.awt.Color;
import java.util.prefs.Preferences;

/**
 * Enum which represents the discrete states in which a ROI can be.
 * <p>
 * Each state can be associated with a draw colour.
 * </p>
 */

public enum ROIState
{
	// Enum declarations
	DELETED("deleted"),
	DELETED_SELECTED("deleted and selected"),
	NORMAL("normal"),
	SELECTED("selected"),
	EDITABLE("editable"),
	EDIT_OUTLINE("editing outline");

	/* 
	 * PREFERENCES:
	 * We retrieve the colours from the users' preferences tree.
	 */
    private final static String COLOUR_PREFERENCE_NAME = "colour",
	                            SELECTED_COLOUR_PREFERENCE_NAME = "selectedColour",
	                            DELETED_COLOUR_PREFERENCE_NAME = "deletedColour",
	                            CHOOSABLE_COLOR_PREFERENCE_NAME = "choosableColour";

	/** The default color used to draw a ROI in normal state. */
    final static Color DEFAULT_NORMAL_COLOR = Color.red;

	/** The default color used to draw a ROI in selected state. */
    final static Color DEFAULT_SELECTED_COLOR = Color.cyan;

	/** The default color used to draw a ROI in deleted state. */
    final static Color DEFAULT_DELETED_COLOR = Color.blue;

	/** The color used to draw a ROI in normal state. */
	static Color color;

	/** The color used to draw a ROI in selected state. */
	static Color selectedColor;

	/** The color used to draw a ROI in deleted state. */
	static Color deletedColor;

	/** Default user choosable colours. */
	final static Color[] DEFAULT_USER_CHOOSABLE_COLORS = new Color[] { Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
																	   Color.YELLOW, Color.MAGENTA, Color.CYAN, Color.BLACK };

	/** User choosable colours. */
	private final static Color[] userChoosableColors = new Color[DEFAULT_USER_CHOOSABLE_COLORS.length];
	
	/**
	 * Runs once, when the class loads, so colours stored in preferences take effect only at the
	 * next load. Colours are stored as packed ints from getRGB(). new Color(int) ignores the alpha
	 * byte, so every colour read back is opaque.
	 */
	static
	{
		// retrieve the colours that define what a normal, selected or deleted ROI looks like
		Preferences pref = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
		color = new Color(pref.getInt(COLOUR_PREFERENCE_NAME, DEFAULT_NORMAL_COLOR.getRGB()));
		selectedColor = new Color(pref.getInt(SELECTED_COLOUR_PREFERENCE_NAME, DEFAULT_SELECTED_COLOR.getRGB()));
		deletedColor =  new Color(pref.getInt(DELETED_COLOUR_PREFERENCE_NAME, DEFAULT_DELETED_COLOR.getRGB()));
		// Keys are numbered from 1 ("choosableColour_1" to "choosableColour_8"). savePreferences
		// must use the same numbering.
		for (int i = 0; i < DEFAULT_USER_CHOOSABLE_COLORS.length; i++)
			userChoosableColors[i] =  new Color(pref.getInt(CHOOSABLE_COLOR_PREFERENCE_NAME + "_" + Integer.toString(i+1),
															DEFAULT_USER_CHOOSABLE_COLORS[i].getRGB()));
	}
	
	private String stateString;

	ROIState(String stateString)
	{
		this.stateString = stateString;
	} // constructor

	/**
	 * colourIndex is 1-based: 1 to 8 picks a choosable colour (3 gives GREEN by default). 0,
	 * negative or larger values fall back to the state's own colour. Deleted states always ignore
	 * the index.
	 */
	public Color getDrawColor(byte colourIndex)
	{
		switch (this)
		{
			case NORMAL:
				if (colourIndex > 0 && colourIndex <= DEFAULT_USER_CHOOSABLE_COLORS.length)
					return userChoosableColors[colourIndex-1];
				else
					return color;
			case SELECTED:
			case EDITABLE:
			case EDIT_OUTLINE:
				if (colourIndex > 0 && colourIndex <= DEFAULT_USER_CHOOSABLE_COLORS.length)
					return userChoosableColors[colourIndex-1];
				else
				return selectedColor;
			case DELETED:
			case DELETED_SELECTED:
				return deletedColor;
			default:
				return color;
		}
	} // getDrawColor method

	/**
	 * Returns the number of choosable colours.
	 */
	public static int getNChoosableColors()
	{
		return DEFAULT_USER_CHOOSABLE_COLORS.length;
	} // getNChoosableColors() method

	/**
	 * Returns a choosable colour.
	 */
	public static Color getChoosableColor(int i)
	{
		// Index here is 0-based, unlike getDrawColor. Values outside 0 to 7 throw
		// ArrayIndexOutOfBoundsException.
		return userChoosableColors[i];
	} // getChoosableColor() method

	/**
	 * Sets a choosable colour.
	 */
	public static void setChoosableColor(int i, Color newColor)
	{
		userChoosableColors[i] = newColor;
	} // setChoosableColor() method

	/**
	 * Sets the normal draw colour.
	 */
	public static void setColor(Color color)
	{
		// These colours are static and shared by every state. Changes last only for this session
		// unless savePreferences is called.
		ROIState.color = color;
	} // setColor method

	/**
	 * Sets the selected draw colour.
	 */
	public static void setSelectedColor(Color color)
	{
		ROIState.selectedColor = color;
	} // setSelectedColor method

	/**
	 * Sets the deleted draw colour.
	 */
	public static void setDeletedColor(Color color)
	{
		ROIState.deletedColor = color;
	} // setDeletedColor method

	/**
	 * Saves preferences.
	 */
	static void savePreferences()
	{
		// Writes the same node and keys that the static initializer reads.
		Preferences pref = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
		pref.putInt(COLOUR_PREFERENCE_NAME, color.getRGB());
		pref.putInt(SELECTED_COLOUR_PREFERENCE_NAME, selectedColor.getRGB());
		pref.putInt(DELETED_COLOUR_PREFERENCE_NAME, deletedColor.getRGB());
		for (int i = 0; i < DEFAULT_USER_CHOOSABLE_COLORS.length; i++)
			pref.putInt(CHOOSABLE_COLOR_PREFERENCE_NAME + "_" + Integer.toString(i+1), userChoosableColors[i].getRGB());
	} // savePreferences() method

	/** Returns a String representation of this ROI state.  */
	public String toString()
	{
		return this.stateString;
	} // toString method

} // ROIState class
