/*
 * Keeps named lists of fast-save targets, each a file name plus a WritableImage format, in the
 * user Preferences node /com/velsavia/apps/jim, and provides the Swing dialogs and menu item that
 * work with them. Each list is stored as one string under the key fastSaveFileSet$ followed by the
 * list name; serialize() builds that string and FastSaveFile.parseList() reads it back, while the
 * key fastSaveFileSetName records which list is current. A built-in empty list named "None" is
 * never written, and loadAllSets() puts it at the front on every call. ManageFastSavesDialog lets
 * the user pick, create, edit or delete lists. Creating and editing open a modal
 * FastSaveFileSetDialog, which passes the finished list back through updateSet() when it is
 * hidden, and every change rewrites all stored lists through saveAllSets().
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.SVG;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

/**
 * A class to manage a set of file names used in Fast Saves.
 */
class FastSaveFileSet
{
    /**
     * All fast-save settings live as keys under the "/com/velsavia/apps/jim" node of the user
     * preferences; every method here opens that same node.
     */
    private static final String SET_NAME_KEY = "fastSaveFileSetName";
    /**
     * Boolean key for whether fast saves are logged; when it has never been written, reads fall
     * back to logByDefault.
     */
    private static final String LOG_FAST_SAVES_KEY = "logFastSaves";
    /**
     * Used only when the logging key is absent, so a fresh user profile starts with logging off.
     */
    private static final boolean logByDefault = false;
    /**
     * Each stored list sits under this prefix followed by its name, e.g. a list named Work is
     * stored under fastSaveFileSet$Work; loadAllSets() and saveAllSets() recognise list keys only
     * by this prefix.
     */
    private static final String SET_KEY_PREFIX = "fastSaveFileSet$";
    /**
     * Name of the built-in empty list; it is also the fallback current-list name, and
     * saveAllSets() skips any set with this name.
     */
    private static final String NONE_NAME = "None";
    /**
     * Separates FastSaveFile entries in a serialized set; parseList() splits on it only outside
     * quoted names.
     */
    private static final String FILE_SEPARATOR = ";";
    /**
     * Shown in the ManageFastSavesDialog check box text and tooltip.
     */
    static final String LOG_FILE_NAME = "FastSaveLog.txt";

    /**
     * Resource path of the icon, loaded below at 16 by 16 pixels.
     */
    private static final String ICON_PATH = "svg/FloppyDisk.svg";
    /**
     * Loaded once when the class is initialised and shared by every FastSaveMenuItem.
     */
    static final Icon icon = SVG.getIcon(FastSaveFileSet.class, ICON_PATH, 16, 16);
    /**
     * The single shared "None" set: loadAllSets() puts this same instance first, and
     * getCurrentSet() returns it when the stored name matches no list. Its file list is a mutable
     * LinkedList, so anything added through getFiles() would show up wherever this instance is
     * used.
     */
    private static final FastSaveFileSet NONE_SET = new FastSaveFileSet(NONE_NAME,
                                                                        new LinkedList<FastSaveFile>());

    /**
     * The set's identity: equals(), hashCode(), the preference key and the current-set setting all
     * use only this name.
     */
    private final String name;
    /**
     * Ordered target files; package-visible and returned directly by getFiles(), so a change made
     * through either one is seen by this set.
     */
    final List<FastSaveFile> files;

    /**
     * Class to represent a fast save file.
     */
    static class FastSaveFile
    {
        /**
         * Marker the String constructor searches for; toString() writes it with the name in quotes
         * after it.
         */
        private static final String NAME_PREFIX = "Name=";
        /**
         * Marker placed before the format's common name; parsing takes everything after it, up to
         * the end of the entry, as the format text.
         */
        private static final String FORMAT_PREFIX = "Format=";

        /**
         * Kept without quotes; only toString() adds them.
         */
        final String name;
        /**
         * Image class used to write the file, taken from the selected format toggle or parsed from
         * the Format= text.
         */
        final Class<? extends WritableImage> format;

        /**
         * Constructor.
         *
         * @param name      name of the file (with no suffix, though we will write one when we write the file).
         * @param formatMnemonic format (i.e. type) of the file, see {@link ImageUtils#getWritableImageClass(String)}.
         */
        FastSaveFile(final String name,
                     final Class<? extends WritableImage> formatMnemonic)
        {
            this.name = name;
            this.format = formatMnemonic;
        }

        /**
         * Constructor.
         * <p>
         * Construct object from a String representation.
         *
         * @param str               the String representation.
         */
        FastSaveFile(final String str)
        {
            // An entry without the Name= marker is taken whole as the file name.
            int nameIndex = str.indexOf(NAME_PREFIX);
            if (nameIndex < 0) // no such name key
            {// just assume this is the name
                this.name = str;
                // A bare name carries no format, so the preferred image class is used.
                this.format = ImageUtils.getPreferredImageClass();
            }
            else
            {
                // Skips Name= and the opening quote, so Name="shot" Format=F leaves shot"
                // Format=F.
                String nameString = str.substring(nameIndex + NAME_PREFIX.length() + 1); // discard the leading quote
                // The name runs up to the next quote, which is why addFileName() refuses names
                // that contain a quote; with no closing quote, indexOf returns -1 and substring
                // throws.
                this.name = nameString.substring(0, nameString.indexOf("\""));
                // Searched for in the text that follows the name's opening quote.
                int formatIndex = nameString.indexOf(FORMAT_PREFIX);
                if (formatIndex >= 0)
                {
                    try
                    {
                        // Everything after Format= to the end of this entry is passed on, e.g. F
                        // in the example above.
                        String formatStr = nameString.substring(formatIndex + FORMAT_PREFIX.length());
                        this.format = ImageUtils.getWritableImageClass(formatStr);
                    }
                    catch (final ClassNotFoundException cfe)
                    {
                        // A format text that matches no writable class ends construction with an
                        // InternalError instead of a recoverable failure.
                        throw new InternalError("couldn't getWritableImageClass() for " +
                                                          nameString.substring(formatIndex) + ": class not found");
                    }
                }
                else // no format key
                {
                    // An entry written without a format also falls back to the preferred image
                    // class.
                    this.format = ImageUtils.getPreferredImageClass();
                }
            }
        }

