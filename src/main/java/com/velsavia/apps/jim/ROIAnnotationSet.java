package com.velsavia.apps.jim;

import com.velsavia.platform.ExitStatus;

import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * ROI Annotation Set, containing a list of ROI annotations strings.
 * This is stored in the user's prefs.
 */
class ROIAnnotationSet
{
    /**
     * The preference that indicates the ROI annotations set to use.
     */
    private static final String setNameKey = "roiAnnotationSetName";

    /**
     * The preference prefix that stores an annotations set.
     */
    private static final String setKeyPrefix = "roiAnnotationSet$";

    /**
     * The name of the annotation set that indicates no annotations set.
     * This name should never be deleted - it is used to indicate that
     * the user has not selected an ROI annotations set.
     */
    private static final String noSetName = "None";

    /**
     * The separator used to separate annotations from one another in the preferences.
     */
    private static final String separator = ";";

    /**
     * The "None" annotation set.
     */
    private static final ROIAnnotationSet noneSet = new ROIAnnotationSet(noSetName, new LinkedList<String>());

    /**
     * Set name, and also the preferences key suffix after setKeyPrefix; equals and hashCode use it
     * alone.
     */
    private final String name;              // the name of this ROI annotations set
    final List<String> annotations;  // a list of ROI annotations

    /**
     * Constructor.
     *
     * @param name        the name of the ROI annotations set
     * @param annotations a list of annotations
     */
    ROIAnnotationSet(final String name, final List<String> annotations)
    {
        this.name = name;
        // The caller's list is kept as given, not copied, so later changes to that list show up in
        // this set.
        this.annotations = annotations;
    }

    /**
     * Gets the name of the annotations set.
     *
     * @return the name.
     */
    String getName()
    {
        return this.name;
    }

    /**
     * Returns the list of annotations in this set.
     *
     * @return an array of the annotation names.
     */
    String[] getAnnotationArray()
    {
        return this.annotations.toArray(new String[this.annotations.size()]);
    }

    /**
     * Return all this set's annotations as a single String, separated by {@link #separator}.
     *
     * @return All this set's annotation names as a single String.
     */
    String joinAnnotations()
    {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < this.annotations.size(); i++)
        {
            result.append(this.annotations.get(i));
            // The separator goes only between entries: ["a", "b", "c"] gives "a;b;c", one entry
            // gives "a" and an empty list gives "", which loadSet reads back as an empty set.
            if (i < this.annotations.size() - 1)
                result.append(separator);
        }

