package com.velsavia.graph;

import java.util.prefs.Preferences;

/**
 * Enumeration providing access to a preference for how to separate columns in a table.
 * This value is stored in the node {@code "/com/velsavia/util/GraphDialog"}.
 *
 */
public enum TableSeparator {
  
  SPACE(" "),
  TAB("\t"),
  COMMA(",");
           
  /** The key to use for storage of the preference. */
  private static final String SEPARATOR_PREFERENCE_KEY = "tableSeparator";
  
  /** The default table separator */
  public static final TableSeparator DEFAULT = TAB;
  
  /** the actual separator string */
  public final String separator;
  
  /**
   * Constructor.
   *
   * @param separator the actual separator string
   */
  private TableSeparator(String separator) {
    this.separator = separator;
  }
  
  /**
   * Gets the table separator with the specified name.
   *
   * @param name the requested name for the table separator, which can be
   *         any case.
   *
   * @return the table separator with the specified name, or else DEFAULT if
   *         no separator has the specified name
   */
  private static TableSeparator fromName(final String name) {
    for (TableSeparator tableSep : TableSeparator.values()) {
      // toString() here gives the constant name, so stored values such as "tab" or "Comma" match
      // regardless of case.
      if (tableSep.toString().equalsIgnoreCase(name))
        return tableSep;
    } // for

    // An unknown or corrupted stored value falls back to TAB instead of failing.
    return DEFAULT; // not found: just return default
  } // fromName()
  
  /**
   * Gets the preferred table separator for tabular data.
   *
   * @return the preferred table separator for tabular data.
   */
  public static TableSeparator getPreferred() {
    final Preferences tablePrefs = Preferences.userRoot().node("/com/velsavia/util/GraphDialog");
    // The preference holds the constant's name, not the separator character. A missing key yields
    // the default.
    return TableSeparator.fromName(tablePrefs.get(SEPARATOR_PREFERENCE_KEY, DEFAULT.toString()));
  }
  
  /**
   * Sets the preferred table separator for tabular data.
   *
   * @param tableSeparator the new preferred table separator
   */
  public static void setPreferred(final TableSeparator tableSeparator) {
    final Preferences tablePrefs = Preferences.userRoot().node("/com/velsavia/util/GraphDialog");
    // The name is stored so that fromName can read it back.
    tablePrefs.put(SEPARATOR_PREFERENCE_KEY, tableSeparator.toString());
  }
  
} // class TableSeparator
