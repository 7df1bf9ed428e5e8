package com.velsavia.apps.jim;

import com.velsavia.platform.ExitStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyboard accelerator mapping mechanism for Jim.
 * <p>
 * Supports remapping of key presses onto actions.
 *
 */
public class AcceleratorMapping
{

	/**
	 * Keys that cannot be remapped.
	 */
	static final char deleteKey = 127;
	/**
	 * The delete key and the digits 0 to 8 cannot be remapped, and no action may use them as its
	 * default key.
	 */
	static final char zeroKey = (char) 0x30; // the value of the 0 key on the keyboard
	static final char[] reservedKeys = {deleteKey, zeroKey,
			(char) 0x31, (char) 0x32, (char) 0x33, // the value of the 1, 2 and 3 keys on the keyboard
			(char) 0x34, (char) 0x35, (char) 0x36, // the value of the 4, 5 and 6 keys on the keyboard
			(char) 0x37, (char) 0x38 // the value of the 7 and 8 keys on the keyboard
	};

	/**
	 * Flags a non-remapped key.
	 */
	static final String noneText = "none";

	// key prefix for preferences
	private static final String PREFERENCE_KEY_PREFIX = "keyRemapping_";

	/**
	 * Default keys for the mappable actions.
	 */
	static final char plusChar = '+';
	/**
	 * Every default must be distinct and must not be a reserved key. The static block below
	 * enforces this when the class loads. An upper-case default belongs to a fixed action, whose
	 * case is significant.
	 */
	static final char minusChar = '-';
	static final char equalsChar = '=';
	static final char scrollRightChar = 'r';
	static final char scrollRightMoreChar = 'R';
	static final char scrollLeftChar = 'l';
	static final char scrollLeftMoreChar = 'L';
	static final char scrollDownChar = 'd';
	static final char scrollDownMoreChar = 'D';
	static final char scrollUpChar = 'u';
	static final char scrollUpMoreChar = 'U';
	static final char linkChar = 'a';
	static final char contourChar = 'c';
	static final char eraserChar = 'e';
	static final char pixelPaintChar = 'w';
	static final char fuzzyChar = 'f';
	static final char irregularChar = 'i';
	static final char overlappingChar = 'j';
	static final char curvedLineChar = 'v';
	static final char markerChar = 'm';
	static final char nextSliceChar = 'n';
	static final char nextPageChar = 'N';
	static final char previousSliceChar = 'p';
	static final char previousPageChar = 'P';
	static final char splineChar = 's';
	static final char openSplineChar = 'o';
	static final char textChar = 't';
	static final char finalizeChar = 'z';
	static final char previousRoiChar = '<';
	static final char nextRoiChar = '>';

