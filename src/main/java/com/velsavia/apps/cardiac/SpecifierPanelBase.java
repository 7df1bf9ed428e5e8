package com.velsavia.apps.cardiac;

import com.velsavia.util.PreferencesSettable;

import javax.swing.JPanel;

/**
 * An extension to JPanel for analysis specifiers.
 */
public abstract class SpecifierPanelBase extends JPanel implements PreferencesSettable {
    /**
     * The parent object.
     */
    protected final CardiacAnalysisFrame frame;

    /**
     * SpecifierPanelBase constructor with a parent frame.
     *
     * @param frame The parent frame to the panel.
     */
    protected SpecifierPanelBase(CardiacAnalysisFrame frame) {
        super();
        // The frame is kept for subclasses to use.
        this.frame = frame;
    }

    /**
     * Gets the specifier for this analyses panel.
     *
     * @return Return the specifier specified by this panel instance.
     */
    public abstract Analysis getSpecifier();
}
