package com.velsavia.dicom;

import java.util.function.Function;
import java.util.prefs.Preferences;
import javax.swing.JComboBox;

/**
 * A drop-down list for choosing the default value of an enum, which is kept in the user's
 * preferences.
 *
 * @param <E> the enum whose value is chosen.
 */
class EnumChooser<E extends Enum<E>> extends JComboBox<E>
{
    /**
     * Preferences key for the default value.
     */
    private final String preferencesKey;

    /**
     * The value used when none has been saved.
     */
    private final E defaultValue;

    /**
     * Gets the value from its saved name, or null if the name is none of them.
     */
    private final Function<String, E> lookup;

    /**
     * Creates the drop-down list.
     *
     * @param values         the values to choose from.
     * @param toolTip        the tool tip of the list.
     * @param preferencesKey the preferences key for the default value.
     * @param defaultValue   the value used when none has been saved.
     * @param lookup         gets the value from its saved name, or null if the name is none of them.
     */
    EnumChooser(final E[] values, final String toolTip, final String preferencesKey, final E defaultValue,
                final Function<String, E> lookup)
    {
        super(values);
        this.preferencesKey = preferencesKey;
        this.defaultValue = defaultValue;
        this.lookup = lookup;
        this.setToolTipText(toolTip);
    } // constructor

    /**
     * Gets the selected value.
     *
     * @return the selected value.
     */
    @SuppressWarnings("unchecked")
    E getSelected()
    {
        return (E)this.getSelectedItem();
    }

    void restoreDefault()
    {
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        final E preferred = this.lookup.apply(prefs.get(this.preferencesKey, this.defaultValue.name()));
        this.setSelectedItem(preferred != null ? preferred : this.defaultValue);
    } // restoreDefault

    void resetToDefault()
    {
        this.setSelectedItem(this.defaultValue);
    } // resetToDefault

    void saveDefault()
    {
        if (this.getSelected() != null)
        {
            final Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
            prefs.put(this.preferencesKey, this.getSelected().name());
        }
    } // saveDefault
}
