package com.velsavia.apps.fitter;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A check box item that enables the independent variables to be taken from the images.
 */
class ImageIndependentVariablePanel extends JPanel
{
    /**
     * Constructor.
     * @param owner the owner frame.
     */
    ImageIndependentVariablePanel(final ImageFitterFrame owner)
    {
        this.owner = owner;

        // initialise from the user preference settings
        Preferences p = Preferences.userRoot().node("/com/velsavia/apps/fitter");
        // The box starts from the stored preference, or from false when none has been saved yet.
        boolean initialValue = p.getBoolean(PREFERENCE_KEY, DEFAULT_GET_FROM_IMAGE);
        this.checkBox.setSelected(initialValue);
        // setSelected above raises no action event, and this listener is added afterwards, so the
        // owner's inputs are not updated here.
        this.checkBox.addActionListener(new PreferenceToggleListener(this));

        // make the layout
        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this,
                              this.checkBox,
                              0, 0,
                              1, 1,
                              GridBagConstraints.HORIZONTAL,
                              GridBagConstraints.WEST,
                              1.0, 0.0,
                              0, 0, 0, 0);
        // Null selects the default wording for the check box text.
        this.setVariableName(null);
    }

    /**
     * Tells if the independent variable values should be got from the image.
     * @return true if the check box is checked.
     */
    boolean isGetFromImage()
    {
        return this.checkBox.isSelected();
    }

    /**
     * Save this setting as a user preference for next time.
     */
    final void savePreference()
    {
        Preferences p = Preferences.userRoot().node("/com/velsavia/apps/fitter");
        boolean newValue = this.checkBox.isSelected();
        p.putBoolean(PREFERENCE_KEY, newValue);
        this.owner.setInputsEnabled(!newValue);
    }

    /**
     * Set the independent variable to get values from the image, or not, and invoke the panel listener.
     * @param get if true then the check box will be activated.
     */
    void setGetFromImage(final boolean get)
    {
        // doClick is used rather than setSelected so that the action listener fires and the
        // preference and the owner's inputs follow the change. A call with the current state does
        // nothing.
        if (get != this.checkBox.isSelected())  // if not already set, activate the check box
            this.checkBox.doClick();
    }

    /**
     * Set the name printed as the text in the check box.
     * @param name the name to use, or null to use a default.
     */
    void setVariableName(String name)
    {
        if (name == null)
            name = "independent variable";
        this.checkBox.setText("Get the " + name + " values from the image");
    }

    private static final String PREFERENCE_KEY = "getIndependentVariableValuesFromImage";
    private final static boolean DEFAULT_GET_FROM_IMAGE = false;

    private final JCheckBox checkBox = new JCheckBox();
    private final ImageFitterFrame owner;
}
