package com.velsavia.dicom;

import javax.swing.JComboBox;

/**
 * A combo box to display imaging modalities.
 */
public class ModalityComboBox extends JComboBox<String>
{
    /**
     * With useFilter set, "Any" is offered first, and selecting it means no modality.
     */
    public ModalityComboBox(boolean useFilter)
    {
        super((useFilter ? Modality.FILTER_LABELS : Modality.STORABLE_LABELS));
        this.setToolTipText("Select the default modality");
    } // constructor

    /**
     * Gets the currently selected Modality.
     *
     * @return the Modality, or null if 'any' was selected.
     */
    public Modality getSelectedModality()
    {
        String selected = (String)this.getSelectedItem();
        // This literal must equal Modality.ANY_LABEL, which is private to Modality.
        if (selected.equals("Any"))
            return null;

        // All constants are searched, not only the storable ones, and the first label match wins.
        for (Modality m: Modality.values())
        {
            if (selected.equals(m.label))
                return m;
        }

        return null;
    } // getSelectedModality

    void restoreDefault()
    {
        Modality preferred = Modality.loadPreferred();
        // A non-editable JComboBox ignores an item that is not in its list, so a non-storable
        // preference leaves the current selection unchanged.
        this.setSelectedItem(preferred.label);
    } // restoreDefault

    void resetToDefault()
    {
        this.setSelectedItem(Modality.DEFAULT.label);
    } // resetToDefault

    void saveDefault()
    {
        // When "Any" is selected the result is null and no preference is saved.
        if (this.getSelectedModality() != null)
            Modality.savePreferred(this.getSelectedModality());
    } // saveDefault
}
