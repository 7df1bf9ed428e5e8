package com.velsavia.apps.perfusion;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A panel specific to the specification of the contrast arrival time for Dynamic Imaging apps.
 */
@SuppressWarnings("serial")
class ContrastArrivalPanel extends JPanel
        implements PreferencesSettable
{
    private final JRadioButton scanNumberButton;
    private final JRadioButton scanTimeButton;

    private final PerfusionAnalysisFrame owner;
    /**
     * Package-visible so that ArrivalActionRelay can forward button events to every entry.
     */
    final List<ActionListener> listeners = new LinkedList<ActionListener>();

    /**
     * Construct the panel.
     */
    ContrastArrivalPanel(final PerfusionAnalysisFrame owner,
                         final String prefsNodeName)
    {
        this.owner = owner;
        this.scanNumberButton = new JRadioButton("scan number");
        this.scanTimeButton = new JRadioButton("scan time");
        final ButtonGroup grp = new ButtonGroup();
        grp.add(this.scanNumberButton);
        grp.add(this.scanTimeButton);
        this.scanNumberButton.setMargin(ComponentUtils.NULL_INSETS);
        this.scanTimeButton.setMargin(ComponentUtils.NULL_INSETS);
        this.scanNumberButton.setToolTipText("<html>Select if you want to specify the contrast arrival point<br>" +
                                                     "by the scan number (<b>first scan is numbered 1<b>)");
        this.scanTimeButton.setToolTipText("<html>Select if you want to specify the contrast arrival point<br>" +
                                                   "by the scan time (<b>first scan is at t=0<b>)");
        // This node is read only for the initial unit choice. savePreferences writes to whatever
        // node it is given.
        final Preferences prefs = Preferences.userRoot().node(prefsNodeName);

        // construct the action relay
        final ArrivalActionRelay relay = new ArrivalActionRelay(this);
        // The relay is attached before the initial doClick. At that point no listeners are
        // registered, so that click notifies nobody.
        this.scanNumberButton.addActionListener(relay);
        this.scanTimeButton.addActionListener(relay);

        // doClick selects the button, which deselects the other through the group, and fires its
        // action events.
        if (AnalysisTimeUnit.getPreferred(prefs) == AnalysisTimeUnit.SCAN_NUMBER)
            this.scanNumberButton.doClick();
        else
            this.scanTimeButton.doClick();

        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this, new JLabel("Specify contrast arrival point by:"),
                                     0, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0, 0, 0, 0, 4);
        GridBagConstrainer.constrain(this, this.scanNumberButton,
                                     1, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0, 0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.scanTimeButton,
                                     2, 0, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0, 0, 0, 0, 0);
        // Only this filler has non-zero weight, so it takes the spare width and keeps the controls
        // at the left.
        GridBagConstrainer.constrain(this, new JPanel(), // just to fill out the space
                                     3, 0, 1, 1, GridBagConstraints.BOTH,
                                     GridBagConstraints.CENTER,
                                     1.0, 1.0, 0, 0, 0, 0);
    } // constructor

    /**
     * Get the time units selected in this panel.
     *
     * @return the selected AnalysisTimeUnit.
     */
    AnalysisTimeUnit getUnits()
    {
        // Anything other than scan number is reported as TIME.
        if (this.scanNumberButton.isSelected())
            return AnalysisTimeUnit.SCAN_NUMBER;
        else
            return AnalysisTimeUnit.TIME;
    } // getUnits()

    /**
     * Set the time units in this panel.
     *
     * @param units one of AnalysisTimeUnit.SCAN_NUMBER or AnalysisTimeUnit.TIME.
     */
    void setUnits(final AnalysisTimeUnit units)
    {
        // A null unit leaves the selection unchanged. Any unit other than TIME selects scan
        // number.
        if (units != null)
        {
            if (units == AnalysisTimeUnit.TIME)
                this.scanTimeButton.doClick();
            else
                this.scanNumberButton.doClick();
        } // if
    } // setUnits()

    /**
     * Reset this component to default preference values.
     */
    @Override
    public void setDefaults()
    {
        if (AnalysisTimeUnit.DEFAULT == AnalysisTimeUnit.SCAN_NUMBER)
            this.scanNumberButton.doClick();
        else
            this.scanTimeButton.doClick();
    } // setDefaults()

    /**
     * Save the user preferences for this component.
     *
     * @param node the Preferences node in which to save the preferences.
     */
    @Override
    public void savePreferences(final Preferences node)
    {
        node.put("arrivalTimeUnits", this.getUnits().toString());
    } // savePreferences()

    /**
     * Add an ActionListener to this panel.
     * The ActionListener will be invoked when one of the buttons on this panel is selected.
     *
     * @param al the ActionListener.
     */
    public void addActionListener(final ActionListener al)
    {
        this.listeners.add(al);

        // Re-clicking the selected button fires an event, so the new listener learns the current
        // units at once. Earlier listeners are notified again too.
        if (this.scanNumberButton.isSelected())
            this.scanNumberButton.doClick();
        else
            this.scanTimeButton.doClick();
    } // addActionListener()

    @Override
    public void showError(String s)
    {
        this.owner.showError(s);
    } // showError()
} // class ContrastArrivalPanel