        return result.toString();
    }

    /**
     * Loads a specified ROI annotations set from the user's preferences.
     *
     * @param prefs   the user's preferences.
     * @param setName the name of the annotations set to load.
     * @return the specified ROI annotations set.  If the annotations set
     * cannot be found, an empty annotations set with that name will be returned.
     */
	static ROIAnnotationSet loadSet(
						final Preferences prefs,
						final String setName)
    {
        // first load the ROI annotations set
        final String setString = prefs.get(setKeyPrefix + setName, "");

        final List<String> annotations = new LinkedList<String>();
        // A missing key yields "" through the default, so the result is an empty set under the
        // requested name rather than null.
        if ((setString != null) && !setString.isEmpty())
        {
            final String[] annotationsWithGaps = setString.split(separator);
            for (String annotation : annotationsWithGaps)
            {
                // split drops trailing empty strings, and blank or padded pieces are skipped or
                // trimmed here, so " a;;b ;" loads as ["a", "b"].
                if ((annotation != null) && !annotation.trim().isEmpty())
                    annotations.add(annotation.trim());
            }
        }

        // create the annotations set
        return new ROIAnnotationSet(setName, annotations);
    }

    /**
     * Returns the current ROI annotations set.
     *
     * @return the current ROI annotations set.  If there is no current ROI annotations set,
     * returns {@link #noneSet}.
     */
    static ROIAnnotationSet getCurrentSet()
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // With no stored choice the name defaults to "None", which matches noneSet in the loop
        // below.
        final String roiAnnotationSetName = prefs.get(setNameKey, noSetName);

        // Matching is by name against freshly loaded sets, so a stored name whose set has since
        // been deleted falls through to noneSet.
        for (ROIAnnotationSet set : getAllSets())
        {
            if (set.getName().equals(roiAnnotationSetName))
                return set;
        }

        // if we get here it means we couldn't find the set
        return noneSet;
    }

    /**
     * Sets the current ROI annotations set.
     * @param set     the new annotations set
     */
    static void setCurrentSet(ROIAnnotationSet set)
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        prefs.put(setNameKey, set.getName());
    }

    /**
     * Gets all ROI annotations sets.
     *
     * @return a list of all the annotations sets.
     */
	static List<ROIAnnotationSet> getAllSets()
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");

        final List<ROIAnnotationSet> result = new LinkedList<ROIAnnotationSet>();
        // noneSet is always at index 0; the manage dialog relies on this to treat row 0 as "None".
        result.add(noneSet);  // always start with None annotations set
        try
        {
            // Only keys with the set prefix hold sets, and the rest of the key is the set name.
            // The other sets follow the order prefs.keys() returns.
            for (String prefKey : prefs.keys())
            {
                if (prefKey.startsWith(setKeyPrefix))
                    result.add(loadSet(prefs,
                                       prefKey.substring(setKeyPrefix.length())));
            }
        }
        catch (BackingStoreException e)
        {
            // no more to look for
        }

        // If the keys cannot be read, the list still holds at least noneSet.
        return result;
    }

	/**
	 * Saves the latest annotation sets to the user's preferences.
	 * This actually involves erasing all previous annotations sets, and
	 * saving the new ones.
	 *
	 * @param sets the annotation sets to save. Note the {@link #noneSet} will be ignored.
	 */
	static void saveSets(final List<ROIAnnotationSet> sets)
    {
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");

	    try
		{
            // first erase all our annotation sets
            for (String prefKey : prefs.keys())
            {
                // Removing first means any set absent from the given list disappears from the
                // preferences.
                if (prefKey.startsWith(setKeyPrefix))
                    prefs.remove(prefKey);
            }
            // then put them all back again
            for (ROIAnnotationSet set : sets)
            {
                // noneSet is never written, so it exists only as the in-memory constant.
                if (!set.getName().equals(noSetName))
                    prefs.put(setKeyPrefix + set.getName(), set.joinAnnotations());
            }
		}
		catch (BackingStoreException e)
		{
            // the sets could not be saved; nothing more can be done
		}
    }

	/**
	 * Deletes a set and saves the new set of sets in the user's preferences.
	 * @param set the set to delete.
	 */
	static void deleteSet(final ROIAnnotationSet set)
	{
		if (set != null)
		{
			// remove this set from the list of sets
			final List<ROIAnnotationSet> sets = getAllSets();
			// remove works on a freshly loaded list because equals compares names only.
			sets.remove(set);

			// save the list to the user's preferences
			saveSets(sets);
		}
	}

    /**
     * Indicates if this ROI annotations set is identical to another.
     * Two ROI annotations sets are equal if they have the same name.
     *
     * @param o the other ROI annotations set to test against.
     */
    public boolean equals(Object o)
    {
        if (o instanceof ROIAnnotationSet)
        {
            final ROIAnnotationSet other = (ROIAnnotationSet)o;
            // Annotations are ignored here, so two sets with the same name but different contents
            // are equal.
            return other.getName().equals(this.name);
        }
        else
            return false;
    }

    /**
     * Returns a hash code for this ROI annotations set.
     *
     * @return the hash code.
     */
    public int hashCode()
    {
        // Hashes the name only, consistent with equals.
        return this.name.hashCode();
    }

    /**
     * Test routine for ROI annotations sets.
     */
    public static void main(String[] args)
	{
		final ROIToolkitDialog toolkitDialog = null;
		// A null owner is allowed; useSelected skips the owner when it is null.
		final ROIAnnotationSet$ManageROIAnnotationSetDialog dialog = new ROIAnnotationSet$ManageROIAnnotationSetDialog(toolkitDialog);
		dialog.setVisible(true);

        // The dialog is modal, so this runs only after it has been hidden.
        System.exit(ExitStatus.NORMAL.getStatus());
    } // test routine

} // ROIAnnotationSet class
