package com.velsavia.apps.jim;

import com.velsavia.platform.ExitStatus;

import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A set of ROI annotations that may be accessed using a menu item.
 * User-defined sets are saved in the Java preferences as a
 * semi-colon separated string, with key {@value #SET_KEY_PREFIX}set-name.
 *
 */
class ROIAnnotationSet
{
	/**
	 * Preferences key prefix for a saved ROI annotation set.
	 */
	final private static String SET_KEY_PREFIX = "roiAnnotationSet$";

	/**
	 * Name for the "none" set.
	 */
	final private static String NONE_NAME = "None";

	/**
	 * Separator for annotation names.
	 */
	final private static String SEPARATOR = ";";

	/**
	 * The "none" set.
	 */
	final private static ROIAnnotationSet NONE_SET = new ROIAnnotationSet(NONE_NAME, new LinkedList<String>());

	/**
	 * For storing/retrieving the current ROI annotation set name.
	 */
	private static final String SET_NAME_KEY = "roiAnnotationSetName";

	/**
	 * Annotations in display order. The list is stored as given, not copied, so later changes to
	 * the caller's list show here.
	 */
	final List<String> annotations;


	private final String name;

	ROIAnnotationSet(final String name,
					 final List<String> annotations)
	{
		this.name = name;
		this.annotations = annotations;
	}

	/**
	 * Returns the name of this ROI annotation set.
	 *
	 * @return the name.
	 */
	String getName()
	{
		return this.name;
	}

	/**
	 * Returns this set of ROI annotations as a String array.
	 *
	 * @return a new String array containing the set of annotations.
	 */
	String[] toArray()
	{
		return this.annotations.toArray(new String[this.annotations.size()]);
	}

	/**
	 * Returns a semicolon-separated String containing the set of ROI annotations.
	 * @return the joined string.
	 */
	String join()
	{
		// Separators go only between entries, e.g. ["A", "B", "C"] gives "A;B;C". An empty set
		// gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < this.annotations.size(); i++)
		{
			String annotation = this.annotations.get(i);
			sb.append(annotation);
			if (i < this.annotations.size() - 1)
				sb.append(SEPARATOR);
		}

		String joined = sb.toString();
		return joined;
	}

	/**
	 * Load the ROI annotation set from the Java preferences.
	 *
	 * @param prefs   	the Java Preferences node to use.
	 * @param name   	name of the ROI annotation set.
	 * @return new ROIAnnotationSet object.
	 */
	static ROIAnnotationSet load(final Preferences prefs,
								 final String name)
	{
		// A set with no saved key comes back as an empty annotation list under the requested name.
		String data = prefs.get(SET_KEY_PREFIX + name, "");
		List<String> annotations = new LinkedList<String>();
		if ((data != null) && !data.isEmpty())
		{
			// Pieces are trimmed and blank ones dropped, so "A; ;B " loads as [A, B].
			String[] split = data.split(SEPARATOR);
			for (String str : split)
			{
				if ((str != null) && !str.trim().isEmpty())
					annotations.add(str.trim());
			}
		}

		return new ROIAnnotationSet(name, annotations);
	}

	/**
	 * Gets the current ROI annotation set.
	 *
	 * @return current ROI annotation set object.
	 */
	static ROIAnnotationSet getCurrent()
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		// Falls back to the "None" name when no current set has ever been stored.
		String currentName = prefs.get(SET_NAME_KEY, NONE_NAME);

		// now try and find the saved set.
		List<ROIAnnotationSet> roiAnnotationSets = ROIAnnotationSet.loadAll();
		// Matching is by name. If the stored name no longer has a saved set, the "None" set is
		// returned.
		for (ROIAnnotationSet candidate : roiAnnotationSets)
			if (candidate.getName().equals(currentName)) // match!
				return candidate;

		return ROIAnnotationSet.NONE_SET; // found nothing
	}

	/**
	 * Sets the current ROI annotation set.
	 *
	 * @param roiAnnotationSet	the ROI annotation set to use as default.
	 */
	static void setCurrent(final ROIAnnotationSet roiAnnotationSet)
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		prefs.put(SET_NAME_KEY, roiAnnotationSet.getName());
	}

	/**
	 * Loads all of the saved ROI annotation sets.
	 *
	 * @return a List of ROIAnnotationSet objects, starting with the "none" set.
	 */
	static List<ROIAnnotationSet> loadAll()
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		List<ROIAnnotationSet> roiAnnotationSets = new LinkedList<ROIAnnotationSet>();

		// The "None" set is always first. The manage dialog relies on index 0 being this set.
		roiAnnotationSets.add(NONE_SET);
		try
		{
			// Each key after the prefix is a set name. If the preferences store fails, only the
			// sets gathered so far are returned, and at least the "None" set.
			for (String key : prefs.keys()) // go through all of the preferences keys
				// look for the prefix
				if (key.startsWith(SET_KEY_PREFIX))  // found one
					roiAnnotationSets.add(load(prefs, key.substring(SET_KEY_PREFIX.length())));
		}
		catch (BackingStoreException e)
		{
		} // do nothing

		return roiAnnotationSets;
	}

	/**
	 * Saves all the ROI annotation sets.
	 *
	 * @param roiAnnotationSets the List of ROIAnnotationSet objects to save.
	 */
	static void saveAll(final List<ROIAnnotationSet> roiAnnotationSets)
	{
		// Every saved set is removed before writing, so any set left out of the list is deleted. A
		// set named "None" is never written.
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		try
		{
			// remove all the saved sets
			for (String key : prefs.keys())
				if (key.startsWith(SET_KEY_PREFIX))
					prefs.remove(key);

			// add back in the new ones
			for (ROIAnnotationSet set : roiAnnotationSets)
				if (!set.getName().equals(NONE_NAME))
					prefs.put(SET_KEY_PREFIX + set.getName(), set.join());
		}
		catch (BackingStoreException e)
		{
			// do nothing
		}
	}

	/**
	 * Deletes a saved annotation set.
	 *
	 * @param setToBeDeleted the set to be deleted.
	 */
	static void delete(final ROIAnnotationSet setToBeDeleted)
	{
		// A null set is ignored.
		if (setToBeDeleted != null)
		{
			List<ROIAnnotationSet> sets = loadAll();
			// Removal uses equals(), so any set with the same name is removed.
			sets.remove(setToBeDeleted);
			saveAll(sets);
		}
	}

	/**
	 * Equality is by name only and ignores the annotations. hashCode uses the same name so the two
	 * stay consistent.
	 */
	@Override
    public boolean equals(final Object o)
	{
		if (o  instanceof ROIAnnotationSet)
		{
			ROIAnnotationSet other = (ROIAnnotationSet)o;
			return other.getName().equals(this.name);
		}
		else
			return false;
	}

	@Override
    public int hashCode()
	{
		return this.name.hashCode();
	}

	/**
	 * Runs the manage dialog with no owner. The dialog is modal, so exit happens only after it
	 * closes.
	 */
	public static void main(final String[] args)
	{
		ROIAnnotationSet$ManageROIAnnotationSetDialog dialog = new ROIAnnotationSet$ManageROIAnnotationSetDialog((ROIToolkitDialog)null);
		dialog.setVisible(true);

		System.exit(ExitStatus.NORMAL.getStatus());
	}

} // ROIAnnotationSet class
