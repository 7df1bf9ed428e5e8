package com.velsavia.apps.jim;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.SVG;

import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;

/**
 * A set of file names for saving with one click of the "Fast-Save" button(s).
 */
class FastSaveFileSet {
	private static final String prefNameKey = "fastSaveFileSetName";
	private static final String logKey = "logFastSaves";
	private static final boolean loggingDefault = false;
	/**
	 * Each set is stored under this prefix followed by its name. For example, the key
	 * "fastSaveFileSet$Scans" holds the set named "Scans". loadAll and saveAll find sets only by
	 * this prefix.
	 */
	private static final String setKeyPrefix = "fastSaveFileSet$";
	private static final String noSetName = "None";
	/**
	 * Must match the separator that parseList splits on.
	 */
	private static final String fileSeparator = ";";

	final static String logFileName = "FastSaveLog.txt";
	private final static String iconPath = "svg/FloppyDisk.svg";

	/**
	 * A single 16x16 icon is shared by every fast-save menu item.
	 */
	final static Icon icon = SVG.getIcon(FastSaveFileSet.class, iconPath, 16, 16);

	/**
	 * Shared "None" set with no files. getCurrent returns it when no stored set matches, and
	 * saveAll never writes it.
	 */
	private static final FastSaveFileSet emptySet = new FastSaveFileSet(noSetName,
			new LinkedList<FastSaveFileSet$FastSaveFile>());
	private final String name;
	final List<FastSaveFileSet$FastSaveFile> files;

	/**
	 * Creates a fast-save file set.
	 *
	 * @param name  the name of this file set.
	 * @param files the file names.
	 */
	FastSaveFileSet(String name, List<FastSaveFileSet$FastSaveFile> files) {
		this.name = name;
		this.files = files;
	}

	/**
	 * Get the name of this file set.
	 *
	 * @return the name of this file set.
	 */
	String getName() {
		return this.name;
	}

	/**
	 * Get the list of files in this set.
	 *
	 * @return the list of files.
	 */
	List<FastSaveFileSet$FastSaveFile> getFiles() {
		return this.files;
	}