	/**
	 * Default key mappings.
	 */
	private static final AcceleratorMapping$MappableKey zoomInKey = new AcceleratorMapping$MappableKey("Zoom in",
			plusChar, false);
	private static final AcceleratorMapping$MappableKey zoomOutKey = new AcceleratorMapping$MappableKey("Zoom out",
			minusChar, false);
	private static final AcceleratorMapping$MappableKey noZoomKey = new AcceleratorMapping$MappableKey("No zoom",
			equalsChar, false);
	private static final AcceleratorMapping$MappableKey scrollRightKey = new AcceleratorMapping$MappableKey(
			"Scroll right", scrollRightChar, true);
	private static final AcceleratorMapping$MappableKey scrollRightMoreKey = new AcceleratorMapping$MappableKey(
			"Scroll right more", scrollRightMoreChar, true);
	private static final AcceleratorMapping$MappableKey scrollLeftKey = new AcceleratorMapping$MappableKey(
			"Scroll left", scrollLeftChar, true);
	private static final AcceleratorMapping$MappableKey scrollLeftMoreKey = new AcceleratorMapping$MappableKey(
			"Scroll left more", scrollLeftMoreChar, true);
	private static final AcceleratorMapping$MappableKey scrollDownKey = new AcceleratorMapping$MappableKey(
			"Scroll down", scrollDownChar, true);
	private static final AcceleratorMapping$MappableKey scrollDownMoreKey = new AcceleratorMapping$MappableKey(
			"Scroll down more", scrollDownMoreChar, true);
	private static final AcceleratorMapping$MappableKey scrollUpKey = new AcceleratorMapping$MappableKey(
			"Scroll up", scrollUpChar, true);
	private static final AcceleratorMapping$MappableKey scrollUpMoreKey = new AcceleratorMapping$MappableKey(
			"Scroll up more", scrollUpMoreChar, true);
	private static final AcceleratorMapping$MappableKey linkMagnificationKey = new AcceleratorMapping$MappableKey(
			"Link magnification and scroll", linkChar, false);
	private static final AcceleratorMapping$MappableKey contourRoiKey = new AcceleratorMapping$MappableKey(
			"Create a Contour ROI", contourChar, false);
	private static final AcceleratorMapping$MappableKey eraserKey = new AcceleratorMapping$MappableKey(
			"Activate Eraser", eraserChar, false);
	private static final AcceleratorMapping$MappableKey pixelPaintKey = new AcceleratorMapping$MappableKey(
			"Activate Pixel Paint", pixelPaintChar, false);
	private static final AcceleratorMapping$MappableKey fuzzyRoiKey = new AcceleratorMapping$MappableKey(
			"Create a Fuzzy ROI", fuzzyChar, false);
	private static final AcceleratorMapping$MappableKey irregularRoiKey = new AcceleratorMapping$MappableKey(
			"Create an Irregular ROI", irregularChar, false);
	private static final AcceleratorMapping$MappableKey curvedLineRoiKey = new AcceleratorMapping$MappableKey(
			"Create a CurvedLine ROI", curvedLineChar, false);
	private static final AcceleratorMapping$MappableKey markerRoiKey = new AcceleratorMapping$MappableKey(
			"Create a Marker ROI", markerChar, false);
	private static final AcceleratorMapping$MappableKey finalizeRoiKey = new AcceleratorMapping$MappableKey(
			"Finalize an ROI", finalizeChar, false);
	private static final AcceleratorMapping$MappableKey nextSliceKey = new AcceleratorMapping$MappableKey(
			"Go to the next slice", nextSliceChar, true);
	private static final AcceleratorMapping$MappableKey nextPageKey = new AcceleratorMapping$MappableKey(
			"Go to the next page of slices", nextPageChar, true);
	private static final AcceleratorMapping$MappableKey previousSliceKey = new AcceleratorMapping$MappableKey(
			"Go to the previous slice", previousSliceChar, true);
	private static final AcceleratorMapping$MappableKey previousPageKey = new AcceleratorMapping$MappableKey(
			"Go to the previous page of slices", previousPageChar, true);
	private static final AcceleratorMapping$MappableKey splineRoiKey = new AcceleratorMapping$MappableKey(
			"Create a Spline ROI", splineChar, false);
	private static final AcceleratorMapping$MappableKey openSplineRoiKey = new AcceleratorMapping$MappableKey(
			"Create an OpenSpline ROI", openSplineChar, false);
	private static final AcceleratorMapping$MappableKey textRoiKey = new AcceleratorMapping$MappableKey(
			"Create a Text ROI", textChar, false);
	private static final AcceleratorMapping$MappableKey previousRoiKey = new AcceleratorMapping$MappableKey(
			"Select the previous ROI", previousRoiChar, false);
	private static final AcceleratorMapping$MappableKey nextRoiKey = new AcceleratorMapping$MappableKey(
			"Select the next ROI", nextRoiChar, false);
	private static final AcceleratorMapping$MappableKey selectOverlappingKey = new AcceleratorMapping$MappableKey(
			"Select overlapping ROIs", overlappingChar, false);

	/**
	 * List of mappable keys.
	 */
	static final List<AcceleratorMapping$MappableKey> mappableKeys = new ArrayList<AcceleratorMapping$MappableKey>(30);

	/*
	 * Set up mappable keys. Creates list of default mappings.
	 */
	static
	{
		// set up our list of mappable keys
		mappableKeys.add(zoomInKey);
		mappableKeys.add(zoomOutKey);
		mappableKeys.add(noZoomKey);
		mappableKeys.add(scrollRightKey);
		mappableKeys.add(scrollRightMoreKey);
		mappableKeys.add(scrollLeftKey);
		mappableKeys.add(scrollLeftMoreKey);
		mappableKeys.add(scrollDownKey);
		mappableKeys.add(scrollDownMoreKey);
		mappableKeys.add(scrollUpKey);
		mappableKeys.add(scrollUpMoreKey);
		mappableKeys.add(linkMagnificationKey);
		mappableKeys.add(nextSliceKey);
		mappableKeys.add(nextPageKey);
		mappableKeys.add(previousSliceKey);
		mappableKeys.add(previousPageKey);
		mappableKeys.add(eraserKey);
		mappableKeys.add(pixelPaintKey);
		mappableKeys.add(contourRoiKey);
		mappableKeys.add(fuzzyRoiKey);
		mappableKeys.add(irregularRoiKey);
		mappableKeys.add(curvedLineRoiKey);
		mappableKeys.add(markerRoiKey);
		mappableKeys.add(finalizeRoiKey);
		mappableKeys.add(splineRoiKey);
		mappableKeys.add(openSplineRoiKey);
		mappableKeys.add(textRoiKey);
		mappableKeys.add(previousRoiKey);
		mappableKeys.add(nextRoiKey);
		mappableKeys.add(selectOverlappingKey);

		// check for programming errors (used in debugging)
		// defaults may not be reserved keys or duplicate one another
		for (AcceleratorMapping$MappableKey key : mappableKeys)
		{
			// An InternalError thrown here stops the class from initialising, so any clash in the
			// defaults shows up the first time the class is used.
			for (char reservedKey : reservedKeys)
			{
				if (key.defaultKey == reservedKey)
					throw new InternalError("default key for " + key + " is reserved");
			}
			for (AcceleratorMapping$MappableKey key2 : mappableKeys)
			{
				if (!key.equals(key2))
				{
					if (key.defaultKey.equals(key2.defaultKey))
					{
						throw new InternalError("duplicate default key for " + key + " and " + key2);
					}
				}
			}
		}
	}