        /**
         * Parse a list of FastSaveFiles from a String.
         * @param str String representing a list of FastSaveFiles.
         *
         * @return a list of FastSaveFiles.
         */
        static List<FastSaveFile> parseList(final String str)
        {
            // A new list is built on each call, so the caller owns it.
            List<FastSaveFile> result = new LinkedList<>();
            // This is the inverse of serialize(): entries are split on FILE_SEPARATOR and each is
            // parsed on its own. A separator inside a quoted name (one followed by an odd number
            // of quotes) is part of the name, so "Name=\"a;b\" Format=X" stays one entry.
            for (String entry: str.split(FILE_SEPARATOR + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)"))
                result.add(new FastSaveFile(entry));

            return result;
        }

        /**
         * Get a String representation of this object.
         *
         * @return a String representation of this object.
         */
        @java.lang.Override
        public String toString()
        {
            // Produces Name="name" Format=common-name, the form the String constructor parses; the
            // same text is a FastSaveMenuItem's action command and, through the default list
            // renderer, each row's text in FastSaveFileSetDialog.
            return NAME_PREFIX + "\"" + this.name + "\" " +
                    FORMAT_PREFIX + ImageUtils.getWritableImageCommonName(this.format);
        }
    }

    /**
     * Keeps the given list rather than copying it; the name must not be null, because equals() and
     * hashCode() call methods on it.
     */
    FastSaveFileSet(final String name,
                    final List<FastSaveFile> files)
    {
        this.name = name;
        this.files = files;
    }

    /**
     * Get the name of this fast-save set.
     *
     * @return the name of this fast-save set.
     */
    String getName()
    {
        return this.name;
    }

    /**
     * Get this fast-save set as a list of FastSaveFile objects.
     *
     * @return this fast-save set as a list of FastSaveFile objects.
     */
    List<FastSaveFile> getFiles()
    {
        // Returns the list held by this set, not a copy.
        return this.files;
    }

    /**
     * Serialize this FastSaveFileSet to a String.
     *
     * @return the serialized FastSaveFileSet.
     */
    String serialize()
    {
        StringBuilder result = new StringBuilder();
        // Joins the entries with FILE_SEPARATOR, e.g. two files a and b give Name="a"
        // Format=F;Name="b" Format=G, while an empty set gives an empty string.
        for (int i = 0; i < files.size(); i++)
        {
            result.append(files.get(i).toString()); // see FastSaveFile.toString() for the syntax
            // Added only between entries, so parseList() never gets an empty trailing entry.
            if (i < files.size() -1 )
                result.append(FILE_SEPARATOR);
        }

        return result.toString();
    }

    /**
     * Load a single FastSaveFileSet from the preferences.
     *
     * @param prefs        Preferences to load from.
     * @param setKeySuffix used to get the particular key from the preferences.
     *                     The key name will be <code>SET_KEY_PREFIX + setKeySuffix</code>
     *
     * @return the loaded FastSaveFileSet.
     * @see #SET_KEY_PREFIX
     */
    static FastSaveFileSet loadSet(final Preferences prefs,
                                   final String setKeySuffix)
    {
        // An absent key yields an empty string, which the check below treats as an empty set.
        String defaultValue = "";
        String serializedSet = prefs.get(SET_KEY_PREFIX + setKeySuffix, defaultValue);
        // parse the saved String
        List<FastSaveFile> files = new LinkedList<>();
        // Parsing is skipped for an empty value, because splitting an empty string yields one
        // empty entry, which would become a file with an empty name.
        if (serializedSet != null && !serializedSet.isEmpty())
            files.addAll(FastSaveFile.parseList(serializedSet));

        // The key suffix becomes the set's name, so the stored key is the only record of that
        // name.
        return new FastSaveFileSet(setKeySuffix, files);
    }

    /**
     * Get the current fast save set, i.e. the one being used.
     *
     * @return the current fast save set.
     * @see #loadAllSets()
     */
    static FastSaveFileSet getCurrentSet()
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // When nothing has been stored, the current set is "None".
        String setName = prefs.get(SET_NAME_KEY, NONE_NAME);

        // look through all the fast-save files sets and see if we can find this one
        List<FastSaveFileSet> allSets = FastSaveFileSet.loadAllSets();
        // Matches by name against freshly loaded sets, so the result reflects what the preferences
        // hold now and not an earlier copy.
        for (FastSaveFileSet set: allSets)
        {
            if (set.getName().equals(setName))
                return set;
        }

        // Reached when the stored name no longer has a list, e.g. after that list was deleted; the
        // old name stays stored until setCurrentSet() runs again.
        return NONE_SET;
    }

