package com.velsavia.image.template;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel that contains the image weighting parameters.
 */
public class WeightingPanel
        extends JPanel
        implements PreferencesSettable {
    /**
     * Constructor: creates a panel for setting weighting preferences.
     *
     * @param preferences the preferences of the user
     */
    public WeightingPanel(Preferences preferences) {
        // The group makes the buttons mutually exclusive, so at most one weighting type is
        // selected at a time.
        ButtonGroup buttonGroup = new ButtonGroup();

        int index = 0;
        for (WeightingType type : WeightingType.values()) {
            // The button text is the enum constant name. getSelected and the constructor turn this
            // text back into a type with WeightingType.parse, so it must stay parseable.
            this.buttons[index] = new JRadioButton(type.name());
            this.buttons[index].setToolTipText("Set the image weighting to " + type.label + " weighted");
            this.buttons[index].setMargin(ComponentUtils.NULL_INSETS);
            buttonGroup.add(this.buttons[index]);
            index++;
        }

        this.setBorder(new TitledBorder("Image weighting type"));
        this.setLayout(new GridBagLayout());

        WeightingType selectedType = WeightingType.load(preferences);
        index = 0;
        for (JRadioButton button : this.buttons) {
            try {
                // If the text fails to parse, the button is left unselected and construction
                // carries on.
                if (selectedType == WeightingType.parse(button.getText()))
                    button.setSelected(true);
            } catch (InvalidArgumentException ignored) {
            }
            // buttons are laid out side by side in a single row
            GridBagConstrainer.constrain(this,
                    button,
                    index,
                    0,
                    1,
                    1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0,
                    0.0,
                    0,
                    0,
                    0,
                    UIScaling.scaleInt(10));
            index++;
        }
    }

    /**
     * Determines which image type is selected.
     *
     * @return the selected image weighting type.
     */
    public WeightingType getSelected() {
        // If no button is selected, for example when the stored preference matches none of them,
        // this throws InternalError. It never returns null.
        for (JRadioButton button : this.buttons) {
            if (button.isSelected()) {
                try {
                    return WeightingType.parse(button.getText());
                } catch (InvalidArgumentException e) {
                    throw new InternalError("could not get selected button: " + e.getMessage());
                }
            }
        }
        throw new InternalError("could not get selected button");
    }

    /**
     * Resets the panel to its default values.
     */
    @Override
    public void setDefaults() {
        // search for and click on the default button
        for (JRadioButton button : this.buttons) {
            // The match ignores case. Every matching button is clicked, which also fires its
            // action listeners.
            if (button.getText().equalsIgnoreCase(WeightingType.DEFAULT.name())) {
                button.doClick();
            }
        }
    }

    /**
     * Saves the current settings to the user's preferences.
     *
     * @param preferences the preferences of the user
     */
    @Override
    public void savePreferences(Preferences preferences) {
        // Throws InternalError if no button is selected.
        WeightingType.save(preferences, this.getSelected());
    }

    /**
     * Handles error messages.
     */
    @Override
    public void showError(String errorMessage) {
        // nothing to do
    }

    @Override
    public void setEnabled(boolean enable) {
        for (JRadioButton button : this.buttons) {
            button.setEnabled(enable);
        }
    }

    /**
     * Field initializers run before the constructor body, so this array, with one slot per
     * WeightingType, exists before the constructor fills it.
     */
    JRadioButton[] buttons = new JRadioButton[WeightingType.values().length];

} // class WeightingPanel