	/**
	 * Returns whether or not the key is reserved.
	 *
	 * @param key a character representing the key.
	 * @return true if the key is reserved (i.e., cannot be remapped), false otherwise.
	 */
	static boolean isReservedKey(char key)
	{
		for (char reservedKey : reservedKeys)
		{
			if (key == reservedKey)
				return true;
		}
		return false;
	}


	/**
	 * Remap a character key press as specified in the preference settings.
	 * <p>
	 * Note that only "remappable" keys are affected.
	 *
	 * @param key character representing a key.
	 * @return the remapped character, if a preference is set. Otherwise, <code>key</code>. If the <code>key</code>
	 * is the default key of an action that has been remapped, then the <code>'\0'</code> character is returned.
	 */
	public static char remapKey(char key)
	{
		// The range 65 to 90 is 'A' to 'Z'. An upper-case letter is treated as its lower-case form
		// when that form is the default or remapped key of a non-fixed action. So 'C' behaves like
		// 'c', while fixed actions such as 'R' and 'r' stay distinct.
		if (key >= 65 && key <= 90) // is upper case?
		{
			// 'a' - 'A' is 32, so 'C' (67) becomes 'c' (99).
			char lowerKey = (char) (key + ((int) 'a' - (int) 'A'));

			// first check remapped keys of non-fixed actions against the lower case key
			for (AcceleratorMapping$MappableKey mappableKey : mappableKeys)
			{
				// remappedKey is a Character; the null check must come before the comparison,
				// which unboxes it.
				if (mappableKey.remappedKey != null && !mappableKey.fixed)
				{
					if (mappableKey.remappedKey == lowerKey)
						return remapKey(lowerKey);
				}
			}

			// check the default keys of non-fixed actions against the lower case key
			for (AcceleratorMapping$MappableKey mappableKey : mappableKeys)
			{
				if (!mappableKey.fixed)
				{
					if (mappableKey.defaultKey == lowerKey)
						return remapKey(lowerKey);
				}
			}
		}

		// now we just need to look in the remapped key table
		for (AcceleratorMapping$MappableKey mappableKey : mappableKeys)
		{
			// A remapped key is translated to its action's default key. This check comes before
			// the one below, so a key that is both one action's new key and another remapped
			// action's default goes to the first action.
			if (mappableKey.remappedKey != null && mappableKey.remappedKey == key)
				return mappableKey.defaultKey;
		}

		// the default key of an action that has been remapped does nothing
		for (AcceleratorMapping$MappableKey keyMapping : mappableKeys)
		{
			// '\0' makes the old default key of a remapped action do nothing.
			if (keyMapping.defaultKey == key && keyMapping.remappedKey != null)
				return '\0';
		}

		// no remapping done
		return key;
	}

	/**
	 * Returns whether or not the action with this default key is fixed.
	 *
	 * @param key a character representing the default key.
	 * @return true if the key belongs to a mappable action that is fixed, false otherwise.
	 */
	static boolean isFixedKey(Character key)
	{
		for (AcceleratorMapping$MappableKey mappableKey : mappableKeys)
		{
			// A key that is not any action's default, including null, is treated as not fixed.
			if (mappableKey.defaultKey.equals(key))
				return mappableKey.fixed;
		}
		return false;
	}


	/**
	 * Main test method.
	 *
	 * @param args not used.
	 */
	public static void main(String[] args)
	{
		System.out.println("Testing " + AcceleratorMapping$MappableKey.class + ":");
		try
		{
			for (AcceleratorMapping$MappableKey mappableKey : mappableKeys)
			{
				System.out.println("  " + mappableKey);
			}
		}
		catch (InternalError e)
		{
			System.err.println(e.getMessage());
			System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
		}
		System.out.println("Done.");
		System.exit(ExitStatus.NORMAL.getStatus());
	}
}
