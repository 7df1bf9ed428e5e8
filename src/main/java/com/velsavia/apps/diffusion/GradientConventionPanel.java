/*
 * Shows three pairs of icon toggle buttons, one pair per axis, for choosing whether a positive
 * gradient's field increases toward the last or the first column, row or slice. The constructor
 * reads one boolean per axis from the preferences, true meaning the plus convention, selects the
 * matching button and lays the pairs out in a single line. Each pair shares a ButtonGroup, so once
 * built exactly one of its buttons stays selected. savePreferences therefore writes only the plus
 * states, and the isMinus accessors report the complement to whatever code applies the convention.
 * setDefaults returns every axis to plus.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.SVG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

/**
 * A panel for selecting the gradient direction convention.
 */
class GradientConventionPanel
    extends JPanel
    implements PreferencesSettable
{
    /**
     * Preference keys under which each axis's plus-button state is stored; savePreferences writes
     * them and the constructor reads them back.
     */
    private static final String X_PLUS_KEY = "xPlus";
    private static final String Y_PLUS_KEY = "yPlus";
    private static final String Z_PLUS_KEY = "zPlus";
    /**
     * Used only when a key is absent from the preferences; true selects the plus button for that
     * axis. setDefaults does not read these and selects plus directly, so changing them alone
     * leaves that method as it is.
     */
    private static final boolean DEFAULT_X_PLUS = true;
    private static final boolean DEFAULT_Y_PLUS = true;
    private static final boolean DEFAULT_Z_PLUS = true;

    /**
     * Passed as both width and height of every icon, so each button shows a square image of this
     * many pixels.
     */
    private static final int ICON_SIZE = 32; // in pixels


    /**
     * Icons shown while a button is not selected; each axis has a plus and a minus image, each
     * drawn from its own SVG resource.
     */
    private static final Icon PLUS_X_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/PlusX.svg", ICON_SIZE, ICON_SIZE);
    private static final Icon PLUS_Y_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/PlusY.svg", ICON_SIZE, ICON_SIZE);
    private static final Icon PLUS_Z_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/PlusZ.svg", ICON_SIZE, ICON_SIZE);
    private static final Icon MINUS_X_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/MinusX.svg", ICON_SIZE, ICON_SIZE);
    private static final Icon MINUS_Y_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/MinusY.svg", ICON_SIZE, ICON_SIZE);
    private static final Icon MINUS_Z_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/MinusZ.svg", ICON_SIZE, ICON_SIZE);

    /**
     * The same six SVG resources loaded with the extra true argument, installed as selected icons
     * so the chosen button of each pair looks different from its partner.
     */
    private static final Icon SELECTED_PLUS_X_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/PlusX.svg", ICON_SIZE, ICON_SIZE, true);
    private static final Icon SELECTED_PLUS_Y_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/PlusY.svg", ICON_SIZE, ICON_SIZE, true);
    private static final Icon SELECTED_PLUS_Z_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/PlusZ.svg", ICON_SIZE, ICON_SIZE, true);
    private static final Icon SELECTED_MINUS_X_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/MinusX.svg", ICON_SIZE, ICON_SIZE, true);
    private static final Icon SELECTED_MINUS_Y_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/MinusY.svg", ICON_SIZE, ICON_SIZE, true);
    private static final Icon SELECTED_MINUS_Z_ICON = SVG.getIcon(GradientConventionPanel.class, "svg/MinusZ.svg", ICON_SIZE, ICON_SIZE, true);

    // Panel components
    private final JToggleButton plusXButton = new JToggleButton(PLUS_X_ICON);
    /**
     * The minus buttons are what the isMinus accessors read; the plus buttons are what
     * savePreferences and setDefaults use.
     */
    private final JToggleButton minusXButton = new JToggleButton(MINUS_X_ICON);
    private final JToggleButton plusYButton = new JToggleButton(PLUS_Y_ICON);
    private final JToggleButton minusYButton = new JToggleButton(MINUS_Y_ICON);
    private final JToggleButton plusZButton = new JToggleButton(PLUS_Z_ICON);
    private final JToggleButton minusZButton = new JToggleButton(MINUS_Z_ICON);

    /**
     * Construct from preferences.
     *
     * @param prefs the preferences to use.
     */
    GradientConventionPanel(final Preferences prefs)
    {
        // Each missing key falls back to its default, so a fresh preferences node starts with all
        // three axes on plus.
        final boolean xPlus = prefs.getBoolean(X_PLUS_KEY, DEFAULT_X_PLUS);
        final boolean yPlus = prefs.getBoolean(Y_PLUS_KEY, DEFAULT_Y_PLUS);
        final boolean zPlus = prefs.getBoolean(Z_PLUS_KEY, DEFAULT_Z_PLUS);

        // set up X gradient toggle buttons
        this.plusXButton.setSelectedIcon(SELECTED_PLUS_X_ICON);
        this.minusXButton.setSelectedIcon(SELECTED_MINUS_X_ICON);
        this.plusXButton.setMargin(ComponentUtils.NULL_INSETS);
        this.minusXButton.setMargin(ComponentUtils.NULL_INSETS);
        // One group per axis: plus and minus exclude each other within the axis while the three
        // axes stay independent. Reassigning the local variable for the next axis does not drop
        // this group, because adding a button sets the group on that button's model.
        ButtonGroup group = new ButtonGroup();
        group.add(this.plusXButton);
        group.add(this.minusXButton);
        // Deselecting comes first and selecting second, so the one true call decides the result:
        // with xPlus false, minus is selected and the later false call on the unselected plus
        // button changes nothing; with xPlus true, the false call on the unselected minus button
        // changes nothing and plus is selected.
        this.minusXButton.setSelected(!xPlus);
        this.plusXButton.setSelected(xPlus);

        // set up Y gradient toggle buttons
        this.plusYButton.setSelectedIcon(SELECTED_PLUS_Y_ICON);
        this.minusYButton.setSelectedIcon(SELECTED_MINUS_Y_ICON);
        this.plusYButton.setMargin(ComponentUtils.NULL_INSETS);
        this.minusYButton.setMargin(ComponentUtils.NULL_INSETS);
        // A fresh group, so the Y pair does not share exclusivity with the X pair.
        group = new ButtonGroup();
        group.add(this.plusYButton);
        group.add(this.minusYButton);
        this.minusYButton.setSelected(!yPlus);
        this.plusYButton.setSelected(yPlus);

        // set up Z gradient toggle buttons
        this.plusZButton.setSelectedIcon(SELECTED_PLUS_Z_ICON);
        this.minusZButton.setSelectedIcon(SELECTED_MINUS_Z_ICON);
        this.plusZButton.setMargin(ComponentUtils.NULL_INSETS);
        this.minusZButton.setMargin(ComponentUtils.NULL_INSETS);
        group = new ButtonGroup();
        group.add(this.plusZButton);
        group.add(this.minusZButton);
        this.minusZButton.setSelected(!zPlus);
        this.plusZButton.setSelected(zPlus);

        // The leading html tag makes Swing render the tooltip as HTML, so the br tag splits it
        // over two lines.
        this.plusXButton.setToolTipText(
            "<html>Select if, with a positive x-gradient, the field<br>" +
                "increases from the first image column to the last column");
        this.minusXButton.setToolTipText(
            "<html>Select if, with a positive x-gradient, the field<br>" +
                "increases from the last image column to the first column");
        this.plusYButton.setToolTipText(
            "<html>Select if, with a positive y-gradient, the field<br>" +
                "increases from first row to the last row");
        this.minusYButton.setToolTipText(
            "<html>Select if, with a positive y-gradient, the field<br>" +
                "increases from the last image row to the first row");
        this.plusZButton.setToolTipText(
            "<html>Select if, with a positive z-gradient, the field<br>" +
                "increases from the first slice to the last slice");
        this.minusZButton.setToolTipText(
            "<html>Select if, with a positive z-gradient, the field<br>" +
                "increases from the last slice to the first slice");

        // The titled border labels all three axes together, and the GridBagLayout is the layout
        // the constrain calls below fill.
        this.setBorder(new TitledBorder("Gradient convention"));
        this.setLayout(new GridBagLayout());
        // Every component is given RELATIVE as its first position value, so all eleven follow one
        // another in a line in the order they are added: label, minus button, plus button, then a
        // filler after X and after Y.
        GridBagConstrainer.constrain(this,
                                     new JLabel("X: "),
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     0,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);

        // Minus is added before plus, so each axis shows its minus button to the left of its plus
        // button.
        GridBagConstrainer.constrain(this,
                                     this.minusXButton,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     0,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
                                     this.plusXButton,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     0,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);

        // An empty JPanel given HORIZONTAL fill and a 1.0 weight soaks up extra width; with one
        // after X and one after Y, spare space separates the axis groups, while Z, with no filler
        // after it, stays at the right end.
        GridBagConstrainer.constrain(this,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
                                     new JLabel("Y: "),
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     0,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
                                     this.minusYButton,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     0,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
                                     this.plusYButton,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     0,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);

        // This second filler carries the same weight as the first, so the two share any spare
        // width evenly.
        GridBagConstrainer.constrain(this,
                                     new JPanel(),
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     GridBagConstraints.HORIZONTAL,
                                     GridBagConstraints.WEST,
                                     1.0,
                                     0.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
                                     new JLabel("Z: "),
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     0,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
                                     this.minusZButton,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     0,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);

        GridBagConstrainer.constrain(this,
                                     this.plusZButton,
                                     GridBagConstraints.RELATIVE,
                                     0,
                                     1,
                                     1,
                                     0,
                                     GridBagConstraints.WEST,
                                     0.0,
                                     0.0,
                                     0, 0, 0, 0);
    }

    /**
     * Selecting each plus button clears its minus partner through the shared group, giving the
     * same state as an empty preferences node.
     */
    @Override
    public void setDefaults()
    {
        this.plusXButton.setSelected(true);
        this.plusYButton.setSelected(true);
        this.plusZButton.setSelected(true);
    }

    /**
     * Only the plus state is written: the group keeps one button of each pair selected, so the
     * minus state is the complement and the constructor rebuilds it from this one value.
     */
    @Override
    public void savePreferences(final Preferences prefs)
    {
        prefs.putBoolean(X_PLUS_KEY, this.plusXButton.isSelected());
        prefs.putBoolean(Y_PLUS_KEY, this.plusYButton.isSelected());
        prefs.putBoolean(Z_PLUS_KEY, this.plusZButton.isSelected());
    }

    @Override
    public void showError(String s)
    {

    }

    /**
     * Determine whether the minus x-gradient button is selected.
     *
     * @return True if the minus x-gradient button is selected.
     */
    boolean isMinusXSelected()
    {
        // Reads the live button rather than the preferences, so it reflects the current choice
        // even before savePreferences runs; true exactly when X is not on plus.
        return this.minusXButton.isSelected();
    }

    /**
     * Determine whether the minus y-gradient button is selected.
     *
     * @return True if the minus y-gradient button is selected.
     */
    boolean isMinusYSelected()
    {
        // Same complement rule as for X: true exactly when the Y pair's plus button is not
        // selected.
        return this.minusYButton.isSelected();
    }

    /**
     * Determine whether the minus z-gradient button is selected.
     *
     * @return True if the minus z-gradient button is selected.
     */
    boolean isMinusZSelected()
    {
        // Reads the minus button itself rather than negating the plus button; the group makes the
        // two answers agree.
        return this.minusZButton.isSelected();
    }

}