	/**
	 * Joins each file's toString with ";" and adds no trailing separator. Two files give `Name="a"
	 * Format=X;Name="b" Format=Y`. An empty list gives "".
	 */
	String serializeFiles() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < this.files.size(); i++) {
			sb.append(this.files.get(i).toString());
			if (i < this.files.size() - 1)
				sb.append(fileSeparator);
		}
		return sb.toString();
	}

	/**
	 * Load a fast-save file name set.
	 *
	 * @param prefs   a Preferences node containing the fast-save file name sets.
	 * @param setName the name of the set to retrieve.
	 * @return the File Set.
	 */
	static FastSaveFileSet load(Preferences prefs, String setName) {
		String setKey = setKeyPrefix + setName;
		// get the list of file names
		String fileNames = prefs.get(setKey, "");
		// A missing key reads as "", which gives a set with no files rather than null.
		List<FastSaveFileSet$FastSaveFile> fileList = new LinkedList<FastSaveFileSet$FastSaveFile>();
		if (fileNames != null && !fileNames.isEmpty()) {    // quite possible to have no file names

			fileList.addAll(FastSaveFileSet$FastSaveFile.parseList(fileNames));

		}

		return new FastSaveFileSet(setName, fileList);
	}

	/**
	 * Get the currently selected fast-save set.
	 *
	 * @return the fast save file set that is currently selected.
	 */
	static FastSaveFileSet getCurrent() {
		// Defaults to "None" when nothing was ever selected. If the stored name matches no stored
		// set, emptySet is returned.
		String currentSetName = Preferences.userRoot().node("/com/velsavia/apps/jim").get(prefNameKey, noSetName);
		// Sets are reloaded from preferences on every call and matched by name.
		for (FastSaveFileSet set : FastSaveFileSet.loadAll()) {
			if (set.getName().equals(currentSetName))
				return set;
		}
		return emptySet;
	}

	/**
	 * Set the current fast save file set.
	 *
	 * @param fastSaveFileSet the new current fast save file set.
	 */
	static void setCurrent(FastSaveFileSet fastSaveFileSet) {
		Preferences.userRoot().node("/com/velsavia/apps/jim").put(prefNameKey,
				fastSaveFileSet.getName());
	}

	/**
	 * Is logging enabled?
	 * <p>
	 * Logging adds an entry to a log file every time an image is fast-saved.
	 *
	 * @return true if logging is enabled.
	 */
	static boolean isLogging() {
		return Preferences.userRoot().node("/com/velsavia/apps/jim").getBoolean(logKey,
				loggingDefault);
	}

	/**
	 * Set the logging state of the Fast Save button(s).
	 * <p>
	 * Logging adds an entry to a log file every time an image is fast-saved.
	 *
	 * @param logging true if logging is to be enabled.
	 */
	static void setLogging(boolean logging) {
		Preferences.userRoot().node("/com/velsavia/apps/jim").putBoolean(logKey,
				logging);
	}


	/**
	 * Load all the saved fast save file sets.
	 *
	 * @return a list of fast save file sets, starting with the empty "None" set.
	 */
	static List<FastSaveFileSet> loadAll() {
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		List<FastSaveFileSet> fileSets = new LinkedList<FastSaveFileSet>();
		fileSets.add(emptySet);    // special, hard-coded empty set

		try {
			// If the keys cannot be read, the result holds only the "None" set.
			String allPrefs[] = prefs.keys();
			for (String pref : allPrefs) {
				if (pref.startsWith(setKeyPrefix)) {
					// got a fast-save set
					String setName = pref.substring(setKeyPrefix.length());
					fileSets.add(load(prefs, setName));
				}
			}
		} catch (BackingStoreException bse) {
			// do nothing
		}

		return fileSets;
	}

	/**
	 * Save a list of fast save file sets.
	 *
	 * @param fastSaveSets the list of fast save sets.
	 */
	static void saveAll(List<FastSaveFileSet> fastSaveSets) {
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		try {
			// first wipe all stored fast saves sets
			String allPrefs[] = prefs.keys();
			for (String pref : allPrefs) {
				if (pref.startsWith(setKeyPrefix)) { // got a fast-save set
					prefs.remove(pref);
				}
			}

			// now save them
			for (FastSaveFileSet set : fastSaveSets) {
				// can ignore the "none" set, because it is empty by definition
				if (!set.getName().equals(noSetName))
					prefs.put(setKeyPrefix + set.getName(), set.serializeFiles());
			}
		} catch (BackingStoreException bse) {
			// ignored
		}
	}

	/**
	 * Delete a stored fast-save file set.
	 *
	 * @param fastSaveSetToDelete the set to delete.
	 */
	static void delete(FastSaveFileSet fastSaveSetToDelete) {
		if (fastSaveSetToDelete != null) {
			List<FastSaveFileSet> fastSaveFileSets = FastSaveFileSet.loadAll();
			// remove uses equals, which compares names only. The stored set with the same name is
			// removed even when it is a different instance.
			fastSaveFileSets.remove(fastSaveSetToDelete);
			FastSaveFileSet.saveAll(fastSaveFileSets);
		}
	}

	// equality test is by name
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FastSaveFileSet) {
			FastSaveFileSet that = (FastSaveFileSet) obj;
			return that.getName().equals(this.name);
		}
		return false;
	}

	// hashCode() is same as hash code for the name
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

	/**
	 * Shows the dialog for managing fast-save file sets.
	 */
	public static void main(String[] args) {

		// No owner frame when run on its own. The process exits with the normal status once
		// setVisible returns.
		new FastSaveFileSet$ManageFastSavesDialog((ImageDisplayFrame) null).setVisible(true);
		System.exit(ExitStatus.NORMAL.getStatus());

	}

}
