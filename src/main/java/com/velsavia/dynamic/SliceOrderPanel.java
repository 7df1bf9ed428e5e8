package com.velsavia.dynamic;

import com.velsavia.multisliceimage.Analyze.SliceOrder;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * A panel with which the user specifies the order in which the slices of each volume were
 * acquired, so that the model can allow for the time shift of each slice. The unset order means
 * no slice timing correction.
 */
class SliceOrderPanel extends JPanel
{
    /**
     * The command-line option to set the slice order.
     */
    static final Option OPTION;

    /**
     * The preference name for the slice order.
     */
    private static final String SLICE_ORDER_PREFERENCE_NAME = "sliceOrder";

    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Sets the order in which the slices were acquired, for slice timing correction: one of " +
                                      SliceOrder.SEQ_INC + ", " + SliceOrder.SEQ_DEC + ", " +
                                      SliceOrder.ALT_INC + ", " + SliceOrder.ALT_DEC + ". Default is no correction.");
        OptionBuilder.withLongOpt("slice-order");
        OptionBuilder.withArgName("order");
        OPTION = OptionBuilder.create("slo");
    }

    /**
     * Selects the slice order.
     */
    private final JComboBox<SliceOrder> sliceOrderBox = new JComboBox<SliceOrder>(SliceOrder.values());

    /**
     * The preferences node where the selection is kept.
     */
    private final String preferencesNodeName;

    /**
     * Constructs a slice order panel, with the order last selected.
     *
     * @param preferencesNodeName the preferences node where the selection is kept.
     */
    SliceOrderPanel(final String preferencesNodeName)
    {
        this.preferencesNodeName = preferencesNodeName;
        SliceOrder sliceOrder = SliceOrder.UNSET;
        final String stored = Preferences.userRoot().node(preferencesNodeName).get(SLICE_ORDER_PREFERENCE_NAME, null);
        if (stored != null)
            for (SliceOrder order : SliceOrder.values())
                if (order.name().equals(stored))
                    sliceOrder = order;
        this.sliceOrderBox.setSelectedItem(sliceOrder);
        this.sliceOrderBox.setToolTipText("<html>Select the order in which the slices were acquired,<br>" +
                                          "to correct for the time shift of each slice");

        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this, new JLabel("Slice order:"),
                                     0, 0, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0, 0, 0, 0, 5);
        GridBagConstrainer.constrain(this, this.sliceOrderBox,
                                     1, 0, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0, 0, 0, 0, 0);
    }

    /**
     * Adds a listener that is told when the selection changes.
     *
     * @param listener the listener.
     */
    void addActionListener(final ActionListener listener)
    {
        this.sliceOrderBox.addActionListener(listener);
    }

    /**
     * Gets the selected slice order, and keeps it in the preferences.
     *
     * @return the slice order, or null if it is unset (no slice timing correction).
     */
    SliceOrder getSliceOrder()
    {
        final SliceOrder sliceOrder = (SliceOrder) this.sliceOrderBox.getSelectedItem();
        Preferences.userRoot().node(this.preferencesNodeName).put(SLICE_ORDER_PREFERENCE_NAME, sliceOrder.name());
        return (sliceOrder == SliceOrder.UNSET) ? null : sliceOrder;
    }

} // class SliceOrderPanel