    /**
     * Set the current fast save set, i.e. the one that is currently being used.
     *
     * @param set the current fast save set.
     */
    static void setCurrentSet(final FastSaveFileSet set)
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // Stores only the name; getCurrentSet() rebuilds the set from its own key later, so a set
        // that was never saved resolves to None.
        prefs.put(SET_NAME_KEY, set.getName());
    }

    /**
     * Find out whether fast saves are to be logged to "FastSaveLog.txt".
     *
     * @return <code>true</code> if logging is to be done.
     */
    static boolean isLoggingEnabled()
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // Read fresh on each call, so a change made through setLoggingEnabled() is seen at once.
        return prefs.getBoolean(LOG_FAST_SAVES_KEY, logByDefault);
    }

    /**
     * Set the logging flag for fast-saves.
     *
     * @param value <code>true</code> if you want the fast-saves to be logged to "FastSaveLog.txt".
     */
    static void setLoggingEnabled(final boolean value)
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // Written immediately; ManageFastSavesDialog calls this on every check-box click.
        prefs.putBoolean(LOG_FAST_SAVES_KEY, value);
    }

    /**
     * Load all the sets of fast save file names.
     *
     * @return all sets of fast save file names.
     * @see #loadSet(Preferences, String) 
     */
    static List<FastSaveFileSet> loadAllSets()
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");

        List<FastSaveFileSet> result = new LinkedList<>();
        // None always comes first, so in ManageFastSavesDialog it is row 0, and the edit and
        // delete buttons treat row 0 as None.
        result.add(NONE_SET);

        try
        {
            // The Preferences API does not guarantee key order, so the order of the sets after
            // None depends on the backing store.
            String[] keys = prefs.keys();
            for (String key : keys)
            {
                // Only keys with the prefix are lists; the logging key and the current-name key
                // share this node and are skipped.
                if (key.startsWith(SET_KEY_PREFIX))
                    result.add(loadSet(prefs, key.substring(SET_KEY_PREFIX.length())));
            }
        }
        catch (BackingStoreException e)
        {
            // just pass on
        }

        // If the backing store fails, the result holds None plus whatever was loaded before the
        // failure.
        return result;
    }

    /**
     * Save a list of FastSaveFileSet objects.
     *
     * @param sets list of FastSaveSets to save.
     */
    static void saveAllSets(final List<FastSaveFileSet> sets)
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
        // saving preferences strategy: delete all the keys with the preference prefix,
        // then just set the prefix for all the sets we have
        try
        {
            // Removing every list key first means any list absent from the argument is dropped
            // from the store; deleteSet() depends on this.
            String[] keys = prefs.keys();
            for (String key: keys)
            {
                if (key.startsWith(SET_KEY_PREFIX))
                    prefs.remove(key);
            }
            // Sets are written in list order, so if two sets share a name only the later one stays
            // stored.
            for (FastSaveFileSet set : sets)
            {
                // None is recreated by loadAllSets(), so storing it as well would make it appear
                // twice.
                if (!set.getName().equals(NONE_NAME))  // don't save the NONE set
                    prefs.put(SET_KEY_PREFIX + set.getName(), set.serialize());
            }
        }
        catch (BackingStoreException e)
        {
            // just pass on
        }
    }

    /**
     * Delete a FastSaveFileSet from the preferences.
     *
     * @param set the set to delete.
     */
    static void deleteSet(final FastSaveFileSet set)
    {
        // A null set, as getSelectedSet() returns when nothing matches, is ignored.
        if (set != null)
        {
            List<FastSaveFileSet> sets = FastSaveFileSet.loadAllSets();
            // Removes the first set that is equal by name, so any set object with that name works;
            // removing None changes nothing in the store, since None is never saved.
            sets.remove(set);
            // Writes back every remaining set from the freshly loaded data.
            saveAllSets(sets);
        }
    }

    /**
     * Test for equality.
     *
     * @param obj object to compare.
     * @return <code>true</code> if the name of the FastSaveSets are identical.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof FastSaveFileSet)
        {
            FastSaveFileSet other = (FastSaveFileSet)obj;
            // Compares names only, so two sets with the same name but different files are equal;
            // deleteSet() removes by this and the manager dialog selects the current row by it.
            return other.getName().equals(this.name);
        }
        else
            return false;
    } // equals()

    /**
     * Get a hash code consistent with {@link #equals(Object)}.
     *
     * @return an integer (based on the hash code of the name attribute).
     */
    @Override
    public int hashCode()
    {
        // Hashing the name keeps hashCode() consistent with the name-only equals().
        return this.name.hashCode();
    }

    /**
     * Shows the dialog to manage the fast-save lists, then exits.
     *
     * @param args not used
     */
    public static void main(String[] args)
    {
        // Runs the manager on its own, with no owning frame.
        FastSaveFileSet.ManageFastSavesDialog ffsfd =
          new FastSaveFileSet.ManageFastSavesDialog(null);
        // The dialog is modal, so this call blocks until it is hidden.
        ffsfd.setVisible(true);

        // Exits explicitly once the dialog is hidden, because the Swing event thread would
        // otherwise keep the JVM running.
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * A Component to handle the creating or editing of a FastSaveFileSet.
     */
    static class FastSaveFileSetDialog extends JDialog
    {
        /**
         * Receives the finished list through updateSet() when this dialog is hidden.
         */
        private final FastSaveFileSet.ManageFastSavesDialog manager;   // manager to send the updated set to
        /**
         * Fixed at construction, and trimmed when typed, so editing can change the files and their
         * order but never the list's name.
         */
        private final String setName; // name of the set being created or edited.
        private final JLabel nameLabel;
        /**
         * Working copy of the files; nothing reaches the preferences until setVisible(false).
         */
        final DefaultListModel<FastSaveFile> listModel = new DefaultListModel<>();
        final JList<FastSaveFile> fileList = new JList<>(listModel);
        /**
         * Together with the next two buttons, enabled only by the selection listener, according to
         * the selected row.
         */
        final JButton moveUpButton = new JButton("Move Up");
        final JButton moveDownButton = new JButton("Move Down");
        final JButton deleteButton = new JButton("Delete Selected");
        /**
         * Starts ten columns wide.
         */
        private final JTextField fileNameField = new JTextField(10);
        /**
         * One toggle per writable image class, in the order ImageUtils gives; each action command
         * holds the class name, read back in addFileName().
         */
        private final JToggleButton[] formatButtons;
        private final JButton addButton = new JButton("Add to List");
        /**
         * Read-only once built; shows the validation errors from addFileName().
         */
        private final JTextField statusField = new JTextField();

        /**
         * Constructor for dialog for creating or editing a FastSaveFileSet.
         *
         * @param theOwner component that 'owns' this component.
         * @param nodePath node path for the preferences store.
         * @param theSetName name of the set that we are changing. If this is null, we are creating a new list.
         *
         * @throws InvalidArgumentException if the user cancels creating a new list: the exception message will be
         * "cancelled".
         */
        FastSaveFileSetDialog(final FastSaveFileSet.ManageFastSavesDialog theOwner,
                              final String nodePath,
                              final String theSetName)
          throws InvalidArgumentException
        {
            // Modal, so the caller's setVisible(true) waits until editing ends.
            super(theOwner,
                  "Create Fast-Save File Names List",
                  true);

            this.moveUpButton.setToolTipText("Click to move the selected file name up the list.");
            this.moveDownButton.setToolTipText("Click to move the selected file name down the list.");
            this.deleteButton.setToolTipText("Click to delete the selected file name from the list.");
            this.fileNameField.setToolTipText("Enter a new fast-save file name here.");
            this.addButton.setToolTipText("Click to add the file name to the list.");

            this.manager = theOwner;
            // ask user to name the list
            String title = theSetName;
            String name;
            // A null set name means create mode; the name is asked for before anything else is
            // built, so a cancel leaves no dialog to show.
            if (title == null)
            {
                // Returns null on cancel and the typed text otherwise.
                name = JOptionPane.showInputDialog(theOwner,
                                                   "Enter the name of this new file names list:");
                // onCreate() catches this and shows the message in the manager's status field.
                if (name == null) // user clicked cancel
                    throw new InvalidArgumentException("cancelled");

                // A name made only of spaces is refused as well.
                if (name.trim().isEmpty())
                    throw new InvalidArgumentException("no name given for this file names list");

                // Trimmed so that leading or trailing blanks never become part of the preference
                // key.
                name = name.trim();
            }
            else // get the name of the list
            {
                // Edit mode uses the given name as it stands.
                name = title;
                // populate the fileList
                List<FastSaveFileSet> allSets = FastSaveFileSet.loadAllSets();
                // Copies the files of the stored set with this name, in order; if no stored set
                // has the name, the list starts empty.
                for (FastSaveFileSet set: allSets)
                {
                    String setName = set.getName();
                    if (setName.equals(title))
                    {
                        for (FastSaveFile file: set.files)
                            this.listModel.add(this.listModel.getSize(), file);
                    }
                }
            }
            this.setName = name;

            // The html prefix makes JLabel render the text as HTML.
            this.nameLabel = new JLabel("<html>File list for: \"" + name + "\"");

            JScrollPane sp = new JScrollPane(this.fileList);
            // Shows eight rows before scrolling.
            this.fileList.setVisibleRowCount(8);
            // Single selection keeps move and delete acting on exactly one row.
            this.fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.fileList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
                @java.lang.Override
                public void valueChanged(javax.swing.event.ListSelectionEvent e)
                {
                    JList source = (JList) e.getSource();
                    // Ignores the events sent while a selection is still changing, so the buttons
                    // are updated once for each final selection.
                    if (e.getValueIsAdjusting() == false)
                    {
                        // For example, with three files, row 0 enables Move Down and Delete, row 2
                        // enables Move Up and Delete, and -1 (nothing selected) disables all
                        // three.
                        int selectedRow = source.getSelectedIndex();
                        moveUpButton.setEnabled(selectedRow > 0);
                        moveDownButton.setEnabled((selectedRow >= 0 && (selectedRow < (listModel.size() - 1))));
                        deleteButton.setEnabled(selectedRow >= 0);
                    }
                }
            });

            this.moveUpButton.setMargin(ComponentUtils.NULL_INSETS);
            // Starts disabled, because no row is selected until the user clicks one.
            this.moveUpButton.setEnabled(false);
            this.moveUpButton.addActionListener(new java.awt.event.ActionListener()
            {
                @java.lang.Override
                public void actionPerformed(final java.awt.event.ActionEvent e)
                {
                    moveFileUp();
                }
            });
            this.moveDownButton.setMargin(ComponentUtils.NULL_INSETS);
            this.moveDownButton.setEnabled(false);
            this.moveDownButton.addActionListener(new java.awt.event.ActionListener()
                                              {
                                                  @java.lang.Override
                                                  public void actionPerformed(final java.awt.event.ActionEvent e)
                                                  {
                                                      moveFileDown();
                                                  }
                                              }
            );
            this.deleteButton.setMargin(ComponentUtils.NULL_INSETS);
            this.deleteButton.setEnabled(false);
            this.deleteButton.addActionListener(new java.awt.event.ActionListener()
                                              {
                                                  @java.lang.Override
                                                  public void actionPerformed(final java.awt.event.ActionEvent e)
                                                  {
                                                      deleteSelectedFile();
                                                  }
                                              }
            );
            JPanel moveButtonsPanel = new JPanel();
            moveButtonsPanel.setLayout(new GridBagLayout());
            // The empty panels given horizontal fill and weight 1.0 act as spacers between the
            // buttons and take up the extra width.
            GridBagConstrainer.constrain(moveButtonsPanel,
                                         new JPanel(),
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(moveButtonsPanel,
                                         this.moveUpButton,
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.EAST,
                                         0.0, 0.0,
                                         0, 0, 0, 4);
            GridBagConstrainer.constrain(moveButtonsPanel,
                                         new JPanel(),
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(moveButtonsPanel,
                                         this.moveDownButton,
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.EAST,
                                         0.0, 0.0,
                                         0, 0, 0, 4);
            GridBagConstrainer.constrain(moveButtonsPanel,
                                         new JPanel(),
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(moveButtonsPanel,
                                         this.deleteButton,
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.EAST,
                                         0.0, 0.0,
                                         0, 0, 0, 4);
            GridBagConstrainer.constrain(moveButtonsPanel,
                                         new JPanel(),
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);

            this.addButton.setMargin(ComponentUtils.NULL_INSETS);
            this.addButton.addActionListener(new java.awt.event.ActionListener()
            {
                @java.lang.Override
                public void actionPerformed(final java.awt.event.ActionEvent e)
                {
                    addFileName();
                }
            });
            // This one class list drives both the toggles here and their layout below, so the two
            // loops must stay in step.
            List<Class<? extends WritableImage>> writables = ImageUtils.getWritableImageClasses();
            this.formatButtons = new JToggleButton[writables.size()];
            ButtonGroup formatGroup = new ButtonGroup();
            for (int i = 0; i < writables.size(); i++)
            {
                String commonName = ImageUtils.getWritableImageCommonName(writables.get(i));
                this.formatButtons[i] = new JToggleButton(commonName);
                // Stores the full class name, not the common name, as the action command;
                // addFileName() turns it back into a class.
                this.formatButtons[i].setActionCommand(writables.get(i).getName());
                this.formatButtons[i].setMargin(ComponentUtils.NULL_INSETS);
                this.formatButtons[i].setToolTipText("Save image in " + commonName + " format");
                // Within one ButtonGroup, selecting a format deselects the others.
                formatGroup.add(this.formatButtons[i]);
            }
            // Preselects the first format, so a format is chosen even if the user never clicks
            // one.
            this.formatButtons[0].setSelected(true);

            JPanel filePanel = new JPanel();
            filePanel.setLayout(new GridBagLayout());
            // Builds one row: the label, a name field that takes the extra width, the Format
            // label, the format toggles, and the Add button.
            GridBagConstrainer.constrain(filePanel,
                                         new JLabel("File name:"),
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 4, 0, 4);
            GridBagConstrainer.constrain(filePanel,
                                         this.fileNameField,
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(filePanel,
                                         new JLabel("Format:"),
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.EAST,
                                         0.0, 0.0,
                                         0, 2, 0, 2);
            for (int i = 0; i < writables.size(); i++)
            {
                GridBagConstrainer.constrain(filePanel,
                                             this.formatButtons[i],
                                             GridBagConstraints.RELATIVE, 0,
                                             1, 1,
                                             GridBagConstraints.NONE, GridBagConstraints.WEST,
                                             0.0, 0.0,
                                             0, 0, 0, 4);
            }
            GridBagConstrainer.constrain(filePanel,
                                         this.addButton,
                                         GridBagConstraints.RELATIVE, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 5, 0, 4);

            // create and set up the "OK" button and associated status box
            DoneButton doneButton = new DoneButton(this);
            // The tooltip uses the resolved list name, which was trimmed if it was typed.
            doneButton.setToolTipText("Click to complete changes for list " + name + ".");

            // The status text is changed only through setStatus().
            this.statusField.setEditable(false);
            JPanel statusPanel = new JPanel();
            statusPanel.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(statusPanel,
                                         this.statusField,
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(statusPanel,
                                         doneButton,
                                         1, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.EAST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);

            Container dialogContent = this.getContentPane();
            dialogContent.setLayout(new GridBagLayout());
            // Stacks the content vertically: name label, file list (the only part that grows in
            // both directions), move buttons, file entry row, and status row.
            GridBagConstrainer.constrain(dialogContent,
                                         this.nameLabel,
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(dialogContent,
                                         sp,
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                         1.0, 1.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(dialogContent,
                                         moveButtonsPanel,
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                         1.0, 0.0,
                                         4, 0, 4, 0);
            GridBagConstrainer.constrain(dialogContent,
                                         filePanel,
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                         1.0, 0.0,
                                         4, 0, 4, 0);
            GridBagConstrainer.constrain(dialogContent,
                                         statusPanel,
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                                         1.0, 0.0,
                                         0, 0, 0, 0);

            // Packed before centring, so centring uses the final size.
            this.pack();
            FrameUtils.centreComponent(this, theOwner);
        } // constructor

        /**
         * Add the given file name to the list.
         */
        final void addFileName()
        {
            // check the file name
            String name = this.fileNameField.getText().trim();
            // If nothing is left after trimming: beep, show a modal error, set the status and add
            // nothing.
            if (name.isEmpty())
            {
                Beep.boop();
                JOptionPane.showMessageDialog(this,
                                              "Error: enter a fast-save file name.",
                                              "Error!",
                                              JOptionPane.ERROR_MESSAGE);
                this.setStatus("ERROR: enter a file name.");
                return;
            }
            // check further, making sure it's acceptable to Linux, Windows and Mac
            for (int i = 0; i < name.length(); i++)
            {
                // Each character is checked in turn, and the first forbidden one stops the add.
                char c = name.charAt(i);
                // Refuses characters reserved in file names on the common desktop systems and
                // control characters 0 to 31, e.g. my:shot fails at the colon. The quote is also
                // the character the Name= parser uses to end a name. A semicolon is allowed,
                // because parseList() splits only outside quotes.
                if (c == '<' ||
                  c == '>' ||
                  c == ':' ||
                  c == '"' ||
                  c == '/' ||
                  c == '\\' ||
                  c == '|' ||
                  c == '?' ||
                  c == '*' ||
                  c <= 31)
                {
                    Beep.boop();
                    JOptionPane.showMessageDialog(this,
                                                  "Error: fast-save file name contains an invalid character " + c,
                                                  "Error!",
                                                  JOptionPane.ERROR_MESSAGE);
                    this.setStatus("ERROR: invalid character");
                    return;
                }
            }
            // A trailing dot, as in shot., is refused; the status reuses the invalid-character
            // text.
            if (name.endsWith("."))
            {
                Beep.boop();
                JOptionPane.showMessageDialog(this,
                                              "Error: fast-save file name may not end with a \".\"",
                                              "Error!",
                                              JOptionPane.ERROR_MESSAGE);
                this.setStatus("ERROR: invalid character");
                return;
            }
            Class<? extends WritableImage> theFormat = null;
            // Takes the class of the selected toggle; with the ButtonGroup and the preselected
            // first button, one toggle is normally selected.
            for (int i = 0; i < this.formatButtons.length; i++)
            {
                if (this.formatButtons[i].isSelected())
                {
                    try
                    {
                        // Turns the stored class name back into the class.
                        theFormat = ImageUtils.getWritableImageClass(this.formatButtons[i].getActionCommand());
                    }
                    catch (final ClassNotFoundException cfe)
                    {
                        throw new InternalError("couldn't getWritableImageClass() for " +
                                                  theFormat.getName() + ": class not found");
                    }
                }
            }
            // add the file name to the list
            this.listModel.add(this.listModel.getSize(), new FastSaveFile(name, theFormat));
        } // addFileName()

        /**
         * Move the selected file up one place in the list.
         */
        final void moveFileUp()
        {
            // -1 when nothing is selected, which the check below ignores.
            int selectedIndex = this.fileList.getSelectedIndex();
            // Row 0 cannot move up.
            if (selectedIndex > 0)
            {
                FastSaveFile selected = this.listModel.get(selectedIndex);
                this.listModel.remove(selectedIndex);
                // Removed first and then inserted one place earlier, e.g. moving row 2 of [a,b,c]
                // gives [a,c,b].
                this.listModel.add(selectedIndex - 1, selected);
                // Reselecting the moved row fires the selection listener, which resets the buttons
                // for the row's new position.
                this.fileList.setSelectedIndex(selectedIndex - 1);
            }
        }

        /**
         * Move the selected file down one place in the list.
         */
        final void moveFileDown()
        {
            int selectedIndex = this.fileList.getSelectedIndex();
            // The last row cannot move down; the button is enabled only when the selected row is
            // not the last one.
            if (selectedIndex < (this.listModel.size() - 1))
            {
                FastSaveFile selected = this.listModel.get(selectedIndex);
                this.listModel.remove(selectedIndex);
                // For example, moving row 0 of [a,b,c] down gives [b,a,c].
                this.listModel.add(selectedIndex + 1, selected);
                // Reselecting the row keeps it selected and lets the listener update the buttons.
                this.fileList.setSelectedIndex(selectedIndex + 1);
            }
        }

        @java.lang.Override
        public void setVisible(final boolean visible)
        {
            // Hiding is the single point where the edits are checked and passed on, whatever hides
            // the dialog.
            if (visible == false) // asked to close window
            {
                // validate and save the data
                // check that the list is not empty
                if (this.listModel.size() < 1)
                {
                    // Option 0, Continue, maps to YES_OPTION and option 1, Cancel, to NO_OPTION;
                    // Cancel is the default choice.
                    Object[] options = {"Continue", "Cancel"};
                    int choice = JOptionPane.showOptionDialog(this,
                                                              "Warning: fast-save file list is empty.\n" +
                                                                "If you continue, this list will not be saved.",
                                                              "Warning!",
                                                              JOptionPane.YES_NO_OPTION,
                                                              JOptionPane.WARNING_MESSAGE,
                                                              null,
                                                              options,
                                                              options[1]);
                    // Only Cancel keeps the dialog open; closing the warning returns CLOSED_OPTION
                    // and carries on as Continue does.
                    if (choice == JOptionPane.NO_OPTION) // cancel
                        return;
                }
                // build the list from the data
                List<FastSaveFile> files = new LinkedList<>();
                // Copies the model into a new list so the set does not share the dialog's model;
                // an empty list is not passed on, so a stored list being edited is left as it was.
                for (int i = 0; i < this.listModel.size(); i++)
                    files.add(this.listModel.get(i));
                // save the data, unless the list is empty
                if (!files.isEmpty())
                    this.manager.updateSet(new FastSaveFileSet(this.setName, files));
            }
            // Both showing and the final hiding go through the base class; for this modal dialog,
            // showing blocks until it is hidden.
            super.setVisible(visible);
        }

        /**
         * Delete the selected file name from the list.
         */
        final void deleteSelectedFile()
        {
            int selectedIndex = this.fileList.getSelectedIndex();
            // Does nothing when no row is selected.
            if (selectedIndex >= 0)
                this.listModel.remove(selectedIndex);
        }

        /**
         * Update the status information.
         *
         * @param status status String.
         */
        private synchronized void setStatus(final String status)
        {
            // Called only from addFileName() in this dialog.
            this.statusField.setText(status);
        }
    } // class FastSaveFileSetDialog

    /**
     * A JMenuItem class for a fast save menu.
     */
    static class FastSaveMenuItem extends JMenuItem
    {
        /**
         * Constructor.
         *
         * @param file a fast-save file representation.
         */
        FastSaveMenuItem(final FastSaveFile file)
        {
            // The label reads Save As name (common format name), e.g. Save As shot (F).
            super("Save As " + file.name + " (" + ImageUtils.getWritableImageCommonName(file.format) + ")",
                  FastSaveFileSet.icon);
            // The action command carries the full toString() form, so the name and format can be
            // recovered without any other state.
            setActionCommand(file.toString());
        }

        /**
         * Get the file name for this menu item.
         *
         * @return a file name.
         */
        String getFileName()
        {
            // Parses the action command again on each call; the String constructor reverses
            // toString().
            return (new FastSaveFile(this.getActionCommand())).name;
        }

        /**
         * Get the Class of image in which this Fast-Save file is to be saved.
         *
         * @return the Class of image in which this Fast-Save file is to be saved.
         */
        Class<? extends WritableImage> getFormat()
        {
            // Parsed the same way as getFileName(), so both values come from the same action
            // command.
            return (new FastSaveFile(this.getActionCommand())).format;
        }
    }

    /**
     * Dialog to manage the fast-save file name sets.
     */
    static class ManageFastSavesDialog extends JDialog
    {
        /**
         * The frame that is told about the chosen set in onUse().
         */
        private final ImageDisplayFrame imageFrame;
        /**
         * Holds set names only; full sets are reloaded from the preferences by name whenever they
         * are needed.
         */
        private DefaultListModel<String> listModel = new DefaultListModel<>();
        /**
         * Row 0 is always None, because loadAllSets() returns it first.
         */
        final JList<String> setList = new JList<>(listModel);
        private final JTextField statusField = new JTextField();

        // buttons
        final JButton editButton = new JButton("Edit Selected List");
        final JButton deleteButton = new JButton("Delete Selected List");
        final JButton useButton = new JButton("Use Selected List");
        final JCheckBox logCheckBox = new JCheckBox("Log fast saves to \"" + LOG_FILE_NAME + "\"");

        /**
         * Constructor.
         *
         * @param owner parent component.
         */
       ManageFastSavesDialog(final ImageDisplayFrame owner)
        {
            // Modal, so the code that opens it waits until it is hidden.
            super(owner,
                  "Manage Fast-Save Lists",
                  true);
            this.setList.setToolTipText("Shows the current set of fast-save file lists.");
            this.editButton.setToolTipText("Click to edit the selected fast-save list.");
            this.deleteButton.setToolTipText("Click to delete fast-save list.");
            this.useButton.setToolTipText("<html>Click to use the selected fast-save list<br>and exit this dialog.");
            this.logCheckBox.setToolTipText("<html>Select to log all fast saves to the file <b>" +
                                              LOG_FILE_NAME + "</b> in the current folder.");
            // Shows the stored flag as it is when the dialog opens.
            this.logCheckBox.setSelected(isLoggingEnabled());

            this.imageFrame = owner;

            // get all the set names currently in use
            List<FastSaveFileSet> allSetNames = FastSaveFileSet.loadAllSets();
            // list all the sets, selecting the current one
            FastSaveFileSet currentSet = FastSaveFileSet.getCurrentSet();
            int row = 0;
            for (FastSaveFileSet set : allSetNames)
            {
                this.listModel.addElement(set.getName());
                // equals() compares names; because getCurrentSet() returns either a loaded set or
                // None, one row is selected when the dialog opens.
                if (set.equals(currentSet))
                    this.setList.setSelectedIndex(row);
                row++;
            }

            this.setList.addListSelectionListener(new javax.swing.event.ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent event)
                {
                    // Row 0 is None, which cannot be edited or deleted, and -1 (no selection)
                    // disables both buttons too; Use is enabled for any selected row, None
                    // included.
                    boolean notNone = setList.getSelectedIndex() > 0;
                    editButton.setEnabled(notNone);
                    deleteButton.setEnabled(notNone);
                    useButton.setEnabled(setList.getSelectedIndex() >= 0);
                }
            });
            // Set directly here, because the selection above was made before the listener was
            // added and so fired no update.
            boolean notNone = this.setList.getSelectedIndex() != 0; // disable all except "Use" if the "None" set is selected
            this.editButton.setEnabled(notNone);
            this.deleteButton.setEnabled(notNone);
            this.useButton.setEnabled(this.setList.getSelectedIndex() >= 0);

            JButton createButton = new JButton("Create a New List");
            createButton.setToolTipText("Click to create a new Fast-Save File List");

            Insets unitInsets = ComponentUtils.NULL_INSETS;
            this.useButton.setMargin(unitInsets);
            this.useButton.addActionListener(new java.awt.event.ActionListener()
            {
                @java.lang.Override
                public void actionPerformed(final java.awt.event.ActionEvent e)
                {
                    ManageFastSavesDialog.this.onUse();
                }
            });

            this.logCheckBox.addActionListener(new java.awt.event.ActionListener()
            {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    // The preference is written on each click, so it is kept even without pressing
                    // Done.
                    FastSaveFileSet.setLoggingEnabled(logCheckBox.isSelected());
                }
            });

            createButton.setMargin(unitInsets);
            createButton.addActionListener(new java.awt.event.ActionListener()
            {
                @java.lang.Override
                public void actionPerformed(final java.awt.event.ActionEvent e)
                {
                    ManageFastSavesDialog.this.onCreate();
                }
            });

            this.editButton.setMargin(unitInsets);
            this.editButton.addActionListener(new java.awt.event.ActionListener()
            {
                @java.lang.Override
                public void actionPerformed(final java.awt.event.ActionEvent e)
                {
                    ManageFastSavesDialog.this.onEdit();
                }
            });

            this.deleteButton.setMargin(unitInsets);
            this.deleteButton.addActionListener(new java.awt.event.ActionListener()
            {
                @java.lang.Override
                public void actionPerformed(final java.awt.event.ActionEvent e)
                {
                    ManageFastSavesDialog.this.onDelete();
                }
            });

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new GridBagLayout());
            // Row 0 is a filler that takes the extra height, row 1 alternates spacers and buttons,
            // and row 2 holds the log check box.
            GridBagConstrainer.constrain(buttonPanel,
                                         new JPanel(),
                                         0, 0,
                                         5, 1,
                                         GridBagConstraints.VERTICAL, GridBagConstraints.CENTER,
                                         0.0, 1.0,
                                         0, 0, 0, 0);

            GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                                         0, 1,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, createButton,
                                         GridBagConstraints.RELATIVE, 1,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                                         GridBagConstraints.RELATIVE, 1,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         0.5, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, this.editButton,
                                         GridBagConstraints.RELATIVE, 1,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                                         GridBagConstraints.RELATIVE, 1,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         0.5, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, this.deleteButton,
                                         GridBagConstraints.RELATIVE, 1,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                                         GridBagConstraints.RELATIVE, 1,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, useButton,
                                         GridBagConstraints.RELATIVE, 1,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, new JPanel(),
                                         GridBagConstraints.RELATIVE, 1,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         0.5, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(buttonPanel, this.logCheckBox,
                                         0, 2,
                                         0, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         6, 10, 0, 0);
            // create and set up the "OK" button and associated status box
            this.statusField.setEditable(false);
            DoneButton doneButton = new DoneButton(this);
            doneButton.setToolTipText("Click to finish managing fast-save file lists.");

            JPanel statusPanel = new JPanel();
            statusPanel.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(statusPanel,
                                         this.statusField,
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(statusPanel,
                                         doneButton,
                                         1, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);

            Container dialogContent = this.getContentPane();
            dialogContent.setLayout(new GridBagLayout());
            JScrollPane sp = new JScrollPane(this.setList);
            // Shows five rows before scrolling.
            this.setList.setVisibleRowCount(5);
            GridBagConstrainer.constrain(dialogContent, new JLabel("Current fast-save file name lists"),
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.NONE, GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 0);
            // Only the list grows in both directions when the dialog is resized.
            GridBagConstrainer.constrain(dialogContent, sp,
                                         0, 1,
                                         1, 1,
                                         GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                         1.0, 1.0,
                                         0, 10, 0, 10);
            GridBagConstrainer.constrain(dialogContent,
                                         buttonPanel,
                                         0, 2,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(dialogContent,
                                         statusPanel,
                                         0, 3,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);

            this.pack();
            FrameUtils.centreComponent(this, imageFrame);
        } // constructor

        /**
         * Called when user clicks on the "Use" button.
         */
        final void onUse()
        {
            // tell the ImageDisplayFrame owner that we want to use the named fast-save file set
            FastSaveFileSet selectedSet = this.getSelectedSet();
            // The frame is updated before the choice is stored, and then the dialog hides.
            this.imageFrame.setFastSaves(selectedSet);
            // Stored by name, so getCurrentSet() finds it next time.
            FastSaveFileSet.setCurrentSet(selectedSet);
            this.setVisible(false);
        }

        /**
         * Called when user clicks on the "Create" button.
         */
        final void onCreate()
        {
            // create a new fast-save file set name
            try
            {
                // A null set name puts the set dialog in create mode, which asks for a name first.
                FastSaveFileSetDialog setDialog = new FastSaveFileSetDialog(this, "/com/velsavia/apps/jim", null);
                // Blocks until the set dialog is hidden; a new list that is not empty arrives here
                // through updateSet().
                setDialog.setVisible(true);
            }
            catch (InvalidArgumentException iae)
            {
                // Shows, for example, Error: cancelled when the name prompt was cancelled.
                this.setStatus("Error: " + iae.getMessage());
            }
        }

        /**
         * Called when user clicks on the "Edit" button.
         */
        final void onEdit()
        {
            // edit the named fast-save file set
            try
            {
                // Looked up by name among freshly loaded sets; Edit is enabled only for rows after
                // None.
                FastSaveFileSet selectedSet = this.getSelectedSet();
                FastSaveFileSetDialog setDialog = new FastSaveFileSetDialog(this, "/com/velsavia/apps/jim",
                                                                            selectedSet.getName());
                setDialog.setVisible(true);
            }
            catch (InvalidArgumentException iae)
            {
                // Reports a constructor failure the same way onCreate() does.
                this.setStatus("Error: " + iae.getMessage());
            }

        }

        /**
         * Called when user clicks on the "Delete" button.
         */
        final void onDelete()
        {
            // delete the named fast-save file set
            FastSaveFileSet selectedSet = this.getSelectedSet();
            // Removed from the preferences first, then from the displayed list by name.
            FastSaveFileSet.deleteSet(selectedSet);
            this.listModel.removeElement(selectedSet.getName());
        }

        /**
         * Replace a FastSaveFileSet with the same name, or add one if none exists.
         *
         * @param set the FastSaveFileSet to replace, or add.
         */
        void updateSet(final FastSaveFileSet set)
        {
            // load the others in
            List<FastSaveFileSet> allSetNames = FastSaveFileSet.loadAllSets();
            boolean replaced = false;
            for (int i = 0; i < allSetNames.size(); i++)
            {
                // Matched by name; a replaced set keeps its position, so its row in the list does
                // not change.
                if (allSetNames.get(i).getName().equals(set.getName())) // replace it
                {
                    allSetNames.remove(i);
                    // Removed and then inserted at the same index, so the new set takes the old
                    // one's place.
                    allSetNames.add(i, set);
                    replaced = true;
                    break;
                }
            }
            // Only a new name adds a row, so creating a list with an existing name replaces that
            // list without adding a second row for it.
            if (!replaced)
            { // add it
                allSetNames.add(set);
                this.listModel.addElement(set.getName());
            }
            // Writes every set back; None is skipped.
            FastSaveFileSet.saveAllSets(allSetNames);
        }

        /**
         * Returns the stored set whose name is selected, or null when nothing is selected or no
         * loaded set has that name; a selected None resolves to the shared NONE_SET.
         */
        private FastSaveFileSet getSelectedSet()
        {
            String selectedSetName = this.setList.getSelectedValue();
            FastSaveFileSet result = null;
            if (selectedSetName != null)
            {
                // find the given name in the list of saved fast-save sets
                List<FastSaveFileSet> allSetNames = FastSaveFileSet.loadAllSets();
                for (FastSaveFileSet possSet: allSetNames)
                {
                    if (possSet.getName().equals(selectedSetName))
                    {
                        result = possSet;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Update the status information.
         *
         * @param status the status String.
         */
        public synchronized void setStatus(final String status)
        {
            // Used by onCreate() and onEdit() to report a set dialog that could not be built.
            this.statusField.setText(status);
        }
    } // class ManageFastSavesDialog
}
